/*
 * Responds to any broadcast it receives by sending the app-exit broadcast to every receiver
 * listening for that action.
 */
package com.caltavik.android.core.tabs.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UpdateWidgetReceiver extends BroadcastReceiver {

	private static final String APP_EXIT_BROADCAST = "com.caltavik.app.exit";

	@Override
	public void onReceive(Context context, Intent intent) {
		context.sendBroadcast(new Intent(APP_EXIT_BROADCAST));
	}

}
