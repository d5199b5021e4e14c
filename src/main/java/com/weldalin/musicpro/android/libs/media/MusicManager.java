/*
 * Static helpers that connect the app's ORMLite track and playlist tables and the Android
 * MediaStore with the TrackItem and TrackGroup objects used elsewhere. Query methods build an
 * anonymous DatabaseHelper.ObjectQuery that sets ordering, grouping or paging, run it through
 * DatabaseHelper.query, and wrap each row in a TrackItem or TrackGroup, returning an empty list
 * instead of null when no rows come back. loadPlaylist builds the list of section headers, system
 * groups and custom playlists, and coordinateTrackItems then fills a chosen group's tracks by
 * dispatching on its group type. Save and delete methods look rows up by identifier and write
 * changes back. A custom playlist stores its track identifiers as one comma-separated string,
 * which saveCustomPlaylist writes and coordinateCustomPlaylist parses.
 */
package com.weldalin.musicpro.android.libs.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.j256.ormlite.stmt.QueryBuilder;
import com.weldalin.musicpro.R;
import com.weldalin.musicpro.android.libs.db.DatabaseHelper;
import com.weldalin.musicpro.android.libs.media.db.PlaylistData;
import com.weldalin.musicpro.android.libs.media.db.TrackData;
import com.weldalin.musicpro.android.libs.network.DownloadingItem;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.jsoup.helper.StringUtil;

public class MusicManager {

    /**
     * A relative name, so java.io.File resolves it against the process working directory.
     */
    private static final String MUSIC_PROPERTIES_FILE = "music.properties";

    /**
     * Returns the loaded properties, creating an empty file first when none exists; any failure
     * while opening or loading yields null, so callers must check for it.
     */
    public static Properties getMusicProperties() {
        File propFile = new File(MUSIC_PROPERTIES_FILE);

        if (!propFile.exists()) {

            try {
                // A failed create is only printed; the FileInputStream below then throws and the
                // method returns null.
                propFile.createNewFile();

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        Properties properties = null;

        try {
            properties = new Properties();
            FileInputStream in = new FileInputStream(MUSIC_PROPERTIES_FILE);
            // The inner finally closes the stream even when load throws, and the outer catch turns
            // that failure into a null result.
            try {
                properties.load(in);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            properties = null;
        }

        return properties;

    }

    public static void addDownloadItem(TrackItem downloadingItem) {
    }

    /**
     * Sorts ascending by the "title" column; -1 for both offset and limit turns paging off.
     */
    public static List<TrackItem> getTrackItems(Context context) {
        return getTrackItems(context, "title", true, -1, -1);
    }

    /**
     * order is a column name handed to orderBy. Paging is applied only when neither offset nor
     * limit is -1: offset 0 and limit 25 gives the first 25 rows, but offset 10 with limit -1
     * returns every row. The parameters are final because the anonymous query class captures them.
     */
    public static List<TrackItem> getTrackItems(Context context, final String order, final boolean ascending, final long offset, final long limit) {

        List<TrackData> datas = null;
        DatabaseHelper.ObjectQuery<TrackData> queryBuilder = new DatabaseHelper.ObjectQuery<TrackData>() {
            @Override
            public void queryBuilder(
                    QueryBuilder<TrackData, Integer> queryBuilder)
                    throws SQLException {

                queryBuilder.orderBy(order, ascending);
                if (offset != -1 && limit != -1) {
                    queryBuilder.offset(offset).limit(limit);
                }

            }
        };
        datas = DatabaseHelper.query(context, TrackData.class, queryBuilder);

        List<TrackItem> items = new ArrayList<TrackItem>();
        // A null or empty query result gives an empty, non-null list.
        if (datas == null || datas.isEmpty()) {
            return items;
        }

        for (TrackData data : datas) {
            TrackItem item = new TrackItem(data);
            items.add(item);
        }

        return items;
    }


    /**
     * Builds one artist group per distinct artist value, sorted by artist. Only the artist column
     * of each grouped row is read.
     */
    public static List<TrackGroup> getArtists(Context context) {

        List<TrackData> datas = null;
        DatabaseHelper.ObjectQuery<TrackData> queryBuilder = new DatabaseHelper.ObjectQuery<TrackData>() {
            @Override
            public void queryBuilder(QueryBuilder<TrackData, Integer> queryBuilder) throws SQLException {

                queryBuilder.orderBy("artist", true);
                queryBuilder.groupBy("artist");

            }
        };
        datas = DatabaseHelper.query(context, TrackData.class, queryBuilder);

        List<TrackGroup> items = new ArrayList<TrackGroup>();
        if (datas == null || datas.isEmpty()) {
            return items;
        }

        for (TrackData data : datas) {
            // A null artist becomes an empty title; coordinateArtistPlaylist turns an empty title
            // back into an isNull("artist") query, so that group still finds its tracks.
            String artistTitle = data.getArtist() != null ? (data.getArtist()) : "";
            // The identifier is the title's String hashCode, so the same artist gets the same
            // identifier on each call; the empty title gives 0.
            long identifier = artistTitle.hashCode();
            TrackGroup group = new TrackGroup(identifier, artistTitle, null);
            group.setGroupType(TrackGroup.GROUP_TYPE_ARTIST);
            items.add(group);
        }

        return items;
    }

    /**
     * Same paging rule as getTrackItems (-1 for either value means no paging), but the order is
     * always ascending.
     */
    public static List<TrackGroup> getCustomPlaylists(Context context,
                                                      final String order, final long offset, final long limit) {
        List<PlaylistData> datas = null;
        DatabaseHelper.ObjectQuery<PlaylistData> queryBuilder = new DatabaseHelper.ObjectQuery<PlaylistData>() {
            @Override
            public void queryBuilder(
                    QueryBuilder<PlaylistData, Integer> queryBuilder)
                    throws SQLException {

                queryBuilder.orderBy(order, true);
                if (offset != -1 && limit != -1) {
                    queryBuilder.offset(offset).limit(limit);
                }

            }
        };
        datas = DatabaseHelper.query(context, PlaylistData.class, queryBuilder);

        List<TrackGroup> items = new ArrayList<TrackGroup>();
        if (datas == null || datas.isEmpty()) {
            return items;
        }

        for (PlaylistData data : datas) {
            TrackGroup item = new TrackGroup(data);
            items.add(item);
        }

        return items;

    }

    public static long getTrackCount(Context context) {
        return DatabaseHelper.count(context, TrackData.class);
    }

    /**
     * The in-memory item and the stored row are each raised by one from their own current value;
     * the item is incremented even when no row exists for its identifier.
     */
    public static void incrementPlaybackCount(Context context, TrackItem item) {
        item.setPlaybackCount(item.getPlaybackCount() + 1);
        TrackData data = TrackData.getData(context, item.getIdentifier());
        if (data != null) {
            data.setPlaybackCount(data.getPlaybackCount() + 1);
            data.save();
        }
    }

    /**
     * Builds the list in this order: playlist header, the add-playlist entry, custom playlists
     * sorted by title, local library header, download music, top 25. With two custom playlists
     * that gives seven entries.
     */
    public static List<TrackGroup> loadPlaylist(Context context) {
        List<TrackGroup> trackGroups = new ArrayList<TrackGroup>();

        TrackGroup playlistTitle = TrackGroup.createSectionGroup(context.getResources()
                .getString(R.string.playlist));

        TrackGroup sectionTrack = TrackGroup.createSectionGroup(context.getResources()
                .getString(R.string.local_library));

        TrackGroup myPlaylist = new TrackGroup();
        myPlaylist.setIdentifier(TrackGroup.GROUP_ID_DEFAULT);
        myPlaylist.setTitle(context.getResources().getString(R.string.add_playlist));
        myPlaylist.setGroupType(TrackGroup.GROUP_TYPE_ADD);

        TrackGroup downloadMusic = new TrackGroup();
        downloadMusic.setIdentifier(TrackGroup.GROUP_ID_DOWNLOAD_MUSIC);
        downloadMusic.setGroupType(TrackGroup.GROUP_TYPE_SYSTEM);
        // coordinateTrackItems recognises system groups by comparing their title with these same
        // string resources, so the titles must stay equal to them.
        downloadMusic.setTitle(context.getResources().getString(R.string.download_music));

        TrackGroup topTrack = new TrackGroup();
        topTrack.setIdentifier(TrackGroup.GROUP_ID_TOP_25);
        topTrack.setGroupType(TrackGroup.GROUP_TYPE_SYSTEM);
        topTrack.setTitle(context.getResources().getString(R.string.top_25));

        List<TrackGroup> trackPlaylists = MusicManager.getCustomPlaylists(context,
                "title", -1, -1);

        trackGroups.add(playlistTitle);
        trackGroups.add(myPlaylist);
        if (trackPlaylists != null && !trackPlaylists.isEmpty()) {
            trackGroups.addAll(trackPlaylists);
        }
        trackGroups.add(sectionTrack);
        trackGroups.add(downloadMusic);
        trackGroups.add(topTrack);

        return trackGroups;
    }

    /**
     * Scans external MediaStore audio marked IS_MUSIC=1, sorted by title key, and maps each row to
     * a library TrackItem. Rows with no data path, or whose path contains "freemusic", are
     * skipped. If an exception occurs, the items collected so far are returned.
     */
    public static List<TrackItem> getTrackItemsFromMusicFolder(Context context) {
        List<TrackItem> items = new ArrayList<TrackItem>();
        Cursor cursor = null;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = {
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.ALBUM,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DATA,
            };

            String selection = MediaStore.Audio.Media.IS_MUSIC + "=1";

            String sort = MediaStore.Audio.Media.TITLE_KEY;
            cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                    selection, null, sort);
            if (cursor != null) {
                cursor.moveToFirst();
                // The loop advances one row per pass and stops once the cursor has moved past the
                // last row.
                while (!cursor.isAfterLast()) {
                    String title = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.TITLE));

                    String artist = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ARTIST));

                    String album = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.ALBUM));

                    String resourceURL = cursor.getString(cursor
                            .getColumnIndex(MediaStore.Audio.Media.DATA));
                    if (resourceURL != null && !resourceURL.contains("freemusic")) {
                        TrackItem item = new TrackItem();
                        // The identifier is the path's hashCode, so the same file keeps the same
                        // identifier across scans.
                        item.setIdentifier(resourceURL.hashCode());
                        item.setTitle(title);
                        item.setArtist(artist);
                        item.setAlbum(album);
                        item.setResourceURL(resourceURL);
                        item.setTrackType(TrackItem.TRACK_TYPE_LIBRARY);
                        items.add(item);
                    }

                    cursor.moveToNext();
                }

                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

        } finally {
            // This close covers the case where an exception left the loop before the close inside
            // the try.
            if (cursor != null) {
                cursor.close();
            }
        }

        return items;
    }


    /**
     * Fills a custom group from its stored playlist row and replaces the group's title with the
     * stored one. A tracks string such as "12,abc,7" yields the tracks for 12 and 7 in that order;
     * "abc" fails to parse and identifiers with no track row are dropped. With no playlist row,
     * the group gets an empty list and keeps its title.
     */
    public static void coordinateCustomPlaylist(Context context,
                                                final TrackGroup trackGroup) {
        List<TrackItem> items = new ArrayList<TrackItem>();

        PlaylistData playlistData = PlaylistData.getData(context,
                trackGroup.getIdentifier());

        if (playlistData != null) {
            trackGroup.setTitle(playlistData.getTitle());

            if (playlistData.getTracks() != null
                    && !playlistData.getTracks().isEmpty()) {
                String trackIdentities = playlistData.getTracks();

                String[] trackIdentity = trackIdentities.split(",");

                for (String string : trackIdentity) {
                    // Long.MAX_VALUE marks a parse failure, so a stored identifier equal to
                    // Long.MAX_VALUE would be skipped as well.
                    long identity = parseLong(string, Long.MAX_VALUE);
                    if (identity == Long.MAX_VALUE) {
                        continue;
                    }

                    TrackData data = TrackData.getData(context, identity);
                    if (data == null) {
                        continue;
                    }
                    TrackItem item = new TrackItem(data);
                    items.add(item);
                }
            }
        }
        trackGroup.setTrackItems(items);
    }

    /**
     * Loads all tracks of the artist named by the group title, sorted by title. A null or empty
     * title matches rows whose artist is null, which mirrors the empty title getArtists gives such
     * rows.
     */
    public static void coordinateArtistPlaylist(Context context,
                                                final TrackGroup trackGroup) {
        List<TrackData> datas = null;
        DatabaseHelper.ObjectQuery<TrackData> queryBuilder = new DatabaseHelper.ObjectQuery<TrackData>() {
            @Override
            public void queryBuilder(
                    QueryBuilder<TrackData, Integer> queryBuilder)
                    throws SQLException {

                if (trackGroup.getTitle() != null
                        && !trackGroup.getTitle().equals("")) {
                    queryBuilder.where().eq("artist", trackGroup.getTitle());
                } else {
                    queryBuilder.where().isNull("artist");
                }
                queryBuilder.orderBy("title", true);

            }
        };
        datas = DatabaseHelper.query(context, TrackData.class, queryBuilder);

        List<TrackItem> items = new ArrayList<TrackItem>();

        if (datas != null && !datas.isEmpty()) {
            for (TrackData data : datas) {
                TrackItem item = new TrackItem(data);
                items.add(item);
            }
        }
        trackGroup.setTrackItems(items);
    }

    /**
     * System groups are matched by title text: download music loads all tracks by title; top 25
     * loads 25 rows by playbackCount descending from offset 0; music folder scans MediaStore.
     * Custom and artist groups fill themselves and leave items null. Other types, or system titles
     * that match none of these, leave the group untouched.
     */
    public static void coordinateTrackItems(Context context,
                                            final TrackGroup trackGroup) {
        List<TrackItem> items = null;

        if (trackGroup.getGroupType() == TrackGroup.GROUP_TYPE_SYSTEM) {
            if (trackGroup.getTitle().equals(
                    context.getResources().getString(R.string.download_music))) {
                items = getTrackItems(context);
            } else if (trackGroup.getTitle().equals(
                    context.getResources().getString(R.string.top_25))) {
                items = getTrackItems(context, "playbackCount", false, 0, 25);
                getTrackItemsFromMusicFolder(context);
            } else if (trackGroup.getTitle().equals(
                    context.getResources().getString(R.string.music_folder))) {
                items = getTrackItemsFromMusicFolder(context);
            }
        } else if (trackGroup.getGroupType() == TrackGroup.GROUP_TYPE_CUSTOM) {
            coordinateCustomPlaylist(context, trackGroup);
        } else if (trackGroup.getGroupType() == TrackGroup.GROUP_TYPE_ARTIST) {
            coordinateArtistPlaylist(context, trackGroup);
        }

        // Skipping null keeps the lists that the custom and artist helpers already set on the
        // group.
        if (items != null) {
            trackGroup.setTrackItems(items);
        }
    }

    /**
     * A DownloadingItem becomes a new TrackData carrying its save path and content length. Any
     * other item updates only title, artist, album and lyrics of its existing row, and the method
     * returns false when no row has its identifier.
     */
    public static boolean saveTrackItem(Context context, TrackItem item) {
        if (item instanceof DownloadingItem) {
            DownloadingItem downloadingItem = (DownloadingItem) item;
            TrackData data = new TrackData(context, downloadingItem);
            data.setFilePath(downloadingItem.getSavePath());
            data.setFileSize(downloadingItem.getContentLength());
            return data.save();
        } else {
            TrackData data = TrackData.getData(context, item.getIdentifier());
            if (data != null) {
                data.setTitle(item.getTitle());
                data.setArtist(item.getArtist());
                data.setAlbum(item.getAlbum());
                data.setLyrics(item.getLyrics());
                return data.save();
            } else {
                return false;
            }
        }
    }

    /**
     * Track identifiers are joined with commas, e.g. items 12 and 7 give "12,7"; a null or empty
     * track list stores null, which coordinateCustomPlaylist reads as no tracks. The existing row
     * with the group's identifier is updated, otherwise a new row is created under that
     * identifier.
     */
    public static boolean saveCustomPlaylist(Context context,
                                             TrackGroup trackGroup) {
        String playlistTracks = null;
        if (trackGroup.getTrackItems() != null
                && !trackGroup.getTrackItems().isEmpty()) {
            List<String> tracks = new ArrayList<String>();
            for (TrackItem item : trackGroup.getTrackItems()) {
                tracks.add(Long.toString(item.getIdentifier()));
            }

            if (!tracks.isEmpty()) {
                playlistTracks = StringUtil.join(tracks, ",");
            }
        }

        PlaylistData data = PlaylistData.getData(context,
                trackGroup.getIdentifier());
        if (data != null) {

            data.setTitle(trackGroup.getTitle());
            data.setTracks(playlistTracks);
            return data.save();

        } else {

            data = new PlaylistData(context);
            data.setIdentifier(trackGroup.getIdentifier());
            data.setTitle(trackGroup.getTitle());
            data.setTracks(playlistTracks);

            return data.save();

        }

    }

    /**
     * Returns false when no playlist row has the group's identifier.
     */
    public static boolean deleteCustomPlaylist(Context context,
                                               TrackGroup trackGroup) {
        PlaylistData data = PlaylistData.getData(context,
                trackGroup.getIdentifier());
        if (data != null) {
            return data.delete();
        }
        return false;
    }

    /**
     * With a stored row, deletes the row's file and then the row, and returns the row delete
     * result. Without one, it deletes the file at the item's resource URL and returns false either
     * way. A null path makes new File throw, which the catch only prints.
     */
    public static boolean deleteTrack(Context context, TrackItem item) {
        TrackData data = TrackData.getData(context, item.getIdentifier());
        if (data != null) {
            try {
                File file = new File(data.getFilePath());
                file.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return data.delete();
        }

        try {
            File file = new File(item.getResourceURL());
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Any parse failure returns the fallback, including null or text with spaces: " 7", as
     * split(",") gives for "12, 7", returns nan.
     */
    private static long parseLong(String string, long nan) {
        try {
            return Long.parseLong(string);
        } catch (Exception e) {
            // Ignore
        }

        return nan;
    }

    /**
     * Sums the stored fileSize of all tracks by reading them in pages of 50 ordered by title,
     * stopping at the first page shorter than 50. For 120 rows the pages are 50, 50 and 20, three
     * queries; for exactly 100 the third query returns no rows and ends the loop. A null result
     * returns the sum so far.
     */
    public static long getStoredSize(Context context) {
        long storedSize = 0;
        List<TrackData> datas = null;
        int offset = 0;
        do {
            // A final copy is needed because the anonymous query class cannot capture offset while
            // it keeps changing between passes.
            final long finalOffset = offset;
            DatabaseHelper.ObjectQuery<TrackData> queryBuilder = new DatabaseHelper.ObjectQuery<TrackData>() {
                @Override
                public void queryBuilder(
                        QueryBuilder<TrackData, Integer> queryBuilder)
                        throws SQLException {

                    queryBuilder.orderBy("title", true);
                    // offset starts at 0 and grows by 50, so each pass is limited to one page of
                    // 50 rows.
                    if (finalOffset != -1) {
                        queryBuilder.offset(finalOffset).limit((long) 50);
                    }

                }
            };
            datas = DatabaseHelper.query(context, TrackData.class, queryBuilder);
            if (datas == null) {
                return storedSize;
            }

            for (TrackData trackData : datas) {
                storedSize += trackData.getFileSize();
            }
            if (datas.size() < 50) {
                break;
            }
            offset += 50;
        } while (true);

        return storedSize;
    }

}
