/*
 * Maps the JSON body of the app search endpoint onto plain fields with Jackson, the "data" array
 * becoming a list of Track records that XiamiItem turns into tracks.
 */
package com.weldalin.musicpro.android.libs.api.xiami;

import java.util.List;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class XiamiResponse {
	
	/**
	 * Snake-case JSON keys are mapped through JsonProperty; the other keys match the field names
	 * directly.
	 */
	public static class Track {
		public String id;
		public String name;
		@JsonProperty("album_id")
		public String albumId;
		@JsonProperty("album_name")
		public String albumName;
		@JsonProperty("artist_id")
		public String artistId;
		@JsonProperty("artist_name")
		public String artistName;
		public String location;
		public String logo;
		public String lyric;
	}
	
	public String status;
	
	@JsonProperty("data")
	public List<Track> tracks;
	
	public static XiamiResponse createInstances(String json) {
		XiamiResponse response = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
			// Unknown JSON keys are ignored rather than failing the parse; any other parse error
			// is printed and yields null.
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
			response = mapper.readValue(json, XiamiResponse.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return response;
	}
}
