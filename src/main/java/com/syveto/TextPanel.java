package com.syveto;

import com.solratix.SceneCanvas;
import com.solratix.util.TextRenderer;
import com.al.syveto.util.AnimatedSprite;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A reusable panel for showing text/lists of items.
 * - While running, the game supports menus by implementing its own logic.
 * This module simply handles the display. 
 * - By default, this panel shows a dialog box at an adjustable size and location.
 * - Otherwise, this panel supports other display modes: 
 *		1) to draw text directly onto the screen, not inside a dialog box.
 *		2) to show labeled items.
 */
public final class TextPanel {
	
	/** Used for obtaining the canvas size. */
	private SceneCanvas canvas;
	
	/** The text renderer. */
	private TextRenderer textRenderer;
	
	/** minimum distance between lines. */
	private int baseGap = 3;
	
	/**
	 * Starts as the minimum gap and gets the font height added in the constructor, e.g. 3 + 12 =
	 * 15.
	 */
	public int lineHeight = baseGap;
	
	/** variable distance between lines. */
	public static int lineGap;
	
	//Layout for Dialog Box:
	/** The array of names for the border graphic. */
	private final String[] borderImageNames = {
			"017.png"
	};
		
	/** The animated sprite for the border, used to draw the margins. */
	private AnimatedSprite borderImage;
	
	/** Border insets; index 0: left, index 1: top. */
	private final int[] borderInsets = {
		17, 23, 200
	};
	
	/** Dimensions of the inner part of dialog box. */
	private int[] borderSize = new int[2];
	
	private AnimatedSprite titleImage;
	
	/** Default dimensions for the dialog box. */
	public static final int[] defaultBounds = {
		18, 45 - GameFlowScreen.bottomOffset / 2, 128, 60 + 70
	};
	
	/** Location of the top-left corner of the dialog box. */
	private int[] origin = new int[2];
	
	/** The size of the dialog border (width, height). */
	private int[] size = new int[2];
	
	/** index of the first line to show in the text box. */
	private int scrollIndex = 0;
	
	/** Text to be shown. */
	private String[] lines;
	
	/** The maximum lines visible onscreen. */
	private int visibleLines = 0;
	
	private boolean titleVisible = true; 
	
	//Layout for Item Lists:
	/** Number of lines taken up by each list item. */
	private int[] itemLineCounts;
	
	/** The currently highlighted item. */
	private int selectedIndex = 0;
	
	/** The position on the screen of the selected item. */
	private int itemOffset = 0;
	
	//Layout for Numbered List:
	/** The animated sprite used for drawing numbers. */
	private AnimatedSprite digitSprites;
	
	/** The captions for each item. */
	private String[] itemNumbers = null;
	
	/** The values for each item. */
	private String[] itemValues = null;
	
	/** The currently selected query option. */
	int selectedItem = -1;
	
	/** The width of each item index. */
	private final int columnGap;

	//Layout for arrow:
	/** The flying arrow sprite. */
	private AnimatedSprite arrowImage;
	
	/** The index of the frame within the current animation loop. */
	private int frameIndex = -1;
	
	/** Animation frame tick. */
	private int frameTick = -1;
	
	/** Animation delay counter. */
	private int delayCounter = 0;
	
	/** Arrow movement direction. */
	private char direction = 'L';
	
	/** The path of the arrow animation. */
	private int[][] pathPoints = new int[8 + 1][2];
	
	/** Length of pauses between each step in the flight path. */
	private int[] pathPauses= new int[pathPoints.length];
	
	/** The last known flight path coordinates. */
	private int lastX = -1;
	
	/** The last known flight path coordinates. */
	private int lastY = -1;
	
	/**
	 * Initializes the text panel.
	 * @param parent the canvas used for obtaining the screen size
	 */
	public TextPanel(SceneCanvas parent) {
		canvas = parent;
		textRenderer = GameFlowScreen.getTextRenderer();
		lineHeight += textRenderer.getHeight();
		origin[0] = defaultBounds[0];
		origin[1] = defaultBounds[1];
		size[0] = defaultBounds[2];
		size[1] = defaultBounds[3];
		
		// Width of a two-digit caption plus separator, used as the caption column in item lists.
		columnGap = textRenderer.stringWidth("12. "); //Minimum gap for 2 digits
	}
	
	/**
	 * Retrieves the word-wrapped form of the text given.
	 * 
	 * @param text the text to be wrapped
	 * @param width maximum width of each line in pixels
	 */
	public final String[] wrapText(String text, int width) { 
		// Removes 8 px for scrollbar and border plus wrapMargin; StageMapScreen's width 85 arrives
		// here as 77 and wraps at 69 minus wrapMargin.
		return textRenderer.wrap(text, width - 5 - 3 - GameFlowScreen.wrapMargin); // reserve a 5-pixel gap for the scroll box, plus 3 for the border.
	}

	/**
	 * Returns the maximum number of lines of text that fit within the height given.
	 * 
	 * @param height height of the area in pixels
	 */
	public final int rowsForHeight(int height) {	
		// E.g. height 130 with lineHeight 15 and lineGap 0 gives 8 rows; lineHeight is at least 3,
		// so there is no division by zero while lineGap is not negative.
		return height / (lineHeight + lineGap);
	}
	
	/**
	 * Adjusts the current text box size and location.
	 * 
	 * Dimensions specified in an array formatted as follows: [x, y, width, height]
	 */
	public final void showText(int[] bounds, String text) {
		lines = null;
		
		// Copies bounds so narrowing the width leaves the caller's array unchanged.
		int[] textBounds = new int[bounds.length];
		System.arraycopy(bounds, 0, textBounds, 0, bounds.length);
		textBounds[2] -= 8;
		
		applyState(false, textBounds, null, wrapText(text, textBounds[2]));
	}
	
	private void applyState(boolean bordered, int[] bounds, AnimatedSprite image, String[] lines) {
		// Order matters: setTitleImage centres against the border loaded by the layout, and
		// setLines derives visibleLines from the new size.
		applyLayout(bordered, bounds);
		setTitleImage(image);
		setLines(lines);
	}
	
	private void applyLayout(boolean bordered, int[] bounds) {
		if (bordered) {
			// The sprite holds one half of the box and the other half is drawn mirrored, so the
			// full box is twice the frame width.
			borderImage = AnimatedSprite.load(borderImageNames[0], 1, 1);
			
			borderImage.setPosition(
					// Center horizontally
					(canvas.getWidth()  - borderImage.getFrameWidth() * 2) / 2,
					(canvas.getHeight() -  GameFlowScreen.bottomOffset / 2 - borderImage.getFrameHeight()) / 2
			);
			
			borderSize[0] = (borderImage.getFrameWidth() * 2) - (2 * borderInsets[0]); 
			borderSize[1] = (borderImage.getFrameHeight() * 2) - (2 * borderInsets[1]);
					
			size[0] = defaultBounds[2];
			size[1] = defaultBounds[3];
					
			origin[0] = ((canvas.getWidth()  - borderImage.getFrameWidth()*2) / 2) + defaultBounds[0];
			origin[1] = ((canvas.getHeight()  - borderImage.getFrameHeight()) / 2) + defaultBounds[1];
		}
		else {
			// bounds is [x, y, width, height]; a null bounds is only allowed when bordered.
			for (int i = 0; i < size.length; i++) {
				origin[i] = bounds[i];
				size[i] = bounds[2 + i];
			}
		}
	}
	
	public final void setTitleImage(AnimatedSprite image) {
		
		// Without a border there is nothing to centre against, so the previous title is kept.
		if (image == null || borderImage == null) {
			return;
		}
			
		titleVisible = true;
		
		titleImage = image;
		titleImage.setPosition(
				//Center horizontally
				borderImage.getX() + ((borderImage.getFrameWidth() * 2 - titleImage.getFrameWidth()) / 2), 
				borderImage.getY() + 12
		);
	}
	
	public final void setLines(String[] lines) {
		scrollIndex = 0;
		
		// Reads size[1], so the layout must be set before the lines.
		visibleLines = rowsForHeight(size[1]);
		this.lines = lines;
	}

	/**
	 * Draws the text panel border to the canvas given.
	 * 
	 */
	private void drawBorder(Graphics g) {
		if (borderImage == null) {
			return;
		}
		for (int i = 0; i < 2; i++) {
			borderImage.setFlipped(i != 0); //if corner != 0, flip output
			borderImage.setPosition((canvas.getWidth() - borderImage.getFrameWidth()*2)/2 + borderImage.getFrameWidth() * i,
					(canvas.getHeight() - GameFlowScreen.bottomOffset/2 - borderImage.getFrameHeight()) / 2
			);
			borderImage.paint(g);
		}
		
		if (titleImage != null && titleVisible) {
			titleImage.paint(g);
		}
	}
	
	/**
	 * Draws the text lines and scrollbar to the canvas given.
	 * 
	 * @param g Graphics object to paint with.
	 * @param color Colour of the text
	 */
	public final void paintLines(Graphics g, int color) {
		drawLines(g, scrollIndex, color);
	}
	
	private void drawLines(Graphics g, int startIndex, int color) {
		
		if (lines == null) {
			return;
		}
		
		// Recomputed rather than taken from the field, because lineGap may have changed since
		// setLines.
		int visibleLines = rowsForHeight(size[1]);
		
		textRenderer.setColor(color);

		for (int i = 0; i < Math.min(visibleLines, lines.length); i++) {
			// Reads lines[startIndex + i], so startIndex must stay within 0..lines.length -
			// visibleLines, as scroll keeps it; anchor 20 is TOP | LEFT.
			textRenderer.drawString(g, lines[startIndex + i],
					origin[0], 
					origin[1] + (i * (lineHeight + lineGap)),
					20
			);
		}
		
		// Scrollbar:
		if (visibleLines < lines.length) {
			
			// The track is 90% of the height, split into one slot per scroll position; e.g. height
			// 130, 12 lines and 8 visible give a 117 px track and 5 slots of 23 px, and index 2
			// puts the tab at 46.
			int scrollPosition = (startIndex * size[1] * 9 / 10 / (lines.length - visibleLines + 1));
			int scrollBarHeight = (size[1] * 9 / 10 / (lines.length - visibleLines + 1));
			
			// Draw the scrollbar tab and background:
			AnimatedSprite.setColor(g, 0xFFFFFFFF);
			// A 3 px bar whose left edge sits 1 px inside the right side of the text area.
			g.fillRect(
					origin[0] + size[0] - 6 + 5,
					origin[1],
					3, size[1] * 9 / 10
			);
			AnimatedSprite.setColor(g, 0xFFCC8888);
			g.fillRect(
					origin[0] + size[0] - 6 + 5,
					origin[1] + scrollPosition,
					3, scrollBarHeight
			);
		}
	}
	
	public final void scroll(int direction) {
		if (lines != null) {
			// With fewer lines than visible the upper bound is negative and the index stays 0.
			scrollIndex = Math.max(0, Math.min(lines.length - visibleLines, scrollIndex + direction));
		}
	}
	
	/**
	 * Only frees the border and title; lines, digits and arrow survive, so paintLines still draws
	 * the last text.
	 */
	public final void release() {
		scrollIndex = 0;
		
		if (borderImage != null) {
			borderImage.dispose();
			borderImage = null;
		}
		if (titleImage != null) {
			titleImage.dispose();
			titleImage = null;
		}
	}
	
	// ==============================
	// HELPER METHODS FOR MORE COMPLEX TEXT BEHAVIOUR
	// ==============================
	/**
	 * Shows a text message in a dialog box.
	 * 
	 * @param message the message to be shown
	 */
	public final void showMessage(AnimatedSprite titleImage, String message) {
		lines = null;
		
		// Wraps at the default width, not at the border's inner size.
		applyState(true, null, titleImage, wrapText(message, defaultBounds[2]));
	}
	
	/**
	 * Scrolls the text.
	 * 
	 * @param direction Direction to scroll
	 */
	public final void scrollStep(int direction) {
		// Ensure that the scroll index goes from: [0, lines.length - visibleLines]
		scroll(direction);
	}
	
	public final void paint(Graphics g, int color) {
		drawBorder(g);
		drawLines(g, scrollIndex, color);
	}
	
	public final void dispose() {
		release();
	}
	
	// ====================================
	// HELPER METHODS FOR SHOWING ITEM LISTS
	// ====================================
	public final void showItems(AnimatedSprite titleImage, String[][] items, int selection) {
		// ==
		// Set up layout:
		applyLayout(true, null);
		setTitleImage(titleImage);
		
		// ==
		// Set up lines:
		itemLineCounts = new int[items.length];
		
		// Shifts the text right and narrows it by the same amount to make room for the caption
		// column.
		origin[0] += 7 + columnGap;
		size[0] -= columnGap + 7;
		
		Vector lineVector = new Vector();
		String[] wrappedLines;
		
		for (int i = 0; i < itemLineCounts.length; i++) {
			// Item text wraps at a fixed 60 px regardless of the panel width.
			wrappedLines = wrapText(items[i][0], 60);
			
			itemLineCounts[i] = wrappedLines.length;
			
			for (int j = 0; j < wrappedLines.length; j++) {
				lineVector.addElement( wrappedLines[j] );
			}
		}
		
		String[] lineArray = new String[lineVector.size()];
		lineVector.copyInto(lineArray);
		lineVector.removeAllElements();

		setLines(lineArray);
		
		// ==
		// Set up captions and option values:
		int currentline = 0;
		int listIndex = 0;
		
		itemNumbers = null;
		itemValues = null;
		
		itemNumbers = new String[lineArray.length];
		itemValues = new String[lineArray.length];
		
		for (int i = 0; i < itemNumbers.length; i++) {
			itemNumbers[i] = "";
			itemValues[i] = "";
		}
		
		// Captions go on each item's first line and values on its last; e.g. line counts {2, 1, 3}
		// put captions at 0, 2, 3 and values at 1, 2, 5.
		for (int i = 0; i < itemLineCounts.length; i++) {
			itemNumbers[currentline] = (i + 1) + ".";
			currentline += itemLineCounts[i];
			
			listIndex += (itemLineCounts[i] - 1);
			
			itemValues[listIndex] = items[i][1];
			listIndex++;
		}
	
		// ==
		// Set up selection:
		selectedIndex = 0;
		// selectedItem drives the highlight in paintItems and -1 draws none; itemOffset is the
		// number of lines above it.
		selectedItem = selection;
		itemOffset = 0;
		for (int i = 0; i < selection; i++) {
			itemOffset += itemLineCounts[i];
		}
	}
	
	public final void showList(AnimatedSprite titleImage, String[] items) {
		// ==
		// Set up layout:
		applyLayout(true, null);
		setTitleImage(titleImage);
		
		// ==
		// Set up lines:
		itemLineCounts = new int[items.length];
		
		Vector lineVector = new Vector();
		String[] wrappedLines;
		
		for (int i = 0; i < itemLineCounts.length; i++) {
			// wrapText subtracts its own 8 px again, so list text wraps at width - 16 -
			// wrapMargin.
			wrappedLines = wrapText(items[i], size[0] - 5 - 3);
			
			itemLineCounts[i] = wrappedLines.length;
			
			for (int j = 0; j < wrappedLines.length; j++) {
				lineVector.addElement(wrappedLines[j]);
			}
		}
		
		String[] lineArray = new String[lineVector.size()];
		lineVector.copyInto(lineArray);
		lineVector.removeAllElements();

		setLines(lineArray);
	
		// ==
		// Set up selection:
		selectedIndex = 0;
		itemOffset = 0;
	}
	
	public final void setItems(String[] items) {
		showList(null, items);
	}
	
	/**
	 * itemOffset is the selected item's first line relative to the top of the view; scrollIndex is
	 * changed directly here, not through scroll.
	 */
	public final void moveSelection(int direction) {
		if (itemLineCounts == null) {
			return;
		}
		
		if (direction > 0 && selectedIndex < (itemLineCounts.length - 1)) { //0 based
			itemOffset += itemLineCounts[selectedIndex];
			
			selectedIndex++;
			if (lines.length > visibleLines) {
				
				// E.g. 8 visible lines, itemOffset 6 and a 3-line item give 1: the view scrolls
				// one line and the item is pinned to the bottom at offset 5.
				int expectedDisplacement = (itemOffset) + itemLineCounts[selectedIndex] - visibleLines;
				
				if (expectedDisplacement > 0) {
					//Note: a too-long item may not be visible!!!
					scrollIndex += expectedDisplacement;
					itemOffset = (visibleLines - itemLineCounts[selectedIndex]);
				}
			}
		}
		else if (direction < 0 && selectedIndex > 0) {
			selectedIndex--;
			itemOffset -= itemLineCounts[selectedIndex];

			if (lines.length > visibleLines) {
				// The scroll index is only ever going to get as negative as itemOffset
				if (itemOffset < 0) {
					// A negative offset means the item's top is above the view, so the view
					// scrolls up by exactly that many lines.
					scrollIndex += itemOffset;
					itemOffset = 0;
				}
			}
		} 
		
	}
	
	public final void scrollWithSelection(int direction) {
		int oldScrollIndex = scrollIndex;
		
		scroll(direction);
		
		// Scrolling down gives a negative value, which moves the selected item up in the view;
		// only lists built by showItems track it.
		int actualScroll = (oldScrollIndex - scrollIndex);		
		if (itemNumbers != null) {
			itemOffset += actualScroll;
		}
	}
	
	public final int getSelectedIndex() {
		return selectedIndex;
	}
	
	public final void paintItems(Graphics g, int color) {
		// Shrinks the highlight by half the line gap.
		int gap = -lineGap / 2;
		
		drawBorder(g);
		
		int xPos;
		
		// Highlight the currently selected option.
		if (selectedItem != -1) {
			xPos = origin[0] - 5 - columnGap;
			
			int yPos = origin[1] + 
						(Math.max(0, itemOffset) * (lineHeight + lineGap));

			// Clips the highlight to visible lines; e.g. with 8 rows a 3-line item at offset -1
			// shows 2 lines, and at offset 7 shows 1.
			int hilightHeight = (lineHeight + lineGap) * (
					Math.max(0, 
							itemLineCounts[selectedItem] +
							Math.min(0, itemOffset) + // Show only the bit that is visible when top of list has been cut off, 
							Math.min(0, rowsForHeight(size[1]) - itemLineCounts[selectedItem] - itemOffset)	// Show only the bit that is visible when the bottom of list has been cut off.
					)
			);
			AnimatedSprite.setColor(g, 0xFF666666);
			g.fillRoundRect(
					xPos, yPos, 
					120, hilightHeight + gap,
					//Round corners
					4, 4
			);
		}

		//Draw options and values:
		for (int i = 0; i < Math.min(rowsForHeight(size[1]), lines.length); i++) {
			// Captions go in the column that showItems freed to the left of the text.
			textRenderer.drawString(g, itemNumbers[scrollIndex + i],
					origin[0] - (columnGap), origin[1] + (i * (lineHeight + lineGap)), 20
			);
		}
		drawLines(g, scrollIndex, color);
		for (int i = 0; i < Math.min(rowsForHeight(size[1]), lines.length); i++) {
			textRenderer.drawString(g, itemValues[scrollIndex + i],
					//Shift by 60 pixels (const)
					origin[0] + 60, origin[1] + (i * (lineHeight + lineGap)), 20
			);
		}
		// lineGap is static, so this reset affects the layout of every panel drawn afterwards.
		lineGap = 0;
	}
	
	public final void paintSelection(Graphics g, int color) {
		
		drawBorder(g);
		
		int xPos;
		int yPos;
		
		xPos = origin[0] - 5;
		// Uses lineHeight without lineGap, unlike paintItems, and selectedIndex rather than
		// selectedItem.
		yPos = origin[1] + (itemOffset * lineHeight);
		
		//+5 for the scrollbar to fit:
		AnimatedSprite.setColor(g, 0xFF666666);
		g.fillRoundRect(
				xPos, yPos, 
				size[0]+5, itemLineCounts[selectedIndex] * lineHeight,
				//Round corners
				4, 4
		);
		
		drawLines(g, scrollIndex, color);
	}		
	
	public final void clearItems() {
		release();
		itemLineCounts = null;
	}

	//==========================
	// Support for drawing numbers:
	//==========================
	/**
	 * Loads the image files for the digits of the score board.
	 */
	public final void loadDigits() {
		// 13 frames: 0-9, then ':', ';' and '<', which follow '9' in ASCII and so map to frames
		// 10-12.
		digitSprites = AnimatedSprite.load("019.png", 13, 1);
	}
	
	/**
	 * Draws the score string onto the provided graphics context at the position given.
	 * 
	 * @param g the graphics object used for drawing
	 * @param scoreText the text to be drawn
	 * @param digitBoardPos score board coordinates
	 */
	public final void drawNumber(Graphics g, String scoreText, int[] digitBoardPos) {
		
		if (digitSprites == null) {
			return;
		}

		for (int i = 0; i < scoreText.length(); i++) {
			// 'x' in either case shows frame 10; 'm' and '/' show frames 11 and 12.
			char digitChar = '\0';
			
			// Determine the correct character and frame:
			if (scoreText.toLowerCase().charAt(i) == 'x') {
				digitChar = ':';
			}
			else if (scoreText.charAt(i) >= 48 && scoreText.charAt(i) <= 57) {
				digitChar = scoreText.charAt(i);
			}
			else if (scoreText.charAt(i) == ' ') {
				// A space draws no digit frame.
				textRenderer.drawString(g, " ",
						//Horizontal position (skip one frame width)
						digitBoardPos[0] + (i*(digitSprites.getFrameWidth())), 
						//Vertical position
						digitBoardPos[1],
						20
				);
				continue;
			}
			else if (scoreText.charAt(i) == 'm') {
				digitChar = ';';
			}
			else if (scoreText.charAt(i) == '/') { 
				digitChar = '<';
			}
			
			// The frame is the character's offset from '0'; digits are placed 3/4 of a frame
			// apart, e.g. 12 px for 16 px frames.
			digitSprites.setFrame(digitChar - '0');
			
			// Position the digit sprite:
			digitSprites.setPosition(
				//Horizontal position
				digitBoardPos[0] + i * digitSprites.getFrameWidth() * 3 / 4, 
				//Vertical position
				digitBoardPos[1] 
			);

			// Paint the digit sprite to the graphics context:
			digitSprites.paint(g);
		}
	}
	
	/**
	 * Releases image references allocated by this class.
	 */
	public final void releaseDigits() {
		if (digitSprites != null) {
			digitSprites.dispose();
			digitSprites = null;
		}
	}
	
	/**
	 * Returns the width and height of the digits, 
	 * assuming that all of them have the same size.
	 * 
	 * @return the dimensions
	 */
	public final int[] getDigitSize() {
		 // Stays 0, 0 until loadDigits has run.
		 int[] dim = {0, 0};
		 
		 if (digitSprites != null) {
			 dim[0] = digitSprites.getFrameWidth();
			 dim[1] = digitSprites.getFrameHeight();
		 }
		 
		 return dim;
	}

	//==========================
	// Support for drawing the flying arrow:
	//==========================
	/**
	 * Loads the image file for the flying arrow.
	 */
	public final void loadArrow() {
		arrowImage = AnimatedSprite.load("002.png", 1,1);
	}
	
	/**
	 * Releases image references allocated by this class.
	 */
	public final void releaseArrow() {
		if (arrowImage != null) {
			arrowImage.dispose();
			arrowImage = null;
		}
	}
	
	public final void drawArrow(Graphics g, int arrowX, int arrowY) {
		if (arrowImage == null) {
			return;
		}
		
		// Offset the y position a little:
		arrowY -= 10;
		
		// Wait for a short delay before starting to animate:
		if (delayCounter < 10) { 
			// This wait also runs after every reversal, since both ends reset delayCounter.
			delayCounter++;
			return;
		}
		
		// ===
		// If the target position has changed, recalculate the path.
		if (lastX != arrowX || lastY != arrowY)
		{
			// Restart from the end of the path:
			frameIndex = pathPoints.length - 1;
			
			// The path starts just off the left edge of the screen:
			pathPoints[0][0] = 0 - arrowImage.getFrameWidth();
			pathPoints[0][1] = arrowY;
			
			// With 9 points both ends pause (9 / 2) / 2 = 2 and inner points pause |4 - i| / 2,
			// i.e. 1, 1, 0, 0, 0, 1, 1, so the arrow slows near the ends. A pause p holds a point
			// for p + 1 updates.
			pathPauses[0] = (pathPauses.length/2) / 2;
			// The path ends at the target position:
			pathPoints[pathPoints.length-1][0] = arrowX;
			pathPoints[pathPoints.length-1][1] = arrowY;
			pathPauses[pathPauses.length-1] = pathPauses[0];
			
			// Steps 1/8 of the span from one frame width off-screen to one width past the target,
			// e.g. arrowX 100 and width 20 give 17 px steps from -20; the end point is set exactly
			// to arrowX.
			for (int i = 1; i < pathPoints.length-1; i++) {
				// x-position must increment at a constant speed from start to end of path:
				pathPoints[i][0] = pathPoints[i-1][0] + 
									((pathPoints[pathPoints.length-1][0] + arrowImage.getFrameWidth() - pathPoints[0][0]) / (pathPoints.length - 1));
				
				// y-position moves down in the first half and back up in the second half:
				if (i >= (pathPoints.length / 2)) {
					// Relative to arrowY the inner points go +5, +10, +15, +10, +5, 0, -5, and the
					// end point returns to arrowY.
					pathPoints[i][1] = pathPoints[i-1][1] - 5;
				}
				else {
					pathPoints[i][1] = pathPoints[i-1][1] + 5;
				}
				
				pathPauses[i] = Math.abs(pathPoints.length/2 - i) / 2;
			}
			
			// Compared with the already shifted y, so the path is rebuilt only when the target
			// moves.
			lastX = arrowX;
			lastY = arrowY;
		}

		// Animate the arrow during flight: 
		if (this.direction == 'R') //Moving towards the target
		{
			// A new path leaves frameIndex at the target, so the arrow turns there and first flies
			// out to the left edge, whichever way it was going.
			if (frameIndex == pathPoints.length - 1) {
				// Reached the final frame, reverse direction
				direction = 'L';
				// Reset the delay counter:
				delayCounter = 0;
				// Flip the arrow sprite:
				arrowImage.setFlipped(false);
			}
			else {
				// Wait the pause of the current point before moving on:
				if (frameTick == pathPauses[frameIndex]) {
					frameTick = 0;
					frameIndex++;
				} 
				else {
					frameTick++;
				}
			}
		}
		else //Moving away from the target
		{
			if (frameIndex == 0) {
				// Reached the final frame, reverse direction
				direction = 'R';
				// Reset the delay counter:
				delayCounter = 0;
				// Flip the arrow sprite:
				arrowImage.setFlipped(true);
			}
			else {
				// Wait the pause of the current point before moving on:
				if (frameTick == pathPauses[frameIndex]) {
					frameTick = 0;
					frameIndex--;
				} 
				else {
					frameTick++;
				}
			}
		}
		
		//Position the arrow:
		arrowImage.setPosition(pathPoints[frameIndex][0], pathPoints[frameIndex][1]);
		
		arrowImage.paint(g);
	}
}
