/*
 * Holds a titled, numbered list of TrackItems together with an int type code and a few reserved
 * identifiers. Equality and hashing rest only on the identifier, so two groups with the same ID
 * but different titles or tracks compare equal. Groups built from PlaylistData are typed CUSTOM,
 * and others keep type 0 unless setGroupType is called.
 */
package com.weldalin.musicpro.android.libs.media;

import com.weldalin.musicpro.android.libs.media.db.PlaylistData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TrackGroup implements Serializable {

    public static final int GROUP_TYPE_NONE = 0;
    public static final int GROUP_TYPE_ADD = 1;
    public static final int GROUP_TYPE_SYSTEM = 100;
    public static final int GROUP_TYPE_CUSTOM = 101;
    public static final int GROUP_TYPE_ARTIST = 200;

    public static final long GROUP_ID_DEFAULT = 0;
    public static final long GROUP_ID_DOWNLOAD_MUSIC = 1;
    public static final long GROUP_ID_TOP_25 = 2;

    private static final long serialVersionUID = 1L;

    private long identifier;
    private int groupType;
    private String title;
    private List<TrackItem> trackItems;

    /**
     * Section groups all get GROUP_ID_DEFAULT, so any two of them compare equal whatever their
     * titles are.
     */
    public static TrackGroup createSectionGroup(String title) {
        TrackGroup group = new TrackGroup();
        group.setIdentifier(GROUP_ID_DEFAULT);
        group.setTitle(title);
        return group;
    }

    public TrackGroup() {
        trackItems = new ArrayList<TrackItem>();
    }

    /**
     * Stores the given list itself rather than a copy, and null is accepted; trackCount and
     * getTrack both tolerate a null list.
     */
    public TrackGroup(long id, String title, List<TrackItem> trackItems) {
        this.identifier = id;
        this.title = title;
        this.trackItems = trackItems;
    }

    /**
     * Starts with an empty track list and takes its ID and title from the playlist record.
     */
    public TrackGroup(PlaylistData playlistData) {
        this.identifier = playlistData.getIdentifier();
        this.title = playlistData.getTitle();
        trackItems = new ArrayList<TrackItem>();
        groupType = GROUP_TYPE_CUSTOM;
    }

    public TrackGroup(PlaylistData playlistData, List<TrackItem> trackItems) {
        this.identifier = playlistData.getIdentifier();
        this.title = playlistData.getTitle();
        this.trackItems = trackItems;
        groupType = GROUP_TYPE_CUSTOM;
    }

    public long getIdentifier() {
        return identifier;
    }

    public int getGroupType() {
        return groupType;
    }

    public void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    public void setIdentifier(long identifier) {
        this.identifier = identifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public List<TrackItem> getTrackItems() {
        return trackItems;
    }

    public void setTrackItems(List<TrackItem> trackItems) {
        this.trackItems = trackItems;
    }

    @Override
    public boolean equals(Object other){
        if (this == null) return false;
        if (this == other) return true;
        if (other == null) return false;
        // Compares exact classes, so an instance of a subclass never equals a plain TrackGroup.
        if (!(getClass() == other.getClass())) return false;

        TrackGroup that = (TrackGroup) other;
        return this.identifier == that.getIdentifier();
    }

    /** Equal groups (same identifier) hash alike. */
    @Override
    public int hashCode() {
        return (int) (identifier ^ (identifier >>> 32));
    }

    public int trackCount() {
        // A null track list counts as zero tracks.
        return (trackItems != null) ? trackItems.size() : 0;
    }

    public TrackItem getTrack(int index) {
        // An index at or past the end, or a null list, yields null; a negative index passes the
        // check, and List.get throws IndexOutOfBoundsException.
        return (trackItems != null && trackItems.size() > index) ? trackItems.get(index) : null;
    }
}
