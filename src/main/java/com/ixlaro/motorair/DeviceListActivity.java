/*
 * Runs a BLE scan only while the activity is in the foreground and adds each newly seen device as
 * a row. On a tap it stops the scan and returns RESULT_OK with the device's address and the name
 * shown in its row.
 */
package com.ixlaro.motorair;

import java.util.ArrayList;
import java.util.List;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * Scans for BLE devices, lists each once by name and address, and hands the tapped one back.
 */
public class DeviceListActivity extends Activity {

	public static final String DEVICE_ADDRESS = "device_address";
	public static final String DEVICE_NAME = "device_name";

	/**
	 * Parallel to the adapter's rows: both are appended together in onScanResult, so list position
	 * i is mDevices index i.
	 */
	private final List<BluetoothDevice> mDevices = new ArrayList<BluetoothDevice>();
	private ArrayAdapter<String> mListAdapter;
	private BluetoothLeScanner mScanner;

	private final ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, ScanResult result) {
			BluetoothDevice device = result.getDevice();
			// The scanner reports a device again with each advertisement it hears; only the first
			// report adds a row.
			if (!mDevices.contains(device)) {
				mDevices.add(device);
				mListAdapter.add(nameOf(device) + "\n" + device.getAddress());
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device_list);
		mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.devices);
		list.setAdapter(mListAdapter);
		list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Stopped before finishing so no more rows arrive; onPause then finds mScanner
				// null and does nothing.
				stopScan();
				BluetoothDevice device = mDevices.get(position);
				setResult(RESULT_OK, new Intent().putExtra(DEVICE_ADDRESS, device.getAddress())
						.putExtra(DEVICE_NAME, nameOf(device)));
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// getBluetoothLeScanner gives null while Bluetooth is off; then no scan runs and the list
		// stays empty.
		mScanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
		if (mScanner != null)
			mScanner.startScan(mScanCallback);
	}

	@Override
	protected void onPause() {
		super.onPause();
		stopScan();
	}

	private void stopScan() {
		if (mScanner != null)
			mScanner.stopScan(mScanCallback);
		mScanner = null;
	}

	private String nameOf(BluetoothDevice device) {
		String name = device.getName();
		// A null or empty name shows as the unknown-device string, both in the row and in the
		// DEVICE_NAME extra.
		return name == null || name.isEmpty() ? getString(R.string.unknown_device) : name;
	}
}
