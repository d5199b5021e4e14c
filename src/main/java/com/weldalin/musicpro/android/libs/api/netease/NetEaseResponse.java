/*
 * Parses a NetEase JSON reply into plain public-field classes, and createInstance is the only way
 * in. A caller reads result.songs for a search reply and songs for a detail reply. Either can be
 * null when its key is absent, and the whole response is null when parsing fails.
 */
package com.weldalin.musicpro.android.libs.api.netease;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Jackson 1.x model of both NetEase replies: the search reply keeps its songs under "result",
 * the song detail reply keeps them at the top level under "songs".
 */
public class NetEaseResponse
{
	public Result		result;
	public List<Song>	songs;
	//
	public static NetEaseResponse createInstance( String json )
	{
		NetEaseResponse response	= null;
		//
		try 
		{ 
			ObjectMapper mapper = new ObjectMapper(); 
	        // Fields are read directly whatever their visibility, so the model classes need no
	        // setters.
	        mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY );  
	        // Unknown keys are ignored, so the model lists only the keys the app reads.
	        mapper.configure( DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false );
	        // A JSON null for the int songCount leaves it 0 instead of failing the whole reply.
	        mapper.configure( DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false );
			//
			response = mapper.readValue( json, NetEaseResponse.class );
		} 
		catch ( Exception e ) 
		{ 
			// Any parse error returns null instead of throwing.
			e.printStackTrace(); 
		}
		//
		return response;
	}
	//
	public static class Result
	{
		public int			songCount;
		public List<Song>	songs;
	}
	//
	public static class Song
	{
		/**
		 * Boxed, so a missing id stays null, which the client checks.
		 */
		public Long				id;
		public String			name;
		public List<Artist>		artists;
		public Album			album;
		public String			mp3Url;
	}
	//
	public static class Artist
	{
		public String name;
	}
	//
	public static class Album
	{
		public String name;
		public String picUrl;
	}
}
