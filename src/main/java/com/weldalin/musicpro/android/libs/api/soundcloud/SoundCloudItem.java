/*
 * Track record for SoundCloud results, tagged with the SoundCloud site type and streaming track
 * type, with fields for streamable, downloadable, original format, size and artwork. The factory
 * that takes a SoundCloudResponse copies the parsed JSON into the item and builds request URLs
 * that carry the current client id.
 */
package com.weldalin.musicpro.android.libs.api.soundcloud;

import com.weldalin.musicpro.android.libs.media.TrackItem;

public class SoundCloudItem extends TrackItem 
{
	private static final long serialVersionUID = 1L;
	//
	private boolean 	streamable;
	private boolean 	downloadable;
	private int 		originalContentSize;
	private String 	originalFormat;
	private String	artworkURL;
	//
	public static SoundCloudItem createInstance()
	{
		SoundCloudItem item = new SoundCloudItem();
		//
		item.setSiteType( TrackItem.SITE_TYPE_SOUND_CLOUD );
		item.setTrackType( TrackItem.TRACK_TYPE_STREAMING );
		//
		return item;
	}
	/**
	 * The resource URL prefers download_url, falls back to stream_url, and stays unset if both are
	 * missing. The artist comes from user.username only when user is present. SoundCloudClient
	 * calls this only when id is not null.
	 */
	public static SoundCloudItem createInstance( SoundCloudResponse scr )
	{
		SoundCloudItem item = new SoundCloudItem();
		//
		item.setSiteType( TrackItem.SITE_TYPE_SOUND_CLOUD );
		item.setTrackType( TrackItem.TRACK_TYPE_STREAMING );
		//
		item.setIdentifier( scr.id );
		item.setTitle( scr.title );
		item.setPlaybackCount( scr.playbackCount );
		item.setStreamable( scr.streamable );
		item.setDownloadable( scr.downloadable );
		// The one artwork_url is used as both thumbnail and artwork.
		item.setThumbnailURL( scr.artworkURL );
		item.setArtworkURL( scr.artworkURL );
		item.setOriginalFormat( scr.originalFormat );
		item.setOriginalContentSize( scr.originalContentSize );
		//
		if ( scr.streamURL != null )
			item.setStreamURL( formatRequestURL(scr.streamURL) );
		//
		if ( scr.downloadURL != null )
			item.setResourceURL( formatRequestURL(scr.downloadURL) );
		else if ( scr.streamURL != null )
			item.setResourceURL( formatRequestURL(scr.streamURL) );
		//
		if ( scr.user != null )
			item.setArtist( scr.user.username );
		//
		float duration	= scr.duration / 1000.0f;
		// The duration is divided by 1000, so 215000 becomes 215.0.
		item.setDuration( duration );
		//
		return item;
	}
	private static String formatRequestURL( String requestURL )
	{
		// Appends the client id as a query: a URL X becomes X?client_id= followed by
		// currentClientID().
		return String.format("%s?client_id=%s", requestURL, SoundCloudClient.currentClientID() );
	}
	//
	public boolean isStreamable() {
		return streamable;
	}
	public void setStreamable(boolean streamable) {
		this.streamable = streamable;
	}
	public boolean isDownloadable() {
		return downloadable;
	}
	public void setDownloadable(boolean downloadable) {
		this.downloadable = downloadable;
	}
	public int getOriginalContentSize() {
		return originalContentSize;
	}
	public void setOriginalContentSize(int originalContentSize) {
		this.originalContentSize = originalContentSize;
	}
	/**
	 * Artwork is kept in this class's own field, overriding the TrackItem accessors.
	 */
	@Override
	public String getArtworkURL() {
		return artworkURL;
	}
	@Override
	public void setArtworkURL(String artworkURL) {
		this.artworkURL = artworkURL;
	}
	public String getOriginalFormat() {
		return originalFormat;
	}
	public void setOriginalFormat(String originalFormat) {
		this.originalFormat = originalFormat;
	}
}
