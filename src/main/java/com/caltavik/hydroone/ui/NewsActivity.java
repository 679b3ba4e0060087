/*
 * Hosts NewsFeedFragment and acts as its listener. When a load starts, a blocking progress dialog
 * appears; when the load finishes or fails, the dialog is dismissed, and a failure also shows a
 * toast. Picking an item opens ArticleActivity with headline, body and pubDate extras. A Flurry
 * session is opened in onStart and closed in onStop.
 */
package com.caltavik.hydroone.ui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.flurry.android.FlurryAgent;
import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.tabs.fragments.NewsFeedFragment;

public class NewsActivity extends AppCompatActivity implements NewsFeedFragment.OnListFragmentInteractionListener {
    private static final String FLURRY_NEWS_EVENT_NAME = "News Tab";
    private static final String FLURRY_NEWS_ITEM_SELECTED_EVENT_NAME = "News Item Selected";

    /**
     * Holds at most one dialog; it is null whenever none is showing.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news);
        // The fragment is added only on a fresh start. On recreation the fragment manager restores
        // the existing fragment, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new NewsFeedFragment())
                    .commit();
        }
    }

    private void showProgressDialog() {
        // Any earlier dialog is dismissed first, so repeated load-start callbacks never leave a
        // dialog that can no longer be reached.
        dismissProgressDialog();

        String message = getString(R.string.loading_message);
        // Indeterminate dialog with an empty title, shown through a wrapper of this activity's
        // theme.
        progressDialog = ProgressDialog.show(
                new ContextThemeWrapper(this, getTheme()), "", message, true
        );
        progressDialog.setCancelable(false);

        // On KITKAT and earlier the dialog window background is made transparent.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            progressDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        FlurryAgent.setCaptureUncaughtExceptions(true);
        new FlurryAgent.Builder().build(this, CfgMgr.getInstance().flurryAppKey);
        FlurryAgent.onStartSession(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        FlurryAgent.endTimedEvent(FLURRY_NEWS_EVENT_NAME);
        FlurryAgent.onEndSession(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        FlurryAgent.endTimedEvent(FLURRY_NEWS_EVENT_NAME);
    }

    @Override
    public void onListFragmentInteraction(NewsItem item) {
        FlurryAgent.logEvent(FLURRY_NEWS_ITEM_SELECTED_EVENT_NAME, Util.getDeviceInfo());
        Activity activity = this;
        // The parent is used only when its class is exactly ActivityStack; a subclass fails this
        // getClass comparison. In that case the parent is the intent's context, and the article is
        // pushed onto the stack under the name "ArticleActivity". Otherwise the article starts as
        // a normal activity.
        if (this.getParent() != null && this.getParent().getClass() == ActivityStack.class) {
            activity = this.getParent();
        }
        Intent intent = new Intent(activity, ArticleActivity.class);
        intent.putExtra("headline", item.getTitle());
        intent.putExtra("body", item.getDescription());
        intent.putExtra("pubDate", item.getPubDate());
        // Repeats the parent test above, so the same condition picks both the intent's context and
        // the launch route.
        if (this.getParent() != null && this.getParent().getClass() == ActivityStack.class) {
            ((ActivityStack) this.getParent()).push("ArticleActivity", intent);
        } else {
            startActivity(intent);
        }
    }

    @Override
    public void onLoadNewsFeed() {
        showProgressDialog();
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
