package com.syveto;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 1: the host starts the MIDlet; loading screen, then the splash. */
public class StartTest extends GameTest {
	@Test
	public void theGameStartsAtTheSplashScreen() throws Exception {
		phone = Phone.start();
		assertEquals("com.syveto.GameFlowScreen", phone.current().getClass().getName());
		phone.waitFor("Introduction");
		// Kind 0 marks the splash.
		assertEquals(0, Phone.getInt(phone.actor("Introduction"), "kind"));
		Phone.assertNoErrors();
	}
}
