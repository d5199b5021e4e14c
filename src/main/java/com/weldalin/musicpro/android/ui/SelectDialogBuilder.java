/*
 * Collects a column of buttons into a vertical LinearLayout and wraps it in an AlertDialog. The
 * constructor puts the ad slot first, addButton appends each button below it, and build() hands
 * the whole layout to the dialog as its custom view. build() keeps the dialog it creates, so
 * dismiss() can close it later. Before build(), dismiss() does nothing.
 */
package com.weldalin.musicpro.android.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Builds an AlertDialog whose choices are a vertical column of buttons, in the order they were
 * added. Subclasses put an ad into mAdLayout, which sits above the buttons.
 */
public class SelectDialogBuilder {
	
	protected final Context mContext;
	
	/** Slot above the buttons, empty unless a subclass adds an ad. */
	protected final LinearLayout mAdLayout;
	
	private final int mIcon;
	
	private final String mTitle;
	
	private final String mMessage;
	
	private final LinearLayout mLayout;
	
	private AlertDialog mDialog;
	
	/**
	 * The title or the message may be null.
	 */
	public SelectDialogBuilder(Context context, int icon, String title, String message) {
		mContext = context;
		mIcon = icon;
		mTitle = title;
		mMessage = message;
		
		// mLayout is the dialog's custom view; the ad slot and all the buttons live inside it.
		mLayout = new LinearLayout(context);
		mLayout.setOrientation(LinearLayout.VERTICAL);
		
		mAdLayout = new LinearLayout(context);
		mAdLayout.setOrientation(LinearLayout.VERTICAL);
		mAdLayout.setGravity(Gravity.CENTER_HORIZONTAL);
		// Added first, so the ad slot is always the top child, above every button.
		mLayout.addView(mAdLayout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Adds one button below the ones added before.
	 */
	public void addButton(String text, View.OnClickListener listener) {
		Button button = new Button(mContext);
		button.setText(text);
		button.setOnClickListener(listener);
		mLayout.addView(button, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}
	
	/**
	 * Creates the dialog; the caller shows it.
	 */
	public AlertDialog build() {
		// The dialog is kept so that dismiss(), for example from a button listener, can close it.
		mDialog = new AlertDialog.Builder(mContext)
			.setIcon(mIcon)
			.setTitle(mTitle)
			.setMessage(mMessage)
			.setView(mLayout)
			.create();
		return mDialog;
	}
	
	public void dismiss() {
		if (mDialog != null) {
			mDialog.dismiss();
		}
	}
	
	/**
	 * Converts dp to pixels, rounded to the nearest pixel.
	 */
	protected int dpToPx(int dp) {
		// Adding 0.5 before the int cast rounds the result: 300 dp at density 1.5 gives 450 px,
		// and 1 dp at density 1.5 gives 2.
		return (int)(dp * mContext.getResources().getDisplayMetrics().density + 0.5f);
	}
}
