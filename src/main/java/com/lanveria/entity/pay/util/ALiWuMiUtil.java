/*
 * Checks whether an app package is installed and opens a URL with an ACTION_VIEW intent. The
 * install checks either scan the full installed-package list or ask PackageManager for one package
 * by name. The loaders parse or decode the URL and start the activity from the given Activity.
 */
package com.lanveria.entity.pay.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.lanveria.godsdk.core.GodSDK;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ALiWuMiUtil {
  
	  
  /**
   * 【功能描述】：通过包名判断是否安装了该App
   */
  public static boolean haveInstallApp(Context paramContext, String paramString) {
	// 通过PackageManager管理器获取相关数据
	PackageManager pm = paramContext.getPackageManager();

    boolean bool=false;
    // An empty or null name returns false without querying PackageManager.
    if (TextUtils.isEmpty(paramString))
      return bool;
    Iterator localIterator = pm.getInstalledPackages(0).iterator();
    // The loop keeps scanning after a match, so each call makes one pass over every installed
    // package.
    while (localIterator.hasNext())
      if (paramString.equals(((PackageInfo)localIterator.next()).packageName)){
    	   bool = true;
      }
    return bool;
  }
  

  public static boolean haveInstallApp2(Context paramContext, String paramString) {
	// 通过PackageManager管理器获取相关数据
	PackageManager pm = paramContext.getPackageManager();

    boolean bool=false;
    if (TextUtils.isEmpty(paramString))
      return bool;
    // Same as haveInstallApp except for the flags value passed to getInstalledPackages.
    Iterator localIterator = pm.getInstalledPackages(8192).iterator();
    while (localIterator.hasNext())
      if (paramString.equals(((PackageInfo)localIterator.next()).packageName)){
    	   bool = true;
      }
    return bool;
  }
  

  
  public static boolean haveInstallAppByApponintPackage(Context context,
      String str) {
    boolean installed = false;
    if (!TextUtils.isEmpty(str)) {
      PackageManager packageManager = context.getPackageManager();

      try {
        // getPackageInfo throws NameNotFoundException for an absent package, so that path leaves
        // installed false.
        if (packageManager.getPackageInfo(str, 0) != null) {
          installed = true;
        }
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }
    }

    return installed;
  }
  
  // 传入包含url字段的json参数，打开该url
  public static void load(Activity context, String payUrl){
	  GodSDK.getInstance().getDebugger().i("---------?wumi:" + payUrl);
	  // payUrl must be a JSON object with a url field. An empty string skips everything, and a
	  // missing url field gives optString's empty string.
	  if(!"".equals(payUrl)){
		  JSONObject jsonObj = null;
		  try{
			  jsonObj = new JSONObject(payUrl);
			  if(jsonObj != null){
				  String url = jsonObj.optString("url");
				  Uri uri = Uri.parse(url);  
				  Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
				  context.startActivity(intent);
			  }
		  }catch(JSONException je){

		  }catch(Exception e){
			  Toast.makeText(context, "", Toast.LENGTH_LONG).show();
		  }
	  }
  }
  /*
   isNeedDecode参数的含义是payUrl传入时已经是转码过的URL还是没有转码的原始URL，
   （如果是后者即式true则需要在方法里进行转码调用Uri.decode(payUrl)）
   */
  public static void loadAppointUri(Activity context, String payUrl, boolean isNeedDecode){
	  if(!"".equals(payUrl)){
		  if(isNeedDecode){
			  // Decoding happens before parsing, so escaped characters reach Uri.parse in their
			  // plain form.
			  payUrl = Uri.decode(payUrl);
		  }
		  Uri uri = Uri.parse(payUrl);  
		  Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
		  context.startActivity(intent);
	  }
  }
  
  
  
}
