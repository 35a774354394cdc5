/*
 * Downloads one file per queued intent to a local path and reports each stage through local
 * broadcasts. onStartCommand runs on the main thread as intents arrive, so it can act on a CANCEL
 * while onHandleIntent runs a download on the worker thread; the two share fromUri, timestamp,
 * cancelled and progressListener, which is why those fields are volatile. onHandleIntent reads the
 * extras and calls downloadFile, which holds a Wi-Fi lock, broadcasts DOWNLOADING and streams
 * through HttpUtils with a ProgressReporter that broadcasts PROGRESS and returns the cancel flag.
 * Outcomes are reported as DOWNLOADED, CANCELLED or ERROR broadcasts that copy the request's
 * extras.
 */
package com.zenrivel.songslknew;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
  public FileDownloader() {
    super(FileDownloader.class.getSimpleName());
  }

  // Members
  private volatile boolean cancelled;
  /**
   * URI and timestamp of the current download, written on the worker thread in onHandleIntent and
   * read on the main thread in onStartCommand to match CANCEL requests.
   */
  private volatile String fromUri;
  private volatile long timestamp;
  /**
   * Reporter for the current download; onDestroy and onStartCommand set its flag so that its next
   * onProgress call returns true.
   */
  volatile ProgressReporter progressListener;

  LocalBroadcastManager broadcastManager;

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // Stopping the service marks a running download as cancelled, so onHandleIntent broadcasts
    // CANCELLED instead of DOWNLOADED.
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }

    super.onDestroy();
  }

  /**
   * Runs on the main thread before super queues the intent for onHandleIntent, so a CANCEL reaches
   * the running download at once; the CANCEL intent is still queued and skipped there.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // Handle CANCEL intents
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        // A timestamp of 0 stands for a missing extra and switches off the age check.
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

        // A CANCEL intent older than the current download is ignored, unless either timestamp is missing.
        boolean timestampOk = timestamp == 0 || this.timestamp == 0 || timestamp >= this.timestamp;

        // Cancel if no uri is passed in, or if uri is passed in and matches.. then check timestamp
        boolean cancel = fromUri == null || ((fromUri.length() > 0) && fromUri.equals(this.fromUri) && timestampOk);

        // Example: a CANCEL without FROM_URI stops whatever is running; one with an empty FROM_URI
        // stops nothing; one with the current URI and timestamp 1000, while the download was
        // started with 2000, is ignored.
        if (cancel) {
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }

          // The broadcast carries the running download's URI, not the CANCEL's, plus the CANCEL
          // intent's extras; stopSelf then ends the service, which runs onDestroy.
          broadcastCancelled(this.fromUri, intent);
          stopSelf();
        }
      }
    }

    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(final Intent intent) {
    // A CANCEL intent was handled in onStartCommand; here it would be taken for a download.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    // Saved before any check so that a CANCEL arriving during the download can be matched against
    // them.
    this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);

    final String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    final ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

    // Overwriting is the default when the extra is absent.
    final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

    // Check invalid parameters
    if (fromUri == null || toPath == null) {
      broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }

    // A null result only comes from an IOException, for which downloadFile has already sent ERROR,
    // so nothing more is broadcast below.
    File result = downloadFile(this.fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

    // If we were cancelled, never broadcast a DOWNLOADED event
    if (cancelled) {
      broadcastCancelled(this.fromUri, intent);
      return;
    }

    if (result != null) {
      String filePath = result.getAbsolutePath();

      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_DOWNLOADED);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      // The path sent can differ from TO_PATH when TO_PATH named a directory and a guessed file
      // name was appended.
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
      broadcastManager.sendBroadcast(broadcastIntent);
    }
  }

  /**
   * Returns the existing file when overwrite is off, otherwise the target file after the download
   * attempt; a null connection skips the transfer but still returns the file, and an IOException
   * returns null after an ERROR broadcast.
   */
  private File downloadFile(String fromUri, String toPath, String acceptHeader,
                            Collection<String> unacceptableMimeTypes, boolean overwrite, Intent intent) {
    // Nothing to do without a source and a target
    if (fromUri == null || toPath == null) {
      return null;
    }

    // Create file and guard against a directory and no file name
    File file = new File(toPath);
    if (file.isDirectory()) {
      // Example: a directory target and a URI whose last segment is song.mp3 give the file
      // song.mp3 inside that directory.
      String guessedFileName = URLUtil.guessFileName(fromUri, null, null);
      if (guessedFileName == null) {
        // Thrown before the try block, so it leaves onHandleIntent without an ERROR broadcast.
        throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
      }

      file = new File(file, guessedFileName);
    }

    // Return the pre-existing file if we shouldn't overwrite
    if (!overwrite && file.exists()) {
      return file;
    }

    // Lock device and start download
    WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    WifiManager.WifiLock wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
    try {
      if (wifiLock != null) {
        // Not reference counted, so the single release in finally frees the lock.
        wifiLock.setReferenceCounted(false);
        try {
          wifiLock.acquire();
        } catch (UnsupportedOperationException e) {
          // A device that refuses the lock still downloads without it.
          e.printStackTrace();
        }
      }

      String filePath = file.getAbsolutePath();

      {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (intent != null) {
          broadcastIntent.putExtras(intent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, filePath);
        broadcastManager.sendBroadcast(broadcastIntent);
      }

      // Start downloading with a progress listener
      progressListener = new ProgressReporter(fromUri, new Intent(intent));
      ProgressReporter listener = progressListener;
      if (fromUri == null) {
        throw new IllegalArgumentException("spec cannot be null");
      }
      HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30 * 1000, 60 * 1000);
      if (connection != null) {
        if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes)) {
          // FileNotFoundException is an IOException, so the catch below reports this message as
          // ERROR.
          throw new FileNotFoundException("Unacceptable content-type.");
        }
        HttpUtils.downloadToFile(connection, file, listener);
      }

      return file;
    } catch (IOException e) {
      e.printStackTrace();
      broadcastError(fromUri, e.getMessage(), intent);
    } finally {
      // Runs on success, error and any other exception, so the lock never outlives the download
      // attempt.
      if (wifiLock != null && wifiLock.isHeld()) {
        wifiLock.release();
      }
    }

    return null;
  }

  private void broadcastCancelled(String fromUri, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_CANCELLED);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  private void broadcastError(String fromUri, String errorMessage, Intent intent) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (intent != null) {
      broadcastIntent.putExtras(intent.getExtras());
    }
    broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    broadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  final class ProgressReporter implements HttpUtils.ProgressListener {
    private String fromUri;
    private Intent originalIntent;
    private long totalBytes;
    volatile boolean cancelled;

    ProgressReporter(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final int getBufferSize() {
      // Example: a 100 MB total gives 5 MB, a 10 MB total gives 0.5 MB so the 2 MB floor wins, and
      // a total never set stays 0 and gives 2 MB.
      return (int) Math.max(totalBytes * 0.05, 2 * 1024 * 1024); // 5% of the total or 2MB, whichever is larger
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public final boolean onProgress(long progressBytes) {
      // Once cancelled, no more PROGRESS is sent and the method returns true.
      if (!cancelled) {
        broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
      }

      return cancelled;
    }

    private void broadcastProgress(String fromUri, long progressBytes, long totalBytes, Intent intent) {
      Intent broadcastIntent = new Intent();
      broadcastIntent.setAction(BROADCAST_PROGRESS);
      broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        broadcastIntent.putExtras(intent.getExtras());
      }
      broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
      broadcastIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
      broadcastIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
      broadcastManager.sendBroadcast(broadcastIntent);
    }

  }

  // Actions
  public static final String ACTION_CANCEL = "com.zenrivel.songslknew.FileDownloader.action.CANCEL";

  // Intent extras
  public static final String EXTRA_FROM_URI = "com.zenrivel.songslknew.extra.FROM_URI";
  public static final String EXTRA_TO_PATH = "com.zenrivel.songslknew.extra.TO_PATH";
  public static final String EXTRA_OVERWRITE = "com.zenrivel.songslknew.extra.OVERWRITE";
  public static final String EXTRA_ACCEPT_HEADER = "com.zenrivel.songslknew.extra.ACCEPT_HEADER";
  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.zenrivel.songslknew.extra.UNACCEPTABLE_MIME_TYPES";
  /**
   * The sender's request time; a CANCEL carrying an earlier time than the running download is
   * ignored.
   */
  public static final String EXTRA_TIMESTAMP = "com.zenrivel.songslknew.extra.TIMESTAMP";

  // Broadcasts
  public static final String BROADCAST_PROGRESS = "com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS";
  public static final String BROADCAST_DOWNLOADED = "com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED";
  public static final String BROADCAST_DOWNLOADING = "com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADING";
  public static final String BROADCAST_ERROR = "com.zenrivel.songslknew.FileDownloader.broadcast.ERROR";
  public static final String BROADCAST_CANCELLED = "com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED";

  // Broadcast extras
  public static final String EXTRA_PROGRESS_BYTES = "com.zenrivel.songslknew.extra.PROGRESS_BYTES";
  /**
   * Total as last passed to setTotalBytes, or 0 if it was never set.
   */
  public static final String EXTRA_TOTAL_BYTES = "com.zenrivel.songslknew.extra.TOTAL_BYTES";
  public static final String EXTRA_ERROR_MESSAGE = "com.zenrivel.songslknew.extra.ERROR_MESSAGE";
}
