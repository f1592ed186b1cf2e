package com.dev.app.malham.barrakat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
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
    private static final String P = "com.dev.app.malham.barrakat.";
    private final List<Intent> broadcasts = new ArrayList<>();
    private AudioService service;
    private ShadowMediaPlayer lastPlayer;

    @Before
    public void setUp() {
        // every source plays for one second, except those a test sets up otherwise
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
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

    private void send(String action, int index) {
        service.onStartCommand(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void playFor(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private String lastState() {
        String state = null;
        for (Intent i : broadcasts)
            if (i.getAction().endsWith("STATE_CHANGED")) state = i.getStringExtra(P + "extra.STATE");
        return state;
    }

    private Playlist remotePlaylist(Playlist.RepeatMode mode) {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(P + "Audio492161", "remote");
        expander.repeatMode = mode;
        return expander.expand(new String[] {"http://localhost/a.mp3", "http://localhost/b.mp3"},
                new String[] {"A", ""}, new String[] {"", ""}, new String[] {"file", "file"}).build();
    }

    @Test
    public void playsPausesResumesStopsAndSteps() {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(service);
        expander.path = "Audio492161/playlist_926550_532887_492161";
        expander.id = P + "Audio492161";
        service.setPlaylist(expander.loadTracks(service, R.array.Audio492161_track_files, R.array.Audio492161_track_titles,
                R.array.Audio492161_track_descriptions, R.array.Audio492161_track_types).build());

        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertTrue(service.isPlaying() && service.isTrackLoaded() && !service.isStreaming());
        assertEquals("Track Two", service.getNowPlayingText());
        assertEquals(1000, service.getDuration());
        Intent text = broadcasts.stream().filter(i -> i.getAction().endsWith("NOW_PLAYING_TEXT_CHANGED")).findFirst().get();
        assertEquals("Track Two", text.getStringExtra(P + "extra.NOW_PLAYING_TEXT"));

        playFor(300);
        send(service.getPauseAction(), -1);
        assertEquals("Paused", lastState());
        assertEquals(300, service.getCurrentPosition());
        playFor(300);
        // the paused track resumes where it was
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(300, service.getCurrentPosition());
        service.seekTo(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(500, broadcasts.get(broadcasts.size() - 1).getIntExtra(P + "extra.SEEK_POSITION", -1));
        assertEquals(500, service.getCurrentPosition());

        send(service.getNextAction(), -1);
        assertEquals("Track Three", service.getNowPlayingText());
        send(service.getPreviousAction(), -1);
        send(service.getPreviousAction(), -1);
        assertEquals("Track One", service.getNowPlayingText());

        send(service.getStopAction(), -1);
        assertEquals("Stopped", lastState());
        assertEquals("", service.getNowPlayingText());
        assertEquals(-1, service.getCurrentPosition());
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        service.setPlaylist(remotePlaylist(Playlist.RepeatMode.OFF));
        send(service.getPlayAction(), 0);
        assertTrue(service.isStreaming());
        playFor(1000);
        // the untitled track shows its uri
        assertEquals("http://localhost/b.mp3", service.getNowPlayingText());
        playFor(1100);
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getPlayAction(), 1);
        playFor(1100);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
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
        service.onStartCommand(play, 0, 1);
        assertEquals(load.getAction(), shadowOf(service).getNextStartedService().getAction());
        assertTrue(service.isStopped());

        AudioService.onPlaylistLoaded(remotePlaylist(Playlist.RepeatMode.OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isPlaying());
        assertEquals("http://localhost/b.mp3", service.getNowPlayingText());
    }

    @Test
    public void failingSourcesBroadcastErrors() throws IOException {
        service.setPlaylist(remotePlaylist(Playlist.RepeatMode.OFF));
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost/a.mp3"), new IOException("unreachable"));
        send(service.getPlayAction(), 0);
        assertEquals(P + "broadcast.ERROR", broadcasts.get(broadcasts.size() - 1).getAction());
        assertTrue(service.isStopped());

        // a source that fails while preparing
        broadcasts.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, -1));
        send(service.getPlayAction(), 1);
        assertEquals("Preparing", lastState());
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
        shadowOf(Looper.getMainLooper()).idle();
        Intent error = broadcasts.get(broadcasts.size() - 1);
        assertEquals(P + "broadcast.ERROR", error.getAction());
        assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("http://localhost/b.mp3"));
        assertEquals("Stopped", lastState());
        assertFalse(service.isTrackLoaded());
    }
}
