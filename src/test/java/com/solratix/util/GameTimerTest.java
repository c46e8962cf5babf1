/*
 * Checks GameTimer against the wall clock: it holds its full duration until started, counts down
 * only while running, stands while paused, and never reports below zero. Sleeps leave margins
 * because readings depend on System.currentTimeMillis.
 */
package com.solratix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class GameTimerTest {
	@Test
	public void itIsCreatedStoppedAndRunsOnlyWhileStarted() throws Exception {
		GameTimer timer = GameTimer.create(10000);
		Thread.sleep(50);
		assertEquals(10000, timer.getRemaining());
		timer.start();
		Thread.sleep(100);
		long running = timer.getRemaining();
		assertTrue("" + running, running <= 9900 && running > 9000);
		timer.pause();
		long paused = timer.getRemaining();
		Thread.sleep(100);
		assertEquals(paused, timer.getRemaining());
		timer.start();
		assertTrue("start goes on from where it was", timer.getRemaining() <= paused);
		// A second start and a resume while running keep the first startTime, so the countdown
		// goes on rather than restarting.
		timer.start();
		timer.resume();
		Thread.sleep(100);
		assertTrue(timer.getRemaining() <= paused - 100 && timer.getRemaining() > paused - 1000);
	}

	@Test
	public void theRemainingTimeNeverFallsBelowZero() throws Exception {
		GameTimer timer = GameTimer.create(20);
		timer.resume();
		Thread.sleep(60);
		assertEquals(0, timer.getRemaining());
		timer.pause();
		assertEquals(0, timer.getRemaining());
	}
}
