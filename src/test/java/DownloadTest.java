/*
 * Saves a challenge and uploads it, then deletes the local copy both from the record store and
 * from memory. It types the code the server returned on the download keyboard, so the name, track
 * and data asserted afterwards can only have come back from the server. Selecting on the next
 * screen starts a race with a mode 3 car on track 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import server.GameServer;

public class DownloadTest {
    @Test
    public void codeDownloadsTheChallengeAndLeadsToItsRace() throws Exception {
        Phone.start();
        GameServer server = Phone.startServer();
        Phone.saveChallengeRecordedHere();
        String code = Phone.upload();
        Main.deleteRecord("challenge");
        // Clearing challengeData as well as the record keeps the later byte check from passing on
        // the copy still in memory.
        Main.challengeData = null;
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForScreen(9);
        // challenge > download, the row after new
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(13);
        Phone.typeCode(code);
        Phone.waitForScreen(4);
        assertEquals(4, Main.gameMode);
        assertEquals(2, Main.trackIndex);
        assertEquals(0, Main.challengeType);
        assertEquals("ann", Main.challengeName);
        assertArrayEquals(new byte[] {8, 9, 10}, Main.challengeData);
        Phone.press(Phone.SELECT);
        Phone.waitRacing();
        assertEquals(2, Main.trackIndex);
        assertEquals(3, Main.cars[1].mode);
        server.stop();
    }
}
