/*
 * Runs the real MIDlet in MicroEmulator and checks the canvas size. It also checks that pausing
 * stops the frame loop and resuming restarts it, and that dismissing the error alert ends the
 * MIDlet.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The real MIDlet runs its canvas in MicroEmulator. */
public class GameCanvasTest {

	@BeforeClass
	public static void startMidlet() throws Exception {
		MidletHarness.start();
	}

	@Before
	public void running() {
		// The alert test ends the MIDlet, so any later test needs it started again.
		if (MidletHarness.ended()) {
			MidletHarness.restart();
		}
	}

	@Test
	public void canvasRunsFrames() {
		assertEquals(240, GameCanvas.canvasWidth);
		assertEquals(320, GameCanvas.canvasHeight);
		MidletHarness.frames(3);
	}

	@Test
	public void pauseStopsAndResumeRestartsTheFrameLoop() throws Exception {
		MidletHarness.pauseApp();
		Thread.sleep(100);
		int t = GameCanvas.frameTime;
		// A frameTime unchanged over 300 ms shows that no frame ran while paused.
		Thread.sleep(300);
		assertEquals(t, GameCanvas.frameTime);
		MidletHarness.startApp();
		MidletHarness.frames(3);
	}

	@Test
	public void dismissingTheErrorAlertEndsTheMidlet() {
		MidletHarness.midlet().showError(3);
		MidletHarness.waitFor(() -> MidletHarness.current() instanceof Alert);
		MidletHarness.command(Alert.DISMISS_COMMAND);
		MidletHarness.waitFor(MidletHarness::ended);
		assertTrue(GameCanvas.quitRequested);
	}
}
