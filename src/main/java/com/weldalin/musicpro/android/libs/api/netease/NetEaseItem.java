/*
 * Turns one parsed search song into a streaming track. The no-argument createInstance() stamps the
 * site and track types, and the song overload builds on it, copying the id and title, the joined
 * artist names and the album data on top.
 */
package com.weldalin.musicpro.android.libs.api.netease;

import com.weldalin.musicpro.android.libs.media.TrackItem;

/**
 * A track built from one NetEase search entry. The playable URL is left unset; it is worked out by
 * NetEaseClient.coordinateDownloadURL.
 */
public class NetEaseItem extends TrackItem 
{
	private static final long serialVersionUID = 1L;
	
	//
	public static NetEaseItem createInstance()
	{
		NetEaseItem item = new NetEaseItem();
		//
		item.setSiteType( TrackItem.SITE_TYPE_NET_EASE );
		item.setTrackType( TrackItem.TRACK_TYPE_STREAMING );
		//
		return item;
	}
	//
	public static NetEaseItem createInstance( NetEaseResponse.Song song )
	{
		NetEaseItem item = createInstance();
		//
		item.setIdentifier( song.id );
		item.setTitle( song.name );
		// All artist names, joined with ", ".
		if ( song.artists != null )
		{
			StringBuilder artist	= new StringBuilder();
			for ( NetEaseResponse.Artist elem : song.artists )
			{
				// Null entries and nameless artists are skipped, so names "A", null and "B" give
				// "A, B".
				if ( elem == null || elem.name == null )	continue;
				//
				if ( artist.length() > 0 )
					artist.append( ", " );
				artist.append( elem.name );
			}
			//
			if ( artist.length() > 0 )
				item.setArtist( artist.toString() );
		}
		//
		if ( song.album != null )
		{
			item.setAlbum( song.album.name );
			// The album picture serves as both thumbnail and artwork.
			item.setThumbnailURL( song.album.picUrl );
			item.setArtworkURL( song.album.picUrl );
		}
		//
		return item;
	}
}
