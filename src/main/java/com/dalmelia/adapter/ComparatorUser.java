/*
 * Delegates ordering to User's own compareTo, so sorts follow User's natural order.
 */
package com.dalmelia.adapter;

import com.dalmelia.entity.User;

import java.util.Comparator;

public class ComparatorUser implements Comparator<User> {

	@Override
	public int compare(User lhs, User rhs) {
		return lhs.compareTo(rhs);
	}

}
