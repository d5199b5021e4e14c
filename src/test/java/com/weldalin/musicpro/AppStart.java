/*
 * Drives the app end to end under Robolectric and records what each screen shows. The search tab's
 * activity is kept in a local variable, because after the tab loop the test clicks that screen's
 * first result and taps Play. It then waits until the player is valid, builds the player screen
 * the app asked for, and prints and saves it as well. print() and save() walk and render any view
 * tree.
 */
package com.weldalin.musicpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldalin.musicpro.android.activities.MainActivity;
import com.weldalin.musicpro.android.activities.SearchActivity;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start under Robolectric, its host here: starts the music sites' stand-in server,
 * launches MainActivity, opens each of the five tabs in turn, prints what each screen shows and
 * saves a PNG of it under target/screens/; on the search tab it first searches each site.
 * Run it with the README's start command; the normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    private static final int TAB_COUNT = 5;

    private static final String KEYWORD = "night owls";

    /**
     * Used only as labels in the printed output. Index i is the site position passed to
     * TestHost.search, so the order must match the app's site dialog.
     */
    private static final String[] SITES = {"NetEase", "Grooveshark", "Sogou", "SoundCloud", "Xiami"};

    @Test
    public void start() throws Exception {
        TestHost.startSites();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost tabHost = main.getTabHost();
        File dir = new File("target/screens");
        dir.mkdirs();
        // Set on the search tab and used after the loop. If no tab is a SearchActivity it stays
        // null, and the final step fails with a NullPointerException.
        Activity search = null;
        for (int i = 0; i < TAB_COUNT; i++) {
            tabHost.setCurrentTab(i);
            // Robolectric's TabHost only records the tab's intent: the host starts the screen.
            ShadowTabHost.ShadowTabSpec tab = Shadow.extract(shadowOf(tabHost).getCurrentTabSpec());
            Intent intent = tab.getContentAsIntent();
            // The class name in the tab's intent decides which activity is built; asSubclass
            // throws ClassCastException if that class is not an Activity.
            Activity screen = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            settle();
            if (screen instanceof SearchActivity) {
                search = screen;
                for (int site = 0; site < SITES.length; site++) {
                    TestHost.search(screen, site, KEYWORD);
                    ListView results = (ListView) screen.findViewById(R.id.search_listview);
                    System.out.println("=== " + SITES[site] + " \"" + KEYWORD + "\": "
                            + results.getAdapter().getCount() + " rows, the first:");
                    // getView(0, ...) assumes every search returns at least one row.
                    print(results.getAdapter().getView(0, null, results), "  ");
                }
            }
            System.out.println("=== Tab " + i + " \"" + ((TextView) tab.getIndicatorAsView()
                    .findViewById(R.id.tab_title)).getText() + "\": " + screen.getClass().getSimpleName());
            print(screen.getWindow().getDecorView(), "  ");
            // The file name combines the tab index and its tag; for example, index 2 with tag
            // "search" gives tab2_search.png.
            File png = new File(dir, "tab" + i + "_" + tabHost.getCurrentTabTag() + ".png");
            save(screen.getWindow().getDecorView(), png);
            System.out.println("  saved " + png.getPath());
        }

        // Play on the first result of the last search opens the player on that track. Robolectric's
        // MediaPlayer plays nothing until told the media's length: the host's part.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://www.xiami.com/media/1000.wav"),
                new ShadowMediaPlayer.MediaInfo(500, 0));
        ListView results = (ListView) search.findViewById(R.id.search_listview);
        // The item click opens a dialog whose Play button tapButton then finds by its text.
        results.performItemClick(null, 0, 0);
        TestHost.tapButton(ShadowDialog.getLatestDialog(), search.getString(R.string.play));
        // waitFor keeps running the main looper until the shared player reports a valid track, for
        // up to 20 seconds.
        TestHost.waitFor(() -> MusicPlayer.sharedInstance().isValid());
        // Tapping Play asked the system to start MusicPlayerActivity; this builds it from that
        // intent.
        MusicPlayerActivity player = TestHost.startNext(search, MusicPlayerActivity.class);
        settle();
        System.out.println("=== Player: " + (MusicPlayer.sharedInstance().isPlaying() ? "playing" : "paused"));
        print(player.getWindow().getDecorView(), "  ");
        File png = new File(dir, "player.png");
        save(player.getWindow().getDecorView(), png);
        System.out.println("  saved " + png.getPath());
        // Stops playback so the shared player is not left running for later tests in this JVM.
        MusicPlayer.sharedInstance().stop();
    }

    /** Lets posted work and the screens' worker threads finish. */
    private static void settle() throws InterruptedException {
        // Five rounds of idling plus 100 ms sleeps, about half a second, give worker threads time
        // to post results and the looper time to run them.
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
    }

    private static void print(View view, String indent) {
        // Invisible and gone views are skipped, together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        // Adapter views are walked through their adapters, so every row is printed, even one not
        // laid out on screen. Each row is built fresh, and its children are indented two more
        // spaces.
        if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int row = 0; list.getAdapter() != null && row < list.getAdapter().getCount(); row++) {
                System.out.println(indent + "row " + row + ":");
                print(list.getAdapter().getView(row, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent);
            }
        }
    }

    private static void save(View view, File file) throws Exception {
        // A view that has not been laid out reports 0, so 480x800 is used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        // Measuring and laying out at exact sizes lets draw() render the whole tree into the
        // bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The quality value 100 has no effect on PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
