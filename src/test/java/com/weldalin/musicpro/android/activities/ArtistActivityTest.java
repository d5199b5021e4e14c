/*
 * Checks that ArtistActivity shows one row per artist across the stored tracks, and that tapping
 * an artist opens TrackActivity with only that artist's tracks.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.ListView;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ArtistActivityTest {

    @Test
    public void listsOneRowPerArtistAndOpensAnArtistsTracks() {
        Context context = RuntimeEnvironment.getApplication();
        // Three tracks, two of them by the same artist, so the expected list has two rows, not
        // three.
        TestHost.storeTrack(context, 1, "Song B", "Bob", 1);
        TestHost.storeTrack(context, 2, "Song A", "Ann", 1);
        TestHost.storeTrack(context, 3, "Song C", "Bob", 1);
        ArtistActivity activity = Robolectric.buildActivity(ArtistActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.artist_listview);
        // The artist stored second is listed first, so the rows are expected in name order, not in
        // insertion order.
        assertEquals(Arrays.asList("Ann", "Bob"), PlaylistActivityTest.titles(list, R.id.list_artist_title));

        // Position 1 is the artist with two songs; the songs are expected in title order, B before
        // C.
        list.performItemClick(null, 1, 1);
        TrackActivity tracks = TestHost.startNext(activity, TrackActivity.class);
        assertEquals(Arrays.asList("Song B", "Song C"), PlaylistActivityTest.titles(
                (ListView) tracks.findViewById(R.id.track_listview), R.id.list_track_title));
    }
}
