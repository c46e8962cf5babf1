/*
 * Checks two rules of the scene canvas on a game started at the splash: it holds at most eight
 * actors, and after more than 75 idle seconds it stops relighting the backlight until a key is
 * pressed.
 */
package com.syveto;

import static org.junit.Assert.*;

import org.junit.Test;

/** The rules of the scene the game runs in: its actor slots and the backlight. */
public class SceneCanvasTest extends GameTest {
	@Test
	public void anActorPastTheLastSlotIsRefusedAndTheSceneRunsOn() throws Exception {
		phone = Phone.startAtSplash();
		Object canvas = phone.canvas();
		Object intro = phone.actor("Introduction");
		while (Phone.getInt(canvas, "actorCount") < 8) assertEquals(Boolean.TRUE, Phone.call(canvas, "addActor", intro));
		// The ninth add is refused with false and the count stays at 8.
		assertEquals(Boolean.FALSE, Phone.call(canvas, "addActor", intro));
		assertEquals(8, Phone.getInt(canvas, "actorCount"));
	}

	@Test
	public void theLightsGoOffAfter75IdleSecondsAndStayOffUntilAKey() throws Exception {
		phone = Phone.startAtSplash();
		Object canvas = phone.canvas();
		// Moves the last activity 76 s back, past the 75 s idle limit.
		Phone.set(canvas, "lastActivityTime", Long.valueOf(System.currentTimeMillis() - 76000));
		Thread.sleep(500);
		long lit = ((Long) Phone.get(canvas, "lastLightTime")).longValue();
		// lastLightTime is not refreshed while idle.
		assertTrue("no light since", System.currentTimeMillis() - lit >= 15000);
		// A key counts as activity and refreshes lastLightTime within a second.
		phone.display().keyPressed(Phone.UP);
		Thread.sleep(300);
		lit = ((Long) Phone.get(canvas, "lastLightTime")).longValue();
		assertTrue("a key switches the lights on", System.currentTimeMillis() - lit < 1000);
	}
}
