/*
 * Wraps three ways of searching the Xiami song catalogue and one way of resolving a track's
 * playable URL, each reporting back through a listener rather than a return value. The three
 * searches share one shape: check the query, reset the inherited requestTimeout to 30 seconds,
 * build an AsyncHttpClient with a desktop browser user agent, send a GET, then turn the body into
 * XiamiItem objects and call onSuccess with a has-more flag, or call onFailure. They differ in
 * endpoint and parser: an HTML page read with Jsoup, a JSON app endpoint read by XiamiResponse,
 * and a JSON web endpoint read by XiamiWebResponse. coordinateDownloadURL fills in a missing
 * resource URL by fetching an XML playlist and unscrambling its location text with
 * decodeLocationURL.
 */
package com.weldalin.musicpro.android.libs.api.xiami;

import android.annotation.SuppressLint;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.weldalin.musicpro.android.libs.api.commons.APIClient;
import com.weldalin.musicpro.android.libs.api.exceptions.BadRequestException;
import com.weldalin.musicpro.android.libs.api.exceptions.NotFoundException;
import com.weldalin.musicpro.android.libs.api.proxy.ProxyManager;
import com.weldalin.musicpro.android.libs.api.proxy.ProxyObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Parser;
import org.jsoup.select.Elements;

public class XiamiClient extends APIClient {
	
	/**
	 * Page size of the HTML search; a page that returns at least this many table rows is taken to
	 * have a next page.
	 */
	public static final int PAGE_ITEM_SIZE = 20;
	public static final int WEB_API_ITEM_SIZE = 10;
	
	private static final String SEARCH_WEB_URL_FORMAT = "http://www.xiami.com/search/song/page/%d";
	private static final String SEARCH_API_URL = "http://api.xiami.com/app/android/search-part";
	private static final String SEARCH_WEB_API_URL_FORMAT = "http://www.xiami.com/web/search-songs/page/%d";
	private static final String TRACK_INFO_URL_FORMAT = "http://www.xiami.com/song/playlist/id/%d/object_name/default/object_id/0";
	
	/**
	 * Scrapes the HTML search results page for the given query and page on a new thread, with
	 * pages below 1 becoming 1. A row is kept only when its checkbox input is marked checked and
	 * its value parses to a non-zero id; title, artist and album come from the links in their
	 * cells.
	 */
	public void searchTracksFromWeb(final String query, final int page, final APISearchListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null or empty query fails at once with a bare Exception, before any request is
				// made.
				if (query == null || query.isEmpty()) {
					listener.onFailure(new Exception());
					return;
				}
				// requestTimeout is a field shared by every call on this client, so each new
				// request resets it; the success handler later subtracts the value endTimer
				// returns.
				requestTimeout = 30 * 1000; // 30s
				String URL = "";
				try {
					URLEncoder.encode(query, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					listener.onFailure(e);
					return;
				}
				int requestPage = Math.max(page, 1);
				URL = String.format(SEARCH_WEB_URL_FORMAT, requestPage);
				RequestParams params = new RequestParams();
				// The query goes out as the "key" query parameter, and RequestParams encodes it
				// when the GET URL is built.
				params.put("key", query);
				AsyncHttpClient client = new AsyncHttpClient();
				client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
				client.setTimeout((int) requestTimeout);
				startTimer();
				client.get(URL, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
						requestTimeout -= endTimer();
						if (statusCode == HttpStatus.SC_OK && responseBody != null) {
							try {
								String response = new String(responseBody, "UTF-8");
								List<XiamiItem> items = new ArrayList<XiamiItem>();
								Document document = Jsoup.parse(response);
								// The parse path is the track_list table, then its tbody, then
								// each tr; a missing table or tbody is reported as a failure
								// rather than as an empty result.
								Element tblTrackListNode = document.getElementsByClass("track_list").first();
								if (tblTrackListNode != null) {
									Element tbodyNode = tblTrackListNode.getElementsByTag("tbody").first();
									if (tbodyNode != null) {
										Elements trNodes = tbodyNode.getElementsByTag("tr");
										for (int i = 0; i < trNodes.size(); i++) {
											Element trNode = trNodes.get(i);
											if (trNode != null) {
												Element chkBoxNode = trNode.getElementsByClass("chkbox").first();
												if (chkBoxNode != null) {
													Element chkBoxInputNode = chkBoxNode.getElementsByTag("input").first();
													if (chkBoxInputNode != null) {
														String checkValue = chkBoxInputNode.attr("checked");
														// Only checked rows become items, but unchecked rows
														// still count toward the row total used for hasMore
														// below.
														if (checkValue != null && checkValue.equalsIgnoreCase("checked")) {
															XiamiItem item = XiamiItem.createInstance();
															String idString = chkBoxInputNode.attr("value");
															// parseLong falls back to 0 for an unreadable value,
															// and that zero id is what drops the row further
															// down.
															long identifier = parseLong(idString, 0);
															item.setIdentifier(identifier);
															Element songNameNode = trNode.getElementsByClass("song_name").first();
															if (songNameNode != null) {
																Element aNode = songNameNode.getElementsByTag("a").first();
																if (aNode != null) {
																	item.setTitle(aNode.attr("title"));
																}
															}
															Element songArtistNode = trNode.getElementsByClass("song_artist").first();
															if (songArtistNode != null) {
																Element aNode = songArtistNode.getElementsByTag("a").first();
																if (aNode != null) {
																	// The artist name comes from the bold text inside
																	// the link, then from the link's own text, then from
																	// its title attribute, in that order.
																	Element bNode = aNode.getElementsByTag("b").first();
																	if (bNode != null) {
																		item.setArtist(bNode.text());
																	} else {
																		if (aNode.text() != null && !aNode.text().isEmpty()) {
																			item.setArtist(aNode.text());
																		} else {
																			item.setArtist(aNode.attr("title"));
																		}
																	}
																}
															}
															Element songAlbumNode = trNode.getElementsByClass("song_album").first();
															if (songAlbumNode != null) {
																Element aNode = songAlbumNode.getElementsByTag("a").first();
																if (aNode != null) {
																	item.setAlbum(aNode.attr("title"));
																}
															}
															if (item.getIdentifier() != 0) {
																items.add(item);
															}
														}
													}
												}
											}
										}
										// hasMore counts raw rows, not kept items: 20 rows with 3
										// checked gives 3 items and hasMore true, while 19 rows
										// gives false.
										boolean hasMore = (trNodes.size() >= PAGE_ITEM_SIZE) ? true : false;
										listener.onSuccess(items, hasMore);
									} else {
										listener.onFailure(new Exception());
									}
								} else {
									listener.onFailure(new Exception());
								}
							} catch (Exception e) {
								try {
									listener.onFailure(new Exception());
								} catch (Exception e2) {
								}
							}
						} else {
							try {
								// A non-200 status, or a 200 with no body, is passed on as a
								// BadRequestException carrying the status code.
								listener.onFailure(new BadRequestException(statusCode));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
						try {
							listener.onFailure(new Exception());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Searches the JSON app endpoint on a new thread, sending the query, the fixed type "songs"
	 * and the page number (at least 1) as query parameters.
	 */
	public void searchTracksFromAPI(final String query, final int page, final APISearchListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (query == null || query.isEmpty()) {
					try {
						listener.onFailure(new Exception());
					} catch (Exception e) {
						
					}
					return;
				}
				requestTimeout = 30 * 1000; // 30s
				String URL = SEARCH_API_URL;
				int requestPage = Math.max(page, 1);
				RequestParams params = new RequestParams();
				params.put("key", query);
				params.put("type", "songs");
				params.put("page", Integer.toString(requestPage));
				AsyncHttpClient client = new AsyncHttpClient();
				client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
				client.setTimeout((int) requestTimeout);
				// When ProxyManager offers a proxy, the request is routed through that randomly
				// chosen one; with none, it goes direct.
				ProxyObject po = ProxyManager.sharedInstance().getRandomProxy();
				if (po != null) {
					client.setProxy(po.getHost(), po.getPort());
				}
				startTimer();
				client.get(URL, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
						requestTimeout -= endTimer();
						if (statusCode == HttpStatus.SC_OK && responseBody != null) {
							try {
								String response = new String(responseBody, "UTF-8");
								List<XiamiItem> items = new ArrayList<XiamiItem>();
								// createInstances returns null on malformed JSON, which here
								// yields an empty list and onSuccess rather than a failure.
								XiamiResponse xmResponse = XiamiResponse.createInstances(response);
								if (xmResponse != null && xmResponse.tracks != null) {
									for (XiamiResponse.Track track : xmResponse.tracks) {
										XiamiItem item = XiamiItem.createInstance(track);
										// XiamiItem.createInstance sets -1 for an id that does not
										// parse, so such tracks are skipped.
										if (item.getIdentifier() != -1L) {
											items.add(item);
										}
									}
								}
								// No page size is checked here, so hasMore is simply whether this
								// page produced any items and callers stop after the first empty
								// page.
								listener.onSuccess(items, !items.isEmpty());
							} catch (Exception e) {
								listener.onFailure(new Exception());
								e.printStackTrace();
							}
						} else {
							try {
								listener.onFailure(new BadRequestException(statusCode));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
						try {
							listener.onFailure(new Exception());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Searches the JSON web endpoint on a new thread, with the page in the path and the query as
	 * "key"; proxy choice and result handling match searchTracksFromAPI.
	 */
	public void searchTracksFromWebAPI(final String query, final int page, final APISearchListener listener) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (query == null || query.isEmpty()) {
					try {
						listener.onFailure(new Exception());
					} catch (Exception e) {
						
					}
					return;
				}
				requestTimeout = 30 * 1000; // 30s
				int requestPage = Math.max(page, 1);
				String URL = String.format(SEARCH_WEB_API_URL_FORMAT, requestPage);
				RequestParams params = new RequestParams();
				params.put("key", query);
				// The "_" parameter carries the current timestamp, so each request URL differs
				// from the one before.
				params.put("_", Long.toString(timestamp()));
				AsyncHttpClient client = new AsyncHttpClient();
				client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
				client.setTimeout((int) requestTimeout);
				ProxyObject po = ProxyManager.sharedInstance().getRandomProxy();
				if (po != null) {
					client.setProxy(po.getHost(), po.getPort());
				}
				startTimer();
				client.get(URL, params, new AsyncHttpResponseHandler() {
					@Override
					public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
						requestTimeout -= endTimer();
						if (statusCode == HttpStatus.SC_OK && responseBody != null) {
							try {
								String response = new String(responseBody, "UTF-8");
								List<XiamiItem> items = new ArrayList<XiamiItem>();
								// A null or empty array from the parser gives an empty list and
								// hasMore false, not a failure.
								XiamiWebResponse[] xmResponses = XiamiWebResponse.createInstances(response);
								if (xmResponses != null && xmResponses.length > 0) {
									for (XiamiWebResponse track : xmResponses) {
										XiamiItem item = XiamiItem.createInstanceFromWeb(track);
										if (item.getIdentifier() != -1L) {
											items.add(item);
										}
									}
								}
								listener.onSuccess(items, !items.isEmpty());
							} catch (Exception e) {
								listener.onFailure(new Exception());
								e.printStackTrace();
							}
						} else {
							try {
								listener.onFailure(new BadRequestException(statusCode));
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] header, byte[] responseBody, Throwable error) {
						try {
							listener.onFailure(new Exception());
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}).start();
	}
	
	/**
	 * Ensures the item has a playable resource URL and hands it back through the listener. Unlike
	 * the searches it starts no thread of its own, and a null item returns without calling the
	 * listener at all.
	 */
	@SuppressLint("SimpleDateFormat")
	public void coordinateDownloadURL(final XiamiItem item, final APICoordinateURLListener listener) {
		if (item == null) {
			return;
		}
		// An item that already has a resource URL, as JSON search items do whenever their feed
		// supplied one, succeeds at once on the calling thread with no request.
		if (item.getResourceURL() != null && !item.getResourceURL().isEmpty()) {
			listener.onSuccess(item);
		} else {
			requestTimeout = 30 * 1000; // 30s
			// The playlist is looked up by the item's numeric identifier alone.
			String trackInfoURL = String.format(TRACK_INFO_URL_FORMAT, item.getIdentifier());
			AsyncHttpClient client = new AsyncHttpClient();
			client.setUserAgent("Mozilla/5.0 (Macintosh; Intel Mac OS X 10_6_8) AppleWebKit/535.7 (KHTML, like Gecko) Chrome/16.0.912.75 Safari/535.7");
			client.setTimeout((int) requestTimeout);
			startTimer();
			client.get(trackInfoURL, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
					requestTimeout -= endTimer();
					if (statusCode == HttpStatus.SC_OK && responseBody != null) {
						try {
							String response = new String(responseBody, "UTF-8");
							// The body is XML, so Jsoup's XML parser is used and only the first
							// location element is read.
							Document document = Jsoup.parse(response, "", Parser.xmlParser());
							Element locationElement = document.select("location").first();
							if (locationElement != null) {
								String encodedLocationURL = locationElement.text();
								// The item is changed in place: its resource URL is set before the
								// same object is passed to onSuccess.
								String resourceURL = decodeLocationURL(encodedLocationURL);
								if (resourceURL != null) {
									item.setResourceURL(resourceURL);
									listener.onSuccess(item);
								} else {
									// A missing location element and a location that fails to
									// decode are both reported as NotFoundException.
									listener.onFailure(new NotFoundException());
								}
							} else {
								listener.onFailure(new NotFoundException());
							}
						} catch (Exception e) {
							listener.onFailure(new Exception());
							e.printStackTrace();
						}
					} else {
						try {
							listener.onFailure(new BadRequestException(statusCode));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				@Override
				public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
					try {
						listener.onFailure(new Exception());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
		}
	}
	
	// The first character gives the row count; the rest is read column by column
	// out of a row-wise grid, then URL-decoded with '^' standing for '0'.
	private String decodeLocationURL(String encodedLocationURL) {
		String decodedLocationURL = null;
		if (encodedLocationURL != null) {
			// Any row count that is not positive makes the method return null.
			int head = parseInt(String.valueOf(encodedLocationURL.charAt(0)), -1);
			if (head > 0) {
				StringBuilder builder = new StringBuilder();
				String str = encodedLocationURL.substring(1);
				int rows = head;
				// The text was laid out row by row, with the first c2 rows one character longer
				// than the rest. Example: 8 characters over 3 rows gives cols 3 and c2 2, so the
				// rows hold "abc", "def" and "gh".
				int cols = (str.length() / rows) + 1;
				int c2 = (str.length() % head); 
			
				// Reading down each column yields "adg", then "beh", then only the rows below c2
				// in the last column, "cf", giving "adgbehcf". When the length divides evenly, c2
				// is 0 and the extra last column is skipped entirely.
				for (int m = 0; m < cols; m++) {
					for (int n = 0; n < rows; n++) {
						if (m != (cols - 1) || n < c2) {
							String p = null;
							if (n < c2) {
								// Rows before c2 are full width, so row n starts at n * cols.
								p = String.valueOf(str.charAt(n * cols + m));
							} else {
								// Later rows are one character shorter and start after the c2 full
								// rows: for row 2 in the example, 3 * 2 + 0 * 2 = 6.
								p = String.valueOf(str.charAt(cols * c2 + (n - c2) * (cols - 1) + m));
							}
							builder.append(p);
						}
					}
				}
				
				try {
					decodedLocationURL = URLDecoder.decode(builder.toString(), "UTF-8");
					// The replacement runs after URL decoding, so a '^' produced by decoding also
					// becomes '0'; a decoding exception leaves the result null.
					decodedLocationURL = decodedLocationURL.replaceAll("\\^", "0");
				} catch (Exception e) {
					
				}
			}
		}
		return decodedLocationURL;
	}
	
}
