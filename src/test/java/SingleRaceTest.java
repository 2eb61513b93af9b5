/*
 * Races against one mode 2 computer car on track 0 for three laps. While paused, it renders a
 * frame and finds player red 12 rows above the car's screen position. It then sets the other car's
 * raceProgress 500 ahead and then 500 behind to see the shown place follow. After the finish it
 * checks the result's place, time digits, end flag, map markers and best lap.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SingleRaceTest {
    private static final int PLAYER_RED = 0xE60000;

    @Test
    public void raceAgainstTheComputerCarRunsThreeLapsToTheResult() throws Exception {
        Phone.start();
        Phone.startRace(0, 0);
        assertEquals(0, Main.gameMode);
        assertEquals(2, Main.cars.length);
        assertEquals(2, Main.cars[1].mode);
        assertFalse("opening reveal done", Main.revealing);

        Phone.waitFor("both cars under way", 5000,
                () -> Main.cars[0].raceProgress > 200 && Main.cars[1].raceProgress > 200);
        Phone.press(Phone.STAR);
        // the player's car is drawn where it is on the track, relative to the view origin
        Racer player = Main.cars[0];
        int x = (player.posX >> 5) - Main.camX;
        // Screen y is 30 pixels lower than the camera offset alone, and it rises by a quarter of
        // hopHeight while the car hops.
        int y = (player.posY >> 5) - Main.camY + 30 - (player.hopHeight >> 2);
        int[] frame = Phone.frame();
        assertEquals(PLAYER_RED, frame[(y - 12) * 128 + x]);
        // the place shown follows the car ahead
        int own = player.raceProgress;
        Main.cars[1].raceProgress = own + 500;
        // hudPrev[6] shows one more than place, so place 1 appears as 2.
        Phone.waitFor("2nd place shown", 3000, () -> Main.place == 1 && Main.hudPrev[6] == 2);
        Main.cars[1].raceProgress = own - 500;
        Phone.waitFor("1st place shown", 3000, () -> Main.place == 0 && Main.hudPrev[6] == 1);
        Phone.press(Phone.STAR);

        Phone.driveToFinish();
        assertEquals(3, Main.cars[0].lapCount);
        Phone.waitFor("result", 5000, () -> Main.hudPrev[7] == 3);
        assertEquals(Main.place + 1, Main.hudPrev[6]);
        byte[] digits = new byte[6];
        Main.fillTimeDigits(Main.raceTime, digits, 0);
        for (int i = 0; i < 6; i++) {
            // The result's first six HUD bytes must be the race time's digits, as fillTimeDigits
            // writes them.
            assertEquals(digits[i], Main.hudPrev[i]);
        }
        for (int i = 0; i < 2; i++) {
            // A marker moves one pixel per 896 fixed-point units, which is 28 track pixels, and a
            // tolerance of 1 is allowed.
            assertEquals(-3 + Main.cars[i].posX / 896, Main.markerX[i], 1);
            assertEquals(-6 + Main.cars[i].posY / 896, Main.markerY[i], 1);
        }
        // With three laps the fastest is at most a third of the race time, so this bound holds for
        // any finished race.
        assertTrue(Main.bestLapTime > 0 && Main.bestLapTime < Main.raceTime / 2);

        // the default table's times are slower, so the time is a high score
        Phone.leaveResult(13);
    }
}
