/*
 * Drives the billing screen and main menu in the emulated phone: scrolling, staying unpaid on buy,
 * leaving once purchased, the menu cursor and its three-row window, new game with its difficulty
 * choice and confirm dialog over a saved game, options kept across restarts, high scores, help,
 * about and exit. Item actions are looked up through itemActions[menuIndex], and menuState values
 * 8, 9 and 10 are read after New game is chosen.
 */
package com.syveto;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Jobs 2 to 9: billing screen, main menu, new game, options, high scores, help, about, exit. */
public class MenuTest extends GameTest {
	// main menu item actions
	static final int NEW_GAME = 0, OPTIONS = 2, HIGH_SCORES = 3, HELP = 4, ABOUT = 5, EXIT = 6, BUY = 11;

	@Test
	public void billingScreenScrollsStaysUnpaidOnBuyAndTryOpensTheMenu() throws Exception {
		phone = Phone.startAtSplash();
		Object billing = phone.key(Phone.FIRE).waitFor("Billing");
		assertTrue(phone.text(), phone.text().startsWith("You are playing the trial: only stage 1 is open."));
		phone.key(Phone.DOWN).key(Phone.DOWN);
		assertEquals(2, Phone.getInt(phone.textPanel(), "scrollIndex"));
		phone.key(Phone.UP);
		assertEquals(1, Phone.getInt(phone.textPanel(), "scrollIndex"));
		// Unpaid, the left soft key does not leave: the same billing actor still runs half a
		// second later.
		phone.key(Phone.SOFT_LEFT);
		Thread.sleep(500);
		assertSame(billing, phone.actor("Billing"));
		// The right soft key goes on to the main menu and ends the billing actor.
		phone.key(Phone.SOFT_RIGHT).waitFor("Main Menu");
		assertNull(phone.actor("Billing"));
	}

	@Test
	public void billingScreenLeavesForTheMenuOncePurchased() throws Exception {
		phone = Phone.startAtSplash();
		phone.key(Phone.FIRE).waitFor("Billing");
		phone.purchase();
		phone.waitFor("Main Menu");
		assertNull(phone.actor("Billing"));
	}

	@Test
	public void mainMenuCursorStaysOnTheUnpaidItemsAndScrollsThree() throws Exception {
		phone = Phone.startAtMenu();
		Object menu = phone.actor("Main Menu");
		int[] items = ((int[][]) Phone.get(menu, "itemActions"))[Phone.getInt(menu, "menuIndex")];
		assertArrayEquals(new int[] { NEW_GAME, HIGH_SCORES, OPTIONS, HELP, ABOUT, BUY, EXIT }, items);
		// visibleRange is read once and checked again after the key presses, so the menu updates
		// this same array.
		int[] visible = (int[]) Phone.get(menu, "visibleRange");
		assertArrayEquals(new int[] { 0, 2 }, visible);
		// Nine DOWNs stop on 6, the last of seven items, and the window {4, 6} ends on the cursor;
		// three UPs move the cursor to 3, and the window follows to {3, 5}.
		phone.keys(Phone.DOWN, 9);
		assertEquals(6, Phone.getInt(menu, "cursorIndex"));
		assertArrayEquals(new int[] { 4, 6 }, visible);
		phone.keys(Phone.UP, 3);
		assertEquals(3, Phone.getInt(menu, "cursorIndex"));
		assertArrayEquals(new int[] { 3, 5 }, visible);
		phone.keys(Phone.UP, 9);
		assertEquals(0, Phone.getInt(menu, "cursorIndex"));
		assertArrayEquals(new int[] { 0, 2 }, visible);
	}

	@Test
	public void newGameSavesTheDifficultyAndStartsAtTheStageMapOfStage1() throws Exception {
		phone = Phone.startAtMenu();
		Object menu = phone.actor("Main Menu");
		phone.choose(NEW_GAME);
		// State 8 is the difficulty choice that New game opens when no game is in progress.
		assertEquals(8, ((Number) Phone.get(menu, "menuState")).intValue());
		// Three DOWNs from the first difficulty stop at 2, the last, so "2" is saved.
		phone.keys(Phone.DOWN, 3);
		phone.key(Phone.FIRE);
		Object map = phone.waitFor("Stage Map");
		assertEquals("2", phone.stored("difficulty"));
		assertEquals(1, Phone.getInt(map, "reachedStage"));
	}

	@Test
	public void newGameOverAGameInProgressAsksFirst() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(NEW_GAME).key(Phone.FIRE).waitFor("Stage Map");
		// The stop and restart keep the game in progress in the store, so the menu now offers
		// Continue.
		phone.stop();
		phone = Phone.startAtMenu();
		Object menu = phone.actor("Main Menu");
		assertEquals("Continue comes first", 1, ((int[][]) Phone.get(menu, "itemActions"))[Phone.getInt(menu, "menuIndex")][0]);
		phone.choose(NEW_GAME);
		// Over a saved game, New game first asks in state 9; the right soft key gives state 10,
		// and the left soft key goes on to the difficulty choice, state 8.
		assertEquals(9, ((Number) Phone.get(menu, "menuState")).intValue());
		assertEquals("Start a new game? The game in progress will be lost.", phone.text());
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(10, ((Number) Phone.get(menu, "menuState")).intValue());
		phone.choose(NEW_GAME).key(Phone.SOFT_LEFT);
		assertEquals(8, ((Number) Phone.get(menu, "menuState")).intValue());
	}

	@Test
	public void optionsToggleSoundAndVibrationAndKeepThemAfterARestart() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(OPTIONS);
		// FIRE toggles sound, DOWN moves to vibration, FIRE toggles it, and the right soft key
		// leaves; both are stored as "0".
		phone.key(Phone.FIRE).key(Phone.DOWN).key(Phone.FIRE).key(Phone.SOFT_RIGHT);
		assertEquals("0", phone.stored("sound"));
		assertEquals("0", phone.stored("vibration"));
		phone.stop();
		phone = Phone.startAtSplash();
		// After a restart the static flags are read back from the store as false.
		assertEquals(Boolean.FALSE, phone.getStatic("com.syveto.GameFlowScreen", "soundOn"));
		assertEquals(Boolean.FALSE, phone.getStatic("com.syveto.GameFlowScreen", "vibrationOn"));
	}

	@Test
	public void highScoresListTheFiveDefaults() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(HIGH_SCORES).waitFor("ScoreAbout");
		assertEquals("James May John K.K Yoyo", phone.text());
		// The fifth name is stored under "user 4", so the keys count from 0.
		assertEquals("Yoyo", phone.stored("user 4"));
		phone.key(Phone.SOFT_LEFT).waitFor("Main Menu");
	}

	@Test
	public void helpLeadsFromTheTopicsToTheirTextsAndToEachGamesDifficulties() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(HELP).waitFor("ScoreAbout");
		assertEquals("How to play Controls Minigames Scores Options", phone.text());
		// DOWN and FIRE open the second topic, Controls.
		phone.key(Phone.DOWN).key(Phone.FIRE);
		assertTrue(phone.text(), phone.text().startsWith("Up and down move and scroll"));
		// Back with the right soft key, DOWN to Minigames and FIRE list the four games.
		phone.key(Phone.SOFT_RIGHT).key(Phone.DOWN).key(Phone.FIRE);
		assertEquals("Rope game Run game Forest run Banana game", phone.text());
		for (int game = 1; game <= 4; game++) {
			// FIRE opens each game's difficulty text; the right soft key returns to the list and
			// DOWN moves to the next game.
			phone.key(Phone.FIRE);
			String text = phone.text();
			assertTrue(text, text.startsWith("Easy:"));
			assertTrue(text, text.indexOf("Normal:") > 0 && text.indexOf("Hard:") > 0);
			phone.key(Phone.SOFT_RIGHT).key(Phone.DOWN);
		}
		phone.key(Phone.SOFT_LEFT).waitFor("Main Menu");
	}

	@Test
	public void aboutShowsAndScrollsItsText() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(ABOUT).waitFor("ScoreAbout");
		assertTrue(phone.text(), phone.text().startsWith("SyveTo A monkey's journey in four minigames."));
		phone.key(Phone.DOWN);
		assertEquals(1, Phone.getInt(phone.textPanel(), "scrollIndex"));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		phone = Phone.startAtMenu();
		// Only a press is sent, because the destroyed MIDlet would take no release.
		phone.select(EXIT);
		phone.display().keyPressed(Phone.FIRE);
		Phone.waitUntil("the host is told that the MIDlet is destroyed", new Phone.Check() {
			public boolean ok() {
				return MIDletBridge.getCurrentMIDlet() != phone.midlet;
			}
		});
		// 3 is what the MIDlet superclass's getState reports after the destroy.
		assertEquals(3, phone.midlet.getClass().getSuperclass().getMethod("getState").invoke(phone.midlet));
	}
}
