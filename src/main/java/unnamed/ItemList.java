/*
 * Wraps text into lines that fit a box and shows a scrolling window of them. setup and setText
 * store the text and call layout, which splits it at '|', wraps each part word by word, and clamps
 * the scroll position. The scroll methods move firstLine. paint draws the visible lines, plus an
 * up or down arrow only when more text lies that way. Arrows come from the images when upImage is
 * set, otherwise from the sprite.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A box of word-wrapped text that scrolls line by line; '|' in the text starts a new line. It can
 * draw its own scroll arrows, from two images or from two frames of a sprite.
 */
public class ItemList {

	/** The box the text is laid out in. */
	public Rect bounds = new Rect();
	/** The part of the box the visible lines cover. */
	public Rect content = new Rect();
	private FontRenderer font;
	private Text text;
	/** 0 draws lines from the left edge; any other value centres them. */
	private int align;
	/**
	 * One Text per wrapped line; layout rebuilds it each time.
	 */
	private Vector lines = new Vector();
	/**
	 * Index of the top visible line, kept within 0..max(0, lines.size() - visibleLines).
	 */
	private int firstLine;
	private int visibleLines;
	private Image upImage;
	private Image downImage;
	private Sprite arrowSprite;
	private int upFrame;
	private int downFrame;
	private int arrowGap;

	/**
	 * setup must run before layout or paint, which both read font.
	 */
	public ItemList() {
	}

	public ItemList(FontRenderer font, Text text, Rect box, Image up, Image down, int arrowGap, int align,
			boolean keepScroll) {
		this.upImage = up;
		this.downImage = down;
		this.arrowGap = arrowGap;
		setup(font, text, box, align, keepScroll);
	}

	/**
	 * Images set earlier still take precedence over this sprite in textWidth and paint.
	 */
	public final void setup(FontRenderer font, Text text, Rect box, Sprite arrows, int upFrame, int downFrame,
			int arrowGap, int align, boolean keepScroll) {
		this.arrowSprite = arrows;
		this.upFrame = upFrame;
		this.downFrame = downFrame;
		this.arrowGap = arrowGap;
		setup(font, text, box, align, keepScroll);
	}

	/** keepScroll false starts at the first line again. */
	public final void setup(FontRenderer font, Text text, Rect box, int align, boolean keepScroll) {
		this.font = font;
		this.align = align;
		bounds.set(box);
		setText(text, keepScroll);
	}

	public final void setText(Text text, boolean keepScroll) {
		this.text = text;
		if (!keepScroll) {
			firstLine = 0;
		}
		layout();
	}

	/** Wraps the text again into the width left beside the arrows. */
	public final void layout() {
		lines.removeAllElements();
		String s = text == null ? "" : text.toString();
		int width = textWidth();
		int start = 0;
		// The <= test keeps a trailing or empty paragraph: "a|" gives the lines "a" and "", and
		// empty text gives one empty line.
		while (start <= s.length()) {
			int end = s.indexOf('|', start);
			if (end < 0) {
				end = s.length();
			}
			wrapParagraph(s.substring(start, end), width);
			start = end + 1;
		}
		// At least one line is shown even when the box is shorter than a line.
		visibleLines = bounds.height / font.lineHeight;
		if (visibleLines < 1) {
			visibleLines = 1;
		}
		// For example, with 10 lines, 4 visible and firstLine 8, firstLine is pulled back to 6 so
		// the window stays full.
		if (firstLine > lines.size() - visibleLines) {
			firstLine = Math.max(0, lines.size() - visibleLines);
		}
		// The height covers only the lines actually shown, so it is smaller when the text is
		// short.
		content.set(bounds.x, bounds.y, bounds.width, Math.min(lines.size(), visibleLines) * font.lineHeight);
	}

	private void wrapParagraph(String paragraph, int width) {
		String line = "";
		int start = 0;
		while (start < paragraph.length()) {
			int end = paragraph.indexOf(' ', start);
			if (end < 0) {
				end = paragraph.length();
			}
			String word = paragraph.substring(start, end);
			String longer = line.length() == 0 ? word : line + " " + word;
			// Words are never split, so a single word wider than the box still gets a line of its
			// own; repeated spaces yield empty words and stay in the text.
			if (line.length() > 0 && font.textWidth(new Text(longer)) > width) {
				lines.addElement(new Text(line));
				line = word;
			} else {
				line = longer;
			}
			start = end + 1;
		}
		// The last line is always added, even when it is empty.
		lines.addElement(new Text(line));
	}

	private int textWidth() {
		int arrowWidth = 0;
		if (upImage != null) {
			arrowWidth = upImage.getWidth();
		} else if (arrowSprite != null) {
			arrowSprite.setFrame(upFrame);
			arrowWidth = arrowSprite.getBoundsWidth();
		}
		// For example, a box 100 wide with an 8-wide arrow and gap 4 leaves 88 for text; with no
		// arrow the gap is ignored.
		return arrowWidth > 0 ? bounds.width - arrowWidth - arrowGap : bounds.width;
	}

	public final boolean canScroll() {
		return lines.size() > visibleLines;
	}

	public final boolean isAtStart() {
		return firstLine == 0;
	}

	public final boolean isAtEnd() {
		return firstLine + visibleLines >= lines.size();
	}

	public final void scrollUp() {
		if (firstLine > 0) {
			firstLine--;
		}
	}

	public final void scrollDown() {
		if (!isAtEnd()) {
			firstLine++;
		}
	}

	public final void paint(Painter painter) {
		int width = textWidth();
		int y = bounds.y;
		for (int i = firstLine; i < lines.size() && i < firstLine + visibleLines; i++) {
			Text line = (Text) lines.elementAt(i);
			int x = bounds.x;
			if (align != 0) {
				// Centres within the text width, not the whole box: with width 88 and a 40-wide
				// line, x moves right by 24.
				x += (width - font.textWidth(line)) >> 1;
			}
			font.drawText(painter, line, x, y);
			y += font.lineHeight;
		}
		int right = bounds.x + bounds.width;
		if (upImage != null) {
			if (!isAtStart()) {
				painter.drawImage(upImage, right - upImage.getWidth(), bounds.y);
			}
			if (!isAtEnd()) {
				// The down arrow sits flush with the bottom-right corner of the box.
				painter.drawImage(downImage, right - downImage.getWidth(), bounds.y + bounds.height - downImage.getHeight());
			}
		} else if (arrowSprite != null) {
			if (!isAtStart()) {
				arrowSprite.setFrame(upFrame);
				arrowSprite.draw(painter, right - arrowSprite.getBoundsWidth(), bounds.y);
			}
			if (!isAtEnd()) {
				arrowSprite.setFrame(downFrame);
				arrowSprite.draw(painter, right - arrowSprite.getBoundsWidth(),
						bounds.y + bounds.height - arrowSprite.getBoundsHeight());
			}
		}
	}
}
