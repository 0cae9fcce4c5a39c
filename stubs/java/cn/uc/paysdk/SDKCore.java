package cn.uc.paysdk;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import cn.uc.paysdk.face.commons.Response;
import cn.uc.paysdk.face.commons.SDKCallbackListener;
import cn.uc.paysdk.face.commons.SDKError;

/**
 * Stand-in for the UC pay SDK: a pay answers unpaid (SDKError UNPAID) unless a test's own call
 * sets payAnswer; it keeps the last pay intent for a test to read.
 */
public class SDKCore {
	public static final int UNPAID = -500;

	/** UNPAID by default; 0 answers paid. */
	public static int payAnswer = UNPAID;
	public static Intent lastPayIntent;
	public static Application environment;

	public static void registerEnvironment(Application application) {
		environment = application;
	}

	/**
	 * Ignores the activity and the intent's contents, and answers at once on the caller's thread
	 * from payAnswer, with no payment screen.
	 */
	public static void pay(Activity activity, Intent intent, SDKCallbackListener listener) {
		lastPayIntent = intent;
		if (payAnswer == 0) {
			listener.onSuccessful(0, new Response(Response.LISTENER_TYPE_PAY));
		} else {
			listener.onErrorResponse(new SDKError(payAnswer, "unpaid"));
		}
	}
}
