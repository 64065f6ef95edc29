/*
 * Checks the match rules in two ways. Most tests drive a SoccerMatch directly on one shared
 * SoccerCanvas, setting its fields and stepping it frame by frame. Two tests instead start the
 * game in the headless phone and press keys through whole screens. newMatch loads both squads and
 * starts a fresh match on the shared canvas before each test, so any other state left by an
 * earlier test carries over unless a test sets it. A phone started by a test is stopped after that
 * test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MatchTest {
    // a canvas of its own for the rules, its match driven frame by frame
    static SoccerCanvas c;
    SoccerMatch match;
    Phone phone;

    @BeforeClass
    public static void startCanvas() {
        // Saved record stores are removed first, so the canvas set-up below does not depend on
        // settings left by earlier runs.
        Phone.clearSettings();
        Phone phone = Phone.start();
        // c is built and initialised while the emulator runs, then the phone is stopped; c is a
        // separate object from the phone's own canvas and stays usable by the direct tests.
        c = new SoccerCanvas();
        c.initialize();
        c.initGame();
        c.initAnimations();
        phone.stop();
    }

    @After
    public void stopPhone() {
        // Only the tests that start a phone set this field, so it is null for the direct tests.
        if (phone != null) {
            phone.stop();
        }
    }

    @Before
    public void newMatch() {
        // Team 1 is home and team 2 away, with the user at home; durationIndex 0 is the 2-minute
        // length, the durationMinutes[0] that MenuTest expects.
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
        phone = Phone.start();
        final SoccerCanvas canvas = phone.canvas;
        phone.openFriendly();
        phone.press(Phone.FIRE);
        phone.waitForScreen("match");
        assertTrue(canvas.matchInProgress);
        // Five players per side are expected on the pitch at kick-off.
        assertEquals(5, canvas.countOnPitch(0));
        assertEquals(5, canvas.countOnPitch(1));
        final int player = canvas.controlledActor[0];
        final int startX = canvas.actorX[player];
        phone.hold(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                // The hold also ends if control passes to another player, so it does not wait
                // forever for a player the user no longer moves.
                return canvas.actorX[player] > startX + 300 || canvas.controlledActor[0] != player;
            }
        });
        phone.press(Phone.BACK);
        phone.waitForScreen("matchmenu");
        assertTrue(canvas.matchInProgress);
        // DOWN then FIRE on the match menu opens the formation screen, the second entry.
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
        // Home squad place p is actor p + 1, so place 7 coming on is actor 8 and place 3 going off
        // is actor 4.
        assertTrue(canvas.actorOnPitch[8]);
        assertFalse(canvas.actorOnPitch[4]);
        assertEquals(canvas.playerNames[0][7], canvas.actorNames[8]);
        playToTheEnd();
        phone.waitForScreen("matchmenu");
        // playToTheEnd set the clock to 119000, so the whistle is expected exactly at 120000 ms,
        // the 2 minutes of index 0.
        assertEquals(120000, phone.midlet.match.matchTime);
        assertTrue(canvas.benched[0][3]);
        assertTrue(canvas.substitutedIn[0][7]);
        // a new match, left from the pause menu
        phone.press(Phone.FIRE);
        phone.waitForScreen("match");
        phone.press(Phone.BACK);
        phone.waitForScreen("matchmenu");
        // UP from the first entry is expected to wrap to the last, which asks to confirm leaving
        // before the second FIRE does so.
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(canvas.confirmExit);
        phone.press(Phone.FIRE);
        phone.waitForScreen("mainmenu");
        // matchInProgress is waited for rather than asserted, since the match may still be running
        // when the main menu screen is first seen.
        Phone.waitFor("the match to end", new Phone.Condition() {
            public boolean holds() {
                return !canvas.matchInProgress;
            }
        });
    }

    // the clock of the 2-minute match near its end, then Fire on the result
    void playToTheEnd() {
        // 119000 ms leaves one second, 20 frames at the 50 ms per frame that
        // theClockEndsTheMatchAtTheChosenLength expects.
        phone.midlet.match.matchTime = 119000;
        Phone.waitFor("the final whistle", new Phone.Condition() {
            public boolean holds() {
                // Both conditions are needed: the match ends before the sprite is back, and the
                // result cannot take Fire until then.
                return !phone.canvas.matchInProgress && phone.canvas.sprites[2] != null;
            }
        });
        // the splash is back: the result shows from the next frame on
        phone.waitForFrame();
        phone.press(Phone.FIRE);
    }

    @Test
    public void playersOffTheScreenLeaveNoClipPushed() {
        // at the kick-off the keepers stand far off the screen
        match.draw();
        // A depth of 0 means every clip pushed while drawing was popped again, even for players
        // drawn off the screen.
        assertEquals(0, c.clipDepth);
    }

    /**
     * Actor 0 is the ball: it is placed at (x, y) at height z with x speed speedX. The last touch
     * goes to the side shooting in that direction, and both timers are cleared so that one step
     * moves the ball. From 10 short of a goal line at speed 3000, that step is meant to carry the
     * ball across the line.
     */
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
        // The shots, in order, go wide of the post, over the crossbar, between the posts, and then
        // into the other goal. The first is expected to give team 1 a restart that is not a
        // kick-off. Only the third scores for team 0 and gives team 1 the kick-off. The last
        // scores for team 1 and gives team 0 the restart.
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
        // The length is changed after the match started, so the clock is expected to read it while
        // running. 4 minutes give 240000 ms and 4800 frames, that is 50 ms per step.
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
        // With the user away, the formation screen edits squad 1. After the opening select, place
        // 1 is marked and five rows lower place 6 is swapped with it.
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
        // Away squad place p is actor p + 12, as the check against playerNames[1][6] shows, so 13
        // is place 1 and 18 is place 6.
        int out = 2 + 11;
        int in = 7 + 11;
        int x = c.actorX[out];
        match.play();
        assertEquals("match", c.screen);
        assertTrue(c.actorOnPitch[in]);
        assertFalse(c.actorOnPitch[out]);
        // The reserve is expected to come on at the x of the player taken off.
        assertEquals(x, c.actorX[in]);
        assertEquals(c.playerNames[1][6], c.actorNames[in]);
        assertEquals(c.playerStat5[1][6], c.actorStat5[in]);
        assertEquals(5, c.countOnPitch(1));
        assertEquals(0, c.substitutions[1][1]);
    }

    @Test
    public void twoReservesSwappedInAMatchBringNobodyOn() {
        // Rows 5 and 6 are swapped; with five on the pitch both are reserves (actors 6 and 7), so
        // nobody comes on.
        match.pause();
        c.screen = "formation";
        c.onSelect();
        for (int i = 0; i < 5; i++) {
            c.onDown();
        }
        c.onSelect();
        c.onDown();
        c.onSelect();
        match.play();
        assertEquals(5, c.countOnPitch(0));
        assertFalse(c.actorOnPitch[6] | c.actorOnPitch[7]);
        assertEquals(0, c.substitutions[0][1]);
    }

    /**
     * The victim stands at the origin with the ball at its feet on the side given by ballSide (1
     * toward the tackler, -1 away). The tackler starts 60 to the right and slides toward negative
     * x. With the ball on its side the slide should take the ball; with the ball behind the
     * victim, it should hit only the player.
     */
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
        // Cards are reset so that only the two bookings below count, whatever the foul left; the
        // second is expected to send actor 13 off.
        c.actorYellowCards[13] = 0;
        match.book(13);
        assertTrue(c.actorOnPitch[13]);
        match.book(13);
        assertFalse(c.actorOnPitch[13]);
        assertEquals(1, c.actorRedCards[13]);
        assertEquals(4, c.countOnPitch(1));
        // syncPlayerStats copies the actor's cards back to the squad, and actor 13 is away place
        // 1.
        c.syncPlayerStats(1);
        assertEquals(1, c.redCards[1][1]);
    }

    @Test
    public void aCupIsCarriedThroughItsRoundsToTheWinnersScreen() {
        // DOWN and FIRE open the cup, and three FIREs set it up with the user as team 1.
        phone = Phone.start();
        final SoccerCanvas canvas = phone.canvas;
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen("cup_selectflag");
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.waitForScreen("eurocup");
        assertEquals(1, canvas.userTeam);
        for (int round = 1; round <= 4; round++) {
            phone.press(Phone.FIRE);
            phone.waitForScreen("matchoption");
            phone.press(Phone.FIRE);
            phone.waitForScreen("matchmenu");
            // Skill is expected to be 2 in the first two rounds, then to follow the round: 3, then
            // 4.
            assertEquals(Math.max(2, round), canvas.skillLevel);
            phone.press(Phone.FIRE);
            phone.waitForScreen("match");
            int user = canvas.userIsHome ? 0 : 1;
            canvas.matchScore[user] = 5;
            canvas.matchScore[1 - user] = 0;
            playToTheEnd();
            phone.waitForScreen("eurocup");
            // Teams left halve each round: 16 >> 1 = 8 down to 16 >> 4 = 1. The user's bracket
            // slot is 32 - (32 >> round), which gives 16, 24, 28 and 30.
            assertEquals(16 >> round, canvas.teamsLeft);
            assertEquals(1, canvas.bracketSlots[32 - (32 >> round)]);
        }
        phone.press(Phone.FIRE);
        phone.waitForScreen("winnercup");
        phone.press(Phone.FIRE);
        phone.waitForScreen("mainmenu");
        // After the winners screen the cup state is expected back at 16 teams and no cup won.
        assertEquals(16, canvas.teamsLeft);
        assertFalse(canvas.cupWon);
    }

    /**
     * Groups are filled in order, so cell n holds team n + 1 at column n % 4 and row n / 4; the
     * user is team 3 and round 1 is set up.
     */
    void drawCup() {
        c.friendlyMode = false;
        c.resetSelection();
        for (int cell = 0; cell < 16; cell++) {
            c.groupGrid[cell % 4][cell / 4] = cell + 1;
        }
        c.userTeam = 3;
        c.cupRound = 1;
        c.setupRound(1);
    }

    @Test
    public void everyFixtureOfARoundHasAWinnerAndTheWinnersGoThrough() {
        drawCup();
        c.matchScore[0] = 2;
        c.matchScore[1] = 2;
        match.playRound();
        assertEquals(2, c.cupRound);
        assertEquals(8, c.teamsLeft);
        for (int fixture = 0; fixture < 8; fixture++) {
            int home = c.fixtureScores[0][fixture];
            int away = c.fixtureScores[1][fixture];
            assertTrue(home != away);
            assertEquals(home > away ? fixture * 2 + 1 : fixture * 2 + 2, c.roundWinners[fixture]);
        }
        // Fixture 1 holds team 3, the user's side; its 2-2 draw is expected to end with one more
        // goal, a total of 5.
        assertEquals(5, c.fixtureScores[0][1] + c.fixtureScores[1][1]);
        // The next round pairs consecutive winners: winners 0 and 1 in fixture 0, with winner 3
        // away in fixture 1.
        assertEquals(c.roundWinners[0], c.fixtures[0][0]);
        assertEquals(c.roundWinners[3], c.fixtures[1][1]);
    }

    @Test
    public void theUsersLossLeadsToTheLosersScreen() {
        drawCup();
        c.screen = "eurocup";
        // Selecting on the bracket opens the user's fixture, with team 3 at home against team 4.
        c.onSelect();
        assertEquals("matchoption", c.screen);
        assertEquals(3, c.teamPick[0]);
        assertTrue(c.userIsHome);
        c.matchScore[0] = 0;
        c.matchScore[1] = 1;
        match.playRound();
        c.screen = "eurocup";
        c.onSelect();
        assertEquals("losercup", c.screen);
    }
}
