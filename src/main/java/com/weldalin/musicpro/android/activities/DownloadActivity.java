/*
 * Shows the downloader's task list, refreshed on a repeating job while the activity is in the
 * foreground, above a banner ad and, when enabled, an interstitial. onResume starts a CronJob
 * whose task posts to mHandler, so updateDownloadProgress runs on the main thread. That method
 * swaps in MusicDownloader's current list and tells the inner adapter to redraw. onPause stops and
 * clears the job, so no refresh runs while paused. AdConfig.isWorldRequest picks an InMobi banner
 * or an i-mobile web view, and the banner is rebuilt in both onCreate and onResume.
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
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.network.DownloadingItem;
import com.weldalin.musicpro.android.libs.network.MusicDownloader;
import com.weldalin.musicpro.android.ui.SelectDialogBuilder;
import com.weldalin.musicpro.android.utils.CronJob;
import com.weldalin.musicpro.android.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

public class DownloadActivity
extends Activity {
    /**
     * Refresh job, owned from onResume to onPause: each resume replaces it and each pause stops it
     * and sets it to null.
     */
    private CronJob mCronJob;
    private CronJob mNendJob;
    /**
     * Current i-mobile banner; each reload stops the previous one before creating a new one, and
     * onPause stops it.
     */
    private IMobileAdWebView mIMobileAdWebView;
    /**
     * Created on the first InMobi reload only, then reused and re-added to the container on later
     * reloads.
     */
    private IMBanner mInMobiAdView;
    /**
     * Created on the first resume that needs it and reloaded on every later resume.
     */
    private IMInterstitial mInMobiISAdView;

    private Handler mHandler;
    private DownloadItemAdapter mAdapter;
    /**
     * Replaced by each refresh rather than changed in place; the adapter reads this field
     * directly, and refreshes assign it on the main thread through mHandler.
     */
    private List<DownloadingItem> mDownloadItems;
    private Tracker mGATracker;
    private GoogleAnalytics mGAInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download);

        // Created in onCreate, so it is bound to the main thread's looper and posts from the
        // refresh job run there.
        mHandler = new Handler();
        mDownloadItems = new ArrayList<DownloadingItem>();
        mAdapter = new DownloadItemAdapter();

        // ActionBar
        final ActionBar actionBar = (ActionBar)findViewById(R.id.actionbar_download);
        actionBar.setTitle(R.string.download);
        final ActionBar.Action config = new ActionBar.Action() {
            @Override
            public void performAction(View view) {
                showConfirmTaskDialog();
            }

            @Override
            public int getDrawable() {
                return R.drawable.ic_action_config;
            }
        };
        actionBar.addAction(config);

        // Download list
        final ListView downloadListView= (ListView)findViewById(R.id.download_listview);
        downloadListView.setAdapter(mAdapter);

        // Ad view
        if (AdConfig.isWorldRequest()){
            reloadInMobiAdView();
        } else {
            reloadIMobileAdView();
        }
        // Spot registration and start happen only in release mode; onDestroy and the interstitial
        // branch of onResume use the same check.
        if (IMobileConfig.isReleaseMode()){
            ImobileSdkAd.registerSpot(this, "YOUR_IMOBILE_PUBLISHER_ID", "YOUR_IMOBILE_MEDIA_ID", "YOUR_IMOBILE_SPOT_ID");
            ImobileSdkAd.start("YOUR_IMOBILE_SPOT_ID");
        }


        // Clear finished tasks
        MusicDownloader.removeCompletedTask();
        MusicDownloader.removeFailedTask();

        mGAInstance = GoogleAnalytics.getInstance(this);
        mGATracker = mGAInstance.getTracker("UA-");             
    }

    @Override
    public void onDestroy() {
        if(IMobileConfig.isReleaseMode()){
            ImobileSdkAd.activityDestory();
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The view is sent only when the tracker was obtained in onCreate.
        if (mGATracker != null) {
            mGATracker.sendView("Download View");
        }    
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Load ads
        if (AdConfig.isWorldRequest()){
            reloadInMobiAdView();
        } else {
            reloadIMobileAdView();
        }

        // Start cron job that refreshes the download progress every second
        if (mCronJob != null) {
            mCronJob.stop();         
        }        
        mCronJob = new CronJob(new CronJob.Task() {
            @Override
            public void run()
            throws Exception {
                // Posting to mHandler makes updateDownloadProgress and the adapter notification
                // run on the main thread, whatever thread the job calls this task on.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateDownloadProgress();
                    }
                });
            }            
        }, 0, 1000);
        mCronJob.start();

        // Interstitial
        if (AdConfig.isInterstitialEnabled()){
            // The interstitial follows the same world-request choice as the banner.
            if (AdConfig.isWorldRequest()){
                InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
                if (mInMobiISAdView == null){
                    mInMobiISAdView = new IMInterstitial(DownloadActivity.this, "YOUR_INMOBI_APP_ID");                                           
                    mInMobiISAdView.setIMInterstitialListener(new IMInterstitialListener(){

                        @Override
                        public void onDismissInterstitialScreen(
                                IMInterstitial arg0) {
                        }

                        @Override
                        public void onInterstitialFailed(IMInterstitial arg0, IMErrorCode arg1) {
                        }

                        @Override
                        public void onInterstitialInteraction(IMInterstitial arg0,
                                Map<String, String> arg1) {
                        }

                        @Override
                        public void onInterstitialLoaded(IMInterstitial arg0) {
                            // The ad is shown as soon as it loads, so each successful
                            // loadInterstitial from a resume leads to a display.
                            mInMobiISAdView.show();
                        }

                        @Override
                        public void onLeaveApplication(IMInterstitial arg0) {
                        }

                        @Override
                        public void onShowInterstitialScreen(IMInterstitial arg0) {
                        }

                    });
                }            
                // Requests a new interstitial on every resume, whether the view was just created
                // or reused.
                mInMobiISAdView.loadInterstitial();
            } else {
                // In release mode the ad is forced on every resume; any exception from the call is
                // caught, so it cannot interrupt onResume.
                if (IMobileConfig.isReleaseMode()){
                    try{
                        ImobileSdkAd.showAdForce(this, "YOUR_IMOBILE_SPOT_ID", new ImobileSdkAdListener() {
                            @Override
                            public void onAdReadyCompleted() {}
                            @Override
                            public void onAdShowCompleted() {}
                            @Override
                            public void onAdCliclkCompleted() {}
                            @Override
                            public void onAdCloseCompleted() {}
                            @Override
                            public void onFailed(FailNotificationReason reason) {}
                        });
                    } catch(Exception e) {
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stop cron job
        if (mCronJob != null) {
            mCronJob.stop();
            mCronJob = null;
        }
        if (mNendJob !=null) {
            mNendJob.stop();
            mNendJob = null;
        }

        // Stop ad
        if (mIMobileAdWebView != null) {
            mIMobileAdWebView.stop();            
        }        
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu has no such item. The music player entry is shown
        // only while the shared player reports a valid state.
        MenuItem item = menu.findItem(R.id.menu_music_player);
        if (item != null) {
            item.setVisible(MusicPlayer.sharedInstance().isValid());
        }

        return super.onPrepareOptionsMenu(menu);
    }    

    /**
     * Empties the ad container and puts the single InMobi banner back into it, initialising the
     * SDK and creating the banner only the first time. The container is cleared first because the
     * same view is re-added on every call, and a view that still has a parent cannot be added
     * again.
     */
    private void reloadInMobiAdView() {
        final LinearLayout adView = (LinearLayout)findViewById(R.id.download_adview);
        if (adView != null) {
            adView.removeAllViews();
            if (mInMobiAdView == null){
                InMobi.initialize(this, "YOUR_INMOBI_APP_ID");

                mInMobiAdView = new IMBanner(DownloadActivity.this,
                        "YOUR_INMOBI_APP_ID",
                        IMBanner.INMOBI_AD_UNIT_320X50);    
                mInMobiAdView.setIMBannerListener(new IMBannerListener(){

                    @Override
                    public void onBannerInteraction(IMBanner arg0, Map<String, String> arg1) {
                    }

                    @Override
                    public void onBannerRequestFailed(IMBanner arg0,
                            IMErrorCode arg1) {
                    }

                    @Override
                    public void onBannerRequestSucceeded(IMBanner arg0) {
                    }

                    @Override
                    public void onDismissBannerScreen(IMBanner arg0) {
                    }

                    @Override
                    public void onLeaveApplication(IMBanner arg0) {
                    }

                    @Override
                    public void onShowBannerScreen(IMBanner arg0) {
                    }

                });
                mInMobiAdView.setRefreshInterval(20);
            }
            if (mInMobiAdView != null) {
                mInMobiAdView.loadBanner();               
                adView.addView(mInMobiAdView);                
            }
        }
    }

    /**
     * Rebuilds the i-mobile banner on every call: the old web view is stopped and dropped, and a
     * new one 50 dp high is created, started and placed in the emptied container. Any exception
     * along the way is caught, which can leave the container empty.
     */
    private void reloadIMobileAdView() {
        LinearLayout adView = (LinearLayout)findViewById(R.id.download_adview);
        if (adView != null) {
            try {
                adView.removeAllViews();
                DisplayMetrics metrics = new DisplayMetrics(); 
                WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);   
                wm.getDefaultDisplay().getMetrics(metrics);
                float density = metrics.density;
                // Converts 50 dp to pixels, rounded to nearest; e.g. density 1.5 gives 50 × 1.5 +
                // 0.5 = 75.5, cast to 75, and density 2.0 gives 100.5, cast to 100.
                int height = (int)(50 * density + 0.5f);

                // The old view is stopped before being replaced, so it does not keep running once
                // it is detached.
                if (mIMobileAdWebView != null){
                    mIMobileAdWebView.stop();
                    mIMobileAdWebView = null;
                }
                mIMobileAdWebView = new IMobileAdWebView(this);
                mIMobileAdWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
                mIMobileAdWebView.setOnAdWebViewListener(
                        new AdWebView.AdWebViewListener() {
                            @Override
                            public void onFailed(WebView view, int errorCode) {
                            }
                            @Override
                            public void onCompleted(WebView view) {
                            }
                            @Override
                            public void onClicked(WebView view, String url){
                            }
                            @Override
                            public boolean onUrlLoading(WebView webview, Uri uri) {                    
                                boolean check = false;
                                if (uri.getHost() != null && uri.getHost().endsWith("i-mobile.co.jp")){
                                    Intent defautlBrowser = new Intent(Intent.ACTION_VIEW, uri);
                                    startActivity(defautlBrowser);
                                    check = true;
                                }
                                return check;
                            }                   
                        });
                mIMobileAdWebView.start();                
                adView.addView(mIMobileAdWebView);                
            } catch (Exception e) {
            }

        }
    }


    /**
     * Assigns the downloader's current list, or an empty list when it returns null, then has the
     * list view redraw every visible row. Called by the refresh job and by the dialog button.
     */
    private void updateDownloadProgress() {
        mDownloadItems = MusicDownloader.getDownloadItems();
        if (mDownloadItems == null) {
            mDownloadItems = new ArrayList<DownloadingItem>();
        }

        mAdapter.notifyDataSetChanged();
    }

    private void showConfirmTaskDialog() {
        final String title = getResources().getString(R.string.confirmation);
        final SelectDialogBuilder builder
        = new SelectDialogBuilder(DownloadActivity.this,
                android.R.drawable.ic_dialog_info,
                title, 
                null);
        // Clears completed and failed tasks, refreshes at once instead of waiting for the next job
        // run, then closes the dialog; builder is final so the click handler can reach it.
        builder.addButton(getResources().getString(R.string.remove_completed_task),
                new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicDownloader.removeCompletedTask();
                MusicDownloader.removeFailedTask();
                updateDownloadProgress();
                builder.dismiss();
            }
        });

        builder.build().show();
    }


    /**
     * Reads mDownloadItems from the activity on every call, so it always follows the list the last
     * refresh assigned; a row's position doubles as its id.
     */
    private class DownloadItemAdapter
    extends BaseAdapter {
        @Override
        public int getCount() {
            return mDownloadItems != null ? mDownloadItems.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return mDownloadItems != null ? mDownloadItems.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            // Returns -1 only when there is no list; otherwise the position is the id.
            return mDownloadItems != null ? position : -1;
        }

        @Override
        public View getView(int position,
                View convertView,
                ViewGroup parent) {
            // Recycled rows are reused and only new rows are inflated, so every field set below
            // must be set for each state or the recycled row's old values stay on screen.
            View view = convertView;
            if (view == null) {
                LayoutInflater inflater
                = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.list_download_cell, null);
            }

            DownloadingItem item = (DownloadingItem)getItem(position);
            if (item != null) {
                final TextView titleText
                = (TextView)view.findViewById(R.id.list_download_title);
                titleText.setText(item.getTitle());

                final TextView statusText
                = (TextView)view.findViewById(R.id.list_download_status);

                final ProgressBar progressBar
                = (ProgressBar)view.findViewById(R.id.list_download_progress);

                // States are tested in this order and the first match wins; an item matching none
                // gets its title but keeps the status text and bar of whatever row was recycled.
                if (item.isWaiting()) {
                    progressBar.setProgress(0);
                    progressBar.setSecondaryProgress(0);
                    statusText.setText(getResources().getString(R.string.download_waiting));

                } else if (item.isProgress()) {
                    String receivedSizeString;
                    String totalSizeString;
                    int currentProgress;
                    // The percentage is computed in double and then truncated; e.g. 1,500,000 of
                    // 4,000,000 bytes gives 37.5, shown as 37. A length of zero or less shows 0 /
                    // 0 (0%) instead of dividing by it.
                    if (item.getContentLength() > 0) {
                        receivedSizeString = StringUtil.convertByteString(item.getReceivedSize());
                        totalSizeString = StringUtil.convertByteString(item.getContentLength());
                        currentProgress = (int)((double)item.getReceivedSize() / item.getContentLength() * 100);
                        progressBar.setProgress(currentProgress);
                    }
                    else {
                        receivedSizeString = StringUtil.convertByteString(0);
                        totalSizeString = StringUtil.convertByteString(0);
                        currentProgress = 0;
                        progressBar.setProgress(0);
                    }
                    progressBar.setSecondaryProgress(0);

                    // %% prints a literal percent sign after the number.
                    String subTitle = String.format("%s / %s (%d%%)", receivedSizeString, totalSizeString, currentProgress);
                    statusText.setText(subTitle);

                } else if (item.isSuccessful()) {
                    // Finished rows show an empty primary bar and a full secondary bar, unlike
                    // waiting, failed and pending rows, which show both bars empty.
                    progressBar.setProgress(0);
                    progressBar.setSecondaryProgress(100);
                    statusText.setText(getResources().getString(R.string.download_completed));

                } else if (item.isFailed()) {
                    progressBar.setProgress(0);
                    progressBar.setSecondaryProgress(0);
                    statusText.setText(getResources().getString(R.string.download_failed));

                } else if (item.isPending()) {
                    progressBar.setProgress(0);
                    progressBar.setSecondaryProgress(0);
                    statusText.setText(getResources().getString(R.string.download_pending));
                }

            }

            return view;
        }
    };
}
