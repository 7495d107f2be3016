package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * Wraps a native font that is selected into the shared FontEngine before every measure or draw.
 */
public class FontRenderer {

	private int resourceId;
	public Object nativeFont;
	private Image fontImage;
	private byte[] glyphData;
	/**
	 * Static, so it tracks which font the single shared engine currently holds, across all
	 * instances.
	 */
	private static int loadedId = -1;
	private int yOffset;
	public int lineHeight;

	public FontRenderer(int resourceId) {
		new Rect();
		this.resourceId = resourceId;
	}

	// Makes this font the current one in the shared engine; false if it already was
	public final boolean activate() {
		if (loadedId == this.resourceId) {
			return false;
		}
		FontEngine.selectFont(this.nativeFont);
		loadedId = this.resourceId;
		return true;
	}

	public final boolean load(int imageId, int frame, int glyphSetId, boolean cache)
			throws IOException {
		this.fontImage = MathUtil.createImage(imageId, frame, cache);
		return this.loadGlyphs(glyphSetId);
	}

	private boolean loadGlyphs(int glyphSetId) throws IOException {
		this.glyphData = MathUtil.readResource(glyphSetId);
		this.nativeFont = FontEngine.createFont(this.fontImage, this.glyphData);
		// Must activate first, because getFontHeight reports the height of the currently selected
		// font.
		// The new font is selected even when a renderer with the same id was the last one.
		loadedId = -1;
		this.activate();
		this.lineHeight = FontEngine.getFontHeight();
		this.yOffset = 0;
		if (this.nativeFont != null) {
			return true;
		}
		return false;
	}

	public final int measure(Text text) {
		return this.textWidth(text);
	}

	public final int textWidth(Text text) {
		this.activate();
		return FontEngine.stringWidth(text);
	}

	public final int measureRange(Text text, int start, int end) {
		this.activate();
		return FontEngine.substringWidth(text, start, end);
	}

	/**
	 * The engine draws in device coordinates, so the painter's translation and this font's yOffset
	 * are added here.
	 */
	public final void drawText(Painter painter, Text text, int x, int y) {
		FontEngine.setGraphics(painter.nativeGraphics);
		this.activate();
		FontEngine.drawString(text, x
				+ painter.translateX, y
				+ (this.yOffset + painter.translateY), 0);
	}

	public final void drawTextClipped(Painter painter, Text text, int start, int length, int x, int y) {
		FontEngine.setGraphics(painter.nativeGraphics);
		this.activate();
		FontEngine.drawSubstring(text, start, length, x
				+ painter.translateX, y
				+ (this.yOffset + painter.translateY), 0);
	}
}
