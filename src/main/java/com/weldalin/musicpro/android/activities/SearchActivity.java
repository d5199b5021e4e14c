/*
 * Shows a searchable list of tracks from one of five music sites and lets the user stream or
 * download a chosen track. A search from the dialog resets the shared list, page counter and
 * paging flag, then calls the loader for the selected site index. Each loader runs its site client
 * on a new thread and posts the results back through mHandler, so the list, the counter and the
 * flag are updated on the main thread. TrackItemsAdapter reads mTrackItems and mNextLoading to add
 * a trailing footer row, and a click on that row asks for the next page. Playing or downloading
 * first resolves a resource URL for the item's type on a background thread where needed, then
 * hands the item to MusicPlayer or MusicDownloader, while banner and interstitial ads are rebuilt
 * on every resume using one ad SDK or the other, as AdConfig.isWorldRequest() decides.
 */
package com.weldalin.musicpro.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.inmobi.commons.InMobi;
import com.inmobi.monetization.IMBanner;
import com.inmobi.monetization.IMBannerListener;
import com.inmobi.monetization.IMErrorCode;
import com.inmobi.monetization.IMInterstitial;
import com.inmobi.monetization.IMInterstitialListener;
import com.markupartist.android.widget.ActionBar;
import com.markupartist.android.widget.ActionBar.Action;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.config.AdConfig;
import com.weldalin.musicpro.android.config.AppConfig;
import com.weldalin.musicpro.android.config.IMobileConfig;
import com.weldalin.musicpro.android.libs.ads.web.AdWebView;
import com.weldalin.musicpro.android.libs.ads.web.IMobileAdWebView;
import com.weldalin.musicpro.android.libs.api.commons.APIClient.APICoordinateURLListener;
import com.weldalin.musicpro.android.libs.api.commons.APIClient.APISearchListener;
import com.weldalin.musicpro.android.libs.api.grooveshark.GrooveSharkClient;
import com.weldalin.musicpro.android.libs.api.grooveshark.GroovesharkItem;
import com.weldalin.musicpro.android.libs.api.netease.NetEaseClient;
import com.weldalin.musicpro.android.libs.api.netease.NetEaseItem;
import com.weldalin.musicpro.android.libs.api.proxy.ProxyManager;
import com.weldalin.musicpro.android.libs.api.sogou.SogouClient;
import com.weldalin.musicpro.android.libs.api.sogou.SogouItem;
import com.weldalin.musicpro.android.libs.api.soundcloud.SoundCloudClient;
import com.weldalin.musicpro.android.libs.api.soundcloud.SoundCloudItem;
import com.weldalin.musicpro.android.libs.api.xiami.XiamiClient;
import com.weldalin.musicpro.android.libs.api.xiami.XiamiItem;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;
import com.weldalin.musicpro.android.libs.media.TrackItem;
import com.weldalin.musicpro.android.libs.network.MusicDownloader;
import com.weldalin.musicpro.android.ui.SelectDialogWithAdBuilder;
import com.weldalin.musicpro.android.ui.SelectDialogWithInMobiBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

/**
 * The position of each name in SITE_TYPES is the site index used throughout: it picks the loader
 * in the list click and the search dialog, it is the value saved to preferences, and it is the
 * label sent with analytics events.
 */
public class SearchActivity extends Activity {
    
    // 検索サイトリスト
    private static final String SITE_TYPES[] = {"NetEase", "Grooveshark", "Sogou", "SoundCloud", "Xiami"};
    
    /**
     * Rows currently shown, in load order. Each new search clears it, and each successful page
     * appends to it through addTrackItems; the adapter reads it directly with no copy.
     */
    private List<TrackItem> mTrackItems;
    /**
     * Views over mTrackItems. notifyDataSetChanged must follow every change to the list or to
     * mNextLoading, because the footer row depends on both.
     */
    private TrackItemsAdapter mAdapter;
    /**
     * One-based page number passed to the paged clients. A new search resets it to 1, and each
     * successful page except an empty first page raises it by one; for example, after page 1
     * returns rows it becomes 2, and a footer click then asks for page 2.
     */
    private int mRequestPage;
    /**
     * Site index used at start and whenever the saved index is out of range; it is 0, the first
     * entry of SITE_TYPES.
     */
    private int mDefaultSearchSite;
    /**
     * Index into SITE_TYPES choosing which loader and client run. The site dialog changes it at
     * once; it is written to preferences only when OK is pressed.
     */
    private int mSiteTypeIndex;
    /**
     * Text of the last non-empty search, or null before one. Next-page loads reuse it, so a footer
     * click continues the same query on whatever site is then selected.
     */
    private String mSearchQuery;
    /**
     * Kept so a second tap on the search action while the dialog is still showing does not open
     * another one.
     */
    private AlertDialog mSearchDialog;
    /**
     * True while more pages may exist. When it is true and the list is not empty, the adapter adds
     * one footer row; each loader turns it off on failure or at the last page.
     */
    private boolean mNextLoading;
    /**
     * Banner web view used when AdConfig.isWorldRequest() is false; a new one replaces it on each
     * reload and it is stopped on pause.
     */
    private IMobileAdWebView mIMobileAdWebView;
    /**
     * Banner created once on the first InMobi reload, then reused on later reloads and destroyed
     * in onDestroy.
     */
    private IMBanner mInMobiAdView;
    /**
     * Interstitial created once on the first resume with interstitials on, then reloaded on each
     * later resume.
     */
    private IMInterstitial mInMobiISAdView;
    private GoogleAnalytics mGAInstance;
    private Tracker mGATracker;
    /**
     * Created in onCreate on the main thread, so the runnables posted by the loader and resolver
     * threads run on the main thread, where views and the list may be changed.
     */
    private Handler mHandler;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        
        mHandler = new Handler();
        
        // 初期化
        mTrackItems = new ArrayList<TrackItem>();
        mAdapter = new TrackItemsAdapter();
        mRequestPage = 1;
        mDefaultSearchSite = 0;
        // The default is set before loadSearchSettings runs just below, because that method falls
        // back to mDefaultSearchSite when the saved index is too large.
        mSiteTypeIndex = mDefaultSearchSite;
        mSearchQuery = null;
        mNextLoading = false;
        // 検索オプションの読み込み (デフォルトはNetEase)
        loadSearchSettings();
        
        // The first action opens the site chooser and the second opens the search dialog; both run
        // on the main thread from the action bar click.
        ActionBar actionBar = (ActionBar) findViewById(R.id.actionbar_search);
        actionBar.setTitle(R.string.app_name);
        actionBar.addAction(new Action() {
            public void performAction(View view) {
                showChangeSiteDialog();
            }
            public int getDrawable() {
                return R.drawable.ic_action_site;
            }
        });
        actionBar.addAction(new Action() {
            public void performAction(View view) {
                showSearchDialog();
            }
            public int getDrawable() {
                return R.drawable.ic_action_search;
            }
        });
        // The title gets a listener that does nothing, so tapping it has no effect.
        actionBar.setOnTitleClickListener(new OnClickListener() {
            public void onClick(View v) {
            }
        });
        
        ListView listView = (ListView) findViewById(R.id.search_listview);
        // Positions below mTrackItems.size() are tracks. The one position equal to the size is the
        // footer row that the adapter adds while mNextLoading is true; for example, with 20 rows
        // and paging on, the count is 21 and a click on position 20 loads the next page.
        listView.setOnItemClickListener(new OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (mTrackItems != null)
                {
                    if (mTrackItems.size() > position) {
                        ListView listView = (ListView) parent;
                        final TrackItem trackItem = (TrackItem) listView.getItemAtPosition(position);
                        showSelectActionDialog(trackItem);
                    }
                    else {
                        // 次のページを読み込む
                        if (mSiteTypeIndex == 0) {
                            // Only the paged sites have a branch here. The loader for index 1
                            // always clears mNextLoading, so its results never get a footer row to
                            // click.
                            loadNextTracksFromNetEase();
                        }
                        else if (mSiteTypeIndex == 2) {
                            loadNextTracksFromSogou();
                        }
                        else if (mSiteTypeIndex == 3) {
                            loadNextTracksFromSoundCloud();
                        }
                        else if (mSiteTypeIndex == 4) {
                            loadNextTracksFromXiami();
                        }
                    }
                }
            }
        });
        // The adapter is attached after the click listener, and the list starts empty, so no rows
        // appear until a search completes.
        listView.setAdapter(mAdapter);
        
        // onResume runs this same choice right after onCreate, so the banner panel is built here
        // and rebuilt again on every resume.
        if (AdConfig.isWorldRequest()) {
            reloadInMobiAdView();
        }
        else {
            reloadIMobileAdView();
        }
        
        // Analytics tracker
        mGAInstance = GoogleAnalytics.getInstance(this);
        // onStart checks mGATracker for null, and every sendEvent call elsewhere sits inside a
        // catch-all, so an analytics failure never stops a search or a download.
        mGATracker = mGAInstance.getTracker("UA-");
    }
    
    /**
     * Runs on every start, including a return from another activity, so a screen view is sent each
     * time the list becomes visible again.
     */
    public void onStart() {
        super.onStart();
        if (mGATracker != null) {
            mGATracker.sendView("Search View");
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // findItem returns null when the menu has no such item, hence the check. The player entry
        // is shown only while the shared MusicPlayer reports a valid track.
        MenuItem item = menu.findItem(R.id.menu_music_player);
        if (item != null) {
            item.setVisible(MusicPlayer.sharedInstance().isValid());
        }
        
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Only the InMobi banner needs an explicit destroy here. The i-mobile SDK is released only in
     * release mode, the same mode in which onResume shows its interstitial.
     */
    @Override
    public void onDestroy() {
        // Adモジュールの終了
        if (mInMobiAdView != null) {
            mInMobiAdView.destroy();
        }
        
        // imobile SDKのリソースをリリースします。
        if (IMobileConfig.isReleaseMode()) {
            ImobileSdkAd.activityDestory();
        }
        
        super.onDestroy();
    }

    @Override
    public void onResume() {
        // Each resume refreshes the proxies, rebuilds the banner, and then either requests an
        // interstitial or, when interstitials are off, may show the review prompt; both are never
        // shown from the same resume.
        super.onResume();
        
        // プロキシの更新
        ProxyManager.sharedInstance().updateProxies();
        
        // Adモジュールの更新
        if (AdConfig.isWorldRequest()) {
            reloadInMobiAdView();
        }
        else {
            reloadIMobileAdView();
        }
        
        // The ad SDK for the interstitial follows the same AdConfig.isWorldRequest() split as the
        // banner.
        if (AdConfig.isInterstitialEnabled()) {
            if (AdConfig.isWorldRequest()) {
                // InMobi.initialize runs on every resume with interstitials on, before the
                // interstitial is created or reloaded.
                InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
                // The interstitial is built once. Its listener shows the ad as soon as it loads,
                // so each resume that reaches loadInterstitial can put a new interstitial on
                // screen.
                if (mInMobiISAdView == null) {
                    mInMobiISAdView = new IMInterstitial(this, "YOUR_INMOBI_APP_ID");
                    mInMobiISAdView.setIMInterstitialListener(new IMInterstitialListener(){
                        public void onInterstitialLoaded(IMInterstitial arg0) {
                            mInMobiISAdView.show();
                        }
                        public void onInterstitialFailed(IMInterstitial arg0, IMErrorCode arg1) {
                        }
                        public void onInterstitialInteraction(IMInterstitial arg0, Map arg1) {
                        }
                        public void onDismissInterstitialScreen(IMInterstitial arg0) {
                        }
                        public void onShowInterstitialScreen(IMInterstitial arg0) {
                        }
                        public void onLeaveApplication(IMInterstitial arg0) {
                        }
                    });
                }
                // A load is requested on every resume, not only on the first one.
                mInMobiISAdView.loadInterstitial();
            }
            else {
                // i-mobile sdk ads for interstitial
                
                if (IMobileConfig.isReleaseMode()) {
                    // Any exception from the i-mobile call is swallowed, so a failed interstitial
                    // never interrupts the resume. The numeric id is passed as its decimal string.
                    try {
                        ImobileSdkAd.showAdForce(this,
                                                 Integer.toString(185470),
                                                 new ImobileSdkAdListener() {

                                                     public void onAdReadyCompleted() {
                                                     }

                                                     public void onAdShowCompleted() {
                                                     }

                                                     public void onAdCliclkCompleted() {
                                                     }

                                                     public void onAdCloseCompleted() {
                                                     }

                                                     public void onFailed(
                                                             FailNotificationReason reason) {
                                                     }
                                        });
                    }
                    catch (Exception e)
                    {
                    }
                }
              
            }
        }
        else {
            // Request reviews
            if (AppConfig.isRequestReview(this)) {
                // AppConfig.isRequestReview decides whether the review prompt is shown; this
                // branch runs only when interstitials are disabled.
                showRequestReviewDialog();
            }
        }
    }
    
    @Override
    public void onPause() {
        super.onPause();
        
        // Only the i-mobile web view is stopped on pause. onResume replaces it with a new one, and
        // the InMobi banner is left as it is.
        if (mIMobileAdWebView != null) {
            mIMobileAdWebView.stop();
        }
    }
    
    // InMobi (World)
    private void reloadInMobiAdView() {
        // Clears the ad panel and puts the single InMobi banner back after asking it for a new ad.
        // The panel may be missing from the layout, in which case nothing happens.
        LinearLayout adViewPanel = (LinearLayout) findViewById(R.id.search_adview);
        
        if (adViewPanel != null) {
            // 以前までのビューをクリア
            adViewPanel.removeAllViews();
            
            // The SDK is initialised and the banner built only on the first call. Later calls
            // reuse the same banner, so its listener and refresh interval are set once.
            if (mInMobiAdView == null)
            {
                InMobi.initialize(this, "YOUR_INMOBI_APP_ID");
                
                mInMobiAdView = new IMBanner(this, "YOUR_INMOBI_APP_ID", IMBanner.INMOBI_AD_UNIT_320X50);
                
                mInMobiAdView.setIMBannerListener(new IMBannerListener() {
                    public void onBannerRequestSucceeded(IMBanner arg0) {
                    }
                    public void onBannerRequestFailed(IMBanner arg0, IMErrorCode arg1) {
                    }
                    public void onBannerInteraction(IMBanner arg0, Map arg1) {
                    }
                    public void onShowBannerScreen(IMBanner arg0) {
                    }
                    public void onDismissBannerScreen(IMBanner arg0) {
                    }
                    public void onLeaveApplication(IMBanner arg0) {
                    }
                });
                
                // The refresh interval is applied only at creation, together with the listener,
                // whose callbacks are all empty.
                mInMobiAdView.setRefreshInterval(20);
            }
            
            // ロードする必要がある
            if (mInMobiAdView != null)
            {
                // removeAllViews above detached the banner from this panel, so it can be added
                // back without already having a parent, which Android would reject.
                mInMobiAdView.loadBanner();
                
                // ビューにセット
                adViewPanel.addView(mInMobiAdView);
            }
        }
    }
    
    // i-mobile
    private void reloadIMobileAdView() {
        // Unlike the InMobi path, this builds a new i-mobile web view on every call. The previous
        // one is stopped and dropped, and the whole build sits in a catch-all that leaves the
        // panel empty if anything throws.
        LinearLayout adViewPanel = (LinearLayout) findViewById(R.id.search_adview);
        
        if (adViewPanel != null) {
            // 以前までのビューをクリア
            try {
                adViewPanel.removeAllViews();
                
                // imobile AdView
                DisplayMetrics metrics = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(metrics);
                // Converts 50 dp to pixels, rounding half up: density 2.0 gives 50*2+0.5 = 100.5,
                // which becomes 100 px, and density 1.5 gives 75.5, which becomes 75 px.
                int height = (int)(50 * metrics.density + 0.5f);  // 50dipを変換
                
                // The old view is stopped before it is replaced so it does not keep loading after
                // it leaves the panel.
                if (mIMobileAdWebView != null)
                {
                    mIMobileAdWebView.stop();
                    mIMobileAdWebView = null;
                }
                
                mIMobileAdWebView = new IMobileAdWebView(this);
                mIMobileAdWebView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
                mIMobileAdWebView.setOnAdWebViewListener(new AdWebView.AdWebViewListener() {
                    public void onCompleted(WebView view) {
                    }
                    public void onFailed(WebView view, int error) {
                    }
                    public boolean onUrlLoading(WebView view, Uri url) {
                        // getHost is null for URLs with no host part, hence the null check. Links
                        // whose host ends with the ad network's domain open in an external viewer
                        // through ACTION_VIEW and are reported as handled; any other URL is left
                        // to the web view.
                        if (url.getHost() != null && url.getHost().endsWith("i-mobile.co.jp")) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, url);
                            startActivity(intent);
                            return true;
                        }
                        return false;
                    }
                    public void onClicked(WebView view, String url) {
                    }
                });
                
                mIMobileAdWebView.start();
                
                // ビューにセット
                adViewPanel.addView(mIMobileAdWebView);
                
            }
            catch (Exception e)
            {
            }
        }
    }
    
    /**
     * notifyDataSetChanged makes the adapter read the count again, which is now 0, so the footer
     * also disappears even if mNextLoading is true.
     */
    private void clearTrackItems() {
        mTrackItems.clear();
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * Appends a page to the end of the list. The loaders call it only from runnables posted to
     * mHandler, because the adapter reads the same list on the main thread.
     */
    private void addTrackItems(List<? extends TrackItem> items)
    {
        mTrackItems.addAll(items);
        mAdapter.notifyDataSetChanged();
    }
    
    /**
     * FLAG_ACTIVITY_CLEAR_TOP means that if this activity is already in the task, the activities
     * above it are finished and that instance is brought to the front.
     */
    public static Intent createIntent(Context context) {
          Intent i = new Intent(context, SearchActivity.class);
          i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          return i;
    }
    
    /**
     * Shows the message in an info alert titled with the R.string.hint text; OK only closes it.
     */
    private void showDialog(String title, String message) {
        new AlertDialog.Builder(SearchActivity.this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.hint)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }
    
    /**
     * Rate now hands off to AppConfig.doReview and Later only closes the dialog. Whether the
     * prompt appears again is left to AppConfig.isRequestReview.
     */
    private void showRequestReviewDialog() {
        new AlertDialog.Builder(SearchActivity.this)
            .setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(R.string.request_review_title)
            .setMessage(R.string.request_review_description)
            .setPositiveButton(R.string.request_review_button_rate_now, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AppConfig.doReview(SearchActivity.this);
            }
        })
        .setNegativeButton(R.string.request_review_button_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).show();
    }
    
    /**
     * Lists SITE_TYPES as single-choice items, with the current mSiteTypeIndex checked when the
     * dialog opens.
     */
    private void showChangeSiteDialog() {
        new AlertDialog.Builder(SearchActivity.this)
          .setIcon(android.R.drawable.ic_dialog_info)
          .setTitle(R.string.music_site)
          .setSingleChoiceItems(SITE_TYPES, mSiteTypeIndex, new DialogInterface.OnClickListener() {
              // The choice takes effect immediately, even if the dialog is closed without pressing
              // OK. OK only writes the current index to preferences. Another site ends the paging
              // of the rows shown, which came from the site before.
              public void onClick(DialogInterface dialog, int whichButton) {
                  if (mSiteTypeIndex != whichButton) {
                      mNextLoading = false;
                      mAdapter.notifyDataSetChanged();
                  }
                  // 音楽サイトの変更
                  mSiteTypeIndex = whichButton;
              }
          })
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int whichButton) {
                  saveSearchSettings();
              }
          })
          .show();
    }
    
    private void showSearchDialog() {
        // A new dialog is built only when none exists or the last one is no longer showing, so
        // repeated taps do not stack dialogs.
        if (mSearchDialog == null ||
            mSearchDialog.isShowing() == false) {
            // A fresh single-line field is created each time, so the previous query text is not
            // carried over into the new dialog.
            final EditText editText = new EditText(SearchActivity.this);
            
            editText.setHint(R.string.keyword);
            editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
            editText.setSingleLine(true);
            
            mSearchDialog = new AlertDialog.Builder(SearchActivity.this)
               .setIcon(android.R.drawable.ic_dialog_info)
               .setTitle(R.string.search)
               .setView(editText)
               .setPositiveButton(android.R.string.search_go, new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int whichButton) {
                      
                      // The keyboard is hidden through the field's window token before the list
                      // changes.
                      setDisplayKeyboard(editText, false);
                      
                      // Reset order for a new search: clear the rows, forget the query, go back to
                      // page 1 and turn paging on. If the field is empty, nothing loads and the
                      // list stays empty, and the footer stays hidden because the adapter needs at
                      // least one row.
                      clearTrackItems();
                      
                      mSearchQuery = null;
                      mRequestPage = 1;
                      mNextLoading = true;
                      
                      if (editText.getText().length() > 0) {
                          //
                          // Search using query.
                          //
                          
                          mSearchQuery = editText.getText().toString();
                          
                          // The label is the SITE_TYPES name of the selected index. A failure
                          // while sending the event is printed and ignored, so the search still
                          // runs.
                          String site = SITE_TYPES[mSiteTypeIndex];
                          try {
                              mGATracker.sendEvent("Search", site, mSearchQuery, 0L);
                          } catch (Exception e) {
                              e.printStackTrace();
                          }
                          
                          // Dispatches on the same indices as SITE_TYPES. Only index 1 lacks a
                          // page argument, and its loader replaces the list rather than appending
                          // to it.
                          if (mSiteTypeIndex == 0) {
                              loadNextTracksFromNetEase();
                          }
                          else if (mSiteTypeIndex == 1) {
                              loadNextTracksFromGrooveshark();
                          }
                          else if (mSiteTypeIndex == 2) {
                              loadNextTracksFromSogou();
                          }
                          else if (mSiteTypeIndex == 3) {
                              loadNextTracksFromSoundCloud();
                          }
                          else if (mSiteTypeIndex == 4) {
                              loadNextTracksFromXiami();
                          }
                      }
                  }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .show();
        }
    }
    
    private void showSelectActionDialog(final TrackItem trackItem) {
        
        // With an artist, the title reads "Title - Artist", for example "Song - Singer"; only null
        // is checked, so an empty artist gives "Song - ".
        String title = null;
        if (trackItem.getArtist() != null) {
            title = String.format("%s - %s", trackItem.getTitle(), trackItem.getArtist());
        }
        else {
            title = trackItem.getTitle();
        }
        
        // Both branches offer the same two buttons, Play and Download; they differ only in which
        // ad fills the rectangle above them.
        if (IMobileConfig.isAdEnabled()) {
            final SelectDialogWithAdBuilder builder = new SelectDialogWithAdBuilder(SearchActivity.this, android.R.drawable.ic_dialog_info, null, title);
            builder.setRectangleAd(IMobileConfig.rectangleScript(), new AdWebView.AdWebViewListener() {
                public void onCompleted(WebView view) {
                }
                public void onFailed(WebView view, int error) {
                }
                public boolean onUrlLoading(WebView view, Uri url) {
                    // Links with a host ending in the ad network's domain open externally and are
                    // reported as handled; all other URLs stay in the ad's web view.
                    if (url.getHost() != null && url.getHost().endsWith("i-mobile.co.jp")) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, url);
                        startActivity(intent);
                        return true;
                    }
                    return false;
                }
                public void onClicked(WebView view, String url) {
                }
            });
            // The dialog closes right after playback starts. Any URL lookup continues on its own
            // thread behind a progress dialog.
            builder.addButton(getResources().getString(R.string.play), new View.OnClickListener() {
                public void onClick(View v) {
                    startStreamingPlay(trackItem);
                    
                    builder.dismiss();
                }
            });
            builder.addButton(getResources().getString(R.string.download), new View.OnClickListener() {
                public void onClick(View v) {
                    // The download starts only when AppConfig reports a usable SD card; otherwise
                    // a toast explains why, and the dialog closes either way.
                    if (AppConfig.isEnableSDCard()) {
                        startDownloadItem(trackItem);
                    }
                    else {
                        Toast.makeText(SearchActivity.this, R.string.can_not_recognize_sd_card, Toast.LENGTH_SHORT).show();
                    }
                    
                    builder.dismiss();
                }
            });
            
            builder.build().show();
        }
        else {
            final SelectDialogWithInMobiBuilder builder = new SelectDialogWithInMobiBuilder(SearchActivity.this, android.R.drawable.ic_dialog_info, null, title);
            builder.setInMobiRectangleAd(this, "YOUR_INMOBI_APP_ID");
            builder.addButton(getResources().getString(R.string.play), new View.OnClickListener() {
                public void onClick(View v) {
                    startStreamingPlay(trackItem);
                    builder.dismiss();
                }
            });
            builder.addButton(getResources().getString(R.string.download), new View.OnClickListener() {
                public void onClick(View v) {
                    if (AppConfig.isEnableSDCard()) {
                        startDownloadItem(trackItem);
                    }
                    else {
                        Toast.makeText(SearchActivity.this, R.string.can_not_recognize_sd_card, Toast.LENGTH_SHORT).show();
                    }
                    
                    builder.dismiss();
                }
            });
            
            builder.build().show();
        }
    }
    
    // 前回使用時(アプリ終了時)のオプションをロードする
    private void loadSearchSettings() {
        
        // Reads from the same "FreeMusic" preferences file through the application context that
        // the save and property helpers use.
        Context c = SearchActivity.this.getApplicationContext();  
        SharedPreferences sp = c.getSharedPreferences("FreeMusic", Context.MODE_PRIVATE);
        
        // 音楽サイトのインデックス
        int siteType = sp.getInt("Search_SiteType", mDefaultSearchSite);
        // Only an index too large falls back; for example, a saved 7 with five sites gives 7 >= 5,
        // so the default 0 is used.
        if (siteType < SITE_TYPES.length)
        {
            mSiteTypeIndex = siteType;
        }
        else
        {
            // デフォルトに戻す
            mSiteTypeIndex = mDefaultSearchSite;
        }
    }
    
    private void saveSearchSettings() {
        
        Context c = SearchActivity.this.getApplicationContext();  
        SharedPreferences sp = c.getSharedPreferences("FreeMusic", Context.MODE_PRIVATE);  
        // commit writes synchronously on the calling thread, which here is the main thread from
        // the OK button.
        Editor e = sp.edit();
        
        // 音楽サイトのインデックス
        e.putInt("Search_SiteType", mSiteTypeIndex);
        
        e.commit();
    }
    
    private boolean existsProperty(String key) {
        // Checks for a key in the same preferences file that holds the site index.
        Context c = SearchActivity.this.getApplicationContext();  
        SharedPreferences sp = c.getSharedPreferences("FreeMusic", Context.MODE_PRIVATE);  
        return sp.contains(key);
    }
    
    private void saveProperty(String key, String property) {
        // Stores a string value under the given key in that same preferences file, again with a
        // synchronous commit.
        Context c = SearchActivity.this.getApplicationContext();  
        SharedPreferences sp = c.getSharedPreferences("FreeMusic", Context.MODE_PRIVATE);
        Editor e = sp.edit();
        
        e.putString(key, property);
        e.commit();
    }

    /**
     * Loads page mRequestPage of the current query from the Sogou client and appends it. The end
     * of paging is judged by page size rather than by executeNext: a full page keeps the footer
     * and a shorter one removes it.
     */
    private void loadNextTracksFromSogou() {
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.setOnKeyListener(new OnKeyListener() {
            // Returning true consumes the search and back keys, so the user cannot cancel the
            // progress dialog; it stays up until a callback hides it.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 検索キーと戻るキーを無効にする
                return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        progressDialog.show();
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final SogouClient sogouClient = new SogouClient();
                // mSearchQuery and mRequestPage are read on the background thread when the call
                // starts; the page counter is changed only later, inside the posted runnable.
                sogouClient.searchTracks(mSearchQuery, mRequestPage, new APISearchListener() {
                    public void onSuccess(final List<? extends TrackItem> items, boolean executeNext) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                // Rows are appended before the page checks, so an empty first page
                                // adds nothing and a partial page still shows its rows.
                                addTrackItems(items);
                                
                                progressDialog.hide();
                                
                                boolean needHints = false;
                                // Only an empty first page counts as no results. An empty later
                                // page still raises mRequestPage and, being shorter than
                                // PAGE_ITEM_SIZE, turns paging off with no toast.
                                if (mRequestPage == 1 && items.isEmpty()) {
                                    mNextLoading = false;
                                    
                                    needHints = true;
                                }
                                else {
                                    mRequestPage++;
                                    
                                    if (items.size() < SogouClient.PAGE_ITEM_SIZE) {
                                        mNextLoading = false;
                                    }
                                }
                                
                                if (needHints) {
                                    String message = getResources().getString(R.string.not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        
                    }
                    // On failure, rows already loaded stay on screen. Paging is turned off and the
                    // adapter is notified so the footer disappears before the network message
                    // shows.
                    public void onFailure(Exception e) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                mNextLoading = false;
                                progressDialog.hide();
                                mAdapter.notifyDataSetChanged();
                                
                                String message = getResources().getString(R.string.network_disconnected);
                                Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        
                    }
                });
            }
           
        });
        thread.start();
    }
    
    /**
     * Same flow as the Sogou loader, except that the client's executeNext flag decides whether
     * another page is offered.
     */
    private void loadNextTracksFromSoundCloud() {
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 検索キーと戻るキーを無効にする
                return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        progressDialog.show();
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final SoundCloudClient soundCloudClient = new SoundCloudClient();
                soundCloudClient.searchTracks(mSearchQuery, mRequestPage, new APISearchListener() {
                    public void onSuccess(final List<? extends TrackItem> items, final boolean executeNext) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                addTrackItems(items);
                                
                                progressDialog.hide();
                                
                                boolean needHints = false;
                                if (mRequestPage == 1 && items.isEmpty()) {
                                    mNextLoading = false;
                                    
                                    needHints = true;
                                }
                                else {
                                    mRequestPage++;
                                    // executeNext replaces the paging flag, so a false from the
                                    // client removes the footer even when the page was full.
                                    mNextLoading = executeNext;
                                }
                                
                                if (needHints) {
                                    String message = getResources().getString(R.string.not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        
                    }
                    public void onFailure(Exception e) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                mNextLoading = false;
                                progressDialog.hide();
                                mAdapter.notifyDataSetChanged();
                                
                                String message = getResources().getString(R.string.network_disconnected);
                                Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        
                    }
                });
            }
           
        });
        thread.start();
    }
    
    /**
     * Fetches a single unpaged result set for the current query. Success always turns paging off
     * and replaces the list instead of appending to it.
     */
    private void loadNextTracksFromGrooveshark() {
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 検索キーと戻るキーを無効にする
                return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        progressDialog.show();
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final GrooveSharkClient grooveSharkClient = new GrooveSharkClient();
                grooveSharkClient.searchTracks(mSearchQuery, new APISearchListener() {
                    public void onSuccess(final List<? extends TrackItem> items, boolean executeNext) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                mNextLoading = false;
                                // The list is cleared again here, so it holds only this result
                                // even if rows arrived in the meantime.
                                clearTrackItems();
                                
                                progressDialog.hide();
                                
                                boolean needHints = false;
                                // An empty result leaves the list empty and shows the not-found
                                // toast, and nothing else changes.
                                if (items.isEmpty()) {
                                    needHints = true;
                                }
                                else {
                                    addTrackItems(items);
                                    
                                    needHints = false;
                                }
                                
                                if (needHints) {
                                    String message = getResources().getString(R.string.not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        
                    }
                    public void onFailure(Exception e) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                mNextLoading = false;
                                progressDialog.hide();
                                mAdapter.notifyDataSetChanged();
                                
                                String message = getResources().getString(R.string.network_disconnected);
                                Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        
                    }
                });
            }
           
        });
        thread.start();
    }

    /**
     * Paged like SoundCloud: rows are appended, the page counter advances after any non-empty page
     * or any later page, and executeNext decides whether the footer stays.
     */
    private void loadNextTracksFromNetEase() {
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 検索キーと戻るキーを無効にする
                return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        progressDialog.show();
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final NetEaseClient netEaseClient = new NetEaseClient();
                netEaseClient.searchTracks(mSearchQuery, mRequestPage, new APISearchListener() {
                    public void onSuccess(final List<? extends TrackItem> items, final boolean executeNext) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                addTrackItems(items);
                                
                                progressDialog.hide();
                                
                                boolean needHints = false;
                                if (mRequestPage == 1 && items.isEmpty()) {
                                    mNextLoading = false;
                                    
                                    needHints = true;
                                }
                                else {
                                    mRequestPage++;
                                    // As in the SoundCloud loader, the client's executeNext
                                    // decides whether a footer row offers another page.
                                    mNextLoading = executeNext;
                                }
                                
                                if (needHints) {
                                    String message = getResources().getString(R.string.not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        
                    }
                    public void onFailure(Exception e) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                mNextLoading = false;
                                progressDialog.hide();
                                mAdapter.notifyDataSetChanged();
                                
                                String message = getResources().getString(R.string.network_disconnected);
                                Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        
                    }
                });
            }
           
        });
        thread.start();
    }
    
    /**
     * Same paging rules as NetEase, but the client is queried through searchTracksFromWebAPI.
     */
    private void loadNextTracksFromXiami() {
        final ProgressDialog progressDialog = createProgressDialog();
        progressDialog.setOnKeyListener(new OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // 検索キーと戻るキーを無効にする
                return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
            }
        });
        progressDialog.show();
        
        Thread thread = new Thread(new Runnable() {
            public void run() {
                final XiamiClient xiamiClient = new XiamiClient();
                
                // The same query and page number are passed as for the other paged clients.
                xiamiClient.searchTracksFromWebAPI(mSearchQuery, mRequestPage, new APISearchListener() {
                  
                    public void onSuccess(final List<? extends TrackItem> items, final boolean executeNext) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                addTrackItems(items);
                                
                                progressDialog.hide();
                                
                                boolean needHints = false;
                                if (mRequestPage == 1 && items.isEmpty()) {
                                    mNextLoading = false;
                                    
                                    needHints = true;
                                }
                                else {
                                    mRequestPage++;
                                    mNextLoading = executeNext;
                                }
                                
                                if (needHints) {
                                    String message = getResources().getString(R.string.not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            }
                        });
                        
                    }
                    public void onFailure(Exception e) {
                        
                        mHandler.post(new Runnable() {
                            public void run() {
                                mNextLoading = false;
                                progressDialog.hide();
                                mAdapter.notifyDataSetChanged();
                                
                                String message = getResources().getString(R.string.network_disconnected);
                                Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                        
                    }
                });
            }
           
        });
        thread.start();
    }
    
    private void setDisplayKeyboard(EditText editText, boolean displayed) {
        // キー表示の設定
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Shows the keyboard with SHOW_IMPLICIT or hides it through the field's window token; the
        // search dialog only uses the hide path.
        if (displayed) {
            imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
        }
        else {
            // キーボードを表示しない
            imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
        }
    }

    /**
     * Queues a download for the track. Items that need their resource URL resolved first are
     * resolved on a new thread and queued from the main thread; unlike playback, no progress
     * dialog is shown, and a failed resolution shows the file-not-found toast.
     */
    private void startDownloadItem(final TrackItem trackItem) {
        
        // SogouItem : 音源URLの取得が必要
        if (trackItem instanceof SogouItem) {
            
            // A Sogou item that already has a resource URL is queued at once, skipping the lookup.
            // Only Sogou downloads send an analytics event.
            if (trackItem.getResourceURL() != null) {
                try {
                    String site = SITE_TYPES[mSiteTypeIndex];
                    mGATracker.sendEvent("Download Music", site, trackItem.getTitle(), 0L);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                
                // ダウンロードする
                MusicDownloader.addTrackDownload(SearchActivity.this, trackItem);
            }
            else {
                // Sogou items without a URL resolve it first, and the item returned by the
                // callback, not the original one, is what gets queued.
                new Thread(new Runnable() {
                    public void run() {
                        
                        final SogouItem sogouItem = (SogouItem) trackItem;
                        final SogouClient sogouClient = new SogouClient();
                        sogouClient.coordinateDownloadURL(sogouItem, new APICoordinateURLListener() {
                            public void onSuccess(final TrackItem item) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        try {
                                            String site = SITE_TYPES[mSiteTypeIndex];
                                            mGATracker.sendEvent("Download Music", site, item.getTitle(), 0L);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        
                                        // ダウンロードする
                                        MusicDownloader.addTrackDownload(SearchActivity.this, item);
                                    }
                                });
                            }
                            // If working out the URL fails, the user is told the file was not found.
                            public void onFailure(Exception e) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(SearchActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        
                    }
                }).start();
            }
        }
        // GroovesharkItem : 音源URLの取得が必要
        else if (trackItem instanceof GroovesharkItem) {
            
                // Grooveshark items are always resolved before queuing, with no check for an
                // existing URL.
                new Thread(new Runnable() {
                    public void run() {
                        
                        final GroovesharkItem gsItem = (GroovesharkItem) trackItem;
                        final GrooveSharkClient gsClient = new GrooveSharkClient();
                        gsClient.coordinateDownloadURL(gsItem, new APICoordinateURLListener() {
                            public void onSuccess(final TrackItem item) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // ダウンロードする
                                        MusicDownloader.addTrackDownload(SearchActivity.this, item);
                                    }
                                });
                            }
                            public void onFailure(Exception e) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(SearchActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        
                    }
                }).start();
        }
        // XiamiItem : 音源URLの取得が必要
        else if (trackItem instanceof XiamiItem) {
                // 音源URLの推定処理
                new Thread(new Runnable() {
                    public void run() {
                        
                        final XiamiItem xmItem = (XiamiItem) trackItem;
                        final XiamiClient xmClient = new XiamiClient();
                        xmClient.coordinateDownloadURL(xmItem, new APICoordinateURLListener() {
                            public void onSuccess(final TrackItem item) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // ダウンロードする
                                        MusicDownloader.addTrackDownload(SearchActivity.this, item);
                                    }
                                });
                            }
                            public void onFailure(Exception e) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(SearchActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        
                    }
                }).start();
        }
        // NetEaseItem : 音源URLの取得が必要
        else if (trackItem instanceof NetEaseItem) {
                // 音源URLの推定処理
                new Thread(new Runnable() {
                    public void run() {
                        
                        final NetEaseItem neItem = (NetEaseItem) trackItem;
                        final NetEaseClient neClient = new NetEaseClient();
                        neClient.coordinateDownloadURL(neItem, new APICoordinateURLListener() {
                            public void onSuccess(final TrackItem item) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // ダウンロードする
                                        MusicDownloader.addTrackDownload(SearchActivity.this, item);
                                    }
                                });
                            }
                            public void onFailure(Exception e) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        Toast.makeText(SearchActivity.this, R.string.file_not_found, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        
                    }
                }).start();
        }
        // SoundCloudItem
        else if (trackItem instanceof SoundCloudItem) {
            
            // SoundCloud items need no lookup. The thread only posts back to the main thread,
            // where the original item is queued unchanged.
            new Thread(new Runnable() {
                public void run() {
                    
                    final SoundCloudItem scItem = (SoundCloudItem) trackItem;
                    
                    mHandler.post(new Runnable() {
                        public void run() {
                            MusicDownloader.addTrackDownload(SearchActivity.this, scItem);
                        }
                    });
                    
                }
            }).start();
        }
    }
    
    /**
     * Starts playback of the track. Every item type except a Sogou item that already has a URL
     * goes through a progress dialog that cannot be cancelled, and the dialog is hidden before the
     * player opens or the error toast shows.
     */
    private void startStreamingPlay(final TrackItem trackItem) {
        
        // SogouItem : 音源URLの取得が必要
        if (trackItem instanceof SogouItem) {
            
            SogouItem sogouItem = (SogouItem) trackItem;
            
            // A Sogou item that already has a URL opens the player directly, with no dialog and no
            // thread.
            if (sogouItem.getResourceURL() != null) {
                openMusicPlayer(sogouItem);
            }
            else {
                
                final ProgressDialog progressDialog = createProgressDialog();
                progressDialog.setOnKeyListener(new OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // 検索キーと戻るキーを無効にする
                        return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
                    }
                });
                progressDialog.show();
                
                new Thread(new Runnable() {
                    public void run() {
                        
                        final SogouItem sogouItem = (SogouItem) trackItem;
                        final SogouClient sogouClient = new SogouClient();
                        sogouClient.coordinateDownloadURL(sogouItem, new APICoordinateURLListener() {
                            public void onSuccess(final TrackItem item) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        // The dialog is hidden first so it is not left over the
                                        // list when the player activity starts.
                                        progressDialog.hide();
                                        
                                        openMusicPlayer(item);
                                    }
                                });
                            }
                            public void onFailure(Exception e) {
                                mHandler.post(new Runnable() {
                                    public void run() {
                                        progressDialog.hide();
                                        
                                        String message = getResources().getString(R.string.file_not_found);
                                        Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        });
                        
                    }
                }).start();
            }
        }
        // GroovesharkItem : 音源URLの取得が必要
        else if (trackItem instanceof GroovesharkItem) {
            
            // Grooveshark items always resolve their URL before play; the resolved item from the
            // callback is what the player receives.
            final GroovesharkItem gsItem = (GroovesharkItem) trackItem;
            
            final ProgressDialog progressDialog = createProgressDialog();
            progressDialog.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 検索キーと戻るキーを無効にする
                    return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
                }
            });
            progressDialog.show();
            
            new Thread(new Runnable() {
                public void run() {
                    
                    final GrooveSharkClient gsClient = new GrooveSharkClient();
                    gsClient.coordinateDownloadURL(gsItem, new APICoordinateURLListener() {
                        public void onSuccess(final TrackItem item) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    
                                    openMusicPlayer(item);
                                }
                            });
                        }
                        public void onFailure(Exception e) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    
                                    String message = getResources().getString(R.string.file_not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    
                }
            }).start();
        }
        // XiamiItem : 音源URLの取得が必要
        else if (trackItem instanceof XiamiItem) {
            
            // Xiami items resolve their URL the same way before play.
            final XiamiItem xmItem = (XiamiItem) trackItem;
                
            final ProgressDialog progressDialog = createProgressDialog();
            progressDialog.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 検索キーと戻るキーを無効にする
                    return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
                }
            });
            progressDialog.show();
            
            new Thread(new Runnable() {
                public void run() {
                    
                    final XiamiClient xmClient = new XiamiClient();
                    xmClient.coordinateDownloadURL(xmItem, new APICoordinateURLListener() {
                        public void onSuccess(final TrackItem item) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    
                                    openMusicPlayer(item);
                                }
                            });
                        }
                        public void onFailure(Exception e) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    
                                    String message = getResources().getString(R.string.file_not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    
                }
            }).start();
        }
        // NetEaseItem : 音源URLの取得が必要
        else if (trackItem instanceof NetEaseItem) {
            
            // NetEase items resolve their URL the same way before play.
            final NetEaseItem neItem = (NetEaseItem) trackItem;
            final ProgressDialog progressDialog = createProgressDialog();
            progressDialog.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 検索キーと戻るキーを無効にする
                    return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
                }
            });
            progressDialog.show();
            
            new Thread(new Runnable() {
                public void run() {
                    final NetEaseClient neClient = new NetEaseClient();
                    neClient.coordinateDownloadURL(neItem, new APICoordinateURLListener() {
                        public void onSuccess(final TrackItem item) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    
                                    openMusicPlayer(item);
                                }
                            });
                        }
                        public void onFailure(Exception e) {
                            mHandler.post(new Runnable() {
                                public void run() {
                                    progressDialog.hide();
                                    
                                    String message = getResources().getString(R.string.file_not_found);
                                    Toast.makeText(SearchActivity.this, message, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    
                }
            }).start();
        }
        else if (trackItem instanceof SoundCloudItem) {
            
            // SoundCloud items need no lookup. The dialog is still shown, and the thread only
            // posts back to hide it and open the player with the original item.
            final SoundCloudItem scItem = (SoundCloudItem) trackItem;
            final ProgressDialog progressDialog = createProgressDialog();
            progressDialog.setOnKeyListener(new OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    // 検索キーと戻るキーを無効にする
                    return KeyEvent.KEYCODE_SEARCH == keyCode || KeyEvent.KEYCODE_BACK == keyCode;
                }
            });
            progressDialog.show();
            
            new Thread(new Runnable() {
                public void run() {
                    mHandler.post(new Runnable() {
                        public void run() {
                            progressDialog.hide();
                            
                            openMusicPlayer(scItem);
                        }
                    });
                    
                }
            }).start();
        }
        
    }

    private void openMusicPlayer(TrackItem trackItem) {
        
        // The track and the PLAY request are stored on the shared player before
        // MusicPlayerActivity starts, so they are already in place when that activity opens.
        MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
        musicPlayer.setupTrackItem(trackItem);
        musicPlayer.setRequestStatus(MusicPlayer.RequestStatus.PLAY);
        
        startActivity(new Intent(SearchActivity.this, MusicPlayerActivity.class));
    }

    /**
     * Serves two kinds of rows from the activity's fields: one track row per element of
     * mTrackItems, plus one footer row while paging is on.
     */
    private class TrackItemsAdapter extends BaseAdapter {
        
        /**
         * For example, 20 rows with mNextLoading true give 21; an empty list gives 0 even with
         * paging on, so the footer never appears alone.
         */
        public int getCount() {
            if (mTrackItems != null) {  
                int count = mTrackItems.size();
                // ページの末尾に達した場合は更に読み込み
                if (mNextLoading &&
                    !mTrackItems.isEmpty()) {
                    count += 1;
                }
                return count;
            }
            return 0;
        }
        
        /**
         * Returns null for the footer position, so callers must check the position against the
         * list size first, as the click listener does.
         */
        public Object getItem(int position) {
            if (mTrackItems != null &&
                mTrackItems.size() > position) {
                return mTrackItems.get(position);
            }
            return null;
        }
        
        /**
         * The id is simply the position, including for the footer row.
         */
        public long getItemId(int position) {
            if (mTrackItems != null) {
                return position;
            }
            return -1;
        }
        
        /**
         * Positions below the list size get a track row and the one extra position gets the footer
         * row. convertView is reused only when its id equals the layout id checked here; otherwise
         * a new row is inflated.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            
            if (mTrackItems != null)
            {
                if (mTrackItems.size() > position) {
                    View view = convertView;
                    if (view == null || view.getId() != R.layout.list_search_cell) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.list_search_cell, null);
                    }
                    
                    TrackItem trackItem = (TrackItem)getItem(position);
                    if (trackItem != null)
                    {
                        TextView title = (TextView) view.findViewById(R.id.list_search_title);
                        title.setText(trackItem.getTitle());
                        
                        TextView subTitle = (TextView) view.findViewById(R.id.list_search_sub_title);
                        // With both artist and album the subtitle reads "Artist - Album", with one
                        // of them it shows just that one, and with neither setText is not called.
                        if (validString(trackItem.getArtist()) &&
                            validString(trackItem.getAlbum()))
                        {
                            subTitle.setText(String.format("%s - %s", trackItem.getArtist(), trackItem.getAlbum()));
                        } else if (validString(trackItem.getArtist())) {
                            subTitle.setText(trackItem.getArtist());
                        } else if (validString(trackItem.getAlbum())) {
                            subTitle.setText(trackItem.getAlbum());
                        }
                    }
                    
                    return view;
                }
                else {
                    // 「次へ」View
                    View view = convertView;
                    // The footer row has no data to bind; it is inflated as is.
                    if (view == null || view.getId() != R.layout.list_search_next) {
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        view = inflater.inflate(R.layout.list_search_next, null);
                    }
                    
                    return view;
                }
            }
            
            return null;
        }
        
    }
    
    /**
     * Builds but does not show the dialog; each caller adds its own key listener and then shows
     * it.
     */
    private ProgressDialog createProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.loading);
        progressDialog.setMessage(getResources().getString(R.string.please_wait));
        return progressDialog;
    }
    
    /**
     * Only null and the empty string count as invalid, so a string holding just a space is treated
     * as valid.
     */
    private boolean validString(String string) {
        return string != null && !string.isEmpty();
    }
    
}
