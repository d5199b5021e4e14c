/*
 * Checks that DownloadActivity's rows follow the shared MusicDownloader queue. Four downloads are
 * queued, and their items are moved into the waiting, progress, successful and failed states. The
 * test compares each row's status text, then runs the remove-completed action and expects only the
 * two unfinished downloads to remain. The @After step empties the static queue so the next test
 * starts with no downloads.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.TrackItem;
import com.weldalin.musicpro.android.libs.network.DownloadingItem;
import com.weldalin.musicpro.android.libs.network.MusicDownloader;

import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadActivityTest {

    @After
    public void clearDownloads() {
        // Ids 1 to 4 are the ones this test queues; the queue is static, so leftover entries would
        // show up in other tests.
        for (long id = 1; id <= 4; id++) {
            MusicDownloader.removeTrackDownload(id);
        }
    }

    @Test
    public void rowsFollowTheDownloadsAndFinishedOnesCanBeRemoved() {
        DownloadActivity activity = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        String[] titles = {"Waiting", "Progress", "Done", "Broken"};
        for (int i = 0; i < titles.length; i++) {
            TrackItem track = new TrackItem();
            track.setIdentifier(i + 1);
            track.setTitle(titles[i]);
            track.setResourceURL("http://example.com/" + (i + 1) + ".mp3");
            MusicDownloader.addTrackDownload(activity, track);
        }
        ListView list = (ListView) activity.findViewById(R.id.download_listview);
        // The rows appear only as the activity picks up the queued items, so the test waits for
        // all four.
        TestHost.waitFor(() -> list.getAdapter().getCount() == 4);
        // Before any status changes, every row reads Waiting.
        assertEquals("Waiting", statuses(list).get("Progress"));

        for (DownloadingItem item : MusicDownloader.getDownloadItems()) {
            if (item.getTitle().equals("Progress")) {
                // 1572864 of 3145728 bytes is 1.50MB of 3.00MB, or 50 percent, which is the text
                // asserted below.
                item.setReceivedSize(1572864);
                item.setContentLength(3145728);
                item.setDownloadingStatus(DownloadingItem.STATUS_PROGRESS);
            } else if (item.getTitle().equals("Done")) {
                item.setDownloadingStatus(DownloadingItem.STATUS_SUCCESSFUL);
            } else if (item.getTitle().equals("Broken")) {
                item.setLastError(new Exception("Download Error"));
                item.setDownloadingStatus(DownloadingItem.STATUS_FAILED);
            }
        }
        // Waiting for the Progress row to leave Waiting shows that the list has redrawn after the
        // changes.
        TestHost.waitFor(() -> !statuses(list).get("Progress").equals("Waiting"));
        Map<String, String> rows = statuses(list);
        assertEquals("Waiting", rows.get("Waiting"));
        assertEquals("1.50MB / 3.00MB (50%)", rows.get("Progress"));
        // A successful download shows "Completed" and a failed one shows "Failed"; the error
        // message is not part of the row text.
        assertEquals("Completed", rows.get("Done"));
        assertEquals("Failed", rows.get("Broken"));

        // Action 0 of the download bar opens a dialog, and its button carrying the
        // remove-completed text is tapped.
        TestHost.tapAction(activity, R.id.actionbar_download, 0);
        TestHost.tapButton(ShadowAlertDialog.getLatestAlertDialog(), activity.getString(R.string.remove_completed_task));
        // Idles the main looper so posted list updates run before the rows are read again.
        shadowOf(Looper.getMainLooper()).idle();
        rows = statuses(list);
        // Both the completed row and the failed row are gone, leaving the two unfinished ones.
        assertEquals(2, rows.size());
        assertEquals("1.50MB / 3.00MB (50%)", rows.get("Progress"));
        assertEquals("Waiting", rows.get("Waiting"));
    }

    /** Each row's title and status text, as the list draws them. */
    private static Map<String, String> statuses(ListView list) {
        // Keyed by title, so two rows with the same title would collapse into one entry.
        Map<String, String> rows = new HashMap<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.put(((TextView) row.findViewById(R.id.list_download_title)).getText().toString(),
                    ((TextView) row.findViewById(R.id.list_download_status)).getText().toString());
        }
        return rows;
    }
}
