/*
 * Stand-in for the device's media decoders, which Robolectric leaves out: MediaPlayer and MediaMetadataRetriever
 * are shadows that know nothing of a data source until told. This reads what each source really holds (the WAV
 * header and its RIFF INFO tags, from a file, an asset's file descriptor or over HTTP) and registers its duration
 * and tags. Registered in robolectric.properties as the shadow of MediaMetadataRetriever; Device installs the rest.
 */
package stubs;

import android.media.MediaMetadataRetriever;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@Implements(MediaMetadataRetriever.class)
public class DeviceMedia extends ShadowMediaMetadataRetriever {
	/** Preparing takes this long on the device's clock, as buffering does. */
	static final int PREPARATION_MS = 100;

	/** What one source holds: its length in ms (-1 for an endless stream) and its tags. */
	static final class Media {
		int durationMs = -1;
		String title, artist, album, year;
	}

	static void install() {
		DataSource.setFileDescriptorTransform(DeviceMedia::describe);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			Media media = read(key(source));
			if (media == null) {
				return null;
			}
			if (media.durationMs >= 0) {
				return new ShadowMediaPlayer.MediaInfo(media.durationMs, PREPARATION_MS);
			}
			ShadowMediaPlayer.MediaInfo live = new ShadowMediaPlayer.MediaInfo(Integer.MAX_VALUE / 2, PREPARATION_MS);
			live.duration = -1;
			return live;
		});
	}

	@Override
	public void setDataSource(DataSource source) {
		Media media = read(key(source));
		if (media == null) {
			throw new IllegalArgumentException("Unreadable data source " + key(source));
		}
		tag(source, MediaMetadataRetriever.METADATA_KEY_TITLE, media.title);
		tag(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, media.artist);
		tag(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, media.album);
		tag(source, MediaMetadataRetriever.METADATA_KEY_YEAR, media.year);
		if (media.durationMs >= 0) {
			tag(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(media.durationMs));
		}
		super.setDataSource(source);
	}

	private static void tag(DataSource source, int key, String value) {
		if (value != null) {
			addMetadata(source, key, value);
		}
	}

	private static String key(DataSource source) {
		try {
			Field f = DataSource.class.getDeclaredField("dataSource");
			f.setAccessible(true);
			return (String) f.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** What each file descriptor held when it was handed over, by the name describe() gave it. */
	static final java.util.Map<String, Media> described = new java.util.concurrent.ConcurrentHashMap<>();

	private static String describe(FileDescriptor fd, long offset) {
		String key = "fd:" + System.identityHashCode(fd) + "@" + offset;
		try {
			ByteBuffer buf = ByteBuffer.allocate(4096);
			new FileInputStream(fd).getChannel().read(buf, offset);
			// Only the first 4096 bytes from the offset are read, whatever length the caller gave
			// Android, so tags or a data chunk past them are missed; Android's retriever reads the
			// whole source within its length.
			Media media = parse(java.util.Arrays.copyOf(buf.array(), buf.position()));
			if (media != null) {
				described.put(key, media);
			}
		} catch (IOException e) {
			described.remove(key);
		}
		return key;
	}

	static Media read(String key) {
		try {
			if (key.startsWith("http://") || key.startsWith("https://")) {
				HttpURLConnection c = (HttpURLConnection) new URL(key).openConnection();
				c.setConnectTimeout(5000);
				c.setReadTimeout(5000);
				try (InputStream in = c.getInputStream()) {
					return parse(head(in));
				} finally {
					c.disconnect();
				}
			}
			if (key.startsWith("fd:")) {
				return described.get(key);
			}
			String path = key.startsWith("file://") ? key.substring(7) : key;
			try (InputStream in = new FileInputStream(new File(path))) {
				return parse(head(in));
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
	}

	private static byte[] head(InputStream in) throws IOException {
		byte[] b = new byte[4096];
		int n = 0;
		for (int r; n < b.length && (r = in.read(b, n, b.length - n)) > 0; ) {
			n += r;
		}
		return java.util.Arrays.copyOf(b, n);
	}

	/** Reads a RIFF/WAVE header: fmt (byte rate), LIST/INFO tags and the data size (0xFFFFFFFF = endless). */
	static Media parse(byte[] bytes) {
		ByteBuffer b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
		if (bytes.length < 12 || !"RIFF".equals(text(bytes, 0, 4)) || !"WAVE".equals(text(bytes, 8, 4))) {
			// Anything but a RIFF/WAVE source comes out null and so counts as unreadable here,
			// unlike Android, whose decoders also read formats such as MP3 or AAC.
			return null;
		}
		Media media = new Media();
		int byteRate = 0;
		int pos = 12;
		while (pos + 8 <= bytes.length) {
			String id = text(bytes, pos, 4);
			long size = b.getInt(pos + 4) & 0xFFFFFFFFL;
			int body = pos + 8;
			if (id.equals("fmt ")) {
				byteRate = b.getInt(body + 8);
			} else if (id.equals("LIST") && "INFO".equals(text(bytes, body, 4))) {
				for (int p = body + 4; p + 8 <= Math.min(bytes.length, body + size); ) {
					String tag = text(bytes, p, 4);
					int len = b.getInt(p + 4);
					String value = text(bytes, p + 8, len).replace("\0", "");
					if (tag.equals("INAM")) media.title = value;
					else if (tag.equals("IART")) media.artist = value;
					else if (tag.equals("IPRD")) media.album = value;
					else if (tag.equals("ICRD")) media.year = value;
					p += 8 + len + (len & 1);
				}
			} else if (id.equals("data")) {
				media.durationMs = size == 0xFFFFFFFFL || byteRate == 0 ? -1 : (int) (size * 1000 / byteRate);
				return media;
			}
			pos = body + (int) size + (int) (size & 1);
		}
		// With no data chunk within the bytes read, the duration stays -1, so a long header makes
		// a finite file look like an endless stream.
		return media;
	}

	private static String text(byte[] bytes, int from, int len) {
		return new String(bytes, from, Math.max(0, Math.min(len, bytes.length - from)), StandardCharsets.ISO_8859_1);
	}
}
