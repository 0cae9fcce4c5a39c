/*
 * Success or failure callbacks for a special method called through
 * GodSDKAccount.callSpecialMethod.
 */
package com.lanveria.godsdk.callback;

import java.util.Map;

/**
 * Answer of a plugin's special method; the map holds at least "method".
 */
public interface SpecialMethodListener {
	void onCallSuccess(CallbackStatus status, Map map);

	void onCallFailed(CallbackStatus status, Map map);
}
