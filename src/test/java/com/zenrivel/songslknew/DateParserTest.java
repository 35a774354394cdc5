/*
 * Checks that DateParser reads feed-style dates and ISO dates, with or without weekday, seconds,
 * fraction or offset and with surrounding spaces, to the same instant. It also checks that null,
 * empty text, words, an out-of-range month and trailing text all give null rather than an
 * exception.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DateParserTest {
	/**
	 * Epoch milliseconds every parse is compared with.
	 */
	private static final long JUN_10_2003_0400_UTC = 1055217600000L;

	@Test
	public void parsesRssDates() {
		assertEquals(JUN_10_2003_0400_UTC, DateParser.parse("Tue, 10 Jun 2003 04:00:00 GMT").getTime());
		// The +0200 offset moves 06:00 back to 04:00 UTC; surrounding spaces are trimmed and
		// seconds may be left out.
		assertEquals(JUN_10_2003_0400_UTC, DateParser.parse(" Tue, 10 Jun 2003 06:00 +0200 ").getTime());
		assertEquals(JUN_10_2003_0400_UTC, DateParser.parse("10 Jun 2003 04:00:00 +0000").getTime());
		// A weekday that differs from the first line's is still accepted.
		assertEquals(JUN_10_2003_0400_UTC, DateParser.parse("Mon, 10 Jun 2003 04:00:00 GMT").getTime());
	}

	@Test
	public void parsesIsoDates() {
		assertEquals(JUN_10_2003_0400_UTC, DateParser.parse("2003-06-10T04:00:00Z").getTime());
		assertEquals(JUN_10_2003_0400_UTC, DateParser.parse("2003-06-10T06:00:00.000+02:00").getTime());
		// A date alone gives midnight in the default time zone, which is how the GregorianCalendar
		// is built.
		assertEquals(new GregorianCalendar(2003, Calendar.JUNE, 10).getTime(), DateParser.parse("2003-06-10"));
	}

	@Test
	public void givesNullForTextThatIsNoDate() {
		assertNull(DateParser.parse(null));
		assertNull(DateParser.parse(""));
		assertNull(DateParser.parse("yesterday"));
		// Month 13 is rejected, not rolled into the next year.
		assertNull(DateParser.parse("2003-13-10"));
		assertNull(DateParser.parse("2003-06-10 and more"));
	}
}
