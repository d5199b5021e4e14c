/*
 * Plain field classes that Jackson fills from the two reply texts, plus one factory for each
 * reply. Each factory builds a fresh mapper and returns null on any parse error instead of
 * throwing, and the clients check for that null. Fields missing from the reply stay null, so
 * callers check each level in turn, for example result and then result.result.
 */
package com.weldalin.musicpro.android.libs.api.grooveshark;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Jackson 1.x models of the two Grooveshark replies, both wrapped in "result":
 * the search reply {"result":{"result":[songs]}} and the stream key reply
 * {"result":{"ip":..,"streamKey":..}}.
 */
public class GroovesharkResponse
{
	//
	public static class Search
	{
		/**
		 * Filled from the top-level "result" key, matched by field name.
		 */
		public SearchResult result;
	}
	//
	public static class SearchResult
	{
		/**
		 * The song array inside the inner "result"; null when the key is absent.
		 */
		public List<Song> result;
	}
	//
	public static class Song
	{
		/**
		 * Read as text whether it arrives as a string or a number.
		 */
		@JsonProperty("SongID")				public String songID;
		@JsonProperty("SongName")			public String songName;
		@JsonProperty("ArtistName")			public String artistName;
		@JsonProperty("AlbumName")			public String albumName;
		@JsonProperty("CoverArtFilename")	public String coverArtFilename;
	}
	//
	public static class StreamKey
	{
		public StreamKeyResult result;
	}
	//
	public static class StreamKeyResult
	{
		public String ip;
		public String streamKey;
	}
	
	//
	public static Search createSearchInstance( String json )
	{
		// Stays null when readValue throws, for example on malformed JSON.
		Search response	= null;
		//
		try { response = createMapper().readValue( json, Search.class ); } 
		catch ( Exception e ) { e.printStackTrace(); }
		//
		return response;
	}
	//
	public static StreamKey createStreamKeyInstance( String json )
	{
		StreamKey response	= null;
		//
		try { response = createMapper().readValue( json, StreamKey.class ); } 
		catch ( Exception e ) { e.printStackTrace(); }
		//
		return response;
	}
	//
	private static ObjectMapper createMapper()
	{
		ObjectMapper mapper = new ObjectMapper(); 
        // Lets Jackson write fields of any visibility, so the classes need no setters.
        mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY );  
        // Keys without a matching field are ignored instead of failing the parse, so only the
        // listed fields are read.
        mapper.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false );
        // A JSON null for a primitive field would not fail; every field here is an object, so this
        // has no effect on the current classes.
        mapper.configure( DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false );
		//
		return mapper;
	}
}
