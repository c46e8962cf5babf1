package com.al.syveto.util;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * This class implements a framed graphic, either as a static image
 * or as a LCDUI Sprite (depending on the frame grid passed to load()).
 */
public final class AnimatedSprite
{
	// rendering mode constants
	private static final byte MODE_STATIC = 0;
	private static final byte MODE_SPRITE = 1;

	// graphic
	Image image;
	Sprite sprite;

	// fields
	private byte mode = MODE_STATIC;
	private int posX = 0;
	private int posY = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private int columns = 1;
	private int rows = 1;
	private int currentFrame = 0;
	private boolean flipped = false;

	/**
	 * AnimatedSprite cannot be instantiated directly; call load() to create.
	 */
	private AnimatedSprite(Image image, int columns, int rows)
	throws
		Exception
	{
		// set up frame configuration
		if (columns > 0 && rows > 0)
			initSprite(image, columns, rows);
		else
			setImage(image);
	}

	private void setImage(Image image)
	{
		// set up variables
		mode = MODE_STATIC;
		this.image = image;
		frameWidth = image.getWidth();
		frameHeight = image.getHeight();
	} 

	private void initSprite(Image image, int columns, int rows)
	throws
		Exception
	{
		// set up variables
		this.columns = columns;
		this.rows = rows;
		// Integer division drops any remainder, and Sprite then requires the image size to be an
		// exact multiple of the frame size. For example, a 100x40 image with 3 columns gives
		// frames 33 wide; 100 is not a multiple of 33, so the Sprite constructor throws and load()
		// returns null.
		frameWidth = image.getWidth() / columns;
		frameHeight = image.getHeight() / rows;

		sprite = new Sprite(image, frameWidth, frameHeight);
		mode = MODE_SPRITE;
	}

	/**
	 * Loads image data (sans parameters) and creates a static graphic.
	 * 
	 * @param fileName		the name of the image to load
	 * @return				a AnimatedSprite instance, or null on failure
	 */
	public static final AnimatedSprite load(String fileName)
	{
		return AnimatedSprite.load(fileName, 0, 0);
	}

	/**
	 * Loads image data (with parameters) and creates a graphic.
	 * 
	 * @param fileName		the name of the image to load
	 * @param columns		the number of columns (0 = not a sprite)
	 * @param rows			the number of rows (0 = not a sprite)
	 * @return				a AnimatedSprite instance, or null on failure
	 */
	public static final AnimatedSprite load(
		String fileName,
		int columns,
		int rows)
	{
		AnimatedSprite sprite = null;
		try
		{
			// The leading slash resolves the name from the jar root. Any failure, whether a
			// missing resource or a grid that does not divide the image, ends as a null return.
			sprite = new AnimatedSprite(
				Image.createImage("/" + fileName),
				columns,
				rows);
		}
		catch (Exception exception)
		{
			// just return null
		}

		return sprite;
	}

	/**
	 * Returns X position.
	 * 
	 * @return	the value
	 */
	public final int getX()
	{
		return posX;
	}

	/**
	 * Returns Y position.
	 * 
	 * @return	the value
	 */
	public final int getY()
	{
		return posY;
	}

	/**
	 * Returns frame width.
	 * 
	 * @return	the value
	 */
	public final int getFrameWidth()
	{
		return frameWidth;
	}

	/**
	 * Returns frame height.
	 * 
	 * @return	the value
	 */
	public final int getFrameHeight()
	{
		return frameHeight;
	}

	/**
	 * Sets the drawing position; also moves the sprite
	 * when in sprite mode.
	 * 
	 * @param x	the X position 
	 * @param y	the Y position
	 */
	public final void setPosition(int x, int y)
	{
		posX = x;
		posY = y;
		// The position is kept in both modes; sprite only exists in sprite mode, so this check
		// keeps it from being touched when null.
		if (mode == MODE_SPRITE)
			sprite.setPosition(x, y);			
	}

	/**
	 * Sets current frame to the specified value (sprite mode only).
	 * 
	 * @param frame		the value
	 */
	public final void setFrame(int frame)
	{
		if (mode == MODE_SPRITE)
		{
			// Sprite.setFrame throws for an index outside the grid before currentFrame is updated,
			// so currentFrame only ever holds a frame the sprite accepted.
			sprite.setFrame(frame);
			currentFrame = frame;
		}
	}

	/**
	 * Advances a frame.
	 */
	public final void nextFrame()
	{
		advance(1);
	}

	/**
	 * Advance frame counter by specified amount.
	 */
	public final void advance(int number)
	{
		// Adding the frame count first keeps the sum non-negative for steps down to minus one full
		// count. With 6 frames at frame 0, advance(-1) gives (0+6-1)%6 = 5. In static mode the
		// count is 1, so the result is always 0.
		setFrame((getFrame() + getFrameCount() + number) % getFrameCount());
	}

	/**
	 * Returns the current frame.
	 * 
	 * @return	the frame number
	 */
	public final int getFrame()
	{
		return currentFrame;
	}

	/**
	 * Returns total number of frames in the sprite.
	 * 
	 * @return	the number
	 */
	public final int getFrameCount()
	{
		return columns * rows;
	}

	/**
	 * Mirrors the sprite horizontally.
	 * 
	 * @param flipped	whether the sprite is mirrored
	 */
	public final void setFlipped(boolean flipped)
	{
		this.flipped = flipped;
		if (mode == MODE_SPRITE)
		{
			// The flag is stored in static mode too, but only the sprite is actually mirrored when
			// drawn.
			sprite.setTransform(flipped
				? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE);
		}
	}

	/**
	 * Determines whether the sprite is flipped.
	 * 
	 * @return	whether the sprite is flipped on the X axis
	 */
	public final boolean isFlipped()
	{
		return flipped;
	}

	/**
	 * Sets color (RGB int value).
	 * 
	 * @param graphics	the graphics object to use
	 * @param color		the value
	 */
	public static final void setColor(Graphics graphics, int color)
	{
		graphics.setColor(color);
	}

	/**
	 * Draws the entire graphic given the specified
	 * graphic context.
	 * 
	 * @param g	the graphics object to use
	 */
	public final void paint(Graphics g)
	{
		if (mode == MODE_SPRITE)
			// LCDUI Sprite implementation
			sprite.paint(g);
		else
			// use simple image drawing
			g.drawImage(image, posX, posY, 0);
	}

	/**
	 * Prepares object for garbage collection. Also serves
	 * to free up handles quicker.
	 */
	public final void dispose()
	{
		// After this, paint() has nothing to draw and must not be called.
		image = null;
		sprite = null;
	}

	/**
	 * Prepares an array of AnimatedSprite objects for garbage collection.
	 * 
	 * @param sprites	the array of sprites to dispose
	 */
	public final static void disposeAll(AnimatedSprite[] sprites)
	{
		if (sprites != null)
		{
			for (int index = 0; index < sprites.length; index++)
			{
				if (sprites[index] != null)
				{
					sprites[index].dispose();
					sprites[index] = null;
				}
			} // for each sprite
		} // null check
	} // disposeAll()
}
