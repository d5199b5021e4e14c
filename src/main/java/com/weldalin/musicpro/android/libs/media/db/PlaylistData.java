/*
 * Maps one row of the playlists table through ORMLite: a required title and the playlist's tracks
 * packed into a single string column. save and delete go through DatabaseHelper with the Context
 * held by DatabaseObject.
 */
package com.weldalin.musicpro.android.libs.media.db;

import android.content.Context;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.weldalin.musicpro.android.libs.db.DatabaseHelper;
import com.weldalin.musicpro.android.libs.db.DatabaseObject;

@DatabaseTable(tableName = "playlists")
public class PlaylistData extends DatabaseObject {

    @DatabaseField(canBeNull = false)
    private String title;

    @DatabaseField
    private String tracks;

    /**
     * Used by ORMLite when loading rows; it leaves the context unset, which is why getData
     * attaches one.
     */
    public PlaylistData() {

    }

    public PlaylistData(Context context) {
        super(context);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTracks() {
        return tracks;
    }

    public void setTracks(String tracks) {
        this.tracks = tracks;
    }

    @Override
    public boolean save() {
        return DatabaseHelper.save(getContext(), this);
    }

    @Override
    public boolean delete() {
        return DatabaseHelper.delete(getContext(), this);
    }

    /**
     * Loads a row by identifier and attaches the context so save and delete work on it; a null
     * result is passed back unchanged.
     */
    public static PlaylistData getData(Context context, long identifier) {
        PlaylistData data = DatabaseHelper.get(context, PlaylistData.class, identifier);

        if(data != null) {
            data.setContext(context);
        }

        return data;
    }
}
