/*
 * Checks the printer picker against Robolectric's Bluetooth shadows. Each test opens it the way
 * the page does, through the bridge's openPrinter, then builds the activity from the intent the
 * main activity started. One test covers the list, duplicates, the stored choice and stopping
 * discovery; the other covers a device without Bluetooth.
 */
package com.norledex.won;

import static com.norledex.won.TestApp.bridge;
import static com.norledex.won.TestApp.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.widget.ListView;

import com.norledex.won.model.SPER;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PrinterActivityTest {
	private static ActivityController<PrinterActivity> open() {
		SoonWonActivity a = launch();
		bridge(a).openPrinter();
		return Robolectric.buildActivity(PrinterActivity.class, shadowOf(a).getNextStartedActivity()).setup();
	}

	@Test
	public void listsEachDeviceOnceAndRemembersTheTappedOne() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice paired = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
		shadowOf(paired).setName("Printer A");
		// The device is bonded before the screen opens, so onCreate adds it first and it takes row
		// 0.
		shadowOf(adapter).setBondedDevices(Collections.singleton(paired));
		ActivityController<PrinterActivity> screen = open();
		PrinterActivity p = screen.get();
		assertTrue(adapter.isDiscovering());

		BluetoothDevice found = ShadowBluetoothDevice.newInstance("66:77:88:99:AA:BB");
		// The found device arrives twice and the paired one arrives again, yet only one new row
		// results.
		for (BluetoothDevice device : new BluetoothDevice[] { found, found, paired }) {
			p.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		// Broadcasts reach the receiver only when the main looper runs.
		shadowOf(p.getMainLooper()).idle();
		ListView list = (ListView) shadowOf(p).getContentView();
		assertEquals(2, list.getCount());
		assertEquals("Printer A\n00:11:22:33:44:55", list.getItemAtPosition(0));

		// Row 1 is the found device, so its address is what SPER keeps.
		shadowOf(list).performItemClick(1);
		assertEquals("66:77:88:99:AA:BB", new SPER(p).get("printer"));
		assertTrue(p.isFinishing());
		// Destroying the screen cancels the discovery its onCreate started.
		screen.destroy();
		assertFalse(adapter.isDiscovering());
	}

	@Test
	public void withoutBluetoothItSaysSoAndCloses() {
		// Without Bluetooth support the default adapter is null, so onCreate shows the toast and
		// finishes before registering anything.
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		PrinterActivity p = open().get();
		assertEquals(p.getString(R.string.no_bluetooth), ShadowToast.getTextOfLatestToast());
		assertTrue(p.isFinishing());
	}
}
