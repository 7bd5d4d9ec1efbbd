/*
 * MIDlet entry point: the constructor builds a GameCanvas and runs it on its own thread, startApp
 * makes that canvas current, and destroyApp reports the exit to the system.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet{
	public Main() {
		display = Display.getDisplay(this);
		gameView = new GameCanvas(this, display);

		// Create and start game thread
		gameThread = new Thread(gameView);
		gameThread.start();
	}

	// Application lifecycle methods
	protected void startApp() {
		display.setCurrent(gameView);
	}

	protected void pauseApp() {
		// Not used
	}

	protected void destroyApp(boolean unconditional) {
		notifyDestroyed();
	}

	private GameCanvas gameView;
	private Display display;
	private Thread gameThread;
}
