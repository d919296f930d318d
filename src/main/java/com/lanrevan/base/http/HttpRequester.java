/*
 * Sends one form-encoded POST to a billing URL and returns the HTTP status and body as a
 * PayResponse. The body is returned whatever the status; only a failure to connect, write or read
 * throws, as a PayException with NETWORK_ERROR.
 */
package com.lanrevan.base.http;

import android.app.Activity;

import com.lanrevan.base.exception.PayException;
import com.lanrevan.base.log.PayLogger;
import com.lanrevan.data.ErrorCode;
import com.lanrevan.interfaceClass.PayResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Posts the request parameters, form-encoded, to a billing server URL.
 */
public class HttpRequester {
	/**
	 * 15 seconds, used for both the connect timeout and the read timeout.
	 */
	private static final int TIMEOUT = 15 * 1000;

	/**
	 * signedString is the text the "encrypt" parameter signs; it is logged, and the parameters,
	 * "encrypt" included, are what is sent. A failed connection throws NETWORK_ERROR.
	 */
	public static PayResponse request(Activity activity, String url, String signedString,
			Map<String, Object> params) throws PayException {
		PayLogger.info("request " + url + " " + signedString);
		HttpURLConnection conn = null;
		try {
			StringBuilder body = new StringBuilder();
			// Parameters go out in the map's iteration order. A null value is sent as the text
			// "null", through String.valueOf.
			for (Map.Entry<String, Object> e : params.entrySet()) {
				if (body.length() > 0) {
					body.append('&');
				}
				body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
						.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
			out.close();
			int code = conn.getResponseCode();
			// For a status of 400 or more the error stream is read, so the server's error text
			// comes back in the PayResponse instead of being thrown.
			InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
			ByteArrayOutputStream buf = new ByteArrayOutputStream();
			if (in != null) {
				byte[] chunk = new byte[4096];
				int n;
				while ((n = in.read(chunk)) != -1) {
					buf.write(chunk, 0, n);
				}
				in.close();
			}
			String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
			PayLogger.info("response " + code + " " + text);
			return new PayResponse(code, text);
		} catch (Exception e) {
			// Any exception, including a malformed URL, becomes NETWORK_ERROR, with the cause
			// kept.
			throw new PayException(ErrorCode.NETWORK_ERROR, "request " + url + " failed: " + e, e);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
