import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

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
        waitFor("main menu", 20000,
                () -> Main.instance != null && Main.instance.state == 0 && Main.currentScreen == 1);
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
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(NetbabyGrandPrix.instance).callSerially(() -> done.countDown());
        done.await(5, TimeUnit.SECONDS);
    }

    static void waitFor(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + Main.instance.state
                        + ", screen " + Main.currentScreen + ")");
            }
            Thread.sleep(5);
        }
    }

    static void waitForScreen(int screen) throws Exception {
        waitFor("screen " + screen, 20000,
                () -> Main.instance.state == 0 && Main.currentScreen == screen && Main.resourcesLoaded);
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
        for (int i = 0; i < 3; i++) {
            press(LEFT);
        }
        for (int i = 0; i < track; i++) {
            press(RIGHT);
        }
        press(SELECT);
        waitRacing();
    }

    /** Waits for the opening reveal and the countdown to end. */
    static void waitRacing() throws Exception {
        waitFor("race start", 20000, () -> Main.instance.state == 1 && Main.raceStarted);
    }

    /**
     * Steers the player's car with the left and right keys toward the path point 100 pixels
     * ahead, coasting with down through sharp turns, as a player would, until the race is over.
     */
    static void driveToFinish() throws Exception {
        int[] keys = {LEFT, RIGHT, DOWN};
        boolean[] held = new boolean[3];
        long end = System.currentTimeMillis() + 90000;
        while (!Main.gameOver) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("race did not finish");
            }
            Racer car = Main.cars[0];
            int[] target = Main.positionOnTrack(car.pathProgress + 100, car.pathSegment);
            int diff = Main.angleOf(target[0] - (car.posX >> 5), target[1] - (car.posY >> 5)) - (car.angle >> 4);
            diff = (diff + 48) % 32 - 16;
            boolean[] want = {diff > 1, diff < -1, Math.abs(diff) > 5};
            for (int i = 0; i < 3; i++) {
                if (want[i] != held[i]) {
                    if (want[i]) {
                        down(keys[i]);
                    } else {
                        up(keys[i]);
                    }
                    held[i] = want[i];
                }
            }
            Thread.sleep(5);
        }
        for (int i = 0; i < 3; i++) {
            if (held[i]) {
                up(keys[i]);
            }
        }
    }

    /** The server stand-in on a free port of this machine, with the game pointed at it. */
    static GameServer startServer() throws Exception {
        GameServer server = new GameServer(0);
        Main.serverUrl = "http://127.0.0.1:" + server.port() + "/";
        return server;
    }

    /**
     * Holds down, so the player's car waits on the start line, until car i has run its laps, and
     * returns the race tick at which it did; ticks are counted on frameTick, which goes on after
     * the player's finish.
     */
    static int coastUntilFinished(int i) throws Exception {
        int start = Main.frameTick - Main.raceTime;
        AtomicInteger finish = new AtomicInteger();
        new Thread(() -> {
            while (Main.cars != null && finish.get() == 0) {
                if (Main.cars[i].lapCount >= Main.totalLaps) {
                    finish.set(Main.frameTick - start);
                }
                Thread.yield();
            }
        }).start();
        down(DOWN);
        waitFor("car " + i + " finished", 60000, () -> finish.get() > 0);
        up(DOWN);
        return finish.get();
    }

    /** Saves a run as the challenge record, as recorded on this phone on track 2. */
    static void saveChallengeRecordedHere() {
        Main.challengeType = 1;
        Main.challengeSlot = 0;
        Main.challengeChar = 1;
        Main.challengeTrack = 2;
        Main.challengeSeed = 99;
        Main.challengeTime = 2000;
        Main.challengeData = new byte[] {8, 9, 10};
        Main.challengeName = "ann";
        Main.challengeHost = Main.platformName();
        Main.saveChallenge("challenge");
    }

    /** challenge > upload: waits for the screen with the code the server gave. */
    static String upload() throws Exception {
        press(SELECT, DOWN, SELECT);
        waitForScreen(9);
        press(DOWN, DOWN, SELECT);
        waitForScreen(19);
        return Main.menuItems[2];
    }

    /** On the code keyboard: erases what is there, types the text and presses 'done'. */
    static void typeCode(String text) throws Exception {
        // up from the first key wraps to 'done', right is 'erase', down wraps back to the first key
        press(UP, RIGHT);
        while (Main.inputText.length() > 0) {
            press(SELECT);
        }
        press(DOWN);
        for (int i = 0; i < text.length(); i++) {
            int key = text.charAt(i) - 'a';
            while (Main.cursorCol > 0) {
                press(LEFT);
            }
            while (Main.cursorRow != key / 6) {
                press(Main.cursorRow < key / 6 ? DOWN : UP);
            }
            while (Main.cursorCol != key % 6) {
                press(RIGHT);
            }
            press(SELECT);
        }
        while (Main.cursorCol > 0) {
            press(LEFT);
        }
        while (Main.cursorRow != 5) {
            press(DOWN);
        }
        press(SELECT);
    }

    /** Any key after the result starts the closing wipe; waits for the menu screen it leads to. */
    static void leaveResult(int screen) throws Exception {
        press(SELECT);
        waitForScreen(screen);
    }

    /**
     * Draws the race as the canvas does, into an image of the 128x128 screen, on the host's event
     * thread so that it does not overlap the host's own paint.
     */
    static int[] frame() throws Exception {
        int[] rgb = new int[128 * 128];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(NetbabyGrandPrix.instance).callSerially(() -> {
            Image image = Image.createImage(128, 128);
            Main.drawGame(image.getGraphics());
            image.getRGB(rgb, 0, 128, 0, 0, 128, 128);
            done.countDown();
        });
        done.await(5, TimeUnit.SECONDS);
        for (int i = 0; i < rgb.length; i++) {
            rgb[i] &= 0xFFFFFF;
        }
        return rgb;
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
