/*
 * Toggles sound in the options menu and checks that the options record changes only when the menu
 * is left with the right soft key, and that the setting survives a restart.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class OptionsTest {
    @Test
    public void soundToggleIsSavedOnBackAndShownAfterRestart() throws Exception {
        Phone.start();
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("sound: off", Main.menuItems[0]);
        Phone.press(Phone.SELECT);
        assertEquals(3, Main.currentScreen);
        assertEquals("sound: on", Main.menuItems[0]);
        // Byte 0 of "options" still holds 0 while the menu is open; it is written only on leaving.
        assertEquals(0, Main.readRecord("options")[0]);
        Phone.press(Phone.SOFT_RIGHT);
        assertEquals(1, Main.readRecord("options")[0]);

        Phone.restart();
        Phone.press(Phone.DOWN, Phone.SELECT);
        assertEquals("sound: on", Main.menuItems[0]);
    }
}
