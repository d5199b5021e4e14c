/*
 * Opens the track screen the way a user does, by tapping a row on the playlists screen. It then
 * checks that tapping a track starts the shared player on it, and that the edit action rewrites a
 * custom playlist. Positions rely on the playlists layout: with no custom playlists, row 3 is the
 * downloaded-music row; with one custom playlist, row 2 is that playlist.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.ListView;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;
import com.weldalin.musicpro.android.libs.media.TrackGroup;
import com.weldalin.musicpro.android.libs.media.TrackItem;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TrackActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void tappingATrackPlaysTheGroupFromThatTrack() {
        TestHost.storeTrack(context, 1, "Alpha", "Ann", 1);
        TestHost.storeTrack(context, 2, "Beta", "Ann", 1);
        TestHost.storeTrack(context, 3, "Gamma", "Ann", 1);
        // Row 3, with no custom playlists, is the downloaded-music list holding all three tracks.
        TrackActivity tracks = open(3);

        ((ListView) tracks.findViewById(R.id.track_listview)).performItemClick(null, 1, 1);
        // Position 1 is Beta, identifier 2, so playback begins at the tapped track and not at the
        // first one.
        assertEquals(2, MusicPlayer.sharedInstance().getCurrentTrackItem().getIdentifier());
        assertEquals(MusicPlayerActivity.class.getName(),
                shadowOf(tracks).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void editActionChangesAndStoresACustomPlaylistsTracks() {
        TrackItem alpha = TestHost.storeTrack(context, 1, "Alpha", "Ann", 1);
        TestHost.storeTrack(context, 2, "Beta", "Ann", 1);
        TestHost.storeTrack(context, 3, "Gamma", "Ann", 1);
        TrackGroup group = new TrackGroup();
        group.setIdentifier(900);
        group.setTitle("Mix");
        group.setGroupType(101);
        group.setTrackItems(Arrays.asList(alpha));
        MusicManager.saveCustomPlaylist(context, group);
        // With one custom playlist, row 2 is "Mix".
        TrackActivity tracks = open(2);
        ListView list = (ListView) tracks.findViewById(R.id.track_listview);
        // Outside edit mode only the playlist's own track, Alpha, is listed.
        assertEquals(1, list.getAdapter().getCount());

        // The first action enters edit mode, which lists every stored track. Taps on rows 0 and 1
        // leave only Beta chosen, as the assertions below require, and the second tap on the
        // action ends editing.
        TestHost.tapAction(tracks, R.id.actionbar_track, 0);
        assertEquals(3, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        TestHost.tapAction(tracks, R.id.actionbar_track, 0);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("Beta"), PlaylistActivityTest.titles(list, R.id.list_track_title));
        // Reading the group back through MusicManager checks the stored tracks rather than the
        // list on screen.
        MusicManager.coordinateTrackItems(context, group);
        assertEquals(1, group.trackCount());
        assertEquals(2, group.getTrack(0).getIdentifier());
    }

    /** Opens the playlists tab's row at that position, as a user taps it. */
    private static TrackActivity open(int position) {
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        ((ListView) playlists.findViewById(R.id.playlist_listview)).performItemClick(null, position, position);
        // The playlists screen's next started activity becomes the returned track screen.
        return TestHost.startNext(playlists, TrackActivity.class);
    }
}
