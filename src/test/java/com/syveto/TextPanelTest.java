/*
 * Calls the running game's own text panel by name to check how wrapText splits text into lines and
 * how scroll and moveSelection stay within the shown lines or items.
 */
package com.syveto;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the text panel, on the running game's own panel. */
public class TextPanelTest extends GameTest {
	@Test
	public void wrapsWordsToTheWidthAndBreaksAtLineMarkers() throws Exception {
		phone = Phone.startAtSplash();
		Object panel = phone.textPanel();
		// At width 60 the text needs more than two lines; the newline marker forces a break before
		// "eight".
		String[] lines = (String[]) Phone.call(panel, "wrapText", "one two three four five six seven\neight", 60);
		StringBuffer joined = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			assertTrue(lines[i], lines[i].length() > 0 && lines[i].indexOf('\n') < 0);
			joined.append(lines[i]).append(' ');
		}
		assertTrue(lines.length > 2);
		assertEquals("eight", lines[lines.length - 1]);
		// Joined with spaces the lines give back the text with the marker read as a space, so no
		// word is lost or split.
		assertEquals("one two three four five six seven eight", joined.toString().trim());
		// "a\n\nb" wraps to three lines with an empty one in the middle.
		assertEquals("a line break alone gives an empty line", 3, ((String[]) Phone.call(panel, "wrapText", "a\n\nb", 100)).length);

		String word = "abcdefghijklmnopqrstuvwxyz";
		lines = (String[]) Phone.call(panel, "wrapText", word, 40); // 32 pixels: 40 less the 8 kept free
		Object renderer = phone.callStatic("com.syveto.GameFlowScreen", "getTextRenderer");
		joined.setLength(0);
		for (int i = 0; i < lines.length; i++) {
			// Every piece measures at most 32 pixels, and joined they give back the whole word
			// with nothing added or lost.
			assertTrue("a word wider than the line is broken to fit: " + lines[i], ((Integer) Phone.call(renderer, "stringWidth", lines[i])).intValue() <= 32);
			joined.append(lines[i]);
		}
		assertEquals(word, joined.toString());
	}

	@Test
	public void scrollingAndSelectionStayWithinTheLines() throws Exception {
		phone = Phone.startAtSplash();
		Object panel = phone.textPanel();
		// Eight one-line items go into a 100 by 40 area that shows fewer than eight.
		Phone.call(panel, "showText", new int[] { 0, 0, 100, 40 }, "1|2|3|4|5|6|7|8".replace('|', '\n'));
		int visible = Phone.getInt(panel, "visibleLines");
		assertTrue(visible > 0 && visible < 8);
		// Scrolling before the top stops at 0; scrolling far down stops at 8 less the visible
		// lines.
		Phone.call(panel, "scroll", -1);
		assertEquals(0, Phone.getInt(panel, "scrollIndex"));
		Phone.call(panel, "scroll", 100);
		assertEquals(8 - visible, Phone.getInt(panel, "scrollIndex"));

		Phone.call(panel, "showList", null, new String[] { "a", "b", "c" });
		// Moving above the first of three items stops at 0, and five steps down stop at 2.
		Phone.call(panel, "moveSelection", -1);
		assertEquals(0, Phone.call(panel, "getSelectedIndex"));
		for (int i = 0; i < 5; i++) Phone.call(panel, "moveSelection", 1);
		assertEquals(2, Phone.call(panel, "getSelectedIndex"));
		Phone.call(panel, "clearItems");
		// After clearItems a move leaves the selected index at 2.
		Phone.call(panel, "moveSelection", 1);
		assertEquals(2, Phone.call(panel, "getSelectedIndex"));
	}
}
