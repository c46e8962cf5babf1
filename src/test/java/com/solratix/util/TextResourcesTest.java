/*
 * Checks that TextResources loads key-value lines from a resource file chosen by the locale. A
 * value runs to the end of its line, the last line needs no break, a missing key returns the key
 * itself, and clear() drops every loaded text. A locale with no file makes load throw
 * NullPointerException.
 */
package com.solratix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class TextResourcesTest {
	@Test
	public void readsKeyValueLinesOfAUtf8FileWithBomAndCrLf() throws Exception {
		TextResources texts = new TextResources(3);
		texts.load("crlf"); // /zhhkcrlf.txt
		assertEquals("one", texts.lookup("FIRST"));
		assertEquals("the value runs to the line end", "two = 2", texts.lookup("SECOND"));
		assertEquals("the last line needs no line break", "three", texts.lookup("LAST"));
		assertEquals("a missing key gives the key back", "NONE", texts.lookup("NONE"));
		texts.clear();
		assertEquals("FIRST", texts.lookup("FIRST"));
	}

	@Test
	public void theLocaleNamesTheFile() throws Exception {
		TextResources texts = new TextResources(3);
		texts.load("");
		assertEquals("|", texts.lookup("LN"));
		try {
			new TextResources(1).load("");
			fail("there is no English file");
		} catch (NullPointerException e) {
			// no /en.txt
		}
	}
}
