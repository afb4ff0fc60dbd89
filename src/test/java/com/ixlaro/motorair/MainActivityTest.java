/*
 * Drives MainActivity the way a user would, through touches, dialogs and activity results, while
 * Phone binds the real BluetoothLeService and a Board answers at ADDRESS over Robolectric's
 * shadowed GATT. Every frame the app writes lands in board.frames, so tests check the hex sent and
 * then the images the activity draws once the board's status reply comes back. Work posted to the
 * main looper only runs when idle() or runOneTask() is called, and until() adds real waiting for
 * timed behaviour. tearDown ends whichever activity start() built last.
 */
package com.ixlaro.motorair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import com.ixlaro.motorair.service.BluetoothLeService;

/** The jobs of MainActivity, run with the real BluetoothLeService against the board stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	static final String ADDRESS = "00:11:22:33:44:55";
	Application app = RuntimeEnvironment.getApplication();
	Board board;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void setUp() {
		// Each test gets a fresh Robolectric application, so Bluetooth, location and the service
		// binding are set up again before every test.
		Phone.ready();
		board = new Board(ADDRESS, "Motor board");
	}

	@After
	public void tearDown() {
		// Only the last activity built is ended here; any earlier one was already destroyed by the
		// test before it called start() again.
		if (controller != null)
			controller.pause().stop().destroy();
	}

	MainActivity start() {
		// setup() takes the activity through create, start and resume; idle() then runs whatever
		// those steps posted to the main looper.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return activity = controller.get();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void until(String what, BooleanSupplier done) throws InterruptedException {
		// Up to 250 checks with 20 ms sleeps between, about 5 s in all. Each round drains the main
		// looper first so posted board replies run, and the test fails with the given text if the
		// condition never holds.
		for (int i = 0; i < 250; i++, Thread.sleep(20)) {
			idle();
			if (done.getAsBoolean())
				return;
		}
		fail(what);
	}

	String title() {
		return ((TextView) activity.findViewById(R.id.title_right_text)).getText().toString();
	}

	View view(int id) {
		return activity.findViewById(id);
	}

	static void touch(View v, int action) {
		// A single event at (0, 0) sent straight to the view's touch handling; several tests act
		// on ACTION_DOWN alone.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	static int res(Drawable d) {
		// Drawables are compared by the resource id they were created from, so assertions read as
		// R.drawable values.
		return shadowOf(d).getCreatedFromResId();
	}

	int image(int id) {
		return res(((ImageView) view(id)).getDrawable());
	}

	static ProgressDialog progress() {
		// The first ProgressDialog ever shown, or null; callers assume that connecting has shown
		// one.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof ProgressDialog)
				return (ProgressDialog) d;
		return null;
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/** Hands the board back as DeviceListActivity does, to the device list the activity opened. */
	void pick(String name) {
		// Takes the next queued start, so each pick consumes exactly the device-list launch that
		// came before it.
		Intent list = shadowOf(activity).getNextStartedActivity();
		assertEquals(DeviceListActivity.class.getName(), list.getComponent().getClassName());
		// Delivers RESULT_OK for that very intent, so the activity's result handling sees the
		// request code it used.
		shadowOf(activity).receiveResult(list, Activity.RESULT_OK, new Intent()
				.putExtra(DeviceListActivity.DEVICE_ADDRESS, ADDRESS).putExtra(DeviceListActivity.DEVICE_NAME, name));
		idle();
	}

	/** Starts the app, picks the board, saves its name and waits for the first status reply. */
	void connect() throws InterruptedException {
		start();
		touch(view(R.id.btn_left), MotionEvent.ACTION_DOWN);
		pick("Motor board");
		// Accepts the name prompt unchanged, saving "Motor board"; the progress dialog going away
		// is taken as the reply having arrived.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		until("status reply", () -> !progress().isShowing());
	}

	/** The image a control shows: a button's background, a motor panel's picture. */
	int shown(int id) {
		View v = view(id);
		// A motor panel is a ViewGroup whose first child is the ImageView that changes; buttons
		// change their own background.
		return v instanceof ViewGroup ? image(((ViewGroup) v).getChildAt(0).getId()) : res(v.getBackground());
	}

	/** Latch mode: one press, then the board's bits come back through the poller. */
	void press(int id, String frame, int image) throws InterruptedException {
		touch(view(id), MotionEvent.ACTION_DOWN);
		touch(view(id), MotionEvent.ACTION_UP);
		// First the frame must reach the board, then a later poll reply must carry the new bits
		// back to the screen.
		until(frame, () -> board.frames.contains(frame));
		until("image of " + frame, () -> shown(id) == image);
	}

	List<String> controlFrames() {
		List<String> frames = new ArrayList<String>(board.frames);
		// Drops the status polls "43", leaving only control and mode frames, in order.
		frames.removeIf("43"::equals);
		return frames;
	}

	@Test
	public void startShowsTitlesControlsAndBindsTheService() {
		start();
		assertEquals("Example Devices", ((TextView) view(R.id.title_left_text)).getText().toString());
		assertEquals("not connected", title());
		// Before any reply, buttons show their normal images and slider A starts at full speed,
		// 255.
		assertEquals(R.drawable.top_normal, res(view(R.id.btn_top).getBackground()));
		assertEquals(R.drawable.mo_bottom_normal, image(R.id.iv_b_down));
		assertEquals(255, ((SeekBar) view(R.id.seekbar_a)).getProgress());
		// One bound connection means the activity bound BluetoothLeService during start.
		assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
	}

	@Test
	public void noBluetoothShowsDialogThenFinishes() {
		ShadowBluetoothAdapter.setIsBluetoothSupported(false);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_no_bt), shadowOf(dialog).getMessage().toString());
		// The activity is already finishing without the dialog's button being pressed.
		assertTrue(activity.isFinishing());
	}

	@Test
	public void locationOffOpensSettingsAndDeniedPermissionIsAskedAgain() {
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		assertEquals(1, ShadowToast.shownToastCount());
		// With GPS off, the activity shows one toast and opens the location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());

		controller.destroy();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		start();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Fine location is the second permission in the request.
		assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[1]);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] { PackageManager.PERMISSION_DENIED });
		// A denial makes the activity ask again, so a new request is recorded.
		assertNotSame(request, shadowOf(activity).getLastRequestedPermission());
	}

	@Test
	public void bluetoothOffAsksToTurnItOn() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		start();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.alert_dialog_turn_on_bt), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		Intent enable = shadowOf(activity).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
		// Declining the system prompt leads to a second dialog whose positive button finishes the
		// activity.
		shadowOf(activity).receiveResult(enable, Activity.RESULT_CANCELED, null);
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		controller.destroy();
		start();
		// Saying no to the turn-on prompt shows the no-Bluetooth dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals(app.getString(R.string.alert_dialog_no_bt),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void deviceListScansAndHandsBackTheTappedDevice() {
		// A second, unnamed board; the assertions below expect scan results in the order the
		// boards were added, so it is row 1.
		new Board("66:55:44:33:22:11", null);
		start();
		// While not connected, touching a direction button starts the device list.
		touch(view(R.id.btn_top), MotionEvent.ACTION_DOWN);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		DeviceListActivity list = Robolectric.buildActivity(DeviceListActivity.class, intent).setup().get();
		ListView devices = list.findViewById(R.id.devices);
		assertEquals(2, devices.getCount());
		assertEquals("Motor board\n" + ADDRESS, devices.getItemAtPosition(0));
		assertEquals("unknown device\n66:55:44:33:22:11", devices.getItemAtPosition(1));
		// The unnamed row is picked, so the returned name is the unknown-device text rather than
		// null.
		shadowOf(devices).performItemClick(1);
		assertTrue(list.isFinishing());
		Intent result = shadowOf(list).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals("66:55:44:33:22:11", result.getStringExtra(DeviceListActivity.DEVICE_ADDRESS));
		assertEquals("unknown device", result.getStringExtra(DeviceListActivity.DEVICE_NAME));
	}

	@Test
	public void savedNameConnectsAndCancellingDisconnects() throws InterruptedException {
		start();
		touch(view(R.id.btn_left), MotionEvent.ACTION_DOWN);
		pick("Motor board");
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Device Name", shadowOf(prompt).getTitle().toString());
		((TextView) shadowOf(prompt).getView()).setText("Boat");
		// The name typed into the prompt's view, "Boat", becomes the name saved for this address.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// runOneTask runs only the next posted task, so the progress dialog is caught showing
		// before the board's connection arrives.
		shadowOf(Looper.getMainLooper()).runOneTask();
		assertTrue(progress().isShowing());
		// Cancelling while connecting disconnects and closes the GATT client, and Board never
		// brings a link up for a closed client.
		progress().cancel();
		idle();
		assertEquals("not connected", title());
		assertTrue(shadowOf(board.gatt).isClosed());

		touch(view(R.id.btn_left), MotionEvent.ACTION_DOWN);
		pick("Motor board");
		// With a name already saved for this address, no prompt appears; connecting starts at once
		// and uses the saved name.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog);
		until("connected", () -> title().equals("connected to Boat"));
	}

	@Test
	public void linkStateShowsInTitleAndDisconnectResetsTheScreen() throws InterruptedException {
		start();
		touch(view(R.id.btn_left), MotionEvent.ACTION_DOWN);
		pick("Motor board");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		boolean connecting = false;
		// Stepping one task at a time, at most 50, catches the short-lived connecting title that
		// idle() would run straight past.
		for (int i = 0; i < 50 && !title().startsWith("connected to"); i++) {
			shadowOf(Looper.getMainLooper()).runOneTask();
			connecting |= title().equals("connecting Motor board");
		}
		assertTrue(connecting);
		assertEquals("connected to Motor board", title());
		// At least two polls show that the status request repeats while connected.
		until("polling", () -> Collections.frequency(board.frames, "43") >= 2);
		press(R.id.btn_left, "6AFF6AFF", R.drawable.left_pressed);

		// A link lost from the board's side resets the title and clears the pressed images.
		shadowOf(board.gatt).notifyDisconnection(ADDRESS);
		idle();
		assertEquals("not connected", title());
		assertEquals(R.drawable.left_normal, shown(R.id.btn_left));
	}

	@Test
	public void statusReplySetsModeAndControlImagesBitByBit() {
		start();
		// Replies are broadcast directly, with no link. This three-byte value shows latch mode
		// with left unlit, unlike the two-byte value below that starts with the same bytes.
		reply(new byte[] { 2, (byte) 0x82, 0 });
		assertEquals(R.drawable.mode_latch, shown(R.id.btn_mode));
		assertEquals(R.drawable.left_normal, shown(R.id.btn_left));

		// A two-byte value is [mode, bits]: mode 2 is momentary, and 0x82 sets bits 1 and 7, which
		// in Board.COMMANDS order are top and B down.
		reply(new byte[] { 2, (byte) 0x82 });
		assertEquals(R.drawable.mode_momen, shown(R.id.btn_mode));
		assertEquals(R.drawable.left_normal, shown(R.id.btn_left));
		assertEquals(R.drawable.top_pressed, shown(R.id.btn_top));
		assertEquals(R.drawable.mo_top_normal, shown(R.id.rl_b_top));
		assertEquals(R.drawable.mo_bottom_pressed, shown(R.id.rl_b_bottom));
	}

	void reply(byte[] value) {
		app.sendBroadcast(new Intent(BluetoothLeService.ACTION_DATA_AVAILABLE).putExtra(BluetoothLeService.EXTRA_DATA, value));
		idle();
	}

	@Test
	public void directionButtonsLatchAndASecondPressStops() throws InterruptedException {
		connect();
		assertEquals(R.drawable.mode_latch, shown(R.id.btn_mode));
		// Direction frames are command, speed A, command, speed B; at full speed, 255, each speed
		// byte is FF.
		press(R.id.btn_left, "6AFF6AFF", R.drawable.left_pressed);
		// In latch mode, a second press of the lit button sends the stop frame 6C and clears its
		// image.
		press(R.id.btn_left, "6C", R.drawable.left_normal);
		press(R.id.btn_top, "68FF68FF", R.drawable.top_pressed);
		press(R.id.btn_right, "6BFF6BFF", R.drawable.right_pressed);
		press(R.id.btn_bottom, "69FF69FF", R.drawable.bottom_pressed);
	}

	@Test
	public void momentaryModeRepeatsWhileHeldAndStopsOnRelease() throws InterruptedException {
		connect();
		view(R.id.btn_mode).performClick();
		// Waits for a poll answered after 42 went out, so the mode change has come back from the
		// board before the hold starts.
		until("a reply after 42", () -> board.frames.lastIndexOf("43") > board.frames.indexOf("42"));
		touch(view(R.id.btn_right), MotionEvent.ACTION_DOWN);
		// A 700 ms hold must send the right frame at least twice, and the release must end with
		// 6C.
		Thread.sleep(700);
		touch(view(R.id.btn_right), MotionEvent.ACTION_UP);
		List<String> frames = controlFrames();
		assertTrue(frames.toString(), Collections.frequency(frames, "6BFF6BFF") >= 2);
		assertEquals("6C", frames.get(frames.size() - 1));

		touch(view(R.id.btn_top), MotionEvent.ACTION_DOWN);
		Thread.sleep(400);
		// ACTION_CANCEL stops the repeats as a release does: 400 ms later the last frame is still
		// 6C.
		touch(view(R.id.btn_top), MotionEvent.ACTION_CANCEL);
		Thread.sleep(400);
		frames = controlFrames();
		assertEquals(frames.toString(), "6C", frames.get(frames.size() - 1));
	}

	@Test
	public void motorPanelsSendSingleMotorFrames() throws InterruptedException {
		connect();
		// A motor panel sends its command followed only by its own motor's speed.
		press(R.id.rl_a_top, "64FF", R.drawable.mo_top_pressed);
		press(R.id.rl_a_bottom, "66FF", R.drawable.mo_bottom_pressed);
		press(R.id.rl_b_top, "65FF", R.drawable.mo_top_pressed);
		press(R.id.rl_b_bottom, "67FF", R.drawable.mo_bottom_pressed);
	}

	@Test
	public void speedSlidersSetTheSpeedBytesAsTwoHexDigits() throws InterruptedException {
		connect();
		((SeekBar) view(R.id.seekbar_a)).setProgress(10);
		((SeekBar) view(R.id.seekbar_b)).setProgress(200);
		// Sliders at 10 and 200 appear in the frames as 0A and C8.
		press(R.id.btn_left, "6A0A6AC8", R.drawable.left_pressed);
		press(R.id.rl_b_top, "65C8", R.drawable.mo_top_pressed);
	}

	@Test
	public void modeButtonFlipsTheModeOrOpensTheDeviceList() throws InterruptedException {
		connect();
		view(R.id.btn_mode).performClick();
		assertEquals(R.drawable.mode_momen, shown(R.id.btn_mode));
		view(R.id.btn_mode).performClick();
		assertEquals(R.drawable.mode_latch, shown(R.id.btn_mode));
		// Mode clicks send 42 then 41 and nothing else, polls aside.
		assertEquals(Arrays.asList("42", "41"), controlFrames());

		shadowOf(board.gatt).notifyDisconnection(ADDRESS);
		idle();
		// Once disconnected, the mode button opens the device list instead.
		view(R.id.btn_mode).performClick();
		pick("Motor board");
	}

	@Test
	public void tapOnMainAreaOffersConnectAndDisconnect() throws InterruptedException {
		connect();
		view(R.id.ll_main).performClick();
		// Item 1 disconnects and starts no other activity; item 0 opens the device list.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		idle();
		assertEquals("not connected", title());
		assertTrue(shadowOf(board.gatt).isClosed());
		assertNull(shadowOf(activity).getNextStartedActivity());

		view(R.id.ll_main).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		pick("Motor board");
	}
}
