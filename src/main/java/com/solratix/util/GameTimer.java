package com.solratix.util;

/**
 * Countdown timer of the minigames. It is created stopped; start() and
 * resume() let it run on from the time that is left, pause() holds it.
 */
public final class GameTimer {
	private final long duration;
	private long elapsed = 0;
	private long startTime = -1; // -1 while the timer is held

	private GameTimer(final long duration) {
		this.duration = duration;
	}

	public static final GameTimer create(final long ms) {
		return new GameTimer(ms);
	}

	public final synchronized void start() {
		if (startTime < 0) {
			startTime = System.currentTimeMillis();
		}
	}

	public final void resume() {
		start();
	}

	public final synchronized void pause() {
		if (startTime >= 0) {
			elapsed += System.currentTimeMillis() - startTime;
			startTime = -1;
		}
	}

	/**
	 * Returns the milliseconds left, never below 0.
	 */
	public final synchronized long getRemaining() {
		long run = elapsed;
		if (startTime >= 0) {
			run += System.currentTimeMillis() - startTime;
		}
		return Math.max(0, duration - run);
	}
}
