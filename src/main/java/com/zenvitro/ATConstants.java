/*
 * Holds the shared names for the app's broadcast actions, its private preferences file and the
 * Bundle extra keys that travel with those broadcasts. ZenviTro matches incoming intents to the
 * action strings by exact equality, so a sender must use these values as they are. The numeric
 * strings are keys, not numbers, and they have meaning only together with the action of the intent
 * that carries them.
 */
package com.zenvitro;

public interface ATConstants {
	/**
	 * Name of the private SharedPreferences file that ZenviTro opens and hands to ConfigData, so
	 * settings are shared only with code that opens this same name.
	 */
	public static final String ATPREF = "atpref";
	/**
	 * ZenviTro listens for GPS, status and cache updates only between onStart and onStop, and for
	 * settings updates from onCreate to onDestroy; it sends the GPS update request itself.
	 */
	public static final String COM_ZENVITRO_ACTION_GPS_UPDATE = "com.zenvitro.action.GPS.UPDATE";
	public static final String COM_ZENVITRO_ACTION_STATUS_UPDATE = "com.zenvitro.action.STATUS.UPDATE";
	public static final String COM_ZENVITRO_ACTION_CACHE_UPDATE = "com.zenvitro.action.CACHE.UPDATE";
	public static final String COM_ZENVITRO_ACTION_SETTINGS_UPDATE = "com.zenvitro.action.SETTINGS.UPDATE";
	public static final String COM_ZENVITRO_ACTION_MESSAGING = "com.zenvitro.action.MESSAGING";
	public static final String COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST = "com.zenvitro.action.GPS.UPDATE.REQUEST";
	public static final String COM_ZENVITRO_ACTION_ALARM = "com.zenvitro.action.ALARM";
	/**
	 * ZenviTro reads these extras with fixed types: lat, lon and alt as double, speed and
	 * heading as float, signal level and cache count as int, fix time as string. Senders must put
	 * the same types.
	 */
	public static final String GPS_UPDATE_LAT = "101";
	public static final String GPS_UPDATE_LON = "102";
	public static final String GPS_UPDATE_ALT = "103";
	public static final String GPS_UPDATE_SPEED = "104";
	public static final String GPS_UPDATE_HEADING = "105";
	public static final String GPS_UPDATE_SIG_LEV = "106";
	public static final String GPS_UPDATE_LAST_FIX_TIME = "107";
	public static final String GPS_UPDATE_LOCATIONS_CACHED = "108";
	/**
	 * Both status extras are read as strings and joined into one status label.
	 */
	public static final String STATUS_UPDATE = "201";
	public static final String STATUS_LAST_ATTEMPT_TIME = "202";
	/**
	 * ZenviTro reads the tracker ID key with getBoolean, as a flag that the ID changed, not as the
	 * ID itself.
	 */
	public static final String SETTINGS_UPDATE_INTERVAL = "1";
	public static final String SETTINGS_UPDATE_AUTO_INTERVAL = "2";
	public static final String SETTINGS_UPDATE_TRACKER_ID = "3";
	public static final String SETTINGS_UPDATE_SMART_SENDING = "4";
	public static final String SETTINGS_UPDATE_NETWORK_LOC = "5";
	public static final String SETTINGS_NEW_INTERVAL = "6";
	public static final String SETTINGS_NEW_TRACKER_ID = "7";

	public static final String TTRACK_ACTION_CLOCK_IN="201";
	public static final String TTRACK_ACTION_CLOCK_OUT="202";
	public static final String TTRACK_ACTION_START_BREAK="203";
	public static final String TTRACK_ACTION_END_BREAK="204";
	
	public static final String TTRACK_MESSAGE_TYPE = "1";
	public static final String TTRACK_MESSAGE_TEXT = "2";
}
