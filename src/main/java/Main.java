/*
 * Runs a racing game on a 128x128 full-screen canvas. A main thread calls tick() no more often
 * than every 25 ms; tick() steps a state machine (splash -2, -1 and 3, menus 0, race 1) and then
 * repaints. Menu screens are static methods that dispatchScreen picks from currentScreen, and
 * phase tells each one whether to build, update, paint, leave or handle a key. One run() body
 * serves the main loop, an asset loader and three HTTP workers, which it tells apart by thread
 * identity. Workers report only through netStatus, which the waiting screen polls, and scores,
 * options, thumbnails and challenge replays live in RMS records.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Nearly all state is static and is shared by the menu screens, the race code, the worker threads
 * and Racer. instance exists so that static code can repaint, change state and hand the canvas to
 * new Threads as their Runnable.
 */
public class Main
extends FullCanvas
implements Runnable {
    /**
     * Set only when the microedition.platform property is exactly "j2me"; tick() then skips the
     * Nokia DeviceControl backlight call.
     */
    public static boolean isJ2me = false;
    /**
     * Subtracted from a car's pixel position in carScreenX, so the camera keeps the player this
     * far from the left edge of the view; the constructor sets 64, half of the 128-pixel width.
     */
    public static int mapOffsetX;
    /**
     * Vertical counterpart of mapOffsetX, set to 49 by the constructor; the playfield below the
     * 30-pixel HUD is 98 pixels tall, so 49 is its middle.
     */
    public static int mapOffsetY;
    /**
     * Tiles per row and rows per frame, 9 and 8 from the constructor. 9 x 16 = 144 and 8 x 16 =
     * 128 pixels cover the 128 x 98 playfield even when the camera sits up to 15 pixels into a
     * tile, and initStage and revealStep size their arrays from these values.
     */
    public static int tileCols;
    public static int tileRows;
    /**
     * How many gameTick() calls tick() makes per frame in state 1; menuSteps does the same for
     * updateMenu() in state 0. Zero means the loop only repaints.
     */
    public static int logicSteps;
    public static int menuSteps;
    /**
     * Prefix joined directly to a page name such as "highscore.php" in httpPost, so it must end
     * with whatever separator the server path needs.
     */
    public static String serverUrl;
    /**
     * When true, loadAssets pre-renders every tile into tileCache and drops trackSheet, and
     * drawGame blits the cached tiles. When false, drawGame cuts each tile from trackSheet with a
     * DirectGraphics transform every frame. The value must not change between loadAssets and the
     * end of the race, because only the path chosen at load time has its image.
     */
    public static boolean useCachedTiles;
    public static NetbabyGrandPrix midlet;
    /**
     * Bit i is set while logical key i is held: 0 left, 1 right, 2 down or select, and 3 to 5 the
     * keys '1' to '3' by default. setKeyState maintains it and gameTick samples it into the
     * replay.
     */
    public static int keyMask = 0;
    /**
     * States: -2 first tick, -1 one-time set-up, 3 splash hold, 0 menus, 1 race. tick() and
     * paint() both branch on it, and startGame and finishReveal switch it between 1 and 0.
     */
    public int state = -2;
    public static int lightTick = 0;
    public static int gameSpeed = 240;
    public static Thread mainThread;
    public boolean running = true;
    /**
     * Counts paints while the splash is up. paint() uses it to time the loading image, the logo
     * and its blink, and tick() waits for more than 130 before leaving the splash.
     */
    public static int frameCount;
    /**
     * Ticks spent in splash state 3; this must exceed 20, together with frameCount above 130,
     * before the menu appears.
     */
    public static int pauseCounter = 0;
    /**
     * Tone data handed to the Nokia Sound constructor with format 1. loadAssets creates the first
     * Sound from tuneStart, and playSound replaces that object for the other tunes.
     */
    public static final byte[] tuneStart = {2, 74, 58, -128, 64, 1, 18, 4, 89, -122, 24, 105, -121, 24, 0};
    public static final byte[] tuneCrash = {2, 74, 58, -128, 64, 0, -45, 73, 105, 24, 17, -127, 24, 0, 0};
    public static final byte[] tuneGo = {2, 74, 58, -128, 64, 0, -45, 73, 105, 24, 17, -127, 24, 0, 0};
    public static final byte[] tuneBoost = {2, 74, 58, -128, 64, 2, 19, 74, 105, -56, 28, -127, -56, 27, -127, -72, 27, -127,
            -72, 26, -127, -88, 24, -127, -120, 22, -127, 104, 0, 0};
    public static final byte[] tuneJump = {2, 74, 58, -128, 64, 2, 51, -85, 105, 24, 17, -127, 56, 19, -127, 88, 21, -127,
            104, 22, -127, -120, 24, -127, -88, 26, -127, -56, 28, -128, 0};
    public static final byte[] tuneFanfare = {2, 74, 58, -128, 64, 2, -45, 106, 35, 2, 48, 39, 2, -80, 39, 2, -48, 49, 2, 112,
            43, 2, 48, 39, 2, -48, 39, 2, -80, 39, 2, -48, 53, 3, 80, 53, 3, 80, 0};
    public static Sound sound;
    /**
     * Used by randomInt. Seeding from the clock makes every run differ, unlike the replay car,
     * whose own Random startGame re-seeds with a recorded value.
     */
    public static Random random = new Random(System.currentTimeMillis());
    /**
     * State of the run-length reader started by initBitReader: source bytes, bits used for the
     * value, reads left for the current value, next byte index, source length, current value, and
     * the two masks that split a byte into count and value.
     */
    public static byte[] bitSource;
    public static int bitWidth;
    public static int bitsLeft;
    public static int bitPos;
    public static int bitLength;
    public static byte bitValue;
    public static byte bitMask;
    public static byte bitMaskInv;
    /**
     * State of the run-length writer started by initBitWriter: output buffer, value width, last
     * value, run so far, largest count a byte can hold, capacity, bytes written and the value
     * mask.
     */
    public static byte[] outBuf;
    public static int outBits;
    public static byte outPrev;
    public static int outRun;
    public static int outRunMax;
    public static int outCap;
    public static int outPos;
    public static byte outMask;
    /**
     * Six key bindings loaded by the constructor from the records keyconfig0 to keyconfig5. 9999
     * means there is no record, and handleKey then accepts the built-in default keys for that
     * slot.
     */
    public static int[] keyCodes;
    /**
     * When false, loadAssets creates no Sound object, and the short-circuit in playSound keeps the
     * possibly null sound field from being touched.
     */
    public static boolean soundOn;
    public static final short[] rotTable = {255, 0, 250, -49, 235, -97, 212, -141, 180, -180, 141, -212, 97, -235, 49, -250,
            0, -255, -49, -250, -97, -235, -141, -212, -180, -180, -212, -141, -235, -97, -250, -49, -255, 0, -250, 49,
            -235, 97, -212, 141, -180, 180, -141, 212, -97, 235, -49, 250, 0, 255, 49, 250, 97, 235, 141, 212, 180, 180,
            212, 141, 235, 97, 250, 49};
    public static Main instance;
    /**
     * Layout kind of the current panel, not the screen number: 1 list with cursor, 2 plain text, 3
     * image with side arrows, 6 and 7 on-screen keyboard, 8 image table. layoutMenu, drawPanel
     * and handleMenuKey all branch on it.
     */
    public static int layoutKind;
    /**
     * Layout kind of the panel that is sliding out, kept by setLayoutKind so that drawPrevPanel
     * can redraw that panel in its own style.
     */
    public static int prevLayoutKind;
    /**
     * Tells the dispatched screen why it is being called: 0 build (setScreen), 1 per-tick update
     * (updateMenu), 2 paint (paintScreen), 3 leaving (leaveScreen), 4 key press (handleMenuKey).
     */
    public static int phase;
    /**
     * Key code handed to screens in phase 4. A screen that sets it to 0 stops handleMenuKey's own
     * soft-key and cursor handling for that press.
     */
    public static int keyCode;
    /**
     * Screen number used by dispatchScreen. prevScreen holds the screen before the last setScreen,
     * and screens read it to tell how they were reached.
     */
    public static int currentScreen;
    public static int prevScreen;
    /**
     * Screen opened by the left soft or select key (leftTarget) and by the right soft key
     * (rightTarget); -1 makes handleMenuKey ignore that key.
     */
    public static int leftTarget;
    public static int rightTarget;
    /**
     * Soft key captions drawn by drawSoftKeys. They are stored in lowercase because the bitmap
     * font has no capitals, and null hides the key.
     */
    public static String leftLabel;
    public static String rightLabel;
    /**
     * False until resetMenu has loaded the menu images. setScreen calls resetMenu whenever it is
     * false, so releaseMenuAssets forces a reload on the next menu.
     */
    public static boolean menuInitialized;
    /**
     * Selected row of the current list. prevCursor keeps the row of the outgoing panel so that
     * drawPrevPanel can leave its cursor in place while it slides away.
     */
    public static int cursor;
    public static int prevCursor;
    /**
     * Parallel arrays for the current list: row captions, the screen the left soft key opens for
     * each row (selectedValue), and a screen-specific choice for each row (selectedTarget). The
     * last two may be null on screens without a choice.
     */
    public static String[] menuItems;
    public static int[] menuValues;
    public static int[] menuTargets;
    /**
     * Large banner drawn above the main menu when showHeader is set, loaded with the other menu
     * images.
     */
    public static Image headerImage;
    public static boolean showHeader;
    /**
     * Bitmap font strip. drawText cuts glyph i out of it at charOffsets[i], with width
     * charWidths[i] and height 9.
     */
    public static Image fontImage;
    /**
     * Strip of 8-pixel-wide frame pieces cut out by clipping: 0 top-left corner, 8 top edge, 16
     * top-right, 24 left side, 32 right side, 40 bottom-left, 48 bottom edge, 56 bottom-right.
     */
    public static Image panelEdge;
    /**
     * 4x4 pieces of the soft-key box border, which drawSoftKeys cuts out by clip and offset.
     */
    public static Image barImage;
    /**
     * Pattern that drawBackground tiles in 48-pixel steps and scrolls diagonally.
     */
    public static Image bgTile;
    /**
     * Graphics of the menu paint in progress, set by paintScreen so the drawing helpers need no
     * parameter; it is valid only during that paint.
     */
    public static Graphics gfx;
    public static Image cursorImage;
    public static Image arrowImage;
    /**
     * Whether the current image panel shows its left and right arrows. The Now pair is a copy
     * taken by layoutMenu for the panel that slides out.
     */
    public static boolean showLeftArrow;
    public static boolean showRightArrow;
    public static boolean showLeftArrowNow;
    public static boolean showRightArrowNow;
    /**
     * Cleared while setScreen builds a screen and set afterwards, so updateMenu and paintScreen
     * never dispatch into a half-built screen.
     */
    public static boolean resourcesLoaded;
    /**
     * Paint counter and on/off state for the blinking list cursor in drawPanel.
     */
    public static int blinkCount;
    public static boolean cursorBlinkOn;
    /**
     * Slide animation. slideSpeed starts at 1024 and halves on each paint to give the incoming
     * panel's offset, and slideDist starts at 1 and doubles to push the outgoing panel away.
     * slideForward picks the direction, and slideFinished turns true once slideSpeed reaches 0.
     */
    public static int slideSpeed;
    public static int slideDist;
    public static boolean slideForward;
    public static boolean slideFinished;
    /**
     * Body, title strip and bottom strip of the current panel, built by layoutMenu. The prev set
     * holds the panel being replaced, which drawPrevPanel draws during the slide.
     */
    public static Image panelImage;
    public static Image panelTop;
    public static Image panelBottom;
    public static Image prevPanelImage;
    public static Image prevPanelTop;
    public static Image prevPanelBottom;
    /**
     * Space reserved above the panel when layoutMenu centres it vertically; the main menu passes
     * the banner height here.
     */
    public static int titleHeight;
    /**
     * Horizontal offset of the main menu banner. computeSlide moves it so the banner slides with
     * the main menu panel.
     */
    public static int bannerShiftX;
    public static Runtime runtime;
    public static final char[] charSet;
    public static final int[] charWidths;
    public static int[] charOffsets;
    /**
     * Integers packed as (screen << 8) + cursor, so a screen that is reopened later restores its
     * row. handleMenuKey stores one entry per screen and setScreen looks it up.
     */
    public static Vector savedEntries;
    public static boolean soundWasOn;
    /**
     * Text typed on the keyboard screen. cursorCol and cursorRow address the key grid: rows 0 to 3
     * hold six letters each, row 4 holds 'y' and 'z', and row 5 holds 'done' at column 0 and
     * 'erase' at column 3.
     */
    public static String inputText;
    public static int cursorCol;
    public static int cursorRow;
    /**
     * Keyboard rows. screenNameEntry both draws them and reads the typed letter from them, and the
     * short last row is why row 4 allows only two columns.
     */
    public static final String[] keyboardRows;
    /**
     * keyPressed drops every key while this is false. screenStartGame clears it while the race
     * loads, and startGame and resetMenu set it again.
     */
    public static boolean gameActive;
    /**
     * Filled during the splash paint with the result of loadTrackNames().
     */
    public static String[] trackNames;
    /**
     * Result of the last network job: 8 waiting for the slide to finish, 2 request sent, 0
     * success, 4 no or bad response, 7 request could not be built, 10 challenge code not found,
     * and 9 shown as a timeout. Worker threads write it and the waiting screen's phase 1 reads it.
     */
    public static int netStatus;
    /**
     * Time the network error screen appeared; that screen returns to the previous menu 4 seconds
     * later.
     */
    public static long lastErrorTime;
    public static String title;
    /**
     * Image that layoutMenu puts inside the next panel: portrait, thumbnail, keyboard or score
     * table. layoutMenu clears it after use, so each screen must set it again.
     */
    public static Image panelContent;
    /**
     * Position of the incoming panel (panelOffX, panelOffY) and of the outgoing one (panelX,
     * panelY), plus the size of the last panel built.
     */
    public static int panelOffX;
    public static int panelOffY;
    public static int panelX;
    public static int panelY;
    public static int panelW;
    public static int panelH;
    /**
     * High-score names and times: 5 entries for one track after loadScores, or 30 entries (6
     * blocks of 5, one block per track) after the global download.
     */
    public static String[] nameList;
    public static int[] scoreList;
    /**
     * Challenge record fields. As screenNameEntry fills them, challengeSlot holds the start slot
     * the recorded car used and challengeTrack holds the track index. challengeType 1 marks a race
     * recorded on this device and 0 a downloaded one.
     */
    public static int challengeSeed;
    public static String challengeCode;
    public static String challengeName;
    public static String challengeHost;
    public static byte[] challengeData;
    public static int challengeSlot;
    public static int challengeChar;
    public static int challengeTrack;
    public static int challengeTime;
    public static int challengeType;
    /**
     * Set after a recorded challenge race, so screenChallenge offers retry, race against and
     * upload instead of the normal list.
     */
    public static boolean raceFinished;
    /**
     * Name typed on the keyboard. It is saved in the options record and used for scores and
     * challenges.
     */
    public static String playerName;
    /**
     * Set by the MIDlet at start-up and read nowhere else: the status text, whether the options
     * record had to be created, the vibration setting, the platform name and the unlocked count.
     */
    public static String statusMessage;
    public static boolean firstRun;
    public static int vibraOption;
    public static String deviceType;
    public static int unlocked;
    /**
     * Worker threads. run() tells them apart by identity, so each field must hold the Thread it
     * starts, and each field is cleared when its screen is left.
     */
    public static Thread highscoreThread;
    public static Thread downloadThread;
    public static Thread uploadThread;
    public static Thread loaderThread;
    public static Thread idleThread;
    /**
     * Forces drawGame to redraw the time digits on the next paint; gameTick sets it whenever
     * raceTime advances.
     */
    public static boolean hudRefresh;
    /**
     * Top-left corner of the view in map pixels, eased toward carScreenX and carScreenY on each
     * tick.
     */
    public static int camX;
    public static int camY;
    /**
     * Racers in the race. Index 0 is the player and index 1 the computer or replay car.
     */
    public static Racer[] cars;
    /**
     * Indices into cars, sorted by vertical position so that lower cars are drawn last and overlap
     * the ones above.
     */
    public static byte[] drawOrder;
    /**
     * 64x64 tile numbers in row-major order, where index = column + row * 64. buildThumbnails
     * allocates it and also uses it as scratch space before loadTrack fills it with the real map.
     */
    public static byte[] trackMap;
    public static Image[] carImages;
    /**
     * One 16-bit entry per tile. The low 8 bits give the 16-pixel column in trackSheet, 0x100
     * means horizontal flip, 0x200 vertical flip, and 0x2000 a 270-degree rotation with the column
     * offset moved to y.
     */
    public static short[] tileTable;
    public static Image shadowImage;
    public static Image hudBorder;
    public static Image hudText;
    public static Image hudDigits;
    public static Image badgeBg;
    public static Image badgeFront;
    public static Image badgeText;
    public static Image badgeRing;
    public static Image finishBanner;
    public static Image objectImage;
    public static Image trackSheet;
    public static Image[] characterImages;
    /**
     * 256 pre-rendered 16x16 tiles, indexed by tile number, used when useCachedTiles is set.
     */
    public static Image[] tileCache;
    /**
     * 38x38 track outline built by loadTrack. It is drawn in the HUD and also reused to erase the
     * minimap markers.
     */
    public static Image minimap;
    public static Image placesImage;
    public static Image logoBig;
    public static Image logoNb;
    public static Image logoEye;
    public static Image logoUrl;
    public static Image loadingImage;
    /**
     * Segment count read from the map. trackPoints holds (trackSegments + 1) triples of x, y and
     * distance from the first point; the last triple repeats the first point with trackLength, the
     * full lap length.
     */
    public static int trackSegments;
    public static int trackLength;
    public static short[] trackPoints;
    /**
     * Start slot of the player, used as an index pair into startPoints.
     */
    public static int playerSlot;
    /**
     * Pixel coordinates of up to four start tiles (126, 127, 142 and 143) as x, y pairs. startGame
     * negates an x value to mark its slot as taken.
     */
    public static int[] startPoints;
    /**
     * Style byte from the map header, passed to every Racer.spawn.
     */
    public static int trackStyle;
    public static int frameTick;
    /**
     * Race time in ticks; formatTime and fillTimeDigits count each tick as 3 hundredths of a
     * second.
     */
    public static int raceTime;
    /**
     * -1 during a race. finishReveal sets it from insertScore, and drawGame shows the track-record
     * text when it is 0.
     */
    public static int placeRank;
    /**
     * Seed of the player's car, saved as challengeSeed so a replay car can repeat the same random
     * sequence.
     */
    public static int playerSeed;
    /**
     * Tile reveal state. revealing is true while either stage runs; stageMode is 1 for the opening
     * reveal and 2 for the closing wipe; revealIndex is the progress; revealSrc holds the hidden
     * tiles and revealOrder the shuffled order they come back in.
     */
    public static boolean revealing;
    public static int stageMode;
    public static int revealIndex;
    public static byte[] revealSrc;
    public static byte[] revealOrder;
    /**
     * 0 single race with one computer car and pushable map objects, 1 recording a new challenge
     * alone, 4 racing against a saved or downloaded challenge.
     */
    public static int gameMode;
    /**
     * Character (0 to 1) and track (0 to 3) chosen in the menus, both also saved in the options
     * record.
     */
    public static int characterIndex;
    public static int trackIndex;
    public static int startTime;
    /**
     * raceStarted turns on when the countdown banner reaches its last step (set from
     * drawIntroBanner). raceDone turns on when the player's car has finished, paused is toggled by
     * '*', and quitRequested is set by '#'.
     */
    public static boolean raceStarted;
    public static boolean raceDone;
    public static boolean paused;
    public static boolean quitRequested;
    public static int finishCountdown;
    /**
     * Set by finishRace. It stops car updates and switches drawGame to the result text.
     */
    public static boolean gameOver;
    /**
     * Laps per race, shown in the HUD and used to cap the lap digit.
     */
    public static int totalLaps;
    /**
     * Race time at the start of the current lap and the fastest lap so far, both kept by
     * updateBestLap.
     */
    public static int lapStartTime;
    public static int bestLapTime;
    public static boolean carsCollide;
    /**
     * False until drawGame has painted the static HUD once. Each race resets it so the HUD is
     * repainted in full.
     */
    public static boolean hudDrawn;
    /**
     * HUD digits last drawn and about to be drawn: 0 to 5 are the time digits, 6 the place and 7
     * the lap. drawGame redraws only the entries that differ, and -1 in hudPrev forces a redraw.
     */
    public static byte[] hudPrev;
    public static byte[] hudNext;
    /**
     * Number of cars ahead of the player as shown, where 0 means leading. It changes only after
     * the raw count has differed for more than 5 frames in a row; placeStableCount counts those
     * frames.
     */
    public static byte place;
    public static int placeStableCount;
    /**
     * Top-left corners of the 4x4 minimap markers drawn on the last frame, so the next frame can
     * paint the minimap back over them. -10 keeps the first erase off the map.
     */
    public static int[] markerX;
    public static int[] markerY;
    /**
     * Ticks left before finishRace once the race is done. startGame sets 1024 and the finish
     * check sets 70.
     */
    public static int finishDelay;
    /**
     * Replay bytes from the run-length writer. finishRace captures them in modes 1 and 4, and they
     * are stored as challengeData.
     */
    public static byte[] replayData;
    /**
     * Fonts for the result and pause text.
     */
    public static final Font smallFont;
    public static final Font boldFont;
    public static final Font pauseFont;
    /**
     * Set at the end of loadAssets. tick and paint skip the race state until it is true, and
     * endGame clears it.
     */
    public static boolean assetsReady;
    /**
     * Countdown banner state. introPhase is 0 while waiting, 2 while counting and 5 for the final
     * hold; introHold counts steps down from 8; introTick counts ticks; introTargetX and
     * introTargetY place the banner on the first start point; introSoundPlayed limits each step's
     * sound to one play.
     */
    public static int introPhase;
    public static int introLetters;
    public static int introTick;
    public static int introTargetX;
    public static int introTargetY;
    public static int introHold;
    public static int introSoundPlayed;
    public static boolean introActive;
    public static int cameraX;
    public static int cameraY;
    public static int nextPointX;
    public static int nextPointY;
    /**
     * Consecutive track point numbers kept by setCheckpoint, both wrapping to 0 past
     * trackSegments.
     */
    public static int checkpointIndex;
    public static int nextCheckpoint;
    public static int targetSegment;
    /**
     * Pushable map objects of single races. objectPos is the position in pixels times 32,
     * objectVel the speed per axis, objectDir the direction sign per axis, and objectFrame the
     * animation frame 0 to 3. objectState is 0 at rest and 1 or 2 after the first upward push;
     * objectTicks is a tick counter that stays -1 until that push.
     */
    public static int[] objectPos;
    public static int[] objectVel;
    public static int[] objectDir;
    public static int[] objectFrame;
    public static int[] objectState;
    public static int[] objectTicks;
    /**
     * Number of map objects read from the map file.
     */
    public static int objectCount;
    /**
     * x, y anchor offsets for the 18x17 object sprite, one pair per animation frame (objectFrame).
     */
    public static final int[] objectSpriteOffsets;
    /**
     * Maps 16 directions to car sprite frames 0 to 8; a negative entry means frame |n| drawn
     * mirrored.
     */
    public static int[] directionTable;

    static {
        byte[] cornerX = {-6, 6, 6, -6};
        byte[] cornerY = {-6, -6, 6, 6};
        runtime = Runtime.getRuntime();
        // Glyph order of fontImage. charIndex maps characters not in this list, capitals included,
        // to index 0, which is why labels are lowercased first.
        charSet = new char[]{'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's',
                't', 'u', 'v', 'w', 'x', 'y', 'z', '!', '?', '1', '2', '3', '4', '5', '6', '7', '8', '9', '0', '.', ',',
                '"', ':', '#', '*', '(', ')', ' '};
        // Pixel width of each glyph in charSet order. buildCharOffsets turns the widths into
        // running offsets, so both arrays must keep the same length and order.
        charWidths = new int[]{6, 6, 6, 6, 5, 5, 6, 6, 5, 5, 6, 5, 7, 6, 6, 6, 6, 6, 6, 5, 6, 6, 7, 7, 6, 6, 6, 6, 5, 6, 6, 7,
                6, 7, 7, 7, 7, 7, 3, 4, 3, 3, 7, 9, 4, 4, 6};
        keyboardRows = new String[]{"abcdef", "ghijkl", "mnopqr", "stuvwx", "yz"};
        challengeCode = "";
        hudRefresh = false;
        camX = 0;
        camY = 0;
        trackIndex = 0;
        totalLaps = 3;
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        boldFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        pauseFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        objectSpriteOffsets = new int[]{9, 10, 11, 10, 13, 10, 15, 10};
        // Indices 0 to 8 step the frame up, and 9 to 15 run back from 7 to 1 as mirrored frames,
        // so 16 directions need only 9 drawn frames.
        directionTable = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, -7, -6, -5, -4, -3, -2, -1};
    }

    /**
     * Body for every thread this class starts. The job that runs depends on which static Thread
     * field equals the current thread, so a thread started without first being stored in its field
     * returns at once.
     */
    public final void run() {
        Thread thread = Thread.currentThread();
        if (thread == mainThread) {
            // Fixed-step loop: tick(), then yield until at least 25 ms have passed since the tick
            // began. It therefore runs at most about 40 times a second, and a slow tick simply
            // lowers the rate.
            while (this.running) {
                long start = System.currentTimeMillis();
                Thread.yield();
                this.tick();
                while (System.currentTimeMillis() - start < 25L) {
                    Thread.yield();
                }
            }
            return;
        }
        if (thread == highscoreThread) {
            // Uploads this device's best time per track and downloads the global table in the same
            // request.
            int count = 0;
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Placeholder for the entry count, patched into data[0] once the loop knows it. There
            // are at most 6 entries, so one byte holds the count.
            stream.write(0);
            for (int track = 0; track < 6; ++track) {
                Main.loadScores(track);
                // Only tables changed from the defaults are sent: both the 4000 time and the name
                // "racer" from initScores must differ.
                if (scoreList[0] != 4000 && nameList[0].compareTo("racer") != 0) {
                    ++count;
                    try {
                        // Each entry is a track byte, a 4-byte big-endian time, the name bytes and
                        // a 0 terminator.
                        stream.write(track);
                        stream.write(Main.toBytes(scoreList[0]));
                        stream.write(nameList[0].getBytes());
                        stream.write(0);
                    }
                    catch (Exception e) {
                        netStatus = 7;
                        return;
                    }
                }
            }
            byte[] data = stream.toByteArray();
            netStatus = 2;
            data[0] = (byte)count;
            byte[] response = Main.httpPost("highscore.php", data);
            // Replaces the five-entry local table with 30 default entries, so tracks missing from
            // the reply still show placeholders. screenGlobalScores reads the slice starting at
            // trackIndex * 5.
            Main.initScores(30);
            if (response != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(response);
                // Reply format: for each of 6 tracks, a count byte and that many pairs of 4-byte
                // time and 0-terminated name, stored at track * 5 + entry.
                for (int track = 0; track < 6; ++track) {
                    int entries = input.read() & 0xFF;
                    for (int entry = 0; entry < entries; ++entry) {
                        Main.scoreList[track * 5 + entry] = Main.readInt32(input);
                        Main.nameList[track * 5 + entry] = Main.readCString(input);
                    }
                }
                // 0 makes screenDownloadScores move to the global track list; 4 sends it to the
                // error screen.
                netStatus = 0;
                return;
            }
            netStatus = 4;
            return;
        }
        if (thread == downloadThread) {
            // The request is the typed code and this device's host name, each 0-terminated.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                stream.write(challengeCode.getBytes());
                stream.write(0);
                stream.write(Main.platformName().getBytes());
                stream.write(0);
            }
            catch (IOException e) {
                netStatus = 7;
                return;
            }
            byte[] request = stream.toByteArray();
            netStatus = 2;
            byte[] response = Main.httpPost("download_challenge.php", request);
            if (response != null) {
                try {
                    ByteArrayInputStream input = new ByteArrayInputStream(response);
                    // A first reply byte of 0 means no challenge exists under that code, which
                    // sets netStatus 10.
                    if (input.read() != 0) {
                        // Type 0 marks a downloaded challenge. hasChallenge reports only type 1,
                        // so the challenge menu does not offer to upload it.
                        challengeType = 0;
                        // Next come the start slot, character and track bytes, a 4-byte seed, time
                        // and data length, one skipped byte, the replay data, and the 0-terminated
                        // name and host.
                        challengeSlot = input.read();
                        challengeChar = input.read();
                        challengeTrack = input.read();
                        challengeSeed = Main.readInt32(input);
                        challengeTime = Main.readInt32(input);
                        int dataSize = Main.readInt32(input);
                        input.read();
                        // The length is checked against the bytes left before allocating, so a
                        // short or corrupt reply ends as netStatus 4 rather than a huge array.
                        if (dataSize < 0 || dataSize > input.available()) {
                            throw new IOException();
                        }
                        challengeData = new byte[dataSize];
                        input.read(challengeData);
                        challengeName = Main.readCString(input);
                        challengeHost = Main.readCString(input);
                        input.close();
                        // Stored under "challenge", from where screenDownload loads it back once
                        // netStatus is 0.
                        Main.saveChallenge("challenge");
                        netStatus = 0;
                    } else {
                        netStatus = 10;
                    }
                }
                catch (IOException e) {
                    netStatus = 4;
                }
            } else {
                netStatus = 4;
            }
            return;
        }
        if (thread == uploadThread) {
            // Re-reads the saved challenge and sends it in the saveChallenge field order without
            // the type byte. The reply is the 0-terminated code the server assigned.
            Main.loadChallenge("challenge");
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            try {
                stream.write(challengeSlot);
                stream.write(challengeChar);
                stream.write(challengeTrack);
                stream.write(Main.toBytes(challengeSeed));
                stream.write(Main.toBytes(challengeTime));
                stream.write(Main.toBytes(challengeData.length));
                stream.write(challengeData);
                stream.write(challengeName.getBytes());
                stream.write(0);
                stream.write(challengeHost.getBytes());
                stream.write(0);
            }
            catch (IOException e) {
                netStatus = 7;
                return;
            }
            byte[] response = Main.httpPost("upload_challenge.php", stream.toByteArray());
            if (response != null) {
                ByteArrayInputStream input = new ByteArrayInputStream(response);
                challengeCode = Main.readCString(input);
                // Success is netStatus 0, on which the waiting screen opens the code screen.
                netStatus = 0;
            } else {
                netStatus = 4;
            }
            return;
        }
        if (thread == idleThread) {
            return;
        }
        if (thread == loaderThread) {
            Main.loadAssets();
        }
    }

    /**
     * Builds tileCache once. Each tile is drawn from trackSheet into a 16x16 scratch image with
     * the flips and rotation given by tileTable, then copied.
     */
    public static final void loadTileCache() {
        if (tileCache != null) {
            return;
        }
        try {
            tileCache = new Image[256];
            Image image = Image.createImage(16, 16);
            Graphics graphics = image.getGraphics();
            DirectGraphics directGraphics = Main.getDirectGraphics(graphics);
            // Start tiles 126, 127, 142 and 143 all share this copy of the tile at the column
            // taken from tileTable[0].
            graphics.drawImage(trackSheet, -(tileTable[0] << 4), 0, 0);
            Image startTile = Image.createImage(image);
            for (int tile = 0; tile < 256; ++tile) {
                short info = tileTable[tile];
                if (tile == 126 || tile == 127 || tile == 142 || tile == 143) {
                    tileCache[tile] = startTile;
                    continue;
                }
                // An emulator's copy of a mutable image may keep reading its source, so each tile
                // gets a scratch image of its own.
                image = Image.createImage(16, 16);
                graphics = image.getGraphics();
                directGraphics = Main.getDirectGraphics(graphics);
                // The negative offset shifts column c to the scratch image's origin: column 3
                // draws the sheet at x = -48.
                int sheetX = -((info & 0xFF) << 4);
                int sheetY = 0;
                int transform = 0;
                // Mirroring the whole sheet moves column c to the far side, so the offset is
                // measured from the right edge: with a 256-pixel sheet, column 3 sits at
                // -(256 - 48 - 16) = -192.
                if ((info & 0x100) != 0) {
                    transform = DirectGraphics.FLIP_HORIZONTAL;
                    sheetX = -(trackSheet.getWidth() + sheetX - 16);
                }
                if ((info & 0x200) != 0) {
                    transform |= DirectGraphics.FLIP_VERTICAL;
                }
                // After rotation the sheet's columns become rows, so the offset moves from x to y.
                if ((info & 0x2000) != 0) {
                    transform |= DirectGraphics.ROTATE_270;
                    sheetY = sheetX;
                    sheetX = 0;
                }
                directGraphics.drawImage(trackSheet, sheetX, sheetY, 0, transform);
                tileCache[tile] = Image.createImage(image);
            }
            // Tile 255 becomes a solid fill in the colour drawReveal uses. initStage writes -1
            // into hidden cells, which reads back as 255, so hidden cells show this fill.
            image = Image.createImage(16, 16);
            graphics = image.getGraphics();
            graphics.setColor(15216800);
            graphics.fillRect(0, 0, 16, 16);
            tileCache[255] = Image.createImage(image);
            // The sheet is released to save memory, so from here on only the cached path can draw
            // tiles.
            trackSheet = null;
            System.gc();
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Loads the race images and the tile table. screenStartGame calls it, and so does the
     * loader thread; it must finish before assetsReady lets tick and paint enter the race.
     */
    public static final void loadAssets() {
        // The boolean picks res_menu.bin (true) or res_game.bin, and the numbers are the byte
        // offset and length of a PNG packed in that file.
        trackSheet = Main.loadResourceImage(true, 3062, 2803);
        badgeRing = Main.loadResourceImage(false, 732, 600);
        tileTable = new short[256];
        try {
            InputStream stream = Main.openResourceStream(true, 5865);
            // 256 big-endian 16-bit tile entries; an exception leaves the remaining entries 0.
            for (int i = 0; i < 256; ++i) {
                tileTable[i] = (short)Main.readUnsignedBytes(stream, 2);
            }
            stream.close();
        }
        catch (Exception e) {
        }
        if (useCachedTiles) {
            Main.loadTileCache();
        }
        carImages = new Image[2];
        carImages[0] = Main.loadResourceImage(false, 1332, 2768);
        carImages[1] = Main.loadResourceImage(false, 4100, 3034);
        // The object sprite is loaded only for single races, the only mode whose object arrays are
        // set up.
        if (gameMode == 0) {
            objectImage = Main.loadResourceImage(false, 188, 434);
        }
        shadowImage = Main.loadResourceImage(false, 622, 110);
        badgeBg = Main.loadResourceImage(false, 0, 188);
        badgeFront = Main.loadImageSafe("/bubbla2.png");
        badgeText = Main.loadImageSafe("/go321.png");
        if (soundOn) {
            // Creates the first Sound, so playSound has an object whose state it can check.
            sound = new Sound(tuneStart, Sound.FORMAT_TONE);
        }
        assetsReady = true;
    }

    /**
     * Runs before the main thread starts. It detects the plain j2me platform, sets the view
     * geometry, loads key bindings and loads the splash images.
     */
    public Main(NetbabyGrandPrix midlet) {
        Main.midlet = midlet;
        if (System.getProperty("microedition.platform").equals("j2me")) {
            isJ2me = true;
        }
        tileCols = 9;
        tileRows = 8;
        mapOffsetX = 64;
        mapOffsetY = 49;
        instance = this;
        this.state = -2;
        keyCodes = new int[6];
        for (int i = 0; i < 6; ++i) {
            Main.keyCodes[i] = Main.loadKeyBinding(i);
        }
        // The big logo comes from the packed menu file; the other splash images are separate PNG
        // resources.
        logoBig = Main.loadResourceImage(true, 6377, 4926);
        try {
            logoNb = Image.createImage("/nblogo.png");
            logoEye = Image.createImage("/nblogo_eye.png");
            logoUrl = Image.createImage("/nburl.png");
            loadingImage = Image.createImage("/loading.png");
        }
        catch (Exception e) {
        }
        frameCount = 0;
    }

    /**
     * Stops the fixed-step loop and waits for the main thread to end, so no tick runs after this
     * returns.
     */
    public final void stopThread() {
        this.running = false;
        try {
            mainThread.join();
        }
        catch (Exception e) {
            System.out.println("exxxxception: " + e.toString());
        }
        mainThread = null;
    }

    /**
     * Called when the host pauses the MIDlet: the race pauses as with '*', and the tick thread
     * keeps running so that nothing has to be started again on resume.
     */
    public final void pause() {
        paused = true;
    }

    public final void exitApp() {
        // The loop ends too: a host that keeps the VM running would otherwise tick the exit
        // screen again and destroy the MIDlet once more on every tick.
        this.running = false;
        midlet.notifyDestroyed();
    }

    /**
     * Draws by state. The splash shows the loading image for the first 4 paints, the small logo
     * from paint 6 to 79 (with the eye frame on paints 41 to 44), and then the full logo. Menus
     * are drawn through paintScreen, and the race through drawGame once assets are ready.
     */
    public final void paint(Graphics graphics) {
        if (this.state == -1 || this.state == -2 || this.state == 3) {
            ++frameCount;
            if (frameCount < 5) {
                graphics.drawImage(loadingImage, 44, 62, 0);
            }
            if (trackNames == null) {
                // The track names are read once, during the splash.
                trackNames = Main.loadTrackNames();
            }
            if (frameCount > 5 & frameCount < 80) {
                graphics.drawImage(logoNb, 24, 24, 0);
                if (frameCount > 40 & frameCount < 45) {
                    graphics.drawImage(logoEye, 74, 57, 0);
                }
                graphics.drawImage(logoUrl, 15, 109, 0);
            } else if (logoBig != null & frameCount > 5) {
                graphics.drawImage(logoBig, 0, 0, 0);
            }
        } else if (this.state == 0) {
            Main.paintScreen(graphics);
        } else if (this.state == 1 && assetsReady) {
            Main.drawGame(graphics);
        }
    }

    public final void tick() {
        runtime.freeMemory();
        if (this.state == -2) {
            // Spending one tick in -2 lets the first splash frame be painted before the slow
            // set-up below.
            this.state = -1;
        } else if (this.state == -1) {
            System.gc();
            // Converts every track map into a thumbnail record, then builds the main menu while
            // the splash is still on screen.
            Main.buildThumbnails();
            Main.setScreen(1);
            this.state = 0;
            // State 3 keeps the splash visible; the menu built above appears once the hold below
            // expires.
            this.state = 3;
            System.gc();
            pauseCounter = 0;
            blinkCount = 0;
        } else if (this.state == 3) {
            // Leaves the splash after more than 20 ticks in state 3 and more than 130 paints,
            // freeing the splash images first.
            if (++pauseCounter > 20 & frameCount > 130) {
                pauseCounter = 0;
                logoBig = null;
                loadingImage = null;
                logoNb = null;
                logoEye = null;
                logoUrl = null;
                System.gc();
                this.state = 0;
            }
        } else if (this.state == 0) {
            for (int i = 0; i < menuSteps; ++i) {
                Main.updateMenu();
            }
        } else if (this.state == 1 && assetsReady) {
            for (int i = 0; i < logicSteps; ++i) {
                Main.gameTick();
            }
        }
        if (!isJ2me) {
            // Every 50 ticks, starting with the first, sets light 0 (the display backlight) to
            // level 100 so the screen stays lit.
            if (++lightTick % 50 == 1) {
                DeviceControl.setLights(0, 100);
            }
        }
        // repaint only queues a paint. paint runs later on the UI thread and reads the same static
        // state.
        this.repaint();
    }

    public final void keyPressed(int key) {
        // While a race is loading, presses are dropped entirely, including the keyMask update.
        if (!gameActive) {
            return;
        }
        // In challenge modes, presses are ignored while the player's car has boostTimer or
        // turnCooldown running, so the recorded input cannot change then. keyReleased still clears
        // bits.
        if ((gameMode == 1 || gameMode == 4) && cars != null && (cars[0].boostTimer > 0 || cars[0].turnCooldown > 0)) {
            return;
        }
        // keyMask is updated before the menu or race sees the key.
        this.handleKey(key, true);
        if (this.state == 0) {
            Main.handleMenuKey(key);
        } else if (this.state == 1) {
            Main.handleGameKey(key);
        }
    }

    public final void keyReleased(int key) {
        this.handleKey(key, false);
    }

    /**
     * Maps a raw key code to up to six logical keys. A stored binding replaces the defaults for
     * its slot; otherwise slot 0 accepts -3, -6, '4' and '7', slot 1 accepts -4, -7, '6' and '9',
     * slot 2 accepts -2, -5, '5' and '8', and slots 3 to 5 accept '1' to '3'. On Nokia devices -1
     * to -4 are the arrow keys, -5 is select and -6/-7 are the soft keys.
     */
    public final void handleKey(int key, boolean down) {
        boolean left;
        if (keyCodes[0] == 9999) {
            left = key == -3 || key == -6 || key == KEY_NUM4 || key == KEY_NUM7;
        } else {
            left = key == keyCodes[0];
        }
        boolean right;
        if (keyCodes[1] == 9999) {
            right = key == -4 || key == -7 || key == KEY_NUM6 || key == KEY_NUM9;
        } else {
            right = key == keyCodes[1];
        }
        boolean downOrSelect;
        if (keyCodes[2] == 9999) {
            downOrSelect = key == -2 || key == -5 || key == KEY_NUM5 || key == KEY_NUM8;
        } else {
            downOrSelect = key == keyCodes[2];
        }
        boolean key1;
        if (keyCodes[3] == 9999) {
            key1 = key == KEY_NUM1;
        } else {
            key1 = key == keyCodes[3];
        }
        boolean key2;
        if (keyCodes[4] == 9999) {
            key2 = key == KEY_NUM2;
        } else {
            key2 = key == keyCodes[4];
        }
        boolean key3;
        if (keyCodes[5] == 9999) {
            key3 = key == KEY_NUM3;
        } else {
            key3 = key == keyCodes[5];
        }
        if (left) {
            this.setKeyState(0, down);
        }
        if (right) {
            this.setKeyState(1, down);
        }
        if (downOrSelect) {
            this.setKeyState(2, down);
        }
        if (key1) {
            this.setKeyState(3, down);
        }
        if (key2) {
            this.setKeyState(4, down);
        }
        if (key3) {
            this.setKeyState(5, down);
        }
    }

    /**
     * Example: slot 2 pressed sets bit 4, so a keyMask of 5 means slots 0 and 2 are held.
     */
    public final void setKeyState(int key, boolean down) {
        if (down) {
            keyMask |= 1 << key;
            return;
        }
        keyMask &= ~(1 << key);
    }

    public static final int nowSeconds() {
        return (int)(new Date().getTime() / 1000L);
    }

    /**
     * Starts the tune only when the current Sound is stopped. A playing tune is never
     * cut off; the new one is dropped instead. Gain 255 is full volume, and play(1) plays it once.
     */
    public static final void playSound(byte[] data) {
        if (soundOn && sound.getState() == Sound.SOUND_STOPPED) {
            sound = new Sound(data, Sound.FORMAT_TONE);
            sound.setGain(255);
            sound.play(1);
        }
    }

    /**
     * Reads bytes up to a 0 byte or the end of the stream (-1) and maps each byte straight to a
     * char. A read error counts as the terminator.
     */
    public static final String readString(InputStream stream) {
        String str = "";
        int value;
        do {
            try {
                value = stream.read();
            }
            catch (Exception e) {
                value = 0;
            }
            if (value > 0) {
                str = str + (char)value;
            }
        } while (value > 0);
        return str;
    }

    /**
     * Big-endian unsigned value of count bytes: bytes 0x01 and 0x2C with count 2 give 256 + 44 =
     * 300. At the end of the stream read() returns -1, which & 0xFF turns into 255, so a short
     * file yields 255 bytes rather than an error.
     */
    public static final int readUnsignedBytes(InputStream stream, int count) {
        int value = 0;
        int factor = 1 << (count - 1) * 8;
        while (count > 0) {
            try {
                value += (stream.read() & 0xFF) * factor;
                factor >>= 8;
                --count;
            }
            catch (Exception e) {
                return -1;
            }
        }
        return value;
    }

    /**
     * Reads one byte (count is not used) and maps 128..255 to -128..-1, so 200 becomes -128 + 72 =
     * -56. At the end of the stream it returns -1.
     */
    public static final int signedByte(InputStream stream, int count) {
        int value;
        try {
            value = stream.read();
        }
        catch (Exception e) {
            value = 0;
        }
        if (value > 127) {
            value = -128 + (value & 0x7F);
        }
        return value;
    }

    /**
     * Euclidean length rounded down: (3, 4) gives isqrt(25) = 5.
     */
    public static final int magnitude(int x, int y) {
        return Main.isqrt(x * x + y * y);
    }

    /**
     * Example: a limit of 75 turns 120 into 75 and -90 into -75.
     */
    public static final int clampSymmetric(int value, int limit) {
        if (value > limit) {
            return limit;
        }
        if (value < -limit) {
            return -limit;
        }
        return value;
    }

    /**
     * Treats the 32-bit value as an unsigned fraction of 2^32 and scales it by max. This gives 0
     * to max - 1 without the sign problem of %: 0x80000000 with max 10 gives 5, and max 0 gives 0.
     */
    public static final int randomInt(int max) {
        return (int)((random.nextInt() & 0xFFFFFFFFL) * max >> 32);
    }

    /**
     * Same scaling with a caller-supplied Random, so a seeded generator gives repeatable results.
     */
    public static final int randomIntFrom(Random source, int max) {
        return (int)((source.nextInt() & 0xFFFFFFFFL) * max >> 32);
    }

    // Integer square root, computed digit by digit in base 100.
    public static final int isqrt(int value) {
        // Finds the highest power of 100 not above value (100 for 1234). An input of 0 or a
        // negative one skips both loops and returns 0.
        int highPlace = 0;
        int place = 1;
        for (int rest = value; rest > 0; rest = value / place) {
            highPlace = place;
            place *= 100;
        }
        int root = 0;
        // Each pass tries the next decimal digit and keeps the largest root whose square fits the
        // leading digit pairs. For 1234, the pair 12 gives 3; then 1234 gives 35, since 35 * 35 =
        // 1225 and 36 * 36 = 1296.
        for (; highPlace > 0; highPlace /= 100) {
            int part = value / highPlace;
            int first;
            for (int digit = first = 10 * root; digit < first + 10 && digit * digit <= part; ++digit) {
                root = digit;
            }
        }
        return root;
    }

    /**
     * Writes data as record 1 of the named store, creating the store if needed. setRecord fails on
     * a new store, and the addRecord that follows then creates record 1.
     */
    public static final boolean saveRecord(String name, byte[] data, int length) {
        RecordStore store;
        try {
            store = RecordStore.openRecordStore(name, true);
        }
        catch (Exception e) {
            return false;
        }
        try {
            store.setRecord(1, data, 0, length);
        }
        catch (Exception e) {
            try {
                store.addRecord(data, 0, length);
            }
            catch (Exception e2) {
                return false;
            }
        }
        try {
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
        return true;
    }

    /**
     * Returns the store's size in bytes, or -1 when the store does not exist; callers use it
     * mainly as an existence test.
     */
    public static final int recordSize(String name) {
        RecordStore store;
        int length;
        try {
            store = RecordStore.openRecordStore(name, false);
        }
        catch (Exception e) {
            return -1;
        }
        try {
            length = store.getSize();
        }
        catch (Exception e) {
            length = -1;
        }
        try {
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
        return length;
    }

    public static final InputStream openRecordStream(String name) {
        return new ByteArrayInputStream(Main.readRecord(name));
    }

    /**
     * Returns record 1, or null when the store or the record is missing.
     */
    public static final byte[] readRecord(String name) {
        RecordStore store;
        byte[] data;
        try {
            store = RecordStore.openRecordStore(name, false);
        }
        catch (Exception e) {
            return null;
        }
        try {
            data = store.getRecord(1);
        }
        catch (Exception e) {
            return null;
        }
        try {
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
        return data;
    }

    /**
     * A missing record gives ""; the bytes are decoded with the platform's default encoding.
     */
    public static final String readRecordString(String name) {
        byte[] data = Main.readRecord(name);
        if (data == null) {
            return "";
        }
        return new String(data);
    }

    // Run-length decoder: each byte holds a value in the low bits and a repeat count above bitWidth.
    public static final void initBitReader(byte[] data, int width) {
        // Example with width 3: bitMask is 31 and bitMaskInv is 7, so byte 45 (binary 00101 101)
        // holds value 5 with a count of 5.
        bitWidth = width;
        bitSource = data;
        bitLength = data.length;
        bitValue = 0;
        bitPos = 0;
        bitMask = (byte)(255 >> width);
        bitMaskInv = (byte)~(255 >> width << width);
        Main.nextBitByte();
    }

    /**
     * Once the data runs out, every later read returns 4.
     */
    public static final void nextBitByte() {
        if (bitPos >= bitLength) {
            bitValue = 4;
            return;
        }
        byte b = bitSource[bitPos++];
        bitValue = (byte)(b & bitMaskInv);
        // The count sits in the high bits; masking after the shift removes the sign extension of
        // the signed byte.
        bitsLeft = (byte)(b >> bitWidth & bitMask);
    }

    /**
     * Pre-decrements the count and loads the next byte when it reaches 0. Writing a, a, a, b (a
     * not 0) stores (0, 1), (a, 3) and so on. Reading starts on (0, 1), whose count drops to 0 on
     * the first call, so the calls return a, a, a and then b.
     */
    public static final byte readBits() {
        if (--bitsLeft == 0) {
            Main.nextBitByte();
        }
        return bitValue;
    }

    // Run-length encoder matching initBitReader.
    public static final void initBitWriter(int capacity, int width) {
        outBits = width;
        outCap = capacity;
        outBuf = new byte[capacity];
        outPrev = 0;
        outRun = 0;
        // Largest count the high bits can hold, 31 for width 3; a run that long is written out
        // even if the value does not change.
        outRunMax = 255 >> width;
        outPos = 0;
        outMask = (byte)~(255 >> width << width);
    }

    public static final void releaseBitWriter() {
        outBuf = null;
    }

    /**
     * outRun counts samples since the last flush, including the current one. A change of value, or
     * a run reaching outRunMax, writes the previous value with that count. Only the low outBits
     * bits of a sample are kept: 3 in races, so only keyMask bits 0 to 2 are recorded.
     */
    public static final void writeBits(byte value) {
        byte masked = (byte)(value & outMask);
        ++outRun;
        if (masked != outPrev || outRun == outRunMax) {
            Main.writeByte((byte)(outPrev | outRun << outBits));
            outPrev = masked;
            outRun = 0;
        }
    }

    /**
     * Bytes beyond the capacity are dropped without notice, so a long race keeps only the first
     * capacity bytes of its recording.
     */
    public static final void writeByte(byte b) {
        if (outPos < outCap) {
            outBuf[outPos++] = b;
        }
    }

    /**
     * Copies only the bytes written so far into an array of exactly that size.
     */
    public static final byte[] getWrittenBytes() {
        byte[] data = new byte[outPos];
        for (int i = 0; i < outPos; ++i) {
            data[i] = outBuf[i];
        }
        return data;
    }

    /**
     * Nokia extension whose drawImage accepts flip and rotate manipulations.
     */
    public static final DirectGraphics getDirectGraphics(Graphics graphics) {
        return DirectUtils.getDirectGraphics(graphics);
    }

    /**
     * rank is 0-based: 0 gives "1st" and 3 gives "4th". Only 0 to 2 are special, so 10 gives
     * "11th".
     */
    public static final String ordinalSuffix(int rank) {
        switch (rank) {
            case 0: {
                return "1st";
            }
            case 1: {
                return "2nd";
            }
            case 2: {
                return "3rd";
            }
        }
        return (rank + 1) + "th";
    }

    public static final int triple(int x) {
        return x * 3;
    }

    /**
     * Example: 2000 ticks give 6000 hundredths, the digits 0, 1, 0, 0, 0, 0, and "1:00:00" with
     * ":" as the separator. The leading minutes digit is left out when it is 0.
     */
    public static final String formatTime(int time, String sep) {
        byte[] digits = new byte[]{0, 0, 0, 0, 0, 0};
        Main.fillTimeDigits(time, digits, 0);
        String s = "";
        if (digits[0] != 0) {
            s = s + digits[0];
        }
        s = s + digits[1];
        s = s + sep;
        s = s + digits[2];
        s = s + digits[3];
        s = s + sep;
        s = s + digits[4];
        s = s + digits[5];
        return s;
    }

    /**
     * Splits time * 3 hundredths into minute tens and units (digits 0 and 1), seconds 0 to 59
     * (digits 2 and 3, with the tens taken mod 6) and hundredths (digits 4 and 5), counted from
     * offset.
     */
    public static final void fillTimeDigits(int time, byte[] digits, int offset) {
        int t = Main.triple(time);
        digits[offset + 5] = (byte)(t % 10);
        int p = t / 10;
        digits[offset + 4] = (byte)(p % 10);
        p /= 10;
        digits[offset + 3] = (byte)(p % 10);
        p /= 10;
        digits[offset + 2] = (byte)(p % 6);
        p /= 6;
        digits[offset + 1] = (byte)(p % 10);
        digits[offset] = (byte)(p / 10 % 10);
    }

    /**
     * One name per id from trackIds, each read from its map file's header.
     */
    public static final String[] loadTrackNames() {
        int[] ids = Main.trackIds();
        String[] names = new String[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            names[i] = Main.readTrackName(ids[i]);
        }
        return names;
    }

    public static final int[] trackIds() {
        return new int[]{0, 1, 2, 3};
    }

    /**
     * Skips the 2-byte header value and reads the 0-terminated name; "x" is returned if reading
     * fails.
     */
    public static final String readTrackName(int trackId) {
        InputStream stream = Main.openTrackStream(trackId);
        String name = "X";
        try {
            stream.skip(2L);
            name = Main.readString(stream);
            stream.close();
        }
        catch (Exception e) {
        }
        return name.toLowerCase();
    }

    public static final InputStream openTrackStream(int trackId) {
        String path = "";
        switch (trackId) {
            case 0: {
                path = "/map0.bin";
                break;
            }
            case 1: {
                path = "/map1.bin";
                break;
            }
            case 2: {
                path = "/map2.bin";
                break;
            }
            case 3: {
                path = "/map3.bin";
                break;
            }
        }
        return new DataInputStream(NetbabyGrandPrix.instance.getClass().getResourceAsStream(path));
    }

    /**
     * Bindings are stored as decimal text. A missing store gives 9999, which handleKey treats as
     * "use the default keys".
     */
    public static final int loadKeyBinding(int index) {
        String name = "keyconfig" + index;
        int value;
        if (Main.recordSize(name) == -1) {
            value = 9999;
        } else {
            value = Integer.parseInt(Main.readRecordString(name));
        }
        return value;
    }

    /**
     * Returns null when the PNG cannot be loaded.
     */
    public static final Image loadImageSafe(String path) {
        Image image = null;
        try {
            image = Image.createImage(path);
            System.gc();
        }
        catch (Exception e) {
        }
        return image;
    }

    /**
     * Reads length bytes at offset from a packed resource file and decodes them as an image. A
     * length of 0 or any failure returns null, and gc runs afterwards to reclaim the temporary
     * buffer.
     */
    public static final Image loadResourceImage(boolean menuRes, int offset, int length) {
        Image image = null;
        if (length == 0) {
            return null;
        }
        try {
            DataInputStream stream = Main.openResourceStream(menuRes, offset);
            byte[] data = new byte[length];
            stream.read(data);
            stream.close();
            image = Image.createImage(data, 0, data.length);
        }
        catch (Exception e) {
        }
        System.gc();
        return image;
    }

    /**
     * menuRes selects res_menu.bin instead of res_game.bin, and the returned stream is positioned
     * at offset.
     */
    public static final DataInputStream openResourceStream(boolean menuRes, int offset) {
        System.gc();
        DataInputStream stream = null;
        String path = "/res_game.bin";
        if (menuRes) {
            path = "/res_menu.bin";
        }
        try {
            stream = new DataInputStream(NetbabyGrandPrix.instance.getClass().getResourceAsStream(path));
            stream.skipBytes(offset);
        }
        catch (Exception e) {
        }
        System.gc();
        return stream;
    }

    /**
     * Switches screens: marks resources not ready, reloads the menu images if they were released,
     * records the previous screen, restores the cursor saved for the new screen, and runs its
     * phase 0 build. The cursor is restored before the build so that the soft key target the
     * screen takes from selectedValue matches the saved row. This, updateMenu and handleMenuKey
     * hold the class lock: keys come on the host's thread and updateMenu on the tick thread, and a
     * tick that dispatched while screen 2 was being entered set up the race a second time.
     */
    public static final synchronized void setScreen(int screen) {
        resourcesLoaded = false;
        if (!menuInitialized) {
            Main.resetMenu();
        }
        prevScreen = currentScreen;
        currentScreen = screen;
        phase = 0;
        if (savedEntries != null) {
            for (int i = 0; i < savedEntries.size(); ++i) {
                Integer entry = (Integer)savedEntries.elementAt(i);
                if (entry == null) continue;
                // The entry (3 << 8) + 2 = 770 decodes to screen 3, cursor 2.
                int savedScreen = (entry.intValue() & 0xFF00) >> 8;
                int savedCursor = entry.intValue() & 0xFF;
                if (savedScreen != currentScreen) continue;
                cursor = savedCursor;
                break;
            }
        }
        System.gc();
        Main.dispatchScreen();
        resourcesLoaded = true;
    }

    /**
     * Phase 1 lets waiting screens poll netStatus and keeps the left soft key target in step with
     * the cursor. It stops once a screen has left the menus for the race.
     */
    public static final synchronized void updateMenu() {
        if (resourcesLoaded && instance.state == 0) {
            phase = 1;
            Main.dispatchScreen();
        }
    }

    /**
     * Draws back to front: background, soft keys, banner and both panels, then dispatches phase 2
     * to the screen.
     */
    public static final void paintScreen(Graphics graphics) {
        if (resourcesLoaded) {
            gfx = graphics;
            phase = 2;
            Main.computeSlide();
            Main.drawBackground();
            Main.drawSoftKeys();
            Main.drawTitleBanner();
            Main.drawBoxes();
            Main.dispatchScreen();
        }
    }

    /**
     * Phase 3 lets a screen drop its worker thread reference or lists before the next screen is
     * built.
     */
    public static final void leaveScreen() {
        phase = 3;
        Main.dispatchScreen();
        System.gc();
    }

    /**
     * The screen sees the key first, in phase 4, and may clear keyCode to consume it; the switch
     * below then handles soft keys and cursor movement.
     */
    public static final synchronized void handleMenuKey(int key) {
        keyCode = key;
        phase = 4;
        Main.dispatchScreen();
        switch (keyCode) {
            // Right soft key: go back to rightTarget with the slide reversed. The cursor starts at
            // 0 unless the target screen has a saved row.
            case -7: {
                if (rightTarget == -1) break;
                prevCursor = cursor;
                cursor = 0;
                Main.leaveScreen();
                slideForward = false;
                Main.setScreen(rightTarget);
                return;
            }
            // Left soft and select keys: save this screen's row, replacing any earlier entry for
            // it, then open leftTarget sliding forward.
            case -6: 
            case -5: {
                if (leftTarget == -1) break;
                prevCursor = cursor;
                Main.leaveScreen();
                if (savedEntries == null) {
                    savedEntries = new Vector();
                }
                for (int i = 0; i < savedEntries.size(); ++i) {
                    Integer entry = (Integer)savedEntries.elementAt(i);
                    int savedScreen = (entry.intValue() & 0xFF00) >> 8;
                    if (savedScreen != currentScreen) continue;
                    savedEntries.removeElement(entry);
                }
                savedEntries.addElement(new Integer((currentScreen << 8) + cursor));
                cursor = 0;
                slideForward = true;
                Main.setScreen(leftTarget);
                return;
            }
            // Down moves the cursor and stops on the last row. Layouts 8 and 2 have no cursor.
            case -2: {
                if (layoutKind == 8) break;
                if (layoutKind == 2) {
                    return;
                }
                if (++cursor < menuItems.length) break;
                cursor = menuItems.length - 1;
                break;
            }
            // Up stops at row 0.
            case -1: {
                if (layoutKind == 8) break;
                if (layoutKind == 2) {
                    return;
                }
                if (--cursor >= 0) break;
                cursor = 0;
                return;
            }
        }
    }

    /**
     * Screen numbers: 0 resets the menu, 10 exits, 11 toggles sound and reopens options, 22 does
     * nothing, and 16 is not mapped. The other numbers call the screen methods below.
     */
    public static final void dispatchScreen() {
        switch (currentScreen) {
            case 0: {
                Main.resetMenu();
                return;
            }
            case 1: {
                Main.screenMain();
                return;
            }
            case 2: {
                Main.screenStartGame();
                return;
            }
            case 3: {
                Main.screenOptions();
                return;
            }
            case 4: {
                Main.screenCharSelect();
                return;
            }
            case 5: {
                Main.screenTrackSelect();
                return;
            }
            case 6: {
                Main.screenHighscore();
                return;
            }
            case 7: {
                Main.screenLocalScores();
                return;
            }
            case 8: {
                Main.screenGlobalScores();
                return;
            }
            case 9: {
                Main.screenChallenge();
                return;
            }
            case 10: {
                Main.exitGame();
                return;
            }
            case 11: {
                Main.toggleSound();
                return;
            }
            case 12: {
                Main.screenModeSelect();
                return;
            }
            case 13: {
                Main.screenNameEntry();
                return;
            }
            case 14: {
                Main.screenUpload();
                return;
            }
            case 15: {
                Main.screenDownload();
                return;
            }
            case 17: {
                Main.screenTrackList();
                return;
            }
            case 18: {
                Main.screenGlobalTrackList();
                return;
            }
            case 19: {
                Main.screenChallengeCode();
                return;
            }
            case 20: {
                Main.screenDownloadScores();
                return;
            }
            case 21: {
                Main.screenNetError();
                break;
            }
            case 22: {
                return;
            }
            case 23: {
                Main.screenSmsSent();
                return;
            }
        }
    }

    /**
     * Called once per menu paint. Going forward, the new panel's x offset runs 1024, 512 and so on
     * down to 1, reaching 0 on the 12th paint, while the old panel moves left by 2, 4, 8 and more
     * pixels. When slideSpeed is 0, the old panel is parked 1024 away and slideFinished is set,
     * which the network screens wait for. Going backward reverses the signs.
     */
    public static final void computeSlide() {
        slideDist *= 2;
        if (slideSpeed == 0) {
            slideDist = 1024;
            slideFinished = true;
        }
        if (slideForward) {
            panelX = -slideDist;
            panelOffX = slideSpeed;
            // The main menu banner follows its panel in and out.
            if (currentScreen == 1) {
                bannerShiftX = slideSpeed;
            }
            if (prevScreen == 1) {
                bannerShiftX = -slideDist;
            }
        } else {
            panelX = slideDist;
            panelOffX = -slideSpeed;
            if (currentScreen == 1) {
                bannerShiftX = -slideSpeed;
            }
        }
        slideSpeed /= 2;
    }

    /**
     * Draws the current panel at panelOffX and panelOffY. Corners and strips are cut from
     * panelEdge through clips, and the body image goes between them. Then come the layout extras:
     * the blinking list cursor, the keyboard cursor and typed text, or the side arrows.
     */
    public static final void drawPanel() {
        if (panelImage == null) {
            return;
        }
        int width = panelImage.getWidth();
        int height = panelImage.getHeight() + 8 + 16;
        // Centres the panel on the 128-pixel screen and adds the slide offset.
        int left = panelOffX + (128 - width) / 2;
        int top = panelOffY;
        int bottom = top + (height - 8 - 16) + 8;
        int rightEdge = left + (width - 16) + 8;
        gfx.setClip(0, 0, 128, 128);
        gfx.setClip(left, top, 8, 16);
        gfx.drawImage(panelEdge, left - 0, top, 20);
        gfx.setClip(rightEdge, top, 8, 16);
        gfx.drawImage(panelEdge, rightEdge - 16, top, 20);
        gfx.setClip(left + 8, top, width - 16, 16);
        gfx.drawImage(panelTop, left + 8, top, 20);
        gfx.setClip(left + 8, bottom, width - 16, 16);
        gfx.drawImage(panelBottom, left + 8, bottom, 20);
        gfx.setClip(0, 0, 128, 128);
        gfx.drawImage(panelImage, left, top + 16, 20);
        gfx.setClip(left, bottom, 8, 16);
        gfx.drawImage(panelEdge, left - 40, bottom, 20);
        gfx.setClip(rightEdge, bottom, 8, 16);
        gfx.drawImage(panelEdge, rightEdge - 56, bottom, 20);
        gfx.setClip(0, 0, 128, 128);
        if (layoutKind == 1) {
            int x = left + 8;
            int y = top + 16 + cursor * 9;
            // The cursor toggles every third paint.
            if (blinkCount % 3 == 0) {
                cursorBlinkOn = !cursorBlinkOn;
            }
            if (cursorBlinkOn) {
                gfx.drawImage(cursorImage, x, y, 20);
            }
            ++blinkCount;
        }
        if (layoutKind == 7 || layoutKind == 6) {
            // Keys are 15 pixels apart and rows 9 apart, matching where screenNameEntry drew the
            // letters.
            int x = left + 8 + 4 + cursorCol * 15;
            int y = top + 16 + 1 + cursorRow * 9;
            gfx.drawImage(cursorImage, x, y, 20);
            gfx.setClip(0, 0, 128, 128);
            int textX = left + 8 + 12;
            int textY = top + 16;
            // The typed text sits 63 pixels into the body, below the row holding 'done' and
            // 'erase'.
            if (layoutKind == 7) {
                Main.drawText(gfx, "name: " + inputText, textX, textY + 63);
            }
            if (layoutKind == 6) {
                Main.drawText(gfx, "code: " + inputText, textX, textY + 63);
            }
        }
        if (layoutKind == 3) {
            // arrowImage holds two 18x20 frames: left at x 0 and right at x 18.
            if (showLeftArrow) {
                int x = left - 9;
                int y = top + (height - 20) / 2;
                gfx.setClip(x, y, 18, 20);
                gfx.drawImage(arrowImage, x, y, 20);
            }
            if (showRightArrow) {
                int x = left + width - 9;
                int y = top + (height - 20) / 2;
                gfx.setClip(x, y, 18, 20);
                gfx.drawImage(arrowImage, x - 18, y, 20);
            }
        }
    }

    /**
     * Same drawing for the outgoing panel at panelX and panelY, using the layout kind, cursor and
     * arrow flags saved for it. It runs after drawPanel, so the old panel overlaps the new one
     * while both are on screen.
     */
    public static final void drawPrevPanel() {
        if (prevPanelImage == null) {
            return;
        }
        int width = prevPanelImage.getWidth();
        int height = prevPanelImage.getHeight() + 8 + 16;
        int left = panelX + (128 - width) / 2;
        int top = panelY;
        int bottom = top + (height - 8 - 16) + 8;
        int rightEdge = left + (width - 16) + 8;
        gfx.setClip(left, top, 8, 16);
        gfx.drawImage(panelEdge, left - 0, top, 20);
        gfx.setClip(rightEdge, top, 8, 16);
        gfx.drawImage(panelEdge, rightEdge - 16, top, 20);
        gfx.setClip(left + 8, top, width - 16, 16);
        gfx.drawImage(prevPanelTop, left + 8, top, 20);
        gfx.setClip(left + 8, bottom, width - 16, 16);
        gfx.drawImage(prevPanelBottom, left + 8, bottom, 20);
        gfx.setClip(0, 0, 128, 128);
        gfx.setClip(0, 0, 128, 128);
        gfx.drawImage(prevPanelImage, left, top + 16, 20);
        gfx.setClip(left, bottom, 8, 16);
        gfx.drawImage(panelEdge, left - 40, bottom, 20);
        gfx.setClip(rightEdge, bottom, 8, 16);
        gfx.drawImage(panelEdge, rightEdge - 56, bottom, 20);
        gfx.setClip(0, 0, 128, 128);
        if (prevLayoutKind == 1) {
            int x = left + 8;
            int y = top + 16 + prevCursor * 9;
            gfx.drawImage(cursorImage, x, y, 20);
        }
        if (prevLayoutKind == 7 || prevLayoutKind == 6) {
            int x = left + 8 + 4 + cursorCol * 15;
            int y = top + 16 + 1 + cursorRow * 9;
            gfx.drawImage(cursorImage, x, y, 20);
            gfx.setClip(0, 0, 128, 128);
            int textX = left + 8 + 12;
            int textY = top + 16;
            if (prevLayoutKind == 7) {
                Main.drawText(gfx, "name: " + inputText, textX, textY + 63);
            }
            if (prevLayoutKind == 6) {
                Main.drawText(gfx, "code: " + inputText, textX, textY + 63);
            }
        }
        if (prevLayoutKind == 3) {
            if (showLeftArrowNow) {
                int x = left - 9;
                int y = top + (height - 20) / 2;
                gfx.setClip(x, y, 18, 20);
                gfx.drawImage(arrowImage, x, y, 20);
            }
            if (showRightArrowNow) {
                int x = left + width - 9;
                int y = top + (height - 20) / 2;
                gfx.setClip(x, y, 18, 20);
                gfx.drawImage(arrowImage, x - 18, y, 20);
            }
        }
    }

    public static final void drawBoxes() {
        Main.drawPanel();
        Main.drawPrevPanel();
    }

    /**
     * The banner is centred and shifted by bannerShiftX during slides.
     */
    public static final void drawTitleBanner() {
        if (showHeader && headerImage != null) {
            gfx.setClip(0, 0, 128, 128);
            int x = bannerShiftX + (128 - headerImage.getWidth()) / 2;
            gfx.drawImage(headerImage, x, 0, 20);
        }
    }

    /**
     * Clears to black and scrolls bgTile left one pixel every 60 ms and down one pixel every 120
     * ms, wrapping every 96 pixels. Odd rows are offset by 48 so the tiles stagger, and 5 rows by
     * 11 columns starting up to 96 pixels off screen cover the 128x128 area.
     */
    public static final void drawBackground() {
        if (bgTile == null || gfx == null) {
            return;
        }
        gfx.setClip(0, 0, 128, 128);
        gfx.setColor(0);
        gfx.fillRect(0, 0, 128, 128);
        long time = System.currentTimeMillis() / 60L;
        int x = (int)(-time % 96L);
        int y = (int)(time / 2L % 96L) - 96;
        for (int row = 0; row < 5; ++row) {
            int tileX = x - (row & 1) * 48;
            for (int col = 0; col < 11; ++col) {
                gfx.drawImage(bgTile, tileX, y, 0);
                tileX += 48;
            }
            y += 48;
        }
    }

    /**
     * Each label sits on a box of text width + 6 at the bottom edge, framed by 4x4 pieces of
     * barImage cut out by clips. textWidth caps long labels at 120 pixels.
     */
    public static final void drawSoftKeys() {
        if (leftLabel != null && barImage != null) {
            gfx.setClip(0, 0, 128, 128);
            int width = Main.textWidth(leftLabel) + 6;
            gfx.setColor(10066431);
            gfx.fillRect(0, 118, width, 12);
            for (int x = width; x > 0; x -= 4) {
                int tileX = x - 4;
                gfx.setClip(tileX, 116, 4, 4);
                gfx.drawImage(barImage, tileX - 4, 116, 20);
            }
            int edge = width - 1;
            gfx.setClip(edge, 116, 4, 4);
            gfx.drawImage(barImage, edge - 12, 116, 20);
            gfx.setClip(edge, 120, 4, 4);
            gfx.drawImage(barImage, edge - 16, 120, 20);
            gfx.setClip(edge, 124, 4, 4);
            gfx.drawImage(barImage, edge - 16, 124, 20);
            Main.drawText(gfx, leftLabel, 3, 119);
        }
        if (rightLabel != null && barImage != null) {
            gfx.setClip(0, 0, 128, 128);
            int width = Main.textWidth(rightLabel) + 6;
            int x = 128 - width;
            gfx.setColor(10066431);
            gfx.fillRect(x, 116, width, 12);
            x -= 3;
            gfx.setClip(x, 116, 4, 4);
            gfx.drawImage(barImage, x - 0, 116, 20);
            gfx.setClip(x, 120, 4, 4);
            gfx.drawImage(barImage, x - 8, 120, 20);
            gfx.setClip(x, 124, 4, 4);
            gfx.drawImage(barImage, x - 8, 124, 20);
            x += 4;
            gfx.setClip(x, 116, 4, 4);
            gfx.drawImage(barImage, x - 4, 116, 20);
            int edgeX = 124;
            for (int i = 0; i < width / 4; ++i) {
                gfx.setClip(edgeX, 116, 4, 4);
                gfx.drawImage(barImage, edgeX - 4, 116, 20);
                edgeX -= 4;
            }
            Main.drawText(gfx, rightLabel, 128 - width + 3, 119);
        }
    }

    /**
     * Running sum of widths: 'a' is at 0, 'b' at 6 and 'e' at 24, because 'a' to 'd' are each 6
     * wide. This must run before drawText, which resetMenu ensures.
     */
    public static final void buildCharOffsets() {
        charOffsets = new int[charWidths.length];
        int totalWidth = 0;
        for (int i = 0; i < charWidths.length; ++i) {
            Main.charOffsets[i] = totalWidth;
            totalWidth += charWidths[i];
        }
    }

    /**
     * Linear search that keeps the last match. Characters not in charSet return 0 and draw as 'a'.
     */
    public static final int charIndex(char character) {
        int index = 0;
        for (int i = 0; i < charSet.length; ++i) {
            if (charSet[i] != character) continue;
            index = i;
        }
        return index;
    }

    /**
     * Draws glyph by glyph through a 9-pixel-high clip window over fontImage. The clip is left on
     * the last glyph, so callers reset it before drawing anything else.
     */
    public static final void drawText(Graphics graphics, String text, int x, int y) {
        for (int i = 0; i < text.length(); ++i) {
            int idx = Main.charIndex(text.charAt(i));
            int charW = charWidths[idx];
            int offset = charOffsets[idx];
            graphics.setClip(x, y, charW, 9);
            graphics.drawImage(fontImage, x - offset, y, 20);
            x += charW;
        }
    }

    /**
     * Capped at 120 so panels and soft-key boxes stay inside the 128-pixel screen.
     */
    public static final int textWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            width += charWidths[Main.charIndex(text.charAt(i))];
        }
        if (width > 120) {
            width = 120;
        }
        return width;
    }

    public static final int maxTextWidth(String[] items) {
        int maxWidth = 0;
        for (int i = 0; i < items.length; ++i) {
            int width;
            if ((width = Main.textWidth(items[i])) <= maxWidth) continue;
            maxWidth = width;
        }
        return maxWidth;
    }

    /**
     * 9 pixels per row, the height of the font.
     */
    public static final int listHeight(String[] items) {
        return items.length * 9;
    }

    /**
     * Offsets and lengths of PNGs packed in res_menu.bin.
     */
    public static final void loadMenuImages() {
        headerImage = Main.loadResourceImage(true, 968, 600);
        fontImage = Main.loadResourceImage(true, 209, 400);
        bgTile = Main.loadResourceImage(true, 1759, 318);
        cursorImage = Main.loadResourceImage(true, 2077, 108);
        panelEdge = Main.loadResourceImage(true, 1568, 191);
        barImage = Main.loadResourceImage(true, 2185, 138);
        arrowImage = Main.loadResourceImage(true, 0, 209);
        Main.loadCharacterImages();
    }

    /**
     * Starts the menu system fresh: forgets saved rows, reloads the menu images, rebuilds the
     * glyph offsets and clears both panels, so the first panel slides in with nothing leaving.
     */
    public static final void resetMenu() {
        System.gc();
        savedEntries = new Vector();
        leftTarget = -1;
        leftTarget = -1;
        leftLabel = "";
        rightLabel = "";
        cursor = 0;
        prevScreen = -1;
        Main.loadMenuImages();
        Main.buildCharOffsets();
        panelContent = null;
        panelImage = null;
        prevPanelImage = null;
        panelTop = null;
        panelBottom = null;
        prevPanelBottom = null;
        prevPanelTop = null;
        slideForward = true;
        menuInitialized = true;
        // Re-enables the key handling that screenStartGame disabled.
        gameActive = true;
        System.gc();
    }

    /**
     * Frees menu memory before a race. Setting menuInitialized to false makes the next setScreen
     * call resetMenu; all also drops gfx and the panel frame images.
     */
    public static final void releaseMenuAssets(boolean all) {
        menuInitialized = false;
        menuItems = null;
        // Dropping these references does not stop a thread already inside run().
        highscoreThread = null;
        downloadThread = null;
        uploadThread = null;
        idleThread = null;
        nameList = null;
        scoreList = null;
        title = null;
        menuValues = null;
        inputText = null;
        savedEntries = null;
        leftLabel = null;
        rightLabel = null;
        menuTargets = null;
        Main.releaseOptionalImages(all);
        if (all) {
            gfx = null;
        }
        System.gc();
    }

    public static final void releaseOptionalImages(boolean all) {
        barImage = null;
        characterImages = null;
        headerImage = null;
        fontImage = null;
        panelContent = null;
        cursorImage = null;
        if (all) {
            arrowImage = null;
            panelEdge = null;
            bgTile = null;
            panelImage = null;
            panelTop = null;
            panelBottom = null;
            prevPanelImage = null;
            prevPanelTop = null;
            prevPanelBottom = null;
        }
    }

    /**
     * Phase 0 builds the main list, whose values are the screens each row opens: 12 mode select, 3
     * options, 6 high scores. Phase 1 keeps the left soft key target on the selected row, and the
     * right soft key opens 10, which exits.
     */
    public static final void screenMain() {
        if (phase == 0) {
            String[] items = new String[]{"play", "options", "highscores"};
            int[] values = new int[]{12, 3, 6};
            soundWasOn = soundOn;
            Main.setMenuTitle("main menu");
            Main.setLayoutKind(1);
            // Reserves the banner's height above the panel.
            Main.setTitleHeight(64, headerImage.getHeight());
            Main.setMenu(items, values, null);
            Main.layoutMenu();
            showHeader = true;
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "exit", 10);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
        }
    }

    /**
     * On-screen keyboard for a player name or a challenge code. Phase 0 draws the keys into a
     * 100x80 image and picks the mode from prevScreen; phase 4 moves the cursor or types. The left
     * soft key target is -1, so select is handled entirely here.
     */
    public static final void screenNameEntry() {
        if (phase == 0) {
            cursorCol = 0;
            cursorRow = 0;
            Image image = Image.createImage(100, 80);
            Graphics graphics = image.getGraphics();
            graphics.setColor(10066431);
            graphics.fillRect(0, 0, 100, 80);
            for (int row = 0; row < keyboardRows.length; ++row) {
                for (int col = 0; col < keyboardRows[row].length(); ++col) {
                    graphics.setClip(0, 0, 100, 80);
                    // Column c of a row is drawn at x = 10 + 15c, so 'done' at 10 and 'erase' at
                    // 55 are columns 0 and 3 of row 5.
                    Main.drawText(graphics, String.valueOf(keyboardRows[row].charAt(col)), 10 + col * 15, 0 + 9 * row);
                }
            }
            graphics.setClip(0, 0, 100, 80);
            Main.drawText(graphics, "done", 10, 45);
            graphics.setClip(0, 0, 100, 80);
            Main.drawText(graphics, "erase", 55, 45);
            // Arriving from the challenge menu means code entry; any other origin, such as after a
            // race, means name entry.
            if (prevScreen == 9) {
                inputText = challengeCode;
                Main.setMenuTitle("enter code");
                Main.setLayoutKind(6);
                Main.setSoftKeys(false, "select", -1);
                Main.setSoftKeys(true, "back", 9);
            } else {
                inputText = playerName;
                Main.setMenuTitle("enter name");
                Main.setLayoutKind(7);
                Main.setSoftKeys(false, "select", -1);
                Main.setSoftKeys(true, null, -1);
            }
            Main.setPanelContent(image);
            Main.setTitleHeight(64, 0);
            Main.setMenu(null, null, null);
            Main.layoutMenu();
            return;
        }
        if (phase == 4) {
            switch (keyCode) {
                case -6: 
                case -5: {
                    // A letter is typed only when the cursor is on a letter key and fewer than 8
                    // characters exist.
                    if (inputText.length() < 8 && (cursorCol <= 5 && cursorRow <= 3 || cursorCol <= 1 && cursorRow == 4)) {
                        inputText = inputText + keyboardRows[cursorRow].charAt(cursorCol);
                    }
                    // Pressing 'done' with text: mode 0 saves the name, inserts the time into this
                    // track's table and shows the local scores; code entry starts the download;
                    // otherwise the finished run is stored as a type 1 challenge in the "temp"
                    // record and the challenge menu opens.
                    if (cursorCol == 0 && cursorRow == 5 && inputText.length() > 0) {
                        Main.leaveScreen();
                        if (gameMode == 0) {
                            playerName = inputText;
                            Main.saveOptions();
                            Main.insertScore(playerName, raceTime);
                            Main.saveScores(trackIndex);
                            Main.setScreen(7);
                        } else if (prevScreen == 9) {
                            challengeCode = inputText;
                            Main.setScreen(15);
                        } else {
                            challengeType = 1;
                            playerName = inputText;
                            challengeTime = raceTime;
                            challengeChar = characterIndex;
                            challengeSlot = playerSlot;
                            challengeTrack = trackIndex;
                            challengeName = playerName;
                            challengeData = replayData;
                            challengeSeed = playerSeed;
                            raceFinished = true;
                            Main.saveChallenge("temp");
                            Main.setScreen(9);
                        }
                    }
                    // 'erase' drops the last character; on empty text, substring(0, 0) keeps it
                    // empty.
                    if (cursorCol == 3 && cursorRow == 5) {
                        int length = inputText.length() - 1;
                        if (length < 0) {
                            length = 0;
                        }
                        inputText = inputText.substring(0, length);
                    }
                    keyCode = 0;
                    break;
                }
                case -4: {
                    // On row 5 the cursor moves 3 columns at a time, between 'done' and 'erase'.
                    ++cursorCol;
                    if (cursorRow == 5) {
                        cursorCol += 2;
                    }
                    keyCode = 0;
                    break;
                }
                case -3: {
                    --cursorCol;
                    if (cursorRow == 5) {
                        cursorCol -= 2;
                    }
                    keyCode = 0;
                    break;
                }
                case -2: {
                    ++cursorRow;
                    // Entering row 5 at column 1 lands on 'erase'. Row 4 has only columns 0 and 1,
                    // so larger columns are pulled back to 1.
                    if (cursorRow == 5 && cursorCol == 1) {
                        cursorCol = 3;
                    }
                    if (cursorRow == 4 && cursorCol > 1) {
                        cursorCol = 1;
                    }
                    keyCode = 0;
                    break;
                }
                case -1: {
                    --cursorRow;
                    // Moving up from 'erase' lands on 'z'.
                    if (cursorRow == 4 && cursorCol == 3) {
                        cursorCol = 1;
                    }
                    keyCode = 0;
                }
            }
            // Wrapping: up from row 0 goes to row 5 ('done' for columns 0 and 1, 'erase'
            // otherwise), and down from row 5 goes to row 0. Columns wrap within each row's range:
            // 0 to 5, 0 to 1, or 0 and 3.
            if (cursorRow < 0) {
                cursorRow = 5;
                if (cursorCol < 2) {
                    cursorCol = 0;
                } else {
                    cursorCol = 3;
                }
            }
            if (cursorRow > 5) {
                cursorRow = 0;
            }
            if (cursorRow < 4) {
                if (cursorCol < 0) {
                    cursorCol = 5;
                }
                if (cursorCol > 5) {
                    cursorCol = 0;
                }
            }
            if (cursorRow == 4) {
                if (cursorCol < 0) {
                    cursorCol = 1;
                }
                if (cursorCol > 1) {
                    cursorCol = 0;
                }
            }
            if (cursorRow == 5) {
                if (cursorCol < 0) {
                    cursorCol = 3;
                }
                if (cursorCol > 3) {
                    cursorCol = 0;
                }
            }
        }
    }

    /**
     * Entering screen 2 starts the race directly. Keys are blocked, all menu memory is released
     * before the race images are loaded, and startGame switches the canvas to state 1.
     */
    public static final void screenStartGame() {
        gameActive = false;
        Main.clearMenuLists();
        Main.releaseMenuAssets(true);
        Main.loadAssets();
        Main.startGame();
    }

    public static final void screenModeSelect() {
        if (phase == 0) {
            raceFinished = false;
            String[] items = new String[]{"single race", "challenge"};
            int[] values = new int[]{4, 9};
            int[] targets = new int[]{0, 1};
            Main.setMenuTitle("select game mode");
            Main.setLayoutKind(1);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, values, targets);
            Main.layoutMenu();
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "back", 1);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
            return;
        }
        // On select, the row's target becomes gameMode (0 single race, 1 challenge) before
        // handleMenuKey opens the row's screen (4 character select or 9 challenge menu).
        if (phase == 4 && (keyCode == -6 || keyCode == -5)) {
            gameMode = Main.selectedTarget();
        }
    }

    /**
     * Challenge menu. The targets code the action: 0 new, 1 retry recording, 2 retry against the
     * saved challenge, 3 race against it, 4 download, 5 upload. The values are the next screens: 4
     * character select, 13 code entry, 14 upload.
     */
    public static final void screenChallenge() {
        if (phase == 0) {
            String[] items;
            int[] values;
            int[] targets;
            if (!raceFinished) {
                Main.setMenuTitle("challenges");
                // Race against appears only when a "challenge" record exists, and upload only when
                // that record is type 1, meaning it was recorded here.
                if (Main.recordExists("challenge")) {
                    if (Main.hasChallenge("challenge")) {
                        items = new String[]{"new", "race against", "upload", "download"};
                        values = new int[]{4, 4, 14, 13};
                        targets = new int[]{0, 3, 5, 4};
                    } else {
                        items = new String[]{"new", "race against", "download"};
                        values = new int[]{4, 4, 13};
                        targets = new int[]{0, 3, 4};
                    }
                } else {
                    items = new String[]{"new", "download"};
                    values = new int[]{4, 13};
                    targets = new int[]{0, 4};
                }
            } else {
                Main.setMenuTitle("race finished");
                items = new String[]{"retry", "race against", "upload"};
                values = new int[]{4, 4, 14};
                // Retry repeats what was just raced: a new recording after mode 1, or the saved
                // challenge after mode 4.
                targets = gameMode == 1 ? new int[]{1, 3, 5} : new int[]{2, 3, 5};
            }
            Main.setLayoutKind(1);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, values, targets);
            Main.layoutMenu();
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "back", 12);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
            return;
        }
        if (phase == 4) {
            // Going back while a just-recorded run waits in "temp" keeps it as the saved
            // challenge.
            if (keyCode == -7 && Main.recordExists("temp")) {
                Main.loadChallenge("temp");
                challengeType = 1;
                Main.saveChallenge("challenge");
                Main.deleteRecord("temp");
            }
            if (keyCode == -6 || keyCode == -5) {
                switch (Main.selectedTarget()) {
                    case 0: {
                        // New recording: this device's platform name becomes the host saved with
                        // the challenge.
                        gameMode = 1;
                        challengeType = 1;
                        challengeHost = Main.platformName();
                        Main.deleteRecord("temp");
                        return;
                    }
                    case 1: {
                        gameMode = 1;
                        challengeType = 1;
                        challengeHost = Main.platformName();
                        Main.deleteRecord("temp");
                        return;
                    }
                    case 2: {
                        gameMode = 4;
                        Main.deleteRecord("temp");
                        Main.loadChallenge("challenge");
                        return;
                    }
                    case 3: {
                        gameMode = 4;
                        // A pending recording replaces the saved challenge before racing against
                        // it, and the track then comes from the challenge.
                        if (Main.recordExists("temp")) {
                            Main.loadChallenge("temp");
                            challengeHost = Main.platformName();
                            Main.saveChallenge("challenge");
                            Main.deleteRecord("temp");
                        } else {
                            Main.loadChallenge("challenge");
                        }
                        trackIndex = challengeTrack;
                        return;
                    }
                    case 4: {
                        return;
                    }
                    case 5: {
                        // Upload sends the saved record, so a pending recording is promoted first;
                        // handleMenuKey then opens screen 14.
                        if (Main.recordExists("temp")) {
                            Main.loadChallenge("temp");
                            challengeHost = Main.platformName();
                            Main.saveChallenge("challenge");
                            Main.deleteRecord("temp");
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Waiting screen. Phase 0 sets netStatus to 8; phase 1 starts uploadThread once the slide has
     * finished and then watches netStatus; phase 3 forgets the thread. Errors 4, 7 and 9 lead to
     * the error screen, and cancel returns to the main menu.
     */
    public static final void screenUpload() {
        if (phase == 0) {
            uploadThread = null;
            netStatus = 8;
            Main.clearMenuLists();
            String[] items = new String[]{"uploading", "challenge,", "please wait"};
            Main.setMenuTitle("uploading");
            Main.setLayoutKind(2);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, "cancel", 1);
            return;
        }
        if (phase == 1) {
            switch (netStatus) {
                case 0: {
                    Main.leaveScreen();
                    Main.setScreen(19);
                    break;
                }
                case 4: 
                case 7: 
                case 9: {
                    Main.leaveScreen();
                    Main.setScreen(21);
                    break;
                }
                case 8: {
                    // Starting only after slideFinished, and only while uploadThread is null,
                    // gives one upload per visit, begun after the panel has stopped.
                    if (!slideFinished || uploadThread != null) break;
                    uploadThread = new Thread(instance);
                    uploadThread.start();
                }
            }
            return;
        }
        if (phase == 3) {
            uploadThread = null;
        }
    }

    /**
     * Same waiting pattern for the download. On success the challenge is loaded (a pending "temp"
     * recording is promoted first), the track is taken from it, and character select opens in mode
     * 4. Error 10, code not found, also leads to the error screen.
     */
    public static final void screenDownload() {
        if (phase == 0) {
            downloadThread = null;
            netStatus = 8;
            Main.clearMenuLists();
            String[] items = new String[]{"downloading", "challenge,", "please wait"};
            Main.setMenuTitle("downloading");
            Main.setLayoutKind(2);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, "cancel", 1);
            return;
        }
        if (phase == 1) {
            switch (netStatus) {
                case 0: {
                    gameMode = 4;
                    if (Main.recordExists("temp")) {
                        Main.loadChallenge("temp");
                        challengeHost = Main.platformName();
                        Main.saveChallenge("challenge");
                        Main.deleteRecord("temp");
                    } else {
                        Main.loadChallenge("challenge");
                    }
                    trackIndex = challengeTrack;
                    Main.leaveScreen();
                    Main.setScreen(4);
                    break;
                }
                case 4: 
                case 7: 
                case 9: 
                case 10: {
                    Main.leaveScreen();
                    Main.setScreen(21);
                    break;
                }
                case 8: {
                    if (!slideFinished || downloadThread != null) break;
                    downloadThread = new Thread(instance);
                    downloadThread.start();
                }
            }
            return;
        }
        if (phase == 3) {
            downloadThread = null;
        }
    }

    /**
     * Shows the code that the upload thread stored in challengeCode.
     */
    public static final void screenChallengeCode() {
        if (phase == 0) {
            String[] items = new String[]{"challenge uploaded", "challenge code is: ", challengeCode};
            Main.setMenuTitle("challenge code");
            Main.setLayoutKind(2);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, "back", 9);
        }
    }

    /**
     * One-item screen showing the portrait and name of characterIndex. Left and right rebuild the
     * same screen with the neighbouring character and a slide in that direction. Select goes to
     * track select, or straight to the race in mode 4, where the challenge fixes the track; back
     * returns to mode select, or to the challenge menu in challenge modes.
     */
    public static final void screenCharSelect() {
        if (phase == 0) {
            String[] items = new String[]{CharacterNames.names[characterIndex].toLowerCase()};
            Image image = characterImages[characterIndex];
            Main.setMenuTitle("select character");
            Main.setLayoutKind(3);
            Main.setPanelContent(image);
            Main.setTitleHeight(64, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            if (characterIndex <= 0) {
                showLeftArrow = false;
            } else {
                showLeftArrow = true;
            }
            if (characterIndex >= 1) {
                showRightArrow = false;
            } else {
                showRightArrow = true;
            }
            Main.setSoftKeys(false, "select", 5);
            Main.setSoftKeys(true, "back", 12);
            if (gameMode == 1) {
                Main.setSoftKeys(false, "select", 5);
                Main.setSoftKeys(true, "back", 9);
            } else if (gameMode == 4) {
                Main.setSoftKeys(false, "select", 2);
                Main.setSoftKeys(true, "back", 9);
            }
            return;
        }
        if (phase == 4) {
            switch (keyCode) {
                case -4: {
                    // At either end the index is clamped and the screen is not rebuilt.
                    if (++characterIndex > 1) {
                        characterIndex = 1;
                    } else {
                        slideForward = true;
                        Main.setScreen(currentScreen);
                    }
                    keyCode = 0;
                    break;
                }
                case -3: {
                    if (--characterIndex < 0) {
                        characterIndex = 0;
                    } else {
                        slideForward = false;
                        Main.setScreen(currentScreen);
                    }
                    keyCode = 0;
                    return;
                }
            }
        }
    }

    /**
     * Same pattern for tracks 0 to 3, showing a 68x68 thumbnail drawn from the track's thumb
     * record; select starts the race.
     */
    public static final void screenTrackSelect() {
        if (phase == 0) {
            Image image = Image.createImage(68, 68);
            String[] names = Main.loadTrackNames();
            Main.drawThumbnail(trackIndex, image, null);
            Main.setMenuTitle("select track");
            Main.setLayoutKind(3);
            Main.setPanelContent(image);
            Main.setTitleHeight(64, 0);
            Main.setMenu(new String[]{names[trackIndex]}, null, null);
            Main.layoutMenu();
            if (trackIndex <= 0) {
                showLeftArrow = false;
            } else {
                showLeftArrow = true;
            }
            if (trackIndex >= 3) {
                showRightArrow = false;
            } else {
                showRightArrow = true;
            }
            Main.setSoftKeys(false, "select", 2);
            Main.setSoftKeys(true, "back", 4);
            return;
        }
        if (phase == 4) {
            switch (keyCode) {
                case -4: {
                    if (++trackIndex > 3) {
                        trackIndex = 3;
                    } else {
                        slideForward = true;
                        Main.setScreen(currentScreen);
                    }
                    keyCode = 0;
                    break;
                }
                case -3: {
                    if (--trackIndex < 0) {
                        trackIndex = 0;
                    } else {
                        slideForward = false;
                        Main.setScreen(currentScreen);
                    }
                    keyCode = 0;
                    return;
                }
            }
        }
    }

    /**
     * Single row that toggles sound through screen 11. Phase 1 refreshes the label each tick, and
     * leaving with the right soft key saves the options record.
     */
    public static final void screenOptions() {
        if (phase == 0) {
            String soundLabel = "sound: off";
            if (soundOn) {
                soundLabel = "sound: on";
            }
            String[] items = new String[]{soundLabel};
            int[] values = new int[]{11};
            Main.setMenuTitle("options");
            Main.setLayoutKind(1);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, values, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "back", 1);
            return;
        }
        if (phase == 1) {
            if (soundOn) {
                Main.setMenuItem(0, "sound: on");
                return;
            }
            Main.setMenuItem(0, "sound: off");
            return;
        }
        if (phase == 4 && keyCode == -7) {
            Main.saveOptions();
        }
    }

    /**
     * The values open 17, the local track list, or 20, the global download.
     */
    public static final void screenHighscore() {
        if (phase == 0) {
            Main.clearMenuLists();
            String[] items = new String[]{"local", "global"};
            int[] values = new int[]{17, 20};
            Main.setMenuTitle("highscore");
            Main.setLayoutKind(1);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, values, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "back", 1);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
        }
    }

    /**
     * Message-only screen whose back key opens the challenge menu.
     */
    public static final void screenSmsSent() {
        if (phase == 0) {
            String[] items = new String[]{"sms sent"};
            Main.setMenuTitle("highscore");
            Main.setLayoutKind(2);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, "back", 9);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
        }
    }

    /**
     * Waiting screen for the high-score exchange; on success it opens the global track list (18).
     */
    public static final void screenDownloadScores() {
        if (phase == 0) {
            highscoreThread = null;
            netStatus = 8;
            Main.clearMenuLists();
            String[] items = new String[]{"downloading", "highscores,", "please wait"};
            Main.setMenuTitle("downloading");
            Main.setLayoutKind(2);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, "cancel", 1);
            return;
        }
        if (phase == 1) {
            switch (netStatus) {
                case 0: {
                    Main.leaveScreen();
                    Main.setScreen(18);
                    break;
                }
                case 4: 
                case 7: 
                case 9: {
                    Main.leaveScreen();
                    Main.setScreen(21);
                    break;
                }
                case 8: {
                    if (!slideFinished || highscoreThread != null) break;
                    highscoreThread = new Thread(instance);
                    highscoreThread.start();
                }
            }
            return;
        }
        if (phase == 3) {
            highscoreThread = null;
        }
    }

    /**
     * Lists the tracks for local scores. Every row opens screen 7, and the row's target becomes
     * trackIndex before that screen opens.
     */
    public static final void screenTrackList() {
        if (phase == 0) {
            String[] items = Main.loadTrackNames();
            int[] values = new int[items.length];
            int[] targets = new int[items.length];
            for (int i = 0; i < items.length; ++i) {
                values[i] = 7;
                targets[i] = i;
            }
            Main.setLayoutKind(1);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, values, targets);
            Main.layoutMenu();
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "back", 6);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
            return;
        }
        if (phase == 4 && (keyCode == -6 || keyCode == -5)) {
            trackIndex = Main.selectedTarget();
        }
    }

    /**
     * Draws this track's five local entries into a 108x46 image: rank, name cut to 8 characters at
     * x 14, and time at x 68, 9 pixels per row. Back returns to the track list when the screen was
     * reached from there, and to mode select otherwise (after a race).
     */
    public static final void screenLocalScores() {
        if (phase == 0) {
            Main.loadScores(trackIndex);
            Image image = Image.createImage(108, 46);
            Graphics graphics = image.getGraphics();
            graphics.setColor(10066431);
            graphics.fillRect(0, 0, 108, 46);
            for (int i = 0; i < 5; ++i) {
                Main.drawText(graphics, "" + (i + 1) + ".", 0, i * 9);
                String name = nameList[i];
                if (name.length() > 8) {
                    name = name.substring(0, 8);
                }
                Main.drawText(graphics, name, 14, i * 9);
                Main.drawText(graphics, Main.formatTime(scoreList[i], ":"), 68, i * 9);
            }
            Main.setMenuTitle("local highscore");
            Main.setLayoutKind(8);
            Main.setPanelContent(image);
            Main.setTitleHeight(0, 0);
            Main.setMenu(null, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            if (prevScreen != 17) {
                Main.setSoftKeys(true, "back", 12);
                return;
            }
            Main.setSoftKeys(true, "back", 17);
            return;
        }
        if (phase == 3) {
            Main.clearMenuLists();
        }
    }

    /**
     * Same as the local list, but the rows open screen 8, the global table.
     */
    public static final void screenGlobalTrackList() {
        if (phase == 0) {
            String[] items = Main.loadTrackNames();
            int[] values = new int[items.length];
            int[] targets = new int[items.length];
            for (int i = 0; i < items.length; ++i) {
                items[i] = items[i].toLowerCase();
                values[i] = 8;
                targets[i] = i;
            }
            Main.setMenuTitle("global highscore");
            Main.setLayoutKind(1);
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, values, targets);
            Main.layoutMenu();
            Main.setSoftKeys(false, "select", Main.selectedValue());
            Main.setSoftKeys(true, "back", 6);
            return;
        }
        if (phase == 1) {
            Main.setSoftKeyTarget(false, Main.selectedValue());
            return;
        }
        if (phase == 4 && (keyCode == -6 || keyCode == -5)) {
            trackIndex = Main.selectedTarget();
        }
    }

    /**
     * Reads the block starting at trackIndex * 5 of the 30-entry table filled by the high-score
     * thread.
     */
    public static final void screenGlobalScores() {
        if (phase == 0) {
            Image image = Image.createImage(108, 46);
            Graphics graphics = image.getGraphics();
            graphics.setColor(10066431);
            graphics.fillRect(0, 0, 108, 46);
            for (int i = 0; i < 5; ++i) {
                Main.drawText(graphics, "" + (i + 1) + ".", 0, i * 9);
                String name = nameList[trackIndex * 5 + i];
                if (name.length() > 8) {
                    name = name.substring(0, 8);
                }
                Main.drawText(graphics, name, 14, i * 9);
                Main.drawText(graphics, Main.formatTime(scoreList[trackIndex * 5 + i], ":"), 68, i * 9);
            }
            Main.setMenuTitle("global highscore");
            Main.setLayoutKind(8);
            Main.setPanelContent(image);
            Main.setTitleHeight(0, 0);
            Main.setMenu(null, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, "back", 18);
        }
    }

    /**
     * Screen 11 is only an action: flip the sound setting and rebuild options in place.
     */
    public static final void toggleSound() {
        soundOn = !soundOn;
        currentScreen = 3;
        Main.setScreen(currentScreen);
    }

    /**
     * Frees menu memory and ends the MIDlet.
     */
    public static final void exitGame() {
        Main.releaseMenuAssets(true);
        instance.exitApp();
    }

    /**
     * The message depends on the screen this one came from (20 scores, 15 download, 14 upload) and
     * on netStatus. There are no soft keys; phase 1 returns automatically after 4 seconds, to high
     * scores from 20 or to the challenge menu from 15 or 14.
     */
    public static final void screenNetError() {
        if (phase == 0) {
            String[] items = new String[]{"unknown error"};
            if (prevScreen == 20) {
                if (netStatus == 4) {
                    items = new String[]{"failed to download", "highscore from", "server"};
                }
                if (netStatus == 7) {
                    items = new String[]{"failed to upload", "local highscore", "to server"};
                }
            }
            if (prevScreen == 15) {
                if (netStatus == 4) {
                    items = new String[]{"failed to download", "challenge from", "server"};
                }
                if (netStatus == 7) {
                    items = new String[]{"failed to upload", "data to", "to server"};
                }
                if (netStatus == 10) {
                    items = new String[]{"challenge not", "found"};
                }
            }
            if (prevScreen == 14) {
                if (netStatus == 4) {
                    items = new String[]{"failed to download", "data from", "server"};
                }
                if (netStatus == 7) {
                    items = new String[]{"failed to upload", "challenge to", "to server"};
                }
            }
            // A timeout overrides any other message.
            if (netStatus == 9) {
                items = new String[]{"connection timeout"};
            }
            Main.setLayoutKind(2);
            Main.setMenuTitle("network error");
            Main.setTitleHeight(0, 0);
            Main.setMenu(items, null, null);
            Main.layoutMenu();
            Main.setSoftKeys(false, null, -1);
            Main.setSoftKeys(true, null, -1);
            lastErrorTime = System.currentTimeMillis();
            return;
        }
        if (phase == 1 && System.currentTimeMillis() - lastErrorTime > 4000L) {
            Main.leaveScreen();
            slideForward = false;
            if (prevScreen == 20) {
                Main.setScreen(6);
            }
            if (prevScreen == 15) {
                Main.setScreen(9);
            }
            if (prevScreen == 14) {
                Main.setScreen(9);
            }
        }
    }

    public static final void setPanelContent(Image image) {
        panelContent = image;
    }

    /**
     * Named apart from Displayable.setTitle, which a static method may not hide.
     */
    public static final void setMenuTitle(String string) {
        title = string;
    }

    /**
     * Keeps the previous layout kind for drawPrevPanel.
     */
    public static final void setLayoutKind(int id) {
        prevLayoutKind = layoutKind;
        layoutKind = id;
    }

    /**
     * Only the height is kept.
     */
    public static final void setTitleHeight(int titleY, int height) {
        titleHeight = height;
    }

    public static final void setMenu(String[] items, int[] values, int[] targets) {
        menuItems = items;
        menuValues = values;
        menuTargets = targets;
    }

    // Builds the panel images for the current screen and keeps the old ones for the slide animation.
    public static final void layoutMenu() {
        // The panel built last becomes the outgoing one before anything new is made.
        prevPanelImage = panelImage;
        prevPanelTop = panelTop;
        prevPanelBottom = panelBottom;
        panelX = panelOffX;
        panelY = panelOffY;
        showLeftArrowNow = showLeftArrow;
        showRightArrowNow = showRightArrow;
        int contentW = 0;
        int contentH = 0;
        // Content size by layout kind. Lists use the widest row and 9 pixels per row; image
        // layouts use the image size, and kind 3 adds 11 pixels for the caption.
        switch (layoutKind) {
            case 1: 
            case 2: {
                contentW = Main.maxTextWidth(menuItems);
                contentH = Main.listHeight(menuItems);
                break;
            }
            case 3: {
                contentW = panelContent.getWidth();
                int labelWidth = Main.textWidth(menuItems[0]);
                if (contentW < labelWidth) {
                    contentW = labelWidth;
                }
                contentH = panelContent.getHeight() + 9 + 2;
                break;
            }
            case 6: 
            case 7: {
                contentW = panelContent.getWidth();
                contentH = panelContent.getHeight();
                break;
            }
            case 8: {
                contentW = panelContent.getWidth();
                contentH = panelContent.getHeight();
                break;
            }
        }
        int titleWidth = Main.textWidth(title);
        if (contentW < titleWidth) {
            contentW = titleWidth;
        }
        // List panels leave room for the cursor on the left.
        if (layoutKind == 1) {
            contentW += cursorImage.getWidth() + 2;
        }
        // Adds 8 pixels of frame on each side, then rounds up to the next multiple of 8 so the
        // 8-pixel frame pieces tile exactly: 86 becomes 88, and an exact multiple such as 80 still
        // grows to 88.
        contentW += 16;
        int width = contentW + (8 - contentW % 8);
        panelW = width;
        panelH = contentH;
        panelImage = Image.createImage(width, contentH);
        Graphics g = panelImage.getGraphics();
        g.setColor(10066431);
        g.fillRect(0, 0, width, contentH);
        int rows = contentH / 16;
        int y = 0;
        // The frame's left and right sides are drawn in 16-pixel steps, one more step than fits,
        // so a partial last step is covered.
        for (int row = 0; row < rows + 1; ++row) {
            g.setClip(0, y, 8, 16);
            g.drawImage(panelEdge, -24, y, 20);
            int rightX = width - 8;
            g.setClip(rightX, y, 8, 16);
            g.drawImage(panelEdge, rightX - 32, y, 20);
            y += 16;
        }
        int textX = 8;
        switch (layoutKind) {
            // Kind 1 moves the text to the right of the cursor and falls through into the row
            // drawing it shares with kinds 2 and 4.
            case 1: {
                textX = 8 + (cursorImage.getWidth() + 2);
            }
            case 2: 
            case 4: {
                for (int i = 0; i < menuItems.length; ++i) {
                    Main.drawText(g, menuItems[i], textX, 0 + i * 9);
                }
                break;
            }
            case 3: {
                int imageW = panelContent.getWidth();
                int imageH = panelContent.getHeight();
                g.setClip(0, 0, width, contentH);
                g.drawImage(panelContent, (width - imageW) / 2, 0, 20);
                if (menuItems[0] == null) break;
                int labelWidth = Main.textWidth(menuItems[0]);
                g.setClip(0, 0, 128, 128);
                Main.drawText(g, menuItems[0], (width - labelWidth) / 2, imageH + 2);
                break;
            }
            case 6: 
            case 7: {
                int imageW = panelContent.getWidth();
                g.setClip(0, 0, width, contentH);
                g.drawImage(panelContent, (width - imageW) / 2, 0, 20);
                break;
            }
            case 8: {
                int imageW = panelContent.getWidth();
                g.setClip(0, 0, width, contentH);
                g.drawImage(panelContent, (width - imageW) / 2, 0, 20);
                break;
            }
        }
        int stripW = panelImage.getWidth() - 16;
        panelTop = Image.createImage(stripW, 16);
        panelBottom = Image.createImage(stripW, 16);
        Graphics topG = panelTop.getGraphics();
        topG.setColor(10066431);
        topG.fillRect(0, 0, panelTop.getWidth(), panelTop.getHeight());
        Graphics botG = panelBottom.getGraphics();
        botG.setColor(10066431);
        botG.fillRect(0, 0, panelBottom.getWidth(), panelBottom.getHeight());
        int pieces = stripW / 8;
        int edgeX = 0;
        for (int i = 0; i < pieces; ++i) {
            topG.setClip(edgeX, 0, 8, 16);
            topG.drawImage(panelEdge, edgeX - 8, 0, 20);
            botG.setClip(edgeX, 0, 8, 16);
            botG.drawImage(panelEdge, edgeX - 48, 0, 20);
            edgeX += 8;
        }
        // Title centred in the top strip.
        int titleX = (stripW - Main.textWidth(title)) / 2;
        Main.drawText(topG, title, titleX, 2);
        slideFinished = false;
        // Restarts the slide for the new panel; see computeSlide.
        slideSpeed = 1024;
        slideDist = 1;
        int top = titleHeight;
        // Centres the body plus its two 16-pixel strips in the 116 pixels above the soft keys,
        // below titleHeight. With no title space and a 27-pixel body, (116 - 27 - 32) / 2 = 28.
        panelOffY = top + (116 - top - panelImage.getHeight() - 32) / 2;
        // panelContent has been drawn into the panel, so it is released.
        panelContent = null;
        System.gc();
    }

    public static final void setMenuItem(int index, String item) {
        menuItems[index] = item;
    }

    /**
     * Clamps the cursor into the list before reading the row's value; selectedTarget does the same
     * for targets.
     */
    public static final int selectedValue() {
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > menuValues.length - 1) {
            cursor = menuValues.length - 1;
        }
        if (menuValues != null) {
            return menuValues[cursor];
        }
        return 0;
    }

    public static final int selectedTarget() {
        if (cursor < 0) {
            cursor = 0;
        }
        if (cursor > menuTargets.length - 1) {
            cursor = menuTargets.length - 1;
        }
        if (menuTargets != null) {
            return menuTargets[cursor];
        }
        return 0;
    }

    /**
     * right true sets the right key and false the left. A target of -1 disables the key, and a
     * null label hides it.
     */
    public static final void setSoftKeys(boolean right, String label, int target) {
        Main.setSoftKeyTarget(right, target);
        Main.setSoftKeyLabel(right, label);
    }

    public static final void setSoftKeyTarget(boolean right, int target) {
        if (!right) {
            leftTarget = target;
            return;
        }
        rightTarget = target;
    }

    /**
     * Labels are lowercased because the font has only lowercase letters.
     */
    public static final void setSoftKeyLabel(boolean right, String label) {
        if (!right) {
            leftLabel = null;
            if (label != null) {
                leftLabel = label.toLowerCase();
            }
            return;
        }
        rightLabel = null;
        if (label != null) {
            rightLabel = label.toLowerCase();
        }
    }

    /**
     * Opens without creating, so a missing store throws and the method reports false.
     */
    public static final boolean recordExists(String name) {
        boolean exists = true;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            store.closeRecordStore();
        }
        catch (RecordStoreException e) {
            exists = false;
        }
        return exists;
    }

    public static final void clearMenuLists() {
        nameList = null;
        scoreList = null;
    }

    /**
     * Default table: every block of five gets 4000, 4020, 4040, 4060 and 4080 (entry 7 gets 4000 +
     * 2 * 20 = 4040) and the name "racer". The high-score thread recognises these defaults.
     */
    public static final void initScores(int count) {
        nameList = new String[count];
        scoreList = new int[count];
        for (int i = 0; i < count; ++i) {
            Main.scoreList[i] = 4000 + i % 5 * 20;
            Main.nameList[i] = "racer";
        }
    }

    /**
     * Big-endian. Bytes past the end read as 0xFF, because read() returns -1.
     */
    public static final int readInt32(ByteArrayInputStream stream) {
        return ((stream.read() & 0xFF) << 24) + ((stream.read() & 0xFF) << 16) + ((stream.read() & 0xFF) << 8) + (stream.read() & 0xFF);
    }

    // Inserts the score when a name is given; returns the 1-based rank, or 100 if it is not in the top five.
    public static final int insertScore(String name, int score) {
        int position = 99;
        if (name != null) {
            // Lower times rank higher. The first slot with a larger time takes the score, the
            // later entries move down one and the fifth drops out. With 4000, 4020, 4040, 4060,
            // 4080 and a score of 4030, slot 2 takes it and 3 is returned.
            for (int i = 0; i < 5; ++i) {
                if (score >= scoreList[i]) continue;
                for (int k = 4; k > i; --k) {
                    Main.scoreList[k] = Main.scoreList[k - 1];
                    Main.nameList[k] = Main.nameList[k - 1];
                }
                Main.scoreList[i] = score;
                Main.nameList[i] = name;
                position = i;
                break;
            }
        } else {
            // Without a name, only slots 4 down to 1 are compared and the table is not changed.
            for (int i = 4; i > 0; --i) {
                if (score >= scoreList[i]) continue;
                position = i;
            }
        }
        return position + 1;
    }

    /**
     * Stops at a 0 byte or the end of the stream; each byte becomes one char.
     */
    public static final String readCString(ByteArrayInputStream stream) {
        String string = "";
        int c;
        while ((c = stream.read()) > 0) {
            string = string + (char)c;
        }
        return string;
    }

    /**
     * Big-endian: 300 gives 0, 0, 1, 44, which readInt32 reverses.
     */
    public static final byte[] toBytes(int value) {
        byte[] data = new byte[4];
        data[0] = (byte)(value >> 24 & 0xFF);
        data[1] = (byte)(value >> 16 & 0xFF);
        data[2] = (byte)(value >> 8 & 0xFF);
        data[3] = (byte)(value & 0xFF);
        return data;
    }

    /**
     * Starts from the defaults and replaces them with record 1 of "highscore<track>": five pairs
     * of 4-byte time and 0-terminated name. Opening does not create the store, so a track with no
     * saved times keeps the defaults and false is returned.
     */
    public static final boolean loadScores(int track) {
        boolean ok = true;
        Main.initScores(5);
        try {
            RecordStore store = RecordStore.openRecordStore("highscore" + track, false);
            byte[] data = store.getRecord(1);
            ByteArrayInputStream stream = new ByteArrayInputStream(data);
            for (int i = 0; i < 5; ++i) {
                Main.scoreList[i] = Main.readInt32(stream);
                Main.nameList[i] = Main.readCString(stream);
            }
            store.closeRecordStore();
            stream.close();
            System.gc();
            return ok;
        }
        catch (Exception e) {
            ok = false;
        }
        return ok;
    }

    /**
     * Deletes and recreates the store so that addRecord gives record id 1, which loadScores reads.
     * Failures are swallowed and true is returned regardless.
     */
    public static final boolean saveScores(int track) {
        try {
            Main.deleteRecord("highscore" + track);
            RecordStore store = RecordStore.openRecordStore("highscore" + track, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            for (int i = 0; i < 5; ++i) {
                stream.write(Main.toBytes(scoreList[i]), 0, 4);
                stream.write(nameList[i].getBytes());
                stream.write(0);
            }
            stream.close();
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
        }
        catch (Exception e) {
        }
        System.gc();
        return true;
    }

    public static final void setUnlocked(int count) {
        unlocked = count;
    }

    /**
     * Drops the track's high-score store, so its table starts again from the defaults.
     */
    public static final void clearRecord(int track) {
        Main.deleteRecord("highscore" + track);
    }

    /**
     * A missing store is ignored.
     */
    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (RecordStoreException e) {
        }
    }

    /**
     * POSTs a fixed 4-byte marker followed by the payload, and returns the whole body only for
     * status 200 with a known positive length. Anything else, including exceptions, gives null,
     * which the callers report as netStatus 4.
     */
    public static final byte[] httpPost(String page, byte[] postData) {
        byte[] data = null;
        try {
            HttpConnection connection = (HttpConnection)Connector.open(serverUrl + page);
            connection.setRequestMethod("POST");
            OutputStream output = connection.openOutputStream();
            output.write(Main.toBytes(-889275714));
            output.write(postData);
            output.flush();
            InputStream input = connection.openInputStream();
            int length;
            if (connection.getResponseCode() == 200 && (length = (int)connection.getLength()) > 0) {
                data = new byte[length];
                new DataInputStream(input).readFully(data);
            }
            if (output != null) {
                output.close();
            }
            if (input != null) {
                input.close();
            }
            if (connection != null) {
                connection.close();
            }
        }
        catch (Exception e) {
            data = null;
        }
        return data;
    }

    /**
     * The microedition.platform value up to the first '/': "abc/def" gives "abc".
     * startGame compares it with a challenge's host.
     */
    public static final String platformName() {
        String s = System.getProperty("microedition.platform");
        int p = s.indexOf('/');
        if (p != -1) {
            s = s.substring(0, p);
        }
        return s;
    }

    /**
     * Record layout: type, start slot, character, track, a 4-byte seed, time and data length, the
     * replay data, and the name and host, both 0-terminated. The store is deleted first so the new
     * record gets id 1.
     */
    public static final boolean saveChallenge(String name) {
        boolean ok = true;
        try {
            Main.deleteRecord(name);
            RecordStore store = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(challengeType);
            stream.write(challengeSlot);
            stream.write(challengeChar);
            stream.write(challengeTrack);
            stream.write(Main.toBytes(challengeSeed));
            stream.write(Main.toBytes(challengeTime));
            stream.write(Main.toBytes(challengeData.length));
            stream.write(challengeData);
            stream.write(challengeName.getBytes());
            stream.write(0);
            stream.write(challengeHost.getBytes());
            stream.write(0);
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            stream.close();
        }
        catch (Exception e) {
            ok = false;
        }
        System.gc();
        return ok;
    }

    /**
     * Reads the saveChallenge layout back. The length check turns a corrupt record into a false
     * result before any allocation.
     */
    public static final boolean loadChallenge(String name) {
        boolean ok = true;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            challengeType = stream.read();
            challengeSlot = stream.read();
            challengeChar = stream.read();
            challengeTrack = stream.read();
            challengeSeed = Main.readInt32(stream);
            challengeTime = Main.readInt32(stream);
            int dataSize = Main.readInt32(stream);
            if (dataSize < 0 || dataSize > stream.available()) {
                throw new IOException();
            }
            challengeData = new byte[dataSize];
            stream.read(challengeData);
            challengeName = Main.readCString(stream);
            challengeHost = Main.readCString(stream);
            stream.close();
            System.gc();
        }
        catch (Exception e) {
            ok = false;
        }
        System.gc();
        return ok;
    }

    /**
     * True only when record 1 starts with type 1, a challenge recorded on this device.
     */
    public static final boolean hasChallenge(String name) {
        boolean has = false;
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            if (stream.read() == 1) {
                has = true;
            }
            stream.close();
            System.gc();
        }
        catch (Exception e) {
            has = false;
        }
        System.gc();
        return has;
    }

    /**
     * Writes the sound flag, character, track and 0-terminated name. A null playerName throws
     * inside the try and gives false.
     */
    public static final boolean saveOptions() {
        boolean ok = true;
        try {
            Main.deleteRecord("options");
            RecordStore store = RecordStore.openRecordStore("options", true);
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            stream.write(soundOn ? 1 : 0);
            stream.write(characterIndex);
            stream.write(trackIndex);
            stream.write(playerName.getBytes());
            stream.write(0);
            store.addRecord(stream.toByteArray(), 0, stream.toByteArray().length);
            store.closeRecordStore();
            stream.close();
        }
        catch (Exception e) {
            ok = false;
        }
        System.gc();
        return ok;
    }

    /**
     * Reads the same order; a missing store leaves all four values unchanged and returns false.
     */
    public static final boolean loadOptions() {
        boolean ok = true;
        try {
            RecordStore store = RecordStore.openRecordStore("options", false);
            ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
            store.closeRecordStore();
            soundOn = stream.read() == 1;
            characterIndex = stream.read();
            trackIndex = stream.read();
            playerName = Main.readCString(stream);
            stream.close();
            System.gc();
        }
        catch (Exception e) {
            ok = false;
        }
        System.gc();
        return ok;
    }

    /**
     * Portraits of the two characters, from res_menu.bin.
     */
    public static final void loadCharacterImages() {
        characterImages = new Image[2];
        characterImages[0] = Main.loadResourceImage(true, 2323, 355);
        characterImages[1] = Main.loadResourceImage(true, 2678, 384);
    }

    public static final void startGame() {
        System.out.println("gamestart start");
        totalLaps = 3;
        frameTick = 0;
        carsCollide = false;
        raceDone = false;
        finishCountdown = 0;
        gameOver = false;
        raceStarted = false;
        hudDrawn = false;
        finishDelay = 1024;
        paused = false;
        quitRequested = false;
        playerSlot = 0;
        hudPrev = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
        hudNext = new byte[hudPrev.length];
        // Single races add one computer car and challenge races (mode 4) one replay car; a
        // recording race (mode 1) has the player alone.
        boolean singleRace = gameMode == 0;
        int rivals = 0;
        if (singleRace) {
            rivals = 1;
            carsCollide = true;
        }
        if (gameMode == 4) {
            rivals = 1;
        }
        // The replay car keeps its recorded start slot, so the player moves to slot 1 when the two
        // would share a slot.
        if (gameMode == 4 && challengeSlot == playerSlot) {
            ++playerSlot;
        }
        // Start slots taken in a previous race are stored negated.
        if (startPoints != null) {
            for (int i = 0; i < startPoints.length; ++i) {
                if (startPoints[i] >= 0) continue;
                Main.startPoints[i] = -startPoints[i];
            }
        } else {
            Main.loadTrack(trackIndex);
        }
        // Anchors the countdown banner on the first start point, so startPoints must already be
        // loaded.
        Main.initRace();
        cars = new Racer[1 + rivals];
        int slot = playerSlot << 1;
        Main.cars[0] = new Racer();
        // startPoints holds x, y pairs, so slot s reads indices 2s and 2s + 1.
        Main.cars[0].spawn(startPoints[slot], startPoints[slot + 1], trackStyle, (byte)characterIndex);
        playerSeed = cars[0].seed;
        // The negated x marks the slot as taken for the search below.
        Main.startPoints[slot] = -startPoints[slot];
        Main.initObjectArrays();
        int start = 0;
        byte character = 0;
        for (int k = 0; k < rivals; ++k) {
            // Finds the next untaken slot; start + start is the x index of slot start.
            while (startPoints[start + start] < 0) {
                ++start;
            }
            // The computer car never uses the player's character.
            if (character == (byte)characterIndex) {
                ++character;
            }
            // The replay car takes the recorded character (anything above 1 becomes 0) and the
            // recorded start slot.
            if (gameMode == 4) {
                if (challengeChar > 1) {
                    challengeChar = 0;
                }
                character = (byte)challengeChar;
                start = challengeSlot;
            }
            Main.cars[k + 1] = new Racer();
            Main.cars[k + 1].spawn(startPoints[start + start], startPoints[start + start + 1], trackStyle, character);
            ++character;
            Main.startPoints[start + start] = -startPoints[start + start];
        }
        drawOrder = new byte[cars.length];
        for (int k = 0; k < cars.length; ++k) {
            Main.drawOrder[k] = (byte)k;
        }
        // Mode 1 for the player and 2 for computer cars. The replay car gets mode 3 when the
        // challenge's host matches this platform's name, and 5 otherwise.
        cars[0].setMode(1);
        if (singleRace) {
            for (int k = 0; k < rivals; ++k) {
                cars[k + 1].setMode(2);
            }
        }
        if (gameMode == 4) {
            String host = challengeHost.toLowerCase();
            String platform = Main.platformName().toLowerCase();
            int mode = 3;
            if (host.compareTo(platform) != 0) {
                mode = 5;
            }
            // Re-seeding the replay car's own Random with the recorded seed lets it repeat the
            // recorded run.
            cars[1].seed = challengeSeed;
            cars[1].random.setSeed(challengeSeed);
            // The replay car reads the recorded keys with the width the writer used.
            Main.initBitReader(challengeData, 3);
            cars[1].setMode(mode);
        }
        try {
            if (gameMode == 1 || gameMode == 4) {
                // Records keyMask on each racing tick into 500 bytes with a 3-bit value field.
                Main.initBitWriter(500, 3);
            }
        }
        catch (Exception e) {
        }
        markerX = new int[cars.length];
        markerY = new int[cars.length];
        for (int i = 0; i < markerX.length; ++i) {
            markerX[i] = -10;
            markerY[i] = -10;
        }
        // The HUD images are separate PNG resources.
        placesImage = Main.loadImageSafe("/places.png");
        finishBanner = Main.loadImageSafe("/finish.png");
        hudDigits = Main.loadImageSafe("/digits.png");
        hudBorder = Main.loadImageSafe("/hud_border.png");
        hudText = Main.loadImageSafe("/hud_text.png");
        revealing = false;
        // One tick places the cars; then the camera is set directly on the player's target instead
        // of easing toward it.
        Main.gameTick();
        camX = Main.carScreenX(cars[0]);
        camY = Main.carScreenY(cars[0]);
        // Hides the visible tiles for the opening reveal. It must come after the camera is placed,
        // because it hides the cells around camX and camY.
        Main.initStage();
        startTime = 0;
        raceTime = 0;
        placeRank = -1;
        place = 1;
        placeStableCount = 0;
        lapStartTime = 0;
        bestLapTime = 0;
        // The tick thread enters the race only now: a tick during the set-up moved the camera
        // between initStage and the reveal, which then left hidden cells on the track.
        instance.state = 1;
        gameActive = true;
        System.gc();
    }

    /**
     * Frees race state and images after the closing wipe. gameActive false blocks keys until the
     * menu enables them again.
     */
    public static final void endGame() {
        gameActive = false;
        assetsReady = false;
        if (sound != null) {
            sound.release();
        }
        sound = null;
        tileTable = null;
        hudPrev = null;
        hudNext = null;
        markerX = null;
        markerY = null;
        trackPoints = null;
        startPoints = null;
        cars = null;
        drawOrder = null;
        Main.releaseGameImages();
        Main.releaseHudImages();
        Main.releaseObjects();
        Main.gcNow();
        System.gc();
    }

    public static final void releaseGameImages() {
        hudDigits = null;
        finishBanner = null;
        hudBorder = null;
        hudText = null;
        tileCache = null;
        logoBig = null;
        logoNb = null;
        logoEye = null;
        logoUrl = null;
        loadingImage = null;
        trackSheet = null;
        carImages = null;
        minimap = null;
        placesImage = null;
        shadowImage = null;
    }

    /**
     * Ends the race. gameOver stops car updates, and in recording modes the replay bytes written
     * so far are kept in replayData before the writer's buffer is dropped.
     */
    public static final void finishRace() {
        try {
            gameOver = true;
            System.gc();
            if (gameMode == 1 || gameMode == 4) {
                // A run is written only when the value changes, so a different value flushes the
                // last one; without it the replay would coast from the last change on.
                Main.writeBits((byte)~outPrev);
                replayData = Main.getWrittenBytes();
            }
            Main.releaseBitWriter();
            System.gc();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * One logic step: ease the camera, move the cars, run the countdown, record input and advance
     * raceTime once racing, sort the draw order, and handle the end-of-race delay. Every exception
     * is swallowed so a bad step does not stop the tick loop.
     */
    public static final void gameTick() {
        try {
            if (!paused) {
                if (!gameOver) {
                    int targetX = Main.carScreenX(cars[0]);
                    int targetY = Main.carScreenY(cars[0]);
                    // Moves a fifth of the remaining distance each tick: from 100 pixels away the
                    // steps are 20, 16, 12 and so on.
                    camX += (targetX - camX) / 5;
                    camY += (targetY - camY) / 5;
                    // Cars and the countdown stay still while tiles are being revealed.
                    if (!revealing) {
                        for (int i = 0; i < cars.length; ++i) {
                            if (cars[i] == null) continue;
                            cars[i].update();
                        }
                        Main.updateIntro();
                        // drawIncludeBanner is not involved here; raceStarted is set by
                        // drawIntroBanner during paint, when the countdown reaches its last step.
                        if (raceStarted) {
                            if (startTime == 0) {
                                startTime = Main.nowSeconds();
                            }
                            if (!raceDone && finishCountdown == 0) {
                                // outBuf exists only in recording modes, where startGame calls
                                // initBitWriter.
                                if (outBuf != null) {
                                    Main.writeBits((byte)keyMask);
                                }
                                ++raceTime;
                                hudRefresh = true;
                            }
                            Main.updateObjects();
                            for (int i = 0; i < cars.length; ++i) {
                                if (cars[i] == null) continue;
                                cars[i].decide();
                            }
                        }
                    }
                    // Sort the draw order by vertical position.
                    while (true) {
                        boolean swapped = false;
                        for (int i = 0; i < drawOrder.length - 1; ++i) {
                            if (cars[drawOrder[i]] == null || cars[drawOrder[i + 1]] == null || cars[drawOrder[i]].posY <= cars[drawOrder[i + 1]].posY) continue;
                            byte swap = drawOrder[i];
                            drawOrder[i] = drawOrder[i + 1];
                            drawOrder[i + 1] = swap;
                            swapped = true;
                        }
                        if (!swapped) {
                            // After sorting, the end-of-race check runs. When the player's car
                            // has finished, raceDone starts a 70-tick delay, and finishRace runs
                            // once finishDelay drops below 0.
                            if (!revealing && !gameOver) {
                                if (!raceDone && finishCountdown <= 0) {
                                    if (cars[0].finished) {
                                        raceDone = true;
                                        finishDelay = 70;
                                    }
                                    break;
                                }
                                --finishDelay;
                                if (finishDelay < 0 && raceDone && !gameOver) {
                                    Main.finishRace();
                                }
                            }
                            break;
                        }
                    }
                }
                if (revealing) {
                    // revealStep also runs after gameOver, so the closing wipe can progress.
                    Main.revealStep();
                }
                ++frameTick;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Race keys: '0' resets to the next checkpoint when allowed; any key after the race starts
     * the closing wipe; '*' toggles pause; '#' quits to the main menu through the same wipe.
     */
    public static final void handleGameKey(int key) {
        if (key == KEY_NUM0) {
            if (cars[0].canReset) {
                cars[0].canReset = false;
                Main.setCheckpoint(cars[0].pathSegment / 3 + 1);
                // Positions are in 1/32 pixels (carScreenX shifts them by 5), so >> 5 << 5 drops
                // the fraction and keeps the scale.
                cameraX = cars[0].posX >> 5 << 5;
                cameraY = cars[0].posY >> 5 << 5;
                nextPointX = trackPoints[nextCheckpoint * 3 + 0];
                nextPointY = trackPoints[nextCheckpoint * 3 + 1];
                Main.selectTarget(3);
            }
            key = 0;
        }
        // Once the race is over, any key, including the ones handled above, starts the closing
        // wipe.
        if (gameOver) {
            Main.startReveal();
        }
        if (key == KEY_STAR) {
            if (paused) {
                paused = false;
            } else {
                paused = true;
            }
        }
        // Quitting finishes the race first, so recording modes still keep their replay;
        // finishReveal then returns to the main menu.
        if (key == KEY_POUND) {
            paused = false;
            Main.finishRace();
            Main.startReveal();
            quitRequested = true;
        }
    }

    /**
     * Draws the race. While the closing wipe runs, drawReveal draws instead. Otherwise it draws
     * the static HUD once, then the visible tiles, objects, car shadows and cars, the countdown
     * banner, changed HUD digits, minimap markers, finish texts and the pause notice. Exceptions
     * are swallowed, so a failed frame is simply skipped.
     */
    public static final void drawGame(Graphics graphics) {
        try {
            boolean visible = instance.state == 1;
            if (revealing) {
                visible = Main.drawReveal(graphics);
            }
            if (visible) {
                if (!gameOver) {
                    // The top 30 rows are painted in full once per race; later frames touch only
                    // the digits and markers there.
                    if (!hudDrawn) {
                        for (int i = 0; i < hudPrev.length; ++i) {
                            hudPrev[i] = -1;
                        }
                        hudDrawn = true;
                        graphics.setClip(0, 0, 128, 34);
                        graphics.setColor(15747752);
                        graphics.fillRect(0, 0, 128, 30);
                        graphics.setColor(9569370);
                        graphics.fillRect(41, 0, 2, 30);
                        graphics.drawImage(hudText, 47, 2, 0);
                        graphics.setClip(2, 0, 37, 31);
                        graphics.drawImage(minimap, -2, -5, 0);
                        graphics.setClip(0, 0, 128, 128);
                        Main.drawDigit(graphics, (byte)totalLaps, 98, 13);
                    }
                    graphics.setClip(0, 30, 128, 98);
                    // Sub-tile scroll: with camX 40, column 2 is drawn from x = -8.
                    int startX = 0 - (camX & 0xF);
                    int y = 30 - (camY & 0xF);
                    // (camY << 2) & ~0x3F equals (camY / 16) * 64, the start of the tile row. camX
                    // 40 and camY 70 give 2 + 4 * 64 = 258.
                    int mapIndex = (camX >> 4) + (camY << 2 & ~0x3F);
                    DirectGraphics directGraphics = Main.getDirectGraphics(graphics);
                    if (useCachedTiles) {
                        for (int row = 0; row < tileRows; ++row) {
                            int x = startX;
                            for (int col = 0; col < tileCols; ++col) {
                                if (trackMap != null && tileCache != null) {
                                    // Cells hidden by initStage hold -1 and read as tile 255, the
                                    // solid fill.
                                    int tile = trackMap[mapIndex++] & 0xFF;
                                    graphics.drawImage(tileCache[tile], x, y, 0);
                                }
                                x += 16;
                            }
                            // Skips the map columns to the right of the view to reach the next
                            // row.
                            mapIndex += 64 - tileCols;
                            y += 16;
                        }
                    } else {
                        for (int row = 0; row < tileRows; ++row) {
                            int x = startX;
                            for (int col = 0; col < tileCols; ++col) {
                                int tile = trackMap[mapIndex++] & 0xFF;
                                int info = tileTable[tile] & 0xFFFF;
                                int sheetIndex = info & 0xFF;
                                // Start tiles use sheet column 0, as startTile does in
                                // loadTileCache.
                                if (tile == 126 || tile == 127 || tile == 142 || tile == 143) {
                                    sheetIndex = 0;
                                }
                                int sheetX = sheetIndex * 16;
                                int sheetY = 0;
                                int transform = 0;
                                // Same flip and rotate rules as loadTileCache, with positive
                                // offsets measured in the sheet.
                                if ((info & 0x100) != 0) {
                                    transform = DirectGraphics.FLIP_HORIZONTAL;
                                    sheetX = trackSheet.getWidth() - sheetIndex * 16 - 16;
                                }
                                if ((info & 0x200) != 0) {
                                    transform |= DirectGraphics.FLIP_VERTICAL;
                                }
                                if ((info & 0x2000) != 0) {
                                    transform |= DirectGraphics.ROTATE_270;
                                    sheetY = sheetX;
                                    sheetX = 0;
                                }
                                int clipY = y;
                                int clipHeight = 16;
                                // The per-tile clip keeps tiles out of the HUD above y 30 and
                                // inside the 128-pixel screen.
                                if (clipY < 30) {
                                    int cut = 30 - clipY;
                                    clipY += cut;
                                    clipHeight = 16 - cut;
                                }
                                if (clipY + clipHeight > 128) {
                                    clipHeight = 16 - (clipY + clipHeight - 128);
                                }
                                graphics.setClip(x, clipY, 16, clipHeight);
                                directGraphics.drawImage(trackSheet, x - sheetX, y - sheetY, 0, transform);
                                x += 16;
                            }
                            mapIndex += 64 - tileCols;
                            y += 16;
                        }
                    }
                    // Objects go under the cars, and all shadows are drawn before any car so that
                    // no shadow covers a car.
                    Main.drawObjects(graphics);
                    graphics.setClip(0, 30, 128, 98);
                    for (int i = 0; i < drawOrder.length; ++i) {
                        if (cars[drawOrder[i]] == null) continue;
                        cars[drawOrder[i]].drawShadow(graphics);
                    }
                    for (int i = 0; i < drawOrder.length; ++i) {
                        if (cars[drawOrder[i]] == null) continue;
                        cars[drawOrder[i]].drawSprite(graphics, directGraphics);
                    }
                    Main.drawIntroBanner(graphics);
                    graphics.setClip(0, 28, 128, 6);
                    graphics.drawImage(hudBorder, -7, 28, 0);
                    graphics.drawImage(hudBorder, 36, 28, 0);
                    graphics.drawImage(hudBorder, 123, 28, 0);
                    graphics.setColor(15747752);
                    graphics.fillRect(5, 30, 31, 2);
                    graphics.fillRect(47, 30, 76, 2);
                    graphics.setColor(9569370);
                    graphics.fillRect(5, 32, 31, 2);
                    graphics.fillRect(47, 32, 76, 2);
                    graphics.setClip(2, 28, 37, 3);
                    graphics.drawImage(minimap, -2, -5, 0);
                    graphics.setClip(0, 30, 128, 98);
                    // Runs on every frame while racing, and once more afterwards when hudRefresh
                    // was set.
                    if (!raceDone && finishCountdown == 0 || hudRefresh) {
                        hudRefresh = false;
                        Main.fillTimeDigits(raceTime, hudNext, 0);
                        int ahead = 0;
                        // Counts the cars with more progress than the player.
                        for (int i = 1; i < cars.length; ++i) {
                            if (cars[i] == null || cars[i].raceProgress <= cars[0].raceProgress) continue;
                            ++ahead;
                        }
                        // The shown place only changes after it has been stable for a few frames.
                        if (ahead != place) {
                            ++placeStableCount;
                            if (placeStableCount > 5) {
                                placeStableCount = 0;
                                place = (byte)ahead;
                            }
                        } else {
                            placeStableCount = 0;
                        }
                        // The shown place is 1-based, and the shown lap never exceeds totalLaps.
                        hudNext[6] = (byte)(place + 1);
                        hudNext[7] = (byte)Math.min(totalLaps, 1 + cars[0].lapCount);
                        // Only digits that changed since the last frame are redrawn.
                        if (hudNext[0] != hudPrev[0]) {
                            Main.drawDigit(graphics, hudNext[0], 80, 3);
                        }
                        if (hudNext[1] != hudPrev[1]) {
                            Main.drawDigit(graphics, hudNext[1], 86, 3);
                        }
                        if (hudNext[2] != hudPrev[2]) {
                            Main.drawDigit(graphics, hudNext[2], 95, 3);
                        }
                        if (hudNext[3] != hudPrev[3]) {
                            Main.drawDigit(graphics, hudNext[3], 101, 3);
                        }
                        if (hudNext[4] != hudPrev[4]) {
                            Main.drawDigit(graphics, hudNext[4], 110, 3);
                        }
                        if (hudNext[5] != hudPrev[5]) {
                            Main.drawDigit(graphics, hudNext[5], 116, 3);
                        }
                        graphics.setClip(92, 3, 3, 6);
                        graphics.drawImage(hudDigits, 32, 3, 0);
                        graphics.setClip(107, 3, 3, 6);
                        graphics.drawImage(hudDigits, 47, 3, 0);
                        graphics.setClip(80, 23, 18, 6);
                        // places.png holds 18-pixel frames, with first place at x 0.
                        graphics.drawImage(placesImage, 80 - 18 * (hudNext[6] - 1), 23, 0);
                        Main.drawDigit(graphics, hudNext[7], 80, 13);
                        for (int i = 0; i < hudPrev.length; ++i) {
                            hudPrev[i] = hudNext[i];
                        }
                    }
                    // Erases last frame's markers by redrawing the minimap under them, before the
                    // new ones are drawn.
                    for (int i = cars.length - 1; i >= 0; --i) {
                        graphics.setClip(markerX[i], markerY[i], 4, 4);
                        graphics.drawImage(minimap, -2, -5, 0);
                    }
                    graphics.setClip(-2, -5, minimap.getWidth(), minimap.getHeight());
                    for (int i = cars.length - 1; i >= 0; --i) {
                        if (cars[i] == null) continue;
                        // posX / 896 equals (posX >> 5) / 28, the same scale loadTrack used for
                        // the minimap outline; -2 and -5 are where the minimap image is drawn.
                        int mx = -2 + cars[i].posX / 896 - 1;
                        int my = -5 + cars[i].posY / 896 - 1;
                        graphics.setColor(0);
                        graphics.fillRect(mx, my, 4, 4);
                        // Yellow marker for the player and red for the others, each with a white
                        // pixel in the corner.
                        if (i == 0) {
                            graphics.setColor(16776960);
                        } else {
                            graphics.setColor(16711680);
                        }
                        graphics.fillRect(mx + 1, my + 1, 2, 2);
                        graphics.setColor(16777215);
                        graphics.fillRect(mx + 1, my + 1, 1, 1);
                        markerX[i] = mx;
                        markerY[i] = my;
                    }
                }
                graphics.setClip(0, 0, 128, 128);
                // The finish banner shows while the player's finishFrames is between 11 and 68.
                if (cars != null && cars[0].finishFrames > 10 && cars[0].finishFrames < 69) {
                    graphics.drawImage(finishBanner, (128 - finishBanner.getWidth()) / 2, (128 - finishBanner.getHeight()) / 2, 20);
                }
                if (gameOver || finishCountdown > 100) {
                    graphics.setClip(0, 0, 128, 128);
                    int y = 46;
                    graphics.setFont(boldFont);
                    // Modes 0 and 1 show the finish text; mode 4 says won when no car is ahead.
                    if (gameMode != 0 && gameMode != 1) {
                        if (gameMode == 4) {
                            if (place == 0) {
                                Main.drawOutlinedText(graphics, "YOU WON !", 64, 46);
                            } else {
                                Main.drawOutlinedText(graphics, "YOU LOST !", 64, 46);
                            }
                        }
                    } else {
                        Main.drawOutlinedText(graphics, "F I N I S H !", 64, 46);
                    }
                    y += 15;
                    if (gameOver && gameMode == 0) {
                        graphics.setFont(smallFont);
                        Main.drawOutlinedText(graphics, "on " + Main.ordinalSuffix(place) + " " + "place", 64, 61);
                        y = 61 + (smallFont.getHeight() + 5);
                    }
                    graphics.setFont(boldFont);
                    Main.drawOutlinedText(graphics, Main.formatTime(raceTime, " : "), 64, y);
                    y += 15;
                    if (gameOver) {
                        graphics.setFont(boldFont);
                        if (placeRank == 0) {
                            Main.drawOutlinedText(graphics, "NEW TRACK", 64, y);
                            y += boldFont.getHeight();
                            Main.drawOutlinedText(graphics, "RECORD!", 64, y);
                            y += boldFont.getHeight();
                        }
                    }
                    y += 5;
                    graphics.setFont(smallFont);
                    Main.drawOutlinedText(graphics, "press any key", 64, y);
                    smallFont.getHeight();
                }
            }
            if (paused) {
                graphics.setClip(0, 0, 128, 128);
                graphics.setColor(16777215);
                graphics.setFont(pauseFont);
                graphics.drawString("Game Paused", 64, 64, 17);
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    /**
     * Called at the end of a lap. The lap time is the race time since the last call, and the first
     * lap, or any faster one, becomes the best.
     */
    public static final void updateBestLap() {
        int lapTime = raceTime - lapStartTime;
        if (bestLapTime == 0 || bestLapTime > lapTime) {
            bestLapTime = lapTime;
            Main.fillTimeDigits(lapTime, hudNext, 8);
        }
        lapStartTime = raceTime;
    }

    /**
     * hudDigits holds 6-pixel digit frames, so digit 3 is drawn from x - 18.
     */
    private static void drawDigit(Graphics g, byte digit, int x, int y) {
        g.setClip(x, y, 6, 6);
        g.drawImage(hudDigits, x - digit * 6, y, 0);
    }

    /**
     * Six black copies offset by one or two pixels form the outline and shadow, then the white
     * text goes on top. Anchor 17 is HCENTER | TOP, so x is the centre.
     */
    private static void drawOutlinedText(Graphics g, String s, int x, int y) {
        g.setColor(0);
        g.drawString(s, x - 1, y, 17);
        g.drawString(s, x + 1, y, 17);
        g.drawString(s, x, y - 1, 17);
        g.drawString(s, x, y + 1, 17);
        g.drawString(s, x + 2, y + 1, 17);
        g.drawString(s, x + 1, y + 2, 17);
        g.setColor(16777215);
        g.drawString(s, x, y, 17);
    }

    /**
     * Resets the countdown and anchors it on the first start point.
     */
    private static void initRace() {
        introPhase = 0;
        introLetters = 0;
        introTick = 0;
        introTargetX = startPoints[0];
        introTargetY = startPoints[1];
        introHold = 8;
        introSoundPlayed = 0;
        introActive = true;
    }

    /**
     * Timeline: phase 0 waits until introTick passes 40; phase 2 lowers introHold from 8 to 0, one
     * step every 10 ticks (about 80 ticks); phase 5 holds for 10 more ticks and then ends the
     * banner.
     */
    private static void updateIntro() {
        if (!introActive) {
            return;
        }
        switch (introPhase) {
            case 0: {
                if (introTick > 40) {
                    introPhase = 2;
                    introTick = 0;
                }
                break;
            }
            case 2: {
                if (introTick % 10 == 0) {
                    if (introLetters > 1) {
                        introLetters = 0;
                    }
                    ++introLetters;
                    --introHold;
                    if (introHold <= 0) {
                        introHold = 1;
                        introPhase = 5;
                    }
                }
                break;
            }
            case 5: {
                if (introTick % 10 == 0) {
                    --introHold;
                    if (introHold <= 0) {
                        introActive = false;
                    }
                }
                break;
            }
        }
        ++introTick;
    }

    // Clips rectangle b ({x, y, w, h}) vertically to the area a; returns an empty rectangle when they do not overlap.
    private static int[] intersectRect(int[] a, int[] b) {
        int[] result = new int[]{0, 0, 0, 0};
        if (b[0] > a[2]) {
            return result;
        }
        if (b[1] > a[3]) {
            return result;
        }
        if (b[0] + b[2] < a[0]) {
            return result;
        }
        if (b[1] + b[3] < a[1]) {
            return result;
        }
        result[0] = b[0];
        result[2] = b[2];
        if (b[1] <= a[1]) {
            result[1] = a[1];
        } else {
            result[1] = b[1];
        }
        if (b[1] + b[3] > a[3]) {
            result[3] = a[3];
        } else {
            result[3] = b[3];
        }
        return result;
    }

    private static void drawIntroBanner(Graphics g) {
        if (!introActive) {
            return;
        }
        int bx = introTargetX - camX + 0;
        int by = introTargetY - camY + 30;
        int[] screenClip = new int[]{0, 30, 128, 128};
        int[] clip;
        g.setClip(0, 0, 128, 128);
        switch (introPhase) {
            case 2: {
                int ix = bx + 14;
                int iy = by - 22;
                int frame = (8 - introHold) / 2;
                switch (8 - introHold) {
                    case 0: 
                    case 2: 
                    case 4: {
                        clip = Main.intersectRect(screenClip, new int[]{bx, by, 28, 28});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        introSoundPlayed = 0;
                        g.drawImage(badgeRing, bx - 0, by, 20);
                        break;
                    }
                    case 1: 
                    case 3: 
                    case 5: {
                        if (introSoundPlayed == 0) {
                            Main.playSound(tuneCrash);
                        }
                        ++introSoundPlayed;
                        ix += 2;
                        iy += 2;
                        clip = Main.intersectRect(screenClip, new int[]{ix, iy, 22, 22});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeBg, ix, iy, 20);
                        ix -= 2;
                        iy += 4;
                        clip = Main.intersectRect(screenClip, new int[]{ix, iy, 27, 11});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeText, ix - frame * 27, iy, 20);
                        clip = Main.intersectRect(screenClip, new int[]{bx, by, 28, 28});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeRing, bx - 28, by, 20);
                        break;
                    }
                    case 6: {
                        introSoundPlayed = 0;
                        clip = Main.intersectRect(screenClip, new int[]{bx, by, 28, 28});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeRing, bx - 0, by, 20);
                        break;
                    }
                    case 7: {
                        if (introSoundPlayed == 0) {
                            Main.playSound(tuneGo);
                        }
                        ++introSoundPlayed;
                        ix += 7;
                        iy += 2;
                        clip = Main.intersectRect(screenClip, new int[]{ix, iy, 32, 22});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeFront, ix, iy, 20);
                        ix += 2;
                        iy += 4;
                        clip = Main.intersectRect(screenClip, new int[]{ix, iy, 27, 11});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeText, ix - 81, iy, 20);
                        clip = Main.intersectRect(screenClip, new int[]{bx, by, 28, 28});
                        g.setClip(clip[0], clip[1], clip[2], clip[3]);
                        g.drawImage(badgeRing, bx - 28, by, 20);
                        raceStarted = true;
                        break;
                    }
                }
                return;
            }
            case 5: {
                int ix = bx + 14;
                int iy = by - 22;
                ix += 7;
                iy += 2;
                clip = Main.intersectRect(screenClip, new int[]{ix, iy, 32, 22});
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                g.drawImage(badgeFront, ix, iy, 20);
                ix += 2;
                iy += 4;
                clip = Main.intersectRect(screenClip, new int[]{ix, iy, 27, 11});
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                g.drawImage(badgeText, ix - 81, iy, 20);
                clip = Main.intersectRect(screenClip, new int[]{bx, by, 28, 28});
                g.setClip(clip[0], clip[1], clip[2], clip[3]);
                g.drawImage(badgeRing, bx - 28, by, 20);
                raceStarted = true;
                break;
            }
        }
    }

    public static final void releaseHudImages() {
        badgeBg = null;
        badgeFront = null;
        badgeRing = null;
        badgeText = null;
        System.gc();
    }

    public static final boolean loadTrack(int trackId) {
        startPoints = new int[8];
        try {
            InputStream stream = Main.openTrackStream(trackId);
            Main.readUnsignedBytes(stream, 2);
            Main.readString(stream);
            trackStyle = Main.readUnsignedBytes(stream, 1);
            int index = 0;
            while (index < 4096) {
                int tile = stream.read() & 0xFF;
                int slot = -1;
                if (tile == 126) {
                    slot = 0;
                }
                if (tile == 127) {
                    slot = 2;
                }
                if (tile == 142) {
                    slot = 4;
                }
                if (tile == 143) {
                    slot = 6;
                }
                if (slot != -1) {
                    Main.startPoints[slot] = (index & 0x3F) << 4;
                    Main.startPoints[slot + 1] = index >> 6 << 4;
                }
                Main.trackMap[index++] = (byte)tile;
            }
            int firstX = Main.readUnsignedBytes(stream, 2);
            int firstY = Main.readUnsignedBytes(stream, 2);
            trackSegments = stream.read() + 1;
            trackPoints = new short[(trackSegments + 1) * 3];
            int pos = 0;
            int x = firstX;
            int y = firstY;
            Main.trackPoints[pos++] = (short)x;
            Main.trackPoints[pos++] = (short)y;
            Main.trackPoints[pos++] = 0;
            short distance = 0;
            for (int i = 0; i < trackSegments - 1; ++i) {
                int dx = Main.signedByte(stream, 1);
                int dy = Main.signedByte(stream, 1);
                x += dx;
                y += dy;
                distance = (short)(distance + Main.magnitude(dx, dy));
                Main.trackPoints[pos++] = (short)x;
                Main.trackPoints[pos++] = (short)y;
                Main.trackPoints[pos++] = distance;
            }
            short total = (short)(distance + Main.magnitude(firstX - x, firstY - y));
            Main.trackPoints[pos++] = (short)firstX;
            Main.trackPoints[pos++] = (short)firstY;
            Main.trackPoints[pos] = total;
            trackLength = total;
            objectCount = stream.read();
            objectPos = new int[objectCount * 2];
            for (int i = 0; i < objectCount; ++i) {
                int xHigh = stream.read();
                int xLow = stream.read();
                int yHigh = stream.read();
                int yLow = stream.read();
                Main.objectPos[i * 2 + 0] = (xHigh << 8) + xLow << 5;
                Main.objectPos[i * 2 + 1] = (yHigh << 8) + yLow << 5;
            }
            stream.read();
            stream.read();
            stream.read();
            stream.read();
            stream.close();
            minimap = Image.createImage(38, 38);
            Graphics graphics = minimap.getGraphics();
            graphics.setColor(15747752);
            graphics.fillRect(0, 0, minimap.getWidth(), minimap.getHeight());
            pos = 0;
            int lastX = trackPoints[pos++] / 28 + 1;
            int lastY = trackPoints[pos++] / 28 + 1;
            ++pos;
            graphics.setColor(0);
            for (int i = 0; i < trackSegments; ++i) {
                int nextX = trackPoints[pos++] / 28 + 1;
                int nextY = trackPoints[pos++] / 28 + 1;
                ++pos;
                graphics.drawLine(lastX - 1, lastY, nextX - 1, nextY);
                graphics.drawLine(lastX + 1, lastY, nextX + 1, nextY);
                graphics.drawLine(lastX, lastY - 1, nextX, nextY - 1);
                graphics.drawLine(lastX, lastY + 1, nextX, nextY + 1);
                lastX = nextX;
                lastY = nextY;
            }
            pos = 0;
            lastX = trackPoints[pos++] / 28 + 1;
            lastY = trackPoints[pos++] / 28 + 1;
            ++pos;
            graphics.setColor(16777215);
            for (int i = 0; i < trackSegments; ++i) {
                int nextX = trackPoints[pos++] / 28 + 1;
                int nextY = trackPoints[pos++] / 28 + 1;
                ++pos;
                graphics.drawLine(lastX, lastY, nextX, nextY);
                lastX = nextX;
                lastY = nextY;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    // Hides the visible tiles and shuffles the order in which revealStep brings them back.
    private static void initStage() {
        try {
            stageMode = 1;
            revealing = true;
            revealIndex = 0;
            revealSrc = new byte[tileCols * tileRows];
            revealOrder = new byte[tileCols * tileRows];
            int mapIndex = (camX >> 4) + (camY << 2 & ~0x3F);
            int index = 0;
            for (int row = 0; row < tileRows; ++row) {
                for (int col = 0; col < tileCols; ++col) {
                    revealSrc[index] = trackMap[mapIndex];
                    revealOrder[index] = (byte)index;
                    trackMap[mapIndex] = -1;
                    ++mapIndex;
                    ++index;
                }
                mapIndex += 64 - tileCols;
            }
            for (int i = 0; i < 100; ++i) {
                int a = Main.randomInt(revealSrc.length);
                int b = Main.randomInt(revealSrc.length);
                int swap = revealOrder[a] & 0xFF;
                revealOrder[a] = revealOrder[b];
                revealOrder[b] = (byte)swap;
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    private static void revealStep() {
        try {
            boolean done = true;
            if (stageMode == 1) {
                int count = 0;
                while (revealIndex < revealSrc.length && count < 5) {
                    int cell = revealOrder[revealIndex] & 0xFF;
                    int base = (camX >> 4) + (camY << 2 & ~0x3F);
                    int mapIndex = base + ((cell / tileCols << 6) + cell % tileCols);
                    trackMap[mapIndex] = revealSrc[cell];
                    ++revealIndex;
                    ++count;
                    done = false;
                }
            } else if (stageMode == 2) {
                done = revealIndex > 8;
            }
            if (done) {
                Main.finishReveal();
            }
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    private static void startReveal() {
        stageMode = 2;
        revealing = true;
        revealIndex = 0;
    }

    private static boolean drawReveal(Graphics g) {
        try {
            if (stageMode == 2) {
                g.setColor(15216800);
                int x1 = revealIndex << 5;
                int x2 = (4 - revealIndex << 5) - 16;
                int y = 0;
                for (int i = 0; i < 8; ++i) {
                    g.fillRect(x1, y, 16, 16);
                    g.fillRect(x2, y, 16, 16);
                    x1 -= 16;
                    x2 += 16;
                    y += 16;
                }
                ++revealIndex;
                return false;
            }
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    private static void finishReveal() {
        revealSrc = null;
        revealOrder = null;
        revealing = false;
        if (stageMode == 2) {
            Main.endGame();
            if (quitRequested) {
                instance.state = 0;
                Main.setScreen(1);
                return;
            }
            if (gameMode == 0) {
                Main.loadScores(trackIndex);
                placeRank = Main.insertScore(null, raceTime);
                if (placeRank <= 5) {
                    instance.state = 0;
                    Main.setScreen(13);
                    return;
                }
                instance.state = 0;
                Main.setScreen(7);
                return;
            }
            instance.state = 0;
            Main.setScreen(13);
        }
    }

    // Stores each track as a run-length list of tile kinds (0 grass, 1 road, 2 white) for the thumbnails.
    public static final void buildThumbnails() {
        int[] ids = Main.trackIds();
        trackMap = new byte[4096];
        for (int i = 0; i < ids.length; ++i) {
            int id = ids[i];
            String name = "thumb" + id;
            Main.recordSize(name);
            try {
                InputStream stream = Main.openTrackStream(id);
                if (stream != null) {
                    Main.readUnsignedBytes(stream, 2);
                    Main.readString(stream);
                    Main.readUnsignedBytes(stream, 1);
                    int lastKind = 0;
                    int runLength = 0;
                    int tilesDone = 0;
                    int outIndex = 0;
                    while (tilesDone < 4096) {
                        int count;
                        int tile;
                        int value = Main.readUnsignedBytes(stream, 1);
                        if (value == 255) {
                            count = Main.readUnsignedBytes(stream, 1);
                            tile = Main.readUnsignedBytes(stream, 1) & 0xFF;
                        } else {
                            tile = value;
                            count = 1;
                        }
                        int kind;
                        if (tile == 2 || tile == 44 || tile == 59 || tile == 84 || tile == 0 || tile == 126 || tile == 127 || tile == 142 || tile == 143 || tile >= 3 && tile <= 8 || tile == 10 || tile == 11 || tile >= 17 && tile <= 25 || tile == 27 || tile >= 32 && tile <= 43 || tile >= 49 && tile <= 58 || tile == 68 || tile == 69 || tile == 85 || tile == 86 || tile == 66 || tile == 67 || tile == 82 || tile == 83 || tile == 78 || tile == 79 || tile == 94 || tile == 95) {
                            kind = 1;
                        } else if (tile == 208 || tile == 209 || tile == 225 || tile == 226 || tile == 241 || tile == 242 || tile == 243 || tile == 222 || tile == 223 || tile == 237 || tile == 238 || tile == 252 || tile == 253 || tile == 254) {
                            kind = 2;
                        } else {
                            kind = 0;
                        }
                        if (kind == lastKind) {
                            runLength += count;
                            continue;
                        }
                        int rest;
                        for (rest = runLength; rest > 63; rest -= 63) {
                            Main.trackMap[outIndex++] = (byte)(0x3F | lastKind << 6);
                        }
                        Main.trackMap[outIndex++] = (byte)(rest & 0x3F | lastKind << 6);
                        tilesDone += runLength;
                        runLength = count;
                        lastKind = kind;
                    }
                    stream.close();
                    Main.saveRecord(name, trackMap, outIndex);
                }
            }
            catch (Exception e) {
            }
        }
    }

    public static final void drawThumbnail(int id, Image image, Graphics graphics) {
        try {
            InputStream stream = Main.openRecordStream("thumb" + id);
            if (graphics == null) {
                graphics = image.getGraphics();
            }
            graphics.setColor(3120907);
            graphics.fillRect(1, 1, 66, 66);
            graphics.setColor(0);
            graphics.drawRect(0, 0, 67, 67);
            int x = 0;
            int y = 0;
            while (y < 64) {
                int value = stream.read() & 0xFF;
                int kind = value >> 6;
                int length = value & 0x3F;
                if (kind != 0) {
                    if (kind == 2) {
                        graphics.setColor(16777215);
                    } else {
                        graphics.setColor(4934475);
                    }
                    graphics.drawLine(x + 2, y + 2, x + 2 + length - 1, y + 2);
                }
                x += length;
                while (x >= 64) {
                    x -= 64;
                    ++y;
                }
            }
            stream.close();
            return;
        }
        catch (Exception e) {
            return;
        }
    }

    public static final void selectTarget(int target) {
        targetSegment = target;
        switch (targetSegment) {
            case 0: {
                checkpointIndex = Math.abs(Main.randomInt(trackSegments) - 1);
                cameraX = trackPoints[checkpointIndex * 3 + 0] << 5;
                cameraY = trackPoints[checkpointIndex * 3 + 1] << 5;
                break;
            }
        }
    }

    public static final void setCheckpoint(int segment) {
        checkpointIndex = segment;
        if (checkpointIndex > trackSegments) {
            checkpointIndex = 0;
        }
        nextCheckpoint = checkpointIndex + 1;
        if (nextCheckpoint > trackSegments) {
            nextCheckpoint = 0;
        }
    }

    public static final void gcNow() {
        System.gc();
    }

    public static final void initObjectArrays() {
        if (gameMode != 0) {
            return;
        }
        objectVel = new int[objectCount * 2];
        objectDir = new int[objectCount * 2];
        objectFrame = new int[objectCount];
        objectTicks = new int[objectCount];
        objectState = new int[objectCount];
        for (int i = 0; i < objectCount; ++i) {
            Main.objectVel[i * 2 + 0] = 0;
            Main.objectVel[i * 2 + 1] = 0;
            Main.objectDir[i * 2 + 0] = 0;
            Main.objectDir[i * 2 + 1] = 0;
            Main.objectFrame[i] = 0;
            Main.objectTicks[i] = -1;
            Main.objectDir[i] = 0;
        }
    }

    public static final void updateObjects() {
        if (gameMode != 0) {
            return;
        }
        for (int i = 0; i < objectCount; ++i) {
            int rx = objectPos[i * 2 + 0] >> 5;
            int ry = objectPos[i * 2 + 1] >> 5;
            for (int k = 0; k < cars.length; ++k) {
                int cx = cars[k].posX >> 5;
                int cy = cars[k].posY >> 5;
                int cvx = cars[k].velX >> 5;
                int cvy = cars[k].velY >> 5;
                if (Math.abs(rx - (cx + cvx)) >= 9 || Math.abs(ry - (cy + cvy)) >= 8) continue;
                int velX = cars[k].velX;
                int velY = cars[k].velY;
                cars[k].velX = velX / 3 * 2;
                cars[k].velY = velY / 3 * 2;
                Main.objectDir[i * 2 + 0] = velX > 0 ? 1 : (velX < 0 ? -1 : 0);
                Main.objectDir[i * 2 + 1] = velY > 0 ? 1 : (velY < 0 ? -1 : 0);
                int dirX = objectDir[i * 2 + 0];
                int dirY = objectDir[i * 2 + 1];
                if (objectState[i] == 0 && dirY == -1) {
                    if (dirX == -1) {
                        Main.objectState[i] = 1;
                    } else {
                        Main.objectState[i] = 2;
                    }
                    Main.objectTicks[i] = 0;
                }
                Main.objectVel[i * 2 + 0] = Math.abs(cars[k].velX >> 5) << 5;
                Main.objectVel[i * 2 + 1] = Math.abs(cars[k].velY >> 5) << 5;
                Main.objectVel[i * 2 + 0] += 32;
                Main.objectVel[i * 2 + 1] += 32;
            }
            int speedX = objectVel[i * 2 + 0] >> 5;
            int speedY = objectVel[i * 2 + 1] >> 5;
            if (Main.probeTrack(rx, ry, speedX, speedY, false) == 100) {
                if (Main.probeTrack(rx, ry, speedX, -speedY, false) != 100) {
                    Main.objectVel[i * 2 + 1] = -objectVel[i * 2 + 1];
                } else if (Main.probeTrack(rx, ry, -speedX, speedY, false) != 100) {
                    Main.objectVel[i * 2 + 0] = -objectVel[i * 2 + 0];
                } else {
                    Main.objectVel[i * 2 + 0] = -objectVel[i * 2 + 0];
                    Main.objectVel[i * 2 + 1] = -objectVel[i * 2 + 1];
                }
            }
            Main.objectPos[i * 2 + 0] += objectDir[i * 2 + 0] * objectVel[i * 2 + 0];
            Main.objectPos[i * 2 + 1] += objectDir[i * 2 + 1] * objectVel[i * 2 + 1];
            Main.objectVel[i * 2 + 0] -= 48;
            Main.objectVel[i * 2 + 1] -= 48;
            if (objectVel[i * 2 + 0] < 0) {
                Main.objectVel[i * 2 + 0] = 0;
            }
            if (objectVel[i * 2 + 1] < 0) {
                Main.objectVel[i * 2 + 1] = 0;
            }
            if (objectTicks[i] == -1) continue;
            ++objectTicks[i];
            if (objectTicks[i] % 4 != 0 || objectFrame[i] >= 3) continue;
            ++objectFrame[i];
        }
    }

    public static final void drawObjects(Graphics g) {
        if (gameMode != 0) {
            return;
        }
        for (int i = 0; i < objectCount; ++i) {
            int x = (objectPos[i * 2 + 0] >> 5) - camX + 0;
            int y = (objectPos[i * 2 + 1] >> 5) - camY + 30;
            int spriteX;
            int spriteY;
            if (objectState[i] < 2) {
                spriteX = x - objectSpriteOffsets[objectFrame[i] * 2 + 0];
                spriteY = y - objectSpriteOffsets[objectFrame[i] * 2 + 1];
            } else {
                spriteX = x - (18 - objectSpriteOffsets[objectFrame[i] * 2 + 0]);
                spriteY = y - (17 - objectSpriteOffsets[objectFrame[i] * 2 + 1]);
            }
            int left = spriteX;
            int top = spriteY;
            int height = 17;
            if (top > 128 || left > 128 || left + 18 < 0 || top + 17 < 30) continue;
            if (top < 30) {
                top = 30;
                height = 17 - (30 - spriteY);
            }
            if (top + height > 128) {
                height = 128 - top;
            }
            g.setClip(left, top, 18, height);
            DirectGraphics directGraphics = Main.getDirectGraphics(g);
            if (objectState[i] == 0) {
                g.drawImage(objectImage, spriteX, spriteY, 20);
            }
            if (objectState[i] == 1) {
                g.drawImage(objectImage, spriteX - objectFrame[i] * 18, spriteY, 20);
            }
            if (objectState[i] == 2) {
                directGraphics.drawImage(objectImage, spriteX - (3 - objectFrame[i]) * 18, spriteY, 20,
                        DirectGraphics.FLIP_HORIZONTAL);
            }
        }
    }

    public static final void releaseObjects() {
        objectPos = null;
        objectVel = null;
        objectDir = null;
        objectFrame = null;
        objectTicks = null;
        objectState = null;
        objectImage = null;
        System.gc();
    }

    // Returns 0 for open ground, 10 for slowing tiles and 100 for blocked tiles.
    public static final int probeTrack(int x, int y, int vx, int vy, boolean onlyWalls) {
        int t = trackMap[(vx + x >> 4) + (vy + y << 2 & ~0x3F)] & 0xFF;
        int result = 0;
        if (t == 60 || t == 61 || t == 64 || t == 65 || t == 66 || t == 67 || t == 72 || t == 73 || t == 74 || t == 75 || t == 76 || t == 77 || t == 80 || t == 81 || t == 82 || t == 83 || t == 88 || t == 89 || t == 90 || t == 91 || t == 92 || t == 108 || t == 109) {
            return 0;
        }
        if (t == 1 || t == 46 || t == 96 || t == 101 || t == 102 || t == 107 || t == 112 || t == 117 || t == 128 || t == 133 || t == 144 || t == 149 || t == 150 || t == 155 || t == 160 || t == 166 || t == 171 || t == 176 || t == 181 || t == 214 || t == 219) {
            result = 10;
        }
        if (t == 16 || t == 64 || t == 65 || t == 80 || t == 81 || t == 158 || t == 159 || t == 60 || t == 61 || t == 64 || t == 65 || t == 73 || t == 74 || t == 75 || t == 76 || t == 77 || t == 80 || t == 81 || t == 89 || t == 90 || t == 91 || t == 86 || t == 91 || t == 92 || t == 93 || t == 129 || t == 130 || t == 131 || t == 132 || t == 145 || t == 146 || t == 147 || t == 148 || t == 167 || t == 168 || t == 169 || t == 170 || t == 173 || t == 174 || t == 190 || t == 195 || t == 196 || t == 204 || t == 205 || t == 211 || t == 212 || t == 215 || t == 216 || t == 217 || t == 218 || t == 228 || t == 229 || x > 32768 || y > 31500) {
            result = 100;
        }
        if (!onlyWalls && (t == 68 || t == 69 || t == 86 || t == 35 || t == 36 || t == 5 || t == 6)) {
            result = 100;
        }
        return result;
    }

    public static final int carScreenX(Racer car) {
        return Math.min(896, Math.max(0, (car.posX >> 5) + Main.clampSymmetric(car.velX >> 1, 75) - mapOffsetX));
    }

    public static final int carScreenY(Racer car) {
        return Math.min(896, Math.max(0, (car.posY >> 5) + Main.clampSymmetric(car.velY >> 1, 75) - mapOffsetY));
    }

    public static final void steerCar(Racer car, int direction) {
        if (!car.turning) {
            car.angle += direction;
            car.angle &= 0x1FF;
        }
    }

    public static final void setCarAngle(Racer car, int angle) {
        car.angle = (short)angle;
        car.angle &= 0x1FF;
    }

    public static final boolean tryStartHop(Racer car, int speed) {
        if (car.hopHeight < 2) {
            car.hopSpeed = speed;
            return true;
        }
        car.skidding = true;
        return false;
    }

    public static final int spriteTransform(int direction) {
        if (directionTable[direction] < 0) {
            return DirectGraphics.FLIP_HORIZONTAL;
        }
        return 0;
    }

    public static final int carSpriteX(int x, int direction) {
        int frame = Math.abs(directionTable[direction]);
        int result;
        if (Main.spriteTransform(direction) != 0) {
            result = x - (carImages[0].getWidth() - frame * 28 - 28);
        } else {
            result = x - frame * 28;
        }
        return result;
    }

    public static final int tileAt(Racer car, int dx, int dy) {
        int x = (car.posX >> 5) + dx;
        int y = (car.posY >> 5) + dy;
        return trackMap[(x >> 4) + (y << 2 & ~0x3F)] & 0xFF;
    }

    public static final boolean isMoving(Racer car) {
        if (Math.abs(car.velX) <= 40 && Math.abs(car.velY) <= 40) {
            return false;
        }
        return true;
    }

    public static final void pushCar(Racer car, int velX, int velY) {
        if (car.turnCooldown == 0) {
            car.velX = velX;
            car.velY = velY;
            car.turnCooldown = 15;
        }
    }

    // Maps a direction vector to one of 32 headings.
    public static final int angleOf(int x, int y) {
        y = -y;
        if (x == 0) {
            if (y > 0) {
                return 8;
            }
            return 24;
        }
        if (y == 0) {
            if (x > 0) {
                return 0;
            }
            return 16;
        }
        int ratio = (x << 10) / y;
        if (x < 0 && y < 0) {
            return 16 + Main.angleBucket(ratio);
        }
        if (ratio < 0) {
            if (x < 0) {
                return 16 - Main.angleBucket(-ratio);
            }
            return 32 - Main.angleBucket(-ratio) & 0x1F;
        }
        return Main.angleBucket(ratio);
    }

    public static final int angleBucket(int ratio) {
        return ratio > 10434 ? 0 : (ratio > 3378 ? 1 : (ratio > 1914 ? 2 : (ratio > 1247 ? 3 : (ratio > 840 ? 4 : (ratio > 547 ? 5 : (ratio > 310 ? 6 : (ratio > 100 ? 7 : 8)))))));
    }

    // Interpolates the point at the given distance along the track, searching from the given index.
    public static final int[] positionOnTrack(int position, int index) {
        int distance = position % trackLength;
        if (distance < 100 && index > 20) {
            index = 5;
        }
        int end = trackSegments * 3 + 5;
        short pointDistance;
        while ((pointDistance = trackPoints[index]) < distance) {
            index += 3;
            if (index >= end) {
                index = 5;
            }
        }
        short previousDistance = trackPoints[index - 3];
        int span = pointDistance - previousDistance;
        int along = distance - previousDistance;
        short fromX = trackPoints[index - 5];
        int x = fromX + (trackPoints[index - 2] - fromX) * along / span;
        short fromY = trackPoints[index - 4];
        int y = fromY + (trackPoints[index - 1] - fromY) * along / span;
        return new int[]{x, y, index};
    }

    public static final int[] nearestSegment(int x, int y, int index, int current) {
        int minDist = 10000;
        int end = trackSegments * 3 + 5;
        short bestDistance = -1;
        int bestIndex = -1;
        for (int i = 0; i < 6; ++i) {
            int dist;
            short pointDistance;
            if ((dist = Main.magnitude(x - trackPoints[index - 5], y - trackPoints[index - 4])) < minDist && ((pointDistance = trackPoints[index - 3]) >= current || current - pointDistance >= trackLength - 200)) {
                bestDistance = pointDistance;
                bestIndex = index;
                minDist = dist;
            }
            index += 3;
            if (index >= end) {
                index = 5;
            }
        }
        return new int[]{bestDistance, bestIndex};
    }
}
