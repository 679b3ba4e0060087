/*
 * Synchronously geocodes a free-text address through the Google Geocoding web service and returns
 * the coordinates of the first result. getFromLocationName builds the request URL and hands it to
 * getUrlContents. getUrlContents performs a blocking HTTP GET and returns the whole body as one
 * string. getFromLocationName then digs the location object out of that JSON. The caller waits for
 * the full network round trip.
 */
package com.caltavik.android.core.tabs.service.geocoding;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.core.tabs.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class Geocoder {

    private static final String GEOCODE_URL = "https://maps.googleapis.com/maps/api/geocode/json?address=%s&bounds=%s|%s&sensor=false&region=us";

    /**
     * Resolves an address to a point inside the given bounds, in degrees. Parse failures become a
     * generic Exception, and network errors propagate as thrown.
     */
    public static LatLng getFromLocationName(String address, LatLng southwest, LatLng northeast) throws Exception {

        double lat;
        double lng;
        JSONObject jsonObj;

        try {
            // Bounds go out as "lat,lng|lat,lng" with the southwest corner first, e.g.
            // "43.1,-79.9|43.9,-79.1".
            String swStr = southwest.latitude + "," + southwest.longitude;
            String neStr = northeast.latitude + "," + northeast.longitude;
            // Case-insensitive match on a trailing " on", " ont" or " ontario", optionally after a
            // comma. "12 King St" becomes "12 King St, ON", while "12 King St, Ontario" is left as
            // it is.
            if (!address.matches("(?i:.*,? ont?(?:ario)?$)")) { // If it doesn't already have ON
                address += ", ON";
            }
            String url = new String(String.format(GEOCODE_URL, URLEncoder.encode(address), swStr, neStr));
            if (!Settings.isProduction) Log.d("ifactor", "geocode url: " + url);
            String results = getUrlContents(url);
            // Only the first result is used. An empty results array or a missing key throws
            // JSONException, which is reported below as the generic parse failure.
            jsonObj = (new JSONObject(results)).getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
            lat = jsonObj.getDouble("lat");
            lng = jsonObj.getDouble("lng");

        } catch (JSONException jsonExc) {
            if (!Settings.isProduction) jsonExc.printStackTrace();
            throw new Exception("Unable to parse response from Maps API.");
        }

        return new LatLng(lat, lng);
    }

    public static String getUrlContents(String theURL) throws Exception {

        StringBuilder content = new StringBuilder();
        HttpURLConnection urlConnection = null;

        // Use URLConnection instead of URL so we can setReadTimeout
        URL url = new URL(theURL);
        urlConnection = (HttpURLConnection) url.openConnection();
        urlConnection.setRequestMethod("GET");
        // No request body: on Android, output turned on makes the connection send a POST
        urlConnection.setDoOutput(false);
        // Each read is bounded at 10 seconds. I/O errors from here on are not caught and reach the
        // caller.
        urlConnection.setReadTimeout(10000);
        urlConnection.connect();

        InputStreamReader isr = new InputStreamReader(urlConnection.getInputStream());
        BufferedReader bufferedReader = new BufferedReader(isr);
        String line;
        try {
            // readLine strips line breaks, so the lines are joined without them, which JSON
            // parsing tolerates.
            while ((line = bufferedReader.readLine()) != null) {
                content.append(line);
            }
        } finally {
            // Runs even when reading fails, so the reader and the connection are still released.
            bufferedReader.close();
            urlConnection.disconnect();
        }

        return content.toString();
    }
}
