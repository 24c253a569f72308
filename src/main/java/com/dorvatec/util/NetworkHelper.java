/*
 * Network helpers. postURL URL-encodes the map as a UTF-8 form body, posts it with fixed timeouts
 * and returns the reply text only for HTTP 200; every other status, and any connection failure,
 * becomes an IOException. The SDK's callers then treat a reply starting with "ERROR" as a refusal.
 * readText is also used by DiskHelper to decode files.
 */
package com.dorvatec.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Acceso a la red
 */
public class NetworkHelper {

	/**
	 * Applied both to connecting and to reading, so one call can block for each phase in turn
	 * before failing.
	 */
	private static final int TIMEOUT_MILLIS = 15000;

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	/**
	 * Envia los parametros como formulario (POST) y devuelve la respuesta del servidor
	 *
	 * @throws IOException si no hay conexion o el servidor responde con un error HTTP
	 */
	public static String postURL(String url, Map<String, String> params) throws IOException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> param : params.entrySet()) {
			// Null values are dropped, not sent as empty. For example, {a=1, b=null, c="x y"}
			// gives "a=1&c=x+y", since URLEncoder turns a space into '+'. Pair order follows the
			// map's iteration order.
			if (param.getValue() == null) {
				continue;
			}
			// The separator goes only between written pairs, so the body never starts with '&',
			// even when the first entries were skipped.
			if (body.length() > 0) {
				body.append('&');
			}
			body.append(URLEncoder.encode(param.getKey(), "UTF-8"))
				.append('=')
				.append(URLEncoder.encode(param.getValue(), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream out = connection.getOutputStream();
			out.write(body.toString().getBytes("UTF-8"));
			out.close();

			int responseCode = connection.getResponseCode();
			// Only 200 counts as success; any other code, 204 included, throws, so callers never
			// see a body from a non-200 reply.
			if (responseCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + responseCode + " from " + url);
			}
			InputStream in = connection.getInputStream();
			try {
				return readText(in);
			} finally {
				in.close();
			}
		} finally {
			// Runs after both a return and a throw, so the connection is released on every path.
			connection.disconnect();
		}
	}

	public static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		// All bytes are collected before decoding, so a multi-byte UTF-8 character split across
		// two 4096-byte reads still decodes correctly.
		while ((read = in.read(buffer)) != -1) {
			result.write(buffer, 0, read);
		}
		return result.toString("UTF-8");
	}
}
