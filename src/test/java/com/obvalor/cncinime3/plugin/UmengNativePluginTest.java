/*
 * Drives UmengNativePlugin's static entry points after launching the player activity, then checks
 * what they write to the log. The log holds calls to the push and analytics agents, messages sent
 * to Unity objects, and Weibo posts. The Weibo tests compare each session a callback reports
 * against what OauthHelper keeps. They also repeat calls to show that an existing sign-in is
 * reused and that unlinking works whether signed in or out.
 */
package com.obvalor.cncinime3.plugin;

import static com.umeng.socialize.bean.SHARE_MEDIA.SINA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;
import com.umeng.socialize.utils.OauthHelper;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class UmengNativePluginTest {
    /**
     * Activity-bound analytics calls log this class name, while event calls log the application's
     * class name.
     */
    static final String ACT = SyritecQCARPlayerNativeActivity.class.getName();
    String app;

    @Before
    public void launch() {
        // Launching sets UnityPlayer.currentActivity, which assertSession reads; the launch's own
        // log lines are then cleared.
        Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
        app = RuntimeEnvironment.getApplication().getClass().getName();
        ShadowLog.clear();
    }

    static List<String> logs(String tag) {
        List<String> out = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag))
            out.add(item.msg);
        return out;
    }

    /**
     * Runs pending main-looper work first so posted replies get logged, then clears the log so the
     * next call sees only newer lines. It throws if the tag has no line.
     */
    static String last(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> out = logs(tag);
        ShadowLog.clear();
        return out.get(out.size() - 1);
    }

    // Checks "object.method(uid|token|seconds|seconds)" against the kept session; returns the token.
    static String assertSession(String message, String prefix) {
        assertTrue(message, message.startsWith(prefix + "("));
        // Strips "prefix(" and the final ")" before splitting on bars, so "L.cb(7|tok|600|600)"
        // gives 7, tok, 600 and 600.
        String[] f = message.substring(prefix.length() + 1, message.length() - 1).split("\\|");
        Activity a = UnityPlayer.currentActivity;
        assertEquals(OauthHelper.getUsid(a, SINA), f[0]);
        assertEquals(OauthHelper.getAccessToken(a, SINA)[0], f[1]);
        assertEquals(f[2], f[3]);
        // Seconds left on the kept token: for example, expiry 1000 less now 400 gives 600. The
        // tolerance of 1 covers a second boundary crossed between the message and this check.
        long left = OauthHelper.getTokenExpiresIn(a, SINA) - new Date().getTime() / 1000;
        assertEquals(left, Long.parseLong(f[2]), 1);
        return f[1];
    }

    @Test
    public void initStartsPushAndAnalytics() {
        UmengNativePlugin.initUmengServices("key", "secret", "store");
        assertEquals(List.of("setMessageChannel(store)", "onAppStart(store)"), logs("UmengPush"));
        assertEquals(List.of("setChannel(store)", "openActivityDurationTrack(false)", "onResume(" + ACT + ")"),
                logs("UmengAnalytics"));
    }

    @Test
    public void registerSendsTheDeviceToken() {
        UmengNativePlugin.registerForNotification("Push", "onReg");
        String first = last("Unity");
        assertTrue(first, first.matches("Push\\.onReg\\(SUCCESS\\|.+\\)"));
        // A second registration must report exactly the same token as the first.
        UmengNativePlugin.registerForNotification("Push", "onReg");
        assertEquals(first, last("Unity"));
    }

    @Test
    public void unregisterSendsSuccess() {
        UmengNativePlugin.unregisterFromNotification("Push", "onUnreg");
        assertEquals("Push.onUnreg(SUCCESS)", last("Unity"));
    }

    @Test
    public void userTagsAreKept() {
        UmengNativePlugin.addNofiticationUserTag("vip");
        UmengNativePlugin.addNofiticationUserTag("beta");
        // The tags come back as beta then vip, the reverse of the order they were added in.
        assertEquals("tags [beta, vip]", last("UmengPush"));
    }

    @Test
    public void analyticsCallsReachTheAgent() {
        UmengNativePlugin.analyticsOnResume();
        UmengNativePlugin.analyticsOnPause();
        UmengNativePlugin.analyticsOnError("boom");
        UmengNativePlugin.analyticsOnPageStart("menu");
        UmengNativePlugin.analyticsOnPageEnd("menu");
        UmengNativePlugin.analyticsOnEvent("tap");
        UmengNativePlugin.analyticsOnEventWithAttributes("tap", "{\"k\":\"v\"}");
        UmengNativePlugin.analyticsOnEventWithAttributesAndValue("buy", "{\"k\":2}", 5);
        UmengNativePlugin.analyticsOnEventWithValue("buy", 7);
        // Attributes sent with an event show as a map, and onEventWithValue logs an empty map.
        assertEquals(List.of("onResume(" + ACT + ")", "onPause(" + ACT + ")", "reportError(" + ACT + ", boom)",
                "onPageStart(menu)", "onPageEnd(menu)", "onEvent(" + app + ", tap)", "onEvent(" + app + ", tap, {k=v})",
                "onEventValue(" + app + ", buy, {k=2}, 5)", "onEventValue(" + app + ", buy, {}, 7)"),
                logs("UmengAnalytics"));
    }

    @Test
    public void attributesThatAreNotJsonAreDropped() {
        // Text that is not JSON is dropped: plain onEvent gets no map, and the valued event gets
        // an empty one.
        UmengNativePlugin.analyticsOnEventWithAttributes("tap", "k=v");
        UmengNativePlugin.analyticsOnEventWithAttributesAndValue("buy", "", 5);
        assertEquals(List.of("onEvent(" + app + ", tap)", "onEventValue(" + app + ", buy, {}, 5)"),
                logs("UmengAnalytics"));
    }

    @Test
    public void shareToWeiboSignsInOnlyWhenSignedOut() {
        // The session starts signed out, so the share first shows the spinner, then reports the
        // new session before the post is logged.
        UmengNativePlugin.shareToWeibo("hi", "http://localhost/a.png", "Share");
        shadowOf(Looper.getMainLooper()).idle();
        List<String> unity = logs("Unity");
        assertEquals("Share.startSpinner()", unity.get(0));
        String token = assertSession(unity.get(1), "Share.weiboShareCallback");
        String uid = OauthHelper.getUsid(UnityPlayer.currentActivity, SINA);
        assertEquals("SINA post by " + uid + ": hi http://localhost/a.png", last("Weibo"));

        // Now signed in, the second share must report the same token rather than a new one.
        UmengNativePlugin.shareToWeibo("again", "http://localhost/b.png", "Share");
        assertEquals(token, assertSession(last("Unity"), "Share.weiboShareCallback"));
    }

    @Test
    public void linkReturnsTheSessionSigningInWhenSignedOut() {
        UmengNativePlugin.linkWithWeibo(false, "Link");
        String token = assertSession(last("Unity"), "Link.weiboLinkCallback");
        // The second link returns the token kept from the first.
        UmengNativePlugin.linkWithWeibo(false, "Link");
        assertEquals(token, assertSession(last("Unity"), "Link.weiboLinkCallback"));
    }

    @Test
    public void unlinkSucceedsSignedInAndOut() {
        UmengNativePlugin.linkWithWeibo(false, "Link");
        // Sign-in completes through the main looper, so the looper is idled before authentication
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(OauthHelper.isAuthenticated(UnityPlayer.currentActivity, SINA));
        UmengNativePlugin.linkWithWeibo(true, "Link");
        assertEquals("Link.weiboLinkCallback(UNLINK_SUCCESS)", last("Unity"));
        assertFalse(OauthHelper.isAuthenticated(UnityPlayer.currentActivity, SINA));
        // Unlinking while already signed out still reports UNLINK_SUCCESS.
        UmengNativePlugin.linkWithWeibo(true, "Link");
        assertEquals("Link.weiboLinkCallback(UNLINK_SUCCESS)", last("Unity"));
    }
}
