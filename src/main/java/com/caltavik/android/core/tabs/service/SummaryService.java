/*
 * Downloads summary data from one URL through NetworkService and returns whatever SummaryParser
 * produces from that stream as a SummaryParserTransport.
 */
package com.caltavik.android.core.tabs.service;

import android.content.Context;

import com.caltavik.android.core.tabs.service.net.NetworkService;
import com.caltavik.android.core.tabs.service.parsers.SummaryParser;
import com.caltavik.android.core.tabs.service.parsers.SummaryParserTransport;

import java.io.InputStream;

public class SummaryService {

	private final Context context;
	private final String url;

	public SummaryService(Context context, String url) {
		this.context = context;
		this.url = url;
	}

	public SummaryParserTransport downloadSummaries() {
		InputStream input = null;

		// When the download yields no stream, null goes straight to the parser.
		input = NetworkService.download(context, this.url);
		return this.parseSummaries(input);
	}

	private SummaryParserTransport parseSummaries(InputStream input) {
		return new SummaryParser(input).parse();
	}

}
