/*
 * Builds app dialogs from a Context. createProgressDialog returns an unshown ProgressDialog whose
 * title and message come from the loading and please-wait string resources, so the caller must
 * still show and dismiss it.
 */
package com.weldalin.musicpro.android.libs.customviews;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.widget.Button;
import android.widget.LinearLayout;

import com.weldalin.musicpro.R;

public class CustomView
{
	public static ProgressDialog createProgressDialog(Context context)
	{
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(R.string.loading);
		dialog.setMessage(context.getResources().getString(R.string.please_wait));
		return dialog;
	}
	
	public static AlertDialog createAlertDialog(Context context)
	{
		LayoutInflater inflater = LayoutInflater.from(context);
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		
		Button button = new Button(context);
		
		return null;
	}
}
