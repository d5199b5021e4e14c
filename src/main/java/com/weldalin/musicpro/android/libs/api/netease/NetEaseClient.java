/*
 * Asynchronous paged search and song detail lookup against the NetEase music API, reporting
 * through APIClient's listeners. searchTracks turns a 1-based page into an offset in steps of
 * PAGE_ITEM_SIZE songs, builds NetEaseItems from the reply and tells the listener whether more
 * pages remain. coordinateDownloadURL returns at once for an item that already has a resource URL;
 * otherwise it fetches the song detail and stores the first song's mp3Url in the item. Failures
 * use BadRequestException for a non-200 status or empty body, NotFoundException for a missing URL,
 * and a bare Exception otherwise.
 */
package com.weldalin.musicpro.android.libs.api.netease;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldalin.musicpro.android.libs.api.commons.APIClient;
import com.weldalin.musicpro.android.libs.api.exceptions.BadRequestException;
import com.weldalin.musicpro.android.libs.api.exceptions.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

/**
 * 网易云音乐（NetEase）API客户端，对外提供异步搜索接口（回调）
 * 单曲搜索 http://music.163.com/api/search/get/web?s={keyWord}&type=1&offset={offset}&limit=30
 * 歌曲详情 http://music.163.com/api/song/detail/?ids=[{id}]
 */
public class NetEaseClient extends APIClient 
{
	//
	public static final int PAGE_ITEM_SIZE	= 30;
	//
	private static final String BASE_URL				= "http://music.163.com";
	/**
	 * Placeholders are the encoded query, the offset and the limit.
	 */
	private static final String SEARCH_FORMAT_URL		= "/api/search/get/web?s=%s&type=1&offset=%d&limit=%d";
	/**
	 * %s takes the ids text, already URL-encoded.
	 */
	private static final String DETAIL_FORMAT_URL		= "/api/song/detail/?ids=%s";
	
	//
	public void searchTracks( String query, int page, final APISearchListener listener )
	{
		// An empty or null query fails at once with a bare Exception, and no request is sent.
		if ( query == null || query.isEmpty() )
		{
			listener.onFailure( new Exception() );
			return;
		}
		// Set before createClient, which reads it; each call resets the budget to 30 seconds.
		requestTimeout	= 30000L;
		//
		String encodedQuery;
		//
		try 
		{ 
			encodedQuery	= URLEncoder.encode( query, "UTF-8" ); 
		} 
		catch ( UnsupportedEncodingException e ) 
		{
			listener.onFailure( e );
			return;
		}
		// page is 1-based: page 1 gives offset 0, page 2 gives offset 30.
		final int offset				= Math.max( page - 1, 0 ) * PAGE_ITEM_SIZE;
		// Math.max turns a page of 0 or below into offset 0.
		final String requestURL			= BASE_URL + String.format( SEARCH_FORMAT_URL, encodedQuery, offset, PAGE_ITEM_SIZE );
		//
		AsyncHttpClient client = createClient();
		//
		startTimer();
		client.get( requestURL, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess( int status, Header[] header, byte[] data ) 
			{
				requestTimeout -= endTimer();
				//
				if ( status == 200 && data != null )
				{
					try 
					{
						String response			= new String( data, "UTF-8" );
						List<NetEaseItem> items	= new ArrayList<NetEaseItem>();
						// For example, offset 30 with 30 songs and songCount 75 gives 60 < 75, so
						// true; offset 60 with 15 songs gives 75 < 75, so false. The raw list size
						// counts, so skipped entries do not end paging early.
						boolean hasMore			= false;
						//
						NetEaseResponse ner		= NetEaseResponse.createInstance( response );
						//
						if ( ner == null )
						{
							// A null parse result is reported as a bare Exception.
							listener.onFailure( new Exception() );
							return;
						}
						//
						if ( ner.result != null && ner.result.songs != null )
						{
							// Reached only when result and songs exist; otherwise the listener
							// gets an empty list with hasMore false.
							for ( NetEaseResponse.Song song : ner.result.songs )
							{
								// Entries without an id are skipped.
								if ( song != null && song.id != null )
									items.add( NetEaseItem.createInstance( song ) );
							}
							// More pages exist while this page ends before songCount.
							hasMore = offset + ner.result.songs.size() < ner.result.songCount;
						}
						//
						listener.onSuccess( items, hasMore );
					} 
					catch ( Exception e ) 
					{
						listener.onFailure( new Exception() );
						e.printStackTrace(); 
					}
				}
				else
				{
					// Reached for a status other than 200 or a null body. The try catches an
					// exception thrown by the listener, so it is only printed.
					try { listener.onFailure( new BadRequestException( status )	); }
					catch ( Exception e ) { e.printStackTrace(); }
				}
			}
			@Override
			public void onFailure( int status, Header[] header, byte[] data, Throwable e) 
			{
				// Transport failures reach the listener as a bare Exception; the status, body and
				// cause are dropped.
				try { listener.onFailure( new Exception() ); }
				catch ( Exception eo ) { eo.printStackTrace(); }
			}
		});
	}
	
	public void coordinateDownloadURL( final NetEaseItem item, final APICoordinateURLListener listener )
	{
		// A null item returns without calling the listener.
		if ( item == null )	return;
		// An item that already has a resource URL succeeds at once, with no request.
		if ( item.getResourceURL() != null )
		{
			// The listener is called before this method returns, and no request is made.
			listener.onSuccess( item );
			return;
		}
		// Set before createClient, which reads it.
		requestTimeout	= 30000L;
		//
		String encodedIds;
		//
		try 
		{ 
			// ids is the literal text "[<id>]", sent as "%5B<id>%5D".
			encodedIds	= URLEncoder.encode( "[" + item.getIdentifier() + "]", "UTF-8" ); 
		} 
		catch ( UnsupportedEncodingException e ) 
		{
			listener.onFailure( e );
			return;
		}
		//
		final String requestURL	= BASE_URL + String.format( DETAIL_FORMAT_URL, encodedIds );
		//
		AsyncHttpClient client = createClient();
		//
		startTimer();
		client.get( requestURL, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess( int status, Header[] header, byte[] data ) 
			{
				requestTimeout -= endTimer();
				//
				if ( status == 200 && data != null )
				{
					try
					{
						String response		= new String( data, "UTF-8" );
						// The detail reply is read through the same NetEaseResponse type as the
						// search, here through its top-level songs list.
						NetEaseResponse ner	= NetEaseResponse.createInstance( response );
						//
						if ( ner == null )
						{
							listener.onFailure( new Exception() );
							return;
						}
						//
						String mp3URL		= null;
						//
						if ( ner.songs != null && !ner.songs.isEmpty() && ner.songs.get(0) != null )
							mp3URL	= ner.songs.get(0).mp3Url;
						//
						if ( mp3URL != null && !mp3URL.isEmpty() )
						{
							// Only the first song of the reply is used, which matches the single
							// id sent.
							item.setResourceURL( mp3URL );
							// Resource and stream URL are the same mp3 URL; because the resource
							// URL is now set, the next call for this item returns at once.
							item.setStreamURL( mp3URL );
							listener.onSuccess( item );
						}
						else
						{
							// Passed when the reply has no songs, a null first song, or an empty
							// mp3Url.
							listener.onFailure( new NotFoundException() );
						}
					} 
					catch ( Exception e ) 
					{
						listener.onFailure( new Exception() );
						e.printStackTrace(); 
					}
				}
				else
				{
					try { listener.onFailure( new BadRequestException( status )	); }
					catch ( Exception e ) { e.printStackTrace(); }
				}
			}
			@Override
			public void onFailure( int status, Header[] header, byte[] data, Throwable e) 
			{
				// Transport failures reach the listener as a bare Exception, without status or
				// cause.
				try { listener.onFailure( new Exception() ); }
				catch ( Exception eo ) { eo.printStackTrace(); }
			}
		});
	}
}
