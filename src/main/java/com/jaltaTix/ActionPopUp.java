/*
 * Drives one activity that shows one of five screens, picked by the "Layout" extra: a map of the
 * business address, a customer details form, a cart checkout with card or redirect payment, a
 * full-screen push message, or an appointment booking screen. onCreate inflates the layout and
 * starts its setup. Server calls run on plain threads or a PaymentTask, and each reports back by
 * posting an integer code to MessageHandler, which runs the next step on the UI thread. Workers
 * and UI share fields such as errorMessage, jsonResponse, paymentToken, dataMap and the chosen
 * employee and meeting type, and each worker writes them before posting its code. The caller reads
 * the outcome from setResult codes: 2 after a saved order or meeting, 3 when a list cannot load, 4
 * on back, close, an empty cart or a refused location permission, and 1 or 123 from handler
 * messages.
 */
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
import android.view.LayoutInflater;
import android.view.View.OnClickListener;
import com.c.AppConfig.ThemeSettings;
import com.c.CartDatabase;
import com.c.CartDatabase.CartSummary;
import com.google.android.gms.maps.GoogleMap;
import devTools.CardValidator;
import java.util.Locale;
import org.json.JSONException;
import android.view.animation.Animation;
import android.widget.HorizontalScrollView;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.widget.RadioButton;
import com.elnerio.api.external.control.ControllerConfiguration;
import com.elnerio.api.external.requests.AbstractPaymentMethod;
import com.elnerio.api.external.requests.AddPaymentMethod;
import com.elnerio.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import java.io.OutputStreamWriter;
import android.graphics.drawable.ColorDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.CalendarContract;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import com.amazon.geo.mapsv2.AmazonMap;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import devTools.InfoWindowAdapter;
import devTools.InfoWindowAdapterV2;
import java.util.Calendar;
import java.util.List;
import android.app.AlertDialog;
import android.text.method.LinkMovementMethod;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ScrollView;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import com.elnerio.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.elnerio.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.elnerio.common.client.ecomm.utils.UniqueTransactionId;
import java.lang.ref.WeakReference;

/**
 * Many members used here are not declared in this class and come from BaseActivity: errorMessage,
 * progressDialog, paramsMap, bitmap, imageLoader, pushId, bizId, applyTheme, dismissProgress,
 * expand, collapse and handlePictureResult. errorMessage carries failure text: a worker sets it,
 * then posts a code whose handler branch shows it in a toast.
 */
public class ActionPopUp extends BaseActivity{
	
	/**
	 * Holds one form field's views together with its type, field id, required flag and column
	 * name.
	 */
	public static class FieldHolder {
	    public EditText input;
	    public TextView label;
	    public TextView requiredMark;
	    public TextView detailLabel;
	    public ImageView icon;
	    public Spinner spinner;
	    public RadioGroup radioGroup;
	    /**
	     * fieldType is the trimmed cfi_type of the field definition. It picks both the inflated
	     * layout customer_<type> and the branch in addCustomerField and btn_save_customer that
	     * reads the value: textfieldname, textfieldemail, textfieldphone, date, radiobox, combobox
	     * or image.
	     */
	    public String fieldType;
	    /**
	     * fieldId is the trimmed cfi_field_id. Several ids carry rules: "7" is the country
	     * combobox, "5" is the region combobox that depends on it, "13" must hold a valid email
	     * when filled, and a radiobox with id "1" gets two fixed labels.
	     */
	    public String fieldId;
	    /**
	     * requiredFlag "1" makes an empty value block saving. For the region row the required mark
	     * shows only while country "1" is selected.
	     */
	    public String requiredFlag;
	    /**
	     * columnName is f_db_name from tbl_Fields. It names both the tbl_Customers column and the
	     * paramsMap key the field is saved under.
	     */
	    public String columnName;
	}
	
	/**
	 * Static so PaymentTask can record a failure of the card post on its worker thread and read it
	 * back in onPostExecute. postPayment clears it before each attempt, so an old error cannot
	 * fail a new payment.
	 */
	private static ZoozException lastError = null;
	
	/**
	 * The details panel of one meeting slot and the shade behind it. showAppointmentDetails looks
	 * both up, and its close button hides them.
	 */
	LinearLayout appDetailsLayout;
	LinearLayout overlayShade;
	/**
	 * The select button of the details panel, kept after the click so the booking thread and
	 * addToCalendar can read its "start,end" tag.
	 */
	View cellView;
	/**
	 * Reply of ServerApi.createMeeting. Message 6 reads its "code", and on failure its
	 * "localized_no" picks the error label.
	 */
	HashMap<String,Object> dataMap;
	/**
	 * showMap reads results[0].geometry.location from this object only when geocoding leaves
	 * latitude at 0. A null value is caught there as a NullPointerException.
	 */
	JSONObject detailsJson;
	
	/**
	 * Height of resultLayout taken on its first layout pass. Hiding the results slides them down
	 * by this many pixels so they leave through the bottom.
	 */
	float endY;
	/**
	 * Set once the results list has slid in. While it is true, tapping an employee or meeting type
	 * cell first slides the results out, and the change buttons animate the list away before
	 * resetting.
	 */
	boolean animated;
	int cellHeight;
	/**
	 * Height of the meeting type strip before it collapses; resetAppointmentView animates the
	 * strip back to this height.
	 */
	int meetingStripHeight;
	
	/**
	 * Holds one inflated row per customer field, each tagged with its FieldHolder. The save loop
	 * and the country listener walk these children by index.
	 */
	LinearLayout formContainer;
	TextView textTitle;
	TextView textSubtitle;
	TextView textInfo;
	TextView textStatus;
	boolean needsShipping;
	
	/**
	 * Loader for employee pictures and the calendar icon of the booking screen.
	 * setupAppointmentScreen creates it before populateEmployees uses it.
	 */
	ImageLoader imageLoader2;
	
	/**
	 * Public address read in submitPayment2 from the URL in the "ipUrl" preference. It is sent
	 * with card sales and with the final order, and is "" when that read fails.
	 */
	private String clientIp;
	/**
	 * merchantId and programId come from theme settings in onCreate for the purchase layout.
	 * programId both filters loadPaymentProcessors and is sent as a header on every payment
	 * request.
	 */
	private String merchantId;
	private String programId;
	/**
	 * Page returned by a successful authorizePayment reply; showPaymentPage loads it in the
	 * WebView.
	 */
	private String redirectUrl;
	private String apiSecret;
	private String sessionToken;
	
	/**
	 * Ids from the launching intent. reloadLists selects the matching employee and meeting type
	 * after every fetch, and the first message 14 animates them in.
	 */
	private String preSelectedEmployeeId;
	/**
	 * JSON items that startPayment builds from the cart. submitPayment sends them again as the
	 * "items" parameter of the order, so startPayment must have run first.
	 */
	private JSONArray cartItems;
	private String preSelectedMeetingTypeId;
	
	/**
	 * Current meeting type and employee of the booking screen; null means not chosen. Each filters
	 * the other's list in reloadLists, and both feed loadAppointments.
	 */
	private KeyValue appointmentType;
	private ContactInfo selectedEmployee;
	private String mapApi;
	private String mapKey;
	
	/**
	 * Google map from the support fragment. It stays null when AppUtils.isKindleFire() is true,
	 * and mapFragment is used instead.
	 */
	GoogleMap mapView;
	MapFragment mapFragment;
	/**
	 * Last parsed reply of the payment server. submitPayment2 and the commitPayment thread write
	 * it, and submitPayment reads the capture, authorization and reconciliation codes from its
	 * responseObject.
	 */
	JSONObject jsonResponse;
	
	/**
	 * Customer key for tbl_Customers and for server uploads: the "cust_id" extra, or
	 * DeviceInfo.deviceId when that extra is missing.
	 */
	String customerId;
	/**
	 * pushHtml and pushMessage come from intent extras and are rendered by showPushScreen.
	 */
	String pushHtml;
	String pushMessage;
	/**
	 * Row of tbl_Customers for customerId, queried by initCustomerForm or setupViews. Its row
	 * count decides insert versus update, and its columns prefill the fields.
	 */
	Cursor customerCursor;
	/**
	 * Results panel of the booking screen. onCreate looks it up so the change buttons and
	 * hideMeetingCell can slide it.
	 */
	LinearLayout resultLayout;
	DatabaseHelper database2;
	
	/**
	 * Rows with "_id" and "_value" keys for the two spinners. Worker threads replace them, and the
	 * UI thread reads them after messages 3 and 4.
	 */
	ArrayList<HashMap<String,String>> employeeRows;
	ArrayList<HashMap<String,String>> meetTypeRows;
	Spinner employeeSpinner;
	Spinner meetTypeSpinner;
	/**
	 * List of meeting slots; showAppointmentDetails fills it through MeetingAdapter.
	 */
	ListView buttonList;
	
	/**
	 * Token of the card added through PaymentTask; the card sale and the final order both send it.
	 */
	String paymentMethodToken="";
	/**
	 * Token opened by the openPayment command in startPayment. Every later payment request refers
	 * to it, including commitPayment.
	 */
	String paymentToken="";
	/**
	 * CVV captured when OK is pressed with no saved card in use; it is sent with the card sale and
	 * with the order.
	 */
	String cvvNumber="";
	/**
	 * "0" shows pushHtml in place. Any other value from the "push_in_server" extra loads the push
	 * page from the server by pushId.
	 */
	String pushInServer="0";
	
	final int requestCode;
	final int actionUpdate;
	/**
	 * Starts as "insert". initCustomerForm switches it to "update" when a tbl_Customers row
	 * exists, which makes addCustomerField prefill from customerCursor and btn_save_customer issue
	 * an update.
	 */
	String saveMode;
	
	/**
	 * Worker threads post here, and the messages run on the thread that created the activity.
	 */
	private final MessageHandler handler;
	
	/**
	 * Slots from ServerApi.getMeetingsList, replaced as a whole on each search.
	 * showAppointmentDetails reads row 0 to detect the no-results marker.
	 */
	ArrayList<HashMap<String,Object>> meetingSlots;
	/**
	 * Employee and meeting type ids of the spinner flow; "0" means none.
	 */
	String selectedEmployeeId;
	String selectedMeetTypeId;
	/**
	 * Date filter sent with the meeting search. It stays "" until the date button's text changes.
	 */
	String meetingDate;
	MeetingAdapter appointmentAdapter;
	
	String address;
	/**
	 * While true, the card number, expiry and CVV are neither validated nor read, the saved card
	 * panel shows, and startPayment skips adding a new card. The "use saved card" button sets it
	 * back to false.
	 */
	boolean busy;
	boolean isLoading;
	/**
	 * false until the first message 14 builds the booking screen. Later 14s only redraw the cell
	 * strips.
	 */
	boolean initialized;
	String headerTitle;
	boolean newOrder;
	String layoutType;
	
	/**
	 * baseUrl is the base of the payment endpoint and apiBaseUrl the base of the partner API;
	 * onCreate reads both from preferences for the purchase layout.
	 */
	private String baseUrl;
	private String apiBaseUrl;
	/**
	 * Sent as the Partner-Name and Partner-Password headers by loadPaymentProcessors.
	 */
	private String appEnvironment;
	private String apiKey;
	/**
	 * true when commitPayment answered with status "0". showSaleResult then shows the success
	 * screen; otherwise it toasts errorDescription.
	 */
	private boolean isRetry;
	
	/**
	 * Employee and meeting type choices of the booking screen. reloadLists rebuilds them, and
	 * populateEmployees and showMeetings draw them as cells.
	 */
	ArrayList<ContactInfo> employees;
	ArrayList<KeyValue> categories;
	/**
	 * Scratch rows of the last server list in reloadLists: first the employees, then the meeting
	 * types.
	 */
	ArrayList<HashMap<String,String>> serverRows;
	/**
	 * Positions of the preselected employee and meeting type in their lists, passed to
	 * animateAppointmentCells.
	 */
	int employeeIndex;
	int categoryIndex;
	
	/**
	 * "0" in selectedEmployeeId and selectedMeetTypeId means nothing is selected, and the spinners skip restoring
	 * a selection while they hold it.
	 */
	public ActionPopUp() {
		requestCode = 1;
		actionUpdate = 2;
		saveMode = "insert";
		// Created with the activity, so every worker posts to the same handler. The handler holds
		// this activity only through a weak reference.
		handler = new MessageHandler(this);
		meetingSlots = new ArrayList<HashMap<String,Object>>();
		selectedEmployeeId = "0";
		selectedMeetTypeId = "0";
		meetingDate = "";
		appointmentAdapter = null;
		address = "";
		busy = false;
		isLoading = false;
		initialized = false;
		headerTitle = "";
		newOrder = false;
		layoutType = "";
		appEnvironment = "YOUR_ZOOZ_APP_ID";
		apiKey = "YOUR_ZOOZ_APP_KEY";
		isRetry = false;
		employees = new ArrayList<ContactInfo>();
		categories = new ArrayList<KeyValue>();
		serverRows = new ArrayList<HashMap<String,String>>();
		employeeIndex = 0;
		categoryIndex = 0;
	}
    
    /**
     * Fills the meeting type spinner from meetTypeRows. Picking a different type reloads the
     * employee list and refreshes meetings if results are showing.
     */
    private void setupMeetTypeSpinner() {
		
		database2 = new DatabaseHelper(this);
		
		// Tints the spinner background with the theme color. SRC_IN keeps the drawable's shape and
		// replaces its color.
		meetTypeSpinner.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getThemeColor()), PorterDuff.Mode.SRC_IN);
		
		if (meetTypeRows!=null){
			
			// Each row shows its "_value". The selection listener reads the chosen row's id from
			// the row view's tag.
			ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(this,meetTypeRows,
					R.layout.custom_spinner_item_text, 
					new String[] {"_value"},
			        new int[] {R.id.text1});
			
			meetTypeSpinner.setAdapter(adapter);
					
			// "0" means no meeting type is stored yet, so the selection is restored only when an id is
			// present.
			if (!selectedMeetTypeId.equals("0")) {
				// The index is looked up in the same meetTypeRows list given to the adapter, so it
				// is a valid adapter position for the stored id.
				int position = AppUtils.indexOfId(meetTypeRows, selectedMeetTypeId);
				meetTypeSpinner.setSelection(position);
			}
			
			// Returning false lets the spinner still handle the touch and open its list after the
			// keyboard is hidden.
			meetTypeSpinner.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event){
			    	//hide keyboard
			    	AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE),v.getWindowToken());
			        return false;
			    }
			});
			
			meetTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view,
		            int position, long id) {
		        
					// setAdapter and setSelection also fire this listener. Comparing the tag with
					// the stored id stops that echo from refetching: a new type loads employees,
					// message 3 rebuilds the employee spinner, and that spinner's listener sees an
					// unchanged employee id and stops.
					if(view.getTag()!=null && !view.getTag().toString().equals(selectedMeetTypeId))
					{
						
						selectedMeetTypeId=view.getTag().toString();
						
						// Runs on a worker and posts 3, which rebuilds the employee spinner with
						// the rows for this type.
						loadEmployees(); // new data
						
				        LinearLayout resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
						// Only a visible result list is refreshed; otherwise the new filter
						// applies on the next search.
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
			// Without meeting type data this screen cannot continue, so result 3 is returned to the
			// caller and the activity closes.
			setResult(3, null);
			finish();
		}
        
	}
	
	/**
	 * Fetches employees for the meeting type id held in selectedMeetTypeId, storing them in employeeRows on a
	 * worker thread.
	 */
	private void loadEmployees(){
		
		new Thread(new Runnable() {
            @Override
            public void run() {
					
	                		try {
					
	                			// employeeRows is replaced from this worker thread, and
	                			// setupEmployeeSpinner reads it only after message 3 reaches the
	                			// UI thread. Any failure posts 7 instead, which closes the
	                			// activity with result 3.
	                			employeeRows = ServerApi.getEmployees(AppConfig.ThemeSettings.getBizId(),selectedMeetTypeId,ActionPopUp.this);
					    		
	                			handler.sendEmptyMessage(3);
					    		
	                		} catch(Exception ex) {ex.printStackTrace();handler.sendEmptyMessage(7);}
	                
				}

        }).start();
		
	}
	
	/**
	 * Fills the employee spinner from employeeRows. Picking a different employee reloads
	 * meetTypeRows and refreshes meetings if results are showing.
	 */
	private void setupEmployeeSpinner() {
		
		database2 = new DatabaseHelper(this);
		
		employeeSpinner.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getThemeColor()), PorterDuff.Mode.SRC_IN);
		
		// A null list closes the activity with result 3, the same outcome as a failed fetch.
		if (employeeRows!=null){
			
			ThemedSpinnerAdapter adapter = new ThemedSpinnerAdapter(this,
					employeeRows,
					R.layout.custom_spinner_item_text, 
					new String[] {"_value"},
			        new int[] {R.id.text1});
			
			employeeSpinner.setAdapter(adapter);
			
			if (!selectedEmployeeId.equals("0")) {
				int position = AppUtils.indexOfId(employeeRows, selectedEmployeeId);
				employeeSpinner.setSelection(position);
			}
			
			employeeSpinner.setOnTouchListener(new View.OnTouchListener() {
			    @Override
			    public boolean onTouch(View v, MotionEvent event){
			    	//hide keyboard
			    	AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE),v.getWindowToken());
			        return false;
			    }
			});
			
			employeeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view,
		            int position, long id) {
					
					// Same guard as the meeting type spinner, so a repeat of the current selection
					// does not reload.
					if(view.getTag()!=null && !view.getTag().toString().equals(selectedEmployeeId ))
					{
						
						selectedEmployeeId=view.getTag().toString();
						
						// Runs on a worker and posts 4, which rebuilds the meeting type spinner
						// for this employee. The id guard in each spinner stops the pair from
						// reloading each other without end.
						loadMeetTypes(); // new data
						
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
			setResult(3, null);	finish();
		}
		
	}
	
	/**
	 * Searches meeting slots for the current employee and meeting type and the date in
	 * meetingDate. At least one of the two choices is needed; otherwise a toast with label 328
	 * appears and nothing is fetched. The search button hides while a search starts, and comes
	 * back here only when the network check fails.
	 */
	private void loadAppointments(){
		
		if ((selectedEmployee == null) && (appointmentType == null)){
			
            AppUtils.showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),AppUtils.getStringPreference("menu_label_328", this),"error");
		
		} else {
		
			final TextView searchButton = (TextView)findViewById(R.id.searchButton);
			
			searchButton.setVisibility(View.GONE);
		    
			// Without a network the search does not start, and the button returns so the user can
			// try again.
			if (!AppUtils.isNetworkAvailable(this)){
			    	
			    AppUtils.showToast(this,(ViewGroup) findViewById(R.id.custom_toast_layout_id),AppUtils.getStringPreference("menu_label_15", this),"error");
			    searchButton.setVisibility(View.VISIBLE);
			    
			} else {
			    	    
			    // Indeterminate and not cancelable. MessageHandler dismisses it for any posted
			    // code, so both the success path and the failure path close it.
			    progressDialog = ProgressDialog.show(this, "", AppUtils.getStringPreference("menu_label_234", this), true, false);
				
				new Thread(new Runnable() {
	                @Override
	                public void run() {
						
		                		try {
					
		                			String empAddress="";
		                			String meetTypeId="";
		                			
		                			if (selectedEmployee!=null){
		                				empAddress=selectedEmployee.getId();
		                			}
		                			
		                			if (appointmentType!=null){
		                				meetTypeId = appointmentType.getValue();
		                			}
		                			
		                			// The result replaces meetingSlots entirely. The handler is then
		                			// told with message 5, and on failure errorMessage is set
		                			// before message 7.
		                			meetingSlots = ServerApi.getMeetingsList(AppConfig.ThemeSettings.getBizId(),empAddress,meetTypeId,meetingDate,ActionPopUp.this);
		                			
		                			// now update list
		                			handler.sendEmptyMessage(5);
				    		
		                		} catch(Exception ex) {errorMessage=AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);handler.sendEmptyMessage(7);}
		                
					}

	        	}).start();
		} 
		}
		
	}
	
	/**
	 * Sets up the slot details panel, then shows the search results held in meetingSlots. The
	 * close button only hides the panel and its shade. The select button books the slot on a
	 * worker thread and reports with message 6, whose handler either shows the server error or
	 * continues to saveToCalendar.
	 */
	private void showAppointmentDetails(){
		
		final ImageLoader imageLoader = new ImageLoader(this);
		
		final LinearLayout resultLayout = (LinearLayout)findViewById(R.id.resultLayout);
		appDetailsLayout=(LinearLayout)findViewById(R.id.appDetais);
		overlayShade = (LinearLayout)findViewById(R.id.overlayShade);
		
		TextView txtSpReqs= (TextView)appDetailsLayout.findViewById(R.id.textDetailsEvents);
		txtSpReqs.setText(AppUtils.getStringPreference("menu_label_218", this));
		
		TextView txtLbl = (TextView)appDetailsLayout.findViewById(R.id.textSpecReq);
		txtLbl.setText(AppUtils.getStringPreference("menu_label_219", this));
		
		txtLbl = (TextView)appDetailsLayout.findViewById(R.id.txtAddToCalendar);
		txtLbl.setText(AppUtils.getStringPreference("menu_label_235", this));

		TextView closeButton=(TextView)appDetailsLayout.findViewById(R.id.btn_close);
		closeButton.setText(AppUtils.getStringPreference("menu_label_60", this));
		closeButton.setBackgroundResource(R.drawable.rounded_text);
		// Both buttons are gray, not themed: close gets a color filter on rounded_text, and select
		// sets the GradientDrawable color, so rounded_transparent must inflate to a
		// GradientDrawable.
		closeButton.getBackground().setColorFilter(Color.parseColor("#555555"), PorterDuff.Mode.SRC_IN);
			closeButton.setOnClickListener(new View.OnClickListener(){
				
			@Override
			public void onClick(View v) {
				
				// Hides any keyboard the request box opened, then hides the panel.
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				
				appDetailsLayout.setVisibility(View.GONE);
				overlayShade.setVisibility(View.GONE);
				
			}
			
			});
				
		TextView selectButton=(TextView)appDetailsLayout.findViewById(R.id.btn_setmeet);
		selectButton.setText(AppUtils.getStringPreference("menu_label_236", this)); // create meeting
		selectButton.setBackgroundResource(R.drawable.rounded_transparent);
		
		((GradientDrawable)selectButton.getBackground()).setColor(Color.parseColor("#555555"));
				 
		selectButton.setOnClickListener(new View.OnClickListener(){
				
				@Override
				public void onClick(final View v) {
					
					// Kept in a field so addToCalendar, reached later through message 6 and
					// possibly a permission prompt, can read the same "start,end" tag.
					cellView=v;
					
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					
					new Thread(new Runnable() {
		                @Override
		                public void run() {
						
							// The tag of textDetailsMeeting is sent as the meeting type id and the
							// tag of textDetailsWith as the employee id; their texts go along as
							// display names.
							TextView textDetailsMeeting = (TextView)appDetailsLayout.findViewById(R.id.textDetailsMeeting);
							TextView textDetailsWith = (TextView)appDetailsLayout.findViewById(R.id.textDetailsWith);
							EditText editRequest= (EditText)appDetailsLayout.findViewById(R.id.edittextRequest);	
							
						   String sAppointmentType = textDetailsMeeting.getTag().toString();
						   String sAsigneeId = textDetailsWith.getTag().toString();
				  
						   // the cell tag holds "start,end"
						   String[] sTimes = cellView.getTag().toString().split(",");

						   // The booking is made for this device's id, which also becomes
						   // customerId for the rest of the activity.
						   customerId = DeviceInfo.deviceId;
					    	
					    	try {
					    		
								// Books the slot with the typed special request. A "code" of "0"
								// in the reply means success, and the reply then carries the new
								// "meeting_id".
								dataMap=ServerApi.createMeeting(AppConfig.ThemeSettings.getBizId(),sAsigneeId, sAppointmentType, textDetailsMeeting.getText().toString(), sTimes[0], sTimes[1], customerId, editRequest.getText().toString(), ActionPopUp.this);
								
								// save to local db
								if ((dataMap.get("code").toString()).equals("0")){
									
									database2 = new DatabaseHelper(ActionPopUp.this);
		    						
		        					// insert or replace keeps one local row per meet_id, so
		        					// booking the same meeting id again overwrites that row.
		        					// DatabaseUtils.sqlEscapeString quotes every value, and the
		        					// customer name is stored empty.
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
								
								// An IOException is only logged. Message 6 is still posted below,
								// and the handler judges the outcome from dataMap.
								if (e.getMessage()!=null){
									Log.e("error", e.getMessage());
								}
								
							}
							
						    // Posted after both outcomes. Message 6 shows the server's localized
						    // error when code is not "0"; otherwise it runs saveToCalendar.
						    handler.sendEmptyMessage(6);				    	
		                						
						}

	        		}).start();
					
				}
				
			});

		ImageView imgCal=(ImageView)appDetailsLayout.findViewById(R.id.imgCalendarDetails);
		ImageView imgClock=(ImageView)appDetailsLayout.findViewById(R.id.imgClockDetails);
		
    	// Icons are fetched as SVG from the theme folder under "paptapUrl", cached under
    	// theme/<name> and tinted #555555: the calendar at 16×14 and the clock at 14×14, in the
    	// units ImageLoader takes.
    	imageLoader.loadDrawableAsync(String.format("%s/templates/%s/calendar.svg", AppUtils.getStringPreference("paptapUrl", this),AppConfig.ThemeSettings.getThemeName()), "calendar.svg", imgCal,String.format("theme/%s",AppConfig.ThemeSettings.getThemeName()),"#555555",16,14);
    	imageLoader.loadDrawableAsync(String.format("%s/templates/%s/clock.svg", AppUtils.getStringPreference("paptapUrl", this),AppConfig.ThemeSettings.getThemeName()), "clock.svg", imgClock, String.format("theme/%s",AppConfig.ThemeSettings.getThemeName()),"#555555",14,14);
    	
		// Reads row 0 without a size check, so meetingSlots must hold at least one row. A first
		// row whose meet_emp_id is "error" brings back the search layout with the no-results label
		// 49.
		if (meetingSlots.get(0).get("meet_emp_id").equals("error")){
			
			resultLayout.setVisibility(View.GONE);
			LinearLayout searchLayout = (LinearLayout)findViewById(R.id.searchLayout);
			searchLayout.setVisibility(View.VISIBLE);

			TextView textError = (TextView)findViewById(R.id.textError);
			textError.setText(AppUtils.getStringPreference("menu_label_49", this)); // no results
			
		} else {
		
		resultLayout.setVisibility(View.VISIBLE);
		
		// A new adapter is made per search. It gets the details panel and the shade so a tapped
		// row can fill and show them.
		appointmentAdapter = new MeetingAdapter(this,meetingSlots,R.layout.appointment_selector);
		appointmentAdapter.detailsPanel=appDetailsLayout;
		appointmentAdapter.detailsActions=overlayShade;
		
		buttonList.setAdapter(appointmentAdapter);
		appointmentAdapter.notifyDataSetChanged();
		
		// The height and position of resultLayout are known only after layout, so the slide waits
		// for the next global layout pass.
		final ViewTreeObserver viewTreeObserver = resultLayout.getViewTreeObserver();
		    
		      if (viewTreeObserver.isAlive()) {
		    	  
		          viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		              @Override
		              public void onGlobalLayout() {
		            	  // removeOnGlobalLayoutListener exists from API 16. On older versions the
		            	  // listener stays attached, and the endY and animated checks below stop
		            	  // later passes from repeating the work.
		            	  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
		            		  resultLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		            	  }
		                  
		                  // endY is set once, from the first measured height, and later used to
		                  // slide the list out by that distance.
		                  if (endY==0) endY=resultLayout.getHeight();
		                  
		                  // slide the list in from the bottom, once
		                  if (!animated) {
		                      	animated = true;
								// Moves from an offset equal to the layout's current Y up to no
								// offset over 700 ms. fillAfter keeps the final position after the
								// animation ends.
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
	 * Runs after a successful booking. With the save checkbox ticked it needs both calendar
	 * permissions; if either is missing it asks with request code 2 and returns, and
	 * onRequestPermissionsResult later calls addToCalendar or ends with result 2. With the box
	 * unticked the activity ends with result 2 at once.
	 */
	private void saveToCalendar(){
		
		final CheckBox checkBoxSave = (CheckBox)appDetailsLayout.findViewById(R.id.checkBoxSaveLocal);
		
		if (checkBoxSave.isChecked()){
			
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
  		  setResult(2, null);
          finish();
		}
		// Reached after addToCalendar or finish. The early return for the permission prompt leaves
		// the panel on screen in the meantime.
		appDetailsLayout.setVisibility(View.GONE);
		
	}

	int resultCode;
	/**
	 * Helper for the cart screen. refreshCart and submitPayment renew it, and the quantity and
	 * delete buttons of each row use it.
	 */
	DatabaseHelper db2;
	String creditCardNumber = "";
	/**
	 * true while the non-card method is chosen; the card fields are then neither validated nor
	 * required.
	 */
	boolean isLoading2;
	/**
	 * Edit mode of the summary. While true, each cart row shows its delete and quantity buttons.
	 */
	boolean isEditing;
	/**
	 * Order id returned by ServerApi.submitCustomerOrder; saveOrder stores it with the local
	 * order.
	 */
	String serverOrderId;

	/**
	 * Rebuilds the product rows and totals from CartSummary.getItems(). The row buttons change
	 * tbl_cart, call CartDatabase.prepareCheckout to reload CartSummary, and then call this method
	 * again. An empty cart ends the activity with result 4. Subtotal is the sum of quantity ×
	 * price, tax is subtotal / 100 × the VAT rate, and the total adds the two after each is
	 * rounded to two places: 2 × 12.50 gives 25.00, a rate of 17 gives 4.25 tax, and the total is
	 * 29.25.
	 */
	private void refreshCart() {
		ImageLoader imageLoader = new ImageLoader(this);
		db2 = new DatabaseHelper(this);
		LinearLayout productsLayout = (LinearLayout) findViewById(R.id.productsLayout);
		// Old rows are removed first, so repeated calls do not stack copies.
		clearLayout(productsLayout);
		Float subTotal = 0f;
		needsShipping = false; // set again below while a row is to be shipped
		TextView subTotalLabel = (TextView) findViewById(R.id.subTotalLabel), subTotalValue = (TextView) findViewById(R.id.subTotalValue), taxLabel = (TextView) findViewById(R.id.taxLabel), taxValue = (TextView) findViewById(R.id.taxValue), totalLabel = (TextView) findViewById(R.id.totalLabel), totalValue = (TextView) findViewById(R.id.totalValue);
		ArrayList<HashMap<String, String>> tmpCart = CartSummary.getItems();
		if (tmpCart.size() == 0) {
			this.setResult(4, null);
			// finish does not return from this method, so the else branch is what keeps the rest
			// from running on an empty cart.
			this.finish();
		} else {
			for (int i = 0; i < tmpCart.size(); i++) {
				HashMap<String, String> item = tmpCart.get(i);
				LayoutInflater layoutInflater = getLayoutInflater();
				final View cartProduct = layoutInflater.inflate(R.layout.layout_shop_product, null);
				// The row tag is the item type. The edit toggle in setupViews reads it to decide
				// whether quantity buttons may show.
				cartProduct.setTag(item.get("item_type"));
				ImageView productImage = (ImageView) cartProduct.findViewById(R.id.productsImage);
				// Values starting with "http" are loaded as remote URLs, and anything else is
				// looked up under bizImages/<bizId>.
				if (item.get("productImage").startsWith("http")) {
					productImage.setTag(item.get("productImage"));
					imageLoader.displayUrl(item.get("productImage"), this, productImage);
				} else {
					imageLoader.loadImageOptional(item.get("productImage"), this, productImage, String.format("bizImages/%s", ThemeSettings.getBizId()), 43, 27, true);
				}
				TextView nameTextView = (TextView) cartProduct.findViewById(R.id.txtProductName);
				nameTextView.setText(AppUtils.unescapeQuotes(item.get("header")));
				TextView variationsTextView = (TextView) cartProduct.findViewById(R.id.txtVariations);
				variationsTextView.setText(AppUtils.unescapeQuotes(item.get("variationValues")));
				TextView priceTextView = (TextView) cartProduct.findViewById(R.id.txtPrice);
				// Locale.ENGLISH keeps a dot as the decimal separator whatever the device locale,
				// e.g. 12.50 rather than 12,50.
				priceTextView.setText(String.format(Locale.ENGLISH, "%s: %.2f %s", AppUtils.getStringPreference("menu_label_306", this), Float.parseFloat(item.get("price")), item.get("currency")));
				TextView quantityTextView = (TextView) cartProduct.findViewById(R.id.txtQuantity);
				quantityTextView.setText(String.format("%s: %s", AppUtils.getStringPreference("menu_label_307", this), item.get("quantity")));
				TextView unitPriceTextView = (TextView) cartProduct.findViewById(R.id.totalUnitPrice);
				// The line total is quantity × price, e.g. quantity 3 at 4.20 shows 12.60.
				unitPriceTextView.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(item.get("quantity")) * Float.parseFloat(item.get("price")), item.get("currency")));
				subTotal = subTotal + Float.parseFloat(item.get("quantity")) * Float.parseFloat(item.get("price"));
				// One shippable row is enough to require the shipping section.
				if (item.get("toShip").equals("1")) {
					needsShipping = true;
				}
				ImageView deleteProduct = (ImageView) cartProduct.findViewById(R.id.productsDelete);
				// Each button carries the cart_id of its row in its tag, and reads it when
				// clicked.
				deleteProduct.setTag(item.get("id"));
				deleteProduct.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String item_cart_id = v.getTag().toString();
						// The delete is followed by a reload of CartSummary and a rebuild, so the
						// totals update at once.
						db2.executeSql(String.format("delete from tbl_cart where cart_id=%s", item_cart_id));
						CartDatabase.prepareCheckout(ActionPopUp.this);
						refreshCart();
					}
				});
				ImageView qtyMinus = (ImageView) cartProduct.findViewById(R.id.qtyMinus);
				qtyMinus.setTag(item.get("id"));
				qtyMinus.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String item_cart_id = v.getTag().toString();
						// The decrement runs only when the stored quantity is not "1", so the
						// minus button never takes a row below one. The plus button has no upper
						// bound.
						if (!db2.getFirstValue(String.format("select cart_quantity from tbl_cart where cart_id=%s", item_cart_id)).equals("1")) {
							db2.executeSql(String.format("update tbl_cart set cart_quantity=cart_quantity-1 where cart_id=%s", item_cart_id));
							CartDatabase.prepareCheckout(ActionPopUp.this);
							refreshCart();
						}
					}
				});
				ImageView qtyPlus = (ImageView) cartProduct.findViewById(R.id.qtyPlus);
				qtyPlus.setTag(item.get("id"));
				qtyPlus.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String item_cart_id = v.getTag().toString();
						db2.executeSql(String.format("update tbl_cart set cart_quantity=cart_quantity+1 where cart_id=%s", item_cart_id));
						CartDatabase.prepareCheckout(ActionPopUp.this);
						refreshCart();
					}
				});
				// Rows built while edit mode is on show the controls at once, so a rebuild during
				// editing keeps them visible.
				if (this.isEditing) {
					deleteProduct.setVisibility(View.VISIBLE);
					qtyMinus.setVisibility(View.VISIBLE);
					qtyPlus.setVisibility(View.VISIBLE);
				} else {
					deleteProduct.setVisibility(View.GONE);
					qtyMinus.setVisibility(View.GONE);
					qtyPlus.setVisibility(View.GONE);
				}
				productsLayout.addView(cartProduct);
			}
			subTotalLabel.setText(AppUtils.getStringPreference("menu_label_241", this));
			subTotalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", subTotal, CartSummary.getCurrencyCode()));
			// The rounded subtotal and tax are stored in CartSummary as strings, and the total
			// below is computed from those strings, so it equals the sum of the two figures shown.
			CartSummary.setSubTotal(String.format(Locale.ENGLISH, "%.2f", subTotal));
			taxLabel.setText(AppUtils.getStringPreference("menu_label_242", this));
			// the tax rate is a percentage of the subtotal
			taxValue.setText(String.format(Locale.ENGLISH, "+ %.2f %s", subTotal / 100 * Float.parseFloat(ThemeSettings.getVatRate()), CartSummary.getCurrencyCode()));
			CartSummary.setTax(String.format(Locale.ENGLISH, "%.2f", subTotal / 100 * Float.parseFloat(ThemeSettings.getVatRate())));
			totalLabel.setText(AppUtils.getStringPreference("menu_label_243", this));
			totalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(CartSummary.getSubTotal()) + Float.parseFloat(CartSummary.getTax()), CartSummary.getCurrencyCode()));
		}
	}

	/**
	 * Records the finished sale with the server once the success screen appears. The card's last
	 * digits and payment type go to tbl_settings first. A worker then sends the order with
	 * shipping, contact, cart items and the codes from the last payment reply. Success posts 9,
	 * which saves the order locally; any failure sets errorMessage and posts 0.
	 */
	private void submitPayment() {
		db2 = new DatabaseHelper(this);
		customerId = DeviceInfo.deviceId;
		// The statement has no where clause, so it writes every row of tbl_settings.
		String sql = String.format("update tbl_settings set USR_CC='%s',USR_PAYMENT_TYPE='%s'", CartSummary.getCardLastDigits(), CartSummary.getPaymentMethodType());
		db2.executeSql(sql);
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// paramsMap is shared with other workers of this activity, so it is replaced
					// here before being filled.
					paramsMap = new HashMap<>();
					try {
						paramsMap.put("reconciliationId", "");
						paramsMap.put("amount", CartSummary.getAmount());
						paramsMap.put("subTotal", CartSummary.getSubTotal());
						paramsMap.put("tax", CartSummary.getTax());
						paramsMap.put("shipCountry", CartSummary.getShipCountry());
						paramsMap.put("shipState", CartSummary.getShipState());
						paramsMap.put("shipCity", CartSummary.getShipCity());
						paramsMap.put("shipLine1", CartSummary.getShipLine1());
						paramsMap.put("shipLine2", CartSummary.getShipLine2());
						paramsMap.put("shipZip", CartSummary.getShipZip());
						paramsMap.put("shipName", CartSummary.getShipName());
						paramsMap.put("shipPhone", CartSummary.getShipPhone());
						paramsMap.put("currency", CartSummary.getCurrencyCode());
						paramsMap.put("paymentMethodType", CartSummary.getPaymentMethodType());
						paramsMap.put("paymentMethodLastDigits", CartSummary.getCardLastDigits());
						paramsMap.put("cvvNumber", cvvNumber);
						paramsMap.put("ipAddress", clientIp);
						paramsMap.put("phone", CartSummary.getPhone());
						paramsMap.put("email", CartSummary.getEmail());
						paramsMap.put("name", CartSummary.getCustomerName());
						paramsMap.put("items", cartItems.toString());
						// The responseObject of the last payment reply may lack the capture or
						// authorization code. A missing key is sent as "" instead of failing.
						paramsMap.put("captureCode", ((JSONObject) jsonResponse.get("responseObject")).has("captureCode") ? ((JSONObject) jsonResponse.get("responseObject")).get("captureCode").toString() : "");
						paramsMap.put("processorReferenceId", ((JSONObject) jsonResponse.get("responseObject")).has("authorizationCode") ? ((JSONObject) jsonResponse.get("responseObject")).get("authorizationCode").toString() : "");
						// For the method type named in this test, the token sent is the reply's
						// reconciliationId; otherwise it is the stored card token from
						// PaymentTask.
						if (CartSummary.getPaymentMethodType().equals("PayPal")) {
							paramsMap.put("paymentMethodToken", ((JSONObject) jsonResponse.get("responseObject")).has("reconciliationId") ? ((JSONObject) jsonResponse.get("responseObject")).get("reconciliationId").toString()
									: "");
						} else {
							paramsMap.put("paymentMethodToken", paymentMethodToken);
						}

					} catch (JSONException e2) {
						// A payment answer without its response object leaves the order unsent.
						e2.printStackTrace();
						errorMessage = AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
						handler.sendEmptyMessage(0);
						return;
					}
					// The device's country goes along with the order, and the returned id is kept
					// for saveOrder.
					serverOrderId = ServerApi.submitCustomerOrder(ThemeSettings.getBizId(), customerId, getResources().getConfiguration().locale.getCountry(), paramsMap, ActionPopUp.this);
					// "ok" in errorMessage serves as the success flag checked just below.
					errorMessage = "ok";
				} catch (IOException e) {
					errorMessage = AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
				}

				if (errorMessage.equals("ok")) {
					handler.sendEmptyMessage(9);
				} else {
					handler.sendEmptyMessage(0);
				}
			}
		});

		thread.start();
	}

	/**
	 * Checks the billing form, marks every failing field at once, and returns true only when all
	 * checks pass. Each run first resets all labels to gray, all underlines to the placeholder
	 * color and the base label texts, then paints failures orange with an error suffix: label 107
	 * for required fields, and its own label for each bad format. Card number, expiry and CVV are
	 * checked only when neither a saved card (busy) nor the non-card method (isLoading2) is in
	 * use.
	 */
	private boolean validateCheckoutForm() {

		boolean isValid = true;
		TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
		EditText emailEdit = (EditText) findViewById(R.id.emailEdit);
		TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
		EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);
		TextView creditLabel = (TextView) findViewById(R.id.creditLabel);
		EditText creditEdit = (EditText) findViewById(R.id.creditEdit);
		TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
		EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
		TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
		EditText dateEdit = (EditText) findViewById(R.id.dateEdit);
		TextView cvvLabel = (TextView) findViewById(R.id.cvvLabel);
		EditText cvvEdit = (EditText) findViewById(R.id.cvvEdit);
		TextView termsLabel = (TextView) findViewById(R.id.termsLabel);
		CheckBox termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);

		emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		emailLabel.setText(AppUtils.getStringPreference("menu_label_37", this));
		phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		phoneLabel.setText(AppUtils.getStringPreference("menu_label_245", this));
		creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		creditLabel.setText(AppUtils.getStringPreference("menu_label_246", this));
		nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		nameLabel.setText(AppUtils.getStringPreference("menu_label_247", this));
		dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));
		cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
		termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceLabelGray));

		if (needsShipping) {
			// Assigned rather than combined, so this check must stay first; the later checks only
			// ever set false.
			isValid = isShippingFormValid();
		}

		// The terms must be accepted; only the label's color shows the failure.
		if (!termsCheckBox.isChecked()) {
			isValid = false;
			termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
		}
		// An empty email fails as required. A filled one is checked for format in the next test,
		// so exactly one message applies.
		if (emailEdit.getText().toString().equals("")) {
			isValid = false;
			emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			emailLabel.setVisibility(View.VISIBLE);
			emailLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_37", this), AppUtils.getStringPreference("menu_label_107", this)));
		}

		if (!AppUtils.isValidEmail(emailEdit.getText().toString()) && !emailEdit.getText().toString().equals("")) {
			isValid = false;
			emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			emailLabel.setVisibility(View.VISIBLE);
			emailLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_37", this), AppUtils.getStringPreference("menu_label_244", this)));

		}
		// Phone is optional: an empty field passes, and only a filled one must be valid.
		if (!AppUtils.isValidPhone(phoneEdit.getText().toString()) && !phoneEdit.getText().toString().equals("")) {
			isValid = false;
			phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			phoneLabel.setVisibility(View.VISIBLE);
			phoneLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_245", this), AppUtils.getStringPreference("menu_label_254", this)));

		}
		// Name needs at least 4 characters, e.g. "abcd" passes and "abc" fails.
		if (nameEdit.getText().toString().length() < 4) {
			isValid = false;
			nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			nameLabel.setVisibility(View.VISIBLE);
			nameLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_247", this), AppUtils.getStringPreference("menu_label_107", this)));

		}
		if (!busy && !isLoading2) {

			// The length test comes first, so CardValidator only sees inputs of four or more
			// characters.
			if (creditEdit.getText().toString().length() < 4 || !CardValidator.isValidNumber(creditEdit.getText().toString())) {
				isValid = false;
				creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				creditLabel.setVisibility(View.VISIBLE);
				creditLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_246", this), AppUtils.getStringPreference("menu_label_255", this)));

			}
			// The expiry needs all five characters of MM/YY. Its label keeps its text and only
			// turns orange.
			if (dateEdit.getText().toString().length() < 5) {
				isValid = false;
				dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				dateLabel.setVisibility(View.VISIBLE);

			}
			// CVV needs at least 3 characters, and 4 are also accepted.
			if (cvvEdit.getText().toString().length() < 3) {
				isValid = false;
				cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				cvvLabel.setVisibility(View.VISIBLE);

			}
		}

		// The OK button turns orange with label 253. The next edit or terms change calls
		// styleActionButtons, which turns it green again.
		if (!isValid) {
			TextView okButton = (TextView) findViewById(R.id.btn_ok);
			((GradientDrawable) okButton.getBackground()).setColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			okButton.setTextColor(ContextCompat.getColor(this, R.color.white));
			okButton.setText(AppUtils.getStringPreference("menu_label_253", this));
		}
		return isValid;
	}
    /**
     * Commands of the payment request JSON: "sale" for a stored card and "authorizePayment" for
     * the redirect method.
     */
    private static final String JSON_COMMAND_SALE_AUTHORIZE = "authorizePayment";
    private static final String JSON_COMMAND_SALE = "sale";

    /**
     * Keys read from every payment server reply; "0" under responseStatus means success.
     */
    public static final String JSON_RESPONSE_RESPONSE_STATUS = "responseStatus";
    public static final String JSON_RESPONSE_RESPONSE_OBJECT = "responseObject";
    public static final String JSON_RESPONSE_REDIRECT_URL = "redirectUrl";
    public static final String JSON_RESPONSE_ERROR_DESCRIPTION = "errorDescription";

    /**
     * The value of CartSummary.getPaymentMethod() that selects the card path in submitPayment2.
     */
    private static final String PAPTAL_PAYMENT_METHOD_CC = "CreditCard";

    /**
     * Message codes MessageHandler acts on: 0 and 13 toast errorMessage, 8 opens the success
     * screen, and 10 opens the payment page.
     */
    static final int MESSAGE_PAYMENT_ERROR = 0;
    static final int MESSAGE_PAYMENT_SUCCESS = 8;
    static final int MESSAGE_INITIATE_PAYMENT_SUCCESS = 10;
    static final int MESSAGE_AUTHORIZE_PAYMENT_ERROR = 13;
    /**
     * Filled by loadPaymentProcessors from the merchant's program. setupViews preselects the
     * payment method when exactly one of them is true.
     */
    private boolean payPalAvailable;
    private boolean creditCardAvailable;
    TextView appointmentWithText;
    TextView changeEmployeeButton;
    TextView changeMeetingButton;
    int currentPosition;
    /**
     * Failure text of the commitPayment step, shown by showSaleResult.
     */
    String errorDescription;
    private boolean isShippingFormValid() {
        EditText address1Edit = (EditText) findViewById(R.id.address1ShippingEdit);
        TextView address1Label = (TextView) findViewById(R.id.address1ShippingLabel);

        EditText cityEdit = (EditText) findViewById(R.id.cityShippingEdit);
        TextView cityLabel = (TextView) findViewById(R.id.cityShippingLabel);

        EditText stateEdit = (EditText) findViewById(R.id.stateShippingEdit);
        TextView stateLabel = (TextView) findViewById(R.id.stateShippingLabel);

        EditText countryEdit = (EditText) findViewById(R.id.countryShippingEdit);
        TextView countryLabel = (TextView) findViewById(R.id.countryShippingLabel);

        EditText phoneEdit = (EditText) findViewById(R.id.phoneShippingEdit);
        TextView phoneLabel = (TextView) findViewById(R.id.phoneShippingLabel);
        EditText nameShipping = (EditText) findViewById(R.id.nameShippingEdit);
        EditText nameEdit = (EditText) findViewById(R.id.nameEdit);

        address1Label.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
        address1Edit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        address1Label.setText(AppUtils.getStringPreference("menu_label_86", this));

        cityLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
        cityEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        cityLabel.setText(AppUtils.getStringPreference("menu_label_87", this));

        stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
        stateEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        stateLabel.setText(AppUtils.getStringPreference("menu_label_13", this));

        countryLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
        countryEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        countryLabel.setText(AppUtils.getStringPreference("menu_label_12", this));

        phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
        phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
        phoneLabel.setText(AppUtils.getStringPreference("menu_label_245", this));

        boolean isValid = true;

        // Filled before the checks, so the name is never reported missing. The copy stays in the
        // field, and the OK handler stores it.
        if (nameShipping.getText().toString().equals("")) {
            nameShipping.setText(nameEdit.getText().toString());
        }

        if (!AppUtils.isValidPhone(phoneEdit.getText().toString()) && !phoneEdit.getText().toString().equals("")) {
            phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            phoneLabel.setVisibility(View.VISIBLE);
            phoneLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_245", this), AppUtils.getStringPreference("menu_label_254", this)));
            isValid = false;

        }

        if (address1Edit.getText().toString().length() < 4) {
            address1Label.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            address1Edit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            address1Label.setVisibility(View.VISIBLE);
            address1Label.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_86", this), AppUtils.getStringPreference("menu_label_107", this)));

            isValid = false;

        }
        // Trimmed, so two spaces fail and "ab" passes.
        if (cityEdit.getText().toString().trim().length() < 2) {
            cityLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            cityEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            cityLabel.setVisibility(View.VISIBLE);
            cityLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_87", this), AppUtils.getStringPreference("menu_label_107", this)));
            isValid = false;
        }
        if (stateEdit.getText().toString().trim().length() < 2) {
            stateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            stateEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            stateLabel.setVisibility(View.VISIBLE);
            stateLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_13", this), AppUtils.getStringPreference("menu_label_107", this)));
            isValid = false;
        }
        // Not trimmed, unlike city and state, so spaces count toward the 4 characters.
        if (countryEdit.getText().toString().length() < 4) {
            countryLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            countryEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            countryLabel.setVisibility(View.VISIBLE);
            countryLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_12", this), AppUtils.getStringPreference("menu_label_107", this)));
            isValid = false;
        }


        return isValid;
    }

    /**
     * Restores the green ready state of the OK and payment buttons after validation painted them
     * orange; every text watcher and the terms checkbox call it. The payment button is looked up
     * by id and checked for null before it is styled.
     */
    private void styleActionButtons() {
        TextView buttonOk = (TextView) findViewById(R.id.btn_ok);
        GradientDrawable bgOk = (GradientDrawable) buttonOk.getBackground();
        bgOk.setColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGreen));
        buttonOk.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.paptapGray));
        buttonOk.setText(AppUtils.getStringPreference("menu_label_239", this).toUpperCase());
        TextView buttonPayment = (TextView) findViewById(R.id.payment_button);
        if (buttonPayment != null) {
            GradientDrawable bgPayment = (GradientDrawable) buttonPayment.getBackground();
            bgPayment.setColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGreen));
            buttonPayment.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.paptapGray));
            buttonPayment.setText(AppUtils.getStringPreference("menu_label_248", this).toUpperCase());
        }
    }


    /**
     * Runs the sale step on the caller's worker thread; it blocks on two network requests, so it
     * must not run on the UI thread. With the "CreditCard" method it sends "sale" with the stored
     * card token and CVV and posts 8 on success. With any other method it sends "authorizePayment"
     * with a return address and posts 10 so the returned page can be shown. A non-zero status
     * posts 13 with the reply's errorDescription, and any exception posts 0 with the exception
     * message.
     */
    private void submitPayment2() {
        try {
            // The first line of the "ipUrl" response is taken as the client address. A failure
            // only leaves it empty, and the payment continues.
            URL whatIsMyIP = new URL(AppUtils.getStringPreference("ipUrl", this));

            BufferedReader in = new BufferedReader(new InputStreamReader(whatIsMyIP.openStream()));

            clientIp = in.readLine();
            in.close();
        } catch (Exception e) {
            clientIp = "";
            e.printStackTrace();
        }
        try {
            JSONObject paymentMethodObj = new JSONObject();
            if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                paymentMethodObj.put("cvvNumber", cvvNumber);
                paymentMethodObj.put(JSON_RESPONSE_REDIRECT_URL, "");
                paymentMethodObj.put("authorize3DSecure", false);
            } else {
                // The return address carries the business id and paymentToken. showPaymentPage
                // watches for this verify_sale.php page to learn the outcome.
                paymentMethodObj.put(JSON_RESPONSE_REDIRECT_URL, String.format("%s/checkout/verify_sale.php?bizid=%s&pytoken=%s", AppUtils.getStringPreference("paptapUrl", this), AppConfig.ThemeSettings.getBizId(), paymentToken));
            }

            JSONObject paymentMethodOb = new JSONObject();
            if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                paymentMethodOb.put("paymentMethodToken", paymentMethodToken);
                paymentMethodOb.put("paymentMethodType", CartDatabase.CartSummary.getPaymentMethod());
                paymentMethodOb.put("paymentMethodDetails", paymentMethodObj);
            } else {
                paymentMethodOb.put("paymentMethodType", CartDatabase.CartSummary.getPaymentMethod());
                paymentMethodOb.put("paymentMethodDetails", paymentMethodObj);
            }


            // For the card path the body nests as command, paymentToken, ipAddress and
            // paymentMethod {paymentMethodToken, paymentMethodType, paymentMethodDetails
            // {cvvNumber, redirectUrl "", authorize3DSecure false}}. The other path has no card
            // token, no CVV and no ipAddress.
            JSONObject jsonParam = new JSONObject();
            if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                jsonParam.put("command", JSON_COMMAND_SALE);
                jsonParam.put("paymentToken", paymentToken);
                jsonParam.put("ipAddress", clientIp);
                jsonParam.put("paymentMethod", paymentMethodOb);
            } else {
                jsonParam.put("command", JSON_COMMAND_SALE_AUTHORIZE);
                jsonParam.put("paymentToken", paymentToken);
                jsonParam.put("paymentMethod", paymentMethodOb);
            }

            StringBuilder responseSB = postPaymentRequest(jsonParam.toString());

            // Stored in the field because submitPayment later reads codes from this reply's
            // responseObject.
            jsonResponse = new JSONObject(String.valueOf(responseSB));
            if (jsonResponse.get(JSON_RESPONSE_RESPONSE_STATUS).toString().equals("0")) { // request was processed successfully
                if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                    handler.sendEmptyMessage(MESSAGE_PAYMENT_SUCCESS);

                } else {
                    JSONObject jsonObj = (JSONObject) jsonResponse.get(JSON_RESPONSE_RESPONSE_OBJECT);
                    // A missing key throws JSONException here, which ends in the generic catch and
                    // message 0.
                    redirectUrl = jsonObj.get(JSON_RESPONSE_REDIRECT_URL).toString();
                    handler.sendEmptyMessage(MESSAGE_INITIATE_PAYMENT_SUCCESS);
                }
            } else {  // request failed to process
                JSONObject jsonObj = (JSONObject) jsonResponse.get(JSON_RESPONSE_RESPONSE_OBJECT);
                errorMessage = jsonObj.get(JSON_RESPONSE_ERROR_DESCRIPTION).toString();
                handler.sendEmptyMessage(MESSAGE_AUTHORIZE_PAYMENT_ERROR);
            }
        } catch (Exception e) {
            errorMessage = e.getMessage();
            handler.sendEmptyMessage(ActionPopUp.MESSAGE_PAYMENT_ERROR);
            e.printStackTrace();
        }
    }

    /**
     * Asks the partner API which payment methods the merchant's program accepts, and sets
     * payPalAvailable and creditCardAvailable. It only ever sets the flags to true, so a failed
     * request or an unmatched program leaves them false. It must run on a worker thread; onCreate
     * runs it on one and posts 11 whether it succeeded or not.
     */
    private void loadPaymentProcessors() throws Exception {
        HttpURLConnection urlConnection = (HttpURLConnection) new URL(String.format("%s/partners/merchants/%s", apiBaseUrl, merchantId)).openConnection();
        urlConnection.setRequestMethod("GET");
        urlConnection.setRequestProperty("Partner-Name", appEnvironment);
        urlConnection.setRequestProperty("Partner-Password", apiKey);
        urlConnection.setRequestProperty("ZooZResponseType", "JSon");
        urlConnection.setRequestProperty("Content-Type", "application/json");
        BufferedReader responseReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
        StringBuilder responseSB = new StringBuilder();
        String responseLine;

        // Reads the whole body line by line into one string. Line breaks are dropped, which JSON
        // parsing does not need.
        taskLoop:
        while (true) {
            if ((responseLine = responseReader.readLine()) == null) break taskLoop;
            responseSB.append(responseLine);
        }
        responseReader.close();

        JSONObject responseJSON = new JSONObject(String.valueOf(responseSB));
        JSONArray programArray = responseJSON.getJSONArray("programs");
        for(int i = 0; i < programArray.length(); i++) {
            JSONObject merchantObj = programArray.getJSONObject(i);
            // Only the program whose programId matches this app's programId counts; processors of
            // other programs are ignored.
            if (merchantObj.getString("programId").equals(programId)) {
                JSONArray processorArray = merchantObj.getJSONArray("processors");
                for (int j = 0; j < processorArray.length(); j++) {
                    JSONObject processObj = processorArray.getJSONObject(j);
                    JSONArray prArray = processObj.getJSONArray("acceptablePaymentMethods");
                    for (int k = 0; k < prArray.length(); k++) {
                        // Matching is by the exact method names in these literals: the first
                        // enables the redirect method, and the other three enable cards.
                        if (prArray.get(k).toString().equals("Pay Pal"))
                            payPalAvailable = true;
                        if (prArray.get(k).toString().equals("Visa") ||
                                prArray.get(k).toString().equals("MasterCard") ||
                                prArray.get(k).toString().equals("American express")) {
                            creditCardAvailable = true;
                        }
                    }
                }
            }
        }
    }

    /**
     * Collapses the row for each choice already made to a tenth of its current height over 700 ms,
     * then shows the matching change button and reloads appointments. With neither choice made
     * nothing happens. The selectedPosition and strip (0 employees, 1 meeting types) parameters
     * are not read.
     */
    private void animateAppointmentCells(final int selectedPosition, final int strip){
        appointmentWithText = (TextView) findViewById(R.id.appointmentWithText);
        final TextView appointmentTypeText = (TextView)findViewById(R.id.appointmentTypeText);
        changeEmployeeButton = (TextView)findViewById(R.id.changeEmployeeButton);
        changeMeetingButton = (TextView)findViewById(R.id.changeMeetingButton);

        HorizontalScrollView layout = (HorizontalScrollView) findViewById(R.id.cellLayout);
        final HorizontalScrollView layout2 = (HorizontalScrollView) findViewById(R.id.cellLayout2);

        // With both choices made, both strips shrink, e.g. a 300 px strip ends at 30 px. Only the
        // meeting strip's animation has a listener, so the labels update and loadAppointments runs
        // once.
        if (appointmentType != null && selectedEmployee != null) {
            HeightAnimation animation_2nd = new HeightAnimation(layout, layout.getHeight(), layout.getHeight()/10);
            animation_2nd.setDuration(700);
            // setAnimation does not start the animation at once; it runs when the view is next
            // drawn.
            layout.setAnimation(animation_2nd);

            HeightAnimation animation_2nd_2nd = new HeightAnimation(layout2, layout2.getHeight(), layout2.getHeight()/10);
            animation_2nd_2nd.setDuration(700);
            layout2.setAnimation(animation_2nd_2nd);

            animation_2nd_2nd.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {

                    changeEmployeeButton.setVisibility(View.VISIBLE);
                    changeMeetingButton.setVisibility(View.VISIBLE);

                    appointmentWithText.setText(selectedEmployee.getName());
                    appointmentTypeText.setText(appointmentType.getKey());

                // The search starts only after the collapse, once both labels show the choices.
                loadAppointments();




                }
            });

        } else if (appointmentType != null && selectedEmployee == null) {
            HeightAnimation animation_2nd_2nd = new HeightAnimation(layout2, layout2.getHeight(), layout2.getHeight()/10);
            animation_2nd_2nd.setDuration(700);
            layout2.setAnimation(animation_2nd_2nd);
            animation_2nd_2nd.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {

                    changeMeetingButton.setVisibility(View.VISIBLE);

                    appointmentTypeText.setText(appointmentType.getKey());
                    loadAppointments();

                }
            });
        } else if (appointmentType == null && selectedEmployee != null) {

            HeightAnimation animation_2nd = new HeightAnimation(layout, layout.getHeight(), layout.getHeight()/10);
            animation_2nd.setDuration(700);
            layout.setAnimation(animation_2nd);
            animation_2nd.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {

                    changeEmployeeButton.setVisibility(View.VISIBLE);

                    appointmentWithText.setText(selectedEmployee.getName());

                    loadAppointments();

                }
            });
        }
    }


    /**
     * Fills a country spinner from the Country table and preselects countryId. Choosing a country
     * then reloads the region spinner of the same form. The list is a blank row with id 0, present
     * only when Country has a row with country_id 1, plus every country by name. The state
     * parameter is the region to restore when the chosen country is "1"; for any other country the
     * region resets to 0.
     */
    private void loadCountrySpinner(final int state, final int countryId, final Spinner spinner) {
        database2 = new DatabaseHelper(this);
        Cursor manualsCursor = database2.rawQuery("SELECT 0 AS _id,'' AS _value FROM Country where country_id = 1  union SELECT country_id AS _id,country_name AS _value FROM Country order by country_name");
        ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();

        if (manualsCursor != null)
            if (manualsCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("_id", manualsCursor.getString(0));
                    map.put("_value", manualsCursor.getString(1));
                    menuItems.add(map);
                } while (manualsCursor.moveToNext());
            }

        ThemedSpinnerAdapter notesAdapter = new ThemedSpinnerAdapter(this, menuItems, R.layout.custom_spinner_item_text, new String[]{"_value"}, new int[]{R.id.text1});
        spinner.setAdapter(notesAdapter);
        // getCursorPosition looks up countryId in the same cursor the rows were copied from, so
        // the returned position matches the adapter.
        spinner.setSelection(AppUtils.getCursorPosition(manualsCursor, String.valueOf(countryId)));
        spinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(ActionPopUp.this.getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int parentId, long id) {
                boolean regionSet = false;
                Spinner regionSpinner = null;
                // Country ids come from the tag of the selected row view.
                String strId = view.getTag().toString();
                // Every child of formContainer must carry a FieldHolder tag, otherwise the cast or
                // the fieldId read fails.
                for (int i = 0; i < formContainer.getChildCount(); i++) {
                    View child = formContainer.getChildAt(i);
                    FieldHolder holderTag = (FieldHolder) child.getTag();
                    // fieldId "5" marks the region row, and its spinner is the third child (index
                    // 2) of that row.
                    if (holderTag.fieldId.equals("5")) {
                        regionSet = true;
                        regionSpinner = AppUtils.getStringPreference("appDir", ActionPopUp.this).equals("rtl") ? (Spinner) ((LinearLayout) child).getChildAt(2) : (Spinner) ((LinearLayout) child).getChildAt(2);
                        // Only country "1" requires a region. For other countries the mark is
                        // cleared; for "1" it comes back when the field definition asks for it.
                        if (!strId.equals("1")) {
                            holderTag.requiredMark.setText("");
                        } else if (holderTag.requiredFlag.equals("1")) {
                            holderTag.requiredMark.setText("*");
                        }
                    }
                }
                // A form without a region row skips the reload.
                if (regionSet) {
                    if (!strId.equals("1"))
                        loadStateSpinner(0, strId, regionSpinner);
                    else
                        loadStateSpinner(state, strId, regionSpinner);
                }
            }
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Fills a region spinner and preselects state. Country "1" gets the full state list and an
     * enabled spinner. Any other country gets only the blank row with id 0 and a disabled spinner,
     * so no region can be picked; e.g. loadStateSpinner(0, "3", s) leaves s disabled on the blank
     * row.
     */
    private void loadStateSpinner(final int state, String country, final Spinner spinner) {
        database2 = new DatabaseHelper(this);
        String regionCursorQuery = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1  union SELECT state_id AS _id,state_name AS _value FROM state order by state_name";
        if (!country.equals("1")) {
            regionCursorQuery = "SELECT 0 AS _id,'' AS _value FROM state where state_id = 1";
            spinner.setEnabled(false);
        } else
            spinner.setEnabled(true);
        Cursor manualsCursor = database2.rawQuery(regionCursorQuery);
        ArrayList<HashMap<String, String>> menuItems = new ArrayList<HashMap<String, String>>();
        if (manualsCursor != null)
            if (manualsCursor.moveToFirst()) {
                do {
                    HashMap<String, String> map = new HashMap<String, String>();
                    map.put("_id", manualsCursor.getString(0));
                    map.put("_value", manualsCursor.getString(1));
                    menuItems.add(map);
                } while (manualsCursor.moveToNext());
            }

        ThemedSpinnerAdapter notesAdapter = new ThemedSpinnerAdapter(this, menuItems, R.layout.custom_spinner_item_text, new String[]{"_value"}, new int[]{R.id.text1});
        spinner.setAdapter(notesAdapter);
        // With the blank-only list, a state other than 0 has no row to match.
        spinner.setSelection(AppUtils.getCursorPosition(manualsCursor, String.valueOf(state)));
        spinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(ActionPopUp.this.getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
                return false;
            }
        });
    }


    private void clearLayout(LinearLayout container) {
        container.removeAllViews();
    }

	Spinner spinnerMerchant;

	ListView listMeetType;
	/**
	 * Sent as the programKey header of every payment request; onCreate sets it from theme
	 * settings.
	 */
	private String buttonColor;	
	ArrayList<HashMap<String, Object>> listData;
	int  rowCount;

	
	/**
	 * Opens a payment with the server and continues to the sale. The OK handler calls it with
	 * bizMd5 = CartSummary.getPayable(), text_usr_email = the card number field, text_usr_password
	 * = the expiry field and spinner_currency = CartSummary.getTotal(). It registers the customer
	 * and posts an openPayment request with the cart as invoice. On status "0" it keeps
	 * paymentToken, then adds a new card through PaymentTask or runs submitPayment2 at once. A
	 * non-zero status posts 13 with the server's error text, and exceptions go up to the OK
	 * handler's catch.
	 */
	private void startPayment(String bizMd5, String firstName, String email, String phone, String text_usr_email, String text_usr_password, String spinner_currency) throws Exception {
    		
		paramsMap = new HashMap<>();	
		paramsMap.put("cust_first_name", firstName);
		paramsMap.put("cust_email", email);
		paramsMap.put("cust_phone1", phone);
		paramsMap.put("country", getResources().getConfiguration().locale.getCountry());
    		
		// The customer number returned here must be numeric: it is parsed below, and a non-number
		// throws NumberFormatException to the caller.
		String customerNumber = ServerApi.getCustomerNumber(AppConfig.ThemeSettings.getBizId(), DeviceInfo.deviceId, paramsMap, this);
		
		// Replaces cartItems; submitPayment later sends this same array with the order.
		cartItems = new JSONArray();

		ArrayList<HashMap<String, String>> cartItems2 = CartSummary.getItems();

		for(int i=0; i<cartItems2.size(); i++){
			HashMap<String, String> cartItem = cartItems2.get(i);
			
			JSONObject itemToSell = new JSONObject(); 
			try {
				itemToSell.put("name", cartItem.get("header"));
				itemToSell.put("quantity", cartItem.get("quantity"));
				// totalPrice and price both take the unit price.
				itemToSell.put("totalPrice", cartItem.get("price"));
				itemToSell.put("price", cartItem.get("price"));
				itemToSell.put("item_id", cartItem.get("item_id"));
				itemToSell.put("redeemCode", cartItem.get("redeemCode"));
				itemToSell.put("item_type", cartItem.get("item_type"));
				itemToSell.put("recordId", cartItem.get("recordId"));
				itemToSell.put("productSKU", cartItem.get("productSKU"));
				itemToSell.put("variationValues", cartItem.get("variationFullValues"));
				itemToSell.put("redeemCode", cartItem.get("redeemCode"));
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cartItems.put(itemToSell);	
			
		}
    		
		JSONObject invoiceObject = new JSONObject(); 
		invoiceObject.put("number", "");
		invoiceObject.put("additionalDetails", "");
		invoiceObject.put("items", cartItems);
		
		JSONObject userObject = new JSONObject(); 

		// The user's additionalDetails is the customer number minus 10000, e.g. "10457" gives
		// "457".
		String additionalDetails = String.valueOf(Integer.parseInt(customerNumber)-10000);

		userObject.put("firstName", firstName);
		userObject.put("additionalDetails", additionalDetails);

		JSONObject payment = new JSONObject(); 
		payment.put("amount", bizMd5);
		payment.put("currencyCode", spinner_currency);
		payment.put("invoice", invoiceObject);
		payment.put("user", userObject);
    		
		JSONObject customerDetails = new JSONObject();
		customerDetails.put("customerLoginID", customerNumber);
		// The business name loses the backslash before escaped quotes, e.g. \' becomes '.
		customerDetails.put("customerLoginName", AppConfig.ThemeSettings.getBizName().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		
		JSONObject Params = new JSONObject(); 

		Params.put("command", "openPayment");
		Params.put("paymentDetails", payment);
		Params.put("customerDetails", customerDetails);
    		
		String urlParameters = Params.toString();
    		
		StringBuilder response = postPaymentRequest(urlParameters);
    		
		JSONObject jo = new JSONObject(String.valueOf(response));    		
    		
		// "0" means the payment was opened, and responseObject then carries its paymentToken.
		if (jo.get("responseStatus").toString().equals("0")) {

			JSONObject responseObject = (JSONObject) jo.get("responseObject");
			paymentToken = responseObject.get("paymentToken").toString();
    			
			// A new card is added only when no saved card is in use and the card method is chosen.
			// CartSummary's coupon code field holds that choice; the method buttons set it.
			if(!busy && CartSummary.getCouponCode().equals("CreditCard")){				
				Context context = getApplicationContext(); 			
				
				ControllerConfiguration configuration = new ControllerConfiguration(baseUrl, programId, paymentToken, context);

				// expiry is given as "month/year"
				String[] separated = text_usr_password.split("/"); 
				// Text without "/" throws ArrayIndexOutOfBoundsException to the caller, since both
				// halves of the split are used.
				ClientPaymentMethodDetails cardDetails = new ClientPaymentMethodDetails(text_usr_email, separated[0], separated[1], firstName, cvvNumber);
    			
				String userId = customerNumber; 
				cardDetails.setUserIdNumber(userId);
    			
				boolean persistent = true;

				AddPaymentMethod addPaymentMethod = new AddPaymentMethod(paymentToken, email, null, cardDetails, persistent, configuration);
    			
				// The card is posted on an AsyncTask, and its result continues in onPaymentPosted
				// on the UI thread.
				new PaymentTask().execute(new AbstractPaymentMethod[]{addPaymentMethod});
			}
			else{
				// With a saved card or the non-card method, the sale starts directly on this
				// thread.
				submitPayment2();		
			}
		} else {
			errorMessage = ((JSONObject) jo.get("responseObject")).get("errorDescription").toString();

			handler.sendEmptyMessage(13);
		}
	}


	/**
	 * Adds one form row for a field definition. It inflates the layout named customer_<cfi_type>,
	 * labels it from tbl_Fields, colors it with the theme, prefills it from customerCursor in
	 * update mode, and tags the row with its FieldHolder.
	 */
	private void addCustomerField(JSONObject item) {
		LayoutInflater inflater = getLayoutInflater();
		View row2;
		
		String function = "";

		try {
			function = item.getString("cfi_type").trim();
		} catch (Exception e) {
			if (e.getMessage()!=null) Log.e("error",e.getMessage());
		}
	
		if (AppUtils.getStringPreference("appDir", this).equals("rtl")){
			// The layout is looked up by name at run time, so each cfi_type needs a layout called
			// customer_<type>; e.g. "date" needs customer_date.
			row2 = inflater.inflate(getResources().getIdentifier(String.format("customer_%s", function), "layout", getPackageName()), null);
		}
		else{
			row2 = inflater.inflate(getResources().getIdentifier(String.format("customer_%s", function), "layout", getPackageName()), null);
		}

		
		FieldHolder holder = new FieldHolder(); 

		// Each layout holds only some of these views, and findViewById returns null for the rest.
		// Only label and requiredMark are null-checked below.
		holder.input 	= (EditText) row2.findViewById(R.id.textBox);
		holder.label 	= (TextView) row2.findViewById(R.id.textLabel);
		holder.requiredMark 	= (TextView) row2.findViewById(R.id.textReq);

		
		holder.detailLabel 	= (TextView) row2.findViewById(R.id.dateBox);
		holder.spinner 	= (Spinner) row2.findViewById(R.id.spinnerBox);
		holder.radioGroup 	= (RadioGroup) row2.findViewById(R.id.radioGroupBox);		
		holder.icon 	= (ImageView) row2.findViewById(R.id.imgBox);
		
		try {
			holder.fieldId = item.getString("cfi_field_id").trim();
			holder.fieldType = item.getString("cfi_type").trim();
			holder.requiredFlag = item.getString("cfi_req").trim();
		} catch (Exception e) {
			if (e.getMessage()!=null) Log.e("error",e.getMessage());
		}

		try {
			
			database2 = new DatabaseHelper(this);
    		
			// Required fields get a "*" in the text color. Rows without a textReq view skip it.
			if (holder.requiredMark!=null && item.getString("cfi_req").equals("1")) {
				holder.requiredMark.setText("*");
				holder.requiredMark.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
			}

			if (holder.label!=null)  {
				
				// The label text comes from the string preference menu_label_<f_label_id> with any
				// ":" removed, and f_db_name becomes the column the value is stored in.
				Cursor mCursor = database2.query(String.format("select f_label_id,f_db_name from tbl_Fields where f_id='%s'",	AppUtils.escapeSql(item.getString("cfi_field_id").trim())));

				holder.label.setText(AppUtils.getStringPreference(String.format("menu_label_%s",mCursor.getString(mCursor.getColumnIndex("f_label_id"))),this).replace(":", ""));
				holder.columnName = mCursor.getString(mCursor.getColumnIndex("f_db_name"));	
				holder.label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getLabelColor()));
			}
						
			if (holder.fieldType.equals("image")){

				// In update mode with a stored picture name, the large variant is loaded: "user_"
				// becomes "user_big_", e.g. user_42.png becomes user_big_42.png, with the
				// nopicture drawable as fallback.
				if (saveMode.equals("update") && !AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)))) {

					try {
						imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(String.format("%s/cust_pic/%s/%s", AppUtils.getStringPreference("paptapUrl",this),AppConfig.ThemeSettings.getBizId(), customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)).replace("user_", "user_big_")), customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)).replace("user_", "user_big_")),this,holder.icon,String.format("customers/%s",AppConfig.ThemeSettings.getBizId()) ,200,200,R.drawable.nopicture);
					} catch (Exception e) {
						if (e.getMessage()!=null) Log.e("error",e.getMessage());
					}

				}
			}
			
			if (holder.fieldType.equals("textfieldname") || holder.fieldType.equals("textfieldemail") || holder.fieldType.equals("textfieldphone")) {
				
				if (saveMode.equals("update")){
					holder.input.setText(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)));
					// With contact links enabled, a filled email or phone label is underlined and
					// tagged with the stored value.
					if (AppConfig.ThemeSettings.isContactLinkEnabled() && (holder.fieldType.equals("textfieldemail") || holder.fieldType.equals("textfieldphone")) && !AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)))){
						holder.label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getLabelColor()));
	                    holder.label.setPaintFlags(holder.label.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
						holder.label.setTag(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName))); 
					}
				}
				holder.input.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				holder.input.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getTextColor()), PorterDuff.Mode.SRC_IN);
			}
			
			if (holder.fieldType.equals("date")){							
				
				if (saveMode.equals("update")){
					holder.detailLabel.setText(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)));
				}
				
				holder.detailLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				holder.detailLabel.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getTextColor()), PorterDuff.Mode.SRC_IN);
			}

			if (holder.fieldType.equals("radiobox")){
				
				// Field id "1" labels its first two buttons with labels 104 and 105; other radio
				// fields keep the texts of their layout.
				if (item.getString("cfi_field_id").equals("1")){
		            RadioButton radioButton = (RadioButton) holder.radioGroup.getChildAt(0);
		            radioButton.setText(AppUtils.getStringPreference("menu_label_104",this));
		            radioButton.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            	((RadioButton) holder.radioGroup.getChildAt(0)).setButtonTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.ThemeSettings.getTextColor())));
		            }
		            
		            RadioButton radioButton2 = (RadioButton) holder.radioGroup.getChildAt(1);
		            radioButton2.setText(AppUtils.getStringPreference("menu_label_105",this));
		            radioButton2.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		            	((RadioButton) holder.radioGroup.getChildAt(1)).setButtonTintList(ColorStateList.valueOf(Color.parseColor(AppConfig.ThemeSettings.getTextColor())));
		            }
				}
	            
				if (saveMode.equals("update")){
					String detailView = customerCursor.getString(customerCursor.getColumnIndex(holder.columnName));
					int checkedValue = 0;
					// The stored value is the index of the checked button, e.g. "1" checks the
					// second one; btn_save_customer writes the same index back.
					if (!AppUtils.isEmptyOrNull(detailView)){
						checkedValue = Integer.parseInt(detailView);
						((RadioButton) holder.radioGroup.getChildAt(checkedValue)).setChecked(true);
					}
				}
			}
						
			if (holder.fieldType.equals("combobox")){
				
				int initValue=0;
				int initValueCountry=0;
				
				// Both combobox kinds read cust_country and cust_state, so the region list can be
				// built for the stored country.
				if (saveMode.equals("update")) {

					initValueCountry = customerCursor.getInt(customerCursor.getColumnIndex("cust_country"));
					initValue = customerCursor.getInt(customerCursor.getColumnIndex("cust_state"));
				}
				
				
				// Field "7" is the country list. The first argument is the region to keep when the
				// country is "1".
				if (item.getString("cfi_field_id").equals("7")){
					loadCountrySpinner(initValue, initValueCountry, holder.spinner);
				}
				
				if (item.getString("cfi_field_id").equals("5")){
					
					// A stored country other than "1" has no regions, so the region field is shown
					// as not required.
					if (holder.requiredMark!=null && initValueCountry!=1)
						holder.requiredMark.setText("");
					
					loadStateSpinner(initValue, String.valueOf(initValueCountry), holder.spinner);
				}
			}

		} catch (JSONException e) {
			if (e.getMessage()!=null) Log.e("error",e.getMessage());
		}
		
		// Set before the row is added because the loops over formContainer cast each child's tag
		// to FieldHolder.
		row2.setTag(holder);
	

		formContainer.addView(row2);


	}


	/**
	 * Stores the paid order locally after the server accepted it. Coupon items are copied to
	 * tbl_coupons with their claim count raised by one, an order row goes into tbl_orders, and the
	 * open cart rows of this business are attached to that order. It sets result 2 and finishes
	 * only when closeAfter is true; message 9 passes false so the success screen stays.
	 */
	private void saveOrder(boolean closeAfter) {
		
		int n = 0;
		
		database2 = new DatabaseHelper(this);
		
		ArrayList<HashMap<String, String>> cartItems = CartSummary.getItems();
		 
		for(int i=0; i<cartItems.size(); i++){
			HashMap<String, String> cartItem = cartItems.get(i);
			
			// coupon items are also stored locally with an increased claim count
			if (cartItem.get("item_type").equals("1")){
			// cuponClaimed must be a number; e.g. "3" stores 4.
			n=Integer.parseInt(cartItem.get("cuponClaimed"));
			n=n+1;
			
			String rawQuery = String.format(
					"INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,redeem_code ) VALUES ( "
							+ "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,'%s'"
							+ ")", AppUtils.escapeSql(cartItem.get("recordId")), AppConfig.ThemeSettings.getBizId(), AppUtils.escapeSql(cartItem.get("cuponType")), n, AppUtils.escapeSql(cartItem.get("header")), AppUtils.escapeSql(cartItem.get("productImage")), AppUtils.escapeSql(cartItem.get("productDescription")), AppUtils.escapeSql(cartItem.get("timeLeft")), AppUtils.escapeSql(cartItem.get("hours")), AppUtils.escapeSql(cartItem.get("disclaimer")), AppUtils.escapeSql(cartItem.get("full_description")), 
							AppUtils.escapeSql(cartItem.get("terms")), AppUtils.escapeSql(cartItem.get("enddate")), AppUtils.escapeSql(AppConfig.ThemeSettings.getBizIcon()), "", "0", "0", AppUtils.escapeSql(AppConfig.ThemeSettings.getBizPhone()), AppUtils.escapeSql(AppConfig.ThemeSettings.getBizSms()), AppUtils.escapeSql(AppConfig.ThemeSettings.getBizEmail()), 
							AppUtils.escapeSql(AppConfig.ThemeSettings.getBizName()), AppUtils.escapeSql(cartItem.get("price")), AppConfig.ThemeSettings.getVatRate(), AppUtils.escapeSql(cartItem.get("redeemCode")));
			
			database2.executeSql(rawQuery);
			}
		}

		// The values follow the column list one by one and come from CartSummary fields set in the
		// OK handler of setupViews, so keep both lists in step when changing either.
		// datetime('now') is inserted unquoted so SQLite evaluates it.
		String rawQuery = String.format(			
				"INSERT INTO tbl_orders (ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_status,ord_status_date,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_sip_name,ord_sip_country,ord_sip_state,ord_sip_city,ord_sip_address1,ord_sip_address2,ord_sip_zip,ord_sip_phone ) VALUES ( "
						+ "%s,'%s',%s,'%s','%s','%s','%s',%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'"
						+ ")", AppConfig.ThemeSettings.getBizId(), AppUtils.escapeSql(serverOrderId), "datetime('now')", AppUtils.escapeSql(CartSummary.getPaymentType()), AppUtils.escapeSql(CartSummary.getCurrency()), AppUtils.escapeSql(CartSummary.getPayable()), "1", "datetime('now')", AppUtils.escapeSql(CartSummary.getCouponCode()), AppUtils.escapeSql(CartSummary.getShippingFee()), AppUtils.escapeSql(CartSummary.getTax()), 
						AppUtils.escapeSql(CartSummary.getNote()), AppUtils.escapeSql(CartSummary.getFirstName()), AppUtils.escapeSql(CartSummary.getName()), AppUtils.escapeSql(CartSummary.getState()), AppUtils.escapeSql(CartSummary.getZip()), AppUtils.escapeSql(CartSummary.getCountry()), 
						AppUtils.escapeSql(CartSummary.getStreet()), AppUtils.escapeSql(CartSummary.getOwnerName()));
		
		database2.executeSql(rawQuery);

		// attach the open cart rows to the order just inserted
		String sql=String.format("update tbl_cart set cart_order_id=%s where cart_biz_id=%s and cart_order_id=0",database2.getFirstValue("select max(ord_id) from tbl_orders"),AppConfig.ThemeSettings.getBizId());
		
		// Must run after the order insert: max(ord_id) then names the row just added, and only
		// rows with cart_order_id 0, the ones not yet ordered, move to it.
		database2.executeSql(sql);
		
		setResult(2, null);
		
		if (closeAfter){
			finish();				
		}
		
	}

	/**
	 * Posts a JSON body to the payment endpoint and returns the raw reply text. The path is
	 * appended to baseUrl without a separator, so baseUrl must end in "/". HttpURLConnection
	 * throws an IOException from getInputStream on an HTTP error status, so callers see a failed
	 * request as an exception, not as a reply. Lines of the reply are joined without newlines.
	 */
	private StringBuilder postPaymentRequest(String urlParameters) throws Exception {
		URL url = new URL(String.format("%smobile/ZooZPaymentAPI",baseUrl));		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        // programId, and the programKey value taken from buttonColor, identify the program on
        // every request.
        con.setRequestProperty("programId", programId);
        con.setRequestProperty("programKey", buttonColor);
        con.setRequestProperty("ZooZResponseType", "JSon");
        con.setRequestProperty("Content-Type", "application/json");
        con.setDoOutput(true);

		OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());

		wr.write(urlParameters);

		wr.flush();

		wr.close();

		BufferedReader in = new BufferedReader(
				new InputStreamReader(con.getInputStream()));

		String inputLine;

		StringBuilder response = new StringBuilder();

		while ((inputLine = in.readLine()) != null) {
			response.append(inputLine);
		}

		in.close();
		return response;
	}

	/**
	 * Loads the meeting types on a worker thread and reports through handler: message 4 once
	 * meetTypeRows is set, and message 7 on any exception.
	 */
	private void loadMeetTypes() {
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		        	meetTypeRows = ServerApi.getMeetTypes(AppConfig.ThemeSettings.getBizId(),selectedEmployeeId,ActionPopUp.this);
		        	handler.sendEmptyMessage(4);
		        }
		        catch (Exception e) {

					e.printStackTrace();handler.sendEmptyMessage(7);

		        }
		    }
		});

		thread.start();
	}
	
	TextView searchButton;
	/**
	 * Height of the employee strip before it collapses; resetMeetingView animates the strip back
	 * to this height.
	 */
	int employeeStripHeight;

	/**
	 * Builds the booking screen once, on the first message 14. It themes the three sections, draws
	 * the employee and meeting type cells, wires the change, search and date buttons, and prepares
	 * the result list. It uses appointmentWithText, changeEmployeeButton, searchButton and
	 * resultLayout, which onCreate looks up for the addevent layout before calling reloadLists, so
	 * that order must stay.
	 */
	public void setupAppointmentScreen()
	{
		TextView textHel = (TextView) findViewById(R.id.textHelp);
		textHel.setText(devTools.AppUtils.getStringPreference("menu_label_212",
				ActionPopUp.this));
		textHel.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		RelativeLayout firstSectionContainer = (RelativeLayout) findViewById(R.id.employeeSectionContainer);
		firstSectionContainer.setBackgroundColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		appointmentWithText.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		appointmentWithText.setText(devTools.AppUtils.getStringPreference("menu_label_213",
				ActionPopUp.this));
		changeEmployeeButton.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));
		GradientDrawable background2 = (GradientDrawable) changeEmployeeButton
				.getBackground();
		background2.setColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		changeEmployeeButton.setText(devTools.AppUtils.getStringPreference("menu_label_265",
				ActionPopUp.this));

		changeEmployeeButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// With results on screen, the list first slides down by endY and the reset runs
				// once it is gone; without results the reset runs at once.
				if (animated)
				{
					TranslateAnimation anim = new TranslateAnimation(
							resultLayout.getX(), resultLayout.getX(), resultLayout.getY(), endY);
					anim.setDuration(700);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{

						}

						public void onAnimationRepeat(Animation animation)
						{

						}

						public void onAnimationEnd(Animation animation)
						{
							resultLayout.setVisibility(View.GONE);
							resetMeetingView();
						}
					});
					resultLayout.startAnimation(anim);
				} else
				{
					resetMeetingView();
				}

			}
		});

		imageLoader2 = new devTools.ImageLoader(this);
		HorizontalScrollView gridView = (HorizontalScrollView) findViewById(R.id.cellLayout);
		// The strip height at this point is the target resetMeetingView restores after a collapse.
		employeeStripHeight = gridView.getHeight();
		populateEmployees();

		//meeting type section
		RelativeLayout secondSectionContainer = (RelativeLayout) findViewById(R.id.meetingsSectionContainer);
		secondSectionContainer.setBackgroundColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		TextView meetingTypeText = (TextView) findViewById(R.id.appointmentTypeText);
		meetingTypeText.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));

		meetingTypeText.setText(devTools.AppUtils.getStringPreference("menu_label_214",
				ActionPopUp.this));
		TextView changeMeetingBut = (TextView) findViewById(R.id.changeMeetingButton);
		changeMeetingBut.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		changeMeetingBut.setText(devTools.AppUtils.getStringPreference("menu_label_214",
				ActionPopUp.this));
		GradientDrawable changeMeetingBackground = (GradientDrawable) changeMeetingBut
				.getBackground();
		changeMeetingBackground.setColor(Color.parseColor(ThemeSettings.getAccentColor()));
		changeMeetingBut.setText(devTools.AppUtils.getStringPreference("menu_label_265",
				ActionPopUp.this));

		changeMeetingBut.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (animated)
				{
					TranslateAnimation anim = new TranslateAnimation(
							resultLayout.getX(), resultLayout.getX(), resultLayout.getY(), endY);
					anim.setDuration(700);
					anim.setFillAfter(true);
					anim.setAnimationListener(new Animation.AnimationListener()
					{
						public void onAnimationStart(Animation animation)
						{

						}

						public void onAnimationRepeat(Animation animation)
						{

						}

						public void onAnimationEnd(Animation animation)
						{
							resultLayout.setVisibility(View.GONE);
							resetAppointmentView();
						}
					});
					resultLayout.startAnimation(anim);
				} else
				{
					resetAppointmentView();
				}

			}
		});

		HorizontalScrollView gridView2 = (HorizontalScrollView) findViewById(R.id.cellLayout2);
		meetingStripHeight = gridView2.getHeight();
		showMeetings();
		searchButton.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		searchButton.setText(devTools.AppUtils.getStringPreference("menu_label_80",
				ActionPopUp.this));
		GradientDrawable background1 = (GradientDrawable) searchButton
				.getBackground();
		background1.setColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		// A manual search uses the current choices and date. loadAppointments refuses it when
		// neither choice is made.
		searchButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				loadAppointments();
			}
		});
		//bottom part with search results

		RelativeLayout thirdSectionContainer = (RelativeLayout) findViewById(R.id.searchResultsSectionContainer);
		thirdSectionContainer.setBackgroundColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		TextView textAvailable = (TextView) findViewById(R.id.textavailableEvents);
		textAvailable.setText(devTools.AppUtils.getStringPreference("menu_label_217",
				ActionPopUp.this));
		textAvailable.setTextColor(Color.parseColor(ThemeSettings
				.getAccentColor()));
		TextView dateButton = (TextView) findViewById(R.id.btn_dates);
		dateButton.setText(devTools.AppUtils.getStringPreference("menu_label_216",
				ActionPopUp.this));
		dateButton.setBackgroundResource(R.drawable.rounded_transparent);
		GradientDrawable bacgroundDate = (GradientDrawable) dateButton
				.getBackground();
		bacgroundDate.setColor(Color.parseColor(ThemeSettings.getAccentColor()));

		dateButton.setTextColor(Color.parseColor(ThemeSettings
				.getPrimaryColor()));

		ImageView imgcalendar = (ImageView) findViewById(R.id.imgButtonCalendar);
		imageLoader2.loadDrawableAsync(String.format("%s/templates/%s/calendar.svg", devTools.AppUtils.getStringPreference("themeUrl", this), ThemeSettings.getThemeName()), "calendar.svg", imgcalendar, String.format("theme/%s", ThemeSettings.getThemeName()), ThemeSettings.getPrimaryColor(), 16, 14);


		// Reload the available appointments whenever the chosen date changes
		dateButton.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
									  int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after)
			{

			}

			@Override
			public void afterTextChanged(Editable arg0)
			{
				// The displayed date is parsed back into the value sent as meetingDate, and every
				// change starts a new search.
				meetingDate = devTools.AppUtils.parseDate(arg0.toString()).toString();
				loadAppointments();
			}
		});

		buttonList = (ListView) findViewById(R.id.listBtnList);
		ColorDrawable divider = new ColorDrawable(Color.parseColor(ThemeSettings.getDividerColor()));
		buttonList.setDivider(divider);
		// A divider color is set, but a height of 0 keeps it from showing.
		buttonList.setDividerHeight(0);

	}

	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day)
	{
		// The base class handles the picked date.
		super.onDateSet(dialog, year, month, day);
	}

	/**
	 * Fetches employees filtered by the current meeting type and meeting types filtered by the
	 * current employee, on a background thread. unfiltered true sends "" for both filters.
	 * Success posts message 14; an IO or JSON failure sets errorMessage and posts 15, and the
	 * lists keep whatever was filled before the failure.
	 */
	public void reloadLists(final Boolean unfiltered)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					serverRows = devTools.ServerApi.getEmployees(ThemeSettings.getBizId(),
							unfiltered ? "" : appointmentType != null ? appointmentType.getValue() : "",
							ActionPopUp.this);
					// employees is cleared only after the fetch has returned, so a failed request
					// keeps the previous cells.
					employees.clear();

					for (int i = 0; i < serverRows.size(); i++)
					{
						HashMap<String, String> map = serverRows.get(i);
						ContactInfo contact = new ContactInfo();
						contact.setName(map.get("_value"));
						contact.setId(map.get("_id"));
						contact.setPicture(map.get("_pic"));
						employees.add(contact);
					}


					// Meeting types are filtered by the employee chosen at this moment, which
					// after a cell tap is the one just set.
					serverRows = devTools.ServerApi.getMeetTypes(ThemeSettings.getBizId(),
							unfiltered ? "" : selectedEmployee != null ? selectedEmployee.getId() : "",
							ActionPopUp.this);
					categories.clear();

					for (int i = 0; i < serverRows.size(); i++)
					{
						HashMap<String, String> map = serverRows.get(i);
						KeyValue tempCat = new KeyValue();
						tempCat.setKey(map.get("_value"));
						tempCat.setValue(map.get("_id"));
						categories.add(tempCat);
					}

					// Restore the previously chosen employee and meeting type, if any
					if (preSelectedEmployeeId != null)
						for (ContactInfo contact : employees)
						{
							// The preselected ids are never cleared, so every reload points
							// selectedEmployee and appointmentType back at them whenever those ids
							// are in the new lists.
							if (preSelectedEmployeeId.equals(contact.getId()))
							{
								selectedEmployee = contact;
								employeeIndex = employees.indexOf(contact);
							}
						}

					if (preSelectedMeetingTypeId != null)
						for (KeyValue tempCat : categories)
						{
							if (preSelectedMeetingTypeId.equals(tempCat.getValue()))
							{
								appointmentType = tempCat;
								categoryIndex = categories.indexOf(tempCat);
							}
						}


					// Message 14 builds the screen the first time and redraws the cells on later
					// reloads.
					handler.sendEmptyMessage(14);

				} catch (IOException e)
				{
					e.printStackTrace();
					if (e.getMessage() != null)
					{
						Log.e("error", e.getMessage());
					}
					// IO and JSON failures share label 85 and message 15, a toast that leaves the
					// screen open.
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);

					handler.sendEmptyMessage(15);
				} catch (JSONException e)
				{
					e.printStackTrace();
					if (e.getMessage() != null)
					{
						Log.e("error", e.getMessage());
					}

					errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
					handler.sendEmptyMessage(15);
				}
			}
		}).start();
	}

	/**
	 * Redraws both strips from the current employees and categories; message 14 uses it on every
	 * reload after the first.
	 */
	public void redrawAppointmentCells()
	{
		populateEmployees();
		showMeetings();
	}

	/**
	 * Validates and saves the customer form. Each row's value is read by its type and turned into
	 * SQL pieces and a paramsMap entry, and rows are checked in form order; the first failing row
	 * shows a toast, takes focus and stops the save. The customer row is then updated or inserted
	 * in tbl_Customers, and a chosen picture is saved. A worker uploads the picture and fields,
	 * and an "ok" reply ends the activity with result 123 through message 16.
	 */
	public void btn_save_customer(View view)
	{
		if (devTools.AppUtils.isNetworkAvailable(this))
		{
			// Country id of the country row, read by the region row later in the same loop.
			String entityId = "0";
			ArrayList<String> sqlPairs = new ArrayList<String>();
			ArrayList<String> sqlColumns = new ArrayList<String>();
			ArrayList<String> sqlValues = new ArrayList<String>();
			paramsMap = new HashMap<String, String>();
			database2 = new devTools.DatabaseHelper(this);

			for (int i = 0; i < formContainer.getChildCount(); i++)
			{
				View child = formContainer.getChildAt(i);
				String value = "";
				// This local errorMessage is only the text for this row's toast. The inherited
				// field of the same name is set by the upload thread.
				String errorMessage = "";
				FieldHolder holder = (FieldHolder) child.getTag();
				// Every row must have a label view, since its text names the field in the error
				// messages.
				String labelText = holder.label.getText().toString().trim();

				if (holder.fieldType.equals("textfieldname") || holder.fieldType.equals("textfieldemail") || holder.fieldType.equals("textfieldphone") || holder.fieldType.equals("textfieldphone"))
				{
					value = holder.input.getText().toString().trim();
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_102", ActionPopUp.this).replace("#fname#", labelText);
					// Text values are stored with apostrophes doubled, e.g. a'b becomes 'a''b'.
					sqlPairs.add(String.format("%s='%s'", holder.columnName, value.replace("'", "''")));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("'%s'", value.replace("'", "''")));
					paramsMap.put(holder.columnName, value);
				}
				if (holder.fieldType.equals("radiobox"))
				{
					RadioGroup radio = holder.radioGroup;
					int selectedId = radio.getCheckedRadioButtonId();
					// The value is the position of the checked button in the group. With none
					// checked, indexOfChild returns -1 and the value becomes "", which counts as
					// empty for required fields.
					value = Integer.toString(radio.indexOfChild(radio.findViewById(selectedId)));
					if (value.equals("-1"))
						value = "";
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_103", ActionPopUp.this).replace("#fname#", labelText);
					sqlPairs.add(String.format("%s='%s'", holder.columnName, value));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("'%s'", value));
					paramsMap.put(holder.columnName, value);
				}
				if (holder.fieldType.equals("date"))
				{
					value = holder.detailLabel.getText().toString().trim();
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_102", ActionPopUp.this).replace("#fname#", labelText);
					sqlPairs.add(String.format("%s='%s'", holder.columnName, value.replace("'", "''")));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("'%s'", value.replace("'", "''")));
					paramsMap.put(holder.columnName, value);
				}
				if (holder.fieldType.equals("combobox"))
				{
					// The selected row view's tag is the option value. SQL and paramMap get it
					// before the adjustments below, so "0" and the fieldId rules only change the
					// checks that follow.
					value = holder.spinner.getSelectedView().getTag().toString();
					sqlPairs.add(String.format("%s=%s", holder.columnName, toSqlLiteral(value)));
					sqlColumns.add(holder.columnName);
					sqlValues.add(String.format("%s", toSqlLiteral(value)));
					paramsMap.put(holder.columnName, value);
					if (value.equals("0"))
						value = "";
					// A fieldId "7" row sets entityId, and a later fieldId "5" row reads it, so
					// the "7" row must come first in the form or the "5" row is checked against
					// the default "0".
					if (holder.fieldId.equals("7"))
						entityId = value;
					if (holder.fieldId.equals("5") && !entityId.equals("1"))
						value = "0";

					errorMessage = devTools.AppUtils.getStringPreference("menu_label_103", ActionPopUp.this).replace("#fname#", labelText);
				}

				// Field "13" must be a valid email when filled. An empty value passes here and is
				// caught by the required check when that applies.
				if (holder.fieldId.equals("13") && !devTools.AppUtils.isValidEmail(value) && !value.equals(""))
				{
					String fmessage = devTools.AppUtils.getStringPreference("menu_label_25", ActionPopUp.this);
					devTools.AppUtils.showToastWithFlag(ActionPopUp.this,
							(ViewGroup) findViewById(R.id.custom_toast_layout_id),
							fmessage, "error", false);

					LinearLayout sub = (LinearLayout) child;
					if (devTools.AppUtils.getStringPreference("appDir", this).equals("rtl"))
					{
						// The third child of a row is the input that takes focus; both text
						// directions use index 2.
						sub.getChildAt(2).requestFocus();
					} else
					{
						sub.getChildAt(2).requestFocus();
					}
					return;
				}

				// Rows are checked in form order, and the first failing one stops the save before
				// any write.
				if (holder.requiredFlag.equals("1") && value.equals(""))
				{
					devTools.AppUtils.showToastWithFlag(ActionPopUp.this,
							(ViewGroup) findViewById(R.id.custom_toast_layout_id),
							errorMessage, "error", false);

					LinearLayout sub = (LinearLayout) child;
					if (devTools.AppUtils.getStringPreference("appDir", this).equals("rtl"))
					{
						sub.getChildAt(2).requestFocus();
					} else
					{
						sub.getChildAt(2).requestFocus();
					}

					return;
				}

			}

			// Shown before the writes; the handler closes it when the upload thread posts.
			progressDialog = ProgressDialog.show(ActionPopUp.this,
					"",
					devTools.AppUtils.getStringPreference("menu_label_27", ActionPopUp.this),
					true,
					false);

			String sql;

			if (saveMode.equals("update"))
			{
				// Update mode sets each collected column=value pair for this customer and
				// business.
				sql = String.format("update tbl_Customers set %s where cust_id='%s' and cust_biz_id=%s", devTools.AppUtils.joinWithComma(sqlPairs), customerId.replace("'", "''"), ThemeSettings.getBizId());
				database2.executeSql(sql);
			} else
			{
				String cols = devTools.AppUtils.joinWithComma(sqlColumns);
				String vals = devTools.AppUtils.joinWithComma(sqlValues);
				// A new row also gets cust_send_email 1 next to the form columns.
				sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,cust_send_email,%s) values ('%s',%s,1,%s)", cols, customerId.replace("'", "''"), ThemeSettings.getBizId(),
						vals);
				database2.executeSql(sql);
			}

			// A picture chosen on this screen is saved as user_big_<id>.png in customers/<bizId>,
			// and the row stores the name user_<id>.png; addCustomerField reverses that prefix to
			// load the large file.
			if (bitmap != null)
			{
				try
				{
					imageLoader.saveBitmap(bitmap, String.format("customers/%s", ThemeSettings.getBizId()), String.format("user_big_%s.png", customerId));
					sql = String.format("update tbl_Customers set cust_pic='user_%s.png' where cust_id='%s' and cust_biz_id=%s", customerId.replace("'", "''"), customerId.replace("'", "''"), ThemeSettings.getBizId());
					database2.executeSql(sql);
				} catch (Exception e)
				{
					if (e.getMessage() != null)
					{
						Log.e("error", e.getMessage());
					}
				}
			}

			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// The upload sends the picture, possibly null, with the form values in
						// paramsMap.
						errorMessage = devTools.ServerApi.uploadCustomerPicture(bitmap, ThemeSettings.getBizId(), customerId, paramsMap, ActionPopUp.this);
					} catch (IOException e)
					{
						if (e.getMessage() != null)
						{
							Log.e("error", e.getMessage());
						}
					}

					// Only an exact "ok" reply posts 16. Any other reply, or an IOException that
					// leaves the earlier errorMessage (maybe none) in place, posts 0.
					if ("ok".equals(errorMessage))
						handler.sendEmptyMessage(16);
					else
						handler.sendEmptyMessage(0);
				}
			}).start();
		} else
			devTools.AppUtils.showToast(this,
					(ViewGroup) findViewById(R.id.custom_toast_layout_id),
					devTools.AppUtils.getStringPreference("menu_label_15", ActionPopUp.this),
					"error");
	}

	/**
	 * Renders a value as a SQL literal. Whole numbers with an optional minus stay bare; anything
	 * else is quoted with apostrophes doubled. Examples: "12" gives 12, "-3" gives -3, "1.5" gives
	 * '1.5', and a'b gives 'a''b'.
	 */
	private static String toSqlLiteral(String value)
	{
		if (value.matches("-?\\d+"))
			return value;
		return "'" + value.replace("'", "''") + "'";
	}

	/**
	 * Draws one cell per employee into the employee strip. A tap hides any shown results, flies a
	 * copy of the picture into the header while shrinking it to half, slides the name label and
	 * fades in the change button. When the flight ends the strip collapses to a tenth of its
	 * height, and reloadLists(false) fetches meeting types for the new employee.
	 */
	public void populateEmployees()
	{
		final HorizontalScrollView cellScroll = (HorizontalScrollView) findViewById(R.id.cellLayout);
		LinearLayout cellLayout = (LinearLayout) findViewById(R.id.employeeContainer);
		cellLayout.removeAllViews();

		for (int i = 0; i < employees.size(); i++)
		{
			final ContactInfo employee = employees.get(i);
			View cell = getLayoutInflater().inflate(R.layout.employee_cell, null);

			final ImageView employeeImage = (ImageView) cell
					.findViewById(R.id.employeeImage);

			final TextView employeeName = (TextView) cell
					.findViewById(R.id.employeeName);

			// The URL joins "paptapUrl", bizImages and the employee's picture value and goes
			// through resolveImageUrl. The loaded image is cached under bizImages/<bizId> at
			// 57×57.
			String url = String.format("%s/bizImages/%s",
					devTools.AppUtils.getStringPreference("paptapUrl", this), employee.getPicture());
			url = devTools.AppUtils.resolveImageUrl(url, employee.getPicture());

			imageLoader2.loadImageOptional(url, this, employeeImage,
					String.format("bizImages/%s", ThemeSettings.getBizId()), 57, 57, true);

			employeeName.setText(employee.getName());
			employeeName.setTextColor(Color.parseColor(ThemeSettings
					.getPrimaryColor()));

			cell.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (animated)
					{

						// Results of the previous choice slide away, and the search button comes
						// back for the new choice.
						hideMeetingCell();
						searchButton.setVisibility(View.VISIBLE);
					}
					// Fly a copy of the tapped picture into the header placeholder
					final ImageView image = (ImageView) findViewById(R.id.employeeImageAnimation);
					image.setImageDrawable(employeeImage.getDrawable());
					image.setVisibility(View.VISIBLE);

					ImageView target = (ImageView) findViewById(R.id.employeeImagePlaceholder);
					target.setImageDrawable(employeeImage.getDrawable());
					target.setVisibility(View.INVISIBLE);

					int[] parentLocation = new int[2];
					v.getLocationInWindow(parentLocation);

					int[] location = new int[2];
					employeeImage.getLocationInWindow(location);

					int[] imgLocation = new int[2];
					image.getLocationInWindow(imgLocation);

					int[] targetLocation = new int[2];
					target.getLocationInWindow(targetLocation);

					int[] textLocation = new int[2];
					appointmentWithText.getLocationInWindow(textLocation);

					// Deltas are relative to the flying image's own place: it starts over the
					// tapped picture and ends over the placeholder. The quarter-size offsets
					// account for the scale to 0.5 around the center: a 100 px image shrinks to 50
					// px with 25 px on each side, so the end point moves 25 px back.
					TranslateAnimation anim = new TranslateAnimation(
							location[0] - imgLocation[0], targetLocation[0] - imgLocation[0] - image.getWidth() / 4,
							location[1] - imgLocation[1],
							targetLocation[1] - imgLocation[1] - image.getHeight() / 4);
					anim.setDuration(700);

					ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0.5f, 1, 0.5f,
							Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
					scaleAnimation.setDuration(700);


					// The label slides right by a tenth of the parent width and stays there;
					// resetMeetingView slides it back.
					TranslateAnimation animText = new TranslateAnimation(Animation.RELATIVE_TO_PARENT,
							0.0f, Animation.RELATIVE_TO_PARENT,
							0.1f, Animation.RELATIVE_TO_PARENT,
							0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
					animText.setDuration(700);

					animText.setFillAfter(true);
					appointmentWithText.startAnimation(animText);

					changeEmployeeButton.setVisibility(View.VISIBLE);


					AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);
					alphaAnim.setDuration(700);
					changeEmployeeButton.startAnimation(alphaAnim);

					AnimationSet set = new AnimationSet(false);
					set.addAnimation(scaleAnimation);
					set.addAnimation(anim);

					// Brought to front so the flying copy draws above the strips. The tapped cell
					// is hidden meanwhile, so the picture seems to leave it.
					image.bringToFront();
					v.setVisibility(View.INVISIBLE);
					image.startAnimation(set);

					anim.setAnimationListener(new Animation.AnimationListener()
					{

						public void onAnimationStart(Animation animation)
						{
							image.setVisibility(View.VISIBLE);
						}

						public void onAnimationRepeat(Animation animation)
						{

						}

						public void onAnimationEnd(Animation animation)
						{
							image.setVisibility(View.INVISIBLE);
							target.setVisibility(View.VISIBLE);
							appointmentWithText.setText(employee.getName());
							// Collapse the employee strip to a tenth of its height
							HeightAnimation hAnimGroup = new HeightAnimation(cellScroll,
									cellScroll.getHeight(), cellScroll.getHeight() / 10);

							hAnimGroup.setDuration(700);
							cellScroll.startAnimation(hAnimGroup);

							hAnimGroup.setAnimationListener(new Animation.AnimationListener()
							{
								public void onAnimationStart(Animation animation)
								{

								}

								public void onAnimationRepeat(Animation animation)
								{

								}

								public void onAnimationEnd(Animation animation)
								{
									// The cell shows again once its strip is small, and the lists
									// reload filtered by the employee set below.
									v.setVisibility(View.VISIBLE);
									reloadLists(false);

								}
							});
						}
					});

					// Set at once, before any animation ends, so reloadLists(false) in the final
					// callback already sees it.
					selectedEmployee = employee;
				}
			});

			cellLayout.addView(cell);
		}
	}



	ArrayList<HashMap<String, String>> rowsList;
	ArrayList<HashMap<String, Object>> itemsList;

	/**
	 * Draws one cell per meeting type, each fixed at 380×200 pixels. A tap hides any shown
	 * results, flies the type's name into the header, collapses the strip to a tenth of its
	 * height, and then runs reloadLists(false) so the employee list follows the new type.
	 */
	public void showMeetings() {
		LinearLayout listsContainer = (LinearLayout) findViewById(R.id.meetingsContainer);
		final HorizontalScrollView scrollView = (HorizontalScrollView) findViewById(R.id.cellLayout2);

		listsContainer.removeAllViews();

		for (int i = 0; i < categories.size(); i++) {
			final KeyValue item = categories.get(i);
			final View cell = getLayoutInflater().inflate(
					R.layout.meeting_cell, null);

			LinearLayout.LayoutParams cellPm = new LinearLayout.LayoutParams(
					380, 200);
			cell.setLayoutParams(cellPm);

			final TextView title = (TextView) cell
					.findViewById(R.id.meetingTypeText);

			title.setText(item.getKey());
			title.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

			cell.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (animated) {
						hideMeetingCell();
						searchButton.setVisibility(View.VISIBLE);
					}

					// The tapped cell's own title, where the label flies from.
					final TextView title = (TextView) v.findViewById(R.id.meetingTypeText);
					final TextView title2 = (TextView) findViewById(R.id.appointmentTypeText);
                    final TextView animatedText = (TextView) findViewById(R.id.meetingTypeTextAnimation);
                    // The flying copy takes the header's text color, so it matches where it lands.
                    animatedText.setText(item.getKey());
                    animatedText.setTextColor(title2.getCurrentTextColor());

					int[] v1 = new int[2];
					v.getLocationInWindow(v1);

					int[] v2 = new int[2];
					title.getLocationInWindow(v2);

					int[] v3 = new int[2];
					animatedText.getLocationInWindow(v3);

					int[] v4 = new int[2];
					title2.getLocationInWindow(v4);

					int[] v5 = new int[2];
					appointmentWithText.getLocationInWindow(v5);

                    // Start and end are the window positions of the cell and of the header title,
                    // each taken relative to the flying text's own position.
                    TranslateAnimation bottomUp = new TranslateAnimation(v1[0] - v3[0], v4[0] - v3[0], v1[1] - v3[1], v4[1] - v3[1]);
					bottomUp.setDuration(700);

					AnimationSet atomAnimation = new AnimationSet(false);
					atomAnimation.addAnimation(bottomUp);

					// Bring to front, so that the text are not overlapping!
					animatedText.bringToFront();

					v.setVisibility(View.INVISIBLE);

					animatedText.startAnimation(atomAnimation);

					bottomUp.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation arg0) {
							animatedText.setVisibility(View.VISIBLE);
						}
						@Override
						public void onAnimationRepeat(Animation arg0) {
						}
						@Override
						public void onAnimationEnd(Animation arg0) {
							animatedText.setVisibility(View.INVISIBLE);
							// The header takes the name only when the text arrives.
							title2.setText(item.getKey());

							HeightAnimation heightAnimation = new HeightAnimation(scrollView, scrollView.getHeight(), (scrollView.getHeight()/10));
							heightAnimation.setDuration(700);
							scrollView.startAnimation(heightAnimation);

							heightAnimation.setAnimationListener(new Animation.AnimationListener() {
								@Override
								public void onAnimationStart(Animation arg0) {

								}
								@Override
								public void onAnimationRepeat(Animation arg0) {
								}
								@Override
								public void onAnimationEnd(Animation arg0) {
									v.setVisibility(View.VISIBLE);

									reloadLists(false);
								}
							});
						}
					});

					TextView changeMeetingButton = (TextView) findViewById(R.id.changeMeetingButton);
					changeMeetingButton.setVisibility(View.VISIBLE);

					AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
					alphaAnimation.setDuration(700);
					changeMeetingButton.startAnimation(alphaAnimation);

					// Set synchronously, before the flight ends, so the reload in the final
					// callback filters by this type.
					appointmentType = item;
				}
			});

			listsContainer.addView(cell);
		}
	}

	/**
	 * Clears the employee choice and restores the employee strip: the change button fades out, the
	 * strip grows back to employeeStripHeight, the label slides back and shows label 213, and the
	 * header picture hides. Lists reload unfiltered only when no meeting type is chosen either;
	 * otherwise they stay as they are.
	 */
	public void resetMeetingView() {

		selectedEmployee = null;
		searchButton.setVisibility(View.VISIBLE);
		// The next results that appear slide in again.
		animated = false;

		// Set alpha on change button
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(700);
		alphaAnimation.setFillAfter(true);
		changeEmployeeButton.startAnimation(alphaAnimation);

		// Shrink category scrollview
		HorizontalScrollView listsContainer = (HorizontalScrollView) findViewById(R.id.cellLayout);

		HeightAnimation scrollAnimation = new HeightAnimation(listsContainer, listsContainer.getHeight(), employeeStripHeight);
		scrollAnimation.setDuration(700);
		listsContainer.startAnimation(scrollAnimation);

		// Slide in animation on book with text
		TranslateAnimation animate = new TranslateAnimation(Animation.RELATIVE_TO_SELF,0.1f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f,Animation.RELATIVE_TO_SELF,0.0f);
		animate.setDuration(700);
		animate.setFillAfter(true);
		appointmentWithText.startAnimation(animate);

		appointmentWithText.setText(AppUtils.getStringPreference("menu_label_213", this));
		ImageView imageView = (ImageView) findViewById(R.id.employeeImagePlaceholder);
		imageView.setVisibility(View.INVISIBLE);

		if(selectedEmployee == null && appointmentType == null) {
			reloadLists(true);
		}
	}

	/**
	 * Mirror of resetMeetingView for the meeting type. It clears appointmentType, grows the strip
	 * back to meetingStripHeight and shows label 214 in the header.
	 */
	public void resetAppointmentView() {

		appointmentType = null;
		searchButton.setVisibility(View.VISIBLE);
		animated = false;

		changeMeetingButton = (TextView) findViewById(R.id.changeMeetingButton);

		// Set alpha on change button
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setDuration(700);
		alphaAnimation.setFillAfter(true);
		changeMeetingButton.startAnimation(alphaAnimation);

		// Shrink category scrollview
		HorizontalScrollView cellLayout2 = (HorizontalScrollView) findViewById(R.id.cellLayout2);

		HeightAnimation scrollAnimation = new HeightAnimation(cellLayout2, cellLayout2.getHeight(), meetingStripHeight);
		scrollAnimation.setDuration(700);
		cellLayout2.startAnimation(scrollAnimation);

		TextView title = (TextView) findViewById(R.id.appointmentTypeText);
		title.setText(AppUtils.getStringPreference("menu_label_214", this));

		if(selectedEmployee == null && appointmentType == null) {
			reloadLists(true);
		}
	}

	/**
	 * Slides the results down by endY and hides them at the end. animated stays true afterwards,
	 * and showAppointmentDetails slides the list in only while animated is false, so the next
	 * results appear without the slide.
	 */
	public void hideMeetingCell() {
		TranslateAnimation bottomUp = new TranslateAnimation(
				resultLayout.getX(), resultLayout.getX(), resultLayout.getY(), endY);

		bottomUp.setDuration(700);
		bottomUp.setFillAfter(true);

		bottomUp.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {

			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				resultLayout.setVisibility(View.GONE);
				animated = true;
			}
		});

		resultLayout.startAnimation(bottomUp);
	}

	/**
	 * Puts the booked meeting into the device calendar and ends the activity with result 2. The
	 * slot's "start,end" tag holds seconds, e.g. 1700000000 becomes 1700000000000 ms, which then
	 * passes through AppUtils.toUtcMillis. From API 14 the event is inserted directly with a
	 * 15-minute reminder. Older versions open the calendar editor with request code 8, whose
	 * result finishes the activity.
	 */
	public void addToCalendar() {

		TextView textDetailsMeeting = (TextView) appDetailsLayout.findViewById(R.id.textDetailsMeeting);
		TextView textDetailsWith = (TextView) appDetailsLayout.findViewById(R.id.textDetailsWith);
		EditText edittextRequest = (EditText) appDetailsLayout.findViewById(R.id.edittextRequest);

		String[] tags = cellView.getTag().toString().split(",");

		Long startTime = Long.parseLong(tags[0]) * 1000;
		Long endTime = Long.parseLong(tags[1]) * 1000;

		startTime = AppUtils.toUtcMillis(startTime);
		endTime = AppUtils.toUtcMillis(endTime);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int calId = 0;
            String[] projection = new String[]{
                    CalendarContract.Calendars._ID,
                    CalendarContract.Calendars.CALENDAR_DISPLAY_NAME,
                    CalendarContract.Calendars.OWNER_ACCOUNT,
                    CalendarContract.Calendars.ACCOUNT_NAME
            };

            // Queried with no projection, so every column comes back; the indexes below are looked
            // up by name.
            Uri uri = Uri.parse("content://com.android.calendar/calendars");
            Cursor cursor = this.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {

                if (cursor.moveToFirst()) {

                    int idInx = cursor.getColumnIndex(projection[0]);
                    int emailInx = cursor.getColumnIndex(projection[2]);
                    int nameInx = cursor.getColumnIndex(projection[3]);

                    do {
                        String id = cursor.getString(idInx);
                        String email = cursor.getString(emailInx);
                        String name = cursor.getString(nameInx);

                        // The first calendar whose owner account equals its account name is used;
                        // without one, calendar 1 is the fallback.
                        if (calId == 0 && email != null && name != null && email.equals(name)) {
                            calId = Integer.parseInt(id);
                        }

                    } while (cursor.moveToNext());

                    cursor.close();
                }

                Calendar cal = Calendar.getInstance();

                if (calId == 0) {
                    calId = 1;
                }

                ContentResolver cr = getContentResolver();
                ContentValues values = new ContentValues();
                values.put(CalendarContract.Events.DTSTART, startTime);
                values.put(CalendarContract.Events.DTEND, endTime);
                values.put(CalendarContract.Events.TITLE, textDetailsMeeting.getText().toString());
                values.put(CalendarContract.Events.DESCRIPTION, String.format("%s\n%s", textDetailsWith.getText(), edittextRequest.getText()));
                values.put(CalendarContract.Events.CALENDAR_ID, calId);
                values.put(CalendarContract.Events.HAS_ALARM, 1);
                // The event uses the device's current time zone.
                values.put(CalendarContract.Events.EVENT_TIMEZONE, cal.getTimeZone().getID());

                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
                    // No permission, return
                    return;
                }
                // The new event id is the last path segment of the returned URI, and the reminder
                // is attached to it.
                Uri urik = cr.insert(CalendarContract.Events.CONTENT_URI, values);
                if (urik != null) {
                    Long eventID = Long.parseLong(urik.getLastPathSegment());
                    //set reminder, 15 minutes
                    AppUtils.addCalendarReminder(cr, eventID, 15);
                }
            }
            // Also reached when no calendar was found, so the activity ends even when nothing was
            // inserted.
            setResult(2, null);
            finish();
        } else {
            Intent intent = new Intent(Intent.ACTION_EDIT);
            intent.setType("vnd.android.cursor.item/event");
            intent.putExtra("beginTime", startTime);
            intent.putExtra("hasAlarm", 1);
            intent.putExtra("endTime", endTime);
            intent.putExtra("title", textDetailsMeeting.getText().toString());
            intent.putExtra("description", String.format("%s\n%s", textDetailsWith.getText(), edittextRequest.getText()));
            // onActivityResult handles code 8 by setting result 2 and finishing.
            startActivityForResult(intent, 8);
        }
	}

	/**
	 * Places the business address on the map. Both location permissions are needed; otherwise it
	 * asks with request code 1, and onRequestPermissionsResult calls this method again or ends
	 * with result 4. When AppUtils.isKindleFire() is true the Amazon map fragment is used, else
	 * the Google support fragment. Each branch geocodes the address to its first match, adds a
	 * marker with the business icon at 50×50 when that icon loads, and zooms to level 14.
	 */
	public void showMap() {
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

			if(AppUtils.isKindleFire()){
				mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapview);
			}
			else{
				mapView = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapview)).getMap();
			}

            if (address != null && mapView != null) {

                mapView.setMyLocationEnabled(true);

                Geocoder geoCoder = new Geocoder(ActionPopUp.this, Locale.getDefault());

                double latitude = 0;
                double longitude;

                try {
                    // Only the first match is requested. With no match, or an exception, the
                    // coordinates not yet set stay at 0.
                    List<Address> addresses = geoCoder.getFromLocationName(address, 1);
                    if (addresses.size() > 0) {
                        latitude = addresses.get(0).getLatitude();
                        longitude = addresses.get(0).getLongitude();
                    } else {
                        longitude = 0;
                        latitude = 0;
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.e("error", ex.getMessage());
                    longitude = 0;
                }

                LatLng latLong = new LatLng(latitude, longitude);

                ImageLoader imageLoader = new ImageLoader(ActionPopUp.this);

                Bitmap bm = null;

                try {
                    bm = imageLoader.loadBitmap(
                            AppConfig.ThemeSettings.getIconUrl(),
                            String.format("bizImages/%s",
                                    AppConfig.ThemeSettings.getBizId()), 50, 50);
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.e("error", ex.getMessage());
                }

                MarkerOptions markerOptions;

                // Without an icon the marker keeps the default pin.
                if (bm != null) {
                    markerOptions = new MarkerOptions()
                            .position(latLong)
                            .title(AppConfig.ThemeSettings.getMarkerTitle())
                            .snippet(address)
                            .icon(BitmapDescriptorFactory.fromBitmap(bm));
                } else {
                    markerOptions = new MarkerOptions()
                            .position(latLong)
                            .title(AppConfig.ThemeSettings.getMarkerTitle())
                            .snippet(address);
                }

                mapView.addMarker(markerOptions);

                CameraUpdate zoom = CameraUpdateFactory.newLatLngZoom(latLong, 14);
                mapView.moveCamera(zoom);

                // The info window adapter receives the same icon, which may be null.
                mapView.setInfoWindowAdapter(new InfoWindowAdapter(getLayoutInflater(), bm));
            }

			if (address != null && mapFragment != null)
            {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

                AmazonMap aMap = mapFragment.getMap();

                // Pick the most accurate last known location of all enabled providers
                Location location = null;
                // Of the last fixes of all enabled providers, the one with the smallest accuracy
                // radius wins; providers without a fix are skipped.
                for (String provider : locationManager.getProviders(true)) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    Location l = locationManager.getLastKnownLocation(provider);
                    if (l == null) {
                        continue;
                    }
                    if (location == null || l.getAccuracy() < location.getAccuracy()) {
                        location = l;
                    }
                }
                aMap.setMyLocationEnabled(true);

                if (location == null) {
                    Log.w("ActionPopUp Worning", "Could not obtain location");
                }

                Geocoder coder = new Geocoder(this, Locale.getDefault());

                double latitude = 0;
                double longitude;

                try {
                    List<Address> addresses = coder.getFromLocationName(address, 1);
                    if (addresses.size() > 0) {
                        latitude = addresses.get(0).getLatitude();
                        longitude = addresses.get(0).getLongitude();
                    } else {
                        longitude = 0;
                        latitude = 0;
                    }
                } catch (Exception ex) {
                    if (ex.getMessage() != null) {
                        Log.e("error", ex.getMessage());
                    }
                    longitude = 0;
                }

                // If geocoding left latitude at 0, the coordinates come from
                // results[0].geometry.location of detailsJson. Without them (no details, or not
                // parsable) the earlier values stay and the marker goes to 0,0.
                if (latitude == 0) {
                    try {
                        longitude = ((JSONArray) detailsJson.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lng");
                        latitude = ((JSONArray) detailsJson.get("results")).getJSONObject(0).getJSONObject("geometry").getJSONObject("location").getDouble("lat");
                    } catch (JSONException | NullPointerException e) {
                        e.printStackTrace();
                    }
                }

                // The Amazon map has its own LatLng and marker types, so the point is rebuilt with
                // them.
                com.amazon.geo.mapsv2.model.LatLng latLong = new com.amazon.geo.mapsv2.model.LatLng(latitude, longitude);



                ImageLoader imageLoader = new ImageLoader(ActionPopUp.this);

                Bitmap bm = null;

                try {
                    bm = imageLoader.loadBitmap(
                            AppConfig.ThemeSettings.getIconUrl(),
                            String.format("bizImages/%s",
                                    AppConfig.ThemeSettings.getBizId()), 50, 50);
                } catch (Exception ex) {
                    if (ex.getMessage() != null)
                        Log.e("error", ex.getMessage());
                }

                com.amazon.geo.mapsv2.model.MarkerOptions markerOptions;

                if (bm != null) {
                    com.amazon.geo.mapsv2.model.BitmapDescriptor bitmapMarker = com.amazon.geo.mapsv2.model.BitmapDescriptorFactory.fromBitmap(bm);

                    markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions()
                            .position(latLong)
                            .title(AppConfig.ThemeSettings.getMarkerTitle())
                            .snippet(address)
                            .icon(bitmapMarker);
                } else {
                    markerOptions = new com.amazon.geo.mapsv2.model.MarkerOptions()
                            .position(latLong)
                            .title(AppConfig.ThemeSettings.getMarkerTitle())
                            .snippet(address);
                }

                aMap.addMarker(markerOptions);

                aMap.moveCamera(com.amazon.geo.mapsv2.CameraUpdateFactory.newLatLngZoom(latLong, 14));

                aMap.setInfoWindowAdapter(new InfoWindowAdapterV2(getLayoutInflater(), bm));
            }

			// Closes the progress dialog in both branches once the map is set up.
			dismissProgress();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
					1);
		}
	}

	/**
	 * Builds the customer details form. It looks up this customer's row in tbl_Customers; when the
	 * row exists it switches to update mode and label 177 on the OK button, otherwise the button
	 * shows label 10. It then adds one row per field definition from theme settings.
	 */
	public void initCustomerForm() {

		LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);

		// Background type "2" puts a colored overlay with the configured alpha over the
		// background.
		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getOverlayColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		if (customerId == null) {
			customerId = DeviceInfo.deviceId;
		}

		TextView btnOK = (TextView) findViewById(R.id.btn_ok);

		database2 = new DatabaseHelper(this);
		// customerCursor stays open for addCustomerField, which reads its prefill values.
		customerCursor = database2
				.query(String.format(
						"SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",
						(AppConfig.ThemeSettings.getBizId()), customerId));
		if (customerCursor.getCount() > 0) {
			saveMode = "update";
			btnOK.setText(AppUtils.getStringPreference("menu_label_177", this));
		} else {
			btnOK.setText(AppUtils.getStringPreference("menu_label_10", this));
		}

		formContainer = (LinearLayout) findViewById(R.id.listBtnFields);
		final HashMap<String, Object> map = AppConfig.ThemeSettings.getCustomerFields();

		int fields = map.size();

		// Fields are read by the keys "0", "1" and so on up to the map's size, so the keys must
		// run from 0 without gaps, and their order is the form order.
		for (int i = 0; i < fields; i++) {
			JSONObject json = (JSONObject) map.get(String.valueOf(i));
			addCustomerField(json);
		}

		dismissProgress();
	}

	/**
	 * Shows pushMessage as text and a web view below it.
	 */
	public void showPushScreen() {

		LinearLayout overlay = (LinearLayout) findViewById(R.id.overlay);

		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getOverlayColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		LinearLayout mainInclude = (LinearLayout) findViewById(R.id.main_include);

		TextView text = (TextView) findViewById(R.id.txtPush);
		text.setText(pushMessage);
		text.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

		LinearLayout line = (LinearLayout) findViewById(R.id.line);
		line.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

		// The message view scrolls only vertically, with zoom off and no caching, so each open
		// shows current content.
		WebView webMessageView = new WebView(this);
		webMessageView.setHorizontalScrollBarEnabled(false);
		webMessageView.setVerticalScrollBarEnabled(true);
		webMessageView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		webMessageView.setScrollbarFadingEnabled(false);

		WebSettings webSettings = webMessageView.getSettings();
		webSettings.setLoadsImagesAutomatically(true);
		webSettings.setUseWideViewPort(false);
		webSettings.setSupportZoom(false);
		webSettings.setBuiltInZoomControls(false);
		webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		webSettings.setAppCacheEnabled(false);

		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);

		// Fixed at 650 pixels high whatever the content.
		rlp.height = 650;

		webMessageView.setLayoutParams(rlp);

		// Code "0" renders the local HTML in pushHtml. Any other code loads the remote page
		// instead.
		if (pushInServer.equals("0")) {
			webMessageView.loadDataWithBaseURL(
					null,
					pushHtml,
					"text/html", "UTF-8", null);

			// Keep showing the message content instead of following links
			webMessageView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					webMessageView.loadDataWithBaseURL(
							null,
							pushHtml,
							"text/html", "UTF-8", null);
					return true;
				}

			});

		} else {
			// pushId comes from the "push_id" extra.
			webMessageView.loadUrl(String.format("%s/api/display_push.php?push_id=%s", AppUtils.getStringPreference("paptapUrl", ActionPopUp.this), pushId));
		}

		webMessageView.setBackgroundResource(android.R.color.transparent);
		webMessageView.setBackgroundColor(Color.TRANSPARENT);

		mainInclude.addView(webMessageView);

		dismissProgress();
	}
	String currentNote = "";

	/**
	 * Builds the checkout page after message 11. The page has three collapsible parts: the cart
	 * summary, shipping (only when a cart row must ship), and billing with the payment choice; the
	 * checkout and payment buttons open them in that order. It prefills fields from tbl_Customers,
	 * styles every field with a floating label, and wires the OK button to save the customer,
	 * upload it and start the payment on a worker thread. With an empty cart only the nothing-here
	 * text shows.
	 */
	public void setupViews() {

		database2 = new DatabaseHelper(this);

		// Loads the cart into CartSummary, which everything below reads.
		CartDatabase.prepareCheckout(this);
		if(CartDatabase.CartSummary.getItems().size() == 0){
			findViewById(R.id.main_scroll).setVisibility(View.GONE);
			TextView nothing = (TextView) findViewById(R.id.nothing_here);
			nothing.setText(AppUtils.getStringPreference("menu_label_267" , this));
			nothing.setVisibility(View.VISIBLE);
			return ;
		}

		// the elements of the expand list
		final TextView editButton = (TextView) findViewById(R.id.editButton);

		// The headers:
		final RelativeLayout summeryCollaps = (RelativeLayout)findViewById(R.id.summeryCollaps);
		final LinearLayout shippingCollapse = (LinearLayout)findViewById(R.id.shippingCollapse);
		final LinearLayout finishCollapse = (LinearLayout)findViewById(R.id.finishCollapse);

		final LinearLayout checkoutButtonLayout = (LinearLayout)findViewById(R.id.checkout_button_layout); 
		final LinearLayout paymentButtonLayout = (LinearLayout)findViewById(R.id.payment_button_layout); 

		final LinearLayout shipping = (LinearLayout)findViewById(R.id.shippingLayout);

		final RelativeLayout billingHeaderLayout = (RelativeLayout)findViewById(R.id.billingHeaderLayout);

		// Headers Arrows:
		final ImageView arrow_summery_img = (ImageView)findViewById(R.id.arrow_summery_img);
		final LinearLayout arrow_summery = (LinearLayout)findViewById(R.id.arrow_summery);
		arrow_summery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(summeryCollaps.getVisibility() == View.VISIBLE) {
					collapse(summeryCollaps);
					editButton.setVisibility(View.GONE);
					arrow_summery_img.setBackgroundResource(R.drawable.arrow_open);
				}
				else {
					expand(summeryCollaps);
					editButton.setVisibility(View.VISIBLE);
					arrow_summery_img.setBackgroundResource(R.drawable.arrow_close);
				}
			}
		});

		final ImageView arrow_shipping_img = (ImageView)findViewById(R.id.arrow_shipping_img);
		final LinearLayout arrow_shipping = (LinearLayout)findViewById(R.id.arrow_shipping);
		arrow_shipping.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(shippingCollapse.getVisibility() == View.VISIBLE) {
					collapse(shippingCollapse);
					arrow_shipping_img.setBackgroundResource(R.drawable.arrow_open);
				}
				else {
					expand(shippingCollapse);
					arrow_shipping_img.setBackgroundResource(R.drawable.arrow_close);
				}
			}
		});

		// Checkout button and logic:
		TextView checkoutButton = (TextView) findViewById(R.id.checkout_button);
		checkoutButton.setBackgroundResource(R.drawable.rounded_transparent);
		((GradientDrawable) checkoutButton.getBackground()).setColor(ContextCompat.getColor(this,
				R.color.purchaceGreen));
		checkoutButton.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
		checkoutButton.setText(AppUtils.getStringPreference("menu_label_314", this).toUpperCase());
		checkoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				checkoutButtonLayout.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				arrow_summery.setVisibility(View.VISIBLE);
				collapse(summeryCollaps);
				// Without shipping, the billing part opens directly and takes focus.
				if(needsShipping) {
					arrow_shipping.setVisibility(View.VISIBLE);
					expand(shippingCollapse);
				}
				else {
					expand(finishCollapse);
					billingHeaderLayout.requestFocus();
				}
			}
		});

		// Payment Button:
		final TextView paymentButton = (TextView) findViewById(R.id.payment_button);
		paymentButton.setBackgroundResource(R.drawable.rounded_transparent);
		((GradientDrawable) paymentButton.getBackground()).setColor(ContextCompat.getColor(this, 
				R.color.purchaceGreen));
		paymentButton.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
		paymentButton.setText(AppUtils.getStringPreference("menu_label_248", this).toUpperCase());
		paymentButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The payment button only checks the shipping part; the OK button checks the
				// billing fields.
				if( !isShippingFormValid() ) {
					((GradientDrawable) v.getBackground()).setColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceOrange));
					((TextView) v).setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.white));
					((TextView) v).setText(AppUtils.getStringPreference("menu_label_253", ActionPopUp.this));
				}
				else {
					paymentButtonLayout.setVisibility(View.GONE);
					collapse(shippingCollapse);
					arrow_shipping_img.setBackgroundResource(R.drawable.arrow_open);
					expand(finishCollapse);
					billingHeaderLayout.requestFocus();
				}
			}
		});

		// Adding the elements to the finish collapse section:
		final TextView terms = (TextView) findViewById(R.id.terms);
		final LinearLayout secondBlockLayout = (LinearLayout)findViewById(R.id.secondBlockLayout);
		final TextView totalToPayLabel = (TextView) findViewById(R.id.totalToPayLabel);
		final TextView poweredLabel = (TextView) findViewById(R.id.labelPowered);
		final TextView zoozLink = (TextView) findViewById(R.id.zoozLink);
		final TextView termsLabel = (TextView) findViewById(R.id.termsLabel);
		final CheckBox termsCheckBox = (CheckBox) findViewById(R.id.termsCheckBox);
		final RelativeLayout ccLayout = (RelativeLayout) findViewById(R.id.ccLayout);
		final RelativeLayout haveCCLayout = (RelativeLayout) findViewById(R.id.haveCCLayout);
		final Button useSavedCCButton = (Button) findViewById(R.id.cbUseSavedCC);
		final TextView useSavedCCLabel = (TextView) findViewById(R.id.useSavedCC);
		final TextView paymentMethodValue = (TextView) findViewById(R.id.paymentMethodValue);

		paymentMethodValue.setText(AppUtils.getStringPreference("menu_label_264", this));
		useSavedCCButton.setText(AppUtils.getStringPreference("menu_label_265", this));
		// The saved card label shows CartSummary's shipping fee field, which onPaymentPosted fills
		// with the card's last four digits.
		useSavedCCLabel.setText(String.format("%s %s", AppUtils.getStringPreference("menu_label_246", this), CartDatabase.CartSummary.getShippingFee()));

		// A saved card in use replaces the card entry fields with the saved card panel.
		if(busy) {
			ccLayout.setVisibility(View.GONE);
			haveCCLayout.setVisibility( View.VISIBLE);
		}

		termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking the terms clears an earlier error state of the buttons and of the terms
				// label.
				styleActionButtons();
				termsLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
			}
		});

		useSavedCCButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing a new card drops the saved one, so its fields are validated and read
				// again.
				busy = false;
				ccLayout.setVisibility( View.VISIBLE);
				haveCCLayout.setVisibility( View.GONE);
			}
		});

		final LinearLayout ccButton = (LinearLayout) findViewById(R.id.ccButton);
		final LinearLayout paypalButton = (LinearLayout) findViewById(R.id.paypalButton);

		ccButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				secondBlockLayout.setVisibility(View.VISIBLE);
				// The card method makes the card fields required again, and CartSummary's coupon
				// code field records the choice for startPayment.
				isLoading2 = false;
				CartDatabase.CartSummary.setCouponCode("CreditCard");
				// Older APIs need setBackgroundDrawable, and getDrawable with a theme argument
				// exists only from API 21.
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					paypalButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.payment_type_border));
				}
				else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					AppUtils.setBackgroundCompat(paypalButton, getResources().getDrawable(R.drawable.payment_type_border));
				}
				else {
					AppUtils.setBackgroundCompat(paypalButton, getResources().getDrawable(R.drawable.payment_type_border, null));
				}
				v.setBackgroundColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGreen));
				totalToPayLabel.setText(String.format("%s %s %s %s", AppUtils.getStringPreference("menu_label_250", ActionPopUp.this),
						String.format("%s %s", CartDatabase.CartSummary.getPayable(), CartDatabase.CartSummary.getTotal()),
						AppUtils.getStringPreference("menu_label_251", ActionPopUp.this), 
						AppUtils.unescapeQuotes(AppConfig.ThemeSettings.getPaymentLabel()) ));
			}
		});

		paypalButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				secondBlockLayout.setVisibility(View.GONE);
				// The non-card method takes the card fields out of validation.
				isLoading2 = true;
				CartDatabase.CartSummary.setCouponCode("PayPal");
				if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					ccButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.payment_type_border));
				}
				else if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
					AppUtils.setBackgroundCompat(ccButton, getResources().getDrawable(R.drawable.payment_type_border));
				}
				else {
					AppUtils.setBackgroundCompat(ccButton, getResources().getDrawable(R.drawable.payment_type_border, null));
				}
				v.setBackgroundColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGreen));
				totalToPayLabel.setText(String.format("%s %s %s %s", AppUtils.getStringPreference("menu_label_250", ActionPopUp.this),
						String.format("%s %s", CartDatabase.CartSummary.getPayable(), CartDatabase.CartSummary.getTotal()),
						AppUtils.getStringPreference("menu_label_271", ActionPopUp.this),
						"PayPal"));
			}
		});

		// User's info:
		final TextView emailLabel = (TextView) findViewById(R.id.emailLabel);
		final EditText emailEdit = (EditText) findViewById(R.id.emailEdit);
		final TextView phoneLabel = (TextView) findViewById(R.id.phoneLabel);
		final EditText phoneEdit = (EditText) findViewById(R.id.phoneEdit);

		final TextView ccLabel = (TextView) findViewById(R.id.ccLabel);
		final TextView selectTypeLabel = (TextView) findViewById(R.id.selectTypeLabel);

		final TextView creditLabel = (TextView) findViewById(R.id.creditLabel);
		final EditText creditEdit = (EditText) findViewById(R.id.creditEdit);
		final TextView nameLabel = (TextView) findViewById(R.id.nameLabel);
		final EditText nameEdit = (EditText) findViewById(R.id.nameEdit);
		final TextView dateLabel = (TextView) findViewById(R.id.dateLabel);
		final EditText dateEdit = (EditText) findViewById(R.id.dateEdit);
		final TextView cvvLabel = (TextView) findViewById(R.id.cvvLabel);
		final EditText cvvEdit = (EditText) findViewById(R.id.cvvEdit);

		// shipping info:
		final EditText nameShippingEdit = (EditText) findViewById(R.id.nameShippingEdit);
		final TextView nameShippingLabel = (TextView) findViewById(R.id.nameShippingLabel);
		final EditText address1ShippingEdit = (EditText) findViewById(R.id.address1ShippingEdit);
		final TextView address1ShippingLabel = (TextView) findViewById(R.id.address1ShippingLabel);
		final EditText address2ShippingEdit = (EditText) findViewById(R.id.address2ShippingEdit);
		final EditText cityShippingEdit = (EditText) findViewById(R.id.cityShippingEdit);
		final TextView cityShippingLabel = (TextView) findViewById(R.id.cityShippingLabel);
		final EditText zipShippingEdit = (EditText) findViewById(R.id.zipShippingEdit);
		final TextView zipShippingLabel = (TextView) findViewById(R.id.zipShippingLabel);
		final EditText stateShippingEdit = (EditText) findViewById(R.id.stateShippingEdit);
		final TextView stateShippingLabel = (TextView) findViewById(R.id.stateShippingLabel);
		final EditText countryShippingEdit = (EditText) findViewById(R.id.countryShippingEdit);
		final TextView countryShippingLabel = (TextView) findViewById(R.id.countryShippingLabel);
		final EditText phoneShippingEdit = (EditText) findViewById(R.id.phoneShippingEdit);
		final TextView phoneShippingLabel = (TextView) findViewById(R.id.phoneShippingLabel);

		if(customerId == null)
			customerId = DeviceInfo.deviceId;

		// Also kept in customerCursor so the OK handler can choose between update and insert.
		customerCursor = database2.query(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",
			AppConfig.ThemeSettings.getBizId(), customerId));
		// try to load pre-saved customer details if any:
		if(customerCursor.getCount()>0){
			// Only non-empty stored values are filled in, and each one shows its floating label.
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")))){
				nameEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_first_name")));
				nameLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_email")))){
				emailEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_email")));
				emailLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")))){
				phoneEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_phone1")));
				phoneLabel.setVisibility(View.VISIBLE);
			}

			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_name")))){
				nameShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_name")));
				nameShippingLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_address1")))){
				address1ShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_address1")));
				address1ShippingLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_address2")))){
				address2ShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_address2")));
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_city")))){
				cityShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_city")));
				cityShippingLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_zip")))){
				zipShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_zip")));
				zipShippingLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_state")))){
				stateShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_state")));
				stateShippingLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_country")))){
				countryShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_country")));
				countryShippingLabel.setVisibility(View.VISIBLE);
			}
			if(!AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_phone")))){
				phoneShippingEdit.setText(customerCursor.getString(customerCursor.getColumnIndex("cust_ship_phone")));
				phoneShippingLabel.setVisibility(View.VISIBLE);
			}
		}

		//shipping fields:

		// 1. Shipping:
		nameShippingLabel.setText(AppUtils.getStringPreference("menu_label_247", this));
		nameShippingEdit.setHint(AppUtils.getStringPreference("menu_label_247", this));
		nameShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		nameShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		nameShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				// Each text watcher resets the buttons to their ready state and shows the label
				// only while its field has text.
				styleActionButtons();
				if(nameShippingEdit.getText().toString().equals(""))
					nameShippingLabel.setVisibility(View.INVISIBLE);
				else
					nameShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		nameShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					nameShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					nameShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		address1ShippingLabel.setText(AppUtils.getStringPreference("menu_label_86", this));
		address1ShippingEdit.setHint(AppUtils.getStringPreference("menu_label_310", this));
		address1ShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		address1ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		address1ShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(address1ShippingEdit.getText().toString().equals(""))
					address1ShippingLabel.setVisibility(View.INVISIBLE);
				else
					address1ShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		address1ShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					address1ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		address2ShippingEdit.setHint(AppUtils.getStringPreference("menu_label_311", this));
		address2ShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		address2ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		address2ShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(address1ShippingEdit.getText().toString().equals("") &&
						address2ShippingEdit.getText().toString().equals(""))
					address1ShippingLabel.setVisibility(View.INVISIBLE);
				else
					address1ShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		address2ShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					address2ShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					address1ShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		cityShippingLabel.setText(AppUtils.getStringPreference("menu_label_87", this));
		cityShippingEdit.setHint(AppUtils.getStringPreference("menu_label_87", this));
		cityShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		cityShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		cityShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(cityShippingEdit.getText().toString().equals(""))
					cityShippingLabel.setVisibility(View.INVISIBLE);
				else
					cityShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		cityShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					cityShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					cityShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		zipShippingLabel.setText(AppUtils.getStringPreference("menu_label_88", this));
		zipShippingEdit.setHint(AppUtils.getStringPreference("menu_label_88", this));
		zipShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		zipShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN); 
		zipShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(zipShippingEdit.getText().toString().equals(""))
					zipShippingLabel.setVisibility(View.INVISIBLE);
				else
					zipShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		zipShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					zipShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					zipShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		stateShippingLabel.setText(AppUtils.getStringPreference("menu_label_13", this));
		stateShippingEdit.setHint(AppUtils.getStringPreference("menu_label_13", this));
		stateShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		stateShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN); 
		stateShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(stateShippingEdit.getText().toString().equals(""))
					stateShippingLabel.setVisibility(View.INVISIBLE);
				else
					stateShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		stateShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					stateShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					stateShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					stateShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		countryShippingLabel.setText(AppUtils.getStringPreference("menu_label_12", this));
		countryShippingEdit.setHint(AppUtils.getStringPreference("menu_label_12", this));
		countryShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		countryShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN); 
		countryShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(countryShippingEdit.getText().toString().equals(""))
					countryShippingLabel.setVisibility(View.INVISIBLE);
				else
					countryShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		countryShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					countryShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					countryShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					countryShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		phoneShippingLabel.setText(AppUtils.getStringPreference("menu_label_245", this));
		phoneShippingEdit.setHint(AppUtils.getStringPreference("menu_label_245", this));
		phoneShippingEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		phoneShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN); 
		phoneShippingEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(phoneShippingEdit.getText().toString().equals(""))
					phoneShippingLabel.setVisibility(View.INVISIBLE);
				else
					phoneShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		phoneShippingEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					phoneShippingEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					phoneShippingLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		// ----------------------------- Summary ---------------------------------//
		((TextView) findViewById(R.id.txtSummary)).setText(AppUtils.getStringPreference("menu_label_305", this));

		// edit button and Logic:
		editButton.setText(AppUtils.getStringPreference("menu_label_313", this));
		editButton.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {

				// Toggling switches the button text between labels 313 and 175 and updates the
				// rows already shown.
				if(isEditing) {
					isEditing = false;
					editButton.setText(AppUtils.getStringPreference("menu_label_313", ActionPopUp.this));
				}
				else {
					isEditing = true;
					editButton.setText(AppUtils.getStringPreference("menu_label_175", ActionPopUp.this));
				}

				LinearLayout productsLayout = (LinearLayout)findViewById(R.id.productsLayout);
				ImageView minus,plus,del;
				int tot = productsLayout.getChildCount();
				LinearLayout currentLayout;
				for(int i=0;i<tot;i++) {
					currentLayout = (LinearLayout) productsLayout.getChildAt(i);
					String textValue = currentLayout.getTag().toString();
					minus = (ImageView) currentLayout.findViewById(R.id.qtyMinus);
					plus = (ImageView) currentLayout.findViewById(R.id.qtyPlus);
					del = (ImageView) currentLayout.findViewById(R.id.productsDelete);

					if(isEditing) {
						del.setVisibility(View.VISIBLE);
						// Rows of item type "1" get the delete button but no quantity buttons.
						if(!textValue.equals("1")) {
							minus.setVisibility(View.VISIBLE);
							plus.setVisibility(View.VISIBLE);
						}
					}
					else {
						del.setVisibility(View.GONE);
						minus.setVisibility(View.GONE);
						plus.setVisibility(View.GONE);
					}
				}
			}
		});

		((TextView) findViewById(R.id.txtShipping)).setText(AppUtils.getStringPreference("menu_label_308", this));
		((TextView) findViewById(R.id.txtBilling)).setText(AppUtils.getStringPreference("menu_label_309", this));

		// Must run before the check below, because it sets needsShipping from the cart rows.
		refreshCart();
		// See if to show the shipping info section:
		if(!needsShipping) {
			shipping.setVisibility(View.GONE);
		}

		// Labels:
		ccLabel.setText(AppUtils.getStringPreference("menu_label_246", this));
		selectTypeLabel.setText(AppUtils.getStringPreference("menu_label_248", this));
		poweredLabel.setText(AppUtils.getStringPreference("menu_label_252", this));
		termsLabel.setText(AppUtils.getStringPreference("menu_label_256", this));
		terms.setText(AppUtils.getStringPreference("menu_label_257", this));

		// Customer info user's email, phone etc:
		emailLabel.setText(AppUtils.getStringPreference("menu_label_37", this));
		emailEdit.setHint(AppUtils.getStringPreference("menu_label_37", this));
		emailEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		emailEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(emailEdit.getText().toString().equals(""))
					emailLabel.setVisibility(View.INVISIBLE);
				else
					emailLabel.setVisibility(View.VISIBLE);
			}
		});
		emailEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					emailEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					emailLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					emailLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		phoneLabel.setText(AppUtils.getStringPreference("menu_label_245", this));
		phoneEdit.setHint(AppUtils.getStringPreference("menu_label_245", this));
		phoneEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);

		phoneEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(phoneEdit.getText().toString().equals(""))
					phoneLabel.setVisibility(View.INVISIBLE);
				else
					phoneLabel.setVisibility(View.VISIBLE);
			}
		});
		phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		// Credit card fields:
		creditLabel.setText(AppUtils.getStringPreference("menu_label_246", this));
		creditEdit.setHint(AppUtils.getStringPreference("menu_label_246", this));
		creditEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);

		creditEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(creditEdit.getText().toString().equals(""))
					creditLabel.setVisibility(View.INVISIBLE);
				else
					creditLabel.setVisibility(View.VISIBLE);
			}
		});
		creditEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					creditEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					creditLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					creditLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		nameLabel.setText(AppUtils.getStringPreference("menu_label_247", this));
		nameEdit.setHint(AppUtils.getStringPreference("menu_label_247", this));
		nameEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		nameEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(nameEdit.getText().toString().equals(""))
					nameLabel.setVisibility(View.INVISIBLE);
				else
					nameLabel.setVisibility(View.VISIBLE);
			}
		});
		nameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					nameEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					nameLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		dateLabel.setText(AppUtils.getStringPreference("menu_label_249", this));
		// The expiry field takes MM/YY, and the watcher below types the slash.
		dateEdit.setHint("MM/YY");
		dateEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		dateEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s)  {
				styleActionButtons();
				if(dateEdit.getText().toString().equals(""))
					dateLabel.setVisibility(View.INVISIBLE);
				else
					dateLabel.setVisibility(View.VISIBLE);

				// The watcher keeps the MM/YY form. One digit above 1 becomes "0d/", e.g. "3"
				// turns into "03/", while "0" or "1" waits for a second digit. Two typed digits up
				// to 12 get a slash, e.g. "11" becomes "11/", while "13" loses its last digit.
				// Deleting back from "11/" to "11", told apart by currentNote ending in "/",
				// removes the digit as well and leaves "1". Five characters are parsed strictly as
				// MM/yy.
				String textDate = s.toString();

				// adding to the edit text the "/"
				if (s.length() == 2 && !currentNote.endsWith("/")) {
					if(Integer.parseInt(textDate)<=12) {
						// setText runs this watcher again on the new text before returning.
						// currentNote is written at the very end, so it holds the final text of
						// the outermost call.
						dateEdit.setText(dateEdit.getText().toString() + "/");
						dateEdit.setSelection(dateEdit.getText().toString().length());
					}
					else
						dateEdit.getText().delete(s.length() - 1, s.length());

				} else if (s.length() == 2 && currentNote.endsWith("/")) {
					dateEdit.setText(dateEdit.getText().delete(s.length() - 1, s.length()).toString());
					dateEdit.setSelection(dateEdit.getText().toString().length());
				}
				else if(s.length()==1){
					if(Integer.parseInt(textDate) > 1 ) {
						dateEdit.setText("0"+dateEdit.getText().toString() + "/");
					}
					dateEdit.setSelection(dateEdit.getText().toString().length());
				}
				else if(s.length() == 5){
					SimpleDateFormat dateFormat = new SimpleDateFormat("MM/yy",Locale.getDefault());
					dateFormat.setLenient(false);
					try {
						Date expiryDate = dateFormat.parse(textDate);
						// A date parsed as the first day of its month and earlier than now loses
						// its last digit, so an expired card cannot complete the field.
						if (expiryDate.before(new Date())) {
							dateEdit.setText(dateEdit.getText().delete(s.length() - 1, s.length()).toString());
							dateEdit.setSelection(dateEdit.getText().toString().length());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				currentNote = dateEdit.getText().toString();
			}
		});
		dateEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					dateEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					dateLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		cvvLabel.setText("CVV");
		cvvEdit.setHint("CVV");
		cvvEdit.setHintTextColor(ContextCompat.getColor(this, R.color.purchacePlaceHolder));
		cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchacePlaceHolder), 
				PorterDuff.Mode.SRC_IN);
		cvvEdit.addTextChangedListener( new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				styleActionButtons();
				if(cvvEdit.getText().toString().equals(""))
					cvvLabel.setVisibility(View.INVISIBLE);
				else
					cvvLabel.setVisibility(View.VISIBLE);
			}
		});
		cvvEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if(hasFocus){
					cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchacePlaceHolder), PorterDuff.Mode.SRC_IN);
					cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelBlue));
				}
				else
					cvvLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, 
							R.color.purchaceLabelGray));
			}
		});

		// Link at the bottom to "zooz"
		zoozLink.setClickable(true);
		zoozLink.setMovementMethod(LinkMovementMethod.getInstance());
		zoozLink.setPaintFlags(terms.getPaintFlags() 
				| Paint.UNDERLINE_TEXT_FLAG);
		zoozLink.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://elnerio.com"));
				startActivity(intent);
			}
		});

		terms.setClickable(true);
		terms.setMovementMethod(LinkMovementMethod.getInstance());
		terms.setPaintFlags(terms.getPaintFlags() 
				| Paint.UNDERLINE_TEXT_FLAG);
		terms.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The terms page is loaded from "paptapUrl" with this business id into a dialog
				// WebView, with JavaScript and zoom on and a starting scale of 50%.
				String info = String.format("%s/MobileShopTerms.php?bizid=%s", 
						AppUtils.getStringPreference("paptapUrl", ActionPopUp.this), AppConfig.ThemeSettings.getBizId());
				View inflateView = getLayoutInflater().inflate(R.layout.mobile_terms, null);
				final AlertDialog dialog = new AlertDialog.Builder(ActionPopUp.this)
						.setPositiveButton(AppUtils.getStringPreference("menu_label_9", ActionPopUp.this), null)
						.create();
				dialog.setView(inflateView, 0, 0, 0, 0);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
				WebView wv = (WebView)inflateView.findViewById(R.id.aboutPapTapWV);
				wv.setHorizontalScrollBarEnabled(false);
				wv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
				wv.setScrollbarFadingEnabled(false);
				WebSettings webSettings = wv.getSettings();
				webSettings.setLoadsImagesAutomatically(true);
				webSettings.setUseWideViewPort(true);
				webSettings.setSupportZoom(true);
				webSettings.setBuiltInZoomControls(true);
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				webSettings.setAppCacheEnabled(false);
				webSettings.setJavaScriptEnabled(true);
				wv.loadUrl(info);
		        wv.setInitialScale(50);
				// getButton returns the button only after show, so the closing listener is
				// attached here.
				dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});


		final TextView okButton = (TextView) findViewById(R.id.btn_ok);
		((GradientDrawable) okButton.getBackground()).setColor(ContextCompat.getColor(this, 
				R.color.purchaceGreen));
		okButton.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
		okButton.setText(AppUtils.getStringPreference("menu_label_239", this).toUpperCase());
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				if(!AppUtils.isNetworkAvailable(ActionPopUp.this)) {
					AppUtils.showToast(ActionPopUp.this, 
							(ViewGroup)findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", ActionPopUp.this), "error");
				}
				else {
					// Validation marks the fields on the UI thread before any work starts.
					boolean valid = validateCheckoutForm();

					if(valid) {

						// With a saved card the CVV field is not read.
						if (!busy) cvvNumber = cvvEdit.getText().toString();

						// Form values are parked in CartSummary fields. The update and insert
						// below, startPayment, submitPayment and saveOrder read them back through
						// the matching getters, so a value moved to another field here must move
						// in those readers too.
						CartDatabase.CartSummary.setDeliveryMethod(phoneEdit.getText().toString());
						CartDatabase.CartSummary.setServiceFee(emailEdit.getText().toString());
						CartDatabase.CartSummary.setDiscount(nameEdit.getText().toString());
						CartDatabase.CartSummary.setNote(nameShippingEdit.getText().toString());
						CartDatabase.CartSummary.setZip(address1ShippingEdit.getText().toString());
						CartDatabase.CartSummary.setCountry(address2ShippingEdit.getText().toString());
						CartDatabase.CartSummary.setStreet(zipShippingEdit.getText().toString());
						CartDatabase.CartSummary.setState(cityShippingEdit.getText().toString());
						CartDatabase.CartSummary.setFirstName(countryShippingEdit.getText().toString());
						CartDatabase.CartSummary.setName(stateShippingEdit.getText().toString());
						CartDatabase.CartSummary.setOwnerName(phoneShippingEdit.getText().toString());

						// Label 258; the handler dismisses it for whatever code the worker posts.
						progressDialog = ProgressDialog.show(ActionPopUp.this, "", 
								AppUtils.getStringPreference("menu_label_258", ActionPopUp.this), true,false);

						// Save the customer info, upload it and start the payment:
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String sql = "";
									if(customerId==null)
										customerId = DeviceInfo.deviceId;

									// 1. updating (or adding) this customer info to our table:
									// will save their shipping info as well:
									// values are quoted for SQL by doubling their apostrophes
									if(customerCursor.getCount()>0) {
										// customerCursor from setupViews decides update versus
										// insert, and the row is keyed by customerId and business
										// id.
										sql = String.format("update tbl_Customers set cust_first_name='%s',cust_email='%s',cust_phone1='%s',"
												+ "cust_ship_name='%s',cust_ship_address1='%s',cust_ship_address2='%s',cust_ship_country='%s',"
												+ "cust_ship_state='%s',cust_ship_zip='%s',cust_ship_phone='%s',cust_ship_city='%s' where cust_id='%s' and cust_biz_id=%s",
												String.valueOf(CartDatabase.CartSummary.getCustomerName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getEmail()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getDeliveryMethod()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getNote()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getZip()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getShipCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getStreet()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getShipPhone()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getState()).replace("'", "''"),
												customerId, AppConfig.ThemeSettings.getBizId() );

										database2.executeSql(sql);
									}
									// adding new record:
									else {
										sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,cust_send_email"
												+ ",cust_first_name,cust_email"
												+ ",cust_phone1,cust_ship_name,cust_ship_address1,cust_ship_address2"
												+ ",cust_ship_country,cust_ship_state,cust_ship_zip,cust_ship_phone,cust_ship_city) values"
												+ " ('%s',%s,1,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
												customerId,
												AppConfig.ThemeSettings.getBizId(),
												String.valueOf(CartDatabase.CartSummary.getCustomerName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getEmail()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getDeliveryMethod()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getNote()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getZip()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getShipCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getStreet()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getShipPhone()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getState()).replace("'", "''")
										);
										database2.executeSql(sql);
									}

									// Upload the customer data to the server:
									paramsMap = new HashMap<String, String>();
									paramsMap.put("cust_phone1", CartDatabase.CartSummary.getDeliveryMethod());
									paramsMap.put("cust_first_name", CartDatabase.CartSummary.getCustomerName());
									paramsMap.put("cust_email", CartDatabase.CartSummary.getEmail());
								    
									// Sends name, email and phone without a picture; only an "ok"
									// reply lets the payment start.
									errorMessage = ServerApi.uploadCustomerPicture(null, AppConfig.ThemeSettings.getBizId(), 
											customerId, paramsMap, ActionPopUp.this);

									// startPayment runs on this worker too, so its network calls
									// stay off the UI thread and its exceptions land in the catch
									// below.
									if(errorMessage.equals("ok"))
										startPayment(CartDatabase.CartSummary.getPayable(), 
												CartDatabase.CartSummary.getCustomerName(), 
												CartDatabase.CartSummary.getEmail(), 
												CartDatabase.CartSummary.getDeliveryMethod(), creditEdit.getText().toString(),
												dateEdit.getText().toString(), 
												CartDatabase.CartSummary.getTotal());
									else
										handler.sendEmptyMessage(0);
								}
								catch(Exception e) {
									e.printStackTrace();
									errorMessage = AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
									handler.sendEmptyMessage(0);
								}
							}
						}).start();
					}	
				}
			}
		});


		// When only one payment type is available, preselect it:
		if(payPalAvailable != creditCardAvailable) {
			if(payPalAvailable) {
				secondBlockLayout.setVisibility(View.GONE);
				isLoading2 = true;
				CartDatabase.CartSummary.setCouponCode("PayPal");
				ccLayout.setVisibility( View.VISIBLE);
				haveCCLayout.setVisibility( View.GONE);
			}
			if(creditCardAvailable) {
				secondBlockLayout.setVisibility(View.VISIBLE);
				isLoading2 = false;
				CartDatabase.CartSummary.setCouponCode("CreditCard");
				if(busy) {
					ccLayout.setVisibility( View.GONE);
					haveCCLayout.setVisibility( View.VISIBLE);
				}
			}
		}
		
		dismissProgress();
	}

	
	LinearLayout listLayout;
	int selectedTab;
	Cursor cursor;
	LinearLayout formLayout;
	ArrayList<HashMap<String, String>> rowList;
	Spinner spinner;
	String selectedDate;
	String selectedTime;
	String selectedService;
	boolean isLoaded;

	/**
	 * Adds a new card on a background thread and hands the reply to onPaymentPosted on the UI
	 * thread. Failure detail travels through the static lastError, since doInBackground can only
	 * return the reply.
	 */
	private class PaymentTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] abstractPaymentMethods) {
			// Only the first payment method passed is posted.
			return (Object) postPayment((AbstractPaymentMethod[]) abstractPaymentMethods);

		}

		@Override
		protected void onPostExecute(final Object response) {

			onPaymentPosted((ZoozServerResponse<? extends ZoozResponseObject>) response);
		}

		protected ZoozServerResponse<? extends ZoozResponseObject> postPayment(AbstractPaymentMethod... params) {
			AbstractPaymentMethod paymentMethod = params[0];
			ZoozServerResponse zoozResponse = null;
			lastError = null;
			try {
				zoozResponse = paymentMethod.postToZooz();
			} catch (ZoozException e) {
				lastError = e;
			}
			return zoozResponse;
		}

		protected void onPaymentPosted(ZoozServerResponse<? extends ZoozResponseObject> response) {

			// lastError is checked first because a failed post returns a null response.
			if (lastError != null) {
				errorMessage = lastError.getErrorDescription();
				handler.sendEmptyMessage(0);
			} else if (response.getResponseStatus() == 0) {
				// The card sale blocks on network calls and onPostExecute runs on the UI thread,
				// so the sale moves to a new thread.
				new Thread(new Runnable() {
					@Override
					public void run() {

						AddPaymentMethodResponse paymentMethodResponse = (AddPaymentMethodResponse) response
								.getResponseObject();
						paymentMethodToken = paymentMethodResponse.getPaymentMethodToken();

						// The returned method type and last four digits are kept in CartSummary's
						// coupon code and shipping fee fields. saveOrder stores both with the
						// order, and setupViews shows the digits on the saved card label.
						CartSummary.setCouponCode(paymentMethodResponse.getPaymentMethodType());
						CartSummary.setShippingFee(paymentMethodResponse.getLastFourDigits());
						submitPayment2();
					}
				}).start();

			} else {
				// A rejected card shows the server's description through message 13.
				errorMessage = response.getResponseObject().getErrorDescription();
				handler.sendEmptyMessage(13);
			}
		}

	}

	@Override
	public void onBackPressed() {
		// Leaving with back always reports result 4 to the caller.
		setResult(4, null);
		super.onBackPressed();
	}

	/**
	 * Reads the launch extras and builds the screen named by "Layout": map, customers, purchase,
	 * push or addevent. The extras bundle and "Layout" must be present, since both are used
	 * without a null check. The purchase screen reads the payment settings and queries the
	 * accepted payment methods on a worker that posts 11 when done. The addevent screen fetches
	 * unfiltered lists and continues on message 14.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		address = extras.getString("Address");
		headerTitle = extras.getString("Label");
		layoutType = extras.getString("Layout");
		customerId = extras.getString("cust_id");
		pushHtml = extras.getString("html");
		pushMessage = extras.getString("push_message");
		preSelectedEmployeeId = extras.getString("preSelectedEmployeeId");
		preSelectedMeetingTypeId = extras.getString("preSelectedMeetingTypeId");
		// push_in_server and push_id keep their defaults when they are missing or empty.
		if (!AppUtils.isEmptyOrNull(extras.getString("push_in_server")))
			pushInServer = extras.getString("push_in_server");
		if (!AppUtils.isEmptyOrNull(extras.getString("push_id")))
			pushId = extras.getString("push_id");
		bizId = AppConfig.ThemeSettings.getBizId();

		// The keyboard starts hidden, and the window resizes when it opens.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		// The map itself is drawn from onStart, which calls showMap.
		if (layoutType.equals("map")) {
			if (AppUtils.isKindleFire())
				setContentView(R.layout.map_amazon);
			else
				setContentView(R.layout.map);
			applyTheme();
		}
		if (layoutType.equals("customers")) {
			setContentView(R.layout.customers);
			applyTheme();
			initCustomerForm();
		}
		if (layoutType.equals("purchase")) {
			setContentView(R.layout.billing_page);
			applyTheme();

			baseUrl = AppUtils.getStringPreference("paymentUrl", this);
			apiBaseUrl = AppUtils.getStringPreference("partnerUrl", this);
			merchantId = AppConfig.ThemeSettings.getMerchantId();
			programId = AppConfig.ThemeSettings.getProgramId();
			// The theme's button color setting is the value postPaymentRequest sends as
			// programKey.
			buttonColor = AppConfig.ThemeSettings.getButtonColor();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						// Any failure is only printed; message 11 still builds the page, with
						// neither payment method preselected.
						loadPaymentProcessors();
					} catch (Exception e) {
						e.printStackTrace();
					}

					handler.sendEmptyMessage(11);
				}
			}).start();

		}
		if (layoutType.equals("push")) {

			setContentView(R.layout.push_full);
			applyTheme();
			showPushScreen();
		}
		if (layoutType.equals("addevent")) {
			setContentView(R.layout.addappointment);
			// Looked up here because setupAppointmentScreen and the cell handlers use these views
			// without looking them up again.
			resultLayout = (LinearLayout) findViewById(R.id.resultLayout);
			searchButton = (TextView) findViewById(R.id.searchButton);
			changeEmployeeButton = (TextView) findViewById(R.id.changeEmployeeButton);
			appointmentWithText = (TextView) findViewById(R.id.appointmentWithText);
			applyTheme();
			reloadLists(true);
		}
		// Every layout must contain textAboutUsHeader, since the header title is set for all of
		// them.
		TextView title = (TextView) findViewById(R.id.textAboutUsHeader);
		title.setText(headerTitle);

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Switches the checkout page to its success state and records the order. It shows the
	 * thank-you block and the summary, hides the form parts, and makes the close button end the
	 * activity with result 4. It is reached through message 8 after a card sale and through
	 * showSaleResult after a committed redirect payment; submitPayment at the end sends the order
	 * to the server.
	 */
	public void showSuccessScreen() {
		final RelativeLayout summary = (RelativeLayout) findViewById(R.id.summeryCollaps);
		final LinearLayout okLayout = (LinearLayout) findViewById(R.id.okLayout);
		okLayout.setVisibility(View.VISIBLE);
		expand(summary);
		findViewById(R.id.finishButtonLayout).setVisibility(View.VISIBLE);
		TextView itsworsblack = (TextView) findViewById(R.id.itsworsblack);
		TextView itsworsgreen = (TextView) findViewById(R.id.itsworsgreen);
		TextView congratulation1 = (TextView) findViewById(R.id.congratulation1);
		TextView congratulation2 = (TextView) findViewById(R.id.congratulation2);
		TextView close_billing_ok = (TextView) findViewById(R.id.close_billing_ok);
		itsworsblack.setText(AppUtils.getStringPreference("menu_label_259", this));
		itsworsgreen.setText(AppUtils.getStringPreference("menu_label_260", this));
		congratulation1.setText(AppUtils.getStringPreference("menu_label_261", this));
		congratulation2.setText(AppUtils.getStringPreference("menu_label_262", this));
		// The app name is uppercased and loses the backslashes before escaped quotes.
		close_billing_ok.setText(String.format("%s %s", AppUtils.getStringPreference("menu_label_263", this), AppConfig.ThemeSettings.getAppName().toUpperCase().replaceAll("\\\\'", "'").replaceAll("\\\\\"","\"")));
		close_billing_ok.setBackgroundResource(R.drawable.rounded_transparent);
		GradientDrawable drawable = (GradientDrawable) close_billing_ok.getBackground();
		drawable.setColor(Color.parseColor(AppConfig.ThemeSettings.getMainColor()));
		close_billing_ok.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getMainTextColor()));
		close_billing_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				setResult(4, null);
				finish();

			}
		});
		findViewById(R.id.firstBlockLayout).setVisibility(View.GONE);
		findViewById(R.id.ccppLayout).setVisibility(View.GONE);
		findViewById(R.id.buttonLayout).setVisibility(View.GONE);
		findViewById(R.id.termsLayout).setVisibility(View.GONE);
		findViewById(R.id.shippingLayout).setVisibility(View.GONE);
		findViewById(R.id.editButton).setVisibility(View.GONE);
		findViewById(R.id.billingHeaderLayout).setVisibility(View.GONE);
		findViewById(R.id.close_congratulation).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okLayout.setVisibility(View.GONE);
			}
		});

		submitPayment();
	}

	/**
	 * Shows the redirect page of the non-card payment in place of the form and waits for it to
	 * reach verify_sale.php. A "status" of "-1" there opens a failure dialog whose OK closes the
	 * activity. Any other status commits the payment on a worker with a fresh unique transaction
	 * id and posts 12 to show the result.
	 */
	public void showPaymentPage() {
		final WebView browser = (WebView) findViewById(R.id.browser);
		final ScrollView scroll = (ScrollView) findViewById(R.id.main_scroll);
		browser.setVisibility(View.VISIBLE);
		scroll.setVisibility(View.GONE);
		browser.setHorizontalScrollBarEnabled(false);
		browser.setVerticalScrollBarEnabled(true);
		browser.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		browser.setScrollbarFadingEnabled(false);
		WebSettings settings = browser.getSettings();
		settings.setLoadsImagesAutomatically(true);
		settings.setUseWideViewPort(false);
		settings.setSupportZoom(false);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setAppCacheEnabled(false);
		browser.loadUrl(redirectUrl);
		browser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// The payment page ends on verify_sale.php; status -1 means the sale failed
				if (url.contains("verify_sale.php")) {

					Uri myUri = Uri.parse(url);
					String result = myUri.getQueryParameter("status");
					if (result.equals("-1")) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActionPopUp.this);
						alertDialog.setTitle(AppUtils.getStringPreference("menu_label_272", ActionPopUp.this));
						alertDialog.setCancelable(false);
						alertDialog.setMessage(AppUtils.getStringPreference("menu_label_273", ActionPopUp.this));
						alertDialog.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								finish();
							}
						});

						browser.setVisibility(View.GONE);
						scroll.setVisibility(View.VISIBLE);
						alertDialog.create().show();
					} else {
						new Thread(new Runnable() {
							@Override
							public void run() {
								String uniqueTransactionID = UniqueTransactionId.generateId();
								JSONObject postBodyObject = new JSONObject();
								try {
									postBodyObject.put("command", "commitPayment");
									postBodyObject.put("paymentToken", paymentToken);
									postBodyObject.put("uniqueTransactionID", uniqueTransactionID);
									String postBody = postBodyObject.toString();
									StringBuilder jsonStr = postPaymentRequest(postBody);
									jsonResponse = new JSONObject(String.valueOf(jsonStr));
									// isRetry carries the success flag to showSaleResult, and a
									// status other than "0" also fills errorDescription from the
									// reply.
									isRetry = jsonResponse.get("responseStatus").toString().equals("0");
									if (!jsonResponse.get("responseStatus").toString().equals("0")) {
										JSONObject responseObject = (JSONObject) jsonResponse.get("responseObject");
										errorDescription = responseObject.get("errorDescription").toString();
									}
									handler.sendEmptyMessage(12);
								} catch (Exception e) {
									e.printStackTrace();
									// A failed commit counts as unsuccessful and shows label 85.
									isRetry = false;
									errorDescription = AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
									handler.sendEmptyMessage(12);
								}

							}
						}).start();

					}

				}

			}
		});

	}

	/**
	 * Puts the form back in place of the browser. It then shows the success screen when the commit
	 * succeeded, or toasts errorDescription when it did not.
	 */
	public void showSaleResult() {
		final WebView browser = (WebView) findViewById(R.id.browser);
		final ScrollView scroll = (ScrollView) findViewById(R.id.main_scroll);
		browser.setVisibility(View.GONE);
		scroll.setVisibility(View.VISIBLE);
		if (isRetry) {
			showSuccessScreen();
		} else {
			AppUtils.showToastWithFlag(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), errorDescription, "error", false);
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Codes 3, 4 and 7 go to handlePictureResult; code 8 is the calendar editor that
		// addToCalendar started.
		switch (requestCode) {
		case 3:
		case 4:

		case 7:
			handlePictureResult(requestCode, resultCode, data);
			break;

		case 8:
			setResult(2, null);
			finish();
			break;

		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first entry of grantResults is checked, so the first permission of each request
		// decides: fine location for code 1, calendar read for code 2.
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showMap();
			} else {
				setResult(4, null);
				// Refused location ends with result 4. Refused calendar access still ends with
				// result 2, because the meeting was booked before the prompt.
				finish();
			}
			break;
		}
		case 2: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				addToCalendar();
			} else {
				setResult(2, null);
				finish();
			}
			break;
		}

		}
	}

	@Override
	public void onStart() {
		super.onStart();
		// showMap runs on every start of the map screen, e.g. each return from the background.
		if (layoutType.equals("map")) {
			showMap();

		}
	}

	// Runs on the UI thread the work that background threads ask for by message code.
	private static class MessageHandler extends Handler {
		/**
		 * A weak reference, so a message that arrives after the activity is gone is dropped
		 * instead of keeping the activity alive.
		 */
		private final WeakReference<ActionPopUp> activityRef;
		public MessageHandler(ActionPopUp activity) {
			activityRef = new WeakReference<ActionPopUp>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ActionPopUp thisActivity = activityRef.get();
			if (thisActivity != null) {
				// Every code first closes any progress dialog. Codes 0, 13 and 15 toast
				// errorMessage; 1 and 7 end the activity with result 1 or 3; 3 and 4 rebuild the
				// spinners; 5 shows the slots; 6 finishes a booking; 8 opens the success screen; 9
				// saves the order; 10 opens the payment page; 11 builds the checkout; 12 shows the
				// sale result; 14 builds or redraws the booking screen; 16 ends with result 123.
				thisActivity.dismissProgress();
				if (msg.what == 0) {
					AppUtils.showToast(thisActivity, (ViewGroup) thisActivity.findViewById(R.id.custom_toast_layout_id), thisActivity.errorMessage, "error");
				}
				if (msg.what == 1) {
					thisActivity.setResult(1, null);
					thisActivity.finish();
				}

				if (msg.what == 3) {
					thisActivity.setupEmployeeSpinner();
				}
				if (msg.what == 4) {
					thisActivity.setupMeetTypeSpinner();
				}
				if (msg.what == 5) {
					thisActivity.showAppointmentDetails();

				}
				if (msg.what == 6) {
					// A code other than "0" shows the label named menu_label_<localized_no> from
					// the reply.
					if (!thisActivity.dataMap.get("code").toString().equals("0")) {

						AppUtils.showToastWithFlag(thisActivity, (ViewGroup) thisActivity.findViewById(R.id.custom_toast_layout_id),
								AppUtils.getStringPreference("menu_label_" + thisActivity.dataMap.get("localized_no").toString(), thisActivity), "error", false);
					} else
						thisActivity.saveToCalendar();
				}
				if (msg.what == 7) {

					thisActivity.setResult(3, null);

					thisActivity.finish();

				}
				if (msg.what == 8)
					thisActivity.showSuccessScreen();

				if (msg.what == 9) {

					thisActivity.saveOrder(false);

				}

				if (msg.what == 10) {
					thisActivity.showPaymentPage();
				}
				if (msg.what == 11) {
					thisActivity.setupViews();
				}

				if (msg.what == 12) {
					thisActivity.showSaleResult();
				}

				if (msg.what == 13) {
					AppUtils.showToastWithFlag(thisActivity, (ViewGroup) thisActivity.findViewById(R.id.custom_toast_layout_id), thisActivity.errorMessage, "error", false);
				}
				if (msg.what == 14) {
					// The screen is built once. Preselected choices that reloadLists found are
					// then collapsed with animateAppointmentCells, which starts the search itself.
					if (!thisActivity.initialized) {
						thisActivity.setupAppointmentScreen();
						thisActivity.initialized = true;
						if (thisActivity.preSelectedEmployeeId != null && thisActivity.selectedEmployee != null)
							thisActivity.animateAppointmentCells(thisActivity.employeeIndex, 0);
						if (thisActivity.preSelectedMeetingTypeId != null && thisActivity.appointmentType != null)
							thisActivity.animateAppointmentCells(thisActivity.categoryIndex, 1);

					} else {
						thisActivity.redrawAppointmentCells();
					}

				}

				if (msg.what == 15) {
					AppUtils.showToastWithFlag(thisActivity, (ViewGroup) thisActivity.findViewById(R.id.custom_toast_layout_id), thisActivity.errorMessage, "error", false);
				}
				if (msg.what == 16) {
					thisActivity.setResult(123, null);

					thisActivity.finish();
				}

				super.handleMessage(msg);
			}

		}
	}

}
