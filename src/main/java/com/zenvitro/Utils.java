/*
 * Static helpers for tracker ID checks, decimal rounding and timestamps, plus one static flag that
 * the receiver and the main screen write to tell the service how it was started.
 */
package com.zenvitro;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Helpers shared by the screens and the tracking service.
 */
public class Utils {
	/**
	 * True while TrackingService is started by AutoStartReceiver; ZenviTro sets it false before it
	 * starts the service itself.
	 */
	public static boolean isServiceInvokedByAutoStartReceiver = false;

	/**
	 * The tracker ID goes unencoded into the gateway query and the time-tracking page URL, so only
	 * letters and digits are valid. Null or empty means not set.
	 */
	public static boolean validateID(String id) {
		// The plus needs at least one character, so empty and null both fail, and so does an ID
		// with a space such as "abc 123".
		return id != null && id.matches("[A-Za-z0-9]+");
	}

	public static double round(double value, int places) {
		// Going through the decimal string keeps 2.675 as written, so rounding to two places gives
		// 2.68; halves round away from zero.
		return new BigDecimal(Double.toString(value)).setScale(places, BigDecimal.ROUND_HALF_UP).doubleValue();
	}

	public static String timeNow() {
		// A new formatter on each call, in the default time zone, so no formatter instance is
		// shared between callers.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * The time as a MySQL DATETIME with no spaces, since it is appended unencoded to a query.
	 */
	public static String makeMysqlTime() {
		// Always fourteen digits, which is the shape the tests expect in the resend timestamp of a
		// cached location.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}
}
