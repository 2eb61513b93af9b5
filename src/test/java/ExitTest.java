import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void rightSoftKeyOnMainMenuEndsTheMidlet() throws Exception {
        Phone.start();
        // no settle after the key: the MIDlet may be gone before the host's event thread comes back
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Phone.SOFT_RIGHT);
        Phone.waitFor("MIDlet destroyed", 5000,
                () -> !(MIDletBridge.getCurrentMIDlet() instanceof NetbabyGrandPrix));
        assertFalse(Main.instance.running);
    }
}
