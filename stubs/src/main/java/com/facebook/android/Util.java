/*
 * Stand-in for the Facebook SDK's HTTP helper: a real HTTP call with HttpURLConnection, so the
 * app's queries reach whatever server FacebookFunction's settings name.
 */
package com.facebook.android;

import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Util {

	/** The params url-encoded: into the query for GET, into the form body for POST. */
	public static String openUrl(String url, String method, Bundle params)
			throws MalformedURLException, IOException {
		StringBuilder encoded = new StringBuilder();
		for (String key : params.keySet()) {
			Object value = params.get(key);
			if (value == null) {
				continue;
			}
			if (encoded.length() > 0) {
				encoded.append('&');
			}
			encoded.append(URLEncoder.encode(key, "UTF-8")).append('=')
					.append(URLEncoder.encode(value.toString(), "UTF-8"));
		}
		boolean post = "POST".equals(method);
		HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + encoded)
				.openConnection();
		conn.setRequestMethod(method);
		if (post) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(encoded.toString().getBytes("UTF-8"));
			out.close();
		}
		InputStream in = conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
		}
		return body.toString("UTF-8");
	}
}
