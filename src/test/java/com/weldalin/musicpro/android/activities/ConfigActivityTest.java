/*
 * Checks the settings list of ConfigActivity: the version row and the stored-track rows, and the
 * intents started by the review and invite rows. Under a Japanese locale it also checks how the ad
 * web view treats a link.
 */
package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {

    @Test
    public void showsVersionAndStoredTracksAndOpensReviewAndInvite() {
        Context context = RuntimeEnvironment.getApplication();
        // 1048576 + 524288 = 1572864 bytes, which is 1.5 MB in 1024 steps, hence the "1.50MB"
        // asserted below.
        TestHost.storeTrack(context, 1, "One", "Ann", 1048576);
        TestHost.storeTrack(context, 2, "Two", "Ann", 524288);
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(R.id.config_listview);
        // outside Japan (no i-mobile row) the track count and stored size are rows 5 and 6
        TestHost.waitFor(() -> subTitle(list, 5).equals("2"));
        assertEquals("1.0.0", subTitle(list, 1));
        assertEquals("1.50MB", subTitle(list, 6));

        // Row 2 must start a market view intent for the app's own package.
        list.performItemClick(null, 2, 2);
        Intent review = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, review.getAction());
        assertEquals("market://details?id=com.weldalin.musicpro", review.getData().toString());

        // Row 3 must share the invite text through ACTION_SEND.
        list.performItemClick(null, 3, 3);
        Intent invite = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, invite.getAction());
        assertEquals(context.getString(R.string.invite_message), invite.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    @Config(qualifiers = "ja-rJP")
    public void inJapanTheAdKeepsALinkWithoutHost() {
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        WebView ad = (WebView) ((ViewGroup) activity.findViewById(R.id.config_adview)).getChildAt(0);
        // A false result means the web view loads about:blank itself instead of the client
        // handling the link.
        assertFalse(shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "about:blank"));
    }

    private static String subTitle(ListView list, int position) {
        // Builds the row fresh from the adapter, so it reflects the current data even when the
        // list has not been laid out.
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.list_config_detail_sub_title)).getText().toString();
    }
}
