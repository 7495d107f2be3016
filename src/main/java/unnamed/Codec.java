package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/** Court spots the players walk to, by section, for the side attacking +x (mirrored for the other). */
public class Codec {
	private int[][] xs;
	private int[][] zs;
	private int[][] tolerances;
	private int[][] starts;

	/** Reads /r/spots: int sections, then per section int count, count x (int x, z, tolerance), 3 ints start spots. */
	public final void init() throws IOException {
		// All ints are big-endian. A missing resource fails with a NullPointerException, not an
		// IOException.
		DataInputStream in = new DataInputStream(Codec.class.getResourceAsStream("/r/spots"));
		int sections = in.readInt();
		xs = new int[sections][];
		zs = new int[sections][];
		tolerances = new int[sections][];
		// Exactly three start spots per section, one per lane 0..2.
		starts = new int[sections][3];
		for (int s = 0; s < sections; s++) {
			int count = in.readInt();
			xs[s] = new int[count];
			zs[s] = new int[count];
			tolerances[s] = new int[count];
			for (int i = 0; i < count; i++) {
				xs[s][i] = in.readInt();
				zs[s][i] = in.readInt();
				tolerances[s][i] = in.readInt();
			}
			for (int i = 0; i < 3; i++) {
				starts[s][i] = in.readInt();
			}
		}
		in.close();
	}

	public final int countOf(int section) {
		return xs[section].length;
	}

	/** Spot i of the section, on the floor (y 0). */
	public final void pointAt(int section, int i, Vec3 out) {
		// Coordinates are as stored, for the side attacking +x; nothing is mirrored here.
		out.set(xs[section][i], 0, zs[section][i]);
	}

	/** The spot the player in lane starts a play from. */
	public final int decode(int section, int lane) {
		// Answers a spot index for pointAt and distanceBetween, not a coordinate.
		return starts[section][lane];
	}

	/** Squared distance within which a player counts as standing on spot i. */
	public final int distanceBetween(int section, int i) {
		return tolerances[section][i];
	}
}
