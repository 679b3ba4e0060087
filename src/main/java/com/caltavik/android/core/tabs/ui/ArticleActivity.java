package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.webkit.WebView;

import com.caltavik.android.R;
import com.caltavik.android.core.tabs.App;

import java.net.URLEncoder;

public class ArticleActivity extends Activity {
	
	private App appContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.article);
		
		WebView wv = (WebView)findViewById(R.id.article_webview);
		
		String title = getIntent().getStringExtra("headline");
		
		String body = getIntent().getStringExtra("body");
		// preserve <center> tags because the strip tags functionality will destroy them
		body = body.replaceAll("<center>", "<tt>");
		body = body.replaceAll("</center>", "</tt>");
		
		// use HTML strip tags functionality and Linkify 
		// (which autolinks urls, phone numbers etc...) to generate friendly html
		SpannableString sbody = new SpannableString(Html.fromHtml(body));
	    // Linkify runs on the tag-stripped spanned text, so links are added to visible text only;
	    // Html.toHtml then writes those spans back out as anchors.
	    Linkify.addLinks(sbody, Linkify.ALL);
		body = Html.toHtml(sbody);
		
		// replace <center> tags
		body = body.replaceAll("<tt>", "<center>");
		body = body.replaceAll("</tt>", "</center>");
		
		String date = getIntent().getStringExtra("pubDate");
		
		// The title is decoded from HTML and then re-encoded, so entities such as &amp; are shown
		// once. String.valueOf turns a missing extra into the text "null" instead of throwing.
		title = TextUtils.htmlEncode(Html.fromHtml(String.valueOf(title)).toString());
		date = TextUtils.htmlEncode(String.valueOf(date));
		
		String html = "<html><body style=\"margin: 20px\">" +
				"\t<h3 style=\"margin-bottom: 10px\">" + title + "</h3>" +
				"\t<span style=\"color: gray\">" + date + "</span>" +
				"<br /><hr style=\"border: 0; background: #ccc; height: 1px;\" /><br />" +
				body + "</body></html>";

	    
	    // loadData can't deal with spaces in html!
	    html = URLEncoder.encode(html);
	    // URLEncoder writes spaces as "+" and a literal "+" as %2B, so only the encoded spaces
	    // turn back into spaces here.
	    html = html.replaceAll("\\+", " ");
	    
		wv.loadData(html, "text/html", "utf-8");
		
		// onStart reads appContext, and it runs after onCreate, so it is set by then.
		appContext = (App)getApplicationContext();
	}
	
	@Override
	public void onStart() {
	   super.onStart();
	   appContext.logEvent(getString(R.string.analytics_view_news_article));
	}

	/**
	 * The single View parameter fits the signature Android expects for a layout onClick handler.
	 */
	public void BackOnClickListener(View v){
		finish();
	}
}
