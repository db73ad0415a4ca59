/*
 * Checks base conversion, including the fallback to base 62 for a base outside the supported
 * range: 61 in base 62 is the single digit z, and 62 is written 10.
 */
package com.norledex.won.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ConversionUtilTest {
	@Test
	public void encodesAndDecodesInABase() {
		assertEquals("FF", ConversionUtil.encode(255, 16));
		assertEquals(255, ConversionUtil.decode("FF", 16));
		assertEquals("0", ConversionUtil.encode(0, 2));
	}

	@Test
	public void anOutOfRangeBaseFallsBackTo62() {
		assertEquals("z", ConversionUtil.encode(61, 99));
		assertEquals("10", ConversionUtil.encode(62L, 1));
		assertEquals(62, ConversionUtil.decode("10", 63));
	}
}
