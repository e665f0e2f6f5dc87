/*
 * Settings screen that copies the values of the object returned by ConfigData.getInstance(null)
 * into its widgets, lets the user edit them, and writes them back when the activity pauses.
 * onCreate builds the widgets and then fills them. onPause runs the validation and save, and
 * stores the result in a static flag on ZenviTro. Any failing check leaves its message in another
 * static field there. After a valid save, a broadcast lists which tracking-related values changed,
 * so that other components can react.
 */
package com.zenvitro;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class SettingsActivity extends Activity {

    private EditText editPwd, editPwd2, editTrackerID, editTextCache, editTextInterval;
    private TextView labelPwd, labelPwd2;
    private CheckBox checkboxPwdProtect, checkboxNetworkLoc, checkboxAutoStart, checkboxSmartSending, checkboxHotGPS, checkboxAutoInterval;
    /**
     * Assigned in loadSettings and read by saveSettings, so saving depends on loadSettings having
     * run first; onCreate guarantees this before any onPause.
     */
    private ConfigData configData;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // initScreen must come first: loadSettings writes into the widget fields, which are still
        // null until findViewById has filled them.
        initScreen();
        loadSettings();
    }

    private void initScreen(){
        setContentView(R.layout.settings);
        editTextInterval = (EditText)findViewById(R.id.editInterval);
        editTrackerID = (EditText)findViewById(R.id.editTrackerID);
        checkboxSmartSending = (CheckBox) findViewById(R.id.checkboxSmartSending);
        checkboxHotGPS = (CheckBox)findViewById(R.id.checkboxHotGPS);
        checkboxAutoInterval = (CheckBox)findViewById(R.id.checkboxAutoInterval);
        checkboxAutoStart = (CheckBox) findViewById(R.id.checkboxAutoStart);
        checkboxNetworkLoc = (CheckBox) findViewById(R.id.checkboxNetworkLoc);
        editTextCache = (EditText)findViewById(R.id.editCache);
        checkboxPwdProtect = (CheckBox)findViewById(R.id.checkboxPwdProtect);
        labelPwd = (TextView)findViewById(R.id.labelPwd);
        labelPwd2 = (TextView)findViewById(R.id.labelPwd2);
        editPwd = (EditText)findViewById(R.id.editPwd);
        editPwd2 = (EditText)findViewById(R.id.editPwd2);
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
    }

    /**
     * Numbers are shown as decimal strings. Both password fields get the stored password, so a
     * screen left untouched passes the mismatch check in saveSettings.
     */
    public void loadSettings() {
        configData = ConfigData.getInstance(null);
        editTextInterval.setText(Integer.toString(configData.interval));
        editTrackerID.setText(configData.strTrackerID);
        checkboxSmartSending.setChecked(configData.isSmartSending);
        checkboxHotGPS.setChecked(configData.isHotGPS);
        checkboxAutoInterval.setChecked(configData.isAutoInterval);
        checkboxAutoStart.setChecked(configData.isAutoStart);
        checkboxNetworkLoc.setChecked(configData.isUseNetworkLoc);
        editTextCache.setText(Integer.toString(configData.cacheSize));
        checkboxPwdProtect.setChecked(configData.isPwdProtected);
        // Called directly because the checked-change listener is attached only afterwards, so
        // setChecked above does not trigger it; the listener then keeps the password widgets in
        // step with later toggles.
        updateUILogic(configData.isPwdProtected);
        editPwd.setText(configData.strPwd);
        editPwd2.setText(configData.strPwd);
        checkboxPwdProtect.setOnCheckedChangeListener(new
                CheckBox.OnCheckedChangeListener(){
                    public void onCheckedChanged(CompoundButton button, boolean isChecked){
                        updateUILogic(isChecked);
                    }
                });

    }

    // return true if all the values to be save are valid;
    // return false if atleast one of the values to be save is invalid.
    // Valid means will not cause misbehavior of this application.
    public boolean saveSettings() {
        // Every check runs even after one fails, and each failure overwrites invalidSettingMesg.
        // If several checks fail, the message from the last one in the order interval, tracker ID,
        // cache size, empty password, mismatch is what remains.
        boolean isAllValid = true;
        // Starts from the stored interval, so an unparsed value never reaches configData unless it
        // passed the range check.
        int newInterval = configData.interval;
        String newIntervalText = editTextInterval.getText().toString();
        if (newIntervalText != null){
            if (newIntervalText.compareTo("") == 0){
                isAllValid = false;
                ZenviTro.invalidSettingMesg = "Interval value cannot be empty.";
            } else {
                try {
                    newInterval = Integer.parseInt(newIntervalText);
                } catch (NumberFormatException e) {
                    // Non-numeric text such as "abc", and numbers too large for an int such as
                    // "99999999999", become 0 and fail the inclusive 1..9999 range check, as does
                    // "10000".
                    newInterval = 0; // not a number in range: rejected below
                }
                if (newInterval < 1 || newInterval > 9999) {
                    isAllValid = false;
                    ZenviTro.invalidSettingMesg = "Invalid interval value. Please enter a number between 1 and 9999.";
                }
            }
        }

        String strNewTrackerID = editTrackerID.getText().toString();
        if (!Utils.validateID(strNewTrackerID)){
            isAllValid = false;
            ZenviTro.invalidSettingMesg = "Invalid tracker ID. Please click the \"Help\" button to view the installation guide.";
        }
        boolean isNewSmartSending = checkboxSmartSending.isChecked();
        boolean isNewHotGPS = checkboxHotGPS.isChecked();
        boolean isNewAutoInterval = checkboxAutoInterval.isChecked();
        boolean isNewAutoStart = checkboxAutoStart.isChecked();
        boolean isNewNetworkLoc = checkboxNetworkLoc.isChecked();
        // Any text Integer.parseInt accepts is kept, with no range check; for example "-5" is
        // stored as -5, while "12a" fails.
        int newCacheSize = configData.cacheSize;
        String newCacheText = editTextCache.getText().toString();
        if (newCacheText.compareTo("") == 0){
            isAllValid = false;
            ZenviTro.invalidSettingMesg = "Cache size value cannot be empty.";
        } else {
            try {
                newCacheSize = Integer.parseInt(newCacheText);
            } catch (NumberFormatException e) {
                isAllValid = false;
                ZenviTro.invalidSettingMesg = "Invalid cache size value.";
            }
        }
        // With protection unchecked, neither password check applies, but the text in editPwd is
        // still saved below.
        boolean isNewPwdProtected = checkboxPwdProtect.isChecked();
        String strNewPwd = editPwd.getText().toString();
        String pwd2 = editPwd2.getText().toString();
        // The empty check runs before the mismatch check. With protection on, "abc" against "abd"
        // fails only on mismatch and leaves "Password mismatch.".
        if(isNewPwdProtected && strNewPwd.compareTo("") == 0){
            isAllValid = false;
            ZenviTro.invalidSettingMesg = "Please enter a non-empty password.";
        }
        if (isNewPwdProtected && strNewPwd.compareTo(pwd2) != 0){
            isAllValid = false;
            ZenviTro.invalidSettingMesg = "Password mismatch.";
        }
        // If all the values are vlid, save these settings
        // and send a broadcast message to notify the main activity
        // if some of the parameter values have been modified
        if (isAllValid) {
            // Old values are captured before the overwrite so the broadcast can report only what
            // changed. Auto-start, cache size and password are not compared, so a change to those
            // alone sends no broadcast.
            int oldInterval = configData.interval;
            boolean isOldAutoInterval = configData.isAutoInterval;
            boolean isOldSmartSending = configData.isSmartSending;
            boolean isOldHotGPS = configData.isHotGPS;
            boolean isOldNetworkLoc = configData.isUseNetworkLoc;
            String strOldTrackerID = configData.strTrackerID;
            configData.interval = newInterval;
            configData.isAutoInterval = isNewAutoInterval;
            configData.isAutoStart = isNewAutoStart;
            configData.isSmartSending = isNewSmartSending;
            configData.isHotGPS = isNewHotGPS;
            configData.isUseNetworkLoc = isNewNetworkLoc;
            configData.strTrackerID = strNewTrackerID;
            configData.cacheSize = newCacheSize;
            configData.isPwdProtected = isNewPwdProtected;
            configData.strPwd = strNewPwd;
            // Called only after every field has been assigned, so all new values are saved
            // together.
            configData.save();

            // The intent starts with no extras; each changed setting adds a boolean flag, and the
            // interval and tracker ID cases also add their new value.
            Intent settingsIntent = new Intent(ATConstants.COM_ZENVITRO_ACTION_SETTINGS_UPDATE);
            // A hot-GPS change also sets the interval flag and carries the current interval, even
            // when the interval itself is unchanged.
            if (configData.interval != oldInterval
                    ||configData.isHotGPS != isOldHotGPS){
                settingsIntent.putExtra(ATConstants.SETTINGS_UPDATE_INTERVAL, true);
                settingsIntent.putExtra(ATConstants.SETTINGS_NEW_INTERVAL, configData.interval);
            }
            if (configData.isAutoInterval != isOldAutoInterval){
                settingsIntent.putExtra(ATConstants.SETTINGS_UPDATE_AUTO_INTERVAL, true);
            }
            if (configData.isSmartSending != isOldSmartSending){
                settingsIntent.putExtra(ATConstants.SETTINGS_UPDATE_SMART_SENDING, true);
            }
            if (configData.isUseNetworkLoc != isOldNetworkLoc){
                settingsIntent.putExtra(ATConstants.SETTINGS_UPDATE_NETWORK_LOC, true);
            }
            // A changed tracker ID sets its flag and carries the new ID.
            if (configData.strTrackerID != null
                    && configData.strTrackerID.compareTo(strOldTrackerID) != 0){
                settingsIntent.putExtra(ATConstants.SETTINGS_UPDATE_TRACKER_ID, true);
                settingsIntent.putExtra(ATConstants.SETTINGS_NEW_TRACKER_ID, configData.strTrackerID);
            }
            //only send broadcast message if some of the parameters have been modified.
            if (settingsIntent.getExtras() != null)
                sendBroadcast(settingsIntent);
        }

        // Also returned for an invalid screen, in which case configData and the saved settings are
        // left exactly as they were before.
        return isAllValid;
    }

    // save all settings when the activity is paused
    // and record whether all the settings were valid
    @Override
    protected void onPause(){
        // Saving runs on every pause. The result lets ZenviTro know whether the stored
        // settings came from a valid screen.
        ZenviTro.bSettingsValid = saveSettings();
        // The save runs before the superclass pause handling, so it happens while the widgets
        // still hold the user's input.
        super.onPause();
    }

    /**
     * Labels and fields are enabled or disabled together. Disabling does not clear the text, so a
     * password typed earlier stays in the fields and is still saved.
     */
    private void updateUILogic(boolean isChecked){
        labelPwd.setEnabled(isChecked);
        labelPwd2.setEnabled(isChecked);
        editPwd.setEnabled(isChecked);
        editPwd2.setEnabled(isChecked);
    }
}
