/*
 * Checks GameMidlet's three static key helpers against one table. minisoyoGameAction maps both a
 * digit key and its negative arrow code to the same game action, minisoyoKeyCode maps that action
 * back to the arrow code, and minisoyoKeyConvert returns arrow codes unchanged. Other keys survive
 * the round trip through action and back, while 49 gets action 0 and the unknown action 12345 gets
 * code 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class KeyAdapterTest {

	@Test
	public void digitAndArrowGiveOneActionThatMapsBack() {
		// {digit key, arrow or device code, game action}
		int[][] keys = { { Canvas.KEY_NUM2, -1, Canvas.UP }, { Canvas.KEY_NUM8, -2, Canvas.DOWN },
				{ Canvas.KEY_NUM4, -3, Canvas.LEFT }, { Canvas.KEY_NUM6, -4, Canvas.RIGHT },
				{ Canvas.KEY_NUM5, -5, Canvas.FIRE } };
		for (int i = 0; i < keys.length; i++) {
			assertEquals(keys[i][2], GameMidlet.minisoyoGameAction(keys[i][0]));
			assertEquals(keys[i][2], GameMidlet.minisoyoGameAction(keys[i][1]));
			assertEquals(keys[i][1], GameMidlet.minisoyoKeyCode(keys[i][2]));
			assertEquals(keys[i][1], GameMidlet.minisoyoKeyConvert(keys[i][1]));
		}
		// keys with no arrow code come back as themselves
		int[] others = { Canvas.KEY_NUM7, Canvas.KEY_NUM9, 42, 35 };
		for (int i = 0; i < others.length; i++) {
			assertEquals(others[i], GameMidlet.minisoyoKeyCode(GameMidlet.minisoyoGameAction(others[i])));
		}
		assertEquals(-6, GameMidlet.minisoyoKeyConvert(-6));
		assertEquals(49, GameMidlet.minisoyoKeyConvert(49));
		assertEquals(0, GameMidlet.minisoyoGameAction(49));
		assertEquals(0, GameMidlet.minisoyoKeyCode(12345));
	}
}
