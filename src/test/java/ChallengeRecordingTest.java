/*
 * Drives a recorded race (mode row 1) on track 2 to the finish and checks that the run is kept,
 * first as the "temp" record and then, after the right soft key, as the "challenge" record. The
 * loaded record must match the race's time and track, the default player name and the platform.
 * The challenge menu then gains "new" and "download" rows, and retry starts another recording
 * race.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ChallengeRecordingTest {
    @Test
    public void recordedRunIsNamedAndKeptAsTheSavedChallenge() throws Exception {
        Phone.start();
        Phone.startRace(1, 2);
        assertEquals(1, Main.gameMode);
        // Only the player's car is on the track in this mode.
        assertEquals(1, Main.cars.length);
        Phone.driveToFinish();
        // The time is read right after the finish, before the result screen is left, because the
        // saved challenge time must equal it exactly.
        int time = Main.raceTime;
        Phone.leaveResult(13);
        // up wraps to 'done'
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitForScreen(9);
        assertArrayEquals(new String[] {"retry", "race against", "upload"}, Main.menuItems);
        assertTrue(Main.recordExists("temp"));

        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(12);
        assertTrue(Main.hasChallenge("challenge"));
        Main.loadChallenge("challenge");
        assertEquals(time, Main.challengeTime);
        assertEquals(2, Main.challengeTrack);
        assertEquals("player", Main.challengeName);
        assertEquals(Main.platformName(), Main.challengeHost);
        assertTrue(Main.challengeData.length > 0);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        assertArrayEquals(new String[] {"new", "race against", "upload", "download"}, Main.menuItems);

        // retry records a new run
        Phone.press(Phone.SELECT, Phone.SELECT);
        Phone.waitForScreen(5);
        assertEquals(1, Main.gameMode);
    }
}
