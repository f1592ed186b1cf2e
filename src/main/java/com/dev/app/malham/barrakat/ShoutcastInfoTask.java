package com.dev.app.malham.barrakat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream server's status page, 7.html beside the stream url, whose body is
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". The result is null
 * when the page can't be read.
 */
public class ShoutcastInfoTask extends TrackInfoTask<String> {

	/** Hears how the status page of a stream went; onError gets the stream url. */
	public interface FileResultListener {
		void onLoaded(TrackInfo trackInfo);

		void onError(String url, int errorCode);
	}

	public ShoutcastInfoTask(TrackInfoTaskCallback callback) {
		super(callback);
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(new URL(urls[0]), "7.html").openConnection();
			// status pages answer only a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				ByteArrayOutputStream page = new ByteArrayOutputStream();
				InputStream in = connection.getInputStream();
				byte[] buffer = new byte[4096];
				for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
					page.write(buffer, 0, n);
				}
				String body = page.toString("UTF-8").replaceAll("<[^>]*>", "").trim();
				String[] fields = body.split(",", 7);
				TrackInfo info = new TrackInfo();
				info.currentListeners = Integer.parseInt(fields[0].trim());
				info.status = Integer.parseInt(fields[1].trim());
				info.peakListeners = Integer.parseInt(fields[2].trim());
				info.maxListeners = Integer.parseInt(fields[3].trim());
				info.uniqueListeners = Integer.parseInt(fields[4].trim());
				info.bitrate = Integer.parseInt(fields[5].trim());
				info.songTitle = fields.length > 6 ? fields[6].trim() : "";
				return info;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
