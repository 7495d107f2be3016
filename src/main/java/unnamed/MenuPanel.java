package unnamed;

import java.io.IOException;

/**
 * The screens' list menu: text rows and left/right option rows with a value text, a focus marker
 * from the menu sprite, scrolled to keep the focused row in view. Keys come in through moveFocus
 * (0 select, 1 down, 2 up, 3 right, 4 left) and leave as GameCanvas.sendCommand(code, rowId, key):
 * code 0 select, 2 focus moved, 3 focus stuck at an edge, 4 left (key 0), 5 right (key 1).
 */
public class MenuPanel {

	/** The rows shown, after layout. */
	public Rect bounds = new Rect();
	/** Set while the option fonts are in use. */
	public boolean altFonts;

	private int count;
	private int[] ids;
	private Text[] labels;
	private int[] valueBases;
	private int[] valueCounts;
	private int[] values;
	private int focus;
	private int firstRow;
	private int visibleRows;
	private int rowHeight;
	private FontRenderer font;
	private FontRenderer focusFont;
	private Sprite sprite;
	private GameCanvas canvas;
	private int x;
	private int y;
	private int width;
	private int height;
	private int rowGap;
	private int topMargin;
	private int bottomMargin;
	/** Where the scroll hints sit, from the right edge and the top of the list. */
	private int hintX;
	private int hintY;
	/** Sprite frames, -1 for none: focus markers, scroll hints, arrows beside a focused value. */
	private int leftMarker = -1;
	private int rowMarker = -1;
	private int rightMarker = -1;
	private int upHint = -1;
	private int downHint = -1;
	private int leftArrow = -1;
	private int rightArrow = -1;
	private boolean visible;
	/** Draws a bar behind the focused row. */
	private boolean highlight;
	private boolean wrap;
	/** Columns 0 shows only the focused row. */
	private int columns = 1;
	private int time;

	public final void setCapacity(int n) {
		ids = new int[n];
		labels = new Text[n];
		valueBases = new int[n];
		valueCounts = new int[n];
		values = new int[n];
		// Fresh arrays drop every row; addOption needs this call first.
		count = 0;
	}

	public final void clear() {
		count = 0;
		focus = 0;
		firstRow = 0;
	}

	/** Clears the rows and lets go of the fonts and the sprite until they are set again. */
	public final void reset() {
		clear();
		font = null;
		focusFont = null;
		sprite = null;
		visible = false;
	}

	public final void hide() {
		visible = false;
	}

	public final void addItem(int id, Text label, int textId, int flags) {
		addOption(0, id, label, textId, 0, 0, 0, 0);
	}

	/** A row whose value (text valueBase + value) steps with left and right over valueCount values. */
	public final void addOption(int kind, int id, Text label, int textId, int valueBase, int valueCount, int value,
			int x) {
		// Rows past the capacity are dropped without notice.
		if (count >= ids.length) {
			return;
		}
		ids[count] = id;
		labels[count] = label;
		valueBases[count] = valueBase;
		valueCounts[count] = valueCount;
		values[count] = value;
		count++;
	}

	public final int getFocusedId() {
		// Answers -1 when there are no rows.
		return count > 0 ? ids[focus] : -1;
	}

	public final void setCanvas(GameCanvas canvas) {
		this.canvas = canvas;
	}

	public final void setFonts(FontRenderer font, FontRenderer focusFont) {
		this.font = font;
		this.focusFont = focusFont;
	}

	public final void setSprite(Sprite sprite) {
		this.sprite = sprite;
	}

	public final void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	public final void setSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	public final void setMargins(int rowGap, int top, int bottom) {
		this.rowGap = rowGap;
		this.topMargin = top;
		this.bottomMargin = bottom;
	}

	public final void setOffset(int hintX, int hintY) {
		this.hintX = hintX;
		this.hintY = hintY;
	}

	public final void setSpacing(int leftMarker, int rowMarker, int rightMarker) {
		this.leftMarker = leftMarker;
		this.rowMarker = rowMarker;
		this.rightMarker = rightMarker;
	}

	public final void setColors(int upHint, int downHint) {
		this.upHint = upHint;
		this.downHint = downHint;
	}

	public final void setAlign(int leftArrow, int rightArrow) {
		this.leftArrow = leftArrow;
		this.rightArrow = rightArrow;
	}

	public final void setColumns(int columns) {
		this.columns = columns;
	}

	/**
	 * Sets the focused row; layout pulls it back into range.
	 */
	public final void setStyle(int focus) {
		this.focus = focus;
	}

	public final void setWrap(boolean wrap) {
		this.wrap = wrap;
	}

	public final void setFlags(boolean visible, boolean highlight) {
		this.visible = visible;
		this.highlight = highlight;
	}

	public final void update(int dt) {
		time += dt;
	}

	public final void layout() {
		// Nothing is laid out until the fonts are set; focusFont must be set along with font.
		if (font == null) {
			return;
		}
		// The taller font sets the row height so rows don't shift as focus moves. With fonts 10
		// and 12 and a gap of 2, rows are 14; height 100 with margins 10 and 6 fits 84 / 14 = 6
		// rows.
		rowHeight = Math.max(font.lineHeight, focusFont.lineHeight) + rowGap;
		visibleRows = Math.max(1, (height - topMargin - bottomMargin) / rowHeight);
		// A focus out of range goes to the last row, or 0 when the list is empty.
		if (focus >= count || focus < 0) {
			focus = Math.max(0, count - 1);
		}
		showFocus();
		bounds.set(x, y + topMargin, width, Math.min(count, visibleRows) * rowHeight);
	}

	private void showFocus() {
		if (focus < firstRow) {
			firstRow = focus;
		} else if (focus >= firstRow + visibleRows) {
			// With focus 7 and 5 rows visible, firstRow becomes 3.
			firstRow = focus - visibleRows + 1;
		}
	}

	public final void moveFocus(int n) throws IOException {
		if (count == 0) {
			return;
		}
		switch (n) {
		case 0:
			GameCanvas.sendCommand(0, ids[focus], -1);
			return;
		case 1:
		case 2: {
			int old = focus;
			focus += n == 1 ? 1 : -1;
			if (focus >= count) {
				// Without wrap, focus stays at the edge and code 3 goes out.
				focus = wrap ? 0 : count - 1;
			} else if (focus < 0) {
				focus = wrap ? count - 1 : 0;
			}
			showFocus();
			GameCanvas.sendCommand(focus != old ? 2 : 3, ids[focus], -1);
			return;
		}
		case 3:
		case 4:
			if (valueCounts[focus] > 0) {
				// Adding count - 1 steps back without a negative remainder: value 0 of 3 becomes
				// 2.
				values[focus] = (values[focus] + (n == 3 ? 1 : valueCounts[focus] - 1)) % valueCounts[focus];
			}
			GameCanvas.sendCommand(n == 3 ? 5 : 4, ids[focus], n == 3 ? 1 : 0);
			return;
		default:
			return;
		}
	}

	public final void paint(Painter painter) {
		if (!visible || count == 0 || font == null) {
			return;
		}
		int markerWidth = frameWidth(leftMarker);
		// Columns 0 draws only the focused row, in the first row's place.
		int first = columns == 0 ? focus : firstRow;
		int last = columns == 0 ? focus + 1 : Math.min(count, firstRow + visibleRows);
		int rowY = y + topMargin;
		for (int i = first; i < last; i++, rowY += rowHeight) {
			boolean focused = i == focus;
			FontRenderer r = focused ? focusFont : font;
			if (focused && highlight) {
				Rect bar = MathUtil.obtainRect(x, rowY - 1, width, rowHeight);
				painter.fillRect(bar, 0xFF94362C);
				// The pooled Rect goes back right after the fill.
				MathUtil.releaseRect(bar);
			}
			// Every label is moved over by the left marker's width so labels line up whether
			// focused or not.
			drawFrame(painter, focused ? leftMarker : rowMarker, x, rowY);
			r.drawText(painter, labels[i], x + markerWidth, rowY);
			int right = x + width;
			if (focused && rightMarker >= 0) {
				right -= frameWidth(rightMarker);
				drawFrame(painter, rightMarker, right, rowY);
			}
			if (valueCounts[i] > 0) {
				Text value = GameCanvas.text(valueBases[i] + values[i]);
				// The value is right-aligned, leaving room for the right arrow and a 2-pixel gap.
				int valueX = right - frameWidth(rightArrow) - r.textWidth(value) - 2;
				r.drawText(painter, value, valueX, rowY);
				if (focused) {
					drawFrame(painter, leftArrow, valueX - frameWidth(leftArrow) - 2, rowY);
					drawFrame(painter, rightArrow, right - frameWidth(rightArrow), rowY);
				}
			}
		}
		int hintLeft = x + width + hintX;
		if (firstRow > 0) {
			drawFrame(painter, upHint, hintLeft - frameWidth(upHint), y + topMargin + hintY);
		}
		if (columns != 0 && firstRow + visibleRows < count) {
			// rowY has already gone past the last row drawn, so rowY - rowHeight is that row's
			// top.
			drawFrame(painter, downHint, hintLeft - frameWidth(downHint), rowY - rowHeight + hintY);
		}
	}

	private int frameWidth(int frame) {
		if (frame < 0 || sprite == null) {
			return 0;
		}
		// Leaves the shared sprite on this frame; drawFrame sets its frame again.
		sprite.setFrame(frame);
		return sprite.getBoundsWidth();
	}

	private void drawFrame(Painter painter, int frame, int fx, int fy) {
		if (frame < 0 || sprite == null) {
			return;
		}
		sprite.setFrame(frame);
		// The menu's running time drives animated frames.
		sprite.setTime(time);
		sprite.draw(painter, fx, fy);
	}
}
