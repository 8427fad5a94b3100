package com.dalmelia.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;

import com.dalmelia.ActivityTracker;
import com.dalmelia.ActivityUserOnline;
import com.dalmelia.R;
import com.dalmelia.app.Queue;
import com.dalmelia.entity.User;

/**
 * proviedes some notifications for the application
 * 
 */
public class NotificationFactory {

	public static final String START_NOTIFY_SERVICE = "start_service";
	public static final String NAME_KEY_UID = "uid_value";
	public static final String NOTIFY_MESSAGE = "start_service";
	
	/**
	 * Create a notification for start service
	 * @param context the context
	 * @param activity the activity to open when the user click in notification
	 * @return
	 */
	public static Notification startNotifyService(Context context, Class<ActivityUserOnline> activity) {
		// Builds the foreground-service notification. Its title and text are both the app name.
		Notification startNotify = new Notification(R.drawable.ic_launcher,
				context.getString(R.string.app_name), System.currentTimeMillis());
		// Ongoing, so the user cannot clear it while the service holds it in the foreground.
		startNotify.flags |= Notification.FLAG_ONGOING_EVENT;
		Intent intent = new Intent(context, activity);
		// SINGLE_TOP reuses ActivityUserOnline when it is already on top instead of stacking a
		// copy.
		intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request code 0 is shared with the favourite notification. The different target class
		// keeps the two PendingIntents apart. UPDATE_CURRENT refreshes the extras of an existing
		// matching one.
		PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		startNotify.setLatestEventInfo(context, context.getString(R.string.app_name), context.getString(R.string.app_name),
				pIntent);
		return startNotify;
	}

	/**
	 * Create a notification for a friend favorite 
	 * @param context the context of the application
	 * @param activity the activity to open when the user click in notification
	 * @param friend the friend
	 * @param preferences the preferences to set up the notification
	 * @param queue the queue to add a new ringtone uri
	 * @return
	 */
	public static Notification createNotificationFavorite(Context context, Class<ActivityTracker> activity,
			User friend, SharedPreferences preferences, Queue<String> queue) {
        // Builds the favourite notification. The sound is not attached to the notification. Its
        // URI goes onto the queue so the ringtone thread can honour mute and collapse repeats.
        boolean preferredLed = preferences.getBoolean("setting_led", false);
        boolean vibrate = preferences.getBoolean("vibrate", false);
        Notification mNotification = new Notification(R.drawable.notify,
                context.getString(R.string.update_friends), System.currentTimeMillis());
        if (vibrate) {
        	mNotification.defaults |= Notification.DEFAULT_VIBRATE;
        }
        if(preferredLed){
        	// Green LED, 300 ms on and 1000 ms off.
        	mNotification.ledARGB = Color.GREEN;
        	mNotification.ledOnMS = 300;
        	mNotification.ledOffMS = 1000;
        	mNotification.flags = Notification.FLAG_SHOW_LIGHTS;
        }
        
        String ringtone = preferences.getString("sound_preference",
                "DEFAULT_RINGTONE_URI");

        queue.push(ringtone);
        // OR-ed after the LED block so the lights flag set there is kept. Tapping the notification
        // dismisses it.
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        Intent intent = new Intent(context, activity);
        // CLEAR_TOP brings back an existing ActivityTracker and finishes the activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle extras = new Bundle();
        extras.putBoolean("lastupdate", true);
        extras.putBoolean("preferred", true);
        intent.putExtras(extras);
        PendingIntent intentPendeding = PendingIntent.getActivity(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        mNotification.setLatestEventInfo(context,
                context.getString(R.string.favorites), context.getString(R.string.tick_plus_friend), intentPendeding);
        return mNotification;
	}
}
