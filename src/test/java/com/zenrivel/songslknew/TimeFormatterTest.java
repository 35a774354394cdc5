/*
 * Checks the formatter's play-time and byte-size strings against worked values.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TimeFormatterTest {
	@Test
	public void formatsPlayTimes() {
		assertEquals("0:00", TimeFormatter.formatMillis(-1));
		// 65999 ms is 65.999 s, cut to 65 s, which gives 1:05; a negative time shows as 0:00, and
		// an hour or more adds a leading hour field (3723 s is 1 h 2 min 3 s).
		assertEquals("1:05", TimeFormatter.formatMillis(65999));
		assertEquals("59:59", TimeFormatter.formatSeconds(3599));
		assertEquals("1:02:03", TimeFormatter.formatSeconds(3723));
	}

	@Test
	public void formatsDownloadSizes() {
		Context context = RuntimeEnvironment.getApplication();
		// Sizes in the text go in steps of 1000 (1500 B is 1.50 kB), while toKilobytes divides by
		// 1024 and drops the fraction: 2097151 / 1024 = 2047.999, giving 2047.
		assertEquals("Downloading 1.50 kB of 2.00 MB", TimeFormatter.formatByteProgress(context, 1500, 2000000,
				context.getString(R.string.downloading_x_of_y_bytesize)));
		assertEquals("Downloading 512 B", TimeFormatter.formatBytes(context, 512,
				context.getString(R.string.downloading_x_bytesize)));
		assertEquals(2047, TimeFormatter.toKilobytes(2097151));
	}
}
