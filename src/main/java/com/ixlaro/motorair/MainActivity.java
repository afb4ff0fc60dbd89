/*
 * Drives a Bluetooth LE device from eight touch controls and two 0–255 sliders. It sends hex
 * command strings through BluetoothLeService and shows the device's reported mode and eight status
 * bits on screen. The service is bound in onCreate, and mGattUpdateReceiver, registered in
 * onResume, reacts to connect, disconnect, service-discovery and data broadcasts. A device is
 * picked through DeviceListActivity (request code 1), named once per address in shared
 * preferences, then connected by live; after discovery a RelayThread polls with "43" and 2-byte
 * replies update isMomentaryMode and statusBools. The isConnected flag gates all sending, and
 * resetDefault tears down link, poller and UI state.
 */
package com.ixlaro.motorair;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlaro.motorair.service.BluetoothLeService;
import com.ixlaro.motorair.util.LogUtil;

public class MainActivity extends BaseActivity implements
		OnCancelListener, OnSeekBarChangeListener, OnTouchListener {

	/**
	 * Request code passed to requestPermissions in showGPSContacts and checked in
	 * onRequestPermissionsResult.
	 */
	private static final int BAIDU_READ_PHONE_STATE = 100;
	/**
	 * Request code for the system enable-Bluetooth prompt launched from onResume; onActivityResult
	 * checks the adapter state when it returns.
	 */
	private static final int REQUEST_ENABLE_BT = 2;
	/**
	 * Request code for the location settings screen; onActivityResult has no case for it, so
	 * coming back from settings runs only the normal lifecycle callbacks.
	 */
	private static final int PRIVATE_CODE = 1315;// 开启GPS权限
	private SharedPreferences preferences;
	/**
	 * True when the device reports mode 2 or onMode turns it on; onTouch then repeats a command
	 * while a control is held instead of sending once per press.
	 */
	private boolean isMomentaryMode = false;

	// Layout Views
	private static TextView mTitle;
	/**
	 * Index order used by touchflag and statusBools: 0 left, 1 top, 2 right, 3 bottom; the A and B
	 * up/down images and their containers take 4 to 7.
	 */
	private Button btn_left, btn_top, btn_right, btn_bottom, btn_mode;
	private ImageView iv_a_up, iv_a_down, iv_b_up, iv_b_down;
	private RelativeLayout rl_a_top, rl_a_bottom, rl_b_top, rl_b_bottom;
	SeekBar seekBarA, seekBarB;
	/**
	 * Slider values, 0 to 255, read by onTouch and sent as two hex digits; 255 matches the
	 * sliders' starting progress.
	 */
	private int a_pos = 255, b_pos = 255;
	/**
	 * One flag per control index; in momentary mode each repeat thread loops while its flag stays
	 * true, so clearing it in onTouch or resetDefault ends that thread.
	 */
	private boolean[] touchflag; // 临时布尔值，标记按钮是否被按下
	/**
	 * Last status bits the device reported, one per control index; in latch mode a press sends
	 * "6C" instead of the control's command when its bit is set.
	 */
	private boolean[] statusBools; // 继电器状态布尔值

	/**
	 * Whether the GPS provider was enabled at the last check by checkIsConnect or showGPSContacts.
	 */
	private boolean ok;
	private ProgressDialog pDialog;

	// Member object for the services
	private BluetoothLeService mBluetoothLeService;
	// Code to manage Service lifecycle.
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName,
				IBinder service) {
			// Unwraps the local binder to reach the service instance; until this runs
			// mBluetoothLeService is null and sendData drops every command.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service)
					.getService();
			// A failed initialize closes the activity.
			if (!mBluetoothLeService.initialize()) {
				LogUtil.e("Unable to initialize Bluetooth");
				finish();
			}
			LogUtil.e("mBluetoothLeService is okay");
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			// Nulling the reference makes sendData skip writes until the service is bound again.
			mBluetoothLeService = null;
		}
	};

	/**
	 * Set by the connect and service-discovery broadcasts and cleared by resetDefault; sendData,
	 * onTouch, onMode and the status poller all check it before sending.
	 */
	private boolean isConnected = false;
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
				isConnected = true;
				LogUtil.e("====>连接成功====");
				// Here the GATT link is up but services are not yet discovered; the title shows
				// the connecting text followed by the chosen name.
				mTitle.setText(R.string.title_connecting);
				mTitle.append(mConnectedDeviceName);
			} else if (BluetoothLeService.ACTION_GATT_DISCONNECTED
					.equals(action)) {
				// A dropped link clears every flag, redraws all controls as off and stops the
				// status poller.
				resetDefault();
				mTitle.setText(R.string.title_not_connected);
				LogUtil.e("====>取消连接====");
			} else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED
					.equals(action)) {
				isConnected = true;
				mTitle.setText(R.string.title_connected_to);
				mTitle.append(mConnectedDeviceName);
				// Starts or restarts the RelayThread that sends "43" every 500 ms while connected;
				// any earlier poller is stopped first.
				askStatus();// 请求状态信息
				LogUtil.e("====发现设备====，请求版卡信息==");
			} else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
				byte[] RxValue = intent
						.getByteArrayExtra(BluetoothLeService.EXTRA_DATA);
				LogUtil.e("==收到数据===长度=" + RxValue.length);

				// Any received data closes the "Connecting..." dialog shown by live.
				if (pDialog != null)
					pDialog.dismiss();

				// Only 2-byte payloads are parsed; others are ignored once the dialog is closed.
				// Masking with 0xff turns a signed byte into 0–255, e.g. byte -2 becomes 254, so
				// only mode 2 selects momentary and every other value selects latch.
				if (RxValue != null && RxValue.length == 2) {
					int mode = RxValue[0] & 0xff;// mode
					isMomentaryMode = mode == 2 ? true : false;
					btn_mode.setBackgroundResource(isMomentaryMode ? R.drawable.mode_momen
							: R.drawable.mode_latch);
					
					int status = RxValue[1] & 0xff;// status
					updateStatus(status);
				}
			}
		}
	};

	// Name of the connected device
	private String mConnectedDeviceName = "";
	// Local Bluetooth adapter
	private BluetoothAdapter mBluetoothAdapter = null;

	/**
	 * Set when the enable-Bluetooth request is launched so onResume does not prompt again while
	 * that request is pending; onStart resets it.
	 */
	private boolean mEnablingBT = false;
	/**
	 * Hex speed parts rebuilt on every touch; momentary repeat threads read these fields on each
	 * send, so a later touch changes what a running loop sends.
	 */
	private String cmdAString = "", cmdBString = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// requestWindowFeature must come before setContentView, and setFeatureInt after it, for
		// the custom title layout to apply.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.main);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.custom_title);

		// mTitle first points at the left title text, which is labelled once, then at the right
		// title text, which shows the connection status from here on.
		mTitle = findViewById(R.id.title_left_text);
		mTitle.setText("Example Devices");
		mTitle = findViewById(R.id.title_right_text);

		preferences = PreferenceManager
				.getDefaultSharedPreferences(MainActivity.this);

		btn_left = findViewById(R.id.btn_left);
		btn_top = findViewById(R.id.btn_top);
		btn_right = findViewById(R.id.btn_right);
		btn_bottom = findViewById(R.id.btn_bottom);
		iv_a_up = findViewById(R.id.iv_a_up);
		iv_a_down = findViewById(R.id.iv_a_down);
		iv_b_up = findViewById(R.id.iv_b_up);
		iv_b_down = findViewById(R.id.iv_b_down);
		btn_mode = findViewById(R.id.btn_mode);

		rl_a_top = findViewById(R.id.rl_a_top);
		rl_a_bottom = findViewById(R.id.rl_a_bottom);
		rl_b_top = findViewById(R.id.rl_b_top);
		rl_b_bottom = findViewById(R.id.rl_b_bottom);

		btn_left.setOnTouchListener(this);
		btn_top.setOnTouchListener(this);
		btn_right.setOnTouchListener(this);
		btn_bottom.setOnTouchListener(this);
		rl_a_top.setOnTouchListener(this);
		rl_a_bottom.setOnTouchListener(this);
		rl_b_top.setOnTouchListener(this);
		rl_b_bottom.setOnTouchListener(this);

		// Cancelling the progress dialog calls onCancel, which runs resetDefault and abandons the
		// connection attempt.
		pDialog = new ProgressDialog(this);
		pDialog.setOnCancelListener(this);
		pDialog.setCancelable(true);

		seekBarA = findViewById(R.id.seekbar_a);
		seekBarB = findViewById(R.id.seekbar_b);
		seekBarA.setOnSeekBarChangeListener(this);
		seekBarB.setOnSeekBarChangeListener(this);
		// A maximum of 255 keeps each value within two hex digits for the commands built in
		// onTouch.
		seekBarA.setMax(255);
		seekBarB.setMax(255);
		seekBarA.setProgress(255);
		seekBarB.setProgress(255);

		// Tapping the main area opens popMenu to connect or disconnect.
		findViewById(R.id.ll_main).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popMenu();
			}
		});

		// 启动蓝牙服务
		LogUtil.e("Try to bindService="+ bindService(
				new Intent(this, BluetoothLeService.class),
				mServiceConnection, BIND_AUTO_CREATE));
		// Get local Bluetooth adapter
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// If the adapter is null, then Bluetooth is not supported
		if (mBluetoothAdapter == null) {
			finishDialogNoBluetooth();
			return;
		}

		// Eight entries, one per control index; resetDefault then clears them, draws every control
		// as off and sets the disconnected title.
		touchflag = new boolean[8];
		statusBools = new boolean[8];
		resetDefault();

	}
	


	/**
	 * 
	 *请求获取功能权限
	 */
	private void checkIsConnect() {
		// With the GPS provider off, shows a toast and opens the location settings screen; with it
		// on, switches Bluetooth on directly through enable() rather than asking the user.
		LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);// 获取系统定位服务
		ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);// 判断GPS定位服务是否开启

		if (!ok) {

			Toast.makeText(MainActivity.this,
					"This app need location permission, please enable it!",
					Toast.LENGTH_LONG).show();

			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, PRIVATE_CODE);// 此为设置完成后返回到获取界面

		} else {
			// 开启了GPS权限即可进入蓝牙模块
			if (!mBluetoothAdapter.isEnabled()) {// 如果未开启蓝牙模块，则自动打开蓝牙
				mBluetoothAdapter.enable();
			}
		}

	}

	
	/**
	 * Requested together in one call; showGPSContacts checks only ACCESS_FINE_LOCATION before
	 * asking, while onRequestPermissionsResult looks at the first entry, ACCESS_COARSE_LOCATION.
	 */
	static final String[] LOCATIONGPS = {
		Manifest.permission.ACCESS_COARSE_LOCATION,
		Manifest.permission.ACCESS_FINE_LOCATION,
		Manifest.permission.READ_PHONE_STATE,


	};
	/**
	 * 
	 * 请求获取定位权限
	 */
	private void showGPSContacts() {
		// On API 23 and later, asks for LOCATIONGPS only when fine location is not yet granted;
		// below 23 nothing is requested. With the GPS provider off it opens location settings
		// instead of asking.
		LocationManager locationManager = (LocationManager) MainActivity.this
				.getSystemService(Context.LOCATION_SERVICE);// 获取系统定位服务
		ok = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);// 判断GPS定位服务是否开启
		// 开启了GPS权限即可进入蓝牙模块
		if (ok) {

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
					ActivityCompat.requestPermissions(this, LOCATIONGPS, BAIDU_READ_PHONE_STATE);
				}
			}
		} else {
			Toast.makeText(MainActivity.this, "系统检测到未开启GPS定位服务,请开启", Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			intent.setAction(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			startActivityForResult(intent, PRIVATE_CODE); // 此为设置完成后返回到获取界面
		}

	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == BAIDU_READ_PHONE_STATE) {
			// A denied first permission calls showGPSContacts again, so the request repeats after
			// each denial.
			if (grantResults.length > 0 && grantResults[0] != PackageManager.PERMISSION_GRANTED) {// 若用户已经允许了，不用弹窗
				showGPSContacts();
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// Clears mEnablingBT so the enable-Bluetooth prompt in onResume can show again, then
		// re-checks GPS and location permission each time the activity starts.
		mEnablingBT = false;
		showGPSContacts();

	}

	@Override
	public synchronized void onResume() {
		super.onResume();

		if (!mEnablingBT) { // If we are turning on the BT we cannot check if
							// it's enable
			if ((mBluetoothAdapter != null)
					&& (!mBluetoothAdapter.isEnabled())) {
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.alert_dialog_turn_on_bt)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle(R.string.alert_dialog_warning_title)
						.setCancelable(false)
						.setPositiveButton(R.string.alert_dialog_yes,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										mEnablingBT = true;
										// Bluetooth is not enable :)
										Intent enableIntent = new Intent(
												BluetoothAdapter.ACTION_REQUEST_ENABLE);
										startActivityForResult(enableIntent,
												REQUEST_ENABLE_BT);
									}
								})
						.setNegativeButton(R.string.alert_dialog_no,
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int id) {
										// No Bluetooth no fun.. go away...
										finishDialogNoBluetooth();
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
		// Registered on every resume and unregistered in onPause, so GATT broadcasts that arrive
		// while paused are not handled here.
		registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 1: // device chosen in DeviceListActivity
			// When DeviceListActivity returns with a device to connect
			if (resultCode == Activity.RESULT_OK) {
				// Get the device MAC address
				final String address = data
						.getStringExtra(DeviceListActivity.DEVICE_ADDRESS);
				// The scanned name only fills the naming prompt or is replaced by a saved name
				// below.
				mConnectedDeviceName = data.getExtras().getString(
						DeviceListActivity.DEVICE_NAME);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				final EditText input = new EditText(this);
				builder.setTitle("Device Name");
				builder.setMessage("Input a name: ");

				input.setText(mConnectedDeviceName);
				builder.setView(input);

				// The name prompt appears only when preferences holds no non-empty value under
				// the address. Otherwise the saved name is used and the connection starts at once.
				if (preferences.getString(address, "").equals("")) {
					// There is no negative button; dismissing the prompt any other way saves
					// nothing and starts no connection.
					builder.setPositiveButton("Save",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									mConnectedDeviceName = input.getText()
											.toString();
									preferences.edit()
											.putString(address,
													mConnectedDeviceName)
											.commit();

									live(address);
								}
							});
					AlertDialog alert = builder.create();
					alert.show();

				} else {
					mConnectedDeviceName = preferences.getString(address, "");
					live(address);
				}
			}
			break;
		// Checks the adapter's state rather than resultCode; if Bluetooth is still off the
		// activity closes.
		case REQUEST_ENABLE_BT:
			// When the request to enable Bluetooth returns
			if (mBluetoothAdapter != null && !mBluetoothAdapter.isEnabled())
				finishDialogNoBluetooth();
			break;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Pairs with bindService in onCreate. The status poller ends with the screen.
		unbindService(mServiceConnection);
		if (statusThread != null)
			statusThread.StopThread();
		mBluetoothLeService = null;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pairs with registerReceiver in onResume.
		unregisterReceiver(mGattUpdateReceiver);
	}

	/**
	 * Needs mBluetoothLeService bound; the dialog closes on the first received data, on a
	 * disconnect through resetDefault, or when the user cancels it.
	 */
	private void live(String address) {
		// Request connection to Bluetooth service
		mBluetoothLeService.connect(address);
		pDialog.setMessage("Connecting...");
		pDialog.show();
	}

	/**
	 * Used by onMode; without a connection it opens the device list instead of sending.
	 */
	private void liveData(String value) {
		if (!isConnected) {
			connectDevice();
		} else {
			sendData(value);
		}
	}

	/**
	 * Also called from the poller and momentary repeat threads; while disconnected or unbound,
	 * commands are dropped without notice.
	 */
	private void sendData(String value) {
		if (!isConnected)
			return;

		if (mBluetoothLeService != null)
			mBluetoothLeService.WriteString(value);
	}

	/**
	 * Called at start-up, on a disconnect broadcast, on cancel of the progress dialog, from the
	 * menu and before each device pick. Clearing touchflag ends any momentary repeat threads, and
	 * updateStatus(0) draws every control as off.
	 */
	private void resetDefault() {
		for (int i = 0; i < 8; i++) {
			touchflag[i] = false;
			statusBools[i] = false;
		}
		updateStatus(0);
		mTitle.setText(R.string.title_not_connected);
		isConnected = false;

		if (pDialog != null)
			pDialog.dismiss();
		// isConnected is already false before disconnect is called, so sendData from other threads
		// stops before the link drops.
		if (mBluetoothLeService != null) {
			isConnected = false;
			mBluetoothLeService.disconnect();
		}
		// Clearing statusThread lets askStatus create a fresh poller on the next discovery.
		if (statusThread != null) {
			statusThread.StopThread();
			statusThread = null;
		}
	}

	/**
	 * Status poller: sends "43" every 500 ms while connected and keeps looping idle while
	 * disconnected, until StopThread is called.
	 */
	private class RelayThread extends Thread {
		boolean flag = true;

		@Override
		public void run() {

			while (flag) {
				if (isConnected)
					sendData("43");

				try {
					// Interruption is ignored; only flag ends the loop, so a stopped poller may
					// finish one more 500 ms sleep first.
					sleep(500);
				} catch (InterruptedException e) {

				}
			}
		}

		/**
		 * Only lowers the flag; the thread exits at its next loop check.
		 */
		public void StopThread() {
			flag = false;
		}
	}

	/**
	 * The single poller the activity keeps; askStatus and resetDefault stop the previous one
	 * before it is replaced or dropped.
	 */
	private RelayThread statusThread;

	@Override
	public void onCancel(DialogInterface dialog) {
		resetDefault();
	}

	@Override
	public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {

		// Only stores the value; nothing is sent until the next touch builds commands from it.
		if (bar == seekBarA) {
			a_pos = progress;
			return;
		}
		if (bar == seekBarB) {
			b_pos = progress;
			return;
		}

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	/**
	 * 开启获取继电器状态定时查询
	 */
	private void askStatus() {
		// Stops any running poller first, so at most one is referenced at a time.
		if (statusThread != null)
			statusThread.StopThread();
		statusThread = new RelayThread();
		statusThread.start();
	}

	/**
	 * 根据端口状态布置按钮
	 * 
	 * @param statusInt
	 *            8bit二进制
	 */
	private void updateStatus(int statusInt) {
		// The cast keeps the low eight bits, e.g. 0x105 becomes 0x05; a null string from the
		// helper leaves the controls unchanged.
		String statusString = bytesToHexToTwoString((byte) statusInt);

		if (statusString == null)
			return;

		int len = statusString.length();
		// After reversal, character i decides statusBools[i]; for a reversed string "10001000"
		// indices 0 and 4 become true, lighting btn_left and iv_a_up.
		String bitsLowFirst = reverseSort(statusString);// 字符翻转

		// 先标记是否为1，再一起布置状态
		for (int i = 0; i < len && i < 8; i++) {
			if ("1".equals(bitsLowFirst.substring(i, i + 1)))
				statusBools[i] = true;
			else
				statusBools[i] = false;
		}
		// Indices past the string's length are cleared, so a short string leaves no stale pressed
		// state.
		for (int i = len; i < 8; i++) {
			statusBools[i] = false;
		}

		// 刷新UI
		btn_left.setBackgroundResource(statusBools[0] ? R.drawable.left_pressed
				: R.drawable.left_normal);
		btn_top.setBackgroundResource(statusBools[1] ? R.drawable.top_pressed
				: R.drawable.top_normal);
		btn_right
				.setBackgroundResource(statusBools[2] ? R.drawable.right_pressed
						: R.drawable.right_normal);
		btn_bottom
				.setBackgroundResource(statusBools[3] ? R.drawable.bottom_pressed
						: R.drawable.bottom_normal);
		iv_a_up.setImageResource(statusBools[4] ? R.drawable.mo_top_pressed
				: R.drawable.mo_top_normal);
		iv_a_down
				.setImageResource(statusBools[5] ? R.drawable.mo_bottom_pressed
						: R.drawable.mo_bottom_normal);
		iv_b_up.setImageResource(statusBools[6] ? R.drawable.mo_top_pressed
				: R.drawable.mo_top_normal);
		iv_b_down
				.setImageResource(statusBools[7] ? R.drawable.mo_bottom_pressed
						: R.drawable.mo_bottom_normal);
	}

	/**
	 * Flips the mode locally and sends "42" for momentary or "41" for latch; a later 2-byte reply
	 * can overwrite isMomentaryMode. Without a connection it opens the device list.
	 */
	public void onMode(View view) {
		if (isConnected) {
			isMomentaryMode = !isMomentaryMode;
			btn_mode.setBackgroundResource(isMomentaryMode ? R.drawable.mode_momen
					: R.drawable.mode_latch);
			liveData(isMomentaryMode ? "42" : "41");
		} else
			connectDevice();
	}

	/**
	 * Disconnects and clears state before opening DeviceListActivity; its result returns to
	 * onActivityResult under request code 1.
	 */
	private synchronized void connectDevice() {
		resetDefault();// 一切的开始
		// Launch the DeviceListActivity to see devices and do
		// scan
		Intent serverIntent = new Intent(this, DeviceListActivity.class);
		startActivityForResult(serverIntent, 1);
	}

	/**
	 * Tap on the main area: a menu to connect a device or to drop the link.
	 */
	private void popMenu() {
		// Item 0 connects; any other item disconnects through resetDefault.
		new AlertDialog.Builder(this).setItems(R.array.pop_menu,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (which == 0)
							connectDevice();
						else
							resetDefault();
					}
				}).show();
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		// Without a connection, a press opens the device list; other actions continue, but
		// sendData drops whatever they send.
		if(!isConnected){
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
			connectDevice();
			return false;
			}
		}

		// Speeds become two lowercase hex digits: a_pos 10 gives "a", padded to "0a", and 255
		// gives "ff", so at default sliders the left command is "6Aff6Aff".
		cmdAString = Integer.toHexString(a_pos);
		cmdAString = cmdAString.length() == 1 ? "0" + cmdAString : cmdAString;
		cmdBString = Integer.toHexString(b_pos);
		cmdBString = cmdBString.length() == 1 ? "0" + cmdBString : cmdBString;

		// Command prefixes: left "6A", top "68", right "6B", bottom "69" with both speeds; A up
		// "64" and A down "66" with speed A; B up "65" and B down "67" with speed B. "6C" is sent
		// on a momentary release or when a latched bit is already set.
		switch (v.getId()) {
		case R.id.btn_left:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				if (isMomentaryMode) {
					touchflag[0] = true;
					// Momentary mode resends the command every 300 ms while touchflag[0] stays
					// true. ACTION_UP or ACTION_CANCEL clears the flag and sends "6C", which ends
					// this loop.
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[0]) {
								sendData("6A" + cmdAString + "6A" + cmdBString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					// Latch mode toggles by the device-reported bit, not by local state: a press
					// sends "6C" when bit 0 is set, otherwise the left command.
					if (statusBools[0])
						sendData("6C");
					else
						sendData("6A" + cmdAString + "6A" + cmdBString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				// The flag is checked too, so a release after resetDefault has cleared it sends
				// nothing.
				if (isMomentaryMode && touchflag[0]) {
					touchflag[0] = false;
					sendData("6C");
				}
				break;
			}
			break;
		case R.id.btn_top:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Same momentary and latch handling as btn_left, using index 1 and prefix "68".
				if (isMomentaryMode) {
					touchflag[1] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[1]) {
								sendData("68" + cmdAString + "68" + cmdBString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					if (statusBools[1])
						sendData("6C");
					else
						sendData("68" + cmdAString + "68" + cmdBString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[1]) {
					touchflag[1] = false;
					sendData("6C");
				}

				break;
			}
			break;
		case R.id.btn_right:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Same handling with index 2 and prefix "6B".
				if (isMomentaryMode) {
					touchflag[2] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[2]) {
								sendData("6B" + cmdAString + "6B" + cmdBString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					if (statusBools[2])
						sendData("6C");
					else
						sendData("6B" + cmdAString + "6B" + cmdBString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[2]) {
					touchflag[2] = false;
					sendData("6C");
				}
				break;
			}
			break;
		case R.id.btn_bottom:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Same handling with index 3 and prefix "69".
				if (isMomentaryMode) {
					touchflag[3] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[3]) {
								sendData("69" + cmdAString + "69" + cmdBString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					if (statusBools[3])
						sendData("6C");
					else
						sendData("69" + cmdAString + "69" + cmdBString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[3]) {
					touchflag[3] = false;
					sendData("6C");
				}
				break;
			}
			break;
		case R.id.rl_a_top:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// These motor controls send a single speed: speed A after "64", tracked at index
				// 4.
				if (isMomentaryMode) {
					touchflag[4] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[4]) {
								sendData("64" + cmdAString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					if (statusBools[4])
						sendData("6C");
					else
						sendData("64" + cmdAString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[4]) {
					touchflag[4] = false;
					sendData("6C");
				}
				break;
			}
			break;
		case R.id.rl_a_bottom:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Index 5 with prefix "66" and speed A.
				if (isMomentaryMode) {
					touchflag[5] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[5]) {
								sendData("66" + cmdAString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					if (statusBools[5])
						sendData("6C");
					else
						sendData("66" + cmdAString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[5]) {
					touchflag[5] = false;
					sendData("6C");
				}
				break;
			}
			break;
		case R.id.rl_b_top:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Index 6 with prefix "65" and speed B.
				if (isMomentaryMode) {
					touchflag[6] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[6]) {
								sendData("65" + cmdBString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();
				} else {
					if (statusBools[6])
						sendData("6C");
					else
						sendData("65" + cmdBString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[6]) {
					touchflag[6] = false;
					sendData("6C");
				}
				break;
			}
			break;
		case R.id.rl_b_bottom:
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Index 7 with prefix "67" and speed B.
				if (isMomentaryMode) {
					touchflag[7] = true;
					Thread thread = new Thread(new Runnable() {
						@Override
						public void run() {
							while (touchflag[7]) {
								sendData("67" + cmdBString);
								try {
									Thread.sleep(300);
								} catch (Exception e) {

								}
							}
						}
					});
					thread.start();

				} else {
					if (statusBools[7])
						sendData("6C");
					else
						sendData("67" + cmdBString);
				}
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				if (isMomentaryMode && touchflag[7]) {
					touchflag[7] = false;
					sendData("6C");
				}
				break;
			}
			break;
		}
		// Returning false leaves the event unconsumed, so the view's own touch handling still
		// runs.
		return false;
	}

}
