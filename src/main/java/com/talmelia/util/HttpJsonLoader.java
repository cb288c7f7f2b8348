package com.talmelia.util;

import android.util.Log;

import com.talmelia.lib.HttpURLConnectionWrapper;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class HttpJsonLoader {
	/**
	 * GETs url and parses the body as a JSON object; null when the request or the parse fails.
	 */
	public static JSONObject load(String url) {
		byte[] bytes = HttpURLConnectionWrapper.httpGet(url);
		if (bytes == null) {
			return null;
		}
		try {
			return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			Log.e("HttpJsonLoader", "not JSON: " + url, e);
			return null;
		}
	}
}
