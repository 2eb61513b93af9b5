import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Test;

public class LocalHighScoreTest {
    @Test
    public void topFiveTimeTakesANameAndIsKeptForTheTrack() throws Exception {
        Phone.start();
        // a track with no times saved yet shows the default table and leaves no store open
        Main.loadScores(3);
        assertEquals(4000, Main.scoreList[0]);
        try {
            RecordStore.deleteRecordStore("highscore3");
        } catch (RecordStoreNotFoundException e) {
        }
        Phone.startRace(0, 1);
        Phone.driveToFinish();
        int time = Main.raceTime;
        Phone.leaveResult(13);
        assertEquals("player", Main.inputText);
        // up wraps to 'done', right moves to 'erase': two letters erased, then left to 'done'
        Phone.press(Phone.UP, Phone.RIGHT, Phone.SELECT, Phone.SELECT, Phone.LEFT, Phone.SELECT);
        Phone.waitForScreen(7);
        assertEquals("play", Main.playerName);
        Main.loadScores(1);
        assertEquals("play", Main.nameList[0]);
        assertEquals(time, Main.scoreList[0]);

        // a time slower than all five goes straight to the table
        for (int i = 0; i < 5; i++) {
            Main.scoreList[i] = 10 + i;
        }
        Main.saveScores(1);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(12);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(1);
        Phone.startRace(0, 1);
        Phone.driveToFinish();
        Phone.leaveResult(7);
        assertEquals(10, Main.scoreList[0]);

        Phone.restart();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(7);
        assertEquals(1, Main.trackIndex);
        assertEquals(10, Main.scoreList[0]);
    }
}
