/*
 * Drives the playlists screen through Robolectric: tests seed custom playlists or stored tracks,
 * build the activity, then tap rows, long-press, fill dialogs and follow started intents into the
 * track screen. Row positions follow the layout checked in the first test: 0 a section header, 1
 * the add-playlist row, then the custom playlists sorted by title, then a section and the library
 * rows. The titles helper reads each row's text by rendering it through the adapter, and
 * TrackActivityTest reuses it. A pause and resume of the controller is used wherever the screen
 * must reload rows after a change.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;
import com.weldalin.musicpro.android.libs.media.TrackGroup;
import com.weldalin.musicpro.android.libs.media.db.PlaylistData;
import com.weldalin.musicpro.android.libs.media.db.TrackData;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlaylistActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void listsSectionsThenCustomPlaylistsByTitleThenTheLibrary() {
        // Saved in reverse title order, so the assertion proves the list sorts by title rather
        // than keeping insertion order.
        saveCustomPlaylist(501, "Zed");
        saveCustomPlaylist(502, "Abc");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        // With two custom playlists: index 0 is a section, 1 the add row, 2 and 3 the playlists
        // sorted, 4 a section, and 5 and 6 the library rows.
        assertEquals(Arrays.asList("Playlist", "Add playlist", "Abc", "Zed", "Local library",
                "Downloaded music", "Top 25"), titles(list(activity), R.id.list_playlist_title));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheIconAdKeepsALinkWithoutHost() {
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        WebView ad = (WebView) activity.findViewById(R.id.playlist_icon_adview_webview);
        // A false return for a URL with no host means the ad's web view client lets the web view
        // load it itself instead of handing it off.
        assertFalse(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "about:blank"));
    }

    @Test
    public void newPlaylistOpensTheEditorAndKeepsTheChosenTracks() {
        TestHost.storeTrack(context, 11, "Alpha", "Ann", 1);
        TestHost.storeTrack(context, 12, "Beta", "Ann", 1);
        TestHost.storeTrack(context, 13, "Gamma", "Bob", 1);
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
        PlaylistActivity activity = controller.get();
        ListView list = list(activity);
        // Position 1 is the add-playlist row, and it opens a dialog whose content view is the
        // EditText for the name.
        list.performItemClick(null, 1, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText("Road");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click, such as starting the
        // editor, before the intent is read.
        shadowOf(Looper.getMainLooper()).idle();

        // peek, unlike get, leaves the intent in Robolectric's queue of started activities.
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra("EditPlaylistMode", false));
        assertTrue(intent.getBooleanExtra("CustomPlaylistMode", false));
        TrackActivity editor = TestHost.startNext(activity, TrackActivity.class);
        ListView tracks = (ListView) editor.findViewById(R.id.track_listview);
        // In edit mode all three stored tracks are offered for choosing.
        assertEquals(3, tracks.getAdapter().getCount());
        // Rows 0 and 2 choose Alpha and Gamma; the first action of the track bar then stores the
        // choice, which the reopened playlist shows below.
        tracks.performItemClick(null, 0, 0);
        tracks.performItemClick(null, 2, 2);
        TestHost.tapAction(editor, R.id.actionbar_track, 0);
        shadowOf(Looper.getMainLooper()).idle();

        // Pause and resume make the playlists screen reread its rows, so the new playlist sits at
        // position 2, the first custom slot.
        controller.pause().resume();
        assertEquals("Road", titles(list, R.id.list_playlist_title).get(2));
        // The same position 2 is then opened to read back the stored tracks.
        list.performItemClick(null, 2, 2);
        TrackActivity opened = TestHost.startNext(activity, TrackActivity.class);
        assertEquals(Arrays.asList("Alpha", "Gamma"),
                titles((ListView) opened.findViewById(R.id.track_listview), R.id.list_track_title));
    }

    @Test
    public void newPlaylistWithAnEmptyNameCreatesNothing() {
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
        // The positive button is pressed while the name field is still empty.
        list(controller.get()).performItemClick(null, 1, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // No editor was started, and after the reload only the five fixed rows remain, so no
        // playlist was stored.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
        controller.pause().resume();
        assertEquals(5, list(controller.get()).getAdapter().getCount());
    }

    @Test
    public void longPressRenamesACustomPlaylist() {
        saveCustomPlaylist(500, "Old");
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        ListView list = list(activity);
        // The long-press listener is called directly; position 2 is the only custom playlist.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_playlist_text)).setText("New");
        dialog.findViewById(R.id.dialog_edit_playlist_save_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("New", titles(list, R.id.list_playlist_title).get(2));
        // The new title is checked in storage too, not only in the visible row.
        assertEquals("New", PlaylistData.getData(context, 500).getTitle());
    }

    @Test
    public void downloadedMusicListsStoredTracksAndTop25TheMostPlayed() {
        // 26 tracks, T00 to T25, each with a play count equal to its index, so T25 is the most
        // played and T00 is never played.
        for (int i = 0; i < 26; i++) {
            TestHost.storeTrack(context, 100 + i, String.format("T%02d", i), "Ann", 1);
            TrackData data = TrackData.getData(context, 100 + i);
            data.setPlaybackCount(i);
            data.save();
        }
        PlaylistActivity activity = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        // With no custom playlists, position 3 is the downloaded-music row and position 4 is the
        // top-25 row.
        list(activity).performItemClick(null, 3, 3);
        List<String> downloaded = trackTitles(TestHost.startNext(activity, TrackActivity.class));
        assertEquals(26, downloaded.size());
        assertEquals("T00", downloaded.get(0));
        assertEquals("T25", downloaded.get(25));

        list(activity).performItemClick(null, 4, 4);
        List<String> top = trackTitles(TestHost.startNext(activity, TrackActivity.class));
        // Top 25 keeps 25 of the 26 tracks by play count, highest first: T25 (count 25) down to
        // T01 (count 1), so T00 with count 0 is left out.
        assertEquals(25, top.size());
        assertEquals("T25", top.get(0));
        assertEquals("T01", top.get(24));
    }

    @Test
    public void nowPlayingActionShowsWhileATrackIsSetUp() {
        // A track group is set up with no track, so the now-playing action must not appear yet.
        MusicPlayer.sharedInstance().setupTrackGroup(new TrackGroup(), 0);
        ActivityController<PlaylistActivity> controller = Robolectric.buildActivity(PlaylistActivity.class).setup();
        PlaylistActivity activity = controller.get();
        ViewGroup bar = (ViewGroup) activity.findViewById(R.id.actionbar_playlist);
        // Child 1 of the playlist action bar must have no children while no track is set.
        assertEquals(0, ((ViewGroup) bar.getChildAt(1)).getChildCount());

        MusicPlayer.sharedInstance().setupTrackItem(TestHost.storeTrack(context, 7, "Song", "Ann", 1));
        // After a track is set, a resume lets the screen add the action that index 0 then reaches.
        controller.pause().resume();
        TestHost.tapAction(activity, R.id.actionbar_playlist, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertTrue(intent.getBooleanExtra("now_playling", false));
    }

    /**
     * Stores an empty group as a custom playlist with that identifier and title, using the group
     * type 101 that TrackActivityTest also uses.
     */
    private void saveCustomPlaylist(long id, String title) {
        TrackGroup group = new TrackGroup();
        group.setIdentifier(id);
        group.setTitle(title);
        group.setGroupType(101);
        MusicManager.saveCustomPlaylist(context, group);
    }

    private static ListView list(PlaylistActivity activity) {
        return (ListView) activity.findViewById(R.id.playlist_listview);
    }

    private static List<String> trackTitles(TrackActivity activity) {
        return titles((ListView) activity.findViewById(R.id.track_listview), R.id.list_track_title);
    }

    /** The text each row of the list shows in its view with that id (a section row: its only text). */
    static List<String> titles(ListView list, int textId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter inflate each row fresh, so rows can be read
            // without the list laying them out.
            View row = list.getAdapter().getView(i, null, list);
            TextView text = (TextView) row.findViewById(textId);
            // Section rows lack textId and show their text in the section title view instead; a
            // row with neither view would throw a NullPointerException at the next line.
            if (text == null) {
                text = (TextView) row.findViewById(R.id.list_playlist_section_title);
            }
            titles.add(text.getText().toString());
        }
        return titles;
    }
}
