/*
 * Shows the friends reported online and keeps that list current from messages the application
 * sends. It also offers menus for settings, switching account and quitting. onCreate checks for a
 * stored access token and starts the friends service. onResume rebuilds the header and list from
 * the entity manager and registers ApplicationHandler under TAG, and onPause unregisters it, so
 * updates arrive only while this screen is in front. ApplicationHandler looks up each key of an
 * incoming message in the commands map filled by loadCommands, then runs the matching Command on
 * the UI thread to edit adapterContact and the counter in textViewCounter.
 */
package com.dalmelia;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.dalmelia.adapter.ListAdapterContact;
import com.dalmelia.app.Command;
import com.dalmelia.asyncimg.Displayer;
import com.dalmelia.asyncimg.ImageReleaser;
import com.dalmelia.asyncimg.ViewReceivedCallback;
import com.dalmelia.entity.Login;
import com.dalmelia.entity.User;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;
import com.simplesoft.util.StringUtil;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Implements ViewReceivedCallback so the image loader can hand displayers and releasers back to
 * run on the UI thread.
 */
public class ActivityUserOnline extends Activity implements ViewReceivedCallback {
	public static final String TAG = "activity_user_online";
	private FriendsApplication application;
	private AdView adView;
	private SharedPreferences pref;
	private ListView listView;
	private ListAdapterContact adapterContact;
	private TextView textViewAccount;
	private TextView textViewCounter;
	/**
	 * Count shown after labelUserOnline; loadFriendsList resets it to the list size, and each
	 * add_user or remove_user message moves it by one.
	 */
	private int counterFriends = 0;
	private ProgressBar progressBar;
	private String labelUserOnline;
	/**
	 * One listener shared by every friend dialog, so the list redraws after any dialog closes.
	 */
	private OnUpdateDismissListener dismiss;
	/**
	 * Maps message keys to the actions ApplicationHandler runs; loadCommands fills it once near
	 * the end of onCreate.
	 */
	protected HashMap<String, Command> commands;
    protected Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		application = FriendsApplication.getInstance(getApplicationContext());
		labelUserOnline = getString(R.string.text_friends_online_header);
		// Runs before setContentView. With no stored token it opens the login screen and finishes;
		// otherwise it starts the friends service, and its own requestWindowFeature call is
		// accepted only because content is not set yet.
		controlToken(getFacebookBundle());
		
		// Created here but registered with the application only in onResume, so no message is
		// handled before the list exists.
		handler = new ApplicationHandler(this);
		commands = new HashMap<String, Command>();
	
		getWindow().setSoftInputMode(
	            WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Android accepts requestWindowFeature only before setContentView, which fixes the order
		// of these two lines.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.friends_list);
        
		textViewAccount = (TextView)findViewById(R.id.textNameAccount);
		listView = (ListView)findViewById(R.id.listViewContact);
		progressBar = (ProgressBar)findViewById( R.id.progressFriendsList );
		// Stays hidden until a start_download message arrives.
		progressBar.setVisibility( View.GONE );
		textViewCounter = (TextView)findViewById( R.id.textViewCounter );
		listView.setOnItemClickListener(new OnClickUserOnline() );
		dismiss = new OnUpdateDismissListener();
		
		// Initialize Ads 
		if( application.isAdEnabled() ) {				
			// The banner is built in code and added to adViewLayout, which becomes visible only
			// when ads are enabled.
			adView = new AdView(this, AdSize.BANNER,
					getString(R.string.admob_id));
			LinearLayout layout = (LinearLayout) findViewById(R.id.adViewLayout);
			layout.addView(adView);
			layout.setVisibility(View.VISIBLE);
			
			AdRequest adRequest = new AdRequest();
			// In test mode the emulator and one fixed device receive test ads instead of live
			// ones.
			if (application.isAdMobTest()) {
				adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
				// Add device ID for testing on device
				adRequest.addTestDevice("E8C20955AE87EC71ED734858E0F13A0A");
			}
			adView.loadAd(adRequest);
		} 
		application.getTracker().viewPage(TAG);
		// Register click listener
		registerClickListener();
		loadCommands();
		// Shows a count of zero until onResume loads the list.
		textViewCounter.setText( labelUserOnline + " " + counterFriends );
	}
	
	private void registerClickListener() {
		findViewById( R.id.buttonRefresh ).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// The refresh is not done here: it asks the application's handler manager to
				// deliver a "refresh" notification with an empty payload, passing 100 as the time
				// argument.
				application.getHandlerManager().notifyHandlerAtTime("refresh", "", 100);
			}
		});
		
		findViewById( R.id.buttonFavorite ).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				startFriendsTrack();
			}
		});
		
		findViewById( R.id.buttonFriends ).setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				startAllTrack();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Item ids 4 to 6 with orders 5 to 7 keep the three entries in this sequence.
		menu.add(Menu.NONE, 4, 5, getString(R.string.label_menu_preferences))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {						
						startActivity(new Intent(ActivityUserOnline.this, ActivitySetting.class));
						return true;
					}
				}).setIcon(android.R.drawable.ic_menu_preferences);

		menu.add(Menu.NONE, 5, 6, getString(R.string.change_user))
				.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Wipes preferences, favorites, track data, avatars and the Facebook
						// session before the login screen opens, so the next account starts empty.
						changeUser();	
						
						startActivity(new Intent(ActivityUserOnline.this, ActivityLogin.class));
						finish();
						return true;
					}
				}).setIcon(R.drawable.ic_menu_cc);

		menu.add(Menu.NONE, 6, 7, getString(R.string.exit)).setOnMenuItemClickListener(
				new MenuItem.OnMenuItemClickListener() {
					public boolean onMenuItemClick(MenuItem item) {
						// Stops the service and frees application state but, unlike changeUser,
						// keeps preferences, so the stored token survives.
						closeApp();
						finish();
						return true;
					}
				}).setIcon(android.R.drawable.ic_lock_power_off);
		return true;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both run on every resume, so the adapter and counter are rebuilt from the entity manager
		// each time the screen returns.
		loadHeader();
		loadFriendsList();			
		// Register handler for application messages
        application.registerHandler(TAG,handler);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Messages sent while another screen is in front are not handled here; the reload in
		// onResume catches the list up.
		application.unregisterHandler(TAG);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// adView stays null when ads are disabled.
		if( adView != null ) adView.destroy();
	}
	
	/**
	 * Each key matches a Bundle key that ApplicationHandler finds in a message, and data is that
	 * key's value, read as a Parcelable when it is one.
	 */
	private void loadCommands() {
		commands.put("start_download", new Command() {
			@Override
			public void execute( Object data ) {										
				// Just show the progress bar
				progressBar.setVisibility(View.VISIBLE);
			}
		});	
		
		commands.put("stop_download", new Command() {
			@Override
			public void execute( Object data ) {										
				progressBar.setVisibility(View.GONE);
			}
		});
		
		commands.put("error_connection", new Command() {
			public void execute( Object data ) {
				showToast( getString(R.string.error_connection) );				
				progressBar.setVisibility(View.GONE);
			}
		});
		
		commands.put("add_user", new Command() {
			@Override
			public void execute( Object data ) {				
				// Expects a Bundle holding a User under "user"; any other payload is ignored and
				// the counter does not change.
				if( data instanceof Bundle ) {
					User user = ((Bundle)data).getParcelable( "user" );
					adapterContact.update( user, false );				
					
					// Moves the counter by one per message, e.g. 5 online plus one add_user shows
					// 6.
					counterFriends++;
					textViewCounter.setText( labelUserOnline + " " + counterFriends );
				}
			}
		});
		
		commands.put("update_user_me", new Command() {
			@Override
			public void execute( Object data ) {
				// Takes a bare User, not a Bundle, and only redraws the header name and counter.
				if( data instanceof User ) {
					User account = (User)data;					
					setAccountTextView(account.getFullName());	
					
					textViewCounter.setText( labelUserOnline + " " + counterFriends );
				}
			}
		});
		
		commands.put("remove_user", new Command() {
			@Override
			public void execute( Object data ) {
				if( data instanceof Bundle ) {
					User user = ((Bundle)data).getParcelable( "user" );
					adapterContact.remove( user );
					// Update counter friends is online.
					counterFriends--;
					textViewCounter.setText( labelUserOnline + " " + counterFriends );					
				}
			}
		});
		
		commands.put("update_user", new Command() {
			@Override
			public void execute( Object data ) {								
				if( data instanceof Bundle ) {
					final Bundle bundle = (Bundle)data;
					// A Bundle with a "photo" key carries only the uid string under "user", so a
					// User is built from it and passed with true; other bundles carry a full User
					// passed with false.
					if( bundle.containsKey("photo")) {
						String uid = bundle.getString("user");
						if( uid != null ) {
							adapterContact.update( new User(uid),true);
						}
					} else {					
						User user = bundle.getParcelable( "user" );
						adapterContact.update( user,false );
					}
				}							
				// Redraws the counter even when data is not a Bundle.
				textViewCounter.setText( labelUserOnline + " " + counterFriends );
			}
		});
		
		commands.put("session_expired", new Command() {
			public void execute( Object data ) {
				Log.i("Session", "Expired");				
				// Same teardown as the change-user menu item, then the login screen.
				changeUser();
				startActivity(new Intent(ActivityUserOnline.this, ActivityLogin.class));
				finish();
			}			
		});
	}

	private void loadHeader() {
		// A name saved in preferences wins; the account from the entity manager is used only when
		// that name is empty, and nothing is set if both are missing.
		String name = pref.getString( "name","" );
		if( name.length() > 0 ) {
			setAccountTextView(name);			
		} else {
			User account = application.getEntityManager().getAccount();	
			if( account != null ) {
				setAccountTextView( account.getFullName() );		
			}
		}		
		
		textViewCounter.setText( labelUserOnline + " " + counterFriends );
	}
	
	private void loadFriendsList() {
		List<User> friends = application.getEntityManager().getFriends();
		// Resets the counter to the list size, discarding earlier add and remove counts.
		counterFriends = friends.size();	
		
		textViewCounter.setText( labelUserOnline + " " + counterFriends );
		// The activity is passed as the ViewReceivedCallback, so image work comes back through
		// onDisplayerReceived and onReleaseDisplayer.
		adapterContact = new ListAdapterContact(ActivityUserOnline.this, 
				R.layout.item_list_contact, R.id.TextViewName, friends, this);
		
		listView.setAdapter(adapterContact);
		listView.setOnScrollListener(adapterContact);
	}
	
	@Override
	public void onDisplayerReceived(Displayer displayer) {
		// runOnUiThread runs the displayer at once if already on the UI thread, otherwise it
		// queues it.
		this.runOnUiThread(displayer);
	}
	
	@Override
	public void onReleaseDisplayer( ImageReleaser releaser ) {
		this.runOnUiThread(releaser);
	}

	/**
	 * Returns null when no access_token is stored, which controlToken treats as logged out;
	 * otherwise a Bundle with a Login built from the token under "login".
	 */
	protected Bundle getFacebookBundle() {
		Bundle bundle = null;
		String accessToken = pref.getString( "access_token", null );
		if( accessToken != null ) {
			Login login = new Login(null, accessToken, "");				
			bundle = new Bundle();				
			bundle.putParcelable( "login", login );		
		}
		return bundle;
	}
	
	private void controlToken(Bundle request) {
		if (request == null) {
			startActivity(new Intent(this, ActivityLogin.class));
			finish();
		} else {
			requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
			application.startServiceFriends(ActivityUserOnline.this, request);
			// Change variable store it
			SharedPreferences.Editor edit = pref.edit();
			// Stores "start" as false and commits synchronously before onCreate continues.
			edit.putBoolean("start", false);
			edit.commit();
		}	
	}
	
	private void changeUser() {
		closeApp();		
		// Erase all values preferences
		SharedPreferences.Editor editor = pref.edit();
		// Clears every default preference including access_token, so the next onCreate sends the
		// user to login.
		editor.clear();
		editor.commit();
		// Erase all preferred user
		application.getUserSqlManager().clearPreferred();
		// Erase all values tracker
		application.getUserSqlManager().clearTrack();
		// Erase avatars
		application.getAvatarManager().freeSql();
		// Close any session
		Session session = Session.getActiveSession();
		// Closes the active Facebook session and erases its cached token before the active session
		// is set to null.
		if( session != null ) {
			session.closeAndClearTokenInformation();
		}		
		// Just set null
		Session.setActiveSession(null);
	}

	private void closeApp() {
		// Stops the service before freeing application state.
		application.stopServiceFriends(this);
		application.free();
	}
	
	private class OnClickUserOnline implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(final AdapterView<?> adapter, View view, final int position, long id) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Reads the friend at the clicked position and builds its action dialog on the
					// UI thread.
					User friend = (User) adapter.getItemAtPosition(position);
					DialogFactory.createMenuDialogItem(ActivityUserOnline.this, 
									application, friend, dismiss );
				}
			});
		}
	}
	
	protected void startFriendsTrack() {
		Intent intent = new Intent( ActivityUserOnline.this, ActivityTracker.class );
		Bundle bundle = new Bundle();
		// Both flags true limit the tracker to favorites, while startAllTrack passes both false.
		bundle.putBoolean("lastupdate", true);
		bundle.putBoolean("preferred",true);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	protected void startAllTrack() {
		Intent intent = new Intent( ActivityUserOnline.this, ActivityTracker.class );
		Bundle bundle = new Bundle();
		bundle.putBoolean("lastupdate", false );
		bundle.putBoolean("preferred",false);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	private void setAccountTextView(String name) {
		// Caps the shown name at 30 characters.
		name = StringUtil.truncate(name, 30);
		textViewAccount.setText( name );
	}
	
	protected void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}
	
	protected static class ApplicationHandler extends Handler {
        /**
         * Held weakly so queued messages do not keep a finished activity alive; messages arriving
         * after it is collected are dropped.
         */
        private WeakReference<ActivityUserOnline> weakActivity;
        
        public ApplicationHandler(final ActivityUserOnline activity) {        	
        	weakActivity = new WeakReference<ActivityUserOnline>(activity);
        }        
        
        @Override
        public void handleMessage(final Message msg) {
            final ActivityUserOnline activity = weakActivity.get();

            if (activity != null) {
            	final Bundle bundle = msg.getData();
            	final Set<String> keys = bundle.keySet();
				// One message can carry several keys, and each known key runs its own command in
				// key-set order, e.g. stop_download plus add_user hides the bar and adds a user;
				// unknown keys are skipped.
				for( final String key : keys ) {
					if( activity.commands.containsKey(key) ) {
						final Command command = activity.commands.get(key);
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Object value = bundle.get(key);
								// Parcelable values are read again through getParcelable; anything
								// else is passed as is.
								if( value instanceof Parcelable )
									command.execute( bundle.getParcelable(key) );
								else
									command.execute( value );
							}
						});
					}
				}
            }
		}
    }
	
	private class OnUpdateDismissListener implements DialogInterface.OnDismissListener {
		@Override
		public void onDismiss(DialogInterface dialog) {
			runOnUiThread(new Runnable() {
				public void run() {
					// Redraws the list after a friend dialog closes so a changed favorite shows.
					adapterContact.notifyDataSetChanged();
				}
			});
		}
	}
}
