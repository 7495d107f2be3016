package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;

import javax.microedition.rms.RecordStore;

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
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { MicroEmulator.class },
				(proxy, method, args) -> method.getName().equals("getRecordStoreManager") ? stores : null));
		board = new Board();
		board.setTeam(31);
		board.refresh();
	}

	/** Wins the rival in place i of the round's three. */
	private int win(int i) {
		int rival = board.profile.rivals[i].teamId;
		board.setSelection(rival);
		board.setSelection(-1);
		board.onHomeWin();
		return rival;
	}

	@Test
	public void careerAdvancesOnAWinAndEndsOnALoss() {
		int rival = win(2);
		ChoiceSet p = board.profile;
		assertEquals(1, p.round);
		assertTrue(p.finished && p.won && board.canContinue());
		assertEquals(rival, p.result);
		int[] beaten = board.getCell(rival).players;
		int offer = board.currentItem();
		assertTrue(offer == beaten[0] || offer == beaten[1] || offer == beaten[2]);
		board.skip();
		board.refresh();
		assertEquals(1, p.lastRound);
		board.onHomeLoss();
		assertTrue(p.finished && !p.won && p.hadLoss && !board.canContinue());
		assertEquals(1, p.round);
		board.clearNotice();
		assertTrue(!p.finished && p.usedContinue);
	}

	@Test
	public void pickUpSwapChangesTheSquad() {
		win(0);
		int in = board.currentItem();
		int out = board.profile.squad[1];
		board.applyChoice(out, in);
		assertEquals(in, board.profile.squad[1]);
		assertEquals(in, board.profile.teamSquads[1][1]);
		assertFalse(board.canContinue());
	}

	@Test
	public void progressAndSavedSlotsSurviveAFreshBoard() throws Exception {
		win(1);
		RecordStore slot = RecordStore.openRecordStore(Board.recordName(1), true);
		slot.addRecord(new byte[] { 1 }, 0, 1);
		slot.closeRecordStore();
		Board fresh = new Board();
		assertTrue(fresh.hasSave() && fresh.canContinue());
		assertEquals(31, fresh.profile.teamId);
		assertEquals(1, fresh.profile.round);
		assertEquals(board.profile.rivals[1].teamId, fresh.profile.result);
		assertArrayEquals(board.profile.squad, fresh.profile.squad);
		assertTrue(Board.hasData(1));
		assertFalse(Board.hasData(0));
		MathUtil.deleteData(Board.recordName(1));
		assertFalse(Board.hasData(1));
	}
}
