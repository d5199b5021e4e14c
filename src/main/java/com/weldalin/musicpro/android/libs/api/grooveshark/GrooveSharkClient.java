/*
 * Asynchronous search and stream lookup against Grooveshark, with results delivered through
 * APIClient's listener interfaces. searchTracks sends one search request and turns each song entry
 * into a GroovesharkItem. coordinateDownloadURL takes an item's identifier, asks for a stream host
 * and key, and writes the assembled stream URL into the item. Failures reach onFailure as
 * BadRequestException for a non-200 status or empty body, NotFoundException for a missing host or
 * key, or a bare Exception for transport and parse errors.
 */
package com.weldalin.musicpro.android.libs.api.grooveshark;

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
 * Grooveshark API客户端，对外提供异步搜索接口（回调）
 * 单曲搜索 http://grooveshark.com/more.php?getResultsFromSearch&query={keyWord}&type=Songs
 * 音源URL http://grooveshark.com/more.php?getStreamKeyFromSongIDEx&songID={songID}
 */
public class GrooveSharkClient extends APIClient 
{
	//
	private static final String BASE_URL				= "http://grooveshark.com";
	/**
	 * %s takes the URL-encoded query.
	 */
	private static final String SEARCH_FORMAT_URL		= "/more.php?getResultsFromSearch&query=%s&type=Songs";
	/**
	 * %d takes the item's identifier.
	 */
	private static final String STREAM_KEY_FORMAT_URL	= "/more.php?getStreamKeyFromSongIDEx&songID=%d";
	/**
	 * Filled with the reply's ip and streamKey; for example, ip "h" and key "k" give a stream.php
	 * URL on host h with streamKey=k.
	 */
	private static final String STREAM_FORMAT_URL		= "http://%s/stream.php?streamKey=%s";
	
	//
	public void searchTracks( String query, final APISearchListener listener )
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
			// Spaces become "+" and reserved or non-ASCII characters become %XX; for example, "a
			// b&c" becomes "a+b%26c".
			encodedQuery	= URLEncoder.encode( query, "UTF-8" ); 
		} 
		catch ( UnsupportedEncodingException e ) 
		{
			// Required by the checked signature; Java always provides UTF-8, so this branch is not
			// expected to run.
			listener.onFailure( e );
			return;
		}
		//
		final String requestURL	= BASE_URL + String.format( SEARCH_FORMAT_URL, encodedQuery );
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
						String response				= new String( data, "UTF-8" );
						List<GroovesharkItem> items	= new ArrayList<GroovesharkItem>();
						//
						GroovesharkResponse.Search gsr	= GroovesharkResponse.createSearchInstance( response );
						//
						if ( gsr == null )
						{
							// createSearchInstance returns null when the text cannot be parsed
							// into the expected shape.
							listener.onFailure( new Exception() );
							return;
						}
						//
						if ( gsr.result != null && gsr.result.result != null )
						{
							for ( GroovesharkResponse.Song song : gsr.result.result )
							{
								// Null array entries are skipped.
								if ( song == null )	continue;
								//
								GroovesharkItem item	= GroovesharkItem.createInstance( song );
								// Entries without a usable SongID are skipped.
								if ( item.getIdentifier() != -1 )
									items.add( item );
							}
						}
						// One request returns everything; there is no next page.
						listener.onSuccess( items, false );
					} 
					catch ( Exception e ) 
					{
						// Any error while parsing or building items ends here and is reported as a
						// bare Exception.
						listener.onFailure( new Exception() );
						e.printStackTrace(); 
					}
				}
				else
				{
					// Reached for a status other than 200 or a null body; for example, a 204 reply
					// arrives as BadRequestException(204). The try catches an exception thrown by
					// the listener, so it is only printed.
					try { listener.onFailure( new BadRequestException( status )	); }
					catch ( Exception e ) { e.printStackTrace(); }
				}
			}
			@Override
			public void onFailure( int status, Header[] header, byte[] data, Throwable e) 
			{
				// Transport failures reach the listener as a bare Exception; the status, body and
				// cause given here are dropped.
				try { listener.onFailure( new Exception() ); }
				catch ( Exception eo ) { eo.printStackTrace(); }
			}
		});
	}
	
	/**
	 * Always asks for a fresh stream key, whatever URL the item already holds.
	 */
	public void coordinateDownloadURL( final GroovesharkItem item, final APICoordinateURLListener listener )
	{
		// A null item returns without calling the listener.
		if ( item == null )	return;
		//
		requestTimeout	= 30000L;
		//
		final String requestURL	= BASE_URL + String.format( STREAM_KEY_FORMAT_URL, item.getIdentifier() );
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
						// null when the text cannot be parsed.
						GroovesharkResponse.StreamKey gsr	= GroovesharkResponse.createStreamKeyInstance( response );
						//
						if ( gsr == null )
						{
							listener.onFailure( new Exception() );
							return;
						}
						//
						if ( gsr.result != null 
							&& gsr.result.ip != null && !gsr.result.ip.isEmpty() 
							&& gsr.result.streamKey != null && !gsr.result.streamKey.isEmpty() )
						{
							// Reached only when ip and streamKey are both non-empty.
							String streamURL	= String.format( STREAM_FORMAT_URL, gsr.result.ip, gsr.result.streamKey );
							//
							item.setResourceURL( streamURL );
							// The same URL serves as resource and stream URL, and it is written
							// into the caller's item before onSuccess.
							item.setStreamURL( streamURL );
							listener.onSuccess( item );
						}
						else
						{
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
