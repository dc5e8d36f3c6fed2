/*
 * Keeps the latest identification result: setResult stores the given result and then passes it,
 * with the cause that produced it, to showResult, while checkIfNoResult only writes the stored
 * value to the debug log.
 */
package com.nortaren.lars_demo_static_content.components;

import android.app.Activity;
import android.util.Log;

import com.nortaren.ears.common.IdentifyResult;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class CurrentResult {
	private static final TimeZone timeZone = TimeZone.getTimeZone("UTC");
    private static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

	private IdentifyResult result;
	
	static {
		// Runs once when the class loads, so any time formatted through timeFormat shows UTC clock
		// time, not the device's local time.
		timeFormat.setTimeZone(timeZone);
	}

	public enum ResultCause {
		buffering,
		identify
	}

	public void setResult(IdentifyResult result, ResultCause when) {
		updateResult(result);
		showResult(result, when);
	}

	public void checkIfNoResult(Activity activity) {
		Log.d(getClass().getName(), "checkIfNoResult() result: " + result);
	}

	private void updateResult(IdentifyResult result) {
		this.result = result;
	}

	private void showResult(IdentifyResult result, ResultCause when) {
		switch (when) {
			default:
				break;
		}
	}
}
