/*
 * Plays a list of tracks through one Android MediaPlayer at a time, with repeat and shuffle over a
 * play order. A group is loaded with setupTrackGroup or setupTrackItem. startMediaPlayer then
 * creates and prepares a new MediaPlayer. Its callbacks start playback when the requested status
 * is PLAY, and on completion they restart, advance or finish according to the repeat mode. The
 * play position currentOrderIndex maps to a track index either directly or through shuffleOrders,
 * which a small built-in random generator fills. A background timer reports progress to the
 * registered MediaPlayerListener every 500 ms, and requestStatus records what was asked for, so
 * asynchronous preparation and call interruptions can restore it.
 */
package com.weldalin.musicpro.android.libs.media;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.os.Handler;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * MP3の再生を司るメインクラス
 *  <p>
 *  プレイリスト制御や、プレイヤー設定、再生要求に基づくMediaPlayerの制御を司ります。
 *
 */
public class MusicPlayer {
    
    /** シングルトン */
    private static MusicPlayer SINGLETON = null;
    
    private final Handler handler = new Handler();
    
    /** プレイヤー状態 */
    public static enum RequestStatus {
        /** play */
        PLAY,
        /** stop */
        STOP, 
        /** pause */
        PAUSE
    }
    
    /** リピート状態 */
    public static enum RepeatMode {
        /**
         * NO stops when the next position would be the start position again, ALL keeps cycling
         * through the group, and SINGLE restarts the same track at each completion.
         */
        NO,
        ALL, 
        SINGLE
    }
    
    /** プレイヤーリスナ */
    public interface MediaPlayerListener {
        /** MediaPlayerリソース準備完了 */
        void onTrackPrepeard(TrackItem trackItem);
        
        /** MediaPlayer再生中のトラック再生進捗 */
        void onTrackProgress(TrackItem trackItem, int curruntTime, int totalTime);
        
        /** トラック再生終了 */
        void onTrackFinished(TrackItem trackItem);
        
        /** MediaPlayerシークコンプリート */
        void onTrackSeekComplete(TrackItem trackItem);
        
        /** MediaPlayer再生終了 */
        void onPlaylistFinished();
        
        /** ネットワークストリームのバッファリング情報 */
        void onBufferingUpdate(int percent);
        
        /** エラー */
        void onMediaPlayerError(int what, int extra);
        
        /** その他例外 */
        void onUnknownError(Exception exception);
    }
    
    /** トラックアイテムリスナ */
    public interface TrackItemListener {
        /** トラック再生完了 */
        void onTrackPlaybackCompleted(TrackItem trackItem);
    }
    
    /** AndroidのMediaPlayerクラス */
    private MediaPlayer mediaPlayer;
    
    /** トラックグループ */
    private TrackGroup trackGroup;
    
    /** カレントトラック */
    private TrackItem currentTrackItem;
    
    /** トラックのオーダー位置 */
    private int currentOrderIndex;
    
    /** 正常性フラグ */
    private boolean readyToPlay;
    
    /** 再生要求状態 */
    private RequestStatus requestStatus;
    
    /** リピート状態 */
    private RepeatMode repeatMode;
    
    /** シャッフルフラグ */
    private boolean shuffleMode;
    
    /** MediaPlayerリスナ */
    private MediaPlayerListener mediaPlayerListener;
    
    /** トラックアイテムリスナ */
    private TrackItemListener trackItemListener;
    
    /** 再生時間計測用スレッド */
    private MediaTimer mediaTimer = new MediaTimer();
    
    /** シャッフルオーダー */
    private int[] shuffleOrders;
    
    /** シャッフル制御用Break Point */
    private int mediaStartIndex;
    
    /** コンストラクタ */
    public MusicPlayer() {
        // トラック再生時間取得ループ制御
        mediaTimer.start();
        
        // Starts at the first position in the PLAY state, so the first prepared track starts by
        // itself unless pause or stop is requested before preparation ends.
        currentOrderIndex = 0;
        requestStatus = RequestStatus.PLAY;
        repeatMode = RepeatMode.NO;
        shuffleMode = false;
        readyToPlay = false;
    }
    
    /**
     * シングルトンインスタンス取得
     * @return シングルトンインスタンス
     */
    public static MusicPlayer sharedInstance() {
        // The instance is created on the first call, and every later call returns that same
        // instance, whose progress timer keeps running from then on.
        if (SINGLETON == null) {
            SINGLETON = new MusicPlayer();
        }
        return SINGLETON;
    }
    
    private static long timestamp() {
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());
        return cal.getTimeInMillis();
    }
    
    /**
     * startIndex is both the first play position and the stop point for NO repeat mode. Only
     * currentTrackItem is selected here, and nothing is prepared until startMediaPlayer. An empty
     * group leaves currentTrackItem null, and when shuffle is on, setShuffleMode replaces the
     * zero-filled shuffleOrders.
     */
    public void setupTrackGroup(TrackGroup trackGroup, int startIndex) {
        this.trackGroup = trackGroup;
        this.mediaStartIndex = startIndex;
        this.currentOrderIndex = startIndex;
        this.currentTrackItem = null;
        
        this.shuffleOrders = new int[trackGroup.trackCount()];
        if (trackGroup.trackCount() > 0) {
            this.currentTrackItem = trackGroup.getTrack(currentOrderIndex);
        }
        
        // setShuffleMode keeps the start track at the start position; the start position is
        // written back afterwards.
        if (shuffleMode) {
            setShuffleMode(shuffleMode);
            this.mediaStartIndex = startIndex;
            this.currentOrderIndex = startIndex;
        }
    }
    
    /**
     * With a one-track group the next position always equals the start, so in NO mode each
     * completion goes to playFinished rather than nextTrack.
     */
    public void setupTrackItem(TrackItem trackItem) {
        List<TrackItem> tracks = new ArrayList<TrackItem>();
        tracks.add(trackItem);
        
        TrackGroup trackGroup = new TrackGroup(0L, "__STREAMING__", tracks);
        setupTrackGroup(trackGroup, 0);
    }
    
    /**
     * If setup left no current track, getResourceURL throws inside initMediaPlayer's try block,
     * and the exception is passed to onUnknownError.
     */
    public void startMediaPlayer() {
        initMediaPlayer(currentTrackItem);
    }
    
    /**
     * The callbacks set below read the shared fields, not trackItem. Each listener call sits in
     * its own try/catch, so a missing or failing MediaPlayerListener only prints a stack trace and
     * does not stop the steps that follow it.
     */
    public void initMediaPlayer(TrackItem trackItem) {
        if (mediaPlayer != null) {
            mediaPlayer.isPlaying();
        }
        
        // MediaPlayerの初期化処理
        releaseMediaPlayer();
        // The old player is released just above, so at most one player is held at a time.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        
        // MediaPlayerリソースキャッシュ完了時の処理
        mediaPlayer.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Marks the track as prepared, so the completion check below accepts its
                // completion.
                readyToPlay = true;
                
                try {
                    mediaPlayerListener.onTrackPrepeard(getCurrentTrackItem());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                try {
                    // Only a PLAY request starts the track. playFinished sets PAUSE before
                    // preparing, so the track it prepares waits without playing.
                    if (requestStatus == RequestStatus.PLAY) {
                        doPlay();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        // バッファリング進捗の受信
        mediaPlayer.setOnBufferingUpdateListener(new OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent) {
                try {
                    mediaPlayerListener.onBufferingUpdate(percent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            
        });
        
        // MediaPlayer再生終了時の処理
        mediaPlayer.setOnCompletionListener(new OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // readyToPlay becomes true in onPrepared and on a SINGLE restart, and is cleared
                // here and before setDataSource. A completion that arrives without a successful
                // prepare is ignored, and so is a second completion for the same start. This
                // includes the completion Android sends after onError returns false.
                if (!readyToPlay) {
                    return;
                }
                readyToPlay = false;
                
                // The track listener is optional and checked for null, while mediaPlayerListener
                // is not checked and relies on the catch.
                if (trackItemListener != null) {
                    try {
                        trackItemListener.onTrackPlaybackCompleted(currentTrackItem);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                
                try {
                    mediaPlayerListener.onTrackFinished(currentTrackItem);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                
                try {
                    // SINGLE repeats the same track without preparing it again, so the track
                    // stays ready for its next completion. It wins over the playlist order.
                    if (repeatMode == RepeatMode.SINGLE) {
                        readyToPlay = true;
                        doRestart();
                    } else if (isNextPlayable()) {
                        nextTrack();
                    } else {
                        playFinished();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        mediaPlayer.setOnSeekCompleteListener(new OnSeekCompleteListener() {
            @Override
            public void onSeekComplete(MediaPlayer mp) {
                try {
                    mediaPlayerListener.onTrackSeekComplete(getCurrentTrackItem());
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        
        // MediaPlayer再生時のエラー
        mediaPlayer.setOnErrorListener(new OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                try {
                    mediaPlayerListener.onMediaPlayerError(what, extra);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return false;
            }
        });
        
        // リソースロード要求( IllegalArgumentException | IllegalStateException | IOException)
        // MediaPlayer再生準備
        try {
            readyToPlay = false;
            // A failure here, including a null track or URL, skips prepareAsync, leaves
            // readyToPlay false and is reported through onUnknownError, so no prepare callback
            // follows.
            mediaPlayer.setDataSource(trackItem.getResourceURL());
            mediaPlayer.prepareAsync();
        } catch (Exception ex) {
            ex.printStackTrace();
            try {
                mediaPlayerListener.onUnknownError(ex);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        
    }
    
    /**
     * MediaPlayerのリリース
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer == null) {
            return;
        }
        
        // stop() has its own try block so that its failure does not skip reset and release.
        try {
            mediaPlayer.stop();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.release();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // The player is reset and released even if stop() throws, for example on a player
            // that was never prepared. Later null checks then treat the player as gone.
            mediaPlayer = null;
        }
    }
    
    /**
     * MediaPlayerリスナの登録
     * @param listener リスナインスタンス
     */
    public void registerMediaPlayerListener(MediaPlayerListener listener) {
        // Only one listener is held, and a new registration replaces the previous one.
        mediaPlayerListener = listener;
    }
    
    /**
     * MediaPlayerリスナの登録解除 (登録中のリスナが同じ場合のみ)
     * @param listener リスナインスタンス
     */
    public void unregisterMediaPlayerListener(MediaPlayerListener listener) {
        // The comparison is by identity, so a caller whose listener was already replaced cannot
        // clear the newer one.
        if (mediaPlayerListener == listener) {
            mediaPlayerListener = null;
        }
    }
    
    /**
     * TrackItemリスナの登録
     * @param listener リスナインスタンス
     */
    public void registerTrackItemListener(TrackItemListener listener) {
        trackItemListener = listener;
    }
    
    // 再生制御 ---------------------------------------------------------------
    /**
     * 再生<br>
     * 再生状態を[PLAY]に変更したうえで、MediaPlayer#start()を実行
     */
    public void play() {
        // If the track is still preparing, this PLAY status makes onPrepared start it later.
        requestStatus = RequestStatus.PLAY;
        doPlay();
    }
    
    /**
     * 再生
     */
    private void doPlay() {
        // Without a player this does nothing, and an exception from start() is only printed.
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.start();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * リスタート
     */
    public void restart() {
        doRestart();
    }
    
    /**
     * Seekヘッダ移動
     */
    private void doRestart() {
        // Seeks to the start and reports zero progress at once, before the timer's next tick, then
        // plays or pauses according to requestStatus. The SINGLE repeat path and restart() both
        // use it.
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.seekTo(0);
            if (mediaPlayerListener != null) {
                mediaPlayerListener.onTrackProgress(getCurrentTrackItem(), 0, 0);
            }
            
            // 再生要求状態に従って処理
            if (requestStatus == RequestStatus.PLAY) {
                mediaPlayer.start();
            } else {
                mediaPlayer.pause();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * 一時停止<br>
     * リクエストステータスを変更して、doPause()を呼び出す
     */
    public void pause() {
        // Recording PAUSE keeps onPrepared and doRestart from starting playback later, for example
        // when the next track finishes preparing.
        requestStatus = RequestStatus.PAUSE;
        doPause();
    }
    
    /**
     * 一時停止<br>
     * MediaPlayer#pause()を実行
     */
    private void doPause() {
        if (mediaPlayer == null) {
            return;
        }
        try {
            mediaPlayer.pause();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * 停止<br>
     * リクエストステータス状態を[STOP]に変更して、doStop()を呼び出す
     */
    public void stop() {
        // STOP discards the group and the track, so isValid returns false and a new setup call is
        // needed before anything can play again.
        requestStatus = RequestStatus.STOP;
        doStop();
    }
    
    /**
     * 停止<br>
     * MediaPlayerのリソースをリリースし、トラックグループとトラックアイテムを初期化
     */
    private void doStop() {
        releaseMediaPlayer();
        trackGroup = null;
        currentTrackItem = null;
    }
    
    /**
     * 着信時の再生状態復元
     */
    public void startForCallEvent() {
        // 着信直前まで再生していたら再生
        if (requestStatus == RequestStatus.PLAY) {
            // A pause or stop requested during the call keeps playback stopped when the call ends.
            doPlay();
        }
    }
    
    /**
     * 着信時の一時停止<br>
     * pause()は再生制御(requestStatus)も変更するので、着信時は変更しないdoPause()を使用
     */
    public void pauseForCallEvent() {
        doPause();
    }
    
    /**
     * 再生中判定
     * @return
     */
    public boolean isPlaying() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isPlaying();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    
    public boolean isLooping() {
        if (mediaPlayer != null) {
            try {
                return mediaPlayer.isLooping();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return false;
    }
    
    public boolean isStreaming() {
        TrackItem trackItem = getCurrentTrackItem();
        if (trackItem == null) {
            return false;
        }
        String resourceURL = trackItem.getResourceURL();
        if (resourceURL == null) {
            return false;
        }
        // Any URL that starts with http counts as streaming, which includes https, and a missing
        // track or URL counts as not streaming.
        return resourceURL.startsWith("http");
    }
    
    
    // トラック操作
    /**
     * 有効性判定
     * @return
     */
    public boolean isValid() {
        // stop() clears both fields, and an empty group leaves the track null.
        return trackGroup != null && getCurrentTrackItem() != null;
    }
    
    /** 次のトラックへ移動 */
    public void nextTrack() {
        // Does nothing without a live player, so it works only after startMediaPlayer. The new
        // track is prepared, then starts or waits according to requestStatus.
        if (mediaPlayer == null) {
            return;
        }
        if (trackGroup == null) {
            return;
        }
        
        int trackIndex = moveTrackIndex(1);
        if (trackIndex != -1) {
            this.currentTrackItem = trackGroup.getTrack(trackIndex);
            initMediaPlayer(this.currentTrackItem);
        }
    }
    
    /** 前のトラックへ移動 */
    public void previousTrack() {
        if (mediaPlayer == null) {
            return;
        }
        if (trackGroup == null) {
            return;
        }
        
        // 再生時間を確認
        if (mediaPlayer.getCurrentPosition() > 3000) {
            mediaPlayer.seekTo(0);
        } else {
            int trackIndex = moveTrackIndex(-1);
            if (trackIndex != -1) {
                this.currentTrackItem = trackGroup.getTrack(trackIndex);
                initMediaPlayer(this.currentTrackItem);
            }
        }
    }
    
    /**
     * Advances one position, which after a NO-mode completion is the start position again, and
     * prepares that track paused before it calls onPlaylistFinished. Without a player or group it
     * returns before that notification.
     */
    public void playFinished() {
        if (mediaPlayer == null) {
            return;
        }
        if (trackGroup == null) {
            return;
        }
        
        int trackIndex = moveTrackIndex(1);
        if (trackIndex != -1) {
            this.currentTrackItem = trackGroup.getTrack(trackIndex);
            this.requestStatus = RequestStatus.PAUSE;
            initMediaPlayer(this.currentTrackItem);
        }
        
        try {
            mediaPlayerListener.onPlaylistFinished();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * トラック移動操作
     * @param step
     */
    private int moveTrackIndex(int step) {
        // Returns -1 for a missing or empty group, and callers then keep the current track.
        int trackIndex = -1;
        if (trackGroup == null || trackGroup.trackCount() <= 0) {
            return trackIndex;
        }
        
        // Adding count plus step keeps the sum non-negative for step -1 before the modulo. With
        // five tracks at position 4, step 1 gives (4 + 6) % 5 = 0, and step -1 gives (4 + 4) % 5 =
        // 3.
        this.currentOrderIndex += Math.abs(trackGroup.trackCount() + step);
        this.currentOrderIndex %= (trackGroup.trackCount());
        if (shuffleMode) {
            // シャッフルモード
            if (shuffleOrders == null || this.currentOrderIndex == mediaStartIndex) {
                setShuffleMode(shuffleMode);
            }
            // シャッフル順番から次トラック
            trackIndex = shuffleOrders[this.currentOrderIndex];
        } else {
            trackIndex = this.currentOrderIndex;
        }
        return trackIndex;
    }
    
    /**
     * リピート状態に基づき、再生可能かどうかを返す
     * @return
     */
    private boolean isNextPlayable() {
        // In ALL and SINGLE modes a non-empty group always has a next track, and only NO mode
        // stops at the start position.
        if (trackGroup == null || trackGroup.trackCount() <= 0) {
            return false;
        }
        if (repeatMode == RepeatMode.NO) {
            int nextIndex = (currentOrderIndex + 1) % trackGroup.trackCount();
            
            // 繰り返し無しでのBreakPointの確認
            if (nextIndex == mediaStartIndex) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * シャッフル中かどうかを返す
     * @return
     */
    public boolean isShuffleMode() {
        return shuffleMode;
    }
    
    /**
     * シャッフル状態の設定
     * @param shuffleMode
     */
    public void setShuffleMode(boolean shuffleMode) {
        // Turning shuffle off from on makes the playing track's list index the current position,
        // as currentOrderIndex is then read directly as the track index.
        if (!shuffleMode && this.shuffleMode && trackGroup != null && trackGroup.trackCount() > 0) {
            currentOrderIndex = getCurrentTrackIndex();
        }
        this.shuffleMode = shuffleMode;
        
        if (!shuffleMode || trackGroup == null || trackGroup.trackCount() <= 0) {
            return;
        }
        
        // 各位置をランダムな位置と入れ替えてシャッフル
        shuffleOrders = new int[trackGroup.trackCount()];
        for (int index = 0; index < shuffleOrders.length; index++) {
            shuffleOrders[index] = index;
        }
        
        int upperBound = trackGroup.trackCount();
        for (int index = 0; index < shuffleOrders.length; index++) {
            // nextInt returns 0 to upperBound - 1, so randomNumber is a valid index into the
            // array.
            int randomNumber = SFMT19937.nextInt(upperBound);
            int tmp = shuffleOrders[randomNumber];
            shuffleOrders[randomNumber] = shuffleOrders[index];
            shuffleOrders[index] = tmp;
        }
        // The current track keeps its position in the new order, so no track is skipped or played
        // twice.
        for (int index = 0; index < shuffleOrders.length; index++) {
            // Finds where track currentOrderIndex landed and swaps it back. With position 1 and
            // order [2,0,3,1], the 1 at index 3 takes the 0 and the order becomes [2,1,3,0].
            if (shuffleOrders[index] == currentOrderIndex) {
                shuffleOrders[index] = shuffleOrders[currentOrderIndex];
                shuffleOrders[currentOrderIndex] = currentOrderIndex;
            }
        }
        // After the swap this equals currentOrderIndex, so the shuffled cycle ends when play
        // returns to the current position.
        mediaStartIndex = getCurrentTrackIndex();
    }
    
    public RequestStatus getRequestStatus() {
        return requestStatus;
    }
    
    public void setRequestStatus(RequestStatus requestStatus) {
        // Changes only the recorded request without touching the player, and takes effect at the
        // next prepare, restart or call event.
        this.requestStatus = requestStatus;
    }
    
    public RepeatMode getRepeatMode() {
        return repeatMode;
    }
    
    public void setRepeatMode(RepeatMode repeatMode) {
        // Read at each completion, so a change applies from the end of the current track.
        this.repeatMode = repeatMode;
    }
    
    
    // 状態確認・操作 -----------------------------------------------------------
    /**
     * カレントトラックを取得
     * @return
     */
    public TrackItem getCurrentTrackItem() {
        return currentTrackItem;
    }
    
    /**
     * 現在の再生時間を返す
     * @return
     */
    public int getCurrentTime() {
        // -1 means no player; otherwise the value is MediaPlayer's position in milliseconds.
        if (mediaPlayer != null) {
            return mediaPlayer.getCurrentPosition();
        } else {
            return -1;
        }
    }
    
    /**
     * 全体の再生時間を返す
     * @return
     */
    public int getDurationTime() {
        if (mediaPlayer != null) {
            return mediaPlayer.getDuration();
        } else {
            return -1;
        }
    }
    
    /**
     * トラック数を取得
     * @return
     */
    public int getTrackItemsCount() {
        if (trackGroup != null) {
            return trackGroup.trackCount();
        } else {
            return 0;
        }
    }
    
    /**
     * カレントトラック位置を取得
     * @return
     */
    public int getCurrentTrackIndex() {
        // Returns -1 for a missing or empty group. In shuffle mode the play position maps through
        // shuffleOrders, and an order is drawn first if none exists; otherwise the position is the
        // track index.
        int index = -1;
        if (trackGroup == null || trackGroup.trackCount() <= 0) {
            return index;
        }
        
        if (shuffleMode) {
            // シャッフルモード
            if (shuffleOrders == null) {
                setShuffleMode(shuffleMode);
            }
            index = shuffleOrders[currentOrderIndex];
        } else {
            index = currentOrderIndex;
        }
        return index;
    }
    
    /**
     * 再生ポインタの移動
     * @param seekTime
     */
    public void seekTime(int seekTime) {
        if (mediaPlayer != null) {
            // The position is in milliseconds, and the call is ignored when there is no player.
            mediaPlayer.seekTo(seekTime);
        }
    }
    
    
    /**
     * トラック再生中の再生進捗をコールするスレッド
     */
    private class MediaTimer {
        private Timer timer;
        
        public MediaTimer() {
        }
        
        /**
         * Cancels any earlier timer first, so only one task runs. The task fires at once and then
         * every 500 ms on the Timer's own background thread, so listeners receive onTrackProgress
         * on that thread.
         */
        public void start() {
            stop();
            timer = new Timer();
            timer.schedule(new MediaTimerTask(), 0L, 500L);
        }
        
        public void stop() {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        
        private class MediaTimerTask extends TimerTask {
            @Override
            public void run() {
                if (mediaPlayerListener == null) {
                    return;
                }
                // Without a player, group or track it still reports a null track with zero times
                // on every tick.
                if (mediaPlayer == null || trackGroup == null || currentTrackItem == null) {
                    mediaPlayerListener.onTrackProgress(null, 0, 0);
                    return;
                }
                try {
                    int totalTime = mediaPlayer.getDuration();
                    int currentTime = mediaPlayer.getCurrentPosition();
                    // Negative values, and any exception from the player, are reported as zero
                    // times instead of being skipped.
                    if (totalTime >= 0 && currentTime >= 0) {
                        mediaPlayerListener.onTrackProgress(currentTrackItem, currentTime,
                                totalTime);
                    } else {
                        mediaPlayerListener.onTrackProgress(currentTrackItem, 0, 0);
                    }
                } catch (Exception ex) {
                    mediaPlayerListener.onTrackProgress(currentTrackItem, 0, 0);
                }
            }
        }
        
    }
    
    
    /**
     * 乱数処理
     */
    private static final class SFMT19937 {
        
        /**
         * Read only by the parity check in init.
         */
        private static final int[] PARITY = { 0x00000001, 0x00000000, 0x00000000, 0x13c9e684 };
        
        /**
         * Generator state of 624 ints in static fields, so every caller in the process shares it.
         */
        private static final int[] X = new int[624];
        static {
            init();
        }
        
        /**
         * Static initializers run in textual order, so this assignment runs after init() and sets
         * 624 again, which makes the first nextInt regenerate the whole table.
         */
        private static int index = 624;
        
        /**
         * Seeds the state from the current time in whole seconds, so the sequence depends only on
         * the second in which the class is first used.
         */
        private static void init() {
            for (int i = 0; i < X.length; i++) {
                X[i] = 0;
            }
            
            Calendar cal = Calendar.getInstance();
            cal.setTime(new Date());
            long time = cal.getTimeInMillis();
            long seed = time / 1000;
            X[0] = (int) seed;
            
            for (int i = 1; i < 624; i++) {
                // The >> binds tighter than ^, so each word is the previous word XOR its own right
                // shift by 30, times a constant plus i, with int overflow wrapping around.
                X[i] = (int) (1812433253 * (X[i - 1] ^ X[i - 1] >> 30) + i);
            }
            
            int result = 0x00000000;
            int j = 0;
            index = 624;
            for (int i = 0; i < 4; i++) {
                result ^= X[j + i] & PARITY[i];
            }
            for (int i = 16; i > 0; i >>= 1) {
                result ^= result >> i;
            }
            
            // If the parity bit of the first four masked words is not 1, one state bit is flipped:
            // the lowest set bit of the first non-zero PARITY word, which here is bit 0 of X[0].
            // The return then ends init.
            result &= 1;
            if (result != 1) {
                for (int i = 0; i < 4; i++) {
                    int mask = 0x00000001;
                    for (int k = 0; k < 32; k++) {
                        if ((PARITY[i] & mask) != 0) {
                            X[i] ^= mask;
                            return;
                        }
                        mask = mask << 1;
                    }
                }
            }
        }
        
        public static int nextInt(int maxNum) {
            // Once every word is used, the table is regenerated in blocks of four ints, 156 blocks
            // per pass. b starts 488 ints ahead and wraps to 0, while c and d trail as the two
            // blocks written just before.
            if (index == 624) {
                int a = 0;
                int b = 488;
                int c = 616;
                int d = 620;
                do {
                    X[a + 3] = (X[a + 3] ^ (X[a + 3] << 8) ^ (X[a + 2] >> 24))
                            ^ ((X[b + 3] >> 11) & 0xbffffff6) ^ ((X[c + 3] >> 8) ^ (X[d + 3] << 18));
                    X[a + 2] = (X[a + 2] ^ (X[a + 2] << 8) ^ (X[a + 1] >> 24))
                            ^ ((X[b + 2] >> 11) & 0xbffaffff) ^ ((X[c + 3] << 24 | X[c + 2] >> 8) ^ (X[d + 2] << 18));
                    X[a + 1] = (X[a + 1] ^ (X[a + 1] << 8) ^ (X[a] >> 24))
                            ^ ((X[b + 1] >> 11) & 0xddfecb7f) ^ ((X[c + 2] << 24 | X[c + 1] >> 8) ^ (X[d + 1] << 18));
                    X[a] = (X[a] ^ (X[a] << 8)) ^ ((X[b] >> 11) & 0xdfffffef)
                            ^ ((X[c + 1] << 24 | X[c] >> 8) ^ (X[d] << 18));
                    c = d;
                    d = a;
                    a += 4;
                    b += 4;
                    if (b == 624) {
                        b = 0;
                    }
                } while (a != 624);
                index = 0;
            }
            // Each call uses one word, and a negative int is raised by 2^32 so it reads as
            // unsigned.
            long num = X[index++];
            if (num < 0) {
                num += (1L << 31) * 2;
            }
            // The factor is 1/2^32, which puts the product in [0, maxNum). For example, word -1
            // becomes 4294967295, just under the full range, and with maxNum 5 it gives 4.
            return (int) (num * (1D / (1L << 31) / 2) * maxNum);
        }
        
    }
}
