package com.norledex.won;

import android.content.Context;

public class Config {
	// set from the grants the app holds when SoonWonActivity starts, and when the user answers a request
	public static boolean permission_write = false;
	public static boolean permission_read = false;
	public static boolean permission_camera = false;
	// the app's own broadcasts need it to be received, so another app cannot send them
	public static final String BROADCAST_PERMISSION = "com.norledex.won.permission.BROADCAST";

	/**
	 * The version code from the package manager, or -1 if the package info cannot be read.
	 */
	public static int getVerCode(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * The version name, or an empty string if it cannot be read.
	 */
	public static String getVerName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (Exception e) {
			return "";
		}
	}
}
