/*
 * Animates and draws one sprite whose pixels come from a plain image, a TileMap, or a packed short
 * array in rawFrame, optionally described by FrameData frames and sequences. setSequence,
 * setFrameIndex and setTime choose sequenceIndex and frameIndex, updateAbsFrame turns them into an
 * absolute frameNumber, and refresh then recomputes frameBounds, baseBounds and transform from
 * that frame and the flip flags. draw reuses baseBounds at the anchor, otherwise recomputes them
 * for the given position, then picks the drawing call matching the source. In flags, bit 1 mirrors
 * along y, bit 2 along x, bit 4 reverses animation and bit 8 hides.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class Sprite
{
	/**
	 * Decides whether sheet or image supplies the pixels when rawFrame is not set.
	 */
	private boolean fromSheet = false;
	
    /**
     * drawBounds is scratch space for each draw, frameBounds holds computeBounds at the anchor,
     * and baseBounds holds computeHitBounds at the anchor, which draw copies when the position
     * matches.
     */
    public Rect drawBounds = new Rect();
    public Rect frameBounds = new Rect();
    public Rect baseBounds = new Rect(); 
	
    public TileMap sheet;
	
	/**
	 * Paintable image
	 */
	public Image image;
	
	/**
	 * When set, it takes precedence over image and sheet; its last two entries give the width and
	 * height used when there is no FrameData.
	 */
	public short[] rawFrame;
	
	/**
	 * Frame reference, if any (null if none).
	 */
	public FrameData data;
	
	/**
	 * Temporary image transform.
	 */
	public int transform;
	
	/**
	 * frameStart is when the sequence began and frameTime the latest time given to setTime; their
	 * difference picks the frame.
	 */
	public int frameTime;
	public int frameStart;
	
	/**
	 * Position (pixel) that the frame's reference point corresponds to.
	 */
	public int anchorX, anchorY;
	
	/**
	 * Misc flags
	 */
	public int flags;
	
	/**
	 * A value of -1 means no sequence, and frameIndex is then used directly as the absolute frame.
	 */
	public int sequenceIndex;
	
	/**
	 * Position inside the current sequence.
	 */
	public int frameIndex;
	
	/**
	 * Absolute frame into the per-frame FrameData tables, derived by updateAbsFrame.
	 */
	public int frameNumber;
    
    /**
     * Sprite drawn from a single image, starting with no sequence (-1).
     */
    public Sprite(Image image, FrameData data)
    {
        this.image = image;
        
        this.data = data;
        
        this.sheet = null;
        
        this.fromSheet = false;
        
        // With no sequence and frameNumber still 0, refresh measures the first frame of the
        // per-frame tables.
        sequenceIndex = -1;
        
        refresh();
    }
    
    public Sprite(TileMap map, FrameData data)
    {
    	this.image = null;
    	
    	this.data = data;
    	
    	this.sheet = map;
    	
    	this.fromSheet = true;
    	
    	sequenceIndex = -1;
    	
    	refresh();
    }
    
    public final int getFrameTime(int seq)
    {
        // The low six bits of the group flags hold frames per second; for example, 8 frames at 16
        // fps give 1000 * 8 / 16 = 500 ms.
        int fps = (data.groupFlags[seq] & 0x3F);
        int frameCount = data.groupSizes[seq];

        return 1000 * frameCount / fps; //ms
    }
    
    public final int getY()
    {
        // Inside a sequence, the per-frame groupValuesC offset is subtracted when flag bit 1 is
        // set and added otherwise.
        return (this.sequenceIndex == -1) ? this.anchorY : ((this.flags & 1) != 0 ? this.anchorY - data.groupValuesC[this.sequenceIndex][this.frameIndex] : this.anchorY + data.groupValuesC[this.sequenceIndex][this.frameIndex]);
    }
    
    public final int getBoundsWidth()
    {
    	return frameBounds.width;
    }

    public final int getBoundsHeight()
    {
    	return frameBounds.height;
    }
    
    public final void computeBounds(Rect bounds, int x, int y)
    {
        int delay, flags;
        short anchorX, anchorY;

        // Without FrameData the bounds cover the whole source at (x, y): rawFrame's stored size,
        // the sheet's columns and rowCount, or the image size.
        if(data == null)
        {
        	if(rawFrame != null)
	        {
        		bounds.set(x, y, rawFrame[rawFrame.length - 2], rawFrame[rawFrame.length - 1]);
        		
        		return;
	        }
        	
        	if(fromSheet)
        	{
        		bounds.set(x, y, sheet.columns, sheet.rowCount);
        	}
        	else
        	{
            	bounds.set(x, y, image.getWidth(), image.getHeight());
        	}
            
            return;
        }

        // With no sequence the per-frame tables give offset and size, and inside a sequence the
        // per-sequence group tables do. As bounds.set shows, delay and flags hold the x and y
        // offsets, while anchorX and anchorY hold the width and height.
        if (this.sequenceIndex == -1)
        {
            delay = data.delay[this.frameNumber];
            flags = data.flags[this.frameNumber];
            anchorX = data.anchorX[this.frameNumber];
            anchorY = data.anchorY[this.frameNumber];
        }
        else
        {
            delay = data.groupW[this.sequenceIndex];
            flags = data.groupH[this.sequenceIndex];
            anchorX = data.groupX[this.sequenceIndex];
            anchorY = data.groupY[this.sequenceIndex];
        }


        // flip coordinates if necessary
        delay = (this.flags & 2) != 0 ? anchorX - 1 - delay : delay;
        flags = (this.flags & 1) != 0 ? anchorY - 1 - flags : flags;

        // Each flip mirrors an offset inside the size; for example, width 20 and x offset 5 give
        // 20 - 1 - 5 = 14, so the rectangle starts 14 pixels left of x.
        bounds.set(x - delay, y - flags, anchorX, anchorY);
    }
    
    public final void computeHitBounds(Rect bounds, int x, int y)
    {
        int delay, flags;
        short anchorX, anchorY;

        if(data == null)
        {
        	if(rawFrame != null)
	        {
        		bounds.set(x, y, rawFrame[rawFrame.length - 2], rawFrame[rawFrame.length - 1]);
        		
        		return;
	        }
        	
        	if(fromSheet)
        	{
        		bounds.set(x, y, sheet.columns, sheet.rowCount);
        	}
        	else
        	{
            	bounds.set(x, y, image.getWidth(), image.getHeight());
        	}
            
            return;
        }

		// Hit bounds use the absolute frame's own size and its offset minus the source offset,
		// even inside a sequence.
		delay = data.delay[this.frameNumber] - data.srcX[this.frameNumber];
		flags = data.flags[this.frameNumber] - data.srcY[this.frameNumber];
		anchorX = data.frameW[this.frameNumber];
		anchorY = data.frameH[this.frameNumber];
		
		if (this.sequenceIndex == -1)
		{
			
		}
		else
		{
			// flip coordinates if necessary
		    delay = (data.groupValuesA[this.sequenceIndex][this.frameIndex] & 2) != 0 ? anchorX - 1 - delay : delay;
		    flags = (data.groupValuesA[this.sequenceIndex][this.frameIndex] & 1) != 0 ? anchorY - 1 - flags : flags;
		
			// The frame's own flip bits from groupValuesA apply first, then the per-frame shifts
			// in groupValuesB and groupValuesC, and only then the sprite's flips below.
			delay -= data.groupValuesB[this.sequenceIndex][this.frameIndex];
		    flags -= data.groupValuesC[this.sequenceIndex][this.frameIndex];
		}
		
        // flip coordinates if necessary
        delay = (this.flags & 2) != 0 ? anchorX - 1 - delay : delay;
        flags = (this.flags & 1) != 0 ? anchorY - 1 - flags : flags;

        bounds.set(x - delay, y - flags, anchorX, anchorY);
    }
    
    private void refresh()
    {
        // All three steps read frameNumber or frameIndex, so those must already be current when
        // refresh runs.
        this.updateBounds ();
        this.updateHitBounds();
        this.updateTransform();
    }
    
    public final void setFlipX(boolean val)
    {
        if (val)
        {
            flags |= 2;
        }
        else
        {
            flags &=~2;
        }
        // Refreshing applies the new flip to both rectangles and to the transform at once.
        refresh();
    }
    
    public final boolean isFlipX()
    {
        return (flags & 2) != 0;
    }
    
    public final void setSequence(int seq, int newTime)
    {
    	// An out-of-range sequence number falls back to -1, meaning no sequence.
    	if(seq < 0 || seq >= data.groupCount)
    	{
    		seq = -1;
    	}
    	
        if (seq == -1)
        {
            this.sequenceIndex = seq;
            // Keeps showing the current absolute frame, now addressed directly through frameIndex.
            this.frameIndex = this.frameNumber;
            frameStart = newTime;
            refresh();
            return;
        }
        
        frameIndex = 0;
        frameStart = newTime;
        sequenceIndex = seq;
        
        // setTime recomputes frameIndex from the stored frameTime against the new frameStart.
        // updateAbsFrame and refresh then run even if setTime saw no change, because the sequence
        // itself changed.
        setTime(frameTime);
        
        updateAbsFrame();
        
        refresh();
    }
    
    public final void setFrame(int seq)
    {
    	// Starts the sequence with a start time of 0.
    	setSequence(seq, 0);
    }
    
    /**
     * The index is relative to the current sequence, or absolute when there is none.
     */
    public final void setFrameIndex(int index)
    {
        if (data == null)
        {
            return;
        }

        this.frameIndex = index;

        updateAbsFrame();

        refresh();
    }
    
    public final boolean setTime(int time)
    {
        int oldFrameIndex, newframeIndex, fps;

        if (this.sequenceIndex == -1)
        {
            return false;
        }

        oldFrameIndex = this.frameIndex;
        this.frameTime = time;
        fps = (data.groupFlags[this.sequenceIndex] & 0x3F);
        // Frames elapsed since frameStart; for example, 10 fps and 250 ms elapsed give frame 2.
        newframeIndex = (frameTime - frameStart) * fps / 1000;
        
        // invert animation?
        if ((this.flags & 4) != 0)
        {
            // Reverse playback counts down; for example, in a 4-frame sequence frame 1 becomes 4 -
            // 1 - 1 = 2.
            newframeIndex = data.groupSizes[this.sequenceIndex] - newframeIndex - 1;
        }

        // loop through end and beginning?
        if ((data.groupFlags[this.sequenceIndex] & 0x40) != 0)
        {
        	// With the 0x40 loop bit and 4 frames, index 5 gives 1, and -1 gives ((0 % 4) + 4) - 1
        	// = 3, so negative indices wrap from the end.
        	int lo = data.groupSizes[this.sequenceIndex];
        	if(newframeIndex < 0)
	   		{
	   			this.frameIndex = (((newframeIndex + 1) % lo) + lo) - 1;
	   		}
	   		else
	   		{
	   			this.frameIndex = newframeIndex % lo;
	   		}
        }
        else
        {
	   		// Without looping, the index clamps to the first and last frames of the sequence.
	   		if(newframeIndex < 0)
	   		{
	   			this.frameIndex = 0;
	   		}
	   		else if(newframeIndex >= data.groupSizes[this.sequenceIndex])
	   		{
	   			this.frameIndex = data.groupSizes[this.sequenceIndex] - 1;
	        }
	        else
	        {
	        	this.frameIndex = newframeIndex; 
	        }
        }

        // Bounds and transform are recomputed, and true returned, only when the frame actually
        // changed.
        if(oldFrameIndex != frameIndex)
        {
            updateAbsFrame();
            refresh();

            return true;
        }

        return false;
    }
    
    public final boolean draw(Painter g, int x, int y)
    {
        // Flag bit 8 hides the sprite, and draw then returns false without drawing.
        if((flags & 8) != 0)
        {
            return false;
        }
        
        // Drawing at the anchor reuses baseBounds; any other position recomputes hit bounds there
        // into drawBounds and leaves baseBounds untouched.
        drawBounds.set(baseBounds);
        
        if(x != anchorX || y != anchorY)
        {
        	computeHitBounds(drawBounds, x, y);	
        }
        
        boolean ret;
        
        if(data == null)
        {
        	if(rawFrame != null)
	        {
        		ret = g.drawPacked(
        				rawFrame,
        				drawBounds.x,
        				drawBounds.y,
        				transform);
        	}
        	else if(fromSheet)
        	{
	            if(transform == 0)
	        	{
	        		ret = g.drawTileMap(sheet, drawBounds.x, drawBounds.y);
	        	}
	        	else
	        	{
	        		ret = g.drawTileMap(sheet, drawBounds.x, drawBounds.y, transform);
	        	}
        	}
        	else
        	{
	            if(transform == 0)
	        	{
		            ret = g.drawImage(image, drawBounds.x, drawBounds.y);
	        	}
	        	else
	        	{
	            	ret = g.drawImage(image, drawBounds.x, drawBounds.y, transform);
	        	}
        	}
        }
        else
        {
            if(sequenceIndex != -1)
            {
                // A sequence frame whose groupValuesA entry has bit 4 set is skipped entirely.
                if((data.groupValuesA[sequenceIndex][frameIndex] & 4) != 0)
                {
                    return false;
                }
            }
            
            if(sequenceIndex != -1)
            {
                // Inside a sequence, the whole drawing shifts by that sequence's groupW and groupH
                // offsets.
                drawBounds.x -= data.groupW[sequenceIndex];
                drawBounds.y -= data.groupH[sequenceIndex];
            }
            
            // The frame's source rectangle at frameX and frameY is copied at the hit-bounds size,
            // and the call without a transform is used when transform is 0.
            if(rawFrame != null)
	        {
	            ret = g.drawPackedRegion(
	            		rawFrame,
	            		drawBounds.x,
	            		drawBounds.y,
	            		drawBounds.width,
	            		drawBounds.height,
	            		data.frameX[frameNumber],
	            		data.frameY[frameNumber],
	            		transform);
	        }
	        else if(fromSheet)
	        {
	            if(transform == 0)
	        	{
	            	ret = g.drawTileMapRegion(
	            			sheet,
	            			drawBounds.x,
	            			drawBounds.y,
	            			drawBounds.width, 
	            			drawBounds.height,
	            			data.frameX[frameNumber],
	            			data.frameY[frameNumber]);
	        	}
	        	else
	        	{
	        		ret = g.drawTileMapRegion(
	            			sheet,
	            			drawBounds.x,
	            			drawBounds.y,
	            			drawBounds.width, 
	            			drawBounds.height,
	            			data.frameX[frameNumber],
	            			data.frameY[frameNumber],
	            			transform);
	        	}
	        }
	        else
	        {
	            if(transform == 0)
	        	{
	            	ret = g.drawImageRegion(
	            			image,
	            			drawBounds.x,
	            			drawBounds.y,
	            			drawBounds.width, 
	            			drawBounds.height,
	            			data.frameX[frameNumber],
	            			data.frameY[frameNumber]);
	        	}
	        	else
	        	{
	        		ret = g.drawImageRegion(
	            			image,
	            			drawBounds.x,
	            			drawBounds.y,
	            			drawBounds.width, 
	            			drawBounds.height,
	            			data.frameX[frameNumber],
	            			data.frameY[frameNumber],
	            			transform);
	        	}
	        }
        }
        
        return ret;
    }
    
    public final boolean drawFrame(Painter g, int x, int y, int index)
    {
    	// Draws any absolute frame by number, placed by its offset minus its source offset. It
    	// ignores the sequence, visibility and flags, apart from the stored transform.
    	if(rawFrame != null)
        {
    		return g.drawPackedRegion(
    				rawFrame,
    				x - (data.delay[index] - data.srcX[index]),
    				y - (data.flags[index] - data.srcY[index]),
    				data.frameW[index],
    				data.frameH[index],
    				data.frameX[index],
    				data.frameY[index],
    				transform);
        }
    	
    	if(fromSheet)
    	{
        	if(transform == 0)
        	{
        		return g.drawTileMapRegion(
        				sheet,
        				x - (data.delay[index] - data.srcX[index]),
        				y - (data.flags[index] - data.srcY[index]),
        				data.frameW[index],
        				data.frameH[index],
        				data.frameX[index],
        				data.frameY[index]);
        	}
        	else
        	{
        		return g.drawTileMapRegion(
        				sheet,
        				x - (data.delay[index] - data.srcX[index]),
        				y - (data.flags[index] - data.srcY[index]),
        				data.frameW[index],
        				data.frameH[index],
        				data.frameX[index],
        				data.frameY[index],
        				transform);	
        	}
    	}
    	else
    	{
        	if(transform == 0)
        	{
        		return g.drawImageRegion(
        				image,
        				x - (data.delay[index] - data.srcX[index]),
        				y - (data.flags[index] - data.srcY[index]),
        				data.frameW[index],
        				data.frameH[index],
        				data.frameX[index],
        				data.frameY[index]);
        	}
        	else
        	{
        		return g.drawImageRegion(
        				image,
        				x - (data.delay[index] - data.srcX[index]),
        				y - (data.flags[index] - data.srcY[index]),
        				data.frameW[index],
        				data.frameH[index],
        				data.frameX[index],
        				data.frameY[index],
        				transform);
        	}
    	}
    }
    
    /**
     * Compute sprite's rectangle at its anchor position
     */
    public final void updateBounds()
    {
        computeBounds (frameBounds, anchorX, anchorY);
    }
    
    public final void updateHitBounds()
    {
        computeHitBounds(baseBounds, anchorX, anchorY);
    }
    
    public final void updateAbsFrame()
    {
        // Without a sequence, frameIndex is already absolute; otherwise groupIndices maps the
        // position within the sequence to a frame.
        if (this.sequenceIndex == -1)
        {
            this.frameNumber = this.frameIndex;
        }
        else
        {
            this.frameNumber = data.groupIndices[sequenceIndex][this.frameIndex];
        }
    }
    
    public final void updateTransform()
    {
        this.transform = 0;
        // Without FrameData or a sequence, only the sprite's flags count: bit 2 sets 0x80000000
        // and bit 1 sets 0x40000000.
        if (this.data == null || this.sequenceIndex == -1)
        {
            if ((this.flags & 2) != 0)
            {
            	this.transform |= 0x80000000;
            }
            
            if ((this.flags & 1) != 0)
            {
            	this.transform |= 0x40000000;
            }

            return;
        }
        
        // In a sequence, each transform bit is the XOR of the sprite flag and the frame's own bit,
        // so two flips cancel out.
        if (((this.flags & 2) != 0) ^ ((data.groupValuesA[this.sequenceIndex][this.frameIndex] & 2) != 0))
        {
            this.transform |= 0x80000000;
        }
        if (((this.flags & 1) != 0) ^ ((data.groupValuesA[this.sequenceIndex][this.frameIndex] & 1) != 0))
        {
        	this.transform |= 0x40000000;
        }
    }
    
    public final int getFrameWidth(int index)
    {
        // Reads the per-frame anchorX and anchorY tables, the same values computeBounds uses as
        // the frame width and height.
        return data.anchorX[index];
    }
    
    public final int getFrameHeight(int index)
    {
        return data.anchorY[index];
    }

    public final boolean isVisible()
    {
        return (flags & 8) == 0;
    }

    public final void setVisible(boolean visible)
    {
        // Only the flag changes; no refresh is needed because draw alone checks bit 8.
        flags = visible ? flags & ~8 : flags | 8;
    }
}
