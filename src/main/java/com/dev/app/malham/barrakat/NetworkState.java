package com.dev.app.malham.barrakat;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether there is a network to download from. AudioCacheService.onCreate hands it the
 * connectivity service; until then the network counts as there.
 */
public final class NetworkState {
    private static ConnectivityManager connectivity;

    static void init(final Context context) {
        connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isAvailable() {
        if (null == connectivity)
            return true;
        final NetworkInfo info = connectivity.getActiveNetworkInfo();
        return null != info && info.isConnected();
    }
}
