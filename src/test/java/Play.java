import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Starts GameMidlet headless once per JVM, then steps its frames and presses its keys. */
public class Play {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6,
			RIGHT_SOFT = -7, CLEAR = -8;

	static GameCanvas g;
	static Image screen;

	static GameCanvas start() throws Exception {
		if (g == null) {
			org.microemu.app.Headless.main(new String[] { "--appclassloader", "system",
					"--resizableDevice", "240", "320", "GameMidlet" });
			for (int i = 0; i < 100 && GameMidlet.gameView == null; i++) {
				Thread.sleep(50);
			}
			Display.getDisplay(GameMidlet.instance).setCurrent(new Form(""));
			Thread.sleep(300);
			g = GameMidlet.gameView;
			screen = Image.createImage(240, 320);
		}
		return g;
	}

	static void step(int frames) {
		Graphics gr = screen.getGraphics();
		for (int i = 0; i < frames; i++) {
			g.paint(gr);
		}
	}

	static void press(int key) {
		g.keyPressed(key);
		step(1);
	}

	/** Presses each key of the string: digits as themselves, U D L R as arrows. */
	static void keys(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			press(c == 'U' ? UP : c == 'D' ? DOWN : c == 'L' ? LEFT : c == 'R' ? RIGHT : c);
		}
	}

	/** A fresh start on the title menu: no players, no record stores. */
	static void menu() throws Exception {
		start();
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		g.messages = null;
		g.playerNames = null;
		g.levelOrder = null;
		g.uiImages = null;
		g.setState((byte) 1);
		step(40);
	}

	/** From the title menu, moves right to the item with this number and selects it. */
	static void menuItem(int item) {
		for (int i = 0; i < 7 && g.levelOrder[g.selectedIndex] != item; i++) {
			press(RIGHT);
		}
		press(SELECT);
	}

	static String[] store(String name) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		String[] records = new String[rs.getNumRecords()];
		for (int i = 0; i < records.length; i++) {
			records[i] = new String(rs.getRecord(i + 1));
		}
		rs.closeRecordStore();
		return records;
	}
}
