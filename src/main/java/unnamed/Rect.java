package unnamed;

/**
 * An integer rectangle in pixels.
 */
public final class Rect {

	public int x;
	public int y;
	public int width;
	public int height;

	public void set(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void set(Rect r) {
		set(r.x, r.y, r.width, r.height);
	}

	/** Sets this to r shrunk by dx on the left and right and dy on the top and bottom (negative grows). */
	public void inset(Rect r, int dx, int dy) {
		set(r.x + dx, r.y + dy, r.width - 2 * dx, r.height - 2 * dy);
	}

	/** Shrinks this by dx on the left and right and dy on the top and bottom (negative grows). */
	public void inflate(int dx, int dy) {
		// Passing this is fine: all four new values are computed before set writes any.
		inset(this, dx, dy);
	}
}
