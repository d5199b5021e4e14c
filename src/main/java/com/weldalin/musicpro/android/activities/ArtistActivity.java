/*
 * Lists the artist groups from MusicManager and, when one is tapped, opens TrackActivity for that
 * group, while showing a banner ad and optionally an interstitial. The mTrackGroups field is
 * shared by the adapter, which draws the rows, and the click listener, which reads the tapped
 * group, and reloadArtists replaces it on every resume. AdConfig.isWorldRequest picks the ad
 * network: true uses InMobi, false uses i-mobile. onCreate sets up the list, the first banner and
 * the analytics tracker. onResume refreshes the artists and the banner and may request an
 * interstitial. onPause stops the i-mobile web view.
 */
package com.weldalin.musicpro.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.markupartist.android.widget.ActionBar;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.config.AdConfig;
import com.weldalin.musicpro.android.config.IMobileConfig;
import com.weldalin.musicpro.android.libs.ads.web.AdWebView;
import com.weldalin.musicpro.android.libs.ads.web.IMobileAdWebView;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.TrackGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class ArtistActivity extends Activity {
	/**
	 * Replaced by a new instance on every i-mobile reload; the old one is stopped first.
	 */
	private IMobileAdWebView mIMobileAdWebView;
	/**
	 * Created once, then detached and re-added to the ad layout on each InMobi reload.
	 */
	private IMBanner mInMobiAdView;
	/**
	 * Created lazily on the first resume that needs an InMobi interstitial, then reused for later
	 * loads.
	 */
	private IMInterstitial mInMobiISAdView;
	private Handler mHandler;

	/**
	 * Never null after reloadArtists, which swaps a null result for an empty list.
	 */
	private List<TrackGroup> mTrackGroups;
	private TrackGroupAdapter mAdapter;
	private ListView mListView;

	private GoogleAnalytics mGAInstance;
	private Tracker mGATracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_artist);
		((ActionBar)findViewById(R.id.actionbar_artist)).setTitle(R.string.artist);

		mHandler = new Handler();

		mTrackGroups = new ArrayList<TrackGroup>();
		mAdapter = new TrackGroupAdapter();
		mListView = (ListView)findViewById(R.id.artist_listview);
		mListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {
			public void onItemClick( AdapterView<?> parent, View view, int position, long id ) {
				// The adapter reads the same list, so the position maps to the group drawn in that
				// cell.
				if ( mTrackGroups != null ) {
					TrackGroup trackGroup = mTrackGroups.get( position );
					// The group is prepared before it is put in the intent under the "TrackGroup"
					// key, which TrackActivity receives.
					MusicManager.coordinateTrackItems( ArtistActivity.this, trackGroup );
					Intent intent = new Intent( ArtistActivity.this, TrackActivity.class );
					intent.putExtra( "TrackGroup", trackGroup );
					startActivity( intent );
				}
			}
		} );
		mListView.setAdapter( mAdapter );

		// onResume follows onCreate and reloads the banner again. Each reload clears the layout
		// first, so only one banner stays.
		if ( AdConfig.isWorldRequest() ) {
			reloadInMobiAdView();
		} else {
			reloadIMobileAdView();
		}
		mGAInstance = GoogleAnalytics.getInstance( this );
		// Kept in a field so onStart can send the screen view; onStart skips the send while the
		// field is null.
		mGATracker = mGAInstance.getTracker( "UA-" );
	}

	@Override
	public void onDestroy() {
		// Guarded by the same release-mode check as the i-mobile interstitial in onResume.
		if ( IMobileConfig.isReleaseMode() ) {
			ImobileSdkAd.activityDestory();
		}
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
// Google Analytics Event Send
if ( mGATracker != null ) {
	// Runs on every start, so returning from TrackActivity records the view again.
	mGATracker.sendView( "Artist View" );
}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloaded on each resume so library changes made while away show up; the adapter is
		// notified inside.
		reloadArtists();
		if ( AdConfig.isWorldRequest() ) {
			reloadInMobiAdView();
		} else {
			reloadIMobileAdView();
		}
// Checked on every resume, so an interstitial is requested each time the activity returns to the
// foreground.
if ( AdConfig.isInterstitialEnabled() ) {
	if ( AdConfig.isWorldRequest() ) {
		InMobi.initialize( ArtistActivity.this, "YOUR_INMOBI_APP_ID" );
		if ( mInMobiISAdView == null ) {
			mInMobiISAdView = new IMInterstitial( ArtistActivity.this, "YOUR_INMOBI_APP_ID" );
			mInMobiISAdView.setIMInterstitialListener( new IMInterstitialListener() {
				@Override public void onLeaveApplication( IMInterstitial arg0 ) {}
				@Override public void onDismissInterstitialScreen( IMInterstitial arg0 ) {}
				// Showing from the load callback displays the ad as soon as it is ready, with no
				// user action.
				@Override public void onInterstitialLoaded( IMInterstitial arg0 ) { mInMobiISAdView.show(); }
				@Override public void onInterstitialInteraction( IMInterstitial arg0, Map<String, String> arg1 ) {}
				@Override public void onInterstitialFailed( IMInterstitial arg0, IMErrorCode arg1 ) {}
				@Override	public void onShowInterstitialScreen( IMInterstitial arg0 ) {}
			} );
		}
		mInMobiISAdView.loadInterstitial();
	} else {
		if ( IMobileConfig.isReleaseMode() ) {
			try {
				// Any exception thrown by this call is caught and ignored, so a failed ad request
				// does not interrupt onResume.
				ImobileSdkAd.showAdForce( ArtistActivity.this, "YOUR_IMOBILE_SPOT_ID", new ImobileSdkAdListener(){
					@Override public void onAdCliclkCompleted() {}
					@Override public void onAdCloseCompleted() {}
					@Override public void onAdReadyCompleted() {}
					@Override public void onAdShowCompleted() {}
					@Override public void onFailed( FailNotificationReason arg0 ) {}
				} );
			} catch ( Exception e ) {}
		}
	}
}

	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops the ad web view while the activity is in the background; onResume builds a fresh
		// one in its place.
		if ( mIMobileAdWebView != null ) {
			mIMobileAdWebView.stop();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu( Menu menu ) {
		MenuItem menuItem = menu.findItem( R.id.menu_music_player );
		if ( menuItem != null ) {
			// The player item is shown only while the shared player reports valid, and this is
			// checked each time the menu is prepared.
			menuItem.setVisible( MusicPlayer.sharedInstance().isValid() );
		}
		return super.onPrepareOptionsMenu( menu );
	}

	private void reloadInMobiAdView() {
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.artist_adview );
		if ( adLayout != null ) {
			// Detaching first keeps reloads from stacking banners and removes the reused banner
			// from its parent before addView runs again.
			adLayout.removeAllViews();
			// The banner is created only on the first reload; later reloads just call loadBanner
			// again.
			if ( mInMobiAdView == null ) {
				InMobi.initialize( ArtistActivity.this, "YOUR_INMOBI_APP_ID" );
				mInMobiAdView = new IMBanner( ArtistActivity.this, "YOUR_INMOBI_APP_ID", IMBanner.INMOBI_AD_UNIT_320X50 );
				mInMobiAdView.setIMBannerListener( new IMBannerListener() {
					@Override public void onShowBannerScreen( IMBanner arg0 ) {}
					@Override public void onLeaveApplication( IMBanner arg0 ) {}
					@Override public void onDismissBannerScreen( IMBanner arg0 ) {}
					@Override public void onBannerRequestSucceeded( IMBanner arg0 ) { }
					@Override public void onBannerRequestFailed( IMBanner arg0, IMErrorCode arg1 ) {}
					@Override public void onBannerInteraction( IMBanner arg0, Map<String, String> arg1 ) {}
				} );
				mInMobiAdView.setRefreshInterval(20);
			}
			if ( mInMobiAdView != null ) {
				mInMobiAdView.loadBanner();
				adLayout.addView( mInMobiAdView );
			}
		}
	}

	private void reloadIMobileAdView() {
		LinearLayout adLayout = (LinearLayout)findViewById( R.id.artist_adview );
		if ( adLayout != null ) {
			try {
				adLayout.removeAllViews();
				DisplayMetrics metrics = new DisplayMetrics();
				WindowManager windowManager = (WindowManager)getSystemService( Context.WINDOW_SERVICE );
				windowManager.getDefaultDisplay().getMetrics( metrics );
				// Converts 50 density-independent pixels to pixels with rounding. For example, a
				// density of 2.0 gives 50 × 2 + 0.5 = 100.5, which is cut to 100; a density of 1.5
				// gives 75.5, which is cut to 75.
				int adHeight = (int)( 50 * metrics.density + 0.5f );
				// The old view is stopped before it is replaced, so only one ad web view runs at a
				// time.
				if ( mIMobileAdWebView != null ) {
					mIMobileAdWebView.stop();
					mIMobileAdWebView = null;
				}
				mIMobileAdWebView = new IMobileAdWebView( this );
				mIMobileAdWebView.setLayoutParams( new ViewGroup.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT, adHeight ) );
				mIMobileAdWebView.setOnAdWebViewListener( new AdWebView.AdWebViewListener() {
					@Override
					public boolean onUrlLoading( WebView webView, Uri uri ) {
						boolean intercept = false;
						// Ad links are opened in the default browser
						if ( uri.getHost() != null && uri.getHost().endsWith( "i-mobile.co.jp" ) ) {
							intercept = true;
							Intent intent = new Intent( Intent.ACTION_VIEW, uri );
							startActivity( intent );
						}
						return intercept;
					}
					@Override
					public void onFailed(WebView webView, int errorCode) {}
					@Override
					public void onCompleted(WebView webView) {}
					@Override
					public void onClicked(WebView webView, String url) {}
				} );
				// The view is started before it is attached. Any exception in this block is
				// swallowed, which can leave the ad layout empty.
				mIMobileAdWebView.start();
				adLayout.addView( mIMobileAdWebView );
			} catch ( Exception e ) { 
			}
		}
	}


	private void reloadArtists() { 
		// A null result becomes an empty list, so the adapter reports zero rows.
		mTrackGroups = MusicManager.getArtists( ArtistActivity.this ); 
		if ( mTrackGroups == null ) {
			mTrackGroups = new ArrayList<TrackGroup>();
		}
		mAdapter.notifyDataSetChanged();
	}

	private class TrackGroupAdapter extends BaseAdapter {
		public int getCount() { 
			return  ( mTrackGroups != null ) ? mTrackGroups.size() : 0; 
		}
		public Object getItem( int position ) { 
			// A position at or past the list size yields null instead of throwing.
			return  ( ( mTrackGroups != null ) && ( mTrackGroups.size() > position ) )
				? mTrackGroups.get( position )
				: null;
		}
		public long getItemId( int position ) {
			// The row id is simply the position.
			return ( mTrackGroups != null ) ? position : -1 ;
		}
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// When the item is null, the view passed in is returned unchanged.
			TrackGroup trackGroup = (TrackGroup)getItem( position );
			if ( trackGroup != null ) {
				// A recycled view is reused only when its id matches the cell layout id; otherwise
				// a new cell is inflated.
				if ( convertView == null || convertView.getId() != R.layout.list_artist_cell ) {
					LayoutInflater inflater = (LayoutInflater)getSystemService( Context.LAYOUT_INFLATER_SERVICE );
					v = inflater.inflate( R.layout.list_artist_cell, null );
				}
				TextView textView = (TextView)v.findViewById( R.id.list_artist_title );
				textView.setText( trackGroup.getTitle() );
			}
			return v;
		}
	}
}
