/*
 * Tracks the online friends list in memory, reconciles it against each fresh list and broadcasts
 * add, remove and update events through HandlerManager. Favorite flags live in the SQL store and
 * are copied onto User objects whenever those objects are read or merged. update(List) snapshots
 * the old list, drops friends missing from the new one, replaces those still present, then adds
 * newcomers, recording arrivals and departures to an optional Tracker. The map and the account are
 * shared state guarded by synchronized methods, and clear resets both.
 */
package com.dalmelia.app;

import android.os.Bundle;

import com.dalmelia.entity.User;
import com.dalmelia.sql.EntitySqlManager;
import com.dalmelia.sql.Tracker;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class EntityFriendsManager  implements UpdateFriends{

	private EntitySqlManager sqlManager;
	private HandlerManager handlerManager;
	private Tracker tracker = null;
	/**
	 * Online friends by uid; getFriend falls back to the SQL store for anyone not in it.
	 */
	private Map<String,User> friends;
	private User account;
	
	public EntityFriendsManager(HandlerManager handlerManager, EntitySqlManager sqlManager){
		this.sqlManager = sqlManager;
		this.handlerManager = handlerManager;
		this.friends = new HashMap<String,User>();
	}
	
	// Atualizar só 1 amigo
	public synchronized void update(User f){
		// Replaces any entry with the same uid and persists the favorite flag carried by f.
		friends.put(f.getUid(), f);
		sqlManager.setFavoriteFriend(f.getUid(), f.isPreferred());
		
		Bundle bundle = new Bundle();
		bundle.putParcelable("user", f);
		// Bundle is Parcelable, so HandlerManager wraps this bundle under the UPDATE_USER key.
		handlerManager.notifyHandler(HandlerManager.UPDATE_USER, bundle);
	}
	
	// recuperar um em especifico
	public synchronized User getFriend(String uid){
		User user = friends.get(uid);
		if(user == null){
			user = sqlManager.getFriend(uid);
		}
		return user;
	}
	
	/**
	 * Refreshes the preferred flag from the store; it is only called from synchronized methods.
	 */
	private void setFavorite(User user){
		if(sqlManager.isFavoriteFriend(user.getUid())){
			user.setPreferred(true);
		} else {
			user.setPreferred(false);
		}
	}
	
	public boolean isFavorite(String uid){
		return sqlManager.isFavoriteFriend(uid);
	}
	
	public synchronized void setFavorite(String uid, boolean favorite){
		User user = friends.get(uid);
		// A friend who left the online map is only stored.
		if(user != null){
			user.setPreferred(favorite);
		}
		sqlManager.setFavoriteFriend(uid, favorite);
	}
	
	public synchronized List<User> getFriends() {
		List<User> friend = new LinkedList<User>();
		
		Collection<User> collections = friends.values();
		
		for (User f : collections) {
			setFavorite(f);
			friend.add(f);
		}
		// Sorting uses User's natural ordering, after each preferred flag has been refreshed.
		Collections.sort(friend);
		return friend;
	}

	/**
	 * Retorne o número de amigos online
	 */
	public synchronized int getSizeFrends(){
		return friends.values().size();
	}
	
	/**
	 * Away friends go only to AWAY; others go to ONLINE and, if favorite, also to PREFERRED, so a
	 * favorite who is online appears in two groups. Empty groups are left out of the map, so
	 * callers must handle missing keys.
	 */
	public synchronized Map<String,List<User>> getGroupsFriends() {
		List<User> friendPreferred = new LinkedList<User>();
		List<User> friendsOnline = new LinkedList<User>();
		List<User> friendsAway = new LinkedList<User>();
		
		Collection<User> collections = friends.values();
		
		for (User f : collections) {
			if(f.isAway()){
				friendsAway.add(f);
			} else {
				// f não está longe, então temos 2 opções, está no prefered ou online
				friendsOnline.add(f);
				if(sqlManager.isFavoriteFriend(f.getUid())){
					friendPreferred.add(f);
				}
			}
		}
		
		Map<String,List<User>> map = new HashMap<String,List<User>>();
		if(friendPreferred.size()>0){
			Collections.sort(friendPreferred);
			map.put("PREFERRED", friendPreferred);
		}
		if(friendsAway.size()>0){
			Collections.sort(friendsAway);
			map.put("AWAY", friendsAway);
		}
		if(friendsOnline.size()>0){
			Collections.sort(friendsOnline);
			map.put("ONLINE", friendsOnline);
		}
		
		return map;
	}


	@Override
	public synchronized void update(List<User> friendsList) {
	
		// The snapshot is taken before pruning, so departed friends can still be reported after
		// the map drops them.
		List<User> copyList = getFriends();
		
		Collection<User> values = this.friends.values();
		// Removing through the values view prunes the map itself, keeping only users equal (by
		// User.equals) to some element of the new list.
		values.retainAll(friendsList);

		long timestamp = System.currentTimeMillis();
		

		boolean notityPreferred = false;
		
		// Alguns amigos podem ter saido da lista
		Bundle b;
		
		User lastUser = null;
		boolean favorite;
		int count = 0;
		// Example, if User equality follows uid: old {A, B}, new {B, C}, with A and C favorite. A
		// is removed here (count 1), B is updated, and C is added (count 2, lastUser C), so
		// ADD_FAVORITE carries C with count "2".
		for (User f : copyList) {
			
			if(!friends.containsKey(f.getUid())){
								
				favorite = sqlManager.isFavoriteFriend(f.getUid());
			
				if(!notityPreferred && favorite){
					notityPreferred = true;
				}
				
				if(favorite){
					count +=1;
				}
				
				setFavorite(f);
				
				b = new Bundle();
				
				b.putParcelable("user", f);
				
				if(tracker != null){
					tracker.track(1, f, timestamp);
				}
				
				handlerManager.notifyHandler(HandlerManager.REMOVE_USER, b);
			}
			
		}
		
		// Atualizando os que já estavam
		for (User f : friendsList) {
			if(friends.containsKey(f.getUid())){
				friends.put(f.getUid(), f);
				setFavorite(f);
				b = new Bundle();
				b.putParcelable("user", f);
				handlerManager.notifyHandler(HandlerManager.UPDATE_USER, b);
			}
		}
		
		
		// Adicionando os que chegaram
		for (User f : friendsList) {
			if(!friends.containsKey(f.getUid())){
				
				favorite = sqlManager.isFavoriteFriend(f.getUid());
				f.setPreferred(favorite);
				if(!notityPreferred && favorite){
					notityPreferred = true;
				}
					
				if(favorite){
					count +=1;
					lastUser = f;
				}
				
				// The entry is put before later list items are seen, so a uid repeated in the new
				// list is added only once.
				friends.put(f.getUid(), f);
				
				setFavorite(f);
								
				b = new Bundle();
				b.putParcelable("user", f);
				
				if(tracker != null){
					tracker.track(0, f, timestamp);
				}
				
				sqlManager.addUser(f.getUid(), f.getFullName(), false);
				
				handlerManager.notifyHandler(HandlerManager.ADD_USER, b);
				
			}
		}
		
		// One summary event per update with a favorite arrival, carrying the last favorite to
		// arrive and the favorite count as a string.
		if(notityPreferred && count>0 && lastUser != null){
			b = new Bundle();
			b.putParcelable("user", lastUser);
			b.putString("count", ""+count);
			handlerManager.notifyHandler(HandlerManager.ADD_FAVORITE, b);
		}
		
	}

	public synchronized void updateAccount(User account){
		this.account = account;
		// The User itself is sent as the parcel under the UPDATE_USER_ME key.
		handlerManager.notifyHandler(HandlerManager.UPDATE_USER_ME, account);
	}
	
	public synchronized User getAccount(){
		return account;
	}
	
	public Tracker getTracker() {
		return tracker;
	}

	public void setTracker(Tracker tracker) {
		this.tracker = tracker;
	}

	/**
	 * Leaves the stored favorites and the tracker untouched.
	 */
	public synchronized void clear() {
		friends.clear();
		this.account = null;
	}
	
	
}
