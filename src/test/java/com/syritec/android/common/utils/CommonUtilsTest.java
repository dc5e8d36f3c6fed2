/*
 * Tests LocalNotificationsManager and NetworkUtils through the launcher activity each test builds
 * in its field initializer.
 */
package com.syritec.android.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class CommonUtilsTest {
    private final Activity activity = Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup().get();

    @Test
    public void twoIdsSetTwoAlarmsThatEachShowTheirOwnNotificationAndAReusedIdShowsTheNewText() {
        // Arguments are title, text, a delay and an id; reusing id "a" replaces that alarm, so
        // three calls leave two alarms, and "a" later shows the third call's text.
        LocalNotificationsManager.createNotification("Prize", "First", 60, "a");
        LocalNotificationsManager.createNotification("Offer", "Second", 90, "b");
        LocalNotificationsManager.createNotification("Sale", "Third", 30, "a");
        ShadowAlarmManager alarms = shadowOf(activity.getSystemService(android.app.AlarmManager.class));
        assertEquals(2, alarms.getScheduledAlarms().size());
        // Fires each scheduled alarm in turn until none is left; idling the looper afterwards
        // delivers what they sent.
        while (alarms.peekNextScheduledAlarm() != null)
            alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification is posted with its id as tag and 0 as number, so the two ids do not
        // replace each other.
        Notification first = shadowOf(manager).getNotification("a", 0);
        Notification second = shadowOf(manager).getNotification("b", 0);
        assertEquals("Sale:Third", first.extras.getString(Notification.EXTRA_TITLE) + ":" + first.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Offer:Second", second.extras.getString(Notification.EXTRA_TITLE) + ":" + second.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void isOnlineOnlineAndOffline() {
        // Robolectric reports a connected network by default; a null active network makes the
        // check answer false.
        assertTrue(NetworkUtils.isOnline());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isOnline());
    }
}
