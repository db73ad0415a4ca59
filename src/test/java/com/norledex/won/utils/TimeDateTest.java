/*
 * Checks date parsing and formatting with PHP-style format letters, month and year lengths, and
 * splitting intervals into days, hours, minutes and seconds.
 */
package com.norledex.won.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;

public class TimeDateTest {
	@Test
	public void parsesAndFormatsWithThePhpForm() {
		int t = TimeDate.time("2024-02-29 13:45:10");
		assertEquals("2024-02-29 13:45:10", TimeDate.date(t, "Y-m-d H:i:s"));
		assertEquals("2024-02-29 00:00:00", TimeDate.date(TimeDate.longtime("2024-02-29")));
		// Text that cannot be parsed gives 0.
		assertEquals(0, TimeDate.time("yesterday"));
		// A format with an unclosed quote returns the exception's text instead of throwing.
		assertTrue(TimeDate.date(0L, "'open").startsWith("java.lang.IllegalArgumentException"));
		HashMap<String, Integer> info = TimeDate.dateinfo("2024-02-29 13:45:10");
		// 2024-02-29 is a Thursday, weekday 4.
		assertEquals(Integer.valueOf(4), info.get("w"));
		assertEquals(Integer.valueOf(2), info.get("m"));
	}

	@Test
	public void monthLengthsAndLeapYears() {
		int[] days = { 31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
		for (int m = 1; m <= 12; m++)
			assertEquals("month " + m, days[m - 1], TimeDate.monthdays(2023, m));
		assertEquals(29, TimeDate.monthdays(2024, 2));
		assertTrue(TimeDate.isleapyear(2000));
		assertFalse(TimeDate.isleapyear(1900));
		assertEquals(366, TimeDate.yeardays(2024));
	}

	@Test
	public void intervals() {
		// The sign is dropped: 129600 s is 129600 / 86400 = 1.5 days.
		assertEquals(1.5f, TimeDate.intervalDays(-129600), 0f);
		// The long form counts milliseconds: 28800000 / 86400000 is 0.333, kept to two places.
		assertEquals(0.33f, TimeDate.intervalDays(28800000L), 0f);
		HashMap<String, Integer> span = TimeDate.intervalDHMS(90061);
		// 90061 s is 86400 + 3600 + 60 + 1, one of each unit.
		assertEquals("[1, 1, 1, 1]", "[" + span.get("d") + ", " + span.get("h") + ", " + span.get("m") + ", " + span.get("s") + "]");
	}
}
