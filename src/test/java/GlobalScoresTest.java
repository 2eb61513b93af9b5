/*
 * Saves a local best of 1234 for "ann" on track 2 and opens the global table through the menus
 * against a local GameServer. The sent entry comes back at index 10, while index 0 keeps the
 * default "racer". A second part points serverUrl at a JDK HttpServer that sends a 4-byte body as
 * two writes 300 ms apart. It checks that httpPost returns all four bytes and does not stop after
 * the first read.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import server.GameServer;

public class GlobalScoresTest {
    @Test
    public void changedLocalBestIsSentAndTheGlobalTableListsIt() throws Exception {
        Phone.start();
        GameServer server = Phone.startServer();
        Main.initScores(5);
        Main.scoreList[0] = 1234;
        Main.nameList[0] = "ann";
        Main.saveScores(2);

        // highscores > global
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(18);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(8);
        assertEquals(2, Main.trackIndex);
        assertEquals("ann", Main.nameList[10]);
        assertEquals(1234, Main.scoreList[10]);
        // tracks with no global entries keep the default rows
        assertEquals("racer", Main.nameList[0]);
        server.stop();

        // a reply that arrives in two parts is read whole
        HttpServer split = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        split.createContext("/", exchange -> {
            // The declared length of 4 tells the client the body is incomplete after the first two
            // bytes, so a reader that stops at the first chunk would get only {1, 2}.
            exchange.sendResponseHeaders(200, 4);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[] {1, 2});
            body.flush();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
            body.write(new byte[] {3, 4});
            exchange.close();
        });
        split.start();
        Main.serverUrl = "http://127.0.0.1:" + split.getAddress().getPort() + "/";
        assertArrayEquals(new byte[] {1, 2, 3, 4}, Main.httpPost("highscore.php", new byte[0]));
        split.stop(0);
    }
}
