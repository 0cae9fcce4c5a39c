/*
 * Reflection helpers that let callers invoke plugin methods that are in no protocol interface. A
 * method is found by name and an exact (Map, SpecialMethodListener) parameter list. The list form
 * of find returns the first plugin that has such a method. call invokes the method. A missing
 * method or a thrown error becomes a log line, plus an onCallFailed sent through the main-thread
 * helper.
 */
package com.lanveria.godsdk.core;

import com.lanveria.godsdk.callback.CallbackStatus;
import com.lanveria.godsdk.callback.SpecialMethodListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds and calls a plugin's special methods: its public methods shaped
 * {@code Object name(Map, SpecialMethodListener)}.
 */
class SpecialMethods {

	static Method find(Object plugin, String name) {
		if (plugin == null || name == null) {
			return null;
		}
		// getMethods covers public methods only, inherited ones included. The parameter types must
		// match exactly, so a method declared with HashMap or a listener subtype is not found. The
		// return type is not checked, and the first match in getMethods order wins.
		for (Method m : plugin.getClass().getMethods()) {
			Class<?>[] types = m.getParameterTypes();
			if (m.getName().equals(name) && types.length == 2 && types[0] == Map.class
					&& types[1] == SpecialMethodListener.class) {
				return m;
			}
		}
		return null;
	}

	/**
	 * Returns the first plugin in list order that has the method, or null when none has it.
	 */
	static Object find(List<?> plugins, String name) {
		for (Object plugin : plugins) {
			if (find(plugin, name) != null) {
				return plugin;
			}
		}
		return null;
	}

	/**
	 * Returns what the method returns. When the plugin has no such method or the method throws,
	 * the listener hears onCallFailed (30100, sub -1) with {"method"} and null is returned.
	 */
	static Object call(Object plugin, final String name, Map params, final SpecialMethodListener listener) {
		Method m = find(plugin, name);
		String error = "no special method " + name;
		if (m != null) {
			try {
				// An exception thrown inside the method arrives wrapped in
				// InvocationTargetException, so its cause is used in the message.
				return m.invoke(plugin, params, listener);
			} catch (InvocationTargetException e) {
				error = name + ": " + e.getCause();
			} catch (Exception e) {
				// Other failures, such as an access or argument error from invoke, are reported
				// with the exception itself.
				error = name + ": " + e;
			}
		}
		// The failure is always logged, whether or not a listener is present.
		GodSDK.getInstance().getDebugger().i(error);
		if (listener != null) {
			final String msg = error;
			// The error text is copied into a final local so the runnable can capture it.
			GodSDK.runOnMainThread(new Runnable() {
				public void run() {
					Map<String, Object> map = new HashMap<String, Object>();
					map.put("method", name);
					CallbackStatus status = CallbackStatus.obtain();
					status.setMainStatus(30100);
					status.setSubStatus(-1);
					status.setMsg(msg);
					listener.onCallFailed(status, map);
				}
			});
		}
		// Also returned when the method itself returns null, so a null result alone does not mean
		// failure.
		return null;
	}
}
