/*
 * Launches the player activity with a proxy class named in the application's meta-data. It then
 * drives the activity through pause, resume, a configuration change, an activity result and
 * teardown. Finally it compares the calls the proxy recorded, in order, with the QCAR, UnityPlayer
 * and Facebook log lines.
 */
package com.obvalor.android.syritecQCAR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class SyritecQCARPlayerNativeActivityTest {
    static final List<String> proxyCalls = new ArrayList<String>();

    /**
     * The activity is expected to call these static methods, and each one records its name in the
     * shared proxyCalls list.
     */
    public static class Proxy {
        public static void onCreate(Bundle b) { proxyCalls.add("onCreate"); }
        public static void onPause() { proxyCalls.add("onPause"); }
        public static void onResume() { proxyCalls.add("onResume"); }
        public static void onConfigurationChanged(Configuration c) { proxyCalls.add("onConfigurationChanged"); }
        public static void onDestroy() { proxyCalls.add("onDestroy"); }
    }

    private static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            out.add(item.msg);
        return out;
    }

    @Test
    public void launchShowsUnityAndForwardsTheLifecycle() {
        Application app = RuntimeEnvironment.getApplication();
        Bundle metaData = new Bundle();
        metaData.putString(Proxy.class.getName(), "UnityPlayerActivityProxy");
        // The meta-data is set on the package before the activity is built, so it is already there
        // when the activity is created.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // The list and the log are static and outlive earlier tests, so both are cleared before
        // the launch.
        proxyCalls.clear();
        ShadowLog.clear();

        ActivityController<SyritecQCARPlayerNativeActivity> controller =
                Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
        SyritecQCARPlayerNativeActivity activity = controller.get();
        assertSame(activity, UnityPlayer.currentActivity);
        ViewGroup content = activity.findViewById(android.R.id.content);
        assertSame(activity.mUnityPlayer, content.getChildAt(0));

        // Each expected list has only one onCreate, which shows the configuration change reaches
        // the running activity rather than recreating it.
        controller.pause().resume().configurationChange(new Configuration());
        activity.onActivityResult(1, 2, null);
        controller.pause().stop().destroy();

        assertEquals(List.of("onCreate", "onResume", "onPause", "onResume", "onConfigurationChanged",
                "onPause", "onDestroy"), proxyCalls);
        // QCAR's list has no configuration change and the proxy's list has no stop, so each
        // expected list records only the events that side is given.
        assertEquals(List.of("onCreate(gles_mode 1)", "onResume", "onPause", "onResume", "onPause",
                "onDestroy"), logs("QCAR"));
        assertEquals(List.of("init(1, false)", "resume", "pause", "resume", "configurationChanged",
                "pause", "quit"), logs("UnityPlayer"));
        assertEquals(List.of("onActivityResult(1, 2): no request pending"), logs("Facebook"));
    }
}
