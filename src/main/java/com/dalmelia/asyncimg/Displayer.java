package com.dalmelia.asyncimg;

import com.dalmelia.app.AvatarManager;

/**
 * The base class for all displayers.
 * 
 * 
 */
public abstract class Displayer implements Runnable {

	/**
	 * The manager of avatars for the application session
	 */
	private AvatarManager avatarManager;

	public AvatarManager getAvatarManager() {
		return avatarManager;
	}

	/**
	 * Subclass constructors set this from the application's manager, and run() uses it without a
	 * null check.
	 */
	public void setAvatarManager(AvatarManager avatarManager) {
		this.avatarManager = avatarManager;

	}

}
