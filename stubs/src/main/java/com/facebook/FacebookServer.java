/*
 * Stand-in for Facebook's REST FQL endpoint and its Graph host, which can't be reached here. It
 * serves on 127.0.0.1 at a free port and answers from a JSON data file (stubs/facebook.json),
 * read again on every request so that a run can change who is online between two polls:
 *   GET  /method/?method=fql.query&query=...&access_token=...  rows for the few queries the app asks
 *   GET  /{uid}/picture?redirect=false                         {"data":{"url": this server's picture}}
 *   GET  /picture/{uid}.png                                    a PNG of one colour made from the uid
 *   POST /me/feed (message, access_token)                      kept in memory, answered with an id
 * An unknown access token answers error_code 190, as an expired one does.
 */
package com.facebook;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class FacebookServer implements HttpHandler {

	private final File data;
	private final HttpServer server;
	private final List<String> posts = Collections.synchronizedList(new ArrayList<String>());

	public FacebookServer(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this);
		server.start();
	}

	/** This server's address, without a trailing slash. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	/** The messages posted to /me/feed, oldest first. */
	public List<String> getPosts() {
		return posts;
	}

	public void stop() {
		server.stop(0);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
			if ("POST".equals(exchange.getRequestMethod())) {
				params.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
			}
			JSONObject db = new JSONObject(new String(Files.readAllBytes(data.toPath()), "UTF-8"));
			if (path.startsWith("/picture/")) {
				reply(exchange, 200, "image/png", picture(path.substring(9, path.length() - 4)));
			} else if (path.endsWith("/picture")) {
				String uid = path.substring(1, path.length() - 8);
				JSONObject picture = new JSONObject().put("url", getUrl() + "/picture/" + uid + ".png")
						.put("is_silhouette", false);
				reply(exchange, 200, "application/json", json(new JSONObject().put("data", picture)));
			} else {
				String me = db.getJSONObject("tokens").optString(String.valueOf(params.get("access_token")), null);
				if (me == null) {
					JSONObject error = new JSONObject().put("error_code", 190)
							.put("error_msg", "Error validating access token");
					reply(exchange, 400, "application/json", json(error));
				} else if (path.equals("/me/feed")) {
					posts.add(params.get("message"));
					reply(exchange, 200, "application/json",
							json(new JSONObject().put("id", me + "_" + posts.size())));
				} else {
					reply(exchange, 200, "application/json", json(query(db, me, params.get("query"))));
				}
			}
		} catch (JSONException e) {
			reply(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	/** The rows of the few FQL queries the app asks, for the user "me". */
	private JSONArray query(JSONObject db, String me, String fql) throws JSONException {
		JSONArray rows = new JSONArray();
		if (fql.contains("FROM notification")) {
			JSONArray all = db.getJSONObject("notifications").optJSONArray(me);
			for (int i = 0; all != null && i < all.length(); i++) {
				if (all.getJSONObject(i).getInt("is_unread") == 1) {
					rows.put(all.getJSONObject(i));
				}
			}
			return rows;
		}
		List<String> wanted = new ArrayList<String>();
		if (fql.contains("uid1=me()")) {
			JSONArray friends = db.getJSONObject("friends").optJSONArray(me);
			for (int i = 0; friends != null && i < friends.length(); i++) {
				wanted.add(friends.getString(i));
			}
		} else if (fql.contains("uid=me()")) {
			wanted.add(me);
		}
		boolean onlineOnly = fql.contains("online_presence!='offline'");
		JSONArray users = db.getJSONArray("users");
		for (int i = 0; i < users.length(); i++) {
			JSONObject user = users.getJSONObject(i);
			if (wanted.contains(user.getString("uid"))
					&& !(onlineOnly && user.getString("online_presence").equals("offline"))) {
				rows.put(user);
			}
		}
		return rows;
	}

	/** A small PNG of one colour, made from the uid. */
	private static byte[] picture(String uid) throws IOException {
		BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((uid.hashCode() & 0xff) / 255f, 0.6f, 0.9f);
		for (int x = 0; x < 50; x++) {
			for (int y = 0; y < 50; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	private static Map<String, String> parse(String encoded) throws IOException {
		Map<String, String> params = new HashMap<String, String>();
		if (encoded != null && encoded.length() > 0) {
			for (String pair : encoded.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			}
		}
		return params;
	}

	private static byte[] json(Object value) throws IOException {
		return value.toString().getBytes("UTF-8");
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
