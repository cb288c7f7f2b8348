package com.talmelia.lib;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpURLConnectionWrapper {
	static final String TAG = "HttpURLConnectionWrapper";

	/**
	 * GETs url and returns the body, or null when the request fails or the answer is not 200.
	 */
	public static byte[] httpGet(String url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				Log.e(TAG, "GET " + url + " answered " + conn.getResponseCode());
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = conn.getInputStream()) {
				byte[] buf = new byte[4096];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
			}
			return out.toByteArray();
		} catch (IOException e) {
			Log.e(TAG, "GET " + url + " failed: " + e);
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
