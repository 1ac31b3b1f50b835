/*
 * Keeps the screen under sensor control while the foreground app's package name is found in the
 * stored exclusion string: lying flat, or covering the proximity sensor, locks the device after a
 * delay, and lifting it acquires a full wake lock that turns the screen on. For any foreground
 * app, a proximity event while the screen is off also acquires that lock. onStartCommand must run
 * first, since it fills the static sensor manager, wake locks, policy manager and listeners that
 * the sensor callbacks and receivers read. A notification toggles pause and play by unregistering
 * and re-registering both listeners.
 */
package com.ixnofen.maker.smartscreenonoff.service;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.admin.DevicePolicyManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.view.GestureDetector;
import android.view.OrientationEventListener;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.ixnofen.maker.smartscreenonoff.R;
import com.ixnofen.maker.smartscreenonoff.SmartScreen;
import com.ixnofen.maker.smartscreenonoff.receiver.TurnOnOffReceiver;

import java.util.List;

public class SensorService extends Service {

	public SensorService() {
	}
	/**
	 * Set in onStartCommand; the static listeners and the pause and play receivers all use this
	 * one manager.
	 */
	static SensorManager sm = null;
	/**
	 * Latest accelerometer components rounded to whole numbers, and the rounded proximity reading.
	 * The sensor callbacks write them and the delayed runnables read them again, so a runnable
	 * sees the state when it runs, not when it was posted. distance is 0 until the first proximity
	 * event.
	 */
	static int x, y, z, distance;
	LinearLayout mView;
	LinearLayout overlay;
	WindowManager windowManager;
	GestureDetector detector;
	private static DevicePolicyManager deviceManager;
	/**
	 * Full wake lock built in onStartCommand; acquiring it turns the screen on, and each lock path
	 * releases it before calling lockNow. onDestroy and the pause receiver test it for null
	 * because it stays null until onStartCommand runs.
	 */
	private static PowerManager.WakeLock screenLock;
	private static PowerManager.WakeLock partialLock;
	static PowerManager mPowerManager;
	private static ComponentName mDeviceAdmin;
	private static Sensor mProximity;
	/**
	 * Last proximity reading that differed from its predecessor by more than 0.5; smaller changes
	 * leave it and the swipe count untouched.
	 */
	private static float currentSensorValue;
	/**
	 * Start time, in milliseconds, of the current 2000 ms swipe window; 0 at first, so the first
	 * change always opens a new window.
	 */
	private static long tsLastChange;
	private static int swipeCount = 0;
	private static void resetSwipeCount() {
		swipeCount = 0;
	}
	static List<Sensor> list;
	static NotificationManager notificationManager;
	/**
	 * Last angle from the orientation listener. Its start value 360 lies outside both sideways
	 * ranges (45 to 135 and 225 to 315), so the landscape check allows locking until a real angle
	 * arrives.
	 */
	private static int mRotationAngle = 360;
	/**
	 * Created in onStartCommand, enabled by the sensor callbacks only when landscape mode is on,
	 * and disabled and cleared in onDestroy.
	 */
	static OrientationEventListener mOrientationListener;

	/**
	 * The app last moved to the foreground in the past day, as usage events show it: newer
	 * platforms list only this app's own process, and the events need usage access. Without such an
	 * event it is the first running process marked foreground, or null when none is.
	 */
	private static String foregroundPackageName(ActivityManager am) {
		String packageName = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
			UsageStatsManager usm = (UsageStatsManager) SmartScreen.context.getSystemService(Context.USAGE_STATS_SERVICE);
			long now = System.currentTimeMillis();
			UsageEvents events = usm.queryEvents(now - AlarmManager.INTERVAL_DAY, now);
			UsageEvents.Event event = new UsageEvents.Event();
			while (events.getNextEvent(event)) {
				if (event.getEventType() == UsageEvents.Event.MOVE_TO_FOREGROUND) {
					packageName = event.getPackageName();
				}
			}
		}
		if (packageName == null) {
			for (ActivityManager.RunningAppProcessInfo process : am.getRunningAppProcesses()) {
				if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
					return process.processName;
				}
			}
		}
		return packageName;
	}

	/**
	 * Decides from tilt alone, and only while the foreground package name is a substring of the
	 * exclusion preference: flat (x and y both 0 after rounding) schedules a lock, and tilted with
	 * x and y both at least 2 schedules a wake.
	 */
	static SensorEventListener accelerometerListener = new SensorEventListener() {
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {

		}

		@Override
		public void onSensorChanged(SensorEvent event) {
			float[] values = event.values;
			// Math.round maps any component from -0.5 up to just under 0.5 to 0, so x = 0.4, y =
			// -0.3 counts as lying flat, while x = 0.5 rounds to 1 and does not.
			x = Math.round(values[0]);
			y = Math.round(values[1]);
			z = Math.round(values[2]);

			ActivityManager am = (ActivityManager) SmartScreen.context.getSystemService(Context.ACTIVITY_SERVICE);

			String foregroundTaskPackageName = foregroundPackageName(am);
			String ExcludeAppName=SmartScreen.sharedpreferences.getString("excludeAppNamekey", "");

			// contains is a plain substring test on the stored string, so a package name that is
			// part of a longer listed name also matches; a null name, when no foreground app was
			// found, never matches.
			if(foregroundTaskPackageName != null && ExcludeAppName.contains(foregroundTaskPackageName))
			{
				// Flat: with landscape mode on, locking is allowed only when the last orientation
				// angle is not sideways; otherwise the lock is scheduled without that check.
				if (x == 0 && y == 0) {
					if(SmartScreen.sharedpreferences.getString("landscapeModekey","").equals("available")) {
						if(mOrientationListener.canDetectOrientation()) {
							// Enabling the listener is what starts mRotationAngle updating; until
							// then it keeps its start value or the last angle seen.
							mOrientationListener.enable();
							Toast.makeText(SmartScreen.context,"Can Detect Orientation", Toast.LENGTH_LONG);
						}
						else {
							Toast.makeText(SmartScreen.context,"Can't Detect Orientation", Toast.LENGTH_LONG);
						}
						// Sideways means strictly between 45 and 135 or between 225 and 315
						// degrees. For example 90 blocks the lock, while 30, 135 or the unknown
						// angle -1 reported when the device lies flat let it through.
						if (!(mRotationAngle > 45 && mRotationAngle < 135) && !(mRotationAngle > 225 && mRotationAngle < 315)) {
							// Each flat event posts its own runnable, so several may be pending;
							// the first that still finds the device flat releases the lock, after
							// which the others find it not held and do nothing.
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									// Rechecked 2000 ms later against the latest values: the
									// device must still be flat and this service must hold the
									// wake lock, so a screen turned on some other way is not
									// locked by this path.
									if (x == 0 && y == 0 && screenLock.isHeld()) {
										screenLock.release();
										// lockNow needs this app to be an active device
										// administrator through TurnOnOffReceiver.
										deviceManager.lockNow();
										if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
											AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
											// The key-click sound and the 200 ms vibration confirm
											// the lock, each only when its preference is
											// "available".
											am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
										}
										if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
											Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
											v.vibrate(200);
										}
									}
								}
							}, 2000);
						}
					}
					else {

					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (x == 0 && y == 0 && screenLock.isHeld()) {
								screenLock.release();
								deviceManager.lockNow();
								if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
									AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
									am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
								}
								if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
									Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
									v.vibrate(200);
								}
							}
						}
					}, 2000);
					}
				} else if (x > 1 && y > 1) {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Wakes the screen only if the proximity sensor is not covered 500 ms
							// later, using the distance the proximity callback stored.
							if (distance != 0) {
								if (!screenLock.isHeld()) {
									screenLock.acquire();
								}
							}
						}
					}, 500);
				}
			}
			else if(foregroundTaskPackageName != null && ExcludeAppName.contains(foregroundTaskPackageName))
			{
				if (x == 0 && y == 0) {
					if(SmartScreen.sharedpreferences.getString("landscapeModekey","").equals("available")) {
						if(mOrientationListener.canDetectOrientation()) {
							mOrientationListener.enable();
							Toast.makeText(SmartScreen.context,"Can Detect Orientation", Toast.LENGTH_LONG);
						}
						else {
							Toast.makeText(SmartScreen.context,"Can't Detect Orientation", Toast.LENGTH_LONG);
						}
						if (!(mRotationAngle > 45 && mRotationAngle < 135) && !(mRotationAngle > 225 && mRotationAngle < 315)) {
							final Handler handler = new Handler();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									if (x == 0 && y == 0 && screenLock.isHeld()) {
										screenLock.release();
										deviceManager.lockNow();
										if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
											AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
											am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
										}
										if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
											Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
											v.vibrate(200);
										}
									}
								}
							}, 2000);
						}
					}
					else {

					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (x == 0 && y == 0 && screenLock.isHeld()) {
								screenLock.release();
								deviceManager.lockNow();
								if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
									AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
									am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
								}
								if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
									Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
									v.vibrate(200);
								}
							}
						}
					}, 2000);
					}
				} else if (x > 1 && y > 1) {
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (distance != 0) {
								if (!screenLock.isHeld()) {
									screenLock.acquire();
								}
							}
						}
					}, 500);
				}
			}
		}
	};

	/**
	 * Counts quick proximity changes as swipes, then either schedules a lock when the screen is on
	 * and the foreground app matches, or turns the screen on through the wake lock when it is off.
	 */
	static SensorEventListener proximityListener = new SensorEventListener() {
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		public void onSensorChanged(SensorEvent event) {
			if (event.sensor.getType()==Sensor.TYPE_PROXIMITY) {
				float reading = event.values[0];
				long tsCurrent=System.currentTimeMillis();

				// A change counts only when the reading moves by more than 0.5. Changes within
				// 2000 ms of the window start add to the count, and a later one restarts the
				// window at 1. Example: 0 to 5 at t = 0 gives 1, back to 0 at t = 800 gives 2, 5
				// again at t = 2500 gives 1 with a new window.
				float diff = reading - currentSensorValue;
				if (diff > 0.5 || diff < -0.5) {
					currentSensorValue = reading;
					if(tsCurrent-tsLastChange<2000)
					{
						swipeCount++;
					}
					else
					{
						swipeCount = 1;
						tsLastChange = tsCurrent;
					}
				}

				// Stored for the delayed runnables, which treat 0 as covered.
				distance = Math.round(reading);

				ActivityManager am = (ActivityManager) SmartScreen.context.getSystemService(Context.ACTIVITY_SERVICE);

				String foregroundTaskPackageName = foregroundPackageName(am);
				String ExcludeAppName = SmartScreen.sharedpreferences.getString("excludeAppNamekey", "");
				if (foregroundTaskPackageName != null && ExcludeAppName.contains(foregroundTaskPackageName)) {
					// Screen on and app matches: the same landscape check as the accelerometer
					// path, then a lock 1000 ms later.
					if (mPowerManager.isScreenOn()) {
						if(SmartScreen.sharedpreferences.getString("landscapeModekey","").equals("available")) {
							if(mOrientationListener.canDetectOrientation()) {
								mOrientationListener.enable();
								Toast.makeText(SmartScreen.context,"Can Detect Orientation", Toast.LENGTH_LONG);
							}
							else {
								Toast.makeText(SmartScreen.context,"Can't Detect Orientation", Toast.LENGTH_LONG);
							}
							if (!(mRotationAngle > 45 && mRotationAngle < 135) && !(mRotationAngle > 225 && mRotationAngle < 315)) {
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										// Unlike the accelerometer path, this locks whenever the
										// sensor still reads 0 after 1000 ms, whether or not the
										// wake lock was held; a held lock is released first.
										if (distance == 0) {
											if (screenLock.isHeld()) {
												screenLock.release();
											}
											deviceManager.lockNow();
											if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
												AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
												am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
											}
											if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
												Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
												v.vibrate(200);
											}
										}
									}
								}, 1000);
							}
						}
						else {

						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (distance == 0) {
									if (screenLock.isHeld()) {
										screenLock.release();
									}
									deviceManager.lockNow();
									if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
										AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
										am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
									}
									if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
										Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
										v.vibrate(200);
									}
								}
							}
						}, 1000);
						}
					} else if (!mPowerManager.isScreenOn()) {
						if (!(screenLock.isHeld())) {
							screenLock.acquire();
						}
					}
				}
				else if(foregroundTaskPackageName == null || !(ExcludeAppName.contains(foregroundTaskPackageName)))
				{
					if (!mPowerManager.isScreenOn()) {
						if (!(screenLock.isHeld())) {
							screenLock.acquire();
						}
					}
				}
				else
				{
					if (mPowerManager.isScreenOn()) {
						if(SmartScreen.sharedpreferences.getString("landscapeModekey","").equals("available")) {
							if(mOrientationListener.canDetectOrientation()) {
								mOrientationListener.enable();
								Toast.makeText(SmartScreen.context,"Can Detect Orientation", Toast.LENGTH_LONG);
							}
							else {
								Toast.makeText(SmartScreen.context,"Can't Detect Orientation", Toast.LENGTH_LONG);
							}
							if (!(mRotationAngle > 45 && mRotationAngle < 135) && !(mRotationAngle > 225 && mRotationAngle < 315)) {
								final Handler handler = new Handler();
								handler.postDelayed(new Runnable() {
									@Override
									public void run() {
										if (distance == 0) {
											if (screenLock.isHeld()) {
												screenLock.release();
											}
											deviceManager.lockNow();
											if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
												AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
												am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
											}
											if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
												Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
												v.vibrate(200);
											}
										}
									}
								}, 1000);
							}
						}
						else {

						final Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (distance == 0) {
									if (screenLock.isHeld()) {
										screenLock.release();
									}
									deviceManager.lockNow();
									if(SmartScreen.sharedpreferences.getString("enableSoundkey","").equals("available")) {
										AudioManager am = (AudioManager) SmartScreen.context.getSystemService(Service.AUDIO_SERVICE);
										am.playSoundEffect(AudioManager.FX_KEY_CLICK, 1.0f);
									}
									if(SmartScreen.sharedpreferences.getString("enableVibratekey","").equals("available")) {
										Vibrator v = (Vibrator) SmartScreen.context.getSystemService(Service.VIBRATOR_SERVICE);
										v.vibrate(200);
									}
								}
							}
						}, 1000);
						}
					} else if (!mPowerManager.isScreenOn()) {
						if (!(screenLock.isHeld())) {
							screenLock.acquire();
						}
					}
				}
			}
		}

	};
	/**
	 * Listens for battery changes while charging mode is on, and locks the device when it is
	 * charging or full and this service holds the wake lock.
	 */
	public static final class BatteryBroadcastReceiver
			extends BroadcastReceiver {


		@Override public void onReceive(Context context, Intent intent) {
			String batteryStatusString;
			// -1 when the extra is missing, which falls to the default and counts as not charging.
			int batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			switch (batteryStatus) {
				case BatteryManager.BATTERY_STATUS_CHARGING:
				case BatteryManager.BATTERY_STATUS_FULL:
					batteryStatusString = "charging";
					break;
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
				default:
					batteryStatusString = "notc";
			}
			// Only "charging" contains "char"; "notc" does not. The held-lock test means charging
			// locks the screen only while this service's wake lock keeps it on.
			if (batteryStatusString.contains("char") && screenLock.isHeld()) {
				screenLock.release();
				deviceManager.lockNow();
			}
		}
	}

	/**
	 * Battery receiver, set only when charging mode is on; onDestroy unregisters it under the same
	 * preference test.
	 */
	private BroadcastReceiver mReceiver;
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restart in a new process after the system killed this sticky service comes before
		// SmartScreen has set its context and sharedpreferences.
		if (SmartScreen.sharedpreferences == null) {
			SmartScreen.keepContext(getApplicationContext());
		}
		if(SmartScreen.sharedpreferences.getString("chargingModekey","").equals("available")) {
		mReceiver = new BatteryBroadcastReceiver();
		registerReceiver(mReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		}

		deviceManager = (DevicePolicyManager) getSystemService(
				DEVICE_POLICY_SERVICE);

		mDeviceAdmin = new ComponentName(this, TurnOnOffReceiver.class);

		sm = (SensorManager) getSystemService(SENSOR_SERVICE);

		mPowerManager =(PowerManager) getSystemService(POWER_SERVICE);
		mProximity = sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		partialLock= mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,"smartscreenonoff partiallock");
		// ACQUIRE_CAUSES_WAKEUP turns the screen on at acquire, and ON_AFTER_RELEASE resets the
		// user activity timer on release so the screen would stay on briefly; each lock path calls
		// lockNow right after releasing.
		screenLock = mPowerManager.newWakeLock(
				PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
						| PowerManager.ON_AFTER_RELEASE, "smartscreenonoff fulllock");

		// Only the first accelerometer is registered. A non-empty list is later taken to mean that
		// accelerometerListener was registered.
		list = sm.getSensorList(Sensor.TYPE_ACCELEROMETER);
		if (list.size() > 0)
			sm.registerListener(accelerometerListener, list.get(0), SensorManager.SENSOR_DELAY_NORMAL);
		else
			Toast.makeText(getBaseContext(), "Error: No Accelerometer.",Toast.LENGTH_LONG).show();

		sm.registerListener(proximityListener, mProximity,SensorManager.SENSOR_DELAY_NORMAL);

		// Only records the angle; enabling it is left to the sensor callbacks when landscape mode
		// is on.
		mOrientationListener = new OrientationEventListener(this,	SensorManager.SENSOR_DELAY_NORMAL)
		{
			@Override
			public void onOrientationChanged(int rotation)
			{
				// 0 to 359 degrees, or -1 when the device is too flat to tell.
				mRotationAngle = rotation;
			}
		};

		notificationManager=(NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Without this preference no notification is shown, and so there is no pause control.
		if(SmartScreen.sharedpreferences.getString("enableNotificationkey","").equals("available")) {
			showNotification();
		}
		// After being killed, the system recreates the service and calls this again, usually with
		// a null intent, which this method never reads.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Started only, never bound.
		return null;
	}

	private void unregisterOrientationChange()
	{
		if (mOrientationListener != null)
		{
			mOrientationListener.disable();
			mOrientationListener = null;
		}
	}

	private void showNotification() {
		Intent intent = new Intent(this, PauseBroadcastReceiver.class);

		// The request code is the current time cut to an int, giving each notification its own
		// PendingIntent; FLAG_UPDATE_CURRENT refreshes any existing one with the same code.
		PendingIntent pIntent = PendingIntent.getBroadcast(this, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

		// Ongoing, so the user can't swipe it away; tapping it broadcasts to
		// PauseBroadcastReceiver.
		Notification n  = new Notification.Builder(this)
				.setContentTitle("Smart Screen")
				.setContentText("Click to Pause")
				.setOngoing(true)
				.setSmallIcon(R.drawable.ic_launcher)
				.setPriority(Notification.PRIORITY_MIN)
				.setContentIntent(pIntent)
				.build();

		// Id 8956 is shared with the pause and play receivers and with the cancel in onDestroy, so
		// each call replaces the same notification.
		notificationManager.notify(8956, n);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (screenLock != null) {
			if (screenLock.isHeld()) {
				screenLock.release();
			}
		}
		if (list.size() > 0) {
			sm.unregisterListener(accelerometerListener);
		}
		if(SmartScreen.sharedpreferences.getString("chargingModekey","").equals("available")) {
			unregisterReceiver(mReceiver);
		}
		sm.unregisterListener(proximityListener);
		unregisterOrientationChange();
		notificationManager.cancel(8956);
		// commit writes synchronously, so "deactivate" is stored before the method returns.
		SharedPreferences.Editor activate = SmartScreen.sharedpreferences.edit();
		activate.putString("activatekey", "deactivate");
		activate.commit();
	}

	/**
	 * Pauses sensing: swaps the notification to a start action aimed at PlayBroadcastReceiver,
	 * releases the wake lock and unregisters both sensor listeners. It does not stop the service
	 * or unregister the battery receiver, and it relies on the static fields set in onStartCommand
	 * and on SmartScreen.context.
	 */
	public static final class PauseBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent arg1) {
			Intent intent = new Intent(SmartScreen.context, PlayBroadcastReceiver.class);

			PendingIntent pIntent = PendingIntent.getBroadcast(SmartScreen.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification n  = new Notification.Builder(SmartScreen.context)
					.setContentTitle("Smart Screen")
					.setContentText("Click to Start")
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setPriority(Notification.PRIORITY_MIN)
					.setContentIntent(pIntent)
					.build();

			notificationManager.notify(8956, n);
				if(screenLock != null) {
					if(screenLock.isHeld()) {
						screenLock.release();
					}
				}

			if (list.size() > 0) {
				sm.unregisterListener(accelerometerListener);
			}

			sm.unregisterListener(proximityListener);
		}
	}

	/**
	 * Resumes sensing: swaps the notification back to the pause action and registers the first
	 * accelerometer and the proximity sensor again, with the same delay as onStartCommand.
	 */
	public static final class PlayBroadcastReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent arg1) {
			Intent intent = new Intent(SmartScreen.context, PauseBroadcastReceiver.class);

			PendingIntent pIntent = PendingIntent.getBroadcast(SmartScreen.context, (int) System.currentTimeMillis(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

			Notification n  = new Notification.Builder(SmartScreen.context)
					.setContentTitle("Smart Screen")
					.setContentText("Click to Pause")
					.setOngoing(true)
					.setSmallIcon(R.drawable.ic_launcher)
					.setPriority(Notification.PRIORITY_MIN)
					.setContentIntent(pIntent)
					.build();

			notificationManager.notify(8956, n);
			if (list.size() > 0) {
				sm.registerListener(accelerometerListener, list.get(0), SensorManager.SENSOR_DELAY_NORMAL);
			}
			else
				Toast.makeText(SmartScreen.context, "Error: No Accelerometer.",Toast.LENGTH_LONG).show();

			sm.registerListener(proximityListener, mProximity,SensorManager.SENSOR_DELAY_NORMAL);
		}
	}
}
