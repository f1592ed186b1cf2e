/*
 * Runs AudioCacheService directly inside its own AndroidHost per test. Each test starts downloads
 * of files the host serves and waits for the service's broadcasts before checking the cache item,
 * the file on disk and the foreground notification. Each test closes its host through
 * try-with-resources and registers for the broadcasts it needs before the first request. Where a
 * test ends the service, it takes it out of host.services and calls onDestroy itself.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * Downloads and the cache at the service level, where the screen's tests (Audio492161CacheTest) don't reach: a new
 * run of AudioCacheService loads the saved cache file, a request that downloads nothing leaves no
 * notification, a delete ending after the service is gone still reports, and a web page is
 * refused with an error.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the extra keys the broadcasts carry, such as EXTRA + "FILE" for the requested URL.
     */
    private static final String EXTRA = "com.dev.app.malham.barrakat.extra.";

    @Test
    public void aNewServiceLoadsTheSavedCacheFile() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            host.listen("AudioCache.broadcast.SAVED", "AudioCache.broadcast.LOADED");
            final String url = host.baseUrl + "remote/track4.mp3";
            final AudioCacheService first = host.service(AudioCacheService.class);
            // The cache file name is set before the download; the second service names the same
            // file so it can read back what the first saved.
            first.changeCache("audio_cache.dat");
            assertTrue(first.startDownload(url));
            host.waitFor("the cache file saved", () -> null != host.heard("SAVED"));
            // The path from the first run, kept to compare with what the reloaded item reports.
            final String path = first.getFilePath(url);

            // a new run of the service knows the track from the cache file alone
            host.services.remove(AudioCacheService.class).onDestroy();
            // The stored map for that name is replaced with null before the second service starts,
            // and the item below is read only after that service's LOADED broadcast.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
            final AudioCacheService second = host.service(AudioCacheService.class);
            second.changeCache("audio_cache.dat");
            host.waitFor("the cache file loaded", () -> null != host.heard("LOADED"));
            final CacheItem item = second.getItem(url);
            assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
            // A reloaded item is DOWNLOADED, is marked downloaded and points at the same file as
            // before.
            assertTrue(item.downloaded);
            assertEquals(path, item.fileName);
        }
    }

    @Test
    public void leavesNoNotificationForATrackAlreadyCachedOrWithNoNetwork() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            host.listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.ALREADY_IN_CACHE");
            final String url = host.baseUrl + "remote/track4.mp3";
            final AudioCacheService service = host.service(AudioCacheService.class);
            assertTrue(service.startDownload(url));
            host.waitFor("the track downloaded", () -> null != host.heard("DOWNLOADED"));
            // A second request for a cached URL still returns true, but it is answered with
            // ALREADY_IN_CACHE instead of a new download.
            assertTrue(service.startDownload(url));
            host.waitFor("the track found in the cache", () -> null != host.heard("ALREADY_IN_CACHE"));
            // Neither request left a foreground notification behind.
            assertNull(shadowOf(service).getLastForegroundNotification());

            // With no active network, startDownload refuses at once, returning false and posting
            // no notification.
            shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            assertFalse(service.startDownload(host.baseUrl + "remote/track5.mp3"));
            assertNull(shadowOf(service).getLastForegroundNotification());
        }
    }

    @Test
    public void aDeleteEndingAfterTheServiceIsGoneStillDeletes() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            host.listen("AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED");
            final String url = host.baseUrl + "remote/track4.mp3";
            final AudioCacheService service = host.service(AudioCacheService.class);
            assertTrue(service.startDownload(url));
            host.waitFor("the track downloaded", () -> null != host.heard("DOWNLOADED"));
            final String path = service.getFilePath(url);
            // The delete is accepted, then the service is destroyed before its DELETED broadcast
            // arrives; the wait and the file check show the delete still finishes.
            assertTrue(service.deleteDownload(url));
            host.services.remove(AudioCacheService.class).onDestroy();
            host.waitFor("the file deleted", () -> null != host.heard("DELETED"));
            assertFalse(new File(path).exists());
        }
    }

    @Test
    public void refusesAWebPage() throws Exception {
        try (AndroidHost host = new AndroidHost()) {
            host.listen("AudioCache.broadcast.ERROR");
            // The page is served under an .mp3 name but with a text/html content type, so only the
            // type can mark it as a page.
            host.serve("page.mp3", "text/html", "<html></html>".getBytes("UTF-8"));
            final String url = host.baseUrl + "page.mp3";
            final AudioCacheService service = host.service(AudioCacheService.class);
            assertTrue(service.startDownload(url));
            host.waitFor("the error", () -> null != host.heard("ERROR"));
            final Intent error = host.heard("ERROR");
            // The error names the requested URL in FILE and the content type in ERROR_MESSAGE.
            assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
            assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
            // The item ends in ERROR and no file is left at its path.
            assertFalse(new File(service.getFilePath(url)).exists());
        }
    }
}
