/*
 * Checks the pay-per-level prompt. Choosing a level either opens the prompt in state 12 or loads
 * the level, and SELECT starts a charge in state 13 whose answer comes from PaymentClient. The
 * third record of the player's store, the blocks value, stays 1 after an unpaid charge and becomes
 * 2 after a paid one.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PaymentTest {

	/** Selects the player's own level from the level list: state 9, then its first frame: loading or the prompt. */
	static GameCanvas choose(int level, int blocks) throws Exception {
		Play.menu();
		Play.addPlayer("t", level, 0, blocks);
		Play.menuItem(1);
		Play.press(Play.SELECT);
		Play.press(Play.SELECT);
		Play.press(Play.SELECT);
		Play.step(1);
		return Play.g;
	}

	static void charge() throws Exception {
		Play.press(Play.SELECT);
		assertEquals(13, Play.g.state);
		// Steps a frame and sleeps 10 ms until messages is set, for at most 100 rounds, so a
		// charge that never answers ends the wait instead of hanging.
		for (int i = 0; i < 100 && Play.g.messages == null; i++) {
			Play.step(1);
			Thread.sleep(10);
		}
	}

	@Test
	public void sixthLevelAsksForPaymentUnpaidAndPaid() throws Exception {
		GameCanvas g = choose(5, 1);
		assertEquals(12, g.state);
		assertEquals("本游戏按关收费", g.messages[0]);
		charge();
		assertEquals("收费失败!", g.messages[0]);
		Play.press(Play.SELECT);
		assertEquals(1, g.state);
		assertEquals("1", Play.store("t")[2]);

		g = choose(5, 1);
		// Reset in finally so that later charges answer unpaid again even if this charge throws.
		PaymentClient.answerPaid(true);
		try {
			charge();
		} finally {
			PaymentClient.answerPaid(false);
		}
		assertEquals("收费成功!", g.messages[0]);
		assertEquals("关卡:10.", g.messages[2]);
		assertEquals("2", Play.store("t")[2]);
		Play.press(Play.SELECT);
		Play.step(12);
		assertEquals(10, g.state);
		assertEquals(5, g.currentLevel);
	}

	@Test
	public void levelsBelowTheBlocksAndTheLastLevelAreFree() throws Exception {
		// Level 4 with 1 block loads, while level 5 with 1 block and level 10 with 2 blocks
		// prompt; level 30 loads even with 1 block.
		GameCanvas g = choose(4, 1);
		Play.step(12);
		assertEquals(10, g.state);
		g = choose(10, 2);
		assertEquals(12, g.state);
		g = choose(30, 1);
		Play.step(12);
		assertEquals(10, g.state);
	}

	@Test
	public void lastLevelNoticeThenRankings() throws Exception {
		GameCanvas g = choose(29, 6);
		Play.step(12);
		Play.move("UDL"); // passes level 29
		Play.step(20);
		assertEquals(10, g.state);
		assertEquals("为酬谢玩家的支持", g.messages[0]);
		Play.press(Play.SELECT);
		assertNull(g.messages);
		Play.step(12);
		assertEquals(10, g.state);
		assertEquals(30, g.currentLevel);
		Play.move("LD"); // passes level 30
		Play.step(20);
		assertEquals(7, g.state);
		assertEquals("t", g.rankings[0][0]);
		assertEquals("30", g.rankings[0][1]);
	}
}
