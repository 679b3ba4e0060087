/*
 * Shows outage summaries in a list: a background thread downloads them, and a Handler draws them
 * on the UI thread. onResume starts a download and an optional repeating Timer, whose ticks move
 * back to the UI thread to reload again; onPause cancels the Timer. GetSummariesThread writes the
 * totals, timestamp, lists and three status flags into fields, then posts a message naming the
 * selected tab's list. SummaryActivityHandler reads those flags to choose a toast or to fill the
 * totals and a SummaryAdapter, then resets the flags. Tab taps redraw from lists already held, and
 * header taps re-sort the current list with one comparator per column and move the arrow icons to
 * show the direction.
 */
package com.caltavik.android.core.tabs.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltavik.android.R;
import com.caltavik.android.core.tabs.Settings;
import com.caltavik.android.core.tabs.model.Summary;
import com.caltavik.android.core.tabs.service.SummaryService;
import com.caltavik.android.core.tabs.service.net.ConnectivityStatus;
import com.caltavik.android.core.tabs.service.parsers.SummaryParserTransport;
import com.caltavik.android.core.tabs.widgets.ProgressDialog;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class OutageSummaryActivity extends ListActivity {
	
	/**
	 * Row layout inflated by every SummaryAdapter built in this activity, whether by the handler
	 * or by a header tap.
	 */
	public int summaryRowLayoutId = R.layout.summaryrow;
	protected Toast toast;
	protected SummaryActivityHandler handler;
	private Timer timer;
	protected String totalCustomers;
	protected String totalOutages;
	/**
	 * The list shown and re-sorted by header taps; the download thread sets it, then the handler
	 * replaces it with superAreas or subAreas according to the tab message.
	 */
	protected Vector<Summary> summaries;
	/**
	 * superAreas and subAreas are only replaced together, when a download carries super summaries;
	 * otherwise they keep their earlier values.
	 */
	protected Vector<Summary> superAreas;
	protected Vector<Summary> subAreas;
	/**
	 * Message bodies posted to the handler, which tells them apart with equals.
	 */
	protected final String SET_LIST_MESSAGE = "SETLIST";
	protected final String SET_LIST_SUPERSUMMARIES_MESSAGE = "SETLIST_SUPERSUMS";
	protected String dateGenerated = null;
	protected static boolean layoutOverridden = false;
	protected int currentUpArrowId = 0;
	protected int currentDownArrowId = 0;
	ArrayList<Integer> cout_itn = new ArrayList<Integer>();
	/**
	 * Status flags written by the download thread and by tab taps, read and then reset by the
	 * handler to false, false and true, so each message starts from the no-network case unless its
	 * sender sets them again.
	 */
	protected boolean hasConnection 	= false;
	protected boolean hasData = false;
	protected boolean dataAvailable = true;

	
	/**
	 * Only dialog id that onCreateDialog builds.
	 */
	protected final static int DIALOG_NO_NETWORK = 1;
	protected final static String MSG_NO_NETWORK = "We could not establish a network connection. Please ensure you are connected to the Internet and try again.";
	protected final static String MSG_DATA_UNAVAILABLE = "Summary outage data is currently unavailable. Please try again in a few minutes.";
	/**
	 * Matched exactly against the transport's error text to tell "server answered but has no data"
	 * apart from a missing response.
	 */
	protected final static String ERR_DATA_UNAVAILABLE = "Data Unavailable";
	protected final static String MSG_NO_OUTAGES = "There are no outages currently.";	
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.summary);
		// The handler must exist before any download starts, because GetSummariesThread posts
		// through getHandler(); built here, it delivers its messages on the UI thread.
		setHandler(new SummaryActivityHandler());
		// The left tab starts selected, so the first download is drawn with SET_LIST_MESSAGE, the
		// sub-area list.
		findViewById(R.id.leftTab).setSelected(true);
		findViewById(R.id.rightTab).setSelected(false);
		initializeOnClickListeners();
    }	
	
	@Override
	public void onStart() {		
		super.onStart();
	};
	
	@Override
	public void onStop() {	
		super.onStop();
	};
	
	@Override
	protected void onResume() {
		if(! Settings.isProduction)
			Log.d(Settings.APP_NAME, "SummaryActivity resumed");
		// Each resume downloads once and creates a new Timer; onPause cancels it, so at most one
		// timer runs while the activity is in front.
		reloadSummaries();
		scheduleTimer();
		super.onResume();
	}

	@Override
	protected void onPause() {
		if(! Settings.isProduction)
			Log.d(Settings.APP_NAME, "SummaryActivity paused");
		// Stops further ticks while the activity is hidden; the next onResume schedules a fresh
		// Timer.
		cancelTimer();
		super.onPause();
	}
  
  @Override
  protected Dialog onCreateDialog(int id) {
    // Any id other than DIALOG_NO_NETWORK returns null, so no dialog is created for it.
    switch(id) {
      case DIALOG_NO_NETWORK:
        
      return new AlertDialog.Builder(OutageSummaryActivity.this)
        .setMessage(MSG_NO_NETWORK)
        .setCancelable(false)
        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
          // The button does nothing beyond the dismiss an AlertDialog button gives by default;
          // with setCancelable(false) it is the only way to close the dialog.
          public void onClick(DialogInterface dialog, int id) {
          }
        })
        .create();
      
      default:
        return null;
      }
  }
  
  private void scheduleTimer(){
	  // The interval is in milliseconds: 300000 logs as "5 minutes" after dividing by 60000. Zero
	  // or a negative value schedules nothing.
	  int timerInterval = Settings.getSummaryRefreshInterval();
	  if(timerInterval > 0) {
		  if(! Settings.isProduction)
			  Log.i(Settings.APP_NAME, "Scheduling auto refresh timer for every " + 
					  timerInterval/(60*1000) + " minutes..");
		  timer = new Timer();
		  // The first tick comes one interval after scheduling and then repeats every interval;
		  // the task runs on the Timer's own thread, hence the hop through scheduledReload.
		  timer.schedule(new TimerTask() {		
			@Override
			public void run() {
				scheduledReload();	
			}
		}, timerInterval, timerInterval);
	  }
  }
  
  private void cancelTimer(){
	  // timer stays null when no interval was set; a cancelled Timer is left in the field, and
	  // cancelling it again has no effect.
	  if(timer != null)
		  timer.cancel();
	  if(! Settings.isProduction)
		  Log.i(Settings.APP_NAME, "Cancelling auto refresh timer..");
  }
  
  /**
   * A single Runnable reused for every tick; it runs reloadSummaries on the UI thread, where the
   * progress dialog and toast must be shown.
   */
  private Runnable scheduledReloadTick = new Runnable() {
	@Override
	public void run() {
		reloadSummaries();
	}
  };
  
  private void scheduledReload(){
	  runOnUiThread(scheduledReloadTick);
  }
  
  protected void reloadSummaries() {	  
	  // Without sufficient coverage no thread starts; the current list stays on screen and only
	  // the toast appears.
	  if (ConnectivityStatus.isCoverageSufficient(this)) {			    	  
    	  // Dismissed by the handler once GetSummariesThread has posted its message.
    	  ProgressDialog.show(this, "", "", true, false, null);    	  
    	  new GetSummariesThread().start();
      }
      else {
  			showToast(MSG_NO_NETWORK);
  	  }
  }
  
  /**
   * A header gets a listener only when its column is shown, its sort setting is on and the view
   * exists in the layout; untapped headers never change order.
   */
  protected void initializeOnClickListeners(){
	  if(Settings.showZipCol()){
		  TextView zipHeader = (TextView) findViewById(R.id.header_zip_textview);
		  if (zipHeader != null && Settings.sortZipCol()) {
			  zipHeader.setOnClickListener(new ZipCodeOnClickListener());
		  }
      }
	  if(Settings.showCountyCol()){ 
		  TextView countyHeader = (TextView) findViewById(R.id.header_county_textview);
		  if (countyHeader != null && Settings.sortCountyCol()) {
			  countyHeader.setOnClickListener(new CountyOnClickListener());
		  }
      }
	  if(Settings.showUtilityCol()){ 
		  TextView utilityHeader = (TextView) findViewById(R.id.header_utility_textview);
		  if (utilityHeader != null && Settings.sortUtilityCol()) {
			  utilityHeader.setOnClickListener(new UtilityOnClickListener());
		  }
	  }
	  if(Settings.showCustomersAffectedCol()){ 
	      TextView customersAffectedHeader = (TextView) findViewById(R.id.header_customers_affected_textview);
	      if (customersAffectedHeader != null && Settings.sortCustomersAffectedCol()) {
		      customersAffectedHeader.setOnClickListener(new CustomersAffectedOnClickListener());
	      }
	  }
	  if(Settings.showCustomersServedCol()){ 
	      TextView customersServedHeader = (TextView) findViewById(R.id.header_customers_served_textview);
	      if (customersServedHeader != null && Settings.sortCustomersServedCol()) {
		      customersServedHeader.setOnClickListener(new CustomersServedOnClickListener());
	      }
	  }
	  if(Settings.showStateCol()){ 
	      TextView stateHeader = (TextView) findViewById(R.id.header_state_textview);
	      if (stateHeader != null && Settings.sortStateCol()) {
	    	  stateHeader.setOnClickListener(new StateOnClickListener());
	      }
	  }
	  if(Settings.showEtrCol()){ 
		  TextView etrHeader = (TextView) findViewById(R.id.header_etr_textview);
	      if (etrHeader != null && Settings.sortEtrCol()) {
		      etrHeader.setOnClickListener(new ETROnClickListener());
	      }
	  }
  }
  
  protected void showToast(CharSequence message) {
		  // Cancels the previous toast so a new message replaces it instead of waiting behind it.
		  if (toast != null) {
			  toast.cancel();
		  }		  
		  toast = Toast.makeText(getApplicationContext(), 
				  				message, 
				  				Toast.LENGTH_LONG);
		  toast.setGravity(Gravity.CENTER, 0, 0);		  
		  toast.show();
  }
  
  /**
   * Keeps the text after the first '[' and removes every ']': "[1234]" splits into "" and "1234]",
   * giving "1234". Text with no '[' yields one piece, split[1] throws, and the input comes back
   * unchanged, so "1234" stays "1234".
   */
  protected String splitData(String json)
  {
	  String[] split = null;
	  String return_data = "";
	  try {
		  split = json.split("\\[");
		  return_data = split[1].replace("]", "");		  
	  } catch (Exception ex) {
		  ex.printStackTrace();
		  return_data = json;
	  }	  
	  return return_data;
  }
  
  public String formatGroupingData(int data){
	  // Groups digits by three: 1234567 becomes "1,234,567", 0 becomes "0".
	  DecimalFormat format  = new DecimalFormat("#,###,###");    
	  return format.format(data);			
  }
  
  public String formatGroupingData(String data){
	  // parseInt throws NumberFormatException on text such as "1,234" or anything with "<", so
	  // callers must pass plain digits.
	  return formatGroupingData(Integer.parseInt(data));			
  }
  
  public String formatGroupingData(long data){
	  // intValue keeps only the low 32 bits, so a long above 2,147,483,647 prints as a different
	  // number.
	  return formatGroupingData(Long.valueOf(data).intValue());		
  }
  
  protected boolean shouldBeAscending(ImageView upArrow, ImageView downArrow){
	  
	  // Reads the direction from the arrows: with neither shown (a column tapped for the first
	  // time, or after another column was sorted) or with the down arrow shown, sort ascending;
	  // with the up arrow shown, descending. Since ascending shows the up arrow, repeated taps
	  // alternate.
	  if((upArrow.getVisibility() == View.GONE) && (downArrow.getVisibility() == View.GONE)) return true; 
	  else {
  		if(downArrow.getVisibility() == View.VISIBLE)
  		  return true;
  		else
  		  return false;
	  }   
  }
  
  /**
   * For each shown column, both arrows are hidden and only the tapped column gets one back;
   * columns turned off in Settings are left alone.
   */
  protected void setVisibilityOfRowArrows(int showingArrowsTextViewHeaderId, boolean ascending){
	  
	    if(Settings.showZipCol())
	    	showHideArrows(R.id.header_zip_up_arrow, R.id.header_zip_down_arrow, showingArrowsTextViewHeaderId, R.id.header_zip_textview, ascending	);
  	  
	    if(Settings.showCountyCol())
	    	showHideArrows(R.id.header_county_up_arrow, R.id.header_county_down_arrow, showingArrowsTextViewHeaderId, R.id.header_county_textview, ascending);
	    
	    if(Settings.showUtilityCol())
	    	showHideArrows(R.id.header_utility_up_arrow, R.id.header_utility_down_arrow, showingArrowsTextViewHeaderId, R.id.header_utility_textview, ascending);
	    
	    if(Settings.showStateCol())
	    	showHideArrows(R.id.header_state_up_arrow, R.id.header_state_down_arrow, showingArrowsTextViewHeaderId, R.id.header_state_textview, ascending);
	   
	    if(Settings.showCustomersAffectedCol())
	    	showHideArrows(R.id.header_customers_affected_up_arrow, R.id.header_customers_affected_down_arrow, showingArrowsTextViewHeaderId, R.id.header_customers_affected_textview, ascending);
	   
	    if(Settings.showCustomersServedCol())
	    	showHideArrows(R.id.header_customers_served_up_arrow, R.id.header_customers_served_down_arrow, showingArrowsTextViewHeaderId, R.id.header_customers_served_textview, ascending);
	    
	    if(Settings.showEtrCol())
	    	showHideArrows(R.id.header_etr_up_arrow, R.id.header_etr_down_arrow, showingArrowsTextViewHeaderId, R.id.header_etr_textview, ascending);

  }
  
  protected void showHideArrows(int upArrowId, int downArrowId, int showingArrowsTextViewHeaderId, int showingArrowsFor, boolean ascending){
	  
	    ImageView upArrow = (ImageView) findViewById(upArrowId);
	    ImageView downArrow = (ImageView) findViewById(downArrowId);
	    
	    if((upArrow != null) && (downArrow != null))
	    {
	    	upArrow.setVisibility(View.GONE);
	  	  	downArrow.setVisibility(View.GONE);	  	  
	  	  
	  	  	// showingArrowsFor is this column's header id, so only the tapped header's arrows
	  	  	// reappear.
	  	  	if(showingArrowsTextViewHeaderId == showingArrowsFor)
	  	  	{
	  	  		if(ascending) 
	  	  			upArrow.setVisibility(View.VISIBLE);
	  	  		else 
	  	  			downArrow.setVisibility(View.VISIBLE);
	  	  	}
	    }
  }

  /**
   * Bubble sort, in place, over the first arr_length values: an earlier value is swapped when it
   * is greater, so they end smallest first. It returns each new slot's original position: {3,1,2}
   * with length 3 becomes {1,2,3} and returns {1,2,0}. Slots past arr_length keep their value and
   * index. arr_length must not exceed input_arr.length.
   */
  public static int[] desc_srt(int[] input_arr,int arr_length) 
  {  
      int temp, tempValue, out_itn;
      int[] arr_index=new int[input_arr.length];//store the initial indexes.
      for(out_itn=0;out_itn<input_arr.length;out_itn++) 
      { //initializing array with index.
         arr_index[out_itn]=out_itn;
      }
      //bubble sort over the first arr_length elements.
      for(int outerdex = 0; outerdex < arr_length; outerdex++) 
      {  
         for(int i = 1 ; i < arr_length - outerdex; i++) 
         {   
             if(input_arr[i-1] > input_arr[i]) 
             {
               tempValue=input_arr[i-1];   //saving the i-1th element.
               temp=arr_index[i-1];   //saving the i-1th index.
               input_arr[i-1] = input_arr[i];     //swapping the elements.
               arr_index[i-1]=arr_index[i];
               input_arr[i] = tempValue;     //assigns the saved i-1th element.
               arr_index[i]=temp;    //assigns the saved i-1th index.                               
             }
          } //end for()
      }//end for()
      
    return arr_index;
    
  } 
  
  /**
   * Same bubble sort, but it swaps when the earlier value is smaller, so values end largest first:
   * {3,1,2} becomes {3,2,1} and returns {0,2,1}.
   */
  public static int[] ascending_srt(int [] input_arr,int arr_length) 
  {   
      int temp,tempValue,out_itn;
      int[] arr_index=new int[input_arr.length];//store the initial indexes.
      for(out_itn=0;out_itn<input_arr.length;out_itn++) 
      { //initializing array with index.
          arr_index[out_itn]=out_itn;
      }
      //bubble sort over the first arr_length elements.
      for(int outerdex = 0; outerdex < arr_length; outerdex++) 
      {
         for(int i = 1 ; i < arr_length - outerdex; i++) 
         {   
             if(input_arr[i-1] < input_arr[i]) 
             {
               tempValue=input_arr[i-1];   //saving the i-1th element.
               temp=arr_index[i-1];   //saving the i-1th index.
               input_arr[i-1] = input_arr[i];     //swapping the elements.
               arr_index[i-1]=arr_index[i];
               input_arr[i] = tempValue;     //assigns the saved i-1th element.
               arr_index[i]=temp;    //assigns the saved i-1th index.
             }
          } //end for()
      }//end for()
      
      return arr_index;  
    }  
  
  /**
   * Its public void name(View) form is the signature an android:onClick layout attribute calls.
   */
  public void BackOnClickListener(View v){finish();}

	
	/**
	 * Tapping the tab already selected does nothing. Otherwise the selected states and images are
	 * swapped, the zip header is relabelled, and the lists already downloaded are redrawn without
	 * starting a new download.
	 */
	public void TabsOnClickListener(View v){
		
		int rId = v.getId();
		switch(rId){
		
		case R.id.rightTab:
			if(!v.isSelected()){
				v.setSelected(true);
				((ImageView)v)
					.setImageDrawable(this.getResources()
					.getDrawable(R.drawable.tab_region_on));
				findViewById(R.id.leftTab).setSelected(false);
				((ImageView) findViewById(R.id.leftTab))
					.setImageDrawable(this.getResources()
					.getDrawable(R.drawable.tab_district_off));
				// Shown before the message is posted; the handler dismisses it after drawing.
				ProgressDialog.show(this, "", "");
				TextView zip_header = ((TextView) findViewById(R.id.header_zip_textview));
				zip_header.setText(this.getResources().getString(R.string.summary_zip_lbl2));
				// The handler runs this message after the click returns, on the same UI thread.
				Message msg = new Message();
				msg.obj = SET_LIST_SUPERSUMMARIES_MESSAGE;
				// The flags are forced so handleMessage reaches the list branch, once a download has
				// filled the lists; before that it shows the no-network toast. The handler resets
				// them after drawing.
				dataAvailable = true;
				hasConnection = getSummaries() != null;
				hasData = getSummaries() != null;
				handler.sendMessage(msg);			
			}
			break;
		// Mirror of the right tab: district images, the first zip label and the sub-area list.
		case R.id.leftTab:
			if(!v.isSelected()){
				v.setSelected(true);
				((ImageView)v)
					.setImageDrawable(this.getResources()
					.getDrawable(R.drawable.tab_district_on));
				findViewById(R.id.rightTab).setSelected(false);
				((ImageView) findViewById(R.id.rightTab))
					.setImageDrawable(this.getResources()
					.getDrawable(R.drawable.tab_region_off));
				ProgressDialog.show(this, "", "");
				TextView zip_header = ((TextView) findViewById(R.id.header_zip_textview));
				zip_header.setText(this.getResources().getString(R.string.summary_zip_lbl));
				Message msg = new Message();
				msg.obj = SET_LIST_MESSAGE;
				dataAvailable = true;
				hasConnection = getSummaries() != null;
				hasData = getSummaries() != null;
				handler.sendMessage(msg);			
			}
			break;
		
		}
	}
  
  //-------------------------------------------------------------------------------------------//
  //------------------------------------------ INNER CLASSES------------------------------------//
  protected final class StateOnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      // Same steps for every header listener: skip if nothing is loaded, sort a copy so summaries
      // keeps its order, show it, then set the arrows that the next tap reads.
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_state_up_arrow), (ImageView) findViewById(R.id.header_state_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  // Collections.sort is stable, so rows with equal states keep their previous relative order.
	  Collections.sort(summaryFromListView, new SummaryStateComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_state_textview, ascending);
    }
  }
  
  protected final class SummaryStateComparator implements Comparator<Summary>
  {
	  private final boolean ascending; 
	  public SummaryStateComparator(boolean ascending)
	  {	this.ascending = ascending;  }
      public int compare(Summary o1, Summary o2) 
      {
    	// Ignores case, so "ohio" and "Ohio" compare equal; descending order swaps the operands.
    	if(ascending)
      		return o1.getState().compareToIgnoreCase(o2.getState());
      	else
      		return o2.getState().compareToIgnoreCase(o1.getState());
      }
  }
  
  protected final class ETROnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_etr_up_arrow), (ImageView) findViewById(R.id.header_etr_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  Collections.sort(summaryFromListView, new SummaryETRComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_etr_textview, ascending);
    }
  }
  
  protected final class SummaryETRComparator implements Comparator<Summary>
  {
	  private final boolean ascending; 
	  public SummaryETRComparator(boolean ascending)
	  {	this.ascending = ascending;  }
      public int compare(Summary o1, Summary o2) 
      {
    	// ETR is compared as text, so "10:00" sorts before "9:00" because '1' comes before '9';
    	// descending negates the ascending result.
    	if(ascending)
      		return o1.getEstimatedRestoration().compareToIgnoreCase(o2.getEstimatedRestoration());
      	else
      		return o1.getEstimatedRestoration().compareToIgnoreCase(o2.getEstimatedRestoration())*(-1);
      }
  }
  
  protected final class CustomersServedOnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_customers_served_up_arrow), (ImageView) findViewById(R.id.header_customers_served_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  Collections.sort(summaryFromListView, new SummaryCustomersServedComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_customers_served_textview, ascending);
    }
  }
  
  protected final class SummaryCustomersServedComparator implements Comparator<Summary>
  {
	  private final boolean ascending; 
	  public SummaryCustomersServedComparator(boolean ascending)
	  {	this.ascending = ascending;  }
      public int compare(Summary o1, Summary o2) 
      {
    	// Each call parses both totals: with o1 500 and o2 200, diff is -300, so descending puts
    	// 500 first; ascending flips it to 300 and puts 200 first. Non-numeric text throws
    	// NumberFormatException.
    	int i1 = Integer.parseInt(o1.getTotalCustomers());
    	int diff = Integer.parseInt(o2.getTotalCustomers()) - i1;
    	if(ascending)
    		diff *= (-1);
    	return diff;
      }
  }    
  
  protected final class CustomersAffectedOnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_customers_affected_up_arrow), (ImageView) findViewById(R.id.header_customers_affected_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  Collections.sort(summaryFromListView, new SummaryCustomersAffectedComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_customers_affected_textview, ascending);
    }
  }
  
  protected final class SummaryCustomersAffectedComparator implements Comparator<Summary>
  {
	  private final boolean ascending; 
	  public SummaryCustomersAffectedComparator(boolean ascending)
	  {	this.ascending = ascending;  }
      public int compare(Summary o1, Summary o2) 
      {
    	String o1Str = o1.getCustomersOut();
		// Any text containing "<" compares as the value 4, after 3 and before 5, so parseInt never
		// sees the "<".
		String o1StrToInt = (o1Str.contains("<")) ? "4" : o1Str;
		String o2Str = o2.getCustomersOut();
		String o2StrToInt = (o2Str.contains("<")) ? "4" : o2Str;  
		Integer o1int = Integer.parseInt(o1StrToInt);
	    Integer o2int = Integer.parseInt(o2StrToInt);
	    if(ascending)
	    	return o1int.compareTo(o2int);	
	    else
	    	return o2int.compareTo(o1int);
      }
  }
  
  protected final class ZipCodeOnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      // Zip and county both sort by area name, which the adapter puts in both columns.
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_zip_up_arrow), (ImageView) findViewById(R.id.header_zip_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  Collections.sort(summaryFromListView, new SummaryAreaNameComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_zip_textview, ascending);
    }
  }
  
  protected final class CountyOnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_county_up_arrow), (ImageView) findViewById(R.id.header_county_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  Collections.sort(summaryFromListView, new SummaryAreaNameComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_county_textview, ascending);
    }
  }
  
  protected final class UtilityOnClickListener implements OnClickListener {
	@Override
	public void onClick(View v) {
      if(getSummaries() == null) return;
      boolean ascending = shouldBeAscending((ImageView) findViewById(R.id.header_utility_up_arrow), (ImageView) findViewById(R.id.header_utility_down_arrow));
	  ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(getSummaries());
	  Collections.sort(summaryFromListView, new SummaryUtilityComparator(ascending));
	  ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 1);
	  setListAdapter(adapter);
  	  setVisibilityOfRowArrows(R.id.header_utility_textview, ascending);
    }
  }
  
  protected final class SummaryUtilityComparator implements Comparator<Summary>
  {
	  private final boolean ascending; 
	  public SummaryUtilityComparator(boolean ascending)
	  {	this.ascending = ascending;  }
      public int compare(Summary o1, Summary o2) 
      {
    	if(ascending)
      		return o1.getUtility().compareToIgnoreCase(o2.getUtility());
      	else
      		return o2.getUtility().compareToIgnoreCase(o1.getUtility());
      }
  }

  /**
   * Also used by the handler with true for the default order of a freshly drawn list.
   */
  protected final class SummaryAreaNameComparator implements Comparator<Summary>
  {
	  private final boolean ascending; 
	  public SummaryAreaNameComparator(boolean ascending)
	  {	this.ascending = ascending;  }
      public int compare(Summary o1, Summary o2) 
      {
    	if(ascending)
      		return o1.getAreaName().compareToIgnoreCase(o2.getAreaName());
      	else
      		return o2.getAreaName().compareToIgnoreCase(o1.getAreaName());
      }
  }
  
  /**
   * Checks the flags in a fixed order (connection, then availability, then data); the first one
   * that fails shows its toast, and the list is drawn only when all three pass.
   */
  public class SummaryActivityHandler extends Handler {		
	  
		@Override
		public void handleMessage(Message msg) {
			// Both senders put one of the two String constants in obj.
			String msg_txt = (String) msg.obj;			
            if (!hasConnection) {
            	showToast(MSG_NO_NETWORK);
			}
            else if (!dataAvailable) {
  				showToast(MSG_DATA_UNAVAILABLE);
  			}
  			else if (!hasData) {
  				showToast(MSG_NO_OUTAGES);
  			}  			
  			else if(msg_txt.equals(SET_LIST_MESSAGE) || (msg_txt.equals(SET_LIST_SUPERSUMMARIES_MESSAGE))) {

				String totalCustomersTxt = getTotalCustomers();
				// Totals are unwrapped and then grouped: "[12345]" gives "12345", then "12,345".
				// Text that still isn't plain digits throws here.
				totalCustomersTxt = splitData(totalCustomersTxt);
				totalCustomersTxt = formatGroupingData(totalCustomersTxt);
				((TextView) findViewById(R.id.t_affectedtxt))
					.setText(totalCustomersTxt);
				String totalOutagesTxt = getTotalOutages().trim();
				totalOutagesTxt = splitData(totalOutagesTxt);
				totalOutagesTxt = formatGroupingData(totalOutagesTxt);
				((TextView) findViewById(R.id.t_outtxt))
					.setText(totalOutagesTxt);
				// From here, summaries is the list that header sorts work on.
				if(msg_txt.equals(SET_LIST_SUPERSUMMARIES_MESSAGE))
					summaries = superAreas;
				else
					summaries = subAreas;
				ArrayList<Summary> summaryFromListView = new ArrayList<Summary>(summaries);
				// A fresh draw always sorts ascending by area name; the arrows are left as they
				// were.
				Collections.sort(summaryFromListView, new SummaryAreaNameComparator(true));

				if(Settings.showSummaryLastUpdatedTimestamp()){
					((TextView) findViewById(R.id.summary_timestamp))
					.setText("Last updated: " + dateGenerated + " EST");	
				}

				// The last argument is 0 here and 1 from header sorts; getView never reads it.
				ListAdapter adapter = new SummaryAdapter(summaryFromListView, summaryRowLayoutId, 0);
				setListAdapter(adapter);
			}
  			
  			// Runs after the toast and list branches alike, so a stale success can't be reused by
  			// a later message.
  			hasData = false;
			hasConnection = false;
			dataAvailable = true;
		
        // Dismissed in every branch, pairing with the show in reloadSummaries or in a tab tap.
        ProgressDialog.dismissDialog();
	  }
	}
  
  protected String getTotalCustomers() {
	  return totalCustomers;
  }
  
  protected String getTotalOutages() {
	  return totalOutages;
  }
  
  protected Vector<Summary> getSummaries() {
	  return summaries;
  }	
  
  protected void setHandler(SummaryActivityHandler newHandler) {
	  this.handler = newHandler;
  }
  
  protected SummaryActivityHandler getHandler() {
	  return handler;
  }
  
  /**
   * Runs the download off the UI thread; the fields it sets are read by the handler once the
   * message arrives.
   */
  private class GetSummariesThread extends Thread {
		
		@Override
		public void run() {
			SummaryParserTransport summaryPTO = null;
			String url_param = getIntent().getStringExtra("summary_url_param_key");
			// The URL comes from the launching Intent; url_id is 1 when that extra is absent.
			int url_id = getIntent().getIntExtra("summary_url_id_key", 1);
			String url = new String(Settings.getSummaryUrl(url_param, url_id));
			if(!Settings.isProduction)
				Log.d("ifactor", "::::::::::::::summaries url: " + url);			
			SummaryService supplier = new SummaryService(OutageSummaryActivity.this, url);
			summaryPTO = supplier.downloadSummaries();
			// Only hasData is set here; hasConnection keeps its reset value of false, so the
			// handler shows the no-network toast.
			if(summaryPTO == null){
				hasData = false;
			}
			else if (summaryPTO.getError() != null && summaryPTO.getError().equals(ERR_DATA_UNAVAILABLE)) {
				hasConnection = true;
				dataAvailable = false;
			}
			else{
				hasConnection = true;
				hasData = true;
				totalCustomers = summaryPTO.getTotalCustomers();
				totalOutages = summaryPTO.getTotalOutages();
				dateGenerated = summaryPTO.getDateGenerated();
				summaries = summaryPTO.getSummaries();
				// Without super summaries, superAreas and subAreas keep whatever the last download
				// set.
				if(summaryPTO.superSummaries != null){
					superAreas = summaryPTO.superSummaries;
					subAreas = summaryPTO.getSummaries(); 
				}
				// A null or empty list leads to the no-outages toast rather than an empty list.
				if(summaries==null || summaries.isEmpty()){
					hasData = false;
				}
			}
			Message msg = new Message();
			// The list of the selected tab is drawn: super areas under the right tab, else sub-areas.
			msg.obj = findViewById(R.id.rightTab).isSelected() ? SET_LIST_SUPERSUMMARIES_MESSAGE : SET_LIST_MESSAGE;
			getHandler().sendMessage(msg);
		}
  }
  
  /**
   * ArrayAdapter over the given list; getView fills one row per summary, reusing recycled rows.
   */
  protected class SummaryAdapter extends ArrayAdapter<Summary> {

	    ArrayList<Summary> items;
	    int resource;
	    int id_2;

	    public SummaryAdapter(ArrayList<Summary> _items, int _resource, int _id_2) {
	      super(OutageSummaryActivity.this, _resource, _items);
	      items = _items;
	      resource = _resource;
	      id_2 = _id_2;
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	 
	      View view = convertView;
	      
	      // Inflates only when there is no recycled row; every shown field is set again below,
	      // because a recycled row still carries the previous row's text.
	      if (view == null) {
	        LayoutInflater inflater = getLayoutInflater();
	        view = inflater.inflate(resource, null);
	      }
	      
	      Summary summary = getItem(position);
	      
	      if(Settings.showZipCol()) {
		      TextView zip =  (TextView) view.findViewById(R.id.zip_txt);
		      if (zip != null)
		    	  zip.setText(summary.getAreaName());
	      }
	      
	      if(Settings.showCountyCol()) {
		      TextView county =  (TextView) view.findViewById(R.id.county_txt);
		      if (county != null) 
		    	  county.setText(summary.getAreaName());
	      }
	      
	      if(Settings.showUtilityCol()) {
		      TextView utility =  (TextView) view.findViewById(R.id.utility_txt);
	    	  if (utility != null){
	    		  utility.setText(summary.getUtility());
	    	  }
	      }
	      
	      if(Settings.showStateCol()) {
		      TextView state =  (TextView) view.findViewById(R.id.state_txt);
		      if (state != null)
				  state.setText(summary.getState());
	      }
	      
	      if(Settings.showCustomersAffectedCol()) {
		      TextView affected =  (TextView) view.findViewById(R.id.affected_txt);
			  String cOut = summary.getCustomersOut();
		      if (affected != null) {
		    	  // Text with "<" is shown as it is, because formatGroupingData would throw on it;
		    	  // other values are grouped, so "12345" shows as "12,345".
		    	  if(cOut.contains("<"))
		    		  affected.setText(cOut);
		    	  else
		    		   affected.setText(formatGroupingData(cOut));
		      }
	      }
	      
	      if(Settings.showCustomersServedCol()) {
		      TextView served =  (TextView) view.findViewById(R.id.served_txt);
		      if (served != null)
		    	  served.setText(formatGroupingData(summary.getTotalCustomers()));
	      }
	      
	      if(Settings.showEtrCol()) {
		      TextView etr =  (TextView) view.findViewById(R.id.etr_txt);
		      if (etr != null)
		    	  etr.setText(summary.getEstimatedRestoration());
	      }
	      
	      return view;
	    }
  }
	  
  
/**
 * Home and Map listeners both just finish this activity.
 */
protected class HomeClickListener implements OnClickListener{
  	@Override
  	public void onClick(View arg0){ 
  		finish();
  	}
}
protected class InformationClickListener implements OnClickListener{
  	@Override
  	public void onClick(View arg0){ 
  		// Opens ContactUsActivity on top; this activity stays on the back stack.
  		Intent startNewActivity =  new Intent(OutageSummaryActivity.this, ContactUsActivity.class);
  		OutageSummaryActivity.this.startActivity(startNewActivity);		
  	}      
}
protected class MapClickListener implements OnClickListener{
  	@Override
  	public void onClick(View arg0){ 
  		finish();
  	}
}  
}
