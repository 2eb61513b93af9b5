/*
 * Saves a challenge, uploads it to a local GameServer, and checks that the returned code is 1 to 8
 * lower-case letters and is also held in Main.challengeCode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import server.GameServer;

public class UploadTest {
    @Test
    public void savedRunIsUploadedAndItsCodeShown() throws Exception {
        Phone.start();
        GameServer server = Phone.startServer();
        Phone.saveChallengeRecordedHere();
        String code = Phone.upload();
        assertTrue(code, code.matches("[a-z]{1,8}"));
        assertEquals(code, Main.challengeCode);
        server.stop();
    }
}
