package com.dalmelia.sql;

import com.dalmelia.entity.User;

/**
 * Records a friend's arrival (action 0) or departure (action 1) at the given time.
 */
public interface Tracker {

	public void track(int action, User friend, long timestamp);

}
