package com.dalmelia.app;

import com.dalmelia.entity.User;

import java.util.List;

/**
 * Implemented by EntityFriendsManager, which compares the new list against its current map.
 */
public interface UpdateFriends {
	// Atualizar a lista de amigos local com a lista nova da internet
	public void update(List<User> friend);
}
