/*
 * Exercises the search screen end to end. setUp starts the test host's site servers and builds
 * MainActivity before the search activity, and tearDown stops the shared player and removes every
 * download so the singletons start empty in the next test. Tests search a chosen site through
 * TestHost, read rows by rendering them through the adapter, and follow dialogs, intents and
 * started services. In this way they check playing, downloading, paging, errors, the remembered
 * site choice and the review prompt. Results that arrive later are awaited with TestHost.waitFor
 * or waitWhileLoading.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;
import com.weldalin.musicpro.android.libs.media.TrackItem;
import com.weldalin.musicpro.android.libs.network.DownloadServiceEx;
import com.weldalin.musicpro.android.libs.network.DownloadingItem;
import com.weldalin.musicpro.android.libs.network.MusicDownloader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The search tab driven as a user does, against the music sites' stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    /**
     * Site indexes as passed to TestHost.search; their order matches the rows of firstRows in the
     * first test.
     */
    private static final int NET_EASE = 0, GROOVESHARK = 1, SOGOU = 2, SOUND_CLOUD = 3, XIAMI = 4;

    private SearchActivity activity;
    private ListView list;

    @Before
    public void setUp() throws Exception {
        TestHost.startSites();
        // The app starts with MainActivity, which sets up what the tabs share.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The search screen is built after MainActivity, and its result list is kept for the
        // tests.
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        list = (ListView) activity.findViewById(R.id.search_listview);
    }

    @After
    public void tearDown() {
        // MusicPlayer and MusicDownloader are shared singletons, so a track left playing or a
        // download left listed would leak into the next test.
        MusicPlayer.sharedInstance().stop();
        for (DownloadingItem item : MusicDownloader.getDownloadItems()) {
            MusicDownloader.removeTrackDownload(item.getIdentifier());
        }
    }

    @Test
    public void searchesEachSiteAndShowsTitleArtistAndAlbum() {
        String[][] firstRows = {
                {"NetEase", "Summer Rain", "The Night Owls - First Light"},
                {"Grooveshark", "Summer Rain", "The Night Owls - First Light"},
                {"Sogou", "Summer Rain", "The Night Owls - First Light"},
                {"SoundCloud", "Summer Rain", "The Night Owls"},
                {"Xiami", "Summer Rain", "The Night Owls"},
        };
        for (int site = 0; site < firstRows.length; site++) {
            // Each search replaces the previous results, so row 0 always belongs to the site just
            // searched.
            TestHost.search(activity, site, "night owls");
            String[] row = rows().get(0);
            // The site name is passed as the assertion message, so a failure says which site
            // differed.
            assertEquals(firstRows[site][0], firstRows[site][1], row[0]);
            assertEquals(firstRows[site][0], firstRows[site][2], row[1]);
        }
    }

    @Test
    public void footerLoadsTheNextPageUntilTheLast() {
        // "night owls" matches 60 tracks; each site pages them its own way.
        int[][] pages = {{NET_EASE, 30}, {SOGOU, 30}, {SOUND_CLOUD, 50}, {XIAMI, 10}};
        for (int[] site : pages) {
            TestHost.search(activity, site[0], "night owls");
            // A site with further pages shows one page plus a null footer item; for example, 30
            // rows give a count of 31 with item 30 null.
            assertEquals(site[1] + 1, list.getAdapter().getCount());
            assertEquals(null, list.getAdapter().getItem(site[1]));
            // Each click on the footer loads the next page, and the loop ends once the last item
            // is a real row. A site with 10 rows a page needs five clicks to reach 60, while one
            // with 50 a page needs a single click.
            while (list.getAdapter().getItem(list.getAdapter().getCount() - 1) == null) {
                list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
                TestHost.waitWhileLoading();
            }
            // After the last page the footer is gone, so the count is exactly the 60 matches.
            assertEquals(60, list.getAdapter().getCount());
        }
        // Grooveshark answers every match at once, with no footer.
        TestHost.search(activity, GROOVESHARK, "night owls");
        assertEquals(60, list.getAdapter().getCount());
    }

    @Test
    public void noMatchShowsNotFoundAndAStoppedServerShowsTheNetworkToast() throws Exception {
        TestHost.search(activity, NET_EASE, "no such song");
        assertEquals(activity.getString(R.string.not_found), ShadowToast.getTextOfLatestToast());
        // A search with no match leaves the list empty besides showing the toast.
        assertEquals(0, list.getAdapter().getCount());

        // Stopping the servers makes the next request fail. The finally block restarts them, so
        // the sites keep running even when an assertion fails.
        TestHost.stopSites();
        try {
            TestHost.search(activity, SOGOU, "night owls");
            assertEquals(activity.getString(R.string.network_disconnected), ShadowToast.getTextOfLatestToast());
            assertEquals(0, list.getAdapter().getCount());
        } finally {
            TestHost.startSites();
        }
    }

    @Test
    public void playResolvesTheUrlAndOpensThePlayerOnThatTrack() {
        String url = "http://music.163.com/media/1000.wav";
        // ShadowMediaPlayer only prepares a data source that has media info registered: here a
        // duration of 500 ms and a preparation delay of 0.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        TestHost.search(activity, NET_EASE, "night owls");

        chooseAction(0, R.string.play);
        // The player holds a valid track only after the URL is resolved, so the test polls for it.
        TestHost.waitFor(() -> MusicPlayer.sharedInstance().isValid());

        assertEquals(url, MusicPlayer.sharedInstance().getCurrentTrackItem().getResourceURL());
        MusicPlayerActivity player = TestHost.startNext(activity, MusicPlayerActivity.class);
        assertEquals("Summer Rain", ((TextView) player.findViewById(R.id.mp_actionbar_title)).getText().toString());
    }

    @Test
    public void downloadWritesTheFileAndStoresTheTrack() {
        // External storage is marked mounted, since the saved file is expected under the external
        // storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The download screen is built first, so the test can later watch the finished item appear
        // in its list.
        DownloadActivity downloads = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        TestHost.search(activity, NET_EASE, "night owls");

        chooseAction(0, R.string.download);
        TestHost.waitFor(() -> shadowOf(activity).peekNextStartedService() != null);
        // Robolectric records started services: the host runs the one the app started.
        Intent intent = shadowOf(activity).getNextStartedService();
        // create() does not deliver the intent, so onStartCommand is called by hand with start id
        // 1.
        DownloadServiceEx service = Robolectric.buildService(DownloadServiceEx.class, intent).create().get();
        service.onStartCommand(intent, 0, 1);
        // Robolectric's ResultReceiver answers on the service's worker thread, which stops the
        // service when the download and its results are done.
        TestHost.waitFor(() -> shadowOf(service).isStoppedBySelf());
        // tearDown empties the download list between tests, so item 0 is this test's download.
        DownloadingItem item = MusicDownloader.getDownloadItems().get(0);
        assertTrue(item.isSuccessful());

        File file = new File(item.getSavePath());
        assertTrue(file.getPath().startsWith(Environment.getExternalStorageDirectory().getPath()));
        // A length above 8000 bytes shows that content was written, not just an empty file.
        assertTrue(file.length() > 8000);
        ListView downloadList = (ListView) downloads.findViewById(R.id.download_listview);
        // The row shows up later, so the test polls until the list holds one item.
        TestHost.waitFor(() -> downloadList.getAdapter().getCount() == 1);
        View row = downloadList.getAdapter().getView(0, null, downloadList);
        assertEquals(activity.getString(R.string.download_completed),
                ((TextView) row.findViewById(R.id.list_download_status)).getText().toString());

        // The finished download must also be stored as a library track whose resource URL is the
        // saved file path, with its artist listed.
        List<TrackItem> stored = MusicManager.getTrackItems(activity);
        assertEquals("Summer Rain", stored.get(0).getTitle());
        assertEquals(file.getPath(), stored.get(0).getResourceURL());
        assertEquals("The Night Owls", MusicManager.getArtists(activity).get(0).getTitle());
    }

    @Test
    public void chosenSiteSurvivesARestartOfTheSearchTab() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        // Action 0 of the search bar opens the site-choice dialog; on a fresh start its checked
        // position is 0.
        TestHost.tapAction(controller.get(), R.id.actionbar_search, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        // Choosing row 3 and confirming, then idling the looper, lets the choice be saved before
        // the restart.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // recreate destroys and rebuilds the activity, so the checked position 3 must come from
        // saved state, not from the old instance.
        SearchActivity restarted = controller.recreate().get();
        TestHost.tapAction(restarted, R.id.actionbar_search, 0);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void reviewPromptOnEveryTenthResumeUntilRated() {
        Context context = RuntimeEnvironment.getApplication();
        // Each count set here sits one below a multiple of ten, so the resume that follows is a
        // tenth one and shows the prompt.
        setReviewCount(context, 9);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.request_review_title), shadowOf(prompt).getTitle().toString());
        // Declining must start no activity.
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(search).getNextStartedActivity());

        // the playlists tab asks too; "rate now" opens the store page
        setReviewCount(context, 19);
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.request_review_title), shadowOf(prompt).getTitle().toString());
        // The positive button rates now: it must start a view intent for the store page.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(playlists).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.weldalin.musicpro", store.getData().toString());

        // once rated, no more prompts
        setReviewCount(context, 29);
        Robolectric.buildActivity(SearchActivity.class).setup();
        // No new dialog was shown: the latest is still the one answered above, so after rating a
        // tenth resume asks no more.
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void setReviewCount(Context context, int count) {
        // commit writes synchronously, so the count is stored before the next activity reads it.
        context.getSharedPreferences("FreeMusic", Context.MODE_PRIVATE).edit().putInt("Review_Count", count).commit();
    }
    /** Taps a result row, then the Play or Download button of its dialog. */
    private void chooseAction(int position, int buttonText) {
        // A result row click shows a dialog with Play and Download buttons, and tapping either
        // must dismiss it.
        list.performItemClick(null, position, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        TestHost.tapButton(dialog, activity.getString(buttonText));
        assertFalse(dialog.isShowing());
    }

    /** Title and subtitle of each result row. */
    private List<String[]> rows() {
        List<String[]> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // The loop stops at the first null item, the paging footer, which has no title views.
        for (int i = 0; i < adapter.getCount() && adapter.getItem(i) != null; i++) {
            View row = adapter.getView(i, null, list);
            rows.add(new String[] {
                    ((TextView) row.findViewById(R.id.list_search_title)).getText().toString(),
                    ((TextView) row.findViewById(R.id.list_search_sub_title)).getText().toString()});
        }
        return rows;
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheAdKeepsALinkWithoutHost() {
        // Child 0 of the ad container is expected to be the web view.
        WebView ad = (WebView) ((ViewGroup) activity.findViewById(R.id.search_adview)).getChildAt(0);
        assertFalse(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "about:blank"));
    }
}
