package com.weldalin.musicpro.android.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

    @Test
    public void chosenSiteSurvivesARestartOfTheSearchTab() {
        ActivityController<SearchActivity> controller = Robolectric.buildActivity(SearchActivity.class).setup();
        TestHost.tapAction(controller.get(), R.id.actionbar_search, 0);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(0, dialog.getListView().getCheckedItemPosition());
        shadowOf(dialog).clickOnItem(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SearchActivity restarted = controller.recreate().get();
        TestHost.tapAction(restarted, R.id.actionbar_search, 0);
        assertEquals(3, ShadowAlertDialog.getLatestAlertDialog().getListView().getCheckedItemPosition());
    }

    @Test
    public void reviewPromptOnEveryTenthResumeUntilRated() {
        Context context = RuntimeEnvironment.getApplication();
        setReviewCount(context, 9);
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.request_review_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(search).getNextStartedActivity());

        // the playlists tab asks too; "rate now" opens the store page
        setReviewCount(context, 19);
        PlaylistActivity playlists = Robolectric.buildActivity(PlaylistActivity.class).setup().get();
        prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.request_review_title), shadowOf(prompt).getTitle().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(playlists).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.weldalin.musicpro", store.getData().toString());

        // once rated, no more prompts
        setReviewCount(context, 29);
        Robolectric.buildActivity(SearchActivity.class).setup();
        assertSame(prompt, ShadowAlertDialog.getLatestAlertDialog());
    }

    private static void setReviewCount(Context context, int count) {
        context.getSharedPreferences("FreeMusic", Context.MODE_PRIVATE).edit().putInt("Review_Count", count).commit();
    }
}
