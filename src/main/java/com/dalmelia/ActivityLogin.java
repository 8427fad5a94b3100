/*
 * Signs the user in to Facebook and, once a session is open, hands its access token to the friends
 * service and moves on to ActivityUserOnline. onCreate prepares or restores the active Session.
 * The access button opens it for read with the two friend permissions, and SessionStatusCallback
 * reacts to each state change while the activity is visible, between onStart and onStop. An opened
 * session advances only after start is set by a button tap or a returning activity result. The
 * token is then saved and passed through ApplicationHandler to startFriends, which finishes this
 * activity.
 */
package com.dalmelia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.facebook.FacebookOperationCanceledException;
import com.facebook.Session;
import com.facebook.SessionState;
import com.dalmelia.entity.Login;
import com.simplesoft.util.AppUtil;
import com.simplesoft.util.SessionStore;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class ActivityLogin extends Activity {

	private SharedPreferences pref;
	private Button buttonAccess;
	private LinearLayout progressLayout;
	private AtomicBoolean flag;
	private Handler handler;
	private FriendsApplication application;

	/**
	 * One callback instance is used for every open request and for addCallback/removeCallback, so
	 * onStop removes exactly what onStart added.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();
	private String[] permission = { "friends_online_presence", "friends_photos" };
	/**
	 * The status callback checks this before advancing, so a session opened from a cached token at
	 * startup does not leave the login screen until the user acts.
	 */
	private boolean start = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		application = FriendsApplication.getInstance(getApplicationContext());
		setContentView(R.layout.login);
		progressLayout = (LinearLayout) findViewById(R.id.layoutProgress);
		handler = new ApplicationHandler();
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		buttonAccess = (Button) findViewById(R.id.buttonAccess);
		buttonAccess.setOnClickListener(new OnAccessClickListener());
		sessionCallbackSetting(savedInstanceState);
		AppUtil.animationImage(this, findViewById(R.id.imageViewLogin), 3000);
		try {
			String versioneName = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionName;
			int versioneCode = getPackageManager().getPackageInfo(
					getPackageName(), 0).versionCode;
			application.getTracker().track(this, "Version",
					"Ver " + versioneName + " Code " + versioneCode, "", 1);

			application.getTracker().viewPage("activity_login");

		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		flag = new AtomicBoolean(false);
		super.onResume();
	}

	/**
	 * Runs when the user cancels login: wipes the cached token, drops the active session and
	 * builds a fresh unopened one, so the next tap starts clean.
	 */
	private void reset() {
		Session session = Session.getActiveSession();
		session.closeAndClearTokenInformation();
		Session.setActiveSession(null);
		sessionCallbackSetting(null);
	}

	/**
	 * Does nothing when a session is already active; otherwise restores one from saved state or
	 * creates a new one, and opens it at once when it already loaded a cached token.
	 */
	private void sessionCallbackSetting(Bundle savedInstanceState) {
		Session session = Session.getActiveSession();

		if (session == null) {
			if (savedInstanceState != null) {
				session = Session.restoreSession(this, null, statusCallback, savedInstanceState);
			}
			if (session == null) {
				session = new Session(this);
			}

			Session.setActiveSession(session);

			if (session.getState().equals(
					SessionState.CREATED_TOKEN_LOADED)) {
				session.openForRead(new Session.OpenRequest(this).setPermissions(Arrays.asList(permission)).setCallback(statusCallback));
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		Session.getActiveSession().addCallback(statusCallback);
	}

	protected void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	@Override
	public void onStop() {
		super.onStop();
		Session.getActiveSession().removeCallback(statusCallback);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Marks that the user went through the login flow; the result must reach the session for
		// that login to finish and fire the callback.
		start = true;
		Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}

	private void startFriends(String accessToken) {
		Login login = new Login(null, accessToken, "");
		Bundle bundle = new Bundle();
		bundle.putParcelable("login", login);
		application.startServiceFriends(getApplicationContext(), bundle);
		Intent intent = new Intent(ActivityLogin.this, ActivityUserOnline.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Swaps the button for the progress indicator and posts the token to the handler, so
	 * startFriends runs on a later pass of the main message loop, after the callback returns.
	 */
	private void progress(String accessToken) {
		buttonAccess.setVisibility(View.GONE);
		progressLayout.setVisibility(View.VISIBLE);

		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();
		b.putString("accessToken", accessToken);
		msg.setData(b);
		handler.sendMessage(msg);
	}

	@SuppressLint("HandlerLeak")
	private class ApplicationHandler extends Handler {
		public void handleMessage(Message msg) {
			Bundle b = msg.getData();
			startFriends(b.getString("accessToken"));
			super.handleMessage(msg);
		}
	}

	protected class OnAccessClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			flag.set(true);
			start = true;
			Session session = Session.getActiveSession();

			// A session that is neither opened nor closed can be opened in place; otherwise
			// openActiveSession replaces it and may show the login UI.
			if (!session.isOpened() && !session.isClosed()) {
				session.openForRead(new Session.OpenRequest(ActivityLogin.this)
						.setPermissions(Arrays.asList(permission)).setCallback(
								statusCallback));
			} else {
				Session.openActiveSession(ActivityLogin.this, true,
						statusCallback);
			}

		}
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Cancellation resets the session so the user can retry; any other error only shows a
			// toast and leaves the session as it is.
			if (exception != null) {
				exception.printStackTrace();
				if (exception instanceof FacebookOperationCanceledException) {
					reset();
				} else {
					showToast(getString(R.string.failed_connection_login));
				}
			} else {
				if (session.isOpened() && start) {
					SessionStore.save(session.getAccessToken(), pref);
					progress(session.getAccessToken());
				}
			}
		}
	}
}
