/*
 * Shows an article from the starting intent's "headline", "pubDate" and "body" extras as one HTML
 * page in a WebView, and logs an analytics view on start. The headline and date are HTML-escaped,
 * while the body is inserted as it is, so it is treated as markup.
 */
package com.caltavik.hydroone.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.caltavik.android.R;
import com.caltavik.android.core.tabs.App;

/**
 * Displays article content in a web view.
 */
public class ArticleActivity extends AppCompatActivity {

	/**
	 * This is assigned at the end of onCreate and read in onStart, which always runs after
	 * onCreate.
	 */
	public App appContext;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout and WebView ids come from com.caltavik.android.R, while the toolbar id and
		// analytics string come from the app's own R.
		setContentView(R.layout.article);
		Toolbar toolbar = (Toolbar) findViewById(com.caltavik.hydroone.R.id.toolbar);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});

		WebView webview = (WebView) findViewById(R.id.article_webview);

		WebSettings webSettings = webview.getSettings();
		// A wide viewport makes the WebView honour the page's viewport meta tag.
		webSettings.setUseWideViewPort(true);

		// A missing extra stays null, and string concatenation then shows the text "null" in the
		// page.
		String header = htmlEncode(getIntent().getStringExtra("headline"));
		String body = getIntent().getStringExtra("body");
		webview.loadDataWithBaseURL(null, "<!DOCTYPE doctype html>" + "<html>" + "    <head>" + "        <meta charset=\"utf-8\">" + "            <link href=\"bill.css\" rel=\"stylesheet\" type=\"text/css\"/>"
				+ "            <meta content=\"width=device-width, initial-scale=1.0\" name=\"viewport\" user-scalable=\"no\"/>" + "        </meta>" + "    </head>" + "    <body style=\"margin: 20px\">"
				+ "        <h3 id=\"headline\" style=\"margin-bottom: 10px\">" + header + "</h3>" + "        <span id=\"pubtime\" style=\"color: gray\">" + htmlEncode(getIntent().getStringExtra("pubDate")) + "</span>"
				+ "        <br/>" + "        <hr style=\"border: 0; background: #ccc; height: 1px;\" />" + "        <p>" + body + "</p>" + "    </body>" + "</html>", "text/html", "utf-8", null);

		appContext = (App) getApplicationContext();

	}

	public void onStart() {
		super.onStart();
		appContext.logEvent(getString(com.caltavik.hydroone.R.string.analytics_view_news_article));
	}

	/**
	 * For example, "A & B" becomes "A &amp; B", and null is passed through as null instead of
	 * being encoded.
	 */
	private static String htmlEncode(String text) {
		return text == null ? null : TextUtils.htmlEncode(text);
	}

}
