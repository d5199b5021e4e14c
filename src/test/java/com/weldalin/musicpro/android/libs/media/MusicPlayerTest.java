/*
 * Checks the order in which MusicPlayer moves through a group, with no screen attached. start
 * fills a fresh list of 1000 ms tracks, sets the repeat mode and loads the group at a start index.
 * It then requests PLAY, starts the media player and waits for playback. finishTrack idles the
 * main looper by one track length and reports where the player landed. Each test sets shuffle
 * itself because start leaves it alone, and stopPlayer resets the shared player.
 */
package com.weldalin.musicpro.android.libs.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.MusicPlayer.RepeatMode;
import com.weldalin.musicpro.android.libs.media.MusicPlayer.RequestStatus;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The order rules the player screen rests on: repeat modes and the shuffle order. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerTest {

    private static final int DURATION = 1000;

    private final MusicPlayer player = MusicPlayer.sharedInstance();
    private final List<TrackItem> tracks = new ArrayList<TrackItem>();

    @After
    public void stopPlayer() {
        player.stop();
    }

    private void start(int trackCount, int startIndex, RepeatMode repeatMode) {
        // One test can call start several times, so the list is emptied first and assertSame
        // compares against the new items only.
        tracks.clear();
        for (int i = 0; i < trackCount; i++) {
            TrackItem item = new TrackItem();
            item.setTitle("Track " + i);
            item.setResourceURL("/music/" + i + ".mp3");
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(item.getResourceURL()),
                    new ShadowMediaPlayer.MediaInfo(DURATION, 0));
            tracks.add(item);
        }
        player.setRepeatMode(repeatMode);
        player.setupTrackGroup(new TrackGroup(1L, "Group", tracks), startIndex);
        player.setRequestStatus(RequestStatus.PLAY);
        player.startMediaPlayer();
        TestHost.waitFor(player::isPlaying);
    }

    /** Plays the current track to its end, and returns the track the player then holds. */
    private TrackItem finishTrack() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION));
        // Under NO the end of the run leaves the player paused rather than playing, so either
        // outcome ends the wait.
        TestHost.waitFor(() -> player.isPlaying() || player.getRequestStatus() == RequestStatus.PAUSE);
        return player.getCurrentTrackItem();
    }

    @Test
    public void repeatNoStopsAtTheStartAllWrapsSingleRestarts() {
        player.setShuffleMode(false);
        start(3, 1, RepeatMode.NO);
        // NO from index 1 of 3 plays 1, 2 and 0, then comes back to 1 and stops there paused.
        assertSame(tracks.get(2), finishTrack());
        assertSame(tracks.get(0), finishTrack());
        assertSame(tracks.get(1), finishTrack());
        assertFalse(player.isPlaying());
        assertEquals(RequestStatus.PAUSE, player.getRequestStatus());

        start(3, 1, RepeatMode.ALL);
        finishTrack();
        finishTrack();
        // ALL keeps going round: after 2 and 0 come 1 and 2 again.
        assertSame(tracks.get(1), finishTrack());
        assertSame(tracks.get(2), finishTrack());

        start(3, 1, RepeatMode.SINGLE);
        for (int i = 0; i < 3; i++) {
            // SINGLE returns the same track every time and keeps the PLAY request.
            assertSame(tracks.get(1), finishTrack());
            assertEquals(RequestStatus.PLAY, player.getRequestStatus());
            TestHost.waitFor(player::isPlaying);
        }
    }

    @Test
    public void shuffleWithoutRepeatPlaysEveryTrackOnceFromTheChosenOne() {
        player.setShuffleMode(true);
        // Shuffle order is random, so the run is repeated five times.
        for (int run = 0; run < 5; run++) {
            start(5, 2, RepeatMode.NO);
            // The chosen start index is kept even with shuffle on.
            assertEquals(2, player.getCurrentTrackIndex());
            List<TrackItem> played = new ArrayList<TrackItem>();
            played.add(player.getCurrentTrackItem());
            for (int i = 1; i < 5; i++) {
                played.add(finishTrack());
                // getCurrentTrackIndex gives the position in the original list, not in the
                // shuffled order.
                assertSame(tracks.get(player.getCurrentTrackIndex()), played.get(i));
            }
            finishTrack();
            assertFalse(player.isPlaying());
            assertSame(tracks.get(2), played.get(0));
            // Four finishes reach each of the other tracks once, and the fifth leaves the player
            // stopped.
            assertEquals(new HashSet<TrackItem>(tracks), new HashSet<TrackItem>(played));
        }
    }

    @Test
    public void shuffleOffGoesOnInListOrderFromThePlayingTrack() {
        player.setShuffleMode(true);
        start(5, 0, RepeatMode.ALL);
        int step = 0;
        do {
            player.nextTrack();
            step++;
        } while (player.getCurrentTrackIndex() == step % 5);
        TrackItem playing = player.getCurrentTrackItem();
        int index = player.getCurrentTrackIndex();

        player.setShuffleMode(false);
        // Turning shuffle off keeps the playing track and its list index.
        assertEquals(index, player.getCurrentTrackIndex());
        assertSame(playing, tracks.get(player.getCurrentTrackIndex()));
        player.nextTrack();
        // From then on next follows list order: index 3 is followed by 4, and index 4 by 0.
        assertSame(tracks.get((index + 1) % 5), player.getCurrentTrackItem());
        player.setShuffleMode(false);
        // Turning shuffle off when it is already off leaves the index unchanged.
        assertEquals((index + 1) % 5, player.getCurrentTrackIndex());
    }

    @Test
    public void aTrackThatCannotBeLoadedIsReportedToTheListener() {
        TrackItem missing = new TrackItem();
        missing.setResourceURL("/music/missing.mp3");
        // Loading this address makes the shadow player throw an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(missing.getResourceURL()), new IOException("missing"));
        List<String> calls = new CopyOnWriteArrayList<String>();
        // The proxy stands in for every MediaPlayerListener method and records the name of each
        // call.
        player.registerMediaPlayerListener((MusicPlayer.MediaPlayerListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {MusicPlayer.MediaPlayerListener.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return null;
                }));
        player.setupTrackItem(missing);
        player.startMediaPlayer();
        // The check runs with no wait after unregistering, so onUnknownError is expected during
        // startMediaPlayer itself.
        player.registerMediaPlayerListener(null);
        assertTrue(calls.contains("onUnknownError"));
    }
}
