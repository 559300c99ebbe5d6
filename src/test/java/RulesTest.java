/*
 * Unit-checks helpers on the started emulator, each with a fresh object: TextEntry's multi-tap
 * modes, Resources' text splitting and array helpers, RecordStoreManager's save-over-or-append
 * rule and Sprite's frame stepping. TextEntry is fed through keyPressed on the canvas with one
 * update per key, so clearKeys runs first to keep earlier keys out of a new entry.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

public class RulesTest {

	static TextEntry entry(int mode) throws Exception {
		Play.start().clearKeys();
		TextEntry t = new TextEntry(Play.g, 240, 320);
		t.multiTapMode = (byte) mode;
		return t;
	}

	static void type(TextEntry t, String digits) {
		for (int i = 0; i < digits.length(); i++) {
			Play.g.keyPressed(digits.charAt(i));
			t.update();
		}
	}

	static void idle(TextEntry t, int updates) {
		for (int i = 0; i < updates; i++) {
			t.update();
		}
	}

	@Test
	public void multiTapModes() throws Exception {
		TextEntry t = entry(0);
		// In mode 0, four taps cycle a, b, c, 2 and leave "2" pending. Key 3 commits it and leaves
		// "d" pending, and the idle updates commit "d".
		type(t, "2222"); // a b c 2: the digit is one of the letters
		type(t, "3"); // another key commits the pending one
		idle(t, 6); // so does the timeout
		assertEquals("2d", t.text);

		t = entry(1);
		type(t, "220");
		idle(t, 6);
		assertEquals("220", t.text);

		t = entry(2);
		type(t, "2222"); // a b c A: the digit is skipped
		// Five idle updates leave the letter pending and the sixth commits it, so the timeout is
		// six updates.
		idle(t, 5);
		assertEquals("", t.text);
		idle(t, 1);
		assertEquals("A", t.text);
		type(t, "9999"); // w x y z
		idle(t, 6);
		assertEquals("Az", t.text);

		t = entry(2);
		type(t, "20"); // key 0 commits the pending "a" and adds nothing
		idle(t, 6);
		assertEquals("a", t.text);
	}

	@Test
	public void splitTextKeepsLinesNarrowerThanTheWidthAndBreaksAtHash() throws Exception {
		Play.start();
		Font f = Resources.smallFont;
		String text = "WWWWWWWWWWWWWWWWWWWW#ab";
		// w is one pixel wider than five W's, so a line of five W's still passes the strict
		// less-than check below.
		int w = f.stringWidth("WWWWW") + 1;
		String[] lines = Resources.splitText(text.toCharArray(), f, w, Play.screen.getGraphics(), "#");
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(f.stringWidth(lines[i]) < w);
			// The hash goes back only after the second-to-last line, where the break came from, so
			// the joined lines must rebuild the text exactly.
			all.append(lines[i]).append(i == lines.length - 2 ? "#" : "");
		}
		assertEquals(text, all.toString());
		assertEquals("ab", lines[lines.length - 1]);
		assertNull(Resources.splitText(new char[0], f, w, Play.screen.getGraphics(), "#"));
	}

	@Test
	public void arrayHelpersAtTheirEdges() {
		assertArrayEquals(new String[] { "x" }, Resources.appendString(null, "x"));
		assertArrayEquals(new String[] { "a", "x" }, Resources.appendString(new String[] { "a" }, "x"));
		assertArrayEquals(new String[] { "a", "c" },
				Resources.removeString(new String[] { "a", "b", "c" }, 1));
		assertNull(Resources.removeString(new String[] { "a" }, 0));
		assertNull(Resources.removeString(new String[] { "a", "b" }, 2));
		byte[] e = { 1 };
		assertEquals(1, Resources.appendBytes(null, e).length);
		byte[][] two = Resources.appendBytes(new byte[][] { { 0 } }, e);
		// assertEquals on arrays compares references, so the helpers place the given array object
		// itself in the result.
		assertEquals(e, two[1]);
		assertEquals(e, Resources.removeBytes(two, 0)[0]);
		assertNull(Resources.removeBytes(new byte[][] { e }, 0));
		// A 200-slot array grows to 201 slots with the new item last.
		assertEquals("x", Resources.appendString(new String[200], "x")[200]);
		assertEquals(e, Resources.appendBytes(new byte[200][], e)[200]);
	}

	@Test
	public void recordsAreSavedOverOrAppended() throws Exception {
		Play.start();
		RecordStoreManager m = new RecordStoreManager();
		m.open("rules");
		m.saveRecordString(1, "a"); // appended as record 1
		m.saveRecordString(1, "b"); // saved over it
		m.saveRecordString(7, "c"); // no record 7: appended as record 2
		assertEquals("b", m.getRecordString(1));
		assertEquals("c", m.getRecordString(2));
		assertNull(m.getRecord(3));
		assertEquals("", m.getRecordString(3));
		m.deleteStore("rules");
		m.open("rules"); // a deleted store opens again, empty
		assertNull(m.getRecord(1));
		m.deleteStore("rules");
	}

	@Test
	public void nextFrameHoldsTheLastFrameForTheRepeatsThenWraps() {
		Sprite s = new Sprite();
		s.actionFrames = new short[][][] { { {}, {}, {} }, { {} } };
		s.setMaxRepeat(2);
		int[] frames = new int[6];
		for (int i = 0; i < frames.length; i++) {
			s.nextFrame();
			frames[i] = s.frame;
		}
		// From frame 0, two steps reach frame 2, which is held for the two repeats before wrapping
		// to 0.
		assertArrayEquals(new int[] { 1, 2, 2, 2, 0, 1 }, frames);
		s.setAction((byte) 1);
		assertEquals(0, s.frame); // a new action starts at its first frame
		s.nextFrame();
		assertEquals(0, s.frame); // a single frame never advances
	}
}
