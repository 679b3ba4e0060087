/*
 * Loads the app's JSON configuration from a remote file, a copy cached in the "settings"
 * preferences, or a bundled raw resource, and copies its fields into one shared instance.
 * loadConfig tries the download when coverage is sufficient, falls back to the cached copy, and
 * then to the bundled file; each path ends in parseConfig, which caches newer downloads and calls
 * fillInstance. setConfigDownloadURL must run before loadConfig, or the missing URL sends loading
 * straight to the cached or bundled copy. An optional "addConfig" section holds partial configs
 * keyed by a value saved in preferences; the selected one is laid over the base values and is also
 * read by getDisabledFeature, whose result showDisabledFeaturePrompt turns into a dialog.
 */
package com.caltavik.android.cfgmgr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.R;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CfgMgr {

    
    /**
     * Results of compareVersionStrings, stating how its first argument relates to its second.
     */
    public static final int VERSION_LESSER = -1;
    public static final int VERSION_EQUAL = 0;
    public static final int VERSION_GREATER = 1;

    /**
     * Values stored in appUpdateType; it stays UPGRADE_NOTSET until getAppUpdateType first runs.
     */
    public static final int UPGRADE_NOTSET = 0;
    public static final int UPGRADE_AVAIL = -1;
    public static final int UPGRADE_REQUIRED = -2;
    public static final int UPGRADE_NONE = 1;
    
    /**
     * Set by the constructor, which runs during class initialization because the singleton field
     * is created eagerly.
     */
    public static String APP_VERSION;
    public static final boolean IS_BB10_BUILD = false;
    public static final boolean IS_BB_SQUARE_SCREEN = false;    
    public static String DEVICE_NAME;
    public static String DEVICE_UUID;
    public static String OS_NAME;

    public static Map<String, String> flurryParams = new HashMap<String, String>();
    
    /**
     * Whether the production configuration is used; read from resources on construction.
     */
    public static boolean isProduction = false;
    
    /**
     * Five minutes in milliseconds: 1000 * 60 * 5 = 300000.
     */
    public static final int REFRESH_INTERVAL = 1000 * 60 * 5;       

    /**
     * Keys in the "settings" preferences file: the cached downloaded JSON, the selected addConfig
     * key, and the configDate of the cached copy.
     */
    private static final String CachedConfig_Key = "CachedConfig";    
    private static final String AddConfig_Key = "AddConfig";
    private static final String LastConfigDate_Key = "LastConfigDate";
    /**
     * Local time with no zone; every parse and format of this pattern uses Locale.US.
     */
    private static final String ConfigDateFormat = "yyyy-MM-dd'T'HH:mm:ss";

    public boolean flurryIsActive = false;
    public int webServiceTimeoutSeconds = 30;
    /**
     * Stays -1 unless a config supplies inactivityThresholdMinutes.
     */
    public int inactivityThresholdMinutes = -1;

    public String orgId;
    public String minimumVersion;
    public String currentVersion;
    public String installedVersion;
    public String utilityName;
    public String outageURL;
    public String summaryURL;
    public String reportURL;
    public String ifcServiceURL;
    public String outageMapURLToSkip;
    public String reportURLToSkip;
    public String selfServiceURL;
    public String newsFeedURL;
    public String accountURL;
    public String safetyURL;
    public String sloURL;
    public String sloUsername;
    public String alertsURL;
    public String twitterURL;
    public String facebookURL;
    public String youtubeURL;
    public String flurryAppKey;    
    public String privacyURL;
    public String photoURL;
    public String paymentURL;
    public LatLng sloCenter;
    public String areaLocations;
    /**
     * fillInstance replaces any value of zero or below with 4, 5 and 13 respectively, so these are
     * positive after any config has been applied.
     */
    public int defaultZoom;
    public int defaultZoomPad;
    public int maxZoom;
    public int sloZoom;
    public int sloDisplayThreshold;    
    /**
     * Maps each addConfig key to a partial config; a value may also hold a "disabledFeatures"
     * object read by getDisabledFeature.
     */
    public JSONObject addConfig;
    public JSONObject photoOrder;
    public String pakVer;

    public String homeAlertBanner;
    public String homeAlertContent;
    public String homeAlertLastUpdate;
    
    /**
     * configDate of the copy last written to the cache, restored in the constructor; parseConfig
     * compares each incoming configDate against it.
     */
    public Date lastConfigDate;
    public boolean isHomeAlertActive = false;
    
    protected static String configURL;
    protected static int appUpdateType = UPGRADE_NOTSET;
    /**
     * Created during class initialization, before client below is built, so the constructor must
     * not use client.
     */
    private static CfgMgr singleton = new CfgMgr();
    /**
     * True while the values come from the cache or the bundled file; parseConfig writes to the
     * cache only when this is false.
     */
    private static boolean useLocalConfig = true;
    private final static OkHttpClient client;

    static {
        // One client shared by every download, with 5-second connect and read timeouts; the TLS
        // helper adjusts the builder before it is built.
        client = Util.enableTls12OnPreLollipop(new OkHttpClient.Builder()
                .connectTimeout(5000, TimeUnit.MILLISECONDS)
                .readTimeout(5000, TimeUnit.MILLISECONDS)).build();
    }

    /**
     * A failed package lookup leaves APP_VERSION null, and an unparsable stored date leaves
     * lastConfigDate null; both failures are only printed.
     */
    protected CfgMgr() {

        OS_NAME = "Android " + Build.VERSION.RELEASE;
        DEVICE_NAME = Util.getDeviceName();
        DEVICE_UUID = Util.getUUIDForDevice().toString();

        SharedPreferences sp = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        SimpleDateFormat format = new SimpleDateFormat(ConfigDateFormat, Locale.US);

        try {

            isProduction = App.getContext().getResources().getBoolean(R.bool.is_production);

            APP_VERSION = App.getContext().getPackageManager().getPackageInfo(App.PACKAGE_NAME, 0).versionName;
            Log.d("ifactor", "app version is " + APP_VERSION + ", should be " + App.getContext().getPackageManager().getPackageInfo(App.PACKAGE_NAME, 0).versionName);

        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        try {
            // Null until a downloaded config has been cached at least once.
            String s = sp.getString(LastConfigDate_Key, null);
            if (s != null) {
                lastConfigDate = format.parse(s);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
    }    

    public static CfgMgr getInstance() {
        if (singleton == null) 
            singleton = new CfgMgr();

        return singleton;
    }
    
    /**
     * These static accessors read values that fillInstance sets from the "homeAlert" object.
     */
    public static boolean isHomeAlertActive(){
        return singleton.isHomeAlertActive;
    }
    
    /**
     * @return the homeAlertBanner
     */
    public static String getHomeAlertBanner() {
        return singleton.homeAlertBanner;
    }

    /**
     * @return the homeAlertContent
     */
    public static String getHomeAlertContent() {
        return singleton.homeAlertContent;
    }

    /**
     * @return the homeAlertLastUpdate
     */
    public static String getHomeAlertLastUpdated() {
        return singleton.homeAlertLastUpdate;
    }

    public static void setOrgId(String newOrgId) {
        singleton.orgId = newOrgId;
    }

    /**
     * Writes with commit, which is synchronous; null or empty removes the key, so loadAddConfig()
     * then applies no overlay. The new key has effect only on the next loadAddConfig call.
     */
    public static void setAddConfigKeyValue(String newAddConfigKeyValue) {
        SharedPreferences.Editor editor = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).edit();
        if (newAddConfigKeyValue != null && newAddConfigKeyValue.length() != 0) {
            editor.putString(AddConfig_Key, newAddConfigKeyValue);
        } else {
            editor.remove(AddConfig_Key);
        }
        editor.commit();
    }

    public static String getAddConfigKeyValue() {
        return App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(AddConfig_Key, null);
    }

    /**
     * Runs loadConfig on a background thread; the URL passed here is ignored, because loadConfig
     * reads configURL itself.
     */
    public void loadConfigAsync(){
        new ConfigDownloader().execute(
                configURL
                );
    }
    
    /**
     * The argument is used as a prefix, so it must end with its own separator. For example, with
     * isProduction true and APP_VERSION "2.3.1", "config_android_2_3_1.json" is appended.
     * APP_VERSION must be non-null, since replace is called on it.
     */
    public static void setConfigDownloadURL(String newConfigDownloadURL) {
        
        String buildURL = "config";        
        buildURL += 
                (isProduction ? "_android" : "_android_test");
                
        buildURL += "_" + APP_VERSION.replace(".", "_");
        buildURL += ".json";
        configURL = newConfigDownloadURL + buildURL;
        
        Log.d("ifactor", "Setting config url to: " + configURL);

    }

    /**
     * Compares against currentVersion and minimumVersion, so it is meaningful only after a config
     * has been applied. Example: APP_VERSION "2.0", curVer "2.1", minVer "2.0" gives
     * UPGRADE_AVAIL. The first comparison is LESSER, because 0 < 1 in the second part, and the
     * second comparison is EQUAL.
     */
    public static int getAppUpdateType() {

        Log.d("ifactor", "app version is " + APP_VERSION);

        // The minimum check runs second, so UPGRADE_REQUIRED overrides UPGRADE_AVAIL. A null
        // version from config compares as "1.0". When the app is at or above both versions, the
        // result is UPGRADE_NONE.
        appUpdateType = UPGRADE_NONE;
        if (CfgMgr.compareVersionStrings(APP_VERSION, singleton.currentVersion) == VERSION_LESSER) {
            appUpdateType = UPGRADE_AVAIL;
            Log.d("ifactor", "app version: " + APP_VERSION + "\r\n" +
                    "cfg version: " + singleton.currentVersion + "\r\n" +
                    "update type: " + appUpdateType);
        }

        if (CfgMgr.compareVersionStrings(APP_VERSION, singleton.minimumVersion) == VERSION_LESSER) {
            appUpdateType = UPGRADE_REQUIRED;
            Log.d("ifactor", "app version: " + APP_VERSION + "\r\n" +
                    "cfg version: " + singleton.minimumVersion + "\r\n" +
                    "update type: " + appUpdateType);
        }

        return appUpdateType;
    }    

    /**
     * Skips leading parts that are equal as strings, then compares the first differing part as an
     * integer. If one version runs out first, the longer one is greater: "1.10" vs "1.9" is
     * GREATER, "1.0" vs "1.0.0" is LESSER, and "01" vs "1" is EQUAL. A non-numeric differing part
     * throws NumberFormatException.
     */
    public static int compareVersionStrings(String aSource, String bSource) {

        int i = 0;
        boolean result = true;

        if (null == bSource)
            bSource = "1.0";

        if (null == aSource)
            aSource = "1.0";

        String[] aStringVals = aSource.split("\\.");
        String[] bStringVals = bSource.split("\\.");

        // Stops at the first index where the parts differ, or when either array ends.
        while (i < aStringVals.length && i < bStringVals.length && result) {
            result = aStringVals[i].equals(bStringVals[i]);

            if (result) {
                i++;
            }
        }
        // Both indices in range means a differing part was found, so that part alone decides the
        // result.
        if (i < aStringVals.length && i < bStringVals.length) {
            int aval = Integer.parseInt(aStringVals[i]);
            int bval = Integer.parseInt(bStringVals[i]);
            if (aval < bval) {
                return VERSION_LESSER;
            } else if (aval == bval) {
                return VERSION_EQUAL;
            } else {
                return VERSION_GREATER;
            }
        } else {
            // One version is a prefix of the other, or they are identical, so the part counts
            // decide.
            if (aStringVals.length < bStringVals.length) {
                return VERSION_LESSER;
            } else if (aStringVals.length == bStringVals.length) {
                return VERSION_EQUAL;
            } else {
                return VERSION_GREATER;
            }
        }
    }

    /**
     * The task ignores its parameters and always loads into the singleton; its result and
     * onPostExecute carry nothing.
     */
    public class ConfigDownloader extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {

            CfgMgr.getInstance().loadConfig(); 

            return "";
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

    }
    

    /**
     * Any exception, including a missing URL, an unparsable body or a non-object top-level value,
     * ends in loadCachedConfig, which itself falls back to the bundled file.
     */
    public void loadConfig() {
        try {

            if (configURL == null) {
                throw new Exception("Configuration URL not set.");
            }

            if (ConnectivityStatus.isCoverageSufficient(App.getContext()))
            {

                // Cleared before the download so parseConfig may cache it; every fallback path
                // sets the flag back to true.
                useLocalConfig = false;//reset cached config flag

                String cloudConfig = download(configURL);

                if (cloudConfig == null) {
                    throw new JSONException("Unable to download cloud configuration from URL: " + configURL);                    
                }else{
                    Log.d("ifactor", "Cloud config download successful...");

                    // store the config in a JSON object
                    JSONObject o = (JSONObject) new JSONTokener(cloudConfig).nextValue();

                    // if the app is newer than the cloud config's current version, use the bundled local config
                    String compare_version = "1.0";
                    try {
                        compare_version = o.getString("curVer");
                    } catch (JSONException e) {
                        // do nothing built in default to 1.0 from above
                    }
                    // An app newer than the cloud curVer (or newer than "1.0" when curVer is
                    // absent) uses the bundled config instead of the download, and that download
                    // is not cached.
                    if (compareVersionStrings(APP_VERSION,compare_version) == VERSION_GREATER){
                        Log.d("ifactor", "Pending version detected!");                            
                        loadLocalConfig();
                    }else{
                        // useLocalConfig is false here, so parseConfig may write this download to
                        // the cache.
                        parseConfig(o);
                    }    

                }
            }else{
                // With too little coverage no request is made at all.
                loadCachedConfig();
            }
        }catch(JSONException e){
            e.printStackTrace();
            loadCachedConfig();
        }catch (Exception e) {
            e.printStackTrace();
            loadCachedConfig();
        }
    }

    /**
     * Uses the cached downloaded JSON when present; a missing or unparsable cache falls back to
     * the bundled file.
     */
    public void loadCachedConfig()
    {
        SharedPreferences sp = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);

        //try cached config
        String _cached_config = sp.getString(CachedConfig_Key, null);
        if (_cached_config == null) {
            Log.d("ifactor", "The cachedConfig is unavailable.");
            loadLocalConfig();
        }else{

            try{    
                // Set before parsing so the cached copy is not written back to the cache.
                useLocalConfig = true;//set local config flag
                Log.d("ifactor", "Attempting to load cached config...");
                JSONObject o = (JSONObject) new JSONTokener(_cached_config).nextValue();
                parseConfig(o);
            }
            catch(JSONException e){
                Log.d("ifactor", "Load cachedConfig failed with execption:"  + e.getMessage());
                loadLocalConfig(); 
            }
        }

    }    

    /**
     * Last fallback: reads the raw resource that matches isProduction byte by byte. Read or parse
     * errors are only logged, which leaves the current field values unchanged.
     */
    public void loadLocalConfig() {

        useLocalConfig = true;//set local config flag

        Resources r = App.getContext().getResources();
        InputStream is = null;
        try {

            Log.d("ifactor", "Attempting to load local config...");

            if (isProduction) {
                is = r.openRawResource(R.raw.config_android);
            } else {
                is = r.openRawResource(R.raw.config_android_test);                    
            }

            ByteArrayOutputStream bufferStream = new ByteArrayOutputStream();

            int i = is.read();
            while(i != -1)
            {
                bufferStream.write(i);
                i = is.read();
            }


            is.close();

            // ByteArrayOutputStream.toString decodes with the platform default charset.
            String local_config = bufferStream.toString();    
            bufferStream.close();

            JSONObject o = (JSONObject) new JSONTokener(local_config).nextValue();

            parseConfig(o);

        } catch (IOException e) {
            Log.e("ifactor", "** Local configuration is corrupt or missing. Reinstall application **");
        } catch (org.json.JSONException e) {
            Log.e("ifactor", "** Local configuration is corrupt or missing. Reinstall application **" + "\n" + e.getMessage());
        }
    }

    /**
     * Uses the key saved by setAddConfigKeyValue, which is null when none is set.
     */
    public void loadAddConfig() {
        loadAddConfig(App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(AddConfig_Key, null));
    }

    /**
     * Nothing happens without a key or an addConfig section. A key absent from the section throws
     * JSONException, which is only printed. fillInstance sets only the fields the overlay names.
     */
    public void loadAddConfig(String addConfigKey) {

        if (addConfigKey == null || addConfig == null) {
            return;
        }

        Log.d("ifactor", "Loading addtional config ( " + addConfigKey + " )...");
        Log.d("ifactor", "add config is: " + addConfig);

        try {
            fillInstance(addConfig.getJSONObject(addConfigKey));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a default, non-disabled result unless addConfig[selected
     * key].disabledFeatures[featureKey] exists; any lookup failure is logged and yields that
     * default. The two inner try blocks let a bad upgrade section still leave the maintenance
     * check to run.
     */
    public CfgMgrDisabledFeature getDisabledFeature(String featureKey){

        CfgMgrDisabledFeature disabledFeature = new CfgMgrDisabledFeature();
        String addConfigKey = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(AddConfig_Key, null);

        if (addConfig != null) {

            try {

                JSONObject o = addConfig.getJSONObject(addConfigKey)
                        .getJSONObject("disabledFeatures")
                        .getJSONObject(featureKey);


                //check for version upgrade requirements
                try{
                    if (o.has("upgrade")){
                        JSONObject o_ver = o.getJSONObject("upgrade");

                        // Reset first so that a missing disabledBelowVersion leaves "0.0" rather
                        // than an earlier value.
                        disabledFeature.setDisabledBelowVersion("0.0");
                        disabledFeature.setDisabledBelowVersion(new String(o_ver.getString("disabledBelowVersion")));

                        // Example: disabledBelowVersion "3.0" with APP_VERSION "2.5" compares
                        // GREATER, so an upgrade is required.
                        if (compareVersionStrings(disabledFeature.getDisabledBelowVersion(),CfgMgr.APP_VERSION) == CfgMgr.VERSION_GREATER) {

                            disabledFeature.setUpgradeRequired(true);

                        }

                        // If displayMessage is missing, the required flag set above stays true and
                        // the default upgrade message is kept.
                        disabledFeature.setUpgradeMsg(new String(o_ver.getString("displayMessage")));                        
                    }

                }catch(Exception e){
                    Log.e("ifactor", "upgrade config is invalid.");
                }

                //check for maintenance requirements
                try{
                    if (o.has("maintenance")){
                            JSONObject o_maint = o.getJSONObject("maintenance");
                            disabledFeature.setMaintMsg(new String(o_maint.getString("displayMessage")));
                            // An empty message leaves the feature out of maintenance.
                            disabledFeature.setInMaintenance(disabledFeature.getMaintMsg().length() > 0 ? true : false);
                    }

                }catch(Exception e){
                    Log.e("ifactor", "maintenance config is invalid.");
                }             

            } catch (Exception e) {
                Log.w("ifactor", e.getLocalizedMessage());
            }
        }

        return disabledFeature;
    }


    /**
     * Caches only downloads whose configDate is at or after lastConfigDate; a config without
     * configDate is never cached. When nothing was stored, the first configDate seen becomes the
     * baseline in memory, even from a bundled file, so later downloads must be no older to be
     * cached. Errors are logged, and fields already set before the failure keep their values.
     */
    private void parseConfig(JSONObject o){                    

        try {

            SharedPreferences sp = App.getContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();

            SimpleDateFormat format = new SimpleDateFormat(ConfigDateFormat, Locale.US);

            Date configDate = null;
            if (o.has("configDate")){
                configDate = format.parse(o.getString("configDate"));                    

                if (lastConfigDate == null){
                    lastConfigDate = configDate;
                }
            }

            if (useLocalConfig == false){
                // The >= means re-downloading the same config rewrites the cache.
                if (configDate != null && lastConfigDate != null && configDate.compareTo(lastConfigDate) >= 0){//new config

                    lastConfigDate = configDate;

                    Log.d("ifactor", "New configuration found! Writing to cache...");

                    editor.putString(LastConfigDate_Key, format.format(lastConfigDate));    
                    editor.putString(CachedConfig_Key, o.toString());
                    editor.commit();
                }
            }    

            // Applied whether or not the config was cached.
            fillInstance(o);

            // load any saved listing
            if (addConfig != null) {
                // Lays the saved overlay over the values just filled in, so overlay values win.
                loadAddConfig();
            }

        } catch (Exception e) {

            Log.e("ifactor", e.toString());
        }
        
    }
    
    /**
     * Only keys that are present overwrite fields, which lets addConfig overlays change just what
     * they name. A wrongly typed value throws JSONException out partway, leaving earlier fields
     * updated; only the homeAlert and Flurry blocks catch their own errors.
     */
    private void fillInstance(JSONObject o) throws JSONException {

        if (o != null) {
            
            Log.d("ifactor", "config is: " + o);

            if (o.has("minVer")) {
                minimumVersion = new String(o.getString("minVer"));
            }
            if (o.has("curVer")) {
                currentVersion = new String(o.getString("curVer"));
            }
            if (o.has("utilName")) {
                utilityName = new String(o.getString("utilName"));
            }
            if (o.has("outURL")) {
                outageURL = new String(o.getString("outURL"));
            }
            if (o.has("sumURL")) {
                summaryURL = new String(o.getString("sumURL"));
            }
            if (o.has("reportURL")) {
                reportURL = new String(o.getString("reportURL"));
            }
            if (o.has("outageMapURLToSkip")) {
                outageMapURLToSkip = new String(o.getString("outageMapURLToSkip"));
            }
            if (o.has("reportURLToSkip")) {
                reportURLToSkip = new String(o.getString("reportURLToSkip"));
            }
            if (o.has("selfServiceURL")) {
                selfServiceURL = new String(o.getString("selfServiceURL"));
            }
            if (o.has("ifcServiceURL")) {
                ifcServiceURL = new String(o.getString("ifcServiceURL"));
            }
            if (o.has("newsURL")) {
                newsFeedURL = new String(o.getString("newsURL"));
            }
            if (o.has("accountURL")) {
                accountURL = new String(o.getString("accountURL"));
            }
            if (o.has("safetyURL")) {
                safetyURL = new String(o.getString("safetyURL"));
            }
            if (o.has("sloURL")) {
                sloURL = new String(o.getString("sloURL"));
            }

            if (o.has("inactivityThresholdMinutes")) {
                inactivityThresholdMinutes = o.getInt("inactivityThresholdMinutes");
            }

            if (o.has("webServiceTimeoutSeconds")) {
                webServiceTimeoutSeconds = o.getInt("webServiceTimeoutSeconds");
            }

            if (o.has("alertsURL")) {
                alertsURL = new String(o.getString("alertsURL"));
            }
            if (o.has("twitterURL")) {
                twitterURL = new String(o.getString("twitterURL"));
            }
            if (o.has("facebookURL")) {
                facebookURL = new String(o.getString("facebookURL"));
            }
            if (o.has("youtubeURL")) {
                youtubeURL = new String(o.getString("youtubeURL"));
            }

            if (o.has("privacyURL")) {
            	privacyURL = new String(o.getString("privacyURL"));
            }

            if (o.has("photoURL")) {
                photoURL = new String(o.getString("photoURL"));
            }

            if (o.has("paymentURL")) {
                paymentURL = new String(o.getString("paymentURL"));
            }

            if (o.has("areaLocs")) {
                areaLocations = new String(o.getString("areaLocs"));
            }
            
            if (o.has("mapZoom")) {
                defaultZoom = o.getInt("mapZoom");
            }
            // Also covers the initial 0 when no config has supplied a value.
            if (defaultZoom <= 0) {
                defaultZoom = 4;
            }
            if (o.has("mapZoomPad")) {
                defaultZoomPad = o.getInt("mapZoomPad");
            }
            if (defaultZoomPad <= 0) {
                defaultZoomPad = 5;
            }
            if (o.has("mapMaxZoom")) {
                maxZoom = o.getInt("mapMaxZoom");
            }
            if (maxZoom <= 0) {
                maxZoom = 13;
            }

            if (o.has("pakVer")) {
                pakVer= o.getString("pakVer");                
            }

            if (o.has("homeAlert")) {
                try {
                    JSONObject alert = o.getJSONObject("homeAlert");

                    if (alert.has("isActive")) {
                        isHomeAlertActive = alert.getBoolean("isActive");
                    }

                    if (alert.has("bannerText")) {
                        // Inside a present homeAlert, a missing text clears the old value, whereas
                        // a missing lastUpdate keeps it.
                        homeAlertBanner = new String(alert.getString("bannerText"));
                    } else {
                        homeAlertBanner = null;
                    }

                    if (alert.has("fullContent")) {
                        homeAlertContent = new String(alert.getString("fullContent"));
                    } else {
                        homeAlertContent = null;
                    }

                    if (alert.has("lastUpdate")) {
                        // lastUpdate is in seconds since the epoch; multiplying by 1000L gives
                        // milliseconds without int overflow, and the date is formatted in the
                        // default time zone.
                        long convertedTimestamp = (alert.getLong("lastUpdate") * 1000L);
                        Date formattedTimestamp = new Date(convertedTimestamp);
                        homeAlertLastUpdate = new SimpleDateFormat("MMM d, yyyy", Locale.US).format(formattedTimestamp);
                    }

                } catch (Exception e) {
                    
                    // Any failure turns the alert off but keeps whatever texts were already set.
                    isHomeAlertActive = false;
                }
            }

            if (o.has("photoOrder")) {
                photoOrder = o.getJSONObject("photoOrder");
            }

            // Set true whenever the key is present; nothing here sets it back to false when a
            // later config omits the key.
            if (o.has("flurryAPIKey")) {
                try {
                    flurryAppKey = new String(o.getString("flurryAPIKey"));
                    flurryIsActive = true;
                } catch (Exception e) {
                    flurryIsActive = false;
                }
            }

            if (o.has("addConfig")) {
                addConfig = o.getJSONObject("addConfig");
            }
            
        }
    }

    
    /**
     * Returns the body only for HTTP 200 with a body; any other status or exception yields null,
     * which loadConfig treats as a failed download. try-with-resources closes the response on
     * every path.
     */
    private String download(final String address) {
    	
    	Request request = new Request.Builder().url(address).build();
        
        // The response is closed whatever its status
        try (Response response = client.newCall(request).execute()) {
            if (response.isSuccessful()){
                ResponseBody entity = response.body();

                if (response.code() == 200 && entity != null){
                    return entity.string();
                }
            }

        } catch (Exception e) {
            Log.e("ifactor", e.toString());
        }
        
        return null;
    }

    
    /**
     * The message comes from the feature's own text first, else from a string resource named by
     * disabledFeatureTag, else from fixed text. An upgrade offers Update and Not Now; otherwise a
     * single OK button is shown. The dialog cannot be dismissed by back or outside taps.
     */
    public static void showDisabledFeaturePrompt(final Activity activity, CfgMgrDisabledFeature disabledFeature, String disabledFeatureTag) {
        
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        final Resources res = activity.getResources();
        final String packageName = activity.getPackageName();

        int stringId;
        String message;

        if (disabledFeature.getDisabledMsg().length() == 0){

            // getIdentifier returns 0 for an unknown name, and getString(0) then throws
            // NotFoundException, which selects the fixed text.
            stringId = res.getIdentifier(disabledFeatureTag, "string", packageName);

            try {
                message = activity.getString(stringId);
            }catch (Resources.NotFoundException e){
                message = "This feature is currently unavailable. We apologize for any inconvenience.";
            }
            
        }else{
            //use the message from the configuration
            message = disabledFeature.getDisabledMsg();
        }
        
        builder.setMessage(message).setCancelable(false);

        if (disabledFeature.isUpgradeRequired()){

            builder.setPositiveButton("Update", new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog,int which) {
                    
                    int stringId = res.getIdentifier("market_url", "string", packageName);
                    
                    try {
                        
                       String mUrl = activity.getString(stringId);
                        
                        // The market_url string is used as a prefix with the package name
                        // appended.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mUrl + packageName));
                        activity.startActivity(intent);
                    } catch (Resources.NotFoundException e) {
                        //do nothing
                    } finally {
                        // In finally, so the activity finishes even when market_url is missing.
                        activity.finish();
                    }
                }
                
            }).setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();                    
                }
                
            });            
            
        }else{

            // Falls back to "OK" when btn_ok is not defined.
            stringId = res.getIdentifier("btn_ok", "string", packageName);
            
            String btnText = "OK";
            
            try {
                btnText = activity.getString(stringId);
            }catch (Resources.NotFoundException e){
                //use default btnText above
            }
            
            builder.setPositiveButton(btnText, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();                    
                }
            });
        }
        
        builder.setTitle("Disabled Feature");
        AlertDialog disabledFeatureAlert = builder.create();
        disabledFeatureAlert.show();        
    }
       
}
