/*
 * Shows a web page in a WebView, taking the URL and scroll bar style from the launching Intent,
 * showing a loading dialog while remote pages load and intercepting some link types. onCreate
 * inflates the layout (through the ActivityStack parent when hosted in one), configures the
 * WebView and stores the URL, but the page is only loaded in onResume, and only when connectivity
 * is sufficient; otherwise a bundled error page is shown. The requiresLoading flag is cleared
 * after a load and set again in onStop, so a page is reloaded after the activity comes back from
 * being stopped. Subclasses may set layoutId and webViewId before calling super.onCreate, and may
 * override handleUrl or createWebViewClient.
 */
package com.caltavik.android.core.tabs.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;

public class WebViewActivity extends AppCompatActivity {
	
	/**
	 * A negative value selects the default webviewactivity layout; subclasses must assign a real
	 * layout id before super.onCreate runs.
	 */
	protected int layoutId = -1;
	
	/**
	 * A negative value means the WebView is looked up as R.id.webview.
	 */
	public int webViewId = -1;
	public WebView webView = null;
	public String url = null;
	/**
	 * True means the next onResume should load url; cleared after loading and reset in onStop.
	 */
	public Boolean requiresLoading = true;
	
	protected boolean loadingLocalFile;
	
	public App appContext;
	
	protected ProgressDialog progressDialog; 
	
	protected static final String MSG_NO_NETWORK = 
			"We could not establish a network connection. Please ensure you are connected to the Internet and try again.";
	
	@SuppressLint("SetJavaScriptEnabled") @Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		if (layoutId < 0 ) {
			// Inside an ActivityStack the layout is inflated with the parent's inflater instead of
			// this activity's own.
			if (getParent() != null && getParent().getClass() == ActivityStack.class) {
				setContentView(LayoutInflater.from(getParent()).inflate(R.layout.webviewactivity, null));
			}
			else {
				setContentView(R.layout.webviewactivity);
			}
		}
		else {
			if (getParent() != null && getParent().getClass() == ActivityStack.class) {
				setContentView(LayoutInflater.from(getParent()).inflate(layoutId, null));
			}
			else {
				setContentView(layoutId);
			}
		}
		if (webViewId < 0 ) {
			webView = (WebView) findViewById(R.id.webview);
		}
		else {
			webView = (WebView) findViewById(webViewId);
		}
		
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);//enable javascript
		
		// enable plugins
		webSettings.setPluginState(WebSettings.PluginState.ON);
		webView.setWebChromeClient(new WebChromeClient() {
	        @Override
	        public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
	            // The prompt is owned by the ActivityStack parent when there is one, the same
	            // owner showLoadingDialog picks.
	            Activity dialogOwner;
	            if (getParent() != null && getParent().getClass() == ActivityStack.class) {
	                dialogOwner = getParent();
	            } else {
	                dialogOwner = WebViewActivity.this;
	            }
	            // A finishing owner cannot show a dialog, so the request is denied at once and the
	            // callback is still answered.
	            if (dialogOwner.isFinishing()) {
	                callback.invoke(origin, false, false);
	                return;
	            }
	            // Allow, Don't Allow and cancel each answer the callback once, always with retain
	            // false, so the choice is not remembered across requests.
	            new AlertDialog.Builder(dialogOwner)
	                .setMessage(origin + " would like to use your current location.")
	                .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        callback.invoke(origin, true, false);
	                    }
	                })
	                .setNegativeButton("Don't Allow", new DialogInterface.OnClickListener() {
	                    @Override
	                    public void onClick(DialogInterface dialog, int which) {
	                        callback.invoke(origin, false, false);
	                    }
	                })
	                .setOnCancelListener(new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                        callback.invoke(origin, false, false);
	                    }
	                })
	                .show();
	        }
	    });
		
		
		// Enables DOM storage by reflection and sets the static has_2_0_features flag, which the
		// next line reads.
		verify2_0features(webView);
		if(has_2_0_features) {
			webSettings.setDomStorageEnabled(true);
		}

		webView.setWebViewClient(createWebViewClient());
		// Without the extra the style is 0.
		int scrollBarStyle = getIntent().getIntExtra("scrollBarStyle", 0);
		webView.setScrollBarStyle(scrollBarStyle);
		url = getIntent().getStringExtra("url");
		if ( url!= null && url.startsWith("file://")) {
			loadingLocalFile = true;
		}
		// The application object must be an App, or this cast throws.
		appContext = (App)getApplicationContext();
	}
	
	protected WebViewClient createWebViewClient() {
		return new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				showLoadingDialog ();
				super.onPageStarted(view, url, favicon);
			}
			@Override
				public void onPageFinished(WebView view, String url) {
					dismissLoadingDialog();
					super.onPageFinished(view, url);

				}

				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Checks run in order: tel links, the outage map link, the outage reporting
					// link, PDFs, then handleUrl and the default.
					boolean result = false;
					
					if (url.startsWith("tel:")) {
						Intent call = new Intent(Intent.ACTION_VIEW,Uri.parse(url));  
						startActivity(call);
						result = true;
					}
					/* in addition to the tel, need to check for the tabbed view
					 * 'outages' button, and need to conditionally load the 
					 * outagereporting stand alone, or pull up the map view */
					else if (url.equalsIgnoreCase("ifc://outageMap") && 
						TabsActivity.tabHost != null) {
						// need to select the proper tab
						TabsActivity.tabHost.setCurrentTabByTag(
							getString(R.string.outages_tab_lbl));
						// need to finish the current activity
						finish();
						result = true;
					} else if (url.equalsIgnoreCase("ifc://outageReporting")) {
						// load the outage reporting page in the webview
						view.loadUrl(CfgMgr.getInstance().reportURL);
						result = true;
					} 
					
					else if (url.endsWith(".pdf")) {
						// For example, a link ending in bill.pdf is loaded through the Google Docs
						// viewer with the original URL encoded as its url parameter.
						view.loadUrl("https://docs.google.com/gview?embedded=true&url=" + Uri.encode(url));
						result = true;
					} else {

						// A subclass's handleUrl wins; if it returns false the default
						// WebViewClient decides.
						result = handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
					}
					return result;
				}
				
				@Override
				public void onReceivedSslError (WebView view, SslErrorHandler handler, SslError error) {
					super.onReceivedSslError(view, handler, error);
				}
				
				@Override
				public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

					// On a load error the dialog is closed, the view is replaced by an empty page
					// and a toast reports missing network.
					dismissLoadingDialog();

					// The markup is percent-encoded for loadData, with any '+' from the encoder
					// turned back into spaces.
					view.loadData(URLEncoder.encode("<html><body></body></html>").
						replaceAll("\\+", " "), "text/html", "utf-8");
					Util.showToast(WebViewActivity.this, MSG_NO_NETWORK);
				}
		};
	}
	
	@Override
	public void onResume() {
		super.onResume();
		if (url != null ) {
			if(ConnectivityStatus.isCoverageSufficient(App.getContext())) {
				// Nothing is loaded if the view already shows this URL (case-insensitive) or a
				// load already happened since the last onStop.
				if (url.equalsIgnoreCase(webView.getUrl()) || !requiresLoading) {
					return;
				}
				webView.loadUrl(url);
				requiresLoading = false;
				showLoadingDialog ();
			} else {
				try {
					// Offline, the bundled webview_error.html asset is shown; any failure reading
					// it leaves the view as it was.
					String html = LoadFile("webview_error.html");
					webView.loadDataWithBaseURL("fake://error/", html, "text/html", // <-- Note MIME type without charset
							"UTF-8", null);
				} catch (Exception ioEx) {

				}
			}
		}

	}
	
	@Override
	protected void onStop() {
		if (webView != null ) {
			webView.stopLoading();
		}
		// Forces the next onResume to load url again.
		requiresLoading = true;
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// The view is stopped, detached from its parent and destroyed, then nulled so onStop and
		// other null checks skip it.
		if ( webView != null ) {
			webView.stopLoading();
			if (	webView.getParent() != null ) {
				((ViewGroup)webView.getParent()).removeView(webView);
			}
			webView.destroy();
			webView = null;
		}
		super.onDestroy();
	}
	
	// We can override loadUrl if we need to do anything else prior to displaying the page.
	public void loadUrl(String url) {
		// Set on every load, so a remote page after a local file shows the dialog again
		loadingLocalFile = url != null && url.startsWith("file://");
		// The dialog follows the load so the loadingLocalFile value set just above decides whether
		// it appears.
		webView.loadUrl(url);
		showLoadingDialog ();
	}
	
	public void loadData(String data, String mimeType, String encoding) {
		webView.loadData(data, mimeType, encoding);
	}
	
	/**
	 * No dialog for local files, for a finishing owner, or while one is already showing; a failure
	 * to show it is ignored.
	 */
	protected void showLoadingDialog () {
		Activity parentActivity;
		
		if ( !loadingLocalFile) 
		{
			if (getParent() != null && getParent().getClass() == ActivityStack.class) {
				parentActivity = getParent();
			}
			else {
				parentActivity = this;
			}
			
			if ( parentActivity == null || parentActivity.isFinishing() ) {
				return;
			}
			
			try {
				if ( progressDialog != null && progressDialog.isShowing() ) {
					return;
				}
			} catch (Exception ign) {
			}
			
			try {
				progressDialog = ProgressDialog.show(parentActivity, null, "Loading...", true, true);
			} catch (Exception ign) {
				// nothing to do, can't even show a dialog!
			}
		}
	}
	
	/**
	 * progressDialog is nulled even if dismiss throws, so the next showLoadingDialog creates a
	 * fresh dialog.
	 */
	protected void dismissLoadingDialog () {
		if ( progressDialog == null ) {return;}
		try {
			progressDialog.dismiss();
		} catch (Exception ign) {
		} finally {
		progressDialog = null;
		}
	}
	
	/**
	 * Returning true marks the URL as handled and stops the WebView from loading it.
	 */
	protected boolean handleUrl (String url) {
		// derived classes might override to add/remove URL handling
		return false;
	}
	
	
	/**
	 * Static, so it is shared by all instances and holds the result of the most recent check.
	 */
	protected static boolean has_2_0_features;
	/**
	 * Looks up setDomStorageEnabled(boolean) reflectively and calls it with true; a missing method
	 * sets the flag false, while invocation or access failures leave it unchanged.
	 */
	private static void verify2_0features(WebView webView) {
		WebSettings webSettings;
		Class<?>[] methodArguments;
		Method method;

		webSettings =  webView.getSettings();

		try {
			methodArguments = new Class[] { boolean.class };
			method = webSettings.getClass().getMethod("setDomStorageEnabled", methodArguments);
			method.invoke(webSettings, true);
			has_2_0_features = true;
		}
		catch (NoSuchMethodException e) {
			has_2_0_features = false;
		} 
		catch (InvocationTargetException e) {
			// this is an exception thrown from the method itself
		} 
		catch (IllegalAccessException e) {
			// the method is not accessible
		}
		
	}
	
	   /**
	    * Reads a named asset into a buffer sized by available() and returns it decoded with the
	    * platform default charset.
	    */
	   public String LoadFile(String strFileName) throws IOException
	     {
	       AssetManager am = getResources().getAssets();
	       InputStream stream = am.open(strFileName);
	       int size = stream.available();
	       byte[] bytes = new byte[size];
	       stream.read(bytes);
	       ByteArrayOutputStream bos = new ByteArrayOutputStream();
	       bos.write(bytes);
	       bos.close();
	       stream.close();
	       return bos.toString();
	     }

	
}
