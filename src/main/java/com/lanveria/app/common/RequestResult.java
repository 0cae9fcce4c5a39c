/*
 * Holds a request's outcome code and returned text, with failure as the default.
 */
package com.lanveria.app.common;

/**
 * 说明：网络请求的结果，code 1 成功，0 或 -1 失败，retStr 为服务器返回或错误信息。
 * 
 */
public class RequestResult {
	public int code = -1;
	public String retStr = "";
}
