/*
 * Shows the account sign-in page in the WebView inherited from WebViewActivity, and recomputes its
 * URL from configuration on every resume. Downloads the page starts are sent to onDownloadStart.
 * For a blob URL it injects script that hands the data back through JavaScriptInterface, which
 * writes a PDF and calls onDownloadComplete, and that offers to open the file. A URL ending in
 * "pdf" is shown through the Google Docs viewer. The dark grey status bar colour is applied again
 * on create, resume and focus, with extra delayed reapplications on SDK 36 and later.
 */
package com.caltavik.hydroone.ui;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebSettings;
import android.webkit.WebStorage;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.snackbar.Snackbar;
import com.caltavik.android.core.tabs.ui.WebViewActivity;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.R;

import java.io.File;

public class AccountLoginActivity extends WebViewActivity implements DownloadListener, JavaScriptInterface.DownloadListener {
	
	/**
	 * Kept for logging, but no code shown reads it.
	 */
	@SuppressWarnings("unused")
	private static final String TAG = "AccountLoginActivity";
	/**
	 * The no-argument Handler binds to the looper of the thread that creates the activity, and it
	 * runs the delayed colour updates and the PDF viewer load.
	 */
	private final Handler handler = new Handler();

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		// Both ids are set before super.onCreate runs, and the inherited webView is used only
		// after it.
		layoutId = R.layout.account_login; // the layout file for this activity
		webViewId = R.id.webview_my_account; // the web view id for this activity
	
		super.onCreate(savedInstanceState);

		getWindow().setStatusBarColor(0xFF616161);
		// On Android 12+, let the window draw the status bar background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Clear the translucent status bar flag
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Make the window itself handle the background color
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// Set the status bar color
		if (Build.VERSION.SDK_INT >= 36) {
			getWindow().setStatusBarColor(0xFF616161);
			getWindow().setStatusBarColor(0xFF616161);
			getWindow().setStatusBarColor(0xFF616161);

			try {
				// Configure light/dark mode for status bar icons
				WindowInsetsController insetsController = getWindow().getInsetsController();
				if (insetsController != null) {
					// Passing 0 as the value with APPEARANCE_LIGHT_STATUS_BARS as the mask clears
					// only that bit, so the status bar icons draw light on the dark grey.
					insetsController.setSystemBarsAppearance(
						0, // Clear light status bar flag for light icons
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					);
				}
			} catch (Exception e) {
				// Ignored
			}

			// Apply the color again after short delays
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 10);
			// The colour is applied again at 10, 50, 100 and 300 ms through the decor view, which
			// also covers changes made to the bar after onCreate returns.
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 50);
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 100);
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 300);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		// The toolbar's back arrow calls onBackPressed, so it finishes with the same slide-out
		// animation.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		webView.setDownloadListener(this);
		// The name "Android" must match the object named in the script built by
		// getBase64StringFromBlobUrl; the bridge gets the application context and this activity as
		// its listener.
		webView.addJavascriptInterface(new JavaScriptInterface(getApplicationContext(), this), "Android");
		WebSettings settings = webView.getSettings();
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);
		settings.setGeolocationEnabled(true);
		// Caching is off, and the cache, history and form data are cleared on each creation, so
		// the page starts without stored data from earlier visits.
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.clearCache(true);
		webView.clearHistory();
		webView.clearFormData();
		try {
			// Exceptions from clearing web storage are ignored, so a failure here does not stop
			// the screen from opening.
			WebStorage.getInstance().deleteAllData();
		} catch (Exception e) {}
	}
	
	/**
	 * The configured accountURL wins, and the string resource is used only when it is null.
	 */
	private String getAccountUrl() {
		String url = CfgMgr.getInstance().accountURL;
		if (url == null) {
			url = getString(R.string.myaccount_url);
		}
		return url;
	}

	public void onResume() {
		// The URL is recomputed before super.onResume, so a change to the configured accountURL is
		// picked up on the next resume.
		url = getAccountUrl();

		super.onResume();

		getWindow().setStatusBarColor(0xFF616161);
		// On Android 12+, let the window draw the status bar background
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// Clear the translucent status bar flag
			getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			// Make the window itself handle the background color
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}

		// Set the status bar color
		if (Build.VERSION.SDK_INT >= 36) {
			getWindow().setStatusBarColor(0xFF616161);
			getWindow().setStatusBarColor(0xFF616161);
			getWindow().setStatusBarColor(0xFF616161);

			try {
				// Configure light/dark mode for status bar icons
				WindowInsetsController insetsController = getWindow().getInsetsController();
				if (insetsController != null) {
					insetsController.setSystemBarsAppearance(
						0, // Clear light status bar flag for light icons
						WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
					);
				}
			} catch (Exception e) {
				// Ignored
			}

			// Apply the color again after short delays
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 10);
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 50);
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 100);
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 300);
			// On resume the delayed reapplications go on to 500 and 1000 ms, past the 300 ms used
			// in onCreate.
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 500);
			getWindow().getDecorView().postDelayed(
					() -> getWindow().setStatusBarColor(0xFF616161), 1000);
		}

		// appContext comes from the base activity, and an analytics view is logged on every
		// resume.
		appContext.logEvent(getString(R.string.analytics_view_account_login));
		
	}

	public void onStart() {
		super.onStart();
	}

	/**
	 * Override onWindowFocusChanged to ensure the status bar color and text are applied
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Nothing is done when focus is lost.
		if (hasFocus) {
			// Re-apply the status bar color when the window gains focus
			getWindow().setStatusBarColor(0xFF616161);

			// Re-apply after a short delay
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					getWindow().setStatusBarColor(0xFF616161);
				}
			}, 50);

			// On Android 16+, re-apply the color and light status bar icons
			if (Build.VERSION.SDK_INT >= 36) {
				getWindow().setStatusBarColor(0xFF616161);
				getWindow().setStatusBarColor(0xFF616161);
				getWindow().setStatusBarColor(0xFF616161);

				try {
					WindowInsetsController insetsController = getWindow().getInsetsController();
					if (insetsController != null) {
						insetsController.setSystemBarsAppearance(
							0, // Clear light status bar flag for light icons
							WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
						);
					}
				} catch (Exception e) {
					// Ignored
				}

				// Apply the color again after delays
				handler.postDelayed(() -> getWindow().setStatusBarColor(0xFF616161), 10);
				handler.postDelayed(() -> getWindow().setStatusBarColor(0xFF616161), 100);
				handler.postDelayed(() -> getWindow().setStatusBarColor(0xFF616161), 300);
				handler.postDelayed(() -> getWindow().setStatusBarColor(0xFF616161), 500);
				handler.postDelayed(() -> getWindow().setStatusBarColor(0xFF616161), 1000);
			}
		}
	}
	
	/**
	 * This does not call super; it finishes the activity and plays the slide-out-down animation.
	 */
	public void onBackPressed() {
		finish();
		overridePendingTransition(R.anim.no_change, R.anim.slide_out_down);
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		// A blob URL is readable only inside the page, so script is injected to read it there and
		// pass the data to the JavaScript bridge.
		if (url.startsWith("blob")) {
			webView.loadUrl(JavaScriptInterface.getBase64StringFromBlobUrl(url));
		} else if (url.endsWith("pdf")) {
			// Uri.encode turns the whole target URL into a single query value for the viewer.
			final String pdf = "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url);
			// loadUrl is posted to the handler's thread instead of being called directly from the
			// download callback.
			handler.post(new Runnable() {
				public void run() {
					loadUrl(pdf);
				}
			});
		}
	}

	@Override
	public void onDownloadComplete(final File file) {
		// JavaScriptInterface.saveAsPdf calls this after it has written and closed the file.
		Snackbar
				.make(webView, "File ready to view.", Snackbar.LENGTH_INDEFINITE)
				.setAction("Open", new View.OnClickListener() {
					public void onClick(View v) {
						Intent i = new Intent();
						i.setAction(Intent.ACTION_VIEW);
						// The authority is the package name plus ".provider" and must match the
						// FileProvider the app declares.
						Uri data_uri = FileProvider.getUriForFile(
								AccountLoginActivity.this,
								getApplicationContext().getPackageName() + ".provider",
								file);
						// The MIME type always comes from "pdf", because saveAsPdf always writes a
						// .pdf file.
						i.setDataAndType(data_uri, MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"));
						// The read grant lets the receiving app open the content URI.
						i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						startActivity(i);
					}
				})
				.show();
	}
}
