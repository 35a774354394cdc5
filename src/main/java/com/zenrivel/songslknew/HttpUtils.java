/*
 * Static helpers for downloading files: open a configured connection, test its content type
 * against a list, and stream a 2xx body into a file while reporting progress. A caller opens with
 * openConnection, may check hasUnacceptableContentType, then calls downloadToFile, which always
 * disconnects the connection.
 */
package com.zenrivel.songslknew;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers of the file downloader.
 */
final class HttpUtils {
	private HttpUtils() {
	}

	interface ProgressListener {
		/** The size of the read buffer; onProgress follows every read. */
		int getBufferSize();

		/** The length of the body, 0 when unknown; called before any onProgress. */
		void setTotalBytes(long totalBytes);

		/** Returns true to cancel the download. */
		boolean onProgress(long progressBytes);
	}

	/**
	 * Opens an HTTP(S) connection with the given Accept and User-Agent headers (either may be
	 * null) and timeouts in milliseconds. Nothing is sent before the response is first read.
	 */
	static HttpURLConnection openConnection(String url, String accept, String userAgent,
			int connectTimeout, int readTimeout) throws IOException {
		URLConnection connection = new URL(url).openConnection();

		// Non-HTTP schemes such as file: open a URLConnection but are turned away here with an
		// IOException.
		if (!(connection instanceof HttpURLConnection)) {
			throw new IOException("Not an HTTP URL: " + url);
		}
		if (accept != null) {
			connection.setRequestProperty("Accept", accept);
		}
		if (userAgent != null) {
			connection.setRequestProperty("User-Agent", userAgent);
		}
		connection.setConnectTimeout(connectTimeout);
		connection.setReadTimeout(readTimeout);
		return (HttpURLConnection) connection;
	}

	/** True when the response's content type, without parameters, is one of mimeTypes. */
	static boolean hasUnacceptableContentType(HttpURLConnection connection, Collection<String> mimeTypes) {
		String contentType = connection.getContentType();

		if (contentType == null) {
			return false;
		}
		// Parameters after the first semicolon are dropped, so "text/html; charset=UTF-8" matches
		// "text/html"; a missing header never matches.
		contentType = contentType.split(";", 2)[0].trim();
		for (String mimeType : mimeTypes) {
			if (contentType.equalsIgnoreCase(mimeType)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes the body of a 2xx response to the file. Any other status, or a failure on the way,
	 * throws and leaves no file. When the listener cancels, the partial file is deleted and the
	 * method returns normally.
	 */
	static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
			throws IOException {
		try {
			int status = connection.getResponseCode();
			// Integer division keeps any status from 200 to 299, e.g. 206 / 100 = 2, while 304 or
			// 404 throw.
			if (status / 100 != 2) {
				throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
			}
			// getContentLength gives -1 when the length is unknown, which is passed on as 0.
			listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			// The parent directories are created so the FileOutputStream can open a file in a new
			// folder.
			file.getParentFile().mkdirs();

			boolean cancelled = false;
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(file);
			try {
				byte[] buffer = new byte[listener.getBufferSize()];
				long progressBytes = 0;
				int count;

				// The cancel check follows each write, so the chunk read before the cancelling
				// onProgress is already in the file when it is deleted; each read fills at most
				// the buffer size.
				while (!cancelled && (count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					progressBytes += count;
					cancelled = listener.onProgress(progressBytes);
				}
			} finally {
				out.close();
				in.close();
			}
			if (cancelled) {
				file.delete();
			}
		} catch (IOException e) {
			// Any IO failure, the status error above included, deletes a partial file before
			// rethrowing.
			file.delete();
			throw e;
		} finally {
			connection.disconnect();
		}
	}
}
