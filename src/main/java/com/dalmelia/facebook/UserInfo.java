/*
 * Holds one friend's uid, status text and devices string, which the constructor sets together,
 * plus a birthday; each of the four has a setter.
 */
package com.dalmelia.facebook;

import java.util.GregorianCalendar;

/**
 * A friend's details read by FacebookFunction.getUserInfo.
 */
public class UserInfo {
	private String uid;
	private String status;
	private String devices;
	/**
	 * Not set by the constructor, so this stays null until setBirthday is called.
	 */
	private GregorianCalendar birthday;

	public UserInfo(String uid, String status, String devices) {
		this.uid = uid;
		this.status = status;
		this.devices = devices;
	}

	public void setUid(String uid) {
		this.uid = uid;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getDevices() {
		return devices;
	}

	public void setDevices(String devices) {
		this.devices = devices;
	}

	public GregorianCalendar getBirthday() {
		return birthday;
	}

	public void setBirthday(GregorianCalendar birthday) {
		this.birthday = birthday;
	}
}
