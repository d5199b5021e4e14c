/*
 * Maps one row of the tracks table through ORMLite, holding a track's metadata, its file and
 * thumbnail paths, size, duration, source site and play count. A row can be seeded from a
 * TrackItem, which copies only the identifier and text metadata; setTrackInfo then fills the paths
 * and probes the file for size and duration. save and delete pass through DatabaseHelper with the
 * held Context, and getData reattaches that Context to loaded rows.
 */
package com.weldalin.musicpro.android.libs.media.db;

import android.content.Context;
import android.media.MediaPlayer;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weldalin.musicpro.android.libs.db.DatabaseHelper;
import com.weldalin.musicpro.android.libs.db.DatabaseObject;
import com.weldalin.musicpro.android.libs.media.TrackItem;

import java.io.File;

@DatabaseTable(tableName = "tracks")
public class TrackData extends DatabaseObject {

    /**
     * Declared NOT NULL, as is filePath, so both must be set before save can insert the row.
     */
    @DatabaseField(canBeNull = false)
    private String title;

    @DatabaseField
    private String artist;

    @DatabaseField
    private String album;

    @DatabaseField
    private String lyrics;

    @DatabaseField(canBeNull = false)
    private String filePath;

    @DatabaseField
    private String thumbnailPath;

    @DatabaseField
    private String siteURL;

    /**
     * In seconds, as set by setTrackInfo; TrackItem copies it unchanged.
     */
    @DatabaseField
    private float duration;

    /**
     * In bytes; 0 when the file was missing or could not be read.
     */
    @DatabaseField
    private long fileSize;

    @DatabaseField
    private int siteType;

    @DatabaseField
    private int playbackCount;

    /**
     * Needed by ORMLite to build loaded rows; the context stays unset until getData attaches it.
     */
    public TrackData() {

    }

    public TrackData(Context context) {
        super(context);
    }

    /**
     * Copies the identifier, title, artist, album, lyrics and siteURL only; the paths, siteType,
     * duration, size and play count keep their defaults until set.
     */
    public TrackData(Context context, TrackItem track) {
        super(context);

        this.setIdentifier(track.getIdentifier());

        this.title = track.getTitle();
        this.artist = track.getArtist();
        this.album = track.getAlbum();
        this.lyrics = track.getLyrics();
        this.siteURL = track.getSiteURL();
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

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getThumbnailPath() {
        return thumbnailPath;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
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

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public int getSiteType() {
        return siteType;
    }

    public void setSiteType(int siteType) {
        this.siteType = siteType;
    }

    public int getPlaybackCount() {
        return playbackCount;
    }

    public void setPlaybackCount(int playbackCount) {
        this.playbackCount = playbackCount;
    }

    /**
     * Stores both paths, then reads the file for its size and duration; MediaPlayer.prepare is
     * synchronous and blocks while the file is parsed.
     */
    public void setTrackInfo(String filePath, String thumbnailPath) {
        this.filePath = filePath;
        this.thumbnailPath = thumbnailPath;

        try {
            File file = new File(filePath);
            // File.length gives 0 for a missing file, and a null path throws here, which also ends
            // at 0.
            this.fileSize = file.length();
        } catch(Exception exception) {
            exception.printStackTrace();

            this.fileSize = 0;
        }

        MediaPlayer mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();

            // getDuration is in milliseconds, so 215500 becomes 215.5 seconds; a file the player
            // cannot open leaves 0.
            this.duration = mediaPlayer.getDuration() / 1000.0f;
        } catch(Exception exception) {
            exception.printStackTrace();

            this.duration = 0;
        } finally {
            // Frees the player's native resources on success and failure alike.
            mediaPlayer.release();
        }

    }

    public boolean isTrackExists() {
        return isFileExists(this.filePath);
    }

    public boolean isThumbnailExists() {
        return isFileExists(this.thumbnailPath);
    }

    /**
     * False for a null path or if the check throws; otherwise the result of File.exists.
     */
    private boolean isFileExists(String filePath) {
        boolean exists = false;

        if(filePath != null) {
            try {
                File file = new File(filePath);
                exists = file.exists();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        return exists;
    }

    @Override
    public boolean save() {
        return DatabaseHelper.save(getContext(), this);
    }

    @Override
    public boolean delete() {
        return DatabaseHelper.delete(getContext(), this);
    }

    public static TrackData getData(Context context, long identifier) {
        TrackData data = DatabaseHelper.get(context, TrackData.class, identifier);

        if(data != null) {
            data.setContext(context);
        }

        return data;
    }
}
