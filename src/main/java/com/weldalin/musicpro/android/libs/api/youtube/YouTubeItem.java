package com.weldalin.musicpro.android.libs.api.youtube;

import com.weldalin.musicpro.android.libs.media.TrackItem;

/**
 * A streaming track built from one entry of the YouTube search feed; otherwise it behaves exactly
 * as a TrackItem.
 */
public class YouTubeItem extends TrackItem
{
	/**
	 * Title, author, first thumbnail and duration (seconds) of the entry; parts the entry lacks
	 * stay unset.
	 */
	public static YouTubeItem createInstance(YouTubeResponse.Feed.Entry entry)
	{
		YouTubeItem item = new YouTubeItem();
		item.setTrackType(TRACK_TYPE_STREAMING);
		if (entry.title != null)
			item.setTitle(entry.title.value);
		if (entry.authors != null && !entry.authors.isEmpty() && entry.authors.get(0).name != null)
			item.setArtist(entry.authors.get(0).name.value);
		YouTubeResponse.Feed.Entry.MediaGroup group = entry.mediaGroup;
		if (group != null && group.mediaThumbnails != null && !group.mediaThumbnails.isEmpty())
		{
			item.setThumbnailURL(group.mediaThumbnails.get(0).url);
			item.setArtworkURL(group.mediaThumbnails.get(0).url);
		}
		if (group != null && group.duration != null)
			item.setDuration(parseInt(group.duration.seconds, 0));
		return item;
	}
}
