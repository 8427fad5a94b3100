package com.dalmelia.sql;

/**
 * The purchase database; FriendsApplication holds one, and nothing calls it.
 */
public class SqlPurchase {
}
