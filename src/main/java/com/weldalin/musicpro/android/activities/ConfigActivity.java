/*
 * Shows a settings list with app info (version, review, invite and, when i-mobile ads are enabled,
 * a popular-apps entry) and download statistics (track count and stored size), above a banner ad
 * strip. onCreate builds the rows, wires row taps by list position and loads a banner. Each
 * onResume counts tracks and storage on a worker thread, rebuilds the whole row array and posts an
 * adapter refresh back through mHandler. The array mConfigItems is shared state: the inner adapter
 * reads it on every call, and both onCreate and refreshAppInfo replace it.
 * AdConfig.isWorldRequest() picks the banner: an InMobi banner when true, an i-mobile web view
 * otherwise.
 */
package com.weldalin.musicpro.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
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
import com.weldalin.musicpro.android.config.AppConfig;
import com.weldalin.musicpro.android.config.IMobileConfig;
import com.weldalin.musicpro.android.libs.ads.web.AdWebView;
import com.weldalin.musicpro.android.libs.ads.web.IMobileAdWebView;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;

import java.util.Map;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class ConfigActivity extends Activity {
	// Private Members
	private ConfigItemAdapter mAdapter;
	/**
	 * Created in onCreate on the main thread, so runnables posted from refreshAppInfo's worker run
	 * on the UI thread.
	 */
	private Handler mHandler;
	private GoogleAnalytics mGAInstance;
	/**
	 * Null until the end of onCreate; onStart checks it before sending a screen view.
	 */
	private Tracker mGATracker;

	/**
	 * Replaced by a new instance on every i-mobile reload and stopped in onPause.
	 */
	private IMobileAdWebView mIMobileAdWebView;
	/**
	 * Built once on first reload and reused; each reload detaches it, then loads and re-adds it.
	 */
	private IMBanner mInMobiAdView;
	/**
	 * Created once on the first resume that takes the interstitial path; later resumes only
	 * request another load.
	 */
	private IMInterstitial mInMobiISAdView;

	private String mVersionText;
	/**
	 * mTracksText and mStoredText stay null until the first refreshAppInfo run, so rows built in
	 * onCreate get no subtitle for them.
	 */
	private String mTracksText;
	private String mStoredText;
	
	/**
	 * Row order must match the position numbers checked in the click listener; two copies of this
	 * layout exist, in onCreate and in refreshAppInfo.
	 */
	private ConfigItem[] mConfigItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_config);
		mHandler = new Handler();

		mAdapter = new ConfigItemAdapter();

		ActionBar actionbar = ((ActionBar)findViewById(R.id.actionbar_config));
		actionbar.setTitle(R.string.config);
		
		ListView configList = (ListView) findViewById(R.id.config_listview);
		configList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions include section headers: 0 is the app-info header, 1 version, 2
				// review, 3 invite. Position 4 is popular apps only when ads are enabled;
				// otherwise it is the download header, and the isAdEnabled check makes that tap do
				// nothing.
				if(position == 2){
					AppConfig.doReview(ConfigActivity.this);
				}
				else if(position == 3){
					// A plain-text send intent started directly, without a chooser wrapper.
					Intent sendIntent = new Intent(Intent.ACTION_SEND);
					sendIntent.putExtra(Intent.EXTRA_TEXT, AppConfig.getInviteMessage(ConfigActivity.this));
					sendIntent.setType("text/plain");
					startActivity(sendIntent); 
				}
				else if(position == 4){
					if(IMobileConfig.isAdEnabled()){
						try {
							// Shows the download-list spot registered in onCreate; any exception
							// from the SDK is swallowed, so the tap then does nothing.
							ImobileSdkAd.showAdForce(ConfigActivity.this, "YOUR_IMOBILE_SPOT_ID_DOWNLOAD_LIST", new ImobileSdkAdListener(){
								//広告の取得が成功したときのイベント
								@Override
								public void onAdReadyCompleted() {}
								//エラーが発生したときのイベント
								@Override
								public void onFailed(FailNotificationReason result) {}
								//広告が表示された時のイベント
								@Override
								public void onAdShowCompleted() {}
								//広告がクリックされた時のイベント
								@Override
								public void onAdCliclkCompleted() {}
								//広告が閉じられた時のイベント
								@Override
								public void onAdCloseCompleted() {}
							});
						} catch(Exception ex) {
						}
					}
				}
			}
		});
		configList.setAdapter(mAdapter);
		
		// The banner is loaded here and again in every onResume.
		if(AdConfig.isWorldRequest()){
			reloadInMobiAdView();
		} else {
			reloadIMobileAdView();
		}
		
		// Imobile設定
		if(IMobileConfig.isReleaseMode()){
			// Imobile SDK
			ImobileSdkAd.registerSpot(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID_LAUNCH", "YOUR_IMOBILE_SPOT_ID_LAUNCH");
			// The launch spot is registered only in release mode; onResume shows it on the
			// interstitial path under the same check.
			ImobileSdkAd.start("YOUR_IMOBILE_SPOT_ID_LAUNCH");
		}
		if(IMobileConfig.isAdEnabled()) {
			// Imobile SDK
			ImobileSdkAd.registerSpot(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID_DOWNLOAD_LIST", "YOUR_IMOBILE_SPOT_ID_DOWNLOAD_LIST");
			// Registers the spot that a tap on position 4 shows.
			ImobileSdkAd.start("YOUR_IMOBILE_SPOT_ID_DOWNLOAD_LIST");
		}

		// App Version
		try {
			// Flags 0 request only basic package info; any exception falls back to the text
			// "unknown".
			PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
			mVersionText = pInfo.versionName;
		}
		catch (Exception e) {
			mVersionText = "unknown";
		}

		if(IMobileConfig.isAdEnabled()){
			// The nine-row variant adds the popular-apps row at position 4. Both variants here use
			// the still-null statistics texts.
			mConfigItems = new ConfigItem[] {
					// APP Info
					new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.app_info), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.version), mVersionText),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.post_app_review), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.introduce_the_app_to_friends), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.popular_apps), null),
	
					// Downloaded monitor
					new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.download), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.number_of_tracks), mTracksText),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.stored_size), mStoredText),
			};			
		} else {
			mConfigItems = new ConfigItem[] {
					// APP Info
					new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.app_info), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.version), mVersionText),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.post_app_review), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.introduce_the_app_to_friends), null),
	
					// Downloaded monitor
					new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.download), null),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.number_of_tracks), mTracksText),
					new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.stored_size), mStoredText),
			};
		}
		
		// The adapter is already attached to the list, so this redraws it with the new array.
		mAdapter.notifyDataSetChanged();

		// Google Analytics
		mGAInstance = GoogleAnalytics.getInstance(this);
		mGATracker = mGAInstance.getTracker("UA-");
	}
	
	@Override
	public void onDestroy() {
		// Mirrors the two registration conditions in onCreate, so the SDK is torn down only when a
		// spot was registered.
		if(IMobileConfig.isReleaseMode() || IMobileConfig.isAdEnabled()) {
			ImobileSdkAd.activityDestory();
		}
		
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();

		// Google Analytics
		if (mGATracker != null) {
			// Runs each time the activity becomes visible, so returning to the screen counts as
			// another view.
			mGATracker.sendView("Config View");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Starts the background recount that rebuilds the rows.
		refreshAppInfo();

		// Runs on every resume. The InMobi path reuses one banner; the i-mobile path builds a new
		// web view after onPause stopped the old one.
		if(AdConfig.isWorldRequest()){
			reloadInMobiAdView();
		} else {
			reloadIMobileAdView();
		}
		
		if(AdConfig.isInterstitialEnabled()) {
			InMobi.initialize(this, "YOUR_INMOBI_PROPERTY_ID");

			if(AdConfig.isWorldRequest()){
				// The listener shows the interstitial as soon as it loads, so each resume on this
				// path can display one.
				if(mInMobiISAdView == null){
					mInMobiISAdView = new IMInterstitial(this, "YOUR_INMOBI_PROPERTY_ID");
					mInMobiISAdView.setIMInterstitialListener(new IMInterstitialListener()	{
						@Override
						public void onInterstitialLoaded(IMInterstitial ad)	{
							mInMobiISAdView.show();
						}

						@Override
						public void onInterstitialInteraction(IMInterstitial ad, Map<String, String> params) {
						}

						@Override
						public void onDismissInterstitialScreen(IMInterstitial ad) {
						}

						@Override
						public void onInterstitialFailed(IMInterstitial ad, IMErrorCode errorCode)	{
						}

						@Override
						public void onLeaveApplication(IMInterstitial ad) {
						}

						@Override
						public void onShowInterstitialScreen(IMInterstitial ad) {
						}
						
					});
				}
				mInMobiISAdView.loadInterstitial();
				
			}
			else {
				// Only the launch spot applies here, and it was registered only in release mode.
				if(IMobileConfig.isReleaseMode()){
					try {
						ImobileSdkAd.showAdForce(this, "YOUR_IMOBILE_SPOT_ID_LAUNCH", new ImobileSdkAdListener(){
							//広告の取得が成功したときのイベント
							@Override
							public void onAdReadyCompleted() {}
							//エラーが発生したときのイベント
							@Override
							public void onFailed(FailNotificationReason result) {}
							//広告が表示された時のイベント
							@Override
							public void onAdShowCompleted() {}
							//広告がクリックされた時のイベント
							@Override
							public void onAdCliclkCompleted() {}
							//広告が閉じられた時のイベント
							@Override
							public void onAdCloseCompleted() {}
						});
					} catch(Exception ex) {
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Pauses i-mobile ad fetching while hidden; onResume replaces this instance rather than
		// restarting it.
		if(mIMobileAdWebView != null){
			mIMobileAdWebView.stop();
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem menuItem = menu.findItem(R.id.menu_music_player);
		if (menuItem != null) {
			// The player menu item is visible only while the shared player reports itself valid.
			menuItem.setVisible(MusicPlayer.sharedInstance().isValid());
		}
		return super.onPrepareOptionsMenu(menu);
	}

	private void reloadInMobiAdView(){
		LinearLayout adViewPanel = (LinearLayout) findViewById(R.id.config_adview);
		if(adViewPanel != null){
			// Clearing first detaches the reused banner from its earlier add; Android's addView
			// throws if the child still has a parent.
			adViewPanel.removeAllViews();

			if(mInMobiAdView == null){
				// InMobi
				InMobi.initialize(this, "YOUR_INMOBI_PROPERTY_ID");

				// Creation, listener wiring and refresh interval happen only once per activity
				// instance.
				mInMobiAdView = new IMBanner(this, "YOUR_INMOBI_PROPERTY_ID", IMBanner.INMOBI_AD_UNIT_320X50);
				mInMobiAdView.setIMBannerListener(new IMBannerListener() {
					@Override
					public void onBannerRequestFailed(IMBanner banner, IMErrorCode errorCode) {
					}

					@Override
					public void onBannerRequestSucceeded(IMBanner banner) {
					}

					@Override
					public void onBannerInteraction(IMBanner banner, Map<String, String> params) {						
					}

					@Override
					public void onDismissBannerScreen(IMBanner banner) {						
					}

					@Override
					public void onLeaveApplication(IMBanner banner) {						
					}

					@Override
					public void onShowBannerScreen(IMBanner banner) {						
					}
				});
				mInMobiAdView.setRefreshInterval(20);
			}

			if(mInMobiAdView != null){
				mInMobiAdView.loadBanner();

				adViewPanel.addView(mInMobiAdView);
			}

		}
	}

	private void reloadIMobileAdView() {
		LinearLayout adViewPanel = (LinearLayout)findViewById(R.id.config_adview);
		if(adViewPanel != null){
			// Any exception in the block is swallowed, leaving the panel empty or with whatever
			// was added before the failure.
			try{
				adViewPanel.removeAllViews();

				// i-mobile
				DisplayMetrics outMetrics = new DisplayMetrics();  
				WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE); 
				wm.getDefaultDisplay().getMetrics(outMetrics);
				// Converts 50 dp to pixels, rounded to nearest: density 2.0 gives 100.5, so 100;
				// density 1.5 gives 75.5, so 75.
				int adHeight = (int)(50.0f * outMetrics.density + 0.5f);

				// AdWebView を取得
				if(mIMobileAdWebView != null){
					// Stops the earlier view before dropping it so it does not keep fetching after
					// being replaced.
					mIMobileAdWebView.stop();
					mIMobileAdWebView = null;
				}
				mIMobileAdWebView = new IMobileAdWebView(this); 

				// 表示サイズを設定
				mIMobileAdWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, adHeight));

				// 広告ビューイベントの受信を追加
				mIMobileAdWebView.setOnAdWebViewListener(new AdWebView.AdWebViewListener() {
					@Override
					public boolean onUrlLoading(WebView view, Uri uri) {
						// Returning true keeps the WebView from navigating; false lets it load the
						// URL itself.
						boolean result = false;

						// URL 先をチェック
						if (uri.getHost() != null && uri.getHost().endsWith("i-mobile.co.jp")){
							// リンク先が i-mobile.co.jp の場合は広告のクリックと判断
							// 標準ブラウザで表示する
							Intent defautlBrowser = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(defautlBrowser);

							// WebView では遷移させない
							result = true;
						}

						return result;
					}

					@Override
					public void onCompleted(WebView view) {
					}

					@Override
					public void onClicked(WebView view, String result) {
					}
					@Override
					public void onFailed(WebView view, int errorCode) {
					}
				});

				// 広告取得を開始
				mIMobileAdWebView.start();

				// 広告枠に AdWebView を追加
				adViewPanel.addView(mIMobileAdWebView);
			}
			catch(Exception e){
			}
		}
	}

	/**
	 * Recomputes the statistics on a new thread, rebuilds the whole row array with them, then
	 * posts notifyDataSetChanged to the UI thread. Each resume starts another thread.
	 */
	private void refreshAppInfo() {
		// 曲数と保存サイズの集計は別スレッドで実行する
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Both storage queries run on the worker thread, as the comment above says.
				mTracksText = Long.toString(MusicManager.getTrackCount(ConfigActivity.this));
				mStoredText = byteSizeToString(MusicManager.getStoredSize(ConfigActivity.this));
				
				if(IMobileConfig.isAdEnabled()){
					// The field gets a new array rather than having an existing one edited in
					// place. The adapter reads the field on each call, so it sees the new rows
					// once notified.
					mConfigItems = new ConfigItem[] {
							// APP Info
							new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.app_info), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.version), mVersionText),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.post_app_review), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.introduce_the_app_to_friends), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.popular_apps), null),

							// Downloaded monitor
							new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.download), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.number_of_tracks), mTracksText),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.stored_size), mStoredText),
					};			
				}
				else{
					mConfigItems = new ConfigItem[] {
							// APP Info
							new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.app_info), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.version), mVersionText),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.post_app_review), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_default_cell, getResources().getString(R.string.introduce_the_app_to_friends), null),

							// Downloaded monitor
							new ConfigItem(ConfigItem.TYPE_SECTION, 0, getResources().getString(R.string.download), null),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.number_of_tracks), mTracksText),
							new ConfigItem(ConfigItem.TYPE_CONTENT, R.layout.list_config_detail_cell, getResources().getString(R.string.stored_size), mStoredText),
					};					
				}
				
				// notifyDataSetChanged must run on the UI thread, so it goes through the
				// main-thread handler instead of being called here.
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						mAdapter.notifyDataSetChanged();
					}
				});

			}
		});
		thread.start();
	}

	/**
	 * Chooses the largest binary unit the size reaches and prints two decimals. 1572864 bytes is
	 * at least 1048576, giving 1.50MB; 512 gives 0.50KB; 0 gives 0.00KB. String.format uses the
	 * default locale, so the decimal separator may be a comma.
	 */
	private String byteSizeToString(long byteSize) {
		String sizeString;
		if (byteSize >= 1073741824) {
			// 1024*1024*1024 is 1073741824, which still fits in an int before the double division.
			double gb = 1d * byteSize / (1024 * 1024 * 1024);
			sizeString = String.format("%.2fGB", gb);
		} else if (byteSize >= 1048576) {
			double mb = 1d * byteSize / (1024 * 1024); // 1048576
			sizeString = String.format("%.2fMB", mb);
		} else {
			double kb = 1d * byteSize / 1024;
			sizeString = String.format("%.2fKB", kb);
		}

		return sizeString;
	}

	/**
	 * One list row. A section row uses only title and passes layout 0. A content row's layout
	 * picks which cell is inflated and which views are filled.
	 */
	private class ConfigItem {
        public int type;
        public int layout;
        public String title;
        public String subTitle;
        
		public static final int TYPE_SECTION = 0;
		public static final int TYPE_CONTENT = 1;
		
        public ConfigItem(int type, int layout, String title, String subTitle){
        	this.type = type;
        	this.layout = layout;
        	this.title = title;
        	this.subTitle = subTitle;
        }
	}
	
	private class ConfigItemAdapter extends BaseAdapter {
		@Override
		public int getCount(){
			// Reports zero rows while the array is null, so getView is never asked for a missing
			// item.
			return (mConfigItems != null) ? mConfigItems.length : 0;
		}

		@Override
		public Object getItem(int position){
			return (mConfigItems != null) ? mConfigItems[position] : null;
		}

		@Override
		public long getItemId(int position){
			// Row ids are just positions.
			return (mConfigItems != null) ? position : -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses the recycled view when its id matches the needed layout resource; otherwise a
			// new row is inflated with no parent.
			View v = convertView;
			ConfigItem conf = (ConfigItem)getItem(position);

			if(conf != null){
				if(conf.type == ConfigItem.TYPE_SECTION){

					if(v == null || v.getId() != R.layout.list_config_section){
						LayoutInflater inflater = (LayoutInflater)ConfigActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(R.layout.list_config_section, null);
					}

					// セクションの設定
					TextView titleViewSection = (TextView)v.findViewById(R.id.list_config_section_title);
					titleViewSection.setText(conf.title);
				}
				else if(conf.type == ConfigItem.TYPE_CONTENT){

					if(v == null || v.getId() != conf.layout){
						LayoutInflater inflater = (LayoutInflater)ConfigActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
						v = inflater.inflate(conf.layout, null);
					}

					// Only the detail cell has a subtitle view; the default cell shows just the
					// title.
					if(conf.layout == R.layout.list_config_detail_cell){
						TextView titleView = (TextView)v.findViewById(R.id.list_config_detail_title);
						titleView.setText(conf.title);
						// A null subtitle leaves that view's text as it was when inflated or
						// recycled.
						if(conf.subTitle != null){
							TextView subTitleView = (TextView)v.findViewById(R.id.list_config_detail_sub_title);
							subTitleView.setText(conf.subTitle);
						}
					}
					else if(conf.layout == R.layout.list_config_default_cell){
						TextView titleView = (TextView)v.findViewById(R.id.list_config_default_title);
						titleView.setText(conf.title);

					}
				}
			}
			// When the item is null or of an unknown type, the recycled view is returned
			// unchanged.
			return v;
		}
	}
}
