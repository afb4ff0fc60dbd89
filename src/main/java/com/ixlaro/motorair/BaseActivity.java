/*
 * Helpers shared by the app's activities: a dialog that ends the activity when Bluetooth is
 * missing, the filter for BluetoothLeService's four broadcasts, and two string helpers, one giving
 * a byte's bits and one reversing text.
 */
package com.ixlaro.motorair;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.IntentFilter;

import com.ixlaro.motorair.service.BluetoothLeService;

public class BaseActivity extends Activity {

	/**
	 * Tells the user that the app needs Bluetooth; its button closes the activity.
	 */
	protected void finishDialogNoBluetooth() {
		// Not cancelable, so back or an outside tap can't close it; only the button does, and that
		// always finishes.
		new AlertDialog.Builder(this)
				.setMessage(R.string.alert_dialog_no_bt)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(R.string.alert_dialog_warning_title)
				.setCancelable(false)
				.setPositiveButton(R.string.alert_dialog_ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								finish();
							}
						}).show();
	}

	/**
	 * The GATT events that BluetoothLeService broadcasts.
	 */
	protected static IntentFilter makeGattUpdateIntentFilter() {
		final IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
		return intentFilter;
	}

	/**
	 * The byte as 8 binary digits, high bit first: 0x05 gives "00000101".
	 */
	protected static String bytesToHexToTwoString(byte b) {
		// Setting 0x100 keeps the leading zeros: 0x05 becomes 0x105, "100000101", and substring(1)
		// drops that marker digit.
		return Integer.toBinaryString((b & 0xff) | 0x100).substring(1);
	}

	/**
	 * Applied to bytesToHexToTwoString's output, "00000101" becomes "10100000", so character i
	 * then holds bit i.
	 */
	protected static String reverseSort(String s) {
		return new StringBuilder(s).reverse().toString();
	}
}
