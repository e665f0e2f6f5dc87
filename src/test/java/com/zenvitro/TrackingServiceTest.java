/*
 * Runs TrackingService under Robolectric against a local HTTP gateway, feeding it simulated
 * locations, broadcasts and settings. The checks cover what reaches the gateway and in which query
 * fields, what the main screen's readouts show, when the GPS listener comes and goes, and how far
 * ahead the wake-up alarm is set. Every test starts from a stored tracker ID with both providers
 * on. start() opens ZenviTro and builds the service from the intent it started, pointed at the
 * gateway. The service works on other threads, so assertions poll through waitFor, which runs
 * queued main-looper tasks one at a time until a condition holds.
 */
package com.zenvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.app.AlarmManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.util.Map;
import java.util.function.BooleanSupplier;

import gateway.Gateway;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class TrackingServiceTest {
	/**
	 * The cache test replaces this with a new gateway on the old port, so tearDown stops whichever
	 * one is current.
	 */
	private Gateway gateway;
	private ActivityController<ZenviTro> screen;
	private ServiceController<TrackingService> service;
	private LocationManager locationManager;

	@Before
	public void setUp() throws Exception {
		ScreensTest.reset();
		ScreensTest.storeTrackerID("abc123");
		gateway = new Gateway(0);
		locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		// Both providers start on; tests that need one off switch it after this.
		ScreensTest.providers(true, true);
	}

	@After
	public void tearDown() {
		// Either controller may be null: the boot test never opens a screen, and a test can fail
		// before start() assigns them.
		if (service != null)
			service.destroy();
		if (screen != null)
			screen.pause().stop().destroy();
		// Runs whatever the destroy calls queued before the gateway goes away.
		shadowOf(Looper.getMainLooper()).idle();
		gateway.stop();
	}

	/** ZenviTro opens and starts the service; the service is created from the intent it passed. */
	private void start() {
		// setup() runs ZenviTro's opening, which starts the service; Robolectric only records that
		// intent, so the service is built by hand from it.
		screen = Robolectric.buildActivity(ZenviTro.class).setup();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		service = Robolectric.buildService(TrackingService.class, started);
		// Set on the instance before create(), so every request from the first one on goes to the
		// local gateway.
		service.get().homeURL = gateway.url();
		// Flags 0 and start ID 1, as a first start would receive.
		service.create().startCommand(0, 1);
		// A first status readout shows that the service runs and that its broadcasts reach the
		// screen.
		waitFor("first status", () -> !readout(R.id.labelStatus).isEmpty());
	}

	/** Runs the main looper a task at a time, so that no readout the condition looks for is skipped. */
	private void waitFor(String what, BooleanSupplier condition) {
		// A 60 s cap, because some cycles move on only after real sleeps of several seconds.
		long deadline = System.nanoTime() + 60_000_000_000L;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.nanoTime() < deadline);
			// Runs one task and then re-checks, so a readout that is soon overwritten is still
			// seen; the thread sleeps only when the looper is idle, giving the service's threads
			// time.
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
				continue;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	static Location fix(String provider, double lat, double lon, float speed, float accuracy, long time) {
		// Sets only position, speed, accuracy and the location's own timestamp; the interval
		// checks compare that timestamp, not the clock. Altitude and bearing stay unset unless a
		// test sets them.
		Location location = new Location(provider);
		location.setLatitude(lat);
		location.setLongitude(lon);
		location.setSpeed(speed);
		location.setAccuracy(accuracy);
		location.setTime(time);
		return location;
	}

	/**
	 * The device delivers the fix a moment after the service listens on that provider: the network
	 * listener's handler thread drops a fix handed to it before it has started.
	 */
	private void feed(Location location) {
		// A location simulated while no listener is registered reaches nobody, so the test waits
		// for the provider's listener first.
		waitFor(location.getProvider() + " listener",
				() -> !shadowOf(locationManager).getLocationUpdateListeners(location.getProvider()).isEmpty());
		try {
			Thread.sleep(100);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		shadowOf(locationManager).simulateLocation(location);
	}

	/** What SettingsActivity broadcasts when the interval or hot GPS changed: GPS and the cycle restart. */
	private void restartCycle() {
		// Sent from the application so the service's receiver gets it, and delivered by idling
		// before the next location is fed.
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE).putExtra(ATConstants.SETTINGS_UPDATE_INTERVAL, true));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void store(String key, Object value) {
		SharedPreferences.Editor editor = ScreensTest.prefs().edit();
		// Picks the editor method from the value's type, so each key gets the type the app reads;
		// any other value is cast to String.
		if (value instanceof Boolean)
			editor.putBoolean(key, (Boolean) value);
		else if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else
			editor.putString(key, (String) value);
		editor.commit();
	}

	/** How many seconds ahead of now the service set its wake-up alarm. */
	private long alarmDelay() {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Waits until an alarm exists, then rounds its lead over now to whole seconds, so the
		// milliseconds spent before reading it do not change the result.
		waitFor("alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
		return Math.round((shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime - System.currentTimeMillis()) / 1000.0);
	}

	private String readout(int id) {
		return ScreensTest.text(screen.get(), id);
	}

	@Test
	public void gpsFixReachesGatewayAndStatusShowsReply() {
		start();
		// Accuracy 900 comes first and is ignored; the same point is then fed with accuracy 12 and
		// sent.
		Location location = fix(LocationManager.GPS_PROVIDER, 37.42199, -122.08405, 10f, 900f, 1000L);
		location.setAltitude(30);
		location.setBearing(100);
		feed(location);
		waitFor("ignored status", () -> readout(R.id.labelStatus).startsWith("Ignored inaccurate data."));
		location.setAccuracy(12);
		feed(location);
		waitFor("fix at gateway", () -> gateway.fixes().size() == 1);
		Map<String, String> sent = gateway.fixes().get(0);
		assertEquals("abc123", sent.get("p"));
		// y and x are latitude and longitude times 100000 (37.42199 gives 3742199); s is 10 m/s as
		// 36 km/h; h, a and ac are bearing, altitude and accuracy as whole numbers.
		assertEquals("3742199", sent.get("y"));
		assertEquals("-12208405", sent.get("x"));
		assertEquals("36", sent.get("s"));
		assertEquals("100", sent.get("h"));
		assertEquals("30", sent.get("a"));
		assertEquals("12", sent.get("ac"));
		assertEquals("1.0", sent.get("v"));
		// The status then reports the accepted count and the tracker ID.
		waitFor("reply in status", () -> readout(R.id.labelStatus).startsWith("OK, 1 fixes for abc123. "));
		assertTrue(readout(R.id.labelGPS).startsWith("Lat/Lon: 37.42199,-122.08405"));
	}

	@Test
	public void cycleWaitsForFixThenSleepsForIntervalWithAlarmSet() throws Exception {
		start();
		waitFor("GPS opened", () -> readout(R.id.labelStatus).startsWith("GPS opened..."));
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1000L));
		// After a location is sent, the service removes its GPS listener until the next cycle.
		waitFor("GPS sleeping", () -> gateway.fixes().size() == 1 && !shadowOf(locationManager)
				.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).iterator().hasNext());
		// interval 1 minute: the cycle sleeps 50 s, and the alarm wakes the phone 5 s before that ends
		assertEquals(45, alarmDelay());
	}

	@Test
	public void hotGpsCycleSleepsBeforeReopeningGps() throws Exception {
		// Stored before start, so the first cycle already runs in hot GPS mode.
		store("bHotGPS", true);
		start();
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1000L));
		waitFor("fix sent", () -> gateway.fixes().size() == 1);
		waitFor("GPS sleeping", () -> readout(R.id.labelStatus).startsWith("GPS sleeping..."));
		long slept = System.nanoTime();
		waitFor("GPS reopened", () -> shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER)
				.iterator().hasNext());
		assertTrue((System.nanoTime() - slept) / 1_000_000 >= 6_000);
	}

	@Test
	public void gpsDisabledTriesNetworkLocationAndMarksItsFix() {
		// Only GPS is switched off, after setUp turned both providers on.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		start();
		feed(fix(LocationManager.NETWORK_PROVIDER, 1, 2, 0f, 300f, 1000L));
		waitFor("fix at gateway", () -> gateway.fixes().size() == 1);
		// nw=1 marks a location from the network provider.
		assertEquals("1", gateway.fixes().get(0).get("nw"));
	}

	@Test
	public void withoutGpsFixNetworkLocationKeepsListeningForItsTrials() {
		start();
		// 50 s without a GPS fix, then network location; its fix comes after the first 1 s check
		waitFor("network listener", () -> !shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).isEmpty());
		// Waiting 2.5 s makes the location arrive after the checks at 1 s and 2 s have found none,
		// which shows the listener stays registered between them.
		long late = System.nanoTime() + 2_500_000_000L;
		waitFor("a late network fix", () -> System.nanoTime() > late);
		feed(fix(LocationManager.NETWORK_PROVIDER, 1, 2, 0f, 300f, 1000L));
		waitFor("fix at gateway", () -> gateway.fixes().size() == 1);
		assertEquals("1", gateway.fixes().get(0).get("nw"));
	}

	@Test
	public void fixCloserThanIntervalIsNotSent() {
		start();
		// Times are in ms. The second location comes 40 s after the first, under the 60 s default
		// interval, so it is dropped. The third comes 60 s after the first and is sent, which
		// gives y 500000 from latitude 5.
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1_000_000L));
		waitFor("first fix", () -> gateway.fixes().size() == 1);
		restartCycle();
		feed(fix(LocationManager.GPS_PROVIDER, 3, 4, 0f, 10f, 1_040_000L));
		restartCycle();
		feed(fix(LocationManager.GPS_PROVIDER, 5, 6, 0f, 10f, 1_060_000L));
		waitFor("third fix", () -> gateway.fixes().size() == 2);
		assertEquals("500000", gateway.fixes().get(1).get("y"));
	}

	@Test
	public void invalidTrackerIdIsNotSent() {
		// The space makes the ID fail Utils.validateID, so nothing goes out.
		store("strTrackerID", "not valid");
		start();
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1000L));
		waitFor("status", () -> readout(R.id.labelStatus).startsWith("Invalid tracker ID."));
		assertTrue(gateway.fixes().isEmpty());
	}

	@Test
	public void failedSendsAreCachedAndResentAfterTheNextSuccess() throws Exception {
		// Keeps the port and stops the gateway so that every send fails; later a new gateway opens
		// on the same port, which the service still targets.
		store("cacheSize", 2);
		int port = gateway.port();
		gateway.stop();
		start();
		for (int i = 1; i <= 3; i++) {
			// Latitude i with a timestamp of i × 100000 ms: 100 s apart, so the interval never
			// holds a send back, and y equals i × 100000.
			feed(fix(LocationManager.GPS_PROVIDER, i, 0, 0f, 10f, i * 100_000L));
			String y = "&y=" + i * 100_000 + "&";
			// The cache holds query strings, so the newest entry is matched on its "&y=…&" part.
			waitFor("cached " + i, () -> !service.get().cache.isEmpty() && service.get().cache.lastElement().contains(y));
			restartCycle();
		}
		// Three failures with a cache size of 2 leave two entries; the resend of 200000 below
		// shows that the oldest one went.
		assertEquals(2, service.get().cache.size());
		waitFor("cache readout", () -> readout(R.id.labelCache).equals("Locations cached: 2"));
		gateway = new Gateway(port);
		feed(fix(LocationManager.GPS_PROVIDER, 4, 0, 0f, 10f, 400_000L));
		// The live location goes out first, without rg, and one cached entry follows with rg set
		// to a 14-digit time like Utils.makeMysqlTime's; the last cached entry stays behind.
		waitFor("fix and cached fix", () -> gateway.fixes().size() == 2);
		assertEquals("400000", gateway.fixes().get(0).get("y"));
		assertEquals(null, gateway.fixes().get(0).get("rg"));
		assertEquals("200000", gateway.fixes().get(1).get("y"));
		assertTrue(gateway.fixes().get(1).get("rg").matches("\\d{14}"));
		waitFor("cache count", () -> readout(R.id.labelCache).equals("Locations cached: 1"));
	}

	@Test
	public void zeroCacheSizeStillCachesTheLatestFailedSend() {
		store("cacheSize", 0);
		gateway.stop();
		start();
		feed(fix(LocationManager.GPS_PROVIDER, 1, 0, 0f, 10f, 100_000L));
		waitFor("cache count", () -> readout(R.id.labelCache).equals("Locations cached: 1"));
	}

	@Test
	public void smartSendingSkipsSlowFixNearTheLastOne() {
		store("bSmartSending", true);
		start();
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1_000_000L));
		waitFor("first reply", () -> readout(R.id.labelStatus).startsWith("OK, 1 fixes"));
		restartCycle();
		// The second point is 0.0005 degrees off in each axis and moves at 1 m/s, which is close
		// and slow enough for smart sending to skip it.
		feed(fix(LocationManager.GPS_PROVIDER, 1.0005, 2.0005, 1f, 10f, 2_000_000L));
		waitFor("status", () -> readout(R.id.labelStatus).startsWith("Smart sending triggered."));
		assertEquals(1, gateway.fixes().size());
	}

	@Test
	public void autoIntervalFollowsSpeed() {
		store("interval", 4);
		store("bAutoInterval", true);
		start();
		// 30 m/s is 67 mph: a quarter of 4 minutes, less the 10 s head start and the alarm's 5 s
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 30f, 10f, 1000L));
		assertEquals(45, alarmDelay());
		restartCycle();
		// 15 m/s is 33 mph: half
		feed(fix(LocationManager.GPS_PROVIDER, 3, 4, 15f, 10f, 1_000_000L));
		// Half of 240 s is 120, and 120 − 10 − 5 gives 105.
		waitFor("half", () -> alarmDelay() == 105);
		restartCycle();
		// 5 m/s is about 11 mph, which keeps the full 4 minutes: 240 − 15 gives 225.
		feed(fix(LocationManager.GPS_PROVIDER, 5, 6, 5f, 10f, 2_000_000L));
		waitFor("setting", () -> alarmDelay() == 225);
	}

	@Test
	public void settingsChangeRestartsCycleWithNewInterval() {
		start();
		ActivityController<SettingsActivity> settings = ScreensTest.openSettings(screen);
		ScreensTest.type(settings.get(), R.id.editInterval, "3");
		ScreensTest.leave(settings, screen);
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1000L));
		// 3 minutes typed in settings: 180 − 10 − 5 gives 165 once the restarted cycle has its
		// location.
		waitFor("new interval", () -> alarmDelay() == 165);
	}

	@Test
	public void refreshRequestRebroadcastsReadouts() {
		start();
		feed(fix(LocationManager.GPS_PROVIDER, 1.5, 2.5, 0f, 10f, 1000L));
		waitFor("reply", () -> readout(R.id.labelStatus).startsWith("OK, 1 fixes"));
		screen.pause().stop().destroy();
		// The new screen asks for the readouts again on opening, so it shows the last location, a
		// status and the cache count without being fed a new location.
		screen = Robolectric.buildActivity(ZenviTro.class).setup();
		waitFor("readouts", () -> readout(R.id.labelGPS).startsWith("Lat/Lon: 1.5,2.5")
				&& !readout(R.id.labelStatus).isEmpty() && readout(R.id.labelCache).equals("Locations cached: 0"));
	}

	@Test
	public void messagingBroadcastReachesGateway() {
		start();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ATConstants.COM_ZENVITRO_ACTION_MESSAGING)
				.putExtra(ATConstants.TTRACK_MESSAGE_TYPE, ATConstants.TTRACK_ACTION_CLOCK_IN)
				.putExtra(ATConstants.TTRACK_MESSAGE_TEXT, "on site & ready"));
		waitFor("message", () -> gateway.messages().size() == 1);
		Map<String, String> message = gateway.messages().get(0);
		assertEquals("abc123", message.get("p"));
		// The space and ampersand arrive intact in a1, so the text was encoded on its way to the
		// gateway.
		assertEquals("on site & ready", message.get("a1"));
		assertEquals("201", message.get("t"));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ATConstants.COM_ZENVITRO_ACTION_MESSAGING)
				.putExtra(ATConstants.TTRACK_MESSAGE_TYPE, "clock in").putExtra(ATConstants.TTRACK_MESSAGE_TEXT, "ok"));
		waitFor("second message", () -> gateway.messages().size() == 2);
		// A type that is not one of the constants is passed through unchanged as t.
		assertEquals("clock in", gateway.messages().get(1).get("t"));
	}

	@Test
	public void batteryAndSignalGoIntoFixesAndReadout() {
		start();
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 45).putExtra("scale", 50));
		TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		PhoneStateListener listener = shadowOf(telephony).getListener();
		listener.onSignalStrengthChanged(5);
		feed(fix(LocationManager.GPS_PROVIDER, 1, 2, 0f, 10f, 1000L));
		waitFor("fix", () -> gateway.fixes().size() == 1);
		// Level 45 of scale 50 is sent as b=90 percent; signal strength 5 arrives as g=50 and
		// shows in the readout as 50%.
		assertEquals("90", gateway.fixes().get(0).get("b"));
		assertEquals("50", gateway.fixes().get(0).get("g"));
		waitFor("readout", () -> readout(R.id.labelSigLev).equals("Signal level: 50%"));
	}

	@Test
	public void alarmWakesGps() {
		// Both providers are off, so the woken cycle finds no location.
		ScreensTest.providers(false, false);
		start();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ATConstants.COM_ZENVITRO_ACTION_ALARM));
		waitFor("status", () -> readout(R.id.labelStatus).startsWith("Waking up GPS..."));
		// The HTTP wake lock is held while the woken cycle runs.
		assertTrue(service.get().wlHTTP.isHeld());
		// a cycle without a fix sends nothing: its end lets the phone sleep again
		waitFor("wake locks released", () -> !service.get().wlHTTP.isHeld() && !service.get().wlGPS.isHeld());
	}

	@Test
	public void bootStartsServiceThatOpensSettingsWithoutIdAndStopsWithAutoStartOff() {
		store("strTrackerID", "");
		store("isAutoStart", false);
		// The boot broadcast goes through AutoStartReceiver, which raises
		// Utils.isServiceInvokedByAutoStartReceiver before starting the service.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		// Only create() runs; the service opens settings for the empty ID and stops itself there,
		// before any start command.
		service = Robolectric.buildService(TrackingService.class, started).create();
		assertEquals(SettingsActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}
}
