/*
 * Static helpers around the default Bluetooth adapter and around sharing this app's own installed
 * package file. The sharing path runs from sendApkByBluetooth to isAndroidBluetoothAppExist. That
 * method builds a send intent with getSendApkIntent and caches the matching Bluetooth activities
 * in cacheInfos. sendApkByBluetooth then launches the first cached one, or falls back to sendApk's
 * plain send intent. Adapter methods return false or null for a null adapter instead of touching
 * it.
 */
package com.lanveria.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * 
 * 所有Bluetooth操作的门面模式,现在并没有做强校验,比如是否开启了蓝牙等,只做提供API提供调用者处理检查异常信息
 */
public class BluetoothHelper {
	
	/**
	 * 开启蓝牙的可发现性。从这里开始，本手机变成为了蓝牙的服务器端,不能保证一定打开，不能强行拉起系统的开发窗口(需要用户自己选择)。
	 * @param adapter
	 * @param durationIfEffectively 若成功开启了可发现性，设定的持续时间(s)
	 * @return 是否已经执行了开启可发现性工作,若用户主动拒绝,仍旧会返回TRUE
	 */
	public static boolean enableBluetoothDiscoverable(Context context, BluetoothAdapter adapter, int durationIfEffectively) {
		if (adapter == null) {
			return false;
		}
		// The system is asked only when the adapter is not already connectable and discoverable;
		// otherwise nothing is started and true is still returned.
		if (adapter.getScanMode() != BluetoothAdapter.SCAN_MODE_CONNECTABLE_DISCOVERABLE) {
			Intent discoverableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_DISCOVERABLE);
			discoverableIntent.putExtra(
					BluetoothAdapter.EXTRA_DISCOVERABLE_DURATION, durationIfEffectively);
			context.startActivity(discoverableIntent);
		}
		// True means only that the adapter existed, because the user's answer to the system dialog
		// is never observed here.
		return true;
	}
	
	/**
	 * 获取已经匹配过的设备集合,设备最好已经通过{@link #enableBluetoothDiscoverable(Context, BluetoothAdapter, int)
	 * enableBluetoothDiscoverable方法}
	 * @param adapter
	 * @return 适配器为空时返回null
	 */
	public static Set<BluetoothDevice> getBoundedDevices(BluetoothAdapter adapter) {
		if (adapter == null) {
			return null;
		}
		return adapter.getBondedDevices();
	}

	/**
	 * 获取默认蓝牙适配接口
	 */
	public static BluetoothAdapter getDefaultBluetoothAdapter() {
		return BluetoothAdapter.getDefaultAdapter();
	}
	
	/**
	 * 这个接口并不是一个特别庄重标准的系统蓝牙管理接口。
	 * @param context
	 * @param apkPath 要求可以用File构造为一个URI。
	 */
	public static Intent getSendApkIntent(Context context, String apkPath) {
		Intent shareIntent = new Intent();
		shareIntent.setAction(Intent.ACTION_SEND);
		// The wildcard type lets any activity that accepts ACTION_SEND match, so callers have to
		// filter the results themselves.
		shareIntent.setType("*/*");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
		return shareIntent;
	}
	
	/**
	 * Filled once by isAndroidBluetoothAppExist and reused for the life of the process, so later
	 * calls never query the package manager again, even after apps are installed or removed.
	 */
	private static List<ResolveInfo> cacheInfos = null;
	
	public static boolean isAndroidBluetoothAppExist(Context context) {
		if (cacheInfos == null) {
			// Assigned before the query, so even an empty result is cached and the query is not
			// repeated.
			cacheInfos = new LinkedList<ResolveInfo>();
			String apkPath = context.getApplicationContext().getPackageResourcePath();
			Intent shareIntent = getSendApkIntent(context, apkPath);
			PackageManager pm = context.getPackageManager();  
			List<ResolveInfo> resolveInfos = pm.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);
			List<ResolveInfo> normalInfos = new LinkedList<ResolveInfo>();
			if (resolveInfos.size() > 0) {
				for (ResolveInfo resolveInfo : resolveInfos) {
					// Matching is a case-sensitive substring test on the activity class name. A
					// name with both "bluetooth" and "android" goes straight into the cache, while
					// the others wait in normalInfos and are appended after it. For example,
					// com.example.bluetooth.Share found before com.android.bluetooth.Send ends up
					// second in the cache.
					if (resolveInfo.activityInfo.name.contains("bluetooth")) {
						if (resolveInfo.activityInfo.name.contains("android")) {
							cacheInfos.add(resolveInfo);
						} else {
							normalInfos.add(resolveInfo);
						}
					}
				}
				cacheInfos.addAll(normalInfos);
			}
		}
		if (cacheInfos.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * 发送此apk
	 * @param context
	 */
	public static void sendApk(Context context) {
		String apkPath = context.getApplicationContext().getPackageResourcePath();
		Intent shareIntent = getSendApkIntent(context, apkPath);
		context.startActivity(shareIntent);
	}
	
	/**
	 * 通过蓝牙,分享此APK.
	 * @param context 注意,此处的context必须为Activity的context,否则无效
	 */
	public static void sendApkByBluetooth(Context context) {
		if (isAndroidBluetoothAppExist(context)) {
			String apkPath = context.getApplicationContext().getPackageResourcePath();
			// Only the first cached entry is used, because the return ends the method after one
			// launch, so an android-named activity wins when one exists.
			for (ResolveInfo resolveInfo : cacheInfos) {
				// ComponentName takes the package first, then the class.
				String activityName = resolveInfo.activityInfo.name;
				String packageName = resolveInfo.activityInfo.packageName;
				Intent shareIntent = new Intent();
				ComponentName component = new ComponentName(packageName,
						activityName);
				shareIntent.setComponent(component);
				shareIntent.setAction(Intent.ACTION_SEND);
				shareIntent.setType("*/*");
				shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(apkPath)));
				context.startActivity(shareIntent);
				return;
			}
		} 
		// Reached when no Bluetooth activity matched; any exception from starting the plain send
		// intent is dropped here.
		try {
			sendApk(context);
		} catch (Exception e) {
		}
	}
	
	/**
	 * 手机有效时的搜索
	 * @param adapter
	 */
	public static boolean startBluetoothDiscovery(BluetoothAdapter adapter) {
		if (adapter == null) {
			return false;
		}
		// An ongoing scan is cancelled first so that the call restarts discovery; the result of
		// startDiscovery is not checked, so true only means the adapter existed.
		if (adapter.isDiscovering()) {
			adapter.cancelDiscovery();
		}
		adapter.startDiscovery();
		return true;
	}
	
	
}
