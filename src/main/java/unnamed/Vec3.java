package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A 3D vector in 16.16 fixed point (y is height, x/z the floor plane).
 */
public final class Vec3 {

	public int x;
	public int y;
	public int z;

	public Vec3() {
	}

	public Vec3(int x, int y, int z) {
		set(x, y, z);
	}

	public Vec3(Vec3 v) {
		set(v);
	}

	public void set(int x, int y, int z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void set(Vec3 v) {
		set(v.x, v.y, v.z);
	}

	public void clear() {
		set(0, 0, 0);
	}

	public void add(Vec3 v) {
		x += v.x;
		y += v.y;
		z += v.z;
	}

	public void subtract(Vec3 v) {
		x -= v.x;
		y -= v.y;
		z -= v.z;
	}

	/** Sets this to a - b. */
	public void subtract(Vec3 a, Vec3 b) {
		set(a.x - b.x, a.y - b.y, a.z - b.z);
	}

	/** Sets this to a + b. */
	public void setSum(Vec3 a, Vec3 b) {
		set(a.x + b.x, a.y + b.y, a.z + b.z);
	}

	/**
	 * f is 16.16: 0x10000 leaves this unchanged and 0x8000 halves it.
	 */
	public void scale(int f) {
		set(MathUtil.mulFix(x, f), MathUtil.mulFix(y, f), MathUtil.mulFix(z, f));
	}

	/** Sets this to v * f. */
	public void setScaled(Vec3 v, int f) {
		set(MathUtil.mulFix(v.x, f), MathUtil.mulFix(v.y, f), MathUtil.mulFix(v.z, f));
	}

	/** Adds v * f to this. */
	public void addScaled(Vec3 v, int f) {
		x += MathUtil.mulFix(v.x, f);
		y += MathUtil.mulFix(v.y, f);
		z += MathUtil.mulFix(v.z, f);
	}

	/** Sets this to the cross product a x b. */
	public void setCross(Vec3 a, Vec3 b) {
		set(MathUtil.mulFix(a.y, b.z) - MathUtil.mulFix(a.z, b.y),
				MathUtil.mulFix(a.z, b.x) - MathUtil.mulFix(a.x, b.z),
				MathUtil.mulFix(a.x, b.y) - MathUtil.mulFix(a.y, b.x));
	}

	/** x, y or z for i = 0, 1, 2. */
	public int component(int i) {
		// Any i other than 0 or 1, out of range included, gives z.
		return i == 0 ? x : i == 1 ? y : z;
	}

	/** Squared length, 16.16. */
	public int length() {
		// The dot product with itself, in the same 16.16 scale.
		return MathUtil.dot(this, this);
	}

	/** Length, 16.16. */
	public int magnitude() {
		return MathUtil.sqrt(length());
	}

	/** Length in the x/z plane, 16.16. */
	public int horizontalLength() {
		// y, the height, is left out.
		return MathUtil.sqrt(MathUtil.mulFix(x, x) + MathUtil.mulFix(z, z));
	}

	/** Scales this to unit length and returns the length it had; a zero vector stays zero. */
	public int normalize() {
		// The length before scaling is what is returned; a zero vector returns 0 and stays as it
		// is.
		int len = magnitude();
		if (len > 0) {
			set(MathUtil.div(x, len), MathUtil.div(y, len), MathUtil.div(z, len));
		}
		return len;
	}

	/**
	 * Three ints in x, y, z order, the order write emits them in.
	 */
	public void read(DataInputStream in) throws IOException {
		set(in.readInt(), in.readInt(), in.readInt());
	}

	public void write(DataOutputStream out) throws IOException {
		out.writeInt(x);
		out.writeInt(y);
		out.writeInt(z);
	}
}
