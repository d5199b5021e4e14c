/*
 * Builds XiamiItem tracks, each marked as a Xiami streaming item, either empty for the HTML
 * scraper to fill in or fully populated from one parsed record of either JSON search feed.
 */
package com.weldalin.musicpro.android.libs.api.xiami;

import com.weldalin.musicpro.android.libs.media.TrackItem;

public class XiamiItem extends TrackItem {

	private static final long serialVersionUID = 1L;

	public static XiamiItem createInstance() {
		XiamiItem item = new XiamiItem();
		item.setSiteType(TrackItem.SITE_TYPE_XIAMI);
		item.setTrackType(TrackItem.TRACK_TYPE_STREAMING);
		return item;
	}
	
	public static XiamiItem createInstanceFromWeb(XiamiWebResponse track) {
		// An id that does not parse becomes -1, which the web API search uses to drop the record.
		long identifier = parseLong(track.id, -1);
		XiamiItem item = new XiamiItem();
		item.setSiteType(TrackItem.SITE_TYPE_XIAMI);
		item.setTrackType(TrackItem.TRACK_TYPE_STREAMING);
		item.setIdentifier(identifier);
		// The feed's src serves as both resource and stream URL, and cover serves as both
		// thumbnail and artwork.
		item.setResourceURL(track.src);
		item.setStreamURL(track.src);
		item.setThumbnailURL(track.cover);
		item.setTitle(track.title);
		item.setArtist(track.author);
		item.setArtworkURL(track.cover);
		return item;
	}
	
	public static XiamiItem createInstance(XiamiResponse.Track track) {
		long identifier = parseLong(track.id, -1);
		XiamiItem item = new XiamiItem();
		item.setSiteType(TrackItem.SITE_TYPE_XIAMI);
		item.setTrackType(TrackItem.TRACK_TYPE_STREAMING);
		item.setIdentifier(identifier);
		// Use location URL as resource and stream URL.
		item.setResourceURL(track.location);
		item.setStreamURL(track.location);
		// Set thumbnail URL.
		item.setThumbnailURL(track.logo);
		// Set title, artist, album.
		item.setTitle(track.name);
		item.setArtist(track.artistName);
		item.setAlbum(track.albumName);
		// Set artwork URL.
		item.setArtworkURL(track.logo);
		// Artwork drops a size suffix from _1 to _5 when the logo ends with one, so "abc_2.jpg"
		// becomes "abc.jpg"; otherwise the artwork stays the logo URL itself.
		if (track.logo != null) {
			for (int i = 1; i <= 5; i++) {
				String jpgSuffix = String.format("_%d.jpg", i);
				String pngSuffix = String.format("_%d.png", i);
				if (track.logo.endsWith(jpgSuffix)) {
					String artwork = track.logo.replace(jpgSuffix,  ".jpg");
					item.setArtworkURL(artwork);
					break;
				} else if (track.logo.endsWith(pngSuffix)) {
					String artwork = track.logo.replace(pngSuffix,  ".png");
					item.setArtworkURL(artwork);
					break;
				}
			}
		}
		if (item.getArtworkURL() == null) {
			item.setArtworkURL(track.logo);
		}
		return item;
	}
	
}
