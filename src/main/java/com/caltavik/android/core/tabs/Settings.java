/*
 * Holds app-wide configuration in static fields loaded from Android resources by initialize().
 * initialize must run before the getters are read, because until then most fields keep their Java
 * defaults. It picks the map and summary data URLs by build mode, derives one shared column header
 * weight, and fills the zoom and refresh settings. getSummaryUrl then joins the chosen base URL
 * with query parameters and a device analytics string. Service-area polygons are parsed lazily
 * from a raw text resource on the first getGeoPointsList call, and two helpers test map points
 * against the panning restriction box and for exact equality.
 */
package com.caltavik.android.core.tabs;

import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Configure common settings as needed.
 */
public class Settings {

    /**
     * Read in initialize(); when true it wins over isDataUnvailableMode in URL selection and also
     * suppresses the column-weight log line.
     */
    public static boolean isProduction; //true = use production data URL, false = use test data URL
    public static boolean isDataUnvailableMode = false; //true = use data UNAVAILABLE test data URL

    public static String APP_NAME = "Custom Name Utilities";
    public static final String OS_VERSION = Build.VERSION.RELEASE;
    public static final String DEVICE_MODEL = Build.MODEL;
    public static String APP_VERSION;
    /**
     * Built once at class load from the encoded OS release and device model, so a space in a model
     * name becomes '+'. The leading '&' means it must follow existing query parameters, and
     * getSummaryUrl appends it only until both summary URL ids have been requested.
     */
    public static final String ANALYTICS_QUERY_STRING = "&osType=Android&osVersion=" + UTF8Encode(OS_VERSION) + "&device=" + UTF8Encode(DEVICE_MODEL);
    /**
     * Exposed through useAutoCalculateSummaryHdrWeights; initialize computes the header weight
     * whether this is true or false.
     */
    private static boolean autoCalculateSummaryHdrWeights = true;

    // Summary table configuration
    // Which table columns to show
    private static boolean showZipCol;
    private static boolean showCountyCol;
    private static boolean showUtilityCol;
    private static boolean showStateCol;
    private static boolean showCustomersAffectedCol;
    private static boolean showCustomersServedCol;
    private static boolean showEtrCol;
    
    // Which table columns to allow sorting by
    private static boolean sortZipCol = true;
    private static boolean sortCountyCol = true;
    private static boolean sortStateCol = true;
    private static boolean sortUtilityCol = true;
    private static boolean sortCustomersAffectedCol = true;
    private static boolean sortCustomersServedCol = true;
    private static boolean sortEtrCol = true;

    /**
     * Weight of each visible column, used to calculate column widths
     */
    private static float summaryHeaderWeight;

    /**
     * Empty until setLastUpdatedTimestamp is called; initialize does not reset it.
     */
    private static String lastUpdatedTimestamp = "";
    private static boolean _showLastUpdatedTimestamp;
    private static boolean _showSummaryLastUpdatedTimestamp;

    private static int homeZoomLevel;

    /**
     * Falls back to 7 in initialize when the resource gives 0.
     */
    private static int homeZoomLevelLowDPI;

    private static int maxZoomLevel;

    /**
     * Null until the first getGeoPointsList call; each array is one area's points in file order,
     * with null slots for lines whose numbers failed to parse.
     */
    private static List<LatLng[]> serviceAreasList;

    private static String _kmlDataUrl;
    private static String _summaryUrl;
    
    /**
     * Used in place of a null params argument in getSummaryUrl.
     */
    private static String _defaultSummaryUrlParams;

    private static boolean _shouldRestrictPanning;
    private static int _outageMapRefreshInterval;
    private static int _summaryRefreshInterval;

    /**
     * Not assigned here; isMapPointOutsideRestrainBounds reads index 0 as the upper
     * latitude/longitude corner and index 1 as the lower, so it must hold two points before that
     * call.
     */
    public static LatLng[] restrictionBox;
    

    /**
     * Record which summary URL ids have already been requested; once both are true the analytics
     * string is no longer appended. Nothing here resets them, including initialize.
     */
    private static boolean summaryUrl1AnalyticsUsed;
    private static boolean summaryUrl2AnalyticsUsed;

    /**
     * Positions of longitude (0) and latitude (1) in a "lon,lat" pair, the same order the
     * service-area file is read in.
     */
    public static final int mapLatIndex = 1;
    public static final int mapLngIndex = 0;

    public static final int SUMMARY1_URL = 1;
    public static final int SUMMARY2_URL = 2;

    public static final String SUMMARY_URL_ID_KEY="summary_url_id_key";
    public static final String SUMMARY_URL_PARAM_KEY="summary_url_param_key";
    public static final String OUTAGE_URL_PARAM_KEY="outage_url_param_key";
      

    /**
     * Initialize global application settings.
     * Note that application name is in res.values/strings.xml
     */
    public static void initialize() {
        // App.getContext() must already return a context, so initialize can only run once the
        // application has one.
        Resources resources = App.getContext().getResources();

        isProduction = resources.getBoolean(R.bool.is_production);
        isDataUnvailableMode = resources.getBoolean(R.bool.is_data_unavailble_mode);

        APP_NAME = resources.getString(R.string.app_name);
        autoCalculateSummaryHdrWeights = resources.getBoolean(R.bool.summary_autoCalcHdrWeights);

        // Summary table configuration
        // Show selected columns
        showZipCol = resources.getBoolean(R.bool.showZipCol);
        showCountyCol = resources.getBoolean(R.bool.showCountyCol);
        showStateCol = resources.getBoolean(R.bool.showStateCol);
        showUtilityCol = resources.getBoolean(R.bool.showUtilityCol);
        showCustomersAffectedCol = resources.getBoolean(R.bool.showCustomersAffectedCol);
        showCustomersServedCol = resources.getBoolean(R.bool.showCustomersServedCol);
        showEtrCol = resources.getBoolean(R.bool.showEtrCol);
        
        // Allow sorting by selected columns
        sortZipCol = resources.getBoolean(R.bool.sortZipCol);
        sortCountyCol = resources.getBoolean(R.bool.sortCountyCol);
        sortStateCol = resources.getBoolean(R.bool.sortStateCol);
        sortUtilityCol = resources.getBoolean(R.bool.sortUtilityCol);
        sortCustomersAffectedCol = resources.getBoolean(R.bool.sortCustAfftectedCol);
        sortCustomersServedCol = resources.getBoolean(R.bool.sortCustServedCol);
        sortEtrCol = resources.getBoolean(R.bool.sortEtrCol);

        _showLastUpdatedTimestamp = resources.getBoolean(R.bool.showLastUpdatedTimestampOnOverlay);
        _showSummaryLastUpdatedTimestamp = resources.getBoolean(R.bool.showSummaryLastUpdated);

        homeZoomLevel = resources.getInteger(R.integer.home_zoom_level);
        homeZoomLevelLowDPI = resources.getInteger(R.integer.home_zoom_level_low_dpi);
        if(homeZoomLevelLowDPI == 0) {
            homeZoomLevelLowDPI = 7;
        }

        maxZoomLevel = resources.getInteger(R.integer.max_zoom_level);

        // Must come after the show flags and isProduction are loaded, since the weight is counted
        // from the flags and the log line depends on the mode.
        calculateSummaryHeaderWeights();
        
        _defaultSummaryUrlParams = resources.getString(R.string.defaultSummaryUrlParams);

        // Production takes precedence: if both is_production and the data-unavailable flag are
        // true, the production URLs are used.
        if (isProduction) {
            _kmlDataUrl = resources.getString(R.string.production_url_kml_map_data);
            _summaryUrl = resources.getString(R.string.production_url_summary_data);
        } else if (isDataUnvailableMode) {
            _kmlDataUrl = resources.getString(R.string.test_data_unavailable_url_kml_map_data);
            _summaryUrl = resources.getString(R.string.test_data_unavailable_url_summary_data);

        } else { // test data by default
            _kmlDataUrl = resources.getString(R.string.test_url_kml_map_data);
            _summaryUrl = resources.getString(R.string.test_url_summary_data);
        }

       
        _shouldRestrictPanning = resources.getBoolean(R.bool.shouldRestictPanning);
        _outageMapRefreshInterval = resources.getInteger(R.integer.outageRefreshInterval);
        _summaryRefreshInterval = resources.getInteger(R.integer.summaryRefreshInterval);
    }

    /**
     * Calculate weight of each visible column to determine width
     * Column width sum should be equal to 1 to avoid unpredictable fallback behaviour.
     * Example: if we have 4 header columns to display, we pick width of 0.25 for each column.
     */
    private static void calculateSummaryHeaderWeights() {
        // Each of these visible columns adds 1 to the count below.
        int showZip = showZipCol ? 1 : 0;
        int showCounty = showCountyCol ? 1 : 0;
        int showState = showStateCol ? 1 : 0;
        int showCustAffected = showCustomersAffectedCol ? 1 : 0;
        int showCustServed = showCustomersServedCol ? 1 : 0;
        int showEtr = showEtrCol ? 1 : 0;



        // E.g. four of these flags true gives 4, so the weight becomes 0.25 and four columns sum
        // to 1.
        int visibleColsCount = showZip + showCounty + showState + showCustAffected + showCustServed + showEtr;

        // If none of the counted columns is visible, this float division by zero yields Infinity
        // rather than throwing.
        summaryHeaderWeight = 1f / visibleColsCount;
        if(!isProduction) {
            Log.i("ifactor", "Calculated summary column weights: " + summaryHeaderWeight);
        }

    }

    public static boolean showZipCol(){
    	return showZipCol;
    }
    
    public static boolean showCountyCol(){
    	return showCountyCol;
    }
    
    public static boolean showUtilityCol(){
    	return showUtilityCol;
    }
    
    public static boolean showStateCol(){
    	return showStateCol;
    }
    
    public static boolean showCustomersAffectedCol(){
    	return showCustomersAffectedCol;
    }
    
    public static boolean showCustomersServedCol(){
    	return showCustomersServedCol;
    }
    
    public static boolean showEtrCol(){
    	return showEtrCol;
    }
    
    public static boolean sortZipCol(){
    	return sortZipCol;
    }
    
    public static boolean sortCountyCol(){
    	return sortCountyCol;
    }
    
    public static boolean sortStateCol(){
    	return sortStateCol;
    }
    
    public static boolean sortUtilityCol(){
    	return sortUtilityCol;
    }
    
    public static boolean sortCustomersAffectedCol(){
    	return sortCustomersAffectedCol;
    }
    
    public static boolean sortCustomersServedCol(){
    	return sortCustomersServedCol;
    }
    
    public static boolean sortEtrCol(){
    	return sortEtrCol;
    }
    
    public static String getKmlDataUrl() {
        return _kmlDataUrl;
    }

    /**
     * Builds base URL + params + optional analytics, using the default params from resources when
     * params is null. Trace: the first call with id 1 appends analytics and marks id 1. A later
     * call with id 1 still appends it, since id 2 is unmarked. The first call with id 2 appends it
     * and marks id 2. Every call after that gets none. Any id other than 1 or 2 marks id 1.
     */
    public static String getSummaryUrl(String summaryUrlParams, int summaryUrlId) {
      
        String summaryUrl;
        
        if(summaryUrlParams == null){
            summaryUrlParams = _defaultSummaryUrlParams;
        }
        
        String analytics = "";
        
        // The check runs before the switch, so the call that marks the second id still receives
        // the analytics string.
        if(!(summaryUrl1AnalyticsUsed && summaryUrl2AnalyticsUsed)){
            analytics = ANALYTICS_QUERY_STRING;
        }
        
        
        switch (summaryUrlId) {
        
            case SUMMARY1_URL:
                summaryUrl1AnalyticsUsed = true;
                break;
                
            case SUMMARY2_URL:
                
                summaryUrl2AnalyticsUsed = true;
                break;
                
            default:
                summaryUrl1AnalyticsUsed = true;
                break;
        }
        
        // Plain concatenation, so the params must carry whatever '?' or '&' the base URL needs.
        summaryUrl = _summaryUrl + summaryUrlParams + analytics;
         
        return summaryUrl;
    }

    public static int getOutageMapRefreshInterval() {
        return _outageMapRefreshInterval;
    }

    public static int getSummaryRefreshInterval() {
        return _summaryRefreshInterval;
    }

    /**
     * Encode string in UTF-8 if possible, return "Android+Device" otherwise.
     * Important: this should happen before appending query to the url.
     */
    private static String UTF8Encode(String query) {
        // URLEncoder turns spaces into '+' and escapes reserved characters so the value can sit in
        // a query string; the fallback is only reached if the runtime lacks UTF-8.
        try {
            query = URLEncoder.encode(query, "utf-8");
        }
        catch (UnsupportedEncodingException e) {
            query = "Android+Device";
        }

        return query;
    }

    public static float getSummaryHeaderWeight() {
        return summaryHeaderWeight;
    }

    /**
     * Overrides the value computed by initialize; a later initialize call replaces it again.
     */
    public static void setSummaryHeaderWeight(float summaryHeaderWeight) {
        Settings.summaryHeaderWeight = summaryHeaderWeight;
    }


    public static int getHomeZoomLevel() {
        return homeZoomLevel;
    }

    public static int getHomeZoomLevelLowDPI() {
        return homeZoomLevelLowDPI;
    }

    public static void setHomeZoomLevel(int homeZoomLevel) {
        Settings.homeZoomLevel = homeZoomLevel;
    }

    public static int getMaxZoomLevel() {
        return maxZoomLevel;
    }

    /**
     * Parses the raw service_areas resource: areas are separated by a blank line and each line
     * inside one is "lon,lat". For example "-120.5,35.2\n-120.6,35.3\n\n-121,36" gives two arrays,
     * with two points and one point. A repeat call clears and refills the same list object.
     */
    protected static void initializeServiceAreas() {
        // An IOException ends parsing silently, leaving the list with whatever areas were added
        // before it.
        try {
            if (Settings.serviceAreasList == null) {
                Settings.serviceAreasList = new ArrayList<LatLng[]>();
            }
            else {
                Settings.serviceAreasList.clear();
            }

            InputStream inputStream = App.getContext().getResources().openRawResource(R.raw.service_areas);

            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            // Reads one byte at a time into memory until read returns -1 at end of stream.
            int i = inputStream.read();
            while (i != -1) {
                byteArrayOutputStream.write(i);
                i = inputStream.read();
            }
            inputStream.close();

            // toString decodes with the platform default charset, and splitting on an empty line
            // separates the areas.
            String[] serviceAreas = byteArrayOutputStream.toString().split("\n\n");

            byteArrayOutputStream.close();

            for (String serviceArea : serviceAreas) {
                String[] geoPoints = serviceArea.split("\n");
                LatLng[] serviceAreaGeoPoints = new LatLng[geoPoints.length];

                for (int geoPointsIndex = 0; geoPointsIndex < geoPoints.length; geoPointsIndex++) {
                    String geoPoint = geoPoints[geoPointsIndex];
                    // Longitude is the first field and latitude the second. A line whose numbers
                    // fail to parse leaves its slot null and the loop goes on.
                    String[] coords = geoPoint.split(",");

                    //If we can't figure out what this point is, we skip over it but we keep going
                    //each line is "lon,lat"
                    try {
                        // Latitude comes from the second field.
                        serviceAreaGeoPoints[geoPointsIndex] = new LatLng(Double.parseDouble(coords[1]),
                                                                      Double.parseDouble(coords[0]));
                    }
                    catch (NumberFormatException e) {
                    }

                }

                // The area is added even if some of its slots stayed null.
                Settings.serviceAreasList.add(serviceAreaGeoPoints);
            }

        } catch (IOException e) {
        }
    }

    /**
     * Parses on the first call only; later calls return the same list without reloading the
     * resource.
     */
    public static List<LatLng[]> getGeoPointsList() {
        if (Settings.serviceAreasList == null) {
            initializeServiceAreas();
        }

        return Settings.serviceAreasList;
    }

    public static boolean useAutoCalculateSummaryHdrWeights() {
        return autoCalculateSummaryHdrWeights;
    }

    public static String getLastUpdatedTimestamp() {
        return lastUpdatedTimestamp;
    }

    public static void setLastUpdatedTimestamp(String lastUpdatedTimestamp) {
        Settings.lastUpdatedTimestamp = lastUpdatedTimestamp;
    }

    public static boolean showLastUpdatedTimestamp() {
        return _showLastUpdatedTimestamp;
    }

    public static boolean showSummaryLastUpdatedTimestamp() {
        return _showSummaryLastUpdatedTimestamp;
    }

    public static boolean shouldRestrictPanning() {
        return _shouldRestrictPanning;
    }

    /**
     * Outside when the longitude or the latitude is above box[0] or below box[1]. E.g. with
     * box[0]=(36,-119) and box[1]=(35,-121), center (35.5,-118) has longitude -118 > -119, so the
     * result is true, while (35.5,-120) returns false. Points exactly on an edge count as inside,
     * and the single '|' evaluates both comparisons.
     */
    public static boolean isMapPointOutsideRestrainBounds(LatLng center) {
        if(center.longitude > restrictionBox[0].longitude | center.longitude < restrictionBox[1].longitude ){
            return true;
        }
        else if(center.latitude > restrictionBox[0].latitude | center.latitude < restrictionBox[1].latitude ){
            return true;
        }
        else{
            return false;
        }
    }

    public static boolean areMapPointsSame(LatLng firstPoint, LatLng secondPoint) {
       // Exact double comparison with no tolerance, so points that differ only by rounding count
       // as different.
       if(firstPoint.latitude == secondPoint.latitude && firstPoint.longitude == secondPoint.longitude){
            return true;
        }
        else{
            return false;
        }
    }
}
