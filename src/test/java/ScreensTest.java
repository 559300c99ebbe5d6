/*
 * Visits the title menu's other screens: rankings in state 7, help in state 4, sound in state 14
 * and item 5's screen in state 15. Each one goes back to state 1 on RIGHT_SOFT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ScreensTest {

	@Test
	public void rankingsByLevelThenLowerTimeInPagesOfTen() throws Exception {
		Play.menu();
		Play.addPlayer("a", 3, 500, 1);
		Play.addPlayer("b", 5, 900, 2);
		Play.addPlayer("c", 3, 200, 1);
		// Nine more players make twelve, enough for a second page of ten.
		for (int i = 0; i < 9; i++) {
			Play.addPlayer("p" + i, 0, 0, 1);
		}
		GameCanvas g = Play.g;
		Play.menuItem(2);
		assertEquals(7, g.state);
		assertEquals("b", g.rankings[0][0]);
		assertEquals("c", g.rankings[1][0]);
		assertEquals("a", g.rankings[2][0]);
		Play.press(Play.DOWN);
		// DOWN moves selectedItem by a whole page of ten. A second DOWN leaves it at 10 because
		// twelve players fill only two pages.
		assertEquals(10, g.selectedItem);
		Play.press(Play.DOWN); // no third page
		assertEquals(10, g.selectedItem);
		Play.press(Play.UP);
		assertEquals(0, g.selectedItem);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
	}

	@Test
	public void helpTextIsSplitAtHashAndScrolls() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		Play.menuItem(3);
		assertEquals(4, g.state);
		assertEquals("【游戏帮助】", g.scrollLines[0]);
		// The help text is split at each hash, so the title line is followed by an empty line.
		assertEquals("", g.scrollLines[1]);
		assertTrue(g.scrollLines.length > g.visibleLines);
		Play.step(200);
		assertTrue(g.firstLine > 0);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
		assertNull(g.scrollLines);
	}

	@Test
	public void soundOnLoadsTheMusicAndOffTurnsItOff() throws Exception {
		Play.menu();
		GameCanvas g = Play.g;
		Play.menuItem(4);
		assertEquals(14, g.state);
		Play.press(Play.DOWN);
		assertFalse(g.soundOn);
		Play.press(Play.UP);
		assertTrue(g.soundOn);
		assertNotNull(g.bgMusic);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, g.state);
	}

	@Test
	public void customerServiceShowsAndGoesBack() throws Exception {
		Play.menu();
		Play.menuItem(5);
		assertEquals(15, Play.g.state);
		Play.press(Play.RIGHT_SOFT);
		assertEquals(1, Play.g.state);
	}
}
