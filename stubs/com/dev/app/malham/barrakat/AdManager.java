package com.dev.app.malham.barrakat;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ads, and the ad
 * layout stays empty.
 */
public class AdManager {
	public static void addAdView(Activity activity, LinearLayout layout) {
	}

	public static void onActivityRestart() {
	}
}
