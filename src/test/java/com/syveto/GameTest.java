package com.syveto;

import org.junit.After;
import org.junit.Before;

/** A test that plays the game: a first start on a fresh phone, and no exception thrown. */
public abstract class GameTest {
	protected Phone phone;

	@Before
	public void freshPhone() {
		// Every test starts from a first start, and errors logged by an earlier test cannot fail
		// this one.
		Phone.wipe();
		Phone.errors.clear();
	}

	@After
	public void stop() throws Exception {
		// Stopping first means that errors logged while destroying the MIDlet are checked too.
		if (phone != null) phone.stop();
		Phone.assertNoErrors();
	}
}
