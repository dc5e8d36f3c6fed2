/*
 * Stand-in for the device's calendar provider (authority com.android.calendar), which Android
 * ships and Robolectric lacks. It keeps calendars, events and reminders in an in-memory SQLite
 * database with one visible calendar; insert returns the new row's URI, and query, update and
 * delete act on a table or on one row (table/id). Register it with
 * Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar").
 */
package host.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;

/**
 * Keeps only the three tables that onCreate builds and checks no values. Unlike the device's
 * calendar provider, it stores an event that has no dtstart or eventTimezone instead of rejecting
 * it, and it has no attendees or instances tables, so those paths throw in table().
 */
public class CalendarProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, name TEXT, account_name TEXT,"
                + " account_type TEXT, visible INTEGER)");
        db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
                + " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT)");
        db.execSQL("CREATE TABLE reminders (_id INTEGER PRIMARY KEY, event_id INTEGER, method INTEGER,"
                + " minutes INTEGER)");
        ContentValues calendar = new ContentValues();
        calendar.put("name", "Local");
        calendar.put("account_name", "local");
        calendar.put("account_type", "LOCAL");
        calendar.put("visible", 1);
        db.insert("calendars", null, calendar);
        return true;
    }

    private static String table(Uri uri) {
        String table = uri.getPathSegments().get(0);
        if (!Arrays.asList("calendars", "events", "reminders").contains(table))
            throw new IllegalArgumentException("Unknown URI " + uri);
        return table;
    }

    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        return uri.getPathSegments().size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return db.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(table(uri), null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return db.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return db.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        // Every URI gives null here, whereas the device's calendar provider returns a MIME type
        // for the event and reminder URIs it knows.
        return null;
    }
}
