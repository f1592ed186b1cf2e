package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does under Robolectric what Android does for the app: one instance of each service, created on
 * its first start or bind; started intents delivered to onStartCommand; binds answered with the
 * service's binder.
 */
final class AndroidHost {
	final Application app = RuntimeEnvironment.getApplication();
	final Map<Class<?>, Service> services = new HashMap<Class<?>, Service>();
	private int startId;

	AndroidHost() {
		for (String action : new String[] {"com.dev.app.malham.barrakat.audio.action.START", "com.dev.app.malham.barrakat.audio.action.PLAY", null}) {
			Class<? extends Service> type = action != null ? AudioService.class : AudioCacheService.class;
			Intent intent = new Intent(action, null, app, type);
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service(type).onBind(intent));
		}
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
