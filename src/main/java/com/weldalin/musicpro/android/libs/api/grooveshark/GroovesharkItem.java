/*
 * Maps a parsed Grooveshark search entry onto a TrackItem. The no-argument factory marks the item
 * as a streaming Grooveshark track. The Song factory builds on it, copying the id, names and cover
 * art, and leaves the playable URL to GrooveSharkClient.coordinateDownloadURL.
 */
package com.weldalin.musicpro.android.libs.api.grooveshark;

import com.weldalin.musicpro.android.libs.media.TrackItem;

/**
 * A track built from one Grooveshark search entry. The playable URL is worked out by
 * GrooveSharkClient.coordinateDownloadURL.
 */
public class GroovesharkItem extends TrackItem 
{
	private static final long serialVersionUID = 1L;
	//
	private static final String ARTWORK_BASE_URL	= "http://images.gs-cdn.net/static/albums/";
	
	//
	public static GroovesharkItem createInstance()
	{
		GroovesharkItem item = new GroovesharkItem();
		//
		item.setSiteType( TrackItem.SITE_TYPE_GROOVESHARK );
		item.setTrackType( TrackItem.TRACK_TYPE_STREAMING );
		//
		return item;
	}
	/**
	 * A missing or non-numeric SongID gives identifier -1, which the client filters out.
	 */
	public static GroovesharkItem createInstance( GroovesharkResponse.Song song )
	{
		GroovesharkItem item = createInstance();
		//
		long identifier	= parseLong( song.songID, -1 );
		// The identifier is set only when the SongID parses, so a bad id leaves the item's
		// identifier as it was.
		if ( identifier != -1 )
			item.setIdentifier( identifier );
		//
		item.setTitle( song.songName );
		// Names are copied as they are, null included.
		item.setArtist( song.artistName );
		item.setAlbum( song.albumName );
		// "abc.jpg" becomes ".../static/albums/abc.jpg"; a full URL is kept as it is.
		if ( song.coverArtFilename != null && !song.coverArtFilename.isEmpty() )
		{
			// startsWith("http") also keeps https URLs unchanged.
			String artworkURL	= song.coverArtFilename.startsWith( "http" ) ? song.coverArtFilename : ARTWORK_BASE_URL + song.coverArtFilename;
			//
			item.setThumbnailURL( artworkURL );
			// The same URL serves as thumbnail and artwork.
			item.setArtworkURL( artworkURL );
		}
		//
		return item;
	}
}
