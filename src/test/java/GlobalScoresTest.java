import static org.junit.Assert.assertEquals;

import org.junit.Test;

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
    }
}
