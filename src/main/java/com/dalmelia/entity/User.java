package com.dalmelia.entity;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.GregorianCalendar;

/**
 * Java Bean is intended for storage of the data of the user acquired from a database for the rest of service of
 * application.
 * 
 * 
 */
public class User implements Comparable<User>, Parcelable {

	public final static String DEVICE_IOS = "iOS";
	public final static String DEVICE_ANDROID = "Android";

	/** key of the user */
	public final static String KEY = "user";
	/** table name in DB */
	public final static String TABLE = "friend";

	public final static String UNKNOWN_AVATAR = "unknown";
	/**
	 * Online status
	 */
	private boolean isOnline;

	/**
	 * Away status
	 */
	private boolean away;

	/**
	 * Flag of the current user.
	 */
	private boolean me = false;

	public static final Parcelable.Creator<User> CREATOR = new Parcelable.Creator<User>() {

		public User createFromParcel(Parcel in) {
			return new User(in);

		}

		public User[] newArray(int size) {
			return new User[size];
		}

	};

	/**
	 * Universal identifier friend's user for application
	 */
	private String uid;

	/**
	 * last message
	 */
	private String txt;

	/**
	 * count messages, which will not read
	 */
	private int countMsgNotRead = 0;

	/**
	 * friend's name
	 */
	private String fullname;

	/**
	 * friend's group
	 */
	private String group;

	/**
	 * facebook status
	 */
	private String status;

	/**
	 * fb user birthday
	 */
	private GregorianCalendar birthday = null;

	/**
	 * {@code true} if today is the given user's birthday.
	 */
	private boolean isBirthDay = false;

	/**
	 * {@code true} if the status of the user has changed.
	 */
	private boolean statusChanged = false;

	/**
	 * preferred friend
	 */
	private boolean preferred = false;

	/**
	 * device (iOS or Android)
	 */
	private String device = null;

	/**
	 * 
	 * @param parcel
	 *            for the object
	 */
	public User(Parcel parcel) {
		// Length and order must match writeToParcel, and so must the reads below. The birthday is
		// not parcelled, so it comes back null.
		boolean[] states = new boolean[6];
		parcel.readBooleanArray(states);

		isOnline = states[0];
		away = states[1];
		me = states[2];
		isBirthDay = states[3];
		statusChanged = states[4];
		preferred = states[5];

		countMsgNotRead = parcel.readInt();

		uid = parcel.readString();
		fullname = parcel.readString();
		group = parcel.readString();
		status = parcel.readString();
		txt = parcel.readString();
		device = parcel.readString();
	}

	/**
	 * Creates an empty custom object
	 * 
	 * @param uid
	 *            the string of user's uid
	 */
	public User(String uid) {
		this.uid = uid;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {

		// Six flags, in the order the Parcel constructor reads them back.
		boolean[] states = new boolean[] { isOnline, away, me, isBirthDay, statusChanged, preferred };
		parcel.writeBooleanArray(states);

		parcel.writeInt(countMsgNotRead);

		parcel.writeString(uid);
		parcel.writeString(fullname);
		parcel.writeString(group);
		parcel.writeString(status);
		parcel.writeString(txt);
		parcel.writeString(device);
	}

	public String getUid() {
		return uid;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getFullName() {
		return fullname;
	}

	public void setFullName(String fullname) {
		this.fullname = fullname;
	}

	public String getGroup() {
		return group;
	}

	public boolean isPreferred() {
		return preferred;
	}

	public void setPreferred(boolean preferred) {
		this.preferred = preferred;
	}

	public void setGroup(String group) {
		this.group = group;
	}

	public boolean isOnline() {
		return isOnline;
	}

	public void setOnline(boolean isOnline) {
		this.isOnline = isOnline;
	}

	public boolean isAway() {
		return away;
	}

	public void setAway(boolean away) {
		this.away = away;
	}

	public boolean isMe() {
		return me;
	}

	public void setMe(boolean me) {
		this.me = me;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Only uid takes part, matching equals. Users with the same uid are equal whatever their other
	 * fields hold, and a null uid hashes to 31.
	 */
	@Override
	public int hashCode() {

		final int prime = 31;
		int result = 1;
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {

			return false;
		}

		User other = (User) obj;
		// Two users that both have a null uid are equal.
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;

		return true;

	}

	public int getCountMsgNotRead() {
		return countMsgNotRead;
	}

	public void tickMessage() {
		countMsgNotRead += 1;
	}

	/**
	 * Clears the unread count to zero rather than decrementing it.
	 */
	public void untickMessage() {
		this.countMsgNotRead = 0;
	}

	public String getDevice() {
		return device;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	/**
	 * Users who are not away sort before away users, and within each group they sort by full name.
	 * This throws if either full name is null.
	 */
	public int compareTo(User another) {

		return !isAway() && another.isAway() ? -1 : (isAway() && !another.isAway()) ? 1
				: getFullName().compareTo(another.getFullName());
	}

	public GregorianCalendar getBirthday() {
		return birthday;
	}

	public void setBirthday(GregorianCalendar birthday) {
		this.birthday = birthday;
	}

	public boolean isBirthDay() {
		return isBirthDay;
	}

	public void setIsBirthday(boolean birthday) {
		this.isBirthDay = birthday;
	}

	public boolean isStatusChanged() {
		return statusChanged;
	}

	public void setStatusChanged(boolean statusChanged) {
		this.statusChanged = statusChanged;
	}

	public String getLastMessage() {
		return txt;
	}

	public void setLastMessage(String txt) {
		this.txt = txt;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * It sets number of new messages
	 * 
	 * @param countMessageNotRead
	 */
	public void setCountMsgNotRead(int countMessageNotRead) {
		this.countMsgNotRead = countMessageNotRead;

	}

	/**
	 * Creates the object of user from cursor
	 * 
	 * @param cursor
	 *            Cursor from database
	 * @return the user read from the cursor row
	 */
	public static User getFriendToCursor(Cursor cursor) {

		// Column 2 holds the uid, column 1 the full name and column 3 the preferred flag, where
		// only the value 1 counts as preferred.
		User friend = new User(cursor.getString(2));
		friend.setFullName(cursor.getString(1));
		friend.setPreferred(cursor.getInt(3) == 1);
		return friend;
	}
}
