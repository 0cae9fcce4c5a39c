/*
 * Sends one local file to a server as a multipart/form-data POST and returns the outcome in a
 * RequestResult. upload writes two text fields, time and sigkey, which nonAsciiToUnicode escapes
 * and addParam formats. It then writes the file part and reads the reply body when the status is
 * 200. The code field is 1 on success with the body in retStr, 0 after an I/O or connect-timeout
 * error while sending, and -1 for other failures.
 */
package com.lanveria.app.file;

import com.lanveria.app.common.RequestResult;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;

import org.apache.http.conn.ConnectTimeoutException;

public class FileUpload {
	private static final String TAG = "FileUpload";

	/**
	 * Builds one text part: the boundary line, a Content-Disposition header naming key, a blank
	 * line, then value, each ended by lineEnd.
	 */
	private String addParam(String key, String value, String twoHyphens,
			String boundaryStr, String lineEnd) {
		StringBuilder ret = new StringBuilder(String.valueOf(twoHyphens));
		ret.append(boundaryStr);
		ret.append(lineEnd);
		ret.append("Content-Disposition: form-data; name=\"");
		ret.append(key);
		ret.append("\"");
		ret.append(lineEnd);
		ret.append(lineEnd);
		ret.append(value);
		ret.append(lineEnd);
		return ret.toString();
	}

	private String nonAsciiToUnicode(String str)
	{
		char[] chr = str.toCharArray();
		StringBuilder ret = new StringBuilder("");
		for (int i = 0; i < chr.length; i++) {
			if (chr[i] >= 0 && chr[i] <= 127) {
				ret.append(str.charAt(i));
			} else {
				ret.append("\\u" + Integer.toHexString(chr[i]));
			}
		}
		return ret.toString();
	}

	public RequestResult upload(String urlServer, String filepath, String filename, int timeoutMillisec, String time, String sigkey,
			String column, String type) {
		RequestResult ret = new RequestResult();
		HttpURLConnection conn;
		try {
			String end = "\r\n";
			String twoHyphens = "--";
			String boundary = "*****";
			// Raises any timeout below 5000 ms to 5000; for example, 2000 becomes 5000.
			if (timeoutMillisec < 5000) {
				timeoutMillisec = 5000;
			}
			File file = new File(filepath);
			FileInputStream fileInputStream;
			try {
				fileInputStream = new FileInputStream(file);
			} catch (FileNotFoundException e) {
				ret.code = -1;
				return ret;
			}

			URL url = new URL(urlServer);
			conn = (HttpURLConnection)url.openConnection();
			conn.setConnectTimeout(timeoutMillisec);
			conn.setDoInput(true); // 允许输入流
			conn.setDoOutput(true); // 允许输出流
			conn.setUseCaches(false); // 不允许使用缓存
			conn.setRequestMethod("POST"); // 请求方式
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type", "multipart/form-data;"
					+ "boundary=" + boundary);

			DataOutputStream ds = new DataOutputStream(conn.getOutputStream());

			// DataOutputStream.writeBytes keeps only the low byte of each char, so non-ASCII text
			// is escaped first to reach the server as readable escapes.
			String uriTime = nonAsciiToUnicode(time); 
			String uriSiggkey = nonAsciiToUnicode(sigkey);

			ds.writeBytes(addParam("time", uriTime, twoHyphens, boundary, end));
			ds.writeBytes(addParam("sigkey", uriSiggkey, twoHyphens, boundary, end));
			ds.writeBytes(twoHyphens + boundary + end);
			ds.writeBytes("Content-Disposition: form-data; " + "name=\""
					+ column + "\";filename=\"" + filename + "\"" + end);
			ds.writeBytes("Content-Type: " + type + end);
			ds.writeBytes("Content-Transfer-Encoding: binary" + end);
			ds.writeBytes("" + end);
			// Chunk size follows available(), capped at 1 MiB (1048576 bytes); the loop ends when
			// read returns 0 or -1.
			int bufferSize = Math.min(fileInputStream.available(), 1048576);
			byte[] buffer = new byte[bufferSize];

			// 读取文件
			int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			
			while (bytesRead > 0) {
				ds.write(buffer, 0, bytesRead);
				bufferSize = Math.min(fileInputStream.available(), 1048576);
				bytesRead = fileInputStream.read(buffer, 0, bufferSize);
			}

			ds.writeBytes(end);
			// The closing boundary ends with two extra hyphens, which marks the end of the
			// multipart body.
			ds.writeBytes(twoHyphens + boundary + twoHyphens + end);
			fileInputStream.close();
			ds.flush();
			ds.close();
			
		} catch (MalformedURLException e) // 建立URL失败
		{
			ret.code = -1;
			return ret;
		} catch (ProtocolException e)
		{
			ret.code = -1;
			ret.retStr = e.toString();
			return ret;
		} catch (ConnectTimeoutException e) //连接超时
		{
			ret.code = 0;
			ret.retStr = e.toString();
			return ret;
		} catch (ArrayIndexOutOfBoundsException e) {
			ret.code = -1;
			ret.retStr = e.toString();
			return ret;
		} catch (IOException e) {
			ret.code = 0;
			ret.retStr = e.toString();
			return ret;
		} 

		StringBuilder sb = new StringBuilder();
		int res = 0;
		try {
			res = conn.getResponseCode();
		} catch (IOException e) {
			ret.code = -1;
			return ret;
		}

		if (res == HttpURLConnection.HTTP_OK) {
			InputStream in = null;
			try {
				in = conn.getInputStream();
			} catch (IOException e1) {
				ret.code = -1;
				return ret;
			}

			BufferedReader reader = new BufferedReader(
					new InputStreamReader(in));

			while (true) {
				String line = null;
				try {
					line = reader.readLine();
				} catch (IOException e) {
					ret.code = -1;
					return ret;
				}

				if (line == null) {
					break;
				}
				// Lines are joined without separators, so a multi-line reply comes back as one
				// line.
				sb.append(line);
			}

			try {
				reader.close();
			} catch (IOException e) {
				ret.code = -1;
				return ret;
			}
			conn.disconnect();
		} else {
			ret.code = -1;
			return ret;
		}
		ret.code = 1;
		ret.retStr = sb.toString();
		return ret;
	}
}
