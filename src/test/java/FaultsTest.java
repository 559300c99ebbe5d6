/*
 * Drives the headless game through Play to check flows that cross screens: deleting a player,
 * passing a level, choosing a second player, running out of time and drawing the quit box. Each
 * test starts from Play.menu's reset title menu, presses keys, steps frames and then reads
 * GameCanvas fields and record stores. State 9 is loading and state 10 is playing.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class FaultsTest {

	/**
	 * Must start on the title menu. The first SELECT stores the typed name and the second goes on
	 * to the player list, state 3.
	 */
	static void newPlayer(String digits) {
		Play.menuItem(0);
		Play.keys(digits);
		Play.press(Play.SELECT); // creates the player
		Play.press(Play.SELECT); // on to the player list
	}

	/** Creates player "t" and plays level 0 from the level list up to the playing state. */
	static GameCanvas playFirstLevel() throws Exception {
		Play.menu();
		newPlayer("8");
		Play.press(Play.SELECT); // the player
		Play.press(Play.SELECT); // choose a level
		Play.press(Play.SELECT); // level 1
		Play.step(12);
		assertEquals(10, Play.g.state);
		return Play.g;
	}

	@Test
	public void deletedPlayerStaysDeletedAndTheOthersKeepTheirRecords() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		newPlayer("2");
		Play.press(Play.RIGHT_SOFT);
		newPlayer("22");
		// Record 1 of RMS_Player is the player count, and the names follow in the order they were
		// made.
		assertArrayEquals(new String[] { "2", "a", "b" }, Play.store("RMS_Player"));
		Play.press(Play.UP); // "a"
		Play.press(Play.SELECT);
		Play.press(Play.DOWN); // delete
		Play.press(Play.SELECT);
		Play.press(Play.SELECT); // confirmed
		assertArrayEquals(new String[] { "b" }, g.playerNames);
		String[] names = Play.store("RMS_Player");
		// The count falls to 1 and "b" is the next record, so the deleted name is gone from the
		// store as well as from playerNames.
		assertEquals("1", names[0]);
		assertEquals("b", names[1]);
	}

	@Test
	public void passedLevelAddsItsOwnTime() throws Exception {
		GameCanvas g = playFirstLevel();
		Play.press(Play.RIGHT);
		// Level 0 ends after one move right. The 100-frame cap makes a level that never passes
		// fail the assert instead of hanging.
		for (int i = 0; i < 100 && !g.passed; i++) {
			Play.step(1);
		}
		assertTrue(g.passed);
		int elapsed = g.elapsed;
		Player tune = g.bgMusic.player;
		Play.step(20);
		assertEquals(9, g.state);
		assertEquals(Player.CLOSED, tune.getState()); // the level's tune is stopped and let go
		assertEquals("1", Play.store("t")[0]);
		// The player's store holds the reached level first and the time divided by ten second.
		// With integer division, an elapsed of 1235 stores "123".
		assertEquals(String.valueOf(elapsed / 10), Play.store("t")[1]);
		Play.step(11);
		assertEquals(10, g.state);
		assertEquals(1, g.currentLevel);
	}

	@Test
	public void secondPlayerChosenKeepsTheFirstThroughTwoLevelLoads() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		Play.addPlayer("a", 0, 0, 1);
		Play.addPlayer("b", 0, 0, 1);
		Play.menuItem(1);
		Play.press(Play.DOWN); // "b"
		Play.press(Play.SELECT);
		Play.press(Play.SELECT);
		Play.press(Play.SELECT);
		Play.step(12);
		assertEquals(10, g.state);
		// addPlayer stored "a" before "b". Choosing "b" moves it to the front, and the check after
		// the next load shows that order stays.
		assertArrayEquals(new String[] { "2", "b", "a" }, Play.store("RMS_Player"));
		Play.move("R"); // level 1 passed
		Play.step(31);
		assertEquals(1, g.currentLevel);
		assertEquals(10, g.state);
		assertArrayEquals(new String[] { "2", "b", "a" }, Play.store("RMS_Player"));
	}

	@Test
	public void timeOutShowsTheFailKeysAndLoadsTheDeadTune() throws Exception {
		GameCanvas g = playFirstLevel();
		// Cleared so that the non-null check below can pass only if the timeout loads it again.
		g.endMusic = null; // as at a fresh start
		Play.step(1510);
		assertTrue(g.timeUp && g.failed);
		assertEquals("继续", g.leftSoftText);
		assertEquals("返回", g.rightSoftText);
		assertNotNull(g.endMusic);
	}

	@Test
	public void quitQuestionBoxIsNotCutAfterTheMenuSprites() throws Exception {
		Play.menu();
		Play.menuItem(6);
		assertEquals(11, Play.g.state);
		Play.step(1);
		// getRGB fills a one-pixel-wide column at x = 210 for all 320 rows with a scan length of
		// 1, so column[y] is row y.
		int[] column = new int[320];
		Play.screen.getRGB(column, 0, 1, 210, 0, 1, 320); // right of x = 176, inside the box
		boolean top = false;
		for (int y = 0; y < 320; y++) {
			top |= (column[y] & 0xffffff) == 0xb4c8f0; // window1
		}
		assertTrue(top);
	}
}
