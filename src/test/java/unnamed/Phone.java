package unnamed;

import java.io.File;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game in MicroEmulator's headless phone and presses its keys as a player would. */
public final class Phone {
    /**
     * These are the key codes the tests send through keyPressed.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -22;
    public SoccerMidlet midlet;
    public SoccerCanvas canvas;

    public interface Condition {
        boolean holds();
    }

    /** Deletes the record stores that the game saved. */
    public static void clearSettings() {
        // Because start passes "--rms file", the record stores are files under this directory. A
        // missing directory is skipped.
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
    }

    static void deleteTree(File file) {
        // Children are deleted before their directory, since File.delete does not remove a
        // directory that is not empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        file.delete();
    }

    /** Starts the game; the emulator's own arguments, such as a device, come first. */
    public static Phone start(String... emulatorArgs) {
        // A MIDlet still current from an earlier start must not be taken for the new one.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        String[] args = new String[emulatorArgs.length + 4];
        System.arraycopy(emulatorArgs, 0, args, 0, emulatorArgs.length);
        // The four fixed arguments always come after the caller's.
        System.arraycopy(new String[] {"--rms", "file", "--usesystemclassloader", "unnamed.SoccerMidlet"}, 0, args, emulatorArgs.length, 4);
        Headless.main(args);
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
                // ballAnim being set is taken as the main menu being ready.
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
        // Polls every 10 ms for up to 60 s. A timeout or an interrupt fails the test.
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
        // The game clears the key's down flag once a frame has read it, so a key the screen never
        // reads times out here. Waiting for the frame to end lets assertions see its effect.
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
        // The wait lasts until this value changes, so a frame that ends in the same millisecond as
        // the one before is not seen.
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
        // Unlike press, this does not wait for the key to be taken. It is released only when the
        // condition holds.
        canvas.keyPressed(code);
        waitFor("key " + code + " held", until);
        canvas.keyReleased(code);
    }

    /** From the main menu, a friendly of the first two teams, to the match menu. */
    public void openFriendly() {
        press(FIRE);
        waitForScreen("selectflag");
        press(FIRE);
        press(FIRE);
        waitForScreen("matchoption");
        press(FIRE);
        waitForScreen("matchmenu");
    }

    public void waitForScreen(final String screen) {
        waitFor("screen " + screen, new Condition() {
            public boolean holds() {
                return screen.equals(canvas.screen);
            }
        });
    }
}
