/*
 * Playback moves through the PlayerState values, and every change goes through setState, which
 * copies the state into the playlist, takes the service into or out of the foreground and
 * broadcasts STATE_CHANGED. onStartCommand maps each action intent to play, pause, stop or a step
 * through the playlist. A PLAY for a playlist the service does not hold is parked in
 * pendingPlaylistId until the static onPlaylistLoaded, reached through the static instance, posts
 * to the main thread and plays it. play chooses an asset, a downloaded file or the uri itself,
 * then prepares asynchronously so that onPrepared seeks and starts.
 */
package com.dev.app.malham.barrakat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/*
    Plays the tracks of one playlist with a MediaPlayer. The screens bind to it, drive it with
    the action intents and follow it through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from prepareAsync until onPrepared; Paused is reached only from a PAUSE
     * while Playing.
     */
    public enum PlayerState { Stopped, Preparing, Playing, Paused }

    private static final String ACTION_PLAY = "com.dev.app.malham.barrakat.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.dev.app.malham.barrakat.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.dev.app.malham.barrakat.audio.action.STOP";
    private static final String ACTION_NEXT = "com.dev.app.malham.barrakat.audio.action.NEXT";
    private static final String ACTION_PREVIOUS = "com.dev.app.malham.barrakat.audio.action.PREVIOUS";
    /**
     * The id under which setState shows the playing notification.
     */
    private static final int NOTIFICATION_ID = 1;

    // the running service, for the playlist managers' static calls from their worker threads
    private static volatile AudioService instance;

    /** Position in ms to start the next track at; used once. */
    public int startPosition;

    private final LocalBinder<AudioService> binder = new LocalBinder<>(this);
    /**
     * The main looper, so that onPlaylistLoaded changes playlist and the pending fields on the
     * same thread that runs onStartCommand.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcaster;
    private MediaPlayer player;
    /**
     * The player is non-null only after play has created it and before releasePlayer;
     * isTrackLoaded relies on this state to guard calls on it.
     */
    private PlayerState state = PlayerState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private boolean streaming;
    /** A PLAY of the paused current track resumes it; false starts it again at startPosition. */
    private boolean resumePlayback;
    /**
     * Keeps the value from the last PLAY that carried PLAYER_TYPE and is echoed in every
     * STATE_CHANGED.
     */
    private int playerType;
    // a PLAY waiting for the playlist manager to load its playlist
    private String pendingPlaylistId;
    /**
     * Read only when onPlaylistLoaded matches pendingPlaylistId.
     */
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        // Cleared again in onDestroy, so static calls made after destruction do nothing.
        instance = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        // On Android O and later the "audio_player" channel must exist before buildNotification's
        // notification can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_player",
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        instance = null;
        // Releases the MediaPlayer without a state broadcast.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and falls through to the return.
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            // The current playerType is the default, so a PLAY without the extra keeps it.
            playerType = intent.getIntExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", playerType);
            // -1 is not a valid index, so play falls back to the current or first track.
            int index = intent.getIntExtra("com.dev.app.malham.barrakat.extra.TRACK_INDEX", -1);
            String id = intent.getStringExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra("com.dev.app.malham.barrakat.extra.PLAYLIST_LOAD_INTENT");
            // A download's autoplay may come when another playlist (or none) is held: its manager
            // loads the playlist, and onPlaylistLoaded plays the track.
            if (loadIntent != null && (playlist == null || !playlist.id.equals(id))) {
                // Example: the service holds playlist "A" and a PLAY arrives for id "B" at index
                // 3; B and 3 are parked here, and the manager's later onPlaylistLoaded(B) installs
                // B and plays track 3.
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // The PLAY is dropped; clearing the id keeps a later load of that playlist
                    // from playing it.
                    pendingPlaylistId = null;
                }
            } else {
                // The held playlist matches, or no load intent came; with no playlist at all, play
                // returns at once.
                play(index);
            }
        } else if (ACTION_PAUSE.equals(action)) {
            // A PAUSE while Preparing or Stopped is ignored; setting resumePlayback lets the next
            // PLAY of this track continue where it paused.
            if (state == PlayerState.Playing) {
                player.pause();
                resumePlayback = true;
                setState(PlayerState.Paused);
            }
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_NEXT.equals(action)) {
            // A move happens only when the playlist reports one; MANUAL and TRACK_ENDED let the
            // playlist treat a user's step differently from a track's end.
            if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
                play(playlist.getCurrentIndex());
        } else if (ACTION_PREVIOUS.equals(action)) {
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        // After the process is killed the service is not recreated with a null intent.
        return START_NOT_STICKY;
    }

    /** Called by the playlist managers when a playlist is loaded; plays a track waiting for it. */
    public static void onPlaylistLoaded(final Playlist loaded) {
        // A local copy of the volatile field, so an onDestroy in between cannot null it after the
        // check.
        final AudioService service = instance;
        if (service != null && loaded != null) {
            service.handler.post(() -> {
                // A load for another id, or one with nothing pending, is ignored and leaves the
                // held playlist as it is.
                if (loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    service.pendingPlaylistId = null;
                    service.playlist = loaded;
                    service.play(service.pendingIndex);
                }
            });
        }
    }

    /**
     * Called by the playlist managers after expanding a playlist. The service keeps its own copy
     * of the same playlist, with its current track and state; the screen hands the expanded
     * list over through setPlaylist.
     */
    public static void onPlaylistExpanded(Playlist expanded) {
    }

    // plays the track at index, or the current (else first) track when index is not valid
    private void play(int index) {
        if (playlist == null)
            return;
        // Example: index -1 with current index 2 plays track 2; with current index -1, Math.max
        // gives track 0.
        if (!playlist.isValidIndex(index))
            index = Math.max(playlist.getCurrentIndex(), 0);
        AudioItem item = playlist.getItem(index);
        if (item == null)
            return;
        // Resuming requires the same index and the same item, so the paused MediaPlayer keeps its
        // position and no new one is prepared.
        if (state == PlayerState.Paused && resumePlayback && playlist.isCurrentIndex(index) && item.isSameAs(currentItem)) {
            player.start();
            setState(PlayerState.Playing);
            return;
        }
        // A new MediaPlayer is made for every other start, after the old one is released.
        releasePlayer();
        playlist.setCurrentIndex(index);
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        // When no map is registered under this name, every non-asset track streams.
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        // A key that is missing or null yields the empty item, which is not downloaded, so the
        // track streams.
        streaming = !item.isAsset() && (cache == null || !cache.isCached(item.uri));
        try {
            if (item.isAsset()) {
                // Example: folder "recitations" and uri "1.mp3" open the asset
                // "recitations/1.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer allows the caller to close the descriptor once setDataSource has
                // returned.
                fd.close();
            } else {
                // When streaming is false the track is not an asset, so cache is non-null here.
                player.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
            }
            player.prepareAsync();
        } catch (Exception e) {
            // TRACK_CHANGED and Preparing are never broadcast for a track that could not be set
            // up.
            fail();
            return;
        }
        broadcast(new Intent("com.dev.app.malham.barrakat.broadcast.TRACK_CHANGED"));
        setState(PlayerState.Preparing);
        broadcastNowPlayingText();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (startPosition > 0)
            mp.seekTo(startPosition);
        // Cleared whether or not it was used, so it applies to a single start only.
        startPosition = 0;
        mp.start();
        setState(PlayerState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // the playlist's repeat and shuffle modes decide what plays next
        if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
            play(playlist.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        fail();
        return true;
    }

    private void fail() {
        // Read before stop, which sets currentItem to null and would make the text "".
        String text = getNowPlayingText();
        stop();
        broadcast(new Intent("com.dev.app.malham.barrakat.broadcast.ERROR")
                .putExtra("com.dev.app.malham.barrakat.extra.ERROR_MESSAGE", getString(R.string.unable_to_play_track, text)));
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        setState(PlayerState.Stopped);
        broadcastNowPlayingText();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlayerState newState) {
        state = newState;
        if (playlist != null)
            playlist.playerState = newState;
        // Leaving the foreground on Paused keeps the notification; only Stopped removes it.
        if (newState == PlayerState.Playing)
            startForeground(NOTIFICATION_ID, buildNotification());
        else
            stopForeground(newState == PlayerState.Stopped);
        broadcast(new Intent("com.dev.app.malham.barrakat.broadcast.STATE_CHANGED")
                .putExtra("com.dev.app.malham.barrakat.extra.STATE", newState.name())
                .putExtra("com.dev.app.malham.barrakat.extra.PLAYER_TYPE", playerType));
    }

    // a tap opens the screen that owns the playlist: its id is that activity's class name
    private Notification buildNotification() {
        // playlist must be non-null here; play sets Preparing only after checking that it is.
        Intent open = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
        return new NotificationCompat.Builder(this, "audio_player")
                .setContentTitle(getNowPlayingText())
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .setShowWhen(false)
                .build();
    }

    private void broadcastNowPlayingText() {
        broadcast(new Intent("com.dev.app.malham.barrakat.broadcast.NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.dev.app.malham.barrakat.extra.NOW_PLAYING_TEXT", getNowPlayingText()));
    }

    private void broadcast(Intent intent) {
        // Because each broadcast carries CATEGORY_DEFAULT, a receiver's filter must list that
        // category to match.
        broadcaster.sendBroadcast(intent.addCategory(Intent.CATEGORY_DEFAULT));
    }

    /**
     * The screens use these getters to build the action intents they send with startService.
     */
    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public PlayerState getPlayerState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlayerState.Playing;
    }

    public boolean isPaused() {
        return state == PlayerState.Paused;
    }

    public boolean isStopped() {
        return state == PlayerState.Stopped;
    }

    /** True while the track comes from its URL, not from an asset or a cached file. */
    public boolean isStreaming() {
        // The flag keeps its last value after a stop, so it is masked while Stopped.
        return state != PlayerState.Stopped && streaming;
    }

    public boolean isTrackLoaded() {
        return state == PlayerState.Playing || state == PlayerState.Paused;
    }

    /** In ms; -1 when no track is loaded. */
    public int getCurrentPosition() {
        // Preparing is excluded because the player's position and duration are not yet known
        // before onPrepared.
        return isTrackLoaded() ? player.getCurrentPosition() : -1;
    }

    /** In ms; -1 when no track is loaded. */
    public int getDuration() {
        return isTrackLoaded() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        // Seeking while Stopped or Preparing does nothing and broadcasts nothing.
        if (isTrackLoaded()) {
            player.seekTo(position);
            broadcast(new Intent("com.dev.app.malham.barrakat.broadcast.POSITION_CHANGED")
                    .putExtra("com.dev.app.malham.barrakat.extra.SEEK_POSITION", position));
        }
    }

    /** The title of the track, its uri when untitled, "" when there is none. */
    public String getNowPlayingText() {
        if (currentItem == null)
            return "";
        // Example: a track titled "" with uri "a.mp3" shows "a.mp3".
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Replacing the playlist neither stops nor restarts the track that is playing; the next play,
     * next or previous uses the new one.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Setting false makes the next PLAY of the paused track prepare it anew and start at
     * startPosition.
     */
    public void setResumePlayback(boolean resume) {
        resumePlayback = resume;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // With no playlist the mode is discarded, and getRepeatMode reports OFF.
        if (playlist != null)
            playlist.repeatMode = mode;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // SEQUENTIAL is reported when no playlist is held.
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
