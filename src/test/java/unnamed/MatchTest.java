package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    static Phone phone;
    // a second canvas, for the rules: its match is driven frame by frame
    static SoccerCanvas c;
    SoccerMatch match;

    @BeforeClass
    public static void startPhone() {
        Phone.clearSettings();
        phone = Phone.start();
        c = new SoccerCanvas();
        c.initialize();
        c.initGame();
        c.initAnimations();
    }

    @AfterClass
    public static void stopPhone() {
        phone.stop();
    }

    @Before
    public void newMatch() {
        c.teamPick[0] = 1;
        c.teamPick[1] = 2;
        c.userIsHome = true;
        c.durationIndex = 0;
        c.loadTeam(1, true);
        c.loadTeam(2, false);
        match = new SoccerMatch(c);
        match.start();
    }

    @Test
    public void aFriendlyIsPlayedPausedWithASubstitutionAndFinished() {
        final SoccerCanvas canvas = phone.canvas;
        phone.openFriendly();
        phone.press(Phone.FIRE);
        phone.waitForScreen("match");
        assertTrue(canvas.matchInProgress);
        assertEquals(5, canvas.countOnPitch(0));
        assertEquals(5, canvas.countOnPitch(1));
        final int player = canvas.controlledActor[0];
        final int startX = canvas.actorX[player];
        phone.hold(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return canvas.actorX[player] > startX + 300 || canvas.controlledActor[0] != player;
            }
        });
        phone.press(Phone.BACK);
        phone.waitForScreen("matchmenu");
        assertTrue(canvas.matchInProgress);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen("formation");
        // squad place 3 off, place 7 on
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.press(Phone.BACK);
        phone.waitForScreen("matchmenu");
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        phone.waitForScreen("match");
        assertTrue(canvas.actorOnPitch[8]);
        assertFalse(canvas.actorOnPitch[4]);
        assertEquals(canvas.playerNames[0][7], canvas.actorNames[8]);
        phone.midlet.match.matchTime = 119000;
        Phone.waitFor("the final whistle", new Phone.Condition() {
            public boolean holds() {
                return !canvas.matchInProgress;
            }
        });
        phone.press(Phone.FIRE);
        phone.waitForScreen("matchmenu");
        assertEquals(120000, phone.midlet.match.matchTime);
        assertTrue(canvas.benched[0][3]);
        assertTrue(canvas.substitutedIn[0][7]);
        // a new match, left from the pause menu
        phone.press(Phone.FIRE);
        phone.waitForScreen("match");
        phone.press(Phone.BACK);
        phone.waitForScreen("matchmenu");
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(canvas.confirmExit);
        phone.press(Phone.FIRE);
        phone.waitForScreen("mainmenu");
        Phone.waitFor("the match to end", new Phone.Condition() {
            public boolean holds() {
                return !canvas.matchInProgress;
            }
        });
    }

    void shootFrom(int x, int y, int z, int speedX) {
        match.placeBall(x, y);
        c.actorZ[0] = z;
        c.actorSpeedX[0] = speedX;
        c.kickTimer = 0;
        match.lastTouchTeam = speedX > 0 ? 0 : 1;
        match.restartTimer = 0;
        match.step();
    }

    @Test
    public void aGoalCountsOnlyBetweenThePostsAndForTheSideThatAttacksThatGoal() {
        int line = match.goalLine;
        shootFrom(line - 10, match.postY + 60, 0, 3000);
        assertEquals(0, c.matchScore[0]);
        assertEquals(1, match.restartTeam);
        assertFalse(match.restartKickOff);
        shootFrom(line - 10, 0, match.crossbarZ + 200, 3000);
        assertEquals(0, c.matchScore[0]);
        shootFrom(line - 10, match.postY - 60, 0, 3000);
        assertEquals(1, c.matchScore[0]);
        assertTrue(match.restartKickOff);
        assertEquals(1, match.restartTeam);
        shootFrom(-line + 10, 0, 0, -3000);
        assertEquals(1, c.matchScore[0]);
        assertEquals(1, c.matchScore[1]);
        assertEquals(0, match.restartTeam);
    }

    @Test
    public void theClockEndsTheMatchAtTheChosenLength() {
        c.durationIndex = 1;
        int frames = 0;
        while (c.matchInProgress) {
            match.step();
            frames++;
        }
        assertEquals(4 * 60000, match.matchTime);
        assertEquals(4 * 60 * 20, frames);
    }

    @Test
    public void aSubstitutionPutsTheReservesSquadDataOnThePitch() {
        c.userIsHome = false;
        match.pause();
        c.screen = "formation";
        c.onSelect();
        c.onDown();
        c.onSelect();
        c.onDown();
        c.onDown();
        c.onDown();
        c.onDown();
        c.onDown();
        c.onSelect();
        int out = 2 + 11;
        int in = 7 + 11;
        int x = c.actorX[out];
        match.play();
        assertEquals("match", c.screen);
        assertTrue(c.actorOnPitch[in]);
        assertFalse(c.actorOnPitch[out]);
        assertEquals(x, c.actorX[in]);
        assertEquals(c.playerNames[1][6], c.actorNames[in]);
        assertEquals(c.playerStat5[1][6], c.actorStat5[in]);
        assertEquals(5, c.countOnPitch(1));
        assertEquals(0, c.substitutions[1][1]);
    }

    void slideInto(int tackler, int victim, int ballSide) {
        match.owner = victim;
        c.actorX[victim] = 0;
        c.actorY[victim] = 0;
        c.actorFacingX[victim] = ballSide;
        c.actorFacingY[victim] = 0;
        c.placeBallAtFeet(victim);
        c.actorX[tackler] = 60;
        c.actorY[tackler] = 0;
        match.slide(tackler, -1, 0);
        match.tackle(tackler);
    }

    @Test
    public void aSlideThatMissesTheBallIsAFoulAndASecondYellowSendsOff() {
        slideInto(13, 3, 1);
        assertEquals(0, match.owner);
        assertEquals(0, match.restartTimer);
        assertEquals(1, match.lastTouchTeam);
        slideInto(13, 3, -1);
        assertEquals(0, match.owner);
        assertEquals(0, match.restartTeam);
        assertFalse(match.restartKickOff);
        assertTrue(match.restartTimer > 0);
        assertEquals(match.stateFallen, c.actorState[3]);
        c.actorYellowCards[13] = 0;
        match.book(13);
        assertTrue(c.actorOnPitch[13]);
        match.book(13);
        assertFalse(c.actorOnPitch[13]);
        assertEquals(1, c.actorRedCards[13]);
        assertEquals(4, c.countOnPitch(1));
        c.syncPlayerStats(1);
        assertEquals(1, c.redCards[1][1]);
    }
}
