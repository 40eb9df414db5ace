package com.jaltaTix;

import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.content.ContextCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.c.AppConfig;
import com.c.CartDatabase;
import com.c.ContactInfo;
import com.c.KeyValue;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;

public class ActionPopUp extends BaseActivity2 {
    private static final String JSON_COMMAND_SALE_AUTHORIZE = "authorizePayment";
    private static final String JSON_COMMAND_SALE = "sale";

    public static final String JSON_RESPONSE_RESPONSE_STATUS = "responseStatus";
    public static final String JSON_RESPONSE_RESPONSE_OBJECT = "responseObject";
    public static final String JSON_RESPONSE_REDIRECT_URL = "redirectUrl";
    public static final String JSON_RESPONSE_ERROR_DESCRIPTION = "errorDescription";

    private static final String PAPTAL_PAYMENT_METHOD_CC = "CreditCard";

    /**
     * Message codes sent to handler from the background payment calls.
     */
    static final int MESSAGE_PAYMENT_ERROR = 0;
    static final int MESSAGE_PAYMENT_SUCCESS = 8;
    static final int MESSAGE_INITIATE_PAYMENT_SUCCESS = 10;
    static final int MESSAGE_AUTHORIZE_PAYMENT_ERROR = 13;

    private String apiBaseUrl;
    private String appEnvironment;
    private String apiKey;
    private String programId;
    private String merchantId;
    private boolean payPalAvailable;
    private boolean creditCardAvailable;


    private String cvvNumber;
    private String paymentToken;
    private String paymentMethodToken;
    private String clientIp;

    private KeyValue appointmentType;
    private ContactInfo selectedEmployee;
    private String redirectUrl;
    private final MessageHandler handler;
    String customerId;
    String appointmentTime;
    String appointmentNote;
    JSONObject jsonResponse;
    HashMap<String, Object> dataMap;
    TextView appointmentWithText;
    TextView changeEmployeeButton;
    TextView changeMeetingButton;
    DatabaseHelper database2;
    int currentPosition;
    ArrayList<HashMap<String, String>> customerFields;
    ArrayList<HashMap<String, Object>> fields;
    ArrayList<ContactInfo> employees;
    LinearLayout formContainer;
    String paymentType;
    String address = "";
    String customerEmail = "";
    String lastMessage;
    String cardCvv = "";
    boolean isRetry;
    String errorDescription;
    String currentCode = "0";

    /**
     * View holder stored as the tag of each dynamic form row. requiredFlag "1" marks a required
     * field, and dataType "5" marks the region field.
     */
    public static class FieldHolder {
        public String dataType;
        public String fieldType;
        public String columnName;
        public TextView label;
        public String requiredFlag;
        public TextView subtitleLabel;
        public TextView detailLabel;
        public EditText input;
        public RadioGroup radioGroup;
        public ImageView icon;
        public Spinner spinner;
    }
    /**
     * Resets every label and underline to the neutral look, then re-marks each failing field
     * orange with " - <error text>" appended to its label. All checks run without an early return,
     * so every bad field is highlighted at once.
     */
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

        // Reset before checking so a field corrected since the last attempt loses its orange error
        // state.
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

        // An empty shipping name is filled from nameEdit rather than reported as an error.
        if (nameShipping.getText().toString().equals("")) {
            nameShipping.setText(nameEdit.getText().toString());
        }

        // Phone is optional: an empty value passes and only a non-empty value rejected by
        // isValidPhone fails.
        if (!AppUtils.isValidPhone(phoneEdit.getText().toString()) && !phoneEdit.getText().toString().equals("")) {
            phoneLabel.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            phoneEdit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            phoneLabel.setVisibility(View.VISIBLE);
            phoneLabel.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_245", this), AppUtils.getStringPreference("menu_label_254", this)));
            isValid = false;

        }

        // Address line 1 and country need at least 4 characters, counted untrimmed. City and state
        // need 2 after trimming. So a country entered as "UK" fails, while a state of "  NY"
        // passes.
        if (address1Edit.getText().toString().length() < 4) {
            address1Label.setTextColor(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange));
            address1Edit.getBackground().setColorFilter(ContextCompat.getColor(ActionPopUp.this, R.color.purchaceOrange), PorterDuff.Mode.SRC_IN);
            address1Label.setVisibility(View.VISIBLE);
            address1Label.setText(String.format("%s - %s", AppUtils.getStringPreference("menu_label_86", this), AppUtils.getStringPreference("menu_label_107", this)));

            isValid = false;

        }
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
     * btn_ok must exist and both button backgrounds must be GradientDrawable shapes or the casts
     * throw. payment_button is optional in the layout.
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
     * Does blocking network I/O (the IP lookup and postPaymentRequest), so it must run off the
     * main thread. Results go back only through handler messages. Credit card success sends
     * MESSAGE_PAYMENT_SUCCESS. Other methods store redirectUrl and send
     * MESSAGE_INITIATE_PAYMENT_SUCCESS. A non-"0" status sends MESSAGE_AUTHORIZE_PAYMENT_ERROR,
     * and any exception sends MESSAGE_PAYMENT_ERROR.
     */
    private void submitPayment2() {
        try {
            // A failed IP lookup is not fatal: clientIp becomes "" and the payment still proceeds.
            // The IP is only sent with the credit card "sale" request.
            URL whatIsMyIP = new URL("http://checkip.amazonaws.com");

            BufferedReader in = new BufferedReader(new InputStreamReader(whatIsMyIP.openStream()));

            clientIp = in.readLine();
        } catch (Exception e) {
            clientIp = "";
            e.printStackTrace();
        }
        try {
            JSONObject paymentMethodObj = new JSONObject();
            // Credit card sends the CVV, an empty redirect URL and no 3-D Secure. Other methods
            // get a redirect URL of the form
            // <paptapUrl>/checkout/verify_sale.php?bizid=<bizId>&pytoken=<paymentToken>.
            if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                paymentMethodObj.put("cvvNumber", cvvNumber);
                paymentMethodObj.put(JSON_RESPONSE_REDIRECT_URL, "");
                paymentMethodObj.put("authorize3DSecure", false);
            } else {
                paymentMethodObj.put(JSON_RESPONSE_REDIRECT_URL, String.format("%s/checkout/verify_sale.php?bizid=%s&pytoken=%s", AppUtils.getStringPreference("paptapUrl", this), AppConfig.ThemeSettings.getBizId(), paymentToken));
            }

            JSONObject paymentMethodOb = new JSONObject();
            if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                // paymentMethodToken is included only for credit card; other methods send just the
                // type and details.
                paymentMethodOb.put("paymentMethodToken", paymentMethodToken);
                paymentMethodOb.put("paymentMethodType", CartDatabase.CartSummary.getPaymentMethod());
                paymentMethodOb.put("paymentMethodDetails", paymentMethodObj);
            } else {
                paymentMethodOb.put("paymentMethodType", CartDatabase.CartSummary.getPaymentMethod());
                paymentMethodOb.put("paymentMethodDetails", paymentMethodObj);
            }


            JSONObject jsonParam = new JSONObject();
            // Credit card uses the "sale" command with ipAddress. Every other method uses
            // "authorizePayment" without an IP.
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

            // The status is compared through toString(), so both a numeric 0 and the string "0"
            // count as success. A missing key makes get() throw, which lands in the generic
            // MESSAGE_PAYMENT_ERROR path.
            jsonResponse = new JSONObject(String.valueOf(responseSB));
            if (jsonResponse.get(JSON_RESPONSE_RESPONSE_STATUS).toString().equals("0")) { // request was processed successfully
                if (CartDatabase.CartSummary.getPaymentMethod().equals(PAPTAL_PAYMENT_METHOD_CC)) {
                    handler.sendEmptyMessage(MESSAGE_PAYMENT_SUCCESS);

                } else {
                    // The cast throws if responseObject is not a JSON object, which is also
                    // reported as MESSAGE_PAYMENT_ERROR.
                    JSONObject jsonObj = (JSONObject) jsonResponse.get(JSON_RESPONSE_RESPONSE_OBJECT);
                    redirectUrl = jsonObj.get(JSON_RESPONSE_REDIRECT_URL).toString();
                    handler.sendEmptyMessage(MESSAGE_INITIATE_PAYMENT_SUCCESS);
                }
            } else {  // request failed to process
                JSONObject jsonObj = (JSONObject) jsonResponse.get(JSON_RESPONSE_RESPONSE_OBJECT);
                // errorMessage must be set before the message is sent, because the handler reads
                // it when the message arrives.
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
     * Blocking GET that throws on any HTTP or JSON shape error. Only programs whose programId
     * equals programId are scanned. The two flags are only ever set to true here, so a later call
     * cannot clear them, and if no program matches they keep their previous values.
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

        // Lines are appended without separators; that is harmless for JSON, whose line breaks are
        // only whitespace.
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
            if (merchantObj.getString("programId").equals(programId)) {
                JSONArray processorArray = merchantObj.getJSONArray("processors");
                for (int j = 0; j < processorArray.length(); j++) {
                    JSONObject processObj = processorArray.getJSONObject(j);
                    JSONArray prArray = processObj.getJSONArray("acceptablePaymentMethods");
                    for (int k = 0; k < prArray.length(); k++) {
                        // Matching is exact and case-sensitive, so the server must send these
                        // spellings verbatim, including "American express". Any one of the three
                        // card brands is enough to enable credit card.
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
     * nothing happens. The selectedPosition and textColor parameters are not read.
     */
    private void animateAppointmentCells(final int selectedPosition, final int textColor){
        appointmentWithText = (TextView) findViewById(R.id.appointmentWithText);
        final TextView appointmentTypeText = (TextView)findViewById(R.id.appointmentTypeText);
        changeEmployeeButton = (TextView)findViewById(R.id.changeEmployeeButton);
        changeMeetingButton = (TextView)findViewById(R.id.changeMeetingButton);

        HorizontalScrollView layout = (HorizontalScrollView) findViewById(R.id.cellLayout);
        final HorizontalScrollView layout2 = (HorizontalScrollView) findViewById(R.id.cellLayout2);

        if (appointmentType != null && selectedEmployee != null) {
            // Integer division: a 200 px row ends at 20 px, and a row under 10 px, or one not yet
            // laid out (height 0), ends at 0.
            HeightAnimation animation_2nd = new HeightAnimation(layout, layout.getHeight(), layout.getHeight()/10);
            animation_2nd.setDuration(700);
            layout.setAnimation(animation_2nd);

            HeightAnimation animation_2nd_2nd = new HeightAnimation(layout2, layout2.getHeight(), layout2.getHeight()/10);
            animation_2nd_2nd.setDuration(700);
            layout2.setAnimation(animation_2nd_2nd);

            // Only the layout2 animation gets a listener, so when both rows collapse together
            // (same 700 ms) loadAppointments and updateLayout run once, not twice.
            animation_2nd_2nd.setAnimationListener(new Animation.AnimationListener() {

                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {

                    changeEmployeeButton.setVisibility(View.VISIBLE);
                    changeMeetingButton.setVisibility(View.VISIBLE);

                    appointmentWithText.setText(selectedEmployee.getName());
                    appointmentTypeText.setText(appointmentType.getValue());

                loadAppointments();



                        updateLayout();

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

                    appointmentTypeText.setText(appointmentType.getValue());
                    loadAppointments();
                        updateLayout();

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
                        updateLayout();

                }
            });
        }
    }


    /**
     * The union adds a blank row (_id 0, empty name) only when Country has a row with country_id
     * 1. Because ORDER BY applies to the whole union, the empty name sorts first. menuItems is
     * filled in cursor order, so a cursor position is also the spinner position.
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
        spinner.setSelection(AppUtils.getCursorPosition(manualsCursor, String.valueOf(countryId)));
        spinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets the spinner still open after the keyboard is hidden.
                AppUtils.hideKeyboard(ActionPopUp.this.getSystemService("input_method"), v.getWindowToken());
                return false;
            }
        });
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int parentId, long id) {
                boolean regionSet = false;
                Spinner regionSpinner = null;
                // Each row view's tag holds the country id as a string. Only id "1" gets a
                // selectable state list and keeps the required asterisk.
                String strId = view.getTag().toString();
                // Every child of formContainer must carry a FieldHolder tag, otherwise the cast or
                // the dataType read fails.
                for (int i = 0; i < formContainer.getChildCount(); i++) {
                    View child = formContainer.getChildAt(i);
                    FieldHolder holderTag = (FieldHolder) child.getTag();
                    // dataType "5" marks the region row, and its spinner is the third child (index
                    // 2) of that row.
                    if (holderTag.dataType.equals("5")) {
                        regionSet = true;
                        regionSpinner = AppUtils.getStringPreference("appDir", ActionPopUp.this).equals("rtl") ? (Spinner) ((LinearLayout) child).getChildAt(2) : (Spinner) ((LinearLayout) child).getChildAt(2);
                        if (!strId.equals("1")) {
                            holderTag.subtitleLabel.setText("");
                        } else if (holderTag.requiredFlag.equals("1")) {
                            holderTag.subtitleLabel.setText("*");
                        }
                    }
                }
                if (regionSet) {
                    // Any country other than "1" passes state 0 so the blank row is selected.
                    // Country "1" restores the state id this spinner was first loaded with.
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
     * For any country other than "1", the spinner is disabled and offered only the blank row,
     * which exists only if state has a row with state_id 1.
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
        // The cursor position of state becomes the spinner position, which holds because menuItems
        // mirrors the cursor order.
        spinner.setSelection(AppUtils.getCursorPosition(manualsCursor, String.valueOf(state)));
        spinner.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                AppUtils.hideKeyboard(ActionPopUp.this.getSystemService("input_method"), v.getWindowToken());
                return false;
            }
        });
    }


    private void clearLayout(LinearLayout container) {
        container.removeAllViews();
    }

}
