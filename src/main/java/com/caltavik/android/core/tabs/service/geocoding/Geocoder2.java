/*
 * Asynchronous counterpart of Geocoder: geocodeLocation builds a similar Geocoding request, hands
 * the URL to an AsyncHttpDownloadTask and returns at once. The outcome arrives later through the
 * caller's GeocoderListener. It calls onSuccess with the first result's coordinates, or onFailure
 * when the download reports an error or the JSON cannot be read. Unlike Geocoder, the address is
 * sent as given apart from URL encoding.
 */
package com.caltavik.android.core.tabs.service.geocoding;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.core.util.AsyncHttpDownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EventListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is a wrapper for the google geocoding feature
 */

public class Geocoder2 {

    public interface GeocoderListener extends EventListener {
        void onSuccess(LatLng latLng);
        void onFailure();
    }

 
    public static void geocodeLocation(String address, LatLng southwest, LatLng northeast, final GeocoderListener geocoderListener) {
        try {
            address = URLEncoder.encode(address, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            geocoderListener.onFailure();
        }
        String southwestString = southwest.latitude + "," + southwest.longitude;
        String northeastString = northeast.latitude + "," + northeast.longitude;

        // "%%7C" in the format string yields "%7C", the URL-encoded '|' between the two corners,
        // e.g. bounds=43.1,-79.9%7C43.9,-79.1.
        String url = String.format("https://maps.googleapis.com/maps/api/geocode/json?address=%s&bounds=%s%%7C%s&sensor=false&region=us", address, southwestString, northeastString);

        AsyncHttpDownloadTask geocode = new AsyncHttpDownloadTask();

        geocode.setAsyncHttpDownloadTaskListener(new AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener(){
            @Override
            public void onSuccess(ByteArrayOutputStream result, int key) {
                // ByteArrayOutputStream.toString decodes the bytes with the platform default
                // charset.
                String resultString = result.toString();

                try {
                    JSONObject jObj = new JSONObject(resultString);
                    // Any JSON problem, including an empty results array, ends in onFailure rather
                    // than an exception.
                    JSONObject jLocation = jObj.getJSONArray("results").getJSONObject(0).getJSONObject("geometry").getJSONObject("location");
                    LatLng latLng = new LatLng(jLocation.getDouble("lat"), jLocation.getDouble("lng"));
                    geocoderListener.onSuccess(latLng);
                } catch (JSONException e) {
                    Log.d("ifactor", "Geocoder2 JSON parsing error:" + e.getMessage());
                    geocoderListener.onFailure();
                }
            }

            @Override
            public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError error, int key) {
                // The error and key are not passed on, so the listener learns only that the lookup
                // failed.
                geocoderListener.onFailure();
            }
        });

        geocode.execute(url);
    }

}
