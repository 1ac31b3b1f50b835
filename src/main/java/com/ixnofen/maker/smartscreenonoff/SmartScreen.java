/*
 * Lets the user choose the sensor options and start or stop SensorService from one button. Whether
 * the stored "activatekey" equals "activate" decides the button label and what a click does: stop
 * the service, or store the options and start it. The service is started at once if
 * TurnOnOffReceiver is already an active device admin. Otherwise the system is asked to grant that
 * role, and onActivityResult starts the service only on RESULT_OK. keepContext must run before
 * anything reads the two static fields.
 */
package com.ixnofen.maker.smartscreenonoff;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.ixnofen.maker.smartscreenonoff.receiver.TurnOnOffReceiver;
import com.ixnofen.maker.smartscreenonoff.service.SensorService;

/**
 * The start screen. It holds the application context and the options that SensorService's static
 * listeners and receivers read, stores the options and starts or stops the service.
 */
public class SmartScreen extends Activity {

	public static Context context;
	public static SharedPreferences sharedpreferences;
	/**
	 * The request code passed to startActivityForResult; onActivityResult ignores results that
	 * carry any other code.
	 */
	private static final int REQUEST_DEVICE_ADMIN = 1;
	// Options that SensorService reads as "available" when on; each has the CheckBox at the same index.
	private static final String[] optionKeys = {"landscapeModekey", "enableSoundkey", "enableVibratekey", "chargingModekey", "enableNotificationkey"};
	/**
	 * This must keep the same length and order as optionKeys, because both loops use one index for
	 * the two arrays; a shorter array would throw ArrayIndexOutOfBoundsException.
	 */
	private static final int[] optionIds = {R.id.landscapeMode, R.id.enableSound, R.id.enableVibrate, R.id.chargingMode, R.id.enableNotification};
	private DevicePolicyManager deviceManager;
	private ComponentName mDeviceAdmin;
	private EditText excludeAppName;
	private Button activate;

	/**
	 * Sets context and sharedpreferences. SensorService calls it too when the system restarts it in
	 * a new process, before this screen has run.
	 */
	public static void keepContext(Context applicationContext) {
		context = applicationContext;
		// Every reader of the options shares the "SmartScreen" file; the tests open it by the same
		// name.
		sharedpreferences = applicationContext.getSharedPreferences("SmartScreen", Context.MODE_PRIVATE);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs before the preferences are read below, so sharedpreferences is set even on the
		// first start.
		keepContext(getApplicationContext());
		setContentView(R.layout.activity_smart_screen);

		deviceManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
		mDeviceAdmin = new ComponentName(this, TurnOnOffReceiver.class);

		// Only the exact string "available" checks a box; a missing key (read as "") or
		// "unavailable" leaves it unchecked.
		for (int i = 0; i < optionKeys.length; i++) {
			((CheckBox) findViewById(optionIds[i])).setChecked(sharedpreferences.getString(optionKeys[i], "").equals("available"));
		}
		excludeAppName = (EditText) findViewById(R.id.excludeAppName);
		excludeAppName.setText(sharedpreferences.getString("excludeAppNamekey", ""));
		activate = (Button) findViewById(R.id.activate);
		// The label comes from stored state, so reopening the screen while the service runs shows
		// "Deactivate".
		activate.setText(sharedpreferences.getString("activatekey", "").equals("activate") ? "Deactivate" : "Activate");
		activate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The branch follows the stored state, not the button text, so both stay in step
				// only through the setText calls.
				if (sharedpreferences.getString("activatekey", "").equals("activate")) {
					// SensorService's onDestroy stores "deactivate".
					stopService(new Intent(SmartScreen.this, SensorService.class));
					activate.setText("Activate");
					// Returning here leaves the stored options untouched, so they are reused on
					// the next activation.
					return;
				}
				// The options are stored only here, so they stay fixed while the service runs.
				SharedPreferences.Editor options = sharedpreferences.edit();
				for (int i = 0; i < optionKeys.length; i++) {
					options.putString(optionKeys[i], ((CheckBox) findViewById(optionIds[i])).isChecked() ? "available" : "unavailable");
				}
				options.putString("excludeAppNamekey", excludeAppName.getText().toString());
				// commit writes synchronously, so the new values are stored before the service is
				// started below.
				options.commit();
				// lockNow works only while TurnOnOffReceiver is an active device admin.
				if (deviceManager.isAdminActive(mDeviceAdmin)) {
					startSensorService();
				}
				else {
					Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
					intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, mDeviceAdmin);
					// The user's answer comes back through onActivityResult with
					// REQUEST_DEVICE_ADMIN.
					startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
				}
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If the user cancels, nothing is stored and the button keeps its "Activate" label, so the
		// next click asks again.
		if (requestCode == REQUEST_DEVICE_ADMIN && resultCode == RESULT_OK) {
			startSensorService();
		}
	}

	/**
	 * Records "activate" so that the next click stops the service and a reopened screen shows
	 * "Deactivate".
	 */
	private void startSensorService() {
		startService(new Intent(this, SensorService.class));
		SharedPreferences.Editor activatekey = sharedpreferences.edit();
		activatekey.putString("activatekey", "activate");
		activatekey.commit();
		activate.setText("Deactivate");
	}
}
