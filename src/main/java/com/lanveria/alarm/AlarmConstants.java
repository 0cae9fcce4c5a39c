/*
 * Shared keys and codes that tie alarm scheduling to the receiver: each alarm intent carries
 * LANVERIA_ACTION_ALARM and stores one of the integer type codes under INTENT_TYPE, which the
 * receiver switches on.
 */
package com.lanveria.alarm;

public class AlarmConstants {
	
	/**
	 * 破产赠送
	 */
	public static final int TYPE_BANKRUPT_ALLOWANCE = 1;
	/**
	 * 接收到个推SDK的payload文本数据
	 */
	public static final int TYPE_GETUI_PAYLOAD_STRING = 2;
	/**
	 * 接收到个推SDK的payload json数据
	 */
	public static final int TYPE_GETUI_PAYLOAD_JSON = 3;
	/**
	 * 比赛开始提醒
	 */
	public static final int TYPE_MATCH_START_ALARM = 4;
	/**
	 * 预留，最大值
	 */
	public static final int TYPE_GETUI_PAYLOAD_RESERVED_MAX = 10;
	/**
	 * 广播定时器（PendingIntent）的RequestCode
	 */
	public static final int REQUEST_CODE_BROADCAST = 1;
	
	/**
	 * A missing key reads as 0, which matches no type code, so such broadcasts are ignored.
	 */
	public static final String INTENT_TYPE = "type";
	/**
	 * 破产赠送时显示在notification bar的提示文字key
	 */
	public static final String BUNDLE_KEY_TIPS = "tips";
	/**
	 * 破产赠送时显示在通知框的标题文字key
	 */
	public static final String BUNDLE_KEY_TITLE = "title";
	/**
	 * 破产赠送时显示在通知框的内容文字key
	 */
	public static final String BUNDLE_KEY_CONTENT = "content";
	/**
	 * 闹钟设置RequestCode
	 */
	public static final String BUNDLE_KEY_REQUESTCODE = "requestCode";
	
	public static final String LANVERIA_ACTION_ALARM = "com.lanveria.action.Alarm";
	
}
