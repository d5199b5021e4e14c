/*
 * Shared base of GrooveSharkClient and NetEaseClient. A subclass sets requestTimeout before
 * calling createClient, which copies it into a new AsyncHttpClient along with a fixed browser
 * User-Agent; the subclass then brackets the request with startTimer and endTimer. The two
 * listener interfaces carry the results: a page of TrackItem subclasses with a flag for more
 * pages, or a single item whose playable URL has been filled in. The static helpers parse numbers
 * with defaults and make unique, increasing timestamps; isRemoteFileExist probes a URL.
 */
package com.weldalin.musicpro.android.libs.api.commons;

import com.loopj.android.http.AsyncHttpClient;
import com.weldalin.musicpro.android.libs.media.TrackItem;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;

/**
 * Base of every site client. Holds the request time budget, a simple timer, and a few helpers.
 */
public class APIClient 
{
	//
	protected long requestTimeout;
	//
	private long startTime;
	/**
	 * Shared by all instances and guarded by the synchronized timestamp(); holds the last value
	 * handed out.
	 */
	private static long lastTimestamp	= 0;
	
	//
	public interface APISearchListener
	{
		void onSuccess( List<? extends TrackItem> items, boolean executeNext );
		void onFailure( Exception exception );
	}
	//
	public interface APICoordinateURLListener
	{
		void onSuccess( TrackItem item );
		void onFailure( Exception exception );
	}
	
	/**
	 * An HTTP client with the sites' browser User-Agent and the current request timeout.
	 */
	protected AsyncHttpClient createClient()
	{
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent( "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7" );
		// Milliseconds, narrowed to int. The value is read at creation, so later changes to
		// requestTimeout do not affect this client.
		client.setTimeout( (int)requestTimeout );
		//
		return client;
	}
	//
	protected void startTimer()
	{
		// One timer per client instance; a second startTimer call before endTimer restarts it.
		startTime	= System.currentTimeMillis();
	}
	/**
	 * Milliseconds elapsed since the last startTimer() call.
	 */
	protected long endTimer()
	{
		return System.currentTimeMillis() - startTime;
	}
	/**
	 * Current time in milliseconds, bumped by one when needed so that every call returns a value
	 * larger than the previous one, across all clients.
	 */
	protected static synchronized long timestamp()
	{
		// For example, two calls in the same millisecond 1000 return 1000 and then 1001. A clock
		// that steps back also gets lastTimestamp + 1 each time.
		long now	= System.currentTimeMillis();
		//
		if ( now <= lastTimestamp )
			now	= lastTimestamp + 1;
		//
		lastTimestamp	= now;
		//
		return now;
	}
	//
	protected String getCurrentLanguageCode()
	{
		// Language code of the default locale, for example "en" for English.
		return Locale.getDefault().getLanguage();
	}
	/**
	 * True when the URL answers HTTP 200 within the timeout (ms). Any error gives false.
	 */
	protected boolean isRemoteFileExist( String url, long timeout )
	{
		HttpURLConnection connection	= null;
		//
		try
		{
			connection	= (HttpURLConnection)new URL( url ).openConnection();
			// A full GET, not a HEAD request, so the server may begin sending the body; the
			// disconnect in finally closes it.
			connection.setRequestMethod( "GET" );
			// The same timeout applies to connecting and to reading the response.
			connection.setConnectTimeout( (int)timeout );
			connection.setReadTimeout( (int)timeout );
			//
			return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
		}
		catch ( Exception e )
		{
			// Bad URLs, timeouts and I/O errors all end here as false.
			return false;
		}
		finally
		{
			if ( connection != null )
				connection.disconnect();
		}
	}
	//
	protected static int parseInt( String string, int defaultValue )
	{
		// Null, empty, non-numeric or out-of-range text gives defaultValue; for example,
		// parseInt("12a", 5) returns 5.
		try { return Integer.parseInt( string ); }
		catch ( Exception e ) { return defaultValue; }
	}
	//
	protected static long parseLong( String string, long defaultValue )
	{
		try { return Long.parseLong( string ); }
		catch ( Exception e ) { return defaultValue; }
	}
}
