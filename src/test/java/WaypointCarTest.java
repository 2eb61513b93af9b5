import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class WaypointCarTest {
    @Test
    public void challengeFromAnotherPlatformGetsTheWaypointCarAtTheRecordedPace() throws Exception {
        Phone.start();
        // a downloaded challenge recorded on another phone, on track 0 from start slot 0
        Main.loadTrack(0);
        int dx = Main.trackPoints[3] - Main.startPoints[0];
        int dy = Main.trackPoints[4] - Main.startPoints[1];
        // a pace at which the top speed comes out whole: 4 pixels a tick
        int pace = (Main.trackLength + Main.isqrt(dx * dx + dy * dy)) * 3 / 4;
        Main.startPoints = null;
        Main.challengeType = 0;
        Main.challengeSlot = 0;
        Main.challengeChar = 1;
        Main.challengeTrack = 0;
        Main.challengeSeed = 7;
        Main.challengeTime = pace;
        Main.challengeData = new byte[0];
        Main.challengeName = "rival";
        Main.challengeHost = "otherphone";
        Main.saveChallenge("challenge");

        Phone.press(Phone.SELECT, Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(9);
        Phone.press(Phone.DOWN, Phone.SELECT);
        Phone.waitForScreen(4);
        Phone.press(Phone.SELECT);
        Phone.waitRacing();
        assertEquals(5, Main.cars[1].mode);
        assertEquals(4, Main.cars[1].maxThrottle);

        // the player waits on the start line
        int carFinish = Phone.coastUntilFinished(1);
        // it speeds up over the first 40 ticks and cuts each path point by up to 15 pixels
        assertEquals(pace, carFinish, pace / 10);
        Phone.press(Phone.POUND);
        Phone.waitForScreen(1);
    }
}
