/*
 * Exercises the EnvM key-value store and the QueueM queue on mounted external storage. storage
 * sets the Config permission flags, so each test calls it before creating a store. Without the
 * flags, nothing is written and reads come back empty.
 */
package com.norledex.won.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.norledex.won.Config;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBTest {
	private final Context context = RuntimeEnvironment.getApplication();

	private static void storage(boolean granted) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// These flags are static, so the value lasts into later tests unless they set it again.
		Config.permission_write = granted;
		Config.permission_read = granted;
	}

	@Test
	public void envStoreAddsUpdatesSelectsAndDeletes() {
		storage(true);
		EnvM env = new EnvM(context, "env");
		assertTrue(env.add("name", "O'Brien \"Bob\""));
		assertTrue(env.add("city", "Paris"));
		// A second add for the same key replaces its value instead of adding a row.
		assertTrue(env.add("city", "Rome"));
		assertEquals("O'Brien \"Bob\"", env.get("name"));
		// select gives k/v pairs in insertion order with quotes escaped; selectEnvJson gives one
		// object per key.
		assertEquals("[{\"k\":\"name\",\"v\":\"O'Brien \\\"Bob\\\"\"},{\"k\":\"city\",\"v\":\"Rome\"}]", env.select());
		assertEquals("[{\"name\":\"O'Brien \\\"Bob\\\"\"},{\"city\":\"Rome\"}]", env.selectEnvJson());
		assertTrue(env.del("name"));
		assertNull(env.get("name"));
	}

	@Test
	public void nothingIsWrittenWithoutStoragePermission() {
		storage(false);
		EnvM env = new EnvM(context, "env");
		assertFalse(env.add("name", "x"));
		assertNull(env.get("name"));
		assertEquals("[]", env.select());
	}

	@Test
	public void queuePopsTheOldestPendingRowAndDeletesById() throws Exception {
		storage(true);
		QueueM queue = new QueueM(context, "queue");
		assertTrue(queue.add("first", "1", (short) 1, (short) 0));
		// The short pause keeps the two adds' times apart, so which row is oldest is certain.
		Thread.sleep(5);
		assertTrue(queue.add("second", "2", (short) 1, (short) 0));
		HashMap<String, String> first = queue.pop();
		assertEquals("first", first.get("title"));
		// The id is a 32-character string.
		assertEquals(32, first.get("id").length());
		assertEquals("second", queue.pop().get("title"));
		// With no pending row left, pop returns an empty map, not null.
		assertTrue(queue.pop().isEmpty());

		// Popping does not delete: the row is still listed until del removes it by id.
		assertTrue(queue.select().contains(first.get("id")));
		assertTrue(queue.del(first.get("id")));
		assertFalse(queue.select().contains(first.get("id")));
	}
}
