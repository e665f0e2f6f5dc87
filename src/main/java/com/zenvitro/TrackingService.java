package com.zenvitro;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.GpsSatellite;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.CellLocation;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class TrackingService extends Service {

	private static final int PREFIX_TIME_MILLISECONDS = 10000;

	public static boolean isClockedIn;
	public static boolean isInBreak;
	public static String clockInUser = "";

	PowerManager.WakeLock wlGPS;
	PowerManager.WakeLock wlHTTP;

	private LocationManager locationManager;
	private LocationListenerImpl locationListenerImpl;
	private NetLocListenerImpl netLocListenerImpl;
	private GpsStatusListenerImpl gpsStatusListenerImpl;
	private IntentBroadcastReceiver intentBroadcastReceiver;
	private GPSChipController gPSChipController;
	private PhoneStateListenerImpl phoneStateListener;
	private TelephonyManager telephonyManager;
	private ServerConnectThread serverConnectThread;
	private SharedPreferences prefs;
	private AlarmManager alarmManager;
	private PendingIntent pendingIntent;

	private double latitude;
	private double longitude;
	private double lastLat;
	private double lastLon;
	private double altitude;
	private long gpsTime;
	private long lastGpsTime;
	private long updateIntervalMillisecs;
	private String lastFixTime = "n/a";
	private long lastFixTimestamp;
	private String lastAttemptTime = "n/a";
	private String lastStatus;
	private float speed;
	private float heading;
	public int signalStrength;
	private int numSat;
	private int numSatRealtime;
	private int accuracy;
	private int batteryLevel;
	public Vector<String> cache = new Vector<String>();

	private boolean isNetworkLocation = false;

	private ConfigData configData;
	public static String[] actions = new String[2];

	public static String versionName = "0.0.0";

	public String homeURL = "http://gateway.example/";
	private Object cacheLock = new Object();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		prefs = getSharedPreferences(ATConstants.ATPREF, MODE_PRIVATE);
		configData = ConfigData.getInstance(prefs);
		configData.load();
		updateIntervalMillisecs = configData.isHotGPS ? 10000
				: configData.interval * 60000L;

		try {
			PackageInfo pinfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			versionName = pinfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}

		// if this TrackingService instance is invoked by AutoStartReceiver
		if (Utils.isServiceInvokedByAutoStartReceiver) {
			// if the tracker ID is empty, go to Settings activity to let user
			// set one
			if (configData.strTrackerID == null
					|| configData.strTrackerID.compareTo("") == 0) {
				startActivity(new Intent(this, SettingsActivity.class)
						.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
			}
			// if auto start user preference is disabled, system should
			// stop itself
			if (!configData.isAutoStart) {
				stopSelf();
				return;
			}
		}

		PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
		wlHTTP = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "HTTP");
		wlGPS = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GPS");

		initLocation();
		initListeners();
		intentBroadcastReceiver = new IntentBroadcastReceiver();
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE));
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST));
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_ALARM));
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_MESSAGING));
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));

		alarmManager = (AlarmManager) this
				.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(ATConstants.COM_ZENVITRO_ACTION_ALARM);
		pendingIntent = PendingIntent.getBroadcast(TrackingService.this, 0,
				alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		super.onCreate();
	}

	@Override
	public void onDestroy() {
		unsetAlarm();
		if (intentBroadcastReceiver != null) {
			unregisterReceiver(intentBroadcastReceiver);
		}
		if (gPSChipController != null) {
			GPSChipController temp = gPSChipController;
			gPSChipController = null;
			temp.interrupt();
		}
		if (serverConnectThread != null) {
			serverConnectThread.interrupt();
			serverConnectThread = null;
		}
		if (wlHTTP != null && wlHTTP.isHeld())
			wlHTTP.release();
		closeGPS();
		closePhoneStateListener();
		closeNetLocListener();
		closeGpsStatusListener();

		super.onDestroy();
	}

	private void setAlarmSnooze(long snoozeTime) {
		if (alarmManager != null && snoozeTime > 0) {
			alarmManager.set(AlarmManager.RTC_WAKEUP, System
					.currentTimeMillis()
					+ snoozeTime, pendingIntent);
		}
	}

	private void unsetAlarm() {
		if (alarmManager != null)
			alarmManager.cancel(pendingIntent);
	}

	private void initListeners() {
		phoneStateListener = new PhoneStateListenerImpl();

		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(phoneStateListener,
				PhoneStateListener.LISTEN_SIGNAL_STRENGTH);
		openGpsStatusListener();
	}

	private boolean initLocation() {
		boolean isOK = true;
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		if (locationManager == null) {
			isOK = false;
		}
		if (gPSChipController == null) {
			gPSChipController = new GPSChipController();
		}
		if (isOK)
			gPSChipController.start();
		return isOK;
	}

	public void openGPS() {

		if (!wlGPS.isHeld()) {
			wlGPS.acquire();
		}

		Message m = new Message();
		m.what = 1;
		gPSHandler.sendMessage(m);
	}

	public void closeGPS() {
		Message m = new Message();
		m.what = 2;
		gPSHandler.sendMessage(m);

		if (wlGPS != null && wlGPS.isHeld()) {
			wlGPS.release();
		}
	}

	public void closeGPSSimple() {
		Message m = new Message();
		m.what = 3;
		gPSHandler.sendMessage(m);
	}

	public void restartGPS() {
		closeGPS();
		openGPS();
	}

	public void reloadGPS() {
		Message m = new Message();
		m.what = 4;
		gPSHandler.sendMessage(m);
	}

	public void openNetLocListener() {
		Message m = new Message();
		m.what = 11;
		gPSHandler.sendMessage(m);
	}

	public void closeNetLocListener() {
		Message m = new Message();
		m.what = 12;
		gPSHandler.sendMessage(m);
	}

	public void reloadNetLocListener() {
		Message m = new Message();
		m.what = 13;
		gPSHandler.sendMessage(m);
	}

	public void openGpsStatusListener() {
		if (gpsStatusListenerImpl == null) {
			gpsStatusListenerImpl = new GpsStatusListenerImpl();
		}
		locationManager.addGpsStatusListener(gpsStatusListenerImpl);
	}

	public void closeGpsStatusListener() {
		if (locationManager != null) {
			if (gpsStatusListenerImpl != null)
				locationManager.removeGpsStatusListener(gpsStatusListenerImpl);
			if (gpsStatusListenerImpl != null) {
				gpsStatusListenerImpl = null;
			}
		}
	}

	public void restartGPSController() {
		if (gPSChipController != null) {
			GPSChipController temp = gPSChipController;
			gPSChipController = null;
			temp.interrupt();
		}
		gPSChipController = new GPSChipController();
		gPSChipController.start();
	}

	public void closePhoneStateListener() {
		if (telephonyManager != null && phoneStateListener != null) {
			telephonyManager.listen(phoneStateListener,
					PhoneStateListener.LISTEN_NONE);
		}
	}

	private Handler gPSHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				openGPS();
				break;
			case 2:
				closeGPS();
				break;
			case 3:
				closeGPSSimple();
				break;
			case 4:
				reloadGPS();
				break;
			case 11:
				openNetLocListener();
				break;
			case 12:
				closeNetLocListener();
				break;
			case 13:
				reloadNetLocListener();
				break;
			}
			super.handleMessage(msg);
		}

		synchronized public void openGPS() {
			if (locationListenerImpl == null) {
				locationListenerImpl = new LocationListenerImpl();
			}
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListenerImpl);
		}

		public void closeGPS() {
			closeGPSSimple();

			if (locationListenerImpl != null) {
				locationListenerImpl.cleanUp();
				locationListenerImpl = null;
			}
		}

		synchronized public void closeGPSSimple() {
			if (locationManager != null && locationListenerImpl != null) {
				locationManager.removeUpdates(locationListenerImpl);
			}
		}

		public void reloadGPS() {
			locationManager.requestLocationUpdates(
					LocationManager.GPS_PROVIDER, 0, 0, locationListenerImpl);

		}

		synchronized public void openNetLocListener() {
			if (netLocListenerImpl == null) {
				netLocListenerImpl = new NetLocListenerImpl();
			}
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0,
					netLocListenerImpl);
		}

		public void closeNetLocListener() {
			if (locationManager != null) {
				if (netLocListenerImpl != null) {
					locationManager.removeUpdates(netLocListenerImpl);
				}
				if (netLocListenerImpl != null) {
					netLocListenerImpl.cleanUp();
					netLocListenerImpl = null;
				}
			}
		}

		public void reloadNetLocListener() {
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, 0, 0,
					netLocListenerImpl);

		}

	};

	private void updateGPSStatus(Location location) {
		heading = location.getBearing();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
		altitude = location.getAltitude();
		speed = location.getSpeed();
		lastFixTime = Utils.timeNow();
		gpsTime = location.getTime();
		lastFixTimestamp = System.currentTimeMillis();
		accuracy = (int) location.getAccuracy();

		if (configData.isAutoInterval && !configData.isHotGPS) {
			int spdMph = (int) (speed * 2.24); // 3.6 instead of 2.24 for km/h
			long intervalFromSetting = (long) configData.interval * 60 * 1000;
			if (spdMph < 30) {
				if (updateIntervalMillisecs != intervalFromSetting) {
					updateIntervalMillisecs = intervalFromSetting;
					reloadGPS();
				}
			} else if (spdMph < 60) {
				if (updateIntervalMillisecs != intervalFromSetting / 2) {
					updateIntervalMillisecs = intervalFromSetting / 2;
					reloadGPS();
				}
			} else {
				if (updateIntervalMillisecs != intervalFromSetting / 4) {
					updateIntervalMillisecs = intervalFromSetting / 4;
					reloadGPS();
				}
			}
		}

		boolean isOKToSendDueToIntervalRestriction = false;

		if (lastGpsTime <= 0) {
			// if last time stamp is bad, update to server
			isOKToSendDueToIntervalRestriction = true;
		} else if (gpsTime - lastGpsTime < this.updateIntervalMillisecs
				- PREFIX_TIME_MILLISECONDS) {
			isOKToSendDueToIntervalRestriction = false;
		} else {
			isOKToSendDueToIntervalRestriction = true;
		}

		if (isOKToSendDueToIntervalRestriction) {
			broadcastGPSUpdate();
			if (configData.isSmartSending && speed < 3
					&& Math.abs(lastLat - latitude) < 0.001
					&& Math.abs(lastLon - longitude) < 0.001) {
				setStatus("Smart sending triggered. " + Utils.timeNow());
			} else {

				if (Utils.validateID(configData.strTrackerID)) {
					String strUrl = "v=" + versionName + "&p="
							+ configData.strTrackerID+ "&y=" + Integer.toString((int) (latitude * 100000))
							+ "&x=" + Integer.toString((int) (longitude * 100000))
							+ "&s=" + Integer.toString((int) (speed * 3.6))
							+ "&h=" + Integer.toString((int) heading) + "&a="
							+ Integer.toString((int) altitude) + "&t="
							+ Integer.toString(numSat) + "&g="
							+ Integer.toString(signalStrength) + "&b="
							+ Integer.toString(batteryLevel) + "&ac="
							+ Integer.toString(accuracy);
					if (isNetworkLocation) { // location is from cell tower
						strUrl += "&nw=1";
					}
					serverConnectThread = new ServerConnectThread(strUrl);
					serverConnectThread.start();
				} else {
					setStatus("Invalid tracker ID.");
				}
			}

			lastLat = latitude;
			lastLon = longitude;
			lastGpsTime = gpsTime;
		}
	}

	private void broadcastGPSUpdate() {
		Intent trackingIntent = new Intent(ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_LAT, latitude);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_LON, longitude);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_ALT, altitude);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_SPEED, speed);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_HEADING, heading);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_SIG_LEV, signalStrength);
		trackingIntent.putExtra(ATConstants.GPS_UPDATE_LAST_FIX_TIME, lastFixTime);

		sendBroadcast(trackingIntent);
	}

	private void broadcastCacheUpdate() {
		Intent intent = new Intent(ATConstants.COM_ZENVITRO_ACTION_CACHE_UPDATE);
		intent.putExtra(ATConstants.GPS_UPDATE_LOCATIONS_CACHED, cache.size());
		sendBroadcast(intent);
	}

	private void setStatus(String status) {
		Intent intent = new Intent(ATConstants.COM_ZENVITRO_ACTION_STATUS_UPDATE);
		intent.putExtra(ATConstants.STATUS_UPDATE, status);
		intent.putExtra(ATConstants.STATUS_LAST_ATTEMPT_TIME, lastAttemptTime);
		sendBroadcast(intent);
		lastStatus = status;
	}

	private void sendMesg(String mesgType, String mesgStr) {
		String messageUrl = homeURL + "t.php?p=" + configData.strTrackerID + "&y="
				+ Integer.toString((int) (latitude * 100000)) + "&x="
				+ Integer.toString((int) (longitude * 100000)) + "&s="
				+ Integer.toString((int) (speed * 3.6)) + "&a1="
				+ URLEncoder.encode(mesgStr) + "&t=" + URLEncoder.encode(mesgType);
		new MessagingThread(messageUrl).start();
	}

	private class GpsStatusListenerImpl implements GpsStatus.Listener {

		@Override
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				GpsStatus gpsStatus = locationManager.getGpsStatus(null);
				Iterator<GpsSatellite> iter = gpsStatus.getSatellites()
						.iterator();
				int count = 0;
				while (iter.hasNext()) {
					count++;
					iter.next();
				}
				numSatRealtime = count;
				break;
			case GpsStatus.GPS_EVENT_FIRST_FIX:
				break;
			}
		}

	}

	private class LocationListenerImpl implements LocationListener {

		UpdateHandler handler;

		public LocationListenerImpl() {
			handler = new UpdateHandler(this);
			handler.start();
		}

		public void cleanUp() {
			handler.cleanUp();
		}

		@Override
		public void onLocationChanged(Location location) {

			if (location.getAccuracy() > 800) {
				setStatus("Ignored inaccurate data.");
			} else {
				closeGPSSimple();
				handler.handleUpdate(location);
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			setStatus("Error: GPS disabled.");
		}

		@Override
		public void onProviderEnabled(String provider) {
			setStatus("GPS enabled.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status != LocationProvider.AVAILABLE) {
				setStatus("GPS unavailable...");
			}
		}

		class UpdateHandler extends Thread {

			private Location updatedLocation;
			private LocationListenerImpl parent;

			UpdateHandler(LocationListenerImpl parent) {
				this.parent = parent;
			}

			@Override
			public void run() {
				while (parent != null) {
					Location locationToBeHandled;
					synchronized (this) {
						// if the updated location has already been procesed,
						// wait for a new arrival
						if (updatedLocation == null) {
							try {
								// from this point the synchronized block
								// can not be accessed.
								this.wait();
							} catch (Exception e) {
							}
						}
						locationToBeHandled = updatedLocation;
						updatedLocation = null;
					}
					if (locationToBeHandled != null) {
						numSat = numSatRealtime;
						isNetworkLocation = false;
						updateGPSStatus(locationToBeHandled);
					}
				}
			}

			synchronized public void handleUpdate(Location updatedLocation) {
				this.updatedLocation = updatedLocation;
				this.notify();
			}

			synchronized public void cleanUp() {
				this.parent = null;
				this.notifyAll();
				this.interrupt();
			}

		}

	}

	private class NetLocListenerImpl implements LocationListener {

		UpdateHandler handler;

		public NetLocListenerImpl() {
			handler = new UpdateHandler(this);
			handler.start();
		}

		public void cleanUp() {
			handler.cleanUp();
		}

		@Override
		public void onLocationChanged(Location location) {
			closeNetLocListener();
			handler.handleUpdate(location);
		}

		@Override
		public void onProviderDisabled(String provider) {
			setStatus("Error: Network location disabled.");
		}

		@Override
		public void onProviderEnabled(String provider) {
			setStatus("Network location enabled.");
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			if (status != LocationProvider.AVAILABLE) {
				setStatus("Network location unavailable...");
			}
		}

		class UpdateHandler extends Thread {

			private Location updatedLocation;
			private LocationListener parent;

			UpdateHandler(LocationListener parent) {
				this.parent = parent;
			}

			@Override
			public void run() {
				while (parent != null) {
					Location locationToBeHandled;
					synchronized (this) {
						// if the updated location has already been procesed,
						// wait for a new arrival
						if (updatedLocation == null) {
							try {
								// from this point the synchronized block
								// can not be accessed.
								this.wait();
							} catch (Exception e) {
							}
						}
						locationToBeHandled = updatedLocation;
						updatedLocation = null;
					}
					if (locationToBeHandled != null) {
						numSat = 0;
						isNetworkLocation = true;
						updateGPSStatus(locationToBeHandled);
					}
				}
			}

			synchronized public void handleUpdate(Location updatedLocation) {
				this.updatedLocation = updatedLocation;
				this.notify();
			}

			synchronized public void cleanUp() {
				this.parent = null;
				this.notifyAll();
				this.interrupt();
			}

		}

	}

	private class PhoneStateListenerImpl extends PhoneStateListener {

		@Override
		public void onCellLocationChanged(CellLocation location) {
		}

		@Override
		public void onSignalStrengthChanged(int ss) {
			int mSignal = ss * 10;
			if (mSignal < 0) {
				mSignal = 0;
			}
			if (mSignal > 100) {
				mSignal = 100;
			}
			signalStrength = mSignal;

		}
	}

	private class IntentBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String intentActionStr = intent.getAction();
			if (intentActionStr.equals(ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					if (bundle.getBoolean(ATConstants.SETTINGS_UPDATE_INTERVAL)) { // isGPSfeedingStuffUpdated
						updateIntervalMillisecs = configData.isHotGPS ? 10000
								: configData.interval * 60000L;
						restartGPS();
						restartGPSController();
					}
				}
			} else if (intentActionStr.equals(ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST)) {
				broadcastGPSUpdate();
				setStatus(lastStatus);
				broadcastCacheUpdate();
			} else if (intentActionStr.equals(ATConstants.COM_ZENVITRO_ACTION_ALARM)) {
				// recurring timer
				if (!wlGPS.isHeld()) {
					wlGPS.acquire();
				}
				if (!wlHTTP.isHeld()) {
					wlHTTP.acquire();
				}
				setStatus("Waking up GPS...");
			} else if (intentActionStr.equals(ATConstants.COM_ZENVITRO_ACTION_MESSAGING)) {
				Bundle bundle = intent.getExtras();
				if (bundle != null) {
					String mesgType = bundle.getString(ATConstants.TTRACK_MESSAGE_TYPE);
					String mesgStr = bundle.getString(ATConstants.TTRACK_MESSAGE_TEXT);
					sendMesg(mesgType, mesgStr);
				}
			} else if (intentActionStr
					.equals(Intent.ACTION_BATTERY_CHANGED)) {
				int rawlevel = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				int level = -1;
				if (rawlevel >= 0 && scale > 0) {
					level = (rawlevel * 100) / scale;
				}
				batteryLevel = level;
			}
		}
	}

	private class MessagingThread extends Thread {
		String url;

		public MessagingThread(String mesgUrl) {
			url = mesgUrl;
		}

		@Override
		public void run() {
			setStatus(callURL(url) + Utils.timeNow());
		}

		private String callURL(String url) {

			int timeoutConnection = 5000;
			int timeoutSocket = 5000;

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(url);
			InputStream instream = null;

			String mesg = "Can't connect. ";
			try {
				HttpResponse response = client.execute(httpget);
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					instream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					mesg = reader.readLine();
				}
			} catch (IOException e) {
			} catch (RuntimeException ex) {
				httpget.abort();
			} finally {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
					}
				}
			}
			return mesg;
		}
	}

	private class ServerConnectThread extends Thread {
		String data = null;

		public ServerConnectThread(String data) {
			this.data = data;
		}

		public void sendUpdate() {
			boolean result = callURLWithWakeLock(data);

			if (result) {
				int retries = 0;

				// if success, try to send stuff in cache
				while (result && cache.size() > 0 && retries < 5) {

					// Retrieve data to resend
					synchronized (cacheLock) {
						data = cache.isEmpty() ? null : cache.elementAt(0);
					}
					if (data == null)
						return;

					retries++;

					result = callURLWithWakeLock(data);

					if (result && cache.size() > 0) {
						// Delete the data just resent, unless another thread has already done so
						synchronized (cacheLock) {
							cache.remove(data);
						}
						broadcastCacheUpdate();

						// wait 5 seconds before resending
						try {
							sleep(5000);
						} catch (InterruptedException ex) {
						}
					} else {
						break;
					}
				}
			} else { // the data have not been sent successfully, cache it

				// check if the data specifies the real generation time
				if (data.indexOf("rg=") == -1) {
					// put real generation time into the data string
					String appendableData = "&rg="
							+ Utils.makeMysqlTime();
					data += appendableData;
					synchronized (cacheLock) {
						// delete old data from the head
						if (!cache.isEmpty() && cache.size() >= configData.cacheSize) {
							cache.removeElementAt(0);
						}
						// add the new data to the end
						cache.add(data);
					}
					broadcastCacheUpdate();
				}
			}
		}

		public boolean callURLWithWakeLock(String url) {
			boolean result;
			if (!wlHTTP.isHeld()) {
				wlHTTP.acquire();
			}
			result = callURL(url);
			if (wlHTTP.isHeld()) {
				wlHTTP.release();
			}
			return result;
		}

		public boolean callURL(String url) {

			boolean isSuccess = false;
			if (url == null) {
				return false;
			}

			setStatus("Sending data...");

			if (isSignalBad()) {
				return false;
			}

			int timeoutConnection = 5000;
			int timeoutSocket = 5000;

			HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters,
					timeoutConnection);
			HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

			DefaultHttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpget = new HttpGet(homeURL + "ga.php?" + url);
			InputStream instream = null;

			String mesg = "Can't connect. Cached. ";
			try {
				HttpResponse response = client.execute(httpget);
				HttpEntity httpEntity = response.getEntity();
				if (httpEntity != null) {
					instream = httpEntity.getContent();
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(instream));
					mesg = reader.readLine();
					isSuccess = response.getStatusLine().getStatusCode() < 300;
				}
			} catch (IOException e) {
				isSuccess = false;
			} catch (RuntimeException ex) {
				isSuccess = false;
				httpget.abort();
			} finally {
				if (instream != null) {
					try {
						instream.close();
					} catch (IOException e) {
					}
				}
			}

			setStatus(mesg + Utils.timeNow());

			return isSuccess;
		}

		@Override
		public void run() {
			this.sendUpdate();
		}

		public boolean isSignalBad() {
			return false;
		}
	}

	private class GPSChipController extends Thread {

		public void run() {
			long snoozeMillisecs;
			final long CHECK_INTERVAL = 1000; // in millisecs
			while (this == gPSChipController) {

				lastAttemptTime = Utils.timeNow();

				if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					openGPS();
					setStatus("GPS opened...");

						boolean gotFix = false;
						try {

							int NUMBER_OF_TRIALS;
							if (lastFixTimestamp == 0) {
								NUMBER_OF_TRIALS = 50;
							} else {
								NUMBER_OF_TRIALS = 30;
							}

							for (int j = 0; j < NUMBER_OF_TRIALS; j++) {

								sleep(CHECK_INTERVAL);

								// if this thread has been destroyed,
								// quit immediately
								if (this != gPSChipController)
									break;

								// if GPS request succeeded
								// quit the loop cycle
								if (System.currentTimeMillis()
										- lastFixTimestamp < PREFIX_TIME_MILLISECONDS) {
									gotFix = true;
									break;
								}

							}

						} catch (InterruptedException ex) {
						}

						// if this thread has been destroyed, quit before
						// closing the GPS that its successor opened
						if (this != gPSChipController)
							break;

						setStatus("GPS sleeping...");

						if (!gotFix) {

							// close the GPS location listener first since it is
							// not working
							closeGPSSimple();

							// Then Start the NetLoc
							if (configData.isUseNetworkLoc &&
									locationManager
											.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {

								setStatus("Trying network location services...");
								openNetLocListener();

								int NUMBER_OF_TRIALS = 8;
								for (int j2 = 0; j2 < NUMBER_OF_TRIALS; j2++) {
									try {
										sleep(CHECK_INTERVAL);

										// if this thread has been destroyed,
										// quit immediately
										if (this != gPSChipController)
											break;

										// if Network location request succeeded
										// quit the loop cycle
										if (System.currentTimeMillis()
												- lastFixTimestamp < PREFIX_TIME_MILLISECONDS) {
											break;
										}

										// close the listener only after the last trial
										if (j2 == NUMBER_OF_TRIALS - 1) {
											closeNetLocListener();
											setStatus("Network unavailable");
										}
										try {
											sleep(CHECK_INTERVAL);
										} catch (InterruptedException ex) {
										}

									} catch (InterruptedException ex) {
										break;
									}
								}
							} else {
								setStatus("Network location services unavailable");
							}
						}
				} else {
					setStatus("GPS disabled");
					try {
						sleep(CHECK_INTERVAL);
					} catch (InterruptedException ex) {
					}
					if (configData.isUseNetworkLoc &&
							locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
						setStatus("Trying network location services...");
						openNetLocListener();
					} else {
						setStatus("Network location services unavailable");
					}
				}

				wakeDelay = new Thread() {
					public void run() {
						// prepare a delay to release Wake Lock
						try {
							sleep(3000);
						} catch (InterruptedException ex) {
						}

						if (wlGPS.isHeld()) {
							wlGPS.release();
						}
						// the alarm's HTTP wake lock, unless a send still holds it
						if (wlHTTP.isHeld() && (serverConnectThread == null || !serverConnectThread.isAlive())) {
							wlHTTP.release();
						}
					}
				};
				wakeDelay.start();

				// calculate the snooze time for the next wake-up
				snoozeMillisecs = updateIntervalMillisecs
						- PREFIX_TIME_MILLISECONDS;
				
				if (snoozeMillisecs > 0) {
					// hibernate until the next wake-up
					setAlarmSnooze(snoozeMillisecs - 5000);
					try {
						sleep(snoozeMillisecs);
					} catch (InterruptedException ex) {
					}
				}
				if (configData.isHotGPS) {
					try {
						sleep(7000);
					} catch (InterruptedException ex) {
					}
				}
			}
			unsetAlarm();
		}

		private Thread wakeDelay;

		public void interrupt() {
			if (wakeDelay != null) {
				wakeDelay.interrupt();
			}
			super.interrupt();
		}
	}

}
