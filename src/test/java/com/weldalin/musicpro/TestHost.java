/*
 * Helpers the Robolectric tests share to act as the user and the system. A test calls startSites()
 * once, then drives screens with tapAction, search and tapButton. It blocks with waitFor or
 * waitWhileLoading while the app's threads post back, and uses startNext to build the activity an
 * intent asked for. storeTrack seeds the database with tracks as if they had been downloaded.
 */
package com.weldalin.musicpro;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.TrackItem;
import com.weldalin.musicpro.android.libs.network.DownloadingItem;

import java.io.IOException;
import java.net.BindException;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import sites.MusicSiteServer;

/**
 * The host's part in tests: runs the main looper while the app's worker threads post back to it,
 * taps action bar buttons as a user does, and starts the activity the app asked for.
 */
public final class TestHost {

    /**
     * Static, so one server serves every test that sees this field; it stays null when the port
     * was already bound elsewhere.
     */
    private static MusicSiteServer sites;

    private TestHost() {
    }

    /** Starts the music sites' stand-in server, once for the test JVM. */
    public static void startSites() throws IOException {
        // Starts a server only when this class holds none. If the port is taken, the BindException
        // is swallowed and sites stays null, so stopSites() will not stop the server that owns the
        // port.
        if (sites == null) {
            try {
                sites = MusicSiteServer.startDefault();
            } catch (BindException e) {
                // Another Robolectric sandbox of this JVM already serves the same catalogue.
            }
        }
    }

    public static void stopSites() {
        if (sites != null) {
            sites.stop();
            sites = null;
        }
    }

    /** Runs posted work on the main looper until the condition holds, for at most 20 seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // The deadline is wall-clock time and is checked only after the looper has idled and the
        // condition has been tested. So the condition always gets one more check after 20 seconds
        // before fail() throws.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for the app");
            }
            try {
                // The short sleep gives worker threads time to post before the next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Taps the index-th action button of the ActionBar view with that id. */
    public static void tapAction(Activity activity, int actionBarId, int index) {
        ViewGroup bar = (ViewGroup) activity.findViewById(actionBarId);
        // Assumes child 1 of the action bar view is the group of action buttons; any other layout
        // makes this cast or the next lookup fail.
        ViewGroup actions = (ViewGroup) bar.getChildAt(1);
        actions.getChildAt(index).performClick();
    }

    /** Picks the site in the site dialog, then searches the keyword in the search dialog. */
    public static void search(Activity activity, int site, String keyword) {
        // Action 0 opens the site chooser; the site argument is the list row clicked in it.
        tapAction(activity, R.id.actionbar_search, 0);
        AlertDialog siteDialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(siteDialog).clickOnItem(site);
        siteDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the posted handling of the positive button, so the site choice takes effect before
        // the keyword dialog opens.
        shadowOf(Looper.getMainLooper()).idle();

        // Action 1 opens the keyword dialog, whose custom view is taken to be the EditText.
        tapAction(activity, R.id.actionbar_search, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(keyword);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog hands its button click to the app through the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        waitWhileLoading();
    }

    /** Waits until the app hides the progress dialog it showed for the request. */
    public static void waitWhileLoading() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // Takes the dialog shown most recently, which must be the app's ProgressDialog; otherwise
        // the assertion message names its actual class.
        Dialog progress = shown.get(shown.size() - 1);
        assertTrue(progress.getClass().getName(), progress instanceof ProgressDialog);
        // The lambda captures this one dialog, so the same dialog is checked on every poll even if
        // others are shown later.
        waitFor(() -> progress.getWindow().getDecorView().getVisibility() != View.VISIBLE);
    }

    /** Taps the button with that text in the dialog's own view (SelectDialogBuilder's buttons). */
    public static void tapButton(Dialog dialog, String text) {
        Button button = findButton(dialog.getWindow().getDecorView(), text);
        assertNotNull(text, button);
        button.performClick();
    }

    private static Button findButton(View view, String text) {
        // The search is depth-first and the first match wins; the text must match exactly,
        // including case.
        if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
            return (Button) view;
        }
        // The loop condition also covers views that are not groups, so a leaf simply returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button found = findButton(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Starts the activity that the app last asked the system to start, as the host would. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        // Robolectric removes the intent from its queue here, so each started activity can be
        // taken only once.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity was started", intent);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Stores a finished download as the app's download receiver does (MusicManager.saveTrackItem
     * with a DownloadingItem): a track row whose file is under the app's external storage dir.
     */
    public static TrackItem storeTrack(Context context, long id, String title, String artist, long size) {
        TrackItem track = new TrackItem();
        track.setIdentifier(id);
        track.setTitle(title);
        track.setArtist(artist);
        // Builds the path <external storage>/<package>/music/<id>.mp3; for example, id 3 ends in
        // music/3.mp3.
        String path = String.format("%s/%s/music/%d.mp3",
                Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName(), id);
        DownloadingItem item = new DownloadingItem(track, path);
        // The size is in bytes; ConfigActivityTest sums these sizes for its stored-size row.
        item.setContentLength(size);
        MusicManager.saveTrackItem(context, item);
        return track;
    }
}
