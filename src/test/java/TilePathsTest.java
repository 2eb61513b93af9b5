/*
 * Checks that the start-line view of track 0 comes out pixel for pixel the same whether
 * Main.useCachedTiles is on, as game.jad sets it, or off. The view is captured twice through
 * startLineView, which walks the menus, holds DOWN through the countdown, presses STAR and takes a
 * frame before leaving the race. Below the blanked top part, the first capture must show plenty of
 * road and slow-ground pixels and none of HIDDEN.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TilePathsTest {
    /**
     * Pixel values compared directly against the int entries of the captured frame.
     */
    private static final int ROAD = 0x808080, SLOW_GROUND = 0x289628, HIDDEN = 15216800;

    @Test
    public void cachedAndCutTilesDrawTheSameTrack() throws Exception {
        Phone.start();
        assertTrue("usePreflippedTiles 1 in game.jad", Main.useCachedTiles);
        int[] cached = startLineView();
        // The flag is switched only after the first capture, so the second pass over the menus
        // draws with cut tiles; it can start again because startLineView ends back on screen 1.
        Main.useCachedTiles = false;
        int[] cut = startLineView();

        int road = 0, ground = 0;
        // Starts past the first 30 * 128 entries, which startLineView sets to 0, so that part
        // counts toward neither colour.
        for (int i = 30 * 128; i < cached.length; i++) {
            road += cached[i] == ROAD ? 1 : 0;
            // slow ground is a mirrored and rotated sheet column
            ground += cached[i] == SLOW_GROUND ? 1 : 0;
            assertTrue(cached[i] != HIDDEN);
        }
        // Requiring over 1000 pixels of each colour makes a blank or misdrawn track fail even if
        // both tile paths agree.
        assertTrue(road > 1000 && ground > 1000);
        assertArrayEquals(cached, cut);
    }

    /** A recording race on track 0 with down held, so the car stays on the start line. */
    private static int[] startLineView() throws Exception {
        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.press(Phone.SELECT);
        Phone.waitForScreen(5);
        assertEquals(0, Main.trackIndex);
        Phone.press(Phone.SELECT);
        Phone.down(Phone.DOWN);
        // DOWN stays held from before the countdown, and the frame is taken only once state is 1,
        // the race has started and the intro has ended.
        Phone.waitFor("countdown over", 20000,
                () -> Main.instance.state == 1 && Main.raceStarted && !Main.introActive);
        Phone.press(Phone.STAR);
        int[] frame = Phone.frame();
        Phone.up(Phone.DOWN);
        Phone.press(Phone.POUND);
        Phone.waitForScreen(1);
        // Blanking the same prefix in both captures keeps it out of both the counts and the array
        // comparison.
        for (int i = 0; i < 30 * 128; i++) {
            frame[i] = 0;
        }
        return frame;
    }
}
