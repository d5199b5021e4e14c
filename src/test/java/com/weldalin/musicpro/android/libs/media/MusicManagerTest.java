/*
 * Checks MusicManager's database-backed totals and custom playlists. Tracks seeded through
 * TestHost feed the size and count sums. A custom TrackGroup is saved to PlaylistData, reconciled
 * after one of its tracks is deleted, and then saved again empty.
 */
package com.weldalin.musicpro.android.libs.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.db.PlaylistData;
import com.weldalin.musicpro.android.libs.media.db.TrackData;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MusicManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void storedSizeAddsUpEveryPageOfFifty() {
        for (int i = 1; i <= 120; i++) {
            TestHost.storeTrack(context, i, String.format("T%03d", i), "Ann", i);
        }
        // Each track's size equals its number, so the total is 1+…+120 = 7260. Paged by fifty,
        // this splits into 1275, 3775 and 2210, and only all three pages together give the
        // asserted sum.
        assertEquals(120 * 121 / 2, MusicManager.getStoredSize(context));
        assertEquals(120, MusicManager.getTrackCount(context));
    }

    @Test
    public void customPlaylistKeepsJoinedIdentifiersAndDropsMissingTracks() {
        TrackGroup group = new TrackGroup();
        group.setIdentifier(900);
        group.setTitle("Mix");
        group.setGroupType(TrackGroup.GROUP_TYPE_CUSTOM);
        group.setTrackItems(Arrays.asList(TestHost.storeTrack(context, 11, "A", "Ann", 1),
                TestHost.storeTrack(context, 12, "B", "Ann", 1), TestHost.storeTrack(context, 13, "C", "Ann", 1)));
        MusicManager.saveCustomPlaylist(context, group);
        // The playlist row keeps the member identifiers joined by commas, in list order.
        assertEquals("11,12,13", PlaylistData.getData(context, 900).getTracks());

        TrackData.getData(context, 12).delete();
        // With track 12 deleted, coordinateCustomPlaylist drops it from the group and keeps 11 and
        // 13 in their order.
        MusicManager.coordinateCustomPlaylist(context, group);
        assertEquals(2, group.trackCount());
        assertEquals(11, group.getTrack(0).getIdentifier());
        assertEquals(13, group.getTrack(1).getIdentifier());

        group.setTrackItems(new ArrayList<TrackItem>());
        MusicManager.saveCustomPlaylist(context, group);
        // An empty track list is stored as null, not as an empty string.
        assertNull(PlaylistData.getData(context, 900).getTracks());
    }
}
