/*
 * Runs the game loop of a soccer game on a mobile device. startApp builds the canvas and match
 * once and starts a thread. That thread's run method prepares the canvas, then calls frame until
 * destroyApp sets the canvas exit flag. On the match screen each frame hands control to the match;
 * on menu screens it routes keys to the canvas and draws the current screen. The canvas screen
 * string is the shared state that picks the branch.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class SoccerMidlet extends MIDlet implements Runnable {
    public SoccerCanvas canvas;
    public SoccerMatch match;

    public final void startApp() {
        // Only the first start builds objects and the loop thread; a later start just shows the
        // existing canvas again, so a second loop thread is never started.
        if (canvas == null) {
            canvas = new SoccerCanvas();
            match = new SoccerMatch(canvas);
            Display.getDisplay(this).setCurrent(canvas);
            new Thread(this).start();
            return;
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        // The loop sees this flag at its next check, leaves, and then calls notifyDestroyed.
        canvas.exitRequested = true;
    }

    public final void run() {
        canvas.initialize();
        canvas.initGame();
        canvas.initAnimations();
        canvas.resetFrameTime();
        while (!canvas.exitRequested) {
            frame();
        }
        notifyDestroyed();
    }

    public final void frame() {
        // Screens are compared by reference, so the screen field must hold these same string
        // literals for any branch to match.
        if (canvas.screen == "match") {
            match.frame();
        } else {
            if (canvas.awaitingKey | canvas.confirmExit) {
                canvas.handleKeyRebind();
            } else {
                readKeys();
            }
            drawScreen();
        }
        // Leaving to the main menu or cup bracket while a match is running abandons that match.
        if (canvas.matchInProgress & (canvas.screen == "mainmenu" | canvas.screen == "eurocup")) {
            match.abandon();
        }
        canvas.flushFrame();
        canvas.waitFrame(50);
    }

    public final void readKeys() {
        if (canvas.upPressed()) {
            canvas.onUp();
        }
        if (canvas.downPressed()) {
            canvas.onDown();
        }
        if (canvas.leftPressed()) {
            canvas.onLeft();
        }
        if (canvas.rightPressed()) {
            canvas.onRight();
        }
        if (canvas.firePressed()) {
            if (canvas.screen == "matchmenu") {
                canvas.clearAllKeys();
                selectMatchMenuItem();
            } else {
                canvas.onSelect();
            }
        }
        if (canvas.softRightPressed()) {
            canvas.onBack();
        }
    }

    public final void selectMatchMenuItem() {
        if (canvas.matchMenuSel == 1) {
            match.play();
            return;
        }
        if (canvas.matchMenuSel == 2) {
            canvas.screen = "formation";
            return;
        }
        // Any selection other than 1 or 2 asks for exit confirmation, which on the next frame
        // sends input to handleKeyRebind instead of readKeys.
        canvas.confirmExit = true;
    }

    public final void drawScreen() {
        String screen = canvas.screen;
        if (screen == "mainmenu") {
            canvas.drawMainMenu();
        } else if (screen == "selectflag") {
            canvas.drawSelectFlag();
        } else if (screen == "matchoption") {
            canvas.drawMatchOptions();
        } else if (screen == "matchmenu") {
            canvas.drawMatchMenu();
        } else if (screen == "formation") {
            canvas.drawFormation();
        } else if (screen == "options") {
            canvas.drawOptions();
        } else if (screen == "cup_selectflag") {
            canvas.drawCupSelect();
        } else if (screen == "eurocup") {
            canvas.drawBracket();
        } else if (screen == "winnercup") {
            canvas.drawWinner(canvas.userTeam);
        } else if (screen == "losercup") {
            canvas.drawLoser(canvas.userTeam);
        }
    }
}
