package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Animation events of a looping sequence, as Car.handleEvents reads them between two times. */
public class RingTableTest {

	@Test
	public void aRangeOverTheLoopPointTakesTheEventsOfBothEndsOnly() {
		int[] positions = { 10, 500, 600, 950 };
		RingTable t = new RingTable();
		// A loop of 1000 time units; wrap lets a range run past the end and on from 0.
		t.period = 1000;
		t.wrap = true;
		t.count = positions.length;
		t.entries = new RingTable.RingEntry[t.count];
		for (int i = 0; i < t.count; i++) {
			t.entries[i] = new RingTable.RingEntry();
			t.entries[i].value = i;
			t.entries[i].position = positions[i];
			t.entries[i].enabled = true;
		}
		assertEquals(2, t.rangeLength(900, 50)); // 950, then 10 after the loop
		// Indexes count within the last range: first the entry at 950, then the one at 10.
		assertEquals(3, t.valueAt(0));
		assertEquals(0, t.valueAt(1));
		// No event lies after 960 before the loop, so the range is empty.
		assertEquals(0, t.rangeLength(960, 5));
	}
}
