/*
 * Steps through a table of frame values, holding each for the tick count at the same index of a
 * delay table and pairing it with a two-value offset. Callers tick once per update and read
 * currentFrame and currentOffsets; reset rewinds to frame 0 and release drops the tables.
 */
package com.al.syveto.minigame.minigame2;

/**
 * Represents a sequence of frames.
 */
public final class FrameSequence
{
    private boolean looping;
    private byte[] frameValues;
    private int[][] offsets;
    private int[] delays;
    private int currentIndex = 0;
    private int ticksLeft = 0;
    
    /**
     * A null frame table ignores the other arguments and builds one frame of value 0 with delay 0
     * and offsets (0,0), which tick never advances.
     */
    protected FrameSequence(byte[] fr, boolean l, int[] t, int[][] o)
    {
        if (fr == null)
        {
            frameValues = new byte[1];
            looping = false;
            delays = new int[1];
            offsets = new int[1][2];
        }
        else
        {
            frameValues = fr;
            looping = l;
            delays = t;
            if (o == null)
            {
                offsets = new int[fr.length][2];
            }
            else
            {
                offsets = o;
            }
        }
        reset();
    }
    
    protected FrameSequence(byte[] fr, boolean l, int[] t)
    {
        this(fr, l, t, null);
    }
    
    protected FrameSequence()
    {
        this(null, false, null, null);
    }
    
    protected final int currentFrame()
    {
        return frameValues[currentIndex];
    }
    
    protected final int[] currentOffsets()
    {
        return offsets[currentIndex];
    }
    
    protected final boolean isFinished()
    {
        if (ticksLeft <= 0 && currentIndex >= frameValues.length - 1)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Example with delays {2,3}, not looping: two ticks reach index 1 with 3 left; three more
     * leave the counter at 0 on the last frame, where later ticks do nothing. A zero delay stalls
     * the sequence on its frame.
     */
    protected final void tick()
    {
        if (ticksLeft > 0)
        {
            ticksLeft--;
            if (ticksLeft == 0)
            {
                if (currentIndex < frameValues.length - 1 || looping)
                {
                    currentIndex = (currentIndex + 1) % frameValues.length;
                    ticksLeft = delays[currentIndex];
                }
            }
        }
    }
    
    protected final void reset()
    {
        currentIndex = 0;
        ticksLeft = delays[currentIndex];
    }
    
    protected final void release()
    {
        frameValues = null;
        delays = null;
        offsets = null;
    }
}
