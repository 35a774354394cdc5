/*
 * Shows one episode of a playlist, with its title, date, description and playback position, and
 * drives playback and downloading for it through two bound services: an audio player and an audio
 * cache. onStart binds both services and registers three local broadcast receivers, and onStop
 * saves the cache, unbinds and unregisters them, so the service fields are null outside the
 * started state and every use checks for null. The shown episode is the playlist entry at
 * trackIndex; loadTrack sets it and refreshes every view and menu item from the cache state and
 * the player state. From then on, broadcasts from the player, the downloader and the cache keep
 * the status text, seek bar, buttons and menu items in step with the services.
 */
package com.zenrivel.songslknew;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37186_Episode extends AndromoActivity
{

	// Parent activities:
	@Override
	protected boolean isParentReachable()
	{
		// The answer comes from the one checker shared by every instance of this class, asked with
		// this activity and the fixed key shown.
		return parentChecker.isReachable(this, "material");
	}
	/**
	 * Static, so a single checker serves every instance of this activity.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Static and not changed in this class, so it applies to every instance; when false,
	 * onPrepareOptionsMenu hides download, cancel and delete, and the context menu offers no
	 * download entries.
	 */
	private static boolean downloadEnabled = true;
	/**
	 * Only read in onCreateOptionsMenu; while false, the share item is removed from the options
	 * menu.
	 */
	private boolean shareEnabled = false;

	/**
	 * Theme id resolved once in onCreate, where -1 means not yet resolved; it is looked up by name
	 * with ResourceHelper.
	 */
	int sourceId = -1;

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast37186_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	// Members:
	private LocalBroadcastManager localBroadcastManager;
	private Playlist playlist;
	/**
	 * Index of the shown episode in playlist; it stays NO_POSITION until loadTrack accepts a
	 * position, and it is saved across restarts under the key "Track".
	 */
	private int trackIndex = -1;

	/**
	 * These four handles are captured in onCreateOptionsMenu and stay null until the menu exists,
	 * so every method that changes their visibility checks them first.
	 */
	private MenuItem gotoCurrentItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	/**
	 * Looked up lazily on first use by hideDownloadProgress or by the download progress receiver.
	 */
	private ProgressBar downloadProgress;
	// Contents:

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	// Lifecycle:
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The same manager instance registers the three receivers in onStart and unregisters them
		// in onStop, and broadcasts sent through it stay inside this process.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37186_activity_title);
		// The controls stub is given the episode controls layout before it inflates, so the play,
		// pause and button-row views exist for the lookups that follow.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.episode_controls);
			// With View.NO_ID the inflated root keeps the id from its own layout instead of
			// taking the stub's id.
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Configure widgets:
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}

		// Resolved only once per instance, because the field starts at -1 and is set here.
		if (sourceId == -1)
			sourceId = ResourceHelper.getThemeId(this, "com.zenrivel.songslknew.Podcast37186");

		// If a Bundle was passed (Activity restart, etc.), prefer those values to the intent values:
		if (savedInstanceState != null)
		{
			// This is the index written by onSaveInstanceState, which may itself be NO_POSITION
			// when no track had been loaded.
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null && trackIndex != NO_POSITION)
			{
				loadTrack(trackIndex);
			}
		}

		// The intent's TRACK_INDEX extra is used only when no index came from the bundle; the
		// local variable shadows the field, and loadTrack sets the field only if the playlist has
		// an item at that index.
		if (playlist != null && trackIndex == NO_POSITION)
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				int trackIndex = intent.getIntExtra("TRACK_INDEX", NO_POSITION);
				playlist = Podcast37186_PlaylistManager.getCurrentPlaylist();
				loadTrack(trackIndex);
			}
		}

		// The same ad slot is loaded again from onDelayedAdLoad.
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Passing white selects the toolbar-theme branch of applyThemeColor; onToolbarSwatchReady
		// later calls it again with the swatch's accent.
		applyThemeColor(Color.WHITE);
	}

	/**
	 * Apply accent color to the activity.
	 */
	private void applyThemeColor(int _themeColor)
	{
		// White stands for no color given: the accent then comes from the text color of the
		// toolbar theme, but only if that attribute resolves to a non-zero resource id; otherwise
		// accentColor keeps its previous value, which starts as 0xDFFFFFFF.
		if (_themeColor == Color.WHITE)
		{
			int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				accentColor = ThemeUtils.getTextColor(ThemeUtils.wrapTheme(this, themeId));
			}
		}
		else
		{
			accentColor = _themeColor;
		}

		// SRC_IN keeps each icon's shape and alpha but replaces its color with the accent.
		ImageView playIcon = (ImageView)findViewById(R.id.play);
		if (playIcon != null)
			playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
		if (pauseIcon != null)
			pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

		// Every text view on the controls takes the accent color; views missing from the inflated
		// layout are skipped.
		TextView currentTime = (TextView)findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(accentColor);
		}
		TextView statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
		{
			statusText.setTextColor(accentColor);
		}

		TextView totalTime = (TextView)findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(accentColor);
		}

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackText != null)
		{
			trackText.setTextColor(accentColor);
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if (dateText != null)
		{
			dateText.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int _toolbarColor, int _accentColor)
	{
		// A white swatch leaves toolbarColor and the control and header backgrounds unchanged,
		// while the accent is applied in either case.
		if (_toolbarColor != Color.WHITE)
		{
			toolbarColor = _toolbarColor;

			LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}

			LinearLayout header = (LinearLayout)findViewById(R.id.episode_header);
			if (header != null)
			{
				header.setBackgroundColor(toolbarColor);
			}
		}

		applyThemeColor(_accentColor);
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The playlist manager is asked only when no playlist is held yet, so a playlist adopted
		// from the service in onServiceConnected is kept across a stop and a later start.
		if (playlist == null)
		{
			playlist = Podcast37186_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null)
		{
			// A track already chosen, from the bundle, a new intent or an earlier start, takes
			// priority over the launch intent's TRACK_INDEX.
			if (trackIndex != NO_POSITION)
			{
				loadTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", NO_POSITION);
					if (trackIndex != NO_POSITION)
						loadTrack(trackIndex);
				}
			}
		}

		// Read on every start, so a play-mode change made in the preferences screen takes effect
		// when the user returns.
		playbackMode = PodcastPreferences.getDefaultPlayMode(this);
		// playerBindPending blocks a second bind while the first connection has not arrived yet;
		// onStop resets it together with audioBound.
		if (!audioBound && !playerBindPending)
		{
			playerBindPending = true;
			Intent startIntent = new Intent("com.zenrivel.songslknew.audio.action.START", null, getApplicationContext(), AudioService.class);
			startIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", Podcast37186.PLAYER_TYPE_PLAYLIST);
			bindService(startIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheBound && !cacheBindPending)
		{
			cacheBindPending = true;
			Intent startIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			// The cache service is both started and bound, so it keeps running after onStop
			// unbinds, and BIND_IMPORTANT raises its priority while bound.
			startService(startIntent);
			bindService(startIntent, cacheConnection, AudioService.BIND_AUTO_CREATE | BIND_IMPORTANT);
		}
		else if (cacheBound && cacheService != null)
		{
			// When already bound, the shared cache file is selected and the merge with this
			// podcast's file requested directly, the same two calls the cache connection makes on
			// a fresh bind.
			cacheService.selectFile("audio_cache.dat");
			cacheService.requestMerge("Podcast37186_cache.dat");
		}

		// Each receiver is created and registered only while its field is null; onStop unregisters
		// it and clears the field, so the next onStart registers a fresh one.
		if (audioReceiver == null)
		{
			IntentFilter audioFilter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
			audioFilter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioFilter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
			audioFilter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
			audioFilter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
			audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				localBroadcastManager.registerReceiver(audioReceiver, audioFilter);
		}

		if (downloadReceiver == null)
		{
			IntentFilter downloadFilter = new IntentFilter("com.zenrivel.songslknew.FileDownloader.broadcast.DOWNLOADED");
			downloadFilter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS");
			downloadFilter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED");
			downloadFilter.addAction("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR");
			downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloadReceiver = new FileDownloaderReceiver();
			if (downloadReceiver != null)
				localBroadcastManager.registerReceiver(downloadReceiver, downloadFilter);
		}

		if (cacheReceiver == null)
		{
			IntentFilter cacheFilter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// On a fresh bind this runs before the player connection arrives, so with audioService
		// still null it only looks up the seek bar; onServiceConnected runs it again once the
		// service is set.
		refreshPlaybackUi();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			// setIntent makes later getIntent calls, such as the one in onStart, see the new
			// TRACK_INDEX.
			setIntent(intent);

			// A null playlist from the manager keeps the playlist already held.
			Playlist localPlaylist = Podcast37186_PlaylistManager.getCurrentPlaylist();
			if (localPlaylist != null)
				playlist = localPlaylist;

			int newTrack = intent.getIntExtra("TRACK_INDEX", NO_POSITION);
			if (newTrack != NO_POSITION)
			{
				loadTrack(newTrack);
			}
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();

		// Called before the unbinds below clear cacheService, so the cache can still be saved
		// through the bound service.
		AudioCacheService.requestSaveIfChanged(this, cacheService);
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			playerBindPending = false;
			audioService = null;
		}
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = cacheBindPending = false;
			cacheService = null;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloadReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped, so the next lookup finds them again in the current
		// layout.
		statusText = null;
		seekBar = null;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate; onRestoreInstanceState adds nothing beyond the base class.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		gotoCurrentItem = menu.findItem(R.id.goto_current_track);

		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		// Share becomes an always-visible action only when shareEnabled is set; otherwise it is
		// removed from the menu entirely.
		if (shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The go-to-current item appears only when the service holds this same playlist, that
		// playlist has a current index, and that index differs from the shown one. Example: shown
		// track 2 and current 5 makes it visible; current 2 hides it.
		if (gotoCurrentItem != null)
		{
			boolean visible = false;
			if (playlist != null && audioService != null)
			{
				boolean isPlaylistLoaded = playlist.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				visible = isPlaylistLoaded && currentTrackIndex != NO_POSITION && currentTrackIndex != trackIndex;
			}

			gotoCurrentItem.setVisible(visible);
		}

		// isPodcast means a remote item with no cached copy. Download needs that plus a state
		// canDownload accepts, and cancel needs it plus a queued or downloading state. Delete
		// needs a cached file, which already makes isPodcast false, so delete shows exactly when
		// the file is cached.
		if (downloadEnabled && cacheService != null && playlist != null)
		{
			String fromUri = getCurrentItemUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isPodcast = item != null && item.isRemote() && !cacheService.hasFile(fromUri);

			if (downloadItem != null)
				downloadItem.setVisible(isPodcast && canDownload(fromUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(isPodcast && isPending(fromUri));
			if (deleteItem != null)
				deleteItem.setVisible(!isPodcast && cacheService.hasFile(getCurrentItemUri()));
		}
		else
		{
			if (downloadItem != null)
				downloadItem.setVisible(false);
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case R.id.share:
			{
				// The message is the title, then in parentheses whichever of artist, album and
				// abbreviated date are present, comma-separated, then a space and the item URI.
				// Example: title "Ep 1", artist "A", no album and a parseable date gives "Ep 1 (A,
				// date) uri". A date DateParser cannot parse is left out.
				String subject = getTitle().toString();
				String message = "";
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String title = currentItem.title;
						String artist = currentItem.artist;
						String album = currentItem.album;
						String date = currentItem.date;

						boolean hasArtist = (artist != null && artist.length() > 0);
						boolean hasAlbum = (album != null && album.length() > 0);
						boolean hasDate = (date != null && date.length() > 0);
						if (hasArtist || hasAlbum || hasDate)
						{
							title += " (";
							if (hasArtist)
							{
								title += artist;
								if (hasAlbum)
									title += ", " + album;
								if (hasDate)
								{
									Date parsed = DateParser.parse(date);
									if (parsed != null)
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasAlbum)
							{
								title += album;
								if (hasDate)
								{
									Date parsed = DateParser.parse(date);
									if (parsed != null)
										title += ", " + DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (hasDate)
							{
								Date parsed = DateParser.parse(date);
								if (parsed != null)
									title += DateUtils.formatDateTime(this, parsed.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}

							title += ")";
						}
						title += " ";
						title += currentItem.uri;

						message = title;
					}
					// Whenever a playlist exists, the subject becomes the built message, which is
					// empty if no item sits at trackIndex; the listening_to string takes the
					// subject as its format argument.
					subject = message;
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, subject));
				startActivity(shareIntent);
				return true;
			}
			case R.id.rewind:
			{
				// Acts only while the service holds this playlist. The cache's saved progress is
				// reset for the playlist's current item, which is not always the shown one, and
				// the seek bar resets only when the shown track is the one playing.
				if (isServiceOnPlaylist())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}
			case R.id.stop:
			{
				// Stop is sent to the player as a start command rather than a direct call, and
				// only while the service holds this playlist.
				if (isServiceOnPlaylist())
				{
					Intent stopIntent = new Intent("com.zenrivel.songslknew.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				return true;
			}
			case R.id.preferences:
			{
				Intent prefsIntent = new Intent(this, PodcastPreferences.class);
				startActivity(prefsIntent);
				return true;
			}
			case R.id.goto_current_track:
			{
				// Jumps the view to the playlist's current track, with a toast when there is no
				// current track or no playlist.
				if (playlist != null)
				{
					int current = playlist.getCurrentIndex();
					if (current != NO_POSITION)
						loadTrack(current);
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return true;
			}
			case R.id.download:
			{
				// Uses the bound cache when available; otherwise a DOWNLOAD command starts the
				// cache service with the item URI and autoplay off.
				if (cacheService != null)
				{
					// Do not auto-play now:
					cacheService.download(getCurrentItemUri(), false);
				}
				else
				{
					// As a fallback, try to start the service.
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", this.getCurrentItemUri());
					intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}
			case R.id.cancel_download:
			{
				// Cancel has no fallback: with the cache unbound the click is consumed and nothing
				// happens.
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentItemUri());
				}
				return true;
			}
			case R.id.delete:
			{
				// Like download, delete falls back to a DELETE command that starts the cache
				// service when it is not bound.
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentItemUri());
				}
				else
				{
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUri());
					startService(intent);
				}
				return true;
			}
		}

		return super.onOptionsItemSelected(item);
	}

	// Context menu item ids:
	private static final int MENU_DOWNLOAD_AND_PLAY = 11;
	/**
	 * Ids of the context-menu entries, each matched by one case of onContextItemSelected.
	 */
	private static final int MENU_DOWNLOAD = 12;
	private static final int MENU_CANCEL_DOWNLOAD = 13;
	private static final int MENU_STREAM = 14;
	private static final int MENU_PLAY = 15;
	private static final int MENU_PAUSE = 16;
	private static final int MENU_STOP = 17;
	private static final int MENU_REWIND = 18;
	private static final int MENU_DELETE = 19;

	/**
	 * Adds an item only if that id is not already in the menu, so a repeated request leaves a
	 * single entry.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId)
	{
		if (menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, titleId);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu == null)
			return;

		// Entries below are offered only while both the cache service and a playlist are
		// available; otherwise the menu shows just this header.
		menu.setHeaderTitle(R.string.audio_context_menu_title);

		if (cacheService != null && playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);

			// Handle downloads of remote items that are not cached yet:
			if (item != null && item.isRemote() && !cacheService.hasFile(getCurrentItemUri()))
			{
				// For a remote item with no cached copy: download entries need downloadEnabled and
				// a state canDownload accepts, and cancel needs a queued or downloading state.
				if (downloadEnabled && canDownload(getCurrentItemUri()))
				{
					addMenuItem(menu, MENU_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, MENU_DOWNLOAD, R.string.audio_context_menu_download);
				}
				if (isPending(getCurrentItemUri()))
				{
					addMenuItem(menu, MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
				}

				String fromUri = getCurrentItemUri();
				CacheItem.State state = CacheItem.State.NONE;
				if (cacheService != null)
				{
					state = cacheService.getState(fromUri);
				}
				// Streaming is offered in every cache state except streaming, downloading,
				// downloaded, playing and paused.
				boolean streamAllowed = cacheService != null
					&& state != CacheItem.State.STREAMING
					&& state != CacheItem.State.DOWNLOADING
					&& state != CacheItem.State.DOWNLOADED
					&& state != CacheItem.State.PLAYING
					&& state != CacheItem.State.PAUSED;

				if (streamAllowed)
				{
					addMenuItem(menu, MENU_STREAM, R.string.audio_context_menu_stream);
				}

				// Pause needs the service on this playlist at this exact track and playing; stop
				// accepts paused as well.
				if (isCurrentTrackPlaying() && audioService.isPlaying())
					addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
				if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
			}
			else
			{
				if (audioService != null)
				{
					// For a local or cached item, play is offered unless this exact track is the
					// one playing.
					if (!isCurrentTrackPlaying() || (!audioService.isPlaying()))
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
					if (isCurrentTrackPlaying() && audioService.isPlaying())
						addMenuItem(menu, MENU_PAUSE, R.string.audio_context_menu_pause);
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						addMenuItem(menu, MENU_STOP, R.string.audio_context_menu_stop);
				}
				else
				{
					if (!isCurrentTrackPlaying() || (!audioService.isPlaying()))
						addMenuItem(menu, MENU_PLAY, R.string.audio_context_menu_play);
				}
			}

			// Allow [REWIND] once there is progress:
			if (seekBar != null && seekBar.getProgress() > 0)
				addMenuItem(menu, MENU_REWIND, R.string.audio_context_menu_rewind);

			// Delete appears whenever the cache holds a file for the shown item, whatever branch
			// ran above.
			if (cacheService.hasFile(getCurrentItemUri()))
			{
				addMenuItem(menu, MENU_DELETE, R.string.audio_context_menu_delete);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case MENU_DOWNLOAD_AND_PLAY:
			{
				// The pending intent built for this track lets the cache start playback when the
				// download finishes; it goes to the bound service directly, or in the
				// AUTOPLAY_INTENT extra of a start command when unbound.
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// A fresh id is created for each download-and-play request and passed to
						// buildPendingIntent with the playlist and track.
						int requestCode = RequestCodes.next();

						PendingIntent autoPlayIntent = Podcast37186.buildPendingIntent(this, playlist, trackIndex, currentItem.title, requestCode);
						if (cacheService != null)
						{
							cacheService.download(getCurrentItemUri(), false, true, autoPlayIntent);
						}
						else
						{
							Intent downloadIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUri());
							downloadIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", autoPlayIntent);
							startService(downloadIntent);
						}
						getActivityTitleForAnalytics();
					}
				}
				break;
			}
			case MENU_DOWNLOAD:
			{
				// Same as the options menu's download: the bound cache is used with autoplay off,
				// otherwise a DOWNLOAD start command carries the URI.
				if (cacheService != null)
				{
					// Do not auto-play now:
					cacheService.download(getCurrentItemUri(), false);
				}
				else
				{
					// As a fallback, try to start the service.
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", this.getCurrentItemUri());
					intent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
					startService(intent);
				}
				break;
			}
			case MENU_STREAM:
			{
				// Stream ignores the preferred play mode, while MENU_PLAY uses playbackMode as
				// read from the preferences in onStart.
				startPlayback(PlayMode.STREAM);
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_PLAY:
			{
				startPlayback(playbackMode);
				getActivityTitleForAnalytics();
				break;
			}
			case MENU_CANCEL_DOWNLOAD:
			{
				if (cacheService != null)
				{
					cacheService.cancelDownload(getCurrentItemUri());
				}
				break;
			}
			case MENU_PAUSE:
			{
				// pausePlayback repeats this check before doing anything.
				if (isCurrentTrackPlaying())
				{
					pausePlayback();
				}
				break;
			}
			case MENU_STOP:
			{
				// Stop reaches the player as a start command, and only while it holds this
				// playlist.
				if (isServiceOnPlaylist())
				{
					Intent stopIntent = new Intent("com.zenrivel.songslknew.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(stopIntent);
				}
				break;
			}
			case MENU_REWIND:
			{
				// Same steps as the options menu's rewind, including the reset of the playlist's
				// current item rather than the shown one.
				if (isServiceOnPlaylist())
				{
					audioService.seekTo(0);
					if (cacheService != null && playlist != null)
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
						{
							cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if (this.getSeekBar() != null && isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				break;
			}
			case MENU_DELETE:
			{
				// Delete uses the bound cache or, failing that, a DELETE start command with the
				// URI.
				if (cacheService != null)
				{
					cacheService.deleteCached(getCurrentItemUri());
				}
				else
				{
					Intent intent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", getCurrentItemUri());
					startService(intent);
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(item);
			}
		}
		// Every handled id reports the click as consumed, including cases that did nothing because
		// a service was unbound.
		return true;
	}

	// Audio controls:
	private boolean audioBound;
	/**
	 * Set only by the player connection, and cleared in onStop or on a disconnect; audioBound is
	 * true exactly while it was set by a successful connection.
	 */
	private AudioService audioService;
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			// The binder holds a reference to the service; if get returns null the connection is
			// ignored and audioBound stays false.
			ServiceBinder binder = (ServiceBinder)service;
			audioService = (AudioService)binder.serviceReference.get();
			if (audioService == null)
				return;

			audioBound = true;
			refreshPlaybackUi();
			// With a playlist of its own: an empty or missing service playlist is replaced by this
			// one; the same playlist is taken from the service so both share one object; a
			// different one is replaced only when it is not preparing, playing or paused.
			if (playlist != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSamePlaylist(servicePlaylist))
					{
						// Already the current playlist:
						playlist = servicePlaylist;
					}
					else
					{
						if (servicePlaylist.playerState == AudioService.PlayerState.Preparing ||
							servicePlaylist.playerState == AudioService.PlayerState.Playing ||
							servicePlaylist.playerState == AudioService.PlayerState.Paused)
						{
							// Another playlist is playing; don't override it with the current one:
						}
						else
						{
							audioService.setPlaylist(playlist);
							audioService.playerType = Podcast37186.PLAYER_TYPE_PLAYLIST;
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = Podcast37186.PLAYER_TYPE_PLAYLIST;
				}
				// The menu is rebuilt so onPrepareOptionsMenu sees the now-set audioService.
				supportInvalidateOptionsMenu();

				// When this track is the paused current item, the time label starts blinking at
				// once to show the paused state.
				if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.getPlayerState() == AudioService.PlayerState.Paused)
				{
					AudioItem current = playlist.getCurrentItem();
					if (current != null)
					{
						if (current.isSameItem(audioService.getCurrentItem()))
						{
							startBlink();
						}
					}
				}
			}
			else
			{
				// Without a playlist of its own, the activity takes the service's playlist only if
				// it is non-empty, of the playlist player type, and names this activity by full
				// class name or by a name contained in it; the view then shows that playlist's
				// current index.
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null)
				{
					if (servicePlaylist.size() > 0 && audioService.getPlayerType() == Podcast37186.PLAYER_TYPE_PLAYLIST)
					{
						// Adopt the service's playlist if it belongs to this activity:
						String thisActivity = Podcast37186_Episode.this.getClass().getName();
						if (thisActivity.equals(servicePlaylist.activityClassName) || thisActivity.contains(servicePlaylist.activityName))
						{
							playlist = servicePlaylist;
							loadTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			// Only the bound flag and the reference are cleared here.
			audioBound = false;
			audioService = null;
		}
	};

	private boolean isServiceOnPlaylist()
	{
		// True when the service holds the same playlist as this view, whatever track it is on.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private boolean isCurrentTrackSelected()
	{
		// Uses the playlist's own current index, without asking the service.
		return (playlist != null && playlist.getCurrentIndex() == trackIndex);
	}

	private boolean isCurrentTrackPlaying()
	{
		// Stricter than isServiceOnPlaylist: the service's current track index must also equal the
		// shown trackIndex.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex);
	}

	private boolean canDownload(String uriString)
	{
		// With the cache unbound nothing can be downloaded; otherwise every state except queued,
		// downloading, downloaded and playing allows a download.
		if (cacheService == null)
			return false;
		CacheItem.State state = cacheService.getState(uriString);
		return state != CacheItem.State.QUEUED &&
			state != CacheItem.State.DOWNLOADING &&
			state != CacheItem.State.DOWNLOADED &&
			state != CacheItem.State.PLAYING;
	}

	private boolean isDownloading(String uriString)
	{
		// Used for the cancel item in updateDownloadMenuItems, which, unlike onPrepareOptionsMenu,
		// ignores queued items.
		if (cacheService == null)
			return false;
		CacheItem.State state = cacheService.getState(uriString);
		return state == CacheItem.State.DOWNLOADING;
	}

	private boolean isPending(String uriString)
	{
		// Queued or downloading, the states in which a cancel makes sense in the context menu and
		// onPrepareOptionsMenu.
		if (cacheService == null)
			return false;
		CacheItem.State state = cacheService.getState(uriString);
		return state == CacheItem.State.QUEUED ||
			state == CacheItem.State.DOWNLOADING;
	}

	private void pausePlayback()
	{
		// Only send the pause command to the service when the current track is playing (not selected):
		if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex)
		{
			// The cache entry is marked paused first, then the PAUSE command goes to the player as
			// a start request.
			if (cacheService != null)
			{
				cacheService.setState(getCurrentItemUri(), CacheItem.State.PAUSED);
			}
			Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * Marker for no track, and the default of every TRACK_INDEX extra read in this class.
	 */
	private static final int NO_POSITION = -1;

	private int getSeekProgress()
	{
		// Zero when there is no seek bar; the value is in milliseconds, since the bar's max is the
		// duration in seconds times 1000.
		int currentProgress = 0;
		if (this.getSeekBar() != null)
			currentProgress = seekBar.getProgress();
		return currentProgress;
	}

	private void startPlayback(PlayMode playbackSource)
	{
		// Local files and assets play at once; a remote item that is not a live stream plays at
		// once if cached or if streaming was asked, and is otherwise queued for download with
		// autoplay. Live streams fall through with no action.
		if (playlist == null || !playlist.isValidIndex(trackIndex))
			return;

		if (audioService != null)
		{
			// The service is pointed at this playlist and activated before the PLAY command, so
			// the command's TRACK_INDEX refers to this playlist.
			audioService.setPlaylist(playlist);
			audioService.playerType = Podcast37186.PLAYER_TYPE_PLAYLIST;
			audioService.setActive(true);
		}

		AudioItem currentItem = playlist.getItem(trackIndex);
		if (currentItem == null)
			return;

		if (currentItem.isLocalFile() || currentItem.isAsset())
		{
			Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
			intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
			intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", Podcast37186.PLAYER_TYPE_PLAYLIST);
			// The seek bar's position becomes the start point and is stored in the cache too, so a
			// drag made while another track was playing resumes from the dragged place.
			int currentProgress = getSeekProgress();
			intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", currentProgress);
			if (cacheService != null)
				cacheService.setProgress(currentItem.uri, currentProgress);
			updateStatus(CacheItem.State.PLAYING);
			startPlayService(intent);
		}
		else if (!currentItem.isLiveStream() && currentItem.isRemote())
		{
			if (cacheService != null)
			{
				if (cacheService.hasFile(currentItem.uri))
				{
					Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", Podcast37186.PLAYER_TYPE_PLAYLIST);
					int currentProgress = getSeekProgress();
					intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", currentProgress);
					cacheService.setProgress(currentItem.uri, currentProgress);

					// Status shows streaming only when the service's current item is this one and
					// it is streaming; otherwise it shows playing.
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isStreaming())
						updateStatus(CacheItem.State.STREAMING);
					else
						updateStatus(CacheItem.State.PLAYING);
					startPlayService(intent);
				}
				else if (playbackSource == PlayMode.STREAM)
				{
					Intent intent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", Podcast37186.PLAYER_TYPE_PLAYLIST);
					int currentProgress = getSeekProgress();
					intent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", currentProgress);
					cacheService.setProgress(currentItem.uri, currentProgress);
					// The mirror case: streaming is the label unless the service is already
					// playing this item from a cached file.
					if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri) && audioService.isPlayingCachedFile())
						updateStatus(CacheItem.State.PLAYING);
					else
						updateStatus(CacheItem.State.STREAMING);
					startPlayService(intent);
				}
				else if (canDownload(currentItem.uri))
				{
					String from = currentItem.uri;
					if (from != null && from.length() > 0)
					{
						// Downloads need external storage; without it only a toast is shown and
						// nothing is queued.
						if (StorageState.isExternalStorageAvailable())
						{
							// Remember the current position:
							cacheService.setProgress(currentItem.uri, getSeekProgress());

							// Autoplay once downloaded, the opposite of the menu's download entry:
							// the cache sends this play request when the file is in.
							if (!cacheService.download(from, false, true, Podcast37186.buildPendingIntent(this, playlist, trackIndex, currentItem.title, RequestCodes.next())))
							{
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
			}
		}
	}

	private String getCurrentItemUri()
	{
		// Returns the URI of the item at trackIndex, or an empty string when there is no playlist
		// or no item there.
		if (playlist != null)
		{
			AudioItem currentItem = playlist.getItem(trackIndex);
			if (currentItem != null)
				return currentItem.uri;
		}
		return "";
	}

	private boolean isCurrentItem(String uriString)
	{
		// Null and empty URIs never count as the current item, so broadcasts with a missing extra
		// are ignored.
		return (uriString != null && uriString.length() > 0 && uriString.equals(getCurrentItemUri()));
	}

	private TextView statusText;
	private void updateStatus(CacheItem.State state)
	{
		// Stopped and ready clear the status text; any other state shows its label.
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);

		if (statusText != null)
		{
			if (state == CacheItem.State.STOPPED || state == CacheItem.State.READY)
			{
				statusText.setText("");
			}
			else
			{
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private CacheItem.State getCacheState(String uriString)
	{
		// NONE while the cache is unbound.
		CacheItem.State cacheState = CacheItem.State.NONE;
		if (cacheService != null)
			cacheState = cacheService.getState(uriString);
		return cacheState;
	}

	private void setStatusText(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if (statusText != null)
			statusText.setText(message);
	}

	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if (downloadProgress != null)
		{
			downloadProgress.setVisibility(View.GONE);
		}
	}

	private void loadTrack(int position)
	{
		// An index with no item is ignored and leaves trackIndex unchanged. Otherwise the method
		// fills the labels, restores cache status and saved position, sets the duration, updates
		// the menu items and syncs buttons with the player.
		if (playlist == null)
			return;

		AudioItem item = playlist.getItem(position);

		if (item == null)
			return;

		trackIndex = position;

		String title = item.title;
		String description = item.description;
		String date = "";

		// A parseable date becomes an abbreviated relative span measured from now; an unparseable
		// one is shown as the raw text.
		if (item.date != null && item.date.length() > 0)
		{
			Date parsed = DateParser.parse(item.date);
			Date now = new Date();
			if (parsed != null)
				date = DateUtils.getRelativeTimeSpanString(parsed.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				date = item.date;
		}

		TextView titleLabel = (TextView)findViewById(R.id.title_text);
		if (titleLabel != null)
			titleLabel.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if (trackIndex != NO_POSITION && playlist != null)
		{
			// The position is shown one-based: index 0 in a 12-item playlist passes 1 and 12 to
			// x_of_y.
			String trackString = getString(R.string.x_of_y,
				(trackIndex + 1),
				playlist.size());
			if (trackText != null)
			{
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		}
		else if (trackText != null)
			trackText.setVisibility(View.GONE);

		TextView dateLabel = (TextView)findViewById(R.id.date_text);
		if (date != null && date.length() > 0)
		{
			if (dateLabel != null)
			{
				dateLabel.setText(date);
				dateLabel.setVisibility(View.VISIBLE);
			}
		}
		else if (dateLabel != null)
			dateLabel.setVisibility(View.GONE);

		TextView descriptionLabel = (TextView)findViewById(R.id.description_text);
		if (descriptionLabel != null)
		{
			if (description != null)
				descriptionLabel.setText(description);
			else
				descriptionLabel.setText(getString(R.string.no_description));
		}

		// Artist heading, divider and text are shown or hidden together.
		TextView artistHeadingLabel = (TextView)findViewById(R.id.artist_heading);
		View artistDividerLine = findViewById(R.id.artist_line);
		TextView artistLabel = (TextView)findViewById(R.id.artist_text);

		String artist = "";
		if (artist != null && artist.length() > 0)
		{
			if (artistHeadingLabel != null)
				artistHeadingLabel.setVisibility(View.VISIBLE);
			if (artistDividerLine != null)
				artistDividerLine.setVisibility(View.VISIBLE);
			if (artistLabel != null)
			{
				artistLabel.setText(artist);
				artistLabel.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeadingLabel != null)
				artistHeadingLabel.setVisibility(View.GONE);
			if (artistDividerLine != null)
				artistDividerLine.setVisibility(View.GONE);
			if (artistLabel != null)
				artistLabel.setVisibility(View.GONE);
		}

		updateCacheStatus(item.uri);

		// The download bar stays visible only while the cache reports this URI as downloading;
		// progress broadcasts show it again.
		if (getCacheState(item.uri) != CacheItem.State.DOWNLOADING)
		{
			this.hideDownloadProgress();
		}
		restoreSeekProgress(item.uri);

		// Duration is in seconds here while the seek bar works in milliseconds, so a 90-second
		// item sets a max of 90000.
		if (item.duration > 0)
		{
			setTotalTime(TimeFormatter.formatSeconds(item.duration));
			if (getSeekBar() != null)
				seekBar.setMax(item.duration * 1000);
		}

		updatePlayMenuItem();
		updateDownloadMenuItems();

		syncWithService();

		getActivityTitleForAnalytics();
		String analyticsCategory = "Podcast (" + ResourceHelper.getThemeName(this, sourceId) + ")";
	}

	private void updatePlayMenuItem()
	{
		// Visibility changes and the menu is invalidated only when the computed value differs, so
		// loading a track does not rebuild the menu needlessly.
		if (gotoCurrentItem != null)
		{
			boolean wasVisible = gotoCurrentItem.isVisible();

			boolean isVisible = audioService != null && trackIndex != NO_POSITION && isServiceOnPlaylist() && !isCurrentTrackSelected();
			if (wasVisible != isVisible)
			{
				gotoCurrentItem.setVisible(isVisible);
				supportInvalidateOptionsMenu();
			}
		}
	}

	private void updateDownloadMenuItems()
	{
		// Same rules as onPrepareOptionsMenu except that cancel follows isDownloading, and the
		// menu is invalidated only when some item changed; with no cache or playlist, all three
		// are hidden.
		if (cacheService != null && playlist != null)
		{
			boolean changed = false;
			String fromUri = getCurrentItemUri();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isPodcast = item != null && item.isRemote() && !cacheService.hasFile(fromUri);

			if (downloadItem != null)
			{
				boolean isVisible = downloadItem.isVisible();
				boolean shouldBeVisible = isPodcast && canDownload(fromUri);
				if (isVisible != shouldBeVisible)
				{
					downloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				boolean isVisible = cancelDownloadItem.isVisible();
				boolean shouldBeVisible = isPodcast && isDownloading(fromUri);
				if (isVisible != shouldBeVisible)
				{
					cancelDownloadItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}
			if (deleteItem != null)
			{
				boolean isVisible = deleteItem.isVisible();
				boolean shouldBeVisible = !isPodcast && cacheService.hasFile(this.getCurrentItemUri());
				if (isVisible != shouldBeVisible)
				{
					deleteItem.setVisible(shouldBeVisible);
					changed = true;
				}
			}

			if (changed)
			{
				supportInvalidateOptionsMenu();
			}
		}
		else
		{
			boolean changed = false;
			if (downloadItem != null && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changed = true;
			}
			if (cancelDownloadItem != null && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changed = true;
			}
			if (deleteItem != null && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changed = true;
			}

			if (changed)
			{
				supportInvalidateOptionsMenu();
			}
		}
	}

	private CacheItem.State resolveCacheState(String fromUri, CacheItem.State fallbackState)
	{
		// The cache's state for the URI wins; NONE, or an unbound cache, falls back to the given
		// player-derived state. Example: a downloaded file that is playing shows DOWNLOADED rather
		// than PLAYING.
		CacheItem.State resolvedState = (cacheService != null) ? cacheService.getState(fromUri) : CacheItem.State.NONE;
		if (resolvedState != CacheItem.State.NONE)
			return resolvedState;
		return fallbackState;
	}

	private void syncWithService()
	{
		if (audioService != null)
		{
			// Applies the same state mapping as STATE_CHANGED broadcasts in AudioServiceReceiver,
			// but buttons follow isPlaying alone here, not whether this track is the one playing.
			updateButtons(audioService.isPlaying());
			AudioService.PlayerState state = audioService.getPlayerState();
			if (state == AudioService.PlayerState.Playing)
			{
				refreshPlaybackUi();
				stopBlink();
				updateStatus(resolveCacheState(getCurrentItemUri(), CacheItem.State.PLAYING));
			}
			else if (state == AudioService.PlayerState.Paused)
			{
				startBlink();
				updateStatus(CacheItem.State.PAUSED);
			}
			else if (state == AudioService.PlayerState.Stopped)
			{
				resetSeekBar();
				stopBlink();
				updateStatus(resolveCacheState(getCurrentItemUri(), CacheItem.State.STOPPED));
			}
			else if (state == AudioService.PlayerState.Preparing)
			{
				stopBlink();
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(trackIndex);
					// Buffering shows only for a remote item with no cached copy, or when the
					// cache is unbound.
					if (item != null && item.isRemote() && (cacheService == null || !cacheService.hasFile(item.uri)))
						setStatusText(getString(R.string.buffering));
				}
			}
		}
	}

	private void updateCacheStatus(String fromUri)
	{
		if (cacheService != null)
		{
			CacheItem.State cacheStatus = cacheService.getState(fromUri);
			updateStatus(cacheStatus);
		}
	}

	private void restoreSeekProgress(String fromUri)
	{
		if (cacheService != null)
		{
			// A saved position of zero or less leaves the seek bar as it is.
			int cacheProgress = cacheService.getProgress(fromUri);
			if (cacheProgress > 0 && this.getSeekBar() != null)
			{
				seekBar.setProgress(cacheProgress);
				setCurrentTime(TimeFormatter.formatMillis(cacheProgress));
			}
		}
	}

	private void resetSeekBar()
	{
		// Reset the player:
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		// The current time resets even when no seek bar is found.
		setCurrentTime("0:00");
	}

	private void refreshPlaybackUi()
	{
		// Always looks the seek bar up again. With a prepared player on this track, it shows live
		// position and duration and schedules progressUpdater while playing; otherwise it shows
		// the cache's saved position for the shown item, or zero.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null)
		{
			boolean usePlaylistPosition = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
			if (audioService.isPrepared() && usePlaylistPosition)
			{
				// Restore the maximum:
				seekBar.setMax(audioService.getDuration());
				int seekProgress = audioService.getCurrentPosition();
				if (seekProgress > 0)
				{
					seekBar.setProgress(seekProgress);
					setCurrentTime(TimeFormatter.formatMillis(seekProgress));
				}
				else
				{
					// In case it's previously set:
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				// Get the full progress display:
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}

				// Start the progress updater:
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
			}
			else
			{
				// Ensure that the progress is reset:
				AudioItem item = null;
				if (playlist != null)
					item = playlist.getItem(trackIndex);

				if (cacheService != null && item != null)
				{
					int cacheProgress = cacheService.getProgress(item.uri);
					if (cacheProgress > 0)
					{
						seekBar.setProgress(cacheProgress);
						setCurrentTime(TimeFormatter.formatMillis(cacheProgress));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// A new listener replaces the old one on each refresh. Only user drags act: the player
			// seeks only when on this track, but the time label and the cache's saved position
			// follow the drag for any track.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser && audioService != null)
					{
						if ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));

						if (cacheService != null)
						{
							cacheService.setProgress(getCurrentItemUri(), progress);
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
				}
			});

			// Pause shows only when the service is playing this exact track.
			updateButtons(audioService.isPlaying() && ((playlist != null&& playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.currentTrackIndex == trackIndex));
		}
	}

	private void updateButtons(boolean showPause)
	{
		// Exactly one of play and pause is visible, and a tap on the button row runs the matching
		// action.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (buttonsView == null)
			buttonsView = findViewById(R.id.buttons);

		if (buttonsView != null)
			buttonsView.setOnClickListener(showPause ? pauseClickListener : playClickListener);

		if (playButton != null)
			playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
	}

	private ImageButton playButton;
	private ImageButton pauseButton;
	private View buttonsView;
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	/**
	 * Default until onStart reads the preference.
	 */
	private PlayMode playbackMode = PlayMode.STREAM;
	final class PlayClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			startPlayback(playbackMode);
			getActivityTitleForAnalytics();
		}
	}
	final class PauseClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View view)
		{
			pausePlayback();
		}
	}

	/**
	 * Runs the delayed status restore after a cache deletion.
	 */
	private final Handler handler = new Handler();

	private SeekBar seekBar;
	private SeekBar getSeekBar()
	{
		// Lazy lookup; onStop clears the field so the next call finds the view again.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}

	private Runnable progressUpdater = new Runnable()
	{
		public void run()
		{
			// Tick posted every 1000 ms on the seek bar. It updates the bar only while the service
			// is on this track, and stops rescheduling once the service is no longer playing, so a
			// pause gets one last update.
			if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused()))
			{
				// get the current position from the media player:
				boolean usePlaylistPosition = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
				if (usePlaylistPosition)
				{
					int position = audioService.getCurrentPosition();
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						// Just in case it's reset:
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	private boolean playerBindPending;
	private void startPlayService(Intent intent)
	{
		// The command goes out with startService first; if the player is not bound yet, the same
		// intent also binds it and the connection callback refreshes the view, otherwise the view
		// refreshes now.
		startService(intent);
		if (!audioBound)
		{
			playerBindPending = true;
			bindService(intent, audioConnection, AudioService.BIND_AUTO_CREATE);
		}
		else
			refreshPlaybackUi();
	}

	/**
	 * Each receiver field is non-null exactly while it is registered with localBroadcastManager.
	 */
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;
	private AudioServiceReceiver audioReceiver;
	private int toolbarColor;
	/**
	 * Accent used until applyThemeColor resolves one from the theme or the swatch.
	 */
	private int accentColor = 0xDFFFFFFF;

	// Audio Cache Service:
	private boolean cacheBound;
	/**
	 * Set in onStart before binding so a second start does not bind again; onStop clears it along
	 * with cacheBound.
	 */
	private boolean cacheBindPending;
	private AudioCacheService cacheService;
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName className, IBinder service)
		{
			ServiceBinder binder = (ServiceBinder)service;
			cacheService = (AudioCacheService)binder.serviceReference.get();
			// Unlike the player connection, cacheBound is set even when the reference is empty.
			cacheBound = true;

			if (cacheService != null)
			{
				// Selects the shared cache file and requests a merge with this podcast's file; a
				// LOADED broadcast for either name later refreshes the menu items.
				cacheService.selectFile("audio_cache.dat");
				cacheService.requestMerge("Podcast37186_cache.dat");

				if (playlist != null)
				{
					// Restore the cached status and, unless this track is the one playing, the saved position:
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null)
					{
						updateCacheStatus(item.uri);

						if (audioService != null)
						{
							boolean usePlaylistPosition = ((playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentTrackIndex == trackIndex));
							if (!usePlaylistPosition)
								restoreSeekProgress(item.uri);
						}
						else
						{
							restoreSeekProgress(item.uri);
						}
					}

					// Refreshed here because loadTrack hides the download items while the cache is
					// still unbound.
					updateDownloadMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	// Receivers
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			// Dispatches on the player's broadcast action; each branch touches the view only for
			// the shown item or track.
			String action = intent.getAction();
			if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action))
			{
				String status = intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
				int playerType = intent.getIntExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.zenrivel.songslknew.extra.CURRENT_ITEM");
				// A state change counts only if it comes from the playlist player, names this
				// playlist's current item, and that item is the shown track; any other state
				// change resets the seek bar, shows play and stops the blink.
				if (playerType == Podcast37186.PLAYER_TYPE_PLAYLIST && playlist != null && item != null && playlist.getCurrentIndex() == trackIndex && item.isSameItem(playlist.getCurrentItem()))
				{
					// The STATE extra must be a PlayerState constant name. Enum.valueOf throws
					// on null or on an unknown name.
					AudioService.PlayerState playbackState = AudioService.PlayerState.valueOf(status);
					updateButtons(playbackState == AudioService.PlayerState.Playing);

					if (playbackState == AudioService.PlayerState.Playing)
					{
						refreshPlaybackUi();
						stopBlink();
						updateStatus(resolveCacheState(getCurrentItemUri(), CacheItem.State.PLAYING));
					}
					else if (playbackState == AudioService.PlayerState.Paused)
					{
						startBlink();
						updateStatus(CacheItem.State.PAUSED);
					}
					else if (playbackState == AudioService.PlayerState.Stopped)
					{
						resetSeekBar();
						stopBlink();
						updateStatus(resolveCacheState(getCurrentItemUri(), CacheItem.State.STOPPED));
					}
					else if (playbackState == AudioService.PlayerState.Preparing)
					{
						stopBlink();
						if (playlist != null)
						{
							AudioItem playlistItem = playlist.getItem(trackIndex);
							if (playlistItem != null && playlistItem.isRemote() && (cacheService == null || !cacheService.hasFile(playlistItem.uri)))
								setStatusText(getString(R.string.buffering));
						}
					}

					// The go-to-current item is reconsidered only on a change to Playing.
					playbackState = AudioService.PlayerState.valueOf(status);
					if (playbackState == AudioService.PlayerState.Playing)
					{
						updatePlayMenuItem();
					}
				}
				else
				{
					resetSeekBar();
					updateButtons(false);
					stopBlink();
				}
			}
			else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action))
			{
				String audioSource = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");
				// Position updates for other items are ignored; a matching one moves the seek bar
				// and is saved to the cache as the resume point.
				if (isCurrentItem(audioSource))
				{
					int seekPosition = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);

					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null)
					{
						cacheService.setProgress(audioSource, seekPosition);
					}
				}
			}
			else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action))
			{
				// When the service moves to another track, the view follows it; loadTrack ignores
				// an index with no item.
				int trackIndex = intent.getIntExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", NO_POSITION);
				if (trackIndex != Podcast37186_Episode.this.trackIndex)
				{
					loadTrack(trackIndex);
				}
			}
			else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action))
			{
				// Error status is shown only while the player is bound.
				if (audioService != null)
				{
					updateStatus(CacheItem.State.ERROR);
				}
			}
		}
	}

	/**
	 * Each run flips the current-time label between visible and invisible, with the timing left to
	 * BlinkRunnable; nothing changes until setCurrentTime has looked the label up.
	 */
	private BlinkRunnable blinkTimer = new BlinkRunnable(new Runnable()
	{
		public void run()
		{
			if (currentTimeText != null)
			{
				if (blinkVisible)
					currentTimeText.setVisibility(View.VISIBLE);
				else
					currentTimeText.setVisibility(View.INVISIBLE);

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Set lazily by setCurrentTime and used by the blink timer.
	 */
	private TextView currentTimeText;
	private boolean blinkVisible = false;
	private void startBlink()
	{
		if (blinkTimer != null)
			blinkTimer.start();
	}
	private void stopBlink()
	{
		// Needs the label to exist, and leaves it visible after stopping the timer.
		if (blinkTimer != null && currentTimeText != null)
		{
			blinkTimer.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	private TextView totalTimeText;
	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
			totalTimeText.setText(totalTime);
	}
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
			currentTimeText.setText(currentTime);
	}

	// Progress receiver:
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// Bytes become kilobytes for the progress bar, which hides once progress reaches the
			// total; 512000 of 1024000 bytes shows it half full. With a total of zero or less only
			// the byte count is shown.
			if ("com.zenrivel.songslknew.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					long progress = intent.getLongExtra("com.zenrivel.songslknew.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("com.zenrivel.songslknew.extra.TOTAL_BYTES", 0L);
					if (total > 0)
					{
						setStatusText(TimeFormatter.formatByteProgress(context, progress, total, context.getString(R.string.downloading_x_of_y_bytesize)));
						int progressKB = TimeFormatter.toKilobytes(progress);
						int totalKB = TimeFormatter.toKilobytes(total);
						if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if (downloadProgress != null)
						{
							downloadProgress.setMax(totalKB);
							downloadProgress.setProgress(progressKB);
							downloadProgress.setVisibility((progressKB < totalKB) ? View.VISIBLE : View.GONE);
						}
					}
					else
						setStatusText(TimeFormatter.formatBytes(context, progress, context.getString(R.string.downloading_x_bytesize)));

					updateDownloadMenuItems();
				}
			}
			else if ("com.zenrivel.songslknew.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				// Downloader cancellation also hides the progress bar, which the cache's cancel
				// broadcast does not.
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					updateStatus(CacheItem.State.CANCELLED);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
			else if ("com.zenrivel.songslknew.FileDownloader.broadcast.ERROR".equals(action))
			{
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					// A non-empty error message is shown as text; otherwise the generic error
					// label is used.
					String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatus(CacheItem.State.ERROR);
					hideDownloadProgress();
					updateDownloadMenuItems();
				}
			}
		}
	}

	// Audio Cache Receiver:
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
				// Only the two cache files this activity selects trigger a menu refresh.
				if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast37186_cache.dat")))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					updateDownloadMenuItems();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// Download finished or already cached: the bar hides, menus refresh and the status
				// shows downloaded.
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					hideDownloadProgress();
					updateDownloadMenuItems();
					updateStatus(CacheItem.State.DOWNLOADED);

					if (cacheService != null && playlist != null)
					{
						// Save this file's playback position along with the new state, if known:
						int currentProgress = -1;
						// Stays -1 when the player is unbound or on another item; then only the
						// state is stored and the saved position is kept.
						if (audioService != null && isCurrentItem(audioService.getCurrentItem().uri))
						{
							currentProgress = audioService.getCurrentPosition();
						}
						if (currentProgress != -1)
							cacheService.setProgressAndState(intentUri, currentProgress, CacheItem.State.DOWNLOADED);
						else
							cacheService.setState(intentUri, CacheItem.State.DOWNLOADED);
					}
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action))
			{
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					setStatusText(context.getString(R.string.status_deleted));

					// The deleted message shows for 4.5 seconds, then the status is recomputed
					// from the player, or from the cache when the player is idle or unbound.
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								if (audioService != null)
								{
									if (audioService.isPlaying())
										updateStatus(CacheItem.State.PLAYING);
									else if (audioService.isPaused())
										updateStatus(CacheItem.State.PAUSED);
									else if(cacheService != null)
										updateStatus(cacheService.getState(getCurrentItemUri()));
								}
								else if (cacheService != null)
								{
									updateStatus(cacheService.getState(getCurrentItemUri()));
								}

								updateDownloadMenuItems();
							}

						}, 4500);
					}
					Toast.makeText(Podcast37186_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				// Cache cancellation updates status and menus but leaves the download bar as it
				// is.
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					updateStatus(CacheItem.State.CANCELLED);
					updateDownloadMenuItems();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action))
			{
				String intentUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (intentUri != null && intentUri.length() > 0 && intentUri.equals(getCurrentItemUri()))
				{
					String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
					if (errorMessage != null && errorMessage.length() > 0)
						setStatusText(context.getString(R.string.error_message, errorMessage));
					else
						updateStatus(CacheItem.State.ERROR);
					updateDownloadMenuItems();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String intentFile = intent.getStringExtra("com.zenrivel.songslknew.extra.FILE");
				// Cache state changes for the shown item update status and menus; this broadcast
				// carries the URI in FILE, not FROM_URI.
				if (intentFile != null && intentFile.length() > 0 && intentFile.equals(getCurrentItemUri()))
				{
					String statusString = intent.getStringExtra("com.zenrivel.songslknew.extra.STATUS");
					if (statusString != null)
					{
						// The STATUS extra must be a CacheItem.State constant name. Enum.valueOf throws
						// on an unknown one.
						CacheItem.State status = CacheItem.State.valueOf(statusString);
						updateStatus(status);
						updateDownloadMenuItems();
					}
				}
			}
		}
	}
}
