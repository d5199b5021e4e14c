/*
 * Keeps a review-request counter and a reviewed flag in shared preferences, opens the app's store
 * page, and answers two small lookups. isRequestReview and doReview work as a pair: once doReview
 * has set the flag, the counter stops growing and no more requests are made.
 */
package com.weldalin.musicpro.android.config;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;

import com.weldalin.musicpro.R;

/**
 * App-wide helpers: review requests, the invite text and the SD card check.
 */
public class AppConfig {
	
	/** Same preferences file the search screen keeps its settings in. */
	private static final String PREFERENCES_NAME = "FreeMusic";
	
	/**
	 * Number of isRequestReview calls made while no review has been done.
	 */
	private static final String KEY_REVIEW_COUNT = "Review_Count";
	
	private static final String KEY_REVIEWED = "Review_Done";
	
	/** A review is requested on every Nth call. */
	private static final int REVIEW_INTERVAL = 10;
	
	/**
	 * Counts each call and returns true on every REVIEW_INTERVAL-th one, until the user has rated
	 * the app through doReview.
	 */
	public static boolean isRequestReview(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (sp.getBoolean(KEY_REVIEWED, false)) {
			return false;
		}
		
		// With REVIEW_INTERVAL 10, the 10th, 20th and 30th calls return true and all others return
		// false.
		int count = sp.getInt(KEY_REVIEW_COUNT, 0) + 1;
		// commit writes synchronously, so the new count is stored before the answer is returned.
		sp.edit().putInt(KEY_REVIEW_COUNT, count).commit();
		
		return count % REVIEW_INTERVAL == 0;
	}
	
	/**
	 * Remembers that the user rated the app and opens its store page.
	 */
	public static void doReview(Context context) {
		SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		// The flag is set before the store opens, so it stays set even if the user leaves without
		// rating.
		sp.edit().putBoolean(KEY_REVIEWED, true).commit();
		
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
		// Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a context that is not an
		// Activity, such as the application context.
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
	
	public static String getInviteMessage(Context context) {
		return context.getString(R.string.invite_message);
	}
	
	/** True when external storage is mounted and writable. */
	public static boolean isEnableSDCard() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
