/*
 * Calls the site clients' search and URL-resolving methods directly, with TestHost serving the
 * sites, and checks the parsed TrackItem fields. Each call reports through an Answer listener,
 * whose await polls until any callback fires and then fails the test if the failure callback ran.
 * The last test parses a response string with no client or network.
 */
package com.weldalin.musicpro.android.libs.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.api.commons.APIClient.APICoordinateURLListener;
import com.weldalin.musicpro.android.libs.api.commons.APIClient.APISearchListener;
import com.weldalin.musicpro.android.libs.api.sogou.SogouClient;
import com.weldalin.musicpro.android.libs.api.sogou.SogouItem;
import com.weldalin.musicpro.android.libs.api.soundcloud.SoundCloudItem;
import com.weldalin.musicpro.android.libs.api.soundcloud.SoundCloudResponse;
import com.weldalin.musicpro.android.libs.api.xiami.XiamiClient;
import com.weldalin.musicpro.android.libs.api.xiami.XiamiItem;
import com.weldalin.musicpro.android.libs.api.youtube.YouTubeClient;
import com.weldalin.musicpro.android.libs.api.youtube.YouTubeItem;
import com.weldalin.musicpro.android.libs.media.TrackItem;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The site clients' public calls that no screen uses, against the sites' stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SiteClientsTest {

    /** Keeps what a client answers. */
    private static class Answer implements APISearchListener, APICoordinateURLListener {
        /**
         * The fields are volatile so that values set from a callback on another thread are seen by
         * the polling loop in await.
         */
        volatile boolean done;
        volatile List<? extends TrackItem> items;
        volatile boolean executeNext;
        volatile TrackItem item;
        volatile Exception failure;

        @Override
        public void onSuccess(List<? extends TrackItem> items, boolean executeNext) {
            this.items = items;
            this.executeNext = executeNext;
            // done is written last, so once await sees it, the volatile result fields are already
            // set.
            done = true;
        }

        @Override
        public void onSuccess(TrackItem item) {
            this.item = item;
            done = true;
        }

        @Override
        public void onFailure(Exception exception) {
            failure = exception;
            done = true;
        }

        /**
         * A reported failure fails the test here, so later assertions only ever see a successful
         * answer; the method returns itself so a call can be chained.
         */
        Answer await() {
            TestHost.waitFor(() -> done);
            assertNull(failure);
            return this;
        }
    }

    @Before
    public void setUp() throws Exception {
        TestHost.startSites();
    }

    @Test
    public void xiamiWebSearchReadsTheTrackTable() {
        Answer answer = new Answer();
        // Arguments are the query, page 3 and the listener.
        new XiamiClient().searchTracksFromWeb("night owls", 3, answer);
        answer.await();

        // 60 matches, 20 a page: page 3 is full, so more may follow.
        assertEquals(20, answer.items.size());
        assertTrue(answer.executeNext);
        TrackItem first = answer.items.get(0);
        assertEquals(1080, first.getIdentifier());
        assertEquals("Crystal Sky", first.getTitle());
        assertEquals("The Night Owls", first.getArtist());
        assertEquals("First Light", first.getAlbum());
        // Rows from the web search carry no resource URL, so one must be resolved separately.
        assertNull(first.getResourceURL());
    }

    @Test
    public void xiamiApiSearchGivesPlayableTracks() {
        Answer answer = new Answer();
        new XiamiClient().searchTracksFromAPI("summer", 1, answer);
        answer.await();

        // The API search returns 10 tracks that already hold media and cover addresses.
        assertEquals(10, answer.items.size());
        TrackItem first = answer.items.get(0);
        assertEquals("Summer Rain", first.getTitle());
        assertEquals("First Light", first.getAlbum());
        assertEquals("http://api.xiami.com/media/1000.wav", first.getResourceURL());
        assertEquals("http://api.xiami.com/covers/1000.jpg", first.getArtworkURL());
    }

    @Test
    public void xiamiItemWithoutSourceDecodesItsPlaylistLocation() {
        // Only the identifier is set, so the client must find the address from it alone.
        XiamiItem item = XiamiItem.createInstance();
        item.setIdentifier(1010);
        Answer answer = new Answer();
        new XiamiClient().coordinateDownloadURL(item, answer);
        answer.await();

        assertEquals("http://www.xiami.com/media/1010.wav", answer.item.getResourceURL());
    }

    @Test
    public void sogouItemWithOnlyADownloadPageFindsItsFile() {
        SogouItem item = SogouItem.createInstance();
        // Only a download page URL is set; the client must follow it to the file's address.
        item.setDownloadPageURL("http://mp3.sogou.com/download?id=1003");
        Answer answer = new Answer();
        new SogouClient().coordinateDownloadURL(item, answer);
        answer.await();

        assertEquals("http://mp3.sogou.com/media/1003.wav", answer.item.getResourceURL());
    }

    @Test
    public void youTubeSearchGivesTheFeedEntriesAsTracks() {
        Answer answer = new Answer();
        // Entries are asked from index 51 with a page size of 25.
        new YouTubeClient().searchTracks("night owls", 51, 25, answer);
        answer.await();

        // Entries 51 to 60 of 60: the last page.
        assertEquals(10, answer.items.size());
        assertEquals(false, answer.executeNext);
        YouTubeItem first = (YouTubeItem) answer.items.get(0);
        assertEquals("Quiet Echo", first.getTitle());
        assertEquals("The Night Owls", first.getArtist());
        assertEquals("http://gdata.youtube.com/covers/1100.jpg", first.getThumbnailURL());
        // A delta of 0 makes the float comparison exact.
        assertEquals(1f, first.getDuration(), 0f);
    }

    @Test
    public void soundCloudEntryWithoutStreamLinkGetsNoStreamAddress() {
        // A JSON array with one entry whose stream_url is null; createInstances gives one response
        // per array element.
        SoundCloudResponse entry = SoundCloudResponse.createInstances("[{\"id\":7,\"title\":\"Demo\",\"stream_url\":null}]")[0];
        assertNull(SoundCloudItem.createInstance(entry).getStreamURL());
    }
}
