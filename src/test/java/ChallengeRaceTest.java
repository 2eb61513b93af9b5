import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ChallengeRaceTest {
    @Test
    public void replayCarRepeatsTheRecordedRun() throws Exception {
        Phone.start();
        Phone.startRace(1, 3);
        Phone.driveToFinish();
        int recorded = Main.raceTime;
        Phone.leaveResult(13);
        Phone.press(Phone.UP, Phone.SELECT);
        Phone.waitForScreen(9);
        // race against the run just recorded
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.press(Phone.SELECT);
        Phone.waitRacing();
        assertEquals(4, Main.gameMode);
        assertEquals(3, Main.trackIndex);
        assertEquals(3, Main.cars[1].mode);

        // the player waits on the start line
        int replayFinish = Phone.coastUntilFinished(1);
        // the recorded keys reach the line in the recorded time, give or take the ticks where a
        // key changed between the recording and the car reading it
        assertEquals(recorded, replayFinish, recorded / 50);
        Phone.driveToFinish();
        // YOU LOST: the replay car is ahead
        assertEquals(1, Main.place);
    }
}
