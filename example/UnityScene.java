/*
 * The start's example: it plays Unity's part. The app is launched under Robolectric from its
 * manifest's launcher activity, then the plug-ins are called as a Unity scene calls them, and
 * every log line, UnitySendMessage's among them (tag "Unity"), is printed. It also does the
 * Android host's part that Robolectric leaves to its caller: registering the calendar provider,
 * running the service the app asks for, idling the main looper, feeding the microphone and moving
 * the clock with it.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.syritec.android.alreza.AlrezaPlugin;
import com.syritec.android.alreza.AlrezaService;
import com.syritec.android.calendarreminder.CalendarAlert;
import com.syritec.android.common.utils.NetworkUtils;
import com.unity3d.player.UnityPlayer;

import host.calendar.CalendarProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class UnityScene {
    static final int CODEWORD = 1234;

    // The sound the microphone hears: each 1024-sample buffer (128 ms at 8 kHz) carries the
    // codeword as 32 loud or quiet slots, its 16 bits and then the same bits inverted. A read
    // takes as long as the audio it gives.
    static class Sound implements ShadowAudioRecord.AudioRecordSource {
        @Override
        public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
            for (int i = 0; i < size; i++) {
                int slot = i % 1024 / 32;
                boolean bit = (CODEWORD >> (15 - slot % 16) & 1) == 1;
                buffer[offset + i] = (short) (bit == slot < 16 ? 12000 : 0);
            }
            try {
                Thread.sleep(size / 8);
            } catch (InterruptedException e) {
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(size / 8));
            return size;
        }
    }

    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
        System.out.println("Unity: started in " + UnityPlayer.currentActivity);

        System.out.println("Unity: NetworkUtils.isOnline() = " + NetworkUtils.isOnline());
        System.out.println("Unity: calendar event " + CalendarAlert.createCalendarEventAndAlert(
                "2027/01/15 19:30", "2027/01/15 21:00", "Premiere", "Doors open at seven", 30));

        ShadowAudioRecord.setSource(new Sound());
        AlrezaPlugin.startAlreza("AlrezaListener");
        ServiceController<AlrezaService> service =
                Robolectric.buildService(AlrezaService.class, next(app, true)).create().startCommand(0, 1);
        while (ShadowLog.getLogsForTag(UnityPlayer.TAG).stream()
                .noneMatch(item -> item.msg.contains("ID_EVENT:" + CODEWORD))) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AlrezaPlugin.stopAlreza();
        next(app, false);
        service.destroy();
    }

    // The next service the app asked Android to start or stop, once its thread has asked
    private static Intent next(Application app, boolean started) throws InterruptedException {
        while (true) {
            Intent intent = started ? shadowOf(app).getNextStartedService() : shadowOf(app).getNextStoppedService();
            if (intent != null)
                return intent;
            Thread.sleep(10);
        }
    }
}
