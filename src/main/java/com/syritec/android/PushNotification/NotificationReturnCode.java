/*
 * Status codes whose text equals the constant's own name; they are returned to callers or sent as
 * the first part of "CODE|detail" messages.
 */
package com.syritec.android.PushNotification;

public enum NotificationReturnCode {

	SUCCESS("SUCCESS"), NOT_BOUND("NOT_BOUND"), IO_EXCEPTION("IO_EXCEPTION");

	private String text;

	private NotificationReturnCode(String text) {
		this.text = text;
	}

	public String getText() {
		return this.text;
	}

}
