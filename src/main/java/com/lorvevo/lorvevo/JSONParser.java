/*
 * Makes a blocking HTTP GET and parses the response body into an org.json JSONArray. Every failure
 * becomes a null result, so callers need only one check.
 */
package com.lorvevo.lorvevo;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

/**
 * Fetches a URL and reads its body as a JSON array.
 */
public class JSONParser {

	/**
	 * Returns null on any failure: no connection, a status other than 200, or a body that is not a
	 * JSON array.
	 */
	public JSONArray getJSONFromUrl(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// Ten seconds each for connecting and for every read, so an unreachable server gives
			// null after a bounded wait instead of hanging.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				return null;
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) != -1;)
				body.write(buffer, 0, n);
			in.close();
			// The body is decoded as UTF-8; a JSON object or any text that is not an array throws,
			// and the catch below turns that into null.
			return new JSONArray(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.w("JSONParser", "Error while retrieving " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
