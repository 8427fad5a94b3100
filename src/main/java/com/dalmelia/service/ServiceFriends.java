/*
 * Background service that, once started with a login, runs worker threads to refresh the account,
 * load friends, load photos and play ringtones, and also runs commands that arrive as handler
 * messages. A static running flag, checked and set under a shared lock in onStart and cleared in
 * onDestroy, makes a second start return early until the service is destroyed. Threads are only
 * collected by registerThread and launched together by startThreads; onDestroy interrupts them and
 * empties the list. Favorite alerts push a ringtone URI onto a queue shared with the ringtone
 * thread, which plays it unless the ringer is silent or on vibrate.
 */
package com.dalmelia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dalmelia.ActivityTracker;
import com.dalmelia.ActivityUserOnline;
import com.dalmelia.FriendsApplication;
import com.dalmelia.app.Command;
import com.dalmelia.app.PhotoLoader;
import com.dalmelia.app.Queue;
import com.dalmelia.entity.Login;
import com.dalmelia.entity.User;
import com.dalmelia.facebook.AsyncLoaderFriends;
import com.dalmelia.facebook.FacebookFunction;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * This the background service of the application
 *
 */
public class ServiceFriends extends Service {

    /**
     * Notification ids. startForeground uses NOTIFICATION_SERVICE and every favorite alert reuses
     * NOTIFICATION_FAVORITE, so a newer favorite notification replaces the one already shown
     * instead of stacking.
     */
    public static final int NOTIFICATION_MESSAGE = 0;
    public static final int NOTIFICATION_FAVORITE = 1;
    public static final int NOTIFICATION_SERVICE = 2;

    /**
     * Also the key under which handlerReceiver is registered with the application in onStart and
     * removed in onDestroy.
     */
    public static final String TAG = "service_friends";
    /**
     * Static, so it spans service instances: it is true from a successful onStart until onDestroy
     * finishes, and guards against launching a second set of worker threads.
     */
    private static boolean running = false;
    /**
     * Guards the check-and-set of running in onStart and its reset in onDestroy.
     */
    private static Object lock = new Object();

    /**
     * Kept so onDestroy can cancel every notification this service posted.
     */
    private NotificationManager notificationManager;
    /**
     * Shared between the add_favorite command, which pushes ringtone URIs through
     * NotificationFactory, and RingtoneService, which pops and plays them.
     */
    private Queue<String> queue;
    /**
     * manage all task
     */
    private List<Thread> listThread;
    /**
     * tick for ringtone
     */
    private boolean mute = false;

    /**
     * Receives command messages; each key of a message's data bundle names an entry in commands.
     */
    protected Handler handlerReceiver;
    private BroadcastReceiver receiver;
    /**
     * Maps a command key to its action; filled by loadCommands in onCreate, so it exists before
     * onStart registers the handler.
     */
    protected HashMap<String, Command> commands;
    protected SharedPreferences pref;

    protected FriendsApplication application;
    /**
     * The login's password, used as the access token by the refresh command for its profile
     * request and friend load.
     */
    private String accessToken;
    /**
     * Held in a field so onDestroy can unregister the same instance as a preference listener.
     */
    private AsyncLoaderFriends loader;

    @Override
    public void onCreate() {
        super.onCreate();
        this.application = FriendsApplication
                .getInstance(getApplicationContext());
        this.pref = PreferenceManager
                .getDefaultSharedPreferences(getApplicationContext());
        // Used only to cancel this service's notifications during onDestroy.
        this.notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Check if audio is mute or not
        final AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Silent and vibrate modes count as mute. The receiver below keeps the flag current when
        // the mode changes later.
        final int ringerMode = audioManager.getRingerMode();

        // The user have currently mode Mute
        if (ringerMode == AudioManager.RINGER_MODE_SILENT
                || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
            this.mute = true;
        } else {
            this.mute = false;
        }

        this.receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                final int ringerMode = audioManager.getRingerMode();
                if (ringerMode == AudioManager.RINGER_MODE_SILENT
                        || ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                    mute = true;
                } else {
                    mute = false;
                }
            }
        };

        final IntentFilter filter = new IntentFilter(
                AudioManager.RINGER_MODE_CHANGED_ACTION);
        // Registered here and unregistered in onDestroy; keeps mute current while the service
        // lives.
        registerReceiver(receiver, filter);
        // queue of uri of tickets
        this.listThread = new LinkedList<Thread>();
        this.queue = new Queue<String>();
        this.handlerReceiver = new ApplicationHandler();
        // Builds the command table after the handler exists, so a message can only be dispatched
        // once both are in place.
        this.loadCommands();
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        // A null intent carries no login, so nothing starts and running is left untouched.
        if (intent == null) {
            return;
        }
        // Test and set happen under one lock, so of two overlapping starts exactly one proceeds
        // and the other logs and returns without touching the threads already running.
        synchronized (lock) {
            if (ServiceFriends.running) {
                Log.e("Service Friends Online",
                        "Attempting to start the service, the service is already running");
                return;
            } else {
                ServiceFriends.running = true;
            }
        }

        // The intent must carry a Parcelable Login under "login"; its password serves as the
        // access token for every worker started below.
        Bundle extras = intent.getExtras();
        Login login = extras.getParcelable("login");
        this.accessToken = login.getPassword();
        // show notification for the application
        final Notification startNotify = NotificationFactory
                .startNotifyService(this, ActivityUserOnline.class);

        // Shows the ongoing notification built by NotificationFactory under NOTIFICATION_SERVICE;
        // stopForeground(true) in onDestroy removes it.
        startForeground(ServiceFriends.NOTIFICATION_SERVICE, startNotify);
        // create a new photo loader
        final PhotoLoader loaderPhoto = new PhotoLoader(
                this.application.getHandlerManager());
        // The avatar manager receives the photo loader before its thread starts.
        this.application.getAvatarManager().setLoader(loaderPhoto);
        // create the loader to get friends
        this.loader = new AsyncLoaderFriends(
                this.application.getHandlerManager(),
                this.application.getEntityManager());
        loader.setAccessToken(login.getPassword());
        // Auto mode makes the loader repeat its work; the pause between runs comes from
        // getTimeoutTaskRefresh, for example 300000 ms for a setting of "5".
        loader.setAutoTask(true);
        loader.setTimeout(getTimeoutTaskRefresh());
        // Lets the loader react to later preference changes while running.
        this.pref.registerOnSharedPreferenceChangeListener(loader);
        // Threads start in the order registered: account update, friend loader, photo loader,
        // ringtone player.
        this.registerThread(new UpdateAccount(login.getPassword()));
        this.registerThread(loader);
        this.registerThread(loaderPhoto);
        this.registerThread(new RingtoneService(this.queue));
        // From here other components can reach the commands through the application's handler
        // registry.
        this.application.registerHandler(TAG, this.handlerReceiver);
        // Launches each registered thread that is not alive.
        this.startThreads();
    }

    /**
     * The timEout to relaunch the task and get new update
     *
     * @return
     */
    private int getTimeoutTaskRefresh() {
        // The preference holds whole minutes as text. Traces: "5" gives 300000 ms; "-1" reads
        // setting_custom_time, so "10" gives 600000 ms; "0", "-3" or "" keep the 120000 ms
        // default.
        final String minute = this.pref.getString("setting_time", "2");
        final int length = minute.length();
        int result = 2 * 60 * 1000;
        // A non-numeric value in either preference throws before result is reassigned, so the
        // catch returns the current value, 120000 ms unless already set.
        try {
            if (length > 0) {
                final int minuteToInt = Integer.parseInt(minute);
                if (minuteToInt < 1) {
                    // -1 is the only value below 1 that selects the custom time; a custom value of
                    // 0 or less also keeps the default.
                    if (minuteToInt == -1) {
                        // Load time with a custom value if it's possible
                        final String timeCustom = this.pref.getString(
                                "setting_custom_time", "2");
                        final int timeInterger = Integer.parseInt(timeCustom);
                        if (timeInterger > 0) {
                            result = timeInterger * 60 * 1000;
                        }
                    }
                    // Default: 2 minutes.
                } else {
                    result = minuteToInt * 60 * 1000;
                }
            }
        } catch (final Throwable e) {
            // Eat exception;
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; it is driven only through start
        // intents and handler messages.
        return null;
    }

    @Override
    public void onDestroy() {
        // Notifications, receiver, preference listener and handler are released first. Threads
        // are then interrupted, without waiting for them. running is cleared last so that a new
        // start can proceed.
        super.onDestroy();
        this.notificationManager.cancelAll();
        this.unregisterReceiver(this.receiver);
        this.pref.unregisterOnSharedPreferenceChangeListener(this.loader);
        this.application.unregisterHandler(TAG);
        stopForeground(true);
        // The list is emptied after interrupting, so a later onStart registers and launches fresh
        // threads.
        this.stopThreads();
        synchronized (lock) {
            ServiceFriends.running = false;
        }
    }

    /**
     * Check if the service is online
     *
     * @return
     */
    public static boolean isRunning() {
        // Reads the flag without taking lock.
        return ServiceFriends.running;
    }

    protected void loadCommands() {
        this.commands = new HashMap<String, Command>();
        this.commands.put("refresh", new Command() {

            @Override
            public void execute(Object data) {
                // A one-shot loader, separate from the auto-refreshing one, so a manual refresh
                // runs once without disturbing the periodic schedule.
                final AsyncLoaderFriends loaderFriends = new AsyncLoaderFriends(
                        ServiceFriends.this.application.getHandlerManager(),
                        ServiceFriends.this.application.getEntityManager());
                loaderFriends.setAutoTask(false);
                // Runs on its own thread so the network calls and the five-second sleep don't
                // block the handler.
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            User account = ServiceFriends.this.application
                                    .getEntityManager().getAccount();
                            // Listeners get start_download before the work and stop_download after
                            // it; an interrupt skips stop_download.
                            ServiceFriends.this.application
                                    .getHandlerManager().notifyHandler(
                                    "start_download", "");

                            // The profile is fetched and stored only when no account is cached
                            // yet.
                            if (account == null) {
                                account = FacebookFunction
                                        .getMe(ServiceFriends.this.accessToken);
                                ServiceFriends.this.application
                                        .getEntityManager().updateAccount(account);
                            }
                            Thread.sleep(5000);
                            loaderFriends.execute(ServiceFriends.this.accessToken);
                            ServiceFriends.this.application
                                    .getHandlerManager().notifyHandler(
                                    "stop_download", "");
                        } catch (final InterruptedException e) {
                            // Do nothing
                        }
                    }
                }).start();
            }
        });
        this.commands.put("add_favorite", new Command() {

            @Override
            public void execute(Object data) {
                // Data other than a Bundle is ignored; the notification's ringtone URI is pushed
                // onto the shared queue inside the factory.
                if (data instanceof Bundle) {
                    final Bundle extras = (Bundle) data;
                    final User friend = extras.getParcelable("user");
                    final Notification notification = NotificationFactory
                            .createNotificationFavorite(
                                    ServiceFriends.this,
                                    ActivityTracker.class,
                                    friend,
                                    ServiceFriends.this.pref,
                                    ServiceFriends.this.queue);
                    ServiceFriends.this.notificationManager.notify(
                            ServiceFriends.NOTIFICATION_FAVORITE, notification);
                }
            }
        });
    }

    /**
     * This class is called when a new command is executed
     *
     */
    @SuppressLint("HandlerLeak")
    protected class ApplicationHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Every key in the message's data bundle is tried; unknown keys are skipped, and a
            // bundle with several known keys runs each of those commands with its own value.
            final Bundle extras = msg.getData();

            final Set<String> keys = extras.keySet();
            for (final String commandKey : keys) {
                if (ServiceFriends.this.commands.containsKey(commandKey)) {
                    ServiceFriends.this.commands.get(commandKey).execute(
                            extras.get(commandKey));
                }
            }
        }
    }

    protected void startThreads() {
        for (final Thread t : this.listThread) {
            if (t.isAlive() == false) {
                t.start();
            }
        }
    }

    /**
     * Only records the thread; it runs once startThreads is called.
     */
    protected void registerThread(Thread thread) {
        this.listThread.add(thread);
    }

    /**
     * Interrupts without waiting for threads to finish.
     */
    protected void stopThreads() {
        for (final Thread t : this.listThread) {
            try {
                t.interrupt();
            } catch (final Exception e) {
                // Do nothing
            }
        }
        this.listThread.clear();
    }

    /**
     * This threads manage the notifications and plays ringtones
     *
     */
    private class RingtoneService extends Thread {

        /**
         * The queue handed over in onStart, the same instance the add_favorite command fills.
         */
        private Queue<String> queue;

        public RingtoneService(Queue<String> queue) {
            this.queue = queue;
        }

        @Override
        public void run() {
            try {
                while (true) {
                    // The outer catch is reached by an interrupt raised from pop or from the
                    // sleep, which ends the thread.
                    final String uri = this.queue.pop();
                    try {
                        // While muted, popped URIs are consumed without playback, so favorites
                        // arriving in silent mode make no sound later.
                        if (ServiceFriends.this.mute == false) {
                            // MediaPlayer.create returns null when the URI cannot be prepared; the
                            // exception that follows is logged below and the loop goes on to the
                            // next URI.
                            final MediaPlayer mediaPlayer = MediaPlayer
                                    .create(ServiceFriends.this
                                            .getApplicationContext(), Uri
                                            .parse(uri));
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            final int duration = mediaPlayer.getDuration();
                            mediaPlayer.start();
                            try {
                                // Sleeping for the clip's duration keeps sounds from overlapping;
                                // the finally releases the player even when the sleep is
                                // interrupted.
                                Thread.sleep(duration);
                            } finally {
                                mediaPlayer.release();
                            }
                            // Runs only after a sound has played; a muted pass leaves the queue as
                            // it is.
                            this.queue.clear();
                        }
                    } catch (final InterruptedException e) {
                        // Rethrown so an interrupt reaches the outer catch and ends the thread
                        // instead of being logged as a playback failure.
                        throw e;
                    } catch (final Exception e) {
                        Log.e("Play Ringtone Failed", "Uri : " + uri);
                    }
                }
            } catch (final InterruptedException e) {
                // Do nothing
            }
        }
    }

    /**
     * Update the user
     *
     */
    private class UpdateAccount extends Thread {
        private String accessToken = null;

        public UpdateAccount(String accessToken) {
            this.accessToken = accessToken;
        }

        @Override
        public void run() {
            try {
                // Runs once: fetches the profile with the login token and stores it through the
                // entity manager even when null.
                final User user = FacebookFunction.getMe(this.accessToken);
                ServiceFriends.this.application.getEntityManager()
                        .updateAccount(user);
                // The cached "name" preference is written only when a profile with a full name
                // came back; any failure is swallowed and the thread ends.
                if (user != null && user.getFullName() != null) {
                    final SharedPreferences.Editor editor = ServiceFriends.this.pref.edit();
                    editor.putString("name", user.getFullName());
                    editor.commit();
                }
            } catch (final Throwable e) {

            }
        }
    }
}
