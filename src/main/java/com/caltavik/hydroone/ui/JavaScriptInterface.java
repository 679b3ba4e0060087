/*
 * Links a WebView page to the app so that blob PDFs can be saved. getBase64StringFromBlobUrl
 * builds a javascript: URL that fetches the blob, reads it as a data URL and calls
 * Android.getBase64FromBlobData. saveAsPdf then strips the data-URL prefix, decodes the Base64
 * text, and writes downloads/<name>.pdf under the app's files directory. It notifies the listener
 * last. The object must be registered under the name "Android" for that callback to reach it.
 */
package com.caltavik.hydroone.ui;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;
import android.webkit.JavascriptInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class JavaScriptInterface {

    /**
     * The listener is called once for each saved file, after the file has been closed.
     */
    interface DownloadListener {
        void onDownloadComplete(File file);
    }

    private final Context context;
    private final DownloadListener listener;

    public JavaScriptInterface(Context context, DownloadListener listener) {
        this.context = context;
        this.listener = listener;
    }

    // Bound to javascript: Android.getBase64FromBlobData("...")
    @SuppressWarnings("unused")
    @JavascriptInterface
    public void getBase64FromBlobData(String url, String base64Data) throws IOException {
        saveAsPdf(url, base64Data);
    }

    public static String getBase64StringFromBlobUrl(String blobUrl) {
        // A non-blob URL gets a script that only logs to the page console.
        if(blobUrl.startsWith("blob")){
            // The blob URL is placed inside single-quoted script strings twice: once to fetch it
            // and once to name the file in the callback.
            return "javascript: var xhr = new XMLHttpRequest();" +
                    "xhr.open('GET', '"+ blobUrl +"', true);" +
                    "xhr.setRequestHeader('Content-type', 'application/pdf');" +
                    "xhr.responseType = 'blob';" +
                    "xhr.onload = function(e) {" +
                    "    if (this.status == 200) {" +
                    "        var data = this.response;" +
                    "        var reader = new FileReader();" +
                    "        reader.readAsDataURL(data);" +
                    "        reader.onloadend = function() {" +
                    "            base64data = reader.result;" +
                    "            Android.getBase64FromBlobData('" + blobUrl + "', base64data);" +
                    "        }" +
                    "    }" +
                    "};" +
                    "xhr.send();";
        }
        return "javascript: console.log('Provided URL is not a blob URL');";
    }

    private void saveAsPdf(String blobUrl, String base64Data) throws IOException {
        File downloadsDir = new File(context.getFilesDir(), "downloads");
        if(!downloadsDir.exists()){
            // mkdir creates only the last directory level, which is enough here because the files
            // directory is its parent.
            downloadsDir.mkdir();
        }
        String cleanedUrl = blobUrl.startsWith("blob") ? blobUrl.substring(5) : blobUrl;
        String fileName = Uri.parse(cleanedUrl).getLastPathSegment();
        // Keep only the name so the file stays inside the downloads directory
        if (fileName != null) {
            fileName = new File(fileName).getName();
        }
        // A null file name gives "null.pdf", from string concatenation.
        File myPdfFile = new File(downloadsDir, fileName  + ".pdf");

        // Only the exact application/pdf data-URL prefix is removed; data of any other type keeps
        // its prefix.
        base64Data = base64Data.replaceFirst("^data:application/pdf;base64,", "");
        // Base64.decode throws IllegalArgumentException on malformed input, and that exception
        // goes back to the bridge call.
        final byte[] pdfAsBytes = Base64.decode(base64Data, Base64.DEFAULT);

        FileOutputStream os;
        // Append is false, so saving the same blob name again replaces the earlier file.
        os = new FileOutputStream(myPdfFile, false);
        try {
            os.write(pdfAsBytes);
            os.flush();
        } finally {
            os.close();
        }
        listener.onDownloadComplete(myPdfFile);
    }
}
