/*
 * Parses the web search endpoint's JSON, a top-level array of song objects, into one
 * XiamiWebResponse record per song, with field names matching the JSON keys directly.
 */
package com.weldalin.musicpro.android.libs.api.xiami;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

public class XiamiWebResponse {

	public String id;
	public String title;
	public String src;
	public String author;
	public String cover;
	
	public static XiamiWebResponse[] createInstances(String json) {
		XiamiWebResponse[] responses = null;
		try {
			ObjectMapper mapper = new ObjectMapper();
			mapper.setVisibility(JsonMethod.FIELD, JsonAutoDetect.Visibility.ANY);
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
			mapper.configure(DeserializationConfig.Feature.FAIL_ON_NULL_FOR_PRIMITIVES, false);
			// Unknown keys are ignored, while malformed JSON is printed and returns null, which
			// the caller treats as no results.
			responses = mapper.readValue(json, XiamiWebResponse[].class);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return responses;
	}
	
}
