/*
 * Holds one process-wide object that builds and hands out the app's shared helpers: the default
 * preferences, the analytics tracker, a registry of named handlers, and a SQLite database with
 * avatar and entity managers layered on it. The first getInstance call builds everything in a
 * fixed order: reset may wipe preferences and an external folder, then the tracker, handler
 * manager and flags are created, and initialite opens the database. initialite can run again to
 * reopen the database and rebuild the managers, but callers holding earlier managers keep the old
 * objects. The static lock and the service start and stop calls are shared by any caller.
 */
package com.dalmelia;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.facebook.Settings;
import com.dalmelia.app.AvatarManager;
import com.dalmelia.app.EntityFriendsManager;
import com.dalmelia.app.HandlerManager;
import com.dalmelia.service.ServiceFriends;
import com.dalmelia.sql.AvatarSqlManager;
import com.dalmelia.sql.DbFactory;
import com.dalmelia.sql.EntitySqlManager;
import com.dalmelia.sql.SqlPurchase;
import com.simplesoft.util.AppUtil;
import com.simplesoft.util.BitmapCache;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Classe che mantiene i riferimenti agli oggetti utilizzati applicazione
 * 
 */
public class FriendsApplication {

	/**
	 * Process-wide lock behind acquire and release; being a ReentrantLock, the thread that
	 * acquired it must call release once per acquire, otherwise unlock throws
	 * IllegalMonitorStateException.
	 */
	public static ReentrantLock semaphore = new ReentrantLock();

	/**
	 * Lazily created single instance, guarded by the class monitor and by lock in getInstance.
	 */
	private static FriendsApplication application = null;
	private static Object lock = new Object();

	private Context context;
	private SharedPreferences preferences;
	private HandlerManager handlerManager;
	private AvatarManager avatarManager;
	private EntitySqlManager userSqlManager;
	private EntityFriendsManager entityManager;
	private SQLiteDatabase database;
	private SqlPurchase purchaseDatabase;
	private TrackerAnalytics tracker;
	/**
	 * Volatile so a write from one thread is seen by readers on others; setting() forces it back
	 * to true on build.
	 */
	private volatile boolean adEnabled = true;
	private boolean buildPro = false;
	private boolean adMobTest= false;
	protected boolean viewAds = true;

	private String key="";

	/**
	 * The context passed here is kept for the object's whole life, so the first caller's context
	 * supplies every later resource, preference and database lookup.
	 */
	private FriendsApplication(Context context) {
		this.context = context;
	
	}

	private void setting() {
		adEnabled =  true;
		this.buildPro = false;
		adMobTest= false;
	}

	/**
	 * Only the first call builds the instance; later calls return it and ignore their context
	 * argument.
	 */
	public synchronized static FriendsApplication getInstance(Context context) {
		if (application == null)
			synchronized (lock) {
				if (application == null) {
					application = new FriendsApplication(context);
					application.build();
				}
			}
		return application;
	}

	private void build() {
		Settings.KATANA_PROTOCOL = false;
		// Preferences must exist before reset, which reads and clears them.
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The string is only the name of a boolean flag: the first run that lacks this flag clears
		// all preferences and the external folder.
		reset("code_21");
		this.tracker = new TrackerAnalytics(context);

		// Must be created before initialite, which passes it to EntityFriendsManager.
		handlerManager = new HandlerManager();
		setting();

		initialite();

	}

	public void trackError(String title, String message) {
		
	}

	public void initialite() {

		// Closes the previous connection so a repeat call does not leave two databases open.
		if (database != null)
			database.close();

		database = createSqlDatabase();
		AvatarSqlManager sqlAvatarManager = createAvatarSqlManager(database);
		userSqlManager = createUserSqlManager(database,context);
		// The entity manager gets the same EntitySqlManager twice, as its store and as its
		// tracker.
		entityManager = new EntityFriendsManager(handlerManager, userSqlManager);
		entityManager.setTracker(userSqlManager);
		avatarManager = new AvatarManager(sqlAvatarManager, null);
		BitmapCache.setEnabled(false);

	}

	private AvatarSqlManager createAvatarSqlManager(
			SQLiteDatabase database) {
		AvatarSqlManager manager = new AvatarSqlManager(database);
		return manager;

	}

	private EntitySqlManager createUserSqlManager(SQLiteDatabase database, Context context) {

		EntitySqlManager manager = new EntitySqlManager(database,
				context);
		return manager;

	}

	private SQLiteDatabase createSqlDatabase() {
		// The database file name comes from the dbname string resource.
		String dbname = context.getString(R.string.dbname);
		SQLiteDatabase database = DbFactory.createSimpleChatDatabase(context,
				dbname);
		return database;

	}

	public EntitySqlManager getUserSqlManager() {
		return userSqlManager;
	}

	public HandlerManager getHandlerManager() {
		return handlerManager;
	}

	public AvatarManager getAvatarManager() {
		return avatarManager;
	}

	public boolean isAdEnabled() {
		return adEnabled;
	}

	public void setAdEnabled(boolean adEnabled) {
		this.adEnabled = adEnabled;
	}

	public boolean isBuildPro() {
		return buildPro;
	}

	public String key() {
		return key;
	}

	/***
	 * Set value defined build pro / free
	 * 
	 * @param buildPro
	 *            new value build pro
	 */
	public void setBuildPro(boolean buildPro) {
		this.buildPro = buildPro;
	}

	public TrackerAnalytics getTracker() {
		return tracker;
	}

	/***
	 * 
	 * @return true if set adMob Test
	 */
	public boolean isAdMobTest() {
		return adMobTest;
	}

	/**
	 * Elimina le vecchie preferences e la cartella dell'applicazione
	 * sulla memoria esterna se la precedente versione
	 * non è compatibile con quella attuale
	 */
	private void reset(String version) {
		try {
			boolean change = preferences.getBoolean(version, false);
			if (!change) {
				SharedPreferences.Editor edit = preferences.edit();
				edit.clear();
				edit.putBoolean(version, true);
				edit.commit();
				File path = new File(Environment.getExternalStorageDirectory(),
						context.getPackageName());
				AppUtil.deleteDirectory(path);
			}
		} catch (Throwable e) {
			//NOTHING
		}
	}

	public EntityFriendsManager getEntityManager() {
		return entityManager;
	}

	/**
	 * 
	 * Register handler id handler manager
	 * 
	 * @param name
	 *            handler name
	 * @param handler
	 *            handler instance
	 */
	public void registerHandler(String name, Handler handler) {
		handlerManager.addHandler(name, handler);
	}

	/**
	 * 
	 * Remove handler id from manager
	 * 
	 * @param name
	 *            handler name
	 * 
	 */
	public void unregisterHandler(String name) {
		handlerManager.removeHandler(name);
	}

	/**
	 * Stops the service, then closes the tracker and replaces it with one built from the
	 * application context.
	 */
	public void stopServiceFriends(Context context) {
		Intent serviceIntent = new Intent(context, ServiceFriends.class);
		context.stopService(serviceIntent);
		tracker.close();
		this.tracker = new TrackerAnalytics(context.getApplicationContext());
	}

	public void startServiceFriends(Context context, Bundle extra) {
		Intent serviceIntent = new Intent(context, ServiceFriends.class);
		serviceIntent.putExtras(extra);
		context.startService(serviceIntent);
	}

	public static void acquire() {
		semaphore.lock();
	}

	public static void release() {
		semaphore.unlock();
	}

	
	/**
	 * Rilascia le risorse al garbage collector
	 */
	public void free() {
		 // Empties the handler registry and the entity manager but leaves the database open.
		 handlerManager.removeAll();
		 entityManager.clear();
		
	}

	public boolean isViewAds() {
		return viewAds;
	}

	public void setViewAds(boolean viewAds) {
		this.viewAds = viewAds;
	}

	public SqlPurchase getPurchaseDatabase() {
		return purchaseDatabase;
	}
	
	
}
