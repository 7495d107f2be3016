/*
 * Drives the menu screens of a running MIDlet with key taps and checks the current screen id, read
 * by reflection from the menu object, after each step. Tests run in name order, so a_, which
 * deletes the stored settings and meets the first-start screens, runs before the rest and each
 * later test starts from what the earlier ones leave. Before each test the MIDlet is brought back
 * to the main menu, restarting it when it has ended or sits on a start-up screen.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The menu screens, driven by keys in the running MIDlet. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletHarness.start();
	}

	/** Every test starts on the main menu of a running MIDlet. */
	@Before
	public void mainMenu() throws Exception {
		// A screen id under 8192, or -1 with no menu, means a start-up screen; a fresh instance
		// goes from 4097 to the main menu with three FIREs.
		if (MidletHarness.ended() || screen() < 8192) {
			if (!MidletHarness.ended()) {
				MidletHarness.stop();
			}
			MidletHarness.restart();
			MidletHarness.waitFor(() -> screen() == 4097);
			key(FIRE);
			key(FIRE);
			key(FIRE);
		}
		// Up to four BACKs climb out of nested menus to 8192.
		for (int i = 0; i < 4 && screen() != 8192; i++) {
			key(BACK);
		}
	}

	static Object get(Object o, String name) {
		try {
			// Given a Class, reads its static field; otherwise a field declared on the object's
			// own class, not an inherited one.
			Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o instanceof Class ? null : o);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	static int screen() {
		return GameCanvas.menu == null ? -1 : (Integer) get(GameCanvas.menu, "currentScreen");
	}

	/**
	 * The three frames give the game loop time to act on the tap before the caller reads its
	 * state.
	 */
	static void key(int raw) {
		MidletHarness.tap(raw);
		MidletHarness.frames(3);
	}

	/** Moves down the main menu to item id and selects it. */
	static void pick(int id) {
		MenuPanel menu = (MenuPanel) get(GameCanvas.menu, "menu");
		// Stops after 12 moves and selects whatever is focused, so a missing id fails on the
		// caller's next screen check.
		for (int i = 0; i < 12 && menu.getFocusedId() != id; i++) {
			key(DOWN);
		}
		key(FIRE);
	}

	static ItemSelector selector(String name) {
		return (ItemSelector) get(GameCanvas.menu, name);
	}

	@Test
	public void a_firstStartAsksLanguageAndSoundThenKeepsThem() throws Exception {
		MidletHarness.stop();
		// With no settings stored, start-up asks for language (4160), then sound (4128), before
		// the 4096 screen.
		MathUtil.deleteData("settings");
		MidletHarness.restart();
		assertEquals(4160, screen());
		key(DOWN);
		key(FIRE);
		assertEquals(1, GameCanvas.getSetting(0));
		assertEquals(4128, screen());
		key(DOWN);
		key(FIRE);
		assertEquals(1, GameCanvas.getSetting(8));
		assertEquals(4096, screen());
		MidletHarness.waitFor(() -> screen() == 4097);
		key(FIRE);
		key(FIRE);
		key(FIRE);
		assertEquals(8192, screen());
		// Sound on: the menu music (track 0) is started; this machine has no audio line to play it.
		assertEquals(0, get(GameCanvas.class, "trackPlaying"));
		MidletHarness.stop();
		MidletHarness.restart();
		// Restarted with settings kept, the language and sound screens are skipped and text 94
		// carries language 1's prefix.
		assertEquals(4096, screen());
		assertEquals(1, GameCanvas.getSetting(0));
		assertEquals("L1 T94", GameCanvas.text(94).toString());
		assertEquals(1, GameCanvas.getSetting(7));
	}

	@Test
	public void b_optionsToggleResetAndLanguage() throws Exception {
		pick(8196);
		assertEquals(12288, screen());
		int sound = GameCanvas.getSetting(8);
		// RIGHT flips sound, which changes settings 8 and 7 and the sound flag together.
		key(RIGHT);
		assertEquals(sound ^ 1, GameCanvas.getSetting(8));
		assertEquals(sound ^ 1, GameCanvas.getSetting(7));
		assertEquals(sound == 0, get(MathUtil.class, "soundEnabled"));
		int tips = GameCanvas.getSetting(3);
		key(DOWN);
		key(FIRE);
		assertEquals(tips ^ 1, GameCanvas.getSetting(3));
		MidletHarness.canvas().unlockAchievement(4);
		key(DOWN);
		key(FIRE);
		// 12320 asks to confirm the reset; choosing the option above it shows 12352 and clears
		// achievement 4.
		assertEquals(12320, screen());
		key(UP);
		key(FIRE);
		assertEquals(12352, screen());
		assertFalse(MidletHarness.canvas().hasAchievement(4));
		key(FIRE);
		assertEquals(12288, screen());
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(12576, screen());
		key(FIRE);
		assertEquals(12288, screen());
		// Text without a prefix marks language 0.
		assertEquals("T94", GameCanvas.text(94).toString());
		key(BACK);
		assertEquals(8192, screen());
		MidletHarness.stop();
		MidletHarness.restart();
		assertEquals(tips ^ 1, GameCanvas.getSetting(3));
		assertEquals(0, GameCanvas.getSetting(0));
	}

	@Test
	public void c_helpTopicScrolls() {
		pick(8197);
		assertEquals(16384, screen());
		key(DOWN);
		key(FIRE);
		assertEquals(16416, screen());
		ItemList text = (ItemList) get(GameCanvas.menu, "infoList");
		assertTrue(text.canScroll() && text.isAtStart());
		key(DOWN);
		assertFalse(text.isAtStart());
		key(UP);
		assertTrue(text.isAtStart());
		key(BACK);
		assertEquals(16384, screen());
	}

	@Test
	public void d_aboutShowsTheVersion() {
		pick(8198);
		assertEquals(8224, screen());
		assertTrue(get(GameCanvas.menu, "versionText").toString().endsWith("||v1.0.0"));
		ItemList text = (ItemList) get(GameCanvas.menu, "infoList");
		key(DOWN);
		assertFalse(text.isAtStart());
	}

	@Test
	public void e_quitNoGoesBackYesEnds() {
		pick(8200);
		assertEquals(8256, screen());
		MenuWidget dialog = (MenuWidget) get(GameCanvas.menu, "dialogMenu");
		Rect title = dialog.leftPanel.content;
		assertTrue(dialog.rightPanel.bounds.y >= title.y + title.height); // the message under the title
		key(FIRE);
		assertEquals(8192, screen());
		pick(8200);
		key(UP);
		// Yes ends the MIDlet, so the test waits for ended rather than for frames.
		MidletHarness.tap(FIRE);
		MidletHarness.waitFor(MidletHarness::ended);
	}

	@Test
	public void f_achievementsCycleLockedAndUnlocked() {
		MidletHarness.canvas().unlockAchievement(1);
		pick(8201);
		assertEquals(8448, screen());
		Object browser = get(GameCanvas.menu, "helpScreen");
		assertEquals(true, get(browser, "unlocked"));
		key(RIGHT);
		assertEquals(2, get(browser, "index"));
		assertEquals(false, get(browser, "unlocked"));
		key(LEFT);
		key(LEFT);
		// Two LEFTs from 2 wrap past the first entry to 14.
		assertEquals(14, get(browser, "index"));
		key(BACK);
		assertEquals(8192, screen());
	}

	@Test
	public void g_careerScreensUpToTheObjective() {
		pick(8195);
		assertEquals(28672, screen());
		key(RIGHT);
		int team = selector("leftMenu").getSelected();
		key(DOWN);
		key(FIRE);
		assertEquals(28768, screen());
		key(BACK);
		assertEquals(28672, screen());
		// Coming back from 28768 keeps the team chosen on 28672.
		assertEquals(team, selector("leftMenu").getSelected());
		key(DOWN);
		key(DOWN);
		key(FIRE);
		assertEquals(29312, screen());
		key(UP);
		key(FIRE);
		assertEquals(29344, screen());
		key(FIRE);
		key(FIRE);
		assertEquals(28704, screen());
		Board board = (Board) get(GameCanvas.menu, "gameSession");
		assertEquals(team, board.profile.teamId);
		int rival = selector("rightMenu").getSelected();
		key(RIGHT);
		assertNotEquals(rival, selector("rightMenu").getSelected());
		key(FIRE);
		assertEquals(29120, screen());
		key(BACK);
		key(BACK);
		assertEquals(8192, screen());
		pick(8195);
		// With a career started, the entry opens 29280; its first item continues to 28704 and its
		// second starts over at 28672.
		assertEquals(29280, screen());
		key(FIRE);
		assertEquals(28704, screen());
		key(BACK);
		pick(8195);
		key(DOWN);
		key(FIRE);
		assertEquals(28672, screen());
	}
	@Test
	public void h_friendlySetupLaunchesTheChosenTeams() {
		pick(8194);
		assertEquals(20480, screen());
		int first = selector("leftMenu").getSelected();
		key(RIGHT);
		int home = selector("leftMenu").getSelected();
		assertNotEquals(first, home);
		key(FIRE);
		assertEquals(20576, screen());
		key(RIGHT);
		int away = selector("rightMenu").getSelected();
		assertNotEquals(home, away);
		key(DOWN);
		key(FIRE);
		assertEquals(28768, screen());
		key(FIRE);
		assertEquals(20608, screen());
		StatsPanel stats = (StatsPanel) get(GameCanvas.menu, "optionsMenu");
		Image img = Image.createImage(240, 320);
		synchronized (get(GameCanvas.class, "lock")) {
			Painter p = new Painter(img.getGraphics(), 240, 320);
			p.fillRect(null, 0xFF000000);
			stats.paint(p);
		}
		// The strip checked is the 10 pixels just left of the panel's right edge, less the scroll
		// arrow's width when one is shown, one line high from the first row.
		int right = stats.originX + stats.width - (stats.scrollUp != null ? stats.scrollUp.getWidth() : 0);
		int[] px = new int[10 * stats.layout.lineHeight];
		img.getRGB(px, 0, 10, right - 10, stats.firstRowY, 10, stats.layout.lineHeight);
		int lit = 0;
		for (int i = 0; i < px.length; i++) {
			lit |= px[i] & 0xFFFFFF;
		}
		assertNotEquals(0, lit); // the first stat's value ends at the panel's right edge
		int player = stats.entry.lane;
		key(RIGHT);
		assertNotEquals(player, stats.entry.lane);
		key(BACK);
		key(BACK);
		assertEquals(20576, screen());
		// Two BACKs return to away-team selection with the away pick kept, and FIRE there starts
		// the match.
		assertEquals(away, selector("rightMenu").getSelected());
		key(FIRE);
		MidletHarness.waitFor(() -> GameCanvas.match != null);
		assertEquals(home, GameCanvas.match.homeTeamId);
		assertEquals(away, GameCanvas.match.awayTeamId);
	}
}
