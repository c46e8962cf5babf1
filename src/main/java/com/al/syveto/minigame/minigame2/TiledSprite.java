/*
 * Keeps a sprite position in thousandths of a pixel, moves it on each update by a speed plus the
 * current frame's offsets from a FrameSequence, and paints it through a caller-supplied
 * AnimatedSprite, once or as a grid of adjacent copies. update advances the sequence and position
 * only while active; paint converts back to whole pixels and pushes flip, position and frame into
 * the AnimatedSprite before each draw.
 */
package com.al.syveto.minigame.minigame2;

import com.al.syveto.util.AnimatedSprite;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a moving, animated sprite that may be painted as a grid of repeated tiles.
 */
public final class TiledSprite
{
    /**
     * Scaled by 1000: setters multiply and getters divide, so setX(12) stores 12000, and speeds
     * below 1000 move by a fraction of a pixel per update.
     */
    private int[] position = new int[2];
    /**
     * Optional per-frame pixel shifts indexed by frame value; when null, pixelOffset keeps its
     * previous value.
     */
    private int[] frameOffsetX;
    private int[] frameOffsetY;
    private int frameIndex = 0;
    private int speedX;
    private int speedY;
    private int[] pixelOffset = new int[2];
    private boolean active = false;
    private boolean visible = true;
    private boolean mirrored = false;
    private byte[] tileCounts;
    private FrameSequence sequence;
    
    protected TiledSprite()
    {
        setSequence(new FrameSequence());
    }
    
    protected TiledSprite(FrameSequence seq)
    {
        setSequence(seq);
    }
    
    /**
     * Rewinds the sequence and clears the pixel shift, so a newly set sequence always starts from
     * its first frame.
     */
    protected final void setSequence(FrameSequence seq)
    {
        sequence = seq;
        sequence.reset();
        frameIndex = sequence.currentFrame();
        pixelOffset[0] = 0;
        pixelOffset[1] = 0;
    }
    
    protected final FrameSequence getSequence()
    {
        return sequence;
    }
    
    protected final void setPosition(int x, int y)
    {
        setX(x);
        setY(y);
    }
    
    protected final void setX(int x)
    {
        position[0] = x * 1000;
    }
    
    protected final void setY(int y)
    {
        position[1] = y * 1000;
    }
    
    protected final int getX()
    {
        return position[0] / 1000;
    }
    
    protected final int getY()
    {
        return position[1] / 1000;
    }
    
    protected final int[] getPosition()
    {
        return new int[] { getX(), getY() };
    }
    
    protected final void setTileCounts(byte[] counts)
    {
        tileCounts = counts;
    }
    
    protected final byte[] getTileCounts()
    {
        return tileCounts;
    }
    
    protected final void setSpeed(int sX, int sY)
    {
        speedX = sX;
        speedY = sY;
    }
    
    protected final int getSpeedX()
    {
        return speedX;
    }
    
    protected final int getSpeedY()
    {
        return speedY;
    }
    
    protected final void setActive(boolean a)
    {
        active = a;
    }
    
    protected final void setMirrored(boolean m)
    {
        mirrored = m;
    }
    
    protected final boolean isMirrored()
    {
        return mirrored;
    }
    
    protected final void update()
    {
        if (active)
        {
            int[] offsets;
            sequence.tick();
            if (frameIndex != sequence.currentFrame())
            {
                frameIndex = sequence.currentFrame();
                if (frameOffsetX != null)
                {
                    pixelOffset[0] = frameOffsetX[frameIndex];
                }
                if (frameOffsetY != null)
                {
                    pixelOffset[1] = frameOffsetY[frameIndex];
                }
            }
            offsets = sequence.currentOffsets();
            // Speed and sequence offsets are added to the scaled position without scaling.
            // Example: speedX 500, offset 2, mirrored adds 500 - 2 = 498, just under half a pixel.
            position[0] += speedX + (mirrored ? -offsets[0] : offsets[0]);
            position[1] += speedY + offsets[1];
        }
    }
    
    protected final void paint(Graphics g, AnimatedSprite s)
    {
        int w, h;
        if (visible)
        {
            if (tileCounts == null)
            {
                paintTile(g, s, 0, 0);
            }
            else
            {
                w = s.getFrameWidth();
                h = s.getFrameHeight();
                // Tile (i, j) is drawn i frame widths right and j frame heights down from the
                // sprite position.
                for (int i = 0; i < tileCounts[0]; i++)
                {
                    for (int j = 0; j < tileCounts[1]; j++)
                    {
                        paintTile(g, s, i * w, j * h);
                    }
                }
            }
        }
    }
    
    private void paintTile(Graphics g, AnimatedSprite s, int tX, int tY)
    {
        s.setFlipped(mirrored);
        s.setPosition(pixelOffset[0] + getX() + tX, pixelOffset[1] + getY() + tY);
        // Frame values come from a signed byte table; negative ones are drawn as frame 0.
        s.setFrame(Math.max(0, frameIndex));
        s.paint(g);
    }
    
    protected final void release()
    {
        // Position and pixel offset arrays are cleared, so update, paint, getX and getY cannot run
        // after this.
        position = null;
        frameOffsetX = null;
        frameOffsetY = null;
        tileCounts = null;
        pixelOffset = null;
    }
}
