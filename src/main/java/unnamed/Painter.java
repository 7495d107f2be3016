package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing surface over an lcdui Graphics: ARGB colours, a clip stack, images, TileMaps and packed
 * pixels; transform bit 0x80000000 flips horizontally and 0x40000000 vertically.
 */
public class Painter {

	public Graphics nativeGraphics;
	public int translateX;
	public int translateY;
	private int width;
	private int height;
	/** Current clip in device pixels, and up to 16 saved ones, four ints each. */
	private int clipX, clipY, clipW, clipH;
	/**
	 * A 17th save without a restore runs past these 64 ints and throws
	 * ArrayIndexOutOfBoundsException, as does a restore with nothing saved.
	 */
	private int[] clipStack = new int[64];
	private int depth;
	/**
	 * Scratch buffers that only grow and are reused by every packed and TileMap draw; contents
	 * beyond the current draw are left over from earlier ones.
	 */
	private int[] pixels = new int[0];
	private int[] row = new int[0];

	public Painter(Graphics g, int width, int height) {
		bind(g, width, height);
	}

	/** Draws on g from now on, with the whole surface of width x height as the clip. */
	public final void bind(Graphics g, int width, int height) {
		this.nativeGraphics = g;
		this.width = width;
		this.height = height;
		// Rebinding drops every saved clip.
		this.depth = 0;
		// The clip is kept in device pixels, so translate does not move it.
		applyClip(0, 0, width, height);
	}

	/** Fills r, or the whole surface when r is null; the alpha byte is ignored. */
	public final void fillRect(Rect r, int argb) {
		// lcdui colours are 0xRRGGBB, so the alpha byte is masked off.
		nativeGraphics.setColor(argb & 0xFFFFFF);
		if (r == null) {
			// A null r covers the whole surface and ignores translate; the clip still applies.
			nativeGraphics.fillRect(0, 0, width, height);
		} else {
			nativeGraphics.fillRect(r.x + translateX, r.y + translateY, r.width, r.height);
		}
	}

	/** Outlines the pixels fillRect(r) covers. */
	public final void drawRect(Rect r, int argb) {
		nativeGraphics.setColor(argb & 0xFFFFFF);
		// lcdui drawRect covers width + 1 by height + 1 pixels, hence the - 1.
		nativeGraphics.drawRect(r.x + translateX, r.y + translateY, r.width - 1, r.height - 1);
	}

	public final void drawLine(int x1, int y1, int x2, int y2, int argb) {
		nativeGraphics.setColor(argb & 0xFFFFFF);
		nativeGraphics.drawLine(x1 + translateX, y1 + translateY, x2 + translateX, y2 + translateY);
	}

	/** Fills r with a vertical gradient from top (top colour) to the bottom row (bottom colour). */
	public final void fillFrame(Rect r, int top, int bottom) {
		// At least 1 so a one-row rectangle does not divide by zero; that row gets the top colour.
		int last = r.height > 1 ? r.height - 1 : 1;
		for (int i = 0; i < r.height; i++) {
			int c = 0;
			for (int shift = 0; shift < 24; shift += 8) {
				int a = top >> shift & 0xFF;
				// The shift binds after the sum, so each channel is interpolated in 0..255 and
				// then put back in place. Example: height 5, top 0x00, bottom 0xFF, row 2 gives 0
				// + 255 * 2 / 4 = 127. Alpha is never set.
				c |= a + ((bottom >> shift & 0xFF) - a) * i / last << shift;
			}
			nativeGraphics.setColor(c);
			nativeGraphics.fillRect(r.x + translateX, r.y + translateY + i, r.width, 1);
		}
	}

	/** Pushes the current clip. */
	public final void save() {
		clipStack[depth++] = clipX;
		clipStack[depth++] = clipY;
		clipStack[depth++] = clipW;
		clipStack[depth++] = clipH;
	}

	/** Pops the clip pushed by the matching save. */
	public final void restore() {
		depth -= 4;
		applyClip(clipStack[depth], clipStack[depth + 1], clipStack[depth + 2], clipStack[depth + 3]);
	}

	/** Narrows the clip to its intersection with r; true when something is left to draw on. */
	public final boolean setClip(Rect r) {
		// The intersection can only shrink the clip; a Rect that misses it leaves a zero width or
		// height, and only restore widens it again.
		int x = Math.max(clipX, r.x + translateX);
		int y = Math.max(clipY, r.y + translateY);
		int right = Math.min(clipX + clipW, r.x + translateX + r.width);
		int bottom = Math.min(clipY + clipH, r.y + translateY + r.height);
		applyClip(x, y, Math.max(0, right - x), Math.max(0, bottom - y));
		return clipW > 0 && clipH > 0;
	}

	public final boolean drawImage(Image img, int x, int y) {
		// Fully clipped or empty draws are skipped and report false.
		if (!visible(x, y, img.getWidth(), img.getHeight())) {
			return false;
		}
		nativeGraphics.drawImage(img, x + translateX, y + translateY, Graphics.TOP | Graphics.LEFT);
		return true;
	}

	public final boolean drawImage(Image img, int x, int y, int transform) {
		return drawImageRegion(img, x, y, img.getWidth(), img.getHeight(), 0, 0, transform);
	}

	/** Draws the w x h region at (srcX, srcY) of img with its top left corner at (x, y). */
	public final boolean drawImageRegion(Image img, int x, int y, int w, int h, int srcX, int srcY) {
		return drawImageRegion(img, x, y, w, h, srcX, srcY, 0);
	}

	public final boolean drawImageRegion(Image img, int x, int y, int w, int h, int srcX, int srcY,
			int transform) {
		if (!visible(x, y, w, h)) {
			return false;
		}
		// lcdui: 2 mirrors, 1 mirrors and turns 180 degrees (a vertical flip), 3 turns 180 degrees
		int t = (transform < 0 ? 2 : 0) | ((transform & 0x40000000) != 0 ? 1 : 0);
		nativeGraphics.drawRegion(img, srcX, srcY, w, h, t, x + translateX, y + translateY,
				Graphics.TOP | Graphics.LEFT);
		return true;
	}

	public final boolean drawTileMap(TileMap map, int x, int y) {
		return drawTileMapRegion(map, x, y, map.columns, map.rowCount, 0, 0, 0);
	}

	public final boolean drawTileMap(TileMap map, int x, int y, int transform) {
		return drawTileMapRegion(map, x, y, map.columns, map.rowCount, 0, 0, transform);
	}

	public final boolean drawTileMapRegion(TileMap map, int x, int y, int w, int h, int srcX, int srcY) {
		return drawTileMapRegion(map, x, y, w, h, srcX, srcY, 0);
	}

	/** Decodes the region's run-length rows through the map's palette and draws them as ARGB. */
	public final boolean drawTileMapRegion(TileMap map, int x, int y, int w, int h, int srcX, int srcY,
			int transform) {
		if (!visible(x, y, w, h)) {
			return false;
		}
		// Rows are decoded across the whole map width before srcX..srcX + w is cut out.
		if (row.length < map.columns) {
			row = new int[map.columns];
		}
		int[] out = buffer(w * h);
		for (int i = 0; i < h; i++) {
			// A vertical flip reads the source rows bottom up.
			int pos = map.rowOffsets[(transform & 0x40000000) != 0 ? srcY + h - 1 - i : srcY + i];
			for (int col = 0; col < map.columns;) {
				// High bit set: a run of n copies of the palette index in the next byte. Clear: n
				// literal indices follow. n is 1..128; for example 0x83 is a run of four and 3 is
				// four literals.
				int code = map.rowData[pos];
				int n = (code & 0x7F) + 1;
				if ((code & 0x80) != 0) {
					// Masked because bytes are signed; indices are 0..255.
					int c = map.palette[map.rowData[pos + 1] & 0xFF];
					for (int k = 0; k < n; k++) {
						row[col++] = c;
					}
					pos += 2;
				} else {
					for (int k = 1; k <= n; k++) {
						row[col++] = map.palette[map.rowData[pos + k] & 0xFF];
					}
					pos += n + 1;
				}
			}
			copyRow(row, srcX, out, i * w, w, transform);
		}
		// drawRGB is called with processAlpha true, so palette alpha is honoured and alpha 0
		// leaves the surface untouched.
		drawRGBClipped(out, x + translateX, y + translateY, w, h);
		return true;
	}

	/** Packed pixels: ARGB 4444 shorts row by row, then the width and the height. */
	public final boolean drawPacked(short[] data, int x, int y, int transform) {
		return drawPackedRegion(data, x, y, data[data.length - 2], data[data.length - 1], 0, 0, transform);
	}

	public final boolean drawPackedRegion(short[] data, int x, int y, int w, int h, int srcX, int srcY,
			int transform) {
		if (!visible(x, y, w, h)) {
			return false;
		}
		// The full stored width sets the stride between rows, whatever region is drawn.
		int columns = data[data.length - 2];
		if (row.length < columns) {
			row = new int[columns];
		}
		int[] out = buffer(w * h);
		for (int i = 0; i < h; i++) {
			int start = columns * ((transform & 0x40000000) != 0 ? srcY + h - 1 - i : srcY + i);
			for (int col = 0; col < columns; col++) {
				// p is sign-extended from the short; the masks keep only its 16 bits. Example:
				// 0x8F40 widens to 0x88FF4400.
				int p = data[start + col];
				// widen each 4-bit channel to 8 bits
				row[col] = (p & 0xF000) * 0x11000 | (p & 0xF00) * 0x1100 | (p & 0xF0) * 0x110 | (p & 0xF) * 0x11;
			}
			copyRow(row, srcX, out, i * w, w, transform);
		}
		drawRGBClipped(out, x + translateX, y + translateY, w, h);
		return true;
	}

	private void copyRow(int[] src, int srcX, int[] out, int at, int w, int transform) {
		// Bit 0x80000000 makes the word negative; the region is mirrored within itself, so out[at]
		// takes the region's rightmost pixel.
		if (transform < 0) {
			for (int k = 0; k < w; k++) {
				out[at + k] = src[srcX + w - 1 - k];
			}
		} else {
			System.arraycopy(src, srcX, out, at, w);
		}
	}

	private int[] buffer(int size) {
		if (pixels.length < size) {
			pixels = new int[size];
		}
		return pixels;
	}

	/** True when the w x h box at (x, y) meets the clip. */
	/** drawRGB of a w x h buffer at device x, y cut to the clip (MicroEmulator's drawRGB does not clip). */
	private void drawRGBClipped(int[] out, int x, int y, int w, int h) {
		int left = Math.max(x, clipX);
		int top = Math.max(y, clipY);
		int right = Math.min(x + w, clipX + clipW);
		int bottom = Math.min(y + h, clipY + clipH);
		if (left < right && top < bottom) {
			// The offset skips to the first visible pixel, and the scan length w keeps the rows
			// aligned. Example: a buffer at x = -3 with the clip at 0 starts at offset 3.
			nativeGraphics.drawRGB(out, (top - y) * w + left - x, w, left, top, right - left, bottom - top, true);
		}
	}

	/**
	 * x and y arrive in caller coordinates and are translated here; a w or h of zero or less is
	 * never visible.
	 */
	private boolean visible(int x, int y, int w, int h) {
		x += translateX;
		y += translateY;
		return w > 0 && h > 0 && x < clipX + clipW && y < clipY + clipH && x + w > clipX && y + h > clipY;
	}

	private void applyClip(int x, int y, int w, int h) {
		clipX = x;
		clipY = y;
		clipW = w;
		clipH = h;
		// Kept in step with the native clip so lcdui draws are cut the same way.
		nativeGraphics.setClip(x, y, w, h);
	}
}
