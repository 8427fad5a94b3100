package com.dalmelia.asyncimg;

import android.content.Context;

import com.dalmelia.FriendsApplication;
import com.dalmelia.app.AvatarManager;
import com.dalmelia.entity.User;

/**
 * The class of runnable handler for release of image.
 * <p>
 * For the work with an avatar an instance of the object {@link AvatarManager} is needed, taken from the application.
 * 
 * 
 */
public class ImageReleaser implements Runnable {

	private User user;
	private AvatarManager avatarManager;

	public ImageReleaser(Context context, User user) {
		this.user = user;

		// Only the application context is used, so this instance never holds the caller's context.
		FriendsApplication application = FriendsApplication.getInstance(context.getApplicationContext());

		// The manager is resolved once here, so run() needs no Context when it executes later.
		avatarManager = application.getAvatarManager();
	}

	public void run() {
		avatarManager.release(user);
	}
}
