/*
 * Requests streetlight data from a remote service, working asynchronously in stages. send() reuses
 * a user token shared by all instances while it is under 115 minutes old; otherwise it first
 * downloads a new token, and the token response routes on requestType. For light requests, asset
 * and incident lists download in parallel, and once both have arrived each asset becomes a
 * Streetlight, marked as reported when an incident names it. Callers must set the completion
 * listener, params and request type before send.
 */
package com.caltavik.android.core.tabs.service;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.caltavik.android.cfgmgr.CfgMgr;
import com.caltavik.android.core.tabs.model.Streetlight;
import com.caltavik.android.core.util.AsyncHttpDownloadTask;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EventListener;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SLORequest {
	/**
	 * The token and its start time are static, so one token serves every SLORequest instance until
	 * it is renewed.
	 */
	private static String token;
	private static double expiryStartSeconds;
	/**
	 * Renewal comes 5 minutes before the 120-minute expiry requested in the token URL, so a
	 * request does not go out with a token the server has just dropped.
	 */
	public static final int tokenExpiryMinutes = 115; // determines how long before we automatically request next token

	public static final String SLO_MSG_INCIDENT = "We are aware of a problem with this light.";
	
	/**
	 * This URL is built once, when the class loads, from the configured username.
	 */
	private static final String SLO_URL_TOKEN = "https://www.service.example/WCFService/IFCommonService.svc/json/usertoken?username=" + CfgMgr.getInstance().sloUsername + "&password=&expiryminutes=120";
	
	/**
	 * The %s receives the URL-encoded token, and the trailing "&" lets the serialized params be
	 * appended directly.
	 */
	private static final String SLO_URL_ASSETS = "https://www.service.example/WCFService/IFAssetService.svc/json/visiblepoints?usertoken=%s&";
	private static final String SLO_URL_INCIDENTS = "https://www.service.example/WCFService/IFIncidentService.svc/json/visiblepoints?usertoken=%s&";
	private static final String SLO_URL_REPORT_INCIDENT = "https://www.service.example/WCFService/IFIncidentService.svc/json/reportincident?usertoken=%s&";
	
	// assets in this request
	private JSONArray assets;

	// incidents in this request
	private JSONArray incidents;
	
	// markers parsed from this request
	private ArrayList<Streetlight> streetlights = new ArrayList<Streetlight>();

	// download listener
	private SLODownloadListener downloadListener = new SLODownloadListener();

	// key-value parameters (keys should be valid SLO params)
	private HashMap<String, String> params;
	
	// type of request
	private int requestType;
	public final static int REQUEST_TYPE_TOKEN = 1;
	public final static int REQUEST_TYPE_ASSETS = 2;
	public final static int REQUEST_TYPE_ASSET_DETAILS = 3;
	public final static int REQUEST_TYPE_INCIDENTS = 4;
	public final static int REQUEST_TYPE_REPORT_INCIDENT = 5;
	
	// completion listener (parent that uses this class)
	private SLORequestCompletionListener completionListener;
	
	
	/**
	 * Each call starts its own task, so the asset and incident downloads run at the same time; the
	 * tag tells the shared listener which response it received.
	 */
	public void download(String url, int tag) {
		AsyncHttpDownloadTask task = new AsyncHttpDownloadTask();
		task.setTimeoutSeconds(15);
		task.setTag(tag);
		task.setAsyncHttpDownloadTaskListener(this.downloadListener);
		task.execute(new String[]{url});
	}

	private final class SLODownloadListener implements AsyncHttpDownloadTask.AsyncHttpDownloadTaskListener {

		@Override
		public void onSuccess(ByteArrayOutputStream baos, int tag) {
			String bytes = baos.toString();
			
			if (tag == REQUEST_TYPE_TOKEN) { // token request; remove quotes from response
				// The token arrives as a quoted string, so the first and last characters are
				// dropped and backslashes removed before URL-encoding for the query. For example,
				// "a\/b" in quotes becomes a/b, then a%2Fb.
				String s = bytes.substring(1, bytes.length() - 1);				
				s = s.replaceAll("\\\\", "");
				try {
					token = URLEncoder.encode(s, "utf-8");
				} catch (UnsupportedEncodingException e) {					
					e.printStackTrace();
				}
				expiryStartSeconds = System.currentTimeMillis() / 1000;
				// Any type other than details or report, including REQUEST_TYPE_INCIDENTS, falls
				// to getLights.
				switch(requestType) { // route to appropriate endpoint
				case REQUEST_TYPE_ASSET_DETAILS:
					getAssetDetails();
					break;
				case REQUEST_TYPE_REPORT_INCIDENT:
					reportIncident();
					break;
				case REQUEST_TYPE_ASSETS:
				default:
					getLights();
					break;
				}
			}
			else if (tag == REQUEST_TYPE_ASSET_DETAILS) { // not implemented yet
				
			}
			else if (tag == REQUEST_TYPE_REPORT_INCIDENT) {
				// A successful report passes null instead of a list.
				completionListener.onSuccess(null, requestType);
			}
			else {			
			
				try {
					if (tag == REQUEST_TYPE_ASSETS) {
						// The two responses may arrive in either order; each is stored, and the
						// first one falls through with no callback until its partner is also
						// non-null.
						assets = (JSONArray)new JSONTokener(bytes).nextValue();
					} 
					else if (tag == REQUEST_TYPE_INCIDENTS) {
						incidents = (JSONArray)new JSONTokener(bytes).nextValue();
					}
					if (assets != null && incidents != null) { // both requests finished; parse data from assets into markers
						for (int i = 0; i < assets.length(); i++) {
							JSONObject jo = assets.getJSONObject(i);
							Streetlight light = new Streetlight();							
							String lightId = jo.getString("id");														
							light.setLightId(lightId);
							// The service's "y" is the latitude and "x" the longitude, matching
							// LatLng's (lat, lng) order.
							light.setCoordinate(new LatLng(jo.getDouble("y"), jo.getDouble("x")));							
							light.setStatus(1); // working
							light.setPoleNumber(jo.getString("polenumber"));
							// optInt gives 0 when orgid is absent, whereas a missing id, x, y or
							// polenumber throws JSONException and fails the whole request.
							light.setOrgId(jo.optInt("orgid"));
							
							streetlights.add(light);
							
							// Each asset scans every incident, so the cost grows with assets ×
							// incidents; the first assetID match sets status 2 and stops the scan.
							for (int j = 0; j < incidents.length(); j++) {
								JSONObject incident = incidents.getJSONObject(j);
								if (incident.getString("assetID").equals(lightId)) {
									light.setStatus(2); // reported outage
									break;
								}
							}
						}						
						completionListener.onSuccess(streetlights, requestType);
						return;
					}			
				} catch (JSONException e) {
					e.printStackTrace();
					completionListener.onFailure(requestType);
				} catch (Exception e) {
					e.printStackTrace();
					completionListener.onFailure(requestType);
				}
			}
						
		}

		@Override
		public void onFailure(AsyncHttpDownloadTask.AsyncHttpDownloadTaskError error, int tag) {
			Log.e("appcore", "SLORequest download error: " + error.getErrorMessage());
			// A failure of any stage, the token download included, is reported under the caller's
			// request type.
			completionListener.onFailure(requestType);
		}
		
	}
	
	
	public void send() {
		// Every callback path calls the listener, so sending without one would fail later on a
		// background result.
		if (this.completionListener == null) {
			Log.e("appcore", "SLORequest: completionListener must be set");
			return;
		}
		
		// The results are reset so that lists left from an earlier send cannot satisfy the
		// both-arrived check at once.
		this.assets = null;
		this.incidents = null;
		this.streetlights = new ArrayList<Streetlight>();
		
		// are we within expiry window of token?
		double d = Math.floor((System.currentTimeMillis() / 1000 - expiryStartSeconds) / 60); // minutes
		Log.d("apc", "minutes since we got last SLO token: " + d);
		if (token == null || d < 0 || d >= tokenExpiryMinutes) {
			Log.d("apc", "Getting SLO token");
			this.download(String.format(SLO_URL_TOKEN, token), REQUEST_TYPE_TOKEN);
		}		
		else {			
			if (requestType == REQUEST_TYPE_ASSET_DETAILS) { // not implemented yet
				getAssetDetails();
			}
			else if (requestType == REQUEST_TYPE_REPORT_INCIDENT) {
				reportIncident();
			}
			else {
				getLights();
			}
		}
	}
	
	/**
	 * Builds "key=value" pairs joined by "&" with no trailing separator, e.g. {a=1, b=2} gives
	 * "a=1&b=2"; order follows HashMap iteration, and values go in as they are, unencoded. Params
	 * must be set, since size() is called on them.
	 */
	private String serializeParams() {
		String serialized = "";
		int i = 0;
		int size = this.params.size();
		// serialize parameters as GET params
		for (Map.Entry<String, String> entry : this.params.entrySet()) {
			String key = entry.getKey();
			String val = entry.getValue();			
			serialized += String.format("%s=%s%s", key, val, i++ < size - 1 ? "&" : "");
		}
		return serialized;
	}
	private void reportIncident() {
		String serializedParams = this.serializeParams();
		String url = String.format(SLO_URL_REPORT_INCIDENT, token);
		url += serializedParams;
		this.download(url, REQUEST_TYPE_REPORT_INCIDENT);
	}
	
	private void getLights() {
		String serializedParams = this.serializeParams();
		String visiblepoints = String.format(SLO_URL_ASSETS, token);
		String incidents = String.format(SLO_URL_INCIDENTS, token);
		visiblepoints += serializedParams;
		incidents += serializedParams;
		// Both downloads go out before either returns; the listener builds the lights only after
		// the second of the two has arrived.
		this.download(visiblepoints, REQUEST_TYPE_ASSETS);
		this.download(incidents, REQUEST_TYPE_INCIDENTS);
	}
	
	private void getAssetDetails() {
		// not implemented yet
	}

    /**
     * The caller's callback: onSuccess receives the built lights for light requests and null for
     * incident reports.
     */
    public interface SLORequestCompletionListener extends EventListener {
    	
    	// success
        public void onSuccess(ArrayList<Streetlight> streetlights, int requestType);
        
        // fail
        public void onFailure(int requestType);
    }


	public int getRequestType() {
		return requestType;
	}

	public void setRequestType(int requestType) {
		this.requestType = requestType;
	}

	public HashMap<String, String> getParams() {
		return params;
	}

	public void setParams(HashMap<String, String> params) {
		this.params = params;
	}

	public SLORequestCompletionListener getCompletionListener() {
		return completionListener;
	}

	public void setCompletionListener(
			SLORequestCompletionListener completionListener) {
		this.completionListener = completionListener;
	}
}
