/*
 * Queue stored in sw_queues: add inserts a row with a hyphen-free UUID id and the current
 * millisecond time, and pop takes the oldest row with type 1 and status 0, sets its status to 1
 * and returns it as a column map.
 */
package com.norledex.won.model;

import android.content.Context;

import com.norledex.won.utils.Utils;

import java.util.HashMap;

public class QueueM extends Model {
	public QueueM(Context context, String name) {
		super(context, name);
	}

	public HashMap<String, String> getRows() {
		// Ordering by time with limit 1 picks the earliest pending row; no match gives an empty
		// map.
		return getRows("select id,title,content,type,status from sw_queues where type=1 and status=0 order by time limit 1");
	}

	public HashMap<String, String> pop() {
		HashMap<String, String> valMap = getRows();
		// Marking is skipped when nothing is pending, and the empty map is returned as is.
		if (valMap != null && !valMap.isEmpty()) {
			setStatus(valMap.get("id"), (short) 1);
		}
		return valMap;
	}

	public String select() {
		return select("select * from sw_queues", true);
	}

	public boolean add(String title, String content, short type, short status) {
		// type and status are written as bare numbers; time() supplies the ordering key that
		// getRows sorts on.
		return this.query("insert into sw_queues(id,title,content,type,status,time) values('" + getId() + "'," + quote(title) + "," + quote(content) + "," + type + "," + status + ","
				+ time() + ")");
	}

	public boolean del(String id) {
		return this.query("delete from sw_queues where id=" + quote(id));
	}

	public boolean update(String key, String value) {
		return this.query("update sw_env set v=" + quote(value) + " where k=" + quote(key));
	}

	public boolean setStatus(String id, short status) {
		return this.query("update sw_queues set status=" + status + " where id=" + quote(id));
	}

	private String getId() {
		return Utils.getUUID().replace("-", "");
	}

	private long time() {
		return System.currentTimeMillis();
	}
}
