/*
 * Names the event kinds under which PushNotificationListener stores Unity method names.
 */
package com.syritec.android.PushNotification;

public enum CallbackType {
	REGISTER, UNREGISTER, ON_RECEIVE, ON_ERROR
}
