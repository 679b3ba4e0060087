/*
 * Lists the news items held by the static NewsManager, with a thumbnail for each row, and opens a
 * tapped item in ArticleActivity. onCreate registers this screen as a feed download listener and
 * onDestroy removes it. onResume starts a download only on the first resume while nothing is
 * preloaded, and otherwise rebuilds the list from the manager's current items. When a download
 * finishes, the callback rebuilds the list, dismisses the progress dialog and loads thumbnails for
 * the visible rows. Thumbnails are fetched by ImageDownloadTask into thumbCache, and they are
 * loaded again each time scrolling stops.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltavik.android.R;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.ActivityStack;
import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.NewsManager;
import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.model.NewsItem;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class NewsActivity extends Activity implements NewsManager.NewsFeedDownloadListener {
    private static final String MSG_FAILED = "There was an error downloading the news feed. Please try again.";
    private static final String MSG_TIMEOUT = "Download timed out. Please check your network connection and try again.";
    private static final String MSG_NO_NETWORK = "We could not establish a network connection. Please ensure you are connected to the Internet and try again.";
    
    /**
     * Static, so it is shared by every instance within the process. It is set once a download
     * completes, and together with firstLoad it decides in onResume whether to download again.
     */
    public static boolean preloaded = false;
    /**
     * Cleared at the end of the first onResume of any instance, so later resumes only rebuild the
     * list from NewsManager.
     */
    public static boolean firstLoad = true;

    protected ListView lv;
    protected ProgressDialog progressDialog;
    /**
     * Keys are image URLs. A key can map to null when the downloaded bytes did not decode. The
     * cache is emptied whenever loadNewsFeed starts a download. Download tasks write it from their
     * own threads, so every access is synchronized.
     */
    protected Map<String,Bitmap> thumbCache = Collections.synchronizedMap(new HashMap<String,Bitmap>());
    private Drawable placeholderDrawable;
    
    /**
     * A negative value selects the default news layout; a subclass can set its own layout resource
     * id before onCreate.
     */
    protected int layoutId = -1;
    private final int MENU_ITEM_REFRESH = 0;

    /**
     * Subclasses can replace the placeholder image and the row image view id; both are read by the
     * adapter and by the thumbnail loading code.
     */
    protected int placeholderDrawableId = R.drawable.newsplaceholder2;
    
    protected int newsItemImageId = R.id.newsitem_image;

    private App appContext;
    
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (layoutId < 0) {
            // Inside an ActivityStack the layout is inflated with the parent as context; otherwise
            // the layout resource is set the usual way.
            if (getParent() != null && getParent().getClass()==ActivityStack.class){
                setContentView(LayoutInflater.from(getParent()).inflate(R.layout.news, null));
            } else {
                setContentView(R.layout.news);
            }
        } else {
            if (getParent() != null && getParent().getClass()==ActivityStack.class){
                setContentView(LayoutInflater.from(getParent()).inflate(layoutId, null));
            } else {
                setContentView(layoutId);
            }
        }
        
        placeholderDrawable = getResources().getDrawable(placeholderDrawableId);

        // The manager's static URL is refreshed from config on every create, so any download
        // started afterwards uses the current value.
        NewsManager.newsFeedUrl = CfgMgr.getInstance().newsFeedURL;
        Log.d("ifactor", "NewsActivity: news feed URL is " + NewsManager.newsFeedUrl);

        lv = (ListView)findViewById(R.id.news_list);
        
        // to remove black flash on scroll
        lv.setBackgroundColor(Color.WHITE);
        lv.setCacheColorHint(Color.WHITE);
        
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // ArrayAdapter reports an item's id as its position, so the id is an index into
                // NewsManager's item list.
                loadArticleAtIndex((int)id);
            }
        });
        
        lv.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScrollStateChanged(AbsListView view, int state){
                // Thumbnails are requested once scrolling settles, not for each scroll step.
                if (state == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    loadThumbsForVisibleRows();
                }
            }
            
            public void onScroll(
                    AbsListView view,
                    int firstVisibleItem,
                    int visibleItemCount,
                    int totalItemCount
            ){
            }
        });
        
        NewsManager.addNewsFeedDownloadListener(this);
        appContext = (App)getApplicationContext();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the static manager holds no dead screen.
        NewsManager.removeNewsFeedDownloadListener(this);
        super.onDestroy();
    }
    
    /**
     * News feed download callbacks
     */
    public void newsFeedDownloaded() {
            // The list is rebuilt first. The thumbnail load is posted to the list's queue so it
            // runs later, once rows for the new adapter can exist.
            reloadList();
            if (progressDialog != null) progressDialog.dismiss();
            lv.post(new Runnable() { public void run() { loadThumbsForVisibleRows(); } });
            preloaded = true;
    }
    
    public void newsFeedDownloadTimedOut() {
            // Only the progress dialog and a toast are touched here, and both are run on the UI
            // thread.
            runOnUiThread(new Runnable() {
                    public void run() {
                            if (progressDialog != null) progressDialog.dismiss();
                            Util.showToast(NewsActivity.this, MSG_TIMEOUT);
                    }
            });
    }
    
    public void newsFeedDownloadFailed() {
            runOnUiThread(new Runnable() {
                    public void run() {
                            if (progressDialog != null) progressDialog.dismiss();
                            Util.showToast(NewsActivity.this, MSG_FAILED);
                    }
            });
    }
    
    @Override
    public void onStart() {
       super.onStart();
       appContext.logEvent(getString(R.string.analytics_view_news_article));
    }
    
    @Override
    protected void onResume() {
            super.onResume();
            // On the first launch preloaded is false and firstLoad is true, so the feed is
            // downloaded. On any later resume the adapter is just rebuilt.
            if (!preloaded && firstLoad) {
                    loadNewsFeed();
            } else {
                    reloadList();
            }
            firstLoad = false;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
            // The menu is cleared before each showing, so Refresh appears exactly once.
            menu.clear();
            menu.add(0, MENU_ITEM_REFRESH, 0, "Refresh").setIcon(R.drawable.ic_menu_refresh);
            return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
            switch(item.getItemId()) {
                    case MENU_ITEM_REFRESH:
                            loadNewsFeed();
                            break;
            }
            // Every selection is reported as handled, including ids other than Refresh.
            return true;
    }
    
    public void loadArticleAtIndex(int idx) {
        appContext.logEvent(getString(R.string.analytics_news_item_selected));
        // The intent is built with the ActivityStack parent as context when there is one, matching
        // how it is then started.
        Context context = getParent()!=null && getParent().getClass()==ActivityStack.class ? getParent() : this;
        Intent i = new Intent(context, ArticleActivity.class);
        NewsItem item = NewsManager.getNewsItems().get(idx);
        i.putExtra("headline", item.getTitle());
        i.putExtra("body", item.getDescription());
        i.putExtra("pubDate", item.getPubDate());
        if (getParent() != null && getParent().getClass() == ActivityStack.class) {
            ((ActivityStack)getParent()).push("ArticleActivity", i);
        } else {
            startActivity(i);
        }
    }
    
    /**
     * Visible adapter positions first..last map to list children 0..numVisible. For example, with
     * first 3 and last 7, numVisible is 4, and i runs 0..4 over items 3..7. A row without an image
     * URL gets the placeholder. A cached URL gets its bitmap unless the cached value is null. An
     * uncached URL shows the placeholder and starts a task, which happens each time this runs.
     */
    protected void loadThumbsForVisibleRows() {
        int first = lv.getFirstVisiblePosition();
        int last = lv.getLastVisiblePosition();
        int numVisible = last - first;
        Log.d("ifactor", "loading thumbs for visible rows " + first + " through " + last);
        for (int i = 0; i <= numVisible; i++) {
            String url = NewsManager.getNewsItems().get(first++).getImageUrl();
            View item = lv.getChildAt(i);
            if (url == null || url.length() <= 0) {
                if (item != null) {
                    ImageView iv = (ImageView)item.findViewById(newsItemImageId);
                    if (iv != null && placeholderDrawable != null) iv.setImageDrawable(placeholderDrawable);
                }
                continue;
            }
            if (thumbCache.containsKey(url)) {
                if (item != null) {
                    Log.d("ifactor", "loading cached thumbnail at row: " + i + ", key: " + url);
                    ImageView iv = (ImageView)item.findViewById(newsItemImageId);
                    Bitmap bm = thumbCache.get(url);
                    if (iv != null && bm != null) {
                        iv.setImageBitmap(bm);
                    }
                }
            } else {
                if (item != null) {
                    ImageView iv = (ImageView)item.findViewById(newsItemImageId);
                    if (iv != null && placeholderDrawable != null) iv.setImageDrawable(placeholderDrawable);
                }
                Log.d("ifactor", "download image for row: " + i + ", key: " + url);
                ImageDownloadTask t = new ImageDownloadTask();
                // position is the adapter position. onPostExecute looks the row up among the rows
                // visible then, so a scrolled list gets the image on the same item.
                t.position = lv.getFirstVisiblePosition() + i;
                t.execute(url);
            }
        }
    }
    
    /**
     * Builds rows from the list it is given, reusing recycled views. The title is decoded from
     * HTML into plain text, and the publish date is shown as stored.
     */
    protected class NewsItemAdapter extends ArrayAdapter<NewsItem> {

        private ArrayList<NewsItem> items;

        public NewsItemAdapter(Context context, int textViewResourceId, ArrayList<NewsItem> items) {
            super(context, textViewResourceId, items);
            this.items = items;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            
            if (v == null) {
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.news_list_item, null);
            }
            
            NewsItem item = items.get(position);
            if (item != null) {
                ImageView iv = (ImageView)v.findViewById(newsItemImageId);
                if (iv != null) {
                    // A URL that is not cached and a URL cached as null both lead to the
                    // placeholder.
                    Bitmap bm = thumbCache.get(item.getImageUrl());
                    if (bm != null) {
                        iv.setImageBitmap(bm);
                    }
                    else {
                        iv.setImageDrawable(placeholderDrawable);
                    }
                }
                
                TextView tv = (TextView)v.findViewById(R.id.newsitem_title);
                String title = Html.fromHtml(item.getTitle()).toString();
                if (tv != null) tv.setText(title);
                
                tv = (TextView)v.findViewById(R.id.newsitem_pubdate);
                if (tv != null) tv.setText(item.getPubDate());
            }
            
            return v;
        }
    }

    /**
     * Downloads one image URL into thumbCache in the background, then sets the image on the UI
     * thread for the row of the given adapter position, if it is on screen.
     */
    protected class ImageDownloadTask extends AsyncTask<String, String, Boolean> {
        
        public int position;
        private String url;
        
        @Override
        protected Boolean doInBackground(String... params) {
            // Kept in a field so that onPostExecute reads the same cache key.
            url = params[0];
            if (url == null) return false;
            
            HttpResponse response = null;
            HttpGet getRequest = null;
            HttpClient httpClient = new DefaultHttpClient();
            
            try {
                getRequest = new HttpGet(url);
                
                response = httpClient.execute(getRequest);
                StatusLine statusLine = response.getStatusLine();
                // Only a 200 response is read, fully into memory. For any other status the content
                // is closed and an IOException is thrown, which the catch below swallows, so the
                // result is false.
                if (statusLine.getStatusCode() == HttpStatus.SC_OK) {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    response.getEntity().writeTo(baos);
                    baos.close();
                    
                    // If this URL is already cached, the stored value is kept and these bytes are
                    // dropped, but the task still reports success. decodeByteArray gives null for
                    // bytes it cannot decode, and that null is cached, so later passes skip the
                    // URL until the cache is cleared.
                    if (!thumbCache.containsKey(url)) {
                        byte[] buf = baos.toByteArray();
                        Bitmap bm = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                        thumbCache.put(url, bm);
                    }
                    
                    return true;
                    
                } else {
                    response.getEntity().getContent().close();
                    throw new IOException(statusLine.getReasonPhrase());
                }
                
            } catch (Exception e) {
            } finally {
                // Runs on every path, including the successful return, so each task's client
                // connections are shut down.
                httpClient.getConnectionManager().shutdown();
            }
            
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // A failed download changes nothing on screen.
            if (result) {
                // The lookup returns null when that row is no longer on screen.
                View item = lv.getChildAt(position - lv.getFirstVisiblePosition());
                if (item != null) {
                    ImageView iv = (ImageView)item.findViewById(newsItemImageId);
                    if (iv != null) iv.setImageBitmap(thumbCache.get(url));
                } else {
                    Log.d("ifactor", "done downloading thumbnail but row " + position + " is not inflated");
                }
            }
        }
    }
    
    /**
     * Only with sufficient coverage does this clear the thumbnails, start the download and show a
     * Loading dialog, on the parent when inside an ActivityStack. Any of the three download
     * callbacks dismisses that dialog. Without coverage only a toast is shown, and the current
     * list stays.
     */
    protected void loadNewsFeed() {
            if (ConnectivityStatus.isCoverageSufficient(this)) {
            	thumbCache.clear();
                NewsManager.downloadNewsFeed();
                if (getParent() != null && getParent().getClass() == ActivityStack.class) {
                        progressDialog = ProgressDialog.show(getParent(), null, "Loading...", true, false);
                } else {
                        progressDialog = ProgressDialog.show(this, null, "Loading...", true, false);
                }
            } else {
                    Util.showToast(this, MSG_NO_NETWORK);
            }
    }
    
    protected void emptyList() {
        // Clears the manager's shared items, then rebuilds, so the list shows no rows.
        NewsManager.clearNewsItems();
        reloadList();
    }
    
    protected void reloadList() {
        Log.d("ifactor", "NewsActivity reloadList()");
        // Each call builds a new adapter over the list returned by getNewsItems, and the ListView
        // then recreates its rows.
        lv.setAdapter(new NewsItemAdapter(this, R.layout.news_list_item, NewsManager.getNewsItems()));
    }
    
    public Map<String,Bitmap> getThumbCache() {
        // Returns the same synchronized map this screen uses, so changes made through it show up
        // in the rows.
        return thumbCache;
    }
}
