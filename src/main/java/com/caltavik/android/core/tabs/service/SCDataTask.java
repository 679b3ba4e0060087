/*
 * Fetches a metadata XML file from a base URL in the background and keeps its "directory" entry,
 * so later resources resolve as base URL + directory + resource name. doInBackground only loads
 * the metadata and returns an error message that is empty on success. getDataFileInputStream and
 * getDataFileString rely on that load having run first; otherwise the directory concatenates as
 * the text "null".
 */
package com.caltavik.android.core.tabs.service;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.caltavik.android.core.tabs.App;
import com.caltavik.android.core.tabs.service.net.NetworkService;
import com.caltavik.android.core.util.XStreamMapEntryConverter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.util.Map;
import java.util.Scanner;

public class SCDataTask extends AsyncTask<String, String, String> {

	private String metaDataFile;
	private String dataDirectory = null;
	private final Context context = App.getContext();
	private String baseUrl;

	public SCDataTask(String baseUrl, String metaDataFile) {
		this.baseUrl = baseUrl;
		// A null file name falls back to "metadata.xml" under the base URL.
		this.metaDataFile = metaDataFile != null ? metaDataFile : "metadata.xml";
	}

	public SCDataTask(String baseUrl) {
		this(baseUrl, null);
	}

	protected void getMetaDataDir() throws Exception {
		Log.d("appcore", "Loading metadata from " + this.baseUrl + this.metaDataFile);
		String metaDataUrl = this.baseUrl + this.metaDataFile;
		InputStream is = NetworkService.download(context, metaDataUrl);
		if (is == null) {
			throw new Exception("Unable to download metadata");
		}
		// XStream starts with no types allowed, then admits only null, primitives, Map types and
		// String; the "root" element becomes a Map that the custom converter fills from child
		// elements.
		XStream xs = new XStream();
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypeHierarchy(Map.class);
		xs.allowTypes(new Class[] { String.class });
		xs.alias("root", Map.class);
		xs.registerConverter(new XStreamMapEntryConverter());
		try {
			@SuppressWarnings("unchecked")
			Map<String, String> metaDataMap = (Map<String, String>)xs.fromXML(is);
			this.dataDirectory = metaDataMap.get("directory");
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("Error parsing metadata");
		} finally {
			// The stream is closed after both a successful parse and a failure; the null case has
			// already thrown above.
			is.close();
		}
	}

	protected InputStream getDataFileInputStream(String resource) {
		String dataUrl = this.baseUrl + this.dataDirectory + resource;
		InputStream is = NetworkService.download(context, dataUrl);
		return is;
	}

	protected String getDataFileString(String resource) throws Exception {
		InputStream is = getDataFileInputStream(resource);
		if (is == null) {
			throw new Exception("Unable to download data");
		}
		Scanner s = new Scanner(is);
		try {
			// The "\A" delimiter matches only at the start of input, so next() returns the whole
			// stream as one string; an empty stream makes next() throw NoSuchElementException.
			return s.useDelimiter("\\A").next();
		} finally {
			s.close();
		}
	}

	@Override
	protected String doInBackground(String... params) {
		// An empty string signals success; otherwise the exception message is passed on to
		// onPostExecute.
		String error = "";
		try {
			getMetaDataDir();
		} catch (Exception e) {
			error = e.getMessage();
			e.printStackTrace();
		}
		return error;
	}
	@Override
	protected void onPostExecute(String error) {
		super.onPostExecute(error);
	}
}
