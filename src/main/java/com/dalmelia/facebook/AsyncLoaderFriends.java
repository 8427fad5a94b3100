/*
 * Polls the friends-online query as a thread and passes each result to the updater, reporting
 * first-pass progress, connection errors and expired sessions as named handler messages. In
 * automatic mode run repeats until the running flag clears, sleeping the current timeout between
 * passes; otherwise it makes one pass. The preference listener may rewrite the timeout from
 * settings while the loop sleeps.
 */
package com.dalmelia.facebook;

import android.content.SharedPreferences;
import android.util.Log;

import com.dalmelia.FriendsApplication;
import com.dalmelia.app.Command;
import com.dalmelia.app.HandlerManager;
import com.dalmelia.app.UpdateFriends;
import com.dalmelia.entity.User;

import java.util.List;

public class AsyncLoaderFriends extends Thread implements Command,
		SharedPreferences.OnSharedPreferenceChangeListener {

	private UpdateFriends updateFriends;
	private volatile boolean running = true;
	/**
	 * Milliseconds between polls; 2 * 60 * 1000 is 120000, two minutes.
	 */
	private volatile long timeout = 2 * 60 * 1000;
	private String accessToken;
	private boolean autoTask = false;
	private HandlerManager handlerManager;
	private boolean first = true;

	public AsyncLoaderFriends(HandlerManager handlerManager,
			UpdateFriends updateFriends) {
		this.updateFriends = updateFriends;
		this.handlerManager = handlerManager;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public boolean isAutoTask() {
		return autoTask;
	}

	public void setAutoTask(boolean autoTask) {
		this.autoTask = autoTask;
	}

	@Override
	public void run() {
		// Read once at the start, so autoTask must be set before the thread starts.
		if (autoTask) {
			try {
				
				while (running) {
					if(first) {
						handlerManager.notifyHandler("start_download", "");
					}
					
					execute(accessToken);
					
					if(first) {
						handlerManager.notifyHandler("stop_download", "");
					}
					
					first = false;
					
					// A cleared running flag takes effect only after this sleep ends; an interrupt
					// ends the loop at once.
					Thread.sleep(timeout);
				}
			} catch (InterruptedException ex) {
				ex.printStackTrace();
			}
		} else {
			execute(null);
		}
	}

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public long getTimeout() {
		return timeout;
	}

	public void setTimeout(long timeout) {
		this.timeout = timeout;
	}

	@Override
	public void execute(Object data) {
		String token = (String) data;
		List<User> friendsOnline = null;
		try {
			friendsOnline = FacebookFunction.getFriendsOnline(token);
		} catch (UnauthorizedFacebookException e) {
			Log.i("Error", "Unauthorized");
			handlerManager.notifyHandler("session_expired", "");
			// An expired session sends only session_expired, not error_connection.
			return;
		}

		// Null marks a network or parse failure, unlike an empty list when nobody is online.
		if (friendsOnline == null) {
			handlerManager.notifyHandler("error_connection", "");
		} else {
			FriendsApplication.acquire();
			updateFriends.update(friendsOnline);
			FriendsApplication.release();
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		if (key.equals("setting_time")) {
			String text = sharedPreferences.getString(key, "2");
			if (text.length() > 0) {
				try {
					int time = Integer.parseInt(text);
					// The setting is in minutes: "5" gives 300000 ms. Zero, values below -1 and
					// parse failures leave the timeout unchanged.
					if (time >= 1) {
						setTimeout(time * 60 * 1000);
					} else if (time == -1) {
						// -1 selects the user-defined interval in minutes
						text = sharedPreferences.getString("setting_custom_time",
								"2");
						time = Integer.parseInt(text);
						if (time > 0) {
							setTimeout(time * 60 * 1000);
						}
					}
				} catch (Throwable e) {
				}
			}
		}
	}
}
