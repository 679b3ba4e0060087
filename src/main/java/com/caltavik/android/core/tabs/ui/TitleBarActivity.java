package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.caltavik.android.R;

/** Base activity for IFC Android client. This sets the content
 * to the title bar layout. */
public abstract class TitleBarActivity extends Activity {
	
	private KillReceiver killReceiver;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Calls super directly because the override below needs content_RelativeLayout, which only
		// exists once the titlebar layout is set.
		super.setContentView(R.layout.titlebar);
		
		killReceiver = new KillReceiver();
		// Matches only broadcasts with action "kill" and MIME type "text/plain". A kill intent
		// without that type never reaches this receiver.
		this.registerReceiver(killReceiver, 
			IntentFilter.create("kill", "text/plain"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.unregisterReceiver(killReceiver);
	}
	
	@Override
	public void setContentView(int layoutResID) {
		// Replaces any earlier content, so only the area inside the title bar changes.
		RelativeLayout contentView = (RelativeLayout)findViewById(R.id.content_RelativeLayout);
		contentView.removeAllViews();
		View.inflate(this, layoutResID, contentView);// adds the layout resource to the root view
	}

	/* finish the activity when the kill broadcast is received */
	private final class KillReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	}
}
