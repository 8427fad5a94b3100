/*
 * Parcelable bean holding a username, password and login type, together with static helpers for
 * the signed-in account. The account's uid and full name are stored in SharedPreferences under
 * fixed keys. Its avatar is stored as a file named uid + ".png" through BitmapUtil.
 * saveUserAccount writes the keys and image that loadUserAccount and getIconUser read back, and
 * clearUserAccount removes the keys. Publish permissions are boolean flags whose key is the
 * permission string itself.
 */
package com.dalmelia.entity;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;

import com.simplesoft.util.BitmapUtil;

/**
 * Java Bean is intended for storage of account of the user.
 * <p>
 * The data of the account stored through the object {@link SharedPreferences}
 * </p>
 * 
 * 
 */
public class Login implements Parcelable {

	/**
	 * Rebuilds instances through the Parcel constructor, which reads the fields in the same order
	 * that writeToParcel writes them.
	 */
	public static final Creator<Login> CREATOR = new Creator<Login>() {
		public Login createFromParcel(Parcel source) {
			return new Login(source);
		}

		public Login[] newArray(int size) {
			return new Login[size];
		}

	};

	public static final String KEY_NAME = "login";

	/**
	 * Name of the facebook's user
	 */
	private String username;

	/**
	 * Password of the facebook's user
	 */
	private String password;

	/**
	 * Type login of the facebook's user
	 */
	private String type;

	/**
	 * Constructor for parcelable object
	 * 
	 * @param username
	 * @param password
	 * @param type
	 */
	public Login(String username, String password, String type) {
		this.username = username;
		this.password = password;
		this.type = type;
	}

	/**
	 * Constructor for parcelable object
	 * 
	 * @param src
	 */
	public Login(Parcel src) {
		// The order must match writeToParcel (username, password, type), or the fields are
		// swapped.
		username = src.readString();
		password = src.readString();
		type = src.readString();
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int arg) {
		// The order must match the Parcel constructor.
		dest.writeString(username);
		dest.writeString(password);
		dest.writeString(type);
	}

	public static User loadUserAccount(SharedPreferences external_private_storage) {

		User user = null;

		// Both keys must be present. If either is missing, for example after clearUserAccount, the
		// method returns null.
		String uid = external_private_storage.getString("user_last_uid", null);
		String fullName = external_private_storage.getString("full_name_facebook_connect", null);

		if (uid != null && fullName != null) {
			user = new User(uid);
			user.setFullName(fullName);
			user.setMe(true);
			user.setOnline(true); // who log in are online, that's the way we show them
		}

		return user;
	}

	public static Bitmap getIconUser(Context context, String uid) {

		// Reads the same file name that saveUserAccount writes, so uid "42" gives "42.png".
		return BitmapUtil.loadBitmapForFileSD(context, uid + ".png");
	}

	public static void saveUserAccount(Context context, SharedPreferences external_private_storage, User account, byte bytes[]) {

		SharedPreferences.Editor editor = external_private_storage.edit();

		editor.putString("full_name_facebook_connect", account.getFullName());
		editor.putString("user_last_uid", account.getUid());
		// commit() writes before the image is handled, so bytes must be non-null and decodable.
		// Otherwise the name and uid stay saved while the exception leaves no image file.
		editor.commit();

		Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		BitmapUtil.saveSD(bitmap, bitmap.getWidth(), bitmap.getHeight(), context, account.getUid() + ".png");
	}

	public static void clearUserAccount(SharedPreferences external_private_storage) {
		SharedPreferences.Editor editor = external_private_storage.edit();
		// A null value removes the key in a SharedPreferences editor, so loadUserAccount returns
		// null afterwards. Notification management is also switched off.
		editor.putString("full_name_facebook_connect", null);
		editor.putString("user_last_uid", null);
		editor.putBoolean("manage_notifications", false);

		editor.commit();
	}

	public static void setPermissionForPublish(SharedPreferences external_private_storage, String permission) {
		SharedPreferences.Editor editor = external_private_storage.edit();
		// The permission name is the key, and isPermissionForPublish returns false for any name
		// never set here.
		editor.putBoolean(permission, true);
		editor.commit();

	}

	public static boolean isPermissionForPublish(SharedPreferences external_private_storage, String permission) {
		return external_private_storage.getBoolean(permission, false);
	}

	public static byte[] getIconMe(Context conetxt, String uid, String url) {

		byte[] bytes = null;

		try {
			// On any exception the stack trace is printed and null is returned.
			bytes = BitmapUtil.loadHttpImageBytes(url);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return bytes;
	}

}
