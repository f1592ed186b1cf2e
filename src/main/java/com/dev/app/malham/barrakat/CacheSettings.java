package com.dev.app.malham.barrakat;

/** Whether downloaded tracks are kept and downloads may run; the app always allows both. */
public class CacheSettings {
	public static boolean isCachingEnabled() {
		return true;
	}

	public static boolean isDownloadingEnabled() {
		return true;
	}
}
