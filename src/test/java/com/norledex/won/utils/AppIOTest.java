/*
 * Checks file helpers against external storage mounted in Robolectric. FileIO paths start at the
 * storage root, while AppIO works inside SoonWon/www, the web folder that mount computes before
 * each test. The tests cover reading and writing text, the version and hot-version records, the
 * web.lock marker, and unpacking zips from assets or from a stream.
 */
package com.norledex.won.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppIOTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private File web;

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		web = new File(Environment.getExternalStorageDirectory(), "SoonWon/www");
	}

	@Test
	public void filesAreWrittenReadAndAppendedUnderExternalStorage() {
		assertTrue(FileIO.fw("/notes/day.txt", "héllo"));
		assertTrue(FileIO.fa("/notes/day.txt", " world"));
		// fa appends to the text fw wrote, and both fr and frb read it back with the accent
		// intact.
		assertEquals("héllo world", FileIO.fr("/notes/day.txt"));
		assertEquals("héllo world", FileIO.frb("/notes/day.txt"));
		// A missing file reads as an empty string.
		assertEquals("", FileIO.fr("/notes/none.txt"));
		assertTrue(AppIO.write("conf.json", "{}"));
		assertEquals("{}", AppIO.read("conf.json"));
		assertTrue(new File(web, "conf.json").exists());
	}

	@Test
	public void versionsDecideTheUpdateAndTheWebLockIsAFile() throws Exception {
		// The bundled version starts out unrecorded, so needUpdate stays true until updateVersion
		// stores it.
		assertEquals("1.0.0", AppIO.getSrcVersion(context));
		assertTrue(AppIO.needUpdate(context));
		AppIO.updateVersion(context);
		assertFalse(AppIO.needUpdate(context));
		// The hot version is trimmed, so " 7 " is stored as 7.
		assertTrue(AppIO.updateHotVersion(" 7 "));
		assertEquals("7", AppIO.getHotVersion());

		assertFalse(AppIO.isWebLock());
		web.mkdirs();
		// The lock is only the file's presence; unWebLock removes the file.
		new File(web, "web.lock").createNewFile();
		assertTrue(AppIO.isWebLock());
		assertTrue(AppIO.unWebLock());
		assertFalse(AppIO.isWebLock());
	}

	@Test
	public void bundlesUnzipInsideTheWebFolderOnly() throws Exception {
		assertTrue(AppIO.unzipFromAssets(context, "www.zip"));
		assertTrue(new File(web, "default/index.html").exists());
		// A missing asset gives false.
		assertFalse(AppIO.unzipFromAssets(context, "none.zip"));

		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		// One entry stays inside the web folder, and the other tries to climb out of it with "..".
		for (String name : new String[] { "hot/js/app.js", "../escaped.txt" }) {
			out.putNextEntry(new ZipEntry(name));
			out.write(name.getBytes("UTF-8"));
		}
		out.close();
		// The stream as a whole is still accepted, but only the entry inside the folder is
		// written.
		assertTrue(AppIO.unzipFromServer(new ByteArrayInputStream(zip.toByteArray())));
		assertEquals("hot/js/app.js", AppIO.read("hot/js/app.js"));
		assertFalse(new File(web.getParentFile(), "escaped.txt").exists());
	}
}
