/*
 * Settings screen over the default shared preferences, with actions that change the friends
 * database through FriendsApplication. Choosing preferred friends runs AsyncLoader, which fetches
 * the friend list with the stored access token, syncs it into the user SQL manager and hands a
 * result Bundle to HandlerSetting on the main thread. The handler either shows a checklist of
 * friends or, when the token was rejected, wipes local data and the session and returns to
 * ActivityLogin. Other entries clear favorites or tracks after confirmation, set a custom interval
 * in minutes, or show an about dialog.
 */
package com.dalmelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.method.DigitsKeyListener;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.Session;
import com.dalmelia.entity.User;
import com.dalmelia.facebook.FacebookFunction;
import com.dalmelia.facebook.UnauthorizedFacebookException;
import com.dalmelia.sql.EntitySqlManager;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivitySetting extends PreferenceActivity {

	FriendsApplication application;

	private ListPreference customTime;
	private Preference clearPreferred, clearTrack;
	protected SharedPreferences pref;
	private AsyncLoader loader;
	private ProgressDialog progress;
	private Preference preference;
	private HandlerSetting handlerSetting;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		application = FriendsApplication
				.getInstance(getApplicationContext());
		handlerSetting = new HandlerSetting();

		// Carico l'xml delle impostazioni
		addPreferencesFromResource(R.xml.setting);

		preference = findPreference("select_preferred_friends");
		preference
				.setOnPreferenceClickListener(new SettingPreferredTrackFriends());

		clearPreferred = findPreference("clear_all_preferred");
		clearTrack = findPreference("clear_all_track");

		customTime = (ListPreference) findPreference("setting_time");
		Preference p = findPreference("about");
		p.setOnPreferenceClickListener(new OnClickAbout());

		customTime
				.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					public boolean onPreferenceChange(Preference preference,
							Object newValue) {
						// List values are numeric strings and -1 marks the custom option, which
						// opens the minutes dialog; returning true keeps whichever value was
						// picked, -1 included.
						Integer n = Integer.parseInt((String) newValue);
						if (n == -1) {
							showDialogCustomTime();
						}
						return true;
					}
				});

		clearPreferred
				.setOnPreferenceClickListener((new Preference.OnPreferenceClickListener() {

					@Override
					public boolean onPreferenceClick(Preference preference) {
						DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Runs only when OK is pressed in the confirmation dialog.
								application.getUserSqlManager()
										.clearPreferred();
							}
						};
						Dialog d = buildConfirmDialog(
								R.string.clear_favorites, l);
						d.show();
						return true;
					}
				}));

		clearTrack.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				DialogInterface.OnClickListener l = new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						application.getUserSqlManager().clearTrack();
					}
				};
				Dialog d = buildConfirmDialog(R.string.clear_all_tracks, l);
				d.show();
				return true;
			}
		});

		try {
			setTitle(this.getTitle());
		} catch (Exception e) {

		}
	}

	/**
	 * The message carries only the "progress" flag: true makes the handler show the progress
	 * dialog, false cancels it.
	 */
	private void notifyMessage(boolean flag) {
		Message msg = handlerSetting.obtainMessage();
		Bundle b = new Bundle();
		b.putBoolean("progress", flag);
		msg.setData(b);
		handlerSetting.sendMessage(msg);
	}

	/**
	 * The loader result goes under "result", the other key the handler uses to tell messages
	 * apart; a message never holds both keys.
	 */
	private void notifyMessage(Bundle bundle) {
		Message msg = handlerSetting.obtainMessage();
		Bundle b = new Bundle();
		b.putBundle("result", bundle);
		msg.setData(b);
		handlerSetting.sendMessage(msg);
	}

	/**
	 * Stores the dialog in the progress field used by the handler and onPostExecute; cancelling
	 * it, for example with the back key, also cancels a running loader.
	 */
	private ProgressDialog createProgressDialog() {
		progress = new ProgressDialog(this);
		progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progress.setMessage(getResources().getString(
				R.string.label_setting_progress_load_friends));
		progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				if (loader != null) {
					if (!loader.isCancelled()) {
						loader.cancel(true);
					}
				}
			}
		});
		return progress;
	}

	/**
	 * Logs out locally: service and application state go first, then every preference, including
	 * the stored token, both tables and the avatar cache, and last the Facebook session, so
	 * ActivityLogin later starts with no active session.
	 */
	private void changeUser() {
		closeApp();
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		editor.commit();

		application.getUserSqlManager().clearPreferred();
		application.getUserSqlManager().clearTrack();
		application.getAvatarManager().freeSql();

		Session session = Session.getActiveSession();
		if (session != null) {
			session.closeAndClearTokenInformation();
		}

		Session.setActiveSession(null);
	}

	private void closeApp() {
		application.stopServiceFriends(this);
		application.free();
	}

	/**
	 * Loads the friends list so the preferred friends can be chosen
	 */
	private class SettingPreferredTrackFriends implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// A new loader is created on each click because an AsyncTask executes only once; the
			// field keeps the latest so cancelling the progress dialog reaches it.
			loader = new AsyncLoader();
			loader.execute();
			return true;
		}
	}

	private class AsyncLoader extends AsyncTask<Void, Void, Bundle> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the main thread before doInBackground, so the dialog exists before the
			// handler's show message arrives.
			progress = createProgressDialog();
			notifyMessage(true);
		}

		@Override
		protected Bundle doInBackground(Void... params) {
			EntitySqlManager trackManager = application.getUserSqlManager();
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());

			// Null when no token is stored.
			String accessToken = pref.getString("access_token", null);
			Bundle response = new Bundle();
			
			List<User> friends;
			try {
				friends = FacebookFunction.getAllFriends(accessToken);
			} catch (UnauthorizedFacebookException e) {
				// A Bundle holding only "exception" is what the handler treats as an expired
				// session.
				response.putString("exception", "session_expired");
				return response;
			}
			Collections.sort(friends, new ComparatorFullname());

			// Three parallel arrays share one index in name order: sorted friends [Anna, Bob] give
			// names ["Anna", "Bob"], their uids in the same order, and each favorite flag read
			// from the database. A friend the database lacks is first added as non-favorite.
			boolean[] b = new boolean[friends.size()];
			String[] uid = new String[friends.size()];
			String[] fullname = new String[friends.size()];
			int index = 0;
			for (User f : friends) {
				if (trackManager.indexOfFriend(f.getUid()) == -1) {
					trackManager.addUser(f.getUid(), f.getFullName(), false);
				}
				uid[index] = f.getUid();
				fullname[index] = f.getFullName();
				b[index] = trackManager.isFavoriteFriend(f.getUid());
				index++;
			}
			response.putBooleanArray("preferred", b);
			response.putStringArray("uids", uid);
			response.putStringArray("names", fullname);
			return response;
		}

		@Override
		protected void onPostExecute(Bundle result) {
			progress.cancel();
			notifyMessage(false);
			notifyMessage(result);
		}

	}

	private class ComparatorFullname implements Comparator<User> {
		@Override
		public int compare(User first, User second) {
			// String.compareTo is case-sensitive and compares UTF-16 code units, so "Zoe" sorts
			// before "adam".
			return first.getFullName().compareTo(second.getFullName());
		}
	}

	@SuppressLint("HandlerLeak")
	private class HandlerSetting extends Handler {
		public void handleMessage(Message msg) {
			Bundle bundle = msg.getData();

			if (bundle.containsKey("progress")) {
				boolean b = bundle.getBoolean("progress");
				if (b) {
					progress.show();
				} else {
					progress.cancel();
				}
			} else if (bundle.containsKey("result")) {
				Bundle b = bundle.getBundle("result");
				// An expired session forces a full local logout and a new sign-in instead of
				// showing the list.
				if (b.containsKey("exception")) {
					changeUser();
					startActivity(new Intent(ActivitySetting.this,
							ActivityLogin.class));
					finish();
				} else {
					loadDialogSettingFriends(b);
				}
			}
		}
	}

	/**
	 * Shows the friends as a checklist whose initial states come from values. Each tap stores the
	 * favorite flag for uids[which], reading it from values, the same array handed to the dialog.
	 */
	protected void loadDialogSettingFriends(Bundle response) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(
						getString(R.string.label_setting_dialog_list_friends));
		final String[] fullnames = response.getStringArray("names");
		final boolean[] values = response.getBooleanArray("preferred");
		final String[] uids = response.getStringArray("uids");
		builder.setMultiChoiceItems(fullnames, values,
				new DialogInterface.OnMultiChoiceClickListener() {
					public void onClick(DialogInterface dialog, int which,
							boolean isChecked) {
						application
								.getUserSqlManager()
								.setFavoriteFriend(uids[which],
												values[which]);
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Prefilled with the saved minutes or "1" when unset. Only whole numbers of at least 1 are
	 * saved: "15" is stored, "0" or "-3" parse but are dropped without a message, and "1.5" throws
	 * and shows a toast.
	 */
	private void showDialogCustomTime() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		final EditText editor = createNumericEditText();
		String minutes = pref.getString("setting_custom_time", "1");
		editor.setText(minutes);
		dialog.setView(editor);

		dialog.setTitle(R.string.label_title_minutes);

		dialog.setPositiveButton(R.string.label_save,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						String edit = editor.getText().toString();
						try {
							int n = Integer.parseInt(edit);
							if (n >= 1) {
								SharedPreferences.Editor ed = pref.edit();
								ed.putString("setting_custom_time", "" + n);
								ed.commit();
							}
						} catch (Exception e) {
							showToast(getString(R.string.number_exception));
						}
					}
				});
		dialog.setNegativeButton(R.string.label_cancel,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}
				});
		Dialog d = dialog.create();
		d.show();
	}

	protected void showToast(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * DigitsKeyListener(true, true) accepts a sign and a decimal point besides digits, and the
	 * filter caps input at 8 characters, so the largest entry, 99999999, still fits in an int.
	 */
	protected EditText createNumericEditText() {
		EditText edit = new EditText(this);

		InputFilter[] FilterArray = new InputFilter[1];
		FilterArray[0] = new InputFilter.LengthFilter(8);
		DigitsKeyListener MyDigitKeyListener = new DigitsKeyListener(true, true);

		edit.setFilters(FilterArray);
		edit.setKeyListener(MyDigitKeyListener);

		return edit;
	}

	protected class OnClickAbout implements Preference.OnPreferenceClickListener {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			showAboutDialog();
			// False reports the click as not handled, leaving the preference's default handling to
			// run too.
			return false;
		}

	}

	protected void showAboutDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		TextView view = new TextView(this);

		dialog.setTitle("Info");
		dialog.setPositiveButton("Close",
				new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						d.dismiss();
					}
				});

		// The about text is an HTML string resource; Linkify then also turns plain web URLs in it
		// into links.
		Spanned sp = Html.fromHtml(getString(R.string.about));
		view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		view.setText(sp);
		view.setPadding(8, 8, 8, 8);
		view.setTextColor(Color.parseColor("#DDDDDD"));
		view.setLinkTextColor(ColorStateList.valueOf(Color.parseColor("#FFFFFF")));

		Linkify.addLinks(view, Linkify.WEB_URLS);
		dialog.setView(view);
		Dialog d = dialog.create();
		d.show();
	}

	/**
	 * The dialog can be cancelled; the listener runs only on Ok, and dismissing it changes
	 * nothing.
	 */
	protected Dialog buildConfirmDialog(int idMessage,
			DialogInterface.OnClickListener listener) {
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setCancelable(true);
		alert.setMessage(idMessage);
		alert.setPositiveButton("Ok", listener);
		return alert.create();
	}
}
