/*
 * Hosts five activities as tabs, each started from an Intent for its class and shown with an
 * indicator built from its icon and title string. Before the tabs are built, onCreate initialises
 * the shared image loader with defaults and hides the title bar. It also locks the screen to
 * whichever orientation is current at launch. It then registers a listener on the shared
 * MusicPlayer that counts each completed playback through MusicManager.
 */
package com.weldalin.musicpro.android.activities;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.TrackItem;

public class MainActivity
extends TabActivity {
    /**
     * Describes one tab: the activity it launches, the tag passed to newTabSpec, and resource ids
     * for its title and icon.
     */
    static class TabItem {
        public Class <? extends Activity> cls;
        public String tab;
        public int stringId;
        public int icon;

        public TabItem(final Class <? extends Activity> cls,
                final String tab,
                final int stringId,
                final int icon) {
            this.cls = cls;
            this.tab = tab;
            this.stringId = stringId;
            this.icon = icon;
        }
    }

    /**
     * Array order sets tab order; index 0, the search tab, is selected at startup.
     */
    private static final TabItem [] TAB_ITEMS = {
            new TabItem(SearchActivity.class, "tab_search", R.string.tab0, R.drawable.ic_tab_search),
            new TabItem(DownloadActivity.class, "tab_download", R.string.tab1, R.drawable.ic_tab_download),
            new TabItem(PlaylistActivity.class, "tab_playlist", R.string.tab2, R.drawable.ic_tab_playlist),
            new TabItem(ArtistActivity.class, "tab_artist", R.string.tab3, R.drawable.ic_tab_artist),
            new TabItem(ConfigActivity.class, "tab_config", R.string.tab4, R.drawable.ic_tab_config),
    };
    private TabHost mTabHost;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The downloader and the player load artwork through the shared image loader.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(getApplicationContext()));
        // requestWindowFeature has to run before setContentView; the platform rejects it once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setFixedOrientation(true);
        setContentView(R.layout.activity_main);  

        mTabHost = getTabHost();
        for (int i = 0; i < TAB_ITEMS.length; i++) {
            TabItem item = TAB_ITEMS[i];
            TabHost.TabSpec tab = mTabHost.newTabSpec(item.tab);
            final String title = getResources().getString(item.stringId);

            // Each tab gets its own inflated indicator view, because one view cannot be attached
            // to two tabs.
            View v = LayoutInflater.from(this).inflate(R.layout.tab_item, null);
            ((ImageView)v.findViewById(R.id.tab_icon)).setImageResource(item.icon);
            ((TextView)v.findViewById(R.id.tab_title)).setText(title);

            tab.setIndicator(v);            
            tab.setContent(new Intent(this, item.cls));            
            mTabHost.addTab(tab);
        }    
        mTabHost.setCurrentTab(0);

        // Registered on every onCreate; each finished track increments its play count, with this
        // activity as the context.
        MusicPlayer.sharedInstance().registerTrackItemListener(new MusicPlayer.TrackItemListener() {
            @Override
            public void onTrackPlaybackCompleted(TrackItem item) {                
                MusicManager.incrementPlaybackCount(MainActivity.this, item);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returning true with nothing added gives an empty options menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * With lockMode true, pins the orientation current at the call; e.g. started in portrait, the
     * screen stays portrait after rotation. Any orientation other than portrait or landscape
     * leaves the request unchanged, and false releases the lock.
     */
    private void setFixedOrientation(final boolean lockMode) {
        if (lockMode) {
            Configuration config = getResources().getConfiguration();
            if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

            } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }
}
