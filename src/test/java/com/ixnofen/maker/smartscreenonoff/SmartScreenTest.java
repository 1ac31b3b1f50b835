/*
 * Runs SmartScreen and SensorService together under Robolectric. Each test seeds shadow system
 * services such as device admin, sensors, usage events, processes, power and battery. It then
 * activates through the real button click and feeds sensor readings or broadcasts. idle advances
 * the main looper clock so that delayed effects can be checked to the millisecond: keyguard lock,
 * the screen wake lock, vibration and the notification text. The helpers read and write the same
 * "SmartScreen" preferences file that the screen uses.
 */
package com.ixnofen.maker.smartscreenonoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Vibrator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixnofen.maker.smartscreenonoff.receiver.TurnOnOffReceiver;
import com.ixnofen.maker.smartscreenonoff.service.SensorService;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class SmartScreenTest {

	/**
	 * The first test expects this same Application to be published as SmartScreen.context.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	// Robolectric lists only the app's own process, marked foreground, so its name makes the app the listed foreground app.
	private final String listed = app.getPackageName();
	private final SensorManager sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
	/**
	 * The sensors reach the SensorManager only when activate adds them, before the service is
	 * created.
	 */
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
	/**
	 * This is built the same way as SmartScreen's mDeviceAdmin, so setActiveAdmin on it makes
	 * isAdminActive return true there.
	 */
	private final ComponentName admin = new ComponentName(app, TurnOnOffReceiver.class);

	private SmartScreen open() {
		return Robolectric.buildActivity(SmartScreen.class).setup().get();
	}

	private void store(String key, String value) {
		// Writes the file directly, because SmartScreen.sharedpreferences may still be null before
		// open(). commit makes the value visible to the next read.
		app.getSharedPreferences("SmartScreen", Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	private String stored(String key) {
		// This reads through the static field that keepContext sets, so it works only after a
		// screen or service has run; an absent key gives "".
		return SmartScreen.sharedpreferences.getString(key, "");
	}

	private String button(SmartScreen screen) {
		return ((Button) screen.findViewById(R.id.activate)).getText().toString();
	}

	/** Checks the options, types the app names and clicks Activate with the device-admin rights granted. */
	private ServiceController<SensorService> activate(String excludeAppNames, int... optionIds) {
		// Admin rights and sensors are set up before open(), so the click takes the direct-start
		// branch and the service finds both sensors when it is created.
		shadowOf((DevicePolicyManager) app.getSystemService(Context.DEVICE_POLICY_SERVICE)).setActiveAdmin(admin);
		shadowOf(sm).addSensor(accelerometer);
		shadowOf(sm).addSensor(proximity);
		SmartScreen screen = open();
		for (int id : optionIds) {
			((CheckBox) screen.findViewById(id)).setChecked(true);
		}
		((EditText) screen.findViewById(R.id.excludeAppName)).setText(excludeAppNames);
		screen.findViewById(R.id.activate).performClick();
		// The click only records the start intent; the service is built from it here and given
		// start id 1.
		Intent started = shadowOf(app).getNextStartedService();
		return Robolectric.buildService(SensorService.class, started).create().startCommand(0, 1);
	}

	private void send(Sensor sensor, float... values) {
		// The event goes to the listeners registered for that sensor before this returns, so no
		// idle is needed for the reading itself.
		shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(1).build(), sensor);
	}

	private void idle(long millis) {
		// Runs the main-looper tasks that fall due within the span, so a task delayed by 2000 ms
		// runs on idle(1999) followed by idle(1) but not before.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	private boolean locked() {
		return ((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).isKeyguardLocked();
	}

	private PowerManager.WakeLock screenLock() {
		// This is the most recent wake lock created anywhere; after activation the tests treat it
		// as the service's screen lock, and they acquire it themselves to mean "screen on".
		return ShadowPowerManager.getLatestWakeLock();
	}

	private long vibrated() {
		return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds();
	}

	private void screenOn(boolean on) {
		shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsScreenOn(on);
	}

	private Notification notification() {
		// Looks up id 8956 and returns null when nothing is posted under it, which the deactivate
		// test relies on.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(8956);
	}

	private String notificationText() {
		return notification() == null ? null : notification().extras.getString(Notification.EXTRA_TEXT);
	}

	private void tapNotification() throws Exception {
		notification().contentIntent.send();
		// send runs the PendingIntent, and idle(0) lets the main looper handle it before the text
		// is checked.
		idle(0);
	}

	@Test
	public void startShowsTheStoredOptionsAndActivate() {
		store("landscapeModekey", "available");
		store("enableSoundkey", "unavailable");
		store("excludeAppNamekey", "com.example.reader");
		SmartScreen screen = open();
		assertTrue(((CheckBox) screen.findViewById(R.id.landscapeMode)).isChecked());
		assertFalse(((CheckBox) screen.findViewById(R.id.enableSound)).isChecked());
		assertEquals("com.example.reader", ((EditText) screen.findViewById(R.id.excludeAppName)).getText().toString());
		// Nothing was stored under "activatekey", so the button offers "Activate".
		assertEquals("Activate", button(screen));
		assertEquals(app, SmartScreen.context);
	}

	@Test
	public void activateAsksForDeviceAdminAndStartsTheServiceOnlyWhenGranted() {
		SmartScreen screen = open();
		((CheckBox) screen.findViewById(R.id.enableSound)).setChecked(true);
		((EditText) screen.findViewById(R.id.excludeAppName)).setText("com.example.reader");
		screen.findViewById(R.id.activate).performClick();
		assertEquals("available", stored("enableSoundkey"));
		assertEquals("unavailable", stored("chargingModekey"));
		assertEquals("com.example.reader", stored("excludeAppNamekey"));

		ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, request.intent.getAction());
		assertEquals(admin, request.intent.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		// A refused request must neither start the service nor change the label.
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertNull(shadowOf(app).getNextStartedService());
		assertEquals("Activate", button(screen));

		// Granting the same request starts the service and stores "activate".
		shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertEquals(SensorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals("activate", stored("activatekey"));
		assertEquals("Deactivate", button(screen));

		// The system restarts the killed sticky service in a new process, before SmartScreen runs.
		SmartScreen.context = null;
		SmartScreen.sharedpreferences = null;
		Robolectric.buildService(SensorService.class).create().startCommand(0, 2);
		// stored() reads the static field cleared above, so this passes only if creating the
		// service restored the preferences; the value is the one the click stored.
		assertEquals("unavailable", stored("chargingModekey"));
	}

	@Test
	public void deactivateStopsTheServiceWhichCleansUpAndStoresDeactivate() {
		// Charging and notification are switched on so that the battery receiver and the
		// notification both exist and must be removed on destroy.
		ServiceController<SensorService> service = activate(listed, R.id.chargingMode, R.id.enableNotification);
		// Held before destroy, so the assertion below shows that the service releases it.
		screenLock().acquire();
		SmartScreen screen = open();
		assertEquals("Deactivate", button(screen));
		screen.findViewById(R.id.activate).performClick();
		assertEquals(SensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertEquals("Activate", button(screen));

		// stopService is only recorded by Robolectric; destroy() runs the service's onDestroy.
		service.destroy();
		assertEquals("deactivate", stored("activatekey"));
		assertFalse(screenLock().isHeld());
		assertTrue(shadowOf(sm).getListeners().isEmpty());
		assertNull(notificationText());
		for (ShadowApplication.Wrapper registered : shadowOf(app).getRegisteredReceivers()) {
			assertFalse(registered.getBroadcastReceiver() instanceof SensorService.BatteryBroadcastReceiver);
		}
	}

	@Test
	public void flatPhoneInAListedAppLocksAfterTwoSeconds() {
		// Usage events, not the process list, tell which app is in the foreground.
		shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE)).addEvent("com.example.reader", System.currentTimeMillis() - 1000, UsageEvents.Event.MOVE_TO_FOREGROUND);
		activate("com.example.reader");
		screenLock().acquire();
		// About 9.8 on z with little x and y counts as lying flat; the reading at 1000 ms breaks
		// the flat run before its two seconds are up.
		send(accelerometer, 0.3f, -0.4f, 9.8f);
		idle(1000);
		// Picked up before the two seconds end: no lock.
		send(accelerometer, 1f, 0f, 9.7f);
		idle(1000);
		assertFalse(locked());
		assertTrue(screenLock().isHeld());

		send(accelerometer, 0.3f, -0.4f, 9.8f);
		// The second flat run is timed from here: nothing has happened at 1999 ms, and the lock
		// comes exactly at 2000 ms.
		idle(1999);
		assertFalse(locked());
		idle(1);
		assertTrue(locked());
		assertFalse(screenLock().isHeld());
		// Vibration was not checked, so the lock must not vibrate.
		assertEquals(0, vibrated());
	}

	@Test
	public void sensorsDoNotLockInAnAppThatIsNotListed() {
		// The listed app runs in the background, listed before the foreground one.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo("com.example.reader", 2, null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
		// The listed name heads the process list but is only a service-level background process;
		// the foreground process is this app's own, which is not in the exclude list.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(background, new ActivityManager.RunningAppProcessInfo(listed, 1, null)));
		activate("com.example.reader");
		screenLock().acquire();
		send(proximity, 0f);
		// Both a covered proximity sensor and a flat phone would lock a listed app, and the 3000
		// ms below outlasts both delays.
		send(accelerometer, 0f, 0f, 9.8f);
		idle(3000);
		assertFalse(locked());
		assertTrue(screenLock().isHeld());
	}

	@Test
	public void tiltedWithTheProximitySensorUncoveredWakesAfterHalfASecond() {
		activate(listed);
		send(proximity, 0f);
		// Tilted but covered: after half a second the screen must still not be woken.
		send(accelerometer, 3f, 3f, 8f);
		idle(500);
		assertFalse(screenLock().isHeld());

		send(proximity, 5f);
		send(accelerometer, 3f, 3f, 8f);
		// Uncovered and tilted: the wake comes exactly at 500 ms.
		idle(499);
		assertFalse(screenLock().isHeld());
		idle(1);
		assertTrue(screenLock().isHeld());
	}

	@Test
	public void coveredProximitySensorLocksAfterOneSecond() {
		activate(listed);
		// 0.4 counts as covered and 5 as uncovered; the cover must last a full 1000 ms without a
		// break.
		send(proximity, 0.4f);
		idle(500);
		// Uncovered before the second ends: no lock.
		send(proximity, 5f);
		idle(500);
		assertFalse(locked());

		send(proximity, 0.4f);
		idle(1000);
		assertTrue(locked());
	}

	@Test
	public void anyProximityReadingWakesTheScreenWhenOffInAnyApp() {
		activate("com.example.reader");
		// The foreground app is not listed here, which shows that the wake with the screen off
		// skips the app check.
		screenOn(false);
		send(proximity, 5f);
		assertTrue(screenLock().isHeld());
	}

	@Test
	public void landscapeModeSkipsTheLockWhileSideways() {
		// Landscape mode is checked, so a sideways orientation must stop the flat lock.
		activate(listed, R.id.landscapeMode);
		screenLock().acquire();
		// The first flat reading starts the orientation listener; the device then turns sideways.
		send(accelerometer, 0f, 0f, 9.8f);
		send(accelerometer, 9.8f, 0f, 0f);
		idle(2000);
		// Flat to the service's listener, still sideways (270) to the orientation listener.
		send(accelerometer, 0.4f, 0f, 0.1f);
		idle(2000);
		assertFalse(locked());

		// Lying flat the orientation is unknown (-1), outside both landscape ranges; the second
		// reading sees it whichever listener hears the first one first.
		send(accelerometer, 0f, 0f, 9.8f);
		send(accelerometer, 0f, 0f, 9.8f);
		idle(2000);
		// With the orientation unknown, the flat run locks after 2000 ms.
		assertTrue(locked());
	}

	@Test
	public void lockClicksAndVibratesWhenEnabled() {
		activate(listed, R.id.enableSound, R.id.enableVibrate);
		send(proximity, 0f);
		idle(1000);
		assertTrue(locked());
		// The lock is expected to vibrate for exactly 200 ms.
		assertEquals(200, vibrated());
	}

	@Test
	public void chargingLocksOnlyWhenChargingOrFull() {
		activate(listed, R.id.chargingMode);
		screenLock().acquire();
		// Discharging must neither lock nor drop the wake lock.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
		idle(0);
		assertFalse(locked());
		assertTrue(screenLock().isHeld());

		// A full battery counts like charging, so it locks and releases the wake lock.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL));
		idle(0);
		assertTrue(locked());
		assertFalse(screenLock().isHeld());
	}

	@Test
	public void notificationTapPausesAndResumesTheSensors() throws Exception {
		activate("com.example.reader", R.id.enableNotification);
		// With the screen off, any proximity reading would wake it unless the service is paused.
		screenOn(false);
		assertEquals("Click to Pause", notificationText());

		tapNotification();
		assertEquals("Click to Start", notificationText());
		// While paused, a reading must not wake the screen.
		send(proximity, 5f);
		assertFalse(screenLock().isHeld());

		tapNotification();
		assertEquals("Click to Pause", notificationText());
		send(proximity, 5f);
		assertTrue(screenLock().isHeld());
	}

	@Test
	public void deviceAdminForceLocksAndWarnsWhenAskedToBeDisabled() throws Exception {
		// The manifest must guard the receiver with BIND_DEVICE_ADMIN and declare the force-lock
		// policy in its meta-data, or lockNow could not be used.
		ActivityInfo info = app.getPackageManager().getReceiverInfo(admin, PackageManager.GET_META_DATA);
		assertEquals(android.Manifest.permission.BIND_DEVICE_ADMIN, info.permission);
		ResolveInfo resolved = new ResolveInfo();
		resolved.activityInfo = info;
		assertTrue(new DeviceAdminInfo(app, resolved).usesPolicy(DeviceAdminInfo.USES_POLICY_FORCE_LOCK));

		// A one-element array, so that the anonymous receiver can hand the value back.
		final CharSequence[] warning = new CharSequence[1];
		// The result receiver runs after the admin receiver, and DeviceAdminReceiver puts the
		// message from onDisableRequested into the result extras under EXTRA_DISABLE_WARNING.
		app.sendOrderedBroadcast(new Intent(DeviceAdminReceiver.ACTION_DEVICE_ADMIN_DISABLE_REQUESTED).setComponent(admin), null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				warning[0] = getResultExtras(true).getCharSequence(DeviceAdminReceiver.EXTRA_DISABLE_WARNING);
			}
		}, null, Activity.RESULT_OK, null, null);
		// The ordered broadcast is delivered only when the main looper runs.
		idle(0);
		assertEquals("This is an optional message to warn the user about disabling.", warning[0].toString());
	}
}
