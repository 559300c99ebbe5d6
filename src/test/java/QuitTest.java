/*
 * Menu item 6 opens the quit question. RIGHT_SOFT returns to the title menu and clears messages,
 * while SELECT ends the MIDlet, which shows as MIDletBridge no longer having its context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class QuitTest {

	@Test
	public void quitQuestionGoesBackOrEndsTheMidlet() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		Play.menuItem(6);
		assertEquals("你要退出游戏吗?", g.messages[0]);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
		assertNull(g.messages);
		Play.menuItem(6);
		assertNotNull(MIDletBridge.getMIDletContext(GameMidlet.instance));
		Play.press(Play.SELECT);
		assertNull(MIDletBridge.getMIDletContext(GameMidlet.instance)); // notifyDestroyed
	}
}
