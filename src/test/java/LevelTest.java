import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelTest {

	/** Level n (0-based), started from the level list of a player who has reached it. */
	static GameCanvas level(int n) throws Exception {
		Play.menu();
		// Seven blocks keep every level clear of the payment prompt; one block covers only levels
		// 0 to 4.
		Play.addPlayer("t", n, 0, 7);
		Play.playLevel();
		assertEquals(10, Play.g.state);
		assertEquals(n, Play.g.currentLevel);
		return Play.g;
	}

	static void assertAt(Sprite s, int row, int col) {
		assertEquals(row, s.row);
		assertEquals(col, s.column);
	}

	@Test
	public void levelListRunsToTheHighestLevelAndLoadsTheChoice() throws Exception {
		Play.menu();
		Play.addPlayer("t", 3, 0, 1);
		GameCanvas g = Play.g;
		Play.menuItem(1);
		Play.press(Play.SELECT);
		Play.press(Play.SELECT);
		assertEquals(5, g.state);
		assertEquals(3, g.selectedItem);
		Play.press(Play.DOWN);
		assertEquals(0, g.selectedItem); // four levels, wrapping
		Play.press(Play.UP);
		Play.press(Play.UP);
		Play.press(Play.SELECT);
		assertEquals(9, g.state);
		// Loading counts loadProgress from 1 to 10 in state 9, one step a frame; the eleventh
		// frame starts play.
		for (int i = 1; i <= 10; i++) {
			Play.step(1);
			assertEquals(i, g.loadProgress);
			assertEquals(9, g.state);
		}
		Play.step(1);
		assertEquals(10, g.state);
		assertEquals(2, g.currentLevel);
		assertEquals(7, g.map.rows);
		assertNotNull(g.sprites);
		assertNotNull(g.timeImages);
	}

	@Test
	public void spritesMoveTogetherAndStopAtTheEdgeWallsAndRoadblocks() throws Exception {
		GameCanvas g = level(5); // mouse (0,0), dog (0,3), door (0,5)
		Play.move("R");
		assertAt(g.sprites[1], 0, 5); // the dog at the grid edge, on the door
		assertAt(g.sprites[0], 0, 4); // the mouse behind it
		assertTrue(g.sprites[0].active && g.sprites[1].active);
		assertFalse(g.failed || g.passed);

		g = level(4); // mouse (0,0), cat (3,0) with a wall on its right
		Play.move("R");
		assertAt(g.sprites[0], 0, 5);
		assertAt(g.sprites[1], 3, 0);

		g = level(2); // mouse (0,0), roadblock (0,3), door (3,3)
		Play.move("R");
		assertAt(g.sprites[0], 0, 3);
		Play.move("D"); // leaves the roadblock
		assertTrue(g.passed);
	}

	@Test
	public void bombHoleCatAndOpenEdgeEndTheLevel() throws Exception {
		GameCanvas g = level(2);
		Play.move("D"); // onto the bomb at (6,0)
		assertTrue(g.failed);
		// The bomb is taken off the map, object code 0, and leaves an effect behind.
		assertEquals(0, g.map.objectCodes[6][0]);
		assertNotNull(g.map.effects);
		assertFalse(g.sprites[0].active);

		g = level(5);
		Play.move("D"); // the dog into the hole at (5,3)
		// Losing the dog alone does not fail the level; losing the mouse does.
		assertFalse(g.sprites[1].active);
		assertFalse(g.failed);
		Play.move("R"); // then the mouse
		assertFalse(g.sprites[0].active);
		assertTrue(g.failed);

		g = level(4);
		Play.move("D"); // the cat stops at the bottom, the mouse runs into it
		assertAt(g.sprites[1], 5, 0);
		assertFalse(g.sprites[0].active);
		assertTrue(g.failed);

		g = level(0);
		Play.move("L"); // out through the open left edge
		assertTrue(g.failed);
	}

	@Test
	public void failedLevelPlaysAgainOrGoesToTheMenu() throws Exception {
		GameCanvas g = level(1);
		Play.step(1510);
		assertTrue(g.timeUp);
		Play.press(Play.LEFT_SOFT);
		assertEquals(9, g.state);
		Play.step(12);
		assertEquals(10, g.state);
		assertEquals(1, g.currentLevel);
		// A replay starts the clock over instead of keeping the timed-out value.
		assertEquals(20, g.elapsed);
		Play.step(1510);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
	}

	@Test
	public void pauseHoldsTheClockUntilGoOnOrMenu() throws Exception {
		GameCanvas g = level(0);
		Play.press(Play.RIGHT_SOFT);
		assertTrue(g.paused);
		assertEquals("返回菜单", g.rightSoftText);
		int elapsed = g.elapsed;
		Play.move("R");
		// While paused, arrows neither move the mouse nor advance the clock.
		assertEquals(elapsed, g.elapsed);
		assertAt(g.sprites[0], 2, 0);
		Play.press(Play.LEFT_SOFT);
		assertFalse(g.paused);
		assertNull(g.leftSoftText);
		Play.step(1);
		// Each frame of play adds 40 to elapsed.
		assertEquals(elapsed + 40, g.elapsed);
		Play.press(Play.RIGHT_SOFT);
		// The first press pauses, the second takes "返回菜单" and drops the map.
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
		assertNull(g.map);
	}
}
