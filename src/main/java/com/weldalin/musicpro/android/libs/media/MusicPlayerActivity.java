/*
 * Shows and controls the process-wide MusicPlayer returned by MusicPlayer.sharedInstance().
 * onCreate binds the views and wires the play, skip, seek, repeat, shuffle and volume controls,
 * then either attaches to playback already running or starts it, depending on an intent extra.
 * setupMusicPlayer restores the saved repeat and shuffle settings and registers a listener whose
 * callbacks refresh the track labels, time labels, progress bar and play icon. Seek positions are
 * handled as thousandths of the track duration in milliseconds. onDestroy unregisters that
 * listener and the media button receiver, because the shared player keeps running after the screen
 * is gone.
 */
package com.weldalin.musicpro.android.libs.media;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.libs.media.MusicPlayer.MediaPlayerListener;
import com.weldalin.musicpro.android.libs.media.MusicPlayer.RepeatMode;

public class MusicPlayerActivity extends Activity {

    /**
     * Intent extra key; when it is true, onCreate only attaches to the running player and shows
     * its current track instead of calling startMediaPlayer.
     */
    public static final String EXTRA_NOW_PLAYING = "now_playling";
    /**
     * The shared player, set in onCreate before anything else uses it; the same instance is
     * reached again through sharedInstance() in every listener below.
     */
    private MusicPlayer musicPlayer;

    private ImageButton mBackButton;
    private LinearLayout mActionBarContainer;
    private TextView mArtistText;
    private TextView mTitleText;
    private TextView mAlbumText;
    private ImageView mArtworkImage;
    private ImageView mSilhouetteImage;
    private TextView mLyricsText;
    private ImageButton mPlayerButton;
    private ImageButton mPreviousButton;
    private ImageButton mNextButton;
    private TextView mPlaylistText;
    private TextView mCurrentTimeText;
    private TextView mRestTimeText;
    private SeekBar mProgressBar;
    private ImageButton mRepeatButton;
    private ImageButton mShuffleButton;
    private SeekBar mVolumeBar;
    /**
     * Created on the main thread in onCreate; progress and finish callbacks post through it, so
     * their view updates run on that thread.
     */
    private Handler mHandler;
    private AudioManager mAudioManager;
    private ProgressDialog mProgressDialog;
    private GoogleAnalytics mGAInstance;
    private Tracker mGATracker;
    private MediaButtonReceiver mMediaButtonReceiver;
    /**
     * Kept in a field so that onDestroy can unregister the same instance that setupMusicPlayer
     * registered.
     */
    private MediaPlayerListener mMediaPlayerListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.onCreate(savedInstanceState);

        // プレイヤービューの生成
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Locks the screen to the orientation it has right now, so rotating the device does not
        // switch the layout while the player is open.
        setFixedOrientation(true);
        // Hardware volume keys adjust the music stream while this screen is in front, which is the
        // same stream the volume bar controls.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        setContentView(R.layout.activity_music_player);

        // プレイヤー表示に必要なモデルオブジェクト、UI部品の初期化
        musicPlayer = MusicPlayer.sharedInstance();
        mHandler = new Handler();

        mBackButton = (ImageButton) findViewById(R.id.mp_actionbar_btn_back);
        // Back stops playback only for a streaming session with at most one track; in every other
        // case the player keeps running after the screen finishes with RESULT_OK.
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
                if (musicPlayer.isStreaming() && musicPlayer.getTrackItemsCount() <= 1) {
                    musicPlayer.stop();
                }
                MusicPlayerActivity.this.setResult(RESULT_OK);
                MusicPlayerActivity.this.finish();
            }
        });
        mActionBarContainer = (LinearLayout) findViewById(R.id.mp_actionbar_container);
        mArtistText = (TextView) findViewById(R.id.mp_actionbar_artist);
        mTitleText = (TextView) findViewById(R.id.mp_actionbar_title);
        mAlbumText = (TextView) findViewById(R.id.mp_actionbar_album);
        mLyricsText = (TextView) findViewById(R.id.mp_lyrics_text);
        mArtworkImage = (ImageView) findViewById(R.id.mp_artwork_image);
        mSilhouetteImage = (ImageView) findViewById(R.id.mp_artwork_silhouette);
        mPlayerButton = (ImageButton) findViewById(R.id.mp_btn_player);
        mPreviousButton = (ImageButton) findViewById(R.id.mp_btn_previous);
        mNextButton = (ImageButton) findViewById(R.id.mp_btn_next);
        // Reads isPlaying before acting and sets the icon to the state the call is about to
        // produce, so a paused player gets the pause icon as play() is called.
        mPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
                if (musicPlayer.isPlaying()) {
                    mPlayerButton.setImageResource(R.drawable.btn_play);
                    musicPlayer.pause();
                } else {
                    mPlayerButton.setImageResource(R.drawable.btn_pause);
                    musicPlayer.play();
                }
            }
        });
        // After the skip, the current item is read again from the player; when it is null the
        // track labels keep their old text, but the play icon is still refreshed from the player's
        // real state.
        mPreviousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
                musicPlayer.previousTrack();
                TrackItem trackItem = musicPlayer.getCurrentTrackItem();
                if (trackItem != null) {
                    updateTrackInfo(trackItem);
                }
                updatePlayerButton();
            }
        });
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
                musicPlayer.nextTrack();
                TrackItem trackItem = musicPlayer.getCurrentTrackItem();
                if (trackItem != null) {
                    updateTrackInfo(trackItem);
                }

                updatePlayerButton();
            }
        });
        mPlaylistText = (TextView) findViewById(R.id.mp_text_playlist);
        mCurrentTimeText = (TextView) findViewById(R.id.mp_text_current_time);
        mRestTimeText = (TextView) findViewById(R.id.mp_text_rest_time);
        mProgressBar = (SeekBar) findViewById(R.id.mp_seekbar_progress);
        // While dragging, only the time labels follow the thumb; the player itself is not moved
        // until the finger lifts in onStopTrackingTouch.
        mProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
                // Progress is taken as thousandths of the duration: 200000 ms at progress 250
                // gives 50000 ms, shown as "0:50", with 150000 ms ("2:30") remaining. The long
                // cast keeps duration times progress from overflowing int for long tracks.
                int currentTime = (int) ((long) musicPlayer.getDurationTime() * progress / 1000);
                int restTime = musicPlayer.getDurationTime() - currentTime;

                mCurrentTimeText.setText(convertTimeString(currentTime));
                mRestTimeText.setText(convertTimeString(restTime));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
                // The seek is issued once, on release, and uses the same thousandths mapping as
                // the labels above.
                musicPlayer.seekTime((int) ((long) musicPlayer.getDurationTime() * seekBar.getProgress() / 1000));
            }
        });
        mRepeatButton = (ImageButton) findViewById(R.id.mp_btn_repeat);
        // Cycles NO, then ALL, then SINGLE, then back to NO, using the tag string set on the
        // button by loadPlayerSettings or setPlayerSetting; a SINGLE tag matches neither test and
        // so falls back to NO. Shuffle is passed through unchanged.
        mRepeatButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicPlayer mp = MusicPlayer.sharedInstance();
                RepeatMode mode = RepeatMode.NO;
                // The tag is already set by the time a tap can arrive, because both branches of
                // onCreate call setupMusicPlayer, which calls loadPlayerSettings.
                if (mRepeatButton.getTag().equals(getResources().getString(R.string.mp_repeat_no))) {
                    mode = RepeatMode.ALL;
                } else if (mRepeatButton.getTag().equals(getResources().getString(R.string.mp_repeat_all))) {
                    mode = RepeatMode.SINGLE;
                }
                setPlayerSetting(mode, mp.isShuffleMode());
            }
        });
        mShuffleButton = (ImageButton) findViewById(R.id.mp_btn_shuffle);
        mShuffleButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                MusicPlayer mp = MusicPlayer.sharedInstance();
                // Flips shuffle and keeps the player's current repeat mode; setPlayerSetting saves
                // both values together.
                setPlayerSetting(mp.getRepeatMode(), !mp.isShuffleMode());
            }
        });

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mVolumeBar = (SeekBar) findViewById(R.id.mp_seekbar_volume);
        // The bar's range is the device's number of music volume steps, and it starts at the
        // current level.
        mVolumeBar.setMax(mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setProgress(mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        mVolumeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Every change, including the setProgress above, is written straight to the music
                // stream; flag 0 means the system volume panel is not shown.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Shown only when a streaming start begins; onTrackPrepeard hides it, and onDestroy
        // dismisses it.
        mProgressDialog = new ProgressDialog(this);
        mProgressDialog.setTitle(R.string.loading);
        mProgressDialog.setMessage(getResources().getString(R.string.please_wait));

        // Intentを見て、すでに楽曲が再生中か判定
        Intent intent = getIntent();
        boolean isPlaying = intent.getBooleanExtra(EXTRA_NOW_PLAYING, false);
        // Both branches call setupMusicPlayer first, so the listener and the restored settings are
        // in place before startMediaPlayer runs and before the track labels are filled.
        if (isPlaying) {
            // 再生中の場合 => そのまま再生状態を表示
            setupMusicPlayer();
            updateTrackInfo(musicPlayer.getCurrentTrackItem());
        } else {
            // 非再生中の場合 => 再生を開始
            setupMusicPlayer();
            musicPlayer.startMediaPlayer();
            updateTrackInfo(musicPlayer.getCurrentTrackItem());
            // Only streaming starts show the wait dialog; for local tracks, the labels are simply
            // filled in straight away.
            if (musicPlayer.isStreaming()) {
                mProgressDialog.show();
            }
        }

        // Google Analyticsの設定
        mGAInstance = GoogleAnalytics.getInstance(this);
        mGATracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

        // メディアボタンの受信 (画面を閉じるまで)
        mMediaButtonReceiver = new MediaButtonReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
        // Android 13 added the export flag to runtime receiver registration, while older versions
        // use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The keys come from outside the app.
            registerReceiver(mMediaButtonReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mMediaButtonReceiver, filter);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Google Analytics (画面表示)
        if (mGATracker != null) {
            // Sent each time the activity becomes visible, including on a return from the
            // background, not only the first time it opens.
            mGATracker.sendView("Music Player View");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of onCreate; the receiver calls into this
        // activity's buttons.
        unregisterReceiver(mMediaButtonReceiver);
        // The shared player outlives the screen: it no longer calls this screen back.
        musicPlayer.unregisterMediaPlayerListener(mMediaPlayerListener);

        // Runs after the listener is unregistered, so no later onTrackPrepeard can call hide() on
        // the field once it has been set to null.
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            mProgressDialog = null;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so the options menu is created empty.
        return true;
    }

    /**
     * true locks the screen to the current landscape or portrait orientation, and any other
     * configuration value leaves the request as it is; false returns control to the system with
     * UNSPECIFIED.
     */
    private void setFixedOrientation(boolean fixed) {
        if (fixed) {
            // 現在の方向に固定（ロック）
            Configuration configuration = getResources().getConfiguration();
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            // 方向の固定を解除
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    /**
     * Sets the icon from the player's actual state, unlike the play button's click handler, which
     * sets it from the state it expects to reach.
     */
    private void updatePlayerButton() {
        MusicPlayer musicPlayer = MusicPlayer.sharedInstance();
        if (musicPlayer.isPlaying()) {
            mPlayerButton.setImageResource(R.drawable.btn_pause);
        } else {
            mPlayerButton.setImageResource(R.drawable.btn_play);
        }
    }

    /**
     * Loads the settings first, so the repeat and shuffle buttons have their tags and icons, then
     * builds the listener and registers it with the shared player. Each call replaces
     * mMediaPlayerListener, and onCreate calls this method once.
     */
    private void setupMusicPlayer() {
        if (musicPlayer == null) {
            musicPlayer = MusicPlayer.sharedInstance();
        }

        loadPlayerSettings();

        mMediaPlayerListener = new MediaPlayerListener() {

            @Override
            public void onTrackPrepeard(TrackItem trackItem) {
                mProgressDialog.hide();
                updateTrackInfo(trackItem);

                // Google Analytics (再生)
                try {
                    mGATracker.sendEvent("Music Player", "Now Playing", trackItem.getTitle(), 0L);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onTrackSeekComplete(TrackItem trackItem) {
                updatePlayerButton();
            }

            @Override
            public void onTrackProgress(TrackItem trackItem, final int currentTime, final int durationTime) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mProgressBar.isPressed()) {
                            mCurrentTimeText.setText(convertTimeString(currentTime));
                            mRestTimeText.setText(convertTimeString(Math.max(durationTime - currentTime, 0)));
                            int position = (int) ((double) currentTime / (double) durationTime * 1000);
                            mProgressBar.setProgress(position);
                        }
                        updatePlayerButton();
                    }
                });
            }

            @Override
            public void onTrackFinished(TrackItem trackItem) {
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mProgressBar.setProgress(0);
                        mCurrentTimeText.setText("0:00");
                        mRestTimeText.setText("0:00");

                        updatePlayerButton();
                    }
                });
            }

            @Override
            public void onMediaPlayerError(int what, int extra) {
                updatePlayerButton();
            }

            @Override
            public void onUnknownError(Exception e) {
                updatePlayerButton();
            }

            @Override
            public void onPlaylistFinished() {
                // アクティビティを終了
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onBufferingUpdate(int percent) {
                updatePlayerButton();
            }
        };
        musicPlayer.registerMediaPlayerListener(mMediaPlayerListener);
    }

    /**
     * Reads the "mpc" preferences, where repeat is stored as 0 for NO, 1 for SINGLE and 2 for ALL,
     * with any other value treated as NO. It applies them to the player and sets each button's
     * icon and tag to match; with nothing stored, shuffle is off and repeat is NO.
     */
    private void loadPlayerSettings() {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("mpc", Activity.MODE_PRIVATE);
        boolean shuffle = prefs.getBoolean("MP_ShuffleMode", false);
        int repeat = prefs.getInt("MP_RepeatMode", 0);
        MusicPlayer mp = MusicPlayer.sharedInstance();
        if (mp.isShuffleMode() != shuffle) {
            mp.setShuffleMode(shuffle);
        }

        if (shuffle) {
            mShuffleButton.setImageResource(R.drawable.btn_shuffle_on);
            mShuffleButton.setTag(getResources().getString(R.string.mp_shuffle_on));
        } else {
            mShuffleButton.setImageResource(R.drawable.btn_shuffle_off);
            mShuffleButton.setTag(getResources().getString(R.string.mp_shuffle_off));
        }
        if (repeat == 1) {
            mRepeatButton.setImageResource(R.drawable.btn_repeat_single);
            mRepeatButton.setTag(getResources().getString(R.string.mp_repeat_single));
            mp.setRepeatMode(RepeatMode.SINGLE);
        } else if (repeat == 2) {
            mRepeatButton.setImageResource(R.drawable.btn_repeat_all);
            mRepeatButton.setTag(getResources().getString(R.string.mp_repeat_all));
            mp.setRepeatMode(RepeatMode.ALL);
        } else {
            mRepeatButton.setImageResource(R.drawable.btn_repeat_no);
            mRepeatButton.setTag(getResources().getString(R.string.mp_repeat_no));
            mp.setRepeatMode(RepeatMode.NO);
        }
    }

    /**
     * Mirrors loadPlayerSettings in the other direction: it applies the modes to the player and
     * the buttons, and stores them with the same integer codes. putBoolean returns the same
     * editor, and commit() writes the values synchronously before returning.
     */
    private void setPlayerSetting(RepeatMode repeatMode, boolean shuffleMode) {
        SharedPreferences prefs = getApplicationContext().getSharedPreferences("mpc", Activity.MODE_PRIVATE);
        Editor editor = prefs.edit();
        editor = editor.putBoolean("MP_ShuffleMode", shuffleMode);

        MusicPlayer mp = MusicPlayer.sharedInstance();
        if (mp.isShuffleMode() != shuffleMode) {
            mp.setShuffleMode(shuffleMode);
        }

        if (shuffleMode) {
            mShuffleButton.setImageResource(R.drawable.btn_shuffle_on);
            mShuffleButton.setTag(getResources().getString(R.string.mp_shuffle_on));
        } else {
            mShuffleButton.setImageResource(R.drawable.btn_shuffle_off);
            mShuffleButton.setTag(getResources().getString(R.string.mp_shuffle_off));
        }

        if (repeatMode == RepeatMode.SINGLE) {
            mRepeatButton.setImageResource(R.drawable.btn_repeat_single);
            mRepeatButton.setTag(getResources().getString(R.string.mp_repeat_single));
            mp.setRepeatMode(RepeatMode.SINGLE);
            editor.putInt("MP_RepeatMode", 1);
        } else if (repeatMode == RepeatMode.ALL) {
            mRepeatButton.setImageResource(R.drawable.btn_repeat_all);
            mRepeatButton.setTag(getResources().getString(R.string.mp_repeat_all));
            mp.setRepeatMode(RepeatMode.ALL);
            editor.putInt("MP_RepeatMode", 2);
        } else {
            mRepeatButton.setImageResource(R.drawable.btn_repeat_no);
            mRepeatButton.setTag(getResources().getString(R.string.mp_repeat_no));
            mp.setRepeatMode(RepeatMode.NO);
            editor.putInt("MP_RepeatMode", 0);
        }
        editor.commit();
    }

    /**
     * The counter is 1-based, so index 2 of 5 tracks shows "3/5". It is updated even when
     * trackItem is null, in which case the remaining labels keep their previous text.
     */
    private void updateTrackInfo(TrackItem trackItem) {
        // プレイリスト表示の更新
        mPlaylistText.setText(String.format("%d/%d",
                musicPlayer.getCurrentTrackIndex() + 1,
                musicPlayer.getTrackItemsCount()));

        if (trackItem != null) {
            // タイトルなどの情報を更新
            mArtistText.setText(trackItem.getArtist());
            mTitleText.setText(trackItem.getTitle());
            mAlbumText.setText(trackItem.getAlbum());
            // Removing the album view first means the addView below never sees a view that already
            // has a parent, which would throw; with an empty or null album the line disappears
            // from the bar.
            mActionBarContainer.removeView(mAlbumText);
            if (trackItem.getAlbum() != null && !trackItem.getAlbum().isEmpty()) {
                mActionBarContainer.addView(mAlbumText);
            }

            // 歌詞の表示を更新
            if (trackItem.getLyrics() != null) {
                mLyricsText.setText(trackItem.getLyrics());
                mSilhouetteImage.setVisibility(View.VISIBLE);
            } else {
                mLyricsText.setText(null);
                mSilhouetteImage.setVisibility(View.INVISIBLE);
            }

            // アルバムアートの表示
            Bitmap bitmap = trackItem.loadArtworkImageFromDisk(this);
            // Artwork saved on the device takes priority over the URL. The placeholder img_note is
            // used when loading fails or there is no URL; a cancelled load leaves the view to the
            // load that replaced it.
            if (bitmap != null) {
                // 端末上に保存されている画像を表示
                mArtworkImage.setImageBitmap(bitmap);
            } else {
                // アルバムアートワークの画像をImageLoaderを利用して非同期に読み込み
                if (trackItem.getArtworkURL() != null) {
                    ImageLoader loader = ImageLoader.getInstance();
                    // loadImage is not bound to a view, so the listener sets the bitmap itself;
                    // until it completes or fails, the previous artwork stays on screen.
                    loader.loadImage(trackItem.getArtworkURL(), new ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String imageUri, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                            mArtworkImage.setImageResource(R.drawable.img_note);
                        }

                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            mArtworkImage.setImageBitmap(loadedImage);
                        }

                        @Override
                        public void onLoadingCancelled(String imageUri, View view) {
                        }
                    });
                }
                else {
                    mArtworkImage.setImageResource(R.drawable.img_note);
                }
            }
        }
    }

    /**
     * Turns milliseconds into "m:ss", or "h:mm:ss" from one hour up, dropping any remaining
     * milliseconds. For example, 3725400 ms becomes 3725 s, which is 1 h, 2 min and 5 s, or
     * "1:02:05", and 65000 ms becomes "1:05".
     */
    private String convertTimeString(int duration) {
        String timeString;

        duration /= 1000;
        int hour = duration / 3600;
        int min = (duration - (hour*3600)) / 60;
        int sec = (duration - (hour*3600) - (min*60));

        if (hour > 0) {
            timeString = String.format("%d:%02d:%02d", hour, min, sec);
        } else {
            timeString = String.format("%d:%02d", min, sec);
        }

        return timeString;
    }

    // Receives media button broadcasts
    public class MediaButtonReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_MEDIA_BUTTON.equals(action)) {
                KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                // A single press arrives as a down event and an up event; acting only on
                // ACTION_DOWN makes each press count once.
                if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
                    return;
                }
                // The keys take the buttons' own paths, so the screen is refreshed as on a tap.
                switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        mPlayerButton.performClick();
                        break;
                    // PLAY and PAUSE click the toggle only when it would move the player to the
                    // requested state, so a play key during playback does nothing; key codes not
                    // listed here are ignored.
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        if (!musicPlayer.isPlaying()) {
                            mPlayerButton.performClick();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        if (musicPlayer.isPlaying()) {
                            mPlayerButton.performClick();
                        }
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mNextButton.performClick();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mPreviousButton.performClick();
                        break;
                }
            }
        }
    }

}
