/*
 * Fetches outage data from one URL through NetworkService and hands the stream to OutageParser,
 * which builds the returned Vector of outages.
 */
package com.caltavik.android.core.tabs.service;

import android.content.Context;

import com.caltavik.android.core.tabs.model.Outage;
import com.caltavik.android.core.tabs.service.net.NetworkService;
import com.caltavik.android.core.tabs.service.parsers.OutageParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public class OutageService {

	private final Context context;
	private final String url;

	public static final String OUTAGES_RECEIVED = "outagesReceived";

	public OutageService(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public Vector<Outage> downloadOutages() {
		InputStream input = null;

		try {
			input = NetworkService.download(context, url);
			// The finally block runs only after parse returns or throws, so the stream stays open
			// for the whole parse and is always closed afterwards.
			return this.parseOutages(input);
		} finally {
			// When download returns no stream, close is skipped.
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private Vector<Outage> parseOutages(InputStream input) {
		return new OutageParser(input).parse();
	}

}
