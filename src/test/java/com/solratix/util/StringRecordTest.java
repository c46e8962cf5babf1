/*
 * Checks StringRecord's sequential reads: values joined into one byte array come back in order as
 * int and booleans, a read past the end gives null, and rewind starts again at the first value. A
 * record made from a name alone holds one empty value and no data.
 */
package com.solratix.util;

import static org.junit.Assert.*;

import org.junit.Test;

public class StringRecordTest {
	@Test
	public void joinedValuesAreReadBackInOrderAndAgainAfterRewind() {
		StringRecord record = new StringRecord(2, "MiniGame",
				StringRecord.join(new byte[][] { "12".getBytes(), StringRecord.encodeBoolean(true), StringRecord.encodeBoolean(false) }), null);
		assertEquals("MiniGame", record.getName());
		assertEquals(12, record.readInt());
		assertTrue(record.readBoolean());
		assertFalse(record.readBoolean());
		assertNull("past the end", record.readBytes());
		record.rewind();
		assertEquals(12, record.readInt());
	}

	@Test
	public void aRecordOfANameAloneHasOneEmptyValueAndNoData() {
		StringRecord record = StringRecord.of("Billing");
		assertEquals(1, record.size());
		assertEquals("", record.getCurrentValue());
		assertNull(record.readBytes());
		// With a single value, join adds no separator, so its bytes are just that value.
		assertEquals("joined with one value, no separator", "7", new String(StringRecord.join(new byte[][] { "7".getBytes() })));
	}
}
