/*
 * Serializable record of one notification's title, message, date and alert time, passed between
 * activities as an Intent extra.
 */
package com.valviria.dgflickapp;

import java.io.Serializable;

class NotificationData implements Serializable {
	public String mNotificationMessage;
	public String mNotificationTitle;
	public String mNotificationDate;
	public String mNotificationAlertTime;

	/**
	 * Takes the title first, then the message, unlike the field order.
	 */
	public NotificationData(String theTitle,String theMessage, String theDate, String theTime) {
		mNotificationMessage = theMessage;
		mNotificationTitle = theTitle;
		mNotificationDate = theDate;
		mNotificationAlertTime = theTime;
	}

}
