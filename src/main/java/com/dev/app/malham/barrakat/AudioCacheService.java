/*
 * Runs as an Android service that owns the audio cache map in use, starts audio downloads through
 * a downloader service, and keeps that map in step with the download, save, load and update events
 * that helper services send back as local broadcasts. Maps are registered in a static table keyed
 * by cache file name, so the saver, loader and updater can reach a map by the name passed in their
 * start intent. The fields savingFile and loadingFile stop a second request for the same file
 * while one is running, and lastChangeTime against lastSaveTime decides whether a save is due.
 * activeDownloads counts the downloads that keep the service in the foreground; when it falls to
 * zero the cache is saved and the notification removed. Receivers are registered in onCreate and
 * unregistered in onDestroy, which then saves the map in use if changed and drops it.
 */
package com.dev.app.malham.barrakat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/*
    Shares one audio cache map per cache file name for the whole app,
    keeps downloads, loading and saving of the cache files in sync
    and broadcasts their progress to listeners.
 */
public class AudioCacheService extends Service implements CacheLoader {
    // cache maps kept per cache file name
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name of the cache file the map in use belongs to; empty until changeCache switches to a
     * named file. Each download is tagged with it, and downloader events compare their tag against
     * it to decide whether they concern the map in use.
     */
    private String currentFile = "";

    // names of the cache files being saved or loaded, to skip repeated requests
    private String savingFile;
    /**
     * Set by loadFile and cleared by the loader's replies for the same name, so a second load
     * request for a file already loading is dropped, not queued.
     */
    private String loadingFile;
    // cache file to load once the running save finishes
    private String pendingFile = "";

    // used to save only if changed
    private long lastSaveTime;
    /**
     * Both timestamps start at 0, so a new service counts as unchanged until the first status
     * change stamps lastChangeTime; only a SAVED reply moves lastSaveTime.
     */
    private long lastChangeTime;

    /**
     * When non-null, each status change is also passed on to it after the local STATUS_CHANGE
     * broadcast.
     */
    private CacheLoader.StatusListener externalListener;

    /**
     * A null map removes the entry instead of storing it, as a ConcurrentHashMap does not accept
     * null values; a null or empty name is ignored and the table is created on first use.
     */
    public static void putCacheMap(final String fileName, final AudioCacheMap map) {
        if (null != fileName && fileName.length() > 0) {
            if (null == cacheMaps) // lazy
                cacheMaps = new ConcurrentHashMap<>();
            if (null != cacheMaps) {
                if (null != map)
                    cacheMaps.put(fileName, map);
                else
                    cacheMaps.remove(fileName);
            }
        }
    }
    /**
     * Returns null for a null or empty name, before any map was ever registered, or when no entry
     * exists under the name.
     */
    public static AudioCacheMap getCacheMap(final String fileName) {
        if (null != fileName && fileName.length() > 0 && null != cacheMaps)
            return cacheMaps.get(fileName);
        return null;
    }

    /**
     * Stores the flag "notfound_" plus the file name in the private "AudioCacheService"
     * preferences; mergeCache reads the same key and skips flagged files. apply() writes the
     * change in the background.
     */
    private static void markNotFound(final Context context, final String fileName) {
        if (null != fileName && fileName.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (null != prefs) {
                final SharedPreferences.Editor edit = prefs.edit();
                if (null != edit) {
                    edit.putBoolean("notfound_" + fileName, true);
                    edit.apply();
                }
            }
        }
    }

    /**
     * save current Cache file as it is, used when downloads finish or on destroy
     */
    private void saveCurrentCache() {
        // Starts a save only when a status change came after the last confirmed save, so calls
        // from the end of downloads and from onDestroy cost nothing on an unchanged cache.
        if (isCacheChanged()) {
            System.currentTimeMillis();
            startSaver(currentFile, cache);
        }
    }

    // to start a save request whether for current or before loading new one
    private void startSaver(final String fileName, final AudioCacheMap cache) {
        // A request for the file that is already being saved is dropped; savingFile is only
        // cleared by the saver's SAVED, CANCELLED or ERROR reply for that name. The map is
        // registered under the name before the saver starts so that it can find it.
        if (null != fileName && fileName.length() > 0 && null != cache && !fileName.equals(savingFile)) {
            final Intent save = new Intent(this, AudioCacheSaver.class);
            // the saver fetches the map by its file name
            AudioCacheService.putCacheMap(fileName, cache);
            save.putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName);
            savingFile = fileName;
            // Starts the saver as a foreground service; on Android 8 and later the saver has to
            // call startForeground soon after starting.
            ContextCompat.startForegroundService(this, save);
        }
    }

    /**
     * This method is to change Map according to passed parameter
     * Set all the change of listeners from Map to this Service
     * @param fileName to fetch cache Map or create and load a new entry if not found
     * @param merge whether to merge the current cache into the found one
     */
    private void switchCache(final String fileName, final boolean merge) {
        // Makes the map registered under fileName the map in use, or creates one and loads it from
        // its file. The service's listeners are attached either way, so changes in that map reach
        // this service's broadcasts and timestamps.
        AudioCacheMap map = getCacheMap(fileName);
        // On a miss the merge flag plays no part: the map in use is simply replaced by a new empty
        // one, and callers that need it kept register it first, as changeCache does.
        if (null == map) { // not found create new
            cache = new AudioCacheMap(cacheListener);

            cache.statusListener = statusListener;
            // add to cache Map pointer in case of coming back
            putCacheMap(fileName, cache);

            // The map is registered before loading, so when the loader's LOADED reply for the
            // current file calls switchCache again, that call takes whatever map is registered
            // then and merges this one into it when the two differ.
            loadFile(fileName);
        } else {
            map.changeListener = cacheListener;
            map.statusListener = statusListener;
            // Merging is skipped when the found map already is the map in use, which would merge a
            // map into itself.
            if (merge && null != cache && map != cache)
                map.mergeWith(cache);
            cache = map;
        }

        // Set after the map is in place, both on a hit and on a miss; the loader's reply arrives
        // later and compares its name against this value.
        currentFile = fileName;
    }

    /**
     * Strictly greater, so a change stamped in the same millisecond as the last save counts as
     * saved.
     */
    private boolean isCacheChanged() {
        return (lastChangeTime > lastSaveTime);
    }

    // downloads started by this service
    private Set<String> pendingDownloads;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Number of downloads holding the service in the foreground; download() raises it and each end
     * event for a tracked key lowers it, clamped so it never goes below zero.
     */
    private int activeDownloads;

    /**
     * The builder is made once and reused by download() and the progress handler, so each notify
     * call changes only the text and progress on it. Its channel id matches the channel created in
     * onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (null == notificationBuilder) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // to broadcast and track downloads
    LocalBroadcastManager broadcaster;
    /**
     * Each receiver is created and registered in onCreate and set back to null after unregistering
     * in onDestroy, so the null checks prevent double registration.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;


    // Cache map and its listener
    private AudioCacheMap.ChangeListener cacheListener = (fileName, path, success) -> {
        // The cache map calls this with the outcome of deleting an item's file: success goes out
        // as DELETED with the key and path, failure as ERROR with a localized message.
        if (success) {
            broadcastDeleted(fileName, path);
        } else {
            broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Made during construction with only the change listener, because statusListener is declared
     * below it and is still null here; onCreate attaches the status listener. onDestroy sets this
     * to null, which is why the public methods check it.
     */
    AudioCacheMap cache = new AudioCacheMap(cacheListener);
    /**
     * Every status change on the map in use, including those caused by download events, stamps
     * lastChangeTime, so the next saveCurrentCache writes the map.
     */
    private CacheLoader.StatusListener statusListener = new CacheLoader.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState state) {
            // keep track of any change coming from fetch as well
            lastChangeTime = System.currentTimeMillis();

            final Intent intent = new Intent();
            intent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.dev.app.malham.barrakat.extra.STATUS", state.name());
            intent.putExtra("com.dev.app.malham.barrakat.extra.FILE", fromUri);
            broadcaster.sendBroadcast(intent);

            // Called after the local broadcast, so broadcast listeners and this listener both see
            // every change.
            if (null != externalListener)
                externalListener.onStatusChanged(fromUri, state);
        }
    };

    /**
     * Starts loading the given cache file unless it is already being loaded.
     */
    /* package */ final void loadFile(final String fileName) {
        // Drops a request for the file already loading; a null or empty name does nothing.
        if (null != fileName && fileName.length() > 0 && !fileName.equals(loadingFile)) {
            final Intent load = new Intent(this, AudioCacheLoader.class);
            load.putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName);
            loadingFile = fileName;
            // Plain startService, unlike the saver, which is started as a foreground service.
            startService(load);

            // the pending file is being loaded now
            if (fileName.equals(pendingFile))
                pendingFile = "";
        }
    }

    /**
     * @param fileName to save in file, we always need one, else noop
     */
    private void saveCache(final String fileName) {
        // Saves the map in use under whatever name is given, whether or not it is currentFile; an
        // empty name makes startSaver do nothing.
        startSaver(fileName, cache);
    }

    /**
     * add the fromUri into the list of downloads running in this service,
     * it is removed when its broadcast is received.
     * @param key to id the download from, we need it to remove from the set
     */
    private void trackDownload(String key) {
        // The set is made lazily and set back to null once emptied, which isDownloading allows
        // for; adding a key already present changes nothing.
        if (null == pendingDownloads)
            pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /*
        Broadcasting
     */
    /*package*/final void broadcastFileError() {
        // Sends an ERROR with an empty FILE and no ERROR_MESSAGE extra, unlike
        // broadcastErrorMessage, so listeners can tell the two apart.
        final Intent mIntent = new Intent();
        mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.FILE", "");
        broadcaster.sendBroadcast(mIntent);
    }
    /*package*/final void broadcastErrorMessage(String fileName, String message) {
        final Intent mIntent = new Intent();
        mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.ERROR");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE", message);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.FILE", fileName);
        broadcaster.sendBroadcast(mIntent);
    }
    /*package*/final void broadcastDeleted(String fromUri, String toFile) {
        final Intent mIntent = new Intent();
        mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DELETED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.TO_PATH", toFile);
        broadcaster.sendBroadcast(mIntent);
    }
    /*package*/final void broadcastDownloaded(String fromUri, String toFile) {
        final Intent mIntent = new Intent();
        mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DOWNLOADED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.TO_PATH", toFile);
        broadcaster.sendBroadcast(mIntent);
    }
    /*package*/final void broadcastLoaded(String fileName) {
        final Intent mIntent = new Intent();
        mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.LOADED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(mIntent);
    }
    /*package*/final void broadcastCancelled(String fileName) {
        final Intent mIntent = new Intent();
        mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.CANCELLED");
        mIntent.addCategory(Intent.CATEGORY_DEFAULT);
        mIntent.putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName);
        broadcaster.sendBroadcast(mIntent);
    }

    /**
     * Turns the downloader's events into updates on the map in use, the download count and the
     * foreground notification. The action checks are separate ifs, but an intent has one action,
     * so one block runs per event.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // True when the download was started while currentFile was the same as now. Example: a
            // download tagged "a" ends after the service switched to "b"; is4Current is false, and
            // the map in use is updated only if it holds the same key.
            boolean is4Current = false;
            final String cname = intent.getStringExtra("com.dev.app.malham.barrakat.extra.AUDIO_CACHE_FILENAME");
            if (null != cname && cname.equals(currentFile))
                is4Current = true;
            if ("com.dev.app.malham.barrakat.FileDownloader.broadcast.DOWNLOADING".equals(action)) { // started for first in queue or resumed
                final String fromUri = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI");
                // Resumed downloads send DOWNLOADING again; trackDownload then adds nothing new,
                // as the set ignores duplicates.
                if (null != fromUri && fromUri.length() > 0 && (is4Current || cache.contains(fromUri))) {
                    final String toFile = intent.getStringExtra("com.dev.app.malham.barrakat.extra.TO_PATH");
                    cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    trackDownload(fromUri);

                    final Intent mIntent = new Intent();
                    mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.DOWNLOADING");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
                    mIntent.putExtra("com.dev.app.malham.barrakat.extra.TO_PATH", toFile);
                    broadcaster.sendBroadcast(mIntent);
                }
            }
            // Downloads tagged for the current file update the map in use and are announced here;
            // the rest are handed to the Updater below.
            if ("com.dev.app.malham.barrakat.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    // Both branches below can run for one event: a download tagged for another
                    // file whose key also sits in the map in use updates that map here and is then
                    // forwarded.
                    if (is4Current || cache.contains(fromUri)) {
                        final String toFile = intent.getStringExtra("com.dev.app.malham.barrakat.extra.TO_PATH");
                        cache.setPinned(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);

                        // for another cache file the Updater's SAVED autoplays and announces it
                        if (is4Current && intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false)) {
                            final PendingIntent cIntent = intent.getParcelableExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT");
                            if (null != cIntent) {
                                try {
                                    cIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // nothing to play
                                }
                            }
                        }
                        // Read before the key is removed, since isDownloading looks in
                        // pendingDownloads; after removal it would always be false for an event
                        // not tagged for the current file.
                        boolean isActive = is4Current || isDownloading(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // Events for another cache file are announced when the Updater replies
                        // SAVED.
                        if (is4Current)
                            broadcastDownloaded(fromUri, toFile);

                        // reduce downloading count, also for notification
                        if (isActive) {
                            // Example: two queued downloads give a count of 2; the first end makes
                            // it 1 and the service stays in the foreground, the second makes it 0,
                            // starts a save if anything changed and removes the notification.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }

                    // When the current cache also holds the key, this runs together with the
                    // branch above, so the item is updated here and also sent to the Updater for
                    // its own file; only the Updater's reply autoplays and broadcasts DOWNLOADED.
                    if (!is4Current) {
                        // the download belongs to another cache file, let the Updater store it there
                        final String toFile = intent.getStringExtra("com.dev.app.malham.barrakat.extra.TO_PATH");
                        // The request is sent only when the tagged cache file name, the key and
                        // the target path are all non-empty.
                        if (null != cname && cname.length() > 0) {
                            if (null != fromUri && fromUri.length() > 0)
                                if (null != toFile && toFile.length() > 0) {
                                    // All downloader extras are copied first, including AUTOPLAY
                                    // and AUTOPLAY_INTENT, so the Updater's SAVED reply can carry
                                    // them back for playback.
                                    final Intent updater = new Intent("com.dev.app.malham.barrakat.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (null != intent)
                                        updater.putExtras(intent.getExtras());
                                    // overcome putExtras
                                    updater.putExtra("com.dev.app.malham.barrakat.extra.AUDIO_CACHE_FILENAME", cname);
                                    updater.putExtra("com.dev.app.malham.barrakat.extra.KEY", fromUri);
                                    updater.putExtra("com.dev.app.malham.barrakat.extra.PATH", toFile);

                                    // Started as a foreground service; its SAVED, CANCELLED and
                                    // ERROR replies come back through AudioCacheUpdaterReceiver.
                                    ContextCompat.startForegroundService(AudioCacheService.this, updater);
                                }
                        }
                    }
                }
            }
            // Progress only changes the notification; the map and the download count stay as they
            // are.
            if ("com.dev.app.malham.barrakat.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (is4Current || cache.contains(fromUri)) {
                        // Both values default to 0 when the downloader sends no such extra.
                        final long progressInBytes = intent.getLongExtra("com.dev.app.malham.barrakat.extra.PROGRESS_BYTES", 0);
                        final long totalSize = intent.getLongExtra("com.dev.app.malham.barrakat.extra.TOTAL_BYTES", 0);
                        // progress notification
                        String fn = "";
                        final String toFile = intent.getStringExtra("com.dev.app.malham.barrakat.extra.TO_PATH");
                        if (null != toFile) {
                            // Keeps only the last path part for the notification text, e.g.
                            // "/files/audio/a.mp3" gives "a.mp3"; with no separator the whole path
                            // is used.
                            int slash = toFile.lastIndexOf('/');
                            if (slash < 0)
                                slash = toFile.lastIndexOf('\\'); // for windows
                            fn = (slash >= 0) ? toFile.substring(slash + 1) : toFile;
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(fn)
                                .setProgress((int) totalSize, (int) progressInBytes, false)
                                .build();
                        // Posted under the same id that download() passes to startForeground, so
                        // it updates the foreground notification instead of adding a second one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            // A cancel from the downloader marks the item CANCELLED and does the same tracking and
            // count bookkeeping as a finished download, with no broadcast of its own besides the
            // status change.
            if ("com.dev.app.malham.barrakat.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (is4Current || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                        // Read before removal for the same reason as in the DOWNLOADED branch.
                        boolean isActive = is4Current || isDownloading(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // reduce downloading count, also for notification
                        if (isActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
            // A failed download marks the item ERROR, reports it and then releases its share of
            // the download count.
            if ("com.dev.app.malham.barrakat.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI");
                if (null != fromUri && fromUri.length() > 0) {
                    if (is4Current || cache.contains(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);

                        final String extra = intent.getStringExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE");

                        // The downloader's message is passed on with the key as FILE; without one,
                        // the generic error with an empty FILE is sent.
                        if (null != extra && extra.length() > 0) {
                            broadcastErrorMessage(fromUri, extra);
                        } else
                            broadcastFileError();

                        boolean isActive = is4Current || isDownloading(fromUri);
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        // reduce downloading count, also for notification
                        if (isActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Handles the saver's replies; a reply for a name other than savingFile is ignored, so a stale
     * reply cannot clear the guard of a save still running.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile)) {
                    // Any change stamped before this moment now counts as saved, including changes
                    // made while the save was running. CANCELLED and ERROR leave lastSaveTime
                    // alone, so the map stays due for saving.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent mIntent = new Intent();
                    mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.SAVED");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(mIntent);
                    // Clearing the guard lets a later save of the same file start, and each of the
                    // three replies then starts a waiting load, if any.
                    savingFile = "";
                    // check pending Cache
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        // Also cleared when loadFile dropped the request because the same file was
                        // already loading.
                        pendingFile = "";
                    }
                }
            }
            // A cancelled save is broadcast as CANCELLED with the file name.
            if ("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile)) {
                    broadcastCancelled(fileName);
                    savingFile = "";
                    // check pending Cache
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
            // A failed save is broadcast only as the generic file error.
            if ("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                if (null != fileName && fileName.equals(savingFile)) {
                    broadcastFileError();
                    savingFile = "";
                    // check pending Cache
                    if (null != pendingFile && pendingFile.length() > 0) {
                        loadFile(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the loader's replies. Requests carrying MERGE_AND_DELETE come from mergeCache and
     * never set loadingFile; all other loads are matched through loadingFile and currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                if (null != fileName && fileName.length() > 0) {
                    boolean must_broadcast = false;
                    // Merge mode: the map loaded for fileName absorbs the map in use and takes its
                    // place under currentFile.
                    if (intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.MERGE_AND_DELETE", false)) {
                        // Checked again on the reply, since the service may have switched to this
                        // very file after mergeCache sent the request.
                        if (null != fileName && fileName.length() > 0 && !fileName.equals(currentFile)) {
                            // If no map is registered under the name, nothing is merged and no
                            // LOADED is sent.
                            final AudioCacheMap map = getCacheMap(fileName);
                            if (null != map) {
                                // The loaded map gets the service's listeners so its later changes
                                // are broadcast and mark the cache as changed.
                                map.changeListener = cacheListener;
                                map.statusListener = statusListener;

                                // merge the current cache into the loaded one
                                if (map != cache && null != cache)
                                    map.mergeWith(cache);
                                // Example: currentFile "a", merged file "b": b's map takes a's
                                // entries, becomes the map in use, is registered as "a", the file
                                // for "b" is deleted, flagged as not found and b's entry removed.
                                cache = map;
                                // update map entry for current since it's now merged
                                putCacheMap(currentFile, cache);

                                // the merged file is no longer needed on disk
                                final File file = getFileStreamPath(fileName);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The delete runs in the background and its result is not
                                    // used.
                                    new FileDeleterTask(new FileDeleterTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean result) {
                                        }
                                    }).execute(path);
                                }
                                must_broadcast = true;

                                // remember it's gone so it won't be merged again
                                markNotFound(AudioCacheService.this, fileName);
                                // The entry is removed after the map was re-registered under
                                // currentFile, so the merged map stays reachable under that name.
                                if (null != fileName && fileName.length() > 0)
                                    if (null != cacheMaps)
                                        cacheMaps.remove(fileName);
                            }
                        }
                        if (must_broadcast) {
                            // Stamping a change makes the next saveCurrentCache write the merged
                            // map under currentFile.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }
                    } else {
                        // we should put newly loaded cache to current but only if is the one requested
                        if (null != fileName && fileName.equals(currentFile)) {
                            // Takes the registered map for the current file, merging into it the
                            // map that collected changes while the load ran.
                            switchCache(fileName, true);

                            if (null != fileName && fileName.equals(pendingFile))
                                pendingFile = "";

                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            // Cleared after the switch; a LOAD_CACHE for a file other than
                            // currentFile reaches only the branch below, which clears the guard
                            // without changing the map in use.
                            loadingFile = "";
                        } else if (fileName.equals(loadingFile)) {
                            // the cache was switched on before this load ended
                            loadingFile = "";
                        }
                    }
                }
            }
            // A cancelled load is broadcast only when it is the load this service is waiting for.
            if ("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                if (null != fileName && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }
            }
            // For a regular load of a missing file, the map in use stays the empty one switchCache
            // made, so the current file starts with no items.
            if ("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                // A missing merge file is flagged so mergeCache stops asking for it; markNotFound
                // ignores a null or empty name.
                if (intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.MERGE_AND_DELETE", false)) {
                    // remember it so it won't be requested for merging again
                    markNotFound(AudioCacheService.this, fileName);
                } else {
                    // A missing file for the awaited regular load is broadcast as the generic
                    // error and clears the guard.
                    if (null != fileName && fileName.equals(loadingFile)) {
                        broadcastFileError();
                        loadingFile = "";
                    }
                }
            }
            // Merge-mode errors are dropped without a broadcast and without the not-found flag, so
            // a later mergeCache call tries the file again.
            if ("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
                if (!intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.MERGE_AND_DELETE", false)) {
                    if (null != fileName && fileName.equals(loadingFile)) {
                        broadcastFileError();
                        loadingFile = "";
                    }
                }
            }
        }
    }


    /**
     * Handles the Updater's replies for downloads that belonged to another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.malham.barrakat.extra.KEY");
                if (null != key && key.length() > 0) {
                    final String path = intent.getStringExtra("com.dev.app.malham.barrakat.extra.PATH");
                    // The AUTOPLAY extras come from the downloader's intent, which was copied into
                    // the Updater request.
                    if (intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false)) {
                        final PendingIntent cIntent = intent.getParcelableExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT");
                        if (null != cIntent) {
                            try {
                                cIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // nothing to play
                            }
                        }
                    }
                    // When the key was also in the map in use, the downloader receiver already
                    // removed it and lowered the count, so this takes the else branch and only
                    // broadcasts; each tracked download lowers the count once.
                    if (isDownloading(key)) {
                        // download was started by this service
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // Announced with the key and the path the Updater stored.
                        broadcastDownloaded(key, path);

                        // reduce downloading count, also for notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        // Broadcast even for downloads this service is not tracking.
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only releases the tracking and the download count, with no
            // broadcast.
            if ("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.malham.barrakat.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // reduce downloading count, also for notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
            // A failed update is handled like a cancelled one: bookkeeping only.
            if ("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.dev.app.malham.barrakat.extra.KEY");
                if (null != key && key.length() > 0) {
                    if (isDownloading(key)) {
                        if (null != pendingDownloads) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        // reduce downloading count, also for notification
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /*
        Service
     */
    @Override
    public IBinder onBind(Intent intent) {
        // A new LocalBinder is built around this instance for each bind.
        return new LocalBinder<>(this);
    }

    @Override
    public boolean onUnbind(final Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before the receivers below are registered and before anything broadcasts.
        broadcaster = LocalBroadcastManager.getInstance(this);
        // the cache's download folder and network check need the app
        AudioCacheMap.init(this);
        NetworkState.init(this);

        // Used by the progress handler to update the download notification.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8 on; the id must match the one given to
        // the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // Low importance with no lights, vibration, badge or lock-screen display keeps the
            // progress notification quiet.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the service works on its own map and not on a shared empty constant.
        if (null == cache || cache == AudioCacheMap.EMPTY) // incase constant is passed
            cache = new AudioCacheMap(cacheListener);

        // Attached here, as the field initializer could not do it.
        cache.statusListener = statusListener;

        //  listen to download from start to finish
        if (null == downloaderReceiver) {
            // The downloader reports queued downloads from start to end with these five actions.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.malham.barrakat.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.dev.app.malham.barrakat.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.dev.app.malham.barrakat.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.dev.app.malham.barrakat.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.malham.barrakat.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (null != downloaderReceiver) {
                broadcaster.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        //  listen to save process
        if (null == saverReceiver) {
            // The saver replies with one of these three actions for each save request.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (null != saverReceiver) {
                broadcaster.registerReceiver(saverReceiver, intentFilter);
                // A new receiver starts with no save in progress.
                savingFile = "";
            }
        }

        //  listen to load process
        if (null == loaderReceiver) {
            // The loader replies with one of these four actions for each load request.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (null != loaderReceiver) {
                broadcaster.registerReceiver(loaderReceiver, intentFilter);
                // A new receiver starts with no load in progress.
                loadingFile = "";
            }
        }

        //  listen to update process
        if (null == updaterReceiver) {
            // The Updater replies with one of these three actions for each request.
            IntentFilter intentFilter = new IntentFilter("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.dev.app.malham.barrakat.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (null != updaterReceiver)
                broadcaster.registerReceiver(updaterReceiver, intentFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Receivers go first, so no event can touch the map while it is being released.
        if (null != downloaderReceiver) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (null != saverReceiver) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (null != loaderReceiver) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (null != updaterReceiver) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is set to null, because startSaver does nothing for a null map;
        // the saver reply is not received, as the saver receiver is already gone.
        saveCurrentCache();

        // Detaching the listeners keeps a map still registered in the static table from calling
        // into this destroyed service.
        if (null != cache) {
            cache.statusListener = null;
            cache.changeListener = null;
        }
        // From here on, the connector methods fall back to their empty results.
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Each command is told apart by its action; unknown actions do nothing.
        final String action = intent.getAction();

        // Starting is enough because the real work comes from later commands or bound calls.
        if (action.equals("com.dev.app.malham.barrakat.AudioCache.action.START")) {
            // nothing to do, starting is enough
        } else if (action.equals("com.dev.app.malham.barrakat.AudioCache.action.SAVE_CACHE")) {
            // An empty name falls back to currentFile; if that is empty too, saveCache does
            // nothing.
            String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
            // if not supplied use the current file
            if (null == fileName || fileName.length() == 0) {
                if (null != currentFile && currentFile.length() > 0)
                    fileName = currentFile;
            }
            // With ONLY_IF_CHANGED true, a save starts only when a status change came after the
            // last confirmed save.
            boolean only_if_changed = intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.ONLY_IF_CHANGED", false);
            if (!only_if_changed || isCacheChanged()) {
                saveCache(fileName);
            }
        } else if (action.equals("com.dev.app.malham.barrakat.AudioCache.action.LOAD_CACHE")) {
            // Falls back to currentFile when no name is given.
            String fileName = intent.getStringExtra("com.dev.app.malham.barrakat.extra.FILENAME");
            // if not supplied use the current file
            if (null == fileName || fileName.length() == 0) {
                if (null != currentFile && currentFile.length() > 0)
                    fileName = currentFile;
            }
            // Only a load of currentFile swaps the map in use when it finishes; other names just
            // clear the guard.
            loadFile(fileName);
        } else if (action.equals("com.dev.app.malham.barrakat.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.dev.app.malham.barrakat.AudioCache.action.DOWNLOAD")) {
            // The result of the download request is not reported back to the sender of the
            // command.
            download(
                    intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", false),
                    (PendingIntent) intent.getParcelableExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT"));
        } else if (action.equals("com.dev.app.malham.barrakat.AudioCache.action.DELETE")) {
            // A missing key makes deleteDownload return false and change nothing.
            deleteDownload(intent.getStringExtra("com.dev.app.malham.barrakat.extra.FROM_URI"));
        }
        // The system does not restart the service with a null intent after killing it.
        return START_NOT_STICKY;
    }

    /* package */ final boolean isDownloading(String key) {
        // True only for keys added by download() or a DOWNLOADING event and not yet removed by an
        // end event.
        return null != pendingDownloads && null != key && pendingDownloads.contains(key);
    }

    /*
        Connectors
     */
    /**
     * Merges the given cache file into the current cache and deletes it,
     * unless it is known to be missing or is the current one.
     */
    public final void mergeCache(final String fileName) {
        // Sends a MERGE_AND_DELETE load to the loader; the merge itself happens when its LOADED
        // reply arrives.
        if (fileName.length() > 0) {
            boolean notFound = false;
            if (fileName.length() > 0) {
                // A file flagged by markNotFound is skipped, so a missing or already merged file
                // is not loaded again.
                final SharedPreferences prefs = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if (null != prefs)
                    notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
            // The current file is never merged into itself.
            if (!notFound && !fileName.equals(currentFile)) {
                // loadingFile is not set, so a merge load never blocks a regular load, and its
                // replies are not matched against it.
                final Intent load = new Intent(this, AudioCacheLoader.class);
                load.putExtra("com.dev.app.malham.barrakat.extra.FILENAME", fileName);
                load.putExtra("com.dev.app.malham.barrakat.extra.MERGE_AND_DELETE", true);
                startService(load);
            }
        }
    }

    /**
     * Makes fileName the current cache file; an empty name does nothing.
     */
    public final void changeCache(final String fileName) {
        if (fileName.length() > 0) {
            if (null != cache) {
                // Switching to the current file is a no-op.
                if (fileName.equals(currentFile))
                    return;

                // nothing current to keep, take over the current map
                if (null == currentFile || currentFile.length() <= 0) {
                    // With no current file name the map in use belongs to no file, so it is merged
                    // into a registered map for fileName if there is one.
                    switchCache(fileName, true);
                    return;
                }

                // keep and save the current map before switching
                putCacheMap(currentFile, cache);
                // Saves the outgoing map under its own name whether or not it changed, so it can
                // be loaded back later.
                saveCache(currentFile);
            }
            // Example: current "a", change to "b": "a"'s map is registered and saved, then "b" is
            // taken from the table or created empty and loaded from its file.
            switchCache(fileName, false);
        }
    }

    /**
     * These setters check cache because it is null after onDestroy.
     */
    public final void setPinned(final String fromUri, boolean pinned) {
        if (null != cache)
            cache.setPinned(fromUri, pinned);
    }
    public final void setProgress(String id, int value) {
        if (null != cache)
            cache.setProgress(id, value);
    }
    public final void setStatus(String id, CacheItem.CacheState status) {
        if (null != cache)
            cache.setStatus(id, status);
    }

    /////// Downloader
    /**
     * @param overwrite download even if the file is already cached
     * @return false if the download could not be queued
     */
    public final boolean download(final String fromUri, boolean overwrite, boolean autoPlay, final PendingIntent cIntent) {
        // A download already tracked is reported as queued without a new request.
        if (isDownloading(fromUri))
            return true;

        // A null map, or a null or empty key, makes the method return false.
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            // Unless overwrite is set, an item that is cached and whose file still exists is
            // marked READY and announced as ALREADY_IN_CACHE instead of downloaded again.
            if (!overwrite && cache.isCached(fromUri)) {
                final String toFile = cache.getFilePath(fromUri);
                final File file = new File(toFile);
                // A cached item whose file is gone falls through and is downloaded again.
                if (file.exists()) {
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);

                    final Intent mIntent = new Intent();
                    mIntent.setAction("com.dev.app.malham.barrakat.AudioCache.broadcast.ALREADY_IN_CACHE");
                    mIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    mIntent.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
                    mIntent.putExtra("com.dev.app.malham.barrakat.extra.TO_PATH", toFile);
                    broadcaster.sendBroadcast(mIntent);

                    return true;
                }
            }

            // Without a network the method returns false and the service does not enter the
            // foreground.
            if (NetworkState.isAvailable()) {
                // run in foreground while downloading
                final Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                // The count rises only for a download that is queued and tracked, whose end event
                // lowers it again.
                activeDownloads++;
                // Every call raises the count and enters the foreground with the shared
                // notification; the last end event removes it.
                startForeground(R.id.audio_download_notification, notification);

                // Set before the request goes out, so cancelDownload can already cancel a queued
                // item.
                cache.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                // create folder to later create a unique file
                final File dir = new File(cache.getFolder());
                // mkdirs does nothing when the folder exists.
                dir.mkdirs();

                // The generated path is stored on the item first, and the downloader is sent the
                // path read back from the map.
                final String toFile = cache.generateFilePath(fromUri);
                cache.setFilePath(fromUri, toFile);

                Intent fetch = new Intent(this, FileDownloader.class);
                fetch.putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri);
                fetch.putExtra("com.dev.app.malham.barrakat.extra.TO_PATH", cache.getFilePath(fromUri));
                fetch.putExtra("com.dev.app.malham.barrakat.extra.ACCEPT_HEADER", "audio/*");
                fetch.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY", autoPlay);
                // to tell which cache file the download belongs to
                fetch.putExtra("com.dev.app.malham.barrakat.extra.AUDIO_CACHE_FILENAME", currentFile);
                // Each request carries the time it was made; cancel requests carry one too.
                fetch.putExtra("com.dev.app.malham.barrakat.extra.TIMESTAMP", System.currentTimeMillis());
                if (null != cIntent)
                    fetch.putExtra("com.dev.app.malham.barrakat.extra.AUTOPLAY_INTENT", cIntent);
                // The downloader always receives false here; the overwrite argument only decides
                // whether a cached file ends the call early.
                fetch.putExtra("com.dev.app.malham.barrakat.extra.OVERWRITE", false);
                // reject types that are not audio
                final ArrayList<String> blackList = new ArrayList<>();
                blackList.add("text/html");
                fetch.putStringArrayListExtra("com.dev.app.malham.barrakat.extra.UNACCEPTABLE_MIME_TYPES", blackList);

                // The downloader answers through the broadcasts handled by FileDownloaderReceiver.
                startService(fetch);

                // Tracked only after the request is sent, so the end events can find the key.
                trackDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Same as download without overwrite, autoplay or play intent.
     */
    public final boolean startDownload(final String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Sends a cancel request only for items QUEUED or DOWNLOADING; tracking and the count change
     * later, when the downloader broadcasts CANCELLED.
     */
    public final void cancelDownload(final String fromUri) {
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            final CacheItem.CacheState state = cache.getStatus(fromUri);
            // only queued or running downloads can be cancelled
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                // The current file name goes with the request, as it does with download requests.
                final Intent intent = new Intent("com.dev.app.malham.barrakat.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class)
                        .putExtra("com.dev.app.malham.barrakat.extra.FROM_URI", fromUri)
                        .putExtra("com.dev.app.malham.barrakat.extra.TIMESTAMP", System.currentTimeMillis())
                        .putExtra("com.dev.app.malham.barrakat.extra.AUDIO_CACHE_FILENAME", currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns false when there is no map, the key is empty or the item is not cached; otherwise
     * returns true, even though an existing file is deleted later in the background.
     */
    public final boolean deleteDownload(final String fromUri) {
        if (null != cache && null != fromUri && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String fname = cache.getFilePath(fromUri);
                // An empty stored path returns true without changing the item.
                if (null != fname && fname.length() > 0) {
                    final File file = new File(fname);
                    if (file.exists()) {
                        // Unpinning, resetting and broadcasting happen only after the background
                        // delete reports its result.
                        new FileDeleterTask(new FileDeleterTask.DeleteCallback() {
                            @Override
                            public void onDeleted(boolean result) {
                                // Success resets the item and sends DELETED; failure sends an
                                // error message with the path.
                                if (result) {
                                    // the service's setters, as onDestroy may have cleared cache
                                    setPinned(fromUri, false);
                                    setStatus(fromUri, CacheItem.CacheState.READY);
                                    broadcastDeleted(fromUri, fname);
                                } else {
                                    broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fname));
                                }
                            }
                        }).execute(fname);
                        // Returns before the delete has run; the outcome comes only as a
                        // broadcast.
                        return true;
                    }
                    // no file, just reset the item
                    cache.setPinned(fromUri, false);
                    // A missing file resets the item at once, and no DELETED broadcast is sent.
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * @param fromUri key of the item
     * @return the cached item, or an empty item when there is no cache
     */
    public final CacheItem getItem(final String fromUri) {
        // Falls back to CacheItem.empty() when the map was released by onDestroy.
        if (null != cache)
            return cache.getItem(fromUri);
        return CacheItem.empty();
    }

    /**
     * Asks only whether the map in use holds the key, whatever the state of its file.
     */
    public final boolean isAvailable(final String fromUri) {
        if (null != cache)
            return cache.contains(fromUri);

        return false;
    }

    /**
     * The answer comes from the map in use; false after onDestroy.
     */
    public final boolean isCached(final String fromUri) {
        if (null != cache)
            return cache.isCached(fromUri);
        return false;
    }

    /**
     * Returns an empty string after onDestroy.
     */
    public final String getFilePath(final String fromUri) {
        if (null != cache)
            return cache.getFilePath(fromUri);
        return "";
    }
}
