/*
 * Draws the three scrim-insets layouts into bitmaps with native graphics and checks that the inset
 * foreground colour covers only the inset strips once fitSystemWindows delivers insets. A second
 * check confirms that DetachingRecyclerView clears its adapter when it is removed from the window.
 */
package com.zenrivel.songslknew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LayoutsTest {
	private final Activity activity = Robolectric.setupActivity(Activity.class);
	/**
	 * Attribute set giving insetForeground opaque red, so painted strips read back as Color.RED.
	 */
	private final AttributeSet red =
			Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ffff0000").build();

	/** The scrim covers the inset strips only, once the insets arrive, and the insets are consumed. */
	private void assertScrimOverInsets(ViewGroup layout, java.util.function.Predicate<Rect> fitSystemWindows) {
		// An exact 100 by 100 layout makes the strip positions known in pixels.
		layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY));
		layout.layout(0, 0, 100, 100);
		Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(before));
		// Before any insets nothing is painted, so the top row is transparent.
		assertEquals(0, before.getPixel(50, 5));

		// Insets of 10 at top and 20 at bottom: y 5 lies in the top strip (0 to 10) and y 90 in
		// the bottom strip (80 to 100), y 50 in neither; true means the insets were consumed.
		assertTrue(fitSystemWindows.test(new Rect(0, 10, 0, 20)));
		Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		layout.draw(new Canvas(after));
		assertEquals(Color.RED, after.getPixel(50, 5));
		assertEquals(Color.RED, after.getPixel(50, 90));
		assertEquals(0, after.getPixel(50, 50));
	}

	@Test
	public void frameLayoutDrawsScrimOverInsets() {
		ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(activity, red);
		assertScrimOverInsets(layout, layout::fitSystemWindows);
	}

	@Test
	public void linearLayoutDrawsScrimOverInsets() {
		ScrimInsetsLinearLayout layout = new ScrimInsetsLinearLayout(activity, red);
		assertScrimOverInsets(layout, layout::fitSystemWindows);
	}

	@Test
	public void relativeLayoutDrawsScrimOverInsets() {
		ScrimInsetsRelativeLayout layout = new ScrimInsetsRelativeLayout(activity, red);
		assertScrimOverInsets(layout, layout::fitSystemWindows);
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapter() {
		DetachingRecyclerView list = new DetachingRecyclerView(activity);
		list.setLayoutManager(new LinearLayoutManager(activity));
		list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override
			public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
				return new RecyclerView.ViewHolder(new View(parent.getContext())) {
				};
			}

			@Override
			public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
			}

			@Override
			public int getItemCount() {
				return 3;
			}
		});
		// The list must be attached to a window before removal, so it goes under the activity's
		// content view first.
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		root.addView(list);
		root.removeView(list);
		// Removing the list from its parent detaches it, and the adapter is then null.
		assertNull(list.getAdapter());
	}
}
