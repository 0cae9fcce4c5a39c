package com.lanveria.extension;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.lanveria.iloveddz.uc.R;
import com.lanveria.made.AppActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class Telephone {
	public static void autoDial(Activity activity, String jsonObj) {
		// An empty string does nothing. Unparseable JSON dials "0", and a missing "tel" key yields
		// an empty number.
		if (!"".equals(jsonObj)) {
			String tel = "0";
			try {
				JSONObject object = new JSONObject(jsonObj);
				if (null != object) {
					tel = object.optString("tel");
				}
			} 
			catch (JSONException e) {
			}
			dial(activity, tel);
		}
	}
	
	public static void dial(Activity activity, String number) {
		try {
			// ACTION_DIAL only opens the dialer with the number filled in, without placing the
			// call.
			Intent intent = new Intent(Intent.ACTION_DIAL);
			Uri data = Uri.parse("tel:" + number.replace("-", ""));
			intent.setData(data);
			activity.startActivity(intent);
		}
		catch(Exception e) {
			// This is reached when no app can handle the dial intent.
			Toast.makeText(AppActivity.mActivity, R.string.lanveria_not_support_telephone, Toast.LENGTH_LONG).show();
		}
	}
}
