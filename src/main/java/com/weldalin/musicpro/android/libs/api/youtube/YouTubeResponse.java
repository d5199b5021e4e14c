/*
 * Describes the JSON search feed as a tree of plain classes that Jackson fills in by field. Keys
 * containing "$" are mapped through @JsonProperty, and nested "$t" keys hold each scalar's text.
 * The client reads only the start index, total results and entries to decide paging, and the item
 * factory reads the title, first author, thumbnails and duration. createInstance is the only entry
 * point that parses raw text.
 */
package com.weldalin.musicpro.android.libs.api.youtube;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class YouTubeResponse
{
	public String encoding;
	public String version;
	public Feed feed;

	public static class Feed
	{
		/**
		 * Together with the start index, this decides whether the client reports another page.
		 */
		@JsonProperty("openSearch$totalResults")
		public OpenSearchTotalResults openSearchTotalResults;
		
		@JsonProperty("openSearch$startIndex")
		public OpenSearchStartIndex openSearchStartIndex;
		
		@JsonProperty("openSearch$itemsPerPage")
		public OpenSearchItemsPerPage openSearchItemsPerPage;
		
		@JsonProperty("entry") 
		public List<Entry> entries;
		
		public static class OpenSearchTotalResults
		{
			@JsonProperty("$t") 
			public int value;
		}
		
		public static class OpenSearchStartIndex
		{
			@JsonProperty("$t") 
			public int value;
		}
		
		public static class OpenSearchItemsPerPage
		{
			@JsonProperty("$t") 
			public int value;
		}
		
		public static class Entry
		{
			@JsonProperty("category") 
			public List<Category> categories;
			
			@JsonProperty("media$group")
			public MediaGroup mediaGroup;
			
			@JsonProperty("author")
			public List<Author> authors;
			
			public Id id;
			public Title title;
			
			public static class Title
			{
				@JsonProperty("$t") 
				public String value;
			}
			
			public static class Id
			{
				@JsonProperty("$t") 
				public String value;
			}
			
			public static class Author
			{
				/**
				 * Package-private, so it is filled only because the mapper is given field
				 * visibility ANY.
				 */
				Name name;
				
				public static class Name
				{
					@JsonProperty("$t") 
					public String value;
				}
			}
			
			public static class Category
			{
				public String label;
				public String scheme;
				public String term;
			}
			
			public static class MediaGroup
			{	
				@JsonProperty("yt$duration")
				public YtDuration duration;
				
				@JsonProperty("media$thumbnail") 
				public List<MediaThumbnail> mediaThumbnails;
				
				@JsonProperty("gd$rating") 
				public GdRating rating;
				
				@JsonProperty("yt$statistics") 
				public YtStatistics statistics;
				
				public static class YtDuration
				{
					/**
					 * Kept as text; the item factory parses it into an integer, defaulting to 0.
					 */
					public String seconds; 
				}
				
				public static class MediaThumbnail
				{
					public String url;
					public int height;
					public int width; 
					public String time;
				}
				
				public static class GdRating
				{
					public int min;
					public int max;
					public int numRaters;
					public float average;
				}
				
				public static class YtStatistics
				{
					public String favoriteCount;
					public String viewCount; 
				}
			}
		}
	}
	
	public static YouTubeResponse createInstance(String rawResponse)
	{
		YouTubeResponse response = null;
		try
		{
			ObjectMapper objectMapper = new ObjectMapper();
	        // Lets Jackson read and write fields of any visibility without getters or setters.
	        objectMapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
	        // The feed has many keys not modelled here, so ignoring them keeps parsing from
	        // failing.
	        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	        // A missing or null number becomes 0 instead of an error.
	        objectMapper.configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
			response = objectMapper.readValue(rawResponse, YouTubeResponse.class);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		// Null when the text cannot be parsed; the exception is only printed.
		return response;
	}
}
