/*
 * Declares an analytics contract: start a session, then log named events.
 */
package com.caltavik.android.analytics;

public interface AnalyticsWrapper {
    void startSession();
    void logEvent(String screenName);
}
