/*
 * Searches Sogou's music site by fetching its HTML result page and scraping the rows of the
 * otherTable element into SogouItem objects. It then resolves a download URL for a chosen item.
 * searchTracks encodes the keyword in GBK, sends an asynchronous GET, decodes the reply as GB2312
 * and reports a list and a has-more flag to APISearchListener. coordinateDownloadURL either
 * returns at once or fetches the item's download page, takes the first link in down_info2 and
 * checks that the file exists before reporting. Both methods reset the inherited requestTimeout to
 * 30 s and subtract the value endTimer() returns.
 */
package com.weldalin.musicpro.android.libs.api.sogou;

import android.annotation.SuppressLint;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldalin.musicpro.android.libs.api.commons.APIClient;
import com.weldalin.musicpro.android.libs.api.exceptions.BadParameterException;
import com.weldalin.musicpro.android.libs.api.exceptions.BadRequestException;
import com.weldalin.musicpro.android.libs.api.exceptions.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * 搜狗音乐（SOGOU）API客户端，对外提供异步搜索接口（回调）
 * 单曲搜索 http://mp3.sogou.com/music.so?query={keyWord}&xiamipage=1&dt=other&page={pageIndex}
 */
public class SogouClient extends APIClient 
{
	//
	public static final int PAGE_ITEM_SIZE	= 30;
	//
	private static final String BASE_URL	= "http://mp3.sogou.com";
	/**
	 * Filled by String.format with the encoded keyword for %s and the page index for %d. The index
	 * is passed through unchanged.
	 */
	private static final String SEARCH_FORMAT_URL		= "/music.so?query=%s&xiamipage=1&dt=other&page=%d";
	private static final int FILE_CHECK_TIMEOUT			= 8000;
	
	//
	public void searchTracks( String keyWord, int pageIndex, final APISearchListener listener )
	{
		// A null or empty keyword fails at once on the calling thread, before any request is
		// built.
		if ( keyWord == null || keyWord.isEmpty() )
		{
			listener.onFailure( new Exception() );
			return;
		}
		requestTimeout	= 30000L;
		//
		String encodedKey;
		//
		try 
		{ 
			// Sogou's query text is GBK-encoded. If that charset is unavailable, the exception
			// goes to the listener and no request is sent.
			encodedKey	= URLEncoder.encode( keyWord, "GBK" ); 
		} 
		catch ( UnsupportedEncodingException e ) 
		{
			listener.onFailure( e );
			return;
		}
		//
		final String requestFormatURL	= BASE_URL + SEARCH_FORMAT_URL;
		final String requestURL			= String.format( requestFormatURL, encodedKey, pageIndex );
		//
		AsyncHttpClient client = new AsyncHttpClient();
		client.setUserAgent( "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7" );
		client.setTimeout( (int)requestTimeout );
		//
		startTimer();
		client.get( requestURL, new AsyncHttpResponseHandler() 
		{
			@Override
			public void onSuccess( int status, Header[] header, byte[] data ) 
			{
				requestTimeout -= endTimer();
				//
				if ( status == 200 )
				{
					try 
					{
						// If the page has no element with id otherTable, the next lines throw, and
						// the outer catch reports a bare Exception.
						String response		= new String( data, "GB2312" );
						int validItemSize	= 0;
						List<SogouItem> items = new ArrayList<SogouItem>();
						//
						Document document	= Jsoup.parse( response );
						Element otherTableTag	= document.getElementById( "otherTable" );
						Element tbodyTag		= otherTableTag.getElementsByTag( "tbody" ).first();
						Elements trTags			= tbodyTag.select( "tr" );
						//
						if ( trTags != null )
						{
							int step = 0;
							//
							Iterator<Element> ite = trTags.iterator();
							//
							while ( ite.hasNext() )
							{
								Element trTag = ite.next();
								//
								++step;
								// The first row is skipped. Every later row counts toward
								// validItemSize, whether or not it yields an item.
								if ( step > 1 )
								{
									++validItemSize;
									//
									Elements tdTags = trTag.getElementsByTag( "td" );
									Iterator<Element> tdIterator = tdTags.iterator();
									//
									if ( tdIterator != null )
									{
										int tdStep	= 0;
										// Cells are read by position. Cell 0 is ignored, cell 1
										// gives the title from the link text, cells 2 and 3 give
										// artist and album from the link's title attribute, and
										// cell 4 holds the link.
										SogouItem	item	= SogouItem.createInstance();
										//
										try 
										{
											// After the loop, the item is added only if its
											// identifier is not -1, and here the identifier is set
											// only when cell 4 yields a link. An exception in one
											// row is printed and drops only that row.
											while ( tdIterator.hasNext() )
											{
												Element tdTag = tdIterator.next();
												//
												// SONG NAME
												if ( tdStep == 1 )
												{
													Element aTag = tdTag.getElementsByTag("a").first();
													if ( aTag != null )
														item.setTitle( aTag.text() );
												}
												// ARTIST
												else if ( tdStep == 2 )
												{
													Element aTag = tdTag.getElementsByTag("a").first();
													if ( aTag != null )
														item.setArtist( aTag.attr("title") );
												}
												// ALBUM
												else if ( tdStep == 3 )
												{
													Element aTag = tdTag.getElementsByTag("a").first();
													if ( aTag != null )
														item.setAlbum( aTag.attr("title") );
												}
												// 下载地址 http://...
												else if ( tdStep == 4 )
												{
													 Element spanTag = tdTag.getElementsByTag("span").first();
													 Element aTag	 = null;
													 //
													 if ( spanTag != null )
													 {
														 aTag = spanTag.getElementsByTag("a").first();
														 if ( aTag != null )
														 {
															 String onClick	= aTag.attr("onclick");
															 //
															 if ( onClick != null && !onClick.isEmpty() )
															 {
																 // The onclick value is split on commas, and the
																 // first piece starting with "#http" is used with
																 // every '#' removed. That URL serves as both
																 // resource and stream URL, and timestamp() becomes
																 // the identifier.
																 String pieces[] = onClick.split(",");
																 if ( pieces != null && pieces.length > 0 )
																 {
																	 for ( String elem : pieces )
																	 {
																		 if ( elem.startsWith("#http") )
																		 {
																			 String formatURL = elem.replaceAll("#", "");
																			 //
																			 item.setResourceURL( formatURL );
																			 item.setStreamURL( formatURL );
																			 item.setIdentifier( timestamp() );
																			 //
																			 break;
																		 }
																	 }
																 }
															 }
														 }
													 }
												}
												//
												++tdStep;
											}
											//
											if ( item.getIdentifier() != -1 )
												items.add( item );
										} 
										catch (Exception e) 
										{
											e.printStackTrace(); 
										}
									}
								}
							}
						}
						//
						boolean hasMore = validItemSize >= SogouClient.PAGE_ITEM_SIZE;
						// hasMore is true when at least 30 rows follow the first: 31 rows give 30
						// and true, 20 rows give false. It counts rows, not kept items, so fewer
						// than 30 items can still report true.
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
					// Any non-200 status is reported as BadRequestException carrying that status.
					try { listener.onFailure( new BadRequestException( status )	); }
					catch ( Exception e ) { e.printStackTrace(); }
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
	
	/**
	 * A null item returns without calling the listener. An item that already has a resource URL
	 * succeeds synchronously with no request. Otherwise downloadPageURL must be set, and its
	 * absence is reported as BadParameterException.
	 */
	@SuppressLint("SimpleDateFormat") public void coordinateDownloadURL( final SogouItem item, final APICoordinateURLListener listener )
	{
		if ( item == null )	return;
		if ( item.getResourceURL() != null )
		{
			listener.onSuccess( item );
		}
		else if ( item.getDownloadPageURL() != null )
		{
			requestTimeout	= 30000L;
			//
			AsyncHttpClient client = new AsyncHttpClient();
			client.setUserAgent( "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7" );
			client.setTimeout( (int)requestTimeout );
			//
			startTimer();
			client.get( item.getDownloadPageURL(), new AsyncHttpResponseHandler() 
			{
				@Override
				public void onSuccess( int status, Header[] header, byte[] data ) 
				{
					requestTimeout	-= endTimer();
					//
					if ( status == 200 && data != null )
					{
						try
						{
							String content		= new String( data, "GB2312" );
							Document document	= Jsoup.parse( content );
							// A missing down_info2 element, link or href each ends in
							// NotFoundException.
							Element downTag 	= document.getElementsByClass("down_info2").first();
							//
							if ( downTag != null )
							{
								Element aTag	= downTag.getElementsByTag("a").first();
								String href		= null;
								//
								if ( aTag != null )
									href		= aTag.attr( "href" );
								//
								if ( href != null )
								{
									// The existence check gets only the time left after the page
									// fetch. resourceURL is set only when the file is confirmed.
									if ( isRemoteFileExist(href,requestTimeout) )
									{
										item.setResourceURL( href );
										listener.onSuccess(item);
									}
									else
									{
										listener.onFailure( new NotFoundException() );
									}
								}
								else
								{
									listener.onFailure( new NotFoundException() );
								}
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
					try { listener.onFailure( new Exception() ); }
					catch ( Exception eo ) { eo.printStackTrace(); }
				}
			});
		}
		else
		{
			try { listener.onFailure( new BadParameterException() ); }
			catch ( Exception eo ) { eo.printStackTrace(); }
		}
	}
}
