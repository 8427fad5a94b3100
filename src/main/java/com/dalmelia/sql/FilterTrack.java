/*
 * Single-method predicate that decides whether a given track is accepted.
 */
package com.dalmelia.sql;

public interface FilterTrack {

	public boolean accept(Track track);

}
