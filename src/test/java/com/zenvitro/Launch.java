/*
 * Runs the app once, end to end, under Robolectric. It launches whatever activity the manifest
 * names for the launcher, and it enters the tracker ID if that screen goes straight on to
 * settings. It then builds the tracking service from the intent the screen started and points it
 * at the local gateway before create. It delivers one simulated GPS location and waits for a
 * success status. Finally it prints the readouts and what the gateway got, and it tears everything
 * down.
 */
package com.zenvitro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import java.util.function.BooleanSupplier;

import gateway.Gateway;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/**
 * The start. The app's host is Robolectric, and this does the host's part: the launcher, the
 * device's location providers and the user's first-run entry of the tracker ID, with the tracking
 * gateway stand-in on a free loopback port.
 * mvn -q test -Dtest=Launch -Did=TRACKERID -Dfix=LAT,LON
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void run() throws Exception {
		// Expects "lat,lon"; a value without a comma makes the later read of fix[1] throw.
		String[] fix = System.getProperty("fix", "37.42199,-122.08405").split(",");
		Gateway gateway = new Gateway(0);
		Application app = RuntimeEnvironment.getApplication();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		ScreensTest.providers(true, true);

		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		ActivityController<? extends Activity> screen = Robolectric.buildActivity(
				Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup();
		// Non-null only when the launched screen went straight on to another activity, which the
		// first-run path does when no tracker ID is stored.
		Intent opened = shadowOf(app).getNextStartedActivity();
		if (opened != null) {
			// first run: the settings screen opened; type the tracker ID and go back
			screen.pause();
			ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup();
			ScreensTest.type(settings.get(), R.id.editTrackerID, System.getProperty("id", ""));
			ScreensTest.leave(settings, screen);
		}

		ServiceController<TrackingService> service = Robolectric.buildService(TrackingService.class,
				shadowOf(app).getNextStartedService());
		// Set on the instance before create(), so the service's requests go to the local gateway
		// from the start.
		service.get().homeURL = gateway.url();
		service.create().startCommand(0, 1);

		// A simulated location reaches nobody until the service has registered a GPS listener, so
		// the test waits for one.
		waitFor(() -> shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).iterator().hasNext());
		shadowOf(locationManager).simulateLocation(TrackingServiceTest.fix(LocationManager.GPS_PROVIDER,
				Double.parseDouble(fix[0]), Double.parseDouble(fix[1]), 0f, 10f, System.currentTimeMillis()));
		// An "OK" status means the gateway accepted the location, so the readouts printed below
		// are final.
		waitFor(() -> ScreensTest.text(screen.get(), R.id.labelStatus).startsWith("OK"));

		for (int id : new int[] { R.id.labelGPS, R.id.labelStatus, R.id.labelCache, R.id.labelSigLev })
			System.out.println(ScreensTest.text(screen.get(), id));
		System.out.println("Gateway received: " + gateway.fixes());
		service.destroy();
		screen.pause().stop().destroy();
		gateway.stop();
	}

	/** Runs the main looper until the condition holds, for 20 s at most. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// 1000 rounds of 20 ms each; on timeout it returns without failing, so the run goes on and
		// prints whatever the readouts show.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
