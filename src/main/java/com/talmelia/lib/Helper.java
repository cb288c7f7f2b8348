package com.talmelia.lib;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

public class Helper {
	static final String PREFS_NAME = "talmelia_store";
	// The game's app ID on the WeChat Open Platform; set it to the registered one for a release.
	static final String WECHAT_APP_ID = "wx0000000000000000";

	// Set by MyShareActivity when it starts.
	static Activity activity;

	private static SharedPreferences prefs() {
		return activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static String getStringForKey(String key, String defaultValue) {
		return prefs().getString(key, defaultValue);
	}

	public static void setStringForKey(String key, String value) {
		prefs().edit().putString(key, value).commit();
	}

	public static void deleteValueForKey(String key) {
		prefs().edit().remove(key).commit();
	}

	public static String getPackageName() {
		return activity.getPackageName();
	}

	public static String getWechatAppID() {
		return WECHAT_APP_ID;
	}

	public static void openURL(String url) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
