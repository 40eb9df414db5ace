package com.jaltaTix;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.c.AppConfig;
import com.c.CartDatabase;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.PaptapApi;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import org.json.JSONObject;

/**
 * Checkout screen. Its sections open in order: the cart summary, then shipping (only when isDirty
 * is set), then the finish section with payment choice, customer and card fields, and terms. OK
 * saves the customer locally, uploads the customer, then starts payment.
 */
public class ActionPopUp extends BaseActivity{
	Cursor customerCursor;
	JSONObject detailsJson;
	DatabaseHelper database2;
	/**
	 * currentNote holds the expiry field text as of the last watcher pass.
	 */
	String customerId, appointmentTime,cardNumber,currentNote,customerEmail,appointmentNote;

	/**
	 * isLoading2 is true when PayPal is chosen and false for card. isEditing toggles the cart edit
	 * mode. busy means a saved card is in use, so its panel replaces card entry.
	 */
	boolean isLoading2 , isRetry , isEditing , busy;
	/**
	 * hasLocation leads to preselecting PayPal and creditCardSelected to preselecting card.
	 * isDirty decides whether the shipping step is shown.
	 */
	private boolean hasLocation, creditCardSelected, isDirty;

	ArrayList<HashMap<String, Object>> fields ;

	ArrayList<HashMap<String, String>> cartRows , customerFields;

	Spinner countrySpinner;
	ListView buttonList;

	com.google.android.gms.maps.c_2 mapView;
	LinearLayout formContainer;

	private String cvvNumber;
	String cardCvv = "";
	String currentCode = "0";
	
	String address ="" ,lastMessage = "";

	final int requestCode;
	int resultCode;

	private final MessageHandler handler;

	/**
	 * Builds and wires every view of the checkout. With an empty cart it only shows the empty
	 * message and returns, leaving every listener unset.
	 */
	public void setupViews() {

		database2 = new DatabaseHelper(this);

		// Checkout data must be prepared before CartSummary's items are read just below.
		CartDatabase.prepareCheckout(this);
		if(CartDatabase.CartSummary.getItems().size() == 0){
			((ScrollView) findViewById(R.id.main_scroll)).setVisibility(View.GONE);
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
		// The shape background is set first so the GradientDrawable cast below holds.
		checkoutButton.setBackgroundResource(R.drawable.rounded_transparent);
		((GradientDrawable) checkoutButton.getBackground()).setColor(ContextCompat.getColor(this,
				R.color.purchaceGreen));
		checkoutButton.setTextColor(ContextCompat.getColor(this, R.color.paptapGray));
		checkoutButton.setText(AppUtils.getStringPreference("menu_label_314", this).toUpperCase());
		checkoutButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The checkout button hides itself, so this step cannot be repeated. The summary
				// arrow becomes visible only from here.
				checkoutButtonLayout.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				arrow_summery.setVisibility(View.VISIBLE);
				collapse(summeryCollaps);
				// Without shipping, the flow jumps straight to the finish section.
				if(isDirty) {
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
				// While shipping is invalid, the button turns orange with a warning label and the
				// section does not advance.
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
		useSavedCCLabel.setText(String.format("%s %s", AppUtils.getStringPreference("menu_label_246", this), CartDatabase.CartSummary.getShippingFee()));

		// A saved card at setup shows its panel instead of the card entry fields.
		if(busy) {
			ccLayout.setVisibility(View.GONE);
			haveCCLayout.setVisibility( View.VISIBLE);
		}

		// Accepting the terms can change which action buttons look enabled, and it resets the
		// terms label to gray.
		termsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				styleActionButtons();
				termsLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceLabelGray));
			}
		});

		useSavedCCButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Choosing not to use the saved card clears busy, so OK later reads the CVV from
				// the field.
				busy = false;
				ccLayout.setVisibility( View.VISIBLE);
				haveCCLayout.setVisibility( View.GONE);
			}
		});

		final LinearLayout ccButton = (LinearLayout) findViewById(R.id.ccButton);
		final LinearLayout paypalButton = (LinearLayout) findViewById(R.id.paypalButton);

		// The card and PayPal handlers mirror each other: the tapped option fills green, and the
		// other gets its border drawable back.
		ccButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				secondBlockLayout.setVisibility(View.VISIBLE);
				isLoading2 = false;
				// The chosen method is stored in CartSummary as "CreditCard" or "PayPal".
				CartDatabase.CartSummary.setCouponCode("CreditCard");
				// setBackground and the theme-aware getDrawable exist only from API 16 and API 21,
				// hence the three paths.
				if (android.os.Build.VERSION.SDK_INT < 16) {
					paypalButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.payment_type_border));
				}
				else if (android.os.Build.VERSION.SDK_INT < 21) {
					AppUtils.setBackgroundCompat(paypalButton, getResources().getDrawable(R.drawable.payment_type_border));
				}
				else {
					AppUtils.setBackgroundCompat(paypalButton, getResources().getDrawable(R.drawable.payment_type_border, null));
				}
				v.setBackgroundColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceGreen));
				// Five space-joined parts: a label, the payable and total values, a second label,
				// and the payment label from theme settings.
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
				isLoading2 = true;
				CartDatabase.CartSummary.setCouponCode("PayPal");
				if (android.os.Build.VERSION.SDK_INT < 16) {
					ccButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.payment_type_border));
				}
				else if (android.os.Build.VERSION.SDK_INT < 21) {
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

		// Falls back to the device id, and the same id is used again when saving.
		if(customerId == null)
			customerId = app.device.DeviceInfo.deviceId;

		// Customer rows are keyed by business id and customer id; the later update uses the same
		// key.
		customerCursor = database2.query(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",
			AppConfig.ThemeSettings.getBizId(), customerId));
		// try to load pre-saved customer details if any:
		if(customerCursor.getCount()>0){
			// Only non-empty stored values are copied in, and only those fields show their
			// floating label. Empty ones keep the hint.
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
			// The second address line has no label of its own; it shares the first line's label.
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
		// Every shipping, contact and card field follows this pattern. Each change restyles the
		// action buttons, and the floating label is shown only while the field has text. INVISIBLE
		// keeps the label's space so the field does not shift.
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
				styleActionButtons();
				if(nameShippingEdit.getText().toString().equals(""))
					nameShippingLabel.setVisibility(View.INVISIBLE);
				else
					nameShippingLabel.setVisibility(View.VISIBLE);
			}
		});
		// The focused field's label turns blue and goes back to gray on blur. The underline tint
		// is reapplied on focus.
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
				// The shared address label stays visible while either address line has text.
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
					// Focusing the second address line colors the first line's label, since that
					// label covers both lines.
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

				// The button text swaps between the two labels to show which mode tapping will
				// enter.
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
				// Each child of productsLayout must be a LinearLayout with a non-null tag that
				// holds the quantity icons.
				for(int i=0;i<tot;i++) {
					currentLayout = (LinearLayout) productsLayout.getChildAt(i);
					String textValue = currentLayout.getTag().toString();
					minus = (ImageView) currentLayout.findViewById(R.id.qtyMinus);
					plus = (ImageView) currentLayout.findViewById(R.id.qtyPlus);
					del = (ImageView) currentLayout.findViewById(R.id.productsDelete);

					if(isEditing) {
						del.setVisibility(View.VISIBLE);
						// Rows tagged "1" get only the delete icon in edit mode, with no quantity
						// buttons.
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

		refreshCart();
		// See if to show the shipping info section:
		if(!isDirty) {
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
		// The hint matches the MM/YY format the watcher below enforces.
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

				String textDate = s.toString();

				// adding to the edit text the "/"
				if (s.length() == 2 && !currentNote.endsWith("/")) {
					if(Integer.parseInt(textDate)<=12) {
						dateEdit.setText(dateEdit.getText().toString() + "/");
						dateEdit.setSelection(dateEdit.getText().toString().length());
					}
					else
						dateEdit.getText().delete(s.length() - 1, s.length());

				} else if (s.length() == 2 && currentNote.endsWith("/")) {
					// Reached when the text drops from "MM/" to two characters, which is a
					// backspace over the slash. The month's second digit is removed as well, so
					// "12/" becomes "1".
					dateEdit.setText(dateEdit.getText().delete(s.length() - 1, s.length()).toString());
					dateEdit.setSelection(dateEdit.getText().toString().length());
				}
				else if(s.length()==1){
					// A first digit of 2 to 9 can only start a single-digit month, so it is padded
					// and closed at once: "7" becomes "07/". A 0 or 1 waits for a second digit.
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
						// The parsed date is midnight on the first day of that month, so the
						// current month also counts as past and is trimmed.
						if (expiryDate.before(new Date())) {
							dateEdit.setText(dateEdit.getText().delete(s.length() - 1, s.length()).toString());
							dateEdit.setSelection(dateEdit.getText().toString().length());
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}
				// setText above fires this watcher again before this line runs, and each nested
				// pass stores its own text. This outer pass runs last, so currentNote ends as the
				// final field text and is used on the next pass to spot a deleted slash.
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
				// Terms URL is the "paptapUrl" preference plus the business id: a base "B" and id
				// 7 give "B/MobileShopTerms.php?bizid=7".
				String info = String.format("%s/MobileShopTerms.php?bizid=%s", 
						AppUtils.getStringPreference("paptapUrl", ActionPopUp.this), AppConfig.ThemeSettings.getBizId());
				View inflateView = (View)getLayoutInflater().inflate(R.layout.mobile_terms, null);
				final AlertDialog dialog = new AlertDialog.Builder(ActionPopUp.this)
						.setPositiveButton(AppUtils.getStringPreference("menu_label_9", ActionPopUp.this), null)
						.create();
				dialog.setView(inflateView, 0, 0, 0, 0);
				dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
				dialog.show();
				// Dialog flags can only be cleared once show() has built the window. Clearing
				// these lets the keyboard open for inputs inside the WebView.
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
				// The terms page is fetched fresh on each open rather than from cache.
				webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
				webSettings.setAppCacheEnabled(false);
				webSettings.setJavaScriptEnabled(true);
				wv.loadUrl(info);
		        wv.setInitialScale(50);
				// Dialog buttons exist only after show(). BUTTON1 is the positive button set up
				// above.
				dialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
			}
		});


		// Unlike the other buttons, no background is set here, so the layout must already give
		// btn_ok a GradientDrawable or the cast fails.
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
				// Without a network, only a toast is shown; nothing is saved or sent.
				if(!AppUtils.isNetworkAvailable(ActionPopUp.this)) {
					AppUtils.showToast(ActionPopUp.this, 
							(ViewGroup)findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", ActionPopUp.this), "error");
				}
				else {
					// An invalid form stops here; validateCheckoutForm handles any feedback.
					boolean valid = validateCheckoutForm();

					if(valid) {

						// With a saved card in use, cvvNumber keeps its earlier value and the CVV
						// field is ignored.
						if (!busy) cvvNumber = cvvEdit.getText().toString();

						// The worker below reads these values back from CartSummary rather than
						// from the views, so they must all be set before the thread starts.
						CartDatabase.CartSummary.setDeliveryMethod(phoneEdit.getText().toString());
						CartDatabase.CartSummary.setServiceFee(emailEdit.getText().toString());
						CartDatabase.CartSummary.setDiscount(nameEdit.getText().toString());
						CartDatabase.CartSummary.setNote(nameShippingEdit.getText().toString());
						CartDatabase.CartSummary.setZip(address1ShippingEdit.getText().toString());
						CartDatabase.CartSummary.setCountry(address2ShippingEdit.getText().toString());
						CartDatabase.CartSummary.setTotal(zipShippingEdit.getText().toString());
						CartDatabase.CartSummary.setCity(cityShippingEdit.getText().toString());
						CartDatabase.CartSummary.setFirstName(countryShippingEdit.getText().toString());
						CartDatabase.CartSummary.setName(stateShippingEdit.getText().toString());
						CartDatabase.CartSummary.setOwnerName(phoneShippingEdit.getText().toString());

						// The progress dialog is indeterminate and cannot be cancelled. It covers
						// the screen while the worker runs, so OK cannot be tapped again
						// meanwhile.
						progressDialog = ProgressDialog.show(ActionPopUp.this, "", 
								AppUtils.getStringPreference("menu_label_258", ActionPopUp.this), true,false);

						// Save the customer info, upload it and start the payment:
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									String sql = "";
									if(customerId==null)
										customerId = app.device.DeviceInfo.deviceId;

									// 1. updating (or adding) this customer info to our table:
									// will save their shipping info as well:
									// values are quoted for SQL by doubling their apostrophes
									if(customerCursor.getCount()>0) {
										sql = String.format("update tbl_Customers set cust_first_name='%s',cust_email='%s',cust_phone1='%s',"
												+ "cust_ship_name='%s',cust_ship_address1='%s',cust_ship_address2='%s',cust_ship_country='%s',"
												+ "cust_ship_state='%s',cust_ship_zip='%s',cust_ship_phone='%s',cust_ship_city='%s' where cust_id='%s' and cust_biz_id=%s",
												String.valueOf(CartDatabase.CartSummary.getOwnerName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getFirstName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getDeliveryMethod()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getNote()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getZip()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getShipCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getStreet()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getPhone()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getState()).replace("'", "''"),
												customerId, AppConfig.ThemeSettings.getBizId() );

										database2.executeSql(sql);
									}
									// adding new record:
									else {
										// cust_send_email is set to 1 only when the row is
										// created; the update branch leaves it unchanged.
										sql = String.format("insert into tbl_Customers (cust_id,cust_biz_id,cust_send_email"
												+ ",cust_first_name,cust_email"
												+ ",cust_phone1,cust_ship_name,cust_ship_address1,cust_ship_address2"
												+ ",cust_ship_country,cust_ship_state,cust_ship_zip,cust_ship_phone,cust_ship_city) values"
												+ " ('%s',%s,1,'%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s')",
												customerId,
												AppConfig.ThemeSettings.getBizId(),
												String.valueOf(CartDatabase.CartSummary.getOwnerName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getFirstName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getDeliveryMethod()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getNote()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getZip()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getShipCountry()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getName()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getStreet()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getPhone()).replace("'", "''"),
												String.valueOf(CartDatabase.CartSummary.getState()).replace("'", "''")
										);
										database2.executeSql(sql);
									}

									// Upload the customer data to the server:
									paramMap = new HashMap<String, String>();
									paramMap.put("cust_phone1", CartDatabase.CartSummary.getDeliveryMethod());
									paramMap.put("cust_first_name", CartDatabase.CartSummary.getOwnerName());
									paramMap.put("cust_email", CartDatabase.CartSummary.getFirstName());
								    
									// No image is passed; only the three fields in paramMap go
									// with the customer id and business id.
									errorMessage = PaptapApi.uploadCustomerPicture((Bitmap) null, AppConfig.ThemeSettings.getBizId(), 
											customerId, paramMap, (Context) ActionPopUp.this);

									// Only the exact reply "ok" moves on to payment, which then
									// starts on this worker thread. A null reply throws here and
									// is reported through the catch with the generic message.
									if(errorMessage.equals("ok"))
										startPayment(CartDatabase.CartSummary.getPayable(), 
												CartDatabase.CartSummary.getOwnerName(), 
												CartDatabase.CartSummary.getFirstName(), 
												CartDatabase.CartSummary.getDeliveryMethod(), dateEdit.getText().toString(),
												creditEdit.getText().toString(), 
												CartDatabase.CartSummary.getTotal());
									else
										handler.sendEmptyMessage(0);
								}
								catch(Exception e) {
									e.printStackTrace();
									// Any failure in the save, the upload or the payment start
									// replaces errorMessage with this generic label before the
									// handler is notified.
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
		if(hasLocation != creditCardSelected) {
			// The two branches cannot both run, because the outer check allows exactly one of the
			// flags to be true.
			if(hasLocation) {
				secondBlockLayout.setVisibility(View.GONE);
				isLoading2 = true;
				CartDatabase.CartSummary.setCouponCode("PayPal");
				// Preselecting PayPal also drops back from the saved-card panel to the card entry
				// panel.
				ccLayout.setVisibility( View.VISIBLE);
				haveCCLayout.setVisibility( View.GONE);
			}
			if(creditCardSelected) {
				secondBlockLayout.setVisibility(View.VISIBLE);
				isLoading2 = false;
				CartDatabase.CartSummary.setCouponCode("CreditCard");
				// With a card preselected, the saved-card panel replaces card entry only while
				// busy is set.
				if(busy) {
					ccLayout.setVisibility( View.GONE);
					haveCCLayout.setVisibility( View.VISIBLE);
				}
			}
		}
		
		// Reached only when the cart has items; the empty-cart return above skips it.
		dismissProgress();
	}


	/**
	 * Holds the views and settings of one generated form field. requiredFlag, fieldType and
	 * dataType are kept as plain strings.
	 */
	public static class FieldHolder {
		public String requiredFlag;
		public ImageView icon;
		public TextView label, detailLabel, subtitleLabel;
		public EditText input;
		public Spinner spinner;
		public String columnName;
		public RadioGroup radioGroup;
		public String fieldType, dataType;
	}

	
}
