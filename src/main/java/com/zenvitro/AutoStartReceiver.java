/*
 * Reacts only to the boot-completed broadcast, ignoring any other action, by starting the tracking
 * service with the shared start-origin flag raised.
 */
package com.zenvitro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts TrackingService when the phone has booted, marked as started by this receiver so that
 * the service can honour the auto start setting.
 */
public class AutoStartReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			// Raised before the start request, because the service reads it once it runs.
			Utils.isServiceInvokedByAutoStartReceiver = true;
			context.startService(new Intent(context, TrackingService.class));
		}
	}
}
