/*
 * Posts a JSON object through HttpURLConnection, with the body encoded as UTF-8 and 15-second
 * connect and read timeouts, and returns the whole response body as a UTF-8 string. The connection
 * is disconnected in every case, including when an IOException escapes.
 */
package com.elrozo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Sends the CloudService payloads to the Elrozo servers.
 */
public class HttpRequest {

	private static final int TIMEOUT_MS = 15 * 1000;

	/**
	 * POSTs the object as JSON and returns the response body (the error body on an HTTP error).
	 */
	public String sendJSONPost(String url, JSONObject jsonObjSend) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			connection.setRequestProperty("Accept", "application/json");

			OutputStream os = connection.getOutputStream();
			os.write(jsonObjSend.toString().getBytes("UTF-8"));
			os.close();

			// getResponseCode sends the request and waits for the status. For 400 and above,
			// getInputStream would throw, so the error body is read instead. The error stream can
			// be null, and then an empty string is returned.
			InputStream is = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			if (is != null) {
				byte[] buffer = new byte[4096];
				int read;
				while ((read = is.read(buffer)) != -1) {
					body.write(buffer, 0, read);
				}
				is.close();
			}
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
