/*
 * Codes that specialCallBack writes into the result map: 1 marks success, -1 failure, and 0 the
 * failure flag.
 */
package com.lanveria.godsdk.core;

class UCPAYConstant {

	
	public static final int SPECIAL_METHOD_SUCCESS_CALL = 1;

	public static final int SPECIAL_METHOD_FAILED_CALL = -1;
	
	public static final int kTrue = 1;

	public static final int kFalse = 0;
	
	public static final int kNone = -1;
}
