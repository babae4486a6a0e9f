import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet. The first startApp creates the game screen and starts its loop; a later startApp,
 * after pauseApp, only tells the game to bring back its pending sound.
 */
public final class AppliMain extends MIDlet {
	private GameState game;

	protected final void startApp() {
		if (game == null) {
			game = new GameState(this);
			Display.getDisplay(this).setCurrent(game);
			game.start();
		} else {
			GameState.soundChanged = 1;
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		game.saveSettings();
	}

	/**
	 * Called by the exit confirmation: the settings are saved and the suite ends.
	 */
	public final void exitApp() {
		destroyApp(true);
		notifyDestroyed();
	}
}
