/*
 * Fetches a stream server's status page on a background thread, parses its comma-separated line
 * into a DownloadResult and delivers it on the main thread. doInBackground records the stream uri
 * and any error code in fields, which onPostExecute reads to call onError before onResult. Each
 * caught failure yields the shared empty result, never null.
 */
package com.zenrivel.songslknew;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's status from the SHOUTCAST status page (/7.html) of the stream's server.
 * The listener gets onError(stream uri, code) when that fails, then onResult, with
 * DownloadResult.empty() after an error; nothing after cancel.
 */
public class Downloader extends LoadTask<String, DownloadResult> {
	/** The page is no status page. */
	static final int ERROR_BAD_PAGE = -1;
	/** The page could not be read. */
	static final int ERROR_IO = -2;
	/** The server answered with an error status. */
	static final int ERROR_HTTP_STATUS = -3;

	public interface DownloadListener {
		void onResult(DownloadResult result);

		default void onError(String uri, int code) {
		}
	}

	private final DownloadListener listener;
	private String uri;
	private int error;

	public Downloader(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected DownloadResult doInBackground(String... uris) {
		uri = uris[0];
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(uri), "/7.html").openConnection();
			// SHOUTCAST servers give the page to browsers only
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				// Any status other than 200, other 2xx codes included, counts as an HTTP error.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					error = ERROR_HTTP_STATUS;
					return DownloadResult.empty();
				}
				InputStream in = connection.getInputStream();
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1; ) {
					page.write(buffer, 0, n);
				}
				DownloadResult result = parse(page.toString("UTF-8"));
				if (result == null) {
					error = ERROR_BAD_PAGE;
					return DownloadResult.empty();
				}
				return result;
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			error = ERROR_IO;
			return DownloadResult.empty();
		}
	}

	@Override
	protected void onPostExecute(DownloadResult result) {
		if (error != 0) {
			listener.onError(uri, error);
		}
		listener.onResult(result);
	}

	/**
	 * Parses a status page, "current,status,peak,max,unique,bitrate,song title" inside HTML tags;
	 * null when the text is no status page.
	 */
	static DownloadResult parse(String page) {
		// Tags are stripped first, and the split stops at seven fields so a song title keeps its
		// own commas: "<body>12,1,40,100,9,128,A, B</body>" gives 12 listeners, online 1 and the
		// title "A, B".
		String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		if (fields.length < 7) {
			return null;
		}
		int[] numbers = new int[6];
		try {
			for (int i = 0; i < 6; i++) {
				// Each number is trimmed, but a non-numeric field, an empty one included, makes
				// the whole page count as no status page.
				numbers[i] = Integer.parseInt(fields[i].trim());
			}
		} catch (NumberFormatException e) {
			return null;
		}
		return new DownloadResult(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], fields[6]);
	}
}
