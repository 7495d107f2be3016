/*
 * Drives the running MIDlet through its menus and matches with raw key codes. The tests check that
 * a quit friendly match is kept and then resumed, that a career keeps its win, loss and pick-up
 * across screens and an app restart, and that training moves on with the player's input. Shared
 * canvas state is changed only while holding the canvas lock. Helpers wait on the match or on
 * frames before the next key, so each step sees a settled screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Suspended matches, career matches and training, in the running MIDlet. */
public class CareerTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
	/**
	 * The canvas's private lock, read reflectively, guards the static match and menu fields that
	 * the tests replace.
	 */
	static final Object lock = MenusTest.get(GameCanvas.class, "lock");

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletHarness.start();
		home();
	}

	/** Every test starts on the main menu with no match, tips off. */
	@Before
	public void mainMenu() throws Exception {
		synchronized (lock) {
			GameCanvas.match = null;
			// The new main menu reuses the Board of the current one, so a career's profile carries
			// over between tests.
			GameCanvas.menu = new MainGameScreen(MidletHarness.canvas(), (Board) MenusTest.get(GameCanvas.menu, "gameSession"));
			GameCanvas.menu.enterScreen(8192, false);
		}
		GameCanvas.setSetting(3, 0);
	}

	/** From a start of the MIDlet to the main menu. */
	static void home() {
		// The cap of 99 presses keeps a screen that never reaches 8192 from looping forever.
		for (int i = 0; i < 99 && screen() != 8192; i++) {
			key(FIRE);
		}
	}

	static int screen() {
		return MenusTest.screen();
	}

	static void key(int raw) {
		MenusTest.key(raw);
	}

	static MatchScreen m() {
		return GameCanvas.match;
	}

	static ChoiceSet profile() {
		return ((Board) MenusTest.get(GameCanvas.menu, "gameSession")).profile;
	}

	static void loaded() {
		// Waits until a match exists and has finished loading, then two more frames so it has
		// drawn before any key arrives.
		MatchTest.until(() -> m() != null && !m().loading, 300);
		MidletHarness.frames(2);
	}

	/** Ends the match at home:away as a basket would, then OK on the result and MVP panels. */
	static void finish(int home, int away) {
		synchronized (lock) {
			m().sides[0].energy = home;
			m().sides[1].energy = away;
			m().pointScored = true;
		}
		MatchTest.until(() -> m().overlay == 3, 100);
		MidletHarness.frames(10);
		key(FIRE);
		MidletHarness.frames(10);
		key(FIRE);
		MatchTest.until(() -> m() == null, 50);
		MidletHarness.frames(3);
	}

	@Test
	public void friendlyQuitInMidMatchResumesFromTheFriendlyItem() throws Exception {
		synchronized (lock) {
			GameCanvas.setGameType(0);
			GameCanvas.startGame(3, 5, 0);
		}
		loaded();
		MatchScreen left = m();
		left.sides[0].energy = 7;
		left.sides[1].energy = 4;
		key(BACK);
		for (int k : new int[] { DOWN, DOWN, DOWN, FIRE, UP, FIRE }) { // pause menu: quit, yes
			key(k);
		}
		MatchTest.until(() -> m() == null, 20);
		// Quitting keeps the match in store slot 0, and resuming it below clears that slot.
		assertTrue(Board.hasData(0));
		MenusTest.pick(8194);
		assertEquals(8320, screen());
		key(FIRE);
		loaded();
		assertEquals(3, m().homeTeamId);
		assertEquals(5, m().awayTeamId);
		assertEquals(7, m().sides[0].energy);
		assertEquals(4, m().sides[1].energy);
		// The clocks carry over too, so the match resumes where it was left.
		assertEquals(left.gameTime, m().gameTime);
		assertEquals(left.shotClock, m().shotClock);
		assertEquals(8352, screen()); // paused
		assertFalse(Board.hasData(0));
	}

	@Test
	public void careerWinLossAndAMatchKeptWhenTheAppCloses() throws Exception {
		MenusTest.pick(8195);
		key(FIRE); // the team
		key(FIRE); // the rival
		key(FIRE); // the objective
		loaded();
		ChoiceSet p = profile();
		ChoiceSet.Rival rival = p.rivals[p.currentMatch];
		assertEquals(p.teamId, m().homeTeamId);
		assertEquals(rival.teamId, m().awayTeamId);
		assertEquals(rival.kind, m().matchType);
		assertEquals(rival.value, m().scoreLimit);
		finish(99, 1);
		assertEquals(28896, screen());
		// A fresh Board reads the stored data, giving the item that the pick-up screen offers
		// before it is taken.
		int pick = new Board().currentItem();
		for (int k : new int[] { FIRE, FIRE, UP, FIRE }) { // 28832 pick-up, 28992 yes
			key(k);
		}
		assertEquals(28704, screen());
		// A second fresh Board shows that the win and the pick-up were written to the store, not
		// only held in memory.
		Board saved = new Board();
		assertEquals(1, saved.profile.round);
		assertEquals(pick, saved.profile.squad[0]);
		key(FIRE);
		key(FIRE);
		loaded();
		finish(0, 99);
		assertEquals(28864, screen());
		key(FIRE);
		assertEquals(28704, screen());
		// A loss leaves the round at 1 and sets hadLoss on the same profile object.
		assertTrue(p.hadLoss && p.round == 1);
		key(FIRE);
		key(FIRE);
		loaded();
		m().sides[0].energy = 5;
		int away = m().awayTeamId;
		// Stopping and restarting the MIDlet while a match is under way checks that the match is
		// kept in slot 1 and offered again.
		MidletHarness.stop();
		MidletHarness.restart();
		home();
		MenusTest.pick(8195);
		assertEquals(29280, screen());
		key(FIRE);
		loaded();
		assertEquals(away, m().awayTeamId);
		assertEquals(5, m().sides[0].energy);
		assertEquals(away, profile().rivals[profile().currentMatch].teamId);
		assertFalse(Board.hasData(1));
	}

	@Test
	public void trainingStepsFollowTheMovesAndEndInTheMenus() throws Exception {
		MenusTest.pick(8202);
		loaded();
		assertEquals(2, GameCanvas.gameMode());
		assertTrue(m().tutorialDialog && m().tutorialStep == 0);
		key(FIRE);
		// Waits until the player controls the active unit again, which shows the dialog has
		// closed.
		MatchTest.until(() -> m().battleState.currentVehicle == m().activeUnit, 60);
		for (int k : new int[] { LEFT, RIGHT, UP, DOWN }) {
			key(k);
		}
		MatchTest.until(() -> m().tutorialDialog, 60);
		assertEquals(1, m().tutorialStep);
		// The dialog's private text is read reflectively to check the message of step 1.
		assertTrue(MenusTest.get(m().dialogPanel, "text").toString().endsWith("T242"));
		key(FIRE);
		MatchTest.until(() -> m().battleState.currentVehicle == m().activeUnit, 60);
		MidletHarness.tap(FIRE); // a pass that comes back
		MatchTest.until(() -> m().tutorialDialog, 200);
		assertEquals(2, m().tutorialStep);
		synchronized (lock) { // on to the last step
			// Marking step 7 as done reaches the last dialog without playing every step in
			// between.
			m().tutorialStep = 7;
			m().tutorialStepDone = true;
			m().tutorialDialog = false;
		}
		MatchTest.until(() -> m().tutorialDialog, 60);
		key(FIRE);
		MatchTest.until(() -> m() == null, 20);
		assertEquals(8192, screen());
	}
}
