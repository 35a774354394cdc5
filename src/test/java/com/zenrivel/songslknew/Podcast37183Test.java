package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.IOException;
import java.net.InetSocketAddress;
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
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.Device;

/** Podcast37183's list screen as the user starts it, with the stub podcast host. */
@RunWith(RobolectricTestRunner.class)
public class Podcast37183Test {
	static final String EP1 = "Old Records episode 1";
	private final ProxySelector proxies = ProxySelector.getDefault();
	Device device;

	@Before
	public void setUp() {
		device = Device.get();
		AudioCacheService.putCache("audio_cache.dat", null);
		AudioCacheService.putCache("Podcast37183_cache.dat", null);
	}

	@After
	public void tearDown() {
		ProxySelector.setDefault(proxies);
	}

	@Test
	public void firstStartExpandsTheFeedAndSavesItTheNextLoadsTheSave() {
		Podcast37183 list = start();
		assertTrue(device.waitFor(() -> Podcast37183_PlaylistManager.readStatus(list) == PlaylistStatus.SAVED, 5000));
		assertEquals("Old Records episode 2", text(list.recyclerView.getChildAt(0), R.id.title_text));
		assertEquals(4, list.recyclerView.getAdapter().getItemCount());
		offline();
		start();
	}

	@Test
	public void refreshExpandsAgainWithTheSpinnerMeanwhile() {
		Podcast37183 list = start();
		MenuItem refresh = menu(list).findItem(R.id.refresh);
		shadowOf(list).clickMenuItem(R.id.refresh);
		assertTrue(refresh.isActionViewExpanded());
		assertTrue(device.waitFor(() -> !refresh.isActionViewExpanded(), 10000));
		assertEquals(PlaylistStatus.SAVED, Podcast37183_PlaylistManager.readStatus(list));
		assertNotNull(row(list, EP1));
	}

	@Test
	public void feedThatFailsShowsTheCodesErrorText() {
		offline();
		Podcast37183 list = device.launch(Podcast37183.class, new Intent());
		assertTrue(device.waitFor(() -> Podcast37183_PlaylistManager.readStatus(list) == PlaylistStatus.ERROR_EXPANDING
				&& !menu(list).findItem(R.id.refresh).isActionViewExpanded(), 10000));
		assertEquals(0, list.recyclerView.getChildCount());
		list.findViewById(R.id.next).performClick();
		assertEquals(list.getString(R.string.error_no_playlist), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void tappingARowOpensItsEpisode() {
		Podcast37183_Episode episode = openEpisode(start(), EP1);
		assertEquals(EP1, text(episode, R.id.title_text));
		assertEquals("2 of 4", text(episode, R.id.track_text));
		assertEquals("0:04", text(episode, R.id.time_total));
		assertEquals("Episode 1 of Old Records: songs we knew, played again.", text(episode, R.id.description_text));
		assertEquals(View.VISIBLE, episode.findViewById(R.id.date_text).getVisibility());
		assertEquals(View.VISIBLE, episode.findViewById(R.id.play).getVisibility());
	}

	@Test
	public void downloadAndDeleteFromTheRowMenuShowTheCacheState() {
		Podcast37183 list = start();
		choose(list, EP1, R.string.audio_context_menu_download);
		String downloaded = list.getString(R.string.status_downloaded);
		assertTrue(device.waitFor(() -> downloaded.equals(text(row(list, EP1), R.id.status_text)), 10000));
		choose(list, EP1, R.string.audio_context_menu_delete);
		assertTrue(device.waitFor(() -> "".equals(text(row(list, EP1), R.id.status_text)), 10000));
		assertEquals(list.getString(R.string.downloaded_file_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void trackInfoOfAnAssetAnEpisodeAndTheLiveStreamAndTheErrorToast() {
		Podcast37183 list = start();
		String asset = trackInfo(list, 2);
		assertTrue(asset, asset.contains("Welcome to Old Records"));
		String ep = trackInfo(list, 1);
		assertTrue(ep, ep.contains(EP1));
		String live = trackInfo(list, 3);
		assertTrue(live, live.contains("Live from the podcast host") && live.contains(list.getString(R.string.metadata_status_online)));
		list.showDialog(3);
		device.pump();
		assertEquals(list.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
	}

	/** The details entry (group 6) of a row's menu, as onContextItemSelected receives it; the texts of the dialog. */
	private String trackInfo(Podcast37183 list, int index) {
		RoboMenuItem details = new RoboMenuItem(index);
		details.setGroupId(6);
		list.onContextItemSelected(details);
		assertTrue(device.waitFor(() -> list.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing(), 10000));
		Dialog dialog = ShadowDialog.getLatestDialog();
		StringBuilder texts = new StringBuilder();
		texts(dialog.getWindow().getDecorView(), texts);
		dialog.findViewById(android.R.id.button1).performClick();
		// Robolectric prepares a managed dialog only when it creates it; a device prepares it on every show.
		list.removeDialog(2);
		return texts.toString();
	}

	Podcast37183 start() {
		Podcast37183 list = device.launch(Podcast37183.class, new Intent());
		assertTrue(device.waitFor(() -> row(list, EP1) != null, 10000));
		return list;
	}

	Podcast37183_Episode openEpisode(Podcast37183 list, String title) {
		row(list, title).performClick();
		return (Podcast37183_Episode) device.openStarted(list);
	}

	/** Sends the app's HTTP to a port where nothing answers. */
	void offline() {
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
	}

	static View row(Podcast37183 list, String title) {
		for (int i = 0; i < list.recyclerView.getChildCount(); i++) {
			View row = list.recyclerView.getChildAt(i);
			if (title.equals(text(row, R.id.title_text))) {
				return row;
			}
		}
		return null;
	}

	/** Long-press on a view, then the entry with this title. */
	static void choose(Activity activity, View view, int title) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		view.createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (activity.getString(title).contentEquals(menu.getItem(i).getTitle())) {
				activity.onContextItemSelected(menu.getItem(i));
				return;
			}
		}
		throw new AssertionError("no " + activity.getString(title));
	}

	static void choose(Podcast37183 list, String row, int title) {
		choose(list, row(list, row), title);
	}

	static android.view.Menu menu(Activity activity) {
		return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String text(View view, int id) {
		return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
	}

	private static void texts(View view, StringBuilder out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
			out.append(((TextView) view).getText()).append('\n');
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts(((ViewGroup) view).getChildAt(i), out);
		}
	}
}
