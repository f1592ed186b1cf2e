package com.dev.app.malham.barrakat;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The items of one cache file by key (the track's uri). Every change of an item is reported to
 * statusListener, which AudioCacheService uses to broadcast it and to know the file needs saving.
 */
public class AudioCacheMap {
    /**
     * Told when the map deleted a downloaded file it no longer needs, or failed to.
     */
    public interface ChangeListener {
        void onFileDeleted(String key, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    // folder of the downloaded files, set by AudioCacheService.onCreate
    private static String folder = "";

    public ChangeListener changeListener;
    public CacheLoader.StatusListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(final ChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    /**
     * Downloads go to the app's folder on external storage, or to its internal one when there is
     * no external storage.
     */
    static void init(final Context context) {
        final File base = context.getExternalFilesDir(null);
        folder = new File(null != base ? base : context.getFilesDir(), "audio_cache").getAbsolutePath();
    }

    /**
     * Takes the other map's items, which are newer than this map's, except that an item with a
     * downloaded file is not replaced by one without. Of two files for one key, this map's is
     * deleted and changeListener told.
     */
    public void mergeWith(final AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
            final CacheItem mine = items.get(e.getKey()), theirs = e.getValue();
            if (null != mine && mine.downloaded) {
                if (!theirs.downloaded)
                    continue;
                if (!mine.fileName.equals(theirs.fileName)) {
                    final File file = new File(mine.fileName);
                    final boolean deleted = !file.exists() || file.delete();
                    if (null != changeListener)
                        changeListener.onFileDeleted(e.getKey(), mine.fileName, deleted);
                }
            }
            items.put(e.getKey(), theirs);
        }
    }

    public boolean contains(final String key) {
        return null != key && items.containsKey(key);
    }

    public CacheItem getItem(final String key) {
        final CacheItem item = null != key ? items.get(key) : null;
        return null != item ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getStatus(final String key) {
        return getItem(key).state;
    }

    public boolean isCached(final String key) {
        return getItem(key).downloaded;
    }

    // the setters create the item when the key is new
    public void setStatus(final String key, final CacheItem.CacheState state) {
        item(key).state = state;
        changed(key);
    }

    public void setPinned(final String key, final boolean pinned) {
        item(key).downloaded = pinned;
        changed(key);
    }

    public void setProgress(final String key, final int progress) {
        item(key).progress = progress;
        changed(key);
    }

    public void setFilePath(final String key, final String path) {
        item(key).fileName = path;
        changed(key);
    }

    private CacheItem item(final String key) {
        return items.computeIfAbsent(key, k -> new CacheItem());
    }

    // every change goes to the status listener, so that the service saves it
    private void changed(final String key) {
        final CacheLoader.StatusListener listener = statusListener;
        if (null != listener)
            listener.onStatusChanged(key, getItem(key).state);
    }

    public String getFolder() {
        return folder;
    }

    /**
     * Never null. A key gives its item's file path; screens also pass the file path an item holds:
     * an absolute path is returned as it is, any other name is taken inside the folder.
     */
    public String getFilePath(final String keyOrPath) {
        if (contains(keyOrPath))
            return items.get(keyOrPath).fileName;
        if (null == keyOrPath || keyOrPath.length() == 0)
            return "";
        return new File(keyOrPath).isAbsolute() ? keyOrPath : new File(getFolder(), keyOrPath).getPath();
    }

    /**
     * A path in the folder, named after the uri's last segment, that no file and no item has yet.
     */
    public String generateFilePath(final String key) {
        final String segment = Uri.parse(key).getLastPathSegment();
        final String name = (null != segment ? segment : "audio").replaceAll("[^\\w.-]", "_");
        File file = new File(getFolder(), name);
        for (int i = 1; file.exists() || isUsed(file.getPath()); i++)
            file = new File(getFolder(), i + "_" + name);
        return file.getPath();
    }

    private boolean isUsed(final String path) {
        for (CacheItem item : items.values())
            if (path.equals(item.fileName))
                return true;
        return false;
    }

    /**
     * Writes the app file fileName: a properties line per key, state|downloaded|progress|path.
     */
    void save(final Context context, final String fileName) throws IOException {
        final Properties lines = new Properties();
        for (Map.Entry<String, CacheItem> e : items.entrySet()) {
            final CacheItem item = e.getValue();
            lines.setProperty(e.getKey(), item.state.name() + '|' + item.downloaded + '|' + item.progress + '|' + item.fileName);
        }
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            lines.store(out, null);
        }
    }

    /**
     * Reads what save wrote into a new map with no listeners.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    static AudioCacheMap load(final Context context, final String fileName) throws IOException {
        final Properties lines = new Properties();
        try (InputStream in = context.openFileInput(fileName)) {
            lines.load(in);
        }
        final AudioCacheMap map = new AudioCacheMap(null);
        for (String key : lines.stringPropertyNames()) {
            final String[] value = lines.getProperty(key).split("\\|", 4);
            final CacheItem item = new CacheItem();
            item.state = CacheItem.CacheState.valueOf(value[0]);
            item.downloaded = Boolean.parseBoolean(value[1]);
            item.progress = Integer.parseInt(value[2]);
            item.fileName = value[3];
            map.items.put(key, item);
        }
        return map;
    }
}
