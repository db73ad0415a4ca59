/*
 * String settings kept in one SharedPreferences file held in static fields, so the first
 * constructor call opens it and later instances reuse it. Missing keys read as "", and del stores
 * "" instead of removing the key.
 */
package com.norledex.won.model;

import android.content.Context;
import android.content.SharedPreferences;

public class SPER {
	static SharedPreferences sp;
	static Context context;

	public SPER(Context context) {
		if (sp == null) {
			// The two mode constants are added, which here equals combining the flags.
			sp = context.getSharedPreferences("soonwonsp", Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
			SPER.context = context;
		}
	}

	public String get(String key) {
		return sp == null ? "" : sp.getString(key, "");
	}

	public boolean del(String key) {
		return set(key, "");
	}

	public boolean set(String key, String val) {
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, val);
		// commit writes synchronously and returns whether the write succeeded.
		return editor.commit();
	}
}
