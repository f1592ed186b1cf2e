package com.dev.app.malham.barrakat;

import android.content.Context;

/** The app's title, as the screens put it into shared texts. The app has one title for every accent. */
public class AppTitles {
	public static String getTitle(Context context, int accentIndex) {
		return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
	}

	public static int getDefaultIndex(Context context) {
		return 0;
	}
}
