/*
 * Wraps Facebook's FQL REST method and Graph endpoints in static helpers that return app objects.
 * Queries go through fqlQuery, whose JSON-array response is walked row by row, with getStatus,
 * getDevices and createDate turning raw column text into single values. The query methods catch
 * parse and I/O failures and fall back to null, false, zero or a partial result. getFriendsOnline
 * and getAllFriends instead raise UnauthorizedFacebookException when isAccessTokenExpired sees
 * error code 190. getIcon fetches through getHttpContent, a plain HttpURLConnection reader, rather
 * than the SDK utility.
 */
package com.dalmelia.facebook;

import android.os.Bundle;

import com.facebook.android.Util;
import com.dalmelia.entity.User;
import com.simplesoft.util.BitmapUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFunction {

	public static String baseUrl = "https://api.facebook.com/method/";
	public static String graphUrl = "https://graph.facebook.com/";

	/**
	 * Accepts "month/day" or "month/day/year"; "3/15" sets MONTH 2, since Calendar months start at
	 * zero, and DAY 15, keeping the current year and time of day. Any other shape, null or
	 * unparsable text gives null.
	 */
	protected static GregorianCalendar createDate(String date) {
		try {
			if (date != null) {
				String[] dateArr = date.split("/");
				GregorianCalendar calendar = new GregorianCalendar();
				if (dateArr.length == 2) {
					int month = Integer.parseInt(dateArr[0]);
					int day = Integer.parseInt(dateArr[1]);
					calendar.set(GregorianCalendar.MONTH, month - 1);
					calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
					return calendar;
				} else if (dateArr.length == 3) {
					int month = Integer.parseInt(dateArr[0]);
					int day = Integer.parseInt(dateArr[1]);
					int year = Integer.parseInt(dateArr[2]);
					calendar.set(GregorianCalendar.YEAR, year);
					calendar.set(GregorianCalendar.MONTH, month - 1);
					calendar.set(GregorianCalendar.DAY_OF_MONTH, day);
					return calendar;
				}
			}
		} catch (Exception e) {
			// if with some reason the parse failed does not add the date
		}

		return null;
	}

	/**
	 * Sends the query as a GET to the REST endpoint asking for JSON; the raw body is returned
	 * unparsed, so callers parse it and check for error objects themselves.
	 */
	public static String fqlQuery(String accessToken, String query)
			throws MalformedURLException, IOException {
		Bundle parameters = new Bundle();
		parameters.putString("query", query);
		parameters.putString("format", "json");
		parameters.putString("method", "fql.query");
		parameters.putString("access_token", accessToken);

		String response = Util.openUrl(FacebookFunction.baseUrl, "GET",
				parameters);

		return response;
	}

	public static void getUserInfo(String accessToken,
			Map<String, UserInfo> userInfoList) {
		try {
			String query = "SELECT uid, birthday_date, status, devices, online_presence FROM user WHERE uid IN (SELECT uid2 FROM friend WHERE uid1=me())";
			String response = fqlQuery(accessToken, query);
			// One JSON object per friend is expected in the array.
			JSONArray arr = new JSONArray(response);

			for (int i = 0; i < arr.length(); i++) {
				UserInfo userInfo = new UserInfo(null, null, null);
				JSONObject jsonObj = arr.getJSONObject(i);
				String birthDay = jsonObj.getString("birthday_date");
				String uid = jsonObj.getString("uid");
				String status = getStatus(jsonObj.getString("status"));
				String devices = getDevices(jsonObj.getString("devices"));

				// The column arrives as the text "null" when no birthday is set, which is stored
				// as null rather than parsed.
				if (birthDay != null) {
					userInfo.setBirthday(birthDay.equals("null") ? null
							: createDate(birthDay));
				}
				userInfo.setStatus(status);
				userInfo.setUid(uid);
				userInfo.setDevices(devices);

				// Keyed by uid, so a repeated uid replaces the earlier entry; a failure partway
				// leaves rows already added in the map.
				if (uid != null)
					userInfoList.put(uid, userInfo);
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	protected static String getDevices(String devicesStr) throws JSONException {
		String result;

		// Only the first device's "os" is kept; an empty array gives null.
		JSONArray objArr = new JSONArray(devicesStr);
		if (objArr.length() == 0) {
			result = null;
		} else {
			result = objArr.getJSONObject(0).getString("os");
		}

		return result;
	}

	protected static String getStatus(String statusStr) throws JSONException {
		String result;

		// A missing status arrives as the text "null"; otherwise the status object's message field
		// is returned.
		if (statusStr.equals("null")) {
			result = null;
		} else {
			JSONObject statusObj = new JSONObject(statusStr);
			result = statusObj.getString("message");
		}

		return result;
	}

	public static int getUnreadNotifications(String accessToken) {
		int result = 0;
		try {
			String query = "SELECT notification_id FROM notification WHERE recipient_id=me() AND is_unread = 1";
			String response = fqlQuery(accessToken, query);
			JSONArray array = new JSONArray(response);
			// The count is the number of returned rows; a failed request also reads as zero
			// unread.
			result = array.length();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static List<User> getFriendsOnline(String accessToken)
			throws UnauthorizedFacebookException {
		List<User> lstFriends = new LinkedList<User>();
		try {
			String query = "SELECT uid, first_name, middle_name, last_name, online_presence, devices FROM user "
					+ "WHERE online_presence!='offline' AND " + " uid IN (SELECT uid2 FROM friend WHERE uid1=me())";
			String response = fqlQuery(accessToken, query);

			// An error object with code 190 becomes the exception; any other error object then
			// fails array parsing below and yields null.
			if (isAccessTokenExpired(response)) {
				throw new UnauthorizedFacebookException();
			}

			JSONArray array = new JSONArray(response);

			for (int i = 0; i < array.length(); i++) {
				JSONObject jObj = array.getJSONObject(i);
				String uid = jObj.getString("uid");
				User fbFriend = new User(uid);
				String firstName = jObj.getString("first_name");
				String middleName = jObj.getString("middle_name");
				String lastName = jObj.getString("last_name");
				String devices = getDevices(jObj.getString("devices"));
				String fullName;

				// "Ana", "", "Lee" gives "Ana Lee"; a non-empty middle name adds a third
				// space-separated part.
				if (middleName.length() > 0) {
					fullName = firstName + " " + middleName + " " + lastName;
				} else {
					fullName = firstName + " " + lastName;
				}

				String presence = jObj.getString("online_presence");

				// The query filters out offline users, so each row is marked online; "active"
				// means present and any other presence marks the friend away.
				fbFriend.setOnline(true);
				fbFriend.setDevice(devices);

				if (presence.equals("active"))
					fbFriend.setAway(false);
				else
					fbFriend.setAway(true);

				fbFriend.setFullName(fullName);
				fbFriend.setUid(uid);
				lstFriends.add(fbFriend);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
			// Null on failure, rather than an empty list, is what execute reports as a connection
			// error.
			lstFriends = null;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			lstFriends = null;
		} catch (IOException e) {
			e.printStackTrace();
			lstFriends = null;
		}

		return lstFriends;
	}

	public static List<User> getAllFriends(String accessToken)
			throws UnauthorizedFacebookException {
		List<User> lstFriends = new LinkedList<User>();
		try {
			String query = "SELECT uid, first_name, middle_name, last_name, online_presence, status"
					+ " FROM user WHERE "
					+ " uid IN(SELECT uid2 FROM friend WHERE uid1=me())";
			String response = fqlQuery(accessToken, query);

			if (isAccessTokenExpired(response)) {
				throw new UnauthorizedFacebookException();
			}

			JSONArray array = new JSONArray(response);

			for (int i = 0; i < array.length(); i++) {
				JSONObject jObj = array.getJSONObject(i);
				String uid = jObj.getString("uid");
				User fbFriend = new User(uid);
				String firstName = jObj.getString("first_name");
				String middleName = jObj.getString("middle_name");
				String lastName = jObj.getString("last_name");
				String fullName;

				if (middleName.length() > 0) {
					fullName = firstName + " " + middleName + " " + lastName;
				} else {
					fullName = firstName + " " + lastName;
				}

				fbFriend.setFullName(fullName);
				fbFriend.setUid(uid);
				lstFriends.add(fbFriend);
			}
		} catch (JSONException ex) {
			ex.printStackTrace();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return lstFriends;
	}

	public static boolean updateStatus(String accessToken, String message) {
		boolean result = true;

		try {
			Bundle parameters = new Bundle();
			parameters.putString("message", message);
			parameters.putString("access_token", accessToken);
			String path = graphUrl + "me/feed";
			String resp = Util.openUrl(path, "POST", parameters);
			// A reply that is not a JSON array, or lacks a type entry, throws JSONException and
			// leaves result true; only an I/O failure or an array with a type entry sets false.
			JSONArray objArr = new JSONArray(resp);
			String data = objArr.getJSONObject(0).getString("type");

			// a response array carrying a "type" entry means the post failed
			if (data != null) {
				result = false;
			}
		} catch (JSONException e) {
		} catch (IOException e) {
			result = false;
		}

		return result;
	}

	public static User getMe(String accessToken) {
		User result = null;

		try {
			String query = "SELECT name, uid FROM user WHERE uid=me()";
			String response = fqlQuery(accessToken, query);
			JSONArray array = new JSONArray(response);
			// Only the first row is read; an empty or error response leaves result null.
			JSONObject obj = array.getJSONObject(0);
			result = new User(obj.getString("uid"));
			result.setFullName(obj.getString("name"));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

	public static boolean isAccessTokenExpired(String response) {
		boolean result = false;
		try {
			// A normal array response fails to parse as an object, so the caught exception leaves
			// the result false; only an object whose error_code is 190 returns true.
			JSONObject resp = new JSONObject(response);
			int code = resp.getInt("error_code");

			if (code == 190)
				result = true;

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	public static byte[] getIcon(String uid) {
		byte[] result = null;

		// redirect=false asks the Graph API for a JSON description of the picture instead of the
		// image bytes.
		String pathPicture = graphUrl + uid
				+ "/picture?redirect=false";
		try {
			String resp = getHttpContent(pathPicture);
			// Backslashes are removed so escaped slashes in the URL become plain; a null from
			// getHttpContent fails here and is caught, giving null.
			resp = resp.replace("\\", "");
			JSONObject json = new JSONObject(resp);
			// The data member is read as text and parsed again to reach its url field.
			json = new JSONObject(json.getString("data"));
			String link = json.getString("url");
			result = BitmapUtil.loadHttpImageBytes(link);
		} catch (Throwable t) {
			t.printStackTrace();
		}

		return result;
	}

	public static String getHttpContent(String path) {
		try {
			URL url = new URL(path);

			HttpURLConnection conn = (HttpURLConnection) url.openConnection();

			// Appends an SDK marker to the platform's default agent string.
			conn.setRequestProperty("User-Agent", System.getProperties()
					.getProperty("http.agent") + " FacebookAndroidSDK");

			StringBuilder sb = new StringBuilder();

			InputStream is = conn.getInputStream();

			BufferedReader rd = new BufferedReader(new InputStreamReader(is),
					1000);

			String line = rd.readLine();

			// Lines are joined without separators, which suits a single JSON document.
			while (line != null) {
				sb.append(line);

				line = rd.readLine();
			}

			is.close();

			return sb.toString();
		} catch (MalformedURLException murle) {
			murle.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}

		// A bad URL or any I/O failure yields null.
		return null;
	}
}
