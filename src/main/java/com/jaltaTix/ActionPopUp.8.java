package com.jaltaTix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import com.c.AppConfig;
import com.core.Checkout.CartSummary;
import com.c.ContactInfo;
import com.c.KeyValue;
import com.paptap.pt120698a.R;
import com.elnerio.api.external.requests.AbstractPaymentMethod;
import com.elnerio.api.internal.exceptions.ZoozException;
import com.elnerio.common.client.ecomm.beans.responses.AddPaymentMethodResponse;
import com.elnerio.common.client.ecomm.beans.responses.ZoozResponseObject;
import com.elnerio.common.client.ecomm.beans.server.response.ZoozServerResponse;
import com.elnerio.common.client.ecomm.utils.UniqueTransactionId;
import devTools.AppUtils;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import org.json.JSONObject;

// Popup activity that shows a map, a customer form, a purchase page, a push message or an
// appointment form, depending on the "Layout" extra.
public class ActionPopUp extends BaseActivity  {
	private static ZoozException lastError = null;
	LinearLayout listLayout;
	View cellView;
	HashMap<String, Object> dataMap;
	JSONObject jsonResponse;
	int selectedTab;
	LinearLayout headerLayout;
	TextView titleText;
	TextView changeEmployeeButton;
	TextView appointmentWithText;
	TextView changeMeetingButton;
	boolean initialized;
	private String paymentToken;
	private String paymentMethodToken;
	private String programId;
	private String buttonColor;
	private String merchantId;
	private String redirectUrl;
	private KeyValue appointmentType;
	private ContactInfo selectedEmployee;
	private String eventFilter;
	private String eventTitle;
	com.google.android.gms.maps.c_2 mapView;
	String customerId, appointmentTime, appointmentNote;
	Cursor cursor;
	LinearLayout formLayout;
	ArrayList<HashMap<String, String>> rowList;
	Spinner spinner;
	String address = "";
	String customerEmail = "";
	String cardCvv = "";
	String currentCode = "0";
	final int requestCodeBase;

	private final MessageHandler handler;
	ArrayList<HashMap<String, Object>> fields;
	String selectedDate;
	String selectedTime;
	String selectedService;
	boolean isLoaded;
	boolean isRetry;
	String errorDescription;
	ArrayList<ContactInfo> employees;
	int employeeIndex, categoryIndex;

	private class PaymentTask extends AsyncTask {

		@Override
		protected Object doInBackground(Object[] abstractPaymentMethods) {
			return (Object) postPayment((AbstractPaymentMethod[]) abstractPaymentMethods);

		}

		@Override
		protected void onPostExecute(final Object response) {

			onPaymentPosted((ZoozServerResponse<? extends ZoozResponseObject>) response);
		}

		protected ZoozServerResponse<? extends ZoozResponseObject> postPayment(AbstractPaymentMethod... params) {
			AbstractPaymentMethod paymentMethod = params[0];
			ZoozServerResponse zoozResponse = null;
			try {
				zoozResponse = paymentMethod.postToZooz();
			} catch (ZoozException e) {
				lastError = e;
			}
			return zoozResponse;
		}

		protected void onPaymentPosted(ZoozServerResponse<? extends ZoozResponseObject> response) {

			if (lastError != null) {
				errorMessage = lastError.getErrorDescription();
				handler.sendEmptyMessage(0);
			} else if (response.getResponseStatus() == 0) {
				new Thread(new Runnable() {
					@Override
					public void run() {

						AddPaymentMethodResponse paymentMethodResponse = (AddPaymentMethodResponse) response
								.getResponseObject();
						paymentMethodToken = paymentMethodResponse.getPaymentMethodToken();

						CartSummary.setCouponCode(paymentMethodResponse.getPaymentMethodType());
						CartSummary.setShippingFee(paymentMethodResponse.getLastFourDigits());
						submitPayment2();
					}
				}).start();

			} else {
				errorMessage = response.getResponseObject().getErrorDescription();
				handler.sendEmptyMessage(13);
			}
		}

	}

	@Override
	public void onBackPressed() {
		setResult(4, null);
		super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Bundle extras = getIntent().getExtras();
		address = extras.getString("Address");
		customerEmail = extras.getString("Label");
		cardCvv = extras.getString("Layout");
		customerId = extras.getString("cust_id");
		appointmentTime = extras.getString("html");
		appointmentNote = extras.getString("push_message");
		eventFilter = extras.getString("preSelectedEmployeeId");
		eventTitle = extras.getString("preSelectedMeetingTypeId");
		if (!AppUtils.isEmptyOrNull(extras.getString("push_in_server")))
			currentCode = extras.getString("push_in_server");
		if (!AppUtils.isEmptyOrNull(extras.getString("push_id")))
			menuLevel = extras.getString("push_id");
		bizId = AppConfig.ThemeSettings.getBizId();

		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
				| WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		if (cardCvv.equals("map")) {
			if (AppUtils.isKindleFire())
				setContentView(R.layout.map_amazon);
			else
				setContentView(R.layout.map);
			applyTheme();
		}
		if (cardCvv.equals("customers")) {
			setContentView(R.layout.customers);
			applyTheme();
			initCustomerForm();
		}
		if (cardCvv.equals("purchase")) {
			setContentView(R.layout.billing_page);
			applyTheme();

			merchantId = AppConfig.ThemeSettings.getMerchantId();
			programId = AppConfig.ThemeSettings.getProgramId();
			buttonColor = AppConfig.ThemeSettings.getButtonColor();

			new Thread(new Runnable() {
				@Override
				public void run() {
					try {

						loadPaymentProcessors();
					} catch (Exception e) {
						e.printStackTrace();
					}

					handler.sendEmptyMessage(11);
				}
			}).start();

		}
		if (cardCvv.equals("push")) {

			setContentView(R.layout.push_full);
			applyTheme();
			showPushMessage2();
		}
		if (cardCvv.equals("addevent")) {
			setContentView(R.layout.addappointment);
			headerLayout = (LinearLayout) findViewById(R.id.resultLayout);
			titleText = (TextView) findViewById(R.id.searchButton);
			changeEmployeeButton = (TextView) findViewById(R.id.changeEmployeeButton);
			appointmentWithText = (TextView) findViewById(R.id.appointmentWithText);
			applyTheme();
			reloadLists(true);
		}
		TextView title = (TextView) findViewById(R.id.textAboutUsHeader);
		title.setText(customerEmail);

	}

	@Override
	public void onPause() {

		super.onPause();
	}

	public void showSuccessScreen() {
		final RelativeLayout summary = (RelativeLayout) findViewById(R.id.summeryCollaps);
		final LinearLayout okLayout = (LinearLayout) findViewById(R.id.okLayout);
		okLayout.setVisibility(View.VISIBLE);
		expand(summary);
		((LinearLayout) findViewById(R.id.finishButtonLayout)).setVisibility(View.VISIBLE);
		TextView itsworsblack = (TextView) findViewById(R.id.itsworsblack);
		TextView itsworsgreen = (TextView) findViewById(R.id.itsworsgreen);
		TextView congratulation1 = (TextView) findViewById(R.id.congratulation1);
		TextView congratulation2 = (TextView) findViewById(R.id.congratulation2);
		TextView close_billing_ok = (TextView) findViewById(R.id.close_billing_ok);
		itsworsblack.setText(AppUtils.getStringPreference("menu_label_259", this));
		itsworsgreen.setText(AppUtils.getStringPreference("menu_label_260", this));
		congratulation1.setText(AppUtils.getStringPreference("menu_label_261", this));
		congratulation2.setText(AppUtils.getStringPreference("menu_label_262", this));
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
		((LinearLayout) findViewById(R.id.firstBlockLayout)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.ccppLayout)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.buttonLayout)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.termsLayout)).setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.shippingLayout)).setVisibility(View.GONE);
		((TextView) findViewById(R.id.editButton)).setVisibility(View.GONE);
		((RelativeLayout) findViewById(R.id.billingHeaderLayout)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.close_congratulation)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				okLayout.setVisibility(View.GONE);
			}
		});

		submitPayment();
	}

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
									isRetry = jsonResponse.get("responseStatus").toString().equals("0");
									if (!jsonResponse.get("responseStatus").toString().equals("0")) {
										JSONObject responseObject = (JSONObject) jsonResponse.get("responseObject");
										errorDescription = responseObject.get("errorDescription").toString();
									}
									handler.sendEmptyMessage(12);
								} catch (Exception e) {
									e.printStackTrace();
								}

							}
						}).start();

					}

				}

			}
		});

	}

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
		switch (requestCode) {
		case 1: {
			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				showMap();
			} else {
				setResult(4, null);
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
		if (cardCvv.equals("map")) {
			showMap();

		}
	}

	// Runs on the UI thread the work that background threads ask for by message code.
	private static class MessageHandler extends Handler {
		private final WeakReference<ActionPopUp> activityRef;
		public MessageHandler(ActionPopUp activity) {
			activityRef = new WeakReference<ActionPopUp>(activity);
		}
		@Override
		public void handleMessage(Message msg) {
			ActionPopUp thisActivity = activityRef.get();
			if (thisActivity != null) {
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
					thisActivity.setupLocationSpinner();
				}
				if (msg.what == 5) {
					thisActivity.showAppointmentDetails();

				}
				if (msg.what == 6) {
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
					if (!thisActivity.initialized) {
						thisActivity.applyHeaderColor();
						thisActivity.initialized = true;
						if (thisActivity.eventFilter != null && thisActivity.selectedEmployee != null)
							thisActivity.animateAppointmentCells(thisActivity.employeeIndex, 0);
						if (thisActivity.eventTitle != null && thisActivity.appointmentType != null)
							thisActivity.animateAppointmentCells(thisActivity.categoryIndex, 1);

					} else {
						thisActivity.hasCustomerRecord();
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

	public static class FieldHolder {
		public TextView label;
		public ImageView icon;
		public TextView detailLabel;
		public TextView subtitleLabel;
		public Spinner spinner;
		public EditText input;
		public RadioGroup radioGroup;
		public String requiredFlag;
		public String dataType;
		public String fieldType;
		public String columnName;
	}

}
