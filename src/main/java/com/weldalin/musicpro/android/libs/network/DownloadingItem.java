/*
 * Holds one track's download state: it copies a track's metadata and adds received bytes, total
 * length, a status code, the file path being written and the last error. The constructor leaves it
 * waiting with unknown sizes. The downloader and its result receiver then change those fields
 * through the setters, and the is-methods read the status back as booleans.
 */
package com.weldalin.musicpro.android.libs.network;

import com.weldalin.musicpro.android.libs.media.TrackItem;

public class DownloadingItem extends TrackItem {

    /*
     * Constants
     */

    public static final int STATUS_WAITING = 0;
    public static final int STATUS_PENDING = 1;
    public static final int STATUS_PROGRESS = 2;
    public static final int STATUS_SUCCESSFUL = 3;
    public static final int STATUS_FAILED = 4;

    private static final long serialVersionUID = 1L;

    /*
     * Attributes
     */

    private long receivedSize;
    /**
     * Milliseconds since the epoch. The constructor leaves this at zero, and the downloader sets
     * it when it registers the item so that lists can be sorted oldest first.
     */
    private long createTimestamp;
    private long contentLength;
    private int downloadingStatus;
    private String savePath;
    /**
     * Set by the downloader's receiver only when the service reports a failure. Removing failed
     * tasks finds items by this field, not by the status.
     */
    private Exception lastError;

    /*
     * Methods
     */

    public DownloadingItem(TrackItem trackItem, String savePath) {
        // The track's fields are copied one by one, so later changes to the source track do not
        // reach this item.
        super();

        setIdentifier(trackItem.getIdentifier());
        setTitle(trackItem.getTitle());
        setArtist(trackItem.getArtist());
        setAlbum(trackItem.getAlbum());
        setStreamURL(trackItem.getStreamURL());
        setResourceURL(trackItem.getResourceURL());
        setThumbnailURL(trackItem.getThumbnailURL());
        setArtworkURL(trackItem.getArtworkURL());
        setSiteURL(trackItem.getSiteURL());
        setDuration(trackItem.getDuration());
        setTrackType(trackItem.getTrackType());

        // -1 means unknown. Both values stay -1 until a progress report arrives that carries both
        // a received size and a content length.
        receivedSize = -1;
        contentLength = -1;
        // Every item starts waiting. Only service results move it to pending, progress, successful
        // or failed.
        downloadingStatus = STATUS_WAITING;
        this.savePath = savePath;
        lastError = null;
    }

    public long getReceivedSize() {
        return receivedSize;
    }

    public void setReceivedSize(long receivedSize) {
        this.receivedSize = receivedSize;
    }

    public long getCreateTimestamp() {
        return createTimestamp;
    }

    public void setCreateTimestamp(long createTimestamp) {
        this.createTimestamp = createTimestamp;
    }

    public long getContentLength() {
        return contentLength;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public int getDownloadingStatus() {
        return downloadingStatus;
    }

    public void setDownloadingStatus(int downloadingStatus) {
        this.downloadingStatus = downloadingStatus;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public Exception getLastError() {
        return lastError;
    }

    public void setLastError(Exception lastError) {
        this.lastError = lastError;
    }

    public boolean isWaiting() {
        return  (downloadingStatus == STATUS_WAITING) ? true : false;
    }

    public boolean isPending() {
        return  (downloadingStatus == STATUS_PENDING) ? true : false;
    }

    public boolean isProgress() {
        return  (downloadingStatus == STATUS_PROGRESS) ? true : false;
    }

    public boolean isSuccessful() {
        return  (downloadingStatus == STATUS_SUCCESSFUL) ? true : false;
    }

    public boolean isFailed() {
        return  (downloadingStatus == STATUS_FAILED) ? true : false;
    }
}
