/*
 * Holds one track from SoundCloud's JSON reply. @JsonProperty maps snake_case keys to fields, and
 * the nested User holds the uploader.
 */
package com.weldalin.musicpro.android.libs.api.soundcloud;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class SoundCloudResponse
{
	public String uri;
	public User   user;
	@JsonProperty("user_id")		public Long userId;
	//
	@JsonProperty("artwork_url")	public String artworkURL;
	public String description;
	public String genre;
	public String title;
	public int    duration;
	public boolean streamable;
	public boolean downloadable;
	/**
	 * A Long rather than an int, so a missing or null id stays null, which SoundCloudClient uses
	 * to drop the track.
	 */
	public Long   id;
	@JsonProperty("comment_count")	public int commentCount;
	@JsonProperty("download_count")	public int downloadCount;
	@JsonProperty("playback_count")	public int playbackCount;
	@JsonProperty("favoritings_count")	public int favoritingsCount;
	@JsonProperty("original_content_size")	public int originalContentSize;
	@JsonProperty("original_format")		public String originalFormat;
	//
	@JsonProperty("download_url")		public String downloadURL;
	@JsonProperty("stream_url")			public String streamURL;
	//
	public static SoundCloudResponse[] createInstances( String json )
	{
		// Returns null after printing any parse error, and the caller treats null as no results.
		SoundCloudResponse responses[]	= null;
		//
		try 
		{ 
			ObjectMapper mapper = new ObjectMapper(); 
	        // Field visibility lets Jackson bind the public fields directly. Unknown keys are
	        // ignored, and a JSON null for an int or boolean leaves 0 or false instead of failing.
	        mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY );  
	        mapper.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false );
	        mapper.configure( DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false );
			//
			responses = mapper.readValue(json,SoundCloudResponse[].class );
		} 
		catch ( Exception e ) 
		{ 
			e.printStackTrace(); 
		}
		//
		return responses;
	}
	//
	public static class User
	{
		public Long id;
		public String username;
		public String uri;
	}
}
