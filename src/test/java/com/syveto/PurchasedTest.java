/*
 * Drives the purchased stages, the end of the game and pauses by the phone through the Phone
 * harness, which starts the game at a chosen stage, presses keys on the display and reads, sets or
 * calls the game's private members by name. Each test starts its own phone in the inherited field,
 * and a test that needs a second start calls stop first. The game takes up keys over time, so
 * tests sleep or poll with waitUntil before reading fields. Stage results come from getResult: 0
 * undecided, 1 won, -1 lost, and -2 in the monkey run for a life lost off the ground.
 */
package com.syveto;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/** Jobs 13, 14, 15, 18 and 20: the purchased stages, the end of the game and the pause by the phone. */
public class PurchasedTest extends GameTest {
	/**
	 * Reads the life count through the game's getLives method; both the monkey run and the forest
	 * run answer it.
	 */
	private static int lives(Object game) throws Exception {
		return ((Integer) Phone.call(game, "getLives")).intValue();
	}

	/** Holds a key down for a while, then lets it go. */
	private void hold(int key, long ms) throws Exception {
		phone.display().keyPressed(key);
		Thread.sleep(ms);
		phone.display().keyReleased(key);
		// The pause after release lets the game see the key go up before the caller reads fields
		// or presses the next key.
		Thread.sleep(100);
	}

	@Test
	public void monkeyRunScrollsRunsJumpsLosesALifeOnAFallAndTheLastLifeLoses() throws Exception {
		// The arguments are the stage, a difficulty that later tests label easy (0) or hard (2),
		// and the starting score.
		phone = Phone.startPurchasedAtStage(2, 0, 0);
		final Object game = phone.playStage(2);
		assertEquals("MonkeyRunGame", game.getClass().getSimpleName());
		assertEquals(4, lives(game));
		// The second ground piece's x is read twice, 300 ms apart, with no key down, so a change
		// shows the ground scrolls by itself.
		Object ground = ((Object[]) Phone.get(game, "groundActors"))[1];
		int x = ((Integer) Phone.call(ground, "getX")).intValue();
		Thread.sleep(300);
		assertTrue("the ground scrolls", x != ((Integer) Phone.call(ground, "getX")).intValue());
		phone.display().keyPressed(Phone.LEFT);
		Thread.sleep(150);
		// playerState as this test reads it: 0 standing, 1 running, 2 jumping.
		assertEquals("running", 1, ((Number) Phone.get(game, "playerState")).intValue());
		phone.display().keyReleased(Phone.LEFT);
		phone.key(Phone.UP);
		assertEquals("jumping", 2, ((Number) Phone.get(game, "playerState")).intValue());
		phone.display().keyPressed(Phone.LEFT); // runs off its obstacle and falls
		// Polls until the lives drop from 4 to 3.
		Phone.waitUntil("a life is lost", new Phone.Check() {
			public boolean ok() throws Exception {
				return lives(game) == 3;
			}
		});
		phone.display().keyReleased(Phone.LEFT);
		// Play state 2 is normal play; after the lost life the runner stands again (playerState
		// 0).
		Phone.waitForPlayState(game, 2);
		assertEquals("play goes on from an obstacle", 0, ((Number) Phone.get(game, "playerState")).intValue());
		// With one life left the next fall ends the run: play state 8 is the end of the stage and
		// shows the loss text.
		Phone.call(game, "setLives", 1);
		phone.display().keyPressed(Phone.LEFT);
		Phone.waitForPlayState(game, 8);
		phone.display().keyReleased(Phone.LEFT);
		assertEquals("No lives left. The run is over.", phone.text());
	}

	@Test
	public void monkeyRunResultIsAWinAtTheFinishALossWithNoLifeOrALostLifeOffTheGround() throws Exception {
		phone = Phone.startPurchasedAtStage(2, 1, 0);
		Object game = phone.playStage(2);
		// From here getResult is called directly on fields set by hand.
		phone.key(Phone.SOFT_LEFT);
		assertEquals(0, Phone.call(game, "getResult"));
		Phone.set(game, "playerReachedFinish", true);
		assertEquals(1, Phone.call(game, "getResult"));
		Phone.set(game, "playerReachedFinish", false);
		Phone.set(game, "playerStuck", true);
		assertEquals(-2, Phone.call(game, "getResult"));
		// playerStuck is still true, so no lives left outranks the lost-life result of -2 and
		// gives -1.
		Phone.call(game, "setLives", 0);
		assertEquals(-1, Phone.call(game, "getResult"));
		Object[] obstacles = (Object[]) Phone.get(game, "obstacles");
		java.util.Arrays.fill(obstacles, null); // all have scrolled off the screen
		// onReset must refill a slot to restart on even when every obstacle slot is empty, and
		// targetObstacle must point at that slot.
		Phone.call(game, "onReset");
		assertNotNull("a lost life goes on from a new obstacle", obstacles[Phone.getInt(game, "targetObstacle")]);
	}

	@Test
	public void forestRunMovesTheRunnerWithTheKeysCountsTheMetresAndItsTimeLimitLoses() throws Exception {
		phone = Phone.startPurchasedAtStage(3, 2, 0);
		Object game = phone.playStage(3);
		assertEquals("ForestRunMinigame", game.getClass().getSimpleName());
		assertEquals("the hard limit", 150000L, ((Number) Phone.get(game, "duration")).longValue());
		int metres = Phone.getInt(game, "distanceLeft");
		int[] keys = { Phone.UP, Phone.DOWN, Phone.LEFT, Phone.RIGHT };
		boolean forward = false, lane = false;
		// Each direction is held in turn; which key does what is not fixed, so only one key needs
		// to change the lane (playerY) and one to scroll the layer (layerOffsetD).
		for (int i = 0; i < keys.length; i++) {
			int y = Phone.getInt(game, "playerY"), offset = Phone.getInt(game, "layerOffsetD");
			hold(keys[i], 400);
			lane |= y != Phone.getInt(game, "playerY");
			forward |= offset != Phone.getInt(game, "layerOffsetD");
		}
		assertTrue("a key moves the runner up or down", lane);
		assertTrue("a key runs", forward);
		// Up to ten tries: the key whose action is 3, the one whose holding lowers distanceLeft,
		// is looked up afresh on each try because the mapping can change between reading and
		// holding.
		for (int tries = 0; tries < 10 && Phone.getInt(game, "distanceLeft") >= metres; tries++) {
			int[] actions = (int[]) Phone.get(game, "keySequence"); // the keys' actions change now and then
			int run = 0;
			while (actions[run] != 3) run++;
			hold(keys[run], 300);
		}
		assertTrue("the metres count down", Phone.getInt(game, "distanceLeft") < metres);
		// A 1 ms limit started on the game's own timer runs out at once and ends the stage with
		// the too-slow text.
		Phone.call(game, "startTimer", 1L);
		Phone.call(Phone.call(game, "getTimer"), "start");
		Phone.waitForPlayState(game, 8);
		assertEquals("Too slow! The forest run is over.", phone.text());
	}

	@Test
	public void forestRunResultIsAWinAtTheEndAndALossWhenTheLastLifeIsKnockedOff() throws Exception {
		phone = Phone.startPurchasedAtStage(3, 0, 0);
		Object game = phone.playStage(3);
		assertEquals("the easy limit", 80000L, ((Number) Phone.get(game, "duration")).longValue());
		phone.key(Phone.SOFT_LEFT);
		assertEquals(0, Phone.call(game, "getResult"));
		// One hit takes one life, leaving 3, while the result stays 0; a second getResult with
		// hitting still set takes no further life.
		Phone.set(game, "hitting", true);
		assertEquals("a hit costs a life", 0, Phone.call(game, "getResult"));
		assertEquals(3, lives(game));
		assertEquals("once per hit", 0, Phone.call(game, "getResult"));
		assertEquals(3, lives(game));
		Phone.set(game, "completed", true);
		assertEquals(1, Phone.call(game, "getResult"));
		// completed is still true here, so no lives with gameOver set outranks the finish and
		// gives -1.
		Phone.call(game, "setLives", 0);
		Phone.set(game, "gameOver", true);
		assertEquals(-1, Phone.call(game, "getResult"));
	}

	@Test
	public void bananaGameMovesTheHookLaunchesOnFireAndDecidesByItsResult() throws Exception {
		phone = Phone.startPurchasedAtStage(4, 0, 0);
		final Object game = phone.playStage(4);
		assertEquals("BananaGame", game.getClass().getSimpleName());
		Phone.waitUntil("the hook can be moved", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.getInt(game, "state") == 0;
			}
		});
		int x = ((int[]) Phone.get(game, "hookPos"))[0];
		hold(Phone.LEFT, 300);
		assertTrue("the hook moves left", ((int[]) Phone.get(game, "hookPos"))[0] < x);
		// Holding fire puts the game in state 2, swinging; letting go launches it into state 3 or
		// above.
		phone.display().keyPressed(Phone.FIRE);
		Thread.sleep(300);
		assertEquals("swinging", 2, Phone.getInt(game, "state"));
		phone.display().keyReleased(Phone.FIRE);
		Thread.sleep(100);
		assertTrue("launched", Phone.getInt(game, "state") >= 3);
		phone.key(Phone.SOFT_LEFT);
		assertEquals(0, Phone.call(game, "getResult"));
		int[] player = (int[]) Phone.get(game, "playerPos"), monkey = (int[]) Phone.get(game, "monkeyPos");
		player[1] = monkey[1] = 0; // the monkey rises into the player's hands at the top of the screen
		// The monkey 20 px right of the player at the same height, with no fall speed and state 5,
		// is counted as a catch once soft right lets the game run on.
		monkey[0] = player[0] + 20;
		Phone.set(game, "fallSpeed", 0);
		Phone.set(game, "state", 5);
		phone.key(Phone.SOFT_RIGHT);
		assertEquals("a catch at the top counts", 1, Phone.getInt(game, "catchCount"));
		phone.key(Phone.SOFT_LEFT);
		Phone.set(game, "won", true);
		assertEquals("all catches done", 1, Phone.call(game, "getResult"));
		// won is still true, so lost outranks it.
		Phone.set(game, "lost", true);
		assertEquals("the game is over before", -1, Phone.call(game, "getResult"));
	}

	/** Stage 4 won with the last catch, on to the closing intro. */
	private void winTheLastStage(int score) throws Exception {
		// Starts stage 4 with the given score; the final win adds 50, which is how a start of 700
		// ends as the stored 750.
		phone = Phone.startPurchasedAtStage(4, 0, score);
		final Object game = phone.playStage(4);
		Phone.waitUntil("the hook can be moved", new Phone.Check() {
			public boolean ok() throws Exception {
				return Phone.getInt(game, "state") == 0;
			}
		});
		// Between soft left and soft right the catch count is set to 9 and the state to 8; once
		// soft right is pressed the game ends the stage as a win.
		phone.key(Phone.SOFT_LEFT);
		Phone.set(game, "catchCount", 9);
		Phone.set(game, "state", 8); // caught
		phone.key(Phone.SOFT_RIGHT);
		assertEquals("Well done! The monkey is full.", phone.result(game));
		Object intro = phone.waitFor("Introduction");
		// Level 5 is the closing intro, which fire dismisses.
		assertEquals(5, Phone.getInt(intro, "level"));
		assertEquals("The monkey is home again. Thank you for playing SyveTo!", phone.text());
		phone.key(Phone.FIRE);
	}

	private Form nickNameForm() throws Exception {
		// The nickname form only shows when the end score enters the top five.
		Phone.waitUntil("the nickname form shows", new Phone.Check() {
			public boolean ok() {
				return phone.current() instanceof Form;
			}
		});
		return (Form) phone.current();
	}

	private void ok(Form form) throws Exception {
		// The ok command is taken from the canvas's nickNameScreen and sent through the display,
		// the same path as the user choosing it.
		Command ok = (Command) Phone.get(Phone.get(phone.canvas(), "nickNameScreen"), "okCommand");
		phone.display().commandAction(ok, form);
	}

	@Test
	public void aTopFiveScoreAtTheEndIsNamedListedHighlightedAndKept() throws Exception {
		winTheLastStage(700);
		Form form = nickNameForm();
		assertEquals("New high score", form.getTitle());
		((TextField) form.get(0)).setString("Kiki");
		ok(form);
		// Waits for the canvas to replace the form before waiting for the score list.
		Phone.waitUntil("the canvas is back", new Phone.Check() {
			public boolean ok() {
				return !(phone.current() instanceof Form);
			}
		});
		phone.waitFor("ScoreAbout");
		// The entered name heads the list text, ahead of the four entries it pushed down.
		assertEquals("Kiki James May John K.K", phone.text());
		// selectedItem 0 highlights the new top entry.
		assertEquals("highlighted", 0, Phone.getInt(phone.textPanel(), "selectedItem"));
		assertEquals("750", phone.stored("score 0"));
		// The flow index is stored as 0, so the next game starts from the beginning.
		assertEquals("0", phone.stored("currentGameFlowIndex"));
		// A fresh start reads the list back from the store, showing the entry was kept.
		phone.stop();
		phone = Phone.startAtMenu();
		phone.choose(MenuTest.HIGH_SCORES).waitFor("ScoreAbout");
		assertEquals("Kiki James May John K.K", phone.text());
	}

	@Test
	public void anEmptyNameIsStoredAsEmptyAndTheFormOutlivesAPauseByThePhone() throws Exception {
		winTheLastStage(0);
		Form form = nickNameForm();
		Object canvas = phone.canvas();
		// hideNotify then showNotify act as a pause by the phone; the same form must still be
		// current afterwards.
		Phone.call(canvas, "hideNotify");
		Phone.call(canvas, "showNotify");
		Thread.sleep(200);
		assertSame(form, phone.current());
		((TextField) form.get(0)).setString(" ");
		ok(form);
		phone.waitFor("ScoreAbout");
		assertEquals("Empty", phone.stored("user 0"));
	}

	@Test
	public void aScoreBelowTheFiveGoesStraightToTheList() throws Exception {
		phone = Phone.startAtSplash();
		Object store = phone.callStatic("com.al.syveto.util.PersistentStore", "getInstance");
		// Five stored scores of 1000 fill the table, so the end score of 50 from a start of 0
		// cannot enter it and no form shows.
		for (int i = 0; i < 5; i++) Phone.call(store, "putString", "score " + i, "1000");
		Phone.call(store, "flush");
		phone.stop();
		winTheLastStage(0);
		phone.waitFor("ScoreAbout");
		assertFalse(phone.current() instanceof Form);
		// -1 means no entry is highlighted.
		assertEquals("no entry highlighted", -1, Phone.getInt(phone.textPanel(), "selectedItem"));
		assertEquals("the flow starts over", "0", phone.stored("currentGameFlowIndex"));
	}

	@Test
	public void aPauseByThePhoneFreezesTheActorsAndARunningMinigameComesBackInItsPauseDialog() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(0);
		Object canvas = phone.current();
		Object timer = Phone.call(game, "getTimer");
		// hideNotify freezes the mini game in state 7; the timer's remaining time is read while
		// frozen.
		Phone.call(canvas, "hideNotify");
		Thread.sleep(300);
		assertEquals("frozen", 7, Phone.call(game, "getState"));
		long left = ((Long) Phone.call(timer, "getRemaining")).longValue();
		// showNotify brings back the same MiniGame1 actor in play state 16, the pause dialog, with
		// the timer not counting down over the 500 ms wait.
		Phone.call(canvas, "showNotify");
		Thread.sleep(500);
		assertSame("restored", game, phone.actor("MiniGame1"));
		assertEquals(16, Phone.call(game, "getPlayState"));
		assertEquals("Game paused. Left: quit the stage. Right: go on playing.", phone.text());
		assertEquals("the timer stands", left, ((Long) Phone.call(timer, "getRemaining")).longValue());
		// Soft right leaves the dialog and returns to play state 2.
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.call(game, "getPlayState"));
	}

	@Test
	public void scoreSlotsAndInsertion() throws Exception {
		phone = Phone.startAtSplash();
		Object flow = phone.current();
		String[][] scores = (String[][]) phone.getStatic("com.syveto.GameFlowScreen", "highScores");
		String[] values = { "500", "400", "300", "200", "100" };
		for (int i = 0; i < 5; i++) scores[i][1] = values[i];
		// With scores 500 to 100: 501 goes to slot 0, 101 to slot 4, 400 to slot 2 below the equal
		// score, and 100 ties the last and gets -1.
		assertEquals("first place", 0, Phone.call(flow, "findScoreSlot", 501));
		assertEquals("last place", 4, Phone.call(flow, "findScoreSlot", 101));
		assertEquals("a tie goes below the equal score", 2, Phone.call(flow, "findScoreSlot", 400));
		assertEquals("not in the list", -1, Phone.call(flow, "findScoreSlot", 100));
		// 450 goes in at slot 1, pushing 400 to slot 2 and 200 to slot 4, while 100 falls off.
		Phone.call(flow, "insertScore", (Object) new String[] { "Kiki", "450" });
		assertEquals("Kiki", scores[1][0]);
		assertEquals("400", scores[2][1]);
		assertEquals("the last row falls off", "200", scores[4][1]);
		// 50 has no slot, so the table is left as it was.
		Phone.call(flow, "insertScore", (Object) new String[] { "Low", "50" });
		assertEquals("200", scores[4][1]);
	}
}
