package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.util.MemoryRecordStoreManager;

public class BoardTest {

	private Board board;

	@Before
	public void setUp() throws Exception {
		// Record stores in memory: an emulator whose only answer is its record store manager.
		final MemoryRecordStoreManager stores = new MemoryRecordStoreManager();
		// Only getRecordStoreManager is answered; every other call returns null, which fails for
		// any method returning a primitive.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class },
				(proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
		board = new Board();
		// Team 31 is inside the 30..33 range the test covers.
		board.setTeam(31);
		board.refresh();
	}

	/**
	 * What CareerTest's screens leave open: a selection of -1 keeps the last pick, and a pick-up
	 * into a team of 30..33 stays in its squad when the season starts again, until a new career
	 * with that team restores the table's players.
	 */
	@Test
	public void lastPickKeptAndPickUpsStayInTheSquadsOfTeams30AndUp() {
		int rival = board.profile.rivals[2].teamId;
		board.setSelection(rival);
		// -1 leaves the rival picked just before in place.
		board.setSelection(-1);
		board.onHomeWin();
		assertEquals(rival, board.profile.result);
		int in = board.currentItem();
		board.applyChoice(board.profile.squad[1], in);
		// false keeps the squad; the true at the next load restores the table's players.
		board.load(31, false);
		assertEquals(in, board.profile.squad[1]);
		board.load(31, true);
		assertNotEquals(in, board.profile.squad[1]);
	}
}
