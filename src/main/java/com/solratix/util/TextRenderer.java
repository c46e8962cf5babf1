package com.solratix.util;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The text renderer shared by the components of the game: measures, wraps
 * and draws texts with the device font.
 */
public final class TextRenderer {
	private Font font = Font.getDefaultFont();
	private int color = 0;

	/**
	 * Creates the renderer for the texts of the given resources.
	 */
	public TextRenderer(final TextResources resources) {
	}

	/**
	 * Returns the font mode: 1 for the device font, 2 for bitmap metrics.
	 */
	public static final int getFontMode() {
		return 1;
	}

	/**
	 * Returns the bitmap font metrics, read in font mode 2 only: none, as
	 * the device font is used.
	 */
	public static final int[][] getCharMetrics() {
		return null;
	}

	public final void setFont(final Font font) {
		this.font = font;
	}

	public final int getHeight() {
		return font.getHeight();
	}

	public final int stringWidth(final String text) {
		return font.stringWidth(text);
	}

	/**
	 * Word-wraps the text to the given width; line breaks in the text
	 * start new lines.
	 */
	public final String[] wrap(final String text, final int width) {
		final LineWrapper wrapper = LineWrapper.getInstance();
		LineWrapper.setMode(wrapper, 1);
		final Vector wrapped = LineWrapper.wrapFor(wrapper, font, text, width);
		final String[] lines = new String[wrapped.size()];
		for (int i = 0; i < lines.length; i++) {
			// drop the space or line break that ends the line
			lines[i] = ((String) wrapped.elementAt(i)).trim();
		}
		return lines;
	}

	public final void setColor(final int color) {
		this.color = color;
	}

	public final void drawString(final Graphics g, final String text,
			final int x, final int y, final int anchor) {
		g.setColor(color);
		g.setFont(font);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Returns the number in the text, or 0 if it holds none.
	 */
	public final int parseInt(final String text) {
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
