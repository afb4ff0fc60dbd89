/*
 * Keeps at most one GATT link: callers bind through LocalBinder, call initialize(), then
 * connect(address). Connection, discovery and notification callbacks are turned into broadcasts,
 * so activities learn of link state and incoming bytes only through the actions in
 * makeGattUpdateIntentFilter. mCharacteristic is the readiness flag shared by the callback and
 * WriteString: set after discovery, cleared on any disconnect.
 */
package com.ixlaro.motorair.service;

import java.util.UUID;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.ixlaro.motorair.util.LogUtil;

/**
 * The BLE link to the board: one GATT connection, the serial characteristic ffe1 of service ffe0
 * written to and notifying. GATT events go out as broadcasts.
 */
public class BluetoothLeService extends Service {

	public final static String ACTION_GATT_CONNECTED = "com.example.bluetooth.le.ACTION_GATT_CONNECTED";
	public final static String ACTION_GATT_DISCONNECTED = "com.example.bluetooth.le.ACTION_GATT_DISCONNECTED";
	public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
	public final static String ACTION_DATA_AVAILABLE = "com.example.bluetooth.le.ACTION_DATA_AVAILABLE";
	public final static String EXTRA_DATA = "com.example.bluetooth.le.EXTRA_DATA";

	public final static UUID SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	public final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	public final static UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private BluetoothGattCharacteristic mCharacteristic;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Discovery starts only once connected; until onServicesDiscovered runs there is no
			// characteristic to write to.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcastUpdate(new Intent(ACTION_GATT_CONNECTED));
				gatt.discoverServices();
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				// Cleared here too, since a link lost from the device's side never passes through
				// disconnect().
				mCharacteristic = null;
				broadcastUpdate(new Intent(ACTION_GATT_DISCONNECTED));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			BluetoothGattService service = gatt.getService(SERVICE_UUID);
			// On failure no SERVICES_DISCOVERED broadcast is sent, so listeners see a connection
			// that never becomes ready.
			if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
				LogUtil.e("No serial service on the device, status " + status);
				return;
			}
			BluetoothGattCharacteristic characteristic = service.getCharacteristic(CHARACTERISTIC_UUID);
			// Notifications need both the local switch and ENABLE_NOTIFICATION_VALUE written into
			// the device's 0x2902 client configuration descriptor.
			gatt.setCharacteristicNotification(characteristic, true);
			BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID);
			if (descriptor != null) {
				descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
				gatt.writeDescriptor(descriptor);
			}
			// Published last, so WriteString only starts writing after notifications have been set
			// up.
			mCharacteristic = characteristic;
			broadcastUpdate(new Intent(ACTION_GATT_SERVICES_DISCOVERED));
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			// Reads the shared characteristic value, which a later write or notification may
			// already have replaced.
			broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, characteristic.getValue()));
		}

		// Android 13 and later hand the value over on its own, safe from later writes.
		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
			broadcastUpdate(new Intent(ACTION_DATA_AVAILABLE).putExtra(EXTRA_DATA, value));
		}
	};

	private void broadcastUpdate(Intent intent) {
		sendBroadcast(intent);
	}

	/**
	 * @return false when the device has no Bluetooth adapter
	 */
	public boolean initialize() {
		BluetoothManager manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		// No manager or no adapter both give false; connect() needs a true result first, as it
		// uses mBluetoothAdapter without a check.
		mBluetoothAdapter = manager == null ? null : manager.getAdapter();
		return mBluetoothAdapter != null;
	}

	/**
	 * Connects to the device at this address, dropping any earlier link first.
	 */
	public synchronized boolean connect(String address) {
		// Closing the old client first keeps a single BluetoothGatt; autoConnect false asks for a
		// direct connection attempt.
		disconnect();
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
		return mBluetoothGatt != null;
	}

	public synchronized void disconnect() {
		// Cleared first, so WriteString is a no-op until a new discovery sets it again.
		mCharacteristic = null;
		if (mBluetoothGatt != null) {
			mBluetoothGatt.disconnect();
			mBluetoothGatt.close();
			mBluetoothGatt = null;
		}
	}

	/**
	 * Writes hex text, two digits a byte ("6Ac86A0f"), to the serial characteristic. Nothing is
	 * written before the services are discovered.
	 */
	public synchronized void WriteString(String value) {
		// Local copy, because the GATT callback, which isn't synchronized, may clear the field
		// meanwhile.
		BluetoothGattCharacteristic characteristic = mCharacteristic;
		if (mBluetoothGatt == null || characteristic == null)
			return;
		// Two hex digits per byte: "6A0A6AC8" gives {0x6A, 0x0A, 0x6A, 0xC8}. An odd last digit is
		// dropped because length/2 rounds down, and a non-hex pair throws NumberFormatException.
		byte[] data = new byte[value.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(value.substring(2 * i, 2 * i + 2), 16);
		characteristic.setValue(data);
		mBluetoothGatt.writeCharacteristic(characteristic);
	}
}
