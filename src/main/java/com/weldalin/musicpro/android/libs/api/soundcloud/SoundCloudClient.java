/*
 * Searches SoundCloud's tracks JSON endpoint and turns the reply into SoundCloudItem objects for
 * an APISearchListener. One client id is picked at random from CLIENT_IDS when the class loads.
 * That id is sent with every search and appended to each track URL that SoundCloudItem builds.
 * searchTracks starts a new thread that builds the request for AsyncHttpClient, and the reply is
 * parsed by SoundCloudResponse.createInstances and filtered before onSuccess.
 */
package com.weldalin.musicpro.android.libs.api.soundcloud;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldalin.musicpro.android.libs.api.commons.APIClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.Header;

/**
 * SoundCloud SDK API，对外提供异步搜索接口（回调）接口
 */
public class SoundCloudClient extends APIClient 
{   
	//
	public static final int PAGE_ITEM_SIZE	= 50;
	//
	private static final String SEARCH_API_URL	= "http://api.soundcloud.com/tracks.json";
	//
	public static final String CLIENT_IDS[]		= { "YOUR_CLIENT_ID_1", "YOUR_CLIENT_ID_2", "YOUR_CLIENT_ID_3" };
	public static final String CLIENT_SECRETS[]	= { "YOUR_CLIENT_SECRET_1",	"YOUR_CLIENT_SECRET_2",	"YOUR_CLIENT_SECRET_3" };
	/**
	 * Chosen once per class load, so every call in the process uses the same id.
	 */
	private static final int CLIENT_ID_INDEX	= new Random().nextInt(CLIENT_IDS.length);
	//
	public static String currentClientID()
	{
		//
		return CLIENT_IDS[CLIENT_ID_INDEX];
	}
	//
	public void searchTracks( final String query, final int pageIndex, final APISearchListener listener )
	{
		// The whole body runs on a new thread, including the empty-query check, so even that
		// failure reaches the listener from the new thread.
		new Thread( new Runnable() 
        {
            @Override
            public void run() 
            {
            	if ( query == null || query.isEmpty() )
        		{
            		try { listener.onFailure( new Exception() ); }
            		catch ( Exception e ) {}
            		return;
        		}
        		// The offset is (pageIndex − 1) × 50, capped at 8000. Page 1 gives 0, page 3 gives
        		// 100, and page 200 gives 8000 instead of 9950.
        		requestTimeout	= 30000L;
        		//
        		int offset = Math.min( ( pageIndex - 1 ) * PAGE_ITEM_SIZE, 8000 );
        		int limit  = PAGE_ITEM_SIZE;
        		//
        		RequestParams params = new RequestParams();
        		params.put( "client_id", currentClientID() );
        		// Results are requested by hotness, PAGE_ITEM_SIZE at a time, matching q.
        		params.put( "order", "hotness" );
        		params.put( "offset", Integer.toString(offset) );
        		params.put( "limit", Integer.toString(limit) );
        		params.put( "q", query );
        		//
        		AsyncHttpClient client = new AsyncHttpClient();
        		client.setUserAgent( "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7" );
        		client.setTimeout( (int)requestTimeout );
        		//
        		startTimer();
        		client.get( SEARCH_API_URL, params, new AsyncHttpResponseHandler() 
        		{
        			@Override
        			public void onSuccess( int status, Header[] header, byte[] data ) 
        			{
        				requestTimeout -= endTimer();
        				//
        				try
        				{
        					if ( status == 200 && data != null )
        					{
        						String response = new String( data, "UTF-8" );
        						int responseTrackSize = 0;
        						//
        						List<SoundCloudItem> items = new ArrayList<SoundCloudItem>();
        						// createInstances returns null when the JSON cannot be parsed,
        						// which leads to an empty list with hasMore false.
        						SoundCloudResponse scs[]	= SoundCloudResponse.createInstances( response );
        						//
        						if ( scs != null )
        						{
        							responseTrackSize = scs.length;
        							for ( int i = 0; i < responseTrackSize; ++i )
        							{
        								SoundCloudResponse sr = scs[i];
        								// A track is kept only if its id is present, the built
        								// item's identifier is not 0 and it has a stream URL.
        								if ( sr.id != null )
        								{
        									SoundCloudItem item = SoundCloudItem.createInstance( sr );
        									if ( item.getIdentifier() != 0 && item.getStreamURL() != null )
        									{
        										items.add( item );
        									}
        								}
        							}
        						}
        						//
        						boolean hasMore = responseTrackSize >= SoundCloudClient.PAGE_ITEM_SIZE;
        						// hasMore uses the count before filtering, so 50 tracks with 3
        						// dropped give 47 items and true.
        						listener.onSuccess( items, hasMore );
        					}
        				} 
        				catch ( Exception e ) 
        				{
        					try { listener.onFailure( new Exception() ); } catch (Exception e2) {}
        				}
        			}
        			@Override
        			public void onFailure( int status, Header[] header, byte[] data, Throwable e) 
        			{
        				try { listener.onFailure( new Exception() ); }
        				catch ( Exception eo ) { eo.printStackTrace(); }
        			}
        		});
            }
        }).start();
	}
}
