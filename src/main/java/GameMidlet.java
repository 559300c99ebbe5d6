/*
 * Runs the game as a MIDP application: the constructor keeps the running instance and the game
 * canvas in static fields, startApp puts that canvas on screen, and quitApp ends the application
 * through the stored instance. Three static helpers convert between key codes and Canvas game
 * actions, so numeric keys and negative arrow codes act alike.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMidlet extends MIDlet {

	/**
	 * Stays null if building the canvas throws, since the constructor only prints the exception.
	 */
	public static GameCanvas gameView;
	public static GameMidlet instance;

	public GameMidlet() {

		try {
			instance = this;
			gameView = new GameCanvas(this);
			System.out.println("GameMidlet ini finished!");
		} catch (Exception e) {
			System.out.println("GameMidlet err?" + e);
		}
	}

	//Implementation of MIDlet
	public final void startApp() throws MIDletStateChangeException {
		try {
			Display.getDisplay(this).setCurrent(gameView);
		} catch (Exception e) {
		}
	}

	public final void pauseApp() {
	}

	public final void destroyApp(boolean pausedUnexpectedly)
			throws MIDletStateChangeException {
	}

	public final void quitApp() {
		try {
			// notifyDestroyed ends the application without destroyApp being called; if no instance
			// was ever stored this throws and is only printed.
			instance.notifyDestroyed();
			System.gc();
		} catch (Exception e) {
			System.out.println("quitApp err:" + e);
		}
	}

	// key adapter functions
	public static int minisoyoKeyConvert(int keyCode) {
		// Each listed case and the default return the argument unchanged.
		switch (keyCode) {
		case -6:
			return -6;
		case -7:
			return -7;
		case -5:
			return -5;
		case -1:
			return -1;
		case -2:
			return -2;
		case -3:
			return -3;
		case -4:
			return -4;
		default:
			return keyCode;
		}
	}

	/**
	 * Both the numeric key and the negative arrow code give the same action. Unmapped keys
	 * give 0.
	 */
	public static int minisoyoGameAction(int keyCode) {
		switch (keyCode) {
		case Canvas.KEY_NUM2: // up
		case -1:
			return Canvas.UP;
		case Canvas.KEY_NUM4: // left
		case -3:
			return Canvas.LEFT;
		case Canvas.KEY_NUM6: // right
		case -4:
			return Canvas.RIGHT;
		case Canvas.KEY_NUM8: // down
		case -2:
			return Canvas.DOWN;
		case Canvas.KEY_NUM5: // fire
		case -5:
			return Canvas.FIRE;
		case Canvas.KEY_NUM7:
			return Canvas.GAME_A;
		case Canvas.KEY_NUM9:
			return Canvas.GAME_B;
		case Canvas.KEY_POUND:
			return Canvas.GAME_D;
		case Canvas.KEY_STAR:
			return Canvas.GAME_C;
		default:
			return 0;
		}
	}

	/**
	 * Inverse of minisoyoGameAction for the nine actions: UP gives -1, which maps back to UP, and
	 * GAME_C gives the star key, which maps back to GAME_C. Any other action gives 0.
	 */
	public static int minisoyoKeyCode(int gameAction) {
		switch (gameAction) {
		case Canvas.UP:
			return -1;
		case Canvas.DOWN:
			return -2;
		case Canvas.LEFT:
			return -3;
		case Canvas.RIGHT:
			return -4;
		case Canvas.FIRE:
			return -5;
		case Canvas.GAME_A:
			return Canvas.KEY_NUM7;
		case Canvas.GAME_B:
			return Canvas.KEY_NUM9;
		case Canvas.GAME_C:
			return Canvas.KEY_STAR;
		case Canvas.GAME_D:
			return Canvas.KEY_POUND;
		default:
			return 0;
		}
	}
}
