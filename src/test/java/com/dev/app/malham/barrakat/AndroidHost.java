package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what Android does for the app: one instance of each service, created on
 * its first start or bind; started intents delivered to onStartCommand; binds answered with the
 * service's binder. It also plays the other machines: a loopback HTTP server, which the setting
 * playlist_base_url points at, serves Audio492161's remote list with a remote track and a live
 * stream whose status page is live/7.html.
 */
final class AndroidHost implements AutoCloseable {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	final HttpServer server;
	final String baseUrl;
	/** The broadcasts asked for by listen, as they came. */
	final List<Intent> heard = new ArrayList<Intent>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			heard.add(intent);
		}
	};
	private int startId;

	AndroidHost() throws IOException {
		// a new process's LocalBroadcastManager, deaf to the screens earlier tests left open
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// an asset's source is the app package at the asset's offset: name it by that offset
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("playlist_base_url", baseUrl).commit();
		serveRemoteList("Audio492161");
		serve("remote/track4.mp3", "audio/mpeg", app.getAssets().open("Audio492161/playlist_926550_532887_492161/track1.mp3").readAllBytes());
		serve("live/7.html", "text/html", "<html><body>3,1,9,50,7,128,Song Of The Hour</body></html>".getBytes("UTF-8"));
		for (String action : new String[] {"audio.action.START", "audio.action.PLAY", "AudioCache.action.START"}) {
			Class<? extends Service> type = action.startsWith("audio") ? AudioService.class : AudioCacheService.class;
			action = "com.dev.app.malham.barrakat." + action;
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
		}
	}

	/** Serves a screen's remote list (SCREEN/remote.m3u): the remote track and the live stream. */
	void serveRemoteList(String screen) throws IOException {
		serve(screen + "/remote.m3u", "audio/x-mpegurl", ("#EXTM3U\n#EXTINF:2,Remote Track\n" + baseUrl + "remote/track4.mp3\n"
				+ "#EXTINF:-1,Live Radio\n" + baseUrl + "live/stream\n").getBytes("UTF-8"));
	}

	/** Serves body at path, replacing what was served there. */
	void serve(String path, String type, byte[] body) {
		serve(path, type, body, 0);
	}

	/** Serves body at path in 4 KB pieces with a pause (ms) after each: a slow download. */
	void serve(String path, final String type, final byte[] body, final long pause) {
		try {
			server.removeContext("/" + path);
		} catch (IllegalArgumentException e) {
			// nothing served there yet
		}
		server.createContext("/" + path, exchange -> {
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
		});
	}

	/** The source the asset at path is read from. */
	DataSource asset(String path) throws IOException {
		try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
			return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		}
	}

	/** Gives the asset at path these tags. */
	void tag(String path, String artist, String album, String year) throws IOException {
		DataSource source = asset(path);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
	}

	/** Records the app's local broadcasts of these actions (after com.dev.app.malham.barrakat.) in heard. */
	void listen(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction("com.dev.app.malham.barrakat." + action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	/** The first broadcast heard whose action ends with what, or null. */
	Intent heard(String what) {
		for (Intent intent : heard) {
			if (intent.getAction().endsWith(what)) {
				return intent;
			}
		}
		return null;
	}

	@Override
	public void close() {
		for (Service service : services.values()) {
			service.onDestroy();
		}
		// what lives across tests: the receiver, and the shared cache's map, which a new process would not have
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		server.stop(0);
	}

	<T extends Service> T service(Class<T> type) {
		if (!services.containsKey(type)) {
			services.put(type, Robolectric.setupService(type));
		}
		return type.cast(services.get(type));
	}

	/** Runs each service asked for, then what the main looper holds. */
	void pump() throws Exception {
		for (Intent intent; null != (intent = shadowOf(app).getNextStartedService()); ) {
			service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class)).onStartCommand(intent, 0, ++startId);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	void waitFor(String what, BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("waiting for " + what, System.currentTimeMillis() < end);
			pump();
			Thread.sleep(10);
		}
	}
}
