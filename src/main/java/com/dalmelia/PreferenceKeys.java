/*
 * Gathers the string names of SharedPreferences entries, plus one fragment, so that every reader
 * and writer uses the same key text. Changing a value makes stored data under the old name
 * unreachable. PREF_SOUND_NOTIFICATION and PREF_SOUND_NOTIFY hold the same string, so they read
 * and write one shared entry.
 */
package com.dalmelia;

public class PreferenceKeys {

	/** last id session */
	public static final String PREF_SESSION_KEY = "sessionKey";
	/** last Id secret session */
	public static final String PREF_SESSION_SECRET = "sessionSecret";
	/** preferred connection type */
	public static final String PREF_CONNECTION_TYPE = "preferredConnectionType";
	/** boolean if the service is running */
	public static final String PREF_STATE_RUNNING ="state_running";
	/** enable/disable notify message */
	public static final String PREF_NOTIFY_MESSAGE = "checkbox_preference";
	/** enable/disable vibrate notify */
	public static final String PREF_NOTIFY_VIBRATE = "vibrate";
	/** Enable/disable led */
	public static final String PREF_NOTIFY_LED = "setting_led";
	/** enable/disable download notification */
	public static final String PREF_DOWNLOAD_NOTIFICATION = "notify_download";
	/**select custom sound for notification*/
	public static final String PREF_SOUND_NOTIFICATION = "sound_preference";
	/**view offline contact*/
	public static final String PREF_VIEW_OFFLINE_CONTACT = "view_offline_contact";
	/** enable balloon notification for favorites */
	public static final String PREF_FAVORITE_ENABLE_NOTIFY = "favorite_enable_notify";
	/**	led notification for favorite */	
	public static final String PREF_FAVORITE_LED = "favorite_led";
	/** sound for favorite */
	public static final String PREF_FAVORITE_SOUND_NOTIFY = "favorite_sound_notify";
	/** vibrate for favorite */
	public static final String PREF_FAVORITE_VIBRATE = "favorite_vibrate";

	/** notification read enable  */
	public static final String PREF_READ_NOTIFY = "read_notify";
	/** sound for notification */
	public static final String PREF_SOUND_NOTIFY = "sound_preference";
	public static final String PREF_ADAPTER = "contact_list";
	public static final String PREF_VIEW_STATUS = "options_view_status";


	public static final String PREF_CANVAS_BACKGROUND_COLOR = "canvas_background_color";
	
	
	public static final String PREF_VIEW_SEARCH="view_search";
	/** font size */
	public static final String PREF_SIZE_FONT="size_font";
	public static final String PREF_STYLE_FONT="style_font";
	public static final String PREF_CANVAS_BACKGROUND="canvas_background";
	public static final String PREF_BALLOON_RCV="balloon_rcv";
	public static final String PREF_VIEW_ICON_CHAT = "icon_chat";
	/**
	 * Named as a suffix rather than a full key, so any key built from it changes whenever this
	 * value does.
	 */
	public static final String SUFFIX_SYNCHRONIZED ="sync_";
	public static final String PREF_BALLOON_SEND="balloon_send";
	public static final String PREF_LAST_UID = "user_last_uid";
	public static final String PREF_CANVAS_BACKGROUND_URL="canvas_background_url";
	public static final String PREF_CANVAS_SWICTH="canvas_switch";
	public static final String PREF_TOKEN_ACCESS ="token_access";
	public static final String PREF_LAST_TOKEN="last_token";
	/**
	 * A key like the others despite lacking the PREF_ prefix.
	 */
	public static final String IS_PURCHASE="is_purchase";
	public static final String PREF_CONDITION_IMAGE_UPLOAD ="condition_image_upload";
	public static final String PREF_CLOCK_ENGLISH="clock_english";
	/**
	 * The stored name differs from the constant's name; look up saved data by the value.
	 */
	public static final String PREF_CLASSIC_VIEW="custom_view";
	public static final String PREF_FULL_NAME="full_name_facebook_connect";
	/**
	 * Differs from PREF_BALLOON_SEND only by a space instead of an underscore, so the two are
	 * separate entries.
	 */
	public static final String PREF_TYPE_FONT="balloon send";
	public static final String PREF_UPDATE_NOTIFY = "update_notify";
	public static final String PREF_NOT_VIEW_MESSAGE_SYNC = "not_view_message_sync";
	
}
