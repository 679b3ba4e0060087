package com.caltavik.android.analytics;

import android.content.Context;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;

public class FirebaseAnalyticsWrapper implements AnalyticsWrapper {
    /**
     * Stays null until startSession succeeds.
     */
    private FirebaseAnalytics firebaseAnalytics;
    private final Context context;

    public FirebaseAnalyticsWrapper(Context context) {
        this.context = context;
    }
    /**
     * Obtains the Firebase Analytics instance for the context; failures are logged
     */
    @Override
    public void startSession() {
        try {
            firebaseAnalytics = FirebaseAnalytics.getInstance(context);
        } catch (Exception e) {
            Log.e("Firebase init Failed", e.toString());
        }
    }
    /**
     *Logs an event with the given name and no parameters; failures are logged
     *@param screenName - name of the event to log
     */
    @Override
    public void logEvent(String screenName){
        // If the field is still null, the resulting exception is caught and logged, so the event
        // is lost without reaching the caller.
        try {
            firebaseAnalytics.logEvent(screenName,null);
        } catch (Exception e) {
            Log.e("Firebase Logging Failed", e.toString());
        }

    }
}
