package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The menu pages a match opens over the court, driven by keys in the running MIDlet. */
public class InMatchTest {

	/**
	 * Raw key codes as MidletHarness sends them: UP and DOWN are arrows, FIRE is select, BACK is
	 * the right soft key.
	 */
	static final int UP = -1, DOWN = -2, FIRE = -5, BACK = -7;

	@BeforeClass
	public static void startMidlet() throws Exception {
		// Goes through MatchTest so that MatchTest.lock is read; win() synchronizes on it, and a
		// null lock would throw there.
		MatchTest.startMidlet();
	}

	/** A friendly 0 v 1 with tips off, past loading. */
	@Before
	public void newMatch() throws Exception {
		new MatchTest().newMatch();
	}

	static MatchScreen m() {
		return GameCanvas.match;
	}

	static int screen() {
		return MenusTest.screen();
	}

	static void keys(int... raw) {
		for (int k : raw) {
			MenusTest.key(k);
		}
	}

	static Object message() {
		return MenusTest.get(MenusTest.get(GameCanvas.menu, "dialogMenu"), "message");
	}

	/** Scores the basket that ends the match 21-0, then waits for the result panel (overlay 3). */
	static void win() throws Exception {
		// Match state is changed under GameCanvas's lock, so no frame runs halfway through the
		// change.
		synchronized (MatchTest.lock) {
			m().sides[0].energy = 20;
			// Basket kind 0 scores one point, so 20 + 1 makes the 21 that ends the match.
			m().onBasket(m().battleState, MatchTest.player(0, 2), 0, m().gameTime);
		}
		MatchTest.until(() -> m().overlay == 3, 100);
		MidletHarness.frames(8); // past the panel's 300 ms key guard
	}

	@Test
	public void pausingTheAppInAMatchComesBackOnThePauseMenu() throws Exception {
		MidletHarness.pauseApp();
		MidletHarness.startApp();
		MidletHarness.frames(2);
		// A pause and resume during play comes back on the pause menu (8352), with no overlay over
		// the court.
		assertEquals(8352, screen());
		assertEquals(0, m().overlay);
	}

	@Test
	public void pauseMenuResumesTheSameMatchOpensOptionsAndHelpAndQuits() throws Exception {
		MatchTest.give(m().activeUnit, 0, 0);
		MenusTest.key(BACK);
		assertEquals(8352, screen());
		// Game time must not move while the pause menu is open; the holder's mode and x are
		// checked again after resuming.
		int time = m().gameTime, x = m().activeUnit.position.x, mode = m().activeUnit.mode;
		MidletHarness.frames(5);
		assertEquals(time, m().gameTime);
		keys(DOWN, FIRE);
		assertEquals(12288, screen());
		keys(BACK, DOWN, DOWN, FIRE);
		assertEquals(16384, screen());
		MenusTest.key(BACK);
		assertEquals(8352, screen());
		MidletHarness.press(FIRE); // resume; the release comes after the menu has closed
		MidletHarness.frames(3);
		MidletHarness.release(FIRE);
		MidletHarness.frames(3);
		assertTrue(GameCanvas.isScreenClosed() && !m().overlayActive && m().gameTime > time);
		assertSame(m().activeUnit, m().battleState.currentVehicle);
		assertEquals(mode, m().activeUnit.mode); // the release made no pass
		assertEquals(x, m().activeUnit.position.x);
		// 8256 is the quit dialog that the main menu also opens. Here UP then FIRE ends only the
		// match and returns to the main menu (8192).
		keys(BACK, UP, FIRE);
		assertEquals(8256, screen());
		keys(UP, FIRE);
		assertNull(m());
		assertEquals(8192, screen());
	}

	@Test
	public void aWinShowsItsAwardsThenResultMvpAndGameOver() throws Exception {
		win();
		assertEquals(36864, screen()); // a shutout (award 16, text 218) ...
		assertEquals("T218", message().toString());
		MenusTest.key(FIRE);
		assertEquals("T226", message().toString()); // ... with no long shot (4096)
		MenusTest.key(FIRE);
		assertTrue(GameCanvas.isScreenClosed());
		assertEquals(3, m().overlay);
		MenusTest.key(FIRE);
		assertEquals(2, m().overlay); // MVP
		MidletHarness.frames(8);
		MenusTest.key(FIRE);
		assertEquals(24576, screen());
		MenusTest.key(FIRE); // play again
		MatchTest.until(() -> GameCanvas.isScreenClosed() && !m().overlayActive, 10);
		// Play again starts from 0 points with the same teams and keeps award 16.
		assertEquals(0, m().sides[0].energy);
		assertEquals(1, m().awayTeamId);
		assertTrue(MidletHarness.canvas().hasAchievement(16));
		win(); // nothing new to award
		MenusTest.key(FIRE);
		MidletHarness.frames(8);
		keys(FIRE, DOWN, FIRE); // quit
		assertNull(m());
		assertEquals(8192, screen());
	}

	@Test
	public void anAwardIsKeptOverARestart() throws Exception {
		synchronized (MatchTest.lock) {
			m().shotClock = 1000; // a basket with under 2 s on the shot clock: award 1024
			m().onBasket(m().battleState, m().activeUnit, 0, m().gameTime);
		}
		// Record stores survive stop() and restart(), so the award must have been saved when it
		// was given.
		MidletHarness.stop();
		MidletHarness.restart();
		assertTrue(MidletHarness.canvas().hasAchievement(1024));
	}

	@Test
	public void tipsShowWhenSwitchedOnAndCloseBackToPlay() throws Exception {
		MidletHarness.frames(10);
		// newMatch turned tips off (setting 3 = 0), so none has been shown yet.
		assertEquals(0, m().shownTips);
		GameCanvas.setSetting(3, 1);
		synchronized (MatchTest.lock) {
			// Tips are read when a match starts, so a new match is started after switching them
			// on.
			GameCanvas.startGame(0, 1, 0);
		}
		MatchTest.until(() -> screen() == 32800, 200); // tip 1: the player's side has the ball
		assertEquals("T147", message().toString());
		assertEquals(8, m().overlay);
		MenusTest.key(FIRE);
		assertTrue(GameCanvas.isScreenClosed() && !m().overlayActive);
	}
}
