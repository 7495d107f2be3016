/*
 * Shows a cycling selection of 14 entries, each paired with a text from GameCanvas.text and one
 * bit checked by canvas.hasAchievement. setup must run before paint or any navigation, because it
 * creates the ItemList and loads the on and off images. next and previous step the selection with
 * wraparound, then refreshSelection updates the list text, the shown image and the unlocked flag.
 * paint draws these along with the background, the banner and a status text.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SelectorMenu
{					  
	private FontRenderer font;
	
	private Image background, rightBanner, onImage, offImage, currentImage;
    
    private ItemList itemList;
    
    private boolean unlocked;
    
    /**
     * After setup, index is 1-based and indexMask equals 1 << (index - 1); for example, index 3
     * pairs with mask 4 and text 216.
     */
    private int index, indexMask;
    
	private static int SPACING = 3, ROW_HEIGHT = 6;
    
    private GameCanvas canvas;
    
    private static int KEY_CODE_SEED = 0xCCD35, KEY_CODE_MASK = 0x79EB8;
    
    private static int CHECKSUM_SALT = 0x1F36; 
    
    public SelectorMenu(GameCanvas canvas, Board menuManager)
    {
        this.canvas = canvas;
        
        index = 0;
        indexMask = 0;
    }
    
    public final void setup(FontRenderer font, Image background, Image rightBanner) throws IOException
    {
    	this.font = font;
        this.background = background;
        this.rightBanner = rightBanner;
        
        index = 0;
        // The post-increment leaves index at 1 with mask 1 << 0, which is the first entry.
        indexMask = 1 << index++;
        
        Rect box = new Rect();
        
        itemList = new ItemList();
        
        box.set(20, (65 + ((onImage != null) ? onImage.getHeight() : 0)), (GameCanvas.canvasWidth - 40), 100);
        itemList.setup( 
        		this.font,
        		GameCanvas.text(214 + (index - 1)),
        		box,
        		1,
        		false);

        //set up the content items selection area
        onImage = MathUtil.loadImage(262, false);
        offImage = MathUtil.loadImage(263, false);
        // refreshSelection reads the list and both images, so it can only run once all three
        // exist.
        refreshSelection();
        // The final layout puts the list below the off image and stretches it to 15 pixels above
        // the canvas bottom, plus one font line, before the list is set up again.
        box.set(20, (65 + ((offImage != null) ? offImage.getHeight() : 0)), (GameCanvas.canvasWidth - 40), (GameCanvas.canvasHeight - (65 + ((offImage != null) ? offImage.getHeight() : 0))) - 15);
        
        
        box.height += this.font.lineHeight;
        itemList.setup(
        		this.font,
        		GameCanvas.text(214 + (index - 1)),
        		box,
        		1,
        		false
        	);
    }
    
    public final void paint(Painter g)
    {
        g.drawImage(background, 5, 65);
        g.drawImage(rightBanner, GameCanvas.canvasWidth - (5 + rightBanner.getWidth()), 65);
        
        // The current on or off image is centred horizontally at the same top edge as both side
        // images.
        g.drawImage(currentImage, (GameCanvas.canvasWidth >> 1) - (currentImage.getWidth() >> 1), 65);
        
        itemList.paint(g);

        // The status text switches between two entries depending on whether the current entry's
        // bit is held.
        Text temp = GameCanvas.text(210);
        if(unlocked)
        {
        	temp = GameCanvas.text(211);
        }
        
        font.drawText(
        		g,
        		temp,
        		(GameCanvas.canvasWidth >> 1) - (font.textWidth(temp) >> 1),
                (10 + 35)
        );
    }
    
    public final void next()
    {
		// Wraps from the last entry (index 14, mask 1 << 13) back to the first entry.
		if(indexMask == (0x0001 << (14 - 1)))
        {
            index = 1;
            indexMask = 0x0001;
        }
        else
        {
            index++;
            indexMask = indexMask << 1;
        }
        
        refreshSelection();
    }
    
    public final void previous()
    {
		// Wraps from the first entry to the last entry, restoring mask 1 << 13.
		if(indexMask == 0x0001)
        {
            index = 14;
            indexMask = (0x0001 << (14 - 1));
        }
        else
        {
            index--;
            indexMask = indexMask >> 1;
        }
        
        refreshSelection();
    }
    
    public final void scrollUp()
    {
    	itemList.scrollUp();
    }
    
    public final void scrollDown()
    {
    	itemList.scrollDown();
    }
    
    private void refreshSelection()
    {
        itemList.setText(
        		GameCanvas.text(214 + (index - 1)),
        		false);
        
        // The shown image and the unlocked flag both follow the single bit for the current entry.
        if(canvas.hasAchievement(indexMask))
        {
        	currentImage = onImage;
        	unlocked = true;
        }
        else
        {
        	currentImage = offImage;
        	unlocked = false;
        }
    }
}
