/*
 * Fans out app events to every registered Android Handler, each handler held under a name chosen
 * by its owner. An event is a Bundle whose key is the command name, so receivers tell events apart
 * by which key the bundle holds; notifyHandlerBundle is the exception and sends the given bundle
 * as is. Registration and sending are synchronized on the instance, so handlers cannot be added or
 * removed while a broadcast is under way.
 */
package com.dalmelia.app;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class HandlerManager {
	/**
	 * Command names, used as Bundle keys for the event payload.
	 */
	public static final String REFRESH = "refresh";
	public static final String LIST = "list";
	public static final String START_DOWNLOAD = "start_download";
	public static final String UPDATE_USER = "update_user";
	public static final String UPDATE_USER_ME = "update_user_me";
	public static final String ADD_USER = "add_user";
	public static final String REMOVE_USER = "remove_user";
	public static final String STOP_DOWNLOAD = "stop_download";
	public static final String SESSION_EXPIRED = "session_expired";
	public static final String ERROR_CONNECTION = "error_connection";
	public static final String START_UPDATE_LOCATION = "start_update_location";
	public static final String STOP_UPDATE_LOCATION = "stop_update_location";
	public static final String ADD_MESSAGE_CHAT = "add_message_chat";
	public static final String DELETE_MESSAGE = "delete_message";
	public static final String DELETE_MESSAGE_USER = "delete_message_user";
	public static final String RELOAD_MESSAGES = "reload_messages";
	public static final String UPDATE_MESSAGE = "update_message";
	public static final String MSG_COMPOSER_CHAT = "msg_composer_chat";
	public static final String MSG_STOP_COMPOSER_CHAT = "msg_stop_composer_chat";
	public static final String SEND_MESSAGE = "send_message";
	public static final String SYNCHRONIZE_MESSAGE_SUCCESS = "synchronize_message_success";
	public static final String SYNCHRONIZE_MESSAGE = "synchronize_message";
	public static final String UNTICK_MSG = "untick_msg";
	public static final String ACTIVE_CHAT = "active_chat";
	public static final String CLOSE_CHAT = "close_chat";
	public static final String PING = "ping";
	public static final String UPDATE_STATE_CONNECTION = "update_connection";
	public static final String UPDATE_NOTIFICATION = "update_notification";
	public static final String UPDATE_LOCATION = "update_location";
	public static final int USER_AVAILABLE = 3;
	public static final int USER_AWAY = 2;
	public static final int USER_UNAVAILABLE = 0;
	public static final int USER_UPDATE_AVATAR = 4;
	public static final String MANAGE_FAVORITE = "manage_favorite";
	public static final String ADD_FAVORITE = "add_favorite";
	public static final String REMOVE_FAVORITE = "remove_favorite";
	public static final String UPDATE_LIST_NOTIFICATION = "update_list_notification";
	
	/**
	 * Registered handlers by owner name, with at most one handler per name.
	 */
	private Map<String,Handler> handlers;
	
	public HandlerManager(){
		this.handlers = new HashMap<String, Handler>();
	}
	
	public synchronized void notifyHandler(String nameCommand, Parcelable parcelable){
		Bundle bundle = new Bundle();
		// Wraps the payload under the command name, so a Bundle payload ends up nested inside this
		// one.
		bundle.putParcelable(nameCommand, parcelable);
		sendHandlers(bundle);
	}
	
	public synchronized void notifyHandler(String nameCommand, Parcelable[] value){
		Bundle bundle = new Bundle();
		bundle.putParcelableArray(nameCommand, value);
		sendHandlers(bundle);
	}
	
	/**
	 * nameCommand is not added: the caller's bundle goes out unchanged, so it must carry its own
	 * key.
	 */
	public synchronized void notifyHandlerBundle(String nameCommand, Bundle value){
		sendHandlers(value);
	}
	
	public synchronized void notifyHandler(String nameCommand, String value){
		Bundle bundle = new Bundle();
		bundle.putString(nameCommand, value);
		sendHandlers(bundle);
	}
	
	public synchronized void addHandler(String name, Handler hnd){
		// Adding a name again replaces the old handler, which then gets no further events.
		if(handlers.containsKey(name)){
			handlers.remove(name);
			handlers.put(name, hnd);
		} else {
			handlers.put(name, hnd);
		}
	}
	
	public synchronized void removeHandler(String name) {
		handlers.remove(name);
	}
	
	protected synchronized void sendHandlers(Bundle bundle){
		// Iterates in HashMap order, so handlers receive the same event in no fixed order.
		Collection<Handler> cl = handlers.values();
		
		Message msg;
		
		for (Handler h : cl) {
			// Each handler gets its own Message from its pool, but all of them share the one
			// Bundle instance, so receivers should not modify it.
			msg = h.obtainMessage();
			msg.setData(bundle);
			h.sendMessage(msg);
		}
	}
	
	protected synchronized void sendHandlers(Bundle bundle, long mll){
		Collection<Handler> cl = handlers.values();
		
		Message msg;
		
		for (Handler h : cl) {
			msg = h.obtainMessage();
			msg.setData(bundle);
			// The delay is in milliseconds, counted from now and the same for every handler.
			h.sendMessageDelayed(msg, mll);
		}
	}
	
	/**
	 * ms is the delay before delivery, not an absolute time.
	 */
	public synchronized void notifyHandlerAtTime(String nameCommand, String value, long ms){
		Bundle bundle = new Bundle();
		bundle.putString(nameCommand, value);
		sendHandlers(bundle, ms);
	}
	
	public synchronized void removeAll() {
		// Drops all registrations; messages already queued on the handlers are still delivered.
		handlers.clear();
	}
}
