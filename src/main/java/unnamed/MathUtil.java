package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Platform helpers: 16.16 fixed-point math, object pools, random numbers, the clock, resource
 * loading, record stores and sound.
 */
public final class MathUtil {

	// ---- math, pools, random, time ----

	/** 16.16 multiply. */
	public static int mulFix(int a, int b) {
		// The product is taken in long so it cannot overflow before the shift: 1.5 * 2.0 is 98304
		// * 131072 >> 16 = 196608, that is 3.0.
		return (int) ((long) a * b >> 16);
	}

	/** 16.16 divide a / b. */
	public static int div(int a, int b) {
		// Division by 0 throws ArithmeticException; a quotient past the int range wraps. 1.0 / 4.0
		// gives 16384, that is 0.25.
		return (int) (((long) a << 16) / b);
	}

	/** 16.16 reciprocal 1 / x. */
	public static int fixedScale(int x) {
		return div(65536, x);
	}

	/** 16.16 square root; 0 for x <= 0. */
	public static int sqrt(int x) {
		if (x <= 0) {
			return 0;
		}
		// The integer root of x << 16 is the 16.16 root of x: 4.0 (262144) becomes 2^34, whose
		// root 131072 is 2.0.
		long n = (long) x << 16;
		long root = 0;
		// 2^46 is the largest power of four that n (below 2^47) can reach.
		long bit = 1L << 46;
		while (bit > n) {
			bit >>= 2;
		}
		while (bit != 0) {
			if (n >= root + bit) {
				n -= root + bit;
				root = (root >> 1) + bit;
			} else {
				root >>= 1;
			}
			bit >>= 2;
		}
		return (int) root;
	}

	/** Sine of a 16.16 angle in radians, 16.16. */
	public static int sin(int a) {
		return round(Math.sin(a / 65536.0) * 65536.0);
	}

	/** Cosine of a 16.16 angle in radians, 16.16. */
	public static int cos(int a) {
		return round(Math.cos(a / 65536.0) * 65536.0);
	}

	/** Angle of (x, y) in 16.16 radians, -pi..pi (CLDC has no Math.atan2). */
	public static int atan2(int y, int x) {
		if (x == 0 && y == 0) {
			return 0;
		}
		double ax = Math.abs((double) x);
		double ay = Math.abs((double) y);
		boolean steep = ay > ax;
		// atan of a ratio in 0..1, then two half-angle steps bring it under tan(pi/16) for the series
		double t = steep ? ax / ay : ay / ax;
		for (int i = 0; i < 2; i++) {
			t = t / (1.0 + Math.sqrt(1.0 + t * t));
		}
		double t2 = t * t;
		// The series sums atan(t) up to t^11, and the factor 4 undoes the two halvings.
		double angle = 4.0 * t * (1.0 - t2 * (1.0 / 3 - t2 * (1.0 / 5 - t2 * (1.0 / 7 - t2 * (1.0 / 9 - t2 / 11)))));
		if (steep) {
			// The ratio was taken the other way up for steep vectors, so the angle is folded back
			// from pi/2.
			angle = Math.PI / 2 - angle;
		}
		if (x < 0) {
			angle = Math.PI - angle;
		}
		// The sign comes from y, so y == 0 with x < 0 gives +pi.
		return round(y < 0 ? -angle * 65536.0 : angle * 65536.0);
	}

	private static int round(double v) {
		// Halves round upwards: 2.5 gives 3 and -2.5 gives -2.
		return (int) Math.floor(v + 0.5);
	}

	/** 16.16 dot product. */
	public static int dot(Vec3 a, Vec3 b) {
		// Each product is truncated on its own, so the sum can be a few units low.
		return mulFix(a.x, b.x) + mulFix(a.y, b.y) + mulFix(a.z, b.z);
	}

	/** 16.16 2D cross product a.x * b.y - a.y * b.x (its sign tells the side). */
	public static int cross2d(Point2 a, Point2 b) {
		return mulFix(a.x, b.y) - mulFix(a.y, b.x);
	}

	/** lo if v < lo, else hi if v > hi, else v (tested in that order, so reversed bounds give lo or hi). */
	public static int clamp(int v, int lo, int hi) {
		return v < lo ? lo : v > hi ? hi : v;
	}

	public static short swapBytes(short v) {
		// 0x1234 becomes 0x3412.
		return (short) ((v & 0xff) << 8 | (v >> 8 & 0xff));
	}

	public static int toFixed(int x) {
		// Values beyond ±32767 overflow.
		return x << 16;
	}

	public static int toInt(int x) {
		// The shift floors: -0.5 (-32768) gives -1.
		return x >> 16;
	}

	public static int toIntRounded(int x) {
		// The + binds before >>, so halves round up: 1.5 gives 2 and -1.5 gives -1.
		return x + 32768 >> 16;
	}

	private static final Random random = new Random();

	/** A random int in 0..n-1 (0 when n <= 0). */
	public static int randomInt(int n) {
		return n > 0 ? random.nextInt(n) : 0;
	}

	public static void seedRandom(int seed) {
		random.setSeed(seed);
	}

	private static long startTime = System.currentTimeMillis();

	/** Milliseconds since start-up. */
	public static int currentTime() {
		// The int wraps after about 24.8 days (2^31 ms).
		return (int) (System.currentTimeMillis() - startTime);
	}

	/** Runs first at start-up: restarts the clock, seeds the dice, empties the pools. */
	public static void init() {
		startTime = System.currentTimeMillis();
		seedRandom(currentTime() ^ (int) startTime);
		// The counts go to 0 but the pooled objects stay for reuse; any still held elsewhere count
		// as free.
		vecCount = 0;
		pointCount = 0;
		rectCount = 0;
	}

	// Pools: obtain takes the next object above the in-use count; release moves the object above
	// it, keeping the order of the rest, so releases need not come in reverse order.
	private static Vec3[] vecs = new Vec3[16];
	private static int vecCount;
	private static Point2[] points = new Point2[16];
	private static int pointCount;
	private static Rect[] rects = new Rect[16];
	private static int rectCount;

	/** A pooled Vec3 with undefined contents. */
	public static Vec3 obtain() {
		if (vecCount == vecs.length) {
			// Doubling keeps the objects in use; the new slots are filled on demand.
			Vec3[] grown = new Vec3[vecCount * 2];
			System.arraycopy(vecs, 0, grown, 0, vecCount);
			vecs = grown;
		}
		if (vecs[vecCount] == null) {
			vecs[vecCount] = new Vec3();
		}
		// The contents are whatever the last user left.
		return vecs[vecCount++];
	}

	public static void release(Vec3 v) {
		vecCount = unlink(vecs, vecCount, v);
	}

	/** A pooled Point2 with undefined contents. */
	public static Point2 obtainPoint() {
		if (pointCount == points.length) {
			Point2[] grown = new Point2[pointCount * 2];
			System.arraycopy(points, 0, grown, 0, pointCount);
			points = grown;
		}
		if (points[pointCount] == null) {
			points[pointCount] = new Point2();
		}
		return points[pointCount++];
	}

	public static Point2 acquirePointAt(int x, int y) {
		Point2 p = obtainPoint();
		p.set(x, y);
		return p;
	}

	public static void releasePoint(Point2 p) {
		pointCount = unlink(points, pointCount, p);
	}

	/** A pooled Rect with undefined contents. */
	public static Rect borrowRect() {
		if (rectCount == rects.length) {
			Rect[] grown = new Rect[rectCount * 2];
			System.arraycopy(rects, 0, grown, 0, rectCount);
			rects = grown;
		}
		if (rects[rectCount] == null) {
			rects[rectCount] = new Rect();
		}
		return rects[rectCount++];
	}

	public static Rect obtainRect(int x, int y, int width, int height) {
		Rect r = borrowRect();
		r.set(x, y, width, height);
		return r;
	}

	public static void releaseRect(Rect r) {
		rectCount = unlink(rects, rectCount, r);
	}

	/** Releases the n Rects obtained last. */
	public static void releaseRects(int n) {
		// Releases by count, not by identity, so the last n must really be the Rects let go; n at
		// or past the count gives 0.
		rectCount = n < rectCount ? rectCount - n : 0;
	}

	/** Moves o from the in-use part pool[0..count) to just above it; answers the new count. */
	private static int unlink(Object[] pool, int count, Object o) {
		// An object not in the in-use part, such as one released twice, leaves the count
		// unchanged.
		for (int i = count - 1; i >= 0; i--) {
			if (pool[i] == o) {
				// With [A, B, C] in use, releasing A gives [B, C, A] and a count of 2.
				System.arraycopy(pool, i + 1, pool, i, count - 1 - i);
				pool[count - 1] = o;
				return count - 1;
			}
		}
		return count;
	}

	// ---- resources ----
	// Images are /r/<id>.png, everything else /r/<id>. FrameData, TileMap and palette formats are
	// those their readers take; a TileMap resource ends with 4 bytes per palette entry (see TileMap).
	private static Hashtable resources = new Hashtable();

	/** Image /r/<id>.png; with cache it stays loaded until releaseResources. */
	public static Image loadImage(int id, boolean cache) throws IOException {
		// The cache is keyed by id alone, so an id cached as one kind and asked for as another
		// throws ClassCastException.
		Image img = (Image) cached(id);
		if (img == null) {
			byte[] png = read("/r/" + id + ".png");
			img = (Image) keep(id, Image.createImage(png, 0, png.length), cache);
		}
		return img;
	}

	/** Frame number frame of image imgId, as framed by FrameData imgId + 1, cut out as an Image. */
	public static Image createImage(int imgId, int frame, boolean cache) throws IOException {
		// Frame i of the FrameData at imgId + 1 gives the rectangle cut from the image.
		FrameData d = loadAnim(imgId + 1, cache);
		return Image.createImage(loadImage(imgId, cache), d.frameX[frame], d.frameY[frame], d.frameW[frame],
				d.frameH[frame], 0);
	}

	/** The bytes of /r/<id>; IOException when there is no such resource. */
	public static byte[] readResource(int id) throws IOException {
		return read("/r/" + id);
	}

	/** FrameData /r/<id>; with cache it stays loaded until releaseResources. */
	public static FrameData loadAnim(int id, boolean cache) throws IOException {
		FrameData anim = (FrameData) cached(id);
		if (anim == null) {
			anim = (FrameData) keep(id, new FrameData(stream(readResource(id))), cache);
		}
		return anim;
	}

	/** Palette /r/<id>: big-endian ARGB ints, one per colour index. */
	public static int[] loadPalette(int id) throws IOException {
		byte[] data = readResource(id);
		DataInputStream in = stream(data);
		// Four bytes per entry; trailing bytes short of a whole int are ignored.
		int[] palette = new int[data.length >> 2];
		for (int i = 0; i < palette.length; i++) {
			palette[i] = in.readInt();
		}
		return palette;
	}

	/**
	 * Sprite of image imgId framed by FrameData animId; with a palette id (not -1) imgId is a
	 * TileMap coloured by that palette.
	 */
	public static Sprite loadSprite(int imgId, int paletteId, int animId, boolean cache) throws IOException {
		if (paletteId != -1) {
			return loadPaletteSprite(imgId, loadPalette(paletteId), animId, cache);
		}
		return new Sprite(loadImage(imgId, cache), loadAnim(animId, cache));
	}

	/** Sprite of TileMap mapId coloured by palette and framed by FrameData animId. */
	public static Sprite loadPaletteSprite(int mapId, int[] palette, int animId, boolean cache) throws IOException {
		TileMap map = (TileMap) cached(mapId);
		if (map == null) {
			byte[] data = readResource(mapId);
			// The length tells TileMap where the trailing palette bytes begin.
			map = (TileMap) keep(mapId, new TileMap(stream(data), data.length), cache);
		}
		return recolorSprite(new Sprite(map, loadAnim(animId, cache)), palette);
	}

	/** A TileMap sprite sharing source's rows and frames, coloured by palette. */
	public static Sprite recolorSprite(Sprite source, int[] palette) {
		TileMap map = new TileMap(source.sheet);
		map.setPalette(palette);
		return new Sprite(map, source.data);
	}

	/** Drops every cached image, animation and TileMap. */
	public static void releaseResources() {
		// Objects already handed out stay usable; only the cache lets go of them.
		resources.clear();
	}

	private static Object cached(int id) {
		return resources.get(new Integer(id));
	}

	private static Object keep(int id, Object resource, boolean cache) {
		if (cache) {
			resources.put(new Integer(id), resource);
		}
		return resource;
	}

	private static DataInputStream stream(byte[] data) {
		return new DataInputStream(new ByteArrayInputStream(data));
	}

	/** The bytes of the resource at path; IOException when there is none. */
	public static byte[] read(String path) throws IOException {
		InputStream in = MathUtil.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException(path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed on failure too.
			in.close();
		}
	}

	// ---- record stores and sound ----

	/** Deletes the record store of that name; a missing one is ignored. */
	public static void deleteData(String name) {
		try {
			// Every failure is swallowed, including a store that is still open.
			RecordStore.deleteRecordStore(name);
		} catch (Exception e) {
			// nothing stored under that name
		}
	}

	/** Replaces the one record of the store of that name with data. */
	public static void writeData(String name, byte[] data) throws RecordStoreException {
		RecordStore rs = RecordStore.openRecordStore(name, true);
		try {
			// The store keeps one record, so the first one added has record ID 1 and later writes
			// overwrite it.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} finally {
			// Closed on failure too, so each open is matched by a close.
			rs.closeRecordStore();
		}
	}

	/** The one record of the store of that name; throws when there is none. */
	public static byte[] readData(String name) throws RecordStoreException {
		// Missing stores throw RecordStoreNotFoundException and empty ones
		// InvalidRecordIDException.
		RecordStore rs = RecordStore.openRecordStore(name, false);
		try {
			return rs.getRecord(1);
		} finally {
			rs.closeRecordStore();
		}
	}

	// One track plays at a time, from resource /r/snd<id>.wav (audio/x-wav). A device without
	// audio or a missing track stays silent: no sound call throws.
	private static boolean soundEnabled = true;
	private static Player player;

	/** Global mute: turning sound off stops what plays. */
	public static void setSoundEnabled(boolean enabled) {
		soundEnabled = enabled;
		if (!enabled) {
			stopTrack();
		}
	}

	/** Plays track id once, replacing what plays. */
	public static void playTrack(int id) {
		startTrack(id, 1);
	}

	/** Plays track id over and over until stopped. */
	public static void loopTrack(int id) {
		startTrack(id, -1);
	}

	private static void startTrack(int id, int loops) {
		// Stopping comes first, so even a muted or missing track ends the old one.
		stopTrack();
		if (!soundEnabled) {
			return;
		}
		try {
			InputStream in = MathUtil.class.getResourceAsStream("/r/snd" + id + ".wav");
			if (in == null) {
				return;
			}
			player = Manager.createPlayer(in, "audio/x-wav");
			player.realize();
			// Set before start because the loop count cannot change while started; -1 loops
			// forever.
			player.setLoopCount(loops);
			player.start();
		} catch (Throwable t) {
			// Any failure, such as a device with no audio, frees the half-made player so the call
			// stays silent.
			stopTrack();
		}
	}

	/** Stops and frees the playing track, if any. */
	public static void stopTrack() {
		Player p = player;
		// Cleared before closing, so a failing close cannot leave a stale player behind.
		player = null;
		if (p != null) {
			try {
				p.close();
			} catch (Throwable t) {
				// already gone
			}
		}
	}

	public static boolean isTrackPlaying() {
		try {
			return player != null && player.getState() == Player.STARTED;
		} catch (Throwable t) {
			return false;
		}
	}
}
