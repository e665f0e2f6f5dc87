/*
 * Main screen of a location tracker. It loads settings through ConfigData, can hold the screen
 * behind a password dialog, starts TrackingService, and shows the GPS fix, upload status, cache
 * count and signal level that arrive as broadcasts, next to a web page addressed by the tracker
 * ID. onCreate loads settings first because the password check, the location prompt and the page
 * URL all read configData. Updates are written only into views that initMainScreen has already
 * looked up. Settings are saved on each pause, and onResume shows an alert while the static
 * bSettingsValid flag is false.
 */
package com.zenvitro;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.provider.Settings;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.regex.Pattern;

public class ZenviTro extends Activity {
	
	private WebView webView;
	private BackgroundIntentBroadcastReceiver backgroundIntentBroadcastReceiver;
	private IntentBroadcastReceiver intentBroadcastReceiver;
	private TextView textViewGPS, textViewStatus, textViewCache,textViewSigLev;
	private ConfigData configData;
	private SharedPreferences prefs;
	/**
	 * The tracker ID is appended directly to this base, both in initMainScreen and when the
	 * settings receiver reloads the page.
	 */
	private final String timeTrackUrl="https://secure.tracking.example/timetrack/";
	/**
	 * Public and static, so it is checked on every resume whatever instance is showing; nothing in
	 * this class resets it to true.
	 */
	public static boolean bSettingsValid = true;
	public static String invalidSettingMesg = "";
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = getSharedPreferences(ATConstants.ATPREF, MODE_PRIVATE);
		loadSettings();
		// requestWindowFeature must run before any setContentView, so it comes before both
		// branches; initMainScreen then sets the left icon.
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		// With password protection the layout is not built until the dialog accepts the password,
		// so the views stay null and updates received meanwhile are dropped.
		if (configData.isPwdProtected){
			showPasswordScreen();
		} else {
			initMainScreen();
		}
		backgroundIntentBroadcastReceiver = new BackgroundIntentBroadcastReceiver();
		registerReceiver(backgroundIntentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE));
		// Only when no tracker ID is stored is the user steered toward location and app settings.
		if (configData.strTrackerID == null || configData.strTrackerID.compareTo("")==0)
			checkLocationServiceSettings();
		Utils.isServiceInvokedByAutoStartReceiver = false;
		startService(new Intent(this, TrackingService.class));

		// Requests a fresh GPS update; on the password path initMainScreen repeats the request
		// once the labels exist to show the reply.
		broadcastGPSUpdateRequest();
	}
		
	private void initMainScreen(){
		setContentView(R.layout.main);
		this.setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.iconsmall);
		textViewStatus = (TextView) findViewById(R.id.labelStatus);
		textViewGPS = (TextView) findViewById(R.id.labelGPS);
		textViewCache = (TextView) findViewById(R.id.labelCache);
		textViewSigLev = (TextView) findViewById(R.id.labelSigLev);
		
		webView=(WebView)findViewById(R.id.webViewTimeTrack);        
        this.webView.getSettings().setJavaScriptEnabled(true);
        // As an ARGB int, 0xCCCCCC has an alpha of 0, so this background color is fully
        // transparent.
        webView.setBackgroundColor(0xCCCCCC);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // do not load pages with invalid certificates
                handler.cancel();
            } 
        });
        // Uses the tracker ID loaded in onCreate; the settings receiver reloads the page when the
        // ID changes.
        this.webView.loadUrl(timeTrackUrl+this.configData.strTrackerID);
        
		final Button btnSettings = (Button) findViewById(R.id.btnSettings);
		btnSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				showSettingsScreen();
			}
		});

		final Button btnBackground = (Button) findViewById(R.id.btnBackground);
		btnBackground.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Only finishes the activity, so the service started in onCreate keeps running;
				// cleanQuit stops it first.
				finish();
			}
		});

		broadcastGPSUpdateRequest();
	
	}
	@Override
	protected void onDestroy() {
		// Pairs with the registration in onCreate; the display receiver is removed separately in
		// onStop.
		unregisterReceiver(backgroundIntentBroadcastReceiver);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		// A new receiver is made on each start and registered for three actions, so the single
		// unregister in onStop removes it from all three.
		intentBroadcastReceiver = new IntentBroadcastReceiver();
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE));
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_STATUS_UPDATE));
		registerReceiver(intentBroadcastReceiver, new IntentFilter(
				ATConstants.COM_ZENVITRO_ACTION_CACHE_UPDATE));
		super.onStart();
	}

	@Override
	protected void onStop() {
		unregisterReceiver(intentBroadcastReceiver);
		super.onStop();
	}
	

	@Override
	protected void onResume() {
		super.onResume();
		
		if (bSettingsValid==false) {
			showAlertScreen(invalidSettingMesg);
		}
	}

    private void checkLocationServiceSettings() {
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netLocEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    	// With both providers on, the user goes straight to settings. Otherwise the message names
    	// the providers that are off, and either button still opens the settings screen.
    	if (gpsEnabled && netLocEnabled) {
    		showSettingsScreen();
    	} else{
    		String mesg="";
    		if (!(gpsEnabled) && !(netLocEnabled)) mesg+="GPS Services & Google Location Services are disabled on this phone. Tracking won't work.";
    		else if (!(gpsEnabled)) mesg+="GPS Services is disabled on this phone. You may see inaccurate or sparse tracking data.";
    		else if (!(netLocEnabled)) mesg+="Google Location Services is disabled on this phone. You may have sparse tracking when indoors or under poor sky view conditions.";
    		
    		mesg+=" Would you like to open the Location Settings screen (Settings > Location)?";
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(mesg).setCancelable(false).setPositiveButton("Yes", new DialogInterface.OnClickListener() {        	   
            	   public void onClick(DialogInterface dialog, int id) {
            		   showSettingsScreen();
            		   // Started after SettingsActivity, so the system location screen sits on
            		   // top, and backing out of it returns to the app's settings.
            		   startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 0); 
            	   	}
            	  	})
            	  	.setNegativeButton("No", new DialogInterface.OnClickListener() { 
            	  		public void onClick(DialogInterface dialog, int id) { 
            	  			dialog.cancel(); 
            	  			showSettingsScreen();
            	  	    }
            });
            AlertDialog alert = builder.create();
            alert.show();
    	}
    }
    
    private void showSettingsScreen(){
		Intent i = new Intent(this, SettingsActivity.class);
		startActivity(i);
    }
    private void showPasswordScreen(){
		LayoutInflater factory = LayoutInflater.from(this);
		// The final reference lets the OK handler read the typed password from this inflated view.
		final View textEntryView = factory.inflate(R.layout.password, null);
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setTitle("Password Required");
		dialog.setView(textEntryView);
		dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	String pwd=((EditText) textEntryView.findViewById(R.id.password_edit)).getText().toString();
		    	// The entry must match the saved password exactly, case included; any mismatch
		    	// shows a toast and closes the activity, with no retry.
		    	if (configData.strPwd.compareTo(pwd)==0){
		    		initMainScreen();
		    	} else {
		    		Toast.makeText(ZenviTro.this, "Wrong Password!", Toast.LENGTH_LONG).show();finish();
		   		}
		    }
		});
		dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int whichButton) {
		    	finish();
		    }
		});
		// Not cancelable, so the back key cannot dismiss the dialog and leave the activity open
		// with no layout.
		dialog.setCancelable(false);
		dialog.show();
    }
    private void showAboutScreen(){
		final TextView textView=new TextView(this);
		textView.setMovementMethod(LinkMovementMethod.getInstance());
    	String appName = getString(R.string.app_name);
    	// Linkify turns web addresses in the contacts text into links, and LinkMovementMethod
    	// makes them respond to taps.
    	String mesg=appName+" v"+TrackingService.versionName+getString(R.string.app_contacts);
    	SpannableString linkifiedMesg = new SpannableString(mesg);
    	Linkify.addLinks(linkifiedMesg,Linkify.WEB_URLS);
    	textView.setText(linkifiedMesg);
		AlertDialog.Builder dialog=new AlertDialog.Builder(this);
		dialog.setTitle("About "+appName);
		dialog.setView(textView);
		dialog.create().show();
    }
    private void showAlertScreen(String mesg) {
   
    	 
    	 // Shown from onResume while settings are invalid. Try Again opens settings, so the flag
    	 // is checked again on the next resume; Quit stops the service and finishes.
    	 AlertDialog.Builder d = new AlertDialog.Builder(this);
    	 d.setTitle("Invalid Input");  	 
    	 d.setMessage(mesg);    	    	 
    	 d.setCancelable(false);
    	 d.setNeutralButton("Help", new DialogInterface.OnClickListener() {		
 			@Override
 			public void onClick(DialogInterface di, int dv) {
 				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://support.tracking.example/docs/androidsetup.html#config")));
 			}
 		});
    	  
    	  d.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {				
 			@Override
 			public void onClick(DialogInterface di, int dv) {
 				showSettingsScreen();
 			}
 		});
     
    	 d.setNegativeButton("Quit", new DialogInterface.OnClickListener() {
 			@Override
 			public void onClick(DialogInterface di, int dv) {
 				cleanQuit();
 			}
 		});

    	d.show();
    	 
     }

	@Override
	protected void onPause() {
		super.onPause();
		// Writes back whatever the shared configData holds, including changes made by other
		// screens through the same instance.
		saveSettings();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
	    boolean result = super.onCreateOptionsMenu(menu);
	    getMenuInflater().inflate(R.menu.mainmenu, menu);
	    return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result = super.onOptionsItemSelected(item);
	    // Ids other than about and exit do nothing here, and the superclass result is returned
	    // either way.
	    switch (item.getItemId()) {
	        case R.id.about:
	            showAboutScreen();
	            break;
	        case R.id.exit:
	            cleanQuit();
	            break;
	    }   
	    return result;
	}

	private void broadcastGPSUpdateRequest() {
		Intent intent = new Intent(
				ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE_REQUEST);
		sendBroadcast(intent);
	}

	private void cleanQuit() {
		stopService(new Intent(this, TrackingService.class));
		finish();
	}

	public void loadSettings() {
		// The first caller in the process decides which store the instance uses; load then
		// refreshes the fields from that store.
		configData = ConfigData.getInstance(this.prefs);
		configData.load();
	}
	
	public void saveSettings() {
		configData.save();
	}

	/**
	 * Maps degrees to eight compass points, each 45 degrees wide and centered on its direction,
	 * with edges rounded to whole degrees. For example, 22 gives N, 23 gives NE, 337 gives NW and
	 * 338 to 359 give N again. Negative input gives "-", and so does 360 or more, because no
	 * branch matches and the initial value stays.
	 */
	public String calcHeading(int hd) {
		String strHeading = "-";
		if (hd>=0) {
			if (hd<23) strHeading="N" ;
			else if (hd<68) strHeading="NE" ;
			else if (hd<113) strHeading="E" ;
			else if (hd<158) strHeading="SE" ;
			else if (hd<203) strHeading="S" ;
			else if (hd<248) strHeading="SW" ;
			else if (hd<293) strHeading="W" ;
			else if (hd<338) strHeading="NW" ;
			else if (hd<360) strHeading="N" ;
		} else {
			strHeading="-";
		}
		return strHeading;
	}
	
	private class IntentBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();

			if (intentAction
					.equals(ATConstants.COM_ZENVITRO_ACTION_GPS_UPDATE)) {
				Bundle extras = intent.getExtras();
				StringBuffer sb = new StringBuffer();
				sb.append("Lat/Lon: ");
				// Lat and lon are rounded to five decimals so the label's link pattern can turn
				// the "lat,lon" pair into a maps link.
				sb.append(Utils.round(extras
						.getDouble(ATConstants.GPS_UPDATE_LAT), 5));
				sb.append(",");
				sb.append(Utils.round(extras
						.getDouble(ATConstants.GPS_UPDATE_LON), 5));
				sb.append("\nAltitude: ");
				// Meters times 3.28 gives feet, truncated toward zero: 100.0 m becomes 328 feet.
				sb.append(Integer.toString((int)(extras
						.getDouble(ATConstants.GPS_UPDATE_ALT)*3.28)));
				sb.append(" feet");
				sb.append("\nHeading: ");
				// The float heading is truncated to whole degrees first, so 22.9 counts as 22 and
				// gives N.
				sb.append(calcHeading((int)(extras
						.getFloat(ATConstants.GPS_UPDATE_HEADING))));
				sb.append("\nSpeed: ");
				// Meters per second times 2.2369363 gives mph, truncated: 10 m/s gives 22.369,
				// shown as 22.
				sb.append(Integer.toString((int)(extras
						.getFloat(ATConstants.GPS_UPDATE_SPEED)*2.2369363)));
				sb.append(" mph");
				sb.append("\nLast fix time: ");
				sb.append(extras.getString(ATConstants.GPS_UPDATE_LAST_FIX_TIME));
				updateLocationScreen(sb.toString());
				setSigLev(extras.getInt(ATConstants.GPS_UPDATE_SIG_LEV));
			} else if (intentAction
					.equals(ATConstants.COM_ZENVITRO_ACTION_STATUS_UPDATE)) {
				Bundle extras = intent.getExtras();
				StringBuffer sb = new StringBuffer();
				sb.append(extras.getString(ATConstants.STATUS_UPDATE));
				sb.append("\nLast attempt time: ");
				sb.append(extras.getString(ATConstants.STATUS_LAST_ATTEMPT_TIME));
				setStatus(sb.toString());
			} else if (intentAction
					.equals(ATConstants.COM_ZENVITRO_ACTION_CACHE_UPDATE)) {
				Bundle extras = intent.getExtras();
				// Cache updates carry their count under the GPS_UPDATE_LOCATIONS_CACHED key.
				setCacheSize(extras
						.getInt(ATConstants.GPS_UPDATE_LOCATIONS_CACHED));
			}
		}
	}
	
	private class BackgroundIntentBroadcastReceiver extends BroadcastReceiver {

		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE)) {
				Bundle extras = intent.getExtras();
				// A settings broadcast may carry no extras. The page reloads only when the tracker
				// ID flag is true, and only once it is built: behind the password dialog,
				// initMainScreen loads it with the new ID.
				if (extras != null && webView != null) {
					if (extras.getBoolean(ATConstants.SETTINGS_UPDATE_TRACKER_ID)) {
						//if tracker id has changed - reload embedded Timetrack page 
						webView.loadUrl(timeTrackUrl+configData.strTrackerID);
					}
				}
			}
		}

	}
	
	private void updateLocationScreen(String text) {
		// Each setter checks its view for null because broadcasts can arrive before initMainScreen
		// has run, for example while the password dialog is open.
		if (textViewGPS != null) {
			textViewGPS.setText(text);
			// The pattern matches two runs of digits, dots and minus signs joined by a comma, such
			// as "12.34567,-1.23456", and links the match appended to the maps query URL.
			Linkify.addLinks(textViewGPS,
					Pattern.compile("[-.0-9]+,[-.0-9]+"),
					"http://maps.google.com/maps?q=");
		}
	}

	private void setStatus(String status) {
		if (textViewStatus != null) {
			textViewStatus.setText(status);
		}
	}

	private void setCacheSize(int size) {
		if (textViewCache != null) {
			textViewCache.setText("Locations cached: "
					+ Integer.toString(size));
		}
	}
	
	private void setSigLev(int signalStrength) {
		if (textViewSigLev != null) {
			textViewSigLev.setText("Signal level: "
					+ Integer.toString(signalStrength)+"%");
		}
	}

	
	
}
