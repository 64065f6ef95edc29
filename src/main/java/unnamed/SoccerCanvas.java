/*
 * Runs the menus, team and cup selection, resource loading, sound, settings and input of a J2ME
 * soccer game on one Canvas, and provides geometry, timing and per-actor helpers that the match
 * code uses. All drawing goes into an offscreen image through offGraphics. flushFrame posts that
 * image to paint, and waitFrame paces frames and clears offscreenReady to drop drawing when a
 * frame runs late. Key events only set flags in two boolean arrays; the on* handlers then read the
 * String field screen, compared by reference against literals, to decide what a key does and which
 * screen comes next. Images and text come either from individual resources or from a packed
 * archive catalogued by indexResource, text is read through a chunked line reader, and settings
 * persist in record stores. initialize must run before anything else, because it creates the
 * offscreen image, trig tables, archive index and text lines that the rest reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game state in public fields. Squad data is in arrays indexed [side][slot], where side
 * 0 is home and side 1 is away. Actor data is in arrays of 26 entries, where index 0 holds the
 * position that placeBallAtFeet writes and ballAngleTo reads.
 */
public final class SoccerCanvas extends Canvas {
    /**
     * Holds 32 RGB triples, three bytes per colour. loadPalette fills it and loadImageData copies
     * it over a PNG palette, so a palette file may list at most 32 colours.
     */
    public byte[] paletteBytes = new byte[96];
    /**
     * When true, loadSprite recolours the image through loadPalettedSprite instead of decoding it
     * unchanged. loadMatchImages and initialize set it around a single load and clear it
     * afterwards.
     */
    public boolean loadWithPalette = false;
    /**
     * Only keyReleased checks this flag. While it is false, releases are ignored so keys keep
     * reading as held, but presses are always recorded.
     */
    public boolean keysEnabled = true;
    /**
     * Platform key codes for the game actions, fixed at construction. loadKeySettings copies them
     * into the bound* fields as defaults.
     */
    public int keyCodeUp = getKeyCode(UP);
    public int keyCodeDown = getKeyCode(DOWN);
    public int keyCodeLeft = getKeyCode(LEFT);
    public int keyCodeRight = getKeyCode(RIGHT);
    public int keyCodeFire = getKeyCode(FIRE);
    /**
     * Negative soft-key codes are stored in keyDownNegative at index -code, which is 21 and 22
     * here.
     */
    public int softLeftKey = -21;
    public int softRightKey = -22;
    /**
     * Anchor combinations for Graphics.drawString and drawImage, filled in by setupCanvas.
     */
    public int anchorLeftCenter;
    public int anchorCenter;
    public int anchorRightCenter;
    public int anchorTopLeft;
    public int anchorTopCenter;
    public int anchorBottomLeft;
    public int anchorBottomCenter;
    public int anchorBottomRight;
    /**
     * Set by setFont, which also refreshes fontHeight and fontHalf. drawText subtracts fontHalf so
     * that text is centred vertically on the y it is given.
     */
    public Font currentFont = null;
    public int fontHeight = 8;
    public int fontHalf = 4;
    /**
     * While true, every loadSprite call advances the progress bar by one step. loadMatchImages
     * sets it around exactly the twelve loads that it counts in loadTotal.
     */
    public boolean showLoadProgress = false;
    /**
     * Set by hideNotify and consumed by flushFrame, which restarts frame timing so the time spent
     * hidden does not count as one long late frame.
     */
    public boolean frameNeedsReset = false;
    public int panelW = 80;
    public int panelH = 100;
    /**
     * Progress bar state for drawLoadProgress, which divides by loadTotal, so loadTotal must be
     * positive before any progress is drawn.
     */
    public int loadTotal = 0;
    public int loadDone = 0;
    /**
     * Clip save stack used by pushClip and popClip. The arrays hold clipDepthMax + 1 = 6 entries
     * and the depth is clamped to 0..5, so pushes beyond five keep overwriting the top entry.
     */
    public int clipDepth = 0;
    public int clipDepthMax = 5;
    public int[] clipXStack = new int[clipDepthMax + 1];
    public int[] clipYStack = new int[clipDepthMax + 1];
    public int[] clipWStack = new int[clipDepthMax + 1];
    public int[] clipHStack = new int[clipDepthMax + 1];
    /**
     * Chunked reader state. streamBuffer holds one block of streamChunk bytes, textRead counts
     * bytes loaded so far, textPos counts bytes consumed, and textOff is the end offset of the
     * loaded block; see readTextByte.
     */
    public byte[] streamBuffer = null;
    public int streamChunk = 1024;
    public InputStream dataStream;
    public boolean textEnded = false;
    public int textPos = 0;
    public int streamSize = 0;
    public int textRead = 0;
    public int textOff = 0;
    /**
     * Localized strings loaded by loadLanguage. Indices 1 to 16 also serve as team names, because
     * drawing code indexes textLines directly by team id.
     */
    public String[] textLines = new String[110];
    public int languageId = 1;
    /**
     * Number of entries stored by the last wrapText call; showScrollText uses it to know where the
     * text ends.
     */
    public int lineCount;
    /**
     * paint checks drawReady once, to clear the whole canvas, and checks wantRepaint so it only
     * copies frames that flushFrame actually posted.
     */
    public boolean drawReady = true;
    public boolean wantRepaint = true;
    public int animPhase = 0;
    /**
     * Running time budget in milliseconds for waitFrame. A positive value means frames ran early
     * and the surplus will be waited off; a negative value means frames are behind.
     */
    public long frameSlackMs;
    public long lastFrameMs;
    /**
     * Gate checked by every drawing helper. waitFrame clears it when a frame is late so the next
     * frame's drawing is skipped, and resetFrameTime or a later on-time waitFrame sets it again.
     */
    public boolean offscreenReady;
    public Random rng = new Random();
    /**
     * Cosine and sine for whole degrees 0 to 360 inclusive, scaled so that 128 stands for 1.0;
     * initTrig builds both tables.
     */
    public int[] cosTab = new int[361];
    public int[] sinTab = new int[361];
    /**
     * Offscreen buffer created in setupCanvas. All drawing goes through offGraphics, and paint
     * copies offImg to the canvas at offX, offY.
     */
    public Graphics offGraphics;
    public Image offImg;
    public int offX;
    public int offY;
    /**
     * Size of the drawing area, which is never larger than the canvas, and its centre point.
     */
    public int screenW;
    public int screenH;
    public int centerX;
    public int centerY;
    public int viewW;
    public int viewH;
    /**
     * Held-key flags. Codes 0 to 99 index keyDownPositive directly and codes -1 to -99 index
     * keyDownNegative by their magnitude; keyPressed drops any other code.
     */
    public boolean[] keyDownPositive = new boolean[100];
    public boolean[] keyDownNegative = new boolean[100];
    /**
     * Image slots addressed by fixed numbers throughout the class. For example, slot 0 holds the
     * image loaded from team that drawFlag cuts flags from, 1 the title, 2 the splash and 60 the
     * shirt.
     */
    public Image[] sprites = new Image[512];
    /**
     * Screen position produced by project. relX to relZ keep the camera-relative coordinates of
     * the last projected point.
     */
    public int projX;
    public int projY;
    public int camX;
    public int camY;
    public int camZ;
    public int relX;
    public int relY;
    public int relZ;
    /**
     * Projection parameters; setupCanvas and setupMatchCamera each set their own scales and
     * origins.
     */
    public int scaleX;
    public int scaleY;
    public int depthScale;
    public int depthBias;
    public int projOriginX;
    public int projOriginY;
    /**
     * Catalog of the packed archive, filled by indexResource: entry names, byte offsets from the
     * start of the archive, and sizes, kept as parallel arrays.
     */
    public String resourceName;
    public String[] resourceNames;
    public int[] resourceSizes;
    public int[] resourceOffsets;
    public Class ownerClz = getClass();
    /**
     * Scratch values from the last drawTile call.
     */
    public int tileX;
    public int tileY;
    public int tileW;
    public int tileH;
    /**
     * Slide animation shared by banners and headers. On each on-time frame, waitFrame grows
     * slideOffset by one while slideIn is set, up to 31, and then clears slideIn; when slideIn is
     * clear, it shrinks slideOffset back toward 0.
     */
    public boolean slideIn = false;
    public int slideOffset = 0;
    public int bannerOffset = 0;
    public int bodyX;
    public int bodyY;
    public int bodyW;
    public int bodyH;
    /**
     * CRC-32 lookup table shared by all instances. The ready flag is per instance, so each new
     * canvas rebuilds the table the first time it computes a CRC.
     */
    private static long[] crc32Table = new long[256];
    private boolean crc32TableReady = false;
    /**
     * Ten audio channels. musicChannel is the channel most recently started, with 0 standing for
     * none, and channelPriority decides whether a new sound may interrupt the one playing.
     */
    public int[] channelPriority = new int[10];
    public InputStream[] channelStream = new InputStream[10];
    public VolumeControl[] channelCtl = new VolumeControl[10];
    public Player[] channelPlayer = new Player[10];
    /**
     * A value of 0 mutes all playback in startChannel. The value is persisted in the Sound record
     * store and toggled between 0 and 100 on the options screen.
     */
    public int musicVolume = 100;
    public int musicChannel = 0;
    public RecordStore recordStore;
    /**
     * Friendly-match toggles flipped by changeMatchOption; in cup mode that method forces both to
     * false.
     */
    public boolean toggleOptionOne = true;
    public boolean toggleOptionTwo = true;
    /**
     * Ranges from 1 to 4; selectKitMode maps it onto which sides wear their home kit.
     */
    public int kitMode = 2;
    /**
     * Packed RGB kit colours for side 0 and side 1, filled by setTeamKit.
     */
    public int[] kitShirtColor = new int[2];
    public int[] kitSleeveColor = new int[2];
    public int[] kitShortsColor = new int[2];
    public int[] kitTrimColor = new int[2];
    public int[] matchScore = new int[2];
    /**
     * 1-based formation choice, cycled by onLeft and onRight through 1..formationCount.
     */
    public int formationIndex;
    public int formationCount;
    /**
     * When set, showResult resets the whole selection after the result screen is dismissed.
     */
    public boolean resetAfterResult;
    public int pitchLength;
    /**
     * User-bound keys. loadKeySettings sets their defaults and loads them, saveKeySettings stores
     * them offset by 256, and handleKeyRebind changes them.
     */
    public int boundUpKey;
    public int boundDownKey;
    public int boundLeftKey;
    public int boundRightKey;
    public int boundFireKey;
    public int boundExtraKey;
    /**
     * Players per squad; loadTeam and computeTeamRatings read this many lines per team from
     * /dat/team.
     */
    public static int squadSize = 12;
    /**
     * Which side is choosing on the friendly flag screen: 0 while the first team is picked, 1 for
     * the second.
     */
    public int pickingPlayer;
    /**
     * 0 when the user is the home side and 1 otherwise, refreshed from userIsHome by updateSide.
     */
    public int sideIndex;
    public int mainMenuSel;
    public int menuLineHeight;
    public int mainMenuCount;
    public int teamRating;
    /**
     * Cursor column and row on the 4x4 cup group grid, each kept in 0..3.
     */
    public int gridCol;
    public int gridRow;
    /**
     * Packed RGB badge colours for the four role letters, set by initGame.
     */
    public int colorKeeper;
    public int colorDefender;
    public int colorMidfielder;
    public int colorAttacker;
    /**
     * Cup setup choice from 1 to 3, applied by applyCupSetupMode.
     */
    public int cupSetupMode;
    /**
     * Team currently offered for manual placement; nextFreeTeam moves it past teams already
     * placed.
     */
    public int cupPickTeam;
    /**
     * Horizontal offset of the bracket tree. onLeft and onRight move it in steps of scrollStep,
     * keeping it between about -(324 - screenW) and 0.
     */
    public int bracketScroll;
    public int userTeam;
    public int arrowPulse;
    /**
     * Number of teams still in the cup; roundWinners[0..teamsLeft-1] lists them.
     */
    public int teamsLeft;
    public int optionsSel;
    /**
     * Number of skill stars, 1 to 6 in friendly mode; in cup mode drawMatchOptions derives it from
     * cupRound.
     */
    public int skillLevel;
    /**
     * Cup round from 1 to 5. setupRound maps these rounds to 16, 8, 4, 2 and 1 remaining teams.
     */
    public int cupRound;
    public int durationIndex;
    public int matchOptionSel;
    public int matchMenuSel;
    /**
     * 0 while the first player of a swap is being picked, 1 while the second is being picked;
     * swapSlots holds the two chosen slots.
     */
    public int swapStep;
    /**
     * squadScroll is the first squad slot shown, and visibleRows is how many rows fit, computed in
     * initLayout.
     */
    public int squadScroll;
    public int visibleRows;
    /**
     * Scratch sums reused by computeTeamRatings for each team in turn.
     */
    public int stat5Sum;
    public int stat7Sum;
    public int stat6Sum;
    /**
     * Filled by readSubstitution: subOutPlayer is an actor index and subInPlayer is a 1-based
     * squad slot.
     */
    public int subInPlayer;
    public int subOutPlayer;
    /**
     * Frames left to show messageText; drawMessage counts it down.
     */
    public int messageTimer;
    public int kickTimer;
    /**
     * Actor state numbers used by steerToTarget and initActor.
     */
    public int stateIdle;
    public int stateMoving;
    public int kickTargetX;
    public int kickTargetY;
    public int scrollStep;
    public static int teamCount = 16;
    /**
     * All 31 bracket positions as advanceRound fills them: 0-15 for the first round, 16-23 the
     * second, 24-27 the third, 28-29 the final pair and 30 the winner.
     */
    public int[] bracketSlots;
    public int[] rowSpacing;
    public int[] roundWinners;
    /**
     * 1-based team ids of the two sides of the current match, with index 0 the home side.
     */
    public int[] teamPick;
    /**
     * Indexed [col][row]; 0 marks an empty cell and any other value is a team id.
     */
    public int[][] groupGrid;
    public int[] durationMinutes;
    public int[] swapSlots;
    /**
     * fixtures[side][match] lists the current round's pairings, and fixtureScores holds the goals
     * per side and match; advanceRound reads both.
     */
    public int[][] fixtures;
    public int[][] fixtureScores;
    /**
     * Per side: [0] is the 1-based slot leaving, [1] the 1-based slot coming on, and [2] the
     * number of substitutions made.
     */
    public int[][] substitutions;
    /**
     * Inverse of actorSortKey: drawOrder[key] is the actor holding that key. sortActors rebuilds
     * it.
     */
    public int[] drawOrder;
    public boolean[] homeKit;
    public boolean exitRequested;
    public boolean awaitingKey;
    public boolean friendlyMode;
    public boolean pickingGroup;
    public boolean placingTeam;
    public boolean chooseSetupMode;
    public boolean confirmExit;
    public boolean userIsHome;
    public boolean groupsReady;
    public boolean matchInProgress;
    public boolean swapping;
    public boolean cupLost;
    public boolean cupWon;
    public boolean substitutionMade;
    public boolean menuNeedsRedraw;
    public boolean quitFromMatch;
    public boolean aiAssist;
    /**
     * Current screen name. It is always assigned string literals and compared with ==, which works
     * only because Java interns literals, so any new screen name must also be a literal.
     */
    public String screen;
    public String messageText;
    public int[] teamRatings;
    /**
     * Flag ids and captions for the versus screen that loadMatchImages draws.
     */
    public int[] loadingFlagIds;
    public String[] loadingCaptions;
    /**
     * Squad data per side and slot. parsePlayer fills it from /dat/team, and syncPlayerStats
     * copies it to and from the actor arrays.
     */
    public String[][] playerNames;
    public String[][] playerRoles;
    public int[][] playerStat3;
    public int[][] playerStat4;
    public int[][] playerStat7;
    public int[][] playerStat6;
    public int[][] playerStat5;
    public int[][] shirtNumbers;
    public int[][] yellowCards;
    public int[][] redCards;
    public int[][] matchEvents;
    public boolean[][] benched;
    public boolean[][] substitutedIn;
    public IntBuffer[] playerAnims;
    /**
     * Per-actor state for 26 actors. initActor fills actors 1 to 22, with team 0 taking actors
     * 1..11 and team 1 taking actors 12..22.
     */
    public int[] actorStat7;
    public int[] actorStat6;
    public int[] actorStat5;
    public int[] actorStamina;
    public int[] actorStat4;
    public int[] actorTeam;
    public int[] actorSquadIndex;
    public int[] controlledActor;
    public int[] passTarget;
    public int[] actorShotCount;
    public int[] actorPassCount;
    public int[] actorAimsAtGoal;
    public int[] actorActionTimer;
    public int[] actorActionType;
    public int[] actorReturnX;
    public int[] actorReturnY;
    public int[] actorHomeX;
    public int[] actorHomeY;
    public int[] actorMarkX;
    public int[] actorMarkY;
    public int[] actorVelX;
    public int[] actorVelY;
    public int[] actorTargetX;
    public int[] actorTargetY;
    public int[] actorX;
    public int[] actorZ;
    public int[] actorY;
    public int[] actorAimX;
    public int[] actorAimY;
    public int[] actorScreenX;
    public int[] actorScreenY;
    public int[] actorSpeedX;
    public int[] actorSpeedZ;
    public int[] actorSpeedY;
    public int[] actorAccelX;
    public int[] actorAccelZ;
    public int[] actorAccelY;
    public int[] actorFacingX;
    public int[] actorTurn;
    public int[] actorFacingY;
    public int[] actorFrame;
    public int[] actorFrameTime;
    public int[] actorStateTime;
    public int[] actorStateStep;
    public int[] actorState;
    public int[] actorSortKey;
    public int[] actorShotPower;
    public int[] actorShotHold;
    public int[] actorMaxSpeed;
    public int[] actorYellowCards;
    public int[] actorRedCards;
    public int[] actorEvents;
    public int[] actorShirtNumber;
    public int[] actorShadowSize;
    public int[] actorDeltaX;
    public int[] actorDeltaY;
    public int[] actorDistance;
    public int[] actorStepY;
    public int[] actorStepX;
    public int[] actorDirY;
    public int[] actorDirX;
    public int[] actorTackleTime;
    public String[] actorRoles;
    public String[] actorNames;
    public boolean[] actorVisible;
    public boolean[] actorSelected;
    public boolean[] actorRunning;
    public boolean[] actorBusy;
    public boolean[] actorKicking;
    public boolean[] actorFallen;
    public boolean[] actorJumping;
    public boolean[] actorDiving;
    public boolean[] actorMarked;
    public boolean[] actorFreeKick;
    public boolean[] actorOnPitch;
    public boolean[] actorBooked;
    public boolean[] actorInjured;
    /**
     * Animation frame lists built by initAnimations; the player lists hold drawTile frame numbers.
     */
    public IntBuffer ballAnim;
    public IntBuffer ballSpinAnim;
    public IntBuffer ballBounceAnim;
    public IntBuffer playerStandDown;
    public IntBuffer playerWalkDown;
    public IntBuffer playerWalkUp;
    public IntBuffer playerStandUp;
    public IntBuffer playerRunLeft;
    public IntBuffer playerRunRight;
    public IntBuffer playerKickLeft;
    public IntBuffer playerFallen;
    public IntBuffer playerTackleLeft;
    public IntBuffer playerKickRight;
    public IntBuffer playerHeaderLeft;
    public IntBuffer playerHeaderRight;
    public IntBuffer playerIdleDown;
    public IntBuffer playerIdleUp;
    public IntBuffer playerShootLeft;
    public IntBuffer playerShootRight;
    public IntBuffer playerDribbleLeft;
    public IntBuffer playerDribbleRight;
    public IntBuffer playerSlideRight;
    public IntBuffer playerSlideLeft;
    public IntBuffer playerThrowIn;
    public IntBuffer keeperIdleDown;
    public IntBuffer keeperIdleUp;
    public IntBuffer keeperDiveLeft;
    public IntBuffer keeperDiveRight;
    public IntBuffer keeperCatchRight;
    public IntBuffer keeperCatchLeft;
    public IntBuffer keeperLeanLeft;
    public IntBuffer keeperLeanRight;
    public IntBuffer keeperReachRight;
    public IntBuffer keeperReachLeft;
    public IntBuffer keeperStandDown;
    public IntBuffer keeperStandUp;
    public IntBuffer keeperFall;
    public IntBuffer celebrateDown;
    public IntBuffer celebrateUp;

    /**
     * Only allocates arrays and sets defaults. offGraphics and the trig tables stay unset until
     * initialize runs, so no drawing or setFont call may come before it.
     */
    public SoccerCanvas() {
        formationIndex = 1;
        formationCount = 7;
        resetAfterResult = false;
        pitchLength = 3000;
        pickingPlayer = 0;
        sideIndex = 0;
        mainMenuSel = 1;
        menuLineHeight = 16;
        mainMenuCount = 6;
        teamRating = 0;
        gridCol = 0;
        gridRow = 0;
        colorKeeper = 0;
        colorDefender = 0;
        colorMidfielder = 0;
        colorAttacker = 0;
        cupSetupMode = 1;
        cupPickTeam = 1;
        bracketScroll = 0;
        userTeam = 0;
        teamsLeft = teamCount;
        optionsSel = 0;
        skillLevel = 3;
        cupRound = 1;
        durationIndex = 0;
        matchOptionSel = 3;
        matchMenuSel = 1;
        swapStep = 0;
        squadScroll = 0;
        visibleRows = 0;
        stat5Sum = 0;
        stat7Sum = 0;
        stat6Sum = 0;
        subInPlayer = 0;
        subOutPlayer = 0;
        messageTimer = 0;
        kickTimer = 0;
        stateIdle = 0;
        stateMoving = 1;
        scrollStep = 4;
        bracketSlots = new int[31];
        rowSpacing = new int[4];
        roundWinners = new int[teamCount];
        teamPick = new int[2];
        groupGrid = new int[4][4];
        durationMinutes = new int[6];
        swapSlots = new int[2];
        fixtures = new int[2][8];
        fixtureScores = new int[2][8];
        substitutions = new int[2][3];
        drawOrder = new int[26];
        homeKit = new boolean[2];
        exitRequested = false;
        awaitingKey = false;
        friendlyMode = true;
        pickingGroup = false;
        placingTeam = false;
        chooseSetupMode = true;
        confirmExit = false;
        userIsHome = true;
        groupsReady = false;
        matchInProgress = false;
        swapping = false;
        cupLost = false;
        cupWon = false;
        substitutionMade = false;
        menuNeedsRedraw = true;
        quitFromMatch = false;
        aiAssist = true;
        screen = "mainmenu";
        messageText = "";
        teamRatings = new int[teamCount];
        loadingFlagIds = new int[2];
        loadingCaptions = new String[2];
        playerNames = new String[2][squadSize];
        playerRoles = new String[2][squadSize];
        playerStat3 = new int[2][squadSize];
        playerStat4 = new int[2][squadSize];
        playerStat7 = new int[2][squadSize];
        playerStat6 = new int[2][squadSize];
        playerStat5 = new int[2][squadSize];
        shirtNumbers = new int[2][squadSize];
        yellowCards = new int[2][squadSize];
        redCards = new int[2][squadSize];
        matchEvents = new int[2][squadSize];
        benched = new boolean[2][squadSize];
        substitutedIn = new boolean[2][squadSize];
        playerAnims = new IntBuffer[26];
        actorStat7 = new int[26];
        actorStat6 = new int[26];
        actorStat5 = new int[26];
        actorStamina = new int[26];
        actorStat4 = new int[26];
        actorTeam = new int[26];
        actorSquadIndex = new int[26];
        controlledActor = new int[26];
        passTarget = new int[26];
        actorShotCount = new int[26];
        actorPassCount = new int[26];
        actorAimsAtGoal = new int[26];
        actorActionTimer = new int[26];
        actorActionType = new int[26];
        actorReturnX = new int[26];
        actorReturnY = new int[26];
        actorHomeX = new int[26];
        actorHomeY = new int[26];
        actorMarkX = new int[26];
        actorMarkY = new int[26];
        actorVelX = new int[26];
        actorVelY = new int[26];
        actorTargetX = new int[26];
        actorTargetY = new int[26];
        actorX = new int[26];
        actorZ = new int[26];
        actorY = new int[26];
        actorAimX = new int[26];
        actorAimY = new int[26];
        actorScreenX = new int[26];
        actorScreenY = new int[26];
        actorSpeedX = new int[26];
        actorSpeedZ = new int[26];
        actorSpeedY = new int[26];
        actorAccelX = new int[26];
        actorAccelZ = new int[26];
        actorAccelY = new int[26];
        actorFacingX = new int[26];
        actorTurn = new int[26];
        actorFacingY = new int[26];
        actorFrame = new int[26];
        actorFrameTime = new int[26];
        actorStateTime = new int[26];
        actorStateStep = new int[26];
        actorState = new int[26];
        actorSortKey = new int[26];
        actorShotPower = new int[26];
        actorShotHold = new int[26];
        actorMaxSpeed = new int[26];
        actorYellowCards = new int[26];
        actorRedCards = new int[26];
        actorEvents = new int[26];
        actorShirtNumber = new int[26];
        actorShadowSize = new int[26];
        actorDeltaX = new int[26];
        actorDeltaY = new int[26];
        actorDistance = new int[26];
        actorStepY = new int[26];
        actorStepX = new int[26];
        actorDirY = new int[26];
        actorDirX = new int[26];
        actorTackleTime = new int[26];
        actorRoles = new String[26];
        actorNames = new String[26];
        actorVisible = new boolean[26];
        actorSelected = new boolean[26];
        actorRunning = new boolean[26];
        actorBusy = new boolean[26];
        actorKicking = new boolean[26];
        actorFallen = new boolean[26];
        actorJumping = new boolean[26];
        actorDiving = new boolean[26];
        actorMarked = new boolean[26];
        actorFreeKick = new boolean[26];
        actorOnPitch = new boolean[26];
        actorBooked = new boolean[26];
        actorInjured = new boolean[26];
    }

    /**
     * Fits the requested drawing size into the canvas and centres it. On a 240x320 canvas, a
     * request for 176x208 stays 176x208, with offX = (240 - 176) >> 1 = 32 and offY = 56; a larger
     * request is cut down to the canvas size. The offscreen image must exist before setFont runs,
     * because setFont sets the font on offGraphics. The method also resets the projection defaults
     * and the anchors.
     */
    private void setupCanvas(int width, int height) {
        screenW = width;
        screenH = height;
        viewW = getWidth();
        viewH = getHeight();
        if (viewH == 146) {
            viewH = 160;
        }
        if (viewW <= screenW) {
            screenW = viewW;
        }
        if (viewH <= screenH) {
            screenH = viewH;
        }
        // Shift binds looser than minus, so this halves the leftover width rather than shifting
        // viewW alone.
        offX = viewW - screenW >> 1;
        offY = viewH - screenH >> 1;
        offImg = null;
        offImg = Image.createImage(screenW, screenH);
        offGraphics = offImg.getGraphics();
        setFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Seeds the shared Random from the clock so each run draws different numbers.
        rng.setSeed(System.currentTimeMillis());
        centerX = screenW >> 1;
        centerY = screenH >> 1;
        drawReady = true;
        wantRepaint = true;
        camX = 0;
        camY = 2000;
        camZ = -1000;
        scaleX = 1000;
        scaleY = 1000;
        depthScale = 70;
        depthBias = 8500;
        projOriginX = -1 + centerX;
        projOriginY = -5 + centerY;
        anchorTopLeft = Graphics.TOP | Graphics.LEFT;
        anchorTopCenter = Graphics.TOP | Graphics.HCENTER;
        anchorLeftCenter = Graphics.VCENTER | Graphics.LEFT;
        anchorCenter = Graphics.VCENTER | Graphics.HCENTER;
        anchorRightCenter = Graphics.VCENTER | Graphics.RIGHT;
        anchorBottomLeft = Graphics.BOTTOM | Graphics.LEFT;
        anchorBottomCenter = Graphics.BOTTOM | Graphics.HCENTER;
        anchorBottomRight = Graphics.BOTTOM | Graphics.RIGHT;
    }

    /**
     * Draws the bottom bar with a left and a right soft-key label. In normal mode the bar height
     * follows slideOffset, capped at fontHeight, so the bar slides up as waitFrame grows the
     * offset. In confirm mode the bar is drawn at full height and always shows textLines[50] in
     * green on the left and textLines[22] in red on the right, ignoring the given labels.
     */
    private void drawBanner(String left, String right, boolean confirm) {
        if (!offscreenReady) {
            return;
        }
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (!confirm) {
            if (slideOffset > fontHeight) {
                bannerOffset = fontHeight;
            } else {
                bannerOffset = slideOffset;
            }
            offGraphics.setColor(0);
            // drawShape mode 2 fills a rectangle. Mode 0 draws a line whose last two arguments are
            // the end point, which here is the top border of the bar.
            drawShape(2, 0, screenH - bannerOffset, screenW, fontHeight);
            offGraphics.setColor(255, 255, 255);
            drawShape(0, 0, screenH - bannerOffset, screenW, screenH - bannerOffset);
            if (left.length() > 0) {
                // drawText centres text on the y it is given, so placing it fontHalf + 2 below the
                // bar top centres the label inside the bar.
                drawText(0, 2, screenH + fontHalf + 2 - bannerOffset, left, 1);
            }
            if (right.length() > 0) {
                drawText(0, screenW - 2, screenH + fontHalf + 2 - bannerOffset, right, -1);
            }
        } else {
            offGraphics.setColor(0);
            drawShape(2, 0, screenH - fontHeight, screenW, fontHeight);
            offGraphics.setColor(255, 255, 255);
            drawShape(0, 0, screenH - fontHeight, screenW, screenH - fontHeight);
            offGraphics.setColor(50, 250, 50);
            drawText(0, 2, screenH - (fontHalf - 2), textLines[50], 1);
            offGraphics.setColor(250, 50, 50);
            drawText(0, screenW - 2, screenH - (fontHalf - 2), textLines[22], -1);
        }
    }

    /**
     * Draws a 16-pixel title bar at the top of the screen. With sliding set, the bar is
     * bannerOffset tall (slideOffset capped at 16) and the title sits 8 pixels above its lower
     * edge, so the bar drops in as the offset grows; otherwise the bar is drawn at full height.
     */
    private void drawHeader(String text, boolean sliding) {
        if (!offscreenReady) {
            return;
        }
        if (slideOffset > 16) {
            bannerOffset = 16;
        } else {
            bannerOffset = slideOffset;
        }
        if (sliding) {
            offGraphics.setColor(0);
            drawShape(2, 0, 0, screenW, bannerOffset - 1);
            offGraphics.setColor(255, 255, 255);
            drawShape(0, 0, bannerOffset - 1, screenW, bannerOffset - 1);
            setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            drawText(0, centerX, bannerOffset - 8, text, 0);
            return;
        }
        offGraphics.setColor(0);
        drawShape(2, 0, 0, screenW, 16);
        offGraphics.setColor(255, 255, 255);
        drawShape(0, 0, 16, screenW, 16);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        drawText(0, centerX, 8, text, 0);
    }

    /**
     * Advances the load counter by one, capped at loadTotal, redraws the bar at the bottom and
     * flushes, so progress shows during long loads. With withSplash set, the splash image is
     * repainted first. The filled width is screenW * loadDone / loadTotal - 1, for example 176 * 6
     * / 12 - 1 = 87 pixels at halfway.
     */
    private void drawLoadProgress(String text, boolean withSplash) {
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        if (withSplash) {
            offGraphics.setColor(255, 158, 0);
            drawShape(2, 0, 0, screenW, screenH);
            drawImage(2, centerX, centerY, anchorCenter);
        }
        loadDone++;
        if (loadDone > loadTotal) {
            loadDone = loadTotal;
        }
        offGraphics.setColor(0);
        drawShape(2, 0, screenH - fontHeight - 3, screenW - 1, fontHeight + 2);
        offGraphics.setColor(250, 10, 10);
        drawShape(2, 0, screenH - fontHeight - 3, screenW * loadDone / loadTotal - 1, fontHeight + 2);
        offGraphics.setColor(255, 255, 255);
        drawShape(1, 0, screenH - fontHeight - 3, screenW - 1, fontHeight + 2);
        drawText(1, centerX, screenH - fontHalf - 2, text, 0);
        flushFrame();
    }

    /**
     * Mode 1 covers the screen with the given colour in four passes. Each pass draws every fourth
     * row and column starting at the pass number, so after passes 0 to 3 the grid is solid, and
     * then the whole screen is filled. Each pass is flushed and held for 125 ms, and
     * offscreenReady is forced on before each pass so a late frame reported by waitFrame cannot
     * swallow it. Any other mode only resets frame timing.
     */
    public final void fadeScreen(int mode, int red, int green, int blue) {
        offscreenReady = true;
        resetFrameTime();
        if (mode == 1) {
            offGraphics.setColor(red, green, blue);
            for (int step = 0; step <= 3; step++) {
                offscreenReady = true;
                for (int y = step; y <= screenH; y += 4) {
                    offGraphics.drawRect(0, y, screenW, 1);
                }
                for (int x = step; x <= screenW; x += 4) {
                    offGraphics.drawRect(x, 0, 1, screenH);
                }
                flushFrame();
                waitFrame(125);
            }
            offscreenReady = true;
            offGraphics.fillRect(0, 0, screenW, screenH);
            flushFrame();
            waitFrame(125);
        }
        resetFrameTime();
    }

    /**
     * Also refreshes fontHeight and fontHalf from the new font; offGraphics must already exist.
     */
    public final void setFont(int face, int style, int size) {
        currentFont = Font.getFont(face, style, size);
        offGraphics.setFont(currentFont);
        fontHeight = fontHeightValue();
        fontHalf = fontHeight >> 1;
    }

    /**
     * Draws text whose vertical centre is y, by moving the top anchor up by fontHalf. align 1
     * anchors left, 0 centres and -1 anchors right; any other value leaves the anchor at 0. shadow
     * 1 adds one grey copy offset down-right, and any shadow above 1 adds four diagonal grey
     * copies that form an outline. The caller's colour is restored before the main text is drawn.
     */
    public final void drawText(int shadow, int x, int y, String text, int align) {
        if (!offscreenReady) {
            return;
        }
        int anchor = 0;
        if (align == 1) {
            anchor = anchorTopLeft;
        }
        if (align == 0) {
            anchor = anchorTopCenter;
        }
        if (align == -1) {
            anchor = Graphics.TOP | Graphics.RIGHT;
        }
        if (shadow == 1) {
            int color = offGraphics.getColor();
            offGraphics.setColor(50, 50, 50);
            offGraphics.drawString(text, x + 1, y - fontHalf + 1, anchor);
            offGraphics.setColor(color);
        }
        if (shadow > 1) {
            int color = offGraphics.getColor();
            offGraphics.setColor(50, 50, 50);
            offGraphics.drawString(text, x + 1, y - fontHalf + 1, anchor);
            offGraphics.drawString(text, x + 1, y - fontHalf - 1, anchor);
            offGraphics.drawString(text, x - 1, y - fontHalf + 1, anchor);
            offGraphics.drawString(text, x - 1, y - fontHalf - 1, anchor);
            offGraphics.setColor(color);
        }
        offGraphics.drawString(text, x, y - fontHalf, anchor);
    }

    /**
     * Reads a palette text resource. Two header lines are skipped, the third line gives the colour
     * count, and each following line holds red, green and blue as its first three space-separated
     * fields. A non-numeric value ends reading and keeps the colours read up to that point.
     */
    private void loadPalette(String resource) {
        openTextResource(resource);
        readLine();
        readLine();
        try {
            int count = Integer.parseInt(readLine());
            for (int i = 0; i < count; i++) {
                String line = readLine();
                int red = Integer.parseInt(splitField(line, 1, ' '));
                int green = Integer.parseInt(splitField(line, 2, ' '));
                int blue = Integer.parseInt(splitField(line, 3, ' '));
                paletteBytes[i * 3 + 0] = (byte) red;
                paletteBytes[i * 3 + 1] = (byte) green;
                paletteBytes[i * 3 + 2] = (byte) blue;
            }
        } catch (NumberFormatException e) {
        }
        closeTextResource();
    }

    /**
     * Loads /pics/<name>.png into a sprite slot. The old image is dropped and the garbage
     * collector is run first, so the old and new images need not fit in memory together. The
     * lowercase standalone resource is tried first; if Image.createImage reports it missing, the
     * entry is looked up by file name in the packed archive instead. Any other failure is
     * swallowed and leaves the slot null, which drawImage then skips silently.
     */
    private void loadSprite(int index, String name) {
        String path = "/pics/" + name;
        if (sprites[index] != null) {
            sprites[index] = null;
            System.gc();
        }
        try {
            if (!loadWithPalette) {
                try {
                    sprites[index] = Image.createImage(path.toLowerCase() + ".png");
                } catch (IOException e) {
                    byte[] data;
                    if ((data = readPackedEntry(path + ".png")) != null) {
                        try {
                            sprites[index] = Image.createImage(data, 0, data.length);
                        } catch (Exception e1) {
                        }
                    }
                }
            } else {
                // The palette path only tries the lowercase name here; loadImageData does its own
                // fallback to the archive.
                loadPalettedSprite(index, path.toLowerCase() + ".png", paletteBytes);
            }
        } catch (Exception e) {
        }
        // The bar advances even when the load failed, so the count stays in step with loadTotal.
        if (showLoadProgress) {
            drawLoadProgress(textLines[36], false);
        }
    }

    /**
     * Builds the catalog of the packed archive. Each entry is 40 bytes: a 32-byte name padded with
     * spaces, then a big-endian int offset and a big-endian int size. The entry count is not
     * stored; it is the first entry's offset divided by 40, which works because the data starts
     * right after the table, so an offset of 400 means 10 entries. The stream is opened twice,
     * once to read that offset and once to walk the table from the start.
     */
    private void indexResource(String path) {
        byte[] nameBuf = new byte[32];
        resourceName = path;
        DataInputStream in = new DataInputStream(ownerClz.getResourceAsStream(resourceName));
        try {
            in.skip(32L);
            // the first entry's offset gives the size of the 40-byte entry table
            int count = in.readInt() / 40;
            in.close();
            resourceNames = new String[count];
            resourceOffsets = new int[count];
            resourceSizes = new int[count];
            in = new DataInputStream(ownerClz.getResourceAsStream(resourceName));
            for (int i = 0; i < count; i++) {
                int offset = 0;
                int read;
                // Keeps reading until the whole 32-byte name is in nameBuf, because a single read
                // may return fewer bytes than asked.
                for (int remaining = 32; (read = in.read(nameBuf, offset, remaining)) != remaining; remaining -= read, offset += read) {
                }
                // Ends as the index of the first trailing space. Scanning backwards, each space
                // moves it down and the first non-space stops the scan, so BALL.PNG followed by 24
                // spaces gives 8, and a name with no padding keeps 32.
                int nameLen = 32;
                // names are padded with trailing spaces
                for (int j = nameBuf.length - 1; j >= 0; j--) {
                    if (nameBuf[j] == 32) {
                        nameLen = j;
                    } else {
                        j = -1;
                    }
                }
                resourceNames[i] = new String(nameBuf, 0, nameLen);
                resourceOffsets[i] = in.readInt();
                resourceSizes[i] = in.readInt();
            }
            in.close();
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e1) {
            }
        }
        System.gc();
    }

    /**
     * Busy-waits on the clock rather than sleeping, so the thread stays busy for the whole delay.
     */
    private static void sleepMs(int ms) {
        long start = System.currentTimeMillis();
        while (System.currentTimeMillis() - start < ms) {
        }
    }

    /**
     * Reads one archive entry into a new array. Only the part after the last slash is matched,
     * exactly and case-sensitively, so /pics/ball.png looks up ball.png; if names repeat, the last
     * match wins. Returns null when the name is not in the catalog. indexResource must have run
     * first, because resourceNames is read directly.
     */
    private byte[] readPackedEntry(String path) {
        int index = -1;
        int nameStart = 0;
        for (int i = 0; i < path.length(); i++) {
            if (path.charAt(i) == '/') {
                nameStart = i + 1;
            }
        }
        String fileName = path.substring(nameStart);
        for (int i = 0; i < resourceNames.length; i++) {
            if (resourceNames[i].equals(fileName)) {
                index = i;
            }
        }
        if (index < 0) {
            return null;
        }
        byte[] data = new byte[resourceSizes[index]];
        DataInputStream in = new DataInputStream(ownerClz.getResourceAsStream(resourceName));
        int offset = 0;
        int remaining = data.length;
        try {
            in.skip(resourceOffsets[index]);
            int read;
            // Loops until the last read returns exactly the number of bytes still missing.
            for (; (read = in.read(data, offset, remaining)) != remaining; remaining -= read, offset += read) {
            }
            in.close();
        } catch (Exception e) {
            try {
                in.close();
            } catch (Exception e1) {
            }
        }
        System.gc();
        return data;
    }

    /**
     * Clears one key's held flag so the next check sees it as released until it is pressed again.
     * Non-negative codes go to keyDownPositive, and negative codes go to keyDownNegative by their
     * magnitude.
     */
    private void clearKey(int code) {
        if (code >= 0) {
            keyDownPositive[code] = false;
            return;
        }
        keyDownNegative[-code] = false;
    }

    /**
     * Clears every held flag. Screens call it after acting on a key, so a key still held across a
     * change of screen does not act a second time.
     */
    public final void clearAllKeys() {
        for (int i = 0; i < keyDownPositive.length; i++) {
            keyDownPositive[i] = false;
        }
        for (int i = 0; i < keyDownNegative.length; i++) {
            keyDownNegative[i] = false;
        }
    }

    /**
     * Returns 0 for an empty slot instead of failing; imageWidth behaves the same way.
     */
    public final short imageHeight(int index) {
        if (sprites[index] != null) {
            return (short) sprites[index].getHeight();
        }
        return 0;
    }

    public final short imageWidth(int index) {
        if (sprites[index] != null) {
            return (short) sprites[index].getWidth();
        }
        return 0;
    }

    /**
     * Draws one 16x22 frame from a sprite sheet laid out seven frames per row, with (x, y) as the
     * bottom centre of the frame. Frame n (1-based) sits at column (n - 1) % 7 and row (n - 1) /
     * 7, so frame 9 is at column 1, row 1, and the sheet is drawn shifted 16 left and 22 up under
     * a clip the size of one cell. Tiles entirely off screen are skipped, and a tile crossing the
     * right edge has its clip narrowed. Before the image, a small rectangle is filled in the
     * current colour at an offset and size looked up per frame.
     */
    public final void drawTile(int image, int frame, int x, int y) {
        tileX = x - 8;
        tileY = y - 22;
        tileW = 16;
        tileH = 22;
        if (tileX < -tileW) {
            return;
        }
        if (tileX > screenW - tileW) {
            if (tileX > screenW) {
                return;
            }
            tileW = screenW - tileX;
        }
        if (tileY < -tileH) {
            return;
        }
        if (tileY > screenH) {
            return;
        }
        pushClip();
        offGraphics.setClip(tileX, tileY, tileW, tileH);
        // Per-frame offset and size of the filled rectangle, relative to the cell's top-left
        // corner. Frames outside 1..14 reuse the values left by the previous call.
        if (frame == 1) {
            bodyX = 8;
            bodyY = 6;
            bodyW = 3;
            bodyH = 10;
        } else if (frame == 2) {
            bodyX = 6;
            bodyY = 5;
            bodyW = 3;
            bodyH = 10;
        } else if (frame == 3) {
            bodyX = 6;
            bodyY = 3;
            bodyW = 4;
            bodyH = 10;
        } else if (frame == 4) {
            bodyX = 6;
            bodyY = 3;
            bodyW = 4;
            bodyH = 10;
        } else if (frame == 5) {
            bodyX = 7;
            bodyY = 3;
            bodyW = 4;
            bodyH = 10;
        } else if (frame == 6) {
            bodyX = 5;
            bodyY = 5;
            bodyW = 4;
            bodyH = 9;
        } else if (frame == 7) {
            bodyX = 6;
            bodyY = 5;
            bodyW = 4;
            bodyH = 8;
        } else if (frame == 8) {
            bodyX = 6;
            bodyY = 3;
            bodyW = 4;
            bodyH = 10;
        } else if (frame == 9) {
            bodyX = 6;
            bodyY = 3;
            bodyW = 4;
            bodyH = 9;
        } else if (frame == 10) {
            bodyX = 6;
            bodyY = 5;
            bodyW = 4;
            bodyH = 8;
        } else if (frame == 11) {
            bodyX = 7;
            bodyY = 5;
            bodyW = 4;
            bodyH = 9;
        } else if (frame == 12) {
            bodyX = 6;
            bodyY = 4;
            bodyW = 4;
            bodyH = 10;
        } else if (frame == 13) {
            bodyX = 6;
            bodyY = 3;
            bodyW = 4;
            bodyH = 11;
        } else if (frame == 14) {
            bodyX = 5;
            bodyY = 5;
            bodyW = 4;
            bodyH = 9;
        }
        // Converts the body offsets into screen coordinates. tileW may already have been narrowed
        // at the right edge by this point.
        bodyX += x - (tileW >> 1);
        bodyY += y - tileH;
        drawShape(2, bodyX, bodyY, bodyW, bodyH);
        // Shifts the whole sheet so that the wanted cell lands inside the clipped window.
        drawImage(image, x - (frame - 1) % 7 * tileW - (tileW >> 1), y - (frame - 1) / 7 * tileH - tileH, anchorTopLeft);
        popClip();
    }

    /**
     * Draws a sprite slot only when the frame is being drawn. Exceptions, such as the
     * NullPointerException for an empty slot, are swallowed, so missing images simply do not
     * appear.
     */
    public final void drawImage(int index, int x, int y, int anchor) {
        if (offscreenReady) {
            try {
                offGraphics.drawImage(sprites[index], x, y, anchor);
            } catch (Exception e) {
            }
        }
    }

    /**
     * The first paint after setup paints the whole canvas black, clears the offscreen image and
     * asks for another repaint, after which drawReady stays false. On every paint, if flushFrame
     * posted a frame, offImg is copied to the canvas at offX, offY and wantRepaint is cleared so
     * the same frame is not copied twice.
     */
    public final void paint(Graphics g) {
        if (drawReady & wantRepaint) {
            g.setClip(0, 0, getWidth(), getHeight());
            g.setColor(0, 0, 0);
            g.fillRect(0, 0, getWidth(), getHeight());
            clearOffscreen();
            g.setColor(255, 255, 255);
            repaint();
            drawReady = false;
        }
        if (offscreenReady && wantRepaint) {
            wantRepaint = false;
            g.drawImage(offImg, offX, offY, anchorTopLeft);
        }
    }

    /**
     * Integer square root by Newton's iteration on value - 1, stopping when an estimate repeats.
     * For 10 the estimates run 9, 5, 3, 3, giving 3; for 16 they run 15, 8, 5, 4, 4, giving 4.
     * Values below 1 give 0, and 1 or 2 give 1.
     */
    public static int isqrt(long value) {
        if (value < 1L) {
            return 0;
        }
        if (value < 3L) {
            return 1;
        }
        long start;
        long guess = start = value - 1L;
        for (long previous = 0L; guess != previous; previous = guess, guess = guess + start / previous + 1L >> 1) {
        }
        return (int) guess;
    }

    /**
     * Looks up a table cosine for any degree value. Values above 360 are reduced with % and values
     * below 0 with mod, so -30 reads entry 330; 360 itself reads the last entry, which equals
     * entry 0. sinAt reduces angles the same way.
     */
    public final int cosAt(int angle) {
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }
        return cosTab[angle];
    }

    public final int sinAt(int angle) {
        if (angle > 360) {
            angle %= 360;
        } else if (angle < 0) {
            angle = mod(angle, 360);
        }
        return sinTab[angle];
    }

    /**
     * Turns a vector scaled to length 128 into a whole-degree angle. It walks from 0 to 180
     * degrees until the table cosine crosses cosValue, that is, until the sign of the difference
     * changes. It then uses the sign of sinValue to return either that angle or its mirror, 360 -
     * angle. For cos 0 and sin -128, the difference is negative at 0 and reaches 0 at 90, whose
     * table sine is positive, so the result is 270. Returns -1 if no crossing is found.
     */
    private int angleFromVector(int cosValue, int sinValue) {
        int startSign = sign(cosValue - cosAt(0));
        for (int angle = 0; angle <= 180; angle++) {
            if (sign(cosValue - cosAt(angle)) != startSign) {
                if (sign(sinValue) == sign(sinAt(angle))) {
                    return angle;
                }
                return mod(-angle, 360);
            }
        }
        return -1;
    }

    /**
     * Fills both tables from 17 anchor values spaced about 22.5 degrees apart and scaled to 128,
     * then interpolates linearly between anchors. For example, cosTab[11] = 128 + (117 - 128) * 11
     * / 22 = 123 with Java's truncating division.
     */
    private void initTrig() {
        cosTab[0] = 128;
        cosTab[22] = 117;
        cosTab[45] = 89;
        cosTab[68] = 47;
        cosTab[90] = 0;
        cosTab[112] = -47;
        cosTab[135] = -89;
        cosTab[158] = -117;
        cosTab[180] = -128;
        cosTab[202] = -117;
        cosTab[225] = -89;
        cosTab[248] = -47;
        cosTab[270] = 0;
        cosTab[292] = 47;
        cosTab[315] = 89;
        cosTab[338] = 117;
        cosTab[360] = 128;
        sinTab[0] = 0;
        sinTab[22] = 47;
        sinTab[45] = 89;
        sinTab[68] = 117;
        sinTab[90] = 128;
        sinTab[112] = 117;
        sinTab[135] = 89;
        sinTab[158] = 47;
        sinTab[180] = 0;
        sinTab[202] = -47;
        sinTab[225] = -89;
        sinTab[248] = -117;
        sinTab[270] = -128;
        sinTab[292] = -117;
        sinTab[315] = -89;
        sinTab[338] = -47;
        sinTab[360] = 0;
        interpTrig(0, 22);
        interpTrig(22, 45);
        interpTrig(45, 68);
        interpTrig(68, 90);
        interpTrig(90, 112);
        interpTrig(112, 135);
        interpTrig(135, 158);
        interpTrig(158, 180);
        interpTrig(180, 202);
        interpTrig(202, 225);
        interpTrig(225, 248);
        interpTrig(248, 270);
        interpTrig(270, 292);
        interpTrig(292, 315);
        interpTrig(315, 338);
        interpTrig(338, 360);
    }

    /**
     * Fills the entries strictly between two anchors by straight-line interpolation and leaves the
     * anchors themselves untouched.
     */
    private void interpTrig(int from, int to) {
        int cosFrom = cosTab[from];
        int cosTo = cosTab[to];
        int sinFrom = sinTab[from];
        int sinTo = sinTab[to];
        int range = to - from;
        for (int angle = from + 1; angle < to; angle++) {
            cosTab[angle] = cosFrom + (cosTo - cosFrom) * (angle - from) / range;
            sinTab[angle] = sinFrom + (sinTo - sinFrom) * (angle - from) / range;
        }
    }

    /**
     * A remainder that is never negative for a positive modulus, unlike %: mod(-30, 360) gives -30
     * + 360 = 330. A modulus of 0 returns 0 instead of throwing.
     */
    public static int mod(int value, int m) {
        if (m == 0) {
            return 0;
        }
        int r;
        if ((r = value - value / m * m) < 0) {
            r += m;
        }
        return r;
    }

    public static int abs(int value) {
        if (value > 0) {
            return value;
        }
        return -value;
    }

    /**
     * Fire also accepts the left soft key. The non-short-circuit | evaluates both lookups, which
     * have no side effects.
     */
    public final boolean firePressed() {
        return isKeyDown(keyCodeFire) | isKeyDown(softLeftKey);
    }

    public final boolean upPressed() {
        return isKeyDown(keyCodeUp);
    }

    public final boolean downPressed() {
        return isKeyDown(keyCodeDown);
    }

    public final boolean leftPressed() {
        return isKeyDown(keyCodeLeft);
    }

    public final boolean rightPressed() {
        return isKeyDown(keyCodeRight);
    }

    public final boolean softRightPressed() {
        return isKeyDown(softRightKey);
    }

    /**
     * These release helpers clear one direction, so a held key moves a menu cursor only once per
     * press.
     */
    private void releaseUp() {
        clearKey(keyCodeUp);
    }

    private void releaseDown() {
        clearKey(keyCodeDown);
    }

    private void releaseLeft() {
        clearKey(keyCodeLeft);
    }

    private void releaseRight() {
        clearKey(keyCodeRight);
    }

    private void releaseSoftRight() {
        clearKey(softRightKey);
    }

    /**
     * Code 0 never counts as held, which lets callers use 0 to mean no key.
     */
    public final boolean isKeyDown(int code) {
        if (code > 0) {
            return keyDownPositive[code];
        }
        if (code < 0) {
            return keyDownNegative[-code];
        }
        return false;
    }

    /**
     * Codes with magnitude 100 or more are ignored so they cannot index past the 100-entry arrays.
     */
    public final void keyReleased(int code) {
        if (code >= 100 | code <= -100) {
            return;
        }
        if (keysEnabled) {
            if (code >= 0) {
                keyDownPositive[code] = false;
                return;
            }
            keyDownNegative[-code] = false;
        }
    }

    /**
     * Presses are recorded even while keysEnabled is false.
     */
    public final void keyPressed(int code) {
        if (code >= 100 | code <= -100) {
            return;
        }
        if (code >= 0) {
            keyDownPositive[code] = true;
            return;
        }
        keyDownNegative[-code] = true;
    }

    /**
     * Returns the lowest held non-negative code, else the held negative code of smallest
     * magnitude, else 0. handleKeyRebind uses it to capture a new binding.
     */
    private int firstKeyDown() {
        for (int i = 0; i < keyDownPositive.length; i++) {
            if (keyDownPositive[i]) {
                return i;
            }
        }
        for (int i = 0; i < keyDownNegative.length; i++) {
            if (keyDownNegative[i]) {
                return -i;
            }
        }
        return 0;
    }

    /**
     * Shows a text resource as an auto-scrolling page between two fades to black. The text is
     * wrapped to screenW - 12 into a local 100-line array. Each 100 ms frame moves the text up one
     * pixel, and every 13 pixels (one line height) the first visible line advances. Starting
     * firstLine at -5 lets the text enter from below. Scrolling ends once firstLine reaches
     * lineCount - visible + 2 or an exit key is held. Down and Up jump one line forward or back;
     * align 1 left-aligns at x 4 and any other value centres.
     */
    private void showScrollText(String resource, int align) {
        int finished = 0;
        String[] lines = new String[100];
        fadeScreen(1, 0, 0, 0);
        clearAllKeys();
        resetFrameTime();
        wrapText(resource, -1, -1, lines, 0, screenW - 12);
        int firstLine = -5;
        int scrollPixels = 0;
        while (finished == 0) {
            slideIn = true;
            drawBackdrop(1);
            int visible;
            // Rows that fit between the header and the banner, never fewer than 3; a 208-pixel
            // screen gives (208 - 40) / 13 = 12.
            if ((visible = (screenH - 40) / 13) < 3) {
                visible = 3;
            }
            offGraphics.setColor(255, 255, 255);
            pushClip();
            // Restricts text to the band between the top and bottom 12 pixels.
            offGraphics.setClip(0, 12, screenW, screenH - 24);
            int row = 0;
            setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            for (int line = firstLine; line < firstLine + visible + 2; line++) {
                row++;
                // Rows outside the stored text stay blank, so the page starts empty and empties
                // again at the end.
                if (line >= 0 & line < lineCount) {
                    if (align == 1) {
                        drawText(0, 4, 10 + row * 13 - scrollPixels, lines[line], 1);
                    } else {
                        drawText(0, centerX, 10 + row * 13 - scrollPixels, lines[line], 0);
                    }
                }
            }
            if (++scrollPixels > 13) {
                scrollPixels = 0;
                firstLine++;
                if (firstLine >= lineCount - visible + 2) {
                    finished = 1;
                }
            }
            popClip();
            if (downPressed()) {
                scrollPixels = 13;
                releaseDown();
                if (firstLine < lineCount - visible) {
                    firstLine++;
                }
            }
            if (upPressed()) {
                scrollPixels = 0;
                releaseUp();
                if (firstLine > 0) {
                    firstLine--;
                }
            }
            // Any of these keys closes the page: pound, 5, the bound fire key, the right soft key,
            // and the raw codes 32, -32 and 13.
            if (isKeyDown(KEY_POUND) | isKeyDown(KEY_NUM5) | isKeyDown(boundFireKey) | isKeyDown(softRightKey) | isKeyDown(32) | isKeyDown(-32) | isKeyDown(13)) {
                finished = 1;
                clearAllKeys();
            }
            drawBanner("", textLines[22], false);
            flushFrame();
            waitFrame(100);
        }
        System.gc();
        clearAllKeys();
        fadeScreen(1, 0, 0, 0);
    }

    /**
     * Starts a fresh timing baseline with no accumulated slack and re-enables drawing. Call it
     * after any pause so the pause does not count as lateness.
     */
    public final void resetFrameTime() {
        lastFrameMs = System.currentTimeMillis();
        frameSlackMs = 0L;
        offscreenReady = true;
    }

    /**
     * Paces frames to ms each by keeping a running balance. If a frame took 60 ms of a 100 ms
     * budget, 40 is added to frameSlackMs and then busy-waited off, subtracting the time actually
     * waited. If it took 150 ms, the balance falls by 50 and offscreenReady is cleared, so the
     * next frame skips its drawing. The slide offset only moves on frames that are on time.
     */
    public final void waitFrame(int ms) {
        long now;
        long elapsed = (now = System.currentTimeMillis()) - lastFrameMs;
        frameSlackMs += ms - elapsed;
        if (frameSlackMs > 0L) {
            // Waits only if this frame was drawn; after a skipped frame, the surplus stays in the
            // balance for later.
            if (offscreenReady) {
                long waited;
                for (waited = 0L; frameSlackMs - waited > 0L; waited = System.currentTimeMillis() - now) {
                }
                frameSlackMs -= waited;
            }
            offscreenReady = true;
            if (!slideIn) {
                if (slideOffset > 0) {
                    slideOffset--;
                }
            } else {
                slideOffset++;
                if (slideOffset > 30) {
                    slideIn = false;
                }
            }
        } else {
            // running late: skip drawing until too far behind, then catch up
            offscreenReady = false;
            // Once the balance falls more than eight frames behind (below -800 at 100 ms frames),
            // the debt is dropped and the next frame is drawn.
            if (frameSlackMs < -(ms << 3)) {
                offscreenReady = true;
                frameSlackMs = 0L;
            }
        }
        // Measured after any wait, so the next frame's elapsed time does not include the wait.
        lastFrameMs = System.currentTimeMillis();
    }

    /**
     * The platform calls this when the canvas leaves the screen; the flag makes the next
     * flushFrame restart timing.
     */
    public final void hideNotify() {
        frameNeedsReset = true;
    }

    /**
     * Posts the offscreen frame. It first restarts timing if the canvas was hidden, and does
     * nothing for a skipped frame. Otherwise it requests a repaint of the drawing area and waits
     * for paint to run, so the frame is on screen before the next one is drawn.
     */
    public final void flushFrame() {
        if (frameNeedsReset) {
            frameNeedsReset = false;
            resetFrameTime();
        }
        if (!offscreenReady) {
            return;
        }
        wantRepaint = true;
        repaint(offX, offY, screenW, screenH);
        serviceRepaints();
    }

    /**
     * Perspective projection of a world point. Coordinates are made relative to the camera, depth
     * is scaled by depthScale and clamped at 0, and x and y are divided by relZ / 8 + depthBias.
     * With the setupCanvas defaults, the point (1000, 2000, 0) has relZ 70000, a divisor of 8750 +
     * 8500 = 17250, and projX = 1000 * 1000 / 17250 = 57 right of projOriginX; the same point at z
     * -1000 gives 117. Screen y grows downward, hence the negation.
     */
    public final void project(int x, int y, int z) {
        relX = x - camX;
        relY = y - camY;
        relZ = (z - camZ) * depthScale;
        if (relZ < 0) {
            relZ = 0;
        }
        projX = relX * scaleX / ((relZ >> 3) + depthBias) + projOriginX;
        projY = -(relY * scaleY / ((relZ >> 3) + depthBias)) + projOriginY;
    }

    /**
     * Resets the clip to the whole drawing area before clearing, so a clip left by earlier drawing
     * does not limit the clear.
     */
    public final void clearOffscreen() {
        if (offscreenReady) {
            offGraphics.setClip(0, 0, screenW, screenH);
            offGraphics.setColor(0, 0, 0);
            offGraphics.fillRect(0, 0, screenW, screenH);
        }
    }

    /**
     * Mode 3 outlines and mode 4 fills a rounded rectangle; other modes draw nothing.
     */
    public final void drawRoundShape(int mode, int x, int y, int w, int h, int arcW, int arcH) {
        if (!offscreenReady) {
            return;
        }
        if (mode == 3) {
            offGraphics.drawRoundRect(x, y, w, h, arcW, arcH);
        }
        if (mode == 4) {
            offGraphics.fillRoundRect(x, y, w, h, arcW, arcH);
        }
    }

    /**
     * Mode 0 draws a line from (x, y) to the absolute point (w, h). Mode 1 outlines and mode 2
     * fills a rectangle. Mode 5 draws a line from (x, y) by the offset (w, h). Other modes draw
     * nothing, and nothing is drawn for a skipped frame.
     */
    public final void drawShape(int mode, int x, int y, int w, int h) {
        if (!offscreenReady) {
            return;
        }
        if (mode == 0) {
            offGraphics.drawLine(x, y, w, h);
        }
        if (mode == 1) {
            offGraphics.drawRect(x, y, w, h);
        }
        if (mode == 2) {
            offGraphics.fillRect(x, y, w, h);
        }
        if (mode == 5) {
            offGraphics.drawLine(x, y, x + w, y + h);
        }
    }

    /**
     * Measures a resource by reading all of it in streamChunk blocks and summing the counts, then
     * closes it; the caller reopens the resource to read its content. Returns 0 when the resource
     * is missing or a read fails. The path is lowercased first.
     */
    private int readStreamBytes(String resource) {
        int read = -2;
        int total = 0;
        streamBuffer = null;
        dataStream = null;
        System.gc();
        streamBuffer = new byte[streamChunk];
        dataStream = ownerClz.getResourceAsStream(resource.toLowerCase());
        if (dataStream == null) {
            return 0;
        }
        try {
            while (read != -1 & read != 0) {
                if ((read = dataStream.read(streamBuffer)) != -1) {
                    total += read;
                }
            }
            dataStream.close();
            return total;
        } catch (IOException e) {
            dataStream = null;
            return 0;
        }
    }

    /**
     * Opens a lowercased resource into dataStream with a fresh buffer and reports whether it
     * exists; loadImageData uses it only as an existence test.
     */
    private boolean openStream(String resource) {
        streamBuffer = null;
        dataStream = null;
        System.gc();
        streamBuffer = new byte[streamChunk];
        dataStream = ownerClz.getResourceAsStream(resource.toLowerCase());
        if (dataStream != null) {
            return true;
        }
        return false;
    }

    /**
     * Builds the standard byte-wise CRC-32 table for the reflected polynomial 0xEDB88320, the
     * checksum that PNG chunks carry.
     */
    private void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) != 0L) {
                    c = 0xedb88320L ^ c >> 1;
                } else {
                    c >>= 1;
                }
            }
            crc32Table[n] = c;
        }
        crc32TableReady = true;
    }

    /**
     * Updates a running CRC over data[start..end). Bytes are sign-extended when widened, but the &
     * 0xff after the XOR keeps only the low byte, so the table index stays within 0..255.
     */
    private long crcUpdate(long crc, byte[] data, int start, int end) {
        long c = crc;
        if (!crc32TableReady) {
            buildCrcTable();
        }
        for (int n = start; n < end; n++) {
            c = crc32Table[(int) ((c ^ data[n]) & 0xffL)] ^ c >> 8;
        }
        return c;
    }

    /**
     * Applies the PNG CRC convention: start from all ones and invert the result.
     */
    private long crcOf(byte[] data, int start, int end) {
        return crcUpdate(0xffffffffL, data, start, end) ^ 0xffffffffL;
    }

    /**
     * Loads a PNG and overwrites its palette with the given colours. The bytes come from the
     * standalone resource, which is measured first and then read whole, or from the archive when
     * no such resource exists. The PLTE chunk is found by scanning for its four type bytes, its
     * colours are replaced triple by triple, and the chunk CRC is recomputed so Image.createImage
     * accepts the edited data. Returns null when the data cannot be read or decoded.
     */
    private Image loadImageData(String resource, byte[] palette) {
        byte[] data;
        int length;
        if (!openStream(resource)) {
            if ((data = readPackedEntry(resource)) == null) {
                return null;
            }
            length = data.length;
        } else {
            try {
                dataStream.close();
            } catch (IOException e) {
            }
            if ((length = readStreamBytes(resource)) == -1) {
                return null;
            }
            DataInputStream in = new DataInputStream(ownerClz.getResourceAsStream(resource));
            data = new byte[length];
            try {
                in.readFully(data);
                in.close();
            } catch (Exception e) {
                try {
                    in.close();
                } catch (Exception e1) {
                }
                return null;
            }
        }
        int found = 0;
        int paletteSize = 0;
        int pos;
        // find the PNG "PLTE" chunk; the two bytes before it hold its length
        for (pos = 0; pos < data.length && found < 4; pos++) {
            if (pos > 1) {
                // Recomputed on every step from the two bytes before pos. When pos reaches the P
                // of PLTE, these are the low half of the big-endian chunk length, for example 0x00
                // 0x30 = 48 bytes, or 16 colours.
                paletteSize = (data[pos - 1] + (data[pos - 2] << 8)) / 3;
            }
            // 80, 76, 84 and 69 are P, L, T and E. When all four match, the loop's own pos++
            // leaves pos on the first palette byte.
            if (data[pos] == 80) {
                found++;
                pos++;
                if (data[pos] == 76) {
                    found++;
                    pos++;
                    if (data[pos] == 84) {
                        found++;
                        pos++;
                        if (data[pos] == 69) {
                            found++;
                        }
                    }
                }
            }
        }
        // Start of the palette data, four bytes after the chunk type begins, which is where the
        // CRC range below starts.
        int paletteStart = pos;
        if (found >= 4) {
            // Copies as many colours as both the chunk and the given palette hold; with 16 in the
            // chunk and 32 in paletteBytes, 16 are replaced.
            for (int i = 0; i < palette.length && i / 3 < paletteSize; i += 3) {
                data[pos] = palette[i];
                pos++;
                data[pos] = palette[i + 1];
                pos++;
                data[pos] = palette[i + 2];
                pos++;
            }
        }
        // rewrite the chunk CRC over the chunk type and the new palette
        long crc = crcOf(data, paletteStart - 4, paletteStart + paletteSize * 3);
        // The CRC follows the palette data and is stored big-endian in four bytes.
        int crcPos = paletteStart + paletteSize * 3;
        data[crcPos] = (byte) ((crc & ~0xffffffL) >> 24);
        data[crcPos + 1] = (byte) ((crc & 0xff0000L) >> 16);
        data[crcPos + 2] = (byte) ((crc & 0xff00L) >> 8);
        data[crcPos + 3] = (byte) (crc & 0xffL);
        Image image;
        try {
            image = Image.createImage(data, 0, length);
        } catch (Exception e) {
            return null;
        }
        System.gc();
        return image;
    }

    private Image loadPalettedSprite(int index, String resource, byte[] palette) {
        sprites[index] = loadImageData(resource, palette);
        return sprites[index];
    }

    /**
     * Prepares line reading. It measures the resource with readStreamBytes, then reopens it and
     * resets all cursors. Returns false for a missing or empty resource.
     */
    public final boolean openTextResource(String resource) {
        textEnded = false;
        textRead = 0;
        textPos = 0;
        textOff = 0;
        dataStream = null;
        streamSize = readStreamBytes(resource.toLowerCase());
        if (streamSize == 0) {
            return false;
        }
        dataStream = ownerClz.getResourceAsStream(resource.toLowerCase());
        if (dataStream == null) {
            return false;
        }
        streamBuffer = null;
        streamBuffer = new byte[streamChunk];
        return true;
    }

    /**
     * Releases the stream and buffer and resets the cursors, so the next openTextResource starts
     * clean.
     */
    public final void closeTextResource() {
        try {
            dataStream.close();
        } catch (IOException e) {
        }
        textEnded = false;
        streamBuffer = null;
        dataStream = null;
        textPos = 0;
        textRead = 0;
        textOff = 0;
        System.gc();
    }

    /**
     * Returns the next byte, refilling the buffer when textPos passes the bytes loaded so far.
     * textOff grows by a whole chunk per refill, so with 1024-byte chunks byte 1 maps to buffer
     * index 0, byte 1024 to index 1023, and byte 1025 triggers a refill and maps back to 0. End of
     * data gives -1 and a read error gives 0; readLine treats both as end of text, so a zero byte
     * in the data also ends the text. Bytes above 127 come back negative.
     */
    private int readTextByte() {
        textPos++;
        if (textPos > textRead) {
            int read;
            try {
                read = dataStream.read(streamBuffer);
                if (read == -1 | read == 0) {
                    return -1;
                }
            } catch (Exception e) {
                return 0;
            }
            textRead += read;
            textOff += streamChunk;
        }
        return streamBuffer[textPos - textOff + streamChunk - 1];
    }

    /**
     * Reads a text resource line by line and stores each line as one or more pieces no wider than
     * maxWidth pixels, starting at lines[start]; a line measuring 250 pixels with maxWidth 100
     * takes at least three entries. If wantedLine is reached, reading stops and the field-th
     * #-separated field of that entry is returned; otherwise all lines are stored and an empty
     * string is returned. lineCount is set to the index after the last stored entry, or to the
     * wanted line. A final line with no line break after it is not stored, because end of text is
     * reached while it is being read, and the array must have room for every piece.
     */
    private String wrapText(String resource, int wantedLine, int field, String[] lines, int start, int maxWidth) {
        int line = start;
        openTextResource(resource);
        while (!textEnded) {
            String text = readLine();
            if (!textEnded) {
                String rest = text;
                while (measureText(rest) > maxWidth) {
                    lines[line] = splitText(rest, maxWidth);
                    rest = rest.substring(lines[line].length(), rest.length());
                    line++;
                }
                lines[line] = rest;
                if (wantedLine == line) {
                    closeTextResource();
                    lineCount = line;
                    return splitField(lines[line], field, '#');
                }
                line++;
            }
        }
        closeTextResource();
        lineCount = line;
        return "";
    }

    /**
     * Collects bytes up to a CR, an LF or the end of text, at most 512 of them, and decodes them
     * with the platform default encoding. After the terminator it always consumes one more byte,
     * so text resources must use two-byte CR LF line ends.
     */
    public final String readLine() {
        byte[] chars = new byte[512];
        int length = 0;
        char ch = '\0';
        int value = -2;
        while (ch != '\n' && ch != '\r' && value != -1 && value != 0) {
            value = readTextByte();
            if (value == -1 | value == 0) {
                textEnded = true;
            }
            if ((ch = (char) (byte) value) != '\n' && ch != '\r' && value != -1 && value != 0) {
                chars[length] = (byte) value;
                length++;
            }
        }
        readTextByte();
        return new String(chars, 0, length);
    }

    /**
     * Returns the index-th field of text, counting from 1, split at separator. An index of -1
     * returns the whole text, and an index past the last field returns an empty string. The last
     * character always closes a field, so for a,bb,c index 2 gives bb and index 3 gives c.
     */
    public static String splitField(String text, int index, char separator) {
        int field = 0;
        int fieldStart = 0;
        if (index == -1) {
            return text;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == separator | i == text.length() - 1) {
                if (index == ++field) {
                    if (i == text.length() - 1) {
                        return text.substring(fieldStart, i + 1);
                    }
                    return text.substring(fieldStart, i);
                }
                fieldStart = i + 1;
            }
        }
        return "";
    }

    /**
     * Finds the longest prefix that still fits in maxWidth and ends at a space, a dot or the last
     * character. Breaks are tested left to right, and the first break that overflows returns the
     * text up to and including the previous break, so the separator stays at the end of the piece.
     * If not even the first break fits, only one character is returned; text that fits entirely is
     * returned whole.
     */
    private String splitText(String text, int maxWidth) {
        int cut = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == ' ' | text.charAt(i) == '.' | i == text.length() - 1) {
                if (measureText(text.substring(0, i)) > maxWidth) {
                    return text.substring(0, cut + 1);
                }
                cut = i;
            }
        }
        return text;
    }

    public final int measureText(String text) {
        return currentFont.stringWidth(text);
    }

    private int fontHeightValue() {
        return currentFont.getHeight();
    }

    /**
     * Saves the current clip so the caller can narrow it and popClip can restore it afterwards;
     * every push needs a matching pop.
     */
    public final void pushClip() {
        clipXStack[clipDepth] = offGraphics.getClipX();
        clipYStack[clipDepth] = offGraphics.getClipY();
        clipWStack[clipDepth] = offGraphics.getClipWidth();
        clipHStack[clipDepth] = offGraphics.getClipHeight();
        clipDepth++;
        if (clipDepth > clipDepthMax) {
            clipDepth = clipDepthMax;
        }
    }

    /**
     * Restores the most recently saved clip; extra pops keep restoring entry 0.
     */
    public final void popClip() {
        clipDepth--;
        if (clipDepth < 0) {
            clipDepth = 0;
        }
        offGraphics.setClip(clipXStack[clipDepth], clipYStack[clipDepth], clipWStack[clipDepth], clipHStack[clipDepth]);
    }

    /**
     * Packs 8-bit channels into the 0xRRGGBB int that Graphics.setColor(int) takes.
     */
    private static int packRgb(int red, int green, int blue) {
        return blue + (green << 8) + (red << 16);
    }

    /**
     * Loads the language file /dat/l followed by the number into textLines, wrapped at 320 pixels.
     * Returns languageId in both cases and does not change it.
     */
    private int loadLanguage(int language, boolean skip) {
        if (!skip) {
            wrapText("/dat/l" + language, -1, -1, textLines, 0, 320);
            return languageId;
        }
        return languageId;
    }

    public static int sign(long value) {
        if (value < 0L) {
            return -1;
        }
        if (value > 0L) {
            return 1;
        }
        return 0;
    }

    /**
     * Scales the magnitude of a random int to 0..max, using long arithmetic to avoid overflow; for
     * example, 3 * 1000000000 / 2147483647 = 1. max itself only comes out when the magnitude is at
     * least Integer.MAX_VALUE, so results are almost always in 0..max-1.
     */
    public final int randomRange(int max) {
        long value;
        if ((value = rng.nextInt()) < 0L) {
            value = -value;
        }
        return (int) (max * value / Integer.MAX_VALUE);
    }

    /**
     * Failures, such as a player without a volume control, are only logged.
     */
    private void setVolume(int channel, int level) {
        try {
            channelCtl[channel].setLevel(level);
        } catch (Exception e) {
            System.out.println("NoVolume " + channel);
        }
    }

    /**
     * Replaces whatever the channel held with a new player for a resource of the given MIME type,
     * then realizes and prefetches it. It then starts the player at volume 1 and stops it at once,
     * which leaves musicChannel cleared. Errors are only logged.
     */
    private void loadSound(int channel, String resource, String type) {
        if (channelStream[channel] != null) {
            closeChannel(channel);
        }
        try {
            channelStream[channel] = getClass().getResourceAsStream(resource.toLowerCase());
            channelPlayer[channel] = Manager.createPlayer(channelStream[channel], type);
            channelPlayer[channel].realize();
            channelCtl[channel] = (VolumeControl) channelPlayer[channel].getControl("VolumeControl");
            channelPlayer[channel].prefetch();
            startChannel(channel, 1, 1);
            stopChannel(channel);
        } catch (Exception e) {
            System.out.println("NoSound " + resource + " " + e.toString() + " >> " + channelPlayer[channel]);
        }
    }

    /**
     * True only for the current music channel while its player is in the STARTED state.
     */
    public final boolean isChannelPlaying(int channel) {
        return channelPlayer[channel].getState() == Player.STARTED & channel == musicChannel;
    }

    /**
     * Stops, deallocates and closes the player and its stream, so the channel can be loaded again.
     */
    private void closeChannel(int channel) {
        if (channelStream[channel] != null) {
            try {
                stopChannel(channel);
                channelPlayer[channel].deallocate();
                channelPlayer[channel].close();
                channelPlayer[channel] = null;
                channelStream[channel].close();
                channelStream[channel] = null;
            } catch (IOException e) {
            }
        }
    }

    /**
     * Stops the player and clears musicChannel if it was this channel; MediaExceptions are
     * ignored.
     */
    public final void stopChannel(int channel) {
        if (channelPlayer[channel] != null) {
            if (musicChannel == channel) {
                musicChannel = 0;
            }
            try {
                channelPlayer[channel].stop();
                channelPlayer[channel].realize();
            } catch (MediaException e) {
            }
        }
    }

    /**
     * Starts a channel's sound with the given volume and loop count and makes it the music
     * channel. When music is muted, it instead stops both the current and the requested channel
     * and returns false. A restart of the channel already playing stops it first.
     */
    public final boolean startChannel(int channel, int volume, int loops) {
        if (channelPlayer[channel] == null) {
            return false;
        }
        if (musicVolume == 0) {
            if (musicChannel != 0 && channelPlayer[musicChannel] != null && isChannelPlaying(musicChannel)) {
                stopChannel(musicChannel);
            }
            stopChannel(channel);
            musicChannel = 0;
            return false;
        }
        if (musicChannel > 0 && musicChannel != channel && channelPlayer[musicChannel] != null && isChannelPlaying(musicChannel)) {
            // A playing sound on another channel is only interrupted if its priority is not
            // higher. With the current sound at priority 5 and the new one at 0, nothing starts.
            // Equal priorities, which all ten channels start with, let the new sound replace the
            // old one.
            if (channelPriority[musicChannel] > channelPriority[channel]) {
                return false;
            }
            stopChannel(musicChannel);
            musicChannel = 0;
        }
        try {
            if (channel == musicChannel && channelPlayer[channel] != null) {
                stopChannel(channel);
            }
            setVolume(channel, volume);
            channelPlayer[channel].setLoopCount(loops);
            channelPlayer[channel].start();
            musicChannel = channel;
            return true;
        } catch (Exception e) {
            musicChannel = 0;
            return false;
        }
    }

    /**
     * Opens the named record store, creating it if needed; failures leave recordStore as it was.
     */
    private void openRecord(String name) {
        try {
            recordStore = RecordStore.openRecordStore(name, true);
        } catch (Exception e) {
        }
    }

    /**
     * Appends the value as a new record; in a freshly created store the first record gets id 1.
     */
    private void writeRecord(String value) {
        byte[] bytes = value.getBytes();
        try {
            recordStore.addRecord(bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the text one character per byte. On failure it returns the literal null, which
     * callers compare with ==; that works because both sides are the same interned literal.
     */
    private String readRecord(int id) {
        String text = "";
        try {
            byte[] record = recordStore.getRecord(id);
            for (int i = 0; i < record.length; i++) {
                text = text + (char) record[i];
            }
            return text;
        } catch (Exception e) {
            return "null";
        }
    }

    private void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private void closeRecord() {
        try {
            recordStore.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * With load true, it frees the splash, loads the flag image and draws the versus screen with
     * both flags and captions. It then loads the twelve match sprites while the progress bar
     * counts them, which is why loadTotal is 12. With load false, it frees those sprites and
     * reloads the splash recoloured with the /dat/back palette for the menus.
     */
    public final void loadMatchImages(boolean load) {
        if (load) {
            sprites[2] = null;
            System.gc();
            // Loaded before showLoadProgress is set, so it does not count toward the bar.
            loadSprite(0, "team");
            offscreenReady = true;
            clearOffscreen();
            loadTotal = 12;
            loadDone = 0;
            drawFlagAt(loadingFlagIds[0], 20, 14, 0);
            drawFlagAt(loadingFlagIds[1], screenW - 20, screenH - 40, 0);
            drawVersus(loadingCaptions[0], loadingCaptions[1]);
            showLoadProgress = true;
            loadSprite(10, "w1");
            loadSprite(11, "w2");
            loadSprite(12, "spr");
            loadSprite(13, "peop");
            loadSprite(14, "shd");
            loadSprite(40, "sx");
            loadSprite(41, "dx");
            loadSprite(43, "bsk");
            loadSprite(44, "sxd");
            loadSprite(45, "dxd");
            loadSprite(46, "ball");
            loadSprite(51, "frm");
            showLoadProgress = false;
            return;
        }
        sprites[2] = null;
        sprites[10] = null;
        sprites[11] = null;
        sprites[12] = null;
        sprites[13] = null;
        sprites[14] = null;
        sprites[40] = null;
        sprites[41] = null;
        sprites[43] = null;
        sprites[44] = null;
        sprites[45] = null;
        sprites[46] = null;
        sprites[51] = null;
        System.gc();
        loadWithPalette = true;
        loadPalette("/dat/back");
        loadSprite(2, "splash");
        loadWithPalette = false;
    }

    /**
     * Shows the splash over a solid background straight away, loads the title image while the
     * splash is up, then holds the splash for two seconds by busy-waiting.
     */
    private void showSplash() {
        loadTotal = 2;
        loadDone = 0;
        loadSprite(2, "splash");
        offGraphics.setColor(255, 158, 0);
        drawShape(2, 0, 0, screenW, screenH);
        drawImage(2, centerX, centerY, anchorCenter);
        offscreenReady = true;
        flushFrame();
        loadSprite(1, "title");
        sleepMs(2000);
    }

    /**
     * Moves the current picker's flag cursor one row up the 4x4 grid, that is, 4 ids back,
     * wrapping through all 16 teams; from 2 it goes to 14. The second picker may not share the
     * first picker's team, so a clash moves one more row. The rating shown follows the new team.
     */
    private void pickPrevRow() {
        teamPick[pickingPlayer] -= 4;
        if (teamPick[pickingPlayer] < 1) {
            teamPick[pickingPlayer] += teamCount;
        }
        if (pickingPlayer == 1 && teamPick[pickingPlayer] == teamPick[pickingPlayer - 1]) {
            teamPick[pickingPlayer] -= 4;
        }
        if (teamPick[pickingPlayer] < 1) {
            teamPick[pickingPlayer] += teamCount;
        }
        updateTeamRating(teamPick[pickingPlayer]);
    }

    /**
     * Row-down counterpart: 15 + 4 = 19 wraps to 3, and a clash with the first pick moves one more
     * row.
     */
    private void pickNextRow() {
        teamPick[pickingPlayer] += 4;
        if (teamPick[pickingPlayer] > teamCount) {
            teamPick[pickingPlayer] -= teamCount;
        }
        if (pickingPlayer == 1 && teamPick[pickingPlayer] == teamPick[pickingPlayer - 1]) {
            teamPick[pickingPlayer] += 4;
        }
        if (teamPick[pickingPlayer] > teamCount) {
            teamPick[pickingPlayer] -= teamCount;
        }
        updateTeamRating(teamPick[pickingPlayer]);
    }

    /**
     * Moves one team back, wrapping from 1 to 16, and skips the first picker's team when the
     * second picker is choosing.
     */
    private void pickPrev() {
        teamPick[pickingPlayer]--;
        if (teamPick[pickingPlayer] < 1) {
            teamPick[pickingPlayer] = teamCount;
        }
        if (pickingPlayer == 1 && teamPick[pickingPlayer] == teamPick[pickingPlayer - 1]) {
            teamPick[pickingPlayer]--;
        }
        if (teamPick[pickingPlayer] < 1) {
            teamPick[pickingPlayer] = teamCount;
        }
        updateTeamRating(teamPick[pickingPlayer]);
    }

    /**
     * Moves one team forward, wrapping from 16 to 1, with the same clash skip.
     */
    private void pickNext() {
        teamPick[pickingPlayer]++;
        if (teamPick[pickingPlayer] > teamCount) {
            teamPick[pickingPlayer] = 1;
        }
        if (pickingPlayer == 1 && teamPick[pickingPlayer] == teamPick[pickingPlayer - 1]) {
            teamPick[pickingPlayer]++;
        }
        if (teamPick[pickingPlayer] > teamCount) {
            teamPick[pickingPlayer] = 1;
        }
        updateTeamRating(teamPick[pickingPlayer]);
    }

    private void updateTeamRating(int team) {
        // an empty cell of the cup grid has no team
        if (team > 0) {
            teamRating = teamRatings[team - 1];
        }
    }

    /**
     * Reads all 16 squads of 12 lines from /dat/team in order. Each team is rated by the sum of
     * comma fields 5, 6 and 7 over its players, divided by the squad size, minus 12; sums
     * totalling 240 give 240 / 12 - 12 = 8, the most stars drawRatingStars shows. Every one of
     * those fields must hold a whole number.
     */
    private void computeTeamRatings() {
        if (teamCount == 0) {
            return;
        }
        openTextResource("/dat/team");
        for (int team = 0; team < teamCount; team++) {
            stat5Sum = 0;
            stat7Sum = 0;
            stat6Sum = 0;
            for (int player = 0; player < squadSize; player++) {
                String line = readLine();
                stat5Sum += Integer.parseInt(splitField(line, 5, ','));
                stat6Sum += Integer.parseInt(splitField(line, 6, ','));
                stat7Sum += Integer.parseInt(splitField(line, 7, ','));
            }
            teamRatings[team] = (stat5Sum + stat6Sum + stat7Sum) / squadSize - 12;
        }
        closeTextResource();
        System.gc();
    }

    /**
     * Derives list and bracket spacing from the screen height. visibleRows = ((screenH - 32) >> 1)
     * / 12, which is 7 rows on a 208-pixel screen, capped at the squad size. rowSpacing holds an
     * eighth, a fifth, a third and a half of the height.
     */
    private void initLayout() {
        offscreenReady = true;
        clearOffscreen();
        visibleRows = (screenH - (menuLineHeight << 1) >> 1) / 12;
        if (visibleRows > squadSize) {
            visibleRows = squadSize;
        }
        rowSpacing[0] = screenH / 8;
        rowSpacing[1] = screenH / 5;
        rowSpacing[2] = screenH / 3;
        rowSpacing[3] = screenH / 2;
        setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Style 1 fills a solid colour and centres the splash image over it; other styles draw
     * nothing.
     */
    public final void drawBackdrop(int style) {
        if (!offscreenReady) {
            return;
        }
        if (style == 1) {
            offGraphics.setColor(189, 154, 115);
            drawShape(2, 0, 0, screenW, screenH);
            drawImage(2, centerX, centerY, anchorCenter);
        }
    }

    /**
     * Draws the title image at the top and the six main menu items 15 pixels apart (menuLineHeight
     * - 1), each coloured and sized by setItemColor. Adding fontHalf makes top the top edge of the
     * first line, because drawText centres on y.
     */
    private void drawMainMenuItems(int top) {
        if (!offscreenReady) {
            return;
        }
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        drawImage(1, centerX, 0, anchorTopCenter);
        offGraphics.setColor(255, 255, 255);
        setItemColor(1, mainMenuSel);
        drawText(0, centerX, top + (menuLineHeight - 1) * 0 + fontHalf, textLines[17], 0);
        setItemColor(2, mainMenuSel);
        drawText(0, centerX, top + (menuLineHeight - 1) * 1 + fontHalf, textLines[18], 0);
        setItemColor(3, mainMenuSel);
        drawText(0, centerX, top + (menuLineHeight - 1) * 2 + fontHalf, textLines[65], 0);
        setItemColor(4, mainMenuSel);
        drawText(0, centerX, top + (menuLineHeight - 1) * 3 + fontHalf, textLines[66], 0);
        setItemColor(5, mainMenuSel);
        drawText(0, centerX, top + (menuLineHeight - 1) * 4 + fontHalf, textLines[67], 0);
        setItemColor(6, mainMenuSel);
        drawText(0, centerX, top + (menuLineHeight - 1) * 5 + fontHalf, textLines[20], 0);
    }

    /**
     * The selected item is drawn red in medium bold; the others are white in medium plain.
     */
    private void setItemColor(int item, int selected) {
        if (item == selected) {
            offGraphics.setColor(255, 0, 0);
            setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
            return;
        }
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    /**
     * Drawing order matters: backdrop first, then the items, then the banner over the bottom edge.
     */
    public final void drawMainMenu() {
        drawBackdrop(1);
        drawMainMenuItems(38);
        drawBanner(textLines[21], "", confirmExit);
    }

    /**
     * Builds the friendly team selection screen in painting order: backdrop, side bar, flag grid,
     * team names and soft-key banner.
     */
    public final void drawSelectFlag() {
        drawBackdrop(1);
        drawSideBar();
        drawFlagGrid();
        drawTeamNames();
        drawBanner(textLines[21], textLines[22], confirmExit);
    }

    /**
     * Draws two stacked 50-pixel panels at the bottom left, each labelled with four letters
     * written one letter per 12 pixels.
     */
    private void drawSideBar() {
        offGraphics.setColor(255, 255, 255);
        drawShape(2, 0, screenH - 102, 15, 101);
        offGraphics.setColor(0);
        drawShape(1, 0, screenH - 102, 15, 50);
        drawShape(1, 0, screenH - 51, 15, 50);
        offGraphics.setColor(2183638);
        drawShape(2, 2, screenH - 100, 12, 47);
        offGraphics.setColor(15663104);
        drawShape(2, 2, screenH - 49, 12, 47);
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawText(0, 8, screenH - 93, "E", 0);
        drawText(0, 8, screenH - 81, "A", 0);
        drawText(0, 8, screenH - 69, "S", 0);
        drawText(0, 8, screenH - 57, "T", 0);
        drawText(0, 8, screenH - 42, "W", 0);
        drawText(0, 8, screenH - 30, "E", 0);
        drawText(0, 8, screenH - 18, "S", 0);
        drawText(0, 8, screenH - 6, "T", 0);
    }

    /**
     * Labels the home and away columns. The header strings at indices 25 and 26 swap places when
     * the user is the away side, and the second team's name only appears once the second pick has
     * started.
     */
    private void drawTeamNames() {
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        offGraphics.setColor(255, 255, 0);
        updateSide();
        drawText(0, 2, 1 + fontHalf, textLines[25 + sideIndex], 1);
        drawText(0, screenW - 2, 1 + fontHalf, textLines[26 - sideIndex], -1);
        offGraphics.setColor(255, 255, 255);
        drawText(0, 2, 2 + (fontHeightValue() + fontHalf), textLines[teamPick[0]], 1);
        if (pickingPlayer > 0) {
            drawText(0, screenW - 2, 2 + (fontHeightValue() + fontHalf), textLines[teamPick[1]], -1);
        }
    }

    private void updateSide() {
        if (userIsHome) {
            sideIndex = 0;
            return;
        }
        sideIndex = 1;
    }

    /**
     * Draws the 4x4 flag grid. Cell (col, row) is centred at x = 9 + cellW * (col + 1), with cellW
     * = screenW / 5, and has its top at y = 7 + 24 * (row + 1). On the friendly screen the flags
     * are ids 1 to 16 in reading order, so id 7 is col 2, row 1, and spinners mark the picks. On
     * the cup screen the cells show groupGrid, with an empty circle for 0. In the cup phases that
     * use a cursor, a spinner marks gridCol, gridRow.
     */
    private void drawFlagGrid() {
        if (!offscreenReady) {
            return;
        }
        int flag = 1;
        int cellW = screenW / 5;
        // & binds tighter than |, so the stars always show on the friendly screen and show on the
        // cup screen only once the groups are set.
        if (screen == "selectflag" | screen == "cup_selectflag" & groupsReady) {
            drawRatingStars(centerX - centerX / 2 + 8, 1, centerX / 9, teamRating);
        }
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if (screen == "selectflag") {
                    drawFlagAt(flag, 9 + cellW * (col + 1), 7 + 24 * (row + 1), 0);
                    flag++;
                    // Once the second pick starts, the first team stays marked with a green
                    // spinner.
                    if ((teamPick[0] - 1) % 4 == col && (teamPick[0] - 1) / 4 == row && pickingPlayer > 0) {
                        drawSpinner(9 + cellW * (col + 1), 7 + 24 * (row + 1), 20, false);
                    }
                    if ((teamPick[1] - 1) % 4 == col && (teamPick[1] - 1) / 4 == row && pickingPlayer > 1) {
                        drawSpinner(9 + cellW * (col + 1), 7 + 24 * (row + 1), 20, true);
                    }
                    // Marks the cursor of whoever is picking now: green for the first picker and
                    // red for the second.
                    if ((teamPick[pickingPlayer] - 1) % 4 == col && (teamPick[pickingPlayer] - 1) / 4 == row && pickingPlayer < 2) {
                        if (pickingPlayer == 0) {
                            drawSpinner(9 + cellW * (col + 1), 7 + 24 * (row + 1), 20, false);
                        } else {
                            drawSpinner(9 + cellW * (col + 1), 7 + 24 * (row + 1), 20, true);
                        }
                    }
                } else if (groupGrid[col][row] == 0) {
                    offGraphics.setColor(255, 255, 255);
                    offGraphics.drawArc(cellW * (col + 1) - 1, 7 + 24 * (row + 1), 20, 20, 0, 360);
                } else {
                    drawFlagAt(groupGrid[col][row], 9 + cellW * (col + 1), 7 + 24 * (row + 1), 0);
                }
            }
        }
        if (groupsReady) {
            drawSpinner(9 + cellW * (gridCol + 1), 7 + 24 * (gridRow + 1), 20, false);
        }
        if (!chooseSetupMode && !pickingGroup && !groupsReady) {
            drawSpinner(9 + cellW * (gridCol + 1), 7 + 24 * (gridRow + 1), 20, false);
        }
        if (pickingGroup && placingTeam) {
            drawSpinner(9 + cellW * (gridCol + 1), 7 + 24 * (gridRow + 1), 20, false);
        }
    }

    /**
     * Draws a ring of five 30-degree arcs, each drawn twice for thickness, that rotates with the
     * clock at one degree per 4 ms. The colour fades from full green, or full red when second is
     * set, toward pale along the tail, and the second spinner is rotated by 180 degrees.
     */
    private void drawSpinner(int x, int y, int size, boolean second) {
        int half = size >> 1;
        int start = (int) ((System.currentTimeMillis() >> 2) % 360L);
        if (second) {
            start -= 180;
        }
        for (int i = 0; i < 5; i++) {
            if (!second) {
                offGraphics.setColor(i * 50, 255, i * 50);
            } else {
                offGraphics.setColor(255, i * 50, i * 50);
            }
            offGraphics.drawArc(x - half, y, size, size, start - 30 * i, 30);
            offGraphics.drawArc(x - half - 1, y - 1, size + 2, size + 2, start - 30 * i, 30);
        }
    }

    /**
     * Skips flags centred more than 10 pixels beyond the left or right edge. Returns the flag id,
     * or 0 for a skipped frame.
     */
    public final int drawFlagAt(int flag, int x, int y, int style) {
        if (!offscreenReady) {
            return 0;
        }
        if (x > -10 & x < screenW + 10) {
            drawFlag(flag, x, y, style);
        }
        return flag;
    }

    /**
     * Cuts flag n out of the flag image in slot 0, where flags sit side by side 20 pixels apart,
     * by shifting the image (n - 1) * 20 left under a 20-pixel-wide clip. Style 0 shows 20 rows
     * and any other style 16. Afterwards the clip is set to the whole screen, so a clip set before
     * the call does not survive it.
     */
    public final void drawFlag(int flag, int x, int y, int style) {
        if (style == 0) {
            int left = x - 10;
            offGraphics.setClip(left, y, 20, 20);
            drawImage(0, left - (flag - 1) * 20, y, anchorTopLeft);
            offGraphics.setClip(0, 0, screenW, screenH);
            return;
        }
        int left = x - 10;
        offGraphics.setClip(left, y, 20, 16);
        drawImage(0, left - (flag - 1) * 20, y, anchorTopLeft);
        offGraphics.setClip(0, 0, screenW, screenH);
    }

    /**
     * Draws an outline nine star widths long and fills it with asterisks clipped to rating star
     * widths, so the visible stars show the rating, capped at 8. starWidth is reduced by one
     * first: with centerX 88 the caller passes 9, giving 8-pixel stars, and a rating of 5 shows 40
     * pixels of stars. The asterisks are drawn twice, dark and then gold, each with a one-pixel
     * shadow.
     */
    private void drawRatingStars(int x, int y, int starWidth, int rating) {
        starWidth--;
        updateSide();
        pushClip();
        if (rating > 8) {
            rating = 8;
        }
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        offGraphics.setColor(190, 190, 200);
        drawRoundShape(3, x, y + 1, 9 * starWidth, fontHeight - 1, 8, 8);
        offGraphics.setClip(x + 1, y + 2, rating * starWidth, fontHeight);
        offGraphics.setColor(0);
        drawText(1, x + 3, y + 2 + fontHalf, "***********", 1);
        offGraphics.setColor(255, 200, 0);
        drawText(1, x + 3, y + 2 + fontHalf, "***********", 1);
        popClip();
    }

    /**
     * Chooses the banner labels by phase: the usual pair while choosing a mode, placing teams or
     * browsing groups, and indices 33 and 34 in the final phase, where the user picks their own
     * team.
     */
    public final void drawCupSelect() {
        drawBackdrop(1);
        drawCupHeader();
        drawSideBar();
        drawFlagGrid();
        if (chooseSetupMode || pickingGroup || groupsReady) {
            drawBanner(textLines[21], textLines[22], confirmExit);
        }
        if (!chooseSetupMode && !pickingGroup && !groupsReady) {
            drawBanner(textLines[33], textLines[34], confirmExit);
        }
    }

    /**
     * Draws the header for the current cup setup phase. While choosing a mode it shows the mode
     * name with pulsing arrows; while browsing groups, the selected cell's team name; while
     * placing, the team to place with its flag and arrows; and in the team-pick phase,
     * textLines[50].
     */
    private void drawCupHeader() {
        offGraphics.setColor(255, 255, 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        if (chooseSetupMode) {
            drawText(1, centerX, (screenH >> 2) - 20, textLines[45 + cupSetupMode], 0);
            // The green channel pulses between about 102 and 230 as the absolute cosine of the
            // clock swings between 0 and 128.
            offGraphics.setColor(255, 230 - abs(cosAt((int) (System.currentTimeMillis() / 5L % 360L))), 0);
            drawPulsingArrows((screenH >> 2) - 20);
            return;
        }
        if (groupsReady) {
            drawText(1, centerX, (screenH >> 2) - 12, textLines[groupGrid[gridCol][gridRow]], 0);
            return;
        }
        if (pickingGroup) {
            drawText(1, 2, (screenH >> 2) - 20, textLines[cupPickTeam], 1);
            if (!placingTeam) {
                offGraphics.setColor(255, 230 - abs(cosAt((int) (System.currentTimeMillis() / 5L % 360L))), 0);
                drawArrowRightAt(screenW - 5, (screenH >> 2) - 20);
                drawArrowLeftAt(screenW - 42, (screenH >> 2) - 20);
            }
            drawFlagAt(cupPickTeam, screenW - 22, 4, 0);
            return;
        }
        if (!chooseSetupMode && !groupsReady && !pickingGroup) {
            drawText(1, centerX, (screenH >> 2) - 20, textLines[50], 0);
        }
    }

    /**
     * Builds a small solid triangle from five vertical lines of shrinking height; the three
     * helpers that follow draw the same shape turned to the other directions.
     */
    private void drawArrowLeftAt(int x, int y) {
        offGraphics.drawLine(x + 2, y - 4, x + 2, y + 4);
        offGraphics.drawLine(x + 1, y - 3, x + 1, y + 3);
        offGraphics.drawLine(x, y - 2, x, y + 2);
        offGraphics.drawLine(x - 1, y - 1, x - 1, y + 1);
        offGraphics.drawLine(x - 2, y, x - 2, y);
    }

    private void drawArrowRightAt(int x, int y) {
        offGraphics.drawLine(x - 2, y - 4, x - 2, y + 4);
        offGraphics.drawLine(x - 1, y - 3, x - 1, y + 3);
        offGraphics.drawLine(x, y - 2, x, y + 2);
        offGraphics.drawLine(x + 1, y - 1, x + 1, y + 1);
        offGraphics.drawLine(x + 2, y, x + 2, y);
    }

    private void drawArrowUpAt(int x, int y) {
        offGraphics.drawLine(x - 4, y + 2, x + 4, y + 2);
        offGraphics.drawLine(x - 3, y + 1, x + 3, y + 1);
        offGraphics.drawLine(x - 2, y, x + 2, y);
        offGraphics.drawLine(x - 1, y - 1, x + 1, y - 1);
        offGraphics.drawLine(x, y - 2, x, y - 2);
    }

    private void drawArrowDownAt(int x, int y) {
        offGraphics.drawLine(x - 4, y - 2, x + 4, y - 2);
        offGraphics.drawLine(x - 3, y - 1, x + 3, y - 1);
        offGraphics.drawLine(x - 2, y, x + 2, y);
        offGraphics.drawLine(x - 1, y + 1, x + 1, y + 1);
        offGraphics.drawLine(x, y + 2, x, y + 2);
    }

    /**
     * Places one arrow near each side edge, pulled inward by 0 to 5 pixels in time with the clock.
     */
    private void drawPulsingArrows(int y) {
        arrowPulse = pulseValue(5, true);
        if (offscreenReady) {
            drawArrow(1, screenW - arrowPulse, y);
            drawArrow(-1, arrowPulse, y);
        }
    }

    /**
     * Direction 1 draws an arrow ending 3 pixels left of x; any other value draws its mirror image
     * starting 2 pixels right of x.
     */
    public final void drawArrow(int direction, int x, int y) {
        if (direction == 1) {
            offGraphics.drawLine(-10 + x, y - 1, -4 + x, y - 1);
            offGraphics.drawLine(-10 + x, y, -3 + x, y);
            offGraphics.drawLine(-10 + x, y + 1, -4 + x, y + 1);
            offGraphics.drawLine(-5 + x, y - 2, -5 + x, y + 2);
            offGraphics.drawLine(-6 + x, y - 3, -6 + x, y + 3);
            return;
        }
        offGraphics.drawLine(3 + x, y - 1, 9 + x, y - 1);
        offGraphics.drawLine(2 + x, y, 9 + x, y);
        offGraphics.drawLine(3 + x, y + 1, 9 + x, y + 1);
        offGraphics.drawLine(4 + x, y - 2, 4 + x, y + 2);
        offGraphics.drawLine(5 + x, y - 3, 5 + x, y + 3);
    }

    /**
     * Maps the clock to 0..range. The clock is converted to one degree per 5 ms through cosAt,
     * then 128 minus the cosine (absolute when asked) is scaled by range / 128; at a cosine of 64
     * with range 5, that gives 64 * 5 / 128 = 2. Without the absolute value the phase runs from 0
     * to 256, so results reach twice range.
     */
    private int pulseValue(int range, boolean absolute) {
        int phase;
        if (absolute) {
            phase = 128 - abs(cosAt((int) (System.currentTimeMillis() / 5L % 360L)));
        } else {
            phase = 128 - cosAt((int) (System.currentTimeMillis() / 5L % 360L));
        }
        return phase * range / 128;
    }

    public final void drawBracket() {
        drawBackdrop(1);
        drawBracketTree(bracketScroll);
        if (!isEliminated(userTeam)) {
            drawBanner(textLines[37], textLines[20], confirmExit);
            return;
        }
        drawBanner(textLines[37], textLines[20], confirmExit);
    }

    /**
     * A team is still in if it appears among the first teamsLeft entries of roundWinners; any
     * other id, including 0, counts as eliminated.
     */
    private boolean isEliminated(int team) {
        for (int i = 0; i < teamsLeft; i++) {
            if (roundWinners[i] == team) {
                return false;
            }
        }
        return true;
    }

    /**
     * Draws the cup tree on a 324-pixel-wide layout shifted by shift. The first round runs down
     * the outer columns, left for slots 0-7 and right for 8-15, later rounds step inward, slots 28
     * and 29 face each other in the middle, and slot 30 sits between them. Rows are rowSpacing[0]
     * apart, so the line for first-round slot 0 is at -28 + 2 * rowSpacing[0] + 5, which is 29 on
     * a 208-pixel screen. Connector lines use drawShape mode 5, so their last two arguments are
     * offsets. The header names the stage from teamsLeft.
     */
    private void drawBracketTree(int shift) {
        offGraphics.setColor(255, 255, 255);
        for (int slot = 0; slot < 31; slot++) {
            if (slot < 8) {
                drawShape(5, 22 + shift, -28 + rowSpacing[0] * (slot + 2) + 5, 14, 0);
                // Each even slot draws the vertical link down to its odd partner, joining the
                // pair.
                if (slot % 2 == 0) {
                    drawShape(5, 37 + shift, -28 + rowSpacing[0] * (slot + 2) + 5, 0, rowSpacing[0]);
                }
                drawFlagAt(bracketSlots[slot], 12 + shift, -28 + rowSpacing[0] * (slot + 2) - 4, 1);
            }
            if (slot >= 8 && slot < 16) {
                drawShape(5, 287 + shift, -28 + rowSpacing[0] * (slot - 8 + 2) + 5, 13, 0);
                if (slot % 2 == 0) {
                    drawShape(5, 287 + shift, -28 + rowSpacing[0] * (slot - 8 + 2) + 5, 0, rowSpacing[0]);
                }
                drawFlagAt(bracketSlots[slot], 312 + shift, -28 + rowSpacing[0] * (slot - 8 + 2) - 4, 1);
            }
            if (slot >= 16 && slot < 20) {
                int pos = slot - 16;
                drawShape(5, 50 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) + 5, -13, 0);
                drawShape(5, 72 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) + 5, 14, 0);
                if (pos % 2 == 0) {
                    drawShape(5, 87 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) + 5, 0, rowSpacing[0] << 1);
                }
                drawFlagAt(bracketSlots[slot], 62 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) - 6, 0);
            }
            if (slot >= 20 && slot < 24) {
                int pos = slot - 20;
                drawShape(5, 250 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) + 5, -13, 0);
                drawShape(5, 272 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) + 5, 14, 0);
                if (pos % 2 == 0) {
                    drawShape(5, 237 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) + 5, 0, rowSpacing[0] << 1);
                }
                drawFlagAt(bracketSlots[slot], 262 + shift, -28 + (rowSpacing[0] * ((pos << 1) + 2) + (rowSpacing[0] >> 1)) - 6, 0);
            }
            if (slot >= 24 && slot < 26) {
                int pos = slot - 24;
                drawShape(5, 100 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) + 5, -13, 0);
                drawShape(5, 122 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) + 5, 14, 0);
                if (pos % 2 == 0) {
                    drawShape(5, 137 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) + 5, 0, rowSpacing[0] << 2);
                }
                drawFlagAt(bracketSlots[slot], 112 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) - 6, 0);
            }
            if (slot >= 26 && slot < 28) {
                int pos = slot - 26;
                drawShape(5, 200 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) + 5, -13, 0);
                drawShape(5, 222 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) + 5, 14, 0);
                if (pos % 2 == 0) {
                    drawShape(5, 187 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) + 5, 0, rowSpacing[0] << 2);
                }
                drawFlagAt(bracketSlots[slot], 212 + shift, -28 + (rowSpacing[0] * (pos * 4 + 3) + (rowSpacing[0] >> 1)) - 6, 0);
            }
            if (slot == 28) {
                drawShape(5, 151 + shift, -28 + rowSpacing[0] * 5 + (rowSpacing[0] >> 1) + 5, -6, 0);
                drawFlagAt(bracketSlots[slot], 134 + shift, -28 + rowSpacing[0] * 5 + (rowSpacing[0] >> 1) - 2, 1);
            }
            if (slot == 29) {
                drawShape(5, 178 + shift, -28 + rowSpacing[0] * 5 + (rowSpacing[0] >> 1) + 5, -6, 0);
                drawFlagAt(bracketSlots[slot], 186 + shift, -28 + rowSpacing[0] * 5 + (rowSpacing[0] >> 1) - 2, 1);
            }
            if (slot == 30) {
                drawFlagAt(bracketSlots[slot], 162 + shift, -28 + rowSpacing[0] * 5 + (rowSpacing[0] >> 1) - 6, 0);
            }
        }
        if (teamsLeft > 8) {
            drawHeader(textLines[51], true);
            return;
        }
        if (teamsLeft == 8) {
            drawHeader(textLines[62], true);
            return;
        }
        if (teamsLeft == 4) {
            drawHeader(textLines[63], true);
            return;
        }
        if (teamsLeft <= 2) {
            drawHeader(textLines[63], true);
        }
    }

    public final void drawWinner(int team) {
        drawBackdrop(1);
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        drawText(1, centerX, centerY - 20, textLines[team], 0);
        drawFlagAt(team, centerX, centerY - 8, 0);
        offGraphics.setColor(255, 255, 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        drawText(1, centerX, centerY + 30, textLines[57], 0);
        drawBanner(textLines[37], "", confirmExit);
    }

    public final void drawLoser(int team) {
        drawBackdrop(1);
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        drawText(1, centerX, centerY - 20, textLines[team], 0);
        drawFlagAt(team, centerX, centerY - 8, 0);
        offGraphics.setColor(255, 255, 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        drawText(1, centerX, centerY + 30, textLines[58], 0);
        drawText(1, centerX, centerY + 50, textLines[59], 0);
        drawBanner(textLines[37], "", confirmExit);
    }

    /**
     * Row 0 is the music toggle and rows 1 to 5 are the key bindings. The left soft-key label only
     * appears when a key row is selected, since select does nothing on row 0. Setting slideIn on
     * every frame keeps the slide offset growing.
     */
    public final void drawOptions() {
        drawBackdrop(1);
        drawOptionRows();
        offGraphics.setColor(255, 255, 255);
        slideIn = true;
        if (optionsSel > 0) {
            drawBanner(textLines[21], textLines[22], confirmExit);
        } else {
            drawBanner("", textLines[22], confirmExit);
        }
        drawHeader(textLines[65], false);
    }

    /**
     * Lays out rows at multiples of screenH / 10: the music label and its on/off state at 2 steps,
     * a title at about 3 steps, and the five key rows at 5 to 9 steps, each showing its current
     * key name. The highlight pill for row n is drawn at step * (n + 4), which lands on the key
     * row at step * 5 for n = 1; row 0 gets pulsing arrows instead.
     */
    private void drawOptionRows() {
        int step = screenH / 10;
        offGraphics.setColor(255, 0, 0);
        if (optionsSel == 0) {
            drawPulsingArrows(step * (optionsSel + 2) - 2);
        } else {
            drawRoundShape(4, 10, step * (optionsSel + 4) - (fontHalf + 1), screenW - 20, fontHeightValue(), 10, 10);
        }
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawText(0, (screenW >> 3) * 5, step << 1, textLines[75], -1);
        if (musicVolume == 0) {
            offGraphics.setColor(255, 0, 0);
            drawText(0, 6 + (screenW >> 3) * 5, step << 1, textLines[34], 1);
        } else {
            offGraphics.setColor(0, 255, 0);
            drawText(0, 6 + (screenW >> 3) * 5, step << 1, textLines[33], 1);
        }
        offGraphics.setColor(255, 255, 0);
        drawText(0, centerX, step * 3 + 6, textLines[68], 0);
        offGraphics.setColor(255, 255, 255);
        setOptionColor(1);
        drawText(0, centerX, step * 5, textLines[69] + " - " + getKeyName(boundUpKey), 0);
        setOptionColor(2);
        drawText(0, centerX, step * 6, textLines[70] + " - " + getKeyName(boundDownKey), 0);
        setOptionColor(3);
        drawText(0, centerX, step * 7, textLines[71] + " - " + getKeyName(boundLeftKey), 0);
        setOptionColor(4);
        drawText(0, centerX, step * 8, textLines[72] + " - " + getKeyName(boundRightKey), 0);
        setOptionColor(5);
        drawText(0, centerX, step * 9, textLines[73] + " - " + getKeyName(boundFireKey), 0);
    }

    /**
     * Colours only change while a key is being captured: the selected row turns red and the others
     * white. Otherwise the caller's colour stays.
     */
    private void setOptionColor(int row) {
        if (awaitingKey) {
            if (optionsSel == row) {
                offGraphics.setColor(255, 0, 0);
                return;
            }
            offGraphics.setColor(255, 255, 255);
        }
    }

    /**
     * In cup mode the skill stars follow the round, with a minimum of 2, instead of the user's
     * choice.
     */
    public final void drawMatchOptions() {
        if (!friendlyMode) {
            skillLevel = cupRound;
            if (skillLevel < 2) {
                skillLevel = 2;
            }
        }
        drawBackdrop(1);
        drawMatchOptionRows();
        drawBanner(textLines[37], textLines[22], confirmExit);
        drawHeader(textLines[32], true);
    }

    /**
     * Draws both team names with the label between them, the match duration in minutes, skillLevel
     * stars, and two kit previews: a rectangle in each side's trim colour under the shirt sprite
     * from slot 60. In friendly mode each star loses 40 of green, and in the cup all stars are
     * grey. Pulsing arrows mark the selected row at 8 + rowH * (matchOptionSel + 1), so row 3 is
     * the duration and row 4 the skill; row 5, the kit row, sits 8 pixels lower.
     */
    private void drawMatchOptionRows() {
        if (!offscreenReady) {
            return;
        }
        int colW = screenW >> 3;
        int rowH = screenH >> 3;
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        drawText(0, centerX, (screenH >> 2) - 6, textLines[teamPick[0]], 0);
        drawText(0, centerX, (screenH >> 2) + 22 - 6, textLines[teamPick[1]], 0);
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawText(0, colW * 5, 8 + rowH * 4, textLines[27] + ":", -1);
        drawText(0, colW * 5, 8 + rowH * 5, textLines[28] + ":", -1);
        drawText(0, centerX, 14 + rowH * 6, textLines[31], 0);
        offGraphics.setColor(255, 255, 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        drawText(2, centerX, (screenH >> 2) + 13 - 4, textLines[61], 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawText(0, colW * 6, 8 + rowH * 4, Integer.toString(durationMinutes[durationIndex]) + " m.", 0);
        for (int star = 1; star <= skillLevel; star++) {
            if (friendlyMode) {
                offGraphics.setColor(255, 255 - star * 40, 0);
            } else {
                offGraphics.setColor(220, 220, 220);
            }
            drawRoundShape(4, colW * 6 - 15 + star * 6 - 3, 6 + rowH * 5, 5, 5, 10, 10);
        }
        offGraphics.setColor(kitTrimColor[0]);
        drawShape(2, 2 + screenW / 6, 5 + (4 + rowH * 6), 5, 9);
        offGraphics.setColor(kitTrimColor[1]);
        drawShape(2, 2 + screenW / 6 * 5, 5 + (4 + rowH * 6), 5, 9);
        drawImage(60, screenW / 6, 4 + rowH * 6, anchorTopLeft);
        drawImage(60, screenW / 6 * 5, 4 + rowH * 6, anchorTopLeft);
        offGraphics.setColor(100, 255, 100);
        if (matchOptionSel < 5) {
            drawPulsingArrows(8 + rowH * (matchOptionSel + 1));
            return;
        }
        if (matchOptionSel == 5) {
            drawPulsingArrows(16 + rowH * (matchOptionSel + 1));
        }
    }

    public final void drawMatchMenu() {
        drawBackdrop(1);
        drawMatchMenuItems(centerX, centerY);
        drawBanner(textLines[21], textLines[20], confirmExit);
    }

    /**
     * Draws three menu items centred on (x, y). The third item reads textLines[44] in friendly
     * mode or before a cup match has started, and textLines[54] during a cup match.
     */
    private void drawMatchMenuItems(int x, int y) {
        if (!offscreenReady) {
            return;
        }
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        int top = y - (4 * menuLineHeight >> 1) + fontHalf;
        setItemColor(1, matchMenuSel);
        drawText(0, x, top + fontHalf, textLines[39], 0);
        setItemColor(2, matchMenuSel);
        drawText(0, x, top + menuLineHeight * 1 + fontHalf, textLines[35], 0);
        setItemColor(3, matchMenuSel);
        if (friendlyMode | !friendlyMode & !matchInProgress) {
            drawText(0, x, top + (menuLineHeight << 1) + fontHalf, textLines[44], 0);
            return;
        }
        drawText(0, x, top + (menuLineHeight << 1) + fontHalf, textLines[54], 0);
    }

    /**
     * On the first frame it starts the slide-in at offset 50. It then draws the user team's name
     * in a white pill, the banner (whose left label depends on the swap step), the squad list and
     * the header.
     */
    public final void drawFormation() {
        if (!slideIn) {
            slideIn = true;
            slideOffset = 50;
        }
        drawBackdrop(1);
        offGraphics.setColor(255, 255, 255);
        drawRoundShape(4, 4, 4 + (centerY >> 1) - 8, screenW - 10, 16, 20, 20);
        offGraphics.setColor(0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        drawText(0, centerX, 2 + (centerY >> 1) + 1, textLines[userTeam], 0);
        if (swapping) {
            if (swapStep < 1) {
                drawBanner(textLines[38], textLines[22], confirmExit);
            } else {
                drawBanner(textLines[37], textLines[22], confirmExit);
            }
        } else {
            drawBanner(textLines[21], textLines[22], confirmExit);
        }
        drawSquadList();
        drawHeader(textLines[38], false);
    }

    /**
     * Lists visibleRows squad entries starting at squadScroll, 12 pixels apart from centerY, for
     * the user's side. Each row shows the shirt number, the name clipped 26 pixels short of the
     * right edge to leave room for the role badge, and a coloured badge for each of the four role
     * letters. The name colour comes from the last matching check, so substitutedIn overrides
     * benched, which overrides a red card, which overrides a yellow card. Pulsing arrows show when
     * more rows lie above or below.
     */
    private void drawSquadList() {
        if (!offscreenReady) {
            return;
        }
        offGraphics.setColor(255, 230 - abs(cosAt((int) ((System.currentTimeMillis() >> 3) % 360L))), 0);
        setFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        if (squadScroll > 0) {
            drawArrowUpAt(centerX, centerY - 12);
        }
        if (squadScroll + visibleRows < squadSize) {
            drawArrowDownAt(centerX, centerY + 12 * visibleRows - 3);
        }
        updateSide();
        for (int player = squadScroll; player < visibleRows + squadScroll; player++) {
            drawSwapHighlight(player, 12, userIsHome);
            if (playerRoles[sideIndex][player].compareTo("P") == 0) {
                offGraphics.setColor(colorKeeper);
                drawRoundShape(4, screenW - 21, centerY + 12 * (player - squadScroll) - 6, 19, 12, 10, 10);
                offGraphics.setColor(255, 255, 255);
                drawText(0, screenW - 11, 1 + centerY + 12 * (player - squadScroll), textLines[40], 0);
            }
            if (playerRoles[sideIndex][player].compareTo("D") == 0) {
                offGraphics.setColor(colorDefender);
                drawRoundShape(4, screenW - 21, centerY + 12 * (player - squadScroll) - 6, 19, 12, 10, 10);
                offGraphics.setColor(255, 255, 255);
                drawText(0, screenW - 11, 1 + centerY + 12 * (player - squadScroll), textLines[41], 0);
            }
            if (playerRoles[sideIndex][player].compareTo("C") == 0) {
                offGraphics.setColor(colorMidfielder);
                drawRoundShape(4, screenW - 21, centerY + 12 * (player - squadScroll) - 6, 19, 12, 10, 10);
                offGraphics.setColor(255, 255, 255);
                drawText(0, screenW - 11, 1 + centerY + 12 * (player - squadScroll), textLines[42], 0);
            }
            if (playerRoles[sideIndex][player].compareTo("A") == 0) {
                offGraphics.setColor(colorAttacker);
                drawRoundShape(4, screenW - 21, centerY + 12 * (player - squadScroll) - 6, 19, 12, 10, 10);
                offGraphics.setColor(255, 255, 255);
                drawText(0, screenW - 11, 1 + centerY + 12 * (player - squadScroll), textLines[43], 0);
            }
            offGraphics.setColor(255, 255, 255);
            drawText(0, 4, 1 + centerY + 12 * (player - squadScroll), Integer.toString(shirtNumbers[sideIndex][player]), 1);
            if (yellowCards[sideIndex][player] > 0) {
                offGraphics.setColor(255, 255, 0);
            }
            if (redCards[sideIndex][player] > 0) {
                offGraphics.setColor(255, 0, 0);
            }
            if (benched[sideIndex][player]) {
                offGraphics.setColor(100, 100, 100);
            }
            if (substitutedIn[sideIndex][player]) {
                offGraphics.setColor(9, 200, 255);
            }
            offGraphics.setClip(0, 0, screenW - 26, screenH);
            drawText(0, measureText(Integer.toString(shirtNumbers[sideIndex][player])) + 8, 1 + centerY + 12 * (player - squadScroll), playerNames[sideIndex][player], 1);
            offGraphics.setClip(0, 0, screenW, screenH);
        }
    }

    /**
     * Highlights the swap rows. While the first player is being picked, the cursor row pulses red;
     * while the second is being picked, the first choice is solid red and the cursor pulses green.
     */
    private void drawSwapHighlight(int player, int rowHeight, boolean home) {
        if (swapping) {
            if (swapStep == 0) {
                if (swapSlots[swapStep] == player) {
                    offGraphics.setColor(230 - abs(cosAt((int) (System.currentTimeMillis() / 10L % 360L))), 0, 0);
                    if (home) {
                        drawRoundShape(4, 1, centerY + rowHeight * (player - squadScroll) - 6, screenW - 24, 12, 10, 10);
                        return;
                    }
                    drawRoundShape(4, 1, centerY + rowHeight * (player - squadScroll) - 6, screenW - 24, 12, 10, 10);
                }
            } else if (swapStep == 1) {
                if (swapSlots[0] == player) {
                    offGraphics.setColor(255, 0, 0);
                    if (home) {
                        drawRoundShape(4, 1, centerY + rowHeight * (player - squadScroll) - 6, screenW - 24, 12, 10, 10);
                    } else {
                        drawRoundShape(4, 1, centerY + rowHeight * (player - squadScroll) - 6, screenW - 24, 12, 10, 10);
                    }
                }
                if (swapSlots[swapStep] == player) {
                    offGraphics.setColor(0, 230 - abs(cosAt((int) (System.currentTimeMillis() / 10L % 360L))), 0);
                    if (home) {
                        drawRoundShape(4, 1, centerY + rowHeight * (player - squadScroll) - 6, screenW - 24, 12, 10, 10);
                        return;
                    }
                    drawRoundShape(4, 1, centerY + rowHeight * (player - squadScroll) - 6, screenW - 24, 12, 10, 10);
                }
            }
        }
    }

    /**
     * Moves the cup on to the next round. For rounds after the first, each match of the previous
     * round (as many as the teams now left) yields its winner into roundWinners; for round 2, the
     * 8 first-round matches give 8 winners. The winners are then paired in order into fixtures and
     * copied into that round's bracket slots.
     */
    private void advanceRound(int teams) {
        teamsLeft = teams;
        int winner = 0;
        if (cupRound > 1) {
            for (int match = 0; match < teamsLeft; match++) {
                // A draw goes to side 0.
                if (fixtureScores[0][match] < fixtureScores[1][match]) {
                    roundWinners[winner] = fixtures[1][match];
                } else {
                    roundWinners[winner] = fixtures[0][match];
                }
                winner++;
            }
        }
        if (cupRound == 1) {
            // Round 1 reads groupGrid row by row; each row gives two matches, columns 0 against 1
            // and 2 against 3.
            fixtures[0][0] = bracketSlots[0] = roundWinners[0] = groupGrid[0][0];
            fixtures[1][0] = bracketSlots[1] = roundWinners[1] = groupGrid[1][0];
            fixtures[0][1] = bracketSlots[2] = roundWinners[2] = groupGrid[2][0];
            fixtures[1][1] = bracketSlots[3] = roundWinners[3] = groupGrid[3][0];
            fixtures[0][2] = bracketSlots[4] = roundWinners[4] = groupGrid[0][1];
            fixtures[1][2] = bracketSlots[5] = roundWinners[5] = groupGrid[1][1];
            fixtures[0][3] = bracketSlots[6] = roundWinners[6] = groupGrid[2][1];
            fixtures[1][3] = bracketSlots[7] = roundWinners[7] = groupGrid[3][1];
            fixtures[0][4] = bracketSlots[8] = roundWinners[8] = groupGrid[0][2];
            fixtures[1][4] = bracketSlots[9] = roundWinners[9] = groupGrid[1][2];
            fixtures[0][5] = bracketSlots[10] = roundWinners[10] = groupGrid[2][2];
            fixtures[1][5] = bracketSlots[11] = roundWinners[11] = groupGrid[3][2];
            fixtures[0][6] = bracketSlots[12] = roundWinners[12] = groupGrid[0][3];
            fixtures[1][6] = bracketSlots[13] = roundWinners[13] = groupGrid[1][3];
            fixtures[0][7] = bracketSlots[14] = roundWinners[14] = groupGrid[2][3];
            fixtures[1][7] = bracketSlots[15] = roundWinners[15] = groupGrid[3][3];
            return;
        }
        if (cupRound == 2) {
            fixtures[0][0] = bracketSlots[16] = roundWinners[0];
            fixtures[1][0] = bracketSlots[17] = roundWinners[1];
            fixtures[0][1] = bracketSlots[18] = roundWinners[2];
            fixtures[1][1] = bracketSlots[19] = roundWinners[3];
            fixtures[0][2] = bracketSlots[20] = roundWinners[4];
            fixtures[1][2] = bracketSlots[21] = roundWinners[5];
            fixtures[0][3] = bracketSlots[22] = roundWinners[6];
            fixtures[1][3] = bracketSlots[23] = roundWinners[7];
            return;
        }
        if (cupRound == 3) {
            fixtures[0][0] = bracketSlots[24] = roundWinners[0];
            fixtures[1][0] = bracketSlots[25] = roundWinners[1];
            fixtures[0][1] = bracketSlots[26] = roundWinners[2];
            fixtures[1][1] = bracketSlots[27] = roundWinners[3];
            return;
        }
        if (cupRound == 4) {
            fixtures[0][0] = bracketSlots[28] = roundWinners[0];
            fixtures[1][0] = bracketSlots[29] = roundWinners[1];
            return;
        }
        if (cupRound == 5) {
            fixtures[0][0] = bracketSlots[30] = roundWinners[0];
        }
    }

    /**
     * Shows both flags and names at a quarter and three quarters of the width, with each side's
     * goals below.
     */
    private void drawScoreboard(int homeTeam, int awayTeam, int homeGoals, int awayGoals) {
        drawBackdrop(1);
        drawFlagAt(homeTeam, screenW >> 2, centerY - 5, 0);
        drawFlagAt(awayTeam, (screenW >> 2) * 3, centerY - 5, 0);
        offGraphics.setColor(255, 255, 255);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        drawText(1, screenW >> 2, centerY - 20, textLines[homeTeam], 0);
        drawText(1, (screenW >> 2) * 3, centerY - 20, textLines[awayTeam], 0);
        offGraphics.setColor(255, 255, 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        drawText(1, screenW >> 2, centerY + 30, Integer.toString(homeGoals), 0);
        drawText(1, (screenW >> 2) * 3, centerY + 30, Integer.toString(awayGoals), 0);
        setFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    }

    /**
     * Changes the selected match option in the given direction; the direction is compared with ==
     * against the literals that onLeft and onRight pass. Row 3 cycles the duration index through
     * 0..5, row 4 cycles skill through 1..6 in friendly mode only, rows 1 and 2 flip their toggle
     * in friendly mode and force it off in the cup, and row 5 cycles kitMode through 1..4 and
     * reapplies the kits. onUp and onDown only move between rows 3 and 4.
     */
    private void changeMatchOption(String direction) {
        if (matchOptionSel == 3) {
            if (direction == "left") {
                durationIndex--;
                if (durationIndex < 0) {
                    durationIndex = 5;
                }
            } else {
                durationIndex++;
                if (durationIndex > 5) {
                    durationIndex = 0;
                }
            }
        } else if (matchOptionSel == 4 & friendlyMode) {
            if (direction == "left") {
                skillLevel--;
                if (skillLevel < 1) {
                    skillLevel = 6;
                }
            } else {
                skillLevel++;
                if (skillLevel > 6) {
                    skillLevel = 1;
                }
            }
        } else {
            if (matchOptionSel == 1) {
                if (!friendlyMode) {
                    toggleOptionOne = false;
                    return;
                }
                if (toggleOptionOne) {
                    toggleOptionOne = false;
                    return;
                }
                toggleOptionOne = true;
                return;
            }
            if (matchOptionSel == 2) {
                if (!friendlyMode) {
                    toggleOptionTwo = false;
                    return;
                }
                if (toggleOptionTwo) {
                    toggleOptionTwo = false;
                    return;
                }
                toggleOptionTwo = true;
                return;
            }
            if (matchOptionSel == 5) {
                if (direction == "left") {
                    kitMode--;
                    if (kitMode < 1) {
                        kitMode = 4;
                    }
                    ensureKits();
                    return;
                }
                kitMode++;
                if (kitMode > 4) {
                    kitMode = 1;
                }
                ensureKits();
            }
        }
    }

    /**
     * If the shirt sprite is not loaded, both kit variants of each team are set once, before
     * applyKits sets the final colours.
     */
    private void ensureKits() {
        if (sprites[60] == null) {
            homeKit[0] = true;
            setTeamKit(0, teamPick[0]);
            homeKit[0] = false;
            setTeamKit(0, teamPick[0]);
            homeKit[1] = true;
            setTeamKit(1, teamPick[1]);
            homeKit[1] = false;
            setTeamKit(1, teamPick[1]);
        }
        applyKits();
    }

    /**
     * Decides which sides wear home kits from kitMode, then loads both teams' colours; exceptions
     * are ignored.
     */
    public final void applyKits() {
        selectKitMode();
        try {
            setTeamKit(0, teamPick[0]);
            setTeamKit(1, teamPick[1]);
        } catch (Exception e) {
        }
    }

    /**
     * kitMode 1 puts both sides in home kits, 2 only side 1, 3 neither, and 4 only side 0.
     */
    private void selectKitMode() {
        if (kitMode == 1) {
            homeKit[0] = true;
            homeKit[1] = true;
            return;
        }
        if (kitMode == 2) {
            homeKit[0] = false;
            homeKit[1] = true;
            return;
        }
        if (kitMode == 3) {
            homeKit[0] = false;
            homeKit[1] = false;
            return;
        }
        if (kitMode == 4) {
            homeKit[0] = true;
            homeKit[1] = false;
        }
    }

    /**
     * Sets a side's four kit colours for team ids 1 to 16, choosing the home or away set according
     * to homeKit[side]. The colours are packed RGB constants per team, and any other id leaves the
     * side's colours unchanged.
     */
    private void setTeamKit(int side, int team) {
        if (team == 1) {
            if (homeKit[side]) {
                setKitColors(side, 16777215, 16777215, 16777215, 24859);
            } else {
                setKitColors(side, 24859, 24859, 24859, 16777215);
            }
        }
        if (team == 2) {
            if (homeKit[side]) {
                setKitColors(side, 16777215, 16777215, 16777215, 12322816);
            } else {
                setKitColors(side, 12322816, 12322816, 12322816, 16777215);
            }
        }
        if (team == 3) {
            if (homeKit[side]) {
                setKitColors(side, 11699802, 11699802, 11699802, 11017784);
            } else {
                setKitColors(side, 11017784, 11017784, 11017784, 16777215);
            }
        }
        if (team == 4) {
            if (homeKit[side]) {
                setKitColors(side, 12130839, 12130839, 12130839, 479945);
            } else {
                setKitColors(side, 479945, 479945, 479945, 16777215);
            }
        }
        if (team == 5) {
            if (homeKit[side]) {
                setKitColors(side, 16763904, 16763904, 16763904, 13158);
            } else {
                setKitColors(side, 16763904, 16763904, 16763904, 16777215);
            }
        }
        if (team == 6) {
            if (homeKit[side]) {
                setKitColors(side, 13382451, 13382451, 13382451, 0);
            } else {
                setKitColors(side, 13382451, 13382451, 13382451, 16777215);
            }
        }
        if (team == 7) {
            if (homeKit[side]) {
                setKitColors(side, 16665856, 16665856, 16665856, 2706592);
            } else {
                setKitColors(side, 2706592, 2706592, 2706592, 16777215);
            }
        }
        if (team == 8) {
            if (homeKit[side]) {
                setKitColors(side, 13369344, 13369344, 13369344, 0);
            } else {
                setKitColors(side, 13369344, 13369344, 13369344, 16777215);
            }
        }
        if (team == 9) {
            if (homeKit[side]) {
                setKitColors(side, 7116257, 7116257, 7116257, 2834815);
            } else {
                setKitColors(side, 2834815, 2834815, 2834815, 16777215);
            }
        }
        if (team == 10) {
            if (homeKit[side]) {
                setKitColors(side, 16759052, 16759052, 16759052, 418983);
            } else {
                setKitColors(side, 418983, 418983, 418983, 16777215);
            }
        }
        if (team == 11) {
            if (homeKit[side]) {
                setKitColors(side, 11053223, 11053223, 11053223, 15537684);
            } else {
                setKitColors(side, 15537684, 15537684, 15537684, 16777215);
            }
        }
        if (team == 12) {
            if (homeKit[side]) {
                setKitColors(side, 16236813, 16236813, 16236813, 5638511);
            } else {
                setKitColors(side, 5638511, 5638511, 5638511, 16236813);
            }
        }
        if (team == 13) {
            if (homeKit[side]) {
                setKitColors(side, 0, 0, 0, 1652334);
            } else {
                setKitColors(side, 0, 0, 0, 16777215);
            }
        }
        if (team == 14) {
            if (homeKit[side]) {
                setKitColors(side, 15537951, 15537951, 15537951, 0);
            } else {
                setKitColors(side, 15537951, 15537951, 15537951, 16777215);
            }
        }
        if (team == 15) {
            if (homeKit[side]) {
                setKitColors(side, 16777215, 16777215, 16777215, 7611296);
            } else {
                setKitColors(side, 7611296, 7611296, 7611296, 16777215);
            }
        }
        if (team == 16) {
            if (homeKit[side]) {
                setKitColors(side, 16777215, 16777215, 16777215, 0);
                return;
            }
            setKitColors(side, 0, 0, 0, 16777215);
        }
    }

    private void setKitColors(int side, int shirt, int sleeve, int shorts, int trim) {
        kitShirtColor[side] = shirt;
        kitSleeveColor[side] = sleeve;
        kitShortsColor[side] = shorts;
        kitTrimColor[side] = trim;
    }

    private void clearGroupGrid() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                groupGrid[col][row] = 0;
            }
        }
    }

    /**
     * Returns the team picks, menu cursors, cup phase flags, grid cursor, bracket and swap state
     * to their starting values for a new friendly or cup.
     */
    public final void resetSelection() {
        teamsLeft = teamCount;
        cupLost = false;
        cupWon = false;
        teamPick[0] = 1;
        teamPick[1] = 1;
        pickingPlayer = 0;
        matchMenuSel = 1;
        matchOptionSel = 3;
        mainMenuSel = 1;
        userIsHome = true;
        confirmExit = false;
        pickingGroup = false;
        placingTeam = false;
        chooseSetupMode = true;
        groupsReady = false;
        toggleOptionOne = true;
        toggleOptionTwo = true;
        swapping = false;
        cupSetupMode = 1;
        gridCol = 0;
        gridRow = 0;
        bracketScroll = 0;
        swapSlots[0] = 0;
        swapSlots[1] = 0;
        squadScroll = 0;
        for (int i = 0; i < 31; i++) {
            bracketSlots[i] = 0;
        }
        clearGroupGrid();
    }

    /**
     * Keeps the swap cursor on screen after it moves. Moving down past the last row scrolls one
     * row, and a cursor that wrapped to slot 0 jumps the view back to the top. Moving up above the
     * first row scrolls one row, and a cursor that wrapped from 0 to 11 jumps the view to the last
     * page, for example squadScroll = 12 - 7 = 5 with 7 visible rows.
     */
    private void scrollSquadTo(int player, boolean up) {
        if (player >= visibleRows + squadScroll || player < squadScroll) {
            if (!up) {
                if (player < visibleRows + squadScroll) {
                    squadScroll = 0;
                    return;
                }
                if (squadScroll < squadSize - visibleRows) {
                    squadScroll++;
                }
            } else {
                if (player < squadScroll) {
                    if (squadScroll > 0) {
                        squadScroll--;
                        return;
                    }
                    squadScroll = squadSize - visibleRows;
                    return;
                }
                squadScroll = squadSize - visibleRows;
            }
        }
    }

    /**
     * Exchanges every squad field of two slots on one side (stats, name, role, cards, events and
     * flags), so each player keeps all of their data when the squad is reordered.
     */
    public final void swapPlayers(int side, int first, int second) {
        int stat3 = playerStat3[side][first];
        int stat4 = playerStat4[side][first];
        int stat7 = playerStat7[side][first];
        int stat6 = playerStat6[side][first];
        int stat5 = playerStat5[side][first];
        int number = shirtNumbers[side][first];
        int yellow = yellowCards[side][first];
        int red = redCards[side][first];
        int events = matchEvents[side][first];
        String name = playerNames[side][first];
        String role = playerRoles[side][first];
        boolean wasBenched = benched[side][first];
        boolean wasSubstitutedIn = substitutedIn[side][first];
        playerStat3[side][first] = playerStat3[side][second];
        playerStat4[side][first] = playerStat4[side][second];
        playerStat7[side][first] = playerStat7[side][second];
        playerStat6[side][first] = playerStat6[side][second];
        playerStat5[side][first] = playerStat5[side][second];
        shirtNumbers[side][first] = shirtNumbers[side][second];
        yellowCards[side][first] = yellowCards[side][second];
        redCards[side][first] = redCards[side][second];
        matchEvents[side][first] = matchEvents[side][second];
        playerNames[side][first] = playerNames[side][second];
        playerRoles[side][first] = playerRoles[side][second];
        benched[side][first] = benched[side][second];
        substitutedIn[side][first] = substitutedIn[side][second];
        playerStat3[side][second] = stat3;
        playerStat4[side][second] = stat4;
        playerStat7[side][second] = stat7;
        playerStat6[side][second] = stat6;
        playerStat5[side][second] = stat5;
        shirtNumbers[side][second] = number;
        yellowCards[side][second] = yellow;
        redCards[side][second] = red;
        matchEvents[side][second] = events;
        playerNames[side][second] = name;
        playerRoles[side][second] = role;
        benched[side][second] = wasBenched;
        substitutedIn[side][second] = wasSubstitutedIn;
    }

    /**
     * Keeps the default volume when the record is missing.
     */
    private void loadSoundSetting() {
        openRecord("Sound");
        if (readRecord(1) == "null") {
            closeRecord();
            return;
        }
        musicVolume = Integer.parseInt(readRecord(1));
        closeRecord();
    }

    /**
     * Deleting the store first makes the single value record 1 again, which is the id
     * loadSoundSetting reads.
     */
    private void saveSoundSetting() {
        deleteRecord("Sound");
        openRecord("Sound");
        writeRecord(Integer.toString(musicVolume));
        closeRecord();
    }

    /**
     * Starts from the default bindings, then reads records 1 to 6 into up, down, left, right, fire
     * and the extra key. Values are stored with 256 added so negative codes stay positive, so 206
     * gives -50; only codes above -255 are applied.
     */
    private void loadKeySettings() {
        boundUpKey = keyCodeUp;
        boundDownKey = keyCodeDown;
        boundLeftKey = keyCodeLeft;
        boundRightKey = keyCodeRight;
        boundFireKey = KEY_NUM5;
        boundExtraKey = KEY_NUM0;
        openRecord("Keys");
        if (readRecord(1) == "null") {
            closeRecord();
            return;
        }
        // key codes are stored offset by 256 so negative codes stay positive
        int code = 0;
        try {
            code = Integer.parseInt(readRecord(1)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) {
            boundUpKey = code;
        }
        try {
            code = Integer.parseInt(readRecord(2)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) {
            boundDownKey = code;
        }
        try {
            code = Integer.parseInt(readRecord(3)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) {
            boundLeftKey = code;
        }
        try {
            code = Integer.parseInt(readRecord(4)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) {
            boundRightKey = code;
        }
        try {
            code = Integer.parseInt(readRecord(5)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) {
            boundFireKey = code;
        }
        try {
            code = Integer.parseInt(readRecord(6)) - 256;
        } catch (Exception e) {
        }
        if (code > -255) {
            boundExtraKey = code;
        }
        closeRecord();
    }

    /**
     * Rewrites the Keys store from scratch, so records 1 to 6 hold the six bindings in the order
     * loadKeySettings reads them.
     */
    private void saveKeySettings() {
        deleteRecord("Keys");
        openRecord("Keys");
        writeRecord(Integer.toString(boundUpKey + 256));
        writeRecord(Integer.toString(boundDownKey + 256));
        writeRecord(Integer.toString(boundLeftKey + 256));
        writeRecord(Integer.toString(boundRightKey + 256));
        writeRecord(Integer.toString(boundFireKey + 256));
        writeRecord(Integer.toString(boundExtraKey + 256));
        closeRecord();
    }

    /**
     * Mode 1 fills the grid with teams 1 to 16 in order, and mode 3 with a random preset from 1 to
     * 10 taken from /dat/grp; both go straight to browsing the groups. Mode 2 empties the grid for
     * manual placement.
     */
    private void applyCupSetupMode() {
        if (cupSetupMode == 1) {
            fillGroupGrid(0);
            chooseSetupMode = false;
            pickingGroup = false;
            groupsReady = true;
            gridCol = 0;
            gridRow = 0;
            return;
        }
        if (cupSetupMode == 2) {
            clearGroupGrid();
            chooseSetupMode = false;
            pickingGroup = true;
            groupsReady = false;
            placingTeam = false;
            gridCol = 0;
            gridRow = 0;
            return;
        }
        if (cupSetupMode == 3) {
            fillGroupGrid(randomRange(9) + 1);
            chooseSetupMode = false;
            pickingGroup = false;
            groupsReady = true;
            gridCol = 0;
            gridRow = 0;
        }
    }

    /**
     * With preset 0, writes ids 1 to 16 row by row, so groupGrid[col][row] = row * 4 + col + 1.
     * Otherwise it reads line number preset of /dat/grp and takes its 16 comma fields in the same
     * order; a field that cannot be read leaves that cell empty.
     */
    private void fillGroupGrid(int preset) {
        int field = 1;
        if (preset > 0) {
            openTextResource("/dat/grp");
            for (int skipped = 1; skipped < preset; skipped++) {
                readLine();
            }
            String line = readLine();
            for (int row = 0; row < teamCount >> 2; row++) {
                for (int col = 0; col < teamCount >> 2; col++) {
                    groupGrid[col][row] = parseIntSafe(splitField(line, field, ','));
                    field++;
                }
            }
            closeTextResource();
            return;
        }
        for (int row = 0; row < teamCount >> 2; row++) {
            for (int col = 0; col < teamCount >> 2; col++) {
                groupGrid[col][row] = field;
                field++;
            }
        }
    }

    /**
     * Text that cannot be parsed yields 0.
     */
    private static int parseIntSafe(String text) {
        try {
            return Integer.parseInt(text);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Splits a squad line into its eight comma fields (name, role letter, five stats and shirt
     * number) and stores them for side 0 if home, else side 1.
     */
    private void parsePlayer(int player, String line, boolean home) {
        int side = 1;
        if (home) {
            side = 0;
        }
        playerNames[side][player] = splitField(line, 1, ',');
        playerRoles[side][player] = splitField(line, 2, ',');
        playerStat3[side][player] = parseIntSafe(splitField(line, 3, ','));
        playerStat4[side][player] = parseIntSafe(splitField(line, 4, ','));
        playerStat5[side][player] = parseIntSafe(splitField(line, 5, ','));
        playerStat6[side][player] = parseIntSafe(splitField(line, 6, ','));
        playerStat7[side][player] = parseIntSafe(splitField(line, 7, ','));
        shirtNumbers[side][player] = parseIntSafe(splitField(line, 8, ','));
    }

    /**
     * Reads the team's 12 lines from /dat/team, which lists squads back to back in team id order;
     * team 3, for example, starts after 24 lines.
     */
    public final void loadTeam(int team, boolean home) {
        openTextResource("/dat/team");
        for (int skipped = 0; skipped < (team - 1) * squadSize; skipped++) {
            readLine();
        }
        for (int player = 0; player < squadSize; player++) {
            parsePlayer(player, readLine(), home);
        }
        closeTextResource();
    }

    /**
     * Runs the squad swap on the formation screen, and the first call only enters swap mode. At
     * step 0 the cursor slot is accepted unless that player is sent off, benched or already
     * substituted in, and the second cursor starts on the same slot. At step 1 the second slot is
     * checked the same way; a slot above 4 is also refused while substitutions[side][1] is
     * non-zero or the count exceeds 300000. Outside a match the two slots are swapped. During a
     * match, a pair involving a slot above 4 is recorded as a substitution instead: slots 2 and 7
     * bench slot 2, mark slot 7 as substituted in, store 3 and 8, and raise the count.
     */
    private void handleSwap() {
        int allowed = 1;
        updateSide();
        if (!swapping) {
            swapStep = 0;
            squadScroll = 0;
            swapping = true;
            return;
        }
        if (swapStep < 1) {
            if (redCards[sideIndex][swapSlots[0]] > 0 || benched[sideIndex][swapSlots[0]] || substitutedIn[sideIndex][swapSlots[0]]) {
                allowed = 0;
            }
            if (allowed != 0) {
                swapStep++;
                swapSlots[1] = swapSlots[0];
            }
        } else {
            if (redCards[sideIndex][swapSlots[1]] > 0 || benched[sideIndex][swapSlots[1]] || substitutedIn[sideIndex][swapSlots[1]]
                    || substitutions[sideIndex][2] > 300000 & swapSlots[1] > 4
                    || substitutions[sideIndex][1] > 0 & swapSlots[1] > 4) {
                allowed = 0;
            }
            if (allowed != 0) {
                System.gc();
                swapping = false;
                // swapping with a reserve during a match is a substitution
                if ((swapSlots[1] > 4 | swapSlots[0] > 4) & matchInProgress) {
                    substitutionMade = true;
                    if (swapSlots[1] > 4) {
                        benched[sideIndex][swapSlots[0]] = true;
                        substitutedIn[sideIndex][swapSlots[1]] = true;
                        substitutions[sideIndex][0] = swapSlots[0] + 1;
                        substitutions[sideIndex][1] = swapSlots[1] + 1;
                    } else {
                        benched[sideIndex][swapSlots[1]] = true;
                        substitutedIn[sideIndex][swapSlots[0]] = true;
                        substitutions[sideIndex][1] = swapSlots[0] + 1;
                        substitutions[sideIndex][0] = swapSlots[1] + 1;
                    }
                    substitutions[sideIndex][2]++;
                    return;
                }
                swapPlayers(sideIndex, swapSlots[0], swapSlots[1]);
            }
        }
    }

    /**
     * Advances the cup setup on the select key. From mode choice it applies the mode, and from
     * browsing filled groups it moves to the team-pick phase. While placing, the first press
     * starts placing cupPickTeam and the second drops it into the cursor cell and offers the next
     * free team, switching to browsing once all 16 cells are full. In the team-pick phase, the
     * team under the cursor becomes the user's team and the cup starts.
     */
    private void handleCupSelect() {
        if (chooseSetupMode) {
            applyCupSetupMode();
            updateTeamRating(groupGrid[0][0]);
            return;
        }
        if (groupsReady) {
            chooseSetupMode = false;
            groupsReady = false;
            pickingGroup = false;
            return;
        }
        if (pickingGroup) {
            if (!placingTeam) {
                placingTeam = true;
                return;
            }
            groupGrid[gridCol][gridRow] = cupPickTeam;
            cupPickTeam = nextFreeTeam(true);
            placingTeam = false;
            if (isGroupGridFull()) {
                chooseSetupMode = false;
                pickingGroup = false;
                groupsReady = true;
                placingTeam = false;
                gridCol = 0;
                gridRow = 0;
                updateTeamRating(groupGrid[gridCol][gridRow]);
            }
        } else if (!chooseSetupMode && !groupsReady && !pickingGroup) {
            userTeam = groupGrid[gridCol][gridRow];
            startCup();
        }
    }

    private boolean isGroupGridFull() {
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                if (groupGrid[col][row] == 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Steps from cupPickTeam forward or backward through ids 1 to 16, wrapping around, until it
     * reaches a team not yet in the grid; forward from 16 tries 1 next, and backward from 1 tries
     * 16. If the search comes all the way back to cupPickTeam, that team is returned.
     */
    private int nextFreeTeam(boolean forward) {
        int step = 0;
        int taken;
        do {
            if (forward) {
                step++;
            } else {
                step--;
            }
            if (cupPickTeam + step < 1) {
                step = teamCount - cupPickTeam;
            }
            if (cupPickTeam + step > teamCount) {
                step = -(cupPickTeam - 1);
            }
            taken = 0;
            for (int row = 0; row < 4 && taken == 0; row++) {
                for (int col = 0; col < 4 && taken == 0; col++) {
                    if (groupGrid[col][row] == cupPickTeam + step) {
                        taken = 1;
                    }
                }
            }
            if (step == 0) {
                return cupPickTeam;
            }
        } while (taken != 0);
        return cupPickTeam + step;
    }

    /**
     * Starts round 1 and switches to the bracket screen.
     */
    private void startCup() {
        cupRound = 1;
        setupRound(cupRound);
        screen = "eurocup";
        System.gc();
    }

    /**
     * Maps a round to the number of teams entering it and builds its fixtures. After round 5 only
     * the winner is left, and cupWon records whether it is the user's team.
     */
    public final void setupRound(int round) {
        if (round == 1) {
            advanceRound(teamCount);
            return;
        }
        if (round == 2) {
            advanceRound(8);
            return;
        }
        if (round == 3) {
            advanceRound(4);
            return;
        }
        if (round == 4) {
            advanceRound(2);
            return;
        }
        if (round == 5) {
            advanceRound(1);
            cupWon = isCupWinner(userTeam);
        }
    }

    private boolean isCupWinner(int team) {
        if (teamsLeft == 1 && roundWinners[0] == team) {
            return true;
        }
        return false;
    }

    /**
     * Draws the centre label in white over four red copies offset diagonally, which forms an
     * outline, with the two captions in large type near the top and bottom.
     */
    public final void drawVersus(String top, String bottom) {
        setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        offGraphics.setColor(255, 0, 0);
        drawText(0, centerX + 1, centerY + 1, textLines[61], 0);
        drawText(0, centerX + 1, centerY - 1, textLines[61], 0);
        drawText(0, centerX - 1, centerY + 1, textLines[61], 0);
        drawText(0, centerX - 1, centerY - 1, textLines[61], 0);
        offGraphics.setColor(255, 255, 255);
        drawText(0, centerX, centerY, textLines[61], 0);
        setFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
        drawText(0, centerX, 44, top, 0);
        drawText(0, centerX, screenH - 50, bottom, 0);
    }

    /**
     * Cycles through 0, 2, 4, 6, 8 and 10, then back to 0.
     */
    public final void advanceAnim() {
        animPhase += 2;
        if (animPhase > 10) {
            animPhase = 0;
        }
    }

    /**
     * Leaves the count in substitutions[side][2] untouched, so handleSwap still counts earlier
     * substitutions.
     */
    public final void clearSubstitution(int side) {
        substitutions[side][0] = 0;
        substitutions[side][1] = 0;
        swapSlots[0] = 0;
        swapSlots[1] = 0;
        subOutPlayer = 0;
        subInPlayer = 0;
    }

    /**
     * Turns a pending substitution into subOutPlayer and subInPlayer, checking the home side
     * first. The stored 1-based slot equals a squad index, so adding 11 for the away side gives
     * its actor number, matching initActor's actor = team * 11 + squad index; away slot 3 becomes
     * actor 14. Only entries whose incoming slot exceeds 5 count.
     */
    public final void readSubstitution() {
        if (substitutions[0][1] > 5) {
            subOutPlayer = substitutions[0][0];
            subInPlayer = substitutions[0][1];
            return;
        }
        if (substitutions[1][1] > 5) {
            subOutPlayer = substitutions[1][0] + 11;
            subInPlayer = substitutions[1][1];
        }
    }

    /**
     * Shows the message once per call until its timer runs out.
     */
    public final void drawMessage() {
        if (messageTimer > 0) {
            drawText(0, centerX, centerY, messageText, 0);
            messageTimer--;
        }
    }

    public final void showMessage(String text, int frames) {
        messageTimer = frames;
        messageText = text;
    }

    /**
     * Switches the projection to the match view, with larger x and y scales and an origin well
     * above the top of the screen.
     */
    public final void setupMatchCamera() {
        setFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        projOriginY = -(screenH << 1);
        scaleX = 10000;
        scaleY = 4500;
        depthScale = 70;
        depthBias = 8500;
        camX = 0;
        camY = 2000;
        camZ = -1000;
    }

    /**
     * Clears cards, events and substitution flags for both squads.
     */
    public final void clearMatchEvents() {
        for (int side = 0; side <= 1; side++) {
            for (int player = 0; player < squadSize; player++) {
                yellowCards[side][player] = 0;
                redCards[side][player] = 0;
                matchEvents[side][player] = 0;
                benched[side][player] = false;
                substitutedIn[side][player] = false;
            }
        }
    }

    /**
     * Formats milliseconds as two-digit minutes, seconds and hundredths joined by colons, keeping
     * parts firstPart to lastPart, where 1 is minutes and 3 is hundredths. For 83450 ms (1 minute,
     * 23 seconds, 45 hundredths), (1, 3) gives 01:23:45 and (2, 3) gives 23:45.
     */
    public static String formatTime(long time, int firstPart, int lastPart) {
        long minutes = time / 60000L;
        long rest;
        long seconds = (rest = time - minutes * 60000L) / 1000L;
        long hundredths = (rest - seconds * 1000L) / 10L;
        String text = "";
        String minuteText;
        if (minutes < 10L) {
            minuteText = "0" + minutes;
        } else {
            minuteText = "" + minutes;
        }
        String secondText;
        if (seconds < 10L) {
            secondText = "0" + seconds;
        } else {
            secondText = "" + seconds;
        }
        String hundredthText;
        if (hundredths < 10L) {
            hundredthText = "0" + hundredths;
        } else {
            hundredthText = "" + hundredths;
        }
        if (firstPart <= 1 & lastPart >= 1) {
            text = text + minuteText;
            if (lastPart > 1) {
                text = text + ":";
            }
        }
        if (firstPart <= 2 & lastPart >= 2) {
            text = text + secondText;
            if (lastPart > 2) {
                text = text + ":";
            }
        }
        if (firstPart <= 3 & lastPart >= 3) {
            text = text + hundredthText;
            if (lastPart > 3) {
                text = text + ":";
            }
        }
        return text;
    }

    /**
     * Builds each animation as a small IntBuffer, with its frame numbers in values and how many
     * there are in count. The player and keeper lists use drawTile frame numbers from 1 to 14,
     * while ballAnim holds a sprite slot number.
     */
    public final void initAnimations() {
        keeperIdleDown = new IntBuffer(2);
        keeperIdleDown.values[0] = 3;
        keeperIdleDown.values[1] = 3;
        keeperIdleDown.count = 2;
        keeperIdleUp = new IntBuffer(2);
        keeperIdleUp.values[0] = 4;
        keeperIdleUp.values[1] = 4;
        keeperIdleUp.count = 2;
        keeperDiveLeft = new IntBuffer(3);
        keeperDiveLeft.values[0] = 8;
        keeperDiveLeft.values[1] = 14;
        keeperDiveLeft.count = 2;
        keeperDiveRight = new IntBuffer(3);
        keeperDiveRight.values[0] = 5;
        keeperDiveRight.values[1] = 13;
        keeperDiveRight.count = 2;
        keeperCatchLeft = new IntBuffer(3);
        keeperCatchLeft.values[0] = 6;
        keeperCatchLeft.values[1] = 7;
        keeperCatchLeft.count = 2;
        keeperCatchRight = new IntBuffer(3);
        keeperCatchRight.values[0] = 10;
        keeperCatchRight.values[1] = 11;
        keeperCatchRight.count = 2;
        keeperStandDown = new IntBuffer(1);
        keeperStandDown.values[0] = 3;
        keeperStandDown.count = 1;
        keeperStandUp = new IntBuffer(1);
        keeperStandUp.values[0] = 4;
        keeperStandUp.count = 1;
        keeperFall = new IntBuffer(1);
        keeperFall.values[0] = 12;
        keeperFall.count = 1;
        keeperLeanLeft = new IntBuffer(1);
        keeperLeanLeft.values[0] = 8;
        keeperLeanLeft.count = 1;
        keeperLeanRight = new IntBuffer(1);
        keeperLeanRight.values[0] = 13;
        keeperLeanRight.count = 1;
        keeperReachLeft = new IntBuffer(1);
        keeperReachLeft.values[0] = 9;
        keeperReachLeft.count = 1;
        keeperReachRight = new IntBuffer(1);
        keeperReachRight.values[0] = 12;
        keeperReachRight.count = 1;
        playerStandDown = new IntBuffer(1);
        playerStandDown.values[0] = 3;
        playerStandDown.count = 1;
        playerStandUp = new IntBuffer(1);
        playerStandUp.values[0] = 4;
        playerStandUp.count = 1;
        playerRunLeft = new IntBuffer(2);
        playerRunLeft.values[0] = 8;
        playerRunLeft.values[1] = 14;
        playerRunLeft.count = 2;
        playerRunRight = new IntBuffer(2);
        playerRunRight.values[0] = 5;
        playerRunRight.values[1] = 13;
        playerRunRight.count = 2;
        playerIdleDown = new IntBuffer(1);
        playerIdleDown.values[0] = 3;
        playerIdleDown.count = 1;
        playerIdleUp = new IntBuffer(1);
        playerIdleUp.values[0] = 4;
        playerIdleUp.count = 1;
        playerFallen = new IntBuffer(1);
        playerFallen.values[0] = 12;
        playerFallen.count = 1;
        playerKickLeft = new IntBuffer(1);
        playerKickLeft.values[0] = 9;
        playerKickLeft.count = 1;
        playerKickRight = new IntBuffer(1);
        playerKickRight.values[0] = 11;
        playerKickRight.count = 1;
        playerTackleLeft = new IntBuffer(1);
        playerTackleLeft.values[0] = 7;
        playerTackleLeft.count = 1;
        playerShootLeft = new IntBuffer(2);
        playerShootLeft.values[0] = 6;
        playerShootLeft.values[1] = 9;
        playerShootLeft.count = 2;
        playerShootRight = new IntBuffer(2);
        playerShootRight.values[0] = 10;
        playerShootRight.values[1] = 12;
        playerShootRight.count = 2;
        playerDribbleRight = new IntBuffer(2);
        playerDribbleRight.values[0] = 5;
        playerDribbleRight.values[1] = 13;
        playerDribbleRight.count = 2;
        playerDribbleLeft = new IntBuffer(2);
        playerDribbleLeft.values[0] = 8;
        playerDribbleLeft.values[1] = 14;
        playerDribbleLeft.count = 2;
        playerSlideLeft = new IntBuffer(2);
        playerSlideLeft.values[0] = 6;
        playerSlideLeft.values[1] = 7;
        playerSlideLeft.count = 2;
        playerSlideRight = new IntBuffer(2);
        playerSlideRight.values[0] = 10;
        playerSlideRight.values[1] = 11;
        playerSlideRight.count = 2;
        ballAnim = new IntBuffer(1);
        ballAnim.values[0] = 46;
        ballAnim.count = 1;
        celebrateDown = new IntBuffer(3);
        celebrateDown.values[0] = 1;
        celebrateDown.values[1] = 1;
        celebrateDown.values[2] = 3;
        celebrateDown.count = 3;
        celebrateUp = new IntBuffer(3);
        celebrateUp.values[0] = 2;
        celebrateUp.values[1] = 2;
        celebrateUp.values[2] = 4;
        celebrateUp.count = 3;
    }

    /**
     * Sets the match lengths to 2, 4, 6, 8, 10 and 12 minutes and sets the four role badge
     * colours.
     */
    public final void initGame() {
        teamPick[0] = 1;
        teamPick[1] = 1;
        for (int i = 0; i < 6; i++) {
            durationMinutes[i] = 2 + i * 2;
        }
        clearGroupGrid();
        colorKeeper = packRgb(200, 200, 50);
        colorDefender = packRgb(50, 150, 200);
        colorMidfielder = packRgb(50, 200, 50);
        colorAttacker = packRgb(200, 50, 50);
    }

    /**
     * Produces a result without playing the match. For each of durationMinutes * 4 + 1 steps, both
     * sides gain randomRange(3) + 1, which is nearly always 1 to 3, so a 2-minute match runs 9
     * steps. When a winner is needed, a draw is broken by comparing two random numbers, and side 0
     * gets the extra goal only if its number is higher. Returns false only if an exception occurs.
     */
    public final boolean simulateScore(int[] goals, boolean needWinner) {
        goals[0] = 0;
        goals[1] = 0;
        int step = 0;
        try {
            for (; step <= durationMinutes[durationIndex] * 4; step++) {
                goals[0] += randomRange(3) + 1;
                goals[1] += randomRange(3) + 1;
            }
            if (goals[0] == goals[1] && needWinner) {
                if (randomRange(90) > randomRange(90)) {
                    goals[0]++;
                } else {
                    goals[1]++;
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Searches the current round's teamsLeft / 2 matches for the team and loads that pairing into
     * teamPick. userIsHome is set according to whether userTeam plays as side 0.
     */
    private void findFixture(int team) {
        for (int match = 0; match < teamsLeft / 2; match++) {
            if (fixtures[0][match] == team || fixtures[1][match] == team) {
                teamPick[0] = fixtures[0][match];
                teamPick[1] = fixtures[1][match];
                if (teamPick[0] == userTeam) {
                    userIsHome = true;
                } else {
                    userIsHome = false;
                }
            }
        }
    }

    /**
     * Sets up the user's next cup match with the scores reset and kit mode 2, or marks the cup
     * lost if the user is out.
     */
    private void prepareCupMatch() {
        if (!isEliminated(userTeam)) {
            findFixture(userTeam);
            matchScore[0] = 0;
            matchScore[1] = 0;
            kitMode = 2;
            applyKits();
            return;
        }
        cupLost = true;
    }

    /**
     * The first confirmation hands over to the second picker with team 1 preselected, or 2 if the
     * first picker chose 1, so the two picks never start equal. The second confirmation sets
     * userTeam from the side the user plays and puts side 0 in its home kit and side 1 in its away
     * kit. It then opens match options, frees the flags and loads the shirt sprite.
     */
    private void confirmTeamPick() {
        if (pickingPlayer < 1) {
            pickingPlayer++;
            if (teamPick[pickingPlayer - 1] != 1) {
                teamPick[pickingPlayer] = 1;
            } else {
                teamPick[pickingPlayer] = 2;
            }
            updateTeamRating(teamPick[pickingPlayer]);
            return;
        }
        userTeam = teamPick[1];
        if (userIsHome) {
            userTeam = teamPick[0];
        }
        matchOptionSel = 3;
        kitMode = 4;
        applyKits();
        screen = "matchoption";
        sprites[0] = null;
        System.gc();
        loadSprite(60, "shirt");
    }

    /**
     * Redraws the scoreboard every 100 ms until fire, the extra key or the bound fire key is held,
     * then resets the selection if resetAfterResult is set.
     */
    public final void showResult() {
        resetFrameTime();
        while (!firePressed() & !isKeyDown(boundExtraKey) & !isKeyDown(boundFireKey)) {
            clearOffscreen();
            drawScoreboard(teamPick[0], teamPick[1], matchScore[0], matchScore[1]);
            drawBanner(textLines[37], "", confirmExit);
            flushFrame();
            waitFrame(100);
        }
        if (resetAfterResult) {
            resetSelection();
        }
        clearAllKeys();
    }

    /**
     * Frees the title image before loading the flags, so the two are never in memory together.
     */
    private void loadTeamFlags() {
        sprites[1] = null;
        System.gc();
        loadSprite(0, "team");
    }

    /**
     * Acts on main menu entries 1 to 6: friendly selection, cup selection, options, two scrolling
     * text pages read from /dat/h and /dat/a plus the language number, and exit confirmation. The
     * text pages reload the title image when they finish.
     */
    private void selectMainMenuItem() {
        if (mainMenuSel == 1) {
            loadTeamFlags();
            resetAfterResult = false;
            friendlyMode = true;
            pickingPlayer = 0;
            teamPick[0] = 1;
            teamPick[1] = 1;
            skillLevel = 3;
            screen = "selectflag";
            updateTeamRating(teamPick[pickingPlayer]);
            return;
        }
        if (mainMenuSel == 2) {
            loadTeamFlags();
            resetAfterResult = false;
            friendlyMode = false;
            screen = "cup_selectflag";
            return;
        }
        if (mainMenuSel == 3) {
            screen = "options";
            return;
        }
        if (mainMenuSel == 4) {
            showScrollText("/dat/h" + languageId, 1);
            loadSprite(1, "title");
            return;
        }
        if (mainMenuSel == 5) {
            showScrollText("/dat/a" + languageId, 0);
            loadSprite(1, "title");
            return;
        }
        if (mainMenuSel == 6) {
            confirmExit = true;
        }
    }

    /**
     * After the bracket screen, goes to match options for the user's next match, to the winner
     * screen if the cup is won, or to the loser screen if the user is out.
     */
    private void continueCup() {
        prepareCupMatch();
        if (!cupLost) {
            if (!cupWon) {
                matchOptionSel = 3;
                kitMode = 2;
                screen = "matchoption";
                sprites[0] = null;
                System.gc();
                loadSprite(60, "shirt");
                return;
            }
            screen = "winnercup";
            return;
        }
        screen = "losercup";
    }

    /**
     * While a confirm banner is up, fire or one of the bound keys accepts. On the main menu this
     * requests exit; on the bracket it abandons the cup; on the match menu it returns to the main
     * menu in friendly mode or to the bracket in the cup, with quitFromMatch marking a quit
     * started by the back key. The right soft key cancels.
     */
    private void handleExitConfirm() {
        if (firePressed() | isKeyDown(boundExtraKey) | isKeyDown(boundFireKey)) {
            clearAllKeys();
            confirmExit = false;
            if (screen == "mainmenu") {
                exitRequested = true;
            }
            if (screen == "eurocup") {
                screen = "mainmenu";
                sprites[0] = null;
                System.gc();
                loadSprite(1, "title");
                menuNeedsRedraw = true;
                resetSelection();
            } else if (screen == "matchmenu") {
                if (!quitFromMatch) {
                    if (friendlyMode) {
                        screen = "mainmenu";
                        if (!matchInProgress) {
                            resetSelection();
                        }
                        resetAfterResult = true;
                    } else {
                        screen = "eurocup";
                    }
                    menuNeedsRedraw = true;
                } else {
                    if (friendlyMode) {
                        screen = "mainmenu";
                        reloadTitle();
                    } else {
                        screen = "eurocup";
                    }
                    resetAfterResult = true;
                    menuNeedsRedraw = true;
                    quitFromMatch = false;
                }
            }
        }
        if (isKeyDown(softRightKey)) {
            clearKey(softRightKey);
            confirmExit = false;
            quitFromMatch = false;
        }
    }

    /**
     * Frees the flag image and loads the title image for the main menu.
     */
    public final void reloadTitle() {
        sprites[0] = null;
        System.gc();
        loadSprite(1, "title");
    }

    /**
     * Reorders the draw keys of actors 0 to 23 by their y. Two visible actors swap keys when their
     * key order and y order agree, so the actor with the larger y ends up with the smaller key;
     * actor 3 at y 200 with key 3 and actor 5 at y 500 with key 5 exchange keys. drawOrder is then
     * rebuilt as the inverse, so the keys must remain a permutation of 0 to 23, as initActor sets
     * them.
     */
    public final void sortActors() {
        for (int i = 0; i < 23; i++) {
            if (actorVisible[i]) {
                for (int j = i + 1; j <= 23; j++) {
                    if (actorVisible[j] && (actorY[i] < actorY[j] & actorSortKey[i] < actorSortKey[j]
                            | actorY[i] > actorY[j] & actorSortKey[i] > actorSortKey[j])) {
                        int key = actorSortKey[i];
                        actorSortKey[i] = actorSortKey[j];
                        actorSortKey[j] = key;
                    }
                }
            }
        }
        for (int i = 0; i <= 23; i++) {
            drawOrder[actorSortKey[i]] = i;
        }
    }

    /**
     * Shows the shot power gauge 16 pixels behind the actor while power is positive. Below 15 it
     * is a full 35-pixel green bar; from 15 up it is a red bar of (power - 15) * 2 pixels, 20 at
     * power 25, inside a 35-pixel outline.
     */
    public final void drawPowerBar(int actor) {
        int x = actorScreenX[actor] - 2 - (actorFacingX[actor] << 4);
        if (actorShotPower[actor] > 0) {
            if (actorShotPower[actor] < 15) {
                offGraphics.setColor(0, 255, 0);
                drawShape(2, x, actorScreenY[actor] - 35, 4, 35);
            } else {
                offGraphics.setColor(255, 0, 0);
                drawShape(2, x, actorScreenY[actor] - (actorShotPower[actor] - 15 << 1), 4, actorShotPower[actor] - 15 << 1);
            }
            offGraphics.setColor(0, 0, 0);
            drawShape(1, x, actorScreenY[actor] - 35, 4, 35);
        }
    }

    /**
     * Sets the actor's direction on one axis from the sign of its step. With aiAssist on, for an
     * actor other than passTarget[0] whose velocity signs (in units of 128) agree with its
     * directions, the other axis's step is taken from the velocity sign. So axis 0 updates the y
     * step and axis 1 the x step.
     */
    public final void updateDirection(int axis, int actor) {
        if (axis == 0) {
            actorDirX[actor] = sign(actorStepX[actor]);
        } else {
            actorDirY[actor] = sign(actorStepY[actor]);
        }
        if (controlledActor[0] == actor && kickTimer < 5 && actorStepX[actor] == 0 && actorStepY[actor] == 0) {
            if (axis == 0) {
                actorStepX[actor] = sign(actorStepX[actor]);
            } else {
                actorStepY[actor] = sign(actorStepY[actor]);
            }
        }
        if (aiAssist && passTarget[0] != actor && sign(actorVelY[actor] >> 7) == sign(actorDirY[actor])
                && sign(actorVelX[actor] >> 7) == sign(actorDirX[actor])) {
            if (axis == 0) {
                actorStepY[actor] = sign(actorVelY[actor] >> 7);
                return;
            }
            actorStepX[actor] = sign(actorVelX[actor] >> 7);
        }
    }

    /**
     * Euclidean distance between two actors through isqrt; a 300 by 400 offset gives 500.
     */
    public final int distance(int first, int second) {
        int dx = actorX[first] - actorX[second];
        int dy = actorY[first] - actorY[second];
        return isqrt(dx * dx + dy * dy);
    }

    public final int distanceTo(int actor, int x, int y) {
        int dx = actorX[actor] - x;
        int dy = actorY[actor] - y;
        return isqrt(dx * dx + dy * dy);
    }

    /**
     * Cheap estimate: half the sum of the axis offsets, which is 350 for the same 300 by 400
     * offset.
     */
    public final int roughDistance(int first, int second) {
        return abs(actorX[first] - actorX[second]) + abs(actorY[first] - actorY[second]) >> 1;
    }

    /**
     * Steers toward the target. An offset of more than 100 units on an axis sets a unit step that
     * way. Within 100 units, an idle or moving actor gets the remaining offset as its speed. The y
     * checks return early once a step is set.
     */
    public final void steerToTarget(int actor) {
        actorDeltaX[actor] = actorTargetX[actor] - actorX[actor];
        actorDeltaY[actor] = actorTargetY[actor] - actorY[actor];
        if (actorDeltaX[actor] > 100) {
            actorStepX[actor] = 1;
        } else if (actorDeltaX[actor] < -100) {
            actorStepX[actor] = -1;
        } else if (actorState[actor] == stateIdle | actorState[actor] == stateMoving) {
            actorSpeedX[actor] = actorDeltaX[actor];
        }
        if (actorDeltaY[actor] > 100) {
            actorStepY[actor] = 1;
            return;
        }
        if (actorDeltaY[actor] < -100) {
            actorStepY[actor] = -1;
            return;
        }
        if (actorState[actor] == stateIdle | actorState[actor] == stateMoving) {
            actorSpeedY[actor] = actorDeltaY[actor];
        }
    }

    /**
     * Puts the ball in front of the actor: 64 + 8 = 72 units along facing x, and 64 units along
     * facing y minus 2.
     */
    public final void placeBallAtFeet(int actor) {
        actorX[0] = actorX[actor] + (actorFacingX[actor] << 6) + (actorFacingX[actor] << 3);
        actorY[0] = actorY[actor] + (actorFacingY[actor] << 6) - 2;
    }

    /**
     * Copies per-player match data between squad slots and actors 1 to 22. Direction 1 writes the
     * actors back into the squad arrays, and any other value loads the actors from them. The slot
     * is the actor's squad index minus one, so actor 14 of team 1, with squad index 3, uses slot
     * 2.
     */
    public final void syncPlayerStats(int direction) {
        if (direction == 1) {
            for (int actor = 1; actor <= 22; actor++) {
                yellowCards[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorYellowCards[actor];
                redCards[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorRedCards[actor];
                matchEvents[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorEvents[actor];
                shirtNumbers[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorShirtNumber[actor];
                playerNames[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorNames[actor];
                playerRoles[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorRoles[actor];
                playerStat7[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorStat7[actor];
                playerStat6[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorStat6[actor];
                playerStat5[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorStat5[actor];
                playerStat4[actorTeam[actor]][actorSquadIndex[actor] - 1] = actorStat4[actor];
            }
            return;
        }
        for (int actor = 1; actor <= 22; actor++) {
            actorYellowCards[actor] = yellowCards[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorRedCards[actor] = redCards[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorEvents[actor] = matchEvents[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorShirtNumber[actor] = shirtNumbers[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorNames[actor] = playerNames[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorRoles[actor] = playerRoles[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorStat7[actor] = playerStat7[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorStat6[actor] = playerStat6[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorStat5[actor] = playerStat5[actorTeam[actor]][actorSquadIndex[actor] - 1];
            actorStat4[actor] = playerStat4[actorTeam[actor]][actorSquadIndex[actor] - 1];
        }
    }

    /**
     * Angle in degrees of the actor's aim point as seen from index 0, using y as the cosine and x
     * as the sine, so an aim straight along +x gives 90. The offset is scaled to length 128 first,
     * and a zero offset gives 0.
     */
    public final int ballAngleTo(int actor) {
        int dy = actorAimY[actor] - actorY[0];
        int dx = actorAimX[actor] - actorX[0];
        int length;
        if ((length = isqrt(dy * dy + dx * dx)) != 0) {
            return angleFromVector((dy << 7) / length, (dx << 7) / length);
        }
        return 0;
    }

    /**
     * Restarts the state's timer and step counter together with the new state.
     */
    public final void setActorState(int actor, int state) {
        actorStateTime[actor] = 0;
        actorStateStep[actor] = 0;
        actorState[actor] = state;
    }

    /**
     * Resets one actor at (x, y) facing the given way, with a speed cap of 400 and stamina 50. The
     * squad index is actor - team * 11, so actors 1-11 and 12-22 both map to 1-11, and the sort
     * key starts equal to the actor number.
     */
    public final void initActor(int team, int facing, int actor, int x, int y) {
        playerAnims[actor] = new IntBuffer(6);
        actorMaxSpeed[actor] = 400;
        actorStamina[actor] = 50;
        actorSquadIndex[actor] = actor - team * 11;
        actorSortKey[actor] = actor;
        actorX[actor] = x;
        actorZ[actor] = 0;
        actorY[actor] = y;
        actorSpeedX[actor] = 0;
        actorSpeedZ[actor] = 0;
        actorSpeedY[actor] = 0;
        actorAccelX[actor] = 0;
        actorAccelZ[actor] = 0;
        actorAccelY[actor] = 0;
        actorFacingX[actor] = facing;
        actorTurn[actor] = 0;
        actorFacingY[actor] = 0;
        actorStateTime[actor] = 0;
        actorStateStep[actor] = 0;
        actorState[actor] = stateIdle;
        actorShotHold[actor] = 0;
        actorShotPower[actor] = 0;
        actorTeam[actor] = team;
        actorOnPitch[actor] = true;
    }

    /**
     * Counts the team's players still on the pitch: actors 1-11 for team 0 and 12-22 for team 1.
     */
    public final int countOnPitch(int team) {
        int count = 0;
        for (int player = 1; player < 12; player++) {
            if (actorOnPitch[player + 11 * team]) {
                count++;
            }
        }
        return count;
    }

    /**
     * Clears shot, action and busy state and sets squad indices 1 to 5 of both teams idle, which
     * are actors 1-5 and 12-16.
     */
    public final void resetOutfield() {
        for (int team = 0; team <= 1; team++) {
            for (int player = 1; player < 6; player++) {
                actorShotHold[player + 11 * team] = 0;
                actorShotPower[player + 11 * team] = 0;
                actorActionTimer[player + 11 * team] = 0;
                actorActionType[player + 11 * team] = 0;
                setActorState(player + 11 * team, stateIdle);
                actorBusy[player + 11 * team] = false;
            }
        }
    }

    /**
     * Plays an intro for durationMs. The archive image grows upward from the screen centre over
     * the first second while a rippling mirror image grows below it. It flushes frames as fast as
     * it can without waitFrame, and it reads the image only from the packed archive, so
     * indexResource must run first.
     */
    private void showIntroImage(String name, int durationMs) {
        Image image = null;
        byte[] data;
        if ((data = readPackedEntry(name + ".png")) != null) {
            try {
                image = Image.createImage(data, 0, data.length);
            } catch (Exception e) {
                System.out.println("LoadBob Failed From Res: " + name);
            }
        }
        long start = System.currentTimeMillis();
        int x = centerX - image.getWidth() / 2;
        int y = centerY;
        offGraphics.setColor(0, 0, 0);
        offGraphics.fillRect(0, 0, screenW, screenH);
        do {
            int elapsed;
            int progress;
            // elapsed << 10 >> 10 equals elapsed for any time below 2^21 ms. progress is capped at
            // 1000, so half reaches height * 1000 / 1024, just under the full height.
            if ((progress = (elapsed = (int) (System.currentTimeMillis() - start)) << 10 >> 10) > 1000) {
                progress = 1000;
            }
            int half = image.getHeight() * progress >> 10;
            // Clears the band that the image and its mirror will cover before redrawing them.
            offGraphics.fillRect(0, y - half, screenW, (half << 1) + 2);
            // Shows the top half rows of the image above the centre line, so the image appears to
            // rise out of it.
            offGraphics.setClip(0, y - half, screenW, half);
            offGraphics.drawImage(image, x, y - half, anchorTopLeft);
            // wavy reflection below the image, one line in two
            for (int line = 0; line < half; line += 2) {
                // Row y + line shows image row half - 1 - line, which mirrors the image. The x
                // offset, cosine / (20 - 16 * line / half), grows from about 6 pixels near the
                // centre to about 32 further down.
                offGraphics.setClip(0, y + line, screenW, 1);
                offGraphics.drawImage(image, x + cosAt(((elapsed >> 2) + (line << 7)) % 360) / (20 - (line << 4) / half),
                        y - half + (line << 1) + 1, anchorTopLeft);
            }
            offGraphics.setClip(0, 0, screenW, screenH);
            flushFrame();
        } while (System.currentTimeMillis() - start < durationMs);
        System.gc();
    }

    /**
     * Runs start-up in dependency order. The canvas and offscreen image come first, because every
     * draw needs them, and the trig tables come before the intro uses cosAt. The archive index
     * comes before anything reads from it, and the team ratings and language text before any
     * screen shows them. Stored keys and volume are loaded before music starts on channel 1; then
     * come the layout, the splash, and finally the recoloured splash that the menus use.
     */
    public final void initialize() {
        setFullScreenMode(true);
        setupCanvas(getWidth(), getHeight());
        resetFrameTime();
        initTrig();
        indexResource("/dat/res");
        showIntroImage("mf", 4000);
        computeTeamRatings();
        loadLanguage(1, false);
        loadKeySettings();
        loadSoundSetting();
        loadSound(1, "/dat/menu", "audio/midi");
        loadSound(2, "/dat/wstl", "audio/midi");
        stopChannel(1);
        startChannel(1, musicVolume, 100);
        initLayout();
        showSplash();
        slideIn = true;
        sprites[2] = null;
        System.gc();
        loadPalette("/dat/back");
        loadWithPalette = true;
        loadSprite(2, "splash");
        loadWithPalette = false;
    }

    /**
     * While a binding is being captured, the first held key other than 1 and 3 is bound to the
     * selected row and all keys are cleared. Otherwise, if an exit confirmation is up, this
     * handles it.
     */
    public final void handleKeyRebind() {
        if (awaitingKey && firstKeyDown() != 0 && firstKeyDown() != KEY_NUM1 && firstKeyDown() != KEY_NUM3) {
            if (optionsSel == 1) {
                boundUpKey = firstKeyDown();
            }
            if (optionsSel == 2) {
                boundDownKey = firstKeyDown();
            }
            if (optionsSel == 3) {
                boundLeftKey = firstKeyDown();
            }
            if (optionsSel == 4) {
                boundRightKey = firstKeyDown();
            }
            if (optionsSel == 5) {
                boundFireKey = firstKeyDown();
            }
            if (optionsSel == 6) {
                boundExtraKey = firstKeyDown();
            }
            clearAllKeys();
            awaitingKey = false;
            return;
        }
        if (confirmExit) {
            handleExitConfirm();
        }
    }

    /**
     * Launches the ball only when the actor's height is below 10. When aiming at goal, it gets
     * lift 5500 and a horizontal speed 1.5 times the offset to the point (pitchLength - 128) along
     * its facing at y 0; from (2000, 300) facing +1 with pitchLength 3000, that is 1308 and -450.
     * Otherwise it gets lift 4500 alone. The height is set to 10 so that further calls do nothing
     * until it drops below 10 again, and the kick target records the start x and two thirds of the
     * start y.
     */
    public final void kickBall(int actor) {
        if (actorZ[actor] < 10) {
            if (actorAimsAtGoal[actor] == 1) {
                int dx = (pitchLength - 128) * actorFacingX[actor] - actorX[actor];
                int dy = -actorY[actor];
                actorSpeedZ[actor] = 5500;
                actorSpeedX[actor] = dx * 3 / 2;
                actorSpeedY[actor] = dy * 3 / 2;
            } else {
                actorSpeedZ[actor] = 4500;
            }
            kickTargetX = actorX[actor];
            kickTargetY = (actorY[actor] << 1) / 3;
            actorZ[actor] = 10;
        }
    }

    /**
     * Handles up on each screen. The main menu and match menu cursors wrap, the friendly flag
     * cursor moves one row, and match options cycle between rows 3 and 4. Options move only while
     * no key is being captured, the formation screen moves the swap cursor with wraparound or
     * scrolls the list, and the cup grid cursor moves one row in the phases that use it.
     */
    public final void onUp() {
        if (screen == "mainmenu") {
            releaseUp();
            mainMenuSel--;
            if (mainMenuSel < 1) {
                mainMenuSel = mainMenuCount;
            }
        } else {
            if (screen == "selectflag") {
                releaseUp();
                pickPrevRow();
                return;
            }
            if (screen == "matchoption") {
                releaseUp();
                matchOptionSel--;
                if (matchOptionSel < 3) {
                    matchOptionSel = 4;
                }
            } else if (screen == "options") {
                releaseUp();
                if (!awaitingKey && optionsSel > 0) {
                    optionsSel--;
                }
            } else if (screen == "matchmenu") {
                releaseUp();
                matchMenuSel--;
                if (matchMenuSel < 1) {
                    matchMenuSel = 3;
                }
            } else if (screen == "formation") {
                releaseUp();
                if (swapping) {
                    swapSlots[swapStep]--;
                    if (swapSlots[swapStep] < 0) {
                        swapSlots[swapStep] = squadSize - 1;
                    }
                    scrollSquadTo(swapSlots[swapStep], true);
                    return;
                }
                if (squadScroll > 0) {
                    squadScroll--;
                }
            } else if (screen == "cup_selectflag") {
                releaseUp();
                // The grid cursor only moves while groups are being browsed or a team is being
                // placed.
                if (groupsReady || pickingGroup && placingTeam) {
                    gridRow--;
                    if (gridRow < 0) {
                        gridRow = 3;
                    }
                    updateTeamRating(groupGrid[gridCol][gridRow]);
                }
            }
        }
    }

    /**
     * Mirror of onUp; the options cursor stops at row 5, and the formation list only scrolls while
     * rows remain below.
     */
    public final void onDown() {
        if (screen == "mainmenu") {
            releaseDown();
            mainMenuSel++;
            if (mainMenuSel > mainMenuCount) {
                mainMenuSel = 1;
            }
        } else {
            if (screen == "selectflag") {
                releaseDown();
                pickNextRow();
                return;
            }
            if (screen == "matchoption") {
                releaseDown();
                matchOptionSel++;
                if (matchOptionSel > 4) {
                    matchOptionSel = 3;
                }
            } else if (screen == "options") {
                releaseDown();
                if (!awaitingKey && optionsSel < 5) {
                    optionsSel++;
                }
            } else if (screen == "matchmenu") {
                releaseDown();
                matchMenuSel++;
                if (matchMenuSel > 3) {
                    matchMenuSel = 1;
                }
            } else if (screen == "formation") {
                releaseDown();
                if (swapping) {
                    swapSlots[swapStep]++;
                    if (swapSlots[swapStep] >= squadSize) {
                        swapSlots[swapStep] = 0;
                    }
                    scrollSquadTo(swapSlots[swapStep], false);
                    return;
                }
                if (squadScroll + visibleRows < squadSize) {
                    squadScroll++;
                }
            } else if (screen == "cup_selectflag") {
                releaseDown();
                if (groupsReady || pickingGroup && placingTeam) {
                    gridRow++;
                    if (gridRow > 3) {
                        gridRow = 0;
                    }
                    updateTeamRating(groupGrid[gridCol][gridRow]);
                }
            }
        }
    }

    /**
     * On the options screen, left and right both toggle music, either muting and stopping channel
     * 1 or restoring volume 100 and restarting it. On other screens, left steps back the friendly
     * pick, match option, formation, cup mode, grid column or offered team, and scrolls the
     * bracket back toward 0 by scrollStep.
     */
    public final void onLeft() {
        if (screen == "selectflag") {
            releaseLeft();
            pickPrev();
            return;
        }
        if (screen == "matchoption") {
            releaseLeft();
            changeMatchOption("left");
            return;
        }
        if (screen == "options") {
            releaseLeft();
            if (optionsSel == 0) {
                if (musicVolume > 0) {
                    musicVolume = 0;
                    stopChannel(1);
                    return;
                }
                musicVolume = 100;
                startChannel(1, musicVolume, 100);
            }
        } else {
            if (screen == "formation") {
                releaseLeft();
                if (formationIndex <= 1) {
                    formationIndex = formationCount;
                    return;
                }
                formationIndex--;
                return;
            }
            if (screen == "cup_selectflag") {
                releaseLeft();
                if (chooseSetupMode) {
                    if (cupSetupMode > 1) {
                        cupSetupMode--;
                        return;
                    }
                    cupSetupMode = 3;
                    return;
                }
                if (groupsReady || pickingGroup && placingTeam) {
                    gridCol--;
                    if (gridCol < 0) {
                        gridCol = 3;
                    }
                    updateTeamRating(groupGrid[gridCol][gridRow]);
                    return;
                }
                if (pickingGroup && !placingTeam) {
                    cupPickTeam = nextFreeTeam(false);
                }
            } else if (screen == "eurocup" && bracketScroll <= -scrollStep) {
                bracketScroll += scrollStep;
            }
        }
    }

    /**
     * Counterpart of onLeft. The bracket scrolls left until the right edge of the 324-pixel tree
     * reaches the screen edge, which is around -148 on a 176-pixel screen.
     */
    public final void onRight() {
        if (screen == "selectflag") {
            releaseRight();
            pickNext();
            return;
        }
        if (screen == "matchoption") {
            releaseRight();
            changeMatchOption("right");
            return;
        }
        if (screen == "options") {
            releaseRight();
            if (optionsSel == 0) {
                if (musicVolume > 0) {
                    musicVolume = 0;
                    stopChannel(1);
                    return;
                }
                musicVolume = 100;
                startChannel(1, musicVolume, 100);
            }
        } else {
            if (screen == "formation") {
                releaseRight();
                if (formationIndex >= formationCount) {
                    formationIndex = 1;
                    return;
                }
                formationIndex++;
                return;
            }
            if (screen == "cup_selectflag") {
                releaseRight();
                if (chooseSetupMode) {
                    if (cupSetupMode < 3) {
                        cupSetupMode++;
                        return;
                    }
                    cupSetupMode = 1;
                    return;
                }
                if (groupsReady || pickingGroup && placingTeam) {
                    gridCol++;
                    if (gridCol > 3) {
                        gridCol = 0;
                    }
                    updateTeamRating(groupGrid[gridCol][gridRow]);
                    return;
                }
                if (pickingGroup && !placingTeam) {
                    cupPickTeam = nextFreeTeam(true);
                }
            } else if (screen == "eurocup" && bracketScroll > -(324 - screenW)) {
                bracketScroll -= scrollStep;
            }
        }
    }

    /**
     * Acts on the select key per screen. From match options it frees the shirt sprite and loads
     * both squads into sides 0 and 1 before the match menu opens.
     */
    public final void onSelect() {
        if (screen == "mainmenu") {
            clearAllKeys();
            selectMainMenuItem();
            return;
        }
        if (screen == "selectflag") {
            clearAllKeys();
            confirmTeamPick();
            return;
        }
        if (screen == "matchoption") {
            clearAllKeys();
            screen = "matchmenu";
            matchMenuSel = 1;
            sprites[60] = null;
            System.gc();
            loadTeam(teamPick[0], true);
            loadTeam(teamPick[1], false);
            return;
        }
        if (screen == "options") {
            clearAllKeys();
            if (!awaitingKey && optionsSel > 0) {
                awaitingKey = true;
            }
        } else {
            if (screen == "formation") {
                clearAllKeys();
                handleSwap();
                return;
            }
            if (screen == "cup_selectflag") {
                clearAllKeys();
                handleCupSelect();
                return;
            }
            if (screen == "eurocup") {
                clearAllKeys();
                continueCup();
                return;
            }
            if (screen == "losercup") {
                clearAllKeys();
                resetSelection();
                screen = "mainmenu";
                reloadTitle();
                menuNeedsRedraw = true;
                return;
            }
            if (screen == "winnercup") {
                clearAllKeys();
                resetSelection();
                screen = "mainmenu";
                reloadTitle();
                menuNeedsRedraw = true;
            }
        }
    }

    /**
     * Handles the back key per screen. It steps back through the friendly picks, returns from
     * match options to selection or the bracket, and saves keys and volume when leaving options.
     * It asks for confirmation before leaving the match menu or bracket, cancels a swap or leaves
     * the formation screen, and undoes cup setup phases one at a time. slideIn is set first so the
     * bars of the next screen slide in.
     */
    public final void onBack() {
        slideIn = true;
        if (screen == "selectflag") {
            releaseSoftRight();
            if (pickingPlayer > 0) {
                teamPick[pickingPlayer] = 1;
                pickingPlayer--;
                return;
            }
            teamPick[pickingPlayer] = 1;
            screen = "mainmenu";
            reloadTitle();
            return;
        }
        if (screen == "matchoption") {
            releaseSoftRight();
            if (friendlyMode) {
                screen = "selectflag";
                return;
            }
            screen = "eurocup";
            return;
        }
        if (screen == "options") {
            releaseSoftRight();
            saveKeySettings();
            saveSoundSetting();
            screen = "mainmenu";
            reloadTitle();
            menuNeedsRedraw = true;
            return;
        }
        if (screen == "matchmenu") {
            releaseSoftRight();
            quitFromMatch = true;
            confirmExit = true;
            return;
        }
        if (screen == "formation") {
            releaseSoftRight();
            if (swapping) {
                swapping = false;
                swapSlots[0] = 0;
                swapSlots[1] = 0;
                return;
            }
            swapStep = 0;
            squadScroll = 0;
            swapping = false;
            screen = "matchmenu";
            return;
        }
        if (screen == "cup_selectflag") {
            releaseSoftRight();
            if (chooseSetupMode) {
                screen = "mainmenu";
                reloadTitle();
                return;
            }
            if (pickingGroup) {
                if (placingTeam) {
                    placingTeam = false;
                    return;
                }
                clearGroupGrid();
                chooseSetupMode = true;
                pickingGroup = false;
                groupsReady = false;
                return;
            }
            if (groupsReady) {
                clearGroupGrid();
                chooseSetupMode = true;
                pickingGroup = false;
                groupsReady = false;
                return;
            }
            // From the team-pick phase, back returns to browsing the groups.
            if (!chooseSetupMode && !groupsReady && !pickingGroup) {
                chooseSetupMode = false;
                pickingGroup = false;
                groupsReady = true;
            }
        } else if (screen == "eurocup") {
            releaseSoftRight();
            confirmExit = true;
        }
    }
}
