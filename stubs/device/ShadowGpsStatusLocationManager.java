/*
 * Stand-in for the device's location manager as it treats an app that targets API 30 or lower:
 * GpsStatus listeners are kept. Robolectric's own shadow refuses GpsStatus calls at every API
 * level above 30, whatever the app targets. Registered in robolectric.properties.
 */
package device;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class ShadowGpsStatusLocationManager extends ShadowLocationManager {
	private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<>();

	@Implementation
	@Override
	protected synchronized boolean addGpsStatusListener(GpsStatus.Listener listener) {
		// Listeners are only stored here and never called back, unlike LocationManager, which
		// delivers GPS status events to them.
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected synchronized void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}
}
