/*
 * On a fresh start, checks that the splash ran past 130 frames and that the options record was
 * seeded with its defaults, including the name "player". It then opens menu rows and backs out
 * with the right soft key. It also steps through characters and all four track names with their
 * thumbnails. Finally it checks that a name saved to options comes back into both playerName and
 * the keyboard text after a restart.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void splashThenMenusOpenAndOptionsRecordIsSeededThenLoaded() throws Exception {
        Phone.start();
        assertTrue("splash painted", Main.frameCount > 130);
        // The seeded record has ten bytes: three zeros, the six letters of the default name, then
        // a zero.
        assertArrayEquals(new byte[] {0, 0, 0, 'p', 'l', 'a', 'y', 'e', 'r', 0}, Main.readRecord("options"));

        Phone.press(Phone.SELECT);
        assertEquals(12, Main.currentScreen);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.SELECT);
        assertEquals(3, Main.currentScreen);
        Phone.press(Phone.SOFT_RIGHT, Phone.DOWN, Phone.DOWN, Phone.SELECT);
        assertEquals(6, Main.currentScreen);

        Phone.press(Phone.SOFT_RIGHT, Phone.UP, Phone.UP, Phone.SELECT, Phone.SELECT);
        assertEquals(4, Main.currentScreen);
        Phone.press(Phone.RIGHT);
        // Right moves characterIndex, and the first row takes that character's name.
        assertEquals(1, Main.characterIndex);
        assertEquals("slacker", Main.menuItems[0]);
        Phone.press(Phone.RIGHT, Phone.LEFT);
        assertEquals(0, Main.characterIndex);
        Phone.press(Phone.SELECT);
        assertEquals(5, Main.currentScreen);
        String[] names = {"oval", "elbow", "wedge", "fork"};
        for (int track = 0; track < 4; track++) {
            assertEquals(track, Main.trackIndex);
            assertEquals(names[track], Main.menuItems[0]);
            // Each track change redraws the thumbnail into panelImage, so road pixels must appear
            // for every track.
            assertTrue("thumbnail drawn", hasRoadPixel());
            Phone.press(Phone.RIGHT);
        }
        // Right on the last track keeps it at 3, so one left after the loop lands on 2.
        Phone.press(Phone.LEFT);
        assertEquals(2, Main.trackIndex);

        // The name is set and saved directly, so the restart tests loading alone, without the
        // keyboard.
        Main.playerName = "ann";
        Main.saveOptions();
        Phone.restart();
        assertEquals("ann", Main.playerName);
        assertEquals("ann", Main.inputText);
    }

    /** The thumbnail draws road in grey 0x4B4B4B into the panel. */
    private static boolean hasRoadPixel() {
        // getRGB fills the array row by row with the image width as the scan length, and alpha is
        // masked off before the compare.
        int[] rgb = new int[Main.panelImage.getWidth() * Main.panelImage.getHeight()];
        Main.panelImage.getRGB(rgb, 0, Main.panelImage.getWidth(), 0, 0, Main.panelImage.getWidth(),
                Main.panelImage.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if ((rgb[i] & 0xFFFFFF) == 0x4B4B4B) {
                return true;
            }
        }
        return false;
    }
}
