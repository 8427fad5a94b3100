/*
 * Stand-in for the Facebook SDK's Session, the sign-in, which can't be reached here. Opening a
 * session takes its access token from the system property facebook.access_token (the stand-in's
 * setting) or from the token cached by an earlier open; with neither, the login fails. The
 * callbacks are called at once, on the caller's thread.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Session {

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		private List<String> permissions;
		private StatusCallback callback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setPermissions(List<String> permissions) {
			this.permissions = permissions;
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			this.callback = callback;
			return this;
		}
	}

	private static final String CACHE = "facebook_session_standin";
	private static final String KEY_TOKEN = "access_token";
	private static final String KEY_STATE = "com.facebook.standin.state";
	private static Session activeSession;

	private final SharedPreferences cache;
	private final Set<StatusCallback> callbacks = new LinkedHashSet<StatusCallback>();
	private SessionState state;
	private String accessToken;
	private List<String> permissions;

	public Session(Context context) {
		cache = context.getApplicationContext().getSharedPreferences(CACHE, Context.MODE_PRIVATE);
		accessToken = cache.getString(KEY_TOKEN, null);
		state = accessToken == null ? SessionState.CREATED : SessionState.CREATED_TOKEN_LOADED;
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	public static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Brings back a session saved by saveSession; null when the bundle holds none. */
	public static Session restoreSession(Context context, Object tokenCache, StatusCallback callback, Bundle bundle) {
		if (bundle == null || !bundle.containsKey(KEY_STATE)) {
			return null;
		}
		Session session = new Session(context);
		session.state = SessionState.valueOf(bundle.getString(KEY_STATE));
		if (callback != null) {
			session.addCallback(callback);
		}
		return session;
	}

	public static void saveSession(Session session, Bundle bundle) {
		if (session != null && bundle != null) {
			bundle.putString(KEY_STATE, session.state.name());
		}
	}

	/** Builds a new active session and opens it when the login may show or a token is cached. */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session(activity);
		setActiveSession(session);
		if (allowLoginUI || session.state == SessionState.CREATED_TOKEN_LOADED) {
			session.openForRead(new OpenRequest(activity).setCallback(callback));
		}
		return session;
	}

	public void openForRead(OpenRequest request) {
		if (request.callback != null) {
			addCallback(request.callback);
		}
		permissions = request.permissions;
		String token = accessToken != null ? accessToken : System.getProperty("facebook.access_token");
		if (token == null || token.length() == 0) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			notifyCallbacks(new Exception("login failed: no access token"));
		} else {
			accessToken = token;
			state = SessionState.OPENED;
			cache.edit().putString(KEY_TOKEN, token).commit();
			notifyCallbacks(null);
		}
	}

	/** A cancelled login closes the session and tells the callbacks so. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_CANCELED) {
			state = SessionState.CLOSED_LOGIN_FAILED;
			notifyCallbacks(new FacebookOperationCanceledException("login cancelled"));
		}
		return true;
	}

	public void closeAndClearTokenInformation() {
		cache.edit().clear().commit();
		accessToken = null;
		state = SessionState.CLOSED;
	}

	private void notifyCallbacks(Exception exception) {
		for (StatusCallback callback : new LinkedHashSet<StatusCallback>(callbacks)) {
			callback.call(this, state, exception);
		}
	}

	public void addCallback(StatusCallback callback) {
		callbacks.add(callback);
	}

	public void removeCallback(StatusCallback callback) {
		callbacks.remove(callback);
	}

	public SessionState getState() {
		return state;
	}

	public boolean isOpened() {
		return state == SessionState.OPENED;
	}

	public boolean isClosed() {
		return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED;
	}

	public String getAccessToken() {
		return accessToken;
	}

	public List<String> getPermissions() {
		return permissions;
	}
}
