package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Job 8: download a track into the cache, cancel a download, delete the cached file, through
 * AudioCacheService and its workers, against a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String EXTRA = "com.dev.app.malham.barrakat.extra.";
    private static final String CACHE_FILE = "test_cache.dat";
    private final byte[] track = new byte[100_000];
    private final Application app = RuntimeEnvironment.getApplication();
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Map<Class<?>, Service> workers = new HashMap<>();
    private final List<AudioCacheService> services = new ArrayList<>();
    private final List<Intent> heard = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            heard.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private volatile String accept;
    private int startId;

    @Before
    public void setUp() throws IOException {
        new Random(7).nextBytes(track);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(pool);
        server.createContext("/track.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            answer(exchange, "audio/mpeg", track, 0);
        });
        server.createContext("/slow.mp3", exchange -> answer(exchange, "audio/mpeg", new byte[1 << 20], 50));
        server.createContext("/page.mp3", exchange -> answer(exchange, "text/html", "<html></html>".getBytes(), 0));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        final IntentFilter filter = new IntentFilter();
        for (String what : new String[]{"DOWNLOADED", "SAVED", "LOADED", "DELETED", "ERROR"})
            filter.addAction("com.dev.app.malham.barrakat.AudioCache.broadcast." + what);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // LocalBroadcastManager outlives the test: leave no receiver registered in it
    @After
    public void tearDown() {
        for (Service service : services)
            service.onDestroy();
        for (Service worker : workers.values())
            worker.onDestroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        server.stop(0);
        pool.shutdownNow();
    }

    // sends the body in 4 KB pieces, pausing between them
    private static void answer(HttpExchange exchange, String type, byte[] body, long pause) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            for (int i = 0; i < body.length; i += 4096) {
                out.write(body, i, Math.min(4096, body.length - i));
                out.flush();
                Thread.sleep(pause);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away
        }
    }

    /**
     * Robolectric starts no service by itself: run each one asked for (one instance per class, as
     * Android keeps it), then deliver what the main looper holds.
     */
    private void pump() throws Exception {
        for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
            final Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            if (!workers.containsKey(type))
                workers.put(type, Robolectric.setupService(type));
            workers.get(type).onStartCommand(intent, 0, ++startId);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private AudioCacheService startCacheService() {
        final AudioCacheService service = Robolectric.setupService(AudioCacheService.class);
        services.add(service);
        return service;
    }

    private void waitFor(String what, BooleanSupplier done) throws Exception {
        final long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("waiting for " + what, System.currentTimeMillis() < end);
            pump();
            Thread.sleep(10);
        }
    }

    private Intent heard(String what) {
        for (Intent intent : heard)
            if (intent.getAction().endsWith(".AudioCache.broadcast." + what))
                return intent;
        return null;
    }

    @Test
    public void downloadsSavesLoadsAndDeletesATrack() throws Exception {
        final String url = base + "/track.mp3";
        final AudioCacheService first = startCacheService();
        first.changeCache(CACHE_FILE);
        waitFor("no cache file yet", () -> null != heard("ERROR"));
        assertTrue(first.startDownload(url));
        waitFor("the cache file saved", () -> null != heard("SAVED"));
        assertNotNull(heard("DOWNLOADED"));
        assertEquals("audio/*", accept);
        final String path = first.getFilePath(url);
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));

        // a new run of the service knows the track from the cache file alone
        first.onDestroy();
        AudioCacheService.putCacheMap(CACHE_FILE, null);
        final AudioCacheService second = startCacheService();
        second.changeCache(CACHE_FILE);
        waitFor("the cache file loaded", () -> null != heard("LOADED"));
        final CacheItem item = second.getItem(url);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.downloaded);
        assertEquals(path, item.fileName);

        assertTrue(second.deleteDownload(url));
        waitFor("the file deleted", () -> null != heard("DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(second.isCached(url));
        assertEquals(CacheItem.CacheState.READY, second.getItem(url).state);
    }

    @Test
    public void cancelsADownload() throws Exception {
        final String url = base + "/slow.mp3";
        final AudioCacheService service = startCacheService();
        assertTrue(service.startDownload(url));
        waitFor("the download running", () -> service.getItem(url).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(url);
        waitFor("the download cancelled", () -> service.getItem(url).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(service.getFilePath(url)).exists());
        assertFalse(service.isCached(url));
    }

    @Test
    public void refusesAWebPage() throws Exception {
        final String url = base + "/page.mp3";
        final AudioCacheService service = startCacheService();
        assertTrue(service.startDownload(url));
        waitFor("the error", () -> null != heard("ERROR"));
        final Intent error = heard("ERROR");
        assertEquals(url, error.getStringExtra(EXTRA + "FILE"));
        assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(url).state);
        assertFalse(new File(service.getFilePath(url)).exists());
    }
}
