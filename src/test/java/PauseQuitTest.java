/*
 * Checks that star freezes frameTick and that a second press lets it run again. A host pauseApp
 * and startApp pair must pause the game without replacing its loop thread. Pound must end the
 * race, go back to screen 1 and clear cars.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class PauseQuitTest {
    @Test
    public void starPausesAndResumesHostPauseTooAndPoundQuitsToTheMainMenu() throws Exception {
        Phone.start();
        Phone.startRace(0, 0);
        Phone.press(Phone.STAR);
        assertTrue(Main.paused);
        int tick = Main.frameTick;
        Thread.sleep(300);
        // The 300 ms sleep spans many ticks, so an unchanged frameTick shows the loop is really
        // halted.
        assertEquals(tick, Main.frameTick);
        Phone.press(Phone.STAR);
        assertFalse(Main.paused);
        Phone.waitFor("race going on", 2000, () -> Main.frameTick > tick);

        Thread loop = Main.mainThread;
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(Main.paused);
        MIDletBridge.getMIDletAccess().startApp();
        assertSame(loop, Main.mainThread);
        assertTrue(loop.isAlive());
        // Star is still needed here, so startApp alone does not end the host's pause.
        Phone.press(Phone.STAR);
        assertFalse(Main.paused);

        Phone.press(Phone.POUND);
        Phone.waitForScreen(1);
        assertEquals(null, Main.cars);
    }
}
