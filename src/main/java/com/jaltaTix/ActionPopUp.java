package com.jaltaTix;
import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.amazon.geo.mapsv2.MapFragment;
import com.c.AppConfig;
import com.c.ContactInfo;
import com.c.KeyValue;
import com.paptap.pt120698a.R;
import com.elnerio.api.internal.exceptions.ZoozException;
import app.device.DeviceInfo;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionPopUp extends BaseActivity{
	
	/**
	 * Holds one form field's views together with its type, data type, required flag and column
	 * name.
	 */
	public static class FieldHolder {
	    public EditText input;
	    public TextView label;
	    public TextView subtitleLabel;
	    public TextView detailLabel;
	    public ImageView icon;
	    public Spinner spinner;
	    public RadioGroup radioGroup;
	    public String fieldType;
	    public String dataType;
	    public String requiredFlag;
	    public String columnName;
	}
	
	private static ZoozException lastError = null;
	
	LinearLayout appDetailsLayout;
	LinearLayout overlayLayout2;
	View cellView;
	HashMap<String,Object> dataMap;
	JSONObject detailsJson;
	
	float endY;
	boolean animated;
	int cellHeight;
	int cellHeight2;
	
	LinearLayout formContainer;
	TextView textTitle;
	TextView textSubtitle;
	TextView textInfo;
	TextView textStatus;
	boolean isDirty;
	
	ImageLoader imageLoader2;
	
	private String clientIp;
	private String merchantId;
	private String programId;
	private String redirectUrl;
	private String apiSecret;
	private String sessionToken;
	
	private boolean creditCardSelected;
	private boolean hasLocation;
	private String eventFilter;
	private JSONArray cartItems;
	private String eventTitle;
	
	private KeyValue appointmentType;
	private ContactInfo selectedEmployee;
	private String mapApi;
	private String mapKey;
	
	com.google.android.gms.maps.c_2 mapView;
	MapFragment mapFragment;
	JSONObject jsonResponse;
	
	String customerId;
	String appointmentTime;
	String appointmentNote;
	Cursor customerCursor;
	LinearLayout headerLayout;
	DatabaseHelper database2;
	
	ArrayList<HashMap<String,String>> cartRows;
	ArrayList<HashMap<String,String>> customerFields;
	Spinner countrySpinner;
	Spinner locationSpinner;
	ListView buttonList;
	
	String paymentMethodToken="";
	String paymentToken="";
	String cvvNumber="";
	String currentCode="0";
	
	final int requestCode;
	final int actionUpdate;
	String saveMode;
	
	private final MessageHandler handler;
	
	ArrayList<HashMap<String,Object>> fields;
	String paymentType;
	String cardNumber;
	String payerEmail;
	MeetingAdapter appointmentAdapter;
	
	String address;
	boolean busy;
	boolean isLoading;
	boolean initialized;
	String customerEmail;
	boolean newOrder;
	String cardCvv;
	
	private String baseUrl;
	private String apiBaseUrl;
	private String appEnvironment;
	private String apiKey;
	private boolean isRetry;
	
	ArrayList<ContactInfo> employees;
	ArrayList<KeyValue> categories;
	ArrayList<HashMap<String,String>> locationItems;
	int employeeIndex;
	int categoryIndex;
	
	/**
	 * "0" in paymentType and cardNumber means nothing is selected, and the spinners skip restoring
	 * a selection while they hold it.
	 */
	public ActionPopUp() {
		requestCode = 1;
		actionUpdate = 2;
		saveMode = "insert";
		handler = new MessageHandler(this);
		fields = new ArrayList<HashMap<String,Object>>();
		paymentType = "0";
		cardNumber = "0";
		payerEmail = "";
		appointmentAdapter = null;
		address = "";
		busy = false;
		isLoading = false;
		initialized = false;
		customerEmail = "";
		newOrder = false;
		cardCvv = "";
		baseUrl = "https://app.elnerio.com/";
		apiBaseUrl = "https://api.elnerio.com";
		appEnvironment = "YOUR_ZOOZ_APP_ID";
		apiKey = "YOUR_ZOOZ_APP_KEY";
		isRetry = false;
		employees = new ArrayList<ContactInfo>();
		categories = new ArrayList<KeyValue>();
		locationItems = new ArrayList<HashMap<String,String>>();
		employeeIndex = 0;
		categoryIndex = 0;
	}
    
    /**
     * Fills the location spinner from customerFields. Picking a different location reloads the
     * employee list and refreshes meetings if results are showing.
     */
    private void setupLocationSpinner() {
		
		database2 = new DatabaseHelper(this);
		
		locationSpinner.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getThemeColor()), PorterDuff.Mode.SRC_IN);
		
		if (customerFields!=null){
			
			ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(this,customerFields,
					R.layout.custom_spinner_item_text, 
					new String[] {"_value"},
			        new int[] {R.id.text1});
			
			locationSpinner.setAdapter(adapter);
					
			// "0" means no location is stored yet, so the selection is restored only when an id is
			// present.
			if (!cardNumber.equals("0")) {
				int position = AppUtils.indexOfId(customerFields, String.valueOf(cardNumber));
				locationSpinner.setSelection(position);
			}
			
			locationSpinner.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event){
			    	//hide keyboard
			    	AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE),v.getWindowToken());
			        // Returning false leaves the touch unconsumed, so the spinner still opens its
			        // dropdown after the keyboard is hidden.
			        return false;
			    }
			});
			
			locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view,
		            int position, long id) {
		        
					// The tag is compared with the stored id because the spinner also fires this
					// callback when its adapter is set and after the programmatic selection above;
					// reselecting the current id therefore triggers no reload.
					if(view.getTag()!=null && !view.getTag().toString().equals(cardNumber))
					{
						
						cardNumber=view.getTag().toString();
						
						loadLocations(); // new data
						
				        LinearLayout resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
						if (resultLayout.getVisibility()==View.VISIBLE){
							loadAppointments();
						}
					}
			        
			    }
	
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});
			
		} else {  // go to prev activity
			// Without location data this screen cannot continue, so result 3 is returned to the
			// caller and the activity closes.
			setResult(3, null);
			finish();
		}
        
	}
	
	/**
	 * Fetches employees for the location id held in cardNumber, storing them in cartRows on a
	 * worker thread.
	 */
	private void loadLocations(){
		
		// The network call runs off the UI thread. The handler gets message 3 on success and 7 on
		// any exception.
		new Thread(new Runnable() {
            @Override
            public void run() {
					
	                		try {
					
	                			cartRows = ServerApi.getEmployees(AppConfig.ThemeSettings.getBizId(),cardNumber,ActionPopUp.this);
					    		
	                			handler.sendEmptyMessage(3);
					    		
	                		} catch(Exception ex) {ex.printStackTrace();handler.sendEmptyMessage(7);}
	                
				}

        }).start();
		
	}
	
	/**
	 * Fills the employee spinner from cartRows. Picking a different employee reloads
	 * customerFields and refreshes meetings if results are showing.
	 */
	private void setupEmployeeSpinner() {
		
		database2 = new DatabaseHelper(this);
		
		countrySpinner.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getThemeColor()), PorterDuff.Mode.SRC_IN);
		
		if (cartRows!=null){
			
			ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(this,
					cartRows,
					R.layout.custom_spinner_item_text, 
					new String[] {"_value"},
			        new int[] {R.id.text1});
			
			countrySpinner.setAdapter(adapter);
			
			if (!paymentType.equals("0")) {
				int position = AppUtils.indexOfId(cartRows, String.valueOf(paymentType));
				countrySpinner.setSelection(position);
			}
			
			countrySpinner.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event){
			    	//hide keyboard
			    	AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE),v.getWindowToken());
			        return false;
			    }
			});
			
			countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view,
		            int position, long id) {
					
					// Same guard as the location spinner, so a repeat of the current selection
					// does not reload.
					if(view.getTag()!=null && !view.getTag().toString().equals(paymentType ))
					{
						
						paymentType=view.getTag().toString();
						
						fetchCustomerFields(); // new data
						
						LinearLayout resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
						if (resultLayout.getVisibility()==View.VISIBLE){
							loadAppointments();
						}
						
					}
			        
			    }
	
			    @Override
			    public void onNothingSelected(AdapterView<?> parent) {
			    }
			});
			
		} else {  // go to prev activity
			// With no employee data, result 3 is returned and the activity closes.
			setResult(3, null);	finish();
		}
		
	}
	
	/**
	 * Hides the search button and loads available meetings for the chosen filters, showing a
	 * blocking progress dialog while it runs.
	 */
	private void loadAppointments(){
		
		// At least one filter, an employee or an appointment type, must be chosen before
		// searching.
		if ((selectedEmployee == null) && (appointmentType == null)){
			
            AppUtils.showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),AppUtils.getStringPreference("menu_label_328", this),"error");
		
		} else {
		
			final TextView searchButton = (TextView)findViewById(R.id.searchButton);
			
			searchButton.setVisibility(View.GONE);
		    
			if (!AppUtils.isNetworkAvailable(this)){
			    	
			    AppUtils.showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),AppUtils.getStringPreference("menu_label_15", this),"error");
			    
			} else {
			    	    
			    // The dialog is indeterminate and cannot be cancelled by the user.
			    progressDialog = ProgressDialog.show(this, "", AppUtils.getStringPreference("menu_label_234", this), true, false);
				
				new Thread(new Runnable() {
	                @Override
	                public void run() {
						
		                		try {
					
		                			// A missing filter is sent as an empty string rather than
		                			// null.
		                			String empAddress="";
		                			String meetTypeId="";
		                			
		                			if (selectedEmployee!=null){
		                				empAddress=selectedEmployee.getAddress();
		                			}
		                			
		                			if (appointmentType!=null){
		                				meetTypeId = appointmentType.getValue();
		                			}
		                			
		                			// The result replaces fields entirely. The handler is then
		                			// told with message 5, and on failure errorMessage is set
		                			// before message 7.
		                			fields = ServerApi.getMeetingsList(AppConfig.ThemeSettings.getBizId(),empAddress,meetTypeId,payerEmail,ActionPopUp.this);
		                			
		                			// now update list
		                			handler.sendEmptyMessage(5);
				    		
		                		} catch(Exception ex) {errorMessage=AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);handler.sendEmptyMessage(7);}
		                
					}

	        	}).start();
		} 
		}
		
	}
	
	/**
	 * Wires the meeting details panel and its create button, then either shows the results list or
	 * falls back to the search form.
	 */
	private void showAppointmentDetails(){
		
		final ImageLoader imageLoader = new ImageLoader(this);
		
		final LinearLayout resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
		appDetailsLayout=(LinearLayout)findViewById(R.id.appDetais);
		overlayLayout2 = (LinearLayout)findViewById(R.id.overlayShade);
		
		TextView txtSpReqs= (TextView)appDetailsLayout.findViewById(R.id.textDetailsEvents);
		txtSpReqs.setText(AppUtils.getStringPreference("menu_label_218", this));
		
		TextView txtLbl = (TextView)appDetailsLayout.findViewById(R.id.textSpecReq);
		txtLbl.setText(AppUtils.getStringPreference("menu_label_219", this));
		
		txtLbl = (TextView)appDetailsLayout.findViewById(R.id.txtAddToCalendar);
		txtLbl.setText(AppUtils.getStringPreference("menu_label_235", this));

		TextView closeButton=(TextView)appDetailsLayout.findViewById(R.id.btn_close);
		closeButton.setText(AppUtils.getStringPreference("menu_label_60", this));
		closeButton.setBackgroundResource(R.drawable.rounded_text);
		closeButton.getBackground().setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_IN);
			closeButton.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				// 2 is InputMethodManager.HIDE_NOT_ALWAYS.
				imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
				
				appDetailsLayout.setVisibility(View.GONE);
				overlayLayout2.setVisibility(View.GONE);
				
			}
			
			});
				
		TextView selectButton=(TextView)appDetailsLayout.findViewById(R.id.btn_setmeet);
		selectButton.setText(AppUtils.getStringPreference("menu_label_236", this)); // create meeting
		selectButton.setBackgroundResource(R.drawable.rounded_transparent);
		
		((GradientDrawable)selectButton.getBackground()).setColor(Color.parseColor("#555555"));
				 
		// The meeting is created on a worker thread using the ids held in the detail views' tags
		// and the tapped cell's time range.
		selectButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(final View v) {
					
					cellView=v;
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 2);
					
					new Thread(new Runnable() {
		                @Override
		                public void run() {
						
							TextView textDetailsMeeting = (TextView)appDetailsLayout.findViewById(R.id.textDetailsMeeting);
							TextView textDetailsWith = (TextView)appDetailsLayout.findViewById(R.id.textDetailsWith);
							EditText editRequest= (EditText)appDetailsLayout.findViewById(R.id.edittextRequest);	
							
						   String sAppointmentType = textDetailsMeeting.getTag().toString();
						   String sAsigneeId = textDetailsWith.getTag().toString();
				  
						   // the cell tag holds "start,end"
						   String[] sTimes = cellView.getTag().toString().split(",");

						   // The device id is used as the customer id for the new meeting.
						   customerId = DeviceInfo.deviceId;
					    	
					    	try {
					    		
								dataMap=ServerApi.createMeeting(AppConfig.ThemeSettings.getBizId(),sAsigneeId, sAppointmentType, textDetailsMeeting.getText().toString(), sTimes[0], sTimes[1], customerId, editRequest.getText().toString(), ActionPopUp.this);
								
								// save to local db
								if ((dataMap.get("code").toString()).equals("0")){
									
									database2 = new DatabaseHelper(ActionPopUp.this);
		    						
		        					// Each value goes through sqlEscapeString, which wraps it in
		        					// single quotes and doubles any inner quote, so O'Neil is
		        					// written as 'O''Neil'. "insert or replace" overwrites an
		        					// existing row only when a unique or primary key conflicts.
		        					String cmdSql=String.format("insert or replace into tbl_events "+
		          				   		"(meet_id, meet_biz_id, meet_emp_id "+
		          				   		", meet_emp_name , meet_type_id "+
		          				   		", meet_type_name , meet_start_timestamp "+
		          				   		", meet_end_timestamp, meet_cust_name) "+
		        					 "values (%s,%s,%s,%s,%s,%s,%s,%s,%s)", 
		        					 DatabaseUtils.sqlEscapeString(String.valueOf(dataMap.get("meeting_id"))),
		        					 DatabaseUtils.sqlEscapeString(String.valueOf(AppConfig.ThemeSettings.getBizId())),
		        					 DatabaseUtils.sqlEscapeString(sAsigneeId),
		        					 DatabaseUtils.sqlEscapeString(textDetailsWith.getText().toString()),
		        					 DatabaseUtils.sqlEscapeString(sAppointmentType),
		        					 DatabaseUtils.sqlEscapeString(textDetailsMeeting.getText().toString()),
		        					 DatabaseUtils.sqlEscapeString(sTimes[0]),
		        					 DatabaseUtils.sqlEscapeString(sTimes[1]),
		        					 DatabaseUtils.sqlEscapeString("")); // customer name
		        							
		        					database2.executeSql(cmdSql);	
									
								}
					    		
							} catch (IOException e) {
								
								if (e.getMessage()!=null){
									Log.e("error", e.getMessage());
								}
								
							}
							
						    // Message 6 is sent in every case, whether creation succeeded,
						    // returned a non-zero code, or threw an IOException.
						    handler.sendEmptyMessage(6);				    	
		                						
						}

	        		}).start();
					
				}
				
			});

		ImageView imgCal=(ImageView)appDetailsLayout.findViewById(R.id.imgCalendarDetails);
		ImageView imgClock=(ImageView)appDetailsLayout.findViewById(R.id.imgClockDetails);
		
    	imageLoader.loadDrawableAsync(String.format("%s/templates/%s/calendar.svg", AppUtils.getStringPreference("paptapUrl", this),AppConfig.ThemeSettings.getThemeName()), "calendar.svg", imgCal,String.format("theme/%s",AppConfig.ThemeSettings.getThemeName()),"#555555",16,14);
    	imageLoader.loadDrawableAsync(String.format("%s/templates/%s/clock.svg", AppUtils.getStringPreference("paptapUrl", this),AppConfig.ThemeSettings.getThemeName()), "clock.svg", imgClock, String.format("theme/%s",AppConfig.ThemeSettings.getThemeName()),"#555555",14,14);
    	
		// A first row whose meet_emp_id is "error" marks an empty or failed search. The search
		// form is shown again instead of the list.
		if (fields.get(0).get("meet_emp_id").equals("error")){
			
			resultLayout.setVisibility(View.GONE);
			LinearLayout searchLayout = (LinearLayout)findViewById(R.id.searchLayout);
			searchLayout.setVisibility(View.VISIBLE);

			TextView textError = (TextView)findViewById(R.id.textError);
			textError.setText(AppUtils.getStringPreference("menu_label_49", this)); // no results
			
		} else {
		
		resultLayout.setVisibility(View.VISIBLE);
		
		appointmentAdapter = new MeetingAdapter(this,fields,R.layout.appointment_selector);
		appointmentAdapter.detailsPanel=appDetailsLayout;
		appointmentAdapter.detailsActions=overlayLayout2;
		
		buttonList.setAdapter(appointmentAdapter);
		appointmentAdapter.notifyDataSetChanged();
		
		final ViewTreeObserver viewTreeObserver = resultLayout.getViewTreeObserver();
		    
		      if (viewTreeObserver.isAlive()) {
		    	  
		          viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		              @Override
		              public void onGlobalLayout() {
		            	  // removeOnGlobalLayoutListener exists only from API 16. Below that the
		            	  // listener stays attached and keeps firing, so the animated flag is what
		            	  // limits the slide to one run.
		            	  if (Build.VERSION.SDK_INT >= 16) {
		            		  resultLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            	  }
		                  
		                  // Only the first non-zero measured height is kept. Later layouts do not
		                  // change endY.
		                  if (endY==0) endY=resultLayout.getHeight();
		                  
		                  // slide the list in from the bottom, once
		                  if (!animated) {
		                      	animated = true;
								// The Y deltas are relative to the laid-out position. Starting at
								// getY() and ending at 0 slides the list up into place, so with
								// getY() of 300 it begins 300px lower. Fill-after keeps it at its
								// final position.
								TranslateAnimation slide = new TranslateAnimation(resultLayout.getX(),resultLayout.getX(),resultLayout.getY(), 0);
						        slide.setDuration(700);
						        slide.setFillAfter(true);
						        resultLayout.startAnimation(slide);
		                      }
		                   }
		              });
		     }
		
		}
		
	}
	
	/**
	 * Saves to the device calendar only when the checkbox is ticked. Otherwise it returns result 2
	 * and finishes.
	 */
	private void saveToCalendar(){
		
		final CheckBox checkBoxSave = (CheckBox)appDetailsLayout.findViewById(R.id.checkBoxSaveLocal);
		
		if (checkBoxSave.isChecked()){
			
			// Both calendar permissions must be granted. Otherwise they are requested with code 2
			// and the method returns early, so addToCalendar is not called and the details panel
			// stays open.
			if ((ContextCompat.checkSelfPermission(this,
                   Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) || ((ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED))){

       	            ActivityCompat.requestPermissions(this,
       	                    new String[]{Manifest.permission.READ_CALENDAR,Manifest.permission.WRITE_CALENDAR},
       	                    2);
       	            return;
           }

        	   addToCalendar();
        	   
		} else {  // return
  		  // Result 2 means the meeting was not saved to the device calendar.
  		  setResult(2, null);
          finish();
		}
		appDetailsLayout.setVisibility(View.GONE);
		
	}

}
