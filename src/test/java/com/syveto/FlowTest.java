/*
 * Plays the trial flow in the emulated phone through Phone: the stage map and stage 1 intro,
 * RopeGame at each difficulty, its win, timeout and loss results, the in-game menu, the billing
 * screen and resuming a saved game. Each test starts from a wiped record store through GameTest
 * and reads or writes the game's private fields and methods by reflection, so field names such as
 * ropeCounts, aimIndex and pathIndex tie it to the game's code. The play states it waits for are 2
 * while playing, 8 while the result dialog shows, 9 once that dialog takes fire, and 16 paused.
 */
package com.syveto;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 10, 11, 12, 16, 17 and 19: the trial game flow with RopeGame. */
public class FlowTest extends GameTest {
	/**
	 * Returns the game's own counter array, not a copy, so a test that writes into it changes the
	 * game.
	 */
	private static int[] ropes(Object game) throws Exception {
		return (int[]) Phone.get(game, "ropeCounts");
	}

	/**
	 * The sum is the ropes left: the cut tests below expect 28 on easy, 12 on normal and 4 on hard
	 * before any cut.
	 */
	private static int ropesLeft(Object game) throws Exception {
		int[] r = ropes(game);
		return r[0] + r[1] + r[2] + r[3];
	}

	@Test
	public void stageMapWalksToStage1ShowsItsTextAndEntersTheIntro() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(MenuTest.NEW_GAME).key(Phone.FIRE);
		Object map = phone.mapReady();
		assertEquals("the cursor walked to stage 1", 1, Phone.getInt(map, "stageTarget"));
		assertEquals("Stage 1: The Cage. Cut the ropes that hold the monkey.", phone.text());
		// The right soft key leaves the map's stage text and opens the stage intro.
		phone.key(Phone.SOFT_RIGHT);
		Object intro = phone.waitFor("Introduction");
		assertEquals(1, Phone.getInt(intro, "kind"));
		assertEquals(1, Phone.getInt(intro, "level"));
	}

	@Test
	public void stageIntroShowsAndScrollsI1AndStartsRopeGame() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(MenuTest.NEW_GAME).key(Phone.FIRE);
		phone.enterStageFromMap();
		phone.waitFor("Introduction");
		assertEquals("The monkey is tied up in a cage. Cut the ropes to set it free!", phone.text());
		// One DOWN scrolls the intro text by one line.
		phone.key(Phone.DOWN);
		assertEquals(1, Phone.getInt(phone.textPanel(), "scrollIndex"));
		phone.key(Phone.SOFT_RIGHT);
		Object game = phone.waitFor("MiniGame1");
		assertEquals("RopeGame", game.getClass().getSimpleName());
	}

	@Test
	public void ropeGameEasyCutsTheAimedRopeWithItsDigit() throws Exception {
		phone = Phone.startAtMenu();
		final Object game = phone.playRopeGame(0);
		// Digits 1, 3, 7 and 9 cut ropes 0 to 3; digits[(aim + 1) % 4] is the digit of the next
		// rope, so with aim 3 the wrong key pressed is '1'.
		int[] digits = { '1', '3', '7', '9' };
		// The same 15 second limit as Phone.waitUntil.
		long end = System.currentTimeMillis() + 15000;
		for (int hits = 0; hits < 2;) {
			assertTrue("two aimed ropes cut in time", System.currentTimeMillis() < end);
			int aim = Phone.getInt(game, "aimIndex");
			if (aim == 4) { // no rope aimed at
				Thread.sleep(100);
				continue;
			}
			int before = ropes(game)[aim];
			phone.display().keyPressed(digits[(aim + 1) % 4]);
			Thread.sleep(150);
			// The aim can move during the sleep, so a check counts only if aimIndex still names
			// the same rope; otherwise the loop tries again.
			if (Phone.getInt(game, "aimIndex") == aim) assertEquals("a digit of another rope cuts nothing", before, ropes(game)[aim]);
			phone.display().keyPressed(digits[aim]);
			Thread.sleep(150);
			if (Phone.getInt(game, "aimIndex") == aim) {
				assertEquals(before - 1, ropes(game)[aim]);
				hits++;
			}
		}
		assertEquals(28 - 2, ropesLeft(game));
	}

	/** Waits until the energy is full and the banana on a rope that is left. */
	private static void waitForBananaOnRope(final Object game) throws Exception {
		Phone.waitUntil("the banana is on a rope with full energy", new Phone.Check() {
			public boolean ok() throws Exception {
				int path = Phone.getInt(game, "pathIndex");
				int[][] ranges = (int[][]) Phone.get(game, "ropeRanges");
				// Range i of ropeRanges belongs to rope rope[i]; pathIndex must lie strictly
				// inside it, so a range of 10 to 20 accepts 11 to 19 only, and that rope must
				// still have ropes left.
				int[] rope = { 2, 0, 1, 3 }; // the rope of each range
				for (int i = 0; i < 4; i++) {
					if (path >= ranges[i][0] + 1 && path <= ranges[i][1] - 1 && ropes(game)[rope[i]] > 0) {
						return Phone.getInt(game, "energy") == Phone.getInt(game, "energyMax");
					}
				}
				return false;
			}
		});
	}

	@Test
	public void ropeGameNormalCutsWithFireOnlyWhenTheEnergyIsFull() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(1);
		waitForBananaOnRope(game);
		// On normal, fire cuts one rope only at full energy; the second fire right after finds the
		// energy spent.
		phone.key(Phone.FIRE);
		assertEquals(12 - 1, ropesLeft(game));
		phone.key(Phone.FIRE);
		assertEquals("the energy was spent", 12 - 1, ropesLeft(game));
	}

	@Test
	public void ropeGameHardCutsWhenFireIsHeldThroughTheCountdown() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(2);
		waitForBananaOnRope(game);
		// On hard the press alone sets pendingHit and records holdStart; the cut happens on
		// release once countdownTime has passed, so the sleep ends 50 ms after holdStart +
		// countdownTime, or at once if that is already past.
		phone.display().keyPressed(Phone.FIRE);
		Thread.sleep(150);
		assertEquals(1, Phone.getInt(game, "pendingHit"));
		long countdown = Phone.getInt(game, "countdownTime");
		long held = ((Long) Phone.get(game, "holdStart")).longValue();
		Thread.sleep(Math.max(0, held + countdown + 50 - System.currentTimeMillis()));
		phone.display().keyReleased(Phone.FIRE);
		Thread.sleep(150);
		assertEquals(4 - 1, ropesLeft(game));
	}

	@Test
	public void ropeGameWonUnpaidLeadsToTheBillingScreen() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(1);
		int[] r = ropes(game);
		// Leaves one rope, so the single cut wins the stage.
		r[0] = r[1] = r[2] = 0;
		r[3] = 1;
		waitForBananaOnRope(game);
		phone.key(Phone.FIRE);
		assertEquals("Well done! All ropes are cut.", phone.result(game));
		phone.waitFor("Billing");
		// An unpaid win sends the player to billing and resets the saved flow index to 0.
		assertEquals("the trial starts over", "0", phone.stored("currentGameFlowIndex"));
	}

	@Test
	public void ropeGameWonPurchasedAddsTheScoreAndContinueResumesAtStage2AfterARestart() throws Exception {
		phone = Phone.startAtMenu();
		phone.purchase();
		Object game = phone.playRopeGame(2);
		int[] r = ropes(game);
		// Leaves only rope 3, so one held fire on hard wins; the score still counts all four ropes
		// as gone, 4 × 250 = 1000.
		r[0] = r[1] = r[2] = 0;
		waitForBananaOnRope(game);
		phone.display().keyPressed(Phone.FIRE);
		Thread.sleep(150);
		Thread.sleep(Phone.getInt(game, "countdownTime") + ((Long) Phone.get(game, "holdStart")).longValue() + 50 - System.currentTimeMillis());
		phone.display().keyReleased(Phone.FIRE);
		// State 9 means the result dialog takes fire, which then leads on to the stage map.
		Phone.waitForPlayState(game, 9);
		phone.key(Phone.FIRE);
		Object map = phone.waitFor("Stage Map");
		assertEquals(2, Phone.getInt(map, "reachedStage"));
		assertEquals("250 a rope", "1000", phone.stored("gameScore"));
		// 3 is the flow index saved at the stage map of stage 2, the same as 3 * (stage - 1) in
		// Phone.startPurchasedAtStage.
		assertEquals("3", phone.stored("currentGameFlowIndex"));
		phone.stop();

		// A new start reads everything from the record store; Continue (action 1) must restore
		// stage 2, the score and difficulty 2.
		phone = Phone.startAtSplash();
		phone.purchase();
		phone.key(Phone.FIRE).waitFor("Main Menu");
		phone.choose(1); // Continue
		map = phone.waitFor("Stage Map");
		assertEquals(2, Phone.getInt(map, "reachedStage"));
		assertEquals(1000, Phone.call(phone.current(), "getGameScore"));
		assertEquals(2, phone.callStatic("com.syveto.GameFlowScreen", "getDifficulty"));
	}

	@Test
	public void ropeGameTimedOutWithNoLifeLeftIsLostAndTheStageStartsOver() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(0);
		// A fresh timer of 1 ms is created stopped, so it must be started; it then runs out at
		// once, and with no life left on easy the result is a loss.
		Phone.call(game, "startTimer", 1L);
		Phone.call(Phone.call(game, "getTimer"), "start");
		assertEquals("Time is up. The monkey is still tied.", phone.result(game));
		Object map = phone.waitFor("Stage Map");
		// After the loss the reached stage stays 1, so the stage starts over.
		assertEquals(1, Phone.getInt(map, "reachedStage"));
	}

	@Test
	public void inGameMenuPausesTheTimerResumesItAndQuitsToTheStageMap() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(0);
		// The left soft key opens the in-game menu (state 16) and pauses the timer; the right soft
		// key returns to play (state 2) and resumes from the time that was left.
		phone.key(Phone.SOFT_LEFT);
		assertEquals(16, Phone.call(game, "getPlayState"));
		assertEquals("Game paused. Left: quit the stage. Right: go on playing.", phone.text());
		Object timer = Phone.call(game, "getTimer");
		long left = ((Long) Phone.call(timer, "getRemaining")).longValue();
		Thread.sleep(600);
		assertEquals("the timer stands", left, ((Long) Phone.call(timer, "getRemaining")).longValue());
		phone.key(Phone.SOFT_RIGHT);
		assertEquals(2, Phone.call(game, "getPlayState"));
		long after = ((Long) Phone.call(timer, "getRemaining")).longValue();
		assertTrue(left + " then " + after, after < left && after > left - 500);
		// The first left soft key opens the menu again, the second quits the stage.
		phone.key(Phone.SOFT_LEFT).key(Phone.SOFT_LEFT);
		assertEquals(1, Phone.getInt(phone.waitFor("Stage Map"), "reachedStage"));
	}

	@Test
	public void leftSoftKeyOpensTheMenuOverTheStageMapAndTheIntroAndContinueReturns() throws Exception {
		phone = Phone.startAtMenu();
		phone.choose(MenuTest.NEW_GAME).key(Phone.FIRE);
		Object map = phone.mapReady();
		phone.key(Phone.SOFT_LEFT).waitFor("Main Menu");
		phone.choose(1);
		assertSame(map, phone.waitFor("Stage Map"));
		phone.key(Phone.FIRE);
		Object intro = phone.waitFor("Introduction");
		phone.key(Phone.SOFT_LEFT);
		Object menu = phone.waitFor("Main Menu");
		// itemActions[menuIndex] is the item list of the menu now shown; with a game running its
		// first action is 1, Continue.
		assertEquals("Continue comes first", 1, ((int[][]) Phone.get(menu, "itemActions"))[Phone.getInt(menu, "menuIndex")][0]);
		phone.choose(1);
		assertSame(intro, phone.waitFor("Introduction"));
		assertNull(phone.actor("Main Menu"));
	}

	@Test
	public void anEarlierStageIsReplayedFromTheStageMapAndTheFlowComesBack() throws Exception {
		phone = Phone.startAtSplash();
		// Writes a saved game straight into the store and flushes it; the restart below then loads
		// it as a game in progress.
		Object store = phone.callStatic("com.al.syveto.util.PersistentStore", "getInstance");
		Phone.call(store, "putInt", "currentGameFlowIndex", 3); // saved at the stage map of stage 2
		Phone.call(store, "putInt", "isNewGameFlow", 0);
		Phone.call(store, "putInt", "difficulty", 0);
		Phone.call(store, "flush");
		phone.stop();
		phone = Phone.startAtSplash();
		phone.purchase();
		phone.key(Phone.FIRE).waitFor("Main Menu");
		phone.choose(1);
		Object flow = phone.current();
		Object map = phone.mapReady();
		assertEquals(2, Phone.getInt(map, "reachedStage"));
		// LEFT moves the chosen stage back to 1 while the reached stage stays 2.
		phone.key(Phone.LEFT);
		assertEquals(1, Phone.getInt(map, "chosenStage"));
		phone.enterStageFromMap();
		Object intro = phone.waitFor("Introduction");
		assertEquals(1, Phone.getInt(intro, "level"));
		assertEquals(Boolean.TRUE, phone.getStatic("com.syveto.GameFlowScreen", "replayingStage"));
		// While stage 1 is replayed, stageBase keeps the flow position 3 of the saved stage map.
		assertEquals(3, Phone.getInt(flow, "stageBase"));
		phone.key(Phone.FIRE);
		Object game = phone.waitFor("MiniGame1");
		// Two fires go through the minigame's opening into play, state 2.
		phone.key(Phone.FIRE).key(Phone.FIRE);
		Phone.waitForPlayState(game, 2);
		// Quitting the replayed stage clears replayingStage and moves on to flow index 4 with the
		// map at stage 1.
		phone.key(Phone.SOFT_LEFT).key(Phone.SOFT_LEFT);
		map = phone.mapReady();
		assertEquals(Boolean.FALSE, phone.getStatic("com.syveto.GameFlowScreen", "replayingStage"));
		assertEquals(2, Phone.getInt(map, "reachedStage"));
		assertEquals("the map comes back at the replayed stage", 1, Phone.getInt(map, "chosenStage"));
		assertEquals(4, Phone.getInt(flow, "flowIndex"));
		phone.key(Phone.RIGHT);
		phone.enterStageFromMap();
		assertEquals(2, Phone.getInt(phone.waitFor("Introduction"), "level"));
	}

	@Test
	public void ropeGameResultIsAWinALostLifeALossOrPlayOn() throws Exception {
		phone = Phone.startAtMenu();
		Object game = phone.playRopeGame(0);
		phone.key(Phone.SOFT_LEFT); // paused, so that only this test asks for the result
		assertEquals(0, Phone.call(game, "getResult"));
		// A timer of 0 ms is already up; getResult gives -1 with no life left, -2 with a life
		// left, 0 to play on and 1 for a win.
		Phone.call(game, "startTimer", 0L);
		assertEquals("time is up, no life left", -1, Phone.call(game, "getResult"));
		Phone.call(game, "setLives", 1);
		assertEquals("time is up, a life left", -2, Phone.call(game, "getResult"));
		int[] r = ropes(game);
		r[0] = r[1] = r[2] = r[3] = 0;
		// With all ropes cut, getResult still returns 0 for 20 calls while the last rope falls,
		// and the 21st call returns the win.
		for (int tick = 0; tick < 20; tick++) assertEquals("the last rope falls first", 0, Phone.call(game, "getResult"));
		assertEquals(1, Phone.call(game, "getResult"));
		assertEquals("250 for each rope that is gone", 4 * 250, Phone.getInt(game, "displayScore"));
	}

	@Test
	public void theMenusBuyItemOpensTheBillingScreen() throws Exception {
		phone = Phone.startAtMenu();
		// The Buy item of the main menu opens the billing screen.
		phone.choose(MenuTest.BUY).waitFor("Billing");
	}
}
