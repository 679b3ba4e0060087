/*
 * Shows a contact screen whose phone, e-mail and web entries call handlers that log an analytics
 * event through the App and then hand the action to another app with an Intent. onCreate assigns
 * appContext before any step that may return early, because onStart and every handler use it. When
 * the layout defines the version id, the configured app version is appended to that label's
 * existing text. Subclasses can set layoutId before onCreate runs to use their own layout.
 */
package com.caltavik.android.core.tabs.ui;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.Util;

public class ContactUsActivity extends Activity {
	/**
	 * A negative value selects the default contact layout; a subclass sets a layout resource id
	 * here before super.onCreate to replace it.
	 */
	protected int layoutId = -1;
	private App appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (layoutId < 0) setContentView(R.layout.contact_us);
		else setContentView(layoutId);

		// Assigned first, since onStart and the click handlers use it even when the rest is skipped.
		appContext = (App)getApplicationContext();

		// getIdentifier returns 0 when the package has no id of that name, so layouts without the
		// version label skip the version step.
		int resid = getResources().getIdentifier("contactus_version", "id", getPackageName());
		if (resid == 0) {
			return;
		}

		TextView tv = (TextView)findViewById(R.id.contactus_version);
		if (tv != null) {
			tv.setText(tv.getText() + CfgMgr.APP_VERSION);
		}
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   appContext.logEvent(getString(R.string.analytics_view_contact_page));
	}
	
	/**
	 * The clicked view must be a TextView whose text is the number. The text is reshaped for an
	 * extension, then passed through Util.convertPhoneLettersToNumbers, and ends up as a tel: URI.
	 */
	public void phoneLinkClicked(View v) {
		TextView t = (TextView)v;
		String phone = t.getText().toString();
		appContext.logEvent(getString(R.string.analytics_phone_number_selected));
		
		String action = Intent.ACTION_DIAL;
		// The marker needs a space on both sides of "ext.". For example, "555-1234 ext. 42"
		// becomes "555-1234,,,,,42". With the call-phone permission, ACTION_CALL places the call
		// at once; without it the dialer opens with the number filled in.
		int extPos = phone.indexOf(" ext. ");
		if (extPos != -1) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
				action = Intent.ACTION_CALL;
			String ext = phone.substring(extPos + " ext. ".length());
			String basePhone = phone.substring(0, extPos);
			// ",,,,," is to get the auto attendant dialog to automatically punch in the extension
			phone = basePhone + ",,,,," + ext; 
		}
		
		phone = Util.convertPhoneLettersToNumbers(phone);
		
		Log.d("ifactor", "dialing " + phone);
		String uri = "tel:" + phone;
		Intent i = new Intent(action, Uri.parse(uri));
		startActivity(i);
	}
	
	/**
	 * The clicked text is the only recipient. The subject comes from a string resource, and the
	 * body starts with blank lines for the user, followed by the app version, device model and OS
	 * version.
	 */
	public void emailLinkClicked(View v) {
		TextView t = (TextView)v;
		String email = t.getText().toString();
		appContext.logEvent(getString(R.string.analytics_email_number_selected));
		
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND); 
		emailIntent.setType("plain/text"); 
		
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {email});
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.feedback_email_subject));
		
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n\n\n\n" +
				"App version: " + CfgMgr.APP_VERSION + "\n" +
				"Device: " + Settings.DEVICE_MODEL + "\n" +
				"OS version: " + Settings.OS_VERSION);

		// With no app to handle the send, startActivity throws, and a dialog with a single OK
		// button reports it instead of the screen crashing.
		try {
			startActivity(emailIntent);
		} catch (ActivityNotFoundException e) {
			AlertDialog dialog = new AlertDialog.Builder(this).create();
			dialog.setMessage("No e-mail application installed or configured!");
			dialog.setButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					return;
				}});
			dialog.setIcon(R.drawable.icon);
			dialog.show();
		}
	}
	
	public void webLinkClicked(View v) {
		// The URL is read from the view's tag, not its text, so a view with no tag does nothing
		// and logs no event.
		String url = (String)v.getTag();
		if (url == null) return;
		
		appContext.logEvent(getString(R.string.analytics_web_link_clicked));
		Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
		startActivity(i);
	}
}
