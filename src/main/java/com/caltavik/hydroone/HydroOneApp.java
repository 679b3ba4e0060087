/*
 * Application subclass that installs MultiDex when its base context attaches. It also holds
 * app-wide navigation state: one shared NavigationManager and a string naming a pending navigation
 * target, which starts as null.
 */
package com.caltavik.hydroone;

import android.content.Context;

import androidx.multidex.MultiDex;

import com.caltavik.android.core.tabs.App;
import com.caltavik.hydroone.ui.utils.NavigationManager;

public class HydroOneApp extends App {

    /**
     * This is fetched once when the class loads, and getNavigationManager always returns this same
     * object.
     */
    private static final NavigationManager navigationManager = NavigationManager.getInstance();

    public static final String NAVIGATION_OUTAGE_MAP = "NAVIGATION_OUTAGE_MAP";

    /**
     * Holds a target such as NAVIGATION_OUTAGE_MAP until a caller clears it with
     * setNextNavigation(null).
     */
    private String nextNavigation = null;
    
	public void onCreate() {
		super.onCreate();
	}

    public static NavigationManager getNavigationManager() {
        return navigationManager;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex is installed only after super.attachBaseContext, so the base context already
        // exists.
        MultiDex.install(this);
    }

    public String getNextNavigation() {
        return nextNavigation;
    }

    public void setNextNavigation(String nextNavigation) {
        this.nextNavigation = nextNavigation;
    }
}
