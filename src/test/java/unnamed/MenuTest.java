/*
 * Drives the game's menus through the headless phone. Each test starts with cleared saved settings
 * and a fresh main menu, presses keys through Phone, and checks the canvas fields the screens set.
 * Between them, the tests cover main menu wrapping and exit, friendly team picking and squad
 * loading, the formation screen, unhandled key codes, cup setup by hand, in order and at random,
 * options kept across a restart, and the help and about texts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenuTest {
    Phone phone;
    SoccerCanvas canvas;

    @Before
    public void start() {
        // Clearing before each start keeps key bindings and volume saved by
        // optionsAreSavedAndComeBackAfterARestart from reaching other tests.
        Phone.clearSettings();
        phone = Phone.start();
        canvas = phone.canvas;
    }

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void startShowsTheMainMenuWithItsData() {
        assertEquals("mainmenu", canvas.screen);
        // Menu selection counts from 1 to 6, and the menu labels sit at fixed indexes of
        // textLines.
        assertEquals(6, canvas.mainMenuCount);
        assertEquals("Friendly", canvas.textLines[17]);
        assertEquals("Music", canvas.textLines[75]);
        assertNotNull(canvas.sprites[1]);
        assertNotNull(canvas.sprites[2]);
        assertEquals(2, canvas.durationMinutes[0]);
        assertEquals(12, canvas.durationMinutes[5]);
    }

    @Test
    public void mainMenuWrapsAndExitAsksFirst() {
        // From entry 1, UP wraps to 6 and DOWN wraps back to 1. Exit then asks first: BACK
        // cancels, and a second FIRE while asked confirms.
        phone.press(Phone.UP);
        assertEquals(6, canvas.mainMenuSel);
        phone.press(Phone.DOWN);
        assertEquals(1, canvas.mainMenuSel);
        phone.press(Phone.UP);
        phone.press(Phone.FIRE);
        assertTrue(canvas.confirmExit);
        phone.press(Phone.BACK);
        assertFalse(canvas.confirmExit);
        assertFalse(canvas.exitRequested);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue(canvas.exitRequested);
    }

    @Test
    public void friendlyPicksTwoTeamsAndLoadsBothSquads() {
        phone.press(Phone.FIRE);
        phone.waitForScreen("selectflag");
        phone.press(Phone.RIGHT);
        assertEquals(2, canvas.teamPick[0]);
        // teamRatings is indexed from 0, so team 2's rating is at index 1.
        assertEquals(canvas.teamRatings[1], canvas.teamRating);
        phone.press(Phone.FIRE);
        // FIRE hands the pick to the second player, and BACK returns it to the first.
        assertEquals(1, canvas.pickingPlayer);
        phone.press(Phone.BACK);
        assertEquals(0, canvas.pickingPlayer);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        assertEquals(5, canvas.teamPick[1]);
        phone.press(Phone.FIRE);
        phone.waitForScreen("matchoption");
        // RIGHT takes the length from index 0 (2 minutes) to index 1 (4 minutes). Two LEFTs wrap
        // to the last index, 12 minutes.
        phone.press(Phone.RIGHT);
        assertEquals(4, canvas.durationMinutes[canvas.durationIndex]);
        phone.press(Phone.LEFT, 2);
        assertEquals(12, canvas.durationMinutes[canvas.durationIndex]);
        phone.press(Phone.DOWN);
        phone.press(Phone.RIGHT);
        assertEquals(4, canvas.skillLevel);
        // From 4, four steps LEFT end at 6, so the skill level wraps past its low end.
        phone.press(Phone.LEFT, 4);
        assertEquals(6, canvas.skillLevel);
        phone.press(Phone.FIRE);
        phone.waitForScreen("matchmenu");
        // The squads are read while the match menu is shown, so the test waits for the away
        // squad's last role before reading any squad field.
        Phone.waitFor("the squads", new Phone.Condition() {
            public boolean holds() {
                return canvas.playerRoles[1][11] != null;
            }
        });
        // Belgium's squad is lines 13-24 of dat/team, Denmark's 49-60
        assertEquals("P", canvas.playerRoles[0][0]);
        assertEquals("V. Buzanol", canvas.playerNames[0][1]);
        assertEquals(9, canvas.shirtNumbers[0][1]);
        assertEquals("P", canvas.playerRoles[1][5]);
        assertNotEquals(canvas.playerNames[0][0], canvas.playerNames[1][0]);
    }

    @Test
    public void theTwoPickersNeverShareATeam() {
        phone.press(Phone.FIRE);
        phone.waitForScreen("selectflag");
        // The first player takes team 6; the second then tries 17 steps each way, one more than
        // the 16 teams, so every direction wraps at least once.
        phone.press(Phone.RIGHT, 5);
        phone.press(Phone.FIRE);
        int[] keys = {Phone.RIGHT, Phone.DOWN, Phone.LEFT, Phone.UP};
        for (int k = 0; k < keys.length; k++) {
            for (int i = 0; i < 17; i++) {
                phone.press(keys[k]);
                assertNotEquals(canvas.teamPick[0], canvas.teamPick[1]);
                assertTrue(canvas.teamPick[1] >= 1 && canvas.teamPick[1] <= 16);
            }
        }
    }

    @Test
    public void formationScrollsSwapsAndChangesShape() {
        phone.openFriendly();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen("formation");
        phone.press(Phone.DOWN);
        // DOWN on the formation screen scrolls the squad list before any row is taken.
        assertEquals(1, canvas.squadScroll);
        String first = canvas.playerNames[0][0];
        String second = canvas.playerNames[0][1];
        phone.press(Phone.FIRE);
        assertTrue(canvas.swapping);
        phone.press(Phone.FIRE);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse(canvas.swapping);
        assertEquals(second, canvas.playerNames[0][0]);
        assertEquals(first, canvas.playerNames[0][1]);
        // LEFT gives shape 7 and two RIGHTs give 2, so the shape index wraps in both directions.
        phone.press(Phone.LEFT);
        assertEquals(7, canvas.formationIndex);
        phone.press(Phone.RIGHT, 2);
        assertEquals(2, canvas.formationIndex);
        phone.press(Phone.BACK);
        phone.waitForScreen("matchmenu");
    }

    @Test
    public void aTallScreenShowsTheWholeSquadInTheFormation() {
        phone.stop();
        // A 400-pixel-high screen gives 12 visible rows, the whole squad, so DOWN is not expected
        // to scroll.
        phone = Phone.start("--resizableDevice", "176", "400");
        canvas = phone.canvas;
        assertEquals(400, canvas.screenH);
        assertEquals(12, canvas.visibleRows);
        phone.openFriendly();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen("formation");
        // One frame is let pass after the formation screen opens, before DOWN is pressed.
        phone.waitForFrame();
        phone.press(Phone.DOWN);
        assertEquals(0, canvas.squadScroll);
    }

    @Test
    public void keyCodesPastTheKeyArraysAreIgnored() {
        // a full keyboard sends codes such as 100, 'd'
        canvas.keyPressed(100);
        // These codes are sent straight to the canvas instead of through press, which would wait
        // for isKeyDown to clear. DOWN still moving the selection from 1 to 2 shows that the menu
        // kept working.
        canvas.keyReleased(100);
        canvas.keyPressed(-100);
        canvas.keyReleased(-100);
        phone.press(Phone.DOWN);
        assertEquals(2, canvas.mainMenuSel);
    }

    void openCup() {
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        phone.waitForScreen("cup_selectflag");
    }

    @Test
    public void cupSetsUpInOrderAndAtRandomThenOpensTheFirstFixture() {
        openCup();
        // Two RIGHTs select setup mode 3, which is expected to fill the grid at random but with
        // each team once.
        phone.press(Phone.RIGHT, 2);
        assertEquals(3, canvas.cupSetupMode);
        phone.press(Phone.FIRE);
        assertTrue(canvas.groupsReady);
        assertGridHoldsEveryTeamOnce();
        phone.press(Phone.BACK);
        assertTrue(canvas.chooseSetupMode);
        // From mode 3, RIGHT wraps to mode 1, which fills the grid in order.
        phone.press(Phone.RIGHT);
        assertEquals(1, canvas.cupSetupMode);
        phone.press(Phone.FIRE);
        for (int cell = 0; cell < 16; cell++) {
            assertEquals(cell + 1, canvas.groupGrid[cell % 4][cell / 4]);
        }
        // The cursor moves to column 1, row 1, that is cell 1 + 4 = 5, which holds team 6 and
        // becomes the user's team.
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertEquals("Confirm", canvas.textLines[50]);
        phone.press(Phone.FIRE);
        phone.waitForScreen("eurocup");
        assertEquals(6, canvas.userTeam);
        assertEquals(16, canvas.teamsLeft);
        assertEquals(6, canvas.bracketSlots[5]);
        // RIGHT is held until the bracket has scrolled at least 20 to the left.
        phone.hold(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return canvas.bracketScroll <= -20;
            }
        });
        phone.press(Phone.FIRE);
        phone.waitForScreen("matchoption");
        // Team 6's first opponent is team 5, which plays at home, so the user plays away.
        assertEquals(5, canvas.teamPick[0]);
        assertEquals(6, canvas.teamPick[1]);
        assertFalse(canvas.userIsHome);
    }

    void assertGridHoldsEveryTeamOnce() {
        // Index 0 is never set, so teams 1 to 16 index the array directly. The range is asserted
        // before a team is used as an index.
        boolean[] seen = new boolean[17];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                int team = canvas.groupGrid[col][row];
                assertTrue("team " + team, team >= 1 && team <= 16 && !seen[team]);
                seen[team] = true;
            }
        }
    }

    @Test
    public void placingTeamsByHandFillsEveryCellOnce() {
        openCup();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(canvas.pickingGroup);
        // the cursor stays on the cell last placed
        for (int cell = 0; cell < 16; cell++) {
            phone.press(Phone.RIGHT, cell % 3);
            phone.press(Phone.FIRE);
            phone.press(Phone.RIGHT, cell == 0 ? 0 : 1);
            phone.press(Phone.DOWN, cell > 0 && cell % 4 == 0 ? 1 : 0);
            assertEquals(0, canvas.groupGrid[canvas.gridCol][canvas.gridRow]);
            phone.press(Phone.FIRE);
        }
        assertTrue(canvas.groupsReady);
        assertFalse(canvas.pickingGroup);
        assertGridHoldsEveryTeamOnce();
    }

    @Test
    public void optionsAreSavedAndComeBackAfterARestart() {
        // The third menu entry opens the options; LEFT turns the music down to 0.
        phone.press(Phone.DOWN, 2);
        phone.press(Phone.FIRE);
        phone.waitForScreen("options");
        phone.press(Phone.LEFT);
        assertEquals(0, canvas.musicVolume);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertTrue(canvas.awaitingKey);
        // A raw press and release of 49 comes first, yet the binding ends as 50, the code pressed
        // through Phone.
        canvas.keyPressed(49);
        canvas.keyReleased(49);
        phone.press(50);
        assertFalse(canvas.awaitingKey);
        assertEquals(50, canvas.boundUpKey);
        phone.press(Phone.DOWN, 4);
        phone.press(Phone.FIRE);
        phone.press(56);
        assertEquals(56, canvas.boundFireKey);
        phone.press(Phone.BACK);
        phone.waitForScreen("mainmenu");
        phone.stop();
        // The restart clears nothing, so the saved bindings and volume are expected back, and the
        // unbound down key keeps its default.
        phone = Phone.start();
        canvas = phone.canvas;
        assertEquals(50, canvas.boundUpKey);
        assertEquals(56, canvas.boundFireKey);
        assertEquals(Phone.DOWN, canvas.boundDownKey);
        assertEquals(0, canvas.musicVolume);
    }

    // the title is loaded again once the text has ended
    void endScrollText(int key) {
        // The old title reference is kept so the wait needs a newly loaded sprite, not the one
        // already there.
        final Object title = canvas.sprites[1];
        phone.press(key);
        Phone.waitFor("the menu", new Phone.Condition() {
            public boolean holds() {
                return canvas.sprites[1] != title && canvas.sprites[1] != null;
            }
        });
    }

    @Test
    public void helpAndAboutScrollUntilFireOrBack() {
        // The fourth entry shows the help text, which is taken as loaded once it has between 11
        // and 99 lines.
        phone.press(Phone.DOWN, 3);
        phone.press(Phone.FIRE);
        Phone.waitFor("the help text", new Phone.Condition() {
            public boolean holds() {
                return canvas.lineCount > 10 && canvas.lineCount < 100;
            }
        });
        phone.press(Phone.DOWN);
        phone.press(Phone.UP);
        // UP and DOWN pressed during the text are not expected to move the menu selection away
        // from 4.
        assertEquals(4, canvas.mainMenuSel);
        endScrollText(53);
        phone.press(Phone.DOWN);
        assertEquals(5, canvas.mainMenuSel);
        final int helpLines = canvas.lineCount;
        phone.press(Phone.FIRE);
        Phone.waitFor("the about text", new Phone.Condition() {
            public boolean holds() {
                // The about text is told apart from the help text by its different line count.
                return canvas.lineCount != helpLines && canvas.lineCount < 100;
            }
        });
        endScrollText(Phone.BACK);
        phone.press(Phone.DOWN);
        assertEquals(6, canvas.mainMenuSel);
    }
}
