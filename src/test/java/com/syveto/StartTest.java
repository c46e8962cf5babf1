package com.syveto;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 1: the host starts the MIDlet; loading screen, then the splash. */
public class StartTest {
	private Phone phone;

	@After
	public void stop() throws Exception {
		if (phone != null) phone.stop();
	}

	@Test
	public void theGameStartsAtTheSplashScreen() throws Exception {
		Phone.wipe();
		Phone.errors.clear();
		phone = Phone.start();
		assertEquals("com.syveto.GameFlowScreen", phone.current().getClass().getName());
		phone.waitFor("Introduction");
		assertEquals(0, Phone.getInt(phone.actor("Introduction"), "kind"));
		Phone.assertNoErrors();
	}
}
