/*
 * Drives a picker that shows one catalog entry at a time between left and right arrows, with up to
 * three more focusable rows beneath it. setup must run first: it fixes the reachable position
 * range, selects the first entry, which loads the image the layout measures, and computes every
 * coordinate that paint later reads. move routes key codes either to scrollUp and scrollDown,
 * which change focusMode, or to movePrev and moveNext, which step the selection through
 * selectIndex or flip the on/off pair. selectIndex reloads the entry's image and catalog cell and
 * ranks its six values for the labels paint shows, while tick advances the arrow blink offset that
 * paint applies.
 */
package unnamed;
import unnamed.Board.CellInfo;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class ItemSelector {

	private static int SLOT_COUNT = 3;
	private static int STAT_COUNT = 6;
	private static int GREEN_COLOR = 838965;
	private static int BLUE_COLOR = 499384;
	private static int DARK_BLUE_COLOR = 7990;

	public FontRenderer font;
	public FontRenderer altFont;
	public GameCanvas texts;
	public Board catalog;
	public Image itemImage;
	public Image leftArrow;
	public Image rightArrow;
	public Image upArrow;
	public Image downArrow;
	public Image leftArrowFocus;
	public Image rightArrowFocus;
	public Image highlightImage;
	public Image markerImage;
	/**
	 * 0 or 1 chooses label text 33 or 34 at the label position when values are shown; any other
	 * value draws no label.
	 */
	public int optionMode;
	public int lastIndex = -1;
	public CellInfo itemInfo;
	/**
	 * Holds item ids, not list positions; while lockedMode is set, only entries whose mapped id
	 * appears here can stay selected.
	 */
	public int[] lockedSlots;
	public int originX;
	public int originY;
	public int width;
	public int listHeight;
	/**
	 * Maps a list position to an item id; positions drive stepping and wrapping, while ids choose
	 * the image, the catalog cell, the lock check and the disabled check.
	 */
	private int[] indexMap;
	/**
	 * firstIndex and lastIndex bound the positions reachable by stepping; both stay -1 until setup
	 * picks a range.
	 */
	public int firstIndex = -1;
	public int selectedIndex = -1;
	/**
	 * Item id that selection skips over; -1 matches no id.
	 */
	public int disabledIndex = -1;
	/**
	 * Number of marker images drawn in the icon row, always between 1 and 5 once selectIndex has
	 * run.
	 */
	public int statCount;
	public int centerX;
	public int leftX;
	public int topY;
	public int rightX;
	public int arrowY;
	public int nameX;
	public int rowY;
	public int valueX;
	public int valueY;
	public int labelX;
	public int labelY;
	public int upperY;
	public int lowerY;
	public int buttonY;
	public int iconX;
	public int iconY;
	/**
	 * sortOrder[r] is the index, 0..5, of the value with rank r, highest first.
	 */
	public int[] sortOrder;
	/**
	 * stateOn and stateOff are kept as opposites by every method that changes them.
	 */
	public boolean stateOn;
	public boolean stateOff;
	public boolean showValues;
	public boolean useShortLabel;
	public boolean lockedMode;
	public boolean hasExtraEntries;
	public boolean useAltLabels;
	public boolean showIcons;
	public boolean showUpper;
	public boolean showLower;
	public boolean hasUpAction;
	public boolean hasDownAction;
	public boolean wrapAround;
	public boolean blinkDown;
	private boolean hasBonusRow;
	public int blinkTick;
	private static int blinkPeriod = 50;
	/**
	 * Pixel offset, 0..4, that pushes the focused pair of arrows outward.
	 */
	public int blinkLevel;
	private static int blinkMax = 4;
	public int totalTicks;
	/**
	 * 0 is the item row, 1 the on/off row, 2 the up-action row and 3 the bonus row.
	 */
	public int focusMode;
	private static int MODE_MAIN = 0;
	private static int MODE_TOGGLE = 1;
	private static int MODE_SECOND = 2;
	private static int MODE_THIRD = 3;

	public ItemSelector(GameCanvas texts, Board catalog) {
		this.catalog = catalog;
		this.texts = texts;
		this.indexMap = new int[indexCount];
		this.indexMap[0] = 21;
		this.indexMap[1] = 2;
		this.indexMap[2] = 15;
		this.indexMap[3] = 3;
		this.indexMap[4] = 4;
		this.indexMap[5] = 1;
		this.indexMap[6] = 11;
		this.indexMap[7] = 13;
		this.indexMap[8] = 0;
		this.indexMap[9] = 14;
		this.indexMap[10] = 18;
		this.indexMap[11] = 28;
		this.indexMap[12] = 24;
		this.indexMap[13] = 19;
		this.indexMap[14] = 12;
		this.indexMap[15] = 20;
		this.indexMap[16] = 5;
		this.indexMap[17] = 17;
		this.indexMap[18] = 6;
		this.indexMap[19] = 10;
		this.indexMap[20] = 7;
		this.indexMap[21] = 27;
		this.indexMap[22] = 9;
		this.indexMap[23] = 25;
		this.indexMap[24] = 22;
		this.indexMap[25] = 26;
		this.indexMap[26] = 16;
		this.indexMap[27] = 23;
		this.indexMap[28] = 8;
		this.indexMap[29] = 29;
		this.indexMap[30] = 30;
		this.indexMap[31] = 31;
		this.indexMap[32] = 32;
		this.indexMap[33] = 33;
		this.lockedSlots = new int[3];
		this.sortOrder = new int[6];
	}

	/**
	 * Stores the options, selects the first reachable entry and lays out every row; it must
	 * complete before paint is called.
	 */
	public final void setup(int originX, int originY, int width, int listHeight, int optionMode,
			FontRenderer font, FontRenderer altFont, boolean atStart, boolean atEnd, boolean showValues,
			boolean showIcons, boolean showUpper, boolean showLower, boolean hasUpAction, boolean hasDownAction,
			boolean wrapAround, boolean hasBonusRow)
			throws IOException {
		this.originX = originX;
		this.originY = originY;
		this.width = width;
		// Any negative height is held at 500 for now, but only exactly -1 is replaced at the end
		// by the height of the laid-out rows.
		this.listHeight = listHeight > -1 ? listHeight : 500;
		this.hasUpAction = hasUpAction;
		this.hasDownAction = hasDownAction;
		this.wrapAround = wrapAround;
		this.hasBonusRow = hasBonusRow;
		this.optionMode = optionMode;
		this.font = font;
		this.altFont = altFont;
		// atStart alone gives positions 0..29, atEnd alone gives 30..33 and turns on
		// hasExtraEntries, and both together give 0..33.
		if (atStart) {
			this.firstIndex = 0;
			this.lastIndex = 29;
		}
		if (atEnd) {
			if (!atStart) {
				this.firstIndex = 30;
				this.hasExtraEntries = true;
			}
			this.lastIndex = indexCount - 1;
		}
		// This must run before the layout below, because it loads itemImage, whose width and
		// height place every row.
		this.selectIndex(this.firstIndex, false);
		this.showValues = showValues;
		this.stateOn = showValues;
		this.stateOff = !showValues;
		this.showIcons = showIcons;
		this.showUpper = showUpper;
		this.showLower = showLower;
		this.leftArrow = MathUtil.loadImage(1799, false);
		this.rightArrow = MathUtil.loadImage(1800, false);
		this.leftArrowFocus = MathUtil.loadImage(1801, false);
		this.rightArrowFocus = MathUtil.loadImage(1802, false);
		this.highlightImage = MathUtil.loadImage(1536, false);
		if (hasUpAction || hasDownAction) {
			this.upArrow = MathUtil.loadImage(1797, false);
			this.downArrow = MathUtil.loadImage(1798, false);
		}
		// Worked example: arrows 10 wide and an item 40 wide give a totalWidth of 10+2+40+2+10 =
		// 64.
		this.centerX = this.originX + (width >> 1);
		int totalWidth = this.leftArrow.getWidth() + 2 + this.itemImage.getWidth() + 2
				+ this.rightArrow.getWidth();
		int rowWidth;
		if (!this.showValues) {
			int markerW = 0;
			if (this.showIcons) {
				this.markerImage = MathUtil.loadImage(1803, false);
				markerW = this.markerImage.getWidth();
			}
			// Room for five markers matches the largest statCount; with 8-pixel markers the row is
			// 64+40+2 = 106, so leftX = centerX-53 and rightX = leftX+96.
			rowWidth = totalWidth + markerW * 5 + 2;
			this.leftX = this.centerX - (rowWidth >> 1);
			this.topY = this.originY + (this.itemImage.getHeight() >> 1)
					- (this.leftArrow.getHeight() >> 1);
			this.rightX = this.leftX + rowWidth
					- this.rightArrow.getWidth();
			this.arrowY = this.topY;
			this.nameX = this.leftX + this.leftArrow.getWidth() + 2;
			this.rowY = this.originY;
			if (this.showIcons) {
				this.iconX = this.nameX + this.itemImage.getWidth() + 2;
				this.iconY = this.rowY
						+ (this.itemImage.getHeight() >> 1)
						- (this.markerImage.getHeight() >> 1);
			}
		} else {
			if (this.showIcons) {
				this.markerImage = MathUtil.loadImage(1803, false);
			}
			// The short text of cell 16 is the width probe for every entry; if it fits, all
			// entries are drawn with short text, otherwise with long text.
			CellInfo selectedLabel = this.catalog.getCell(16);
			rowWidth = totalWidth
					+ this.font.textWidth(selectedLabel.shortText) + 2;
			if (rowWidth <= this.width) {
				this.useShortLabel = true;
			} else {
				if (this.showIcons) {
					rowWidth = totalWidth
							+ this.markerImage.getWidth() * 5 + 2;
				} else {
					rowWidth = totalWidth
							+ this.font.textWidth(selectedLabel.longText)
							+ 2;
				}
				this.useShortLabel = false;
			}
			this.leftX = this.centerX - (rowWidth >> 1);
			this.topY = this.originY + (this.itemImage.getHeight() >> 1)
					- (this.leftArrow.getHeight() >> 1);
			this.rightX = this.leftX + rowWidth
					- this.rightArrow.getWidth();
			this.arrowY = this.topY;
			this.nameX = this.leftX + this.leftArrow.getWidth() + 2;
			this.rowY = this.originY;
			this.valueX = this.nameX + this.itemImage.getWidth() + 2;
			// With icons, the text sits at the top of the item image and the markers align to its
			// bottom edge; without icons, the text is centred vertically on it.
			if (this.showIcons) {
				this.valueY = this.rowY;
				this.iconX = this.valueX;
				this.iconY = this.rowY
						+ this.itemImage.getHeight()
						- this.markerImage.getHeight();
			} else {
				this.valueY = this.rowY
						+ (this.itemImage.getHeight() >> 1)
						- (this.font.lineHeight >> 1);
			}
		}
		this.labelX = this.originX;
		this.labelY = this.originY;
		// upperY stacks, from the top: the action rows, then the item row with a 2-pixel gap, then
		// one line for the bonus row.
		this.upperY = 0;
		if (hasUpAction || hasDownAction) {
			this.upperY += font.lineHeight + this.downArrow.getHeight();
		}
		this.upperY += this.rowY + this.itemImage.getHeight() + 2;
		if (hasBonusRow) {
			this.upperY += font.lineHeight;
		}
		this.lowerY = this.upperY;
		if (hasUpAction || hasDownAction) {
			font.textWidth(GameCanvas.text(13));
			// The on/off text is drawn at buttonY, just below the up and down arrows that sit
			// under the item image.
			this.buttonY = this.rowY + this.itemImage.getHeight()
					+ 2
					+ (!hasDownAction && !hasUpAction ? 0 : this.downArrow
							.getHeight());
		}
		if (this.showUpper) {
			this.lowerY += this.font.lineHeight;
		}
		// If the combined text 36 + 47 does not fit in width, paint switches to the alternate label
		// range (37+ instead of 43+).
		if (this.showUpper || this.showLower) {
			// When the probe is too wide, paint uses labels from 37 upward instead of 43 upward.
			Text probe = new Text(GameCanvas.text(36) + " "
					+ GameCanvas.text(47));
			if (this.font.textWidth(probe) > this.width) {
				this.useAltLabels = true;
				probe = GameCanvas.text(36).append(" ")
						.append(GameCanvas.text(41));
				this.font.textWidth(probe);
			}
		}
		// The automatic height ends at the lower text line, or at lowerY when that line is hidden.
		if (listHeight == -1) {
			if (this.showLower) {
				this.listHeight = this.lowerY + this.font.lineHeight
						- this.originY;
			} else {
				this.listHeight = this.lowerY - this.originY;
			}
		}
	}

	/**
	 * Codes 2 and 3 change the focused row, 4 and 5 step left or right; any other code is ignored,
	 * and the result is true in every case.
	 */
	public final boolean move(int key) throws IOException {
		switch (key) {
			case 2: {
				this.scrollUp();
				break;
			}
			case 3: {
				this.scrollDown();
				break;
			}
			case 4: {
				this.movePrev();
				break;
			}
			case 5: {
				this.moveNext();
				break;
			}
		}
		return true;
	}

	/**
	 * Returns the item id, not the list position.
	 */
	public final int getSelected() {
		return this.indexMap[this.selectedIndex];
	}

	/**
	 * Sets the position, then moves past an entry that is not allowed in the given direction, and
	 * finally loads the image and cell of the resulting position.
	 */
	public final void selectIndex(int index, boolean backward) throws IOException {
		this.selectedIndex = index;
		// In locked mode, only the three locked ids can be selected, and the disabled id is not
		// checked.
		if (this.lockedMode) {
			boolean locked = true;
			for (int j = 0; j < 3; j++) {
				if (this.lockedSlots[j] == this.indexMap[this.selectedIndex]) {
					locked = false;
					break;
				}
			}
			// The skip calls moveNext or movePrev, which call back into this method, so
			// selectedIndex has already moved when this call continues below. The skip only steps
			// while focusMode is MODE_MAIN, and at least one position in range must pass the
			// checks or the calls keep recursing.
			if (locked) {
				if (!backward) {
					this.moveNext();
				} else {
					this.movePrev();
				}
			}
		} else if (this.indexMap[this.selectedIndex] == this.disabledIndex) {
			if (!backward) {
				this.moveNext();
			} else {
				this.movePrev();
			}
		}
		this.itemImage = MathUtil.loadImage(2816 + this.indexMap[this.selectedIndex], true);
		this.itemInfo = this.catalog.getCell(this.indexMap[this.selectedIndex]);
		// Ids 30 and above take their three players from the profile's squad at id - 30, and the
		// cell is then refreshed.
		if (this.indexMap[this.selectedIndex] >= 30) {
			for (int i = 0; i < 3; i++) {
				this.itemInfo.players[i] = this.catalog.profile.teamSquads[this.indexMap[this.selectedIndex] - 30][i];
			}
			this.catalog.refresh(this.itemInfo, true);
		}
		int[] values;
		(values = new int[6])[0] = this.itemInfo.valueA;
		values[1] = this.itemInfo.valueB;
		values[2] = this.itemInfo.valueC;
		values[3] = this.itemInfo.valueD;
		values[4] = this.itemInfo.valueE;
		values[5] = this.itemInfo.valueF;
		for (int i = 0; i < 6; i++) {
			this.sortOrder[i] = -1;
		}
		// Rank the six values, highest first; ties take the next free slot
		for (int i = 0; i < 6; i++) {
			int value = values[i];
			int rank = 6;
			// Rank is 6 minus the number of values not greater than this one; for values
			// {5,9,5,1,7,3}, 9 gets rank 0, the two 5s get ranks 2 and 3, and 1 gets rank 5.
			for (int j = 0; j < 6; j++) {
				if (value >= values[j]) {
					rank--;
				}
			}
			while (this.sortOrder[rank] != -1) {
				rank++;
			}
			this.sortOrder[rank] = i;
		}
		// Level 56 gives 1+24/8 = 4 markers; level 20 gives 1+(-12/8) = 0, which rises to 1; level
		// 80 gives 7, which drops to 5.
		this.statCount = MathUtil.clamp(1 + (this.itemInfo.level - 32) / 8, 1, 5);
	}

	/**
	 * On the item row it steps forward and wraps from lastIndex back to firstIndex. On the on/off
	 * row it flips the pair, and on the other rows it does nothing.
	 */
	private boolean moveNext() throws IOException {
		if (this.focusMode == MODE_MAIN) {
			int next;
			if ((next = this.selectedIndex + 1) > this.lastIndex) {
				next = this.firstIndex;
			}
			this.selectIndex(next, false);
		} else if (this.focusMode == MODE_TOGGLE) {
			this.stateOff = !this.stateOff;
			this.stateOn = !this.stateOn;
		}
		return true;
	}

	private boolean movePrev() throws IOException {
		if (this.focusMode == MODE_MAIN) {
			int prev;
			if ((prev = this.selectedIndex - 1) < this.firstIndex) {
				prev = this.lastIndex;
			}
			this.selectIndex(prev, true);
		} else if (this.focusMode == MODE_TOGGLE) {
			this.stateOff = !this.stateOff;
			this.stateOn = !this.stateOn;
		}
		return true;
	}

	/**
	 * lockedMode is set before selecting, so the lock check already applies to the first
	 * selection.
	 */
	public final void lockSlots(int slotA, int slotB, int slotC) throws IOException {
		this.lockedSlots[0] = slotA;
		this.lockedSlots[1] = slotB;
		this.lockedSlots[2] = slotC;
		this.lockedMode = true;
		this.selectIndex(slotA, false);
	}

	/**
	 * If the current entry becomes the disabled one, selection moves forward at once.
	 */
	public final void setDisabledIndex(int index) throws IOException {
		this.disabledIndex = index;
		if (this.indexMap[this.selectedIndex] == this.disabledIndex) {
			this.moveNext();
		}
	}

	public final void setStateOn() {
		this.stateOn = true;
		this.stateOff = false;
	}

	public final void setStateOff() {
		this.stateOff = true;
		this.stateOn = false;
	}

	/**
	 * Draws every part inside a clip of the selector's area, using the coordinates computed by
	 * setup.
	 */
	public final void paint(Painter painter) {
		int xOff = 0;
		int yOff = 0;
		// The clip rect comes from a shared pool and must be released after drawing, along with
		// restore.
		Rect clip = MathUtil.obtainRect(this.originX, this.originY, this.width, this.listHeight);
		painter.save();
		// If the clip cannot be set, nothing is drawn, but the rect is still released and the
		// painter restored below.
		if (painter.setClip(clip)) {
			painter.drawImage(this.itemImage, xOff
					+ this.nameX, yOff
					+ this.rowY);
			if (this.hasExtraEntries && this.catalog.hasMarker(this.selectedIndex) && this.highlightImage != null) {
				painter.drawImage(this.highlightImage, xOff
						+ this.nameX
						+ (this.itemImage.getWidth() >> 1), yOff
						+ this.rowY
						+ (this.itemImage.getHeight() >> 1));
			}
			Image leftImage;
			Image rightImage;
			// The focused row uses the focus arrow images, and only the focused arrows move
			// outward by blinkLevel.
			if (this.focusMode == MODE_MAIN) {
				leftImage = this.leftArrowFocus;
				rightImage = this.rightArrowFocus;
			} else {
				leftImage = this.leftArrow;
				rightImage = this.rightArrow;
			}
			painter.drawImage(leftImage, xOff
					+ (this.leftX - (this.focusMode == MODE_MAIN ? this.blinkLevel : 0)), yOff
					+ this.topY);
			painter.drawImage(rightImage, xOff
					+ (this.rightX + (this.focusMode == MODE_MAIN ? this.blinkLevel : 0)), yOff
					+ this.arrowY);
			// The up and down arrows sit side by side, meeting at centerX, with their bottom edges
			// on buttonY.
			if (this.hasDownAction || this.hasUpAction) {
				painter.drawImage(this.upArrow, xOff
						+ (this.centerX - this.upArrow.getWidth()), yOff
						+ this.buttonY
						- this.upArrow.getHeight()
						- 0);
				painter.drawImage(this.downArrow, xOff
						+ this.centerX, yOff
						+ this.buttonY
						- this.downArrow.getHeight()
						- 0);
			}
			if (this.showValues) {
				FontRenderer sideRenderer;
				if ((sideRenderer = this.focusMode == MODE_TOGGLE ? this.altFont : this.font) != null && this.hasDownAction) {
					// The on/off row shows text 13 when on and 14 when off; it is drawn in altFont
					// while it has focus.
					int textId = this.stateOn ? 13 : 14;
					int textX0 = xOff
							+ (this.centerX - (sideRenderer.textWidth(GameCanvas.text(textId)) >> 1));
					sideRenderer.drawText(painter, GameCanvas.text(textId), xOff
							+ (this.centerX - (sideRenderer.textWidth(GameCanvas.text(textId)) >> 1)), yOff
							+ this.buttonY
							- 0);
					// Without wrapAround, the on/off row gets its own pair of arrows, 2 pixels
					// from the centred text on each side.
					if (!this.wrapAround) {
						Image leftIcon = this.focusMode == MODE_TOGGLE ? this.leftArrowFocus : this.leftArrow;
						Image rightIcon = this.focusMode == MODE_TOGGLE ? this.rightArrowFocus : this.rightArrow;
						painter.drawImage(leftIcon, textX0
								- leftIcon.getWidth() - 2
								- (this.focusMode == MODE_TOGGLE ? this.blinkLevel : 0), yOff
								+ this.buttonY
								+ (sideRenderer.lineHeight >> 1)
								- (leftIcon.getHeight() >> 1)
								- 0);
						painter.drawImage(rightIcon, textX0
								+ sideRenderer.textWidth(GameCanvas.text(textId))
								+ 2
								+ (this.focusMode == MODE_TOGGLE ? this.blinkLevel : 0), yOff
								+ this.buttonY
								+ (sideRenderer.lineHeight >> 1)
								- (rightIcon.getHeight() >> 1)
								- 0);
					}
				}
				if (this.optionMode == 0) {
					this.altFont.drawText(painter, GameCanvas.text(33), xOff
							+ this.labelX, yOff
							+ this.labelY
							- 0);
				} else if (this.optionMode == 1) {
					this.altFont.drawText(painter, GameCanvas.text(34), xOff
							+ this.labelX, yOff
							+ this.labelY
							- 0);
				}
			}
			FontRenderer labelRenderer;
			if (this.focusMode == MODE_MAIN) {
				labelRenderer = this.altFont;
			} else {
				labelRenderer = this.font;
			}
			// The entry name uses altFont while the item row has focus.
			if (this.useShortLabel) {
				labelRenderer.drawText(painter, this.itemInfo.shortText, xOff
						+ this.valueX, yOff
						+ this.valueY
						- 0);
			} else {
				labelRenderer.drawText(painter, this.itemInfo.longText, xOff
						+ this.valueX, yOff
						+ this.valueY
						- 0);
			}
			FontRenderer upRenderer;
			// The up-action text drops one line when the on/off row occupies buttonY.
			if (this.hasUpAction && (upRenderer = this.focusMode == MODE_SECOND ? this.altFont : this.font) != null) {
				upRenderer.drawText(painter, GameCanvas.text(112), xOff
						+ (this.centerX - (upRenderer.textWidth(GameCanvas.text(112)) >> 1)), yOff
						+ this.buttonY
						+ (this.hasDownAction ? this.font.lineHeight : 0)
						- 0);
			}
			FontRenderer bonusRenderer;
			if (this.hasBonusRow && (bonusRenderer = this.focusMode == MODE_THIRD ? this.altFont : this.font) != null) {
				bonusRenderer.drawText(painter, GameCanvas.text(254), xOff
						+ (this.centerX - (bonusRenderer.textWidth(GameCanvas.text(254)) >> 1)), yOff
						+ this.buttonY
						+ bonusRenderer.lineHeight
						+ (this.hasDownAction ? this.font.lineHeight : 0)
						- 0);
			}
			if (this.showUpper || this.showLower) {
				Text upperText = GameCanvas.text(35);
				Text lowerText = GameCanvas.text(36);
				if (this.showUpper) {
					this.font.drawText(painter, upperText, xOff
							+ this.originX, yOff
							+ this.upperY
							- 0);
				}
				if (this.showLower) {
					this.font.drawText(painter, lowerText, xOff
							+ this.originX, yOff
							+ this.lowerY
							- 0);
				}
				Text upperLabel;
				Text lowerLabel;
				// Labels are chosen by the highest-ranked value, sortOrder[0], and the
				// lowest-ranked value, sortOrder[5].
				if (!this.useAltLabels) {
					upperLabel = GameCanvas.text(43 + this.sortOrder[0]);
					lowerLabel = GameCanvas.text(43 + this.sortOrder[5]);
				} else {
					upperLabel = GameCanvas.text(37 + this.sortOrder[0]);
					lowerLabel = GameCanvas.text(37 + this.sortOrder[5]);
				}
				if (this.showUpper) {
					// Right-aligned 2 pixels inside the area; a 30-pixel label in a 120-pixel area
					// at originX 0 starts at x 88.
					int labelWidth = this.font.textWidth(upperLabel);
					this.font.drawText(painter, upperLabel, xOff
							+ (this.originX
									+ this.width - 2)
							- labelWidth, yOff
							+ this.upperY
							- 0);
				}
				if (this.showLower) {
					int labelWidth = this.font.textWidth(lowerLabel);
					this.font.drawText(painter, lowerLabel, xOff
							+ (this.originX
									+ this.width - 2)
							- labelWidth, yOff
							+ this.lowerY
							- 0);
				}
			}
			// Markers are laid side by side from iconX, one per statCount.
			if (this.showIcons) {
				for (int k = 0; k < this.statCount; k++) {
					painter.drawImage(this.markerImage, xOff
							+ this.iconX
							+ k
									* this.markerImage.getWidth(), yOff
							+ this.iconY
							- 0);
				}
			}
		}
		// Releasing the pooled rect and restoring the painter happen whether or not anything was
		// drawn.
		MathUtil.releaseRect(clip);
		painter.restore();
	}

	/**
	 * Focus moves upward through the rows; from the item row it goes to the bottom row, the bonus
	 * row if there is one, and with wrapAround it goes from the up-action row straight to the item
	 * row.
	 */
	public final boolean scrollUp() {
		if (this.focusMode == MODE_MAIN) {
			if (this.hasBonusRow) {
				this.focusMode = MODE_THIRD;
			} else {
				this.focusMode = MODE_SECOND;
			}
		} else if (this.wrapAround && this.focusMode == MODE_SECOND) {
			this.focusMode = MODE_MAIN;
		} else {
			this.focusMode--;
		}
		return true;
	}

	/**
	 * Without the bonus row, focus goes 0, 1, 2, then back to 0, and with it 0, 1, 2, 3, then back
	 * to 0. wrapAround makes the item row jump straight to the up-action row, skipping the on/off
	 * row.
	 */
	public final boolean scrollDown() {
		boolean atLast = this.focusMode == MODE_THIRD && this.hasBonusRow || this.focusMode == MODE_SECOND && !this.hasBonusRow;
		if (atLast) {
			this.focusMode = MODE_MAIN;
		} else if (this.wrapAround && this.focusMode == MODE_MAIN) {
			this.focusMode = MODE_SECOND;
		} else {
			this.focusMode++;
		}
		return true;
	}

	/**
	 * Every time blinkTick reaches 50, blinkLevel takes one step and bounces between 0 and 4, so a
	 * full out-and-back cycle takes eight steps. Any time left over past 50 is dropped when
	 * blinkTick is reset.
	 */
	public final void tick(int delta) {
		this.totalTicks += delta;
		this.blinkTick += delta;
		if (this.blinkTick >= blinkPeriod) {
			if (!this.blinkDown) {
				this.blinkLevel++;
			} else {
				this.blinkLevel--;
			}
			if (this.blinkLevel >= blinkMax) {
				this.blinkDown = true;
				this.blinkLevel = blinkMax;
			} else if (this.blinkLevel <= 0) {
				this.blinkDown = false;
				this.blinkLevel = 0;
			}
			this.blinkTick = 0;
		}
	}

	/**
	 * Positions outside 0..30, or 0..33 when extra entries are on, are ignored; skipping goes
	 * backward from the given position.
	 */
	public final void setSelected(int index) throws IOException {
		if (index < 0 || index > 30 + (this.hasExtraEntries ? 3 : 0)) {
			return;
		}
		this.selectedIndex = index;
		this.selectIndex(index, true);
	}

	/**
	 * 34 positions: 0..29 in the first range and 30..33 in the end range.
	 */
	private static int indexCount = 34;
}
