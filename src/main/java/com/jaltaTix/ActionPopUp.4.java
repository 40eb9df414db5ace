package com.jaltaTix;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.c.AppConfig;
import com.c.CartDatabase.CartSummary;
import com.paptap.pt120698a.R;
import com.elnerio.api.external.control.ControllerConfiguration;
import com.elnerio.api.external.requests.AbstractPaymentMethod;
import com.elnerio.api.external.requests.AddPaymentMethod;
import com.elnerio.common.client.ecomm.beans.client.beans.ClientPaymentMethodDetails;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.PaptapApi;
import app.device.DeviceInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionPopUp extends BaseActivity2 {
	final int requestCode;
	private final MessageHandler handler;
	
	ArrayList<HashMap<String, String>> customerFields;
	Spinner spinnerMerchant;
	LinearLayout formContainer;
	Cursor  customerCursor;
	com.google.android.gms.maps.c_2 mapView;
	String paymentType;

	ListView listMeetType;

	String address = "";
	String customerId;
	
	String customerEmail = "";
	String cardCvv = "";
	String currentCode = "0";
	
	private String paymentToken;
	private String programId;
	private String baseUrl;
	private String cvvNumber;
	private String buttonColor;	
	private JSONArray cartItems;
	JSONObject detailsJson;

	DatabaseHelper database2;
	ArrayList<HashMap<String, Object>> listData;

	String lastMessage;
	String saveMode;
	int  rowCount;
	boolean busy;
	String appointmentTime, appointmentNote, appointmentId;

	
	/**
	 * Performs blocking network I/O through postPaymentRequest, so it must not run on the main
	 * thread, which Android rejects with NetworkOnMainThreadException.
	 */
	private void startPayment(String bizMd5, String firstName, String email, String phone, String text_usr_email, String text_usr_password, String spinner_currency) throws Exception {
    		
		paramMap = new HashMap<>();	
		paramMap.put("cust_first_name", firstName);
		paramMap.put("cust_email", email);
		paramMap.put("cust_phone1", phone);
		paramMap.put("country", getResources().getConfiguration().locale.getCountry());
    		
		String customerNumber = PaptapApi.getCustomerNumber(AppConfig.ThemeSettings.getBizId(), DeviceInfo.deviceId, paramMap, this);
		
		cartItems = new JSONArray();

		ArrayList<HashMap<String, String>> cartItems2 = CartSummary.getItems();

		// One JSON item per cart row. A put with a null value leaves that key out, and a
		// JSONException is only printed, so a partly filled item is still added.
		for(int i=0; i<cartItems2.size(); i++){
			HashMap<String, String> cartItem = cartItems2.get(i);
			
			JSONObject itemToSell = new JSONObject(); 
			try {
				itemToSell.put("name", cartItem.get("header"));
				itemToSell.put("quantity", cartItem.get("quantity"));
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

		// The customer number must parse as an int; any other text throws out of startPayment. For
		// example, "10042" gives "42".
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
		// Each regex matches a backslash followed by a quote and keeps only the quote, so O\'Neil
		// becomes O'Neil.
		customerDetails.put("customerLoginName", AppConfig.ThemeSettings.getBizName().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		
		JSONObject Params = new JSONObject(); 

		Params.put("command", "openPayment");
		Params.put("paymentDetails", payment);
		Params.put("customerDetails", customerDetails);
    		
		String urlParameters = Params.toString();
    		
		StringBuilder response = postPaymentRequest(urlParameters);
    		
		JSONObject jo = new JSONObject(String.valueOf(response));    		
    		
		// Only a responseStatus of "0" counts as success; any other value reads errorDescription
		// from responseObject and signals message 13.
		if (jo.get("responseStatus").toString().equals("0")) {

			JSONObject responseObject = (JSONObject) jo.get("responseObject");
			paymentToken = responseObject.get("paymentToken").toString();
    			
			// The card is added through PaymentTask only when not busy and the coupon code is
			// "CreditCard"; every other success goes to submitPayment2.
			if(!busy && CartSummary.getCouponCode().equals("CreditCard")){				
				Context context = getApplicationContext(); 			
				
				ControllerConfiguration configuration = new ControllerConfiguration(baseUrl, programId, paymentToken, context);

				// expiry is given as "month/year"
				String[] separated = text_usr_password.split("/"); 
				// An expiry without a "/" leaves separated with one element, and separated[1] then
				// throws ArrayIndexOutOfBoundsException.
				ClientPaymentMethodDetails cardDetails = new ClientPaymentMethodDetails(firstName, separated[0], separated[1], cvvNumber, text_usr_email);
    			
				String userId = customerNumber; 
				cardDetails.setUserIdNumber(userId);
    			
				boolean persistent = true;

				AddPaymentMethod addPaymentMethod = new AddPaymentMethod(paymentToken, email, null, cardDetails, persistent, configuration);
    			
				new PaymentTask().execute(new AbstractPaymentMethod[]{addPaymentMethod});
			}
			else{
				submitPayment2();		
			}
		} else {
			errorDescription = ((JSONObject) jo.get("responseObject")).get("errorDescription").toString();

			handler.sendEmptyMessage(13);
		}
	}


	/**
	 * Inflates the layout named customer_<cfi_type>. If cfi_type is missing the name is
	 * "customer_", and a name with no matching layout makes inflate fail.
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
			row2 = inflater.inflate(getResources().getIdentifier(String.format("customer_%s", function), "layout", getPackageName()), null);
		}
		else{
			row2 = inflater.inflate(getResources().getIdentifier(String.format("customer_%s", function), "layout", getPackageName()), null);
		}

		
		FieldHolder holder = new FieldHolder(); 

		// Each layout holds only some of these views, and findViewById returns null for the rest.
		// Only label and subtitleLabel are null-checked below.
		holder.input 	= (EditText) row2.findViewById(R.id.textBox);
		holder.label 	= (TextView) row2.findViewById(R.id.textLabel);
		holder.subtitleLabel 	= (TextView) row2.findViewById(R.id.textReq);

		
		holder.detailLabel 	= (TextView) row2.findViewById(R.id.dateBox);
		holder.spinner 	= (Spinner) row2.findViewById(R.id.spinnerBox);
		holder.radioGroup 	= (RadioGroup) row2.findViewById(R.id.radioGroupBox);		
		holder.icon 	= (ImageView) row2.findViewById(R.id.imgBox);
		
		try {
			holder.dataType = item.getString("cfi_field_id").trim();
			holder.fieldType = item.getString("cfi_type").trim();
			holder.requiredFlag = item.getString("cfi_req").trim();
		} catch (Exception e) {
			if (e.getMessage()!=null) Log.e("error",e.getMessage());
		}

		try {
			
			database2 = new DatabaseHelper(this);
    		
			if (holder.subtitleLabel!=null && item.getString("cfi_req").equals("1")) {
				holder.subtitleLabel.setText("*");
				holder.subtitleLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
			}

			if (holder.label!=null)  {
				
				Cursor mCursor = database2.query(String.format("select f_label_id,f_db_name from tbl_Fields where f_id='%s'",	AppUtils.escapeSql(item.getString("cfi_field_id").trim())));

				// The label text is the preference menu_label_<f_label_id> with colons removed.
				// f_db_name becomes the customer column read in update mode.
				holder.label.setText(AppUtils.getStringPreference(String.format("menu_label_%s",mCursor.getString(mCursor.getColumnIndex("f_label_id"))),this).replace(":", ""));
				holder.columnName = mCursor.getString(mCursor.getColumnIndex("f_db_name"));	
				holder.label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getLabelColor()));
			}
						
			if (holder.fieldType.equals("image")){

				if (saveMode.equals("update") && !AppUtils.isEmptyOrNull(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)))) {

					try {
						// The stored file name is switched to its large variant, so "user_7.jpg"
						// loads "user_big_7.jpg" at 200x200, with nopicture as the fallback.
						imageLoader.loadImage(AppUtils.resolveImageUrl(String.format("%s/cust_pic/%s/%s", AppUtils.getStringPreference("paptapUrl",this),AppConfig.ThemeSettings.getBizId(), customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)).replace("user_", "user_big_")), customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)).replace("user_", "user_big_")),this,holder.icon,String.format("customers/%s",AppConfig.ThemeSettings.getBizId()) ,200,200,R.drawable.nopicture);
					} catch (Exception e) {
						if (e.getMessage()!=null) Log.e("error",e.getMessage());
					}

				}
			}
			
			if (holder.fieldType.equals("textfieldname") || holder.fieldType.equals("textfieldemail") || holder.fieldType.equals("textfieldphone")) {
				
				if (saveMode.equals("update")){
					holder.input.setText(customerCursor.getString(customerCursor.getColumnIndex(holder.columnName)));
					// The label becomes an underlined contact link, tagged with the stored value,
					// only for email or phone fields with a non-empty value while contact links
					// are enabled.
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
				
				if (item.getString("cfi_field_id").equals("1")){
		            RadioButton radioButton = (RadioButton) holder.radioGroup.getChildAt(0);
		            radioButton.setText(AppUtils.getStringPreference("menu_label_104",this));
		            radioButton.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		            // setButtonTintList exists only from API 21, so older devices keep the default
		            // button tint.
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
					if (!AppUtils.isEmptyOrNull(detailView)){
						// The stored value is a child index. "1" checks the second button, and a
						// value that is not numeric or out of range fails here.
						checkedValue = Integer.parseInt(detailView);
						((RadioButton) holder.radioGroup.getChildAt(checkedValue)).setChecked(true);
					}
				}
			}
						
			if (holder.fieldType.equals("combobox")){
				
				int initValue=0;
				int initValueCountry=0;
				
				if (saveMode.equals("update")) {

					// Both the country and the state columns are read whichever combobox this is,
					// because the state spinner depends on the country.
					initValueCountry = customerCursor.getInt(customerCursor.getColumnIndex("cust_country"));
					initValue = customerCursor.getInt(customerCursor.getColumnIndex("cust_state"));
				}
				
				
				if (item.getString("cfi_field_id").equals("7")){
					loadCountrySpinner(initValue, initValueCountry, holder.spinner);
				}
				
				if (item.getString("cfi_field_id").equals("5")){
					
					// The state field keeps its required marker only when the country value is 1.
					if (holder.subtitleLabel!=null && initValueCountry!=1)
						holder.subtitleLabel.setText("");
					
					loadStateSpinner(initValue, String.valueOf(initValueCountry), holder.spinner);
				}
			}

		} catch (JSONException e) {
			if (e.getMessage()!=null) Log.e("error",e.getMessage());
		}
		
		// The holder is attached to the row so field values can be read back from the form's
		// children.
		row2.setTag(holder);
	

		formContainer.addView(row2);


	}


	/**
	 * Stores coupon items and the order locally, then links the open cart rows to that order.
	 * Result code 2 is set before the optional finish.
	 */
	private void saveOrder(boolean closeAfter) {
		
		int n = 0;
		
		database2 = new DatabaseHelper(this);
		
		ArrayList<HashMap<String, String>> cartItems = CartSummary.getItems();
		 
		for(int i=0; i<cartItems.size(); i++){
			HashMap<String, String> cartItem = cartItems.get(i);
			
			// coupon items are also stored locally with an increased claim count
			if (cartItem.get("item_type").equals("1")){
			// The local claim count is one more than the cart's value, so "3" is stored as 4. The
			// value must be numeric.
			n=Integer.parseInt(cartItem.get("cuponClaimed"));
			n=n+1;
			
			// price and vat are unquoted placeholders, so they must be numeric text or the insert
			// fails.
			String rawQuery = String.format(
					"INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,redeem_code ) VALUES ( "
							+ "'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s,%s,'%s'"
							+ ")", AppUtils.escapeSql(cartItem.get("recordId")), AppConfig.ThemeSettings.getBizId(), AppUtils.escapeSql(cartItem.get("cuponType")), n, AppUtils.escapeSql(cartItem.get("header")), AppUtils.escapeSql(cartItem.get("productImage")), AppUtils.escapeSql(cartItem.get("productDescription")), AppUtils.escapeSql(cartItem.get("timeLeft")), AppUtils.escapeSql(cartItem.get("hours")), AppUtils.escapeSql(cartItem.get("disclaimer")), AppUtils.escapeSql(cartItem.get("full_description")), 
							AppUtils.escapeSql(cartItem.get("terms")), AppUtils.escapeSql(cartItem.get("enddate")), AppUtils.escapeSql(AppConfig.ThemeSettings.getBizIcon()), "", "0", "0", AppUtils.escapeSql(AppConfig.ThemeSettings.getBizPhone()), AppUtils.escapeSql(AppConfig.ThemeSettings.getBizSms()), AppUtils.escapeSql(AppConfig.ThemeSettings.getBizEmail()), 
							AppUtils.escapeSql(AppConfig.ThemeSettings.getBizName()), AppUtils.escapeSql(cartItem.get("price")), AppConfig.ThemeSettings.getVatRate(), AppUtils.escapeSql(cartItem.get("redeemCode")));
			
			database2.executeSql(rawQuery);
			}
		}

		// ord_biz_id, ord_date and ord_status_date use unquoted %s, so datetime('now') runs inside
		// SQLite and stores the insert time rather than the literal text.
		String rawQuery = String.format(			
				"INSERT INTO tbl_orders (ord_biz_id,ord_server_id,ord_date,ord_sub_total,ord_vat,ord_total,ord_status,ord_status_date,ord_paymentMethodType,ord_paymentMethodLast4Digits,ord_paymentStatus,ord_sip_name,ord_sip_country,ord_sip_state,ord_sip_city,ord_sip_address1,ord_sip_address2,ord_sip_zip,ord_sip_phone ) VALUES ( "
						+ "%s,'%s',%s,'%s','%s','%s','%s',%s,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s'"
						+ ")", AppConfig.ThemeSettings.getBizId(), AppUtils.escapeSql(lastMessage), "datetime('now')", AppUtils.escapeSql(CartSummary.getPaymentType()), AppUtils.escapeSql(CartSummary.getCurrency()), AppUtils.escapeSql(CartSummary.getPayable()), "1", "datetime('now')", AppUtils.escapeSql(CartSummary.getCouponCode()), AppUtils.escapeSql(CartSummary.getShippingFee()), AppUtils.escapeSql(CartSummary.getTax()), 
						AppUtils.escapeSql(CartSummary.getNote()), AppUtils.escapeSql(CartSummary.getFirstName()), AppUtils.escapeSql(CartSummary.getName()), AppUtils.escapeSql(CartSummary.getState()), AppUtils.escapeSql(CartSummary.getZip()), AppUtils.escapeSql(CartSummary.getCountry()), 
						AppUtils.escapeSql(CartSummary.getStreet()), AppUtils.escapeSql(CartSummary.getOwnerName()));
		
		database2.executeSql(rawQuery);

		// attach the open cart rows to the order just inserted
		String sql=String.format("update tbl_cart set cart_order_id=%s where cart_biz_id=%s and cart_order_id=0",database2.getFirstValue("select max(ord_id) from tbl_orders"),AppConfig.ThemeSettings.getBizId());
		
		// The order id comes from max(ord_id), so this must run after the insert above; cart rows
		// still at cart_order_id=0 for this business are all claimed by that newest order.
		database2.executeSql(sql);
		
		setResult(2, null);
		
		if (closeAfter){
			finish();				
		}
		
	}

	/**
	 * Sends the JSON body as a POST and returns the response lines joined with no separators. That
	 * is fine for JSON, but original line breaks are lost.
	 */
	private StringBuilder postPaymentRequest(String urlParameters) throws Exception {
		URL url = new URL(String.format("%smobile/ZooZPaymentAPI",baseUrl));		
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		con.setRequestMethod("POST");
        con.setRequestProperty("User-Agent", "Mozilla/5.0");
        con.setRequestProperty("Accept-Language", "en-US,en;q=0.5");
        con.setRequestProperty("programId", programId);
        con.setRequestProperty("programKey", buttonColor);
        con.setRequestProperty("ZooZResponseType", "JSon");
        con.setRequestProperty("Content-Type", "application/json");
        // Required before getOutputStream so the connection carries a request body.
        con.setDoOutput(true);

		OutputStreamWriter wr = new OutputStreamWriter(con.getOutputStream());

		wr.write(urlParameters);

		wr.flush();

		wr.close();

		// getInputStream throws IOException when the server answers with an error status, so such
		// replies never reach the JSON parsing in startPayment.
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
	 * Loads the fields on a worker thread and reports through handler: message 4 once
	 * customerFields is set, and message 7 on any exception.
	 */
	private void fetchCustomerFields() {
		Thread thread = new Thread(new Runnable(){
		    @Override
		    public void run() {
		        try {
		        	customerFields = PaptapApi.getMeetTypes(AppConfig.ThemeSettings.getBizId(),paymentType,ActionPopUp.this);
		        	handler.sendEmptyMessage(4);
		        }
		        catch (Exception e) {

					e.printStackTrace();handler.sendEmptyMessage(7);

		        }
		    }
		});

		thread.start();
	}


	/**
	 * Holds the views and field metadata for one form row. Views missing from the inflated layout
	 * stay null.
	 */
	public static class FieldHolder {
		public TextView label;
		public TextView subtitleLabel;
		public Spinner spinner;
		public RadioGroup radioGroup;
		public EditText input;
		public String dataType;
		public String fieldType;
		public String requiredFlag;
		public String columnName;
		public ImageView icon;	
		public TextView detailLabel;

	}
	
}
