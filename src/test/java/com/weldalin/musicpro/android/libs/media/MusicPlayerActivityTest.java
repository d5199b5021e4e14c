/*
 * Drives MusicPlayerActivity under Robolectric against the process-wide MusicPlayer singleton,
 * with ShadowMediaPlayer supplying a length for every track address. Each test loads a group or a
 * single item into the player, sets a PLAY request and builds the activity. It then clicks views
 * or sends media-button broadcasts and reads back view text, drawables, preferences and player
 * state. Playback time moves on only when the main looper is idled, and TestHost.waitFor polls for
 * effects that land later.
 */
package com.weldalin.musicpro.android.libs.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.TestHost;
import com.weldalin.musicpro.android.activities.MainActivity;
import com.weldalin.musicpro.android.libs.media.MusicPlayer.RepeatMode;
import com.weldalin.musicpro.android.libs.media.db.TrackData;
import com.weldalin.musicpro.android.libs.network.MusicDownloader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivityTest {

    /**
     * Every fake track lasts 200000 ms. The finishing tests idle the looper by exactly this much
     * to reach a track's end, and the seek test derives its target from it.
     */
    private static final int DURATION = 200000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final MusicPlayer player = MusicPlayer.sharedInstance();
    /**
     * sharedInstance hands every test the same player, so stopping it here keeps one test's
     * current track out of the next.
     */
    @After
    public void stopPlayer() {
        player.stop();
    }

    private static TrackItem track(long id, String title, String url) {
        TrackItem item = new TrackItem();
        item.setIdentifier(id);
        item.setTitle(title);
        item.setArtist("Artist " + id);
        item.setAlbum("Album " + id);
        item.setResourceURL(url);
        // ShadowMediaPlayer looks media up by data source, so each address is given a length of
        // DURATION and a preparation delay of 0 before the player loads it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url),
                new ShadowMediaPlayer.MediaInfo(DURATION, 0));
        return item;
    }

    /** Opens the player screen on the group as TrackActivity does and waits for playback. */
    private MusicPlayerActivity open(TrackItem... tracks) {
        player.setupTrackGroup(new TrackGroup(1L, "Group", Arrays.asList(tracks)), 0);
        return start();
    }

    private MusicPlayerActivity start() {
        // The request is set before the activity is built, and the wait that follows means every
        // test begins with the player actually playing.
        player.setRequestStatus(MusicPlayer.RequestStatus.PLAY);
        MusicPlayerActivity activity = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(context, MusicPlayerActivity.class)).setup().get();
        TestHost.waitFor(player::isPlaying);
        return activity;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
    }

    private static int icon(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        // getCreatedFromResId gives the drawable resource the image was made from, which the tests
        // compare with R.drawable ids.
        return shadowOf(drawable).getCreatedFromResId();
    }

    private static int artworkWidth(Activity activity) {
        Drawable drawable = ((ImageView) activity.findViewById(R.id.mp_artwork_image)).getDrawable();
        // Anything that is not a bitmap, including no image at all, yields -1, so waitFor keeps
        // polling until decoded artwork appears.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
    }

    private static void writeJpeg(File file, int width) throws Exception {
        file.getParentFile().mkdirs();
        // The height is fixed at 5 and only the width varies: 7 marks the image from the download
        // folder and 9 marks the cover address, so artworkWidth tells which source is shown.
        ImageIO.write(new BufferedImage(width, 5, BufferedImage.TYPE_INT_RGB), "jpg", file);
    }

    private static void playFor(long millis) {
        // idleFor moves the main looper's clock forward, and the shadow player's position moves
        // with it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsTrackInfoArtworkFromDiskOrCoverAddressAndLyrics() throws Exception {
        // The image loader must be set up before the screen asks it for the second track's cover.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(context));
        // The file is named after track identifier 101 in the download image folder, so the first
        // track's artwork is found on disk.
        writeJpeg(new File(MusicDownloader.imageDirPath(context), "101.jpg"), 7);
        File cover = new File(context.getCacheDir(), "cover.jpg");
        writeJpeg(cover, 9);
        TrackItem first = track(101, "First", "/music/101.mp3");
        first.setLyrics("la la la");
        TrackItem second = track(102, "Second", "/music/102.mp3");
        second.setArtworkURL("file://" + cover.getAbsolutePath());

        MusicPlayerActivity activity = open(first, second);
        assertEquals("First", text(activity, R.id.mp_actionbar_title));
        assertEquals("Artist 101", text(activity, R.id.mp_actionbar_artist));
        assertEquals("Album 101", text(activity, R.id.mp_actionbar_album));
        assertEquals("1/2", text(activity, R.id.mp_text_playlist));
        assertEquals("la la la", text(activity, R.id.mp_lyrics_text));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mp_artwork_silhouette).getVisibility());
        // The disk image for track 101 (width 7) is shown at once, and the silhouette stays
        // visible.
        assertEquals(7, artworkWidth(activity));

        click(activity, R.id.mp_btn_next);
        assertEquals("Second", text(activity, R.id.mp_actionbar_title));
        assertEquals("2/2", text(activity, R.id.mp_text_playlist));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.mp_artwork_silhouette).getVisibility());
        // The cover address loads later, so the test polls until the width-9 image replaces the
        // first one.
        TestHost.waitFor(() -> artworkWidth(activity) == 9);
    }

    @Test
    public void playButtonPausesAndPlays() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"));
        // The pause icon can appear after playback has started, so the test waits for it.
        TestHost.waitFor(() -> icon(activity, R.id.mp_btn_player) == R.drawable.btn_pause);

        click(activity, R.id.mp_btn_player);
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.btn_play, icon(activity, R.id.mp_btn_player));

        click(activity, R.id.mp_btn_player);
        assertTrue(player.isPlaying());
        assertEquals(R.drawable.btn_pause, icon(activity, R.id.mp_btn_player));
    }

    @Test
    public void nextAndPreviousMoveOrRestartAfterThreeSeconds() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"),
                track(2, "Two", "/music/2.mp3"), track(3, "Three", "/music/3.mp3"));

        click(activity, R.id.mp_btn_next);
        assertEquals("Two", text(activity, R.id.mp_actionbar_title));
        // The counter shows the list position plus one over the size, so next from the first of
        // three reads 2/3.
        assertEquals("2/3", text(activity, R.id.mp_text_playlist));
        TestHost.waitFor(player::isPlaying);

        // Before 3 s: the previous track.
        click(activity, R.id.mp_btn_previous);
        // Less than 3000 ms into track two, previous moves back to track one.
        assertEquals("One", text(activity, R.id.mp_actionbar_title));
        assertEquals("1/3", text(activity, R.id.mp_text_playlist));
        TestHost.waitFor(player::isPlaying);

        // After 3 s: the same track from its start.
        playFor(4000);
        // After 4000 ms the position is past 3000, so previous now restarts the track instead of
        // moving.
        assertTrue(player.getCurrentTime() > 3000);
        click(activity, R.id.mp_btn_previous);
        assertEquals("1/3", text(activity, R.id.mp_text_playlist));
        // The counter stays at 1/3 and the position falls back below 3000.
        TestHost.waitFor(() -> player.getCurrentTime() < 3000);
    }

    @Test
    public void seekBarSeeksWhenReleased() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"));
        SeekBar bar = (SeekBar) activity.findViewById(R.id.mp_seekbar_progress);

        bar.setProgress(250);
        // setProgress alone does not seek; the listener's onStopTrackingTouch, as when a finger
        // lifts, does. The bar counts in thousandths, so 250 of 200000 ms gives 50000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        TestHost.waitFor(() -> player.getCurrentTime() == DURATION * 250 / 1000);

        // 40 minutes: the length times the bar's position passes the int range.
        TrackItem longTrack = track(2, "Long", "/music/long.mp3");
        // This entry replaces the DURATION entry that track registered for the same address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/music/long.mp3"),
                new ShadowMediaPlayer.MediaInfo(2400000, 0));
        bar = (SeekBar) open(longTrack).findViewById(R.id.mp_seekbar_progress);
        bar.setProgress(900);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        // 2400000 × 900 = 2160000000, which is above 2147483647, so the product has to be taken as
        // a long; divided by 1000 it gives 2160000 ms.
        TestHost.waitFor(() -> player.getCurrentTime() == 2160000);
    }

    @Test
    public void repeatCyclesShuffleTogglesAndBothAreRestored() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"),
                track(2, "Two", "/music/2.mp3"));
        // The screen keeps its settings in the mpc preferences file.
        SharedPreferences prefs = context.getSharedPreferences("mpc", Context.MODE_PRIVATE);

        RepeatMode[] modes = {RepeatMode.ALL, RepeatMode.SINGLE, RepeatMode.NO, RepeatMode.ALL};
        // The clicks step ALL, SINGLE, NO and back to ALL, and each is saved under MP_RepeatMode
        // as 2, 1 and 0.
        int[] stored = {2, 1, 0, 2};
        for (int i = 0; i < modes.length; i++) {
            click(activity, R.id.mp_btn_repeat);
            assertEquals(modes[i], player.getRepeatMode());
            assertEquals(stored[i], prefs.getInt("MP_RepeatMode", -1));
        }
        click(activity, R.id.mp_btn_shuffle);
        assertTrue(player.isShuffleMode());
        assertTrue(prefs.getBoolean("MP_ShuffleMode", false));

        // A new process: the player starts with its defaults, the screen restores the settings.
        player.setRepeatMode(RepeatMode.NO);
        player.setShuffleMode(false);
        // A second activity, opened on the reset player, reads the saved settings back, so repeat
        // is ALL and shuffle is on again.
        activity = start();
        assertEquals(RepeatMode.ALL, player.getRepeatMode());
        assertTrue(player.isShuffleMode());
        click(activity, R.id.mp_btn_repeat);
        // The next click carries on from the restored ALL to SINGLE.
        assertEquals(RepeatMode.SINGLE, player.getRepeatMode());
    }

    @Test
    public void volumeBarSetsTheMusicVolume() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"));
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Picking a level different from the current one makes the assertion prove that the bar
        // changed the stream volume.
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 3 ? 4 : 3;

        ((SeekBar) activity.findViewById(R.id.mp_seekbar_volume)).setProgress(volume);
        assertEquals(volume, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void backStopsASingleStreamButNotALocalPlaylist() {
        // A single item with an http address and no group is treated as a stream.
        player.setupTrackItem(track(1, "Stream", "http://music.example.com/1.mp3"));
        MusicPlayerActivity activity = start();
        click(activity, R.id.mp_actionbar_btn_back);
        assertTrue(activity.isFinishing());
        assertFalse(player.isPlaying());
        // Back on a stream finishes the screen, stops playback and clears the current item.
        assertNull(player.getCurrentTrackItem());

        activity = open(track(2, "Two", "/music/2.mp3"), track(3, "Three", "/music/3.mp3"));
        click(activity, R.id.mp_actionbar_btn_back);
        assertTrue(activity.isFinishing());
        // Back on a local playlist only finishes the screen, and playback goes on.
        assertTrue(player.isPlaying());
    }

    @Test
    public void aClosedScreenNoLongerFollowsThePlayer() throws Exception {
        player.setupTrackGroup(new TrackGroup(1L, "Group", Arrays.asList(track(1, "One", "/music/1.mp3"),
                track(2, "Two", "/music/2.mp3"))), 0);
        player.setRequestStatus(MusicPlayer.RequestStatus.PLAY);
        ActivityController<MusicPlayerActivity> screen = Robolectric.buildActivity(MusicPlayerActivity.class,
                new Intent(context, MusicPlayerActivity.class)).setup();
        TestHost.waitFor(player::isPlaying);
        click(screen.get(), R.id.mp_actionbar_btn_back);
        // After back, the controller takes the screen through pause, stop and destroy, and the
        // time label is read once the screen is closed.
        screen.pause().stop().destroy();
        String shown = text(screen.get(), R.id.mp_text_current_time);

        playFor(60000);
        // The player's progress timer ticks every 500 ms.
        Thread.sleep(1200);
        // The sleep spans two 500 ms ticks of the progress timer, and idle runs whatever they
        // posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPlaying());
        // After 60 s of playback the label still shows the old time, so the destroyed screen no
        // longer gets updates.
        assertEquals(shown, text(screen.get(), R.id.mp_text_current_time));
    }

    @Test
    public void finishedTrackRaisesItsPlaybackCountAndMovesOn() {
        Robolectric.buildActivity(MainActivity.class).setup();
        for (long id = 1; id <= 2; id++) {
            TrackItem item = track(id, "Track " + id, "/music/" + id + ".mp3");
            // Each track is saved as TrackData with its resource address. MusicManager can then
            // read it back, and the playback count has a stored row to land in.
            TrackData data = new TrackData(context, item);
            data.setTrackInfo(item.getResourceURL(), null);
            data.save();
        }
        // The group is built from the tracks MusicManager reads back from the database.
        MusicPlayerActivity activity = open(MusicManager.getTrackItems(context).toArray(new TrackItem[0]));

        playFor(DURATION);
        // The count is written later, so the test polls for it; only the finished track's count
        // rises.
        TestHost.waitFor(() -> TrackData.getData(context, 1).getPlaybackCount() == 1);
        assertEquals(0, TrackData.getData(context, 2).getPlaybackCount());
        TestHost.waitFor(player::isPlaying);
        assertEquals("Track 2", text(activity, R.id.mp_actionbar_title));
        assertEquals("2/2", text(activity, R.id.mp_text_playlist));
    }

    @Test
    public void endOfThePlaylistLoadsTheFirstTrackPausedAndClosesTheScreen() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"),
                track(2, "Two", "/music/2.mp3"));
        // One full track length ends track one and moves the screen to 2/2.
        playFor(DURATION);
        TestHost.waitFor(() -> text(activity, R.id.mp_text_playlist).equals("2/2"));
        TestHost.waitFor(player::isPlaying);

        playFor(DURATION);
        TestHost.waitFor(activity::isFinishing);
        // Ending the last track loads track one again, paused, and closes the screen.
        assertEquals("One", player.getCurrentTrackItem().getTitle());
        assertFalse(player.isPlaying());
    }

    @Test
    public void mediaButtonsDriveThePlayer() {
        MusicPlayerActivity activity = open(track(1, "One", "/music/1.mp3"),
                track(2, "Two", "/music/2.mp3"));

        // The play-pause key toggles playback, play and pause set it, and the headset hook toggles
        // it back to playing.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        TestHost.waitFor(() -> !player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        TestHost.waitFor(player::isPlaying);
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        TestHost.waitFor(() -> !player.isPlaying());
        press(KeyEvent.KEYCODE_HEADSETHOOK);
        TestHost.waitFor(player::isPlaying);

        press(KeyEvent.KEYCODE_MEDIA_NEXT);
        TestHost.waitFor(() -> text(activity, R.id.mp_text_playlist).equals("2/2"));
        assertEquals("Two", text(activity, R.id.mp_actionbar_title));
        TestHost.waitFor(player::isPlaying);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        TestHost.waitFor(() -> text(activity, R.id.mp_text_playlist).equals("1/2"));
        assertEquals("One", text(activity, R.id.mp_actionbar_title));
    }

    private void press(int keyCode) {
        // Each key goes out as a media-button broadcast carrying only the key-down event. Its
        // effect shows up later, which is why every press in the test is followed by a wait.
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
    }
}
