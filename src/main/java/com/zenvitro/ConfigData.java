/*
 * Keeps the app's settings as public fields on one process-wide instance and copies them to and
 * from a SharedPreferences store under fixed keys. Callers get the instance from getInstance, call
 * load to fill the fields and call save to write them back. Because the fields are shared, a
 * change made through one holder is seen by every other holder.
 */
package com.zenvitro;

import android.content.SharedPreferences;

public class ConfigData {
	public int interval, cacheSize;
	public String strTrackerID = "", strPwd = ""; 
	public boolean isSmartSending, isHotGPS, isAutoInterval, isUseNetworkLoc, isPwdProtected, isAutoStart;
	private static ConfigData INSTANCE;
	private SharedPreferences prefs;
	private ConfigData(SharedPreferences prefs) {
		if (prefs != null) this.prefs=prefs;
	}
	
	/**
	 * Only the store passed on the first call is kept; later calls return the same object and
	 * ignore their argument.
	 */
	public static ConfigData getInstance(SharedPreferences prefs) {
		if (ConfigData.INSTANCE==null) {
			ConfigData.INSTANCE=new ConfigData(prefs);
		}
		return ConfigData.INSTANCE;
	}

	public void load() {
		// Each missing key falls back to a default: interval 1, cache size 1000, network location
		// and auto start on, all other flags off. A missing tracker ID keeps the current field
		// value, which starts empty.
		interval = prefs.getInt("interval", 1);
		strTrackerID = prefs
				.getString("strTrackerID", strTrackerID);
		isSmartSending = prefs.getBoolean("bSmartSending", false);
		isHotGPS = prefs.getBoolean("bHotGPS", false);
		isAutoInterval = prefs.getBoolean("bAutoInterval", false);
		isUseNetworkLoc = prefs.getBoolean("bNetworkLoc", true);
		isPwdProtected = prefs.getBoolean("bPwdProtected", false);
		strPwd = prefs.getString("strPwd", "");
		cacheSize = prefs.getInt("cacheSize", 1000);
		isAutoStart = prefs.getBoolean("isAutoStart", true);
	}

	public void save() {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("interval", interval);
		editor.putString("strTrackerID", strTrackerID);
		editor.putBoolean("bSmartSending", isSmartSending);
		editor.putBoolean("bHotGPS", isHotGPS);
		editor.putBoolean("bAutoInterval", isAutoInterval);
		editor.putBoolean("bNetworkLoc", isUseNetworkLoc);
		editor.putBoolean("bPwdProtected", isPwdProtected);
		editor.putString("strPwd", strPwd);
		editor.putInt("cacheSize", cacheSize);
		editor.putBoolean("isAutoStart", isAutoStart);
		editor.commit();
	}
}
