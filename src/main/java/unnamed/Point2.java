package unnamed;

/**
 * A 2D point or vector in 16.16 fixed point.
 */
public final class Point2 {

	public int x;
	public int y;

	public void set(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Sets this to a - b. */
	public void setSegment(Point2 a, Point2 b) {
		// The vector from b to a.
		x = a.x - b.x;
		y = a.y - b.y;
	}

	/** Squared length, 16.16. */
	public int length() {
		// Returns the square despite its name; magnitude takes the root.
		return MathUtil.mulFix(x, x) + MathUtil.mulFix(y, y);
	}

	/** Length, 16.16. */
	public int magnitude() {
		return MathUtil.sqrt(length());
	}
}
