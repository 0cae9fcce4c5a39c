package com.lanveria.standin.godsdk;

import android.app.Activity;

import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the WeChat channel plugin (pmode "171"): a pay answers unpaid; pay and share are
 * supported only while the WeChat app is installed (a test installs it with its own call); a
 * share to the installed app is handed over and answered done, and kept in {@link #sent}.
 */
public class WechatPlugin extends StandInPlugin implements IAPPluginProtocol {
	public static final String PACKAGE = "com.tencent.mm";

	/** What was handed to WeChat: the send method's map, with "method". */
	public static final List<Map<String, Object>> sent = Collections
			.synchronizedList(new ArrayList<Map<String, Object>>());

	public WechatPlugin() {
		super("WeChat");
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		return type == PluginType.SDK || type == PluginType.IAP ? this : null;
	}

	@Override
	public String isLoginRequired() {
		return null;
	}

	@Override
	public String getPmode() {
		return "171";
	}

	@Override
	public void pay(Activity activity, String params, IAPListener listener) {
		// This pay never opens WeChat and always answers code 20102, installed or not, while a
		// real WeChat pay hands the order to the WeChat app.
		tell("pay " + params);
		answerPay(listener, getPmode(), 20102);
	}

	public Object isWXAppSupportPayment(Map<String, Object> map, SpecialMethodListener listener) {
		return isInstalled(PACKAGE);
	}

	public Object isSupportSendToFriendsCircle(Map<String, Object> map, SpecialMethodListener listener) {
		return isInstalled(PACKAGE);
	}

	public Object sendText(Map<String, Object> map, SpecialMethodListener listener) {
		return send("sendText", map, listener);
	}

	public Object sendWebPageWithThumb(Map<String, Object> map, SpecialMethodListener listener) {
		return send("sendWebPageWithThumb", map, listener);
	}

	public Object sendImage(Map<String, Object> map, SpecialMethodListener listener) {
		return send("sendImage", map, listener);
	}

	private Object send(String method, Map<String, Object> map, SpecialMethodListener listener) {
		boolean installed = isInstalled(PACKAGE);
		tell(method + (installed ? " sent" : " not installed"));
		// A real share opens WeChat; here the caller's map only gains a "method" key and is
		// stored.
		if (installed) {
			map.put("method", method);
			sent.add(map);
		}
		answer(listener, method, installed, null);
		return null;
	}
}
