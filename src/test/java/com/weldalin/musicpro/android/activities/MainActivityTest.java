/*
 * Starts the main screen under Robolectric and walks its tab host. For each tab index it checks
 * the title drawn in the tab's indicator view and the activity class named by the tab's intent. It
 * then builds that activity from the intent to show the screen starts.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TabHost;
import android.widget.TextView;

import com.weldalin.musicpro.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsFiveTabsAndEachTabScreenStarts() throws Exception {
        // setup() runs create, start and resume, so the tab host already holds its tabs when the
        // assertions run.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TabHost host = activity.getTabHost();
        // The two arrays are parallel: index i is both the expected title and the expected screen
        // of tab i, so their order must match the order in which the activity adds its tabs.
        String[] titles = {"Search", "Download", "Playlist", "Artist", "Config"};
        Class<?>[] screens = {SearchActivity.class, DownloadActivity.class, PlaylistActivity.class,
                ArtistActivity.class, ConfigActivity.class};

        // The host must open on tab 0, before the loop moves it.
        assertEquals(0, host.getCurrentTab());
        for (int i = 0; i < titles.length; i++) {
            host.setCurrentTab(i);
            // The shadow of the current tab spec exposes the indicator view and content intent
            // that the real TabHost keeps hidden.
            ShadowTabHost.ShadowTabSpec tab = Shadow.extract(shadowOf(host).getCurrentTabSpec());
            TextView title = (TextView) tab.getIndicatorAsView().findViewById(R.id.tab_title);
            assertEquals(titles[i], title.getText().toString());

            // Robolectric's TabHost only records the tab's intent: the host starts the screen.
            Intent intent = tab.getContentAsIntent();
            assertEquals(screens[i].getName(), intent.getComponent().getClassName());
            Activity screen = Robolectric.buildActivity(screens[i].asSubclass(Activity.class), intent)
                    .setup().get();
            // Only the presence of the content frame is checked, which holds once setup() has
            // attached the window.
            assertNotNull(screen.getWindow().getDecorView().findViewById(android.R.id.content));
        }
    }
}
