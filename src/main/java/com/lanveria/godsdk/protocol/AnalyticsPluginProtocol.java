/*
 * Contract for an analytics plugin. Each method mirrors one GodSDKAnalytics call, which forwards
 * to every registered plugin with the same arguments, so each plugin sees every event.
 */
package com.lanveria.godsdk.protocol;

import android.app.Activity;
import android.content.Context;

/**
 * An analytics channel; GodSDKAnalytics hands every call to each of them.
 */
public interface AnalyticsPluginProtocol {
	void setSessionContinueMillis(long millis);

	void setCatchUncaughtExceptions(Context context, boolean enabled);

	void onEvent(Context context, String eventId);

	void reportError(Context context, String errorId, String errorText);

	void onResumeSession(Activity activity);

	void onPauseSession(Activity activity);

	void onKillProcess(Context context);
}
