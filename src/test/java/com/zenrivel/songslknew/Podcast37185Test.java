package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;
import stubs.PodcastHost;

/** The jobs of the Jazz Hour screens, done as a user does them on the screens the app opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class Podcast37185Test {
	static final String EP1 = "Jazz Hour episode 1";
	private final ProxySelector proxies = ProxySelector.getDefault();
	private final Device device = Device.get();

	@Before
	public void setUp() {
		// Nothing of an earlier test's cache or playlist stays in the app's static slots.
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37185_cache.dat", null);
		Podcast37185_PlaylistManager.setSharedPlaylist(null);
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
	}

	/** The list screen with the feed expanded (first start) or the save loaded. */
	Podcast37185 list() {
		Podcast37185 list = device.launch(Podcast37185.class, new Intent());
		assertTrue(device.waitFor(() -> row(list, "Jazz Hour Live") != null, 15000));
		return list;
	}

	static View row(Activity list, String title) {
		RecyclerView recycler = (RecyclerView) list.findViewById(R.id.recycler);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			if (title.contentEquals(((TextView) row.findViewById(R.id.title_text)).getText())) {
				return row;
			}
		}
		return null;
	}

	static String status(Activity list, String title) {
		return ((TextView) row(list, title).findViewById(R.id.status_text)).getText().toString();
	}

	/** The entry of a row's context menu (a long press), or null when the menu lacks it. */
	static MenuItem entry(Activity list, String title, String entry) {
		ContextMenuBuilder menu = new ContextMenuBuilder(list);
		row(list, title).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (entry.contentEquals(menu.getItem(i).getTitle())) {
				return menu.getItem(i);
			}
		}
		return null;
	}

	static void pick(Activity list, String title, String entry) {
		list.onContextItemSelected(entry(list, title, entry));
	}

	static Menu menu(Activity screen) {
		return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
	}

	static void choose(Activity screen, int id) {
		screen.onPrepareOptionsMenu(menu(screen));
		assertTrue(menu(screen).findItem(id).isVisible());
		menu(screen).performIdentifierAction(id, 0);
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	PlaylistStatus status() {
		return Podcast37185_PlaylistManager.readStatus(RuntimeEnvironment.getApplication());
	}

	/** Every HTTP connection fails, as with the network down. */
	static void offline() {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new java.net.InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItNextStartLoadsTheSave() {
		Podcast37185 first = list();
		assertEquals(4, ((RecyclerView) first.findViewById(R.id.recycler)).getAdapter().getItemCount());
		assertNotNull(row(first, "Jazz Hour episode 2"));
		assertNotNull(row(first, "Welcome to Jazz Hour"));
		assertTrue(device.waitFor(() -> status() == PlaylistStatus.SAVED, 10000));
		offline();
		Podcast37185 next = list();
		assertNotNull(row(next, EP1));
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerShown() {
		Podcast37185 list = list();
		assertTrue(device.waitFor(() -> status() == PlaylistStatus.SAVED, 10000));
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		assertFalse(refresh.isActionViewExpanded());
		choose(list, R.id.refresh);
		assertEquals(PlaylistStatus.SAVED, status());
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> !refresh.isActionViewExpanded(), 10000));
		assertNotNull(row(list, EP1));
	}

	@Test
	public void aFailingFeedLeavesAnEmptyListAndTheScreensOwnError() {
		offline();
		Podcast37185 list = device.launch(Podcast37185.class, new Intent());
		assertTrue(device.waitFor(() -> status() == PlaylistStatus.ERROR_EXPANDING, 15000));
		device.run(500);
		assertEquals(0, ((RecyclerView) list.findViewById(R.id.recycler)).getChildCount());
		assertFalse(menu(list).findItem(R.id.refresh).isActionViewExpanded());
		list.findViewById(R.id.next).performClick();
		assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingARowOpensItsEpisode() {
		Podcast37185 list = list();
		row(list, EP1).performClick();
		Activity episode = device.openStarted(list);
		assertTrue(episode instanceof Podcast37185_Episode);
		View screen = episode.getWindow().getDecorView();
		assertEquals(EP1, text(screen, R.id.title_text));
		assertEquals("2 of 4", text(screen, R.id.track_text));
		assertEquals("Episode 1 of Jazz Hour: songs we knew, played again.", text(screen, R.id.description_text));
		assertEquals("0:04", text(screen, R.id.time_total));
		assertFalse(text(screen, R.id.date_text).isEmpty());
		assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void shareSendsTheEpisodesTitleAndLink() {
		Podcast37185 list = list();
		pick(list, EP1, "Share");
		Intent send = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("Listening to " + EP1 + " (Jazz Hour, Dev Malik, "));
		assertTrue(text, text.endsWith(" " + PodcastHost.BASE + "/audio/podcast37185_ep1.wav"));
		row(list, EP1).performClick();
		Activity episode = device.openStarted(list);
		choose(episode, R.id.share);
		assertEquals(text.replace("Jazz Hour, Dev Malik", "Dev Malik, Jazz Hour"),
				shadowOf(episode).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStream() {
		Podcast37185 list = list();
		pick(list, "Welcome to Jazz Hour", "Track info");
		Dialog info = trackInfo();
		assertEquals("A short introduction.", text(info.findViewById(R.id.scrollview), R.id.description_text));
		info.dismiss();
		pick(list, EP1, "Track info");
		info = trackInfo();
		assertEquals(EP1, text(info.findViewById(R.id.scrollview), R.id.title_text));
		info.dismiss();
		pick(list, "Jazz Hour Live", "Track info");
		info = trackInfo();
		assertTrue(text(info.findViewById(R.id.scrollview), R.id.shoutcast_text).startsWith("Stream is online"));
	}

	Dialog trackInfo() {
		assertTrue(device.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& ShadowDialog.getLatestDialog().findViewById(R.id.scrollview) != null, 10000));
		return ShadowDialog.getLatestDialog();
	}
}
