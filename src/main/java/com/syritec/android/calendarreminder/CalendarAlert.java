package com.syritec.android.calendarreminder;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Creates native calendar events and reminder messages.
 */
public class CalendarAlert {

	private static final String CALENDAR_CONTENT_URI = "content://com.android.calendar/calendars";
	private static final String EVENT_CONTENT_URI = "content://com.android.calendar/events";
	private static final String REMINDER_CONTENT_URI = "content://com.android.calendar/reminders";

	private static final String _ID = "_id";
	private static final String DSIPLAY_NAME = "displayName";
	private static final String EVENTS_CALENDAR_ID = "calendar_id";
	private static final String EVENTS_TITLE = "title";
	private static final String EVENTS_DESCRIPTION = "description";
	private static final String EVENTS_DTSTART = "dtstart";
	private static final String EVENTS_DTEND = "dtend";
	private static final String EVENTS_HAS_ALARM = "hasAlarm";
	private static final String EVENTS_ALL_DAY = "allDay";
	private static final String EVENTS_TIMEZONE = "eventTimezone";
	private static final String REMINDER_EVENT_ID = "event_id";
	private static final String REMINDER_METHOD = "method";
	private static final String REMINDER_MINUTES = "minutes";
	
	
	/**
	 * This method creates a calendar event and alert.
	 * 
	 * @param startTime The start time of the calendar event, formatted as "yyyy/MM/dd HH:mm".
	 * @param endTime The end time of the calendar event, formatted as "yyyy/MM/dd HH:mm".
	 * @param eventTitle The title of the calendar event.
	 * @param eventDescription The description of the calendar event.
	 * @param alertBeforeEventInMins The time the notification will fire before the calendar event, in minutes.
	 * 
	 * @return the ID of the created event, or null if a time is not in that format.
	 */
	public static String createCalendarEventAndAlert(String startTime, String endTime, String eventTitle, String eventDescription, int alertBeforeEventInMins)
	{
		// Every resolver call below goes through the activity Unity is currently running in.
		Activity activity =  UnityPlayer.currentActivity;
		Log.i("Native", "createCalendarEventAndAlert");
		// A time not in the "yyyy/MM/dd HH:mm" pattern creates no event, and null is returned.
		if (stringToDate(startTime) == null || stringToDate(endTime) == null) {
			return null;
		}
		
		// CalendarContract exists as public API only from SDK 14, so older releases write to the
		// raw content URIs with literal column names instead.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return createICSEventAndAlert(activity, startTime, endTime, eventTitle, eventDescription, alertBeforeEventInMins);
		}
		else{
			return createSDK8EventAndAlert(activity, startTime, endTime, eventTitle, eventDescription, alertBeforeEventInMins);
		}
	}

	/**
	 * A calendar event build for SDK Builds prior to 14 (Ice Cream Sandwich)
	 * 
	 * @param activity The calling activity, typically this will be the main Unity Activity.
	 * @param startTime The start time of the calendar event, formatted as "yyyy/MM/dd HH:mm".
	 * @param endTime The end time of the calendar event, formatted as "yyyy/MM/dd HH:mm".
	 * @param eventTitle The title of the calendar event.
	 * @param eventDescription The description of the calendar event.
	 * @param alertBeforeEventInMins The time the notification will fire before the calendar event, in minutes
	 */
	private static String createSDK8EventAndAlert(Activity activity, String startTime, String endTime, String eventTitle, String eventDescription, int alertBeforeEventInMins)
	{
		Log.i("Native", "createSDK8EventAndLert");
	    
		long calEventId = 0;
		long calReminderId = 0;
		
		// Get calendar data
		ContentResolver crCal = activity.getContentResolver();
        // The old schema marks calendars in use with selected=1. Rows come back in the provider's
        // default order, and the first row becomes the target calendar.
        Cursor cursor = crCal.query(Uri.parse(CALENDAR_CONTENT_URI), new String[] { _ID, DSIPLAY_NAME },"selected=1", null, null);
        // The arrays are sized to the row count, so the loop reads exactly as many rows as the
        // cursor holds; a null cursor gives none.
        String[] calNames = new String[cursor == null ? 0 : cursor.getCount()];
        int[] calIds = new int[calNames.length];
        if (cursor != null && cursor.moveToFirst()) {
            for (int i = 0; i < calNames.length; i++) {
                calIds[i] = cursor.getInt(0);
                calNames[i] = cursor.getString(1);
                cursor.moveToNext();
            }
        }
        if (cursor != null) cursor.close();
        // Events go into the first calendar found, or calendar 1 when none is selected, as on the
        // ICS path.
        int calendarId = calIds.length > 0 ? calIds[0] : 1;
        
        //insert event into calendar
        ContentValues values = new ContentValues();
        values.put(EVENTS_CALENDAR_ID, calendarId);
        values.put(EVENTS_TITLE, eventTitle);
        values.put(EVENTS_DESCRIPTION, eventDescription);
        // stringToDate reads the text in the device's default zone, so these millis match the zone
        // ID written to eventTimezone.
        values.put(EVENTS_DTSTART, stringToDate(startTime).getTime());
        values.put(EVENTS_DTEND, stringToDate(endTime).getTime());
        values.put(EVENTS_TIMEZONE, TimeZone.getDefault().getID());
        // This marks the event as carrying a reminder. The ICS path does not set this column.
        values.put(EVENTS_HAS_ALARM, 1);
        ContentResolver cr1 = activity.getContentResolver();
        Uri event = cr1.insert(Uri.parse(EVENT_CONTENT_URI), values); // getting event uri
        // insert returns the new row's URI, and its last segment is the event ID. The reminder
        // needs that ID, so the event must be inserted first.
        calEventId = Long.parseLong(event.getLastPathSegment());
		Log.i("Native", "SDK8 calEventID created " + String.valueOf(calEventId));
        
		ContentResolver cr2 = activity.getContentResolver();
        values = new ContentValues();
        values.put(REMINDER_EVENT_ID, calEventId);
        values.put(REMINDER_METHOD, Reminders.METHOD_ALERT);
        // The minutes go in as a decimal string, e.g. 15 becomes "15".
        values.put(REMINDER_MINUTES, String.valueOf(alertBeforeEventInMins));
        Uri reminderUri = cr2.insert(Uri.parse(REMINDER_CONTENT_URI), values);
        calReminderId = Long.parseLong(reminderUri.getLastPathSegment());
		Log.i("Native", "SDK8 calReminderID created " + String.valueOf(calReminderId));
		
		// Only the event ID is returned. The reminder ID is logged and dropped.
		return String.valueOf(calEventId);
	}
	
	
	/**
	 * A calendar event build for SDK Builds 14 (Ice Cream Sandwich) or newer.
	 * 
	 * @param activity The calling activity, typically this will be the main Unity Activity.
	 * @param startTime The start time of the calendar event, formatted as "yyyy/MM/dd HH:mm".
	 * @param endTime The end time of the calendar event, formatted as "yyyy/MM/dd HH:mm".
	 * @param eventTitle The title of the calendar event.
	 * @param eventDescription The description of the calendar event.
	 * @param alertBeforeEventInMins The time the notification will fire before the calendar event, in minutes
	 */
	private static String createICSEventAndAlert(Activity activity, String startTime, String endTime, String eventTitle, String eventDescription, int alertBeforeEventInMins)
	{
		Log.i("Native", "createICSEventAndAlert");
	    
		long calEventId = 0;
		long calReminderId = 0;
		
		/* Find Calendar ID */
		String[] calendarsProjection = new String[] { Calendars._ID, Calendars.NAME, Calendars.ACCOUNT_NAME, Calendars.ACCOUNT_TYPE };
		// Only visible calendars are read, in ascending _ID order, so the first row is the lowest
		// visible ID.
		Cursor calendars = activity.getContentResolver().query(Calendars.CONTENT_URI, calendarsProjection, Calendars.VISIBLE + " = 1", null, Calendars._ID + " ASC");
		String[] calNames = new String[calendars == null ? 0 : calendars.getCount()];
        int[] calIds = new int[calNames.length];
        if (calendars != null && calendars.moveToFirst()) {
            for (int i = 0; i < calNames.length; i++) {
                calIds[i] = calendars.getInt(0);
                calNames[i] = calendars.getString(1);
                calendars.moveToNext();
            }
        }
        if (calendars != null) calendars.close();
		// Fall back to calendar 1 when no visible calendar was found, or the query gave no cursor
		int calendarId = 1;
        // An empty or null cursor leaves calIds empty, and calendarId stays at 1.
        if (calIds.length > 0) {
			  calendarId = calIds[0];
		  }
		
		/* Insert Calendar Event  */
		ContentResolver crCal1 = activity.getContentResolver();
        ContentValues values1 = new ContentValues();
        values1.put(Events.DTSTART, stringToDate(startTime).getTime()); 
        values1.put(Events.DTEND, stringToDate(endTime).getTime()); 
        values1.put(Events.TITLE, eventTitle); 
        values1.put(Events.DESCRIPTION, eventDescription); 
        values1.put(Events.CALENDAR_ID, calendarId); 
        values1.put(Events.EVENT_TIMEZONE, TimeZone.getDefault().getID()); 
        Uri uri1 = crCal1.insert(Events.CONTENT_URI, values1); 
        // The event row must exist before the reminder row, because the reminder refers to this
        // ID.
        calEventId = Long.parseLong(uri1.getLastPathSegment());
		Log.i("Native", "Ice Cream Sandwich calEventID created " + String.valueOf(calEventId));
		
		/* Insert Calendar Reminder */
		ContentResolver crCal2 = activity.getContentResolver();
        ContentValues values2 = new ContentValues();
        // The minutes go in as a string, e.g. 10 becomes "10".
        values2.put(Reminders.MINUTES, String.valueOf(alertBeforeEventInMins));
        values2.put(Reminders.EVENT_ID, calEventId); 
        values2.put(Reminders.METHOD, Reminders.METHOD_ALERT);
        Uri uri2 = crCal2.insert(Reminders.CONTENT_URI, values2); 
        calReminderId = Long.parseLong(uri2.getLastPathSegment());     
		Log.i("Native", "Ice Cream Sandwich calreminderId created " +  String.valueOf(calReminderId));
		
		return String.valueOf(calEventId);
	}

	/**
	 * Deletes a calendar event and its reminders.
	 * 
	 * @param activity The calling activity, typically this will be the main Unity Activity.
	 * @param eventId The ID of the event to delete.
	 * 
	 * @return the number of rows deleted, the event's and its reminders'
	 */
	public int deleteEventAndAlert(Activity activity, long eventId)
	{
		ContentResolver cr = activity.getContentResolver();
		int rows = cr.delete(Uri.parse(REMINDER_CONTENT_URI), REMINDER_EVENT_ID + " = ?", new String[] { String.valueOf(eventId) });
		return rows + cr.delete(ContentUris.withAppendedId(Uri.parse(EVENT_CONTENT_URI), eventId), null, null);
	}

	/**
	 * Updates a calendar event and the minutes of its reminders.
	 * 
	 * @param activity The calling activity, typically this will be the main Unity Activity.
	 * @param CalenderId The ID of the calendar.
	 * @param startTimeInMillis The new start time of the calendar event in milliseconds since epoch time.
	 * @param endTimeInMillis The new end time of the calendar event in milliseconds since epoch time.
	 * @param eventTitle The new title of the calendar event.
	 * @param eventDescription The new description of the calendar event.
	 * @param alertBeforeEventInMins The new time the notification will fire before the calendar event, in minutes
	 * @param eventId The ID of the event to update.
	 * 
	 * @return the number of rows updated, the event's and its reminders'
	 */
	public int updateEventAndAlert(Activity activity, long CalenderId, long startTimeInMillis, long endTimeInMillis, String eventTitle, String eventDescription, int alertBeforeEventInMins, long eventId)
	{
		ContentResolver cr = activity.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(EVENTS_CALENDAR_ID, CalenderId);
		values.put(EVENTS_DTSTART, startTimeInMillis);
		values.put(EVENTS_DTEND, endTimeInMillis);
		values.put(EVENTS_TITLE, eventTitle);
		values.put(EVENTS_DESCRIPTION, eventDescription);
		int rows = cr.update(ContentUris.withAppendedId(Uri.parse(EVENT_CONTENT_URI), eventId), values, null, null);
		values = new ContentValues();
		values.put(REMINDER_MINUTES, String.valueOf(alertBeforeEventInMins));
		return rows + cr.update(Uri.parse(REMINDER_CONTENT_URI), values, REMINDER_EVENT_ID + " = ?", new String[] { String.valueOf(eventId) });
	}
	
	/**
	 * This method converts string to date.
	 * 
	 * @param stringDate The date in "yyyy/MM/dd HH:mm" format.
	 * 
	 * @return the parsed date, or null if parsing failed.
	 */
	private static Date stringToDate (String stringDate) {
		Date date = null;
		// The pattern has no zone, so the text is read in the device's default time zone, and
		// seconds and milliseconds are zero. Text that does not match gives null after the stack
		// trace is printed.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");
		
		try {
			date = formatter.parse(stringDate);
		} 
		catch (ParseException e) 
		{
			e.printStackTrace();
		}
		Log.i("Native", "stringToDate " + date);
		return date;
	}
}
