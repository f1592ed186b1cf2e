package android.support.v4.view;

import android.view.MenuItem;

/**
 * Stand-in for an obfuscated menu-item helper of the support library, as the screens call it:
 * b shows a refresh item's progress by expanding its action view, a hides it again.
 */
public class g {
	public static boolean b(MenuItem item) {
		return item.expandActionView();
	}

	public static boolean a(MenuItem item) {
		return item.collapseActionView();
	}
}
