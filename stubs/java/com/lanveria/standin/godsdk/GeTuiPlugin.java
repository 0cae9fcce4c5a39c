package com.lanveria.standin.godsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.igexin.sdk.PushConsts;
import com.lanveria.godsdk.callback.PushListener;
import com.lanveria.godsdk.callback.SDKListener;
import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.PushPluginProtocol;

import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the GeTui push plugin and its push service: once push is turned on, the service
 * registers (one second) and hands the app's receiver a client id; {@link #push} plays a payload
 * that the push server sends.
 */
public class GeTuiPlugin extends StandInPlugin implements PushPluginProtocol {
	/** The client id this service issues. */
	public static final String CLIENT_ID = "cid-" + UUID.randomUUID().toString().replace("-", "");

	/**
	 * Built in initSDK from the getui_appid parameter. Until then it is null, so turnOnPush and
	 * push broadcast an intent with no action.
	 */
	private static String sAction;

	public GeTuiPlugin() {
		super("GeTui");
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		return type == PluginType.SDK || type == PluginType.PUSH ? this : null;
	}

	@Override
	public boolean initSDK(Activity activity, Map<String, String> parameters, SDKListener initListener) {
		sAction = PushConsts.ACTION_PREFIX + parameters.get("getui_appid");
		return super.initSDK(activity, parameters, initListener);
	}

	@Override
	public void turnOnPush(final Activity activity, PushListener listener) {
		tell("turnOnPush");
		final Context app = activity.getApplicationContext();
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			public void run() {
				Intent intent = new Intent(sAction).setPackage(app.getPackageName());
				intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_CLIENTID);
				intent.putExtra(PushConsts.KEY_CLIENT_ID, CLIENT_ID);
				app.sendBroadcast(intent);
			}
		}, 1000);
	}

	/** The push server sends this payload to the app. */
	public static void push(Context context, String payload) {
		Intent intent = new Intent(sAction).setPackage(context.getPackageName());
		intent.putExtra(PushConsts.CMD_ACTION, PushConsts.GET_MSG_DATA);
		intent.putExtra(PushConsts.KEY_PAYLOAD, payload.getBytes());
		context.sendBroadcast(intent);
	}
}
