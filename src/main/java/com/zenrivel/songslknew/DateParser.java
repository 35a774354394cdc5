/*
 * Turns feed date text into a Date by rewriting it to fit SimpleDateFormat patterns and trying
 * each pattern in turn, strictly and in the US locale.
 */
package com.zenrivel.songslknew;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Parses the dates of feeds: RSS (RFC 822, e.g. "Tue, 10 Jun 2003 04:00:00 GMT", the weekday not checked) and ISO 8601
 * (e.g. "2003-06-10T04:00:00Z", "2003-06-10T04:00:00.000+02:00", "2003-06-10").
 */
public final class DateParser {
	private static final String[] FORMATS = {
			"d MMM yyyy HH:mm:ss Z",
			"d MMM yyyy HH:mm Z",
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ",
			"yyyy-MM-dd'T'HH:mm:ssZ",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd"
	};

	private DateParser() {
	}

	/** The date, or null when the text is null or in none of the formats. */
	public static Date parse(String text) {
		if (text == null) {
			return null;
		}
		// ISO zones "Z" and "+02:00" as RFC 822 "+0000" and "+0200"; an RFC 822 weekday is passed over (often wrong)
		String s = text.trim().replaceFirst("^[A-Za-z]{3},\\s*", "")
				.replaceFirst("(T.*)Z$", "$1+0000").replaceFirst("(T.*[+-]\\d\\d):(\\d\\d)$", "$1$2");
		for (String format : FORMATS) {
			SimpleDateFormat parser = new SimpleDateFormat(format, Locale.US);
			parser.setLenient(false);
			ParsePosition position = new ParsePosition(0);
			Date date = parser.parse(s, position);
			// Only a parse that consumes the whole string counts, so trailing text such as
			// "2003-06-10 extra" matches no pattern; a text with no zone is read in the default
			// time zone.
			if (date != null && position.getIndex() == s.length()) {
				return date;
			}
		}
		return null;
	}
}
