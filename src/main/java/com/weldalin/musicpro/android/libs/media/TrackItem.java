/*
 * Holds one track's metadata, its resource, stream, thumbnail, artwork and site URLs, its duration
 * and play count, and integer codes for the source site and the track type, and can be serialized
 * as a whole. An empty instance starts with identifier -1 and both codes unset. One built from a
 * stored TrackData row is marked local and reuses the row's file path and thumbnail path for two
 * URLs each. Artwork is read back from a JPEG named after the identifier, in the directory given
 * by MusicDownloader.imageDirPath. The static parse helpers turn text into numbers with a fallback
 * value instead of throwing.
 */
package com.weldalin.musicpro.android.libs.media;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.weldalin.musicpro.android.libs.media.db.TrackData;
import com.weldalin.musicpro.android.libs.network.MusicDownloader;

import java.io.File;
import java.io.Serializable;

public class TrackItem implements Serializable {

    /**
     * Pinned rather than computed, so existing serialized instances keep matching after compatible
     * field changes; incompatible changes still break reading them.
     */
    private static final long serialVersionUID = 0;

    // Site Types
    public static final int SITE_TYPE_UNSET = 0;
    public static final int SITE_TYPE_SOGOU = 1;
    public static final int SITE_TYPE_GROOVESHARK = 2;
    public static final int SITE_TYPE_XIAMI = 3;
    public static final int SITE_TYPE_SOUND_CLOUD = 4;
    public static final int SITE_TYPE_NET_EASE = 5;
    
    // Track Types
    public static final int TRACK_TYPE_UNSET = 0;
    public static final int TRACK_TYPE_STREAMING = 1;
    public static final int TRACK_TYPE_LOCAL = 2;
    public static final int TRACK_TYPE_LIBRARY = 3;
    
    /**
     * Starts at -1 in the empty constructor; setIdentifier stores the absolute value, so -7
     * becomes 7, though Math.abs leaves Long.MIN_VALUE negative.
     */
    private long identifier;

    private String title;
    private String artist;
    private String album;
    private String lyrics;
    private String resourceURL;
    private String streamURL;
    private String thumbnailURL;
    private String artworkURL;
    private String siteURL;

    /**
     * For tracks built from TrackData this is in seconds, since TrackData converts the player's
     * milliseconds.
     */
    private float duration;
    private int playbackCount;

    private int siteType;
    
    private int trackType;

    public TrackItem() {
        this.identifier = -1;
        
        this.siteType = TrackItem.SITE_TYPE_UNSET;
        this.trackType = TrackItem.TRACK_TYPE_UNSET;
    }

    /**
     * Builds a local track from a stored row: siteType is carried over from the row while
     * trackType is always set to local.
     */
    public TrackItem(TrackData trackData) {
        this.identifier = trackData.getIdentifier();
        
        this.title = trackData.getTitle();
        this.artist = trackData.getArtist();
        this.album = trackData.getAlbum();
        this.lyrics = trackData.getLyrics();
        
        this.resourceURL = trackData.getFilePath();
        // Both URLs point at the same stored file path, so playback and resource lookups read that
        // file.
        this.streamURL = this.resourceURL;
        
        this.thumbnailURL = trackData.getThumbnailPath();
        // The row has only one image path, so thumbnail and artwork share it.
        this.artworkURL = trackData.getThumbnailPath();
        
        this.siteURL = trackData.getSiteURL();
        this.playbackCount = trackData.getPlaybackCount();
        this.duration = trackData.getDuration();
        this.siteType = trackData.getSiteType();
        this.trackType = TrackItem.TRACK_TYPE_LOCAL;
    }

    public long getIdentifier() {
        return identifier;
    }

    public void setIdentifier(long identifier) {
        this.identifier = Math.abs(identifier);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getAlbum() {
        return album;
    }

    public void setAlbum(String album) {
        this.album = album;
    }

    public String getLyrics() {
        return lyrics;
    }

    public void setLyrics(String lyrics) {
        this.lyrics = lyrics;
    }

    public String getStreamURL() {
        return streamURL;
    }

    public void setStreamURL(String streamURL) {
        this.streamURL = streamURL;
    }

    public String getResourceURL() {
        return resourceURL;
    }

    public void setResourceURL(String resourceURL) {
        this.resourceURL = resourceURL;
    }

    public String getThumbnailURL() {
        return thumbnailURL;
    }

    public void setThumbnailURL(String thumbnailURL) {
        this.thumbnailURL = thumbnailURL;
    }

    public String getArtworkURL() {
        return artworkURL;
    }

    public void setArtworkURL(String artworkURL) {
        this.artworkURL = artworkURL;
    }

    public String getSiteURL() {
        return siteURL;
    }

    public void setSiteURL(String siteURL) {
        this.siteURL = siteURL;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    public int getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(int playbackCount) {
        this.playbackCount = playbackCount;
    }

    public int getSiteType() {
        return siteType;
    }

    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    public int getTrackType() {
        return trackType;
    }

    public void setTrackType(int trackType) {
        this.trackType = trackType;
    }
    
    /**
     * Returns null when identifier is 0, when the file is missing, when decoding fails, or when
     * anything throws, because the exception is swallowed; an identifier of 42 looks for 42.jpg in
     * the image directory, and the default -1 looks for -1.jpg.
     */
    public Bitmap loadArtworkImageFromDisk(Context context) {
        Bitmap artworkImage = null;
        
        if(identifier != 0) {
            try {
    
                String dirPath = MusicDownloader.imageDirPath(context);
    
                String filename = String.format("%d.jpg", identifier);
    
                File file = new File(dirPath, filename);
    
                if(file.exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Decodes to 32-bit ARGB, four bytes per pixel, instead of a smaller pixel
                    // format.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    
                    artworkImage = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
                }
    
            } catch(Exception exception) {
    
            }
        }
        
        return artworkImage;

    }

    /**
     * Parses a decimal int and returns defaultValue for null, non-numeric or out-of-range text:
     * "12" gives 12, while "abc" and "3000000000" give the default.
     */
    protected static int parseInt(String string, int defaultValue) {
        int integer = defaultValue;
        try {
            integer = Integer.parseInt(string);
        } catch(Exception exception) {

        }

        return integer;
    }

    /**
     * Same as parseInt but for long: "3000000000" parses here, while "9223372036854775808", one
     * past Long.MAX_VALUE, gives the default.
     */
    protected static long parseLong(String string, long defaultValue) {
        long number = defaultValue;
        try {
            number = Long.parseLong(string);
        } catch(Exception exception) {

        }

        return number;
    }

    /**
     * Its ordinals 0 to 2 line up with the UNSET, STREAMING and LOCAL int codes above, but
     * trackType stores the int form rather than this enum.
     */
    public enum TrackType {
        UNSET,
        STREAMING,
        LOCAL
    }
}
