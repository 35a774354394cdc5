/*
 * Checks that Downloader.parse reads the comma-separated status line inside a page body into a
 * DownloadResult, and returns null for any page that is not such a line.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloaderTest {
	@Test
	public void parsesStatusPage() {
		DownloadResult result = Downloader.parse("<html><body>3,1,9,100,7,128,Band - Song, Part 2</body></html>");
		assertEquals(3, result.currentListeners);
		assertEquals(1, result.online);
		assertEquals(9, result.peakListeners);
		assertEquals(100, result.maxListeners);
		assertEquals(7, result.uniqueListeners);
		assertEquals(128, result.bitrate);
		// Six numeric fields come first; everything after them, commas included, is the song
		// title.
		assertEquals("Band - Song, Part 2", result.getSongTitle());
	}

	@Test
	public void rejectsPagesThatAreNoStatusPage() {
		assertNull(Downloader.parse("<html><body>Welcome</body></html>"));
		// A single non-numeric field rejects the whole page.
		assertNull(Downloader.parse("<html><body>3,1,9,x,7,128,Song</body></html>"));
	}
}
