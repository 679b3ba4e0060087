/*
 * Shows the contact screen and turns its phone numbers and e-mail address into actions. Tapping a
 * number opens the dialer, or places the call, with the shown text. Tapping the address starts an
 * e-mail with app and device details filled in. Each tap logs an analytics event through
 * appContext before acting. webLinkClicked opens, in a browser, the URL stored as a view's tag.
 */
package com.caltavik.hydroone.ui.tabs.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.hydroone.R;

public class ContactUsFragment extends BaseTabsFragment {

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ContactUsFragment() {
    }

    @Override
    public int getLayoutId() {
       return R.layout.contact_us;
    }

    @Override
    public int getScreenViewEventResource() {
        return R.string.analytics_view_contact_page;
    }

    @Override
    public void setupView(View rootView) {

        super.setupView(rootView);

        // Looks the id up by name in the running package; when the resources lack it, setupView
        // returns here and none of the click listeners below are attached.
        int resId = getResources().getIdentifier("contactus_version", "id", requireActivity().getPackageName());
        if (resId == 0) {
            return;
        }

        TextView versionText = rootView.findViewById(com.caltavik.android.R.id.contactus_version);
        if (versionText != null) {
            // Appends the version to whatever label text the layout holds, so the label supplies
            // any prefix.
            String version = versionText.getText() + CfgMgr.APP_VERSION;
            versionText.setText(version);
        }
        TextView phoneNumberOne = rootView.findViewById(R.id.phoneNumberOne);
        TextView phoneNumberTwo = rootView.findViewById(R.id.phoneNumberTwo);
        TextView emailLink = rootView.findViewById(R.id.email);
        // Both numbers share one handler, which reads the number from the tapped view's own text.
        phoneNumberOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLinkClicked(v);
            }
        });
        phoneNumberTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                phoneLinkClicked(v);
            }
        });
        emailLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailLinkClicked(v);
            }
        });
    }

    public void phoneLinkClicked(View view) {
        int pos;
        String tel;
        String action;

        TextView phoneView = (TextView) view;
        // The number is taken exactly as displayed, so the layout text controls what gets dialed.
        tel = phoneView.getText().toString();
        appContext.logEvent(getString(com.caltavik.android.R.string.analytics_phone_number_selected));
        action = Intent.ACTION_DIAL;

        // Example: "1-800-555-0100 ext. 123" becomes "1-800-555-0100,,,,,123". Each comma is a
        // dialer pause before the extension. Only the first " ext. ", with spaces on both sides,
        // is split. ACTION_CALL dials at once instead of opening the dialer, which requires the
        // call-phone permission; without it the dialer opens with the pauses filled in.
        if ((pos = tel.indexOf(" ext. ")) != -1)
        {
            String extension = tel.substring(pos + " ext. ".length());
            tel = tel.substring(0,pos) + ",,,,,";
            tel += extension;
            if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED)
                action = Intent.ACTION_CALL;
        }

        // Runs after the extension split, so the extension part is converted as well.
        tel = Util.convertPhoneLettersToNumbers(tel);
        Log.d("ifactor", "dialing " + tel);
        Intent intent = new Intent(action,
                Uri.parse("tel:" + tel));
        // With ACTION_DIAL the user still confirms in the dialer; ACTION_CALL is chosen above only
        // when an extension was found and the permission is held.
        startActivity(intent);
    }

    public void emailLinkClicked(View view) {
        TextView email = (TextView) view;
        appContext.logEvent(getString(com.caltavik.android.R.string.analytics_email_number_selected));
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("plain/text");
        // EXTRA_EMAIL takes an array of addresses; here it holds the single address shown in the
        // tapped view.
        i.putExtra(Intent.EXTRA_EMAIL, new String[] { email.getText().toString()});
        i.putExtra(Intent.EXTRA_SUBJECT, getString(com.caltavik.android.R.string.feedback_email_subject));

        // The blank lines come first so the user types above the diagnostic lines.
        String text =   "\n\n\n\n" +
                "App version: " + CfgMgr.APP_VERSION + "\n" +
                "Device: " + Settings.DEVICE_MODEL + "\n" +
                "OS version: " + Settings.OS_VERSION;

        i.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(i);
        } catch (ActivityNotFoundException ex) {
            AlertDialog alertDialog = new AlertDialog.Builder(requireActivity()).create();
            alertDialog.setMessage("No e-mail application installed or configured!");
            DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    return;
                }
            };
            alertDialog.setButton("OK", ok);
            alertDialog.setIcon(com.caltavik.android.R.drawable.icon);
            alertDialog.show();
        }
    }

    public void webLinkClicked(View view) {

        // The URL comes from the view's tag, which must be a String; a view without a tag does
        // nothing and logs no event.
        final String url = (String) view.getTag();
        if (url == null)
            return;

        appContext.logEvent(getString(com.caltavik.android.R.string.analytics_web_link_clicked));
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(browserIntent);
    }
}
