/*
 * Loads a news feed over OkHttp from the URL in CfgMgr and lists it with
 * NewsItemRecyclerViewAdapter; tapping an item opens ArticleActivity with its title, description
 * and date. setupView creates the client and adapter. onViewCreated wires the list and starts the
 * first load, and pull-to-refresh repeats it. Network callbacks arrive on a background thread and
 * post their results to the fragment's Handler, which then shows the list or only removes the
 * progress dialog.
 */
package com.caltavik.hydroone.ui.tabs.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.caltavik.android.core.tabs.NewsManager;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.R;
import com.caltavik.hydroone.ui.ArticleActivity;
import com.caltavik.hydroone.ui.tabs.adapters.NewsItemRecyclerViewAdapter;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * A fragment showing the news feed as a list of items.
 */
public class NewsFeedFragment extends BaseTabsFragment
        implements SwipeRefreshLayout.OnRefreshListener, NewsItemRecyclerViewAdapter.OnNewsItemClickListener {

    @Deprecated
    public interface OnListFragmentInteractionListener {
        void onLoadNewsFeed();
        void onNewsFeedLoaded();
        void onListFragmentInteraction(NewsItem item);
        void onLoadError();
    }

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the fragment; the network callbacks use it to touch views and dialogs off the OkHttp thread.
     */
    private final Handler handler = new Handler();

    private OkHttpClient client;

    private SwipeRefreshLayout refreshLayout;
    private RecyclerView newsFeed;

    private NewsItemRecyclerViewAdapter adapter;

    private ProgressDialog progressDialog;

    public NewsFeedFragment() {
        // This static flag in NewsManager is shared with every other user of that class, and is
        // set again each time one of these fragments is constructed.
        NewsManager.shouldSanitizeFeed = false;
    }

    @Override
    public int getLayoutId() {
        return R.layout.news_feed_fragment;
    }

    @Override
    public int getScreenViewEventResource() {
        return R.string.analytics_view_news_tab;
    }

    @Override
    public void setupView(View rootView) {
        super.setupView(rootView);

        // setupView runs during onCreateView, before onViewCreated, so the client and adapter
        // exist when the list is wired and the first load starts.
        client = Util.enableTls12OnPreLollipop(new OkHttpClient.Builder()).build();

        adapter = new NewsItemRecyclerViewAdapter(requireActivity(), this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        refreshLayout = view.findViewById(R.id.refresh_layout);
        refreshLayout.setColorSchemeResources(R.color.primary_color);
        refreshLayout.setOnRefreshListener(this);

        Context context = requireContext();
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(context, DividerItemDecoration.VERTICAL);
        newsFeed = view.findViewById(R.id.news_feed);
        newsFeed.setLayoutManager(new LinearLayoutManager(context));
        newsFeed.addItemDecoration(dividerItemDecoration);
        newsFeed.setAdapter(adapter);

        // Runs on every view creation, so a recreated view fetches the feed again.
        getNewsFeed();
    }

    private void getNewsFeed() {
        showProgressDialog();

        Request request = new Request.Builder()
                .url(CfgMgr.getInstance().newsFeedURL)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dismissProgressDialog();
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Stays null for an unsuccessful status, a missing body or a read error, and the
                // posted runnable treats null as failure.
                ArrayList<NewsItem> parsedItems = null;
                try {
                    if (response.isSuccessful()) {
                        ResponseBody body = response.body();
                        if (null != body) {
                            parsedItems = NewsManager.parseNewsFeed(body.string());
                        }
                    }
                } catch (IOException e) {
                    parsedItems = null;
                } finally {
                    // Releases the connection whatever the status
                    response.close();
                }
                // Copied to a final local so the anonymous Runnable can capture it.
                final ArrayList<NewsItem> newsItems = parsedItems;

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (newsItems != null) {
                            displayNewsFeed(newsItems);
                        } else {
                            dismissProgressDialog();
                        }
                    }
                });
            }
        });
    }

    private void displayNewsFeed(ArrayList<NewsItem> newsItems) {
        dismissProgressDialog();
        adapter.setItems(newsItems);
    }

    @Override
    public void onRefresh() {
        // The swipe spinner stops at once; the progress dialog from getNewsFeed shows the reload
        // instead.
        if (refreshLayout.isRefreshing()) {
            refreshLayout.setRefreshing(false);
        }
        getNewsFeed();
    }

    private void showProgressDialog() {
        // Closes any earlier dialog first, so at most one dialog is tracked at a time.
        dismissProgressDialog();
        String message = getString(R.string.loading_message);
        progressDialog = ProgressDialog.show(requireActivity(), "", message, true, false);
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            // When the activity is gone or finishing the dismiss call is skipped, but the
            // reference is still dropped so it is not reused.
            if (getActivity() != null && !getActivity().isFinishing()) {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    @Override
    public void onNewsItemClicked(NewsItem item) {
        appContext.logEvent(getString(R.string.analytics_news_item_selected));
        // pass the article to the article activity
        Intent i = new Intent(requireActivity(), ArticleActivity.class);

        // ArticleActivity receives the article through these three string extras, so their keys
        // must match what that activity reads.
        i.putExtra("headline", item.getTitle());
        i.putExtra("body", item.getDescription());
        i.putExtra("pubDate", item.getPubDate());
        requireActivity().startActivity(i);
    }
}
