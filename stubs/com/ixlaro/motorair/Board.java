/*
 * Plays the board over Robolectric's Bluetooth shadows: it intercepts the GATT connection, offers
 * ffe0 and ffe1, records each written frame, and for 0x43 posts the notification [mode, bits] to
 * the app's callback.
 */
package com.ixlaro.motorair;

import static org.robolectric.Shadows.shadowOf;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for the motor and relay board, a BLE device that is not rebuilt here. It lives on
 * Robolectric's Bluetooth shadows: it shows up in a BLE scan, accepts the GATT connection a moment
 * later with service ffe0 and characteristic ffe1 (write, notify), takes every frame the app
 * writes, keeps the mode byte and relay bits, and answers "43" with the notification [mode, bits].
 */
public class Board {

	static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
	static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
	static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
	/** Command byte of relay bit i: left, top, right, bottom, A up, A down, B up, B down. */
	static final int[] COMMANDS = { 0x6A, 0x68, 0x6B, 0x69, 0x64, 0x66, 0x65, 0x67 };

	/** Every frame the app wrote, as upper-case hex, in order. */
	public final List<String> frames = new CopyOnWriteArrayList<String>();
	public BluetoothGatt gatt;
	private final String address;
	private final Handler main = new Handler(Looper.getMainLooper());
	private BluetoothGattCallback app;
	private BluetoothGattCharacteristic serial;
	private int mode = 1, bits = 0;

	public Board(String address, String name) {
		this.address = address;
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this::accept);
		shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
	}

	private void accept(BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		serial = new BluetoothGattCharacteristic(SERIAL, BluetoothGattCharacteristic.PROPERTY_WRITE
				| BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
		serial.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(serial);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(serial);
		this.gatt = gatt;
		app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
				app.onDescriptorWrite(g, d, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
				take(c.getValue());
				app.onCharacteristicWrite(g, c, status);
			}
		});
		// No link comes up once the phone has closed the GATT client.
		main.post(() -> {
			if (!shadow.isClosed())
				shadow.notifyConnection(address);
		});
	}

	private synchronized void take(byte[] frame) {
		StringBuilder hex = new StringBuilder();
		for (byte b : frame)
			hex.append(String.format("%02X", b & 0xff));
		frames.add(hex.toString());
		int command = frame[0] & 0xff;
		if (command == 0x41 || command == 0x42)
			mode = command - 0x40;
		else if (command == 0x6C)
			bits = 0;
		else if (command == 0x43)
			answer(new byte[] { (byte) mode, (byte) bits });
		for (int i = 0; i < COMMANDS.length; i++)
			if (command == COMMANDS[i])
				bits = 1 << i;
	}

	/** The notification comes back through the link later, on the main thread. */
	private void answer(byte[] value) {
		main.post(() -> {
			serial.setValue(value);
			// Calls the three-argument onCharacteristicChanged at any SDK level, whereas Android
			// before 13 calls the two-argument one, so the service's two-argument path is not run
			// here.
			app.onCharacteristicChanged(gatt, serial, value);
		});
	}
}
