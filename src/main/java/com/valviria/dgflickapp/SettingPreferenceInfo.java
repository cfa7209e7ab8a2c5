/*
 * Mutable holder for setting values: version code, the notification JSON string, and profile name,
 * e-mail and mobile number. Every field starts as "", so a getter returns "" rather than null
 * until a setter stores another value. The activities here read only getmNotificationJsonString
 * and still check it for null and empty.
 */
package com.valviria.dgflickapp;

public class SettingPreferenceInfo {
	private String mVersionCode = "";
	private String mNotificationJsonString = "";
	private String mProfileName = "";
	private String mProfileEMail = "";
	private String mProfileMobile = "";

	public String getmVersionCode() {
		return mVersionCode;
	}

	public String getmNotificationJsonString() {
		return mNotificationJsonString;
	}

	public String getmProfileName() {
		return mProfileName;
	}

	public String getmProfileEMail() {
		return mProfileEMail;
	}

	public String getmProfileMobile() {
		return mProfileMobile;
	}

	public void setmProfileName(String mProfileName) {
		this.mProfileName = mProfileName;
	}

	public void setmNotificationJsonString(String theJsonString) {
		this.mNotificationJsonString = theJsonString;
	}

	public void setmProfileEMail(String mProfileEMail) {
		this.mProfileEMail = mProfileEMail;
	}

	public void setmProfileMobile(String mProfileMobile) {
		this.mProfileMobile = mProfileMobile;
	}

	public void setmVersionCode(String mVersionCode) {
		this.mVersionCode = mVersionCode;
	}

}
