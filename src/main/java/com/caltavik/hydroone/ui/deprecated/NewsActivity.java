/*
 * News screen that hosts a NewsFeedFragment and acts as its listener. When a load starts, a
 * progress dialog is shown. When the load ends or fails, the dialog is dismissed, and a failure
 * also shows a toast. Selecting an item logs an event and opens ArticleActivity with the headline,
 * body and pubDate as extras. The article is pushed onto the parent ActivityStack when hosted in
 * one, and started directly otherwise.
 */
package com.caltavik.hydroone.ui.deprecated;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.ArticleActivity;
import com.caltavik.hydroone.ui.tabs.fragments.NewsFeedFragment;

@Deprecated
public class NewsActivity extends AppCompatActivity
implements NewsFeedFragment.OnListFragmentInteractionListener
{
    private App appContext;
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);

        appContext = ((App)getApplicationContext());
    }

    private void showProgressDialog()
    {
        // Any earlier dialog is dismissed first so that at most one is open and the field always
        // holds the current one.
        dismissProgressDialog();
        progressDialog = ProgressDialog.show(this, "", getString(R.string.loading_message), true, false);
    }

    private void dismissProgressDialog()
    {
        if (progressDialog != null) {
            progressDialog.dismiss();
            // The field is cleared so later dismiss calls do nothing.
            progressDialog = null;
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        appContext.logEvent(getString(R.string.analytics_view_news_tab));
    }

    @Override
    public void onListFragmentInteraction(NewsItem newsItem)
    {
        appContext.logEvent(getString(R.string.analytics_news_item_selected));
        // The parent is used only when its class is exactly ActivityStack; a subclass does not
        // match, because getClass is compared with ==.
        Activity parent    = (getParent() != null) && (getParent().getClass() == ActivityStack.class) ? getParent() : this;
        Intent intent 	= new Intent(parent, ArticleActivity.class);
        intent.putExtra("headline", newsItem.getTitle());
        intent.putExtra("body", newsItem.getDescription());
        intent.putExtra("pubDate", newsItem.getPubDate());

        if ( (getParent() != null) && (getParent().getClass() == ActivityStack.class) )
        {
            ((ActivityStack) getParent()).push("ArticleActivity", intent);
        }
        else
        {
            startActivity(intent);
        }
    }

    @Override
    public void onLoadNewsFeed() {
        this.showProgressDialog();
    }

    @Override
    public void onLoadError() {
        dismissProgressDialog();
        Util.showToast(this, getString(R.string.news_feed_load_error_message));
    }

    @Override
    public void onNewsFeedLoaded() {
        dismissProgressDialog();
    }
}
