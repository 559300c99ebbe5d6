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
			// Waits at most 100 × 50 ms for the canvas to exist.
			for (int i = 0; i < 100 && GameMidlet.gameView == null; i++) {
				Thread.sleep(50);
			}
			// A Form on the display takes the canvas off screen, so its frames are painted here by
			// step(); the sleep lets the switch settle.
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
			// Other characters are pressed as their char code: '2' is 50, which is
			// Canvas.KEY_NUM2.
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
		// Cleared so the menu loads names, items and images again for the empty stores.
		g.messages = null;
		g.playerNames = null;
		g.menuItems = null;
		g.uiImages = null;
		g.setState((byte) 1);
		step(40);
	}

	/** From the title menu, moves right to the item with this number and selects it. */
	static void menuItem(int item) {
		// At most seven presses, one round of the menu; if the item is never found the current one
		// is selected.
		for (int i = 0; i < 7 && g.menuItems[g.selectedIndex] != item; i++) {
			press(RIGHT);
		}
		press(SELECT);
	}

	/** Stores a player as the game does: the name in RMS_Player, level, time and blocks in its own. */
	static void addPlayer(String name, int level, int time, int blocks) throws Exception {
		RecordStore rs = RecordStore.openRecordStore("RMS_Player", true);
		// Record 1 holds the player count: with the count and "a" stored, adding "b" sets it to
		// "2".
		byte[] count = String.valueOf(Math.max(1, rs.getNumRecords())).getBytes();
		if (rs.getNumRecords() == 0) {
			rs.addRecord(count, 0, count.length);
		} else {
			rs.setRecord(1, count, 0, count.length);
		}
		rs.addRecord(name.getBytes(), 0, name.length());
		rs.closeRecordStore();
		rs = RecordStore.openRecordStore(name, true);
		// The player's own store holds level, time and blocks as records 1, 2 and 3.
		int[] values = { level, time, blocks };
		for (int i = 0; i < 3; i++) {
			byte[] v = String.valueOf(values[i]).getBytes();
			rs.addRecord(v, 0, v.length);
		}
		rs.closeRecordStore();
		g.uiImages = null; // the menu reads the names again
		step(1);
	}

	/** From the title menu: the first player, the level list at that player's level, loaded. */
	static void playLevel() {
		menuItem(1);
		press(SELECT);
		press(SELECT);
		press(SELECT);
		step(12);
	}

	/** Arrow moves, each played until every sprite has stopped or the level has ended. */
	static void move(String keys) {
		for (int i = 0; i < keys.length(); i++) {
			char c = keys.charAt(i);
			g.keyPressed(c == 'U' ? UP : c == 'D' ? DOWN : c == 'L' ? LEFT : RIGHT);
			step(2);
			// Two frames to start the move, then up to 300 more while sprites are busy.
			for (int f = 0; f < 300 && g.busy && !g.failed && !g.passed; f++) {
				step(1);
			}
		}
	}

	static String[] store(String name) throws Exception {
		// Opened with create true, so a store that does not exist comes back empty, and is
		// created.
		RecordStore rs = RecordStore.openRecordStore(name, true);
		String[] records = new String[rs.getNumRecords()];
		for (int i = 0; i < records.length; i++) {
			records[i] = new String(rs.getRecord(i + 1));
		}
		rs.closeRecordStore();
		return records;
	}
}
