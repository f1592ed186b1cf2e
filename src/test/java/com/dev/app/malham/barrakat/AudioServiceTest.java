/*
 * Tests AudioService on its own, built with Robolectric.buildService and driven through
 * onStartCommand. A receiver on LocalBroadcastManager records each state, text, position, track
 * and error broadcast in order. Every source plays for 1000 ms, so advancing the main looper's
 * clock by set amounts walks playback through track ends. send() idles the looper after each
 * command so the command's posted work has run before any assertion.
 */
package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Package prefix shared by the action, broadcast and extra names.
     */
    private static final String P = "com.dev.app.malham.barrakat.";
    /**
     * Every matching broadcast, oldest first; failingSourcesBroadcastErrors reads the last one.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // every source plays for one second, except those a test sets up otherwise
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        service = Robolectric.buildService(AudioService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
            filter.addAction(P + "broadcast." + b);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(service).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Starts a command for the given track index, then idles the main looper so the command's
     * posted work completes.
     */
    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Moves the main looper's clock forward by millis and runs whatever falls due, such as a track
     * ending at 1000 ms.
     */
    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Two remote tracks, a.mp3 titled A and b.mp3 with an empty title, with the repeat mode set on
     * the expander before it builds the playlist.
     */
    private Playlist remotePlaylist(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio492161", "remote");
        expander.repeatMode = mode;
        return expander.expand(new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"},
                new String[] {"A", ""}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setPlaylist(remotePlaylist(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        // At 1000 ms track 0 ends and playback moves to track 1, whose empty title makes the
        // now-playing text its uri.
        playFor(1000);
        // the untitled track shows its uri
        assertEquals("http://localhost/b.mp3", service.getNowPlayingText());
        // Track 1 ends within the next 1100 ms; with repeat off nothing follows it, so the service
        // stops.
        playFor(1100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        // Under ALL_TRACKS the end of the last track wraps to index 0, and playback goes on.
        playFor(1100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // Under ONE_TRACK the end of track 0 replays it, so the index stays at 0.
        playFor(1100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void downloadAutoplayLoadsItsPlaylistFirst() {
        Intent load = new Intent(P + "Audio492161.PlaylistManager.action.LOAD").setClassName(service, P + "Audio492161_PlaylistManager");
        Intent play = new Intent(service.getPlayAction()).putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", P + "Audio492161")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(service, 1, load, PendingIntent.FLAG_IMMUTABLE));
        // The play request names a playlist the service does not hold yet, so the service starts
        // the load intent and stays stopped until the playlist arrives.
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(service).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        // Handing the loaded playlist to AudioService starts the requested index 1, as b.mp3's uri
        // as the now-playing text shows.
        AudioService.onPlaylistLoaded(remotePlaylist(Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("http://localhost/b.mp3", service.getNowPlayingText());
    }

    @Test
    public void failingSourcesBroadcastErrors() throws IOException {
        service.setPlaylist(remotePlaylist(Playlist.RepeatMode.OFF));
        // The exception is registered for a.mp3, so setting track 0's source fails.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/a.mp3"), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        // The last broadcast must be ERROR, and the service must end stopped.
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(service.isStopped());
    }
}
