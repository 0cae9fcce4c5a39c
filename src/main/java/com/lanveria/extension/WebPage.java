package com.lanveria.extension;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lanveria.entity.statistics.Umeng;
import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WebPage {

	public static void load(Activity activity, String jsonObj) {
		// An empty string opens nothing. A missing "url" key parses an empty URI.
		if (!"".equals(jsonObj)) {
			try 
			{
				JSONObject object = new JSONObject(jsonObj);
				if (null != object) 
				{
					String pageURL = object.optString("url");
					Uri url = Uri.parse(pageURL);
					activity.startActivity(new Intent(Intent.ACTION_VIEW, url));
				}
			}
			catch (JSONException e) {	
				// Bad JSON from Lua is reported to Umeng with the raw string.
				Umeng.exception(AppActivity.mActivity,"##WebPage## jsonstr from lua is " + jsonObj,e);
			}
			catch (Exception e) {
				// Other failures, such as no app handling ACTION_VIEW, show a toast instead.
				Toast.makeText(AppActivity.mActivity, R.string.lanveria_browser_cannot_find, Toast.LENGTH_LONG).show();
			}
		}
	}
}
