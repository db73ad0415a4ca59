/*
 * Key/value access to sw_env built as SQL text with values escaped through quote; add acts as an
 * upsert by checking get first.
 */
package com.norledex.won.model;

import android.content.Context;

public class EnvM extends Model {
	public EnvM(Context context, String name) {
		super(context, name);
	}

	public String get(String key) {
		return getOne("select v from sw_env where k=" + quote(key));
	}

	public String select() {
		return select("select * from sw_env", true);
	}

	public boolean add(String key, String value) {
		// A null from get means no row, so add("x","1") inserts the first time and updates on the
		// next call.
		return this.get(key) == null ? this.query("insert into sw_env(k,v) values(" + quote(key) + "," + quote(value) + ")") : this.update(key, value);
	}

	public boolean del(String key) {
		return this.query("delete from sw_env where k=" + quote(key));
	}

	public boolean update(String key, String value) {
		return this.query("update sw_env set v=" + quote(value) + " where k=" + quote(key));
	}
}
