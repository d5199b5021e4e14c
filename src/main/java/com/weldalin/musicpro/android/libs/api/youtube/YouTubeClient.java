/*
 * Searches a public video feed by keyword and turns each result entry into a streaming track for a
 * listener. searchTracks builds the query URL through requestSearchURL, sends it asynchronously,
 * parses the body with YouTubeResponse.createInstance and maps each entry through
 * YouTubeItem.createInstance. The requestTimeout field inherited from APIClient is set before each
 * request and reduced by the elapsed time once a reply arrives.
 */
package com.weldalin.musicpro.android.libs.api.youtube;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.weldalin.musicpro.android.libs.api.commons.APIClient;
import com.weldalin.musicpro.android.libs.api.exceptions.BadRequestException;
import com.weldalin.musicpro.android.libs.api.sogou.SogouItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;

public class YouTubeClient extends APIClient
{
	private static final String SEARCH_FORMAT_URL = "http://gdata.youtube.com/feeds/api/videos?alt=json&vq=%s&orderby=%s&lr=%s&start-index=%d&max-results=%d";
	
	public void searchTracks(String keyword, int start, int maxResults, APISearchListener listener)
	{
		// A null or empty keyword sends nothing, and the listener is never called.
		if (keyword != null && !keyword.isEmpty())
		{
			// Thirty seconds, also passed to the HTTP client as its socket timeout.
			requestTimeout = 30000l;
			final String requestURL = requestSearchURL(keyword, start, maxResults);

			AsyncHttpClient client = new AsyncHttpClient();
			client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
			client.setTimeout((int)requestTimeout);
			
			startTimer();
			client.get(requestURL, new AsyncHttpResponseHandler() {

				@Override
				public void onSuccess(int statusCode, Header[] headers, byte[] responseBody)
				{
					requestTimeout -= endTimer();
					// Any other status, or an empty body, is reported as a BadRequestException
					// carrying the status code.
					if (statusCode == 200 && responseBody != null)
					{
						String response = new String(responseBody);
						// A body that fails to parse gives null here, so the listener still gets
						// onSuccess, with an empty list and no next page.
						YouTubeResponse youTubeResponse = YouTubeResponse.createInstance(response);
						List<YouTubeItem> items = new ArrayList<YouTubeItem>();
						boolean executeNext = false;
						if (youTubeResponse != null && youTubeResponse.feed != null && youTubeResponse.feed.entries != null)
						{
							YouTubeResponse.Feed feed = youTubeResponse.feed;
							for (YouTubeResponse.Feed.Entry entry : feed.entries)
							{
								items.add(YouTubeItem.createInstance(entry));
							}
							// More results remain while this page ends before the total.
							executeNext = feed.openSearchStartIndex != null && feed.openSearchTotalResults != null
									&& feed.openSearchStartIndex.value + items.size() - 1 < feed.openSearchTotalResults.value;
						}
						// For example, start index 76 with 25 entries gives 100, which is not
						// below a total of 100, so executeNext is false.
						listener.onSuccess(items, executeNext);
					}
					else
					{
						// Exceptions thrown by the listener are caught and printed so they do not
						// escape the HTTP callback.
						try
						{
							listener.onFailure(new BadRequestException(statusCode));
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}

				// Transport failures reach the listener as a plain Exception, without the status
				// code or the cause.
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable ex)
				{
					try
					{
						listener.onFailure(new Exception());
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			});
		}
	}

	/**
	 * The listener is called only when both the item and its resource URL are non-null; otherwise
	 * nothing is reported.
	 */
	public void coordinateDownloadURL(SogouItem sogouItem, APICoordinateURLListener listener)
	{
		if (sogouItem != null)
		{
			if (sogouItem.getResourceURL() != null)
			{
				listener.onSuccess(sogouItem);
			}
		}
	}
	
	/**
	 * For keyword "a b", start 0 and 25 results, this yields vq=a+b, orderby=relevance, the
	 * current language code, start-index=1 and max-results=25, since start is raised to at least
	 * 1.
	 */
	private String requestSearchURL(String keyword, int start, int maxResults)
	{
		String encodedKeyword = keyword;
		try
		{
            encodedKeyword = URLEncoder.encode(keyword, "UTF-8");
        }
        catch (UnsupportedEncodingException ex)
        {
            // fall back to the raw keyword
        }

		String order = "relevance";
        String language = this.getCurrentLanguageCode();
		return String.format(SEARCH_FORMAT_URL, encodedKeyword, order, language, Math.max(start, 1), maxResults);
	}

}
