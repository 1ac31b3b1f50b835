/*
 * Device-admin receiver whose enable, disable and password-change callbacks do nothing.
 */
package com.ixnofen.maker.smartscreenonoff.receiver;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public class TurnOnOffReceiver extends DeviceAdminReceiver {
	@Override
	public void onEnabled(Context context, Intent intent) {
	}

	@Override
	public CharSequence onDisableRequested(Context context, Intent intent) {
		// Text the system shows the user when they ask to disable this admin.
		return "This is an optional message to warn the user about disabling.";
	}

	@Override
	public void onDisabled(Context context, Intent intent) {
	}
	@Override
	public void onPasswordChanged(Context context, Intent intent) {
	}
}
