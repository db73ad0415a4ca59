/*
 * Pass-through subclass of DB, extended by EnvM and QueueM.
 */
package com.norledex.won.model;

import android.content.Context;

public class Model extends DB {
	public Model(Context context, String name) {
		super(context, name);
	}
}
