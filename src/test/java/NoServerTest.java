/*
 * Points the game at a port that nothing listens on, so the global scores request fails. The game
 * shows the three-line error screen and moves on to screen 6 after about four seconds.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;

import org.junit.Test;

public class NoServerTest {
    @Test
    public void globalScoresWithoutTheServerShowTheErrorAndGoBack() throws Exception {
        Phone.start();
        // a port nothing listens on
        ServerSocket socket = new ServerSocket(0);
        Main.serverUrl = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        socket.close();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(21);
        assertArrayEquals(new String[] {"failed to download", "highscore from", "server"}, Main.menuItems);
        long shown = System.currentTimeMillis();
        Phone.waitForScreen(6);
        // The time is measured from when the error screen was first seen, with 500 ms allowed
        // either way.
        assertEquals(4000, System.currentTimeMillis() - shown, 500);
    }
}
