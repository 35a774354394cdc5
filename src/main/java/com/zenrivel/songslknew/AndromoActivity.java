/*
 * Gives the screens a shared lifecycle. onCreate calls the subclass's setContentView hook, then,
 * if the toolbar is enabled and R.id.toolbar exists, installs it as the support action bar with Up
 * shown for detail screens or reachable parents. onPostCreate runs after the subclass's onCreate,
 * resolves the theme's colorPrimary, passes it with -1 to onToolbarSwatchReady, and then calls
 * onDelayedAdLoad. Up in onOptionsItemSelected starts the parent intent with CLEAR_TOP and
 * finishes this screen, and onStop forwards to AdHelper.
 */
package com.zenrivel.songslknew;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the podcast and episode screens. onCreate inflates the screen's layout through the
 * setContentView() hook and makes R.id.toolbar the action bar, with Up when the screen has a
 * parent. After the screen's own onCreate the toolbar colour is handed to onToolbarSwatchReady and
 * the deferred ads are loaded through onDelayedAdLoad.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	/**
	 * Tells whether a screen's parent, as the manifest names it, is one of the screen's parent
	 * classes (getParentClassNamesArray). The navigation style "material" is the only one: Up in
	 * the toolbar.
	 */
	public static class ParentChecker {
		/**
		 * navStyle is not read here; the answer depends only on the manifest parent and the
		 * class-name array. A screen with no manifest parent gives false, and
		 * getParentClassNamesArray must not return null, because Arrays.asList needs an array.
		 */
		public boolean isReachable(AndromoActivity activity, String navStyle) {
			String parent = NavUtils.getParentActivityName(activity);
			return parent != null && Arrays.asList(activity.getParentClassNamesArray()).contains(parent);
		}
	}

	protected abstract boolean isParentReachable();

	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	/** True for a detail screen, which always offers Up. */
	protected abstract boolean isDetailActivity();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isToolbarEnabled();

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	/**
	 * Called once the screen's onCreate has finished, with the toolbar colour and the title text
	 * colour; -1 for the text colour means the screen takes it from the toolbar theme.
	 */
	protected abstract void onToolbarSwatchReady(int color, int textColor);

	/** Called after onCreate, once ads may be loaded. */
	public void onDelayedAdLoad() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
		// A layout without R.id.toolbar, or a screen with the toolbar disabled, gets no action bar
		// setup here.
		if (isToolbarEnabled()) {
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		TypedValue value = new TypedValue();
		// Passing true resolves a reference to a colour resource down to the colour itself, so
		// value.data holds the ARGB int handed on below.
		getTheme().resolveAttribute(R.attr.colorPrimary, value, true);
		onToolbarSwatchReady(value.data, -1);
		onDelayedAdLoad();
	}

	/** Sets the title of the screen and of its toolbar. */
	public void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	/**
	 * Ends a screen's onCreateOptionsMenu, after it inflated its menu with the inflater; returns
	 * showMenu, whether the menu is shown.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		// The framework method runs only for its side effect; its return value is dropped and
		// showMenu alone decides.
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	/** Up goes back to the parent screen, or just closes this one when it has none. */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// With no parent intent nothing is started and the screen just finishes.
			// FLAG_ACTIVITY_CLEAR_TOP closes the screens above an existing parent instance in the
			// task instead of stacking a new copy, and finish() runs in both cases.
			Intent upIntent = getSupportParentActivityIntent();
			if (upIntent != null) {
				upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(upIntent);
			}
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AdHelper.onActivityStop(this);
	}
}
