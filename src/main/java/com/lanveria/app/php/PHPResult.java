/*
 * Holds the upload outcome code and the server reply; -1 until set.
 */
package com.lanveria.app.php;

/**
 * 说明：上传到PHP服务器的结果，code 0 表示服务器保存成功，json 为服务器返回的原文。
 * 
 */
public class PHPResult {
	public int code = -1;
	public String json = "";
}
