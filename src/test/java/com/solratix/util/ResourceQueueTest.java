/*
 * A fresh ResourceQueue drains to an empty array, and finish() then returns normally.
 */
package com.solratix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResourceQueueTest {
	@Test
	public void anEmptyQueueDrainsToNothingAndFinishes() {
		ResourceQueue queue = new ResourceQueue();
		assertEquals(0, queue.drain().length);
		queue.finish();
	}
}
