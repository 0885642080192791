package com.privator.ali_bnmhmd;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base class of the app's screens. onCreate sets the screen's content view, puts the toolbar
 * (R.id.toolbar) in place as the action bar when the screen enables it, and offers Up navigation
 * to the screen's parent.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	/**
	 * Says whether a screen's parent, for Up navigation, can be reached.
	 */
	public static class ParentChecker {
		/**
		 * True when one of the activity's parent class names is an activity of this app. The style
		 * names the screen's navigation style; every screen passes "material".
		 */
		public boolean isReachable(AndromoActivity activity, String style) {
			return getReachableParent(activity) != null;
		}

		/** Returns the first parent class name that is an activity of this app, or null. */
		static String getReachableParent(AndromoActivity activity) {
			String[] names = activity.getParentClassNamesArray();
			if (names != null) {
				PackageManager packageManager = activity.getPackageManager();
				for (String name : names) {
					try {
						packageManager.getActivityInfo(new ComponentName(activity, name), 0);
						return name;
					} catch (PackageManager.NameNotFoundException e) {
						// not an activity of this app, try the next name
					}
				}
			}
			return null;
		}
	}

	/** Whether Up navigation to the parent is offered. */
	protected abstract boolean isParentReachable();

	/** Class names of the screen's parent; Up goes to the first one that is reachable. */
	public abstract String[] getParentClassNamesArray();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/** Whether the layout's R.id.toolbar is the action bar. */
	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	protected abstract boolean isDetailActivity();

	/** Sets the screen's content view; onCreate calls it before it returns. */
	protected abstract void setContentView();

	/**
	 * Called once the screen has built its views, with the toolbar's background colour and its
	 * text colour; -1 for a colour that is not known.
	 */
	protected void onToolbarSwatchReady(int toolbarColor, int statusColor) {
	}

	/** Called once after the screen is created, to load ads that wait for the screen. */
	public void onDelayedAdLoad() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();

		if (isToolbarEnabled()) {
			toolbar = (Toolbar) findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());

				// Posted, so the screen's own onCreate has built its views before the colours arrive.
				toolbar.post(new Runnable() {
					@Override
					public void run() {
						Drawable background = toolbar.getBackground();
						int toolbarColor = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
						Context toolbarContext = toolbar.getContext();
						int textColor = ThemeUtils.getThemeColor(toolbarContext, android.R.attr.textColorPrimary);
						onToolbarSwatchReady(toolbarColor, textColor != 0 ? textColor : -1);
					}
				});
			}
		}

		getWindow().getDecorView().post(new Runnable() {
			@Override
			public void run() {
				onDelayedAdLoad();
			}
		});
	}

	public void setToolbarTitle(int titleRes) {
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleRes);
		} else {
			setTitle(titleRes);
		}
	}

	/**
	 * The screen inflates its own menu into menu and passes whether the menu is shown.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showMenu) {
		super.onCreateOptionsMenu(menu);
		return showMenu;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			String parent = ParentChecker.getReachableParent(this);
			if (parent != null) {
				Intent intent = new Intent();
				intent.setClassName(this, parent);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				finish();
				return true;
			}
		}
		return super.onOptionsItemSelected(item);
	}
}
