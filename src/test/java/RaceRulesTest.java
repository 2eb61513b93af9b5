/*
 * Tests race rules directly on Main's and Racer's static state: lap counting at the start line,
 * lap and race time digits, the replay key stream, score ranking, wall bounce, pushing objects and
 * the code keyboard's wrapping. Track 0 is loaded once for the whole class, and every test shares
 * one started game. For that reason, each test sets the fields it reads itself instead of relying
 * on what an earlier test left behind.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules the races rest on, through Main's and Racer's own calls on the loaded track 0. */
public class RaceRulesTest {
    @BeforeClass
    public static void startAndLoadTrack() throws Exception {
        Phone.start();
        Main.loadTrack(0);
    }

    /**
     * Spawns a fresh car at a track point and makes it the race's only car. trackPoints holds
     * three ints per point, with x and y in pixels first.
     */
    private static Racer carAtPoint(int point) {
        Racer car = new Racer();
        car.spawn(Main.trackPoints[point * 3], Main.trackPoints[point * 3 + 1], 4, (byte) 0);
        car.mode = 1;
        Main.cars = new Racer[] {car};
        return car;
    }

    /**
     * Positions carry 5 fractional bits, so pixel 40 becomes posX 1280. updateRoute is the call
     * the lap test relies on to recount the route and laps from the new spot.
     */
    private static void moveTo(Racer car, int point) {
        car.posX = Main.trackPoints[point * 3] << 5;
        car.posY = Main.trackPoints[point * 3 + 1] << 5;
        car.updateRoute();
    }

    @Test
    public void lapCountsWhenTheStartLineIsCrossedForward() {
        int last = Main.trackSegments - 1;
        Racer car = carAtPoint(last - 1);
        car.pathSegment = (last - 1) * 3 + 5;
        car.pathProgress = Main.trackPoints[(last - 1) * 3 + 2];
        Main.raceTime = 700;
        Main.lapStartTime = 0;
        Main.bestLapTime = 0;
        // A new hudNext is needed because finishing a lap writes the best lap digits into it.
        Main.hudNext = new byte[14];
        moveTo(car, last);
        assertEquals(0, car.lapCount);
        moveTo(car, 0);
        assertEquals(1, car.lapCount);
        assertEquals(Main.trackLength, car.raceProgress);
        // With lapStartTime at 0, the first lap takes all 700 ticks, so it also becomes the best
        // lap.
        assertEquals(700, Main.bestLapTime);
        // back over the line and forward again is not another lap
        moveTo(car, last);
        moveTo(car, 1);
        moveTo(car, 0);
        assertEquals(1, car.lapCount);
    }

    @Test
    public void bestLapAndRaceTimeDigits() {
        Main.hudNext = new byte[14];
        // fillTimeDigits writes minutes, seconds and hundredths as two digits each. 2000 ticks are
        // 6000 hundredths, or 1:00:00, which gives 0 1 0 0 0 0.
        Main.fillTimeDigits(2000, Main.hudNext, 0);
        Main.raceTime = 1000;
        Main.lapStartTime = 0;
        Main.bestLapTime = 0;
        Main.updateBestLap();
        // 1000 ticks are 3000 hundredths: 0:30:00; the race time digits stay
        assertArrayEquals(new byte[] {0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 3, 0, 0, 0}, Main.hudNext);
        Main.raceTime = 2100;
        // The first call moved lapStartTime to 1000. This lap took 2100 - 1000 = 1100 ticks, which
        // is slower, so 1000 stays.
        Main.updateBestLap();
        assertEquals(1000, Main.bestLapTime);
        Main.raceTime = 2905;
        Main.updateBestLap();
        // 2905 - 2100 = 805 ticks, or 2415 hundredths, which appear as 00 24 15 in digits 8 to 13.
        assertEquals(805, Main.bestLapTime);
        assertArrayEquals(new byte[] {0, 0, 2, 4, 1, 5}, java.util.Arrays.copyOfRange(Main.hudNext, 8, 14));
        assertEquals("1:00:00", Main.formatTime(2000, ":"));
        // 20033 ticks are 60099 hundredths, or 10 minutes, 0 seconds and 99 hundredths, with the
        // given separator placed between the pairs.
        assertEquals("10 : 00 : 99", Main.formatTime(20033, " : "));
    }

    @Test
    public void replayReadsBackWhatWasRecorded() {
        byte[] keys = new byte[120];
        for (int i = 0; i < keys.length; i++) {
            // a long run past the 31 a byte counts, short runs and single changes, ending on a run
            keys[i] = (byte) (i < 5 ? 0 : i < 45 ? 1 : i < 48 ? 2 : i == 48 ? 4 : i < 60 ? 0 : 5);
        }
        Main.gameMode = 1;
        Main.initBitWriter(500, 3);
        for (int i = 0; i < keys.length; i++) {
            Main.writeBits(keys[i]);
        }
        // In mode 1, finishRace leaves the recording in replayData, which the reader then takes.
        Main.finishRace();
        Main.initBitReader(Main.replayData, 3);
        for (int i = 0; i < keys.length; i++) {
            assertEquals("key " + i, keys[i], Main.readBits());
        }
        // past the data the car coasts
        assertEquals(4, Main.readBits());
        // only the first bytes fit the capacity
        Main.initBitWriter(2, 3);
        for (int i = 0; i < 10; i++) {
            Main.writeBits((byte) (i & 1));
        }
        // Ten alternating keys need more than two bytes, but the written result stays at the
        // 2-byte capacity.
        assertEquals(2, Main.getWrittenBytes().length);
    }

    @Test
    public void insertScoreRanksLowerTimesFirst() {
        Main.initScores(5);
        // Without a name, insertScore only reports the 1-based rank and leaves the table alone.
        // 4030 falls between 4020 and 4040, so the rank is 3, and 100 means the time misses the
        // table.
        assertEquals(3, Main.insertScore(null, 4030));
        assertEquals(4040, Main.scoreList[2]);
        assertEquals(100, Main.insertScore(null, 5000));
        assertEquals(3, Main.insertScore("ann", 4030));
        assertArrayEquals(new int[] {4000, 4020, 4030, 4040, 4060}, Main.scoreList);
        assertEquals("ann", Main.nameList[2]);
        // A time of 10 beats every row, so it goes in at rank 1 and pushes 4060 off the end.
        assertEquals(1, Main.insertScore("bo", 10));
        assertEquals("bo", Main.nameList[0]);
        // A time slower than all five returns 100 even with a name and leaves row 4 at 4040.
        assertEquals(100, Main.insertScore("cy", 5000));
        assertEquals(4040, Main.scoreList[4]);
    }

    @Test
    public void wallAheadReflectsTheVelocity() {
        // the first slow ground cell with a wall above it
        int x = 0, y = 0;
        // trackMap is 64 cells wide with 16-pixel cells, so cell i is column i & 63 and row i >>
        // 6. Starting at row 3 keeps i - 64 inside the map, and the car goes to the cell's centre
        // x, 4 pixels below its top.
        for (int i = 64 * 3; i < 4096 && x == 0; i++) {
            if (Main.trackMap[i] == 1 && Main.trackMap[i - 64] == 16) {
                x = (i & 63) * 16 + 8;
                y = (i >> 6) * 16 + 4;
            }
        }
        assertTrue(y > 0);
        Racer car = carAtPoint(0);
        car.posX = x << 5;
        car.posY = y << 5;
        car.velX = 0;
        car.velY = -640;
        // Input 4 is the value readBits gives past the data, where the car coasts, so only the
        // wall acts on the upward velocity of -640.
        car.applyInput(4);
        assertEquals(8, car.stuckTimer);
        assertEquals(640, car.velY);
    }

    @Test
    public void objectIsPushedByACarDrivingIntoIt() {
        Main.gameMode = 0;
        Main.initObjectArrays();
        int objectX = Main.objectPos[0];
        Racer car = carAtPoint(0);
        // objectPos holds x then y in the same fixed point as car positions, so the car starts 3
        // pixels to the left of the first object and level with it.
        car.posX = objectX - (3 << 5);
        car.posY = Main.objectPos[1];
        car.velX = 160;
        car.velY = 0;
        Main.updateObjects();
        // The car pushing into the object loses speed, dropping from 160 to 106, while the object
        // moves on along x.
        assertEquals(106, car.velX);
        assertTrue(Main.objectPos[0] > objectX);
    }

    @Test
    public void nameKeyboardWrapsAroundAndTakesEightLetters() throws Exception {
        // challenge > download opens the keyboard for a code
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(13);
        assertEquals(6, Main.layoutKind);
        // Left from the first column wraps to column 5.
        Phone.press(Phone.LEFT);
        assertEquals(5, Main.cursorCol);
        Phone.press(Phone.UP);
        assertEquals(5, Main.cursorRow);
        assertEquals(3, Main.cursorCol);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(4, Main.cursorRow);
        assertEquals(1, Main.cursorCol);
        Phone.press(Phone.RIGHT);
        assertEquals(0, Main.cursorCol);
        // Nine presses on the same key still leave eight letters, because the ninth is not taken.
        for (int i = 0; i < 9; i++) {
            Phone.press(Phone.SELECT);
        }
        assertEquals("yyyyyyyy", Main.inputText);
        // 'erase' down to nothing; 'done' with nothing typed is not accepted
        Phone.press(Phone.RIGHT, Phone.DOWN);
        for (int i = 0; i < 8; i++) {
            Phone.press(Phone.SELECT);
        }
        assertEquals("", Main.inputText);
        // Left moves from 'erase' to 'done', and 'done' on empty text keeps screen 13 open.
        Phone.press(Phone.LEFT, Phone.SELECT);
        assertEquals(13, Main.currentScreen);
    }
}
