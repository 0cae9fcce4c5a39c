/*
 * Helpers that serve WebView resources from a local cache of activity files. Cached files live
 * under ACTIVITY_PATH, which is built lazily from external storage and the app's package name.
 * File names carry their version as "name.vN.ext"; getVersion, getName and getPostFix parse that
 * form, and it is used to delete older copies. Versions and activity ids come from URL query
 * parameters. Whitelisted resources are downloaded with Apache HttpClient, through the APN proxy
 * when one is set, and saved files are returned as WebResourceResponse streams.
 */
package com.lanveria.engineddz.activity;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.webkit.WebResourceResponse;

import com.lanveria.made.APNUtil;
import com.lanveria.made.AppActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.FileNameMap;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.params.ConnRoutePNames;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class ActivityWebViewUtil {
	private static final String[] POSTFIX_WHITELIST = new String[] { ".png",
			".jpg", ".jpeg", ".gif", ".js", ".css" };
	/**
	 * For "logo.v3.png" the three patterns give version 3, name "logo" and postfix ".png". Callers
	 * use matches(), so whitespace anywhere in the input makes the patterns fail.
	 */
	private static final String REGEX_VERSION = "\\S+\\.v(\\d+)\\.\\S+$";
	private static final String REGEX_POSTFIX = "\\S+\\.v\\d+(\\.\\S+)$";
	private static final String REGEX_NAME = "(\\S+)\\.v\\d+\\.\\S+$";
	public static final String VERSION_PARAM_KEY = "FRONTVER";
	public static final String UTF8 = "utf-8";
	/**
	 * Cache root that ends in a separator; it is null until one of the path builders first runs,
	 * and is reused after that.
	 */
	public static String ACTIVITY_PATH = null;

	/**
	 * Returns the number after "v=" in the first query parameter containing it, after spaces are
	 * removed; for example "id=7&v=12" gives 12. A missing query, a non-numeric value or a
	 * malformed URL all give -1.
	 */
	public static int getUrlVersion(String urlPath) {
		try {
			URL url = new URL(urlPath);
			String query = url.getQuery();
			String[] params = query.replace(" ", "").split("&");
			for (String p : params) {
				int index = p.lastIndexOf("v=");
				if (index != -1) {
					return Integer.valueOf(p.substring(index + "v=".length()));
				}
			}
			return -1;
		} catch (Exception e) {
		}
		return -1;
	}

	public static void printUrlParts(String urlPath) {
		try {
			URL url = new URL(urlPath);
			String authority = url.getAuthority();
			String file = url.getFile();
			String host = url.getHost();
			String path = url.getPath();
			int port = url.getPort();
			String protocol = url.getProtocol();
			String query = url.getQuery();
			String ref = url.getRef();
			String userInfo = url.getUserInfo();

		} catch (MalformedURLException e) {
		}
	}

	/**
	 * Builds ACTIVITY_PATH/<activityId>/<version>/<fileName> and creates the directories if
	 * needed; for example, id 12, version 3 and "a.png" give ".../activity/12/3/a.png". Returns
	 * null if mkdirs fails or if fileName such as "../x" resolves outside that directory.
	 */
	public static String getDestPathByIdAndVersion(int activityId, int version,
			String fileName) {
		if (ACTIVITY_PATH == null) {
			ACTIVITY_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "."
					+ AppActivity.mActivity.getPackageName()
					+ File.separator
					+ "user"
					+ File.separator
					+ "activity" + File.separator;
		}
		File destFile = new File(ACTIVITY_PATH + activityId + File.separator
				+ version);
		boolean isSuccess = true;
		if (!destFile.exists()) {
			isSuccess = destFile.mkdirs();
		}
		if (isSuccess) {
			File target = new File(destFile, fileName);
			if (!isInsideDir(destFile, target)) {
				return null;
			}
			return target.getAbsolutePath();
		}
		return null;
	}

	/**
	 * Compares canonical paths, so ".." is resolved before the check. The trailing separator keeps
	 * "/a/10" from counting as inside "/a/1", and the base directory itself counts as outside.
	 */
	private static boolean isInsideDir(File baseDir, File target) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String targetPath = target.getCanonicalPath();
			return targetPath.startsWith(basePath.endsWith(File.separator)
					? basePath : basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * For "logo.v3.png", deletes the sibling "logo.v2.png" if it exists. Versions of 1 or lower,
	 * and unversioned names, delete nothing, and any error is ignored.
	 */
	public static void deleteOneLowerVersionFile(String savePath) {
		try {
			File file = new File(savePath);
			String name = getName(file);
			String postFix = getPostFix(file.getName());
			
			int version = getVersion(savePath);
			
			int lowerVersion = version - 1;
			
			if(lowerVersion > 0){
				String lowerVersionPath = name + ".v" + lowerVersion + postFix;
				
				File lowerVersionFile = new File(file.getParentFile(), lowerVersionPath);
				if(lowerVersionFile.exists()){
					lowerVersionFile.delete();
				}
			}
		} catch (Exception e) {
		}
	}
	
	/**
	 * Deletes each sibling that has the same versioned name and a lower version, without comparing
	 * extensions; for "logo.v3.png" that includes "logo.v1.png" and "logo.v2.jpg".
	 */
	public static void deleteLowerVersionFiles(String savePath) {
		try {
			File file = new File(savePath);
			String name = getName(file);
			int version = getVersion(savePath);

			if (!TextUtils.isEmpty(name) && version != -1) {
				File[] files = file.getParentFile().listFiles();
				for (File f : files) {
					String fileName = getName(f);
					if (!TextUtils.isEmpty(fileName) && fileName.equals(name)) {
						int fileVersion = getVersion(f.getAbsolutePath());
						if (fileVersion != -1 && fileVersion < version) {
							f.delete();
						}
					}
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Checks that subPath stays under ACTIVITY_PATH before creating any parent directory, so a
	 * path that escapes returns null and creates nothing.
	 */
	public static String getDestPathBySubPath(String subPath) {
		if (ACTIVITY_PATH == null) {
			ACTIVITY_PATH = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ "."
					+ AppActivity.mActivity.getPackageName()
					+ File.separator
					+ "user"
					+ File.separator
					+ "activity" + File.separator;
		}

		File destFile = new File(ACTIVITY_PATH + subPath);
		if (!isInsideDir(new File(ACTIVITY_PATH), destFile)) {
			return null;
		}

		File parentFile = destFile.getParentFile();
		if (!parentFile.exists()) {
			parentFile.mkdirs();
		}

		return destFile.getAbsolutePath();
	}

	public static String getSubPath(String url, String urlId) {
		int startIndex = url.indexOf(urlId);
		int endIndex = url.indexOf("?");
		if (startIndex == -1) {
			return null;
		} else {
			if (endIndex == -1) {
				return url.substring(startIndex + urlId.length());
			} else {
				return url.substring(startIndex + urlId.length(), endIndex);
			}
		}
	}

	/**
	 * Checks the whole string, ignoring case, so a URL that still carries a query, such as
	 * "a.png?v=1", does not match.
	 */
	public static boolean isResourceShouldBeDownload(String url) {
		String lowerUrl = url.toLowerCase();

		boolean result = false;
		for (String postFix : POSTFIX_WHITELIST) {
			if (lowerUrl.endsWith(postFix)) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * The open stream is handed to the WebView, which reads it. Returns null for a missing path, a
	 * directory, or a file that cannot be opened.
	 */
	public static WebResourceResponse getWebResourceResponse(String savePath) {
		File resFile = new File(savePath);
		if (resFile.exists() && resFile.isFile()) {
			WebResourceResponse response = null;
			try {
				FileInputStream fis = new FileInputStream(resFile);
				String mimeType = getMimeType(savePath);
				response = new WebResourceResponse(mimeType, UTF8, fis);
			} catch (Exception e) {
			}

			return response;
		} else {
			return null;
		}
	}

	/**
	 * Same rule as getUrlVersion, but looks for "FRONTVER=" in a query string that has already
	 * been extracted; for example "a=1&FRONTVER=5" gives 5. A null query, no match or a
	 * non-numeric value give -1.
	 */
	public static int getVersionFromQuery(String query) {
		if (query != null) {
			String[] params = query.replace(" ", "").split("&");
			try {
				for (String p : params) {
					int index = p.lastIndexOf(VERSION_PARAM_KEY + "=");
					if (index != -1) {
						return Integer.valueOf(p.substring(index
								+ (VERSION_PARAM_KEY + "=").length()));
					}
				}
				return -1;
			} catch (Exception e) {
			}
			return -1;
		}

		return -1;
	}

	/**
	 * Takes the number after "id=" in the first parameter containing it, so "uid=4" also matches.
	 * Failures give -1.
	 */
	public static int getUrlActivityId(String url) {
		try {
			URL url1 = new URL(url);
			String query = url1.getQuery();
			String[] params = query.replace(" ", "").split("&");
			for (String p : params) {
				int index = p.lastIndexOf("id=");
				if (index != -1) {
					return Integer.valueOf(p.substring(index
							+ ("id=").length()));
				}
			}
			return -1;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Drops everything from the last "?" on and lets the JDK file name map choose a type from the
	 * extension; an unknown extension gives null.
	 */
	public static String getMimeType(String path) {
		int lastIndex = path.lastIndexOf('?');
		if (lastIndex != -1) {
			path = path.substring(0, lastIndex);
		}

		FileNameMap fileNameMap = URLConnection.getFileNameMap();

		return fileNameMap.getContentTypeFor(path);
	}

	/**
	 * Timeouts are in milliseconds. Redirects are turned off, so any status other than 200,
	 * including a 3xx, returns false, as does any exception.
	 */
	public static boolean requestResourceAndSaveInLocal(String url,
			String savePath, int connectionTimeout, int socketTimeout) {
		HttpGet get = new HttpGet(url);
		HttpParams httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, connectionTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, socketTimeout);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpConnectionParams.setTcpNoDelay(httpParams, false);
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpClientParams.setRedirecting(httpParams, false);

		DefaultHttpClient client = new DefaultHttpClient(httpParams);

		setProxy(client);

		InputStream is = null;
		FileOutputStream fos = null;

		try {
			HttpResponse response = client.execute(get);
			if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				is = response.getEntity().getContent();

				// download into a temporary file first, then move it into place
				File tempFile = new File(savePath + ".tmp");
				fos = new FileOutputStream(tempFile);

				byte[] buf = new byte[4096];
				int realReaded = 0;
				while ((realReaded = is.read(buf)) != -1) {
					fos.write(buf, 0, realReaded);
				}

				tempFile.renameTo(new File(savePath));
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
			// Runs on every path, including errors, so each call's client releases its
			// connections.
			client.getConnectionManager().shutdown();
		}
		return true;
	}

	/**
	 * Uses the APN proxy host and port when APNUtil reports a proxy. Otherwise, or if reading the
	 * settings throws, the proxy is cleared and connections go direct.
	 */
	private static void setProxy(HttpClient client) {
		try {
			Context context = AppActivity.mActivity.getApplication()
					.getApplicationContext();
			if (APNUtil.hasProxy(context)) {
				String ip = APNUtil.getApnProxy(context);
				int port = APNUtil.getApnPortInt(context);
				HttpHost proxy = new HttpHost(ip, port);
				client.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, proxy);
			} else {
				client.getParams().setParameter(
						ConnRoutePNames.DEFAULT_PROXY, null);
			}
		} catch (Exception e) {
			client.getParams().setParameter(
					ConnRoutePNames.DEFAULT_PROXY, null);
		}
	}

	/**
	 * Matches the whole path, so directories may come before the name; "/x/logo.v3.png" gives 3.
	 * Returns -1 when there is no ".vN." part or the number does not fit an int.
	 */
	public static int getVersion(String savePath) {
		try {
			Pattern pattern = Pattern.compile(REGEX_VERSION);
			Matcher matcher = pattern.matcher(savePath);
			if (matcher.matches()) {
				String ver = matcher.group(1);
				return Integer.valueOf(ver);
			} else {
				return -1;
			}

		} catch (Exception e) {
		}

		return -1;
	}

	/**
	 * Returns the part after the version, dot included, or null if the name has no version.
	 */
	public static String getPostFix(String savePath) {
		try {
			Pattern pattern = Pattern.compile(REGEX_POSTFIX);
			Matcher matcher = pattern.matcher(savePath);
			if (matcher.matches()) {
				return matcher.group(1);
			} else {
				return null;
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Matches only the last path element, so "/x/logo.v3.png" gives "logo"; an unversioned name
	 * gives null.
	 */
	public static String getName(File file) {
		try {
			String fileName = file.getName();
			Pattern pattern = Pattern.compile(REGEX_NAME);
			Matcher matcher = pattern.matcher(fileName);
			if (matcher.matches()) {
				return matcher.group(1);
			} else {
				return null;
			}
		} catch (Exception e) {
		}

		return null;
	}

	/**
	 * Cuts the last path element at its first dot, so "/x/logo.v3.png" gives "logo". With no dot,
	 * substring throws, the exception is caught, and null is returned.
	 */
	public static String getName(String path) {
		try {
			File file = new File(path);
			String name = file.getName();
			int index = name.indexOf('.');
			return name.substring(0, index);
		} catch (Exception e) {
		}
		return null;
	}
}
