/*
 * Downloads an RSS-style XML feed and keeps its entries in static state. downloadNewsFeed runs a
 * background task that fetches newsFeedUrl with OkHttp and passes the body to parseNewsFeed. The
 * resulting NewsItem list replaces newsItems, and on the main thread each registered listener then
 * gets one callback matching the result code. The tag-name fields and shouldSanitizeFeed set how
 * parsing reads item fields, and sanitize turns HTML markup into plain text.
 */
package com.caltavik.android.core.tabs;

import android.os.AsyncTask;
import android.text.Html;
import android.util.Log;

import com.caltavik.android.core.tabs.model.NewsItem;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class NewsManager {


    /**
     * This list is replaced, never mutated, so a list obtained earlier from getNewsItems keeps its
     * old contents.
     */
    private static ArrayList<NewsItem> newsItems = new ArrayList<NewsItem>();

    /**
     * Must be set before downloadNewsFeed, which passes it as the task's only parameter.
     */
    public static String newsFeedUrl;
    //These global vars can be updated per implementation.
    public static String contentTag = "content:encoded";
    /**
     * These names are compared with getName(). A default pull parser is not namespace-aware, so a
     * prefixed name such as content:encoded matches as written.
     */
    public static String descriptionTag = "description";
    public static String linkTag = "link";
    public static String imageTag = "content:image";
    public static String urlTag = "content:url";
    private static HashMap<String, String> httpPostParams = null;
    /**
     * When false, sanitize returns feed text unchanged, HTML included.
     */
    public static boolean shouldSanitizeFeed = true;

    public static void setHttpPostParams(HashMap<String, String> newHttpPostParams) {
    	httpPostParams = newHttpPostParams;
    }

    public interface NewsFeedDownloadListener extends EventListener {

        public void newsFeedDownloaded(); 
        public void newsFeedDownloadTimedOut();
        public void newsFeedDownloadFailed();

    }

    /**
     * A listener stays registered until it is removed. Because the list is an ArrayList, adding
     * one twice makes it notified twice.
     */
    private static ArrayList<NewsFeedDownloadListener> newsFeedDownloadListeners = new ArrayList<NewsManager.NewsFeedDownloadListener>();

    private static final int NEWS_DOWNLOAD_RESULT_SUCCESS = 0;
    private static final int NEWS_DOWNLOAD_RESULT_TIMEOUT = 1;
    private static final int NEWS_DOWNLOAD_RESULT_FAILURE = 2;

    public static ArrayList<NewsFeedDownloadListener> getNewsFeedDownloadListeners() {

        return newsFeedDownloadListeners;

    }

    public static void addNewsFeedDownloadListener(NewsFeedDownloadListener listener) {

        newsFeedDownloadListeners.add(listener);

    }

    public static void removeNewsFeedDownloadListener(NewsFeedDownloadListener listener) {

        newsFeedDownloadListeners.remove(listener);

    }

    /**
     * Each call starts a separate task, so two overlapping calls each notify every listener.
     */
    public static void downloadNewsFeed() {
    	Log.d("ifactor", "NewsManager downloadNewsFeed()");
        NewsFeedDownloadTask task = new NewsFeedDownloadTask();
        task.execute(newsFeedUrl);

    }

    private static class NewsFeedDownloadTask extends AsyncTask<String, String, Integer> {

        @Override
        protected void onPreExecute() {

            super.onPreExecute();

        }

        @Override
        protected Integer doInBackground(String... params) {
        	OkHttpClient client = Util.enableTls12OnPreLollipop(new OkHttpClient.Builder()).build();
        	Request.Builder builder = new Request.Builder();
            Call call = client.newCall(builder.url(params[0]).build());

            // Starting from FAILURE means a response with an error status or no body reports
            // failure without an exception.
            int result = NEWS_DOWNLOAD_RESULT_FAILURE;

            try {

                Response response = call.execute();
                // Only a successful status with a body counts as success. newsItems is replaced on
                // the background thread before listeners are notified.
                if(response.isSuccessful() && response.body() != null) {
                    result = NEWS_DOWNLOAD_RESULT_SUCCESS;
                    newsItems = parseNewsFeed(response.body().string());
                }

            }
            catch (SocketTimeoutException e) {

                result = NEWS_DOWNLOAD_RESULT_TIMEOUT;

            }
            catch (IOException e) {

                e.printStackTrace();
                result = NEWS_DOWNLOAD_RESULT_FAILURE;

            }
           

            return result;

        }

        @Override
        protected void onPostExecute(Integer result) {

            super.onPostExecute(result);

            // Runs on the main thread and reads the live list's size on each pass, so listeners
            // added or removed during a callback change which entries are visited.
            for (int i = 0; i < newsFeedDownloadListeners.size(); i++) {

                NewsFeedDownloadListener listener = newsFeedDownloadListeners.get(i);

                // Null is skipped because add accepts null.
                if (listener != null) {

                    switch (result) {

                        case NEWS_DOWNLOAD_RESULT_FAILURE: {

                            listener.newsFeedDownloadFailed();

                        }
                        break;

                        case NEWS_DOWNLOAD_RESULT_SUCCESS: {

                            listener.newsFeedDownloaded();

                        }
                        break;

                        case NEWS_DOWNLOAD_RESULT_TIMEOUT: {

                            listener.newsFeedDownloadTimedOut();

                        }
                        break;

                        default: {

                            // shouldn't get here

                        }
                        break;

                    }

                }

            }

        }

    }

    public static ArrayList<NewsItem> getNewsItems() {
        return newsItems;
    }

    public static void clearNewsItems() {
        newsItems = new ArrayList<NewsItem>();
    }

    /**
     * Any XML, I/O or null-pointer error stops parsing, and the items completed before it are
     * still returned.
     */
    public static ArrayList<NewsItem> parseNewsFeed(String feedStr) {

        ArrayList<NewsItem> allNewsItems = new ArrayList<NewsItem>();

        // Turns newlines, carriage returns and tabs into spaces, then drops whitespace-only text
        // between tags, so the parser sees none. For example, "Hi\n  <b>" becomes "Hi   <b>" and
        // "</a>\n  <b>" becomes "</a><b>".
        feedStr = feedStr.replaceAll("[\n\r\t]", " ");
        feedStr = feedStr.replaceAll("> +<", "><");

        // Drops anything before the first '<'. Text with no '<' is parsed as it is, which fails
        // and gives no items.
        int xmlStart = feedStr.indexOf('<');
        feedStr = feedStr.substring(Math.max(xmlStart, 0));

        try {

            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();

            XmlPullParser pullParser = factory.newPullParser();

            StringReader reader = new StringReader(feedStr);

            pullParser.setInput(reader);

            int eventType = pullParser.getEventType();

            while (eventType != XmlPullParser.END_DOCUMENT) {

                if (eventType != XmlPullParser.START_TAG) {

                    pullParser.next();

                }

                // After at most one advance, the current event is expected to be a tag. A text
                // event has a null name, and the NullPointerException caught below ends parsing.
                String name = pullParser.getName();

                if (name.equals("item")) {

                    NewsItem item = new NewsItem();

                    // The inner loop reads fields until it reaches the closing item tag, consuming
                    // the whole element.
                    pullParser.next();
					
                    while (!pullParser.getName().equals("item")) {
                        //Move to next start tag
                        if (pullParser.getEventType() != XmlPullParser.START_TAG) {
                            pullParser.next();
                            continue;
                        }

                        name = pullParser.getName();

                        //Enclosure where image url is often found
                        if (name.equals("enclosure")){
                            // The url attribute is read before nextText, which moves to the end of
                            // the element. For a self-closing tag it returns an empty string.
                            if (pullParser.getAttributeCount() > 0)
                                item.setImageUrl(pullParser.getAttributeValue(null, "url"));

                            pullParser.nextText();

                        }
                        else if (name.equals("media:content")) {
                            String mediaUrl = pullParser.getAttributeValue(null, "url");
                            if (mediaUrl != null && !mediaUrl.contains("gravatar"))
                                item.setImageUrl(mediaUrl);

                            // nextTag moves to the end tag. Non-whitespace text inside throws
                            // XmlPullParserException, which ends parsing.
                            pullParser.nextTag();
                        }
						
                        //Get Item Name
                        else if (name.equals("title")) {

                            item.setTitle(sanitize(pullParser.nextText()));

                        }

                        //Get Item Description
                        else if (name.equals(descriptionTag)) {
                            String desc = pullParser.nextText();
                            item.setDescription(sanitize(desc));
                        }

                        else if (name.equals(contentTag)) {
                            item.setSummary(sanitize(pullParser.nextText()));
                        }

                        //Get Item Link
                        else if (name.equals(linkTag)) {

                            String link = pullParser.nextText();
                            item.setLinkURL(sanitize(link));

                        }
						
                        else if (name.equals(urlTag)) {

                            // Unlike the text fields, the image URL is stored without sanitize.
                            item.setImageUrl(pullParser.nextText());

                            Log.d("ifactor", "news item image url is " + item.getImageUrl());
                        }

                        //Get Date
                        else if (name.equals("pubDate")) {
                            String date = pullParser.nextText();
                            try {
                                // 'z' also accepts numeric offsets such as -0400. format uses the
                                // device time zone, so "3 Jun 2025 23:30:00 -0400" shown on a UTC
                                // device becomes "June 4, 2025".
                                SimpleDateFormat dateformat = new SimpleDateFormat("d MMMM yyyy H:m:s z", Locale.US);
                                // A leading weekday, as in "Tue, 3 Jun 2025 12:00:00 -0400", is skipped
                                Date formatedDate = dateformat.parse(date.replaceFirst("^[A-Za-z]+, ", ""));
                                dateformat.applyPattern("MMMM d, yyyy");
                                date = dateformat.format(formatedDate);
                            } catch (ParseException pe) {
                            } finally {
                                item.setPubDate(date);
                            }

                        }

                        else {
                            // Unknown tags are stepped into rather than skipped. For
                            // "<source>Name</source>", next reaches the text "Name" and nextTag
                            // moves to </source>. Child elements of an unknown tag are read as
                            // item fields.
                            pullParser.next();

                            if (pullParser.getEventType() == XmlPullParser.TEXT)
                                pullParser.nextTag();
                        }

                    }

                    // Items are added even when no fields were found.
                    allNewsItems.add(item);

                }
                // Moves past the closing item tag, or past whatever event the outer loop was on.
                eventType = pullParser.next();

            }

        }

        catch (XmlPullParserException e) {

            e.printStackTrace();

        }

        catch (IOException e) {

            e.printStackTrace();

        }
        catch (NullPointerException npe) {
            npe.printStackTrace();
        }

        return allNewsItems;

    }

    //Helper method to convert HTML markup in feed text to plain text
    public static String sanitize(String input) {
        // Html.fromHtml parses the markup, and toString drops the styling. For example, "<b>A
        // &amp; B</b>" becomes "A & B".
        if (shouldSanitizeFeed) {
            return Html.fromHtml(input).toString();
        }
        return input;
    }

}
