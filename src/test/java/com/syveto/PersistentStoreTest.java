/*
 * Checks the game's PersistentStore by reflection across a restart: a first start stores a default
 * difficulty, and missing keys read as null or Integer.MIN_VALUE. A put stays queued until flush,
 * a later put overwrites, and UTF-8 text survives a restart.
 */
package com.syveto;

import static org.junit.Assert.*;

import org.junit.Test;

/** The record store "RMS" as the running game keeps it. */
public class PersistentStoreTest extends GameTest {
	@Test
	public void valuesAreWrittenOnFlushOverwrittenAndReadBackAfterARestart() throws Exception {
		phone = Phone.startAtSplash();
		Object store = phone.callStatic("com.al.syveto.util.PersistentStore", "getInstance");
		assertEquals("a first start stores the default difficulty", "1", phone.stored("difficulty"));
		assertNull(Phone.call(store, "getString", "key"));
		assertEquals(Integer.MIN_VALUE, Phone.call(store, "getInt", "key"));
		Phone.call(store, "putInt", "key", 7);
		// getString sees only flushed values, so the queued putInt is not yet visible.
		assertNull("queued until flushed", Phone.call(store, "getString", "key"));
		Phone.call(store, "flush");
		assertEquals(7, Phone.call(store, "getInt", "key"));
		Phone.call(store, "putUtf8", "key", "b\u00e4r");
		Phone.call(store, "flush");
		assertEquals("b\u00e4r", Phone.call(store, "getString", "key"));
		phone.stop();
		phone = Phone.startAtSplash();
		assertEquals("b\u00e4r", phone.stored("key"));
	}
}
