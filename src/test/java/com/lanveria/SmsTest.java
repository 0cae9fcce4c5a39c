/*
 * Tests the SMS pay, plain SMS, contacts and dialling bridges against Robolectric's SMS manager,
 * package manager and content providers. Pay and SMS calls take JSON, from IAPPayInfo or as a call
 * argument, and send through SmsManager with a sent PendingIntent. radio() then plays the
 * network's answer by sending that intent with a result code. Results reach Lua as events, or as
 * CallResult when no event is raised. Contacts come from PhoneContacts registered under the
 * contacts and SIM authorities, and reading the SIM depends on the telephony shadow's SIM state.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.android.internal.telephony.ISms;
import com.lanveria.iloveddz.uc.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Proxy;

/** SMS pay, SMS, contacts and dialling. */
@RunWith(AppTestRunner.class)
public class SmsTest {
	private GameTestHelper helper;

	/**
	 * The confirm dialog shows pname and pamount with "元" appended; the bad-input test blanks the
	 * amount to "" to take the no-price path.
	 */
	private static final String PAY = "{\"pmode\":31,\"orderid\":\"O1\",\"address\":\"10661234\",\"content\":\"PAY O1\","
			+ "\"pamount\":\"6\",\"pname\":\"60万金币\"}";

	private ShadowSmsManager.TextSmsParams lastSms() {
		return shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
	}

	/** The radio's part: it reports the send result through the sent PendingIntent. */
	private void radio(int resultCode) throws Exception {
		// Sending with a code delivers it as the result code to whatever receiver the game
		// registered for this SMS.
		lastSms().getSentIntent().send(resultCode);
		helper.idle();
	}

	private String toast(int id) {
		return helper.game.getString(id);
	}

	/**
	 * Clearing payResult first means awaitEvent can only see this call's answer. When no dialog
	 * opens, the dialog returned is an earlier one, which the assertSame checks rely on.
	 */
	private Dialog pay(String method, String json) throws Exception {
		helper.clear("payResult");
		helper.set("IAPPayInfo", "json_data", json);
		helper.call(method);
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void bareCodePaySendsTheSmsAfterOk() throws Exception {
		helper = GameTestHelper.start();
		Dialog dialog = pay("StartBareCodePay", PAY);
		assertEquals("60万金币", ((TextView) dialog.findViewById(R.id.pnameTx)).getText().toString());
		assertEquals("6元", ((TextView) dialog.findViewById(R.id.pnumTx)).getText().toString());

		// Nothing is sent before OK; a successful radio result gives ret 0 and the success toast.
		dialog.findViewById(R.id.ok_btn).performClick();
		assertEquals("10661234", lastSms().getDestinationAddress());
		assertEquals("PAY O1", lastSms().getText());
		radio(Activity.RESULT_OK);
		assertEquals("{\"ret\":0}", helper.awaitEvent("payResult", 5000));
		assertEquals(toast(R.string.lanveria_pay_success), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hfbLuoMaPayCancelFailureAndBadInput() throws Exception {
		helper = GameTestHelper.start();
		// Cancel answers ret 2 with the cancel toast, and no SMS is ever sent.
		pay("StartHFBLuoMaPay", PAY).findViewById(R.id.cancel_btn).performClick();
		assertEquals("{\"ret\":2}", helper.awaitEvent("payResult", 5000));
		assertEquals(toast(R.string.lanveria_pay_cancel), ShadowToast.getTextOfLatestToast());
		assertNull(lastSms());

		pay("StartHFBLuoMaPay", PAY).findViewById(R.id.ok_btn).performClick();
		// A radio error answers ret 1 with the failure toast.
		radio(SmsManager.RESULT_ERROR_RADIO_OFF);
		assertEquals("{\"ret\":1}", helper.awaitEvent("payResult", 5000));
		assertEquals(toast(R.string.lanveria_pay_faile), ShadowToast.getTextOfLatestToast());

		// Bad JSON, or a product without a price: failure at once, no dialog.
		Dialog last = ShadowDialog.getLatestDialog();
		assertSame(last, pay("StartHFBLuoMaPay", "{pmode"));
		assertEquals("{\"ret\":1}", helper.awaitEvent("payResult", 5000));
		assertSame(last, pay("StartBareCodePay", PAY.replace("\"6\"", "\"\"")));
		assertEquals("{\"ret\":1}", helper.awaitEvent("payResult", 5000));
	}

	@Test
	public void smsIsSentAndAnswered() throws Exception {
		helper = GameTestHelper.start();
		helper.call("sendCommonSMS", "{\"phoneNum\":\"13800000000\",\"content\":\"hello\"}");
		assertEquals("13800000000", lastSms().getDestinationAddress());
		assertEquals("hello", lastSms().getText());
		radio(Activity.RESULT_OK);
		// Success raises the event with an empty payload. Failure raises none (awaitEvent gives
		// null) and leaves CallResult at 1.
		assertEquals("", helper.awaitEvent("sendCommonSMS", 5000));
		// Any other result of the radio (no service here) is a failure too.
		helper.call("sendCommonSMS", "{\"phoneNum\":\"13800000000\",\"content\":\"hello\"}");
		radio(SmsManager.RESULT_ERROR_NO_SERVICE);
		assertNull(helper.awaitEvent("sendCommonSMS", 5000));
		assertEquals(1, helper.getInt("sendCommonSMS", "CallResult", -1));

		// A long text goes out in parts (70 characters at most for Chinese); the radio's error is a failure.
		// Dividing asks the phone's SMS service for its subscription (1) and format (GSM, not IMS).
		ShadowServiceManager.addBinderService("isms", ISms.class, (ISms) Proxy.newProxyInstance(
				ISms.class.getClassLoader(), new Class<?>[] { ISms.class }, (proxy, method, args) -> {
					Class<?> type = method.getReturnType();
					return type == int.class ? 1 : type == boolean.class ? (Object) false : new Binder();
				}));
		// The 100 characters exceed one message. Divided, they go out as parts of 67 and 33, since
		// a concatenation header leaves 67 UCS-2 characters per part, so the last part sent is
		// text.substring(67).
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 100; i++) {
			text.append('字');
		}
		helper.call("sendSmsByRegister", "{\"toPhone\":\"10690000\",\"smsContext\":\"" + text + "\"}");
		assertEquals("10690000", lastSms().getDestinationAddress());
		assertEquals(text.substring(67), lastSms().getText());
		radio(SmsManager.RESULT_ERROR_GENERIC_FAILURE);
		assertNull(helper.awaitEvent("sendSmsByRegister", 5000));
		assertEquals(1, helper.getInt("sendSmsByRegister", "CallResult", -1));
		// Each answered send has let go of its result receiver.
		assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(
				new Intent("LANVERIA_NEW_DDZ_SENT_SMS_ACTION")));
	}

	@Test
	public void smsWithoutNumberFailsAtOnce() throws Exception {
		helper = GameTestHelper.start();
		// An empty number, like empty content below, fails at once without reaching the SMS
		// manager.
		helper.call("sendCommonSMS", "{\"phoneNum\":\"\",\"content\":\"hello\"}");
		assertNull(helper.awaitEvent("sendCommonSMS", 5000));
		assertEquals(1, helper.getInt("sendCommonSMS", "CallResult", -1));
		helper.call("sendSmsByRegister", "{\"toPhone\":\"10690000\",\"smsContext\":\"\"}");
		assertNull(helper.awaitEvent("sendSmsByRegister", 5000));
		assertEquals(1, helper.getInt("sendSmsByRegister", "CallResult", -1));

		// A phone without SMS service refuses to divide a long text: the send fails at once.
		String text = new String(new char[100]).replace('\0', '字');
		helper.call("sendCommonSMS", "{\"phoneNum\":\"13800000000\",\"content\":\"" + text + "\"}");
		assertNull(helper.awaitEvent("sendCommonSMS", 5000));
		assertEquals(1, helper.getInt("sendCommonSMS", "CallResult", -1));
		helper.call("sendSmsByRegister", "{\"toPhone\":\"10690000\",\"smsContext\":\"" + text + "\"}");
		assertNull(helper.awaitEvent("sendSmsByRegister", 5000));
		assertEquals(1, helper.getInt("sendSmsByRegister", "CallResult", -1));
		assertNull(lastSms());
	}

	/** Installs an app of the phone whose activity answers the filter. */
	private void install(String pkg, IntentFilter filter) throws Exception {
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		ComponentName app = new ComponentName(pkg, pkg + ".Main");
		pm.addActivityIfNotPresent(app);
		pm.addIntentFilterForActivity(app, filter);
	}

	@Test
	public void openSMSListOpensTheSmsApp() throws Exception {
		helper = GameTestHelper.start();
		// With activity checking on, starting an intent that no installed activity answers fails
		// the way it would on a phone.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		IntentFilter sms = new IntentFilter(Intent.ACTION_MAIN);
		sms.addCategory(Intent.CATEGORY_DEFAULT);
		sms.addDataType("vnd.android-dir/mms-sms");
		install("com.phone.mms", sms);
		helper.call("openSMSList");
		Intent opened = shadowOf(helper.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, opened.getAction());
		assertEquals("vnd.android-dir/mms-sms", opened.getType());
	}

	@Test
	public void autoDialOpensTheDialerOrSaysItCannot() throws Exception {
		helper = GameTestHelper.start();
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		helper.call("autoDial", "{\"tel\":\"400-800-1234\"}");
		// With no dialler installed nothing is started and the not-supported toast appears.
		assertNull(shadowOf(helper.game).getNextStartedActivity());
		assertEquals(toast(R.string.lanveria_not_support_telephone), ShadowToast.getTextOfLatestToast());

		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		install("com.phone.dialer", dial);
		helper.call("autoDial", "{\"tel\":\"400-800-1234\"}");
		Intent opened = shadowOf(helper.game).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, opened.getAction());
		// The dashes are stripped from the number before it goes into the tel: URI.
		assertEquals(Uri.parse("tel:4008001234"), opened.getData());
	}

	/** The phone's contacts store (authority com.android.contacts) and SIM (authority icc). */
	public static class PhoneContacts extends ContentProvider {
		/**
		 * Contact 3 has no rows in DATA, so the results leave it out.
		 */
		static final String[][] CONTACTS = { { "1", "张三" }, { "2", "李四" }, { "3", "No number" } };
		// contact id, kind, value
		static final String[][] DATA = { { "1", "phones", "138-0000 0001" }, { "1", "phones", "13900000002" },
				{ "1", "emails", "zs@example.com" }, { "2", "phones", "13700000003" } };
		/**
		 * A SIM row keeps its emails as one comma-separated string; null means none.
		 */
		static final String[][] SIM = { { "1", "SIM甲", "10086", "a@example.com,b@example.com" },
				{ "2", "SIM乙", "10010", null }, { "3", "SIM丙", "10000", null } };

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getPath();
			if (path.equals("/adn")) {
				MatrixCursor sim = new MatrixCursor(new String[] { "_id", "name", "number", "emails" });
				for (String[] row : SIM) {
					sim.addRow(row);
				}
				return sim;
			}
			if (path.equals("/contacts")) {
				MatrixCursor contacts = new MatrixCursor(new String[] { "_id", "display_name" });
				for (String[] row : CONTACTS) {
					contacts.addRow(row);
				}
				return contacts;
			}
			MatrixCursor data = new MatrixCursor(new String[] { "data1" });
			for (String[] row : DATA) {
				if (path.equals("/data/" + row[1]) && selection.equals("contact_id = " + row[0])) {
					data.addRow(new Object[] { row[2] });
				}
			}
			return data;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private JSONObject contacts(String param) throws Exception {
		helper.clear("getContacts");
		helper.call("getContacts", param);
		return new JSONObject(helper.awaitEvent("getContacts", 5000));
	}

	private void simState(int state) {
		TelephonyManager tm = (TelephonyManager) helper.game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setSimState(state);
	}

	@Test
	public void getContactsReadsThePhoneAndTheSim() throws Exception {
		helper = GameTestHelper.start();
		Robolectric.setupContentProvider(PhoneContacts.class, "com.android.contacts");
		Robolectric.setupContentProvider(PhoneContacts.class, "icc");
		simState(TelephonyManager.SIM_STATE_READY);
		// From 0, the phone's two contacts that have data come first, then the three SIM entries,
		// 2 + 3 = 5. Phone numbers lose their dashes and spaces.
		JSONObject result = contacts("{\"from\":0}");
		assertEquals("1", result.getString("state"));
		assertEquals(0, result.getInt("from"));
		JSONArray all = new JSONArray(result.getString("contactsInfo"));
		assertEquals(5, all.length());
		assertEquals("{\"id\":\"1\",\"name\":\"张三\",\"phoneNums\":[\"13800000001\",\"13900000002\"],"
				+ "\"emailAdds\":[\"zs@example.com\"]}", all.getJSONObject(0).toString());
		assertEquals("李四", all.getJSONObject(1).getString("name"));
		assertEquals("{\"id\":\"1\",\"name\":\"SIM甲\",\"phoneNums\":[\"10086\"],"
				+ "\"emailAdds\":[\"a@example.com\",\"b@example.com\"]}", all.getJSONObject(2).toString());
	}

	@Test
	public void getContactsPagesTheSimAndNeedsAReadySim() throws Exception {
		helper = GameTestHelper.start();
		Robolectric.setupContentProvider(PhoneContacts.class, "icc");
		simState(TelephonyManager.SIM_STATE_READY);
		// From 1 reads only the SIM, so no contacts provider is needed; one item per page at
		// offset 1 returns the second SIM row.
		JSONObject page = contacts("{\"from\":1,\"itemsPerPage\":1,\"offset\":1}");
		assertEquals(1, page.getInt("from"));
		JSONArray sim = new JSONArray(page.getString("contactsInfo"));
		assertEquals(1, sim.length());
		assertEquals("SIM乙", sim.getJSONObject(0).getString("name"));

		// Without a ready SIM the answer is state "0" with empty contactsInfo, and from is still
		// echoed back.
		simState(TelephonyManager.SIM_STATE_ABSENT);
		assertEquals("{\"contactsInfo\":\"\",\"from\":1,\"state\":\"0\"}", contacts("{\"from\":1}").toString());
	}
}
