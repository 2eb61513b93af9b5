/*
 * Starts the MIDlet. The first startApp call records itself as the shared instance and loads
 * stored options. When no options record exists, it writes defaults, sets the unlock level and
 * clears six records. It then reads frame-skip, tile-cache and server-URL settings from the
 * application properties into Main's static fields. Only after that does it create the Main view,
 * show it and run it on a new thread, so Main starts with settled settings. Later startApp calls
 * do nothing, and pauseApp forwards to the view.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public class NetbabyGrandPrix extends MIDlet implements CommandListener {
	
	public static NetbabyGrandPrix instance = null;
	
    private Main gameView;

    public final void startApp()
    {
    	// The platform calls startApp again after a pause, and this guard stops a second view and
    	// thread from being created.
    	if (instance == null) {
			instance = this;

			Main.statusMessage = "";
			// load saved game data

			if (!Main.recordExists("options")) {
				Main.firstRun = true;
				Main.soundOn = false;
				Main.vibraOption = 0;
				Main.playerName = "player";
				Main.saveOptions();
				Main.setUnlocked(5);
				for (int unlock = 0; unlock < 6; unlock++) {
					Main.clearRecord(unlock);
				}
			}
			else {
				Main.loadOptions();
			}

			Main.inputText = Main.playerName;

			// read JAD properties
			String gameFrameSkip = getAppProperty("gameFrameSkip");
			String menuFrameSkip = getAppProperty("menuFrameSkip");
			String baseURL = getAppProperty("baseURL");
			String usePreflippedTiles = getAppProperty("usePreflippedTiles");
			
			// A property that is present but not numeric makes Integer.parseInt throw, so the
			// startup sequence stops here.
			if (gameFrameSkip != null)
				Main.logicSteps = Integer.parseInt(gameFrameSkip);
			else // default
				Main.logicSteps = 3;
			
			if (usePreflippedTiles != null)
				Main.useCachedTiles = Integer.parseInt(usePreflippedTiles) != 0;
			else // default
				Main.useCachedTiles = false;
			
			if (menuFrameSkip != null)
				Main.menuSteps = Integer.parseInt(menuFrameSkip);
			else // default
				Main.menuSteps = 2;
			
			if (baseURL != null)
				Main.serverUrl = baseURL;
			else // default
				Main.serverUrl = "http://server.example/game/";
			
			// Clamps both frame-skip counts to at least 1, so a property of 0 or -2 becomes 1.
			if (Main.logicSteps <= 0) Main.logicSteps = 1; // default
			if (Main.menuSteps <= 0) Main.menuSteps = 1; // default
				

			Main.deviceType = Main.platformName();
			
			gameView = new Main(this);
			Display.getDisplay(this).setCurrent(gameView);
			
			Main.mainThread = new Thread(gameView);
			Main.mainThread.start();
			System.gc();
    	}
    }

    public final void pauseApp()
    {
        gameView.pause();
    }

    public final void destroyApp(boolean unconditional)
    {
    }

    public final void commandAction(Command c, Displayable d) {
    }
}
