package com.dev.app.malham.barrakat;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI into TO_PATH, one request after the other, and broadcasts
 * FileDownloader.broadcast.DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each
 * broadcast carries the request's extras, among them AUDIO_CACHE_FILENAME, the cache file the
 * download belongs to.
 */
public class FileDownloader extends IntentService {
    // latest cancel time per uri; a download asked for at or before it is cancelled
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted as it comes, not queued behind the download it has to stop.
        if (null != intent && "com.dev.app.malham.barrakat.FileDownloader.action.CANCEL".equals(intent.getAction()))
            cancels.put(intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI"),
                    intent.getLongExtra("com.dev.app.malham.barrakat.extra.TIMESTAMP", Long.MAX_VALUE));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (null != intent.getAction())
            return; // a cancel, noted in onStartCommand
        final Intent reply = new Intent().putExtras(intent);
        final File file = new File(intent.getStringExtra("com.dev.app.malham.barrakat.extra.TO_PATH"));
        String result;
        try {
            result = download(intent, file, reply);
        } catch (IOException e) {
            result = "ERROR";
            reply.putExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE", null != e.getMessage() ? e.getMessage() : e.toString());
        }
        if (!"DOWNLOADED".equals(result))
            file.delete();
        send(reply, result);
    }

    private String download(final Intent intent, final File file, final Intent reply) throws IOException {
        final String fromUri = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI");
        final long timestamp = intent.getLongExtra("com.dev.app.malham.barrakat.extra.TIMESTAMP", 0);
        if (isCancelled(fromUri, timestamp))
            return "CANCELLED";
        send(reply, "DOWNLOADING");

        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        try {
            final String accept = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ACCEPT_HEADER");
            if (null != accept)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            if (code / 100 != 2)
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            // a web page served in place of the file is refused by its type
            final String type = connection.getContentType();
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.dev.app.malham.barrakat.extra.UNACCEPTABLE_MIME_TYPES");
            if (null != type && null != refused)
                for (String mime : refused)
                    if (type.toLowerCase(Locale.ROOT).startsWith(mime))
                        throw new IOException("Unacceptable content type " + type + " from " + fromUri);

            final long total = connection.getContentLengthLong();
            long done = 0, shown = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    if (isCancelled(fromUri, timestamp))
                        return "CANCELLED";
                    out.write(buffer, 0, n);
                    done += n;
                    // a few progress broadcasts a second at most
                    if (System.currentTimeMillis() - shown >= 250) {
                        shown = System.currentTimeMillis();
                        send(new Intent(reply)
                                .putExtra("com.dev.app.malham.barrakat.extra.PROGRESS_BYTES", done)
                                .putExtra("com.dev.app.malham.barrakat.extra.TOTAL_BYTES", total), "PROGRESS");
                    }
                }
            }
            return "DOWNLOADED";
        } finally {
            connection.disconnect();
        }
    }

    private boolean isCancelled(final String fromUri, final long timestamp) {
        final Long cancelled = cancels.get(fromUri);
        return null != cancelled && cancelled >= timestamp;
    }

    // each broadcast is a copy: LocalBroadcastManager delivers later, on the main thread
    private void send(final Intent extras, final String what) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(extras)
                .setAction("com.dev.app.malham.barrakat.FileDownloader.broadcast." + what)
                .addCategory(Intent.CATEGORY_DEFAULT));
    }
}
