package com.obriria.mobilereset.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

/**
 * This is the primary class that is used to store and communication items collected from the user for the registration data.
 */
public class Settings {
    // Keys used to set/get things from the shared preferences file.
    private static final String setting_RegistrationState = "registrationState";
    private static final String setting_RegOrgKey = "regOrgKey";
    private static final String setting_RegOrgName = "regOrgName";
    private static final String setting_RegOrgURL = "regOrgURL";

    private static final String setting_UserID = "userID";
    private static final String setting_UserTelephone = "userTelephone";
    private static final String setting_UserSerialNumber = "userSerialNumber";

    private static final String settings_HasRunBefore = "hasRunBefore";

    private static final String LOG_TAG = "MR_Settings";

    // We hold the current context for the application so that we can save/load the shared preferences file.
    public Context lastContext;

    private static Settings mInstance = null;
    private static String KEY = "SESSION-MOBILE-RESET";  // shared preferences key


    /**
     * The comparison ignores case; a null or "" state means not registered.
     */
    public boolean isRegistered() {
        return (this.registrationState != null) && (this.registrationState.equalsIgnoreCase("Registered"));
    }
    public void setRegistered(boolean isRegistered) {
        if (isRegistered) {
            this.registrationState = "Registered";
        } else {
            this.registrationState = "";
        }
        // The change is persisted immediately only after load has recorded a context. Before that
        // it lives in memory only.
        if (this.lastContext != null) save(this.lastContext);
    }

    public String getRegOrgKey() {
        return this.regOrgKey;
    }
    public String getRegOrgName() {
        return this.regOrgName;
    }
    public String getRegOrgURL() { return this.regOrgURL; }
    /**
     * Null arguments leave the current value unchanged. Nothing is saved here; call save to
     * persist.
     */
    public void setRegOrgData(String orgKey, String orgName, String orgURL) {
        if (orgKey != null) this.regOrgKey = orgKey;
        if (orgName != null) this.regOrgName = orgName;
        if (orgURL != null) this.regOrgURL = orgURL;
    }

    public String getUserID() {
        return this.userID;
    }
    public String getUserTelephone() {
        return this.userTelephone;
    }
    public String getUserSerialNumber() {
        return this.userSerialNumber;
    }

    /**
     * Follows the same null rule as setRegOrgData and is not persisted until save.
     */
    public void setUserData(String userID, String userTelephone, String userSerialNumber) {
        if (userID != null) this.userID = userID;
        if (userTelephone != null) this.userTelephone = userTelephone;
        if (userSerialNumber != null) this.userSerialNumber = userSerialNumber;
    }

    // Registration info data received by the app through messages/URLs
    private String registrationState;
    private String regOrgKey;
    private String regOrgName;
    private String regOrgURL;
    private String userID;
    private String userTelephone;
    private String userSerialNumber;

    //------------------------------------
    // Settings for connecting to the server
    //------------------------------------
    public String getUserAgent() {
        return "smokentester/1 cfnetwork/758.3.15 darwin/15.5.0";
    }

    public String getApiVersion() {
        return "1.1";
    }

    /**
     * regOrgURL is left null here and stays null until load or setRegOrgData supplies one.
     */
    public Settings() {
        // The last context is kept so that settings can be saved after a write operation.
        this.lastContext = null;

        // The regOrgXXX values may be inserted as defaults or may come from Preferences
        this.regOrgKey = "YOUR_ORG_KEY";     // Default Org Key
        this.regOrgName = "ExampleOrg";      // Default Org Name
    }

    // Get an instance of the Settings object.
    public static Settings getInstance() {
        if (mInstance == null) {
            mInstance = new Settings();
        }
        return mInstance;
    }

    public void load(Context context) {
        Log.d(LOG_TAG, "Loading preferences...");

        this.lastContext = context;

        // save uses the same file name.
        SharedPreferences prefs = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);

        this.registrationState = prefs.getString(setting_RegistrationState, "");

        // Missing keys load as "", replacing the constructor defaults, so an install that never
        // saved has an empty org key and name.
        this.regOrgKey = prefs.getString(setting_RegOrgKey, "");
        this.regOrgName = prefs.getString(setting_RegOrgName, "");
        this.regOrgURL = prefs.getString(setting_RegOrgURL, "");

        this.userID = prefs.getString(setting_UserID, "");
        this.userTelephone = prefs.getString(setting_UserTelephone, "");
        this.userSerialNumber = prefs.getString(setting_UserSerialNumber, "");

        Log.d(LOG_TAG, "Preferences loaded.");
    }

    public void save(Context context) {
        save(context, false);
    }

    public void save(Context context, boolean showMessage) {
        Log.d(LOG_TAG, "Saving preferences...");

        SharedPreferences.Editor edit = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();     // Mode private can only be accessed by the calling application.

        edit.putString(setting_RegistrationState, this.registrationState);
        edit.putString(setting_RegOrgKey, this.regOrgKey);
        edit.putString(setting_RegOrgName, this.regOrgName);
        edit.putString(setting_RegOrgURL, this.regOrgURL);

        edit.putString(setting_UserID, this.userID);
        edit.putString(setting_UserTelephone, this.userTelephone);
        edit.putString(setting_UserSerialNumber, this.userSerialNumber);

        // Written as true on every save; load never reads it back.
        edit.putBoolean(settings_HasRunBefore, true);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // no result is reported.
        edit.apply();
    }
}
