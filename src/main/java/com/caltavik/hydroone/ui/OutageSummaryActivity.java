/*
 * Loads outage summaries in the background when the device has enough network coverage, then tells
 * the screen's handler which list to show. The task first lets the SCDataTask base fetch data
 * using "metadata.xml", then parses two JSON files: data.js for the totals and generation date,
 * and report.js for the area tree. Everything is parsed into local values and written into the
 * inherited fields only after the whole parse succeeds. A failure partway therefore leaves the
 * previous data in place. Whether the task succeeds or fails, onPostExecute calls
 * summaryLoadingDone, which posts the list message chosen by the selected tab.
 */
package com.caltavik.hydroone.ui;

import android.os.Message;

import com.caltavik.android.core.tabs.Util;
import com.caltavik.android.core.tabs.model.Summary;
import com.caltavik.android.core.tabs.service.SCDataTask;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;
import com.caltavik.hydroone.CfgMgr;
import com.caltavik.hydroone.R;

import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OutageSummaryActivity extends com.caltavik.android.core.tabs.ui.OutageSummaryActivity {

	@Override
	protected void reloadSummaries() {
		// When coverage is too low, only a toast is shown: no task runs and summaryLoadingDone is
		// not called, so the handler gets no list message.
		boolean coveredNetwork = ConnectivityStatus.isCoverageSufficient(this);
		if (coveredNetwork) {			
			ProgressDialog.show(this, "", "", true, true, null);
			SummarySCDataTask getAreaSummary = new SummarySCDataTask(CfgMgr.getInstance().summaryURL, "metadata.xml");
			// The single empty-string argument is handed on unchanged to the base doInBackground.
			getAreaSummary.execute("");
		}
		else {
			Util.showToast(OutageSummaryActivity.this, "We could not establish a network connection. " +
					"Please ensure you are connected to the Internet and try again.");
		}
	}
	
	private class SummarySCDataTask extends SCDataTask {
		
		public SummarySCDataTask(String dataURL, String metaDataFileName) {
			super(dataURL, metaDataFileName);
		}
		
		@Override
		protected String doInBackground(String... arg0) {
			String errMsg = super.doInBackground(arg0);
			// A non-empty result from the base step is treated as an error message and returned as
			// is, so neither file is parsed.
			if (errMsg.length() > 0) {
				hasConnection = false;
				return errMsg;
			}
			// The metadata arrived, so later failures mean unusable data, not a lost connection.
			hasConnection = true;
			
			// Both lists are built locally so the shared fields are replaced only when parsing
			// reaches the assignments below.
			Vector<Summary> newSuperAreas = new Vector<Summary>();
			Vector<Summary>  newSubAreas = new Vector<Summary> ();
			try {
				JSONObject rootJson;
				JSONTokener tokener;

				// get the totals and the date from the data file
				String dataFileStr = getDataFileString("/data.js");
				tokener = new JSONTokener(dataFileStr);
				// The cast assumes the file's top-level value is an object; anything else throws
				// ClassCastException, which the catch below turns into the error message.
				rootJson = (JSONObject)tokener.nextValue();
				JSONObject data = rootJson.getJSONObject("file_data");
				String newTotalCustomers = data.getString("total_customers");
				String newTotalOutages = data.getString("total_outages");
				String newDateGenerated = data.getString("date_generated");

				// get the areas from the report file
				String reportFileStr = getDataFileString("/report.js");
				tokener = new JSONTokener(reportFileStr);
				rootJson = (JSONObject)tokener.nextValue();
				
				data = rootJson.getJSONObject("file_data");
				JSONObject currCusAffObj = data.getJSONObject("curr_custs_aff");
				JSONArray superAreaArr = currCusAffObj.getJSONArray("areas");
				// Only the first entry of the outer "areas" array is read. For example,
				// [{areas:[A{areas:[a1,a2]}, B{areas:[b1]}]}] yields superAreas [A, B] and
				// subAreas [a1, a2, b1].
				JSONObject superAreaObj = superAreaArr.getJSONObject(0);
				JSONArray subAreaArr = superAreaObj.getJSONArray("areas");

				for (int idx = 0; idx < subAreaArr.length(); idx++) 
				{
					JSONObject summaryObj = subAreaArr.getJSONObject(idx); 
					Summary summary = new Summary();
					summary.setAreaName(summaryObj.getString("area_name"));
					summary.setCustomersOut(summaryObj.getString("custs_out"));
					summary.setEstimatedRestoration(summaryObj.getString("etr"));
					summary.setTotalCustomers(summaryObj.getString("total_custs"));
					
					newSuperAreas.add(summary);

					//add the secondary areas
					JSONArray secondaryAreaArr = summaryObj.getJSONArray("areas");
	                // Each first-level area must carry an "areas" array, even an empty one; if it
	                // is missing, getJSONArray throws and the whole load fails.
	                for(int i = 0; i < secondaryAreaArr.length(); i++){
	                    JSONObject secondaryAreaObj = secondaryAreaArr.getJSONObject(i);
	                    Summary area = new Summary();
	                    area.setAreaName(secondaryAreaObj.getString("area_name"));
	                    area.setCustomersOut(secondaryAreaObj.getString("custs_out"));
	                    area.setEstimatedRestoration(secondaryAreaObj.getString("etr"));
	                    area.setTotalCustomers(secondaryAreaObj.getString("total_custs"));
						
	                    newSubAreas.add(area);
	                }
				}
				
				totalCustomers = newTotalCustomers;
				totalOutages = newTotalOutages;
				dateGenerated = newDateGenerated;
				// summaries and subAreas end up pointing to the same vector.
				summaries = newSubAreas;
				superAreas = newSuperAreas;
				subAreas = summaries;

				// hasData depends only on the second-level areas, so super areas that have no
				// children still leave hasData false.
				if (summaries != null && !summaries.isEmpty()){
					hasData = true;
				}
				else{
					hasData = false;
				}
			}
			catch(Exception e) {
				// hasConnection stays true here, since the metadata did arrive; the exception's
				// message becomes the task result.
				dataAvailable = false;
				e.printStackTrace();
				errMsg = e.getMessage();
			}
			return errMsg;			
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// This runs after the base onPostExecute on both the success and the error path.
			summaryLoadingDone();		
		}
	}
	
	/**
	 * Signals the handler once the task has finished, whether it succeeded or failed, with the
	 * message of the selected tab's list.
	 */
	private void  summaryLoadingDone(){
		Message m = new Message();
		// The super-summary list is requested when the right tab is selected; otherwise the plain
		// list is requested.
		m.obj = findViewById(R.id.rightTab).isSelected() ? SET_LIST_SUPERSUMMARIES_MESSAGE : SET_LIST_MESSAGE;
		getHandler().sendMessage(m);
	}	
	
}
