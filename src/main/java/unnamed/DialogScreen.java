/*
 * Lays out and paints a comparison dialog: a header band showing a topic entry's name and label,
 * and a panel below it listing up to six attribute rows that set the currently selected option's
 * values beside the topic's. load must run before paint, because it stores the painter, images and
 * label bounds and sizes panelRect, visibleCount and centerRow, which paint and paintOption read.
 * selectNext and selectPrevious cycle selectedIndex and refetch the option, while scrollUp and
 * scrollDown move scrollOffset within the bounds that paint also uses to decide which arrows to
 * show.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class DialogScreen {

    private static int margin = 10;
    private static int gap = 3;
    /**
     * Also the total number of attribute rows: the scroll bounds stop at scrollOffset +
     * visibleCount == 6, matching the six cases in paintRow.
     */
    private static int maxVisible = 6;
    private static int rowSpacing = 5;
    private static int iconInset = 3;

    private Rect headerRect = new Rect();
    private Rect footerRect = new Rect();

    public TrackInfo topic;
    public TrackInfo option;
    public ChoiceSet optionSet;

    public FontRenderer textPainter;
    public Image iconLeft;
    public Image iconRight;
    public Image arrowUp;
    public Image arrowDown;

    public boolean compact;
    public Text headline;
    public Text subline;

    /**
     * Index into optionSet.squad, kept in 0..2 by the select methods; load does not reset it, so
     * it reuses the last selection.
     */
    public int selectedIndex;
    public int listTop;

    public Rect panelRect = new Rect();
    public Rect labelRect = new Rect();

    public GameCanvas screen;
    public Board itemSource;
    public int visibleCount;
    public int scrollOffset;
    public int centerRow;

    /**
     * Chooses which text offset paint adds to option.code; the constructor and load reset it to
     * false.
     */
    public boolean alternate = false;

    private static int slotA = 3;
    private static int slotB = 6;
    private static int slotC = 838965;
    private static int slotD = 499384;
    private static int slotE = 7990;

    public DialogScreen(GameCanvas canvas, Board itemSource) {
        this.screen = canvas;
        this.itemSource = itemSource;
        this.alternate = false;
    }

    public final void load(TrackInfo card, int optionIndex, ChoiceSet optionSet, FontRenderer painter,
                           Image left, Image right, Image up, Image down, Rect bounds) throws IOException {
        this.topic = card;
        this.optionSet = optionSet;
        this.listTop = optionIndex;
        setLabelRect(bounds);
        this.textPainter = painter;
        this.iconLeft = left;
        this.iconRight = right;
        this.arrowUp = up;
        this.arrowDown = down;
        this.alternate = false;

        headline = new Text(topic.firstName + " " + topic.lastName);
        // Abbreviate the title when the full headline would collide with the right-aligned label
        if (margin + textPainter.textWidth(headline) >=
                GameCanvas.canvasWidth - (textPainter.textWidth(GameCanvas.text(56 + topic.code)) + margin + (margin >> 2))) {
            // substring(0, 1) throws on an empty firstName, so names are expected to be non-empty.
            headline = new Text(topic.firstName.substring(0, 1).toString() + ". " + topic.lastName);
        }

        option = itemSource.getPlayer(optionSet.squad[selectedIndex], 0);
        if (!compact) {
            subline = new Text(option.firstName + " " + option.lastName);
            // The panel starts below two text lines plus 45 px and ends 15 px above the canvas
            // bottom; with lineHeight 12 and canvasHeight 320 it spans y 69 with height 236.
            panelRect.set(0, 45 + (textPainter.lineHeight << 1), 144,
                    GameCanvas.canvasHeight - 15 - (45 + (textPainter.lineHeight << 1)));
            labelRect.height = panelRect.height;
            if (margin + textPainter.textWidth(subline) >=
                    panelRect.width - textPainter.textWidth(GameCanvas.text(56 + option.code)) - margin) {
                subline = new Text(option.firstName.substring(0, 1).toString() + ". " + option.lastName);
            }
            // Rows fit under the subline header of lineHeight + gap + rowSpacing; height 236 and
            // lineHeight 12 give (236 - 20) / 12 = 18, clamped to 6, while height 80 gives 5.
            visibleCount = (panelRect.height - (textPainter.lineHeight + gap + rowSpacing)) / textPainter.lineHeight;
            if (visibleCount > maxVisible) visibleCount = maxVisible;
            scrollOffset = 0;
            // The middle visible row, e.g. 6 gives 3 and 5 gives 2, is the one that gets the side
            // icons.
            centerRow = visibleCount >> 1;
        } else {
            // Compact mode leaves panelRect, visibleCount and scrollOffset as they were.
            subline = new Text(option.firstName.substring(0, 1) + ". " + option.lastName);
        }
    }

    public final void paint(Painter g) {
        // The header band fills from the top of labelRect to 2 px above the panel.
        headerRect.set(labelRect.x, labelRect.y, labelRect.width, panelRect.y - labelRect.y - 2);
        g.fillRect(headerRect, 0xFFBF8D35);

        // The side strip starts 2 px right of the panel, runs to the canvas edge and begins at the
        // header's bottom.
        footerRect.set(panelRect.x + panelRect.width + 2, headerRect.y + headerRect.height,
                GameCanvas.canvasWidth - (panelRect.x + panelRect.width + 2), panelRect.height + 2);
        g.fillRect(footerRect, 0xFFBF8D35);

        g.fillRect(panelRect, 0xFF94362C);

        // Half the header height, so y = labelRect.y + half - lineHeight/2 centres one text line
        // vertically in the band.
        int half = panelRect.y - labelRect.y >> 1;
        textPainter.drawText(g, headline, margin, labelRect.y + (half - (textPainter.lineHeight >> 1)));
        textPainter.drawText(g, GameCanvas.text(56 + topic.code),
                GameCanvas.canvasWidth - textPainter.textWidth(GameCanvas.text(56 + topic.code)) - margin,
                labelRect.y + (half - (textPainter.lineHeight >> 1)));

        textPainter.drawText(g, subline, margin, panelRect.y + gap);
        int alt = alternate ? 0x101 : 56;
        textPainter.drawText(g, GameCanvas.text(alt + option.code),
                panelRect.width - margin - textPainter.textWidth(GameCanvas.text(alt + option.code)), panelRect.y + gap);

        // Up arrow only when rows are scrolled off the top; the down arrow uses the same bound as
        // scrollDown.
        if (scrollOffset > 0) {
            int x = panelRect.x + (panelRect.width >> 1) + 2;
            int y = panelRect.y + textPainter.lineHeight + gap + rowSpacing - arrowUp.getHeight();
            g.drawImage(arrowUp, x, y);
        }
        if (scrollOffset + visibleCount < maxVisible) {
            int x = panelRect.x + (panelRect.width >> 1) + 2;
            int y = panelRect.y + panelRect.height - arrowDown.getHeight() - 1;
            g.drawImage(arrowDown, x, y);
        }

        // Visible row r shows slot scrollOffset + r, e.g. offset 1 and visibleCount 4 draw slots 1
        // through 4.
        for (int row = 0; row < visibleCount; row++) {
            paintRow(g, scrollOffset + row, row, row == centerRow);
        }
    }

    private void paintRow(Painter g, int slot, int row, boolean selected) {
        // Slots outside 0..5 draw nothing.
        switch (slot) {
            case 0: paintOption(g, 45, option.pace, topic.pace, row, selected); break;
            case 1: paintOption(g, 43, option.skill, topic.skill, row, selected); break;
            case 2: paintOption(g, 48, option.handling, topic.handling, row, selected); break;
            case 3: paintOption(g, 47, option.aggression, topic.aggression, row, selected); break;
            case 4: paintOption(g, 46, option.agility, topic.agility, row, selected); break;
            case 5: paintOption(g, 44, option.precision, topic.precision, row, selected); break;
        }
    }

    /**
     * Each row's y is panel top plus the header height plus lineHeight per row, the same spacing
     * load used to compute visibleCount.
     */
    private void paintOption(Painter g, int labelIndex, int optionKey, int topicKey, int row, boolean selected) {
        if (selected) {
            if (iconLeft != null) {
                g.drawImage(iconLeft, panelRect.x + iconInset,
                        panelRect.y + textPainter.lineHeight + gap + rowSpacing + textPainter.lineHeight * row);
            }
            if (iconRight != null) {
                g.drawImage(iconRight, panelRect.width - iconRight.getWidth(),
                        panelRect.y + textPainter.lineHeight + gap + rowSpacing + textPainter.lineHeight * row);
            }
        }

        // The label is right-aligned against the panel's horizontal centre.
        textPainter.drawText(g, GameCanvas.text(labelIndex),
                (panelRect.width >> 1) - textPainter.textWidth(GameCanvas.text(labelIndex)) - 0,
                panelRect.y + textPainter.lineHeight + gap + rowSpacing + textPainter.lineHeight * row);

        Text t = new Text(Integer.toString(indexToCode(optionKey)));
        // The option value is right-aligned 2 * margin in from the panel's right edge.
        textPainter.drawText(g, t, panelRect.width - (margin << 1) - textPainter.textWidth(t) - 0,
                panelRect.y + textPainter.lineHeight + gap + rowSpacing + textPainter.lineHeight * row);

        t = new Text(Integer.toString(indexToCode(topicKey)));
        // The topic value is centred midway between panelRect.width and labelRect.width, in the
        // strip to the right of the panel.
        textPainter.drawText(g, t,
                panelRect.width + (labelRect.width - panelRect.width >> 1) - (textPainter.textWidth(t) >> 1),
                panelRect.y + textPainter.lineHeight + gap + rowSpacing + textPainter.lineHeight * row);
    }

    /**
     * Selection wraps over exactly three entries, so optionSet.squad needs at least three ids.
     */
    public final void selectNext() throws IOException {
        // Cycles 0, 1, 2, 0, then refetches the option so the subline matches.
        if (selectedIndex == 2) {
            selectedIndex = 0;
        } else {
            selectedIndex++;
        }
        reloadOption();
    }

    public final void selectPrevious() throws IOException {
        // Reverse cycle 2, 1, 0, 2.
        if (selectedIndex == 0) {
            selectedIndex = 2;
        } else {
            selectedIndex--;
        }
        reloadOption();
    }

    public final void scrollDown() {
        // scrollOffset ranges over 0..6 - visibleCount, e.g. 0..2 when four rows are visible.
        if (scrollOffset + visibleCount < maxVisible) {
            scrollOffset++;
        }
    }

    public final void scrollUp() {
        if (scrollOffset > 0) {
            scrollOffset--;
        }
    }

    /**
     * Unlike load, this passes selectedIndex as the second argument and does not recompute panel
     * size or scroll state.
     */
    private void reloadOption() throws IOException {
        option = itemSource.getPlayer(optionSet.squad[selectedIndex], selectedIndex);
        if (!compact) {
            subline = new Text(option.firstName + " " + option.lastName);
            if (margin + textPainter.textWidth(subline) >=
                    panelRect.width - textPainter.textWidth(GameCanvas.text(56 + option.code)) - margin) {
                // charAt(0) throws on an empty firstName.
                subline = new Text(option.firstName.charAt(0) + ". " + option.lastName);
            }
        } else {
            subline = new Text(option.firstName.charAt(0) + ". " + option.lastName);
        }
    }

    public final int getSelectedId() {
        return optionSet.squad[selectedIndex];
    }

    private static int indexToCode(int index) {
        // Halves the value and adds 50, e.g. 31 gives 15 + 50 = 65.
        return (index >> 1) + 50;
    }

    private void setLabelRect(Rect r) {
        labelRect.set(r);
    }
}
