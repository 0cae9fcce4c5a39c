/*
 * Starts the game through GameTestHelper and checks the GodSDK bridge. It covers which plugins
 * load and which facts they store for Lua, and how pay, sign-in, switch account, quit, exit ad and
 * special-method calls are routed to the channel's plugin and answered as Lua events. It also
 * covers Alipay's account, app and signing checks. Plugins and SDK classes keep their answers and
 * records in static fields, so start() resets every one before the helper starts the game. Tests
 * that must change a field read at startup start a new helper afterwards. install, json and
 * callAndAwait are package-level so GodSDKShareTest reuses them.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.Process;


import com.lanveria.standin.godsdk.AlipayPlugin;
import com.lanveria.standin.godsdk.QQPlugin;
import com.lanveria.standin.godsdk.StandInPlugin;

import cn.uc.gamesdk.sa.UCGameSdk;
import cn.uc.paysdk.SDKCore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * GodSDK: plugins and lifecycle, pay, sign-in, quit and exit ad, special methods, Alipay.
 */
@RunWith(AppTestRunner.class)
public class GodSDKTest {
	private GameTestHelper helper;

	@Before
	public void start() throws Exception {
		StandInPlugin.told.clear();
		// Each static answer goes back to its default: SDKCore and AlipayPlugin answer UNPAID, QQ
		// has no signed-in user and UCGameSdk refuses exec. A value set by one test therefore does
		// not leak into the next.
		SDKCore.payAnswer = SDKCore.UNPAID;
		SDKCore.lastPayIntent = null;
		AlipayPlugin.payAnswer = AlipayPlugin.UNPAID;
		QQPlugin.signInUser = null;
		UCGameSdk.acceptExec = false;
		UCGameSdk.initStatus = 0;
		UCGameSdk.lastExecAction = null;
		helper = GameTestHelper.start();
	}

	/**
	 * Registers a bare PackageInfo so that presence checks for that name succeed. Code that reads
	 * it at startup sees it only after a new helper starts the game, as the wechat and alipay
	 * tests do.
	 */
	static void install(String packageName) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/** The JSON object's members as text, in key order. */
	static String json(String text) throws Exception {
		JSONObject jo = new JSONObject(text);
		// The TreeMap sorts members by key, so the text does not depend on JSON key order:
		// {"guidTag":"qq","flag":0} becomes {flag=0, guidTag=qq}. getString turns numbers into
		// text.
		TreeMap<String, String> map = new TreeMap<String, String>();
		for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, jo.getString(key));
		}
		return map.toString();
	}

	/** Lua's call and the event it answers with (null when none comes). */
	static String callAndAwait(GameTestHelper helper, String method, String param, String event, long timeout)
			throws Exception {
		// The event is cleared first, so an answer left by an earlier call cannot be taken for
		// this one's.
		helper.clear(event);
		helper.call(method, param);
		return helper.awaitEvent(event, timeout);
	}

	private String callAndAwait(String method, String param, String event) throws Exception {
		return callAndAwait(helper, method, param, event, 5000);
	}

	private String callAndSeeNoEvent(String method, String event) throws Exception {
		// The caller expects no event, so it waits only 300 ms before callAndAwait returns null.
		return callAndAwait(helper, method, null, event, 300);
	}

	@Test
	public void startLoadsThePluginsFollowsTheActivityAndHandsTheirFactsToLua() throws Exception {
		// Stored for Lua under lanveria_godsdk at start: the pay modes as a JSON array, the login
		// tags, the default tag, quit 0 and the channel symbol.
		assertEquals("[\"617\",\"265\"]", helper.get("lanveria_godsdk", "pmodes"));
		assertEquals("[\"qq\"]", helper.get("lanveria_godsdk", "login_tags"));
		assertEquals("qq", helper.get("lanveria_godsdk", "default_login_tag"));
		assertEquals(0, helper.getInt("lanveria_godsdk", "quit", -1));
		assertEquals("uc", helper.get("lanveria_godsdk", "channel_symbol"));
		assertTrue(StandInPlugin.told.containsAll(Arrays.asList("Alipay initSDK", "QQ onCreate",
				"GeTui onStart", "WeChat onResume")));

		// A result for request code 7 with RESULT_OK (-1), a new intent, and pause, stop and
		// restart are each forwarded to a plugin, as the told entries show.
		Intent request = new Intent("pick");
		helper.game.startActivityForResult(request, 7);
		shadowOf(helper.game).receiveResult(request, Activity.RESULT_OK, null);
		helper.controller.newIntent(new Intent("push"));
		helper.controller.pause().stop().restart();
		assertTrue(StandInPlugin.told.containsAll(Arrays.asList("Alipay onActivityResult 7 -1",
				"QQ onNewIntent push", "Umeng onPause", "Umeng onStop", "WeChat onRestart")));
	}

	@Test
	public void wechatPayIsOfferedOnlyWhileTheWechatAppCanPay() throws Exception {
		// Installing this package before a fresh start adds 171 to pmodes.
		install("com.tencent.mm");
		helper = GameTestHelper.start();
		assertEquals("[\"617\",\"265\",\"171\"]", helper.get("lanveria_godsdk", "pmodes"));
	}

	@Test
	public void payThroughThePluginOfThePmodeAnswersUnpaid() throws Exception {
		// requestGodSDKPay takes no parameter; it reads pay_params and pay_pmode from this
		// storage.
		helper.set("lanveria_godsdk", "pay_params", "{\"appName\":\"ddz\",\"amount\":\"6.00\",\"productName\":\"gold\",\"orderId\":\"o1\"}");
		helper.set("lanveria_godsdk", "pay_pmode", "617");
		// SDKCore's default UNPAID is answered as ret 1. The intent it got carries amount and
		// orderId under its own extra names and has no pay_code.
		assertEquals("{\"ret\":1}", callAndAwait("requestGodSDKPay", null, "payResult"));
		assertEquals("6.00", SDKCore.lastPayIntent.getStringExtra("order_amount"));
		assertEquals("o1", SDKCore.lastPayIntent.getStringExtra("cp_order_id"));
		assertFalse(SDKCore.lastPayIntent.hasExtra("pay_code"));
	}

	@Test
	public void payAnswersPaidAndClosedAsTheChannelSays() throws Exception {
		helper.set("lanveria_godsdk", "pay_params", "{\"orderId\":\"o2\"}");
		helper.set("lanveria_godsdk", "pay_pmode", "265");
		// AlipayPlugin's answer 20000 maps to ret 0 and 20101 to ret 2; in both cases the plugin
		// receives pay_params as unchanged text.
		AlipayPlugin.payAnswer = 20000;
		assertEquals("{\"ret\":0}", callAndAwait("requestGodSDKPay", null, "payResult"));
		AlipayPlugin.payAnswer = 20101;
		assertEquals("{\"ret\":2}", callAndAwait("requestGodSDKPay", null, "payResult"));
		assertTrue(StandInPlugin.told.contains("Alipay pay {\"orderId\":\"o2\"}"));
	}

	@Test
	public void payWithBadParamsOrAnUnknownPmodeFails() throws Exception {
		// These params lack amount and orderId; the pay answers ret 1 and SDKCore never gets an
		// intent.
		helper.set("lanveria_godsdk", "pay_params", "{\"appName\":\"ddz\",\"productName\":\"gold\"}");
		helper.set("lanveria_godsdk", "pay_pmode", "617");
		assertEquals("{\"ret\":1}", callAndAwait("requestGodSDKPay", null, "payResult"));
		assertNull(SDKCore.lastPayIntent);

		// 999 is not among the loaded pmodes, and it too answers ret 1.
		helper.set("lanveria_godsdk", "pay_pmode", "999");
		assertEquals("{\"ret\":1}", callAndAwait("requestGodSDKPay", null, "payResult"));
	}

	@Test
	public void payFailsAtOnceWhenTheUcSdksInitFailed() throws Exception {
		// Set before a fresh start, where the UC SDK's init reads it; pay then answers ret 1 at
		// once and sends no intent, even though amount is present.
		UCGameSdk.initStatus = -100;
		helper = GameTestHelper.start();
		helper.set("lanveria_godsdk", "pay_params", "{\"appName\":\"ddz\",\"amount\":\"6.00\",\"productName\":\"gold\"}");
		helper.set("lanveria_godsdk", "pay_pmode", "617");
		assertEquals("{\"ret\":1}", callAndAwait("requestGodSDKPay", null, "payResult"));
		assertNull(SDKCore.lastPayIntent);
	}

	@Test
	public void signInAndSwitchAccountAnswerWithTheChannelsUser() throws Exception {
		// guidTag under LoginStrategy chooses the channel; with no signed-in QQ user the answer is
		// flag 0.
		helper.set("LoginStrategy", "guidTag", "qq");
		assertEquals("{flag=0, guidTag=qq}", json(callAndAwait("startThirdPartyLogin", null, "startThirdPartyLogin")));

		QQPlugin.signInUser = "u1";
		assertEquals("{flag=1, guidTag=qq, open_id=u1}",
				json(callAndAwait("startThirdPartyLogin", null, "startThirdPartyLogin")));
		QQPlugin.signInUser = "u2";
		assertEquals("{flag=1, guidTag=qq, open_id=u2}",
				json(callAndAwait("startThirdPartySwitchAccount", null, "startThirdPartySwitchAccount")));

		// wx is not among the login tags, which hold only qq, so both sign-in and switch answer
		// flag 0.
		helper.set("LoginStrategy", "guidTag", "wx");
		assertEquals("{flag=0, guidTag=wx}", json(callAndAwait("startThirdPartyLogin", null, "startThirdPartyLogin")));
		assertEquals("{flag=0, guidTag=wx}",
				json(callAndAwait("startThirdPartySwitchAccount", null, "startThirdPartySwitchAccount")));
	}

	@Test
	public void switchAccountSupportIsTheChannels() throws Exception {
		// Here the tag arrives as the method's parameter instead of from storage.
		assertEquals("{\"isSupport\":1}", callAndAwait("isGodSDKSupportSwitchAccount", "qq", "isGodSDKSupportSwitchAccount"));
		assertEquals("{\"isSupport\":0}", callAndAwait("isGodSDKSupportSwitchAccount", "wx", "isGodSDKSupportSwitchAccount"));
	}

	@Test
	public void theSdksOwnLogoutAndSwitchReachLua() throws Exception {
		helper.clear("godsdkSDKLogout");
		helper.clear("godsdkSDKSwitchAccount");
		// A logout or switch started by the plugin itself reaches Lua as an event, with no Lua
		// call before it.
		QQPlugin.sdkLogout();
		assertEquals("{flag=0, loginTag=qq}", json(helper.awaitEvent("godsdkSDKLogout", 5000)));
		QQPlugin.sdkSwitchAccount("u3");
		assertEquals("{flag=1, loginTag=qq, userId=u3}", json(helper.awaitEvent("godsdkSDKSwitchAccount", 5000)));
	}

	@Test
	public void quitFinishesAtOnceAndTheDestroyReleasesAndEndsTheProcess() throws Exception {
		// The quit finishes the activity at once; the later destroy releases Alipay and kills the
		// process, as ShadowProcess records.
		helper.call("requestGodSDKQuit");
		assertTrue(helper.game.isFinishing());
		helper.controller.pause().stop().destroy();
		assertTrue(StandInPlugin.told.contains("Alipay release"));
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void exitAdAnswersAtOnceWithoutAdChannels() throws Exception {
		// With no ad channel loaded, the exit request answers state 1 right away.
		assertEquals("{\"state\":1}", callAndAwait("requestGodSdkADS", null, "requestExitGame"));
	}

	@Test
	public void specialMethodReachesThePluginMethodOfThatName() throws Exception {
		// With acceptExec set, UCGameSdk accepts the exec, so the answer has code 1 and flag 1.
		// The method key names the action, and the remaining JSON goes into the bundle as text.
		UCGameSdk.acceptExec = true;
		helper.set("lanveria_godsdk", "special_method", "{\"method\":\"uploadScore\",\"score\":\"1200\"}");
		assertEquals("{code=1, flag=1, method=uploadScore, pmode=617}",
				json(callAndAwait("callSpecialMethod", null, "godsdkSDKSpecialMethodCall")));
		assertEquals("exec_upload_board_data", UCGameSdk.lastExecAction);
		assertEquals("{\"score\":\"1200\"}", UCGameSdk.lastExecBundle.getString("key_upload_board_data_json"));
	}

	@Test
	public void refusedMissingOrNamelessSpecialMethodsSendNoEvent() throws Exception {
		// With acceptExec false the exec still reaches UCGameSdk but is refused, and no event is
		// sent.
		helper.set("lanveria_godsdk", "special_method", "{\"method\":\"openBroad\"}");
		assertNull(callAndSeeNoEvent("callSpecialMethod", "godsdkSDKSpecialMethodCall"));
		assertEquals("exec_open_board", UCGameSdk.lastExecAction);

		// Reset so that the last assertion shows neither the unknown nor the nameless method
		// reached UCGameSdk.
		UCGameSdk.lastExecAction = null;
		helper.set("lanveria_godsdk", "special_method", "{\"method\":\"noSuchMethod\"}");
		assertNull(callAndSeeNoEvent("callSpecialMethod", "godsdkSDKSpecialMethodCall"));
		helper.set("lanveria_godsdk", "special_method", "{\"score\":\"1\"}");
		assertNull(callAndSeeNoEvent("callSpecialMethod", "godsdkSDKSpecialMethodCall"));
		assertNull(UCGameSdk.lastExecAction);
	}

	@Test
	public void alipayAccountAndAppChecksFollowTheInstalledApp() throws Exception {
		// One second of main looper time lets the account check started at launch write its result
		// before it is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("0", helper.get("_AlixCheckAccountResult", "result"));
		assertEquals("{\"flag\":0}", callAndAwait("isZFBAppSupportPaymentForLua", null, "isZFBAppSupportPaymentForLua"));

		install(AlipayPlugin.PACKAGE);
		helper = GameTestHelper.start();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals("1", helper.get("_AlixCheckAccountResult", "result"));
		assertEquals("{\"flag\":1}", callAndAwait("isZFBAppSupportPaymentForLua", null, "isZFBAppSupportPaymentForLua"));
	}

	@Test
	public void alipaySigningOpensTheUrlOrToastsWhenNothingCanOpenIt() throws Exception {
		// A url in JSON is opened as an ACTION_VIEW intent with that data.
		helper.call("callZFBSigned", "{\"url\":\"alipays://platformapi/startapp?appId=1\"}");
		Intent opened = shadowOf(helper.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("alipays://platformapi/startapp?appId=1", opened.getDataString());

		// Text that is not JSON opens nothing and shows no toast.
		helper.call("callZFBSigned", "not json");
		assertNull(shadowOf(helper.game).getNextStartedActivity());
		assertNull(ShadowToast.getLatestToast());

		// checkActivities(true) makes starting an activity that nothing handles fail, so the url
		// cannot be opened and a toast with empty text is shown instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		helper.call("callZFBSigned", "{\"url\":\"alipays://platformapi/startapp?appId=1\"}");
		assertEquals("", ShadowToast.getTextOfLatestToast());
	}
}
