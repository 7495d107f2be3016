package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** A friendly match played in the running MIDlet. */
public class MatchTest {

	/**
	 * Raw key codes as MidletHarness sends them.
	 */
	static final int LEFT = -3, RIGHT = -4, FIRE = -5;
	static Object lock;

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletHarness.start();
		// GameCanvas's lock is private; tests read it here and synchronize on it whenever they
		// change match state.
		Field f = GameCanvas.class.getDeclaredField("lock");
		f.setAccessible(true);
		lock = f.get(null);
		// Presses FIRE past the start screens to the main menu (8192). It stops after 20 presses
		// without failing, and later waits time out instead.
		for (int i = 0; i < 20 && MenusTest.screen() != 8192; i++) {
			MenusTest.key(FIRE);
		}
	}

	/** A new friendly 0 v 1 with tips off, past loading; the home centre holds the ball. */
	@Before
	public void newMatch() throws Exception {
		// Setting 3 is tips; 0 keeps tip pages from interrupting play.
		GameCanvas.setSetting(3, 0);
		synchronized (lock) {
			GameCanvas.startGame(0, 1, 0);
		}
		until(() -> !m().loading, 200);
		MidletHarness.frames(2); // a key pressed at game time 0 would not count as held
	}

	static MatchScreen m() {
		return GameCanvas.match;
	}

	static Car player(int side, int lane) {
		// Lane indexes a player within a side; lane 1 is the centre who holds the ball at the
		// start.
		return m().sides[side].laneFor(lane);
	}

	/** Runs frames until cond holds, failing after n frames. */
	static void until(BooleanSupplier cond, int n) {
		// The condition is checked before each frame, so it passes with no frame run if it already
		// holds. It fails on the check after n frames, so n = 0 demands it hold at once.
		for (int i = 0; !cond.getAsBoolean(); i++) {
			assertTrue("not within " + n + " frames", i < n);
			MidletHarness.frames(1);
		}
	}

	/** Puts c at x, z with the ball, as if it had caught it. */
	static void give(Car c, int x, int z) throws Exception {
		synchronized (lock) {
			VehicleController ball = m().battleState;
			if (ball.currentVehicle != null) { // a steal may have knocked it loose
				ball.detachFrom(ball.currentVehicle, m().gameTime);
			}
			// The ball is put on c's new spot before the hand-over, so the catch happens where c
			// now stands.
			c.setPosition(x, z);
			ball.position.set(c.position);
			c.tryYield(ball, m().gameTime, 0);
		}
	}

	/** Whether the match, painted twice, shows colour rgb in rows y0..y1. */
	static boolean shows(int rgb, int y0, int y1) {
		// Same size as the harness device, so painted coordinates match the screen's.
		Image img = Image.createImage(240, 320);
		Painter p = new Painter(img.getGraphics(), 240, 320);
		int[] px = new int[240 * 320];
		synchronized (lock) {
			m().paint(p);
			m().paint(p);
		}
		img.getRGB(px, 0, 240, 0, 0, 240, 320);
		// Rows run from y0 up to but not including y1. For example, 300..301 scans only row 300,
		// which is pixels 72000..72239.
		for (int i = y0 * 240; i < y1 * 240; i++) {
			// Alpha is masked off, so rgb is compared as 0xRRGGBB.
			if ((px[i] & 0xFFFFFF) == rgb) {
				return true;
			}
		}
		return false;
	}

	/** The active player with the ball close to the basket it attacks, the defence far away. */
	static void nearTheBasket() throws Exception {
		for (int i = 0; i < 3; i++) {
			// All three away players are moved far to the other end, so none can block or steal.
			player(1, i).setPosition(-400000, 0);
		}
		m().activeUnit.profile.agility = 90; // agile enough to dunk from here
		give(m().activeUnit, 560000, 60000);
	}

	@Test
	public void friendlyFromTheMenusShowsTheLoadingTipThenTheCourt() throws Exception {
		synchronized (lock) {
			// Without a match the main menu acts as at launch, so picking the friendly runs the
			// whole loading path.
			GameCanvas.match = null;
			GameCanvas.menu.enterScreen(8192, false);
		}
		MenusTest.pick(8194);
		MenusTest.key(FIRE);
		// Setting 14 picks the loading tip. A launch moves it on by one, wrapping at 15, so 14
		// becomes 0.
		int tip = GameCanvas.getSetting(14);
		Field f = MathUtil.class.getDeclaredField("resources");
		f.setAccessible(true);
		synchronized (lock) {
			synchronized (f.get(null)) { // the loader waits at its first image
				GameCanvas.menu.handleKey(1, FIRE, true); // the launch key, as the frame thread hands it on
				m().loadProgress = 5;
				assertTrue(shows(0x800000, 95, 107)); // the loading bar
				assertTrue(shows(0xFFFFFF, 5, 90)); // the tip over the background
			}
		}
		assertEquals((tip + 1) % 15, GameCanvas.getSetting(14));
		until(() -> !m().loading, 100);
		MidletHarness.frames(2);
		// Only row 300 is checked, where the court floor is drawn once loading is done.
		assertTrue(shows(0xC08040, 300, 301)); // the floor
		assertEquals(player(0, 1), m().battleState.currentVehicle);
	}

	@Test
	public void playerMovesWithTheArrows() throws Exception {
		int x = m().activeUnit.position.x;
		MidletHarness.press(RIGHT);
		MidletHarness.frames(15);
		MidletHarness.release(RIGHT);
		// Fifteen frames with RIGHT held must carry the player more than 20000 units.
		assertTrue(m().activeUnit.position.x > x + 20000);
	}

	@Test
	public void tapPassesToATeammate() throws Exception {
		MidletHarness.tap(FIRE); // the inbound pass to the player
		until(() -> m().battleState.currentVehicle == m().activeUnit, 50);
		Car passer = m().activeUnit;
		MidletHarness.tap(FIRE);
		// Any home holder other than the passer counts; the ball may be loose for a while first.
		until(() -> m().battleState.currentVehicle != null && m().battleState.currentVehicle != passer, 75);
		assertEquals(0, m().battleState.currentVehicle.side);
		// Control moves to the teammate who caught the pass.
		assertEquals(m().battleState.currentVehicle, m().activeUnit);
	}

	@Test
	public void holdingFireNearTheBasketDunksWithThePowerMeter() throws Exception {
		nearTheBasket();
		MidletHarness.press(FIRE);
		// Mode 6 with a rising meter shows the dunk is being charged while FIRE is held.
		until(() -> m().activeUnit.mode == 6 && m().powerPercent > 0, 40);
		MidletHarness.release(FIRE);
		// The home side starts at 0, so 2 points is exactly one dunk (kind 4 in the basket table).
		until(() -> m().sides[0].energy == 2, 75);
	}

	@Test
	public void tapNextToTheHolderSteals() throws Exception {
		Car me = m().activeUnit;
		Car holder = player(1, 0);
		me.profile.pace = 1000; // a steal then beats the holder's skill every time
		for (int i = 0; i < 8 && m().battleState.currentVehicle != me; i++) { // one in four knocks it loose
			give(holder, 200000, 0);
			me.setPosition(170000, 0);
			MidletHarness.tap(FIRE);
			// Waits for the steal move (mode 9) to start, then to end, before checking the ball or
			// trying again.
			until(() -> me.mode == 9, 5);
			until(() -> me.mode != 9, 50);
		}
		assertSame(me, m().battleState.currentVehicle);
	}

	@Test
	public void tapWhileAShotIsUpJumps() throws Exception {
		Car shooter = player(1, 0);
		give(shooter, -250000, 0);
		m().activeUnit.setPosition(-300000, 60000);
		synchronized (lock) {
			shooter.applyEvents(1, m().gameTime, true, null);
		}
		until(() -> m().battleState.state == 0, 40);
		MidletHarness.tap(FIRE);
		// Mode 7 with speed above 20000 is the jump, not a plain step.
		until(() -> m().activeUnit.mode == 7 && m().activeUnit.speed > 20000, 20);
	}

	@Test
	public void doubleTapsMakeATrickWithTheBallAndASprintWithout() throws Exception {
		MidletHarness.tap(FIRE);
		until(() -> m().battleState.currentVehicle == m().activeUnit, 50);
		MidletHarness.tap(LEFT);
		MidletHarness.tap(LEFT);
		until(() -> m().activeUnit.mode == 15 && m().commandMenu.active, 5);
		until(() -> m().comboPoints > 0, 50);
		// With the ball taken away, the same double-tap on an arrow gives a sprint instead of a
		// trick.
		give(player(1, 0), -400000, 0);
		MidletHarness.press(RIGHT);
		MidletHarness.release(RIGHT);
		// The second press is held: the sprint lasts while the key is down and ends on release.
		MidletHarness.press(RIGHT);
		until(() -> m().activeUnit.slowed, 5);
		MidletHarness.release(RIGHT);
		until(() -> !m().activeUnit.slowed, 5);
	}

	@Test
	public void gamebreakerFromTheCentreWithAFullMeter() throws Exception {
		give(m().activeUnit, 0, 0);
		player(1, 0).setPosition(40000, 40000);
		// 50000 is a full meter; a tap at the centre with a full meter starts the gamebreaker.
		m().fireMeter[0] = 50000;
		MidletHarness.tap(FIRE);
		until(() -> m().slowMotion, 5);
		// 81920 is 1.25 in 16.16 fixed point.
		assertEquals(81920, m().speedScale[0]);
		assertEquals(13, player(1, 0).mode);
		until(() -> !m().slowMotion, 100);
		assertTrue(m().isOnFire(0));
	}

	@Test
	public void computerSidePlaysAndScores() throws Exception {
		for (int i = 0; i < 3; i++) {
			// The home players are moved to the far end, so the away holder has a clear run.
			player(0, i).setPosition(400000, 0);
		}
		player(1, 0).profile.agility = 90; // near enough to dunk
		give(player(1, 0), -560000, 0);
		m().shotClock = 1800; // time to shoot
		until(() -> m().sides[1].energy > 0, 300);
	}

	/** Within range of the basket, a computer holder shoots when the shot clock runs out. */
	@Test
	public void computerShootsFromRange() throws Exception {
		Car shooter = player(1, 0);
		give(shooter, -150000, 0);
		synchronized (lock) {
			// 1500 on the shot clock; from -150000 the shooter is in range.
			assertTrue(shooter.steering.shouldOvertake(1500, true, true));
			shooter.setPosition(400000, 0); // out of range at the other end
			assertFalse(shooter.steering.shouldOvertake(1500, true, true));
		}
	}

	/** A shot's weight drops for a teammate close ahead of the shooter, never for the shooter. */
	@Test
	public void shotWeightCountsOnlyTeammatesAhead() throws Exception {
		Car c = player(0, 0);
		synchronized (lock) {
			c.setPosition(0, 0);
			// Velocity 1.0 along +x, so "ahead" means larger x than the shooter.
			c.velocity.set(65536, 0, 0);
			// Both teammates are behind the shooter, so counting teammates must not change the
			// weight.
			player(0, 1).setPosition(-300000, 0);
			player(0, 2).setPosition(-300000, 60000);
			assertEquals(c.computeWeight(false), c.computeWeight(true));
			// A teammate 30000 ahead must lower the weight.
			player(0, 1).setPosition(30000, 0);
			assertTrue(c.computeWeight(true) < c.computeWeight(false));
		}
	}

	/** A computer player runs for the nearest point of a loose ball's path, and holds a planned spot. */
	@Test
	public void computerGoesForTheBallsPathAndHoldsAPlannedSpot() throws Exception {
		Car c = player(1, 1);
		VehicleController ball = m().battleState;
		synchronized (lock) {
			// The ball is knocked loose and moves at 1.0 along +x, so its path is the line z =
			// ball.z.
			ball.detachFrom(ball.currentVehicle, m().gameTime);
			ball.getVelocity().set(65536, 0, 0);
			c.profile.skill = 100; // always reacts
			int state = c.steering.state;
			c.steering.state = 3; // steers straight at the point
			// The car is 131072 (2.0) along the path and 65536 to the side. The nearest point on
			// the path is therefore (ball.x + 131072, ball.z), which checkContact must store in
			// prevPosition.
			c.setPosition(ball.position.x + 131072, ball.position.z + 65536);
			c.steering.checkContact(ball, m().gameTime);
			assertEquals(ball.position.x + 131072, c.prevPosition.x);
			assertEquals(ball.position.z, c.prevPosition.z);
			c.steering.state = state;
			c.steering.needsReroute = true; // as planIntercept leaves it, with time to wait
			c.steering.waitTime = 1 << 20;
			c.steering.basePos.set(300000, 0, 100000);
		}
		MidletHarness.frames(2);
		// After two frames the planned spot is still the one set above.
		assertEquals(300000, c.steering.basePos.x);
	}

	@Test
	public void basketsScoreTheirPointsWithCommentary() throws Exception {
		m().commandMenu.state = 6; // the dunk state a dunk would have chosen
		// Each row is basket kind, points scored, and the lowest and highest commentary text id
		// expected.
		int[][] kinds = { { 0, 1, 16, 18 }, { 1, 2, 19, 19 }, { 5, 1, 23, 23 }, { 4, 2, -1, -1 } };
		for (int[] k : kinds) {
			int before = m().sides[0].energy;
			synchronized (lock) {
				m().onBasket(m().battleState, player(0, 2), k[0], m().gameTime);
				// Cleared so that the next row's basket is scored afresh.
				m().scored = false;
			}
			assertEquals(k[1], m().sides[0].energy - before);
			if (k[2] > 0) {
				assertTrue(m().commentaryTextId >= k[2] && m().commentaryTextId <= k[3]);
			} else {
				assertEquals(4, m().commentaryType); // a dunk has no commentary line
			}
		}
	}

	@Test
	public void shotClockRunsAndItsViolationHandsTheBallOver() throws Exception {
		MidletHarness.tap(FIRE);
		until(() -> m().possessionTeam == 0, 50);
		int clock = m().shotClock;
		MidletHarness.frames(5);
		assertTrue(m().shotClock < clock);
		// The shot clock counts milliseconds; 200 ms runs out within a few frames.
		m().shotClock = 200;
		until(() -> m().gameTime < m().commentaryEndTime && m().commentaryTextId == 24, 20);
		// After the violation the clock is back to 24000, which is 24 s.
		assertEquals(24000, m().shotClock);
		until(() -> m().battleState.currentVehicle == player(1, 1), 250); // the other centre inbounds
	}
}
