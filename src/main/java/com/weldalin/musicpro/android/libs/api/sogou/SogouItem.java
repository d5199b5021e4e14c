/*
 * Track record for Sogou results. createInstance tags it with the Sogou site type and streaming
 * track type, and it adds a download-page URL, which coordinateDownloadURL fetches when no
 * resource URL is set, and a file-size string.
 */
package com.weldalin.musicpro.android.libs.api.sogou;

import com.weldalin.musicpro.android.libs.media.TrackItem;

public class SogouItem extends TrackItem 
{
	private static final long serialVersionUID = 1L;

	//
	private String downloadPageURL;
	private String fileSizeString;
	
	public static SogouItem createInstance()
	{
		SogouItem item = new SogouItem();
		//
		item.setSiteType( TrackItem.SITE_TYPE_SOGOU );
		item.setTrackType( TrackItem.TRACK_TYPE_STREAMING );
		//
		return item;
	}
	
	public String getDownloadPageURL() {
		return downloadPageURL;
	}

	public void setDownloadPageURL(String downloadPageURL) {
		this.downloadPageURL = downloadPageURL;
	}

	public String getFileSizeString() {
		return fileSizeString;
	}

	public void setFileSizeString(String fileSizeString) {
		this.fileSizeString = fileSizeString;
	}
}
