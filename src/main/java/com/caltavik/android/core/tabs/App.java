/*
 * Keeps the package name, screen density and the application object in static fields at process
 * start, so code without a Context can read them. It owns one analytics wrapper, which is created
 * and started in onCreate, and logEvent forwards events to it.
 */
package com.caltavik.android.core.tabs;

import android.app.Application;
import android.content.Context;

import com.caltavik.android.analytics.AnalyticsWrapper;
import com.caltavik.android.analytics.FirebaseAnalyticsWrapper;

public class App extends Application
{
	/**
	 * These statics stay 0 and null until onCreate runs.
	 */
	private static float screenDensity;
	private static Context mContext;

	public static String PACKAGE_NAME;
	
	private AnalyticsWrapper analyticsInstance;

	public void onCreate()
	{
		PACKAGE_NAME = getPackageName();
		screenDensity = getResources().getDisplayMetrics().density;
		super.onCreate();
		mContext = this;
		initAnalytics();

	}

	

	public static Context getContext()
	{
		return mContext;
	}

	public static float getScreenDensity()
	{
		return screenDensity;
	}
	
	////////////////////
	//
	// Analytics
	//
	////////////////////
	private void initAnalytics(){
		analyticsInstance = new FirebaseAnalyticsWrapper(getApplicationContext());
		analyticsInstance.startSession();

	}
	/**
	 * If the wrapper is null, it is created again and a new session is started.
	 */
	private AnalyticsWrapper getAnalyticsInstance(){

		if (analyticsInstance == null){
			initAnalytics();
		}

		return analyticsInstance;

	}
// Log actions/events
	public void logEvent(String event){
		getAnalyticsInstance().logEvent(event);

	}
}
