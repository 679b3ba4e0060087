/*
 * Runs one HTTP GET or POST on the AsyncTask background thread, buffers a 200 response body in
 * memory, and hands the buffer or an error object to a listener on the UI thread. Configure the
 * task with the setters before calling execute, because doInBackground reads those fields when it
 * starts. Pass the URL as the first parameter and, for POST, the body as the second.
 * doInBackground leaves its outcome in the error and cookies fields, and onPostExecute reads them
 * back, so these fields carry the result from one thread to the other.
 */
package com.caltavik.android.core.util;

import android.os.AsyncTask;
import android.util.Log;

import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.thoughtworks.xstream.core.util.Base64Encoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * The Class AsyncHttpDownloadTask downloads URL content
 */
public class AsyncHttpDownloadTask extends
		AsyncTask<String, String, ByteArrayOutputStream> {

	/** The async http download task cookie listener. */
	private AsyncHttpDownloadTaskCookieListener asyncHttpDownloadTaskCookieListener = null;

	/** The async http download task listener. */
	private AsyncHttpDownloadTaskListener asyncHttpDownloadTaskListener;

	/** The tag. */
	private int tag;

	/** The url, initially null. */
	private String url = null;

	/** The timeout in seconds. */
	private int timeoutSeconds = 30;

	/** The method name. */
	private String method = "GET";

	/** The error initially set to null */
	private AsyncHttpDownloadTaskError error = null;

	/** The cookies. */
	private List<Cookie> cookies = null;

	/**
	 * When true, doInBackground builds its client on its own scheme registry: plain sockets for
	 * http on port 80 and EasySSLSocketFactory for https on port 443.
	 */
	private boolean acceptInvalidCertificates;
	
	/**
	 * addAuth sends this with password as a Basic Authorization header, but only when both are
	 * non-null.
	 */
	private String username = null;
	
	private String password = null;
	
	/**
	 * When non-null, this is set as the Content-Type header on both GET and POST requests.
	 */
	private String contentType = null;
	
	/**
	 * When non-null, this is sent as the Referer header.
	 */
	private String httpReferer = null;
	
	/**
	 * A list of handled error codes.
	 */
	public class AsyncHttpDownloadTaskError {
				
		/** The error code: General error. */
		public static final int ERROR_GENERAL = 1;
		
		/** The error code: No URL given. */
		public static final int ERROR_NO_URL = 2;
		
		/** The error code: Timeout issue. */
		public static final int ERROR_TIMEOUT = 3;
		
		/** The error code: No internet available. */
		public static final int ERROR_NO_INTERNET = 4;

		/** The error code: Forbidden access. */
		public static final int ERROR_FORBIDDEN = 5;
		
		/** The error code. */
		private int errorCode;
		
		/** The error message. */
		private String errorMessage;

		/**
		 * Holds the HTTP reason phrase when the error came from a non-200 status; errors built
		 * with the one-argument constructor leave it null.
		 */
		public String getErrorMessage() {
			return errorMessage;
		}

		public void setErrorMessage(String errorMessage) {
			this.errorMessage = errorMessage;
		}

		/**
		 * Instantiates a new async http download task error.
		 * 
		 * @param errorCode
		 *            the error code
		 */
		public AsyncHttpDownloadTaskError(int errorCode) {
			super();
			this.errorCode = errorCode;
		}
		
		/**
		 * doInBackground uses this form for status failures, so the listener gets the server's
		 * reason phrase with ERROR_FORBIDDEN or ERROR_GENERAL.
		 */
		public AsyncHttpDownloadTaskError(int errorCode, String errorMessage) {
			super();
			this.errorCode = errorCode;
			this.errorMessage = errorMessage;
		}

		/**
		 * Returns one of the ERROR_ constants above, as chosen by doInBackground.
		 */
		public int getErrorCode() {
			return errorCode;
		}

		public void setErrorCode(int errorCode) {
			this.errorCode = errorCode;
		}

	};

	/**
	 * The listener interface for receiving asyncHttpDownloadTask events. The
	 * class that is interested in processing a asyncHttpDownloadTask event
	 * implements this interface, and the object created with that class is
	 * registered with a component using the component's
	 * <code>setAsyncHttpDownloadTaskListener</code> method. When the
	 * asyncHttpDownloadTask event occurs, that object's appropriate method is
	 * invoked.
	 */
	public interface AsyncHttpDownloadTaskListener extends EventListener {

		/**
		 * On success.
		 * 
		 * @param baos
		 *            the baos
		 * @param tag
		 *            the tag
		 */
		public void onSuccess(ByteArrayOutputStream baos, int tag);

		/**
		 * On failure.
		 * 
		 * @param error
		 *            the error
		 * @param tag
		 *            the tag
		 */
		public void onFailure(AsyncHttpDownloadTaskError error, int tag);

	}

	/**
	 * The listener interface for receiving asyncHttpDownloadTaskCookie events.
	 * The class that is interested in processing a asyncHttpDownloadTaskCookie
	 * event implements this interface, and the object created with that class is
	 * registered with a component using the component's
	 * <code>setAsyncHttpDownloadTaskCookieListener</code> method. When the
	 * asyncHttpDownloadTaskCookie event occurs, that object's appropriate
	 * method is invoked.
	 */
	public interface AsyncHttpDownloadTaskCookieListener extends EventListener {

		/**
		 * On success.
		 * 
		 * @param baos
		 *            the baos
		 * @param cookies
		 *            the cookies
		 * @param tag
		 *            the tag
		 */
		public void onSuccess(ByteArrayOutputStream baos, List<Cookie> cookies,
				int tag);

		/**
		 * On failure.
		 * 
		 * @param error
		 *            the error
		 * @param tag
		 *            the tag
		 */
		public void onFailure(AsyncHttpDownloadTaskError error, int tag);

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.AsyncTask#doInBackground(Params[])
	 */
	@Override
	protected ByteArrayOutputStream doInBackground(String... params) {
		// baos stays null on every failure path, and onPostExecute takes null to mean onFailure,
		// so any new failure branch must leave it null and set error.
		ByteArrayOutputStream baos = null;

		// execute must be given at least one argument; a POST also needs a second one, the body.
		url = params[0];

		if (url == null) {

			error = new AsyncHttpDownloadTaskError(
					AsyncHttpDownloadTaskError.ERROR_NO_URL);
			return null;

		}
		
		Log.d("appcore", "AsyncHttpDownloadTask: " + url);

		// Connectivity is checked before any client is built, so ERROR_NO_INTERNET is reported
		// without a connection attempt.
		if (!ConnectivityStatus.isCoverageSufficient(App.getContext())) {

			error = new AsyncHttpDownloadTaskError(
					AsyncHttpDownloadTaskError.ERROR_NO_INTERNET);
			return null;

		}

		// Both timeouts come from timeoutSeconds; the default of 30 gives 30000 ms to connect and
		// 30000 ms for each wait on data.
		BasicHttpParams httpParameters = new BasicHttpParams();

		// Set the timeout in milliseconds until a connection is established.
		// The default value is zero, that means the timeout is not used.
		int timeoutConnection = timeoutSeconds * 1000;

		HttpConnectionParams.setConnectionTimeout(httpParameters,
				timeoutConnection);

		// Set the default socket timeout (SO_TIMEOUT) in milliseconds which is
		// the timeout for waiting for data.
		int timeoutSocket = timeoutSeconds * 1000;

		HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

		DefaultHttpClient httpClient = null;
		if (acceptInvalidCertificates) {
			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", new EasySSLSocketFactory(), 443));

			// The connection manager gets the same params object, so the timeouts also apply on
			// this path.
			ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager(
					httpParameters, schemeRegistry);
			httpClient = new DefaultHttpClient(connectionManager, httpParameters);
		} else {
			httpClient = new DefaultHttpClient(httpParameters);
		}

		HttpResponse response = null;
		
		try {
			// The method is compared case-insensitively: "post" and "POST" both send a POST, and
			// any other value, such as "PUT", is sent as GET.
			if (method.equalsIgnoreCase("POST")) {
				HttpPost httpPost = new HttpPost(url);
				addAuth(httpPost);
				addContentType(httpPost);
				addHttpReferer(httpPost);
				
				List<NameValuePair> nameValue = new ArrayList<NameValuePair>();

				// A POST reads params[1] as the body; for example, "a=1&b=2" splits into ["a=1",
				// "b=2"], while "a=1" splits into one element equal to the whole body.
				String[] arr = params[1].split("&");

				// A body without '&' is sent as is, otherwise as form fields
				if (arr[0].equals(params[1])) {
					httpPost.setEntity(new StringEntity(params[1], "UTF-8"));
				} else {
					for (int i = 0; i < arr.length; i++) {
						// The limit of 2 keeps later '=' signs in the value: "k=x=y" gives (k,
						// "x=y"), and "flag" with no '=' gives (flag, "").
						String[] pair = arr[i].split("=", 2);
						nameValue.add(new BasicNameValuePair(pair[0], pair.length > 1 ? pair[1] : ""));
					}
					// UrlEncodedFormEntity percent-encodes each name and value, so pass the pairs
					// unencoded.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValue, "UTF-8"));
				}
				response = httpClient.execute(httpPost);
			} else {
				HttpGet httpGet = new HttpGet(url);
				addAuth(httpGet);
				addContentType(httpGet);
				addHttpReferer(httpGet);
				response = httpClient.execute(httpGet);
			}

			StatusLine statusLine = response.getStatusLine();

			// Only status 200 counts as success; any other status, including other 2xx codes such
			// as 204, goes to the error branch.
			if (statusLine.getStatusCode() == HttpStatus.SC_OK) // 200

			{

				baos = new ByteArrayOutputStream();

				HttpEntity entity = response.getEntity();

				// The whole body is copied into memory, so the response size sets the memory this
				// task uses.
				entity.writeTo(baos);

				// Closing a ByteArrayOutputStream has no effect, so the listener can still read
				// the buffer.
				baos.close();

				// The cookies come from this client's store, which holds only what this request
				// received; on failure the field stays null.
				cookies = httpClient.getCookieStore().getCookies();

			} else {
				// The unread body is closed here before the error is recorded, which also happens
				// before the connection manager shuts down in finally.
				response.getEntity().getContent().close();
				if (statusLine.getStatusCode() == HttpStatus.SC_FORBIDDEN) {
					error = new AsyncHttpDownloadTaskError(
							AsyncHttpDownloadTaskError.ERROR_FORBIDDEN, statusLine.getReasonPhrase());
				} else {
					error = new AsyncHttpDownloadTaskError(
							AsyncHttpDownloadTaskError.ERROR_GENERAL, statusLine.getReasonPhrase());
				}

			}

		} catch (ClientProtocolException e) {

			// ClientProtocolException is a subclass of IOException, so this catch must come before
			// the IOException catch or it would never run.
			e.printStackTrace();
			error = new AsyncHttpDownloadTaskError(
					AsyncHttpDownloadTaskError.ERROR_GENERAL);

		} catch (IOException e) {

			e.printStackTrace();

			// Connect and read timeouts are InterruptedIOExceptions; other I/O errors are general.
			error = new AsyncHttpDownloadTaskError(e instanceof InterruptedIOException
					? AsyncHttpDownloadTaskError.ERROR_TIMEOUT : AsyncHttpDownloadTaskError.ERROR_GENERAL);

		} catch (Exception e) {

			// This catches runtime failures, such as the IllegalArgumentException that HttpGet or
			// HttpPost throws for a malformed URL string.
			e.printStackTrace();
			error = new AsyncHttpDownloadTaskError(
					AsyncHttpDownloadTaskError.ERROR_GENERAL);

		} finally {
			// A new client is built for each run and shut down here on every path, so no
			// connection carries over to another task.
			httpClient.getConnectionManager().shutdown();
		}

		return baos;

	}

	private void addContentType(HttpRequestBase method) {
		if (contentType != null) {
			method.setHeader("Content-Type", contentType);
		}
	}

	/**
	 * For example, username "u" and password "p" give "u:p", which Base64 encodes as "dTpw" and is
	 * sent as "Basic dTpw".
	 */
	private void addAuth(HttpRequestBase method) throws UnsupportedEncodingException {
		if (username != null && password != null) {
			String token = username + ":" + password;
			byte[] bytes = token.getBytes("UTF-8");
			String encoding = new Base64Encoder().encode(bytes);
			method.setHeader("Authorization", "Basic " + encoding);
		}
	}
	
	private void addHttpReferer(HttpRequestBase method) {
		if (httpReferer != null) {
			method.setHeader("Referer", httpReferer);
		}
	}

	/**
	 * Gets the method name.
	 * 
	 * @return the method
	 */
	public String getMethod() {
		return method;
	}

	/**
	 * Sets the method name.
	 * 
	 * @param method
	 *            the method to set
	 */
	public void setMethod(String method) {
		// Only a case-insensitive "POST" changes the request; every other value is sent as GET.
		this.method = method;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(ByteArrayOutputStream result) {
		// This runs on the UI thread after doInBackground, and reads the error and cookies fields
		// that doInBackground left.
		super.onPostExecute(result);

		if (result != null) {

			// The cookie listener takes precedence when set; otherwise the plain listener must be
			// set, because it is called without a null check.
			if (asyncHttpDownloadTaskCookieListener != null) {

				asyncHttpDownloadTaskCookieListener.onSuccess(result,
						cookies, tag);

			} else {

				asyncHttpDownloadTaskListener.onSuccess(result, tag);

			}

		} else {

			if (asyncHttpDownloadTaskCookieListener != null) {

				asyncHttpDownloadTaskCookieListener.onFailure(error, tag);

			} else {

				asyncHttpDownloadTaskListener.onFailure(error, tag);

			}

		}

	}

	/**
	 * Gets the tag.
	 * 
	 * @return the tag
	 */
	public int getTag() {
		return tag;
	}

	/**
	 * Sets the tag.
	 * 
	 * @param tag
	 *            the new tag
	 */
	public void setTag(int tag) {
		// The tag is passed back unchanged to every callback, so one listener can tell several
		// tasks apart.
		this.tag = tag;
	}

	/**
	 * Gets the async http download task listener.
	 * 
	 * @return the async http download task listener
	 */
	public AsyncHttpDownloadTaskListener getAsyncHttpDownloadTaskListener() {
		return asyncHttpDownloadTaskListener;
	}

	/**
	 * Sets the async http download task listener.
	 * 
	 * @param asyncHttpDownloadTaskListener
	 *            the new async http download task listener
	 */
	public void setAsyncHttpDownloadTaskListener(
			AsyncHttpDownloadTaskListener asyncHttpDownloadTaskListener) {
		this.asyncHttpDownloadTaskListener = asyncHttpDownloadTaskListener;
	}

	/**
	 * Gets the async http download task cookie listener.
	 * 
	 * @return the async http download task cookie listener
	 */
	public AsyncHttpDownloadTaskCookieListener getAsyncHttpDownloadTaskCookieListener() {
		return asyncHttpDownloadTaskCookieListener;
	}

	/**
	 * Sets the async http download task cookie listener.
	 * 
	 * @param asyncHttpDownloadTaskCookieListener
	 *            the new async http download task cookie listener
	 */
	public void setAsyncHttpDownloadTaskCookieListener(
			AsyncHttpDownloadTaskCookieListener asyncHttpDownloadTaskCookieListener) {
		this.asyncHttpDownloadTaskCookieListener = asyncHttpDownloadTaskCookieListener;
	}

	/**
	 * Gets the timeout seconds.
	 * 
	 * @return the timeout seconds
	 */
	public int getTimeoutSeconds() {
		return timeoutSeconds;
	}

	/**
	 * Sets the timeout seconds.
	 * 
	 * @param timeoutSeconds
	 *            the new timeout seconds
	 */
	public void setTimeoutSeconds(int timeoutSeconds) {
		// This is multiplied by 1000 into an int in doInBackground, so values above 2147483
		// overflow.
		this.timeoutSeconds = timeoutSeconds;
	}

	public String getHttpReferer() {
		return httpReferer;
	}

	public void setHttpReferer(String httpReferer) {
		this.httpReferer = httpReferer;
	}

	public boolean isAcceptInvalidCertificates() {
		return acceptInvalidCertificates;
	}

	public void setAcceptInvalidCertificates(boolean acceptInvalidCertificates) {
		this.acceptInvalidCertificates = acceptInvalidCertificates;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

}
