package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap-font engine: glyphs are cut from a font image by a glyph table, and one font is selected
 * at a time. Glyph table: u8 height, u16 glyph count, then per glyph u16 char code, u16 x in the
 * image, u8 width (advance included); glyphs span the image from y 0 down by the height. All
 * numbers big-endian. Characters without a glyph are skipped.
 */
public final class FontEngine {

	private static Graphics graphics;
	private static Glyphs font;

	static final class Glyphs {
		Image image;
		int height;
		/** x in the image and width of each glyph, indexed by char code. */
		int[] x;
		int[] width;
	}

	public static Object createFont(Image image, byte[] table) {
		Glyphs f = new Glyphs();
		f.image = image;
		f.height = table[0] & 0xFF;
		int count = u16(table, 1);
		int size = 0;
		for (int i = 0; i < count; i++) {
			// The arrays span up to the highest char code: a table whose highest code is 255 gives
			// 256 entries.
			size = Math.max(size, u16(table, 3 + i * 5) + 1);
		}
		f.x = new int[size];
		f.width = new int[size];
		for (int i = 0; i < count; i++) {
			int at = 3 + i * 5;
			int code = u16(table, at);
			// A duplicate code takes the later entry. Codes without an entry keep width 0 and are
			// not drawn.
			f.x[code] = u16(table, at + 2);
			f.width[code] = table[at + 4] & 0xFF;
		}
		return f;
	}

	public static void selectFont(Object f) {
		font = (Glyphs) f;
	}

	public static int getFontHeight() {
		// selectFont must run first, since font is null until then.
		return font.height;
	}

	public static int stringWidth(Text text) {
		return substringWidth(text, 0, text.length());
	}

	/** Width of the characters from start up to, not including, end. */
	public static int substringWidth(Text text, int start, int end) {
		int w = 0;
		for (int i = start; i < end; i++) {
			w += charWidth(text.charAt(i));
		}
		return w;
	}

	public static void setGraphics(Graphics g) {
		graphics = g;
	}

	public static void drawString(Text text, int x, int y, int anchor) {
		drawSubstring(text, 0, text.length(), x, y, anchor);
	}

	/**
	 * Draws length characters from start with the top left corner at (x, y); the only anchor
	 * callers pass is 0, top left.
	 */
	public static void drawSubstring(Text text, int start, int length, int x, int y, int anchor) {
		for (int i = start; i < start + length; i++) {
			char c = text.charAt(i);
			int w = charWidth(c);
			// A zero-width character draws nothing and does not move x.
			if (w > 0) {
				graphics.drawRegion(font.image, font.x[c], 0, w, font.height, 0, x, y,
						Graphics.TOP | Graphics.LEFT);
				x += w;
			}
		}
	}

	private static int charWidth(char c) {
		// Codes past the table count as having no glyph, so no lookup goes outside the arrays.
		return c < font.width.length ? font.width[c] : 0;
	}

	private static int u16(byte[] b, int at) {
		// & 0xFF undoes byte sign extension: bytes 0x01 0x2C give 300.
		return (b[at] & 0xFF) << 8 | b[at + 1] & 0xFF;
	}
}
