/*
 * Shows the app's playlist screen: a list of playlist groups with section headers, plus banner,
 * icon and interstitial ads and a screen-view analytics hit. onCreate sets up the list, its click
 * handlers and the ad container once. onResume then rebuilds the action bar, reloads the groups
 * from MusicManager and refreshes every ad, and onPause stops the icon-ad job and the web ad view.
 * The adapter reads the shared mTrackGroups field directly, so swapping that list and calling
 * notifyDataSetChanged is all a refresh needs. Creating and renaming custom playlists goes through
 * two dialogs that each guard against being opened twice.
 */
package com.weldalin.musicpro.android.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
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
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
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
import com.markupartist.android.widget.ActionBar.Action;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.config.AdConfig;
import com.weldalin.musicpro.android.config.AppConfig;
import com.weldalin.musicpro.android.config.IMobileConfig;
import com.weldalin.musicpro.android.libs.ads.web.AdWebView.AdWebViewListener;
import com.weldalin.musicpro.android.libs.ads.web.IMobileAdWebView;
import com.weldalin.musicpro.android.libs.db.DatabaseHelper;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.MusicPlayer;
import com.weldalin.musicpro.android.libs.media.MusicPlayerActivity;
import com.weldalin.musicpro.android.libs.media.TrackGroup;
import com.weldalin.musicpro.android.libs.media.db.PlaylistData;
import com.weldalin.musicpro.android.utils.CronJob;
import com.weldalin.musicpro.android.utils.CronJob.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.imobile.sdkads.android.FailNotificationReason;
import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.imobile.sdkads.android.ImobileSdkAdListener;

@SuppressLint("SetJavaScriptEnabled")
public class PlaylistActivity extends Activity {

	// Ad service IDs (placeholders)
	private static final String IN_MOBI_APP_ID = "YOUR_INMOBI_APP_ID";
	
	/**
	 * Numeric ids are turned into strings with Integer.toString before they reach the i-mobile SDK
	 * calls, and the icon ids are also written into the icon ad's HTML.
	 */
	private static final int IMOBILE_PUBLISHER_ID = 0;
	
	private static final int IMOBILE_MEDIA_ID = 0;
	
	private static final int IMOBILE_SPOT_INTS_ID = 0;
	
	private static final int IMOBILE_ICON_SPOT_ID = 0;

	/**
	 * Built once in onCreate and never replaced; reloadPlaylist only swaps the list it reads.
	 */
	private TrackGroupAdapter mAdapter;

	private Handler mHandler;

	/**
	 * Replaced wholesale by reloadPlaylist on every resume, so nothing should keep a reference to
	 * an older list.
	 */
	private List<TrackGroup> mTrackGroups;
	
	/**
	 * Kept so showAddPlaylistDialog can refuse to open a second copy while one is still showing.
	 */
	private AlertDialog mAddPlaylistDialog;
	
	private AlertDialog mEditPlaylistDialog;
	
	private IMBanner mInMobiAdView;
	
	private IMInterstitial mInMobiISAdView;
	
	private IMobileAdWebView mIMobileAdWebView;
	
	/**
	 * Non-null only while the icon ad refresh job is running; stopIMobileIconAdView nulls it so
	 * the next resume creates a new one.
	 */
	private CronJob mIMobileIconJob;
	
	private GoogleAnalytics mGAInstance;
	
	private Tracker mGATracker;
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The i-mobile layout is chosen when that network's ads are enabled; the other layout is
		// expected to lack the icon ad views, which later code tolerates through null checks.
		if (IMobileConfig.isAdEnabled()) {
			// i-mobile
			setContentView(R.layout.activity_playlist_ja);
		} else {
			setContentView(R.layout.activity_playlist);
		}
		
		mHandler = new Handler();
		mTrackGroups = new ArrayList<TrackGroup>();
		mAdapter = new TrackGroupAdapter();
		
		// Set Actionbar
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar_playlist);
		actionbar.setTitle(R.string.playlist);
		
		// Playlist ListView
		ListView playlist = (ListView) findViewById(R.id.playlist_listview);
		playlist.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Rows with GROUP_TYPE_NONE are section headers and fall through both branches, so
				// tapping them does nothing.
				if (mTrackGroups != null) {
					TrackGroup group = mTrackGroups.get(position);
					
					if (group.getGroupType() == TrackGroup.GROUP_TYPE_ADD) {
						
						// New playlist row
						showAddPlaylistDialog();
					} else if (group.getGroupType() == TrackGroup.GROUP_TYPE_SYSTEM
							|| group.getGroupType() == TrackGroup.GROUP_TYPE_CUSTOM) {
						
						// coordinate TrackItems
						MusicManager.coordinateTrackItems(PlaylistActivity.this, group);
						
						// Transition for TrackView
						Intent intent = new Intent(PlaylistActivity.this, TrackActivity.class);
						intent.putExtra("TrackGroup", group);
						// Tells TrackActivity whether the group is user-editable; system groups
						// get false.
						intent.putExtra("CustomPlaylistMode", 
								(group.getGroupType() == TrackGroup.GROUP_TYPE_CUSTOM));
						startActivity(intent);
					}
				}
			}
		});
		
		playlist.setOnItemLongClickListener(new OnItemLongClickListener() {
	
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The size check keeps a stale position from indexing past the end of a list that
				// reloadPlaylist may have just replaced.
				if (mTrackGroups != null && mTrackGroups.size() > position) {
					TrackGroup group = mTrackGroups.get(position);

					// Only custom playlists can be renamed
					if (group.getGroupType() == TrackGroup.GROUP_TYPE_CUSTOM) {

						showEditPlaylistDialog(group);
					}
				}
				
				// Always returning true consumes the long press, so the short-click handler does
				// not also fire and open the playlist.
				return true;
			}
		});
		
		playlist.setAdapter(mAdapter);
		
		// AdView
		if (AdConfig.isWorldRequest()) {
			// The banner is loaded here and again in onResume, so the first launch requests it
			// twice; each reload clears the container first, so no duplicate view is left behind.
			reloadInMobiAdView();
		} else {
			reloadIMobileAdView();
		}
		
		// The interstitial spot is registered and started here so that onResume can later call
		// showAdForce on it; onDestroy tears it down under the same release-mode check.
		if (IMobileConfig.isReleaseMode()) {
			// i-mobile
			ImobileSdkAd.registerSpot(this, Integer.toString(IMOBILE_PUBLISHER_ID),
					Integer.toString(IMOBILE_MEDIA_ID),
					Integer.toString(IMOBILE_SPOT_INTS_ID));
			
			ImobileSdkAd.start(Integer.toString(IMOBILE_SPOT_INTS_ID));
		}

        mGAInstance = GoogleAnalytics.getInstance(this);
        mGATracker = mGAInstance.getTracker("UA-"); // Placeholder property ID.
	}
	
	@Override
	public void onDestroy() {
		
		if (IMobileConfig.isReleaseMode()) {
			ImobileSdkAd.activityDestory();
		}
		
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		 // Set screen name for analytics.
		if (mGATracker != null) {
			mGATracker.sendView("Playlist View");
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem playingItem = menu.findItem(R.id.menu_music_player);

		if (playingItem != null) {
			// The "now playing" menu entry appears only while the shared player holds a valid
			// track.
			playingItem.setVisible(MusicPlayer.sharedInstance().isValid());
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onResume() {
		super.onResume();
		
		// Set Actionbar
		ActionBar actionbar = (ActionBar) findViewById(R.id.actionbar_playlist);
		if (actionbar != null) {
			// Actions are cleared first because onResume runs on every return to the screen;
			// without this the playing button would be added again each time.
			actionbar.removeAllActions();
			
			if (MusicPlayer.sharedInstance().isValid()) {
				actionbar.addAction(new Action() {
					
					@Override
					public void performAction(View view) {
						
						// Re-checked at tap time because playback may have stopped since the
						// button was added.
						if (MusicPlayer.sharedInstance().isValid()) {
							Intent intent = new Intent(PlaylistActivity.this, MusicPlayerActivity.class);
							intent.putExtra("now_playling", true);
							startActivity(intent);
						}
					}
					
					@Override
					public int getDrawable() {
						return R.drawable.ic_action_playing;
					}
				});
			}
		}
		
		// Reload list
		reloadPlaylist();

		// AdView
		if (AdConfig.isWorldRequest()) {
			reloadInMobiAdView();
		} else {
			reloadIMobileAdView();
		}

		// Icon ad view
		if (IMobileConfig.isAdEnabled()) {
			// Started on every resume; the matching stop happens in onPause.
			startIMobileIconAdView();
		}

		if (AdConfig.isInterstitialEnabled()) {

			// Interstitial ad
			if (AdConfig.isWorldRequest()) {
				InMobi.initialize(this, IN_MOBI_APP_ID);
				
				// The interstitial object is created once and reused, but a new load is requested
				// on every resume, so an ad is shown each time the screen comes back.
				if (mInMobiISAdView == null) {
					mInMobiISAdView = new IMInterstitial(this, IN_MOBI_APP_ID);
					
					mInMobiISAdView.setIMInterstitialListener(new IMInterstitialListener() {
						
						@Override
						public void onShowInterstitialScreen(IMInterstitial inter) {
						}
						
						@Override
						public void onLeaveApplication(IMInterstitial inter) {
						}
						
						@Override
						public void onInterstitialLoaded(IMInterstitial inter) {
							// インタースティシャル広告を表示
							mInMobiISAdView.show();
						}
						
						@Override
						public void onInterstitialInteraction(IMInterstitial inter, Map<String, String> params) {
						}
						
						@Override
						public void onInterstitialFailed(IMInterstitial inter, IMErrorCode error) {
							// エラーで失敗した場合
						}
						
						@Override
						public void onDismissInterstitialScreen(IMInterstitial inter) {
						}
					});
				}
				
				mInMobiISAdView.loadInterstitial();
			} else if (IMobileConfig.isReleaseMode()) {
				try {
					// Any exception from the SDK is swallowed so a failing ad never blocks the
					// screen.
					ImobileSdkAd.showAdForce(this, Integer.toString(IMOBILE_SPOT_INTS_ID),
							new ImobileSdkAdListener() {

								@Override
								public void onAdReadyCompleted() {
								}

								@Override
								public void onAdShowCompleted() {
								}

								@Override
								public void onAdCliclkCompleted() {
								}

								@Override
								public void onAdCloseCompleted() {
								}

								@Override
								public void onFailed(
										FailNotificationReason reason) {
								}
						
					});
				} catch (Exception e) {
					// do nothing.
				}
			}
		} else {
			
			// The review prompt is only considered when interstitials are off, so the two never
			// appear on the same resume.
			if (AppConfig.isRequestReview(this)) {
				// Request review.
				showRequestReviewDialog();
			}
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
		if (!AdConfig.isWorldRequest()) {
			// Stopped only outside world requests, while the start in onResume depends on
			// IMobileConfig.isAdEnabled instead.
			stopIMobileIconAdView();
		}
		
		if (mIMobileAdWebView != null) {
			mIMobileAdWebView.stop();
		}
	}
	
	private void startIMobileIconAdView() {
		
		TextView iconAdTitle = (TextView) findViewById(R.id.playlist_icon_adview_title);
		if(iconAdTitle != null){
			iconAdTitle.setText(getResources().getString(R.string.popular_apps));
		}
		
		final WebView iconAdView = (WebView) findViewById(R.id.playlist_icon_adview_webview);
		if (iconAdView != null) {
			iconAdView.getSettings().setBuiltInZoomControls(false);
			iconAdView.getSettings().setJavaScriptEnabled(true);
			iconAdView.setVerticalScrollbarOverlay(true);
			iconAdView.setScrollbarFadingEnabled(true);
			iconAdView.setVerticalScrollBarEnabled(false);
			iconAdView.setHorizontalFadingEdgeEnabled(true);
			iconAdView.setHorizontalScrollBarEnabled(false);
			iconAdView.setWebViewClient(new WebViewClient() {
				
				// Open ad links in the default browser
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					boolean ret = false;
					Uri uri = Uri.parse(url);
					
					// Links on an i-mobile host (the check also matches subdomains because it uses
					// endsWith) go to an external ACTION_VIEW activity and return true; any other
					// URL returns false and loads inside the WebView.
					if (uri.getHost() != null && uri.getHost().endsWith("i-mobile.co.jp")) {
						Intent intent = new Intent(Intent.ACTION_VIEW, uri);
						startActivity(intent);
						ret = true;
					}
					
					return ret;
				}
			});
			
			// Reload the icon ad every 20 seconds
			mIMobileIconJob = new CronJob(new Task() {
				
				@Override
				public void run() throws Exception {
		
					// The job's task is handed to mHandler so the WebView is only touched on the
					// thread that created the handler, here the UI thread.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
		
							// The format fills the publisher id and icon spot id into the two %d
							// slots, 4 into the icon count and true into show_title, which %s
							// renders as the text "true".
							String adTag = String.format("<html><head></head>" +
									"<body>" +
									"<script type=\"text/javascript\">" +
									"imobile_tag_ver=\"0.21\";" +
									"imobile_pid=\"%d\";" +
									"imobile_asid=\"%d\";" +
									"imobile_type=\"icon_inline\";" +
									"imobile_style={align:\"center\"};" +
									"imobile_icon={num:\"%d\",show_title:\"%s\"};" +
									"</script>" +
									"<script type=\"text/javascript\" src=\"http://spad.i-mobile.co.jp/script/adssp.js?20110215\"></script>" +
									"</body>" +
									"</html>", IMOBILE_PUBLISHER_ID, IMOBILE_ICON_SPOT_ID, 4, true);
		
							// A base URL on the ad network's domain is given so the loaded page
							// and its script run under that origin rather than a blank one.
							iconAdView.loadDataWithBaseURL("http://i-mobile.co.jp", adTag, "text/html", "UTF-8", null);
						}
					});
				}
			}, 0L, 20000L);
			
			// Each call creates a new job; stopIMobileIconAdView must run before the next start or
			// the older job keeps posting reloads.
			mIMobileIconJob.start();
		}
	}
	
	private void stopIMobileIconAdView() {
		
		if (mIMobileIconJob != null) {
			mIMobileIconJob.stop();
			mIMobileIconJob = null;
		}		
	}


	private void reloadInMobiAdView() {
		
		LinearLayout layout = (LinearLayout) findViewById(R.id.playlist_adview);
		
		if (layout != null) {
			// Clearing the container detaches the reused banner, which otherwise would still have
			// a parent and make addView below throw.
			layout.removeAllViews();
			
			if (mInMobiAdView == null) {
				// The SDK is initialised and the banner built only on the first call; later calls
				// reuse the same banner and just reload it.
				InMobi.initialize(this, IN_MOBI_APP_ID);
				mInMobiAdView = new IMBanner(this, IN_MOBI_APP_ID, IMBanner.INMOBI_AD_UNIT_320X50);
				mInMobiAdView.setIMBannerListener(new IMBannerListener() {
					
					@Override
					public void onShowBannerScreen(IMBanner arg0) {
					}
					
					@Override
					public void onLeaveApplication(IMBanner arg0) {
					}
					
					@Override
					public void onDismissBannerScreen(IMBanner arg0) {
					}
					
					@Override
					public void onBannerRequestSucceeded(IMBanner arg0) {
					}
					
					@Override
					public void onBannerRequestFailed(IMBanner arg0, IMErrorCode arg1) {
					}
					
					@Override
					public void onBannerInteraction(IMBanner arg0,
							Map<String, String> arg1) {
					}
				});
				
				// set refresh interval
				mInMobiAdView.setRefreshInterval(20); 
			}
			
			// Always true at this point, since the block above assigns the field when it was null.
			if (mInMobiAdView != null) {
				mInMobiAdView.loadBanner();
				layout.addView(mInMobiAdView);
			}
		}
	}
	
	private void reloadIMobileAdView() {
		
		final LinearLayout layout = (LinearLayout) findViewById(R.id.playlist_adview);
		if (layout != null) {
			
			try{			
				layout.removeAllViews();
				
				// i-mobile
				DisplayMetrics metrics = new DisplayMetrics();
				((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);		
				// Converts 50 dp to pixels with rounding: density 2.0 gives 100.5, truncated to
				// 100 px; density 1.5 gives 75.5, truncated to 75 px.
				int ADHeight = (int)(50 * metrics.density + 0.5f);
				
				// The previous ad view is stopped before it is dropped so two web ad views never
				// run at once.
				if (mIMobileAdWebView != null) {
					mIMobileAdWebView.stop();
					mIMobileAdWebView = null;
				}
				
				mIMobileAdWebView = new IMobileAdWebView(this);
				mIMobileAdWebView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, ADHeight));
				mIMobileAdWebView.setOnAdWebViewListener(new AdWebViewListener() {
					
					@Override
					public boolean onUrlLoading(WebView webView, Uri uri) {
						boolean ret = false;
						
						// Same rule as the icon ad: i-mobile hosts open externally and are
						// reported as handled.
						if (uri.getHost() != null && uri.getHost().endsWith("i-mobile.co.jp")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, uri);
							startActivity(intent);
							ret = true;
						}
						
						return ret;
					}
					
					@Override
					public void onFailed(WebView webView, int errorCode) {}
					
					@Override
					public void onCompleted(WebView webView) {}
					
					@Override
					public void onClicked(WebView webView, String src) {}
				});
				
				mIMobileAdWebView.start();
				layout.addView(mIMobileAdWebView);
				
			} catch (Exception e) {
				// Do nothing.
			}
		}
	}

	private void reloadPlaylist() {
		
		// The adapter reads mTrackGroups on each call, so assigning the new list and notifying is
		// enough for the ListView to redraw it.
		mTrackGroups = MusicManager.loadPlaylist(this);
		
		mAdapter.notifyDataSetChanged();
	}
	
	private void showEditPlaylistDialog(final TrackGroup group) {
		
		// A second long press while the rename dialog is open is ignored.
		if (mEditPlaylistDialog == null
				|| !mEditPlaylistDialog.isShowing()) {
			
			// Dialog's layout
			LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			
			View layout = inflater.inflate(R.layout.dialog_edit_playlist, null);
			
			final EditText editText = (EditText)layout.findViewById(R.id.dialog_edit_playlist_text);
			Button saveButton = (Button)layout.findViewById(R.id.dialog_edit_playlist_save_button);
			
			// set default name
			editText.setText(group.getTitle());
			
			final AlertDialog editDialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.playlist_name)
			.setView(layout)
			.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).create();
			
			saveButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(final View v) {
		
					// The save is posted to the handler rather than run inline, so it executes
					// after the click event has finished.
					mHandler.post(new Runnable() {
						
						@Override
						public void run() {
							
							// An empty name skips the save but still dismisses the dialog, leaving
							// the old title unchanged.
							if (editText.getText().length() > 0) {
								
								// save
								PlaylistData data = PlaylistData.getData(PlaylistActivity.this, group.getIdentifier());
								// If no stored record matches the identifier, nothing is
								// persisted, yet the in-memory title below is still changed for
								// this session's list.
								if (data != null) {
									data.setTitle(editText.getText().toString());
									data.save();
								}
								
								group.setTitle(editText.getText().toString());
								mAdapter.notifyDataSetChanged();
							}
							
							editDialog.dismiss();
						}
					});
				}
			});
			
			// show
			mEditPlaylistDialog = editDialog;
			editDialog.show();
		}
	}
	
	private void showRequestReviewDialog() {
		
		// Built and shown fresh each time, with no guard against stacking; "later" only closes the
		// dialog.
		new AlertDialog.Builder(this)
		.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(R.string.request_review_title)
		.setMessage(R.string.request_review_description)
		.setPositiveButton(R.string.request_review_button_rate_now, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Open review page
				AppConfig.doReview(PlaylistActivity.this);
			}
		}).setNegativeButton(R.string.request_review_button_later, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		}).show();
	}
	
	private void showAddPlaylistDialog() {
		// Prevents a second add dialog from opening on a repeated tap of the add row.
		if (mAddPlaylistDialog == null
				|| !mAddPlaylistDialog.isShowing()) {
			
			// Dialog's layout
			final EditText editText = new EditText(this);
			editText.setHint(R.string.playlist_name);
			editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
			editText.setSingleLine(true);
			
			mAddPlaylistDialog = new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(R.string.new_playlist)
			.setView(editText)
			.setOnKeyListener(new OnKeyListener() {

				// Swallow search and back keys
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back and search are consumed so the dialog can only be closed through its OK
					// or Cancel buttons.
					if (KeyEvent.KEYCODE_SEARCH == keyCode
							|| KeyEvent.KEYCODE_BACK == keyCode) {
						return true;
					} else {
						return false;
					}
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {

					// An empty name closes the dialog without creating anything.
					if (editText.getText().length() > 0) {
						
						// Create playlist
						TrackGroup group = new TrackGroup();
						// The identifier comes from DatabaseHelper.timestamp(); two playlists made
						// within the same timestamp tick would get the same identifier.
						group.setIdentifier(DatabaseHelper.timestamp());
						group.setTitle(editText.getText().toString());
						group.setGroupType(TrackGroup.GROUP_TYPE_CUSTOM);
						// Saved before opening TrackActivity, so the new playlist is already
						// stored when tracks are added to it in edit mode.
						MusicManager.saveCustomPlaylist(PlaylistActivity.this, group);
						
						// Transition for TrackView
						Intent intent = new Intent(PlaylistActivity.this, TrackActivity.class);
						intent.putExtra("EditPlaylistMode", true);
						intent.putExtra("CustomPlaylistMode", true);
						intent.putExtra("TrackGroup", group);
						startActivity(intent);
					}
				}
			}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Do nothing.		
				}
			}).show();
		}
	}
	
	/**
	 * Serves section headers and playlist rows from mTrackGroups, choosing the row layout by group
	 * type.
	 */
	private class TrackGroupAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list is treated as empty, giving zero rows.
			return (mTrackGroups != null) ? mTrackGroups.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range or missing data yields null instead of throwing; getView then returns
			// convertView unchanged.
			return (mTrackGroups != null && mTrackGroups.size() > position) ?
					mTrackGroups.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			// The list position doubles as the id; -1 is only returned when there is no list at
			// all.
			return (mTrackGroups != null) ? position : -1L;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final TrackGroup group = (TrackGroup)getItem(position);
			View view = convertView;
			
			if (group != null) {
				// Section header
				if (group.getGroupType() == TrackGroup.GROUP_TYPE_NONE) {
					
					// A new view is inflated unless the recycled view's id equals the header
					// layout's resource id; otherwise the recycled view is reused and only its
					// title is set.
					if (convertView == null
							|| convertView.getId() != R.layout.list_playlist_section) {
						
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.list_playlist_section, null);
					}
					
					// Title
					TextView title = (TextView) view.findViewById(R.id.list_playlist_section_title);
					title.setText(group.getTitle());
				} else {
					// Playlist row
					if (convertView == null
							|| convertView.getId() != R.layout.list_playlist_cell) {
						
						LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
						view = inflater.inflate(R.layout.list_playlist_cell, null);
					}
					
					// Title
					TextView title = (TextView) view.findViewById(R.id.list_playlist_title);
					title.setText(group.getTitle());
				}
			}
			
			return view;
		}

	}
}
