package com.caltavik.android.core.tabs.ui;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.App;
import com.caltavik.hydroone.ui.HomeActivity;

/**
 * The tabbed view -- the merged activity for the application.
 */
public class TabsActivity extends TabActivity {
	
	/**
	 * Static so WebViewActivity can switch tabs by tag from a link; it stays null until this
	 * activity's onCreate runs.
	 */
	public static TabHost tabHost;

	/**
	 * Marks a tab screen that logs its own Flurry events.
	 */
	public interface FlurryActivity {
	}
	
	/**
	 * called upon the activity being started
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.tabbar);
		
		Resources res = getResources(); // Resource object to get Drawables
		tabHost = getTabHost();  // The activity TabHost
		Intent intent = null; 
		// Reusable Intent for each tab
		   
		/* try the protected homeTab activity; if it is missing,
		 * use the attached class instead 
		 */
		try {
			intent = new Intent().setClass(this, Class.forName(App.PACKAGE_NAME + ".ui.HomeActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, HomeActivity.class);
		} finally {
			// finally runs after either branch, so the home tab is always added with whichever
			// intent was set.
			setUpTab(new TextView(this), getResources().getString(R.string.home_tab_lbl),res.getDrawable(R.drawable.tab_home), intent); 
		}
		
		
		// Unlike the other tabs, there is no fallback class here. If the class is missing, the tab
		// is left out and every later tab moves down one index.
		boolean hasOutageTab = false;
		try {
			intent = new Intent().setClass(this, Class.forName(App.PACKAGE_NAME + ".ui.OutageMapActivity"));
			Log.d("ifactor", "outage URL: " + CfgMgr.getInstance().outageURL);
			setUpTab(new TextView(this), getResources().getString(R.string.outages_tab_lbl),res.getDrawable(R.drawable.tab_outages), intent);
			hasOutageTab = true;
		} catch (ClassNotFoundException e) {
			// no outage map activity available; the tab is left out
		}

		if (hasOutageTab && CfgMgr.getInstance().getDisabledFeature("mapping").isFeatureDisabled()) {
			// Index 1 is the outage tab because tabs are added in the order home, outages, news,
			// contact, and it was added. This step relies on that order.
			View tabView = getTabWidget().getChildTabViewAt(1);
			tabView.setEnabled(false);
			
			Drawable drawable = res.getDrawable(R.drawable.tab_outages_disabled);		
			((ImageView)tabView.findViewById(R.id.tabImage)).setImageDrawable(drawable);
			
			((TextView)tabView.findViewById(R.id.tabText)).setTextColor(0xffff4444);
		}
		
		/* try the protected newsTab activity; if it is missing,
		 * use the attached class instead 
		 */
		try {
			intent = new Intent().setClass(this, Class.forName(App.PACKAGE_NAME + ".ui.NewsActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, NewsActivity.class);
		} finally {
			setUpTab(new TextView(this), getResources().getString(R.string.news_tab_lbl),res.getDrawable(R.drawable.tab_news), intent); 
		}
		
		/* try the protected contactUsTab activity; if it is missing,
		 * use the attached class instead 
		 */
		try {
			intent = new Intent().setClass(this, Class.forName(App.PACKAGE_NAME + ".ui.ContactUsActivity"));
		} catch (ClassNotFoundException e) {
			intent = new Intent().setClass(this, ContactUsActivity.class);
		} finally {
			setUpTab(new TextView(this), getResources().getString(R.string.contactus_tab_lbl),res.getDrawable(R.drawable.tab_contactus), intent); 
		}
		
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {

			@Override
			public void onTabChanged(String tabId) {
				// Only the current tab's indicator keeps the highlight; every other one is cleared
				// with resource 0.
				int cTab = tabHost.getCurrentTab();
				for ( int i = 0; i < tabHost.getTabWidget().getTabCount(); i++ ) {
					View v = tabHost.getTabWidget().getChildTabViewAt(i);
					if ( i == cTab ) {
						v.setBackgroundResource(R.drawable.tabbar_highlight);
					} else {
						v.setBackgroundResource(0);
					}
				}
				getLocalActivityManager();
				
			}
			
		});
		// The listener was attached after the tabs were added, so it has not run for the first
		// selection. The first tab's highlight is set by hand below.
		tabHost.setCurrentTab(0);
		View v = tabHost.getTabWidget().getChildTabViewAt(0);
		v.setBackgroundResource(R.drawable.tabbar_highlight);
	}
	
	/**
	 * The label doubles as the tab tag, so setCurrentTabByTag callers must pass the same label
	 * string.
	 */
	private void setUpTab(View defaultContent, String tag, Drawable image, Intent intent) {
		View tabWidgetView = createTabView(tabHost.getContext(), tag, image);
		TabHost.TabSpec spec = tabHost.newTabSpec(tag).setIndicator(tabWidgetView).setContent(intent);
		tabHost.addTab(spec);
	}
	
	private static View createTabView(final Context context, final String text, final Drawable image) {
		View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabText);
	    tv.setText(text);
	    ImageView iv = (ImageView) view.findViewById(R.id.tabImage);
	    iv.setImageDrawable(image);
	    return view;
	}
}
