/*
 * Replays the logo screen from state 0 with introTime at 0. The handover to state 1 happens
 * between frames 29 and 31, after which every UI image and menu sprite must be loaded. System.out
 * is captured meanwhile and must not contain "err".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StartTest {

	@Test
	public void logoHandsOverToTheTitleMenuWithItsResources() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true));
		try {
			GameCanvas g = Play.start();
			g.introTime = 0;
			g.setState((byte) 0);
			Play.step(28);
			assertEquals(0, g.state);
			Play.step(3);
			assertEquals(1, g.state);
			Play.step(40);
		} finally {
			System.setOut(old);
		}
		GameCanvas g = Play.g;
		for (int i = 0; i < g.uiImages.length; i++) {
			assertNotNull(g.imageNames[i], g.uiImages[i]);
		}
		for (int i = 0; i < g.menuSprites.length; i++) {
			assertNotNull(g.menuSprites[i].actionFrames);
			assertNotNull(g.menuSprites[i].frameRects);
		}
		// The fourth menu sprite takes its originY from row 3 of spriteOffsets.
		assertEquals(g.spriteOffsets[3][1], g.menuSprites[3].originY);
		String log = out.toString();
		assertFalse(log, log.indexOf("err") >= 0);
	}
}
