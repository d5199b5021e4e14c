// Plain stand-in for the android-actionbar widget library, which can't be had here.
// A small working action bar built in code (no resources): a bold white title on the
// left and one ImageButton per added Action on the right.
package com.markupartist.android.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Built in code with a fixed dark background and fixed sizes, unlike the library's action bar,
 * which inflates its layout from resources and also offers a home button and a progress indicator.
 */
public class ActionBar extends LinearLayout {

    /** One button on the bar: its icon and what a tap does. */
    public interface Action {
        int getDrawable();

        void performAction(View view);
    }

    private static final int BACKGROUND = 0xFF303030;

    private final TextView mTitle;
    private final LinearLayout mActions;

    public ActionBar(Context context) {
        this(context, null);
    }

    public ActionBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(BACKGROUND);
        setMinimumHeight(dp(48));

        mTitle = new TextView(context);
        mTitle.setTextColor(Color.WHITE);
        mTitle.setTypeface(Typeface.DEFAULT_BOLD);
        mTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitle.setSingleLine(true);
        mTitle.setGravity(Gravity.CENTER_VERTICAL);
        mTitle.setPadding(dp(12), 0, dp(12), 0);
        addView(mTitle, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));

        mActions = new LinearLayout(context);
        mActions.setOrientation(HORIZONTAL);
        addView(mActions, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setTitle(CharSequence title) {
        mTitle.setText(title);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setOnTitleClickListener(View.OnClickListener listener) {
        mTitle.setOnClickListener(listener);
    }

    public void addAction(final Action action) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(action.getDrawable());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setMinimumWidth(dp(48));
        button.setContentDescription(describe(action.getDrawable()));
        button.setTag(action);
        button.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {
                action.performAction(view);
            }
        });
        mActions.addView(button, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void removeAllActions() {
        mActions.removeAllViews();
    }

    /** The icon's resource name (e.g. "ic_action_search"), or "action" if it has none. */
    private String describe(int drawableId) {
        try {
            return getResources().getResourceEntryName(drawableId);
        } catch (RuntimeException e) {
            return "action";
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
