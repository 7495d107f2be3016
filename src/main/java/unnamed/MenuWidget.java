/*
 * Keeps each item as three ints in itemData (kind, command id, text id or sprite frame) and its
 * computed box as four ints in itemBounds (x, y, width, height), both sized by setCapacity.
 * Setters that change a layout input clear layoutDirty. layout then rebuilds the panels from title
 * and message, places the items, and on its first pass centers the whole block on the canvas and
 * runs itself once more. paintItems and moveFocus do nothing until that layout has completed.
 * moveFocus reports selections and focus moves through GameCanvas.sendCommand.
 */
package unnamed;

import java.io.IOException;

/**
 * A vertical menu of text or sprite items, with optional info panels above (left) and between
 * (right). Layout runs in layout and drawing in paintItems; key actions go through
 * moveFocus.
 */
public class MenuWidget {

    public int itemCount;

    public int itemCapacity;

    public int previousIndex;

    public int focusIndex;

    /**
     * Four ints per item at offset i * 4: x and y relative to the drawing origin, then width and
     * height, all filled by layout.
     */
    public int[] itemBounds;

    /**
     * Three ints per item at offset i * 3: kind (0 for text, 1 for a sprite frame), the id sent
     * with commands, and the text id or frame index.
     */
    public int[] itemData;

    /**
     * Id sent with command 0 by action 5 of moveFocus; -1 disables that action.
     */
    public int scrollTarget;

    /**
     * Mode 0 gives every item one shared y and draws only the focused item. Mode 1 stacks the
     * items and draws them all. setColumns keeps the value to these two.
     */
    public int layoutMode;

    /**
     * layout centers the menu on the canvas only while this is 0.
     */
    public int layoutPass;

    /**
     * False until layout has centered the menu once; resetState clears it so the next layout
     * centers again.
     */
    public boolean layoutValid;

    public int offsetX;

    /**
     * layout subtracts this from both panel widths and adds it to contentWidth.
     */
    public int offsetY;

    public int topPad;

    public int bottomPad;

    public Rect contentRect = new Rect();

    public FontRenderer itemRenderer;

    public FontRenderer focusRenderer;

    public ItemList leftPanel;

    public ItemList rightPanel;

    public Text title;

    public Text message;

    /**
     * Despite the name, true means the layout is up to date. Every setter that changes a layout
     * input sets it back to false, and layout returns early while it is true.
     */
    public boolean layoutDirty;

    /**
     * Set together with layoutDirty at the end of a full layout and cleared by clear. paintItems
     * needs both to be true.
     */
    public boolean painted;

    /**
     * When true, focus wraps around at either end instead of stopping.
     */
    public boolean modal;

    /**
     * Set when setFont has built its own left panel, so that clear discards it.
     */
    public boolean leftPanelPending;

    public int originX;

    public int originY;

    public int contentWidth;

    public int contentHeight;

    public int menuWidth;

    public int menuHeight;

    public int arrowGap;

    public int itemGap;

    public int anchorLabelA;

    public int anchorLabelB;

    public int hintLabelA;

    public int hintLabelB;

    public int focusLabelA;

    public int focusLabelB;

    public int focusLabelC;

    public int focusWidthA;

    public int focusWidthB;

    public int anchorWidth;

    public int focusHeightA;

    public int focusHeightB;

    /**
     * True when the message panel overflowed and was narrowed by footerOffset. This is what makes
     * paintItems draw the scroll hints.
     */
    public boolean rightPanelShifted;

    /**
     * Height of the hint sprite's base bounds, taken by setColors. layout narrows an overflowing
     * message panel by this many pixels.
     */
    public int footerOffset;

    public int leftPanelX;

    public int leftPanelInset;

    public int rightPanelX;

    public int rightPanelInset;

    public int titleAlign;

    public int messageAlign;

    public Sprite labelPainter;

    /**
     * Animation time passed to every sprite label that is drawn; update adds to it.
     */
    public int scrollOffset;

    /**
     * Only stored and compared, by setCanvas.
     */
    public GameCanvas theme;

    private static int SEED_A = 3;

    private static int SEED_B = 6;

    private static int SEED_C = 838965;

    private static int SEED_D = 499384;

    private static int SEED_E = 7990;

    /**
     * Every label frame index starts at -1, meaning no label, and both gaps start at 5.
     */
    public MenuWidget() {
        new Rect();
        this.itemCount = 0;
        this.itemCapacity = 0;
        this.previousIndex = 0;
        this.focusIndex = 0;
        this.itemBounds = null;
        this.itemData = null;
        this.focusRenderer = null;
        this.itemRenderer = null;
        this.labelPainter = null;
        this.layoutDirty = false;
        this.painted = false;
        this.layoutMode = 0;
        this.modal = false;
        this.itemGap = 5;
        this.arrowGap = 5;
        this.contentHeight = 0;
        this.contentWidth = 0;
        this.originY = 0;
        this.originX = 0;
        this.menuHeight = 0;
        this.menuWidth = 0;
        this.anchorLabelB = -1;
        this.anchorLabelA = -1;
        this.hintLabelB = -1;
        this.hintLabelA = -1;
        this.focusLabelC = -1;
        this.focusLabelB = -1;
        this.focusLabelA = -1;
        this.rightPanelInset = 0;
        this.rightPanelX = 0;
        this.leftPanelInset = 0;
        this.leftPanelX = 0;
        this.messageAlign = 0;
        this.titleAlign = 0;
        this.footerOffset = 0;
        this.rightPanelShifted = false;
        this.message = null;
        this.title = null;
        this.rightPanel = null;
        this.leftPanel = null;
        this.leftPanelPending = false;
        this.bottomPad = 0;
        this.topPad = 0;
        this.offsetY = 0;
        this.offsetX = 0;
        this.theme = null;
        this.layoutPass = 0;
        // Clears the item count and focus; capacity stays at zero until setCapacity allocates the
        // arrays.
        this.resetState();
    }

    /**
     * Kind 0 measures the item's text with itemRenderer, and kind 1 uses the bounds of its sprite
     * frame. Any other kind, a missing renderer or sprite, or a negative frame gives 0. Both the
     * label measuring and the kind 1 path change the shared sprite's current frame.
     */
    public final int getItemWidth(final int n) {
        if (n < 0 || n >= this.itemCount) {
            return 0;
        }
        this.measureLabels();
        switch (this.itemData[n * 3 + 0]) {
            case 0: {
                if (this.itemRenderer != null) {
                    return this.itemRenderer.textWidth(GameCanvas.text(this.itemData[n * 3 + 2]));
                }
                break;
            }
            case 1: {
                if (this.labelPainter != null && this.itemData[n * 3 + 2] >= 0) {
                    this.labelPainter.setFrame(this.itemData[n * 3 + 2]);
                    return this.labelPainter.getBoundsWidth();
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Text items are as tall as the renderer's lineHeight, whatever the text. Sprite items use the
     * frame's bounds height, and the same out-of-range and null cases give 0.
     */
    public final int getItemHeight(final int n) {
        if (n < 0 || n >= this.itemCount) {
            return 0;
        }
        this.measureLabels();
        switch (this.itemData[n * 3 + 0]) {
            case 0: {
                if (this.itemRenderer != null) {
                    return this.itemRenderer.lineHeight;
                }
                break;
            }
            case 1: {
                if (this.labelPainter != null && this.itemData[n * 3 + 2] >= 0) {
                    this.labelPainter.setFrame(this.itemData[n * 3 + 2]);
                    return this.labelPainter.getBoundsHeight();
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Resets items and focus through clear and forgets the centering, so the next layout centers
     * the menu again.
     */
    public final void resetState() {
        this.contentRect.set(0, 0, 0, 0);
        this.clear();
        this.layoutValid = false;
    }

    public final void clear() {
        // Focus -1 is later turned into 0 by layout, once at least one item exists.
        this.focusIndex = (this.previousIndex = -1);
        this.itemCount = 0;
        this.scrollTarget = -1;
        this.painted = false;
        // Forces the next layout to run in full.
        this.layoutDirty = false;
        if (this.leftPanelPending) {
            if (this.leftPanel != null) {
                this.leftPanel = null;
            }
            this.leftPanelPending = false;
        }
    }

    /**
     * Needs both renderers, allocated arrays and at least one item, because the final height is
     * read from the last item's bounds.
     */
    public final void layout() {
        if (this.layoutDirty) {
            return;
        }
        if (this.itemRenderer == null || this.focusRenderer == null) {
            return;
        }
        // Panels are rebuilt on every full layout, one for the title and one for the message. A
        // null text leaves its panel null.
        this.leftPanel = null;
        this.rightPanel = null;
        if (this.title != null) {
            this.leftPanel = new ItemList();
        }
        if (this.message != null) {
            this.rightPanel = new ItemList();
        }
        this.measureLabels();
        int n = 0;
        Rect rect = new Rect();
        if (this.leftPanel != null) {
            // The left panel spans the menu width less leftPanelInset and offsetY, and runs from
            // topPad down to bottomPad above the menu's bottom.
            rect.set(this.originX + this.leftPanelX + this.offsetX, this.originY + this.topPad, this.menuWidth - this.leftPanelInset - this.offsetY, this.menuHeight - this.bottomPad);
            this.leftPanel.setup(this.itemRenderer, this.title, rect, this.titleAlign, false);
            // Items are placed below the left panel's laid-out content.
            n = this.topPad + (rect = this.leftPanel.content).height + this.itemGap;
        }
        // n2 keeps the y where items start, which is also the top of the message panel.
        final int n2 = n;
        for (int i = 0; i < this.itemCount; ++i) {
            final int itemHeight = this.getItemHeight(i);
            final int itemWidth = this.getItemWidth(i);
            this.itemBounds[i * 4 + 2] = itemWidth;
            this.itemBounds[i * 4 + 3] = itemHeight;
            if (this.layoutMode == 0) {
                // Mode 0 puts every item one gap below rect's height; mode 1 stacks the items from
                // n.
                this.itemBounds[i * 4 + 1] = rect.height + this.itemGap;
            }
            else {
                this.itemBounds[i * 4 + 1] = n;
            }
            // Centers each item horizontally, then shifts it left by the focus label width, which
            // paintItems adds back along with arrowGap. For example, menuWidth 120, item width 40
            // and focus label width 8 give x = 60 - 20 - 8 = 32.
            this.itemBounds[i * 4 + 0] = (this.menuWidth >> 1) - (itemWidth >> 1) - this.focusWidthA;
            // With topPad 4, title content 20 and gap 5, items start at 29. Two 10-pixel items
            // land at 29 and 44, n ends at 59, and removing two gaps below leaves 49.
            n += itemHeight + this.itemGap;
        }
        if (n > 0) {
            n -= this.itemGap << 1;
        }
        if (this.rightPanel != null) {
            // The message panel gets the height left under the items. If its text still does not
            // fit, it is set up again narrower to leave room for the scroll hints.
            final int n3 = this.menuHeight - n - this.itemGap;
            final Rect rect2 = new Rect();
            rect2.set(this.originX + this.rightPanelX + this.offsetX, this.originY + n2, this.menuWidth - this.rightPanelInset - this.offsetY, n3);
            this.rightPanel.setup(this.itemRenderer, this.message, rect2, this.messageAlign, false);
            this.rightPanel.layout();
            if (!this.rightPanel.isAtEnd()) {
                rect2.width -= this.footerOffset;
                this.rightPanel.setup(this.itemRenderer, this.message, rect2, this.messageAlign, false);
                this.rightPanelShifted = true;
            }
            else {
                this.rightPanelShifted = false;
            }
            for (int j = 0; j < this.itemCount; ++j) {
                // Items move below the message panel's content plus a gap and half a line. Without
                // a message panel they move down by half a line only.
                this.itemBounds[j * 4 + 1] += this.rightPanel.content.height + this.itemGap + (this.itemRenderer.lineHeight >> 1);
            }
        }
        else {
            for (int k = 0; k < this.itemCount; ++k) {
                this.itemBounds[k * 4 + 1] += this.itemRenderer.lineHeight >> 1;
            }
        }
        // menuHeight is overwritten with the measured height, so the size from setSize is used
        // only until the first layout.
        this.menuHeight = this.itemBounds[(this.itemCount - 1) * 4 + 1] + this.itemBounds[(this.itemCount - 1) * 4 + 3] + this.itemGap;
        this.contentWidth = this.menuWidth + this.offsetY;
        this.contentHeight = this.menuHeight + this.bottomPad;
        if (this.focusIndex == -1) {
            this.focusIndex = 0;
        }
        // On the first pass the block is centered on the canvas and layout runs once more with
        // layoutValid set, rebuilding the panels at the new origin. Only that second run sets the
        // flags that enable painting. For example, canvas width 240 and contentWidth 130 give
        // originX 55. When layoutPass is not 0, those flags stay false.
        if (!this.layoutValid) {
            if (this.layoutPass == 0) {
                this.originX = (GameCanvas.canvasWidth >> 1) - (this.contentWidth >> 1);
                this.originY = (GameCanvas.canvasHeight >> 1) - (this.contentHeight >> 1);
                this.layoutValid = true;
                this.layout();
            }
            return;
        }
        this.layoutDirty = true;
        this.painted = true;
    }

    public final void paintItems(final Painter painter, final int n, final int n2) {
        // Draws nothing until layout has finished with both flags set.
        if (!this.painted || !this.layoutDirty || painter == null) {
            return;
        }
        // contentRect records where the menu was drawn. The save here is matched by the restore at
        // the end, and the early return comes before it, so each save gets its restore.
        this.contentRect.set(n, n2, this.contentWidth, this.contentHeight);
        GameCanvas.applyClip(painter, this.contentRect);
        painter.save();
        painter.setClip(this.contentRect);
        int arrowGap = 0;
        // When a focus label exists, item text moves right by its width plus arrowGap, undoing the
        // left shift from layout.
        if (this.focusWidthA > 0) {
            arrowGap = this.focusWidthA + this.arrowGap;
        }
        if (this.leftPanel != null) {
            this.leftPanel.paint(painter);
        }
        if (this.rightPanel != null) {
            this.rightPanel.paint(painter);
        }
        int focusWidthA = 0;
        // Mode 1 draws every item, the focused one with focusRenderer. Mode 0 draws only the
        // focused item, with itemRenderer.
        if (this.layoutMode == 1) {
            for (int i = 0; i < this.itemCount; ++i) {
                int n3 = n + this.itemBounds[i * 4 + 0] + arrowGap;
                final int n4 = n2 + this.itemBounds[i * 4 + 1];
                if (i != this.focusIndex) {
                    this.itemRenderer.drawText(painter, GameCanvas.text(this.itemData[i * 3 + 2]), n3, n4);
                }
                else {
                    if (n + this.itemBounds[this.focusIndex * 4 + 0] < n) {
                        n3 += this.focusWidthA;
                        focusWidthA += this.focusWidthA;
                    }
                    else {
                        focusWidthA = 0;
                    }
                    this.focusRenderer.drawText(painter, GameCanvas.text(this.itemData[i * 3 + 2]), n3, n4);
                }
            }
        }
        else {
            final int n5 = n + this.itemBounds[this.focusIndex * 4 + 0] + arrowGap;
            final int n6 = n2 + this.itemBounds[this.focusIndex * 4 + 1];
            this.itemRenderer.drawText(painter, GameCanvas.text(this.itemData[this.focusIndex * 3 + 2]), n5, n6);
        }
        if (this.labelPainter != null) {
            if (this.focusLabelA >= 0) {
                this.labelPainter.setFrame(this.focusLabelA);
                this.labelPainter.setTime(this.scrollOffset);
                // Centers the left focus label vertically on the item; for example, a 16-pixel
                // label on a 10-pixel item is drawn 3 pixels higher.
                final int n7 = this.focusHeightA - this.itemBounds[this.focusIndex * 4 + 3] >> 1;
                this.labelPainter.draw(painter, n + this.itemBounds[this.focusIndex * 4 + 0] + focusWidthA, n2 + this.itemBounds[this.focusIndex * 4 + 1] - n7);
            }
            if (this.focusLabelB >= 0) {
                this.labelPainter.setFrame(this.focusLabelB);
                this.labelPainter.setTime(this.scrollOffset);
                final int n8 = this.focusHeightB - this.itemBounds[this.focusIndex * 4 + 3] >> 1;
                // The right focus label sits flush with the item's right edge.
                this.labelPainter.draw(painter, n + this.itemBounds[this.focusIndex * 4 + 0] + this.itemBounds[this.focusIndex * 4 + 2] - this.focusWidthB, n2 + this.itemBounds[this.focusIndex * 4 + 1] - n8);
            }
            // Scroll hints appear only while the message panel is narrowed. The upper one shows
            // when a scrollable panel is not at its start, the lower one when one is not at its
            // end, and both sit just right of the panel's width.
            if (this.rightPanelShifted && this.rightPanel != null) {
                final Rect obtain;
                (obtain = MathUtil.borrowRect()).set(this.rightPanel.bounds);
                if (this.hintLabelA >= 0 && (this.leftPanel != null && this.leftPanel.canScroll() && !this.leftPanel.isAtStart() || this.rightPanel != null && this.rightPanel.canScroll() && !this.rightPanel.isAtStart())) {
                    this.labelPainter.setFrame(this.hintLabelA);
                    this.labelPainter.setTime(this.scrollOffset);
                    this.labelPainter.draw(painter, n + obtain.width + 1, obtain.y + this.topPad);
                }
                if (this.hintLabelB >= 0 && (this.leftPanel != null && this.leftPanel.canScroll() && !this.leftPanel.isAtEnd() || this.rightPanel != null && this.rightPanel.canScroll() && !this.rightPanel.isAtEnd())) {
                    this.labelPainter.setFrame(this.hintLabelB);
                    this.labelPainter.setTime(this.scrollOffset);
                    this.labelPainter.draw(painter, n + obtain.width + 1, n2 + obtain.height + 1);
                }
                // The pooled rect must be returned on this path, because it was taken from
                // the pool above.
                MathUtil.releaseRect(obtain);
            }
        }
        painter.restore();
    }

    public final void paint(final Painter painter) {
        // Draws at the origin that was set or computed by layout's centering.
        this.paintItems(painter, this.originX, this.originY);
    }

    /**
     * n is the kind, n2 the command id and n3 the text id or frame, matching the three slots read
     * elsewhere.
     */
    public final void addItem(final int n, final int n2, final int n3) {
        int n4;
        // Items beyond the capacity set by setCapacity are silently dropped.
        if ((n4 = this.itemCount) >= this.itemCapacity) {
            return;
        }
        final int n5 = n4 * 3;
        this.itemData[n5 + 0] = n;
        this.itemData[n5 + 1] = n2;
        this.itemData[n5 + 2] = n3;
        ++this.itemCount;
        // A new item forces a full relayout.
        this.layoutDirty = false;
    }

    /**
     * Ignored until a full layout has run. Action 0 selects, 1 and 2 move focus down and up, 3 and
     * 4 scroll the message panel, and 5 sends scrollTarget; other values do nothing.
     */
    public final void moveFocus(final int n) throws IOException {
        if (!this.layoutDirty) {
            return;
        }
        switch (n) {
            case 0: {
                if (this.focusIndex >= 0) {
                    // Command 0 carries the focused item's id.
                    GameCanvas.sendCommand(0, this.itemData[this.focusIndex * 3 + 1], -1);
                    return;
                }
                break;
            }
            case 1: {
                this.previousIndex = this.focusIndex;
                ++this.focusIndex;
                // Past the last item, focus wraps to 0 when modal and otherwise stays on the last
                // item. Command 2 is sent either way: with three items, focus 2 and modal false,
                // focus stays 2 and command 2 still goes out.
                if (this.focusIndex >= this.itemCount) {
                    if (this.modal) {
                        this.focusIndex = 0;
                    }
                    else {
                        this.focusIndex = this.itemCount - 1;
                    }
                }
                GameCanvas.sendCommand(2, this.itemData[this.focusIndex * 3 + 1], -1);
                return;
            }
            case 2: {
                this.previousIndex = this.focusIndex;
                --this.focusIndex;
                if (this.focusIndex < 0) {
                    if (this.modal) {
                        this.focusIndex = this.itemCount - 1;
                    }
                    else {
                        this.focusIndex = 0;
                    }
                }
                // Moving up sends command 2, but stopping at the first item of a non-modal menu
                // sends command 3 instead.
                if (this.focusIndex != this.previousIndex) {
                    GameCanvas.sendCommand(2, this.itemData[this.focusIndex * 3 + 1], -1);
                    return;
                }
                GameCanvas.sendCommand(3, this.itemData[this.focusIndex * 3 + 1], -1);
                return;
            }
            case 3: {
                if (this.rightPanel != null) {
                    this.rightPanel.scrollDown();
                    return;
                }
                break;
            }
            case 4: {
                if (this.rightPanel != null) {
                    this.rightPanel.scrollUp();
                    break;
                }
                break;
            }
            case 5: {
                if (this.scrollTarget >= 0) {
                    GameCanvas.sendCommand(0, this.scrollTarget, -1);
                    return;
                }
                break;
            }
        }
    }

    public final void update(final int n) {
        // Advances the animation time for the sprite labels.
        this.scrollOffset += n;
    }

    /**
     * n is the most items addItem will accept; zero or less frees both arrays.
     */
    public final void setCapacity(final int n) {
        if (n > 0) {
            // Reallocation discards any existing items, but itemCount is not reset here;
            // clear does that.
            this.itemData = new int[n * 3];
            this.itemBounds = new int[n * 4];
            this.itemCapacity = n;
        }
        else {
            this.itemBounds = null;
            this.itemData = null;
            this.itemCapacity = 0;
        }
        this.layoutDirty = false;
    }

    public final void setColumns(int layoutMode) {
        // Values outside 0 and 1 fall back to 1, and only an actual change forces relayout.
        if (layoutMode < 0 || layoutMode >= 2) {
            layoutMode = 1;
        }
        if (this.layoutMode != layoutMode) {
            this.layoutMode = layoutMode;
            this.layoutDirty = false;
        }
    }

    /**
     * Does not force relayout. An origin set here is replaced when layout centers the menu on its
     * first pass.
     */
    public final void setPosition(final int originX, final int originY) {
        this.originX = originX;
        this.originY = originY;
    }

    /**
     * Neither value forces relayout, and layout later overwrites menuHeight with the measured
     * height.
     */
    public final void setSize(final int menuWidth, final int menuHeight) {
        this.menuWidth = menuWidth;
        this.menuHeight = menuHeight;
    }

    /**
     * arrowGap spaces item text from the focus label, and itemGap separates items and panels.
     * Neither change forces relayout.
     */
    public final void setOffset(final int arrowGap, final int itemGap) {
        this.arrowGap = arrowGap;
        this.itemGap = itemGap;
    }

    /**
     * A change to either renderer forces relayout; layout skips all work while either one is null.
     */
    public final void setFonts(final FontRenderer itemRenderer, final FontRenderer focusRenderer) {
        if (this.itemRenderer != itemRenderer || this.focusRenderer != focusRenderer) {
            this.layoutDirty = false;
        }
        this.itemRenderer = itemRenderer;
        this.focusRenderer = focusRenderer;
    }

    public final void setCanvas(final GameCanvas theme) {
        if (this.theme != theme) {
            this.theme = theme;
            this.layoutDirty = false;
        }
    }

    /**
     * The sprite supplies every focus, anchor and hint label frame.
     */
    public final void setSprite(final Sprite labelPainter) {
        if (this.labelPainter != labelPainter) {
            this.labelPainter = labelPainter;
            this.layoutDirty = false;
        }
    }

    public final void setAlign(final int anchorLabelA, final int anchorLabelB) {
        if (this.anchorLabelA != anchorLabelA || this.anchorLabelB != anchorLabelB) {
            this.layoutDirty = false;
        }
        this.anchorLabelA = anchorLabelA;
        this.anchorLabelB = anchorLabelB;
    }

    /**
     * Sets the frames for the upper and lower scroll hints. The sprite must already be set,
     * because footerOffset is read from its base bounds.
     */
    public final void setColors(final int hintLabelA, final int hintLabelB) {
        if (this.hintLabelA != hintLabelA || this.hintLabelB != hintLabelB) {
            this.layoutDirty = false;
        }
        this.hintLabelA = hintLabelA;
        this.hintLabelB = hintLabelB;
        this.footerOffset = this.labelPainter.baseBounds.height;
    }

    /**
     * Parameter order is left label, C, then right label. Only the left and right labels are
     * measured and drawn here.
     */
    public final void setSpacing(final int focusLabelA, final int focusLabelC, final int focusLabelB) {
        if (this.focusLabelA != focusLabelA || this.focusLabelC != focusLabelC || this.focusLabelB != focusLabelB) {
            this.layoutDirty = false;
        }
        this.focusLabelA = focusLabelA;
        this.focusLabelC = focusLabelC;
        this.focusLabelB = focusLabelB;
    }

    /**
     * Zeroes all label sizes. With a sprite present, it measures each label whose frame index is 0
     * or more by selecting that frame; anchorLabelB only selects its frame. The sprite is left on
     * the last frame chosen.
     */
    public final void measureLabels() {
        this.focusWidthB = 0;
        this.focusWidthA = 0;
        this.focusHeightB = 0;
        this.anchorWidth = 0;
        this.focusHeightA = 0;
        if (this.labelPainter == null) {
            return;
        }
        if (this.focusLabelA >= 0) {
            this.labelPainter.setFrame(this.focusLabelA);
            this.focusWidthA = this.labelPainter.getBoundsWidth();
            this.focusHeightA = this.labelPainter.getBoundsHeight();
        }
        if (this.focusLabelB >= 0) {
            this.labelPainter.setFrame(this.focusLabelB);
            this.focusWidthB = this.labelPainter.getBoundsWidth();
            this.focusHeightB = this.labelPainter.getBoundsHeight();
        }
        if (this.anchorLabelA >= 0) {
            this.labelPainter.setFrame(this.anchorLabelA);
            this.anchorWidth = this.labelPainter.getBoundsWidth();
        }
        if (this.anchorLabelB >= 0) {
            this.labelPainter.setFrame(this.anchorLabelB);
        }
    }

    /**
     * None of these forces relayout; they take effect at the next full layout.
     */
    public final void setInsets(final int offsetX, final int offsetY, final int topPad, final int bottomPad) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.topPad = topPad;
        this.bottomPad = bottomPad;
    }

    /**
     * Only the message panel is checked.
     */
    public final boolean canScroll() {
        if (this.rightPanel == null) {
            return false;
        }
        return this.rightPanel.canScroll();
    }

    public final void setFont(final FontRenderer fontRenderer) {
        // Does nothing unless layout built a left panel from a title.
        if (this.leftPanel == null || this.title == null) {
            return;
        }
        this.leftPanel = null;
        this.leftPanel = new ItemList();
        this.leftPanelPending = true;
        // The panel is rebuilt with the given renderer at the same rect layout uses.
        // leftPanelPending makes the next clear drop it again.
        final Rect obtain = MathUtil.obtainRect(this.originX + this.leftPanelX + this.offsetX, this.originY + this.topPad, this.menuWidth - this.leftPanelInset - this.offsetY, this.menuHeight - this.bottomPad);
        this.leftPanel.setup(fontRenderer, this.title, obtain, this.titleAlign, false);
        MathUtil.releaseRect(obtain);
    }

    /**
     * Clamps any out-of-range index to the last item, so 9 with four items becomes 3; with no
     * items, focus becomes -1. It neither forces relayout nor sends a command.
     */
    public final void setStyle(int focusIndex) {
        if (focusIndex >= this.itemCount || focusIndex < 0) {
            focusIndex = this.itemCount - 1;
        }
        this.focusIndex = focusIndex;
    }

    /**
     * Clears the items and drops the arrays, panels, texts, item renderer and sprite;
     * focusRenderer and theme stay set.
     */
    public final void release() {
        this.resetState();
        this.itemData = null;
        this.itemBounds = null;
        this.contentRect = null;
        this.itemRenderer = null;
        this.leftPanel = null;
        this.rightPanel = null;
        this.title = null;
        this.message = null;
        this.labelPainter = null;
    }
}
