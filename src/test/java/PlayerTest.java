/*
 * Covers creating players, the ten-player cap and the player list. Names are typed with multi-tap
 * digits through Play.keys. A pending letter is dropped by CLEAR or committed after six idle
 * frames. A created player gets its name in RMS_Player and a store of its own name holding level
 * 0, time 0 and blocks 1.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayerTest {

	@Test
	public void newPlayerIsTypedAndStored() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		Play.menuItem(0);
		assertEquals(2, g.state);
		Play.keys("22"); // "b", pending
		Play.press(Play.CLEAR); // drops the pending letter
		Play.keys("3");
		// Six frames pass the multi-tap timeout, so "d" is committed and a later CLEAR removes it
		// as a whole letter.
		Play.step(6); // committed: "d"
		Play.keys("44");
		Play.press(Play.CLEAR); // drops the pending "h"
		Play.press(Play.CLEAR); // then the "d"
		assertEquals("", g.textEntry.text);
		Play.keys("444");
		Play.press(Play.SELECT);
		// After the first SELECT the player is stored and the creating notice shows; the second
		// SELECT leads to state 3.
		assertTrue(g.creatingPlayer);
		assertFalse(g.playerExists);
		assertArrayEquals(new String[] { "1", "i" }, Play.store("RMS_Player"));
		assertArrayEquals(new String[] { "0", "0", "1" }, Play.store("i"));
		Play.press(Play.SELECT);
		assertEquals(3, g.state);

		Play.press(Play.RIGHT_SOFT);
		Play.menuItem(0);
		Play.keys("444");
		Play.press(Play.SELECT);
		assertTrue(g.playerExists); // "玩家已存在!"
		assertEquals(1, g.playerNames.length);
		Play.press(Play.SELECT);
		assertEquals(3, g.state);

		Play.press(Play.RIGHT_SOFT);
		Play.menuItem(0);
		Play.press(Play.SELECT); // an empty name
		assertEquals(3, g.state);
		assertArrayEquals(new String[] { "1", "i" }, Play.store("RMS_Player"));

		Play.press(Play.RIGHT_SOFT);
		Play.menuItem(0);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
	}

	@Test
	public void tenPlayersShowTheCap() throws Exception {
		Play.menu();
		for (int i = 0; i < 10; i++) {
			Play.addPlayer("p" + i, 0, 0, 1);
		}
		Play.menuItem(0);
		assertEquals("玩家数已达上限,", Play.g.messages[0]);
	}

	@Test
	public void playerListPagesWrapsAndOpensTheModeMenu() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		Play.menuItem(1);
		assertNotNull(g.messages); // no players: "进入游戏前 请创建一个角色名."
		Play.press(Play.SELECT);
		assertEquals(2, g.state);

		Play.menu();
		for (int i = 0; i < 12; i++) {
			// Each player's blocks are i / 5 + 1, so p11 gets 11 / 5 + 1 = 3, the unlockedLevels
			// value read back at the end.
			Play.addPlayer("p" + i, i, 0, i / 5 + 1);
		}
		Play.menuItem(1);
		Play.press(Play.UP); // wraps to the last
		assertEquals(11, g.playerIndex);
		Play.press(Play.DOWN); // wraps to the first
		assertEquals(0, g.playerIndex);
		// Ten presses from index 0 reach index 10, the first row of the second page, which is why
		// visibleCount is 1 there.
		for (int i = 0; i < 10; i++) {
			Play.press(Play.DOWN);
		}
		assertEquals(10, g.playerIndex);
		assertEquals(1, g.visibleCount); // the second page shows again from its first row
		Play.press(Play.DOWN);
		Play.press(Play.SELECT);
		assertEquals(6, g.state);
		assertEquals("p11", g.currentPlayer);
		assertEquals(11, g.currentLevel);
		assertEquals(3, g.unlockedLevels);
		assertNull(g.messages);
	}
}
