/*
 * Contract for fetching a user's avatar in the background, linked back to the AvatarManager it
 * serves.
 */
package com.dalmelia.app;

public interface AsyncLoaderImage {
	void load(String uid);
	void setAvatarManager(AvatarManager avatarManager);
}
