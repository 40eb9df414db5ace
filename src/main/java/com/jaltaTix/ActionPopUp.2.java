package com.jaltaTix;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import com.c.AppConfig.ThemeSettings;
import com.c.CartDatabase;
import com.c.CartDatabase.CartSummary;
import com.google.android.gms.maps.GoogleMap;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.CardValidator;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.OrderApi;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Checkout screen that lists the cart, validates the buyer's details and submits the order. Cart
 * totals are also written back to CartSummary, so later steps read the values shown here.
 */
public class ActionPopUp extends BaseActivity2 {

	JSONObject jsonResponse;
	int resultCode;
	private String cvvNumber;
	private String paymentMethodToken;
	private String clientIp;
	private JSONArray cartItems;
	GoogleMap mapView;
	JSONObject detailsJson;
	String customerId;
	String appointmentTime;
	String appointmentNote;
	Cursor customerCursor;
	LinearLayout formContainer;
	DatabaseHelper db2;
	ArrayList<HashMap<String, String>> cartRows;
	String address = "";
	String customerEmail = "";
	String creditCardNumber = "";
	String currentCode = "0";
	final int requestCode;
	private final MessageHandler handler;
	ArrayList<HashMap<String, Object>> fields;
	String paymentType;
	boolean busy;
	boolean isLoading2;
	boolean isEditing;
	String lastMessage;
	// set when the cart holds at least one item that has to be shipped
	private boolean isDirty;
	int categoryIndex;

	/**
	 * Groups the views of one input field with the strings describing that field's type, column,
	 * required flag and data type.
	 */
	public static class FieldHolder {
		public EditText input;
		public TextView label, subtitleLabel, detailLabel;
		public ImageView icon;
		public Spinner spinner;
		public RadioGroup radioGroup;
		public String fieldType, columnName, requiredFlag, dataType;
	}

	/**
	 * Rebuilds the cart rows from CartSummary on every call. The layout is cleared first so that
	 * repeated calls after a quantity change or delete don't stack duplicate rows.
	 */
	private void refreshCart() {
		ImageLoader imageLoader = new ImageLoader(this);
		db2 = new DatabaseHelper(this);
		LinearLayout productsLayout = (LinearLayout) findViewById(R.id.productsLayout);
		clearLayout(productsLayout);
		Float subTotal = 0f;
		TextView subTotalLabel = (TextView) findViewById(R.id.subTotalLabel), subTotalValue = (TextView) findViewById(R.id.subTotalValue), taxLabel = (TextView) findViewById(R.id.taxLabel), taxValue = (TextView) findViewById(R.id.taxValue), totalLabel = (TextView) findViewById(R.id.totalLabel), totalValue = (TextView) findViewById(R.id.totalValue);
		ArrayList<HashMap<String, String>> tmpCart = CartSummary.getItems();
		// An empty cart closes the screen with result code 4 instead of showing zero totals.
		if (tmpCart.size() == 0) {
			this.setResult(4, null);
			this.finish();
		} else {
			for (int i = 0; i < tmpCart.size(); i++) {
				HashMap<String, String> item = tmpCart.get(i);
				LayoutInflater layoutInflater = getLayoutInflater();
				final View cartProduct = layoutInflater.inflate(R.layout.layout_shop_product, null);
				// The row's tag holds the item type, while each button's tag holds the cart id
				// that its click handler acts on.
				cartProduct.setTag(item.get("item_type"));
				ImageView productImage = (ImageView) cartProduct.findViewById(R.id.productsImage);
				// Values starting with "http" are loaded as remote URLs, and anything else is
				// looked up under bizImages/<appId>.
				if (item.get("productImage").startsWith("http")) {
					productImage.setTag(item.get("productImage"));
					imageLoader.displayUrl(item.get("productImage"), this, productImage);
				} else {
					imageLoader.loadImageOptional(item.get("productImage"), this, productImage, String.format("bizImages/%s", ThemeSettings.getAppId()), 43, 27, true);
				}
				TextView nameTextView = (TextView) cartProduct.findViewById(R.id.txtProductName);
				nameTextView.setText(AppUtils.unescapeQuotes(item.get("header")));
				TextView variationsTextView = (TextView) cartProduct.findViewById(R.id.txtVariations);
				variationsTextView.setText(AppUtils.unescapeQuotes(item.get("variationValues")));
				TextView priceTextView = (TextView) cartProduct.findViewById(R.id.txtPrice);
				priceTextView.setText(String.format(Locale.ENGLISH, "%s: %.2f %s", AppUtils.getStringPreference("menu_label_306", this), Float.parseFloat(item.get("price")), item.get("currency")));
				TextView quantityTextView = (TextView) cartProduct.findViewById(R.id.txtQuantity);
				quantityTextView.setText(String.format("%s: %s", AppUtils.getStringPreference("menu_label_307", this), item.get("quantity")));
				TextView unitPriceTextView = (TextView) cartProduct.findViewById(R.id.totalUnitPrice);
				unitPriceTextView.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(item.get("quantity")) * Float.parseFloat(item.get("price")), item.get("currency")));
				// The running subtotal uses the raw float product, for example 3 x 4.50 adds
				// 13.50.
				subTotal = subTotal + Float.parseFloat(item.get("quantity")) * Float.parseFloat(item.get("price"));
				if (item.get("toShip").equals("1")) {
					// This is only ever set to true here, never cleared.
					isDirty = true;
				}
				ImageView deleteProduct = (ImageView) cartProduct.findViewById(R.id.productsDelete);
				deleteProduct.setTag(item.get("id"));
				deleteProduct.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						String item_cart_id = v.getTag().toString();
						// After each change to the table, prepareCheckout runs before refreshCart
						// so that the redrawn rows and totals reflect the new contents.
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
						// Quantity never drops below 1 from this button; removing an item takes
						// the delete button.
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
				// The delete and quantity controls are shown only in editing mode.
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
			subTotalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", subTotal, CartSummary.getCurrency()));
			// The subtotal is stored already rounded to two decimals, and the total below is built
			// from these stored strings. That keeps the total equal to the shown subtotal plus the
			// shown tax.
			CartSummary.setSubTotal(String.format(Locale.ENGLISH, "%.2f", subTotal));
			taxLabel.setText(AppUtils.getStringPreference("menu_label_242", this));
			// the tax rate is a percentage of the subtotal
			taxValue.setText(String.format(Locale.ENGLISH, "+ %.2f %s", subTotal / 100 * Float.parseFloat(ThemeSettings.getVatRate()), CartSummary.getCurrency()));
			// For example, a subtotal of 50.00 with a tax rate of "8" gives a tax of 4.00 and a
			// total of 54.00.
			CartSummary.setTax(String.format(Locale.ENGLISH, "%.2f", subTotal / 100 * Float.parseFloat(ThemeSettings.getVatRate())));
			totalLabel.setText(AppUtils.getStringPreference("menu_label_243", this));
			totalValue.setText(String.format(Locale.ENGLISH, "%.2f %s", Float.parseFloat(CartSummary.getSubTotal()) + Float.parseFloat(CartSummary.getTax()), CartSummary.getCurrency()));
			CartSummary.setTotal(String.format(Locale.ENGLISH, "%.2f", Float.parseFloat(CartSummary.getSubTotal()) + Float.parseFloat(CartSummary.getTax())));
		}
	}

	/**
	 * Precondition: jsonResponse and cartItems must be set before this is called. The last card
	 * digits and payment type are saved to tbl_settings on the calling thread, before the order is
	 * sent.
	 */
	private void submitPayment() {
		db2 = new DatabaseHelper(this);
		customerId = app.device.DeviceInfo.deviceId;
		String sql = String.format("update tbl_settings set USR_CC='%s',USR_PAYMENT_TYPE='%s'", CartSummary.getCardLastDigits(), CartSummary.getPaymentMethodType());
		db2.executeSql(sql);
		// The network call runs off the UI thread, and the result is reported only through handler
		// messages.
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					paramMap = new HashMap<>();
					try {
						paramMap.put("reconciliationId", "");
						paramMap.put("amount", CartSummary.getAmount());
						paramMap.put("subTotal", CartSummary.getSubTotal());
						paramMap.put("tax", CartSummary.getTax());
						paramMap.put("shipCountry", CartSummary.getShipCountry());
						paramMap.put("shipState", CartSummary.getShipState());
						paramMap.put("shipCity", CartSummary.getShipCity());
						paramMap.put("shipLine1", CartSummary.getShipLine1());
						paramMap.put("shipLine2", CartSummary.getShipLine2());
						paramMap.put("shipZip", CartSummary.getShipZip());
						paramMap.put("shipName", CartSummary.getShipName());
						paramMap.put("shipPhone", CartSummary.getShipPhone());
						paramMap.put("currency", CartSummary.getCurrency());
						paramMap.put("paymentMethodType", CartSummary.getPaymentMethodType());
						paramMap.put("paymentMethodLastDigits", CartSummary.getCardLastDigits());
						paramMap.put("cvvNumber", cvvNumber);
						paramMap.put("ipAddress", clientIp);
						paramMap.put("phone", CartSummary.getPhone());
						paramMap.put("email", CartSummary.getEmail());
						paramMap.put("name", CartSummary.getName());
						paramMap.put("items", cartItems.toString());
						// Missing captureCode or authorizationCode values are sent as empty
						// strings rather than omitted.
						paramMap.put("captureCode", ((JSONObject) jsonResponse.get("responseObject")).has("captureCode") ? ((JSONObject) jsonResponse.get("responseObject")).get("captureCode").toString() : "");
						paramMap.put("processorReferenceId", ((JSONObject) jsonResponse.get("responseObject")).has("authorizationCode") ? ((JSONObject) jsonResponse.get("responseObject")).get("authorizationCode").toString() : "");
						// For PayPal the token comes from the payment response's reconciliationId,
						// and other methods use the stored paymentMethodToken.
						if (CartSummary.getPaymentMethodType().equals("PayPal")) {
							paramMap.put("paymentMethodToken", ((JSONObject) jsonResponse.get("responseObject")).has("reconciliationId") ? ((JSONObject) jsonResponse.get("responseObject")).get("reconciliationId").toString()
									: "");
						} else {
							paramMap.put("paymentMethodToken", paymentMethodToken);
						}

					} catch (JSONException e2) {
						e2.printStackTrace();
					}
					lastMessage = OrderApi.submitCustomerOrder(ThemeSettings.getAppId(), customerId, getResources().getConfiguration().locale.getCountry(), paramMap, ActionPopUp.this);
					errorMessage = "ok";
				} catch (IOException e) {
					errorMessage = AppUtils.getStringPreference("menu_label_85", ActionPopUp.this);
				}

				// Message 9 means the request completed, and 0 means an IOException, with
				// errorMessage holding the user-facing text.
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
	 * Returns true only when every active check passes. Failing fields get orange labels and
	 * underlines, and the OK button turns orange.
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

		// Every label and field is reset to the neutral colours first, so highlights from an
		// earlier failed attempt disappear once that field passes.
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

		// This assigns rather than ANDs, so it has to stay ahead of the checks below, which can
		// only turn isValid false.
		if (isDirty) {
			isValid = isShippingFormValid();
		}

		if (!termsCheckBox.isChecked()) {
			isValid = false;
			termsLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
		}
		if (emailEdit.getText().toString().equals("")) {
			isValid = false;
			emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			emailLabel.setVisibility(View.VISIBLE);
			emailLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_37", this), AppUtils.getStringPreference("menu_label_107", this)));
		}

		// An invalid-format email is checked only when the field is non-empty, so an empty field
		// keeps the "required" message set above.
		if (!AppUtils.isValidEmail(emailEdit.getText().toString()) && !emailEdit.getText().toString().equals("")) {
			isValid = false;
			emailLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			emailEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			emailLabel.setVisibility(View.VISIBLE);
			emailLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_37", this), AppUtils.getStringPreference("menu_label_244", this)));

		}
		// Phone is optional: it is validated only when something has been entered.
		if (!AppUtils.isValidPhone(phoneEdit.getText().toString()) && !phoneEdit.getText().toString().equals("")) {
			isValid = false;
			phoneLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			phoneLabel.setVisibility(View.VISIBLE);
			phoneLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_245", this), AppUtils.getStringPreference("menu_label_254", this)));

		}
		// Names shorter than 4 characters are rejected.
		if (nameEdit.getText().toString().length() < 4) {
			isValid = false;
			nameLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			nameEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
			nameLabel.setVisibility(View.VISIBLE);
			nameLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_247", this), AppUtils.getStringPreference("menu_label_107", this)));

		}
		// Card number, expiry and CVV are checked only while neither busy nor isLoading2 is set;
		// otherwise these fields don't affect the result.
		if (!busy && !isLoading2) {

			if (creditEdit.getText().toString().length() < 4 || !CardValidator.isValidNumber(creditEdit.getText().toString())) {
				isValid = false;
				creditLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				creditEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				creditLabel.setVisibility(View.VISIBLE);
				creditLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_246", this), AppUtils.getStringPreference("menu_label_255", this)));

			}
			// The expiry field needs at least 5 characters, and the CVV field below needs at least
			// 3. Only the length is checked.
			if (dateEdit.getText().toString().length() < 5) {
				isValid = false;
				dateLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				dateEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				dateLabel.setVisibility(View.VISIBLE);

			}
			if (cvvEdit.getText().toString().length() < 3) {
				isValid = false;
				cvvLabel.setTextColor(ContextCompat.getColor(this, R.color.purchaceOrange));
				cvvEdit.getBackground().setColorFilter(ContextCompat.getColor(this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
				cvvLabel.setVisibility(View.VISIBLE);

			}
		}

		// Nothing here restores the button when validation passes.
		if (!isValid) {
			TextView okButton = (TextView) findViewById(R.id.btn_ok);
			((GradientDrawable) okButton.getBackground()).setColor(ContextCompat.getColor(this, R.color.purchaceOrange));
			okButton.setTextColor(ContextCompat.getColor(this, R.color.white));
			okButton.setText(AppUtils.getStringPreference("menu_label_253", this));
		}
		return isValid;
	}
}
