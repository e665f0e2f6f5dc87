/*
 * Drives ZenviTro and SettingsActivity as a user would, under Robolectric. The tests open the main
 * screen from a launcher intent, press buttons, type into fields and answer dialogs and menus.
 * They then check the readouts, the loaded page, the started and stopped services and the
 * broadcasts. Tests store preferences before opening a screen, because the screens read them while
 * opening. Leaving settings means finishing that activity and then resuming the main one, which is
 * where saved values, alerts and reloads are expected to show. Its small static helpers are shared
 * with the other test classes, and reset runs first so that static app state cannot carry over
 * between tests.
 */
package com.zenvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** ConfigData's instance and ZenviTro's flags are static: each test starts from none. */
	static void reset() throws Exception {
		// Clears the private singleton by reflection, so a test never sees the instance an earlier
		// test created.
		Field instance = ConfigData.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		// Restores the flags a settings-validation test may have changed, so each test starts as
		// if every setting were valid.
		ZenviTro.bSettingsValid = true;
		ZenviTro.invalidSettingMesg = "";
	}

	static void storeTrackerID(String id) {
		// commit writes the value at once, unlike apply, so a screen opened on the next line
		// already reads it; the key must match the one the app reads.
		prefs().edit().putString("strTrackerID", id).commit();
	}

	static SharedPreferences prefs() {
		// The app's own preference file, through its ATPREF name; every stored setting the tests
		// set or check lives here.
		return RuntimeEnvironment.getApplication().getSharedPreferences(ATConstants.ATPREF, Context.MODE_PRIVATE);
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private static ActivityController<ZenviTro> openMain() {
		// setup() runs create, start and resume, so the screen's opening checks, dialogs and
		// started intents have already happened when this returns.
		return Robolectric.buildActivity(ZenviTro.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
	}

	/** The Settings button, as the user presses it: the main screen pauses under the settings screen. */
	static ActivityController<SettingsActivity> openSettings(ActivityController<ZenviTro> main) {
		// The click records the intent that ZenviTro starts, and the settings screen is then built
		// from that same intent, so whatever the main screen put into it arrives.
		main.get().findViewById(R.id.btnSettings).performClick();
		main.pause();
		return Robolectric.buildActivity(SettingsActivity.class, nextStarted(main.get())).setup();
	}

	/** Back from the settings screen to the main screen. */
	static void leave(ActivityController<SettingsActivity> settings, ActivityController<? extends Activity> main) {
		// Finishing, then pausing, stopping and destroying mirrors a back press, and the main
		// screen's resume comes last, as it does on a device.
		settings.get().finish();
		settings.pause().stop().destroy();
		main.resume();
	}

	private static Intent nextStarted(Activity activity) {
		// Takes the intent off Robolectric's recorded list, so each start is seen only once;
		// returns null when none is left.
		return shadowOf(activity).getNextStartedActivity();
	}

	static String text(Activity activity, int id) {
		// Labels and edit fields are both TextViews, so this reads either one; the tests compare
		// whole strings, line breaks included.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Sets the value directly, without key events, so only the final text matters.
	 */
	static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** The time-tracking page the main screen's WebView loaded last. */
	private static String page(Activity main) {
		// The URL that the shadow recorded for the last load, so a reload shows up only as a
		// changed value.
		return shadowOf((WebView) main.findViewById(R.id.webViewTimeTrack)).getLastLoadedUrl();
	}

	/** Types into the password dialog and presses OK. */
	private static void enterPassword(String entry) {
		((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.password_edit)).setText(entry);
		// Acts on the latest dialog, so the password dialog must be the one shown most recently.
		click(AlertDialog.BUTTON_POSITIVE);
	}

	private static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Idling the main looper runs whatever the click left queued, such as a started activity
		// or a dismissed dialog, before the caller asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	static void providers(boolean gps, boolean network) {
		LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Sets the shadow of the same LocationManager that the app obtains, so both the screen's
		// provider checks and the service's provider checks see these states.
		shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, gps);
		shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, network);
	}

	@Test
	public void opensWithReadoutsPageAndService() {
		storeTrackerID("abc123");
		ZenviTro activity = openMain().get();

		for (int id : new int[] { R.id.labelGPS, R.id.labelStatus, R.id.labelCache, R.id.labelSigLev,
				R.id.btnSettings, R.id.btnBackground })
			assertNotNull(activity.findViewById(id));
		// The stored ID becomes the last path segment of the time-tracking page.
		assertEquals("https://secure.tracking.example/timetrack/abc123", page(activity));
		assertEquals(TrackingService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		// Opening also asks the service to rebroadcast its readouts, through the GPS update
		// request action.
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST.equals(i.getAction())));
		// With an ID stored there is no first-run redirect, so no activity was started.
		assertNull(nextStarted(activity));
	}

	@Test
	public void firstRunLeadsToSettingsThroughWarningWhenAProviderIsOff() {
		// No tracker ID is stored in this test, so every opening is a first run that ends at the
		// settings screen.
		providers(true, true);
		assertEquals(SettingsActivity.class.getName(), nextStarted(openMain().get()).getComponent().getClassName());

		// With GPS off, a warning comes first; its positive button opens the location settings,
		// and the settings screen is still started.
		providers(false, true);
		ZenviTro activity = openMain().get();
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
				.startsWith("GPS Services is disabled on this phone."));
		click(AlertDialog.BUTTON_POSITIVE);
		// the location settings open last, on top of the settings screen
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, nextStarted(activity).getAction());
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

		// With both providers off, declining the warning still leads to the settings screen.
		providers(false, false);
		activity = openMain().get();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
	}

	@Test
	public void passwordLockOpensOnlyForTheRightPassword() {
		storeTrackerID("abc123");
		prefs().edit().putBoolean("bPwdProtected", true).putString("strPwd", "Secret").commit();
		// Three openings: the right password, the same word in lower case, and cancel (null); the
		// second one shows that the check is case-sensitive.
		for (String entry : new String[] { "Secret", "secret", null }) {
			ZenviTro activity = openMain().get();
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Password Required", shadowOf(dialog).getTitle().toString());
			// The readouts are not laid out until the password is accepted.
			assertNull(activity.findViewById(R.id.labelGPS));
			if (entry == null) {
				click(AlertDialog.BUTTON_NEGATIVE);
				assertTrue(activity.isFinishing());
				continue;
			}
			enterPassword(entry);
			// The right password brings up the main layout and keeps the screen; a wrong one
			// finishes the screen instead.
			assertEquals(entry.equals("Secret"), activity.findViewById(R.id.labelGPS) != null);
			assertEquals(!entry.equals("Secret"), activity.isFinishing());
		}
		// The lower-case attempt left this toast, and the cancel that came after it showed no
		// other toast.
		assertEquals("Wrong Password!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void readoutsShowTheServiceBroadcasts() {
		storeTrackerID("abc123");
		ZenviTro activity = openMain().get();
		// The expected text shows the raw values converted: altitude 100.0 as 328 feet and speed
		// 10 as 22 mph (metres and metres per second), heading 100 as E, and 37.421994 cut to five
		// places as 37.42199.
		activity.sendBroadcast(new Intent(ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE)
				.putExtra(ATConstants.GPS_UPDATE_LAT, 37.421994).putExtra(ATConstants.GPS_UPDATE_LON, -122.084046)
				.putExtra(ATConstants.GPS_UPDATE_ALT, 100.0).putExtra(ATConstants.GPS_UPDATE_SPEED, 10f)
				.putExtra(ATConstants.GPS_UPDATE_HEADING, 100f).putExtra(ATConstants.GPS_UPDATE_SIG_LEV, 70)
				.putExtra(ATConstants.GPS_UPDATE_LAST_FIX_TIME, "2026-12-15 10:00:00"));
		activity.sendBroadcast(new Intent(ATConstants.COM_ZENVITRO_ACTION_STATUS_UPDATE)
				.putExtra(ATConstants.STATUS_UPDATE, "GPS opened...")
				.putExtra(ATConstants.STATUS_LAST_ATTEMPT_TIME, "2026-12-15 09:59:50"));
		activity.sendBroadcast(new Intent(ATConstants.COM_ZENVITRO_ACTION_CACHE_UPDATE)
				.putExtra(ATConstants.GPS_UPDATE_LOCATIONS_CACHED, 3));
		// Broadcasts are only queued; idling the looper runs the screen's receivers before the
		// asserts.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals("Lat/Lon: 37.42199,-122.08405\nAltitude: 328 feet\nHeading: E\nSpeed: 22 mph\n"
				+ "Last fix time: 2026-12-15 10:00:00", text(activity, R.id.labelGPS));
		// The Lat/Lon line also carries a link to a map query for the same five-place coordinates.
		assertEquals("http://maps.google.com/maps?q=37.42199,-122.08405",
				((TextView) activity.findViewById(R.id.labelGPS)).getUrls()[0].getURL());
		assertEquals("GPS opened...\nLast attempt time: 2026-12-15 09:59:50", text(activity, R.id.labelStatus));
		assertEquals("Locations cached: 3", text(activity, R.id.labelCache));
		assertEquals("Signal level: 70%", text(activity, R.id.labelSigLev));
	}

	@Test
	public void changedTrackerIdReloadsTheTimeTrackingPage() {
		storeTrackerID("abc123");
		ActivityController<ZenviTro> main = openMain();
		ActivityController<SettingsActivity> settings = openSettings(main);
		type(settings.get(), R.id.editTrackerID, "def456");
		leave(settings, main);
		// Idled so that any page reload posted during the resume has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://secure.tracking.example/timetrack/def456", page(main.get()));

		// first run behind the password dialog: the page shows the new ID once the password is entered
		prefs().edit().putString("strTrackerID", "").putBoolean("bPwdProtected", true).putString("strPwd", "Secret").commit();
		providers(true, true);
		main = openMain().pause();
		settings = Robolectric.buildActivity(SettingsActivity.class, nextStarted(main.get())).setup();
		type(settings.get(), R.id.editTrackerID, "ghi789");
		leave(settings, main);
		// The page loads only after the password is accepted, and it uses the ID typed during the
		// first run.
		enterPassword("Secret");
		assertEquals("https://secure.tracking.example/timetrack/ghi789", page(main.get()));
	}

	@Test
	public void settingsOpensSettingsAndBackgroundLeavesTrackingOn() {
		storeTrackerID("abc123");
		ZenviTro activity = openMain().get();
		activity.findViewById(R.id.btnSettings).performClick();
		assertEquals(SettingsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
		// Background finishes the screen without stopping the service, whereas Exit in the menu
		// stops it.
		activity.findViewById(R.id.btnBackground).performClick();
		assertTrue(activity.isFinishing());
		assertNull(shadowOf(activity).getNextStoppedService());
	}

	@Test
	public void menuShowsAboutAndExitStopsTracking() {
		storeTrackerID("abc123");
		ZenviTro activity = openMain().get();
		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("About ZenviTro", shadowOf(about).getTitle().toString());
		TextView aboutText = (TextView) shadowOf(about).getView();
		// The about text begins with the service's version name, and it holds exactly two links.
		assertTrue(aboutText.getText().toString().startsWith("ZenviTro v" + TrackingService.versionName + "\n\nSupport: "));
		assertEquals(2, aboutText.getUrls().length);
		assertFalse(activity.isFinishing());

		shadowOf(activity).clickMenuItem(R.id.exit);
		// Exit stops the tracking service and finishes the screen.
		assertEquals(TrackingService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void invalidInputAlertOffersHelpTryAgainAndQuit() {
		storeTrackerID("abc123");
		ActivityController<ZenviTro> main = openMain();
		ActivityController<SettingsActivity> settings = openSettings(main);
		// An empty interval is the single invalid field, so the alert that appears on return names
		// it.
		type(settings.get(), R.id.editInterval, "");
		leave(settings, main);
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Invalid Input", shadowOf(alert).getTitle().toString());
		assertEquals("Interval value cannot be empty.", shadowOf(alert).getMessage().toString());

		// The neutral button opens the setup documentation as a view intent; the pause and resume
		// below stand for leaving to that page and coming back before the next button is tried.
		click(AlertDialog.BUTTON_NEUTRAL);
		assertEquals("http://support.tracking.example/docs/androidsetup.html#config",
				nextStarted(main.get()).getDataString());
		main.pause().resume();
		// The positive button goes back to settings, and the negative one stops the service and
		// finishes the screen.
		click(AlertDialog.BUTTON_POSITIVE);
		assertEquals(SettingsActivity.class.getName(), nextStarted(main.get()).getComponent().getClassName());
		main.pause().resume();
		click(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(TrackingService.class.getName(), shadowOf(main.get()).getNextStoppedService().getComponent().getClassName());
		assertTrue(main.get().isFinishing());
	}

	@Test
	public void settingsShowStoredValuesAndPasswordFieldsFollowProtection() {
		storeTrackerID("abc123");
		// Each value is stored in the type the settings screen reads: ints for interval and cache
		// size, booleans for the check boxes.
		prefs().edit().putInt("interval", 5).putInt("cacheSize", 20).putBoolean("bSmartSending", true)
				.putBoolean("bNetworkLoc", false).commit();
		SettingsActivity settings = openSettings(openMain()).get();
		assertEquals("5", text(settings, R.id.editInterval));
		assertEquals("abc123", text(settings, R.id.editTrackerID));
		assertEquals("20", text(settings, R.id.editCache));
		assertTrue(((CheckBox) settings.findViewById(R.id.checkboxSmartSending)).isChecked());
		assertFalse(((CheckBox) settings.findViewById(R.id.checkboxNetworkLoc)).isChecked());
		// Auto start is checked although nothing stored it, so its default is on.
		assertTrue(((CheckBox) settings.findViewById(R.id.checkboxAutoStart)).isChecked());
		// Protection starts off and each click toggles it, so the four password views go enabled
		// once, then disabled again.
		for (boolean isProtected : new boolean[] { false, true, false }) {
			for (int id : new int[] { R.id.labelPwd, R.id.labelPwd2, R.id.editPwd, R.id.editPwd2 })
				assertEquals(isProtected, settings.findViewById(id).isEnabled());
			settings.findViewById(R.id.checkboxPwdProtect).performClick();
		}
	}

	@Test
	public void leavingSettingsSavesValidInputAndBroadcastsOnlyTheChangedFlags() {
		storeTrackerID("abc123");
		ActivityController<ZenviTro> main = openMain();
		ActivityController<SettingsActivity> settings = openSettings(main);
		type(settings.get(), R.id.editInterval, "3");
		settings.get().findViewById(R.id.checkboxSmartSending).performClick();
		leave(settings, main);
		assertEquals(3, prefs().getInt("interval", 0));
		assertTrue(prefs().getBoolean("bSmartSending", false));
		Intent update = lastSettingsUpdate();
		// Only three extras: the change flags for interval and smart sending, plus the new
		// interval value; settings that did not change add no key.
		assertEquals(Set.of("1", "6", "4"), update.getExtras().keySet());
		assertEquals(3, update.getIntExtra(ATConstants.SETTINGS_NEW_INTERVAL, 0));
		assertTrue(ZenviTro.bSettingsValid);
	}

	private static Intent lastSettingsUpdate() {
		// Scans every recorded broadcast and keeps the last match, so earlier updates in the same
		// test are skipped; returns null if there is none.
		Intent last = null;
		for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE.equals(intent.getAction()))
				last = intent;
		return last;
	}

	@Test
	public void eachInvalidInputSavesNothingAndIsShownOnTheMainScreen() {
		storeTrackerID("abc123");
		ActivityController<ZenviTro> main = openMain();
		// Columns are interval, tracker ID, cache size, password and confirmation (null leaves
		// protection off), then the expected message. 10000 is one past 9999, and 99999999999 is
		// beyond the int maximum of 2147483647.
		String[][] cases = {
				{ "", "abc123", "1000", null, null, "Interval value cannot be empty." },
				{ "10000", "abc123", "1000", null, null, "Invalid interval value. Please enter a number between 1 and 9999." },
				{ "99999999999", "abc123", "1000", null, null, "Invalid interval value. Please enter a number between 1 and 9999." },
				{ "2", "abc 123", "1000", null, null, "Invalid tracker ID. Please click the \"Help\" button to view the installation guide." },
				{ "2", "abc123", "", null, null, "Cache size value cannot be empty." },
				{ "2", "abc123", "99999999999", null, null, "Invalid cache size value." },
				{ "2", "abc123", "1000", "", "", "Please enter a non-empty password." },
				{ "2", "abc123", "1000", "one", "two", "Password mismatch." } };
		for (String[] input : cases) {
			ActivityController<SettingsActivity> settings = openSettings(main);
			// Copied before typing, so the comparison after leaving proves that nothing at all was
			// written.
			Map<String, ?> stored = new HashMap<>(prefs().getAll());
			type(settings.get(), R.id.editInterval, input[0]);
			type(settings.get(), R.id.editTrackerID, input[1]);
			type(settings.get(), R.id.editCache, input[2]);
			if (input[3] != null) {
				// Turns protection on; it starts off in every round because no round saves
				// anything.
				settings.get().findViewById(R.id.checkboxPwdProtect).performClick();
				type(settings.get(), R.id.editPwd, input[3]);
				type(settings.get(), R.id.editPwd2, input[4]);
			}
			leave(settings, main);
			assertEquals(stored, prefs().getAll());
			assertEquals(input[5], shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
			// Dismissed so that only one alert is open when the next round leaves settings.
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}
}
