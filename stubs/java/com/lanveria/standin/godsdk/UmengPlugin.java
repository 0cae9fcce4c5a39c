/*
 * Calls are only logged via tell, reportError dropping errorId; Umeng's SDK sends these sessions,
 * events and errors to its servers.
 */
package com.lanveria.standin.godsdk;

import android.app.Activity;
import android.content.Context;

import com.lanveria.godsdk.core.PluginType;
import com.lanveria.godsdk.protocol.AnalyticsPluginProtocol;

/**
 * Stand-in for the Umeng analytics plugin: keeps (in StandInPlugin.told, as "Umeng call args")
 * and logs every call it gets.
 */
public class UmengPlugin extends StandInPlugin implements AnalyticsPluginProtocol {

	public UmengPlugin() {
		super("Umeng");
	}

	@Override
	public Object getPluginByType(PluginType type) throws Exception {
		return type == PluginType.SDK || type == PluginType.ANALYTICS ? this : null;
	}

	@Override
	public void setSessionContinueMillis(long millis) {
		tell("setSessionContinueMillis " + millis);
	}

	@Override
	public void setCatchUncaughtExceptions(Context context, boolean enabled) {
		tell("setCatchUncaughtExceptions " + enabled);
	}

	@Override
	public void onEvent(Context context, String eventId) {
		tell("onEvent " + eventId);
	}

	@Override
	public void reportError(Context context, String errorId, String errorText) {
		tell("reportError " + errorText);
	}

	@Override
	public void onResumeSession(Activity activity) {
		tell("onResumeSession");
	}

	@Override
	public void onPauseSession(Activity activity) {
		tell("onPauseSession");
	}

	@Override
	public void onKillProcess(Context context) {
		tell("onKillProcess");
	}
}
