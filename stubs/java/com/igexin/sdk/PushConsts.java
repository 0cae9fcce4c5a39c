package com.igexin.sdk;

/**
 * Stand-in for the GeTui push SDK's constants: the push service's broadcast to the app's
 * receiver (action "com.igexin.sdk.action." + appid) carries "action" = GET_MSG_DATA with the
 * payload bytes under "payload", or GET_CLIENTID with the client id under "clientid".
 */
public class PushConsts {
	public static final String CMD_ACTION = "action";
	public static final int GET_MSG_DATA = 10001;
	public static final int GET_CLIENTID = 10002;
	public static final String KEY_PAYLOAD = "payload";
	public static final String KEY_CLIENT_ID = "clientid";
	public static final String ACTION_PREFIX = "com.igexin.sdk.action.";
}
