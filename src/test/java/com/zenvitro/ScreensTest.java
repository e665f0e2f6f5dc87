package com.zenvitro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	/** ConfigData's instance and ZenviTro's flags are static: each test starts from none. */
	static void reset() throws Exception {
		Field instance = ConfigData.class.getDeclaredField("INSTANCE");
		instance.setAccessible(true);
		instance.set(null, null);
		ZenviTro.bSettingsValid = true;
		ZenviTro.invalidSettingMesg = "";
	}

	static void storeTrackerID(String id) {
		RuntimeEnvironment.getApplication().getSharedPreferences(ATConstants.ATPREF, Context.MODE_PRIVATE)
				.edit().putString("strTrackerID", id).commit();
	}

	@Before
	public void setUp() throws Exception {
		reset();
	}

	@Test
	public void opensWithReadoutsPageAndService() {
		storeTrackerID("abc123");
		ZenviTro activity = Robolectric.buildActivity(ZenviTro.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();

		for (int id : new int[] { R.id.labelGPS, R.id.labelStatus, R.id.labelCache, R.id.labelSigLev,
				R.id.btnSettings, R.id.btnBackground })
			assertNotNull(activity.findViewById(id));
		WebView webView = activity.findViewById(R.id.webViewTimeTrack);
		assertEquals("https://secure.tracking.example/timetrack/abc123", shadowOf(webView).getLastLoadedUrl());
		assertEquals(TrackingService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
	}
}
