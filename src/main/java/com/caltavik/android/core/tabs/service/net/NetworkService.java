package com.caltavik.android.core.tabs.service.net;

import android.content.Context;

import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkService {
    
    /**
     * Connect to the network and download the URL. If there is no network
     * coverage or an exception occurs return null, otherwise return the input stream.
     * 
     * @param context The application context.
     * @param urlString The URL to download.
     * 
     * @return {@link InputStream} The contents of the URL or null if failure.
     */
    public static final InputStream download(final Context context, final String urlString) {
        
        InputStream downloadStream = null;
        // With no connected network, returns null without attempting the request.
        if (ConnectivityStatus.isCoverageSufficient(context)) {

            final HttpGet request = new HttpGet(urlString);
            final HttpParams httpParameters = new BasicHttpParams();
            // The connection and socket read timeouts are both 15 seconds.
            int timeoutConnection = 15000;
            int timeoutSocket = 15000;
                
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);
                
            final HttpClient httpClient = new DefaultHttpClient(httpParameters);
            try {
                final HttpResponse response = httpClient.execute(request);
                // The caller owns the returned stream and must close it. The status code is not
                // checked, so whatever body the server sends is returned.
                downloadStream = response.getEntity().getContent();                
            } catch (Exception e) {
                // Any failure leaves the result null.
                e.printStackTrace();
            }
        }
        
        return downloadStream;
    }
}
