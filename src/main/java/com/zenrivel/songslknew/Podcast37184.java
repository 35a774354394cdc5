package com.zenrivel.songslknew;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Podcast37184 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
	PlaylistAdapter.ContextMenuListener
{
   /**
    * Static, so every instance of this activity shares it; onCreateContextMenu checks it before
    * adding the two download entries for a cacheable remote item.
    */
   private static boolean downloadMenuEnabled = true;
   /**
    * One checker shared by all instances of this activity; isParentReachable passes it this
    * activity and the name "material".
    */
   private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

   @Override
   protected boolean isParentReachable()
   {
      return parentChecker.isReachable(this, "material");
   }

   /**
    * The parent class names come from the activity_000_classes string array resource rather than
    * from code.
    */
   @Override
	public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast37184_activity_title);
	}

   @Override
   protected String getActivityTypeForAnalytics()
   {
      return "Podcast";
   }

	@Override
	protected boolean isToolbarEnabled() { return true; }

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean getHandleCustomWindowColor() { return false; }

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A colorValue of -1 is treated as "no swatch colour", so the previous toolbarColor is kept in
	 * that case.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorValue, int swatchType)
	{
		if (colorValue != -1)
		{
			toolbarColor = colorValue;
		}
	}

	@Override
	protected void setContentView() { setContentView(R.layout.audio_main); }

	/**
	 * Sets up the list, restores saved fields, then picks how the playlist is obtained: built
	 * synchronously from resource arrays, requested from the playlist manager, or left to a
	 * broadcast when the manager is already busy.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Obtained here because onStart registers all four receivers with it and onStop
		// unregisters them; onStart runs after onCreate, so the reference is already set by then.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast37184_activity_title);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks "not yet resolved"; the resolved theme id is later used for the share text when
		// no track text is available.
		if (themeId == -1)
			themeId = ResourceHelper.getThemeId(this);

		// Restore extras
		boolean gettingTrackInfo = false;
		if (savedInstanceState != null)
		{
         // These keys must match the ones written in onSaveInstanceState exactly, including
         // "LastBad7Html"; a mismatch silently restores null or false.
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // A saved pendingItem means a track info request was running when the state was saved;
         // gettingTrackInfo records that so the playlist load below uses a max age of 0 instead of
         // ONE_DAY.
         pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
         if (pendingItem != null)
            gettingTrackInfo = true;
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// A restored error or status message is written back into the track title view
			// straight away, so it survives rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				showStatusText(statusText);

			// These three flags override what the branches below would otherwise compute:
			// playlistExpandable is recomputed when the manager is idle, but kept as restored when
			// it is busy.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// Auto-play track requested by the starting intent
		{
			Intent intent = getIntent();
			if (intent != null)
			{
				// -1 means no auto-play; bindAdapter or audioConnection's onServiceConnected plays
				// this index once the service is bound and then resets it to -1.
				autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
				intent.getBooleanExtra("fromNotification", false);
			}
		}

		startFirstTrack = false;

		// First check if the PlaylistManager is loading or expanding already; if so, don't try to start another
		if (!Podcast37184_PlaylistManager.isBusyLoadingOrExpanding(this))
		{
			// See if the playlist can be expanded
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Podcast37184_track_types,
				R.array.Podcast37184_track_files);
			// Expandable playlists are loaded asynchronously; the PLAYLIST_LOADED or
			// PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver finishes the job.
			if (playlistExpandable)
			{
				// Keeps the refresh item in the options menu, since onCreateOptionsMenu removes it
				// when this flag is false.
				needRefreshAction = true;
				// A restored track info request or open track info dialog passes a max age of 0.
				loadPlaylist(gettingTrackInfo || showingTrackInfo ? 0 : ONE_DAY);
			}
			else
			{
				// Not expandable: build the playlist from the resource arrays.
				Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
				// Same folder as in expandPlaylist; onPrepareDialog prefixes asset uris with it
				// when opening an asset for track info.
				playlistBuilder.folder = "Podcast37184/podcast_playlist_3";
				// The four arrays are parallel: entry i of files, titles, descriptions and types
				// describes track i.
				Playlist.PlaylistExpander updatedPlaylistBuilder = playlistBuilder.addTracks(this,
					R.array.Podcast37184_track_files,
					R.array.Podcast37184_track_titles,
					R.array.Podcast37184_track_descriptions,
					R.array.Podcast37184_track_types);
				updatedPlaylistBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
				// In onCreate neither playlist nor audioService is set yet on a fresh instance, so
				// getShuffleMode falls through to SEQUENTIAL here.
				updatedPlaylistBuilder.shuffleMode = getShuffleMode();
				updatedPlaylistBuilder.repeatMode = Playlist.RepeatMode.OFF;
				// Names the activity class stored with the playlist; it is the same episode screen
				// that onItemClick opens.
				updatedPlaylistBuilder.activityClassName = "com.zenrivel.songslknew.Podcast37184_Episode";

				playlist = updatedPlaylistBuilder.build();

				// The list appears at once; audioService is still null at this point, so
				// bindAdapter skips auto-play and audioConnection's onServiceConnected handles it
				// instead.
				bindAdapter();
			}
		}
		else
		{
			// The PlaylistManager is already busy; we'll be notified in the broadcast receiver when it's done.
			if (savedInstanceState == null)
			{
				// With no saved state the flags are recomputed; with saved state the restored
				// values stay, because the manager's broadcast will replace the playlist anyway.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast37184_track_types,
					R.array.Podcast37184_track_files);
			}

			// If the options menu does not exist yet, startRefreshProgress only sets
			// startProgressWhenReady and onCreateOptionsMenu starts the spinner later.
			if (Podcast37184_PlaylistManager.isExpanding(this))
				startRefreshProgress();
		}

		// Makes the hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
      // Remember the display rotation
      Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
      // getDefaultDisplay can return null, so the rotation keeps its -1 default in that case.
      if (display != null)
      {
         displayRotation = display.getRotation();
      }
	}

   /**
    * Produces "podcast_event": "Podcast".toLowerCase() gives "podcast", then "_event" is appended.
    */
   private static String analyticsEventName()
   {
      return "Podcast".toLowerCase() + "_event";
   }

   @Override
	public void onStart()
	{
		super.onStart();

      // Re-read on every start so a change made in PodcastPreferences takes effect when the user
      // returns.
      streamMode = PodcastPreferences.getDefaultPlayMode(this);

		// audioBinding is true between bindService and onServiceConnected, so a second onStart in
		// that window does not bind twice.
		if (!audioBound && !audioBinding)
		{
         audioBinding = true;
         Intent startServiceIntent = new Intent("com.zenrivel.songslknew.audio.action.START", null, Podcast37184.this, AudioService.class);
         // Player type 2 is the same value this class writes to audioService.playerType and puts
         // in buildPlayIntent, so all paths report one player type.
         startServiceIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
         bindService(startServiceIntent, audioConnection, Context.BIND_AUTO_CREATE);
      }

		// The cache service is started as well as bound, so it keeps running after onStop unbinds
		// it; cacheStarting prevents a second start and bind before the connection reports back.
		if (!cacheBound && !cacheStarting)
		{
			// Start the cache service and bind to it
			cacheStarting = true;
			Intent startServiceIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(startServiceIntent);
			bindService(startServiceIntent, cacheConnection, Context.BIND_IMPORTANT | Context.BIND_AUTO_CREATE);
		}
		else if (cacheBound && audioCacheService != null)
		{
			// Reached when onStart runs while the cache service is still bound; it repeats the
			// file selection and merge request that cacheConnection makes on connect.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestMerge("Podcast37184_cache.dat");
		}

		// Each receiver is created only when its field is null, and onStop nulls the fields after
		// unregistering, so each start registers exactly one instance of each.
		if (cacheReceiver == null)
		{
			// Listen for local broadcast messages that have our STATUS_CHANGE, etc. actions.
			IntentFilter cacheFilter = new IntentFilter("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.LOADED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.zenrivel.songslknew.AudioCache.broadcast.ERROR");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				localBroadcastManager.registerReceiver(cacheReceiver, cacheFilter);
		}

		// These broadcasts come from AudioService; AudioServiceReceiver discards them unless the
		// service is playing this activity's playlist.
		if (audioServiceReceiver == null)
		{
			// Listen for local broadcasts that have to do with various audio service actions.
			IntentFilter intentFilter = new IntentFilter("com.zenrivel.songslknew.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.zenrivel.songslknew.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.zenrivel.songslknew.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.zenrivel.songslknew.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (ringtoneReceiver == null)
		{
			// Listen to broadcasts from an intent service that sets ringtones.
			IntentFilter ringtoneFilter = new IntentFilter("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.zenrivel.songslknew.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
		}

		// The action names carry this activity's Podcast37184.PlaylistManager prefix, so
		// broadcasts from other podcast screens' managers don't match this filter.
		if (playlistReceiver == null)
		{
			// Listen for local broadcast messages that report the result of loading, saving, expanding playlists.
			IntentFilter playlistFilter = new IntentFilter("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				localBroadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		}
	}

	/**
	 * onRestart runs before onStart when returning from the stopped state, so an expandable
	 * playlist is refreshed: re-expanded if its status is EXPANDED, reloaded with a one-day max
	 * age if SAVED, and left alone for any other status.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			// If we're resuming the activity, try to refresh the playlist
			AdHelper.reset();
			// The status is read from the manager's stored state, not from a field here, so it
			// reflects work finished while this activity was stopped.
			PlaylistStatus status = Podcast37184_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(ONE_DAY);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onBackPressed() { super.onBackPressed(); }

	/**
	 * Scroll position, player state and current track go to preferences on each pause, so they are
	 * stored even if the process dies before onStop.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		activityRetained = false;
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdHelper.loadAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}

   /**
    * Tears down in dependency order: the sync task is cancelled before the cache service reference
    * is dropped, and the cache save is requested while that reference still exists.
    */
   @Override
	public void onStop()
	{
		super.onStop();

		// Save the playlist unless the manager is still saving or expanding it.
		if (playlistExpandable && !Podcast37184_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// Cancelling with true interrupts the background loop, which checks isCancelled between
		// items, so it does not keep reading the service after it is unbound.
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Both flags are cleared so the next onStart binds again.
		if (audioBound)
		{
			unbindService(audioConnection);
			audioBound = false;
			audioBinding = false;
		}

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		if (adapter != null)
		{
			adapter.setCacheIndex(null);
		}

		// Must run before the block below nulls audioCacheService, because the current service
		// reference is passed in.
		AudioCacheService.requestSaveIfChanged(this, audioCacheService);

		// Nulling the reference makes the null checks throughout the menu handlers fall back to
		// sending intents to AudioCacheService instead of calling it directly.
		if (cacheBound)
		{
			unbindService(cacheConnection);
			cacheBound = false;
			cacheStarting = false;
			audioCacheService = null;
		}

		// No longer listening
		if (cacheReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These are all things we don't need anymore now that we're
		// likely tearing down the view
		trackTitleView = null;
		seekBar = null;

		// Regardless of whether we're still animating or not, stop.
		stopRefreshProgress();
	}

   /**
    * Cancels a running track info task and clears pendingItem so nothing from this instance's
    * request is carried further; audioService is dropped before the superclass teardown.
    */
   @Override
   public void onDestroy()
   {
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
      }
      pendingItem = null;
      audioService = null;

      super.onDestroy();
   }

   /**
    * Set when the activity is kept across a configuration change; onPause clears it again.
    */
   @Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		activityRetained = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Writes the track info fields, dialog state, refresh flags and status text under the same
	 * keys that onCreate reads back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// Written only when a request is in flight; onCreate uses its presence to decide that a
		// track info request was running.
		if (pendingItem != null)
			outState.putParcelable("GettingTrackInfo", pendingItem);

      outState.putString("LastBad7Html", lastBadHtml);

      outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      // The scroll offset is read from the live dialog view only while it is showing; otherwise
      // TrackInfoScrollY is not written and onCreate reads its default of 0.
      if (showingTrackInfo && trackInfoView != null)
      {
         // If we're showing track info right now, save the last scroll position too
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            trackInfoScrollY = scrollView.getScrollY();
            outState.putInt("TrackInfoScrollY", trackInfoScrollY);
         }
      }
      outState.putString("TrackInfoTitle", trackInfoTitle);
      outState.putString("TrackInfoAlbum", trackInfoAlbum);
      outState.putString("TrackInfoArtist", trackInfoArtist);
      outState.putString("TrackInfoYear", trackInfoYear);
      outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
      outState.putString("TrackInfoDescription", trackInfoDescription);

      // Lets a refresh spinner that was pending or running start again after recreation, through
      // onCreateOptionsMenu.
      outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Sends the playlist manager an EXPAND request: a track-less template playlist with folder,
	 * modes and activity class goes through setLastPlaylist, the four resource array ids go in the
	 * intent, and the expanded playlist returns through PLAYLIST_EXPANDED and getLastPlaylist.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.zenrivel.songslknew.Podcast37184.PlaylistManager.action.EXPAND",
			null, getApplicationContext(), Podcast37184_PlaylistManager.class);

		Playlist.PlaylistExpander playlistBuilder = new Playlist.PlaylistExpander(this);
		playlistBuilder.folder = "Podcast37184/podcast_playlist_3";
		playlistBuilder.advanceMode = Playlist.AdvanceMode.MANUAL;
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
		playlistBuilder.activityClassName = "com.zenrivel.songslknew.Podcast37184_Episode";
		// No tracks are added to this builder; the manager fills it from the resource ids put in
		// the intent below.
		Playlist builtPlaylist = playlistBuilder.build();
		Podcast37184_PlaylistManager.setLastPlaylist(builtPlaylist);

		expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37184_track_files);
		expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37184_track_titles);
		expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37184_track_descriptions);
		expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37184_track_types);
		// The same file name is used by loadPlaylist, savePlaylist and buildPlayIntent, so all of
		// them read and write one saved playlist.
		expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37184_playlist.json");
		// Because the manager saves after expanding, the PLAYLIST_EXPANDED handler does not call
		// savePlaylist itself, unlike the PLAYLIST_LOADED handler.
		expandIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);

		startRefreshProgress();
	}

	/**
	 * First call creates the adapter; later calls swap in the new playlist and cache index on the
	 * existing one. It then restores the scroll position and, when both playlist and audioService
	 * exist, starts any requested auto-play.
	 */
	private void bindAdapter()
	{
		if (recyclerView == null)
			return;

		if (recyclerView.getAdapter() == null)
		{
			// The activity is passed three times; it implements both
			// PlaylistAdapter.ItemClickListener and PlaylistAdapter.ContextMenuListener.
			// audioCacheService may still be null here.
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
				playlist, audioCacheService, R.layout.podcast_list_row_podcast37184));
		}
		else
		{
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
			{
				playlistAdapter.setPlaylist(playlist);

            // When the cache service isn't bound yet, cacheConnection's onServiceConnected sets
            // the cache index on the adapter later.
            if (audioCacheService != null)
				{
					playlistAdapter.setCacheIndex(audioCacheService);
				}
			}
		}

		restoreScrollPosition();

		// With audioService still unbound this block is skipped and audioConnection's
		// onServiceConnected runs the same auto-play logic.
		if (playlist != null && audioService != null)
		{
			// Auto play takes precedence to starting playback
			if (autoPlayTrack >= 0)
			{
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Plays when the service is stopped, or when it is paused on some other playlist;
				// a pause on this playlist is left alone. Example: paused on this playlist and
				// autoPlayTrack 5, so nothing plays, but autoPlayTrack is still cleared to -1.
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					playTrack(autoPlayTrack);
				autoPlayTrack = -1;
			}
			else if (startFirstTrack)
			{
				final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
					playTrack(0);
			}

			startFirstTrack = false;
		}
	}

   /**
    * Tapping a row opens the episode screen for that index, shown after any interstitial ad; the
    * playlist itself travels through the manager's static handoff, not in the intent.
    */
   @Override
   public final void onItemClick(int index)
   {
      // Negative indexes are ignored, so a click that doesn't map to a row does nothing.
      if (index < 0)
         return;

      Intent episodeIntent = new Intent(this, Podcast37184_Episode.class);
      // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking another
      // one.
      episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
      episodeIntent.putExtra("TRACK_INDEX", index);
      // The episode activity gets the playlist from getLastPlaylist, so this must be set before
      // the activity launches.
      Podcast37184_PlaylistManager.setLastPlaylist(playlist);
      AdHelper.showInterstitial(this, new ActivityLauncher(this, episodeIntent));
   }

	/**
	 * Moves the playlist's current index first, even when the service is unbound, then hands the
	 * playlist to the service and sends a play intent for that index, with a resume position when
	 * the cache has one.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
			playlist.setCurrentIndex(index);

		PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
		// The item is looked up through the adapter; with no adapter or no item at the index,
		// nothing is sent to the service.
		AudioItem item = adapter != null ? adapter.getItem(index) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.playerType = 2;
			audioService.setActive(true);
			Intent serviceIntent = new Intent(audioService.getPlayAction(),
				null, this, audioService.getClass());

			serviceIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", index);

			if (audioCacheService != null)
			{
				// A stored position of 0 or more is sent as SEEK_TO; a negative value means no
				// stored position and no seek extra is added.
				int seekPos = audioCacheService.getProgress(item.uri);
				if (seekPos >= 0)
					serviceIntent.putExtra("com.zenrivel.songslknew.extra.SEEK_TO", seekPos);
			}

			startService(serviceIntent);

			// Forget the title text view; it is looked up again when needed.
			trackTitleView = null;

			// If the service isn't bound yet, it is bound with the same play intent so later state
			// queries have a reference.
			if (!audioBound)
			{
				audioBinding = true;
				bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Applies a repeat mode in three places: the service, the local playlist and persistent
	 * preferences; a non-empty message is shown as a short toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}

		if (playlist != null)
			playlist.repeatMode = repeatMode;

		// The repeat mode goes to the "com.zenrivel.songslknew.SoundBoardActivity"
		// preferences under "REPEAT_MODE", not to this activity's own preferences. commit writes
		// synchronously.
		SharedPreferences preferences = getSharedPreferences("com.zenrivel.songslknew.SoundBoardActivity",
			Context.MODE_PRIVATE);
		// REPEAT_MODE stores the enum constant's name, for example "ONE_TRACK", so it can be read
		// back with RepeatMode.valueOf.
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		// Post the message
		if (message != null && message.length() > 0)
		{
			if (message != null && message.length() > 0)
			{
				// One Toast instance is reused and its text replaced, so repeated taps on the
				// repeat indicator update the same toast instead of queueing new ones.
				if (toast == null)
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				if (toast != null)
				{
					toast.setText(message);
					toast.show();
				}
			}
		}
	}

	/**
	 * Picks the shuffle mode from the local playlist first, then from the service, and defaults to
	 * SEQUENTIAL when neither exists.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		if (shuffleMode == null)
		{
			if (playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if (audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Reads the first-visible index written by savePlaybackState from this activity's private
	 * preferences; with nothing saved it scrolls to 0.
	 */
	private void restoreScrollPosition()
	{
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null)
		{
			int index = preferences.getInt(kListIndexKey, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}

	/**
	 * Stores the first fully visible row plus, when a playlist exists, its player state name and
	 * current index in this activity's private preferences, written synchronously with commit.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			// findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, as
			// with an empty list, so 0 is stored instead.
			if (pos == -1)
			{
				pos = 0;
			}

			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null)
			{
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null)
				{
					editor.putInt(kListIndexKey, pos);

					// Without a playlist only the list index is written, and any earlier player
					// state and track values stay as they were.
					if (playlist != null)
					{
						editor.putString(kPlayerStateKey, playlist.playerState.name());
						editor.putInt(kCurrentTrackKey, playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * The share item is pinned to the toolbar when shareMenuEnabled and removed otherwise; the
	 * refresh item is kept only when needRefreshAction, and its reference lets
	 * startRefreshProgress expand it later.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);

		// Share menu item
		if (shareMenuEnabled)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		// Refresh menu item
		if (needRefreshAction)
		{
			// If startRefreshProgress ran before the menu existed it left startProgressWhenReady
			// set, and the spinner starts now that the item exists.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				startRefreshProgress();
		}

		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Only show "go to current track" if this playlist is the one playing and has a current track.

		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null)
		{
			final Playlist currentPlaylist = playlist;
			boolean enable = currentPlaylist != null && audioService != null;
			if (enable)
			{
				final boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
				int currentIndex = playlist.getCurrentIndex();
				enable = isCurrentPlaylist && currentIndex != -1;
			}

			item.setVisible(enable);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Each handled item sets consumed; unhandled ids, and shuffle or repeat items when playlist is
	 * null, fall through to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean consumed = false;

		int itemId = item.getItemId();
		switch (itemId)
		{
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(),
						null, this, audioService.getClass()));
				}

				consumed = true;
			}
			break;

			case R.id.goto_current_track:
			{
				if (playlist != null && audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

					int currentIndex = playlist.getCurrentIndex();

					if (isCurrentPlaylist && currentIndex != -1)
					{
						Intent intent = new Intent(this, Podcast37184_Episode.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						intent.putExtra("TRACK_INDEX", currentIndex);
						Podcast37184_PlaylistManager.setLastPlaylist(playlist);
						startActivity(intent);
					}
					else
						Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				consumed = true;
			}
			break;

			// Shuffle changes here touch only the local playlist's field; with a null playlist the
			// item isn't consumed.
			case R.id.shuffle_mode_off:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
				if (playlist != null)
				{
					playlist.shuffleMode = newShuffleMode;
					consumed = true;
				}
			}
			break;

			case R.id.shuffle_mode_on:
			{
				Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
				if (playlist != null)
				{
					playlist.shuffleMode = newShuffleMode;
					consumed = true;
				}
			}
			break;

			// Repeat items pass a null message, so setRepeatMode changes and persists the mode
			// without a toast.
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					consumed = true;
				}
			}
			break;

			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					consumed = true;
				}
			}
			break;

			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					consumed = true;
				}
			}
			break;

			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				consumed = true;
			}
			break;

			// The scroll position is saved before the expand so the list can return to it when the
			// new playlist is bound.
			case R.id.refresh:
			{
				// Preserve some of the current state before tearing down
				savePlaybackState();
				// Expand the playlist
				expandPlaylist();

				analyticsEventName();
				getActivityTitleForAnalytics();

				consumed = true;
			}
			break;

			// The share text is the service's now-playing text plus the current item's uri when
			// the service has a track, otherwise the local current item's text, and as a last
			// resort listening_to filled with the theme name.
			case R.id.share:
			{
				String listeningToText = "";

				// See if we can get the name of the current track, if the audio service is playing something
				if (audioService != null && audioService.hasTrack())
				{
					String currentTrackName = audioService.getNowPlayingText();
					// The no_track string is excluded so a placeholder title is not shared as if
					// it were a track.
					if (currentTrackName != null && currentTrackName.length() > 0 && !currentTrackName.equals(getString(R.string.no_track)))
					{
						listeningToText = getString(R.string.listening_to, currentTrackName);
					}
					// Example: now-playing text "Episode 4" gives listening_to("Episode 4"), then
					// a space and the item's uri are appended.
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null)
					{
						if (listeningToText.length() > 0)
							listeningToText += " ";
						listeningToText += currentAudioItem.uri;
					}
				}
				else
				{
					// We're not playing, share the track we're paused or stopped on.
					if (playlist != null && playlist.getCurrentIndex() != -1)
					{
						listeningToText = buildListeningToText(playlist.getCurrentItem());
					}
				}

				// When nothing about a track is available, the text uses listening_to filled with
				// ResourceHelper.getThemeName for themeId.
				String text = listeningToText.length() == 0
					? getString(R.string.listening_to, ResourceHelper.getThemeName(this, themeId))
					: listeningToText;

				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, text);

				startActivity(intent);

				consumed = true;
			}
			break;
		}

		if (consumed)
			return true;

		return super.onOptionsItemSelected(item);
	}

	private boolean isPlayingPlaylist()
	{
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Offers actions for the long-pressed row. Cache-related entries appear only while the cache
	 * service is bound, and they split into a branch for remote items not yet cached and a branch
	 * for all other items; sound-setting, info and share entries follow in both cases.
	 */
	@Override
	public final void onCreateContextMenu(ContextMenu menu, int index)
	{
		if (playlist != null && playlist.isValidIndex(index))
		{
			// OK, it's cool - we have something at that position
			AudioItem item = playlist.getItem(index);

			if (item != null)
			{
				menu.setHeaderTitle(item.title);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (audioCacheService != null)
			{
				// Cacheable means a remote, non-local item whose file the cache does not hold; an
				// item already cached goes to the other branch, where delete is offered.
				boolean cacheable = item != null && item.isRemote() && !item.isLocalFile()
					&& !audioCacheService.hasFile(item.uri);

				if (cacheable)
				{
					// Offer to download (cache) the item, optionally playing it afterwards
					if (downloadMenuEnabled)
					{
						// Only allow a download if it isn't already queued, downloading, downloaded or playing
						CacheItem.State state = audioCacheService.getState(item.uri);
						// Example: state NONE adds both "download and play" and "download"; state
						// STREAMING adds only "download", because the check below leaves out
						// download-and-play.
						if (state != CacheItem.State.QUEUED && state != CacheItem.State.DOWNLOADING
							&& state != CacheItem.State.DOWNLOADED && state != CacheItem.State.PLAYING)
						{
							if (audioCacheService.getState(item.uri) != CacheItem.State.STREAMING)
							{
								menu.add(GROUP_DOWNLOAD, index, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(GROUP_DOWNLOAD_WITHOUT_PLAY, index, 0, R.string.audio_context_menu_download);
						}
					}

					// Cancel is offered just while the cache reports DOWNLOADING.
					if (audioCacheService.getState(item.uri) == CacheItem.State.DOWNLOADING)
						menu.add(GROUP_CANCEL_DOWNLOAD, index, 0, R.string.audio_context_menu_cancel_download);

					// Only allow a stream if we're not already streaming, downloading, downloaded or playing
					CacheItem.State streamState = audioCacheService.getState(item.uri);
					if (streamState != CacheItem.State.STREAMING && streamState != CacheItem.State.DOWNLOADING
						&& streamState != CacheItem.State.DOWNLOADED && streamState != CacheItem.State.PLAYING)
					{
						menu.add(GROUP_STREAM, index, 0, R.string.audio_context_menu_stream);
					}

					// A track is current only when the service holds this same playlist and the
					// index is the playlist's current one.
					boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);

					if (isCurrentTrack && audioService.isPlaying())
					{
						menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);
					}

					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
					{
						menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);

						// Rewind is offered for the current track once playback is past position
						// 0; for other tracks, when the cache holds a saved position above 0.
						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
				}
				else
				{
					// Non-cacheable items use the playlist's stored playerState rather than asking
					// the service whether it is playing.
					boolean isCurrentTrack = audioService != null
						&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrent(index);
					AudioService.PlayerState playerState = playlist.playerState;

					// Play is offered unless this row is the current track and the state is
					// Playing.
					if (!isCurrentTrack || playerState != AudioService.PlayerState.Playing)
						menu.add(GROUP_PLAY, index, 0, R.string.audio_context_menu_play);

					if (isCurrentTrack)
					{
						if (playerState == AudioService.PlayerState.Playing || playerState == AudioService.PlayerState.Preparing)
							menu.add(GROUP_PAUSE, index, 0, R.string.audio_context_menu_pause);

						if (playerState != AudioService.PlayerState.Stopped)
						{
							menu.add(GROUP_STOP, index, 0, R.string.audio_context_menu_stop);
						}

						if (audioService != null && audioService.getCurrentPosition() > 0)
						{
							menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (audioCacheService.getProgress(item.uri) > 0)
						menu.add(GROUP_REWIND, index, 0, R.string.audio_context_menu_rewind);

					// Delete appears for any item whose file the cache holds.
					if (item != null && audioCacheService.hasFile(item.uri))
						menu.add(GROUP_DELETE_FROM_CACHE, index, 0, R.string.audio_context_menu_delete);
				}
			}

			// These are added whether or not the cache service is bound, since setting a sound
			// does not go through the cache.
			if (ringtoneEnabled)
				menu.add(GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
			if (notificationEnabled)
				menu.add(GROUP_NOTIFICATION_SOUND, index, 0, R.string.audio_context_menu_notification);
			if (alarmEnabled)
				menu.add(GROUP_ALARM_SOUND, index, 0, R.string.audio_context_menu_alarm);
			// Track info is offered for every valid index and opens the progress dialog, which
			// then fetches the info.
			menu.add(GROUP_INFO, index, 0, R.string.track_info_dialog_title);

			if (shareEnabled)
			{
				menu.add(GROUP_SHARE, index, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * onCreateContextMenu put the playlist index in the item id and the action in the group id;
	 * the group ids 1 to 4, 6 and 11 to 19 are distinct, so the switch tells every action apart.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		int index = item.getItemId();
		// The item id carries the playlist index set in onCreateContextMenu.
		if (index != -1)
		{
			boolean consumed = false;

			switch (item.getGroupId())
			{
				// Setting a sound is a chain: the write-settings grant first (a system settings
				// screen that returns code 50), then the storage permission, then setAsRingtone;
				// each step records the group and index in the pending fields.
				case GROUP_RINGTONE:
				{
					consumed = true;

					if (ringtoneEnabled)
					{
						if (!canWriteSettings())
						{
							// Ask for permission if 23+ API to actually set a ringtone
							requestWriteSettingsPermission(GROUP_RINGTONE, index);
						}
						else
						{
							// Ask for permission to write external storage
							ensureStoragePermission(GROUP_RINGTONE, index);
						}
					}
				}
				break;

				case GROUP_NOTIFICATION_SOUND:
				{
					consumed = true;

					if (notificationEnabled)
					{
						if (!canWriteSettings())
						{
							// Ask for permission if 23+ API to actually set a ringtone
							requestWriteSettingsPermission(GROUP_NOTIFICATION_SOUND, index);
						}
						else
						{
							// Ask for permission to write external storage
							ensureStoragePermission(GROUP_NOTIFICATION_SOUND, index);
						}
					}
				}
				break;

				case GROUP_ALARM_SOUND:
				{
					consumed = true;

					if (alarmEnabled)
					{
						if (!canWriteSettings())
						{
							// Ask for permission if 23+ API to actually set a ringtone
							requestWriteSettingsPermission(GROUP_ALARM_SOUND, index);
						}
						else
						{
							// Ask for permission to write external storage
							ensureStoragePermission(GROUP_ALARM_SOUND, index);
						}

					}
				}
				break;

				// An item whose text comes back empty falls back to listening_to with the theme
				// name; a missing item or playlist shows an error toast instead of sharing.
				case GROUP_SHARE:
				{
					consumed = true;

					if (shareEnabled)
					{
						Intent intent = null;

						if (playlist != null)
						{
							AudioItem audioItem = playlist.getItem(index);
							if (audioItem != null)
							{
								String listeningToText = buildListeningToText(audioItem);
								if (listeningToText.length() == 0)
									listeningToText = getString(R.string.listening_to, ResourceHelper.getThemeName(this, themeId));

								intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(android.content.Intent.EXTRA_TEXT, listeningToText);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (intent != null)
						{
							startActivity(intent);
						}
					}
				}
				break;

				// The item is stored in pendingItem and dialog 3 is shown; onPrepareDialog(3)
				// reads pendingItem and starts the matching info task.
				case GROUP_INFO:
				{
					consumed = true;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							pendingItem = audioItem;
							showDialog(3);
						}
					}
				}
				break;

				// GROUP_STREAM below does the same: both go through playTrack, which adds the
				// cached resume position when there is one.
				case GROUP_PLAY:
				{
					consumed = true;

					playTrack(index);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;

				// The pause is sent only when the row is the current track of the playlist the
				// service holds; otherwise the item is consumed with no effect.
				case GROUP_PAUSE:
				{
					consumed = true;

					final boolean isCurrentPlaylist = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(index);
					if (isCurrentPlaylist)
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent pauseIntent = new Intent(audioService.getPauseAction(),
							null, this, audioService.getClass());

						startService(pauseIntent);
					}
				}
				break;

				case GROUP_STOP:
				{
					consumed = true;

					final boolean isCurrentPlaylist = audioService != null && playlist != null
						&& playlist.isSamePlaylist(audioService.getPlaylist())
						&& playlist.isCurrent(index);
					if (isCurrentPlaylist)
					{
						audioService.playerType = 2;
						audioService.setActive(true);

						Intent stopIntent = new Intent(audioService.getStopAction(),
							null, this, audioService.getClass());

						startService(stopIntent);
					}
				}
				break;

				// For the current track the service seeks to 0 and the cached position is reset
				// too; for any other track only the cached position is reset. The list refreshes
				// only when something was rewound.
				case GROUP_REWIND:
				{
					consumed = true;

					if (audioService != null && playlist != null)
					{
						boolean rewound = false;
						final boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrent(index);
						if (isCurrentPlaylist)
						{
							audioService.playerType = 2;
							audioService.setActive(true);

							// Go back to the beginning
							audioService.seekTo(0);

							if (audioCacheService != null)
							{
								audioCacheService.setProgress(playlist.getUri(index), 0);
							}
							rewound = true;
						}
						else if (audioCacheService != null)
						{
							// Resetting the stored progress makes the next playTrack send SEEK_TO
							// 0 for this item.
							audioCacheService.setProgress(playlist.getUri(index), 0);
							rewound = true;
						}

						if (rewound)
						{
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
				}
				break;

				// Download and play afterwards: a PendingIntent built from buildPlayIntent is
				// passed to the cache service, either by direct call when bound or inside a
				// DOWNLOAD intent when not. Live sources are skipped.
				case GROUP_DOWNLOAD:
				{
					consumed = true;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						// Live streams can't be downloaded
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
						{
							// A code from RequestCodes.next is used because PendingIntent matching
							// ignores extras; reusing a code with flags 0 would return an existing
							// PendingIntent carrying another track's index.
							int requestCode = RequestCodes.next();
							PendingIntent pendingIntent = createPlayPendingIntent(this, playlist, index, audioItem.title, requestCode);
							if (pendingIntent != null)
							{
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingIntent);
								}
								else
								{
									// Unbound case: the request goes to AudioCacheService as an
									// intent carrying the uri, an AUTOPLAY flag and the
									// PendingIntent to fire.
									Intent serviceIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									serviceIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", audioItem.uri);
									serviceIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", true);
									serviceIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY_INTENT", pendingIntent);
									startService(serviceIntent);
								}

								analyticsEventName();
								getActivityTitleForAnalytics();
							}
							else
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

				// Same as GROUP_DOWNLOAD but with no play intent and AUTOPLAY false in the unbound
				// fallback.
				case GROUP_DOWNLOAD_WITHOUT_PLAY:
				{
					consumed = true;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						// Live streams can't be downloaded
						if (audioItem != null && audioItem.isRemote() && !audioItem.source.isLive())
						{
							if (audioCacheService != null)
							{
								audioCacheService.download(audioItem.uri, false);
							}
							else
							{
								Intent serviceIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", audioItem.uri);
								serviceIntent.putExtra("com.zenrivel.songslknew.extra.AUTOPLAY", false);
								startService(serviceIntent);
							}
						}
					}
				}
				break;

				// Cancelling requires the bound service; unlike download and delete there is no
				// intent fallback.
				case GROUP_CANCEL_DOWNLOAD:
				{
					consumed = true;

					if (playlist != null && audioCacheService != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							audioCacheService.cancelDownload(audioItem.uri);
						}
					}
				}
				break;

				// Deletion uses the bound service when present, or a DELETE intent to
				// AudioCacheService otherwise.
				case GROUP_DELETE_FROM_CACHE:
				{
					consumed = true;

					if (playlist != null)
					{
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null)
						{
							if (audioCacheService != null)
							{
								audioCacheService.deleteCached(audioItem.uri);
							}
							else
							{
								Intent serviceIntent = new Intent("com.zenrivel.songslknew.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								serviceIntent.putExtra("com.zenrivel.songslknew.extra.FROM_URI", audioItem.uri);
								startService(serviceIntent);
							}
						}
					}
				}
				break;

				case GROUP_STREAM:
				{
					// Play the streaming URI
					consumed = true;

					playTrack(index);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			if (consumed)
				return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Package-private and static, so it needs only a context and playlist; the PendingIntent
	 * targets AudioService with the play intent from buildPlayIntent.
	 */
	static PendingIntent createPlayPendingIntent(final Context context, final Playlist playlist, final int index, final String label, final int requestCode)
	{
		// The cache service hands this PendingIntent out as the "autoplay" intent once caching starts.
		Intent playIntent = buildPlayIntent(context, playlist, index, label);

		// Flags 0 means an existing matching PendingIntent with this request code is returned
		// unchanged.
		return PendingIntent.getService(context, requestCode, playIntent, 0);
	}

	/**
	 * Assembles the PLAY intent: track index, player type 2, playlist id when a playlist is given,
	 * the manager action prefix, an optional title, and a nested PendingIntent that runs the
	 * manager's load of Podcast37184_playlist.json.
	 */
	private static Intent buildPlayIntent(Context context, Playlist playlist, int index, String label)
	{
		Intent playIntent = new Intent("com.zenrivel.songslknew.audio.action.PLAY", null, context, AudioService.class);
		playIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX", index);
		playIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);

		if (playlist != null)
			playIntent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_ID", playlist.id);
		// The manager prefix is added even when playlist is null; only PLAYLIST_ID depends on the
		// playlist.
		playIntent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_MANAGER_PREFIX", Podcast37184_PlaylistManager.getActionPrefix());

		if (label != null && !label.isEmpty())
			playIntent.putExtra("com.zenrivel.songslknew.extra.TITLE", label);

		// The load PendingIntent gets its own request code so it is kept apart from the play
		// PendingIntent that wraps this intent.
		Intent loadIntent = Podcast37184_PlaylistManager.createLoadIntent(context, "Podcast37184_playlist.json");
		PendingIntent loadPendingIntent = PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0);

		playIntent.putExtra("com.zenrivel.songslknew.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);

		return playIntent;
	}

	/**
	 * Records the pending action, then either asks for WRITE_EXTERNAL_STORAGE (with a rationale
	 * dialog first when Android says one should be shown) or, when already granted, sets the sound
	 * at once and clears the pending fields.
	 */
	private void ensureStoragePermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;

		if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				// Show an explanation to the user; after the user sees it, request the permission.
				showPermissionDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							// Both buttons share this listener and are told apart by id; any id
							// other than positive clears the pending fields so a later result does
							// not act on a stale index.
							switch (id)
							{
								case DialogInterface.BUTTON_NEGATIVE:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;

								case DialogInterface.BUTTON_POSITIVE:
									{
										// Uses the pendingRequestCode field, which was set to
										// requestCode at the top of ensureStoragePermission, as
										// the permission request code.
										ActivityCompat.requestPermissions(Podcast37184.this,
											new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
											pendingRequestCode);
									}
									break;

								default:
									pendingRequestCode = -1;
									pendingTrackIndex = -1;
									break;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
					requestCode);
			}
		}
		else
		{
			// Permission already granted, no need to ask again
			switch (requestCode)
			{
				case GROUP_RINGTONE:
					setAsRingtone(itemId, RingtoneManager.TYPE_RINGTONE);
					break;

				case GROUP_NOTIFICATION_SOUND:
					setAsRingtone(itemId, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case GROUP_ALARM_SOUND:
					setAsRingtone(itemId, RingtoneManager.TYPE_ALARM);
					break;
			}

			// When the permission was already granted the chain ends here, so the pending fields
			// go back to -1.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * One callback serves both buttons; the id it receives is BUTTON_POSITIVE or BUTTON_NEGATIVE.
	 * Back or an outside tap goes to cancelCallback instead.
	 */
	private void showPermissionDialog(String message,
		DialogInterface.OnClickListener callback,
		DialogInterface.OnCancelListener cancelCallback)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		final AlertDialog alertDialog = builder
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, callback)
			.setNegativeButton(android.R.string.cancel, callback)
			.setOnCancelListener(cancelCallback)
			.create();

		alertDialog.show();
	}

	/**
	 * The request codes are the GROUP_RINGTONE, GROUP_NOTIFICATION_SOUND and GROUP_ALARM_SOUND
	 * values, and the index comes from pendingTrackIndex because the result carries no track.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String permissions[], int[] grantResults)
	{
		switch (requestCode)
		{
			case GROUP_RINGTONE:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;

			case GROUP_NOTIFICATION_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;

			case GROUP_ALARM_SOUND:
			{
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Pending fields are cleared after every result, granted or not, and also for codes passed
		// on to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Shows an explanation dialog; OK opens the system screen that lets this app modify system
	 * settings, and onActivityResult with code 50 continues the chain.
	 */
	private void requestWriteSettingsPermission(int requestCode, int itemId)
	{
		pendingRequestCode = requestCode;
		pendingTrackIndex = itemId;

		// We don't have this permission, so ask the user to approve
		showPermissionDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int id)
				{
					switch (id)
					{
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;

						case DialogInterface.BUTTON_POSITIVE:
							{
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// ACTION_MANAGE_WRITE_SETTINGS takes a "package:" uri naming the
								// app whose grant to show.
								intent.setData(Uri.parse("package:" + "com.zenrivel.songslknew"));
								startActivityForResult(intent, 50);
							}
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
				}
			});
	}

	/**
	 * Below API 23 (M) there is no runtime grant for writing settings, so true is returned.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			return Settings.System.canWrite(this);
		return true;
	}

   /**
    * Created on the thread that constructs the activity, the main thread, so posted runnables run
    * there.
    */
   private final Handler handler = new Handler();
   /**
    * The track info fields are filled by setTrackInfo, read by onPrepareDialog(2) and kept across
    * recreation through the instance state bundle.
    */
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   /**
    * Non-null from the moment info is requested until showTrackInfo, a cancel or an unreadable
    * asset clears it; onSaveInstanceState saves it when non-null.
    */
   AudioItem pendingItem;
   /**
    * The running info task, either a Downloader, an AssetInfoTask or a UrlInfoTask; the progress
    * dialog's cancel listener and onDestroy cancel it.
    */
   LoadTask infoTask;

   /**
    * Holds a uri; isNewTrackInfo treats a uri equal to it as not new, and live streams with such a
    * uri get an empty result instead of a download.
    */
   volatile String lastBadHtml;

	/**
	 * -1 in both fields means no permission flow is pending; onActivityResult continues only when
	 * both are set.
	 */
	private int pendingRequestCode = -1;
   private int pendingTrackIndex = -1;

   /**
    * 24 * 60 * 60 * 1000 = 86,400,000 milliseconds, sent to the manager as MAX_AGE_MILLISECS.
    */
   private static final long ONE_DAY = 24 * 60 * 60 * 1000;
   /**
    * Preference keys written by savePlaybackState; kListIndexKey is also read by
    * restoreScrollPosition.
    */
   private static final String kListIndexKey = "listIndex";
   private static final String kPlayerStateKey = "playerState";
   private static final String kCurrentTrackKey = "currentTrack";
   /**
    * Context menu group ids for the cache and playback actions; they must differ from the sound,
    * share and info group ids declared further down.
    */
   private static final int GROUP_DOWNLOAD = 11;
   private static final int GROUP_DOWNLOAD_WITHOUT_PLAY = 12;
   private static final int GROUP_CANCEL_DOWNLOAD = 13;
   private static final int GROUP_STREAM = 14;
   private static final int GROUP_PLAY = 15;
   private static final int GROUP_PAUSE = 16;
   private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
   private static final int GROUP_DELETE_FROM_CACHE = 19;

	/**
	 * Registered in onStart for the two results of SetRingtoneService, which setAsRingtone starts.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// No feedback is shown for either result
			if ("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.zenrivel.songslknew.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	/**
	 * Reacts to cache service broadcasts: status changes and file loads refresh the list, a load
	 * also starts a CacheSyncTask, deletions of this playlist's items are reported with a toast,
	 * and errors show their message.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// The adapter reads cache state when binding rows, so a full rebind shows the new
			// state.
			if ("com.zenrivel.songslknew.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.DOWNLOADED".equals(action)
					|| "com.zenrivel.songslknew.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null)
				{
					playlist.indexOfUri(fromUri);
				}
			}

			else if ("com.zenrivel.songslknew.AudioCache.broadcast.DELETED".equals(action))
			{
				String fromUri = intent.getStringExtra("com.zenrivel.songslknew.extra.FROM_URI");
				if (fromUri != null && fromUri.length() > 0
						&& playlist != null
						&& playlist.indexOfUri(fromUri) != -1)
				{
					Toast.makeText(Podcast37184.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.LOADED".equals(action))
			{
				String filename = intent.getStringExtra("com.zenrivel.songslknew.extra.FILENAME");
				// These are the two files named in selectFile and requestMerge; loads of other
				// cache files are ignored here.
				if (filename != null && (filename.equals("audio_cache.dat")
						|| filename.equals("Podcast37184_cache.dat")))
				{
					// The field holds the newest task so onStop can cancel it.
					cacheSyncTask = new CacheSyncTask();
					if (cacheSyncTask != null)
						cacheSyncTask.execute();

					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
				}
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.zenrivel.songslknew.AudioCache.broadcast.ERROR".equals(action))
			{
				// Only a non-empty error message is shown; other extras are not read.
				String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0)
					Toast.makeText(Podcast37184.this, errorMessage, Toast.LENGTH_LONG).show();
			}
		}
	}

   /**
    * Acts on playback broadcasts only while the service holds this activity's playlist: state
    * changes refresh the list, position updates move the seek bar and time label, and errors go to
    * the status text.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Ignore broadcasts for other playlists.
         if (!isPlayingPlaylist())
            return;

         if ("com.zenrivel.songslknew.broadcast.STATE_CHANGED".equals(action))
         {
            intent.getStringExtra("com.zenrivel.songslknew.extra.STATE");
            intent.getIntExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 0);

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
               adapter.notifyDataSetChanged();
         }

         else if ("com.zenrivel.songslknew.broadcast.POSITION_CHANGED".equals(action))
         {
            // seekBar is null after onStop, so position updates are skipped then.
            if (seekBar != null)
            {
               int position = intent.getIntExtra("com.zenrivel.songslknew.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);
               if (currentTimeView == null)
                  currentTimeView = (TextView)findViewById(R.id.time_current);
               if (currentTimeView != null)
                  currentTimeView.setText(TimeFormatter.formatMillis(position));
            }
         }

			else if ("com.zenrivel.songslknew.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}

			else if ("com.zenrivel.songslknew.broadcast.TRACK_CHANGED".equals(action))
			{
			}

			else if ("com.zenrivel.songslknew.broadcast.ERROR".equals(action))
			{
				// The error replaces the track title text and is remembered in statusText, which
				// onSaveInstanceState keeps.
				String errorMessage = intent.getStringExtra("com.zenrivel.songslknew.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					showStatusText(errorMessage);
			}
		}
	}

   /**
    * Completes the manager's asynchronous requests. Loaded and expanded playlists are picked up
    * from getLastPlaylist, synced with the service and bound; a missing saved playlist triggers an
    * expand; expand errors stop the spinner.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String broadcast = intent.getAction();
         if ("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(broadcast))
         {
            // Playlist was found and successfully loaded

            boolean setAudioPlaylist;
            // Decided before playlist is replaced: the service gets the new playlist if it has
            // none, or if its playlist is the same playlist as the old local one.
            if (audioService == null)
               setAudioPlaylist = false;
            else if (audioService.getPlaylist() == null)
               setAudioPlaylist = true;
            else
               setAudioPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);

            final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
            final Playlist.ShuffleMode shuffle = getShuffleMode();

            // The manager stores the result in a static slot; a null there leaves the current
            // playlist as it is.
            final Playlist builtPlaylist = Podcast37184_PlaylistManager.getLastPlaylist();
            if (builtPlaylist != null)
            {
               // Use the playlist we got from the manager instead
               playlist = builtPlaylist;

               playlist.repeatMode = repeat;
               playlist.shuffleMode = shuffle;

               // Sync comes before binding so the adapter sees the service's current index and
               // player state in the new playlist.
               syncWithServicePlaylist(playlist);

               bindAdapter();

               // Now save the built playlist right away
               savePlaylist();

               // syncWithServicePlaylist may already have given the playlist to the service; this
               // repeats it when setAudioPlaylist was decided true.
               if (setAudioPlaylist)
               {
                  audioService.setPlaylist(playlist);
                  audioService.playerType = 2;
               }

               supportInvalidateOptionsMenu();
            }
         }
         else if ("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(broadcast))
         {
            // Playlist not found, expand
            expandPlaylist();
         }
         else if ("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(broadcast))
         {
            // Playlist was expanded and loaded

				boolean setAudioPlaylist;
				// Same steps as the LOADED case without savePlaylist, because expandPlaylist asked
				// the manager to save after expanding.
				if (audioService == null)
					setAudioPlaylist = false;
				else if (audioService.getPlaylist() == null)
					setAudioPlaylist = true;
				else
					setAudioPlaylist = audioService.getPlaylist().isSamePlaylist(playlist);

				final Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode shuffle = getShuffleMode();

				final Playlist builtPlaylist = Podcast37184_PlaylistManager.getLastPlaylist();
				if (builtPlaylist != null)
				{
					// Use the playlist we got from the manager instead
					playlist = builtPlaylist;

					playlist.repeatMode = repeat;
					playlist.shuffleMode = shuffle;

					syncWithServicePlaylist(playlist);

					bindAdapter();

					if (setAudioPlaylist)
					{
						audioService.setPlaylist(playlist);
						audioService.playerType = 2;
					}

					supportInvalidateOptionsMenu();
				}

				// The spinner is stopped even when no playlist came back from the manager.
				stopRefreshProgress();
			}
			else if ("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(broadcast))
			{
				// Playlist was saved, no action needed
			}
			else if ("com.zenrivel.songslknew.Podcast37184.PlaylistManager.broadcast.ERROR".equals(broadcast))
			{
				String status = intent.getStringExtra("com.zenrivel.songslknew.PlaylistManager.extra.STATUS");
				if (status != null)
				{
					// valueOf throws IllegalArgumentException for a status string that isn't a
					// PlaylistStatus constant. Only ERROR_EXPANDING has an effect.
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
					switch (playlistStatus)
					{
						case ERROR_EXPANDING:
							stopRefreshProgress();
							break;

						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Runs in the background through the playlist, fixing cache entries whose files are gone or
	 * present, starting queued downloads, and setting playing, streaming, paused or stopped states
	 * from the service; it returns true when the list should be refreshed.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			// onStop clears the field on the main thread while this may still run.
			AudioCacheService audioCacheService = Podcast37184.this.audioCacheService;
			boolean invalidate = false;

			if (playlist != null && audioCacheService != null)
			{
				// Both storage checks are taken once per run, so one pass uses one view of storage
				// for every item.
				boolean storageReadable = StorageState.isExternalStorageReadable();
				boolean downloadAllowed = StorageState.isExternalStorageAvailable();
				if (audioService != null)
				{
					boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// When this isn't the service's playlist, currentAudioItem is
					// AudioItem.empty(), and the target checks below also require
					// isCurrentPlaylist.
					AudioItem currentAudioItem = isCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();
					final int nuItems = playlist.size();
					// The loop checks isCancelled per item, so onStop's cancel ends it between
					// items.
					for (int i = 0; i < nuItems && !isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							boolean target = audioItem.isSameItem(currentAudioItem);
							if (audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry whose file has gone is unpinned; an unpinned
								// DOWNLOADED entry is pinned if its file exists and reset to NONE
								// if not.
								if (cacheItem.pinned)
								{
									// The cached file has disappeared
									if (!hasUriFile(storageReadable, cacheItem))
									{
										audioCacheService.setFlag(uri, false);
										invalidate = true;
									}
								}
								else if (cacheItem.state == CacheItem.State.DOWNLOADED)
								{
									// It's downloaded. See if it's still there.
									if (hasUriFile(storageReadable, cacheItem))
										audioCacheService.setFlag(uri, true);
									else
										audioCacheService.setState(uri, CacheItem.State.NONE);
									invalidate = true;
								}

								final CacheItem.State state = cacheItem.state;
								// Queued entries start downloading when storage is available; live
								// sources are never downloaded from here.
								if (downloadAllowed && state == CacheItem.State.QUEUED)
								{
									if (audioItem.isRemote() &&
										!audioItem.source.isLive())
									{
										// Start downloading it here and now
										audioCacheService.download(audioItem.uri, false);
									}
								}
								else if ((state == CacheItem.State.PLAYING
										|| state == CacheItem.State.STREAMING)
									&& (!isCurrentPlaylist || !target))
								{
									// Not the current track, so it can't be playing or streaming
									audioCacheService.setState(uri, CacheItem.State.STOPPED);
									invalidate = true;
								}
							}

							// The current track's cache state follows the service: STREAMING or
							// PLAYING while playing, PAUSED when paused, and unchanged otherwise.
							if (isCurrentPlaylist && target)
							{
								if (audioService.isPlaying())
								{
									if (audioService.isStreaming())
									{
										audioCacheService.setState(uri, CacheItem.State.STREAMING);
									}
									else
									{
										audioCacheService.setState(uri, CacheItem.State.PLAYING);
									}
									invalidate = true;
								}
								else if (audioService.isPaused())
								{
									audioCacheService.setState(uri, CacheItem.State.PAUSED);
									invalidate = true;
								}
							}
						}
					}
				}
				else
				{
					// Without the audio service only the file checks run; playing states are not
					// touched.
					final int nuItems = playlist.size();
					for (int i = 0; i < nuItems && !isCancelled(); ++i)
					{
						AudioItem audioItem = playlist.getItem(i);
						if (audioItem != null)
						{
							final String uri = audioItem.uri;
							if (audioCacheService.isInCache(uri))
							{
								CacheItem cacheItem = audioCacheService.getItem(uri);
								// A pinned entry with its file still present needs no change and
								// is skipped.
								if (cacheItem.pinned)
								{
									if (hasUriFile(storageReadable, cacheItem))
										continue;
									audioCacheService.setFlag(uri, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.State.DOWNLOADED)
										continue;
									if (hasUriFile(storageReadable, cacheItem))
										audioCacheService.setFlag(uri, true);
									else
										audioCacheService.setState(uri, CacheItem.State.NONE);
								}
								invalidate = true;
							}
						}
					}
				}
			}

			return invalidate;
		}

		/**
		 * Returns false when storage is unreadable, so a pinned entry is unpinned when storage
		 * can't be read. Otherwise it needs a non-empty filePath that resolves to an existing
		 * file.
		 */
		private boolean hasUriFile(boolean storageReadable, CacheItem cacheItem)
		{
			if (storageReadable)
			{
				// This reads the outer audioCacheService field, not the local copy taken in
				// doInBackground.
				return audioCacheService != null && cacheItem.filePath != null && cacheItem.filePath.length() > 0 && new File(audioCacheService.getFilePath(cacheItem.filePath)).exists();
			}
			return false;
		}

		@Override
		protected void onCancelled()
		{
		}

		/**
		 * The list is rebound only when the task finished uncancelled and reported a change.
		 */
		@Override
		protected void onPostExecute(Boolean result)
		{
			if (!isCancelled() && result && recyclerView != null)
			{
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * The three sound group ids double as permission request codes and as pendingRequestCode
	 * values, so onRequestPermissionsResult maps them back to ringtone types.
	 */
	private static final int GROUP_ALARM_SOUND = 3;
   private static final int GROUP_NOTIFICATION_SOUND = 2;
   private static final int GROUP_RINGTONE = 1;
   private boolean playlistExpandable;
   private boolean startFirstTrack;
   private boolean activityRetained;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
   /**
    * Null until onCreateOptionsMenu keeps the refresh item, and null again when that item is
    * removed.
    */
   private MenuItem refreshMenuItem;
   private boolean startProgressWhenReady;
   private boolean needRefreshAction;
   /**
    * Separate from dialog ids: dialog 2 shows track info and dialog 3 is the progress dialog shown
    * while info loads.
    */
   final static int GROUP_INFO = 6;
   final static private int GROUP_SHARE = 4;
   /**
    * True while dialog 2 is showing; the dialog's OK and cancel listeners clear it.
    */
   boolean showingTrackInfo;
   /**
    * The playlist shown in the list; it may be replaced by the manager's result or by the
    * service's own instance when they are the same playlist.
    */
   private Playlist playlist;
	private CacheIndex cacheState;
   private SeekBar seekBar;
   private TextView currentTimeView;
   private TextView trackTitleView;
   private String statusText;
   private int toolbarColor;
   /**
    * -1 until onCreate resolves the theme id.
    */
   int themeId = -1;

   private PlayMode streamMode = PlayMode.STREAM;
   private Toast toast = null;
   private int savedFlags = -536870913;
   private int savedFlagsCopy = -536870913;
   /**
    * audioBound is true between onServiceConnected and onStop or a disconnect; audioBinding covers
    * the interval while a bind is in progress.
    */
   private boolean audioBound = false;

   private boolean audioBinding = false;
   private boolean cacheBound;
   private boolean cacheStarting;
   private boolean ringtoneEnabled = true;
   private boolean notificationEnabled = true;
   private boolean alarmEnabled = true;

   private boolean shareEnabled = true;
   private boolean shareMenuEnabled = false;
   private boolean blinkVisible = false;
   /**
    * Each run flips the time label's visibility, but only while the label exists, so blinkVisible
    * stops toggling while it is null.
    */
   private BlinkRunnable progressBlinker = new BlinkRunnable(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
   /**
    * Updates the seek bar and time label from the service position and reposts itself every 1000
    * ms while the service is playing; once playback stops the repeat ends.
    */
   private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int pos = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as "0:00".
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText(TimeFormatter.formatMillis(pos));
					}
					else
					{
						seekBar.setProgress(pos);
						if (currentTimeView == null)
							currentTimeView = (TextView)findViewById(R.id.time_current);
						if (currentTimeView != null)
							currentTimeView.setText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
   private AudioService audioService;
	private AudioCacheService audioCacheService;
	private LocalBroadcastManager localBroadcastManager;

	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	/**
	 * On connect, gives an empty service this playlist, or adopts the service's own instance when
	 * it holds the same playlist, then syncs cache state and plays any requested track.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         audioService = (AudioService) ((ServiceBinder) iBinder).serviceReference.get();
         audioBound = true;
         if (playlist != null && audioService != null) {
            Playlist activePlaylist = audioService.getPlaylist();
            // A null or empty service playlist is replaced, so a freshly started service plays
            // from this screen's list.
            if (activePlaylist == null || activePlaylist.size() == 0) {
               audioService.setPlaylist(playlist);
               audioService.playerType = 2;
               audioService.setActive(true);
            } else {
               if (playlist.isSamePlaylist(activePlaylist)) {
                  // Adopting the service's instance lets the list and the service share one
                  // current index and player state.
                  playlist = activePlaylist;
                  audioService.playerType = 2;
                  audioService.setActive(true);
                  PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                  if (playlistAdapter != null) {
                     playlistAdapter.setPlaylist(activePlaylist);
                  }
               }
            }
				// Runs on every audio connect as well as every cache connect, because the playing
				// state affects cache entries.
				cacheSyncTask = new CacheSyncTask();
				if (cacheSyncTask != null)
					cacheSyncTask.execute();
				// Auto-play happens here when bindAdapter ran before the service was bound; the
				// index is then reset to -1.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					startFirstTrack = false;
				} else if (startFirstTrack) {
					playTrack(0);
					startFirstTrack = false;
				}
			}
         supportInvalidateOptionsMenu();
      }

      // Only the bound flag is cleared; audioService keeps its last reference.
      @Override
      public final void onServiceDisconnected(ComponentName componentName) {
         audioBound = false;
      }
   };
	private int displayRotation = -1;

	/**
	 * On connect selects audio_cache.dat and merges Podcast37184_cache.dat, attaches the cache to
	 * the adapter and starts a sync; the LOADED broadcasts for those files start further syncs.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
			audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceReference.get();
			cacheBound = true;
			// The merge is requested after the file is selected, and the LOADED broadcast for
			// either file name triggers a list refresh.
			audioCacheService.selectFile("audio_cache.dat");
			audioCacheService.requestMerge("Podcast37184_cache.dat");
			if (audioService != null && playlist != null)
			{
				boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (isCurrentPlaylist)
					audioService.setActive(true);
			}

			// The adapter may not exist yet when the playlist is still loading; bindAdapter
			// attaches the cache when it creates or updates it.
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setCacheIndex(audioCacheService);

			cacheSyncTask = new CacheSyncTask();
			if (cacheSyncTask != null)
				cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName)
		{
			// The adapter loses its cache index so it stops reading from a service that has gone.
			cacheBound = false;
			cacheState = null;
			PlaylistAdapter playlistAdapter = (PlaylistAdapter)recyclerView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setCacheIndex(null);
		}
	};
	/**
	 * The index given by the AutoPlayTrack extra, or -1 when there is none.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Called with a fetched result; it clears the task and pending item, then posts to handler so
	 * the dialog swap, progress out and info in, runs on the main thread.
	 */
	void showTrackInfo(final AudioItem item, final DownloadResult result)
	{
		infoTask = null;
		pendingItem = null;
		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					// Removing dialog 3 drops the managed progress dialog so the next request
					// creates a new one.
					removeDialog(3);
					setTrackInfo(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewTrackInfo(item.uri);
				}
			});
		}
	}

   /**
    * Returns true only for a non-null url that differs from lastBadHtml. Example: lastBadHtml null
    * and url "a" gives true; url equal to lastBadHtml gives false.
    */
   private boolean isNewTrackInfo(String url) {
      boolean trackInfoIsNew;
      if (url == null) {
         trackInfoIsNew = false;
      } else if (!url.equals(lastBadHtml)) {
         trackInfoIsNew = true;
      } else {
         trackInfoIsNew = false;
      }
      return trackInfoIsNew;
   }

   /**
    * Managed dialogs: id 2 is the track info dialog built around trackInfoView, id 3 an
    * indeterminate progress dialog; onPrepareDialog fills and starts them each time they are
    * shown.
    */
   @Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog = null;

		switch (id)
		{
			// trackInfoView is kept in a field because onPrepareDialog and onSaveInstanceState
			// read its child views.
			case 2:
			{
				// Get the layout inflater
				LayoutInflater inflater = LayoutInflater.from(this);

				// Inflate the layout for the dialog; null parent because it goes in the dialog layout
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				// Create the AlertDialog object and return it
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				dialog = builder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int id)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			}
			break;

         // Cancelling the progress dialog cancels the running info task and removes the dialog.
         case 3:
            dialog = new ProgressDialog(this);
            ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
            ((ProgressDialog)dialog).setIndeterminate(true);
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
               @Override
               public void onCancel(DialogInterface dialog) {
                  if (infoTask != null)
                  {
                     infoTask.cancel(true);
                     infoTask = null;
                     pendingItem = null;
                     removeDialog(3);
                  }
               }
            });
            break;

         default:
            dialog = super.onCreateDialog(id);
            break;
      }

		return dialog;
	}

   /**
    * For dialog 2, copies the stored track info into its views; for dialog 3, starts the fetch for
    * pendingItem or posts an error task when there is none.
    */
   @Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		switch (id)
		{
			case 2:
				if (showingTrackInfo)
				{
					if (trackInfoView != null)
					{
						// Title
						TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
						if (tv != null)
						{
							// An empty or missing title shows track_has_no_title; the other
							// sections are hidden instead.
							if (trackInfoTitle != null && trackInfoTitle.length() > 0)
								tv.setText(trackInfoTitle);
							else
								tv.setText(getString(R.string.track_has_no_title));
						}

						// Artist
						View heading = trackInfoView.findViewById(R.id.artist_heading);
						View line = trackInfoView.findViewById(R.id.artist_line);
						tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
						// Each optional section hides its heading, line and text together when its
						// value is empty, and shows all three otherwise.
						if (trackInfoArtist != null && trackInfoArtist.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoArtist);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}

						// Album
						heading = trackInfoView.findViewById(R.id.album_heading);
						line = trackInfoView.findViewById(R.id.album_line);
						tv = (TextView)trackInfoView.findViewById(R.id.album_text);
						if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoAlbum);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}

						// Year
						heading = trackInfoView.findViewById(R.id.year_heading);
						line = trackInfoView.findViewById(R.id.year_line);
						tv = (TextView)trackInfoView.findViewById(R.id.year_text);
						if (trackInfoYear != null && trackInfoYear.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoYear);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}

						// Shoutcast
						heading = trackInfoView.findViewById(R.id.shoutcast_heading);
						line = trackInfoView.findViewById(R.id.shoutcast_line);
						tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
						if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoShoutcast);
								tv.setVisibility(View.VISIBLE);
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}

						// Description
						heading = trackInfoView.findViewById(R.id.description_heading);
						line = trackInfoView.findViewById(R.id.description_line);
						tv = (TextView)trackInfoView.findViewById(R.id.description_text);
						if (trackInfoDescription != null && trackInfoDescription.length() > 0)
						{
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (line != null)
								line.setVisibility(View.VISIBLE);
							if (tv != null)
							{
								tv.setText(trackInfoDescription);
								tv.setVisibility(View.VISIBLE);
								// The scroll is posted so it runs after the dialog is laid out;
								// trackInfoScrollY is 0 for fresh info and the saved offset after
								// recreation.
								final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
								if (scrollView != null)
								{
									scrollView.post(new Runnable()
									{
										@Override
										public void run()
										{
											scrollView.scrollTo(0, trackInfoScrollY);
										}
									});
								}
							}
						}
						else
						{
							if (heading != null)
								heading.setVisibility(View.GONE);
							if (line != null)
								line.setVisibility(View.GONE);
							if (tv != null)
								tv.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Chooses the info source by item kind: live streams download a status page, assets
			// are read from the APK, and other items go through UrlInfoTask.
			case 3:
				if (pendingItem != null)
				{
					final AudioItem item = pendingItem;
					// A live item whose uri equals lastBadHtml skips the download and shows the
					// dialog with an empty result.
					if (item.source.isLive())
					{
						// Live streams: fetch the stream's status page unless it was bad last time
						if (isNewTrackInfo(item.uri))
						{
							pendingItem = item;
							Downloader downloader = new Downloader(new Podcast37184_TrackInfoListener(this, item));
							infoTask = downloader;
							downloader.execute(item.uri);
						}
						else
							showTrackInfo(item, DownloadResult.empty());
					}
					else
					{
						pendingItem = item;
						// Assets are opened under the playlist folder. Example: folder
						// "Podcast37184/podcast_playlist_3" and uri "ep1.mp3" give
						// "Podcast37184/podcast_playlist_3/ep1.mp3".
						if (item.isAsset())
						{
							AssetInfoTask assetTask = new AssetInfoTask(new Podcast37184_TrackInfoCallback(this, item));
							infoTask = assetTask;
							try
							{
								String folder = playlist != null ? playlist.folder : null;
								// A null or empty folder opens the uri as the asset path
								// unchanged.
								String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
								AssetFileDescriptor afd = getAssets().openFd(path);
								assetTask.execute(afd);
							}
							catch (IOException ex)
							{
								// An unreadable asset still shows the dialog, with the item's
								// own title and description.
								ex.printStackTrace();
								infoTask = null;
								pendingItem = null;
								if (handler != null)
								{
									handler.post(new Podcast37184_TrackInfoUpdateTask(this, item));
								}
							}
						}
						else
						{
							// Non-asset, non-live items are read from their uri by UrlInfoTask.
							UrlInfoTask urlTask = new UrlInfoTask(new Podcast37184_TrackInfoCallback(this, item));
							infoTask = urlTask;
							urlTask.execute(item.uri);
						}
					}
				}
				else if (handler != null)
				{
					// With no pending item the progress dialog is removed and an error toast shown.
					// Posting defers that until onPrepareDialog has returned.
					handler.post(new Podcast37184_TrackInfoErrorTask(this));
				}
				break;
		}
	}

   /**
    * Code 50 comes from the write-settings screen; if the grant is now present the chain moves on
    * to the storage permission, otherwise the pending request is dropped.
    */
   @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// The result code is not used; canWriteSettings is checked again instead.
			if (canWriteSettings())
			{
				// Ask for permission to write external storage if it hasn't
				if (pendingRequestCode != -1
					&& pendingTrackIndex != -1)
				{
					ensureStoragePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Treats the device as a phone unless it reports PHONE_TYPE_NONE; a missing TelephonyManager
	 * also counts as a phone.
	 */
	private boolean hasTelephony()
	{
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Checks in order: external storage mounted, playlist present, valid index, not a live stream,
	 * and for TYPE_RINGTONE a telephony device; then SetRingtoneService gets the item, the
	 * playlist folder and the type.
	 */
	private void setAsRingtone(int index, int type)
	{
		if (isExternalStorageMounted())
		{
			if (playlist != null)
			{
				AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
				if (item != null)
				{
					if (item.source.isLive())
					{
						Toast.makeText(Podcast37184.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
					}
					else
					{
						// Notification and alarm sounds are allowed on devices without telephony;
						// only the ringtone type is refused there.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(Podcast37184.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
						else
						{
							Intent serviceIntent = new Intent(this, SetRingtoneService.class);
							serviceIntent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_ITEM", item);
							serviceIntent.putExtra("com.zenrivel.songslknew.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							serviceIntent.putExtra("com.zenrivel.songslknew.SetRingtoneService.RINGTONE_TYPE", type);
							startService(serviceIntent);
						}
					}
				}
				else
					Toast.makeText(Podcast37184.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			}
			else
				Toast.makeText(Podcast37184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
		else
			Toast.makeText(Podcast37184.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Maps the three RingtoneManager types to their display strings; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType)
	{
		String typeName;
		switch (ringtoneType)
		{
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);

			case RingtoneManager.TYPE_ALARM:
				typeName = getString(R.string.alarm_sound);
				break;

			case RingtoneManager.TYPE_NOTIFICATION:
				typeName = getString(R.string.notification_sound);
				break;

			case RingtoneManager.TYPE_RINGTONE:
				typeName = getString(R.string.ringtone);
				break;
		}

		return typeName;
	}

	/**
	 * Mounted means readable and writable external storage; a read-only mount fails this check.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Builds "title (artist, album, date) uri" with the empty parts left out, falls back to the
	 * uri alone when there is no title, and wraps the result in listening_to. Example: title "Ep
	 * 1", artist "A", album "B", no date gives "Ep 1 (A, B) " followed by the uri.
	 */
	private String buildListeningToText(AudioItem item)
	{
		String listeningToText = "";

		if (item != null)
		{
			// Put the track into the share text if it's named
			String name = item.title;
			if (name != null && name.length() > 0)
			{
				String artistName = item.artist;
				String albumName = item.album;
				String year = item.date;
				boolean hasArtistName = artistName != null && artistName.length() > 0;
				boolean hasAlbumName = albumName != null && albumName.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// The parentheses are added only when at least one of artist, album or date is
				// present.
				if (hasArtistName || hasAlbumName || hasYear)
				{
					name += " (";
					if (hasArtistName)
					{
						name += artistName;
						if (hasAlbumName)
						{
							name += ", " + albumName;
							if (hasYear)
							{
								// Dates are parsed with DateParser and formatted as an abbreviated
								// date in the device's locale.
								long date = DateParser.parse(year).getTime();
								name += ", " + DateUtils.formatDateTime(Podcast37184.this, date, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
						}
						else if (hasYear)
						{
							long date = DateParser.parse(year).getTime();
							name += ", " + DateUtils.formatDateTime(Podcast37184.this, date, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasAlbumName)
					{
						name += albumName;
						if (hasYear)
						{
							long date = DateParser.parse(year).getTime();
							name += ", " + DateUtils.formatDateTime(Podcast37184.this, date, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					}
					else if (hasYear)
					{
						long date = DateParser.parse(year).getTime();
						// With a date but no artist or album, no comma is put before the date
						// inside the parentheses.
						name += DateUtils.formatDateTime(Podcast37184.this, date, DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}

					name += ")";
				}

				if (name.length() > 0)
					name += " ";

				// name is the non-empty title here, so a space always separates it from the uri.
				listeningToText = name + item.uri;
			}
			else
			{
				// With neither title nor uri the text stays empty and the result is listening_to
				// filled with an empty string.
				name = item.uri;
				if (name != null && name.length() > 0)
					listeningToText = item.uri;
			}
		}

		return getString(R.string.listening_to, listeningToText);
	}

	/**
	 * Handles the on-screen transport and mode buttons; play, pause and stop go to the service as
	 * intents, prev and next go to the service only when it is playing this playlist, and shuffle
	 * and repeat change modes.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.playerType = 2;
					Intent serviceIntent = new Intent(audioService.getPlayAction(),
						null, this, audioService.getClass());
					// Plays the playlist's current index, or 0 when there is no playlist.
					serviceIntent.putExtra("com.zenrivel.songslknew.extra.TRACK_INDEX",
						playlist != null ? playlist.getCurrentIndex() : 0);

					serviceIntent.putExtra("com.zenrivel.songslknew.extra.PLAYER_TYPE", 2);
					startService(serviceIntent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getPauseAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent serviceIntent = new Intent(audioService.getStopAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
			}
			else if (id == R.id.prev)
			{
				// When another playlist is playing, prev and next only move this playlist's cursor
				// and refresh the list; nothing is sent to the service.
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getPreviousAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(Podcast37184.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent serviceIntent = new Intent(audioService.getNextAction(),
						null, this, audioService.getClass());
					startService(serviceIntent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
						if (playlistAdapter != null)
							playlistAdapter.notifyDataSetChanged();
					}
					else
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Toggles between SEQUENTIAL and SHUFFLE; with no playlist nothing changes and no
				// toast appears.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				String shuffleModeText;
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					shuffleMode = Playlist.ShuffleMode.SHUFFLE;
					shuffleModeText = getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
					shuffleModeText = getString(R.string.audio_shuffle_is_off);
				}
				if (playlist != null)
				{
					playlist.shuffleMode = shuffleMode;
					Toast.makeText(this, shuffleModeText, Toast.LENGTH_SHORT).show();
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; with no playlist the mode reads as
				// OFF, so the next mode is ONE_TRACK.
				Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (repeatMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;

					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;

					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
				}
			}
		}
	}

	/**
	 * Expands the refresh item's action view as the spinner; before the menu exists it sets
	 * startProgressWhenReady so onCreateOptionsMenu starts it.
	 */
	private void startRefreshProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	/**
	 * Clears startProgressWhenReady even when there is no menu item, so a pending start is
	 * dropped.
	 */
	private void stopRefreshProgress()
	{
		if (refreshMenuItem != null)
			MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}

	/**
	 * Asks the manager to load the saved playlist file; the answer arrives as PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED, and the max age is passed through unchanged.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent serviceIntent = new Intent("com.zenrivel.songslknew.Podcast37184.PlaylistManager.action.LOAD", null, this, Podcast37184_PlaylistManager.class);
		serviceIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37184_playlist.json");
		// onCreate passes 0 while track info is pending or showing and ONE_DAY otherwise;
		// onRestart passes ONE_DAY.
		serviceIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(serviceIntent);
	}

	/**
	 * The playlist goes through the manager's static handoff, and the intent names only the file.
	 */
	private void savePlaylist()
	{
		Intent serviceIntent = new Intent("com.zenrivel.songslknew.Podcast37184.PlaylistManager.action.SAVE", null, this, Podcast37184_PlaylistManager.class);
		serviceIntent.putExtra("com.zenrivel.songslknew.PlaylistManager.extra.FILENAME", "Podcast37184_playlist.json");
		// Set before startService so the manager finds this playlist when the SAVE request
		// arrives.
		Podcast37184_PlaylistManager.setLastPlaylist(playlist);
		startService(serviceIntent);
	}

	// Carries the service's current track and player state over to a newly loaded playlist
	private void syncWithServicePlaylist(Playlist newPlaylist)
	{
		// Without a service or a new playlist nothing happens; when the service has no playlist,
		// the new one is given to it straight away.
		if (audioService != null && newPlaylist != null)
		{
			Playlist activePlaylist = audioService.getPlaylist();
			if (activePlaylist != null)
			{
				Playlist.ensureLoaded();
				// Callers set playlist to newPlaylist before calling, so this compares the
				// service's playlist with the new one; when they are equal, the index search is
				// skipped and only the player state is copied.
				if (!activePlaylist.isEqualTo(playlist))
				{
					// If the service holds a different playlist, the method returns without giving
					// it the new one.
					if (!activePlaylist.isSamePlaylist(newPlaylist))
						return;

					int activePlaylistCurrentIndex = activePlaylist.getCurrentIndex();
					// The service's index is trusted only when it points at the service's current
					// item; otherwise the item is searched for in the new playlist, first as an
					// item and then by uri.
					if (activePlaylistCurrentIndex == -1 || !AudioItem.isSameItem(activePlaylist.getItem(activePlaylistCurrentIndex), audioService.getCurrentItem()))
					{
						AudioItem activeAudioItem = audioService.getCurrentItem();
						if (activeAudioItem != null)
						{
							activePlaylistCurrentIndex = newPlaylist.indexOf(activeAudioItem);
							if (activePlaylistCurrentIndex == -1)
								activePlaylistCurrentIndex = newPlaylist.indexOfUri(activeAudioItem.uri);
						}
						else
							activePlaylistCurrentIndex = -1;
					}

					// An index of -1 or out of range leaves the new playlist's current index as it
					// was.
					if (newPlaylist.isValidIndex(activePlaylistCurrentIndex))
						newPlaylist.setCurrentIndex(activePlaylistCurrentIndex);
				}
				// The new playlist takes the service's player state, so the list shows the right
				// play or pause indicators.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			audioService.setPlaylist(newPlaylist);
			audioService.playerType = 2;
		}
	}

	/**
	 * Fills the dialog fields from the item and an optional stream status result; artist, album
	 * and year are cleared and the description comes from the item.
	 */
	private void setTrackInfo(AudioItem item, DownloadResult result)
	{
		// The comparison is by reference against DownloadResult.empty(), which is what
		// showTrackInfo receives when the download is skipped.
		if (result != null && result != DownloadResult.empty())
		{
			String lineSeparator = System.getProperty("line.separator");
			// Example: item title "Live" and song title "Song" give "Live", two line separators,
			// then "Song".
			if (result.getSongTitle().length() > 0)
				trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
			else
				trackInfoTitle = item.title;

			// A result.online other than 0 reads as online.
			trackInfoShoutcast = new StringBuilder()
				.append(getString(result.online != 0
					? R.string.metadata_status_online
					: R.string.metadata_status_offline)).append(lineSeparator)
				.append(getString(R.string.metadata_current_listeners,
					result.currentListeners, result.uniqueListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_peak_listeners, result.peakListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_max_listeners, result.maxListeners)).append(lineSeparator)
				.append(getString(R.string.metadata_bitrate, result.bitrate)).toString();
		}
		else
		{
			// Without a result the status section is empty, so onPrepareDialog hides it.
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		}
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Also stores the text so onSaveInstanceState can keep it; the title view is looked up again
	 * if it was cleared.
	 */
	private void showStatusText(String text)
	{
		statusText = text;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(statusText);
	}

	/**
	 * Inflated in onCreateDialog(2) and read by onPrepareDialog and onSaveInstanceState; null
	 * until dialog 2 is first created.
	 */
	private View trackInfoView;
}
