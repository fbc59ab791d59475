import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GameMIDlet extends MIDlet {

	static GameMIDlet instance;
	static Display display;
	static boolean paused;
	MilkGame game;

	public GameMIDlet () {
		instance = this;
	}

	protected final void startApp () {
		display = Display.getDisplay(this);
		if (game == null) {
			game = new MilkGame();
			// also shows the canvas when it opened on the RMS error screen
			paused = true;
		}
		game.refreshDisplay();
	}

	protected final void pauseApp () {
		paused = true;
	}

	public final void destroyApp (boolean unconditional) {
		notifyDestroyed();
	}
}
