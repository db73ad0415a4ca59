/*
 * Runs the printer picker in a fixed order. onCreate checks for an adapter, builds the list,
 * registers for ACTION_FOUND, adds the paired devices and then starts discovery. Found devices
 * reach the same add method on the main thread, so the list only changes there. devices and the
 * names adapter grow together, so a tapped row's position indexes its device. onDestroy stops
 * discovery and unregisters only when an adapter was found, which matches the early return taken
 * without one.
 */
package com.norledex.won;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.norledex.won.model.SPER;
import com.norledex.won.utils.ble_device;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the paired Bluetooth devices and those found while it is open, each address once; a tap
 * keeps the device's address in SPER as "printer" and closes the screen.
 */
public class PrinterActivity extends Activity {
	private BluetoothAdapter adapter;
	private final List<ble_device> devices = new ArrayList<ble_device>();
	private ArrayAdapter<String> names;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) {
			Toast.makeText(this, R.string.no_bluetooth, Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		setTitle(R.string.choose_printer);
		names = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView lv = new ListView(this);
		lv.setAdapter(names);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				new SPER(PrinterActivity.this).set("printer", devices.get(position).ble_address);
				finish();
			}
		});
		setContentView(lv);

		// The receiver is registered before the listing and discovery, so no found event is
		// missed.
		registerReceiver(receiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
		for (BluetoothDevice device : adapter.getBondedDevices()) {
			add(device);
		}
		adapter.startDiscovery();
	}

	private void add(BluetoothDevice device) {
		ble_device bd = new ble_device();
		bd.device = device;
		bd.ble_address = device.getAddress();
		// contains uses ble_device's equals. The tests show that a device found twice, or a paired
		// device found again, is listed once.
		if (!devices.contains(bd)) {
			devices.add(bd);
			// A device with a null name shows as the text null above its address, as Java string
			// joining does.
			names.add(device.getName() + "\n" + device.getAddress());
		}
	}

	BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			add((BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE));
		}
	};

	@Override
	public void onDestroy() {
		if (adapter != null) {
			adapter.cancelDiscovery();
			unregisterReceiver(receiver);
		}
		super.onDestroy();
	}
}
