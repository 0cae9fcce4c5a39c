/*
 * Drives the game's Lua bridge through GameTestHelper and checks that WeChat and QQ share
 * requests, Umeng analytics calls and GeTui push payloads reach the plugin classes. The plugins
 * keep what they received in static lists (WechatPlugin.sent, QQPlugin.shared,
 * StandInPlugin.told), and the tests read those lists afterwards. Most steps call a Lua method and
 * wait for the named event that Java answers with, using callAndAwait from GodSDKTest. install,
 * also from there, registers a package so that the app counts as present. The lists are static and
 * outlive a test, so start() empties them before a new helper starts the game.
 */
package com.lanveria;

import static com.lanveria.GodSDKTest.callAndAwait;
import static com.lanveria.GodSDKTest.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;

import com.lanveria.entity.statistics.Umeng;
import com.lanveria.made.AppActivity;
import com.lanveria.standin.godsdk.GeTuiPlugin;
import com.lanveria.standin.godsdk.QQPlugin;
import com.lanveria.standin.godsdk.StandInPlugin;
import com.lanveria.standin.godsdk.WechatPlugin;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * WeChat and QQ sharing, analytics and push through GodSDK.
 */
@RunWith(AppTestRunner.class)
public class GodSDKShareTest {
	/**
	 * Restarted before every test; a test may replace it to restart the game after changing stored
	 * state.
	 */
	private GameTestHelper helper;

	@Before
	public void start() throws Exception {
		// Cleared before GameTestHelper.start, because starting the game already writes lifecycle
		// entries that later assertions read.
		StandInPlugin.told.clear();
		WechatPlugin.sent.clear();
		QQPlugin.shared.clear();
		helper = GameTestHelper.start();
	}

	/**
	 * Waits up to 5000 ms; the result is null if the event never comes.
	 */
	private String event(String method, String param, String event) throws Exception {
		return callAndAwait(helper, method, param, event, 5000);
	}

	/**
	 * The latest WeChat share, as the key/value map the plugin recorded; it throws on an empty
	 * list, so call it only after a share was answered.
	 */
	private Map<String, Object> lastSent() {
		return WechatPlugin.sent.get(WechatPlugin.sent.size() - 1);
	}

	@Test
	public void wechatSharesAreHandedToTheInstalledApp() throws Exception {
		// Without this package the WeChat checks answer flag 0, as the next test shows.
		install(WechatPlugin.PACKAGE);
		assertEquals("{\"flag\":1}", event("isWXAppSupportPaymentForLua", null, "isWXAppSupportPaymentForLua"));
		assertEquals("{\"flag\":1}", event("weixinCheckSupportSendToFriendsCirCleForLua", null,
				"weixinCheckSupportSendToFriendsCirCleForLua"));

		assertEquals("{\"errCode\":1}", event("weixinSendText", "{\"text\":\"hi\",\"isSendToFriendsCircle\":true}", "WeChatCallback"));
		assertEquals("hi", lastSent().get("text"));
		assertEquals(Boolean.TRUE, lastSent().get("circleOfFriends"));

		// headPath names a file that does not exist, yet a Bitmap thumbnail is still handed over,
		// so a missing head image does not block the share.
		assertEquals("{\"errCode\":1}", event("weixinSendWebPage", "{\"url\":\"http://127.0.0.1/p\",\"title\":\"t\",\"desc\":\"d\","
				+ "\"headPath\":\"/no/such.png\",\"isSendToFriendsCircle\":false}", "WeChatCallback"));
		assertEquals("sendWebPageWithThumb", lastSent().get("method"));
		assertTrue(lastSent().get("thumb") instanceof Bitmap);

		// Cleared before each screenshot share so that awaitEvent sees this call's screenshot
		// callback and not the one left by the previous share.
		helper.clear("takeScreenShotCallback");
		assertEquals("{\"errCode\":1}", event("weixinTakeScreenShotAndSendImage", "{\"isSendToFriendsCircle\":false}", "WeChatCallback"));
		assertEquals("{\"flag\":1}", helper.awaitEvent("takeScreenShotCallback", 1000));
		assertEquals("sendImage", lastSent().get("method"));

		helper.clear("takeScreenShotCallback");
		assertEquals("{\"errCode\":1}", event("weixinTakeScreenShotAndSendWebPage", "{\"url\":\"http://127.0.0.1/p\","
				+ "\"title\":\"t\",\"desc\":\"d\",\"isSendToFriendsCircle\":true}", "WeChatCallback"));
		assertEquals("{\"flag\":1}", helper.awaitEvent("takeScreenShotCallback", 1000));
		assertEquals("http://127.0.0.1/p", lastSent().get("url"));
	}

	@Test
	public void withoutWechatNothingIsSupportedOrSentAndBadParamsSendNothing() throws Exception {
		assertEquals("{\"flag\":0}", event("isWXAppSupportPaymentForLua", null, "isWXAppSupportPaymentForLua"));
		assertEquals("{\"flag\":0}", event("weixinCheckSupportSendToFriendsCirCleForLua", null,
				"weixinCheckSupportSendToFriendsCirCleForLua"));
		// Before the install the send is answered with errCode 0 and nothing reaches WechatPlugin.
		assertEquals("{\"errCode\":0}", event("weixinSendText", "{\"text\":\"hi\",\"isSendToFriendsCircle\":true}", "WeChatCallback"));

		install(WechatPlugin.PACKAGE);
		// With WeChat installed, parameters without isSendToFriendsCircle (or with a bare url) get
		// no callback within 300 ms, and nothing is sent.
		assertNull(callAndAwait(helper, "weixinSendText", "{\"text\":\"hi\"}", "WeChatCallback", 300));
		assertNull(callAndAwait(helper, "weixinSendWebPage", "{\"url\":\"u\",\"isSendToFriendsCircle\":true}", "WeChatCallback", 300));
		assertTrue(WechatPlugin.sent.isEmpty());
	}

	@Test
	public void qqShareIsHandedToTheInstalledApp() throws Exception {
		// The QQ support check answers on the event QQisSupportForLua, not on the method's own
		// name.
		assertEquals("{\"flag\":0}", event("isSupportQQShare", null, "QQisSupportForLua"));
		// For QQ the codes are the other way round from WeChat: 1 before the install and 0 after
		// it.
		assertEquals("{\"errCode\":1}", event("qqSendText", "{\"text\":\"hi\"}", "QQshareCallback"));

		install(QQPlugin.PACKAGE);
		assertEquals("{\"flag\":1}", event("isSupportQQShare", null, "QQisSupportForLua"));
		assertEquals("{\"errCode\":0}", event("qqSendText", "{\"text\":\"hi\"}", "QQshareCallback"));
		// The QQ plugin receives the Lua parameter text unchanged.
		assertEquals(Arrays.asList("{\"text\":\"hi\"}"), QQPlugin.shared);
	}

	@Test
	public void analyticsHearsEventsErrorsSessionsDelayedTasksAndTheKill() throws Exception {
		// Starting the game has already configured analytics and opened a session; these entries
		// are then cleared so that only the calls below are compared.
		assertTrue(StandInPlugin.told.containsAll(Arrays.asList("Umeng setSessionContinueMillis 60000",
				"Umeng setCatchUncaughtExceptions true", "Umeng onResumeSession")));
		StandInPlugin.told.clear();

		helper.call("umengEvent", "{\"eventId\":\"shop_open\"}");
		helper.call("umengError", "{\"errContext\":\"boom\"}");
		// 9000 characters, cycling a to z, so that the error text exceeds the report length limit.
		StringBuilder longContext = new StringBuilder();
		for (int i = 0; i < 9000; i++) {
			longContext.append((char) ('a' + i % 26));
		}
		helper.call("umengError", new JSONObject().put("errContext", longContext).toString());
		// A task queued before pause is flushed as an event before onPauseSession, as the expected
		// list orders it.
		Umeng.pushDelayTask("queued_on_pause");
		helper.controller.pause();
		helper.controller.resume();
		Umeng.pushDelayTask("queued_on_focus");
		helper.game.onWindowFocusChanged(true);
		// Two seconds of main looper time let the posted analytics work, including the flush on
		// window focus, run before the kill.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		AppActivity.terminateProcess();

		// The long report is "Lua crash: " (11 characters) plus 9000, which makes 9011 characters,
		// cut down to the first 8192.
		assertEquals(Arrays.asList("Umeng onEvent shop_open", "Umeng reportError Lua crash: boom",
				"Umeng reportError " + ("Lua crash: " + longContext).substring(0, 8192),
				"Umeng onEvent queued_on_pause", "Umeng onPauseSession", "Umeng onResumeSession",
				"Umeng onEvent queued_on_focus", "Umeng onKillProcess"), umengCalls());
	}

	@Test
	public void analyticsSkipsAnEmptyEventIdAndReportsBadJson() throws Exception {
		StandInPlugin.told.clear();
		// An object without eventId sends no event, and "oops" is not JSON, so both bad calls are
		// reported as errors that name which report failed.
		helper.call("umengEvent", "{}");
		helper.call("umengEvent", "oops");
		helper.call("umengError", "oops");
		assertFalse(umengCalls().toString().contains("onEvent"));
		assertTrue(umengCalls().get(0).startsWith("Umeng reportError eventReport exception"));
		assertTrue(umengCalls().get(1).startsWith("Umeng reportError errorReport exception"));
	}

	/** The analytics calls that the stand-in was told (not its lifecycle calls). */
	private List<String> umengCalls() {
		List<String> calls = new ArrayList<String>();
		for (String call : StandInPlugin.told) {
			// (?s) lets the dot match line breaks, so multi-line error texts still match.
			// Lifecycle entries such as "Umeng onPause" fail the pattern, because it needs
			// onPauseSession.
			if (call.matches("(?s)Umeng (onEvent|reportError|onResumeSession|onPauseSession|onKillProcess).*")) {
				calls.add(call);
			}
		}
		return calls;
	}

	@Test
	public void pushRestoresTheStoredClientIdThenTakesTheIssuedOne() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the old id is stored before the restarted game reads it.
		app.getSharedPreferences("getui", Context.MODE_PRIVATE).edit().putString("client_id", "cid-old").commit();
		helper = GameTestHelper.start();
		helper.call("getCurrentGetuiClientIdForLua");
		assertEquals("cid-old", helper.get("getui", "client_id"));

		// After one second of looper time the push plugin has issued its own id, and that id
		// replaces the stored one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		helper.call("getCurrentGetuiClientIdForLua");
		assertEquals(GeTuiPlugin.CLIENT_ID, helper.get("getui", "client_id"));
	}

	@Test
	public void pushPayloadsShowTheirNotification() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
		// Three payloads: a JSON object with tips, title and content, a plain string, and an empty
		// string.
		GeTuiPlugin.push(app, "{\"tips\":\"New match\",\"title\":\"Match\",\"content\":\"Starts at 8\"}");
		GeTuiPlugin.push(app, "Daily gift");
		GeTuiPlugin.push(app, "");
		helper.idle();

		// In the JSON payload, tips becomes the ticker and title and content become the title and
		// text. It is read under id 3, and the plain string under id 2.
		Notification json = notifications.getNotification(3);
		assertEquals("New match", json.tickerText.toString());
		assertEquals("Match", json.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Starts at 8", json.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals("Daily gift", notifications.getNotification(2).tickerText.toString());
		// Only two notifications exist, so the empty payload showed none.
		assertEquals(2, notifications.size());
	}
}
