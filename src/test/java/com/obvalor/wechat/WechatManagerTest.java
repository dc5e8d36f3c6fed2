/*
 * Checks WechatManager with WeChat's package either installed or absent in the package manager.
 * Each action starts an activity, and that activity's intent is handed to WXEntryActivity as
 * WeChat's reply, so the test can read the message sent to Unity. Without the package, every call
 * returns false and starts nothing.
 */
package com.obvalor.wechat;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.obvalor.android.syritecQCAR.SyritecQCARPlayerNativeActivity;
import com.obvalor.cncinime3.wxapi.WXEntryActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WechatManagerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private Application app;
	private WechatManager wechat;

	@Before
	public void setUp() {
		Robolectric.buildActivity(SyritecQCARPlayerNativeActivity.class).setup();
		app = RuntimeEnvironment.getApplication();
		// These are the app id, the Unity object and the two callback names; the auth reply checks
		// that they come back.
		wechat = new WechatManager("wxapp", "WeChat", "OnAuth", "OnShare");
	}

	private void installWeChat() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.tencent.mm";
		// A bare PackageInfo under WeChat's package name is enough for the manager to count WeChat
		// as installed.
		shadowOf(app.getPackageManager()).installPackage(info);
	}

	// Android starts WXEntryActivity with WeChat's answer; returns what it sent Unity.
	private String answer() {
		Intent intent = shadowOf(app).getNextStartedActivity();
		// The log is cleared first so that get(0) is the first Unity message WXEntryActivity
		// sends.
		ShadowLog.clear();
		Robolectric.buildActivity(WXEntryActivity.class, intent).setup();
		return ShadowLog.getLogsForTag("Unity").get(0).msg;
	}

	private String png() throws Exception {
		File file = tmp.newFile("a.png");
		// Writes a blank 300 x 200 image with ImageIO and returns it as a file: URI, the form the
		// share calls take.
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", file);
		return file.toURI().toString();
	}

	@Test
	public void isAppInstalledAndLaunchApp() {
		assertFalse(wechat.isAppInstalled());
		assertFalse(wechat.launchApp());
		// Without WeChat installed, launchApp starts nothing.
		assertNull(shadowOf(app).getNextStartedActivity());
		installWeChat();
		assertTrue(wechat.isAppInstalled());
		assertTrue(wechat.launchApp());
		assertEquals("com.tencent.mm", shadowOf(app).getNextStartedActivity().getPackage());
	}

	// Also shows the constructor's settings (callback names, app id) reaching WXEntryActivity.
	@Test
	public void authenticateSendsUserTokenExpiryAndUrl() {
		installWeChat();
		assertTrue(wechat.authenticate());
		// The fields are split by double bars: result 0, wx_none, a word token, a number, then a
		// redirect on the wxapp scheme carrying the code and state.
		assertTrue(answer().matches(
				"WeChat\\.OnAuth\\(0\\|\\|wx_none\\|\\|\\w+\\|\\|\\d+\\|\\|wxapp://oauth\\?code=\\w+&state=none\\)"));
	}

	@Test
	public void shareTextLinkAndImage() throws Exception {
		installWeChat();
		String png = png();
		assertTrue(wechat.shareText("hello", 0));
		assertEquals("WeChat.OnShare(0)", answer());
		assertTrue(wechat.shareLink("t", "d", png, "http://localhost/", 1));
		assertEquals("WeChat.OnShare(0)", answer());
		assertTrue(wechat.shareImage(png, 0));
		assertEquals("WeChat.OnShare(0)", answer());
	}

	@Test
	public void unreadableThumbnailStillSharesLink() {
		installWeChat();
		// none.png is never created, yet the link is still shared.
		assertTrue(wechat.shareLink("t", "d", new File(tmp.getRoot(), "none.png").toURI().toString(),
				"http://localhost/", 0));
		assertEquals("WeChat.OnShare(0)", answer());
	}

	@Test
	public void withWeChatAbsentEachReturnsFalse() throws Exception {
		String png = png();
		assertFalse(wechat.authenticate());
		assertFalse(wechat.shareText("hello", 0));
		assertFalse(wechat.shareLink("t", "d", png, "http://localhost/", 0));
		assertFalse(wechat.shareImage(png, 0));
		// None of the calls started an activity.
		assertNull(shadowOf(app).getNextStartedActivity());
	}
}
