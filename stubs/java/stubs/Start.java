/*
 * The start command (see README): opens a screen under Robolectric the way the device would - the first launcher
 * entry of the manifest, or the screen named by -Dscreen - with the podcast host and the device's part running,
 * carries out the user's steps given by -Dsteps, then prints the screen's visible texts and writes a PNG of it.
 * Steps, separated by ';':  tap:TEXT (in a showing dialog first)  long:TEXT>ITEM (context menu)  menu:TITLE
 * allow (the user grants the permissions the screen asked for)  back  wait:MS
 * A screen the app opens goes on top of the one that opened it; when it finishes (back), the one beneath returns.
 * A list is scrolled to the row showing TEXT. What the app hands the device (a share, a permission request) is printed.
 */
package stubs;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.io.FileOutputStream;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void start() throws Exception {
		Device device = Device.get();
		Activity activity = device.launch(screen(), new Intent());
		device.run(Long.getLong("wait", 3000));
		String steps = System.getProperty("steps", "");
		Deque<Activity> beneath = new ArrayDeque<>();
		for (String step : steps.isEmpty() ? new String[0] : steps.split(";")) {
			step(device, activity, step.trim());
			device.run(Long.getLong("wait", 3000));
			if (handedToDevice(activity) != null) {
				device.controller(activity).pause();
				beneath.push(activity);
				activity = device.openStarted(activity);
				device.controller(beneath.peek()).stop();
			} else if (activity.isFinishing() && !beneath.isEmpty()) {
				device.controller(activity).pause().stop().destroy();
				activity = beneath.pop();
				device.controller(activity).restart().resume();
			}
			device.run(1000);
		}
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView(), "");
		Dialog dialog = ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			System.out.println("-- dialog:");
			print(dialog.getWindow().getDecorView(), "");
		}
		Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
		for (int i = 0; toolbar != null && i < toolbar.getMenu().size(); i++) {
			MenuItem item = toolbar.getMenu().getItem(i);
			if (item.isVisible()) {
				System.out.println("menu: " + item.getTitle());
			}
		}
		if (ShadowToast.getLatestToast() != null) {
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		}
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		String png = System.getProperty("png", "target/screen.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + png);
	}

	private static Class<? extends Activity> screen() throws ClassNotFoundException {
		String name = System.getProperty("screen", "");
		if (name.isEmpty()) {
			Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> entries = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0);
			// With no launcher entry it falls back to PodcastPreferences, where a device would
			// have nothing to launch.
			name = entries.isEmpty() ? "PodcastPreferences" : entries.get(0).activityInfo.name;
		}
		if (!name.contains(".")) {
			name = "com.zenrivel.songslknew." + name;
		}
		return Class.forName(name).asSubclass(Activity.class);
	}

	/**
	 * Prints what the screen handed the device and no screen of the app takes (a share's text, a permission
	 * request), as the device would show it; returns the next screen of the app that it started, or null.
	 */
	private static Intent handedToDevice(Activity activity) {
		ShadowActivity shadow = Shadows.shadowOf(activity);
		Intent intent = shadow.peekNextStartedActivity();
		while (intent != null && intent.getComponent() == null) {
			Intent shown = intent.hasExtra(Intent.EXTRA_INTENT) ? intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
			String[] permissions = shown.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
			System.out.println("device: " + shown.getAction() + (shown.getData() != null ? " " + shown.getData() : "")
					+ (shown.hasExtra(Intent.EXTRA_TEXT) ? " \"" + shown.getStringExtra(Intent.EXTRA_TEXT) + "\"" : "")
					+ (permissions != null ? " " + String.join(", ", permissions) : ""));
			shadow.getNextStartedActivity();
			intent = shadow.peekNextStartedActivity();
		}
		return intent;
	}

	private static void step(Device device, Activity activity, String step) {
		System.out.println("-- " + step);
		if (step.startsWith("tap:")) {
			Dialog dialog = ShadowDialog.getLatestDialog();
			View view = dialog != null && dialog.isShowing() ? find(dialog.getWindow().getDecorView(), step.substring(4)) : null;
			view = view != null ? view : scrollTo(device, activity.getWindow().getDecorView(), step.substring(4));
			while (view != null && !view.isClickable() && !(view.getParent() instanceof AdapterView)
					&& view.getParent() instanceof View) {
				view = (View) view.getParent();
			}
			if (view != null && view.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) view.getParent();
				int position = list.getPositionForView(view);
				list.performItemClick(view, position, list.getItemIdAtPosition(position));
			} else if (view != null) {
				// Clicks go through performClick and performItemClick, not touch events, so touch
				// listeners and pressed states never run.
				view.performClick();
			}
		} else if (step.startsWith("long:")) {
			String[] parts = step.substring(5).split(">", 2);
			View view = scrollTo(device, activity.getWindow().getDecorView(), parts[0]);
			if (view != null) {
				ContextMenuBuilder menu = new ContextMenuBuilder(activity);
				view.createContextMenu(menu);
				MenuItem item = item(menu, parts[1]);
				if (item != null) {
					// Only the activity's onContextItemSelected is called, and no long-click
					// listener runs; on the device, an item the activity doesn't consume also goes
					// on to its fragments.
					activity.onContextItemSelected(item);
				}
			}
		} else if (step.startsWith("menu:")) {
			Toolbar toolbar = first(activity.getWindow().getDecorView(), Toolbar.class);
			MenuItem item = toolbar == null ? null : item(toolbar.getMenu(), step.substring(5));
			if (item != null) {
				// Runs the item's action directly, whether it sits on the toolbar or in its
				// overflow, without opening any menu.
				toolbar.getMenu().performIdentifierAction(item.getItemId(), 0);
			}
		} else if (step.equals("allow")) {
			ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
			if (request != null) {
				Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
				// Every request is granted at once: new int[n] is all zeros, which is
				// PackageManager.PERMISSION_GRANTED; the device's dialog, and a denial, never
				// happen.
				activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
						new int[request.requestedPermissions.length]);
			}
		} else if (step.equals("back")) {
			// onBackPressed is called directly, not through a back key event, so the activity's
			// onKeyDown and a showing dialog never see it.
			activity.onBackPressed();
		} else if (step.startsWith("wait:")) {
			device.run(Long.parseLong(step.substring(5)));
		}
	}

	/** The view showing the text; a list is scrolled, row by row as the user would, until one shows it. */
	private static View scrollTo(Device device, View root, String text) {
		View view = find(root, text);
		RecyclerView list = view == null ? first(root, RecyclerView.class) : null;
		for (int i = 0; view == null && list != null && list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
			list.scrollToPosition(i);
			device.pump();
			view = find(root, text);
		}
		return view;
	}

	private static MenuItem item(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.isVisible() && title.contentEquals(item.getTitle())) {
				return item;
			}
		}
		return null;
	}

	private static <T extends View> T first(View view, Class<T> type) {
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = first(((ViewGroup) view).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (text.contentEquals(String.valueOf(view.getContentDescription()))) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = find(group.getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				print(group.getChildAt(i), indent);
			}
		}
	}
}
