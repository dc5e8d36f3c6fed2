/*
 * Drives CalendarAlert's create, update and delete against the host.calendar provider registered
 * under the "com.android.calendar" authority, and reads rows back through the activity's content
 * resolver. The second test first runs with no provider, to see where the event would go, then
 * with one, to see a bad time rejected.
 */
package com.syritec.android.calendarreminder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;

import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;

import host.calendar.CalendarProvider;

import java.text.SimpleDateFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendarAlertTest {
    private final Activity activity = Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup().get();

    /**
     * Returns the rows whose key column equals id, with columns joined by commas and each row
     * ended by ";", so one reminder of 15 minutes with method 1 (alert) reads "15,1;".
     */
    private String rows(Uri uri, String key, String id, String... columns) {
        Cursor c = activity.getContentResolver().query(uri, columns, key + " = ?", new String[] { id }, null);
        String rows = "";
        while (c.moveToNext())
            for (int i = 0; i < columns.length; i++)
                rows += c.getString(i) + (i + 1 < columns.length ? "," : ";");
        c.close();
        return rows;
    }

    @Test
    public void createThenUpdateThenDeleteAnEventAndItsReminder() throws Exception {
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // Answers the new event's id as text; the expected millis below are parsed with the same
        // "yyyy/MM/dd HH:mm" pattern and the default time zone.
        String id = CalendarAlert.createCalendarEventAndAlert("2030/01/02 10:00", "2030/01/02 11:30", "Show", "Doors", 15);
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        long start = format.parse("2030/01/02 10:00").getTime(), end = format.parse("2030/01/02 11:30").getTime();
        String[] event = { "calendar_id", "dtstart", "dtend", "title", "description" };
        assertEquals("1," + start + "," + end + ",Show,Doors;", rows(Events.CONTENT_URI, "_id", id, event));
        assertEquals("15,1;", rows(Reminders.CONTENT_URI, "event_id", id, "minutes", "method"));

        CalendarAlert alert = new CalendarAlert();
        // Arguments are calendar id, start and end millis, title, description, reminder minutes
        // and event id, as the rows below show; the call answers 2.
        assertEquals(2, alert.updateEventAndAlert(activity, 2, 1000, 2000, "Late show", "Later", 30, Long.parseLong(id)));
        assertEquals("2,1000,2000,Late show,Later;", rows(Events.CONTENT_URI, "_id", id, event));
        assertEquals("30,1;", rows(Reminders.CONTENT_URI, "event_id", id, "minutes", "method"));

        // Deleting answers 2 and removes both the event and its reminder.
        assertEquals(2, alert.deleteEventAndAlert(activity, Long.parseLong(id)));
        assertEquals("", rows(Events.CONTENT_URI, "_id", id, event) + rows(Reminders.CONTENT_URI, "event_id", id, "minutes"));
    }

    @Test
    public void aTimeOutOfPatternCreatesNoEventAndANullCalendarQueryFallsBackToCalendarOne() {
        // With no calendar provider the query gives no cursor, and the event goes to calendar 1
        CalendarAlert.createCalendarEventAndAlert("2030/01/02 10:00", "2030/01/02 11:30", "Show", "Doors", 15);
        // The shadow resolver records the insert though no provider takes it, so its calendar_id
        // can still be read.
        assertEquals("1", shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().getAsString("calendar_id"));
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        // A start not in the pattern answers null and inserts no row.
        assertNull(CalendarAlert.createCalendarEventAndAlert("2 Jan 2030", "2030/01/02 11:30", "Show", "Doors", 15));
        assertEquals("", rows(Events.CONTENT_URI, "title", "Show", "title"));
    }
}
