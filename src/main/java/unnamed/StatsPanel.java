/*
 * Lays out and draws a panel for one player record fetched from Board. The panel holds a name row
 * with optional icons, a header row chosen by the entry's code, a length and speed row, and up to
 * six attribute rows. setup must run first: it fixes the geometry, loads the images and calls
 * loadEntry, which computes the x positions that paint reuses. When nine lines plus 9 pixels
 * exceed bottom, the attribute list becomes scrollable, and scroll moves a window of visibleRows
 * over the six rows.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class StatsPanel {

    public GameCanvas localizer;
    private static int initialRowCount = 3;
    /**
     * Matches the six attribute indices paintStat knows (0 to 5) and bounds scrolling.
     */
    private static int maxVisibleRows = 6;
    private static int checksumA = 838965;
    private static int checksumB = 499384;
    private static int checksumC = 7990;
    public Board records;
    public FontRenderer layout;
    public Image iconLabel;
    public Image arrowRight;
    public Image scrollUp;
    public Image scrollDown;
    public TrackInfo entry;
    public int originX;
    public int originY;
    public int width;
    public int bottom;
    /**
     * The name row and the header row are centred on this x.
     */
    public int centerX;
    public int iconX;
    public int valueX;
    public int iconY;
    public int textX;
    public int textY;
    public int headerX;
    public int leftX;
    public int rightX;
    public int startX;
    public int firstRowY;
    public int scrollOffset;
    public int visibleRows;

    public boolean scrollable;
    /**
     * Chooses label ids from 37 instead of 43; it is not set in this class.
     */
    public boolean compact;
    public boolean truncated;
    public boolean showIcons;

    public StatsPanel( GameCanvas localizer, Board records ) {
        this.records = records;
        this.localizer = localizer;
    }

    public final boolean setup( int originX, int originY, int width, int bottom, int index, FontRenderer layout, boolean showIcons )
            throws IOException {
        this.originX = originX;
        this.originY = originY;
        this.width = width;
        this.bottom = bottom;
        centerX = this.originX + ( this.width >> 1 );
        this.layout = layout;
        this.showIcons = showIcons;
        iconLabel = MathUtil.loadImage( 1799, true );
        arrowRight = MathUtil.loadImage( 1800, true );

        int fitHeight;

        // E.g. lineHeight 10 and bottom 80 give fitHeight 99, which makes the list scrollable. y
        // then runs 49, 59, 69, 79, so visibleRows is 4.
        if( ( fitHeight = ( this.layout.lineHeight * 9 + 9 ) ) > this.bottom ) {
            scrollable = true;
            scrollOffset = 0;
            scrollUp = MathUtil.loadImage( 1797, true );
            scrollDown = MathUtil.loadImage( 1798, true );
            int y = ( this.layout.lineHeight * 4 + 9 );
            visibleRows = 0;

            for( ; y <= this.bottom; y += this.layout.lineHeight ) {
                ++visibleRows;
            }
        } else {
            visibleRows = maxVisibleRows;
        }

        startX = this.originX;
        // Attribute rows start below the three text rows plus 9 pixels of spacing.
        firstRowY = this.originY + ( this.layout.lineHeight * 3 + 9 );
        loadEntry( index );
        return true;
    }

    public final boolean scroll( int i ) {
        if( scrollable ) {
            switch( i ) {
                case 2:
                    if( scrollOffset > 0 ) {
                        --scrollOffset;
                    }
                    break;

                case 3:
                    // The offset stays within 0 to 6 - visibleRows, e.g. 0 to 2 when four rows are
                    // visible.
                    if( scrollOffset < maxVisibleRows - visibleRows ) {
                        ++scrollOffset;
                    }
                    break;
            }
        }

        // Reports true whether or not anything moved or the panel is scrollable.
        return true;
    }

    public final int getHeaderHeight() {
        return layout.lineHeight * 3;
    }

    public final int getListHeight() {
        return layout.lineHeight * visibleRows;
    }

    public final void loadEntry( int index )
            throws IOException {
        entry = records.getPlayer( index, 0 );
        Text line = new Text( entry.firstName.toString() + " " + entry.lastName.toString() );

        // The full name is dropped for its initial when first name, last name, two icon widths and 4
        // pixels of spacing exceed the panel width; paint must pick the same text from truncated.
        if( layout.textWidth( line ) + ( iconLabel.getWidth() << 1 ) + 4 > width ) {
            truncated = true;
            char c = entry.firstName.charAt( 0 );
            line = new Text( c + ". " + entry.lastName.toString() );
            int textWidth = layout.textWidth( line );
            int iconWidth = iconLabel.getWidth();
        } else {
            truncated = false;
        }

        // E.g. text width 60 and icon width 8 give rowWidth 80. With centerX 64, that yields iconX
        // 24, textX 34 and valueX 96.
        int rowWidth = layout.textWidth( line ) + ( iconLabel.getWidth() << 1 ) + 4;
        iconX = centerX - ( rowWidth >> 1 );
        textX = iconX + iconLabel.getWidth() + 2;
        valueX = iconX + iconLabel.getWidth() + 2 + layout.textWidth( line ) + 2;
        textY = originY;
        // Subtraction binds tighter than >>, so the icon is centred in the line: lineHeight 12
        // with an icon height of 8 gives an offset of 2.
        iconY = textY + ( layout.lineHeight - iconLabel.getHeight() >> 1 );
        int i2 = 56 + entry.code;
        Text line2 = new Text( GameCanvas.text( i2 ) + "" );
        headerX = centerX - ( layout.textWidth( line2 ) >> 1 );
        leftX = originX + 10;
        line = new Text( entry.speed + " " + GameCanvas.text( 61 ) );
        // Right-aligns the speed text 10 pixels inside the panel's right edge.
        rightX = ( originX + width ) - ( layout.textWidth( line ) + 10 );
    }

    public final void paint( Painter painter ) {
        int y = textY;
        Text line;

        // Must make the same choice as loadEntry, or the text will not fit the positions computed
        // there.
        if( !truncated ) {
            line = new Text( ( new StringBuffer() ).append( entry.firstName ).append( " " ).append( entry.lastName )
                    .toString() );
        } else {
            line = new Text( ( new StringBuffer() ).append( entry.firstName.charAt( 0 ) ).append( ". " )
                    .append( entry.lastName ).toString() );
        }

        layout.drawText( painter, line, 0 + textX, y );

        if( showIcons ) {
            painter.drawImage( iconLabel, 0 + iconX, iconY );
            painter.drawImage( arrowRight, 0 + valueX, iconY );
        }

        int rowY = y + layout.lineHeight;
        Text header = GameCanvas.text( 56 + entry.code );
        layout.drawText( painter, header, 0 + headerX, rowY );
        int lengthRowY = rowY + layout.lineHeight;
        // The length is in inches, e.g. 75 splits into 6 and 3.
        int feet = entry.length / 12;
        int inches = entry.length - ( feet * 12 );
        Text lengthText = new Text( feet + " " + GameCanvas.text( 60 ) + " " + inches + " "
                + GameCanvas.text( 59 ) );
        layout.drawText( painter, lengthText, 0 + leftX, lengthRowY );
        Text speedText = new Text( entry.speed + " " + GameCanvas.text( 61 ) );
        layout.drawText( painter, speedText, 0 + rightX, lengthRowY );
        int rowPosY = firstRowY;

        if( scrollable ) {
            if( scrollOffset > 0 ) {
                // The up arrow shows only while rows above are hidden.
                painter.drawImage( scrollUp, 0 + ( originX + width ) - ( scrollUp.getWidth() + 2 ), rowPosY );
            }
        }

        for( int i4 = 0; i4 < visibleRows; i4++ ) {
            paintStat( painter, scrollOffset + i4, rowPosY, 0 );
            rowPosY += layout.lineHeight;
        }

        if( scrollable ) {
            if( scrollOffset < maxVisibleRows - visibleRows ) {
                // The down arrow is bottom-aligned with the last drawn row.
                painter.drawImage(
                        scrollDown,
                        0 + ( originX + width ) - ( scrollDown.getWidth() + 2 ),
                        rowPosY - scrollDown.getHeight() );
            }
        }
    }

    private void paintStat( Painter painter, int index, int y, int offset ) {
        int value = 0;

        // Indices outside 0 to 5 keep a value of 0, which displays as 50.
        switch( index ) {
            default:
                break;

            case 0:
                value = entry.skill;
                break;

            case 1:
                value = entry.precision;
                break;

            case 2:
                value = entry.pace;
                break;

            case 3:
                value = entry.agility;
                break;

            case 4:
                value = entry.aggression;
                break;

            case 5:
                value = entry.handling;
                break;
        }

        int labelId;

        if( !compact ) {
            labelId = 43 + index;
        } else {
            labelId = 37 + index;
        }

        Text valueText = new Text( Integer.toString( scaleValue( value ) ) );
        layout.drawText( painter, GameCanvas.text( labelId ), offset + startX, y );
        // Right-aligns the value at the panel edge, minus the up-arrow width whenever that image
        // has been loaded.
        layout.drawText( painter, valueText, offset + ( originX + width - layout.textWidth( valueText ) )
                - ( scrollUp != null ? scrollUp.getWidth() : 0 ), y );
    }

    /**
     * Halves the value and adds 50, e.g. 80 gives 90 and 0 gives 50. >> rounds toward negative
     * infinity, so -3 gives 48.
     */
    private static int scaleValue( int value ) {
        return ( value >> 1 ) + 50;
    }
}
