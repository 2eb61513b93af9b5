/*
 * Asks a local GameServer for the challenge code "zz" through challenge > download. It expects the
 * not-found screen (21) with its two lines, and then a return to the challenge menu (screen 9).
 */
import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import server.GameServer;

public class UnknownCodeTest {
    @Test
    public void unknownCodeIsNotFoundAndGoesBackToTheChallengeMenu() throws Exception {
        Phone.start();
        GameServer server = Phone.startServer();
        // challenge > download, on a phone with no saved challenge
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(13);
        Phone.typeCode("zz");
        Phone.waitForScreen(21);
        assertArrayEquals(new String[] {"challenge not", "found"}, Main.menuItems);
        Phone.waitForScreen(9);
        server.stop();
    }
}
