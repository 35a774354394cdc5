package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** The podcast list screen's jobs, started and used as the user does, with the stub podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37182Test {
	static final String EP1 = "Morning Tunes episode 1";
	private final Context app = RuntimeEnvironment.getApplication();
	private final ProxySelector proxies = ProxySelector.getDefault();
	private final List<String> manager = new ArrayList<>();
	private final List<ActivityController<?>> opened = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			manager.add(action.substring(action.lastIndexOf('.') + 1));
		}
	};
	private Device device;

	@Before
	public void setUp() {
		device = Device.get();
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37182_cache.dat", null);
		IntentFilter filter = new IntentFilter();
		for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "ERROR"}) {
			filter.addAction("com.zenrivel.songslknew.Podcast37182.PlaylistManager.broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/** The screens end as the test does, so that none hears the next test's broadcasts. */
	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		for (int i = opened.size() - 1; i >= 0; i--) {
			if (!opened.get(i).get().isDestroyed()) {
				opened.get(i).pause().stop().destroy();
			}
		}
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItTheNextStartLoadsTheSave() {
		Podcast37182 first = launch(Podcast37182.class, new Intent());
		waitForRows(first);
		assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"), manager);
		assertTrue(device.waitFor(() -> app.getFileStreamPath("Podcast37182_playlist.json").exists(), 5000));
		opened.get(0).pause().stop().destroy();
		manager.clear();
		waitForRows(launch(Podcast37182.class, new Intent()));
		assertEquals(Collections.singletonList("PLAYLIST_LOADED"), manager);
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShown() {
		Podcast37182 list = open();
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		manager.clear();
		menu(list).performIdentifierAction(R.id.refresh, 0);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> manager.contains("PLAYLIST_EXPANDED"), 10000));
		assertFalse(refresh.isActionViewExpanded());
	}

	@Test
	public void tappingARowOpensThatEpisode() throws Exception {
		Activity episode = openEpisode(open(), EP1);
		assertEquals(EP1, text(episode, R.id.title_text));
		assertEquals("2 of 4", text(episode, R.id.track_text));
		assertFalse(text(episode, R.id.date_text).isEmpty());
		assertEquals("Episode 1 of Morning Tunes: songs we knew, played again.", text(episode, R.id.description_text));
		assertEquals("0:04", text(episode, R.id.time_total));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStream() {
		Podcast37182 list = open();
		trackInfo(list, 2, "Morning Tunes intro");
		assertEquals("Ada Lane", info(R.id.artist_text));
		assertEquals("2026", info(R.id.year_text));
		trackInfo(list, 1, EP1);
		assertEquals("Morning Tunes", info(R.id.album_text));
		trackInfo(list, 3, "Morning Tunes Live\n\nLive from the podcast host");
		assertTrue(info(R.id.shoutcast_text).startsWith("Stream is online\nListeners: "));
	}

	@Test
	public void aFeedThatFailsLeavesAnEmptyListAndTheCodesOwnErrorText() {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		Podcast37182 list = launch(Podcast37182.class, new Intent());
		assertTrue(device.waitFor(() -> manager.contains("ERROR"), 10000));
		assertFalse(menu(list).findItem(R.id.refresh).isActionViewExpanded());
		list.findViewById(R.id.next).performClick();
		assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadAndDeleteFromTheListsContextMenuShowTheCacheStateInTheRow() {
		Podcast37182 list = open();
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_download));
		assertTrue(device.waitFor(() -> "Downloaded".equals(rowStatus(list, EP1)), 10000));
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_delete));
		assertTrue(device.waitFor(() -> "Downloaded file deleted".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(contextItem(list, EP1, R.string.audio_context_menu_download));
	}

	@Test
	public void episodeMenuDownloadShowsProgressCancelsDownloadsAndDeletes() throws Exception {
		Activity episode = openEpisode(open(), EP1);
		try (ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
			server.setSoTimeout(10000);
			ProxySelector.setDefault(new ProxySelector() {
				@Override
				public List<Proxy> select(URI uri) {
					return Collections.singletonList(uri.getPath().endsWith("ep1.wav")
							? new Proxy(Proxy.Type.HTTP, server.getLocalSocketAddress()) : Proxy.NO_PROXY);
				}

				@Override
				public void connectFailed(URI uri, SocketAddress address, IOException e) {
				}
			});
			Future<Socket> accepted = Executors.newSingleThreadExecutor().submit(server::accept);
			choose(episode, R.id.download);
			assertTrue(device.waitFor(accepted::isDone, 10000));
			try (Socket request = accepted.get()) {
				request.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: audio/wav\r\nContent-Length: 32142\r\n\r\n"
						+ new String(new char[8192])).getBytes());
				assertTrue(device.waitFor(() -> text(episode, R.id.status_text).startsWith("Downloading 8"), 10000));
				assertEquals(View.VISIBLE, episode.findViewById(R.id.download_progress).getVisibility());
				choose(episode, R.id.cancel_download);
				assertTrue(device.waitFor(() -> "Cancelled".equals(text(episode, R.id.status_text)), 10000));
			}
		}
		ProxySelector.setDefault(proxies);
		choose(episode, R.id.download);
		assertTrue(device.waitFor(() -> "Downloaded".equals(text(episode, R.id.status_text)), 10000));
		// The menu never offers Delete (its condition needs an uncached file that is cached): the buttons' context menu does.
		assertTrue(contextItem(episode, episode.findViewById(R.id.play), R.string.audio_context_menu_delete));
		assertTrue(device.waitFor(() -> "Deleted".equals(text(episode, R.id.status_text)), 10000));
	}

	// Helpers: the screen as the user sees and uses it.

	/** Picks a visible item of the screen's options menu. */
	void choose(Activity activity, int id) {
		assertTrue(device.waitFor(() -> menu(activity).findItem(id).isVisible(), 10000));
		assertTrue(menu(activity).performIdentifierAction(id, 0));
	}

	String rowStatus(Activity list, String title) {
		return ((TextView) ((View) row(list, title).getParent()).findViewById(R.id.status_text)).getText().toString();
	}

	/** The list's track info item (group 6) for a row, as its context menu would give it. */
	private void trackInfo(Podcast37182 list, int position, String title) {
		if (ShadowDialog.getLatestDialog() instanceof AlertDialog) {
			((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		}
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(6);
		list.onContextItemSelected(item);
		assertTrue(title, device.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& title.equals(info(R.id.title_text)), 10000));
	}

	private static String info(int id) {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
	}

	Podcast37182 open() {
		Podcast37182 list = launch(Podcast37182.class, new Intent());
		waitForRows(list);
		return list;
	}

	private void waitForRows(Activity list) {
		RecyclerView rows = list.findViewById(R.id.recycler);
		assertTrue("no rows", device.waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getItemCount() == 4
				&& rows.getChildCount() > 0, 30000));
	}

	<T extends Activity> T launch(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
		opened.add(controller);
		device.pump();
		return controller.get();
	}

	/** Opens the screen that an activity started last, as the device does. */
	Activity openStarted(Activity from) throws ClassNotFoundException {
		Intent intent = shadowOf(from).getNextStartedActivity();
		return launch(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
	}

	Activity openEpisode(Podcast37182 list, String title) throws ClassNotFoundException {
		tap(list, title);
		Activity episode = openStarted(list);
		assertTrue(episode instanceof Podcast37182_Episode);
		return episode;
	}

	void tap(Activity activity, String text) {
		View view = row(activity, text);
		while (!view.isClickable()) {
			view = (View) view.getParent();
		}
		view.performClick();
	}

	/** Picks an item of a row's context menu, as a long press does. */
	boolean contextItem(Activity activity, String row, int title) {
		View view = row(activity, row);
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		return contextItem(activity, view, title);
	}

	static boolean contextItem(Activity activity, View view, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				return activity.onContextItemSelected(menu.getItem(i));
			}
		}
		return false;
	}

	/** The view showing the text, in a row scrolled into sight when the list has it. */
	View row(Activity activity, String text) {
		RecyclerView rows = activity.findViewById(R.id.recycler);
		for (int i = 0; rows != null && i < rows.getAdapter().getItemCount(); i++) {
			if (text.equals(((PlaylistAdapter) rows.getAdapter()).getItem(i).title)) {
				rows.scrollToPosition(i);
				device.pump();
			}
		}
		return find(activity.getWindow().getDecorView(), text);
	}

	static Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static View find(View view, String text) {
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
