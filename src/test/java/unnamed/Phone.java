package unnamed;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone and presses its keys as a player would. */
public final class Phone {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -22;
    public SoccerMidlet midlet;
    public SoccerCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    public static Phone start() {
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--usesystemclassloader", "unnamed.SoccerMidlet"});
        final Phone phone = new Phone();
        waitFor("the MIDlet to start", new Condition() {
            public boolean holds() {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                return current instanceof SoccerMidlet && current != before && ((SoccerMidlet) current).canvas != null;
            }
        });
        phone.midlet = (SoccerMidlet) MIDletBridge.getCurrentMIDlet();
        phone.canvas = phone.midlet.canvas;
        waitFor("the main menu", new Condition() {
            public boolean holds() {
                return phone.canvas.ballAnim != null;
            }
        });
        return phone;
    }

    public void stop() {
        canvas.exitRequested = true;
        waitFor("the MIDlet to end", new Condition() {
            public boolean holds() {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    public static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Presses a key until the game has taken it, then lets it go. */
    public void press(final int code) {
        canvas.keyPressed(code);
        waitFor("key " + code + " to be taken", new Condition() {
            public boolean holds() {
                return !canvas.isKeyDown(code);
            }
        });
        canvas.keyReleased(code);
        waitForFrame();
    }

    /** Waits until the frame in which the game took a key has ended. */
    public void waitForFrame() {
        final long frameEnd = canvas.lastFrameMs;
        waitFor("the frame to end", new Condition() {
            public boolean holds() {
                return canvas.lastFrameMs != frameEnd;
            }
        });
    }

    public void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Holds a key that the screen reads while it is down, until the condition holds. */
    public void hold(int code, Condition until) {
        canvas.keyPressed(code);
        waitFor("key " + code + " held", until);
        canvas.keyReleased(code);
    }

    public void waitForScreen(final String screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return screen.equals(canvas.screen);
            }
        });
    }
}
