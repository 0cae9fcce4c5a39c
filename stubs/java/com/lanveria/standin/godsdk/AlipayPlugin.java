package com.lanveria.standin.godsdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.lanveria.godsdk.callback.IAPListener;
import com.lanveria.godsdk.callback.SpecialMethodListener;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.IAPPluginProtocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Alipay channel plugin (pmode "265"): a pay answers unpaid unless a test's own
 * call sets payAnswer; checkAccount answers, after the half second that the account check's round
 * trip takes, whether the Alipay app is installed.
 */
public class AlipayPlugin extends StandInPlugin implements IAPPluginProtocol {
	public static final String PACKAGE = "com.eg.android.AlipayGphone";
	public static final int UNPAID = 20102;

	/** UNPAID by default; 20000 answers paid, 20101 closed. */
	public static int payAnswer = UNPAID;

	public AlipayPlugin() {
		super("Alipay");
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
		return "265";
	}

	@Override
	public void pay(Activity activity, String params, IAPListener listener) {
		tell("pay " + params);
		answerPay(listener, getPmode(), payAnswer);
	}

	public Object checkAccount(Map<String, Object> map, final SpecialMethodListener listener) {
		boolean installed = isInstalled(PACKAGE);
		tell("checkAccount " + installed);
		final Map<String, Object> result = new HashMap<String, Object>();
		result.put("result", installed);
		// The answer always reports success (30000/1). Only the map's result entry tells whether
		// the app is installed.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				answer(listener, "checkAccount", true, result);
			}
		}, 500);
		return null;
	}
}
