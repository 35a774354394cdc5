/*
 * Stand-in for the podcasts' servers, which can't be had here: a small HTTP host on localhost that serves the
 * files under stubs/host (the five RSS feeds, episode audio, an HTML page at /) with real content types and
 * lengths, an endless live audio stream at /live and that stream's SHOUTCAST-style status page at /7.html,
 * computed from the host's own state. Run it alone, from the project's root, with:
 * java stubs/java/stubs/PodcastHost.java
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Executors;

public final class PodcastHost {
	public static final int PORT = 8717;
	public static final String BASE = "http://localhost:" + PORT;
	static final int MAX_LISTENERS = 32;
	static final int SAMPLE_RATE = 8000;

	private static PodcastHost running;

	private final HttpServer server;
	private final File root;
	private int listeners;
	private int peakListeners;
	private final Set<String> uniqueListeners = new HashSet<>();
	private final String streamTitle = "Live from the podcast host";

	private PodcastHost(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("localhost", PORT), 16);
		server.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "podcast-host");
			t.setDaemon(true);
			return t;
		}));
		server.createContext("/", this::handle);
		server.start();
	}

	/**
	 * Starts the host once per process (files from stubs/host under the working directory). When another
	 * process already serves the port (the host run alone, or a second test run), that one is used: null.
	 */
	public static synchronized PodcastHost start() throws IOException {
		if (running == null) {
			try {
				running = new PodcastHost(new File("stubs/host"));
			} catch (java.net.BindException inUse) {
				new java.net.URL(BASE + "/").openStream().close();
			}
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("Podcast host on " + BASE);
		Thread.currentThread().join();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/live")) {
				live(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.ISO_8859_1));
			} else {
				File file = new File(root, path.equals("/") ? "index.html" : path.substring(1));
				if (path.contains("..") || !file.isFile()) {
					send(exchange, 404, "text/html", "<html><body>404 Not Found</body></html>".getBytes(StandardCharsets.UTF_8));
				} else {
					// Always the whole file with 200: a Range request gets no 206 partial answer,
					// unlike servers that honour HTTP ranges.
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** SHOUTCAST v1 7.html: current listeners, status, peak, max, unique, bitrate, title. */
	synchronized String statusPage() {
		// The bitrate is 8000 * 8 / 1000 = 64, the kbps of 8-bit mono at 8 kHz.
		return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + listeners + ",1," + peakListeners + ","
				+ MAX_LISTENERS + "," + uniqueListeners.size() + "," + (SAMPLE_RATE * 8 / 1000) + "," + streamTitle
				+ "</body></html>";
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) return "application/rss+xml; charset=utf-8";
		if (name.endsWith(".wav")) return "audio/wav";
		if (name.endsWith(".html")) return "text/html; charset=utf-8";
		return "application/octet-stream";
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** An endless 8 kHz 8-bit mono WAV, sent at its real rate while the client keeps reading. */
	private void live(HttpExchange exchange) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "audio/wav");
		exchange.getResponseHeaders().set("icy-name", "Podcast host live");
		// Length 0 sends the body chunked with no end; the Icy-MetaData request header is ignored,
		// so no icy-metaint metadata is ever woven into the audio, unlike a SHOUTCAST server.
		exchange.sendResponseHeaders(200, 0);
		if ("HEAD".equals(exchange.getRequestMethod())) {
			return;
		}
		synchronized (this) {
			listeners++;
			peakListeners = Math.max(peakListeners, listeners);
			uniqueListeners.add(exchange.getRemoteAddress().getAddress().getHostAddress());
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(wavHeader());
			byte[] chunk = new byte[SAMPLE_RATE / 10];
			for (long n = 0; ; n++) {
				for (int i = 0; i < chunk.length; i++) {
					chunk[i] = (byte) (128 + 20 * Math.sin(2 * Math.PI * 440 * (n * chunk.length + i) / SAMPLE_RATE));
				}
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException gone) {
			// The listener hung up.
		} finally {
			synchronized (this) {
				listeners--;
			}
		}
	}

	private static byte[] wavHeader() {
		java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		// putInt(-1) writes 0xFFFFFFFF as the RIFF size, and below as the data size, which is the
		// value DeviceMedia.parse reads as an endless stream.
		b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
		b.putInt(16).putShort((short) 1).putShort((short) 1).putInt(SAMPLE_RATE).putInt(SAMPLE_RATE).putShort((short) 1)
				.putShort((short) 8);
		b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
		return b.array();
	}
}
