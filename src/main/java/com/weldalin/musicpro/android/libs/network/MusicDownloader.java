/*
 * Runs track downloads and tracks their state in one static map from track id to DownloadingItem,
 * which UI callers and result callbacks share. Adding a track builds a destination path under
 * external storage, optionally deletes an old file, and starts DownloadServiceEx with a
 * DownloadReceiver. It then registers the item and fetches the artwork in the background to save
 * as a JPEG. The receiver updates the item from each service result: on success it saves the track
 * through MusicManager, and on failure it records an error and deletes the file at the save path.
 * Callers read a list sorted by creation time and prune finished or failed entries.
 */
package com.weldalin.musicpro.android.libs.network;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.ResultReceiver;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.weldalin.musicpro.android.libs.media.MusicManager;
import com.weldalin.musicpro.android.libs.media.TrackItem;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MusicDownloader {

    /*
     * Constants
     */

    private static String MUSIC_DIR = "music";
    private static String IMAGE_DIR = "images";
    /**
     * Checked in this order against the lowercased resource URL by substring, and the first match
     * wins. For example, a URL ending in "Song.FLAC" yields ".flac".
     */
    private static String[] SUPPORT_FORMATS = new String[] {".mp3", ".m4a", ".mp4", ".ogg", ".3gp", ".flac", ".wav"};

    /*
     * Attributes
     */

    private static Map<Long, DownloadingItem> downloadingItems = Collections.synchronizedMap(new HashMap<Long, DownloadingItem>());

    /*
     * Methods
     */

    public static String imageDirPath(Context context) {
        // Same directory that the artwork files are written into and deleted from.
        return String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName(), IMAGE_DIR);
    }

    public static void addTrackDownload(final Context context, final TrackItem trackItem) {
        // Passes override as true, so a file of the same name is deleted before the new download
        // starts.
        addTrackDownload(context, trackItem, true);
    }

    public static void addTrackDownload(final Context context, final TrackItem trackItem, final boolean override) {
        // Returns silently if the id is already tracked, which ignores a second request until the
        // entry is removed, or if there is no URL to download.
        if (downloadingItems.containsKey(trackItem.getIdentifier())
                || trackItem.getResourceURL() == null) return;

        String musicExtension = null;
        String resourceURL = trackItem.getResourceURL().toLowerCase();
        for (String format : SUPPORT_FORMATS) {
            if (resourceURL.contains(format)) {
                musicExtension = format;
                break;
            }
        }

        // Falls back to ".mp3" when no known extension appears. For example, track id 42 with an
        // ".ogg" URL is named "42.ogg", and with no match it is named "42.mp3".
        musicExtension = (musicExtension != null) ? musicExtension : ".mp3";
        String musicFileName = String.format("%d%s", trackItem.getIdentifier(), musicExtension);

        // For example: the external storage root, then the package name, then "music/42.ogg".
        String musicDstPath = String.format("%s/%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(),
                context.getPackageName(), MUSIC_DIR, musicFileName);
        if (override) {
            deleteMusicFile(context, musicFileName);
        }

        // The service gets the id, source URL and destination path. The receiver is built on a
        // Handler for the calling thread's Looper, so that thread must have one, and results are
        // delivered there.
        Intent downloadIntent = new Intent(context, DownloadServiceEx.class);
        downloadIntent.putExtra("id", trackItem.getIdentifier());
        downloadIntent.putExtra("url", trackItem.getResourceURL());
        downloadIntent.putExtra("dst", musicDstPath);
        downloadIntent.putExtra("receiver", new DownloadReceiver(new Handler(), context));

        // The item is registered just after the service starts. The receiver drops results for ids
        // that are not yet in the map.
        context.startService(downloadIntent);

        DownloadingItem downloadingItem = new DownloadingItem(trackItem, musicDstPath);
        // Creation time is the only sort key getDownloadItems uses.
        downloadingItem.setCreateTimestamp(timestamp());
        downloadingItems.put(trackItem.getIdentifier(), downloadingItem);

        if (trackItem.getArtworkURL() != null) {
            ImageLoader imageLoader = ImageLoader.getInstance();
            // The artwork loads asynchronously and separately from the music download. Only
            // completion is handled; start, failure and cancellation do nothing.
            imageLoader.loadImage(trackItem.getArtworkURL(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // The artwork is stored as "<id>.jpg", for example "42.jpg". Any old file is
                    // removed before the bitmap is written.
                    String imageName = String.format("%d.jpg", trackItem.getIdentifier());
                    deleteImageFile(context, imageName);
                    saveImageFile(context, imageName, bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
        }
    }

    public static List<DownloadingItem> getDownloadItems() {
        // Returns a snapshot list, so sorting it or changing it does not touch the shared map.
        List<DownloadingItem> downloadingItemList = new ArrayList<>(downloadingItems.values());
        // Sorts in ascending order, so the oldest request comes first.
        Collections.sort(downloadingItemList, new DownloadingItemComparator());

        return downloadingItemList;
    }

    public static void removeTrackDownload(long id) {
        // Only stops tracking the id. The service keeps running and the file remains, but later
        // results for this id are ignored by the receiver.
        downloadingItems.remove(id);
    }

    public static TrackItem currentTrackItem(long id) {
        // Returns null if the id is not tracked.
        return downloadingItems.get(id);
    }

    public static void removeCompletedTask() {
        // Ids are collected first and removed afterwards, so the map is not changed while its
        // values are being iterated.
        List<Long> dels = new ArrayList<>();
        for (DownloadingItem downloadingItem : downloadingItems.values()) {
            if (downloadingItem.isSuccessful()) {
                dels.add(downloadingItem.getIdentifier());
            }
        }

        if (!dels.isEmpty()) {
            for (Long id : dels) {
                downloadingItems.remove(id);
            }
        }
    }

    public static void removeFailedTask() {
        List<Long> dels = new ArrayList<>();
        for (DownloadingItem downloadingItem : downloadingItems.values()) {
            // An item counts as failed when its lastError is set, and only the receiver's failure
            // branch sets it.
            if (downloadingItem.getLastError() != null) {
                dels.add(downloadingItem.getIdentifier());
            }
        }

        if (!dels.isEmpty()) {
            for (Long id : dels) {
                downloadingItems.remove(id);
            }
        }
    }

    private static boolean deleteMusicFile(Context context, String fileName) {
        // Returns false only when building the path or deleting throws; the result of File.delete
        // itself is not checked.
        boolean ret = true;

        try {
            String dstDirString = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName(), MUSIC_DIR);
            File dstFile = new File(dstDirString, fileName);
            if (dstFile.exists()) {
                dstFile.delete();
            }
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    private static boolean deleteImageFile(Context context, String fileName) {
        boolean ret = true;

        try {
            String dstDirString = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName(), IMAGE_DIR);
            File dstFile = new File(dstDirString, fileName);
            if (dstFile.exists()) {
                dstFile.delete();
            }
        } catch (Exception e) {
            ret = false;
            e.printStackTrace();
        }

        return ret;
    }

    private static boolean saveImageFile(Context context, String fileName, Bitmap image) {
        boolean ret = false;

        FileOutputStream fos = null;
        try {
            String dstDirString = String.format("%s/%s/%s", Environment.getExternalStorageDirectory().getAbsolutePath(), context.getPackageName(), IMAGE_DIR);
            File dstDir = new File(dstDirString);
            // Creates the image directory on first use, because FileOutputStream cannot create
            // missing parent directories.
            if (!dstDir.exists()) {
                dstDir.mkdirs();
            }
            fos = new FileOutputStream(new File(dstDirString, fileName));
            // Writes a JPEG at quality 100. The method returns true once compress returns without
            // throwing.
            image.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed on every path, and any error while closing is ignored.
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                }
            }
        }

        return ret;
    }

    private static long timestamp() {
        // The current time in milliseconds since the epoch, used only to order downloads.
        Calendar cal = Calendar.getInstance();
        cal.setTime(new Date());

        return cal.getTimeInMillis();
    }

    /*
     * Inner Classes
     */

    private static class DownloadReceiver extends ResultReceiver {

        /**
         * Static, so one lock is shared by every receiver instance, and saves from concurrent
         * downloads run one at a time.
         */
        private static Object SAVE_LOCK = new Object();
        private Context context;

        public DownloadReceiver(Handler handler, Context context) {
            super(handler);
            this.context = context;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);

            // Long.MAX_VALUE stands for a missing id. Results without an id, or for an id that has
            // been removed, are dropped.
            long id = resultData.getLong("id", Long.MAX_VALUE);
            if(id == Long.MAX_VALUE || !downloadingItems.containsKey(id)) return;

            DownloadingItem downloadingItem = downloadingItems.get(id);
            // Result codes reported by the download service
            switch (resultCode) {
                case DownloadServiceEx.RESULT_CODE_PENDING:
                    downloadingItem.setDownloadingStatus(DownloadingItem.STATUS_PENDING);
                    break;
                case DownloadServiceEx.RESULT_CODE_PROGRESS:
                    // The update applies only when both values are present. For example, 512000
                    // bytes of 2048000 updates both sizes and sets progress, while a report
                    // without a content length leaves the item unchanged.
                    long receivedSize = resultData.getLong("received_size", -1);
                    long contentLength = resultData.getLong("content_length", -1);

                    if (receivedSize != -1 && contentLength != -1) {
                        downloadingItem.setReceivedSize(receivedSize);
                        downloadingItem.setContentLength(contentLength);
                        downloadingItem.setDownloadingStatus(DownloadingItem.STATUS_PROGRESS);
                    }
                    break;
                case DownloadServiceEx.RESULT_CODE_SUCCESSFUL:
                    // The status is set before saving, so the saved item already reads as
                    // successful.
                    downloadingItem.setDownloadingStatus(DownloadingItem.STATUS_SUCCESSFUL);
                    synchronized (SAVE_LOCK) {
                        MusicManager.saveTrackItem(context, downloadingItem);
                    }
                    break;
                case DownloadServiceEx.RESULT_CODE_FAILED:
                    // The error is set first so removeFailedTask can find this item. Whatever file
                    // is at the save path is then deleted, and any exception from the delete is
                    // ignored.
                    downloadingItem.setLastError(new Exception("Download Error"));
                    downloadingItem.setDownloadingStatus(DownloadingItem.STATUS_FAILED);

                    File file = new File(downloadingItem.getSavePath());
                    if (file.exists()) {
                        try {
                            file.delete();
                        } catch (Exception exc) {
                        }
                    }
                    break;
                default:
                    break;
            }

            // Stores the same object again under its id. If the entry was removed after the check
            // above, this adds it back.
            downloadingItems.put(id, downloadingItem);
        }
    }

    /**
     * Orders items by ascending creation timestamp, and equal timestamps compare as 0.
     */
    private static class DownloadingItemComparator implements Comparator<DownloadingItem> {
        @Override
        public int compare(DownloadingItem d1, DownloadingItem d2) {
            // Uses explicit comparisons instead of subtracting the longs, so a large difference
            // cannot overflow an int.
            return (d1.getCreateTimestamp() > d2.getCreateTimestamp()) ? 1 : ((d1.getCreateTimestamp() < d2.getCreateTimestamp()) ? -1 : 0);
        }
    }
}
