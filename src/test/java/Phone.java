import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet in MicroEmulator's headless launcher, as the phone's Java host
 * does, with the shipped settings file and records kept in target/home; presses keys through the
 * host and waits for the game to reach a state.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, SOFT_RIGHT = -7;
    static final int STAR = 42, POUND = 35;

    interface Condition {
        boolean holds();
    }

    private Phone() {
    }

    /** A first start on an empty record store, waiting for the main menu. */
    static void start() throws Exception {
        deleteTree(new File(System.getProperty("user.home"), ".microemulator"));
        launch();
    }

    /** Ends the running MIDlet's loop and starts the MIDlet again on the same record store. */
    static void restart() throws Exception {
        Main.instance.stopThread();
        // what a new VM starts with: no MIDlet, no options loaded, no menu rows remembered
        NetbabyGrandPrix.instance = null;
        Main.playerName = null;
        Main.soundOn = false;
        Main.menuInitialized = false;
        Main.cursor = 0;
        launch();
    }

    private static void launch() throws Exception {
        Headless.main(new String[] {"--resizableDevice", "128", "128", "--propertiesjad", "game.jad",
                "--appclassloader", "system", "--rms", "file", "NetbabyGrandPrix"});
        waitFor("main menu", 20000, new Condition() {
            public boolean holds() {
                return Main.instance != null && Main.instance.state == 0 && Main.currentScreen == 1;
            }
        });
    }

    /**
     * Presses and releases a key, returning once the host has handed both to the canvas and a few
     * ticks have passed, as between a player's presses (menus take the row's target on a tick).
     */
    static void press(int key) throws Exception {
        down(key);
        up(key);
        Thread.sleep(100);
    }

    static void press(int... keys) throws Exception {
        for (int i = 0; i < keys.length; i++) {
            press(keys[i]);
        }
    }

    static void down(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        settle();
    }

    static void up(int key) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        settle();
    }

    private static void settle() throws Exception {
        final CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(NetbabyGrandPrix.instance).callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        done.await(5, TimeUnit.SECONDS);
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    static void waitForScreen(final int screen) throws Exception {
        waitFor("screen " + screen, 20000, new Condition() {
            public boolean holds() {
                return Main.instance.state == 0 && Main.currentScreen == screen;
            }
        });
    }

    /** From the main menu through play, a mode row, character select and track select. */
    static void startRace(int modeRow, int track) throws Exception {
        press(SELECT);
        waitForScreen(12);
        for (int i = 0; i < modeRow; i++) {
            press(DOWN);
        }
        press(SELECT);
        if (modeRow == 1) {
            waitForScreen(9);
            press(SELECT);
        }
        waitForScreen(4);
        press(SELECT);
        waitForScreen(5);
        for (int i = 0; i < track; i++) {
            press(RIGHT);
        }
        press(SELECT);
        waitRacing();
    }

    /** Waits for the opening reveal and the countdown to end. */
    static void waitRacing() throws Exception {
        waitFor("race start", 20000, new Condition() {
            public boolean holds() {
                return Main.instance.state == 1 && Main.raceStarted;
            }
        });
    }

    /**
     * Steers the player's car with the left and right keys toward the path point 100 pixels
     * ahead, as a player would, until the race is over.
     */
    static void driveToFinish() throws Exception {
        int held = 0;
        long end = System.currentTimeMillis() + 90000;
        while (!Main.gameOver) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race did not finish");
            }
            Racer car = Main.cars[0];
            int[] target = Main.positionOnTrack(car.pathProgress + 100, car.pathSegment);
            int diff = Main.angleOf(target[0] - (car.posX >> 5), target[1] - (car.posY >> 5)) - (car.angle >> 4);
            diff = (diff + 48) % 32 - 16;
            int key = diff > 1 ? LEFT : diff < -1 ? RIGHT : 0;
            if (key != held) {
                if (held != 0) {
                    up(held);
                }
                if (key != 0) {
                    down(key);
                }
                held = key;
            }
            Thread.sleep(5);
        }
        if (held != 0) {
            up(held);
        }
    }

    private static void deleteTree(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                deleteTree(children[i]);
            }
        }
        file.delete();
    }
}
