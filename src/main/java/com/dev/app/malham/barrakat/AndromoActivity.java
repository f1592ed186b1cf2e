package com.dev.app.malham.barrakat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of every screen: it sets the screen's content view through the setContentView() hook,
 * titles the toolbar, and holds the hooks the screens override.
 */
public abstract class AndromoActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView();
	}

	/** Sets the screen's layout; called from onCreate before the screen looks up its views. */
	protected abstract void setContentView();

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	/** The class names of the screens that may be this screen's parent. */
	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isToolbarEnabled();

	protected abstract boolean getHandleCustomWindowColor();

	/** The app shows no ads: nothing is loaded late. */
	public void onDelayedAdLoad() {
	}

	/** Gets the toolbar's accent and title colours; -1 means none. */
	protected void onToolbarSwatchReady(int accentColor, int titleTextColor) {
	}

	protected void setToolbarTitle(int resId) {
		setTitle(resId);
	}

	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Tells whether a screen can go up to a parent: one of its parent class names is another
	 * screen of the app.
	 */
	public static class ParentChecker {
		public boolean isReachable(Activity activity, String style) {
			if (activity instanceof AndromoActivity) {
				for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
					if (!name.equals(activity.getClass().getName())) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
