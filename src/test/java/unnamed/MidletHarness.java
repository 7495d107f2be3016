package unnamed;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.ea.nbastreet09.NBAMIDlet;

/**
 * Runs the real NBAMIDlet headless in MicroEmulator, in this JVM, for tests.
 *
 * The MIDlet is loaded by the system class loader (--usesystemclassloader), so a test reads and
 * calls the game's statics directly (GameCanvas.getSetting, GameCanvas.frameTime, ...). The
 * device is MicroEmulator's resizable one at 240x320; record stores live in memory, empty at
 * start() and kept across stop()/restart(); the app properties come from the built .jad. Surefire runs each test class in its own JVM.
 *
 * API (all static):
 *   start()             starts the MIDlet as the emulator does; waits until the GameCanvas shows
 *   stop()              destroyApp(true) as the emulator does on close
 *   restart()           starts a new instance of the MIDlet (after stop(), or in place)
 *   pauseApp()/startApp()  the lifecycle calls the emulator makes
 *   midlet(), current(), canvas()  the running NBAMIDlet, the Displayable shown, the GameCanvas
 *   press(raw)/release(raw)/tap(raw)  key events the way the emulator sends them (raw codes:
 *                       -1..-4 arrows, -5 select, -6/-7 left/right soft key, -8 clear, '0'..'9')
 *   command(c)          fires command c on the Displayable shown (e.g. Alert.DISMISS_COMMAND)
 *   frames(n)           waits until n more frames have run (GameCanvas.frameTime moved n times)
 *   waitFor(cond)       waits up to 5 s for cond, fails the test if it never holds
 *   ended()             true once the MIDlet has called notifyDestroyed
 */
public final class MidletHarness {

	private static Common emulator;
	private static MIDlet midlet;

	public static void start() throws Exception {
		Headless headless = new Headless();
		// The emulator field is private. Taking Headless's own Common makes the MIDlet start as
		// the emulator starts it.
		Field f = Headless.class.getDeclaredField("emulator");
		f.setAccessible(true);
		emulator = (Common) f.get(headless);
		// The system class loader lets tests share the game's statics. Record stores are in
		// memory, the screen is 240x320, and the app properties come from the file in the "jad"
		// system property.
		emulator.initParams(new ArrayList<String>(Arrays.asList("--usesystemclassloader", "--rms", "memory",
				"--resizableDevice", "240", "320", "--propertiesjad", System.getProperty("jad"), NBAMIDlet.class.getName())),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
		restart();
	}

	public static void restart() {
		// Starts a new instance. The instance is recorded after the start, so ended() compares
		// against it.
		emulator.initMIDlet(true);
		midlet = MIDletBridge.getCurrentMIDlet();
		// Returns only once the GameCanvas is shown.
		waitFor(() -> canvas() != null);
	}

	public static void stop() throws Exception {
		access().destroyApp(true);
	}

	public static void pauseApp() {
		access().pauseApp();
	}

	public static void startApp() throws Exception {
		access().startApp();
	}

	public static NBAMIDlet midlet() {
		return (NBAMIDlet) midlet;
	}

	public static Displayable current() {
		return display().getCurrent();
	}

	public static GameCanvas canvas() {
		Displayable d = current();
		return d instanceof GameCanvas ? (GameCanvas) d : null;
	}

	public static void press(int raw) {
		display().keyPressed(raw);
	}

	public static void release(int raw) {
		display().keyReleased(raw);
	}

	public static void tap(int raw) {
		press(raw);
		release(raw);
	}

	public static void command(Command c) {
		display().commandAction(c, current());
	}

	public static void frames(int n) {
		for (int i = 0; i < n; i++) {
			// One frame means one change of frameTime. Each frame may take up to 5 s, and if
			// frames stop, for example after the MIDlet ends, the wait times out.
			final int t = GameCanvas.frameTime;
			waitFor(() -> GameCanvas.frameTime != t);
		}
	}

	public static void waitFor(BooleanSupplier cond) {
		// Polls every 2 ms. The condition is checked before the deadline, so one that holds at the
		// last poll still passes.
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			try {
				Thread.sleep(2);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static boolean ended() {
		// Ended once the bridge's current MIDlet is no longer the one restart() recorded.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	private static MIDletAccess access() {
		return MIDletBridge.getMIDletAccess(midlet);
	}

	private static DisplayAccess display() {
		return access().getDisplayAccess();
	}
}
