package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Entries sorted by position within a repeating period; rangeLength finds a run and valueAt walks
 * it from start.
 */
public class RingTable {
	public int period;
	public RingEntry[] entries;
	public int count;
	public int start;
	public boolean wrap;

	public final void load(int resourceId, int period) throws IOException {
		this.period = period;
		wrap = false;
		byte[] data = MathUtil.readResource(resourceId);
		ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
		DataInputStream input = new DataInputStream(byteStream);
		count = input.readInt();

		if (count > 0) {
			entries = new RingEntry[count];
			for (int i = 0; i < count; i++) {
				RingEntry entry;
				(entry = new RingEntry()).value = input.readInt();
				// Positions are 16.16 seconds, turned into whole milliseconds.
				entry.position = MathUtil.mulFix(input.readInt(), 65536000) >> 16;
				entry.enabled = input.readBoolean();
				// entries that are not enabled are clamped to the period
				if (entry.enabled) {
					wrap = true;
				} else if (entry.position > period) {
					entry.position = period;
				}
				entries[i] = entry;
			}
		}
	}

	public final int rangeLength(int from, int to) {
		start = 0;
		boolean flag = false;
		// Past the period only wrapping tables answer; both bounds are folded back and just
		// enabled entries count.
		if (from > period) {
			if (!wrap) {
				return 0;
			}
			flag = true;
			from %= period;
			to %= period;
		} else if (to > period && wrap) {
			to %= period;
		}
		int last = -1;
		if (from < to) {
			for (int i = 0; i < count; i++) {
				if ((!flag || entries[i].enabled) && entries[i].position >= from && entries[i].position < to) {
					if (last == -1) {
						start = i;
					}
					last = i;
				}
			}
			// When nothing matches, last and start are both unset, giving -1 - 0 + 1 = 0.
			return last - start + 1;
		} else if (from > to) {
			for (int i = 0; i < count; i++) {
				if (entries[i].position >= from) {
					// The run starts at the first entry at or past from and wraps round to the matches
					// below to, so last stays on the final one of those when there are any.
					if (last == -1 || entries[start].position < from) {
						start = i;
					}
					if (last == -1 || entries[last].position >= from) {
						last = i;
					}
				} else if (entries[i].position < to && entries[i].enabled) {
					if (last == -1) {
						start = i;
					}
					last = i;
				}
			}
			if (last >= start || last == -1) {
				return last - start + 1;
			}
			// For example, with count 5, start 3 and last 1, the run is 3, 4, 0, 1, so 1 + 1 + (5 -
			// 3) = 4.
			return last + 1 + (count - start);
		} else {
			for (int i = 0; i < count; i++) {
				if ((!flag || entries[i].enabled) && entries[i].position == from) {
					if (last == -1) {
						start = i;
					}
					last = i;
				}
			}
			return last - start + 1;
		}
	}

	/**
	 * Offsets run from the start set by rangeLength and wrap once past the end of the table.
	 */
	public final int valueAt(int offset) {
		int index;
		if ((index = start + offset) >= count) {
			index -= count;
		}
		return entries[index].value;
	}

	public static class RingEntry {
		public int value;
		public int position;
		public boolean enabled;
	}
}
