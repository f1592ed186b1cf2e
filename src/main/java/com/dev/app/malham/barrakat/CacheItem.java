package com.dev.app.malham.barrakat;

/**
 * What the audio cache knows of one track: its state, whether its downloaded file is kept
 * (downloaded), that file's path and the position the track was left at (progress).
 */
public class CacheItem {
    public enum CacheState { NONE, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, READY, PLAYING, STREAMING, PAUSED, STOPPED }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
