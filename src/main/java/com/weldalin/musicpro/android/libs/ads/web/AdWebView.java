/*
 * Wraps a WebView for HTML ad tags. The constructor enables JavaScript, hides the scrollbars and
 * installs a WebViewClient that forwards page finished, load errors and link loads to the
 * listener. Callers set the listener and the tag, then call start(), which loads the tag as an
 * HTML string; stop() halts a load in progress. A link the listener reports as handled is also
 * reported through onClicked and kept out of the view. Any other link, or every link when no
 * listener is set, loads inside the view.
 */
package com.weldalin.musicpro.android.libs.ads.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that shows an HTML ad tag and reports its page events to an AdWebViewListener.
 * setAdTag gives the tag, start() loads it and stop() stops loading.
 */
public class AdWebView extends WebView {
	
	/** Base URL the ad tag is loaded under, so its relative links resolve against i-mobile. */
	private static final String BASE_URL = "http://i-mobile.co.jp";
	
	/**
	 * May stay null; events that arrive before setOnAdWebViewListener is called are dropped.
	 */
	private AdWebViewListener mListener;
	
	private String mAdTag;
	
	@SuppressLint("SetJavaScriptEnabled")
	public AdWebView(Context context) {
		super(context);
		
		// The tags are scripts, so without JavaScript no ad renders.
		getSettings().setJavaScriptEnabled(true);
		setVerticalScrollBarEnabled(false);
		setHorizontalScrollBarEnabled(false);
		
		setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				if (mListener != null) {
					mListener.onCompleted(view);
				}
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				if (mListener != null) {
					mListener.onFailed(view, errorCode);
				}
			}
			
			/**
			 * The listener decides whether the link is handled outside the view; a handled link
			 * counts as a click on the ad.
			 */
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = false;
				if (mListener != null) {
					handled = mListener.onUrlLoading(view, Uri.parse(url));
					if (handled) {
						mListener.onClicked(view, url);
					}
				}
				// Returning false lets the WebView load the link itself.
				return handled;
			}
		});
	}
	
	public void setOnAdWebViewListener(AdWebViewListener listener) {
		mListener = listener;
	}
	
	/**
	 * Sets the HTML ad tag that start() loads.
	 */
	public void setAdTag(String html) {
		mAdTag = html;
	}
	
	/**
	 * Loads the ad tag, if one has been set.
	 */
	public void start() {
		// Without a tag, start() does nothing and no listener event fires.
		if (mAdTag != null) {
			// Arguments are base URL, HTML, MIME type, encoding, and no history URL.
			loadDataWithBaseURL(BASE_URL, mAdTag, "text/html", "UTF-8", null);
		}
	}
	
	public void stop() {
		// Only stops the current load; the tag stays set, so start() can load it again.
		stopLoading();
	}
	
	/**
	 * Page events of an AdWebView.
	 */
	public interface AdWebViewListener {
		
		void onCompleted(WebView webView);
		
		void onFailed(WebView webView, int errorCode);
		
		/**
		 * Returns true when the link was handled and must not be loaded in the view.
		 */
		boolean onUrlLoading(WebView webView, Uri uri);
		
		/** Called after onUrlLoading handled a link. */
		void onClicked(WebView webView, String url);
	}
}
