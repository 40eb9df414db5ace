/*
 * Shared base for the app's screen activities. It swaps content fragments into the main layout by
 * view type and routes the back, menu, cart, date, image, email and phone buttons. It also reacts
 * to results from ActionPopUp and the image pickers. Fragment classes and layout activities are
 * found by reflection from strings in a bundle or in ThemeSettings, so a view type such as "Chat"
 * maps to the class com.jaltaTix.Chat_Fragment. setContentView has to run first, because it
 * creates imageLoader and appState, which applyTheme, handlePictureResult, runSync and
 * loadPushData depend on. progressDialog is one shared field: several methods show a new dialog
 * into it, and dismissProgress hides whichever dialog it currently holds.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.agimind.widget.SlideHolder;
import com.c.AppConfig;
import com.c.AppConfig.ThemeSettings;
import com.c.OrderInfo;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.global.Utils;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;
import app.device.DeviceInfo;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract, so each concrete screen subclasses it. It implements OnDateSetListener so the date
 * picker opened by btn_date_Click reports back through onDateSet, which writes into dateView.
 */
public abstract class BaseActivity extends FragmentActivity implements DatePickerDialog.OnDateSetListener {
    //region Vars and Const
    /**
     * The progress dialog which will be displayed at the center of the screen
     * */
    public ProgressDialog progressDialog;

    /**
     * The Biz id of the application
     * */
    public String bizId;

    /**
     * The BizId Mod number of the loaded business
     * */
    public String bizNumMod = "";

    public String fromMenu = null;

    /**
     * The supportFragmentManager for the application
     * */
    public FragmentManager supportFragmentManager;

    /**
     * The fragmentTransaction used to commit the current fragment transaction
     * */
    public FragmentTransaction fragmentTransaction;

    /**
     * The slideHolder view
     * */
    public SlideHolder slideHolder;

    /**
     * The mainContainer view containing the theme background
     * */
    public RelativeLayout mainContainer;

    /**
     * The ImageLoader object used to load imagery
     * */
    ImageLoader imageLoader;

    /**
     * The uri of the photo to be taken
     * */
    public Uri photoUri;

    public String fromPush = "0";

    /**
     * Selects which stored messages loadPushData reads back from ThemeSettings; the default is
     * "0".
     */
    public String pushId = "0";

    public String chatId = "";

    public String sortText = "";

    /**
     * runSync compares the layout type after a full sync against this value and returns status 2
     * when they differ.
     */
    public String previousLayout;

    /**
     * Fragment tag under which btn_date_Click shows the date picker.
     */
    public final String datePickerTag = "datepicker";

    /**
     * The item list loaded from the server for the business
     * */
    ArrayList<HashMap<String, Object>> itemList;

    HashMap<String, String> paramsMap;

    /**
     * The Application state
     * */
    public AppConfig appState;

    /**
     * The DatabaseHelper object
     * */
    public DatabaseHelper database;

    /**
     * Set by runSync only when an exception ends the sync; the value comes from the menu_label_85
     * preference.
     */
    public String errorMessage;
    /**
     * Target of onDateSet. btn_date_Click sets it to the tapped view, so it must be set before the
     * picker reports a date.
     */
    public TextView dateView = null;
    /**
     * The view that handlePictureResult fills. btn_imgBox_Click sets it to the tapped ImageView
     * before launching a picker.
     */
    public ImageView imageView = null;
    public Bitmap bitmap = null;
    /**
     * goBack stops and releases this player when it is set.
     */
    public MediaPlayer mediaPlayer;
    /**
     * True while runSync performs a full data sync; onBackPressed ignores back presses during that
     * time.
     */
    public boolean isLoading = false;
    public RelativeLayout overlayLayout;
    public RelativeLayout webContainer;
    public WebView webView;
    /**
     * Marks the web overlay as open, so that the next back press closes the overlay instead of
     * navigating.
     */
    public boolean isWebOpen = false;
    private JSONObject pushData = null;

    /**
     * Request codes for startActivityForResult. handlePictureResult switches on the two picker
     * codes, and onActivityResult branches on the other three; the camera path is matched as the
     * literal 4 in handlePictureResult.
     */
    final int requestPickImage = 3;
    final int requestOpenDocument = 7;
    final int requestCustomers = 0;
    final int requestPopup = 1;
    final int requestXl = 2;
    /**
     * Set true when the image picker or the phone dialer is launched.
     */
    public boolean pendingAction = false;
    //endregion

    //region Protected Methods
    /**
     * Applies the primary color to the header text
     * */
    private void applyHeaderColor(){
        // Layouts without this header get null here, so the color is applied only where the view
        // exists; parseColor throws if the primary color is not a valid color string.
        TextView header = (TextView) findViewById(R.id.textAboutUsHeader);
        if (header != null)
            header.setTextColor(Color.parseColor(ThemeSettings.getPrimaryColor()));
    }

    /**
     * Returns true when at least one local customer row exists for this device id in the current
     * business; duplicate rows still give true. loadFragment uses it to decide whether Chat must
     * first open the customers popup.
     */
    private boolean hasCustomerRecord(){
        String custid = DeviceInfo.deviceId;

        boolean hasCustomer = false;
        // Each call replaces the shared database field with a new helper instance.
        database = new DatabaseHelper(this);
        Cursor myCursor
                = database.rawQuery(
                String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", ThemeSettings.getBizId(), custid));

        if (myCursor.getCount() != 0)
            hasCustomer = true;

        return hasCustomer;
    }

    /**
     * Query the coupon
     * */
    public LinkedList<HashMap<String, String>> queryCoupons(String bizId, String dir){
        // Returns one map per coupon row of the business, sorted by end date in direction dir,
        // which is inserted into the SQL as given. An empty result is not an empty list: it is a
        // single map whose recordID is "error", so callers must check for that map.
        LinkedList<HashMap<String, String>> items = new LinkedList<>();
        database = new DatabaseHelper(this);

        //Query all coupons
        Cursor myCursor
                = database.rawQuery(
                String.format("SELECT * FROM tbl_coupons where cou_biz_id=%s order by cou_enddate %s",bizId, dir));

        if(myCursor.getCount()==0){
            // No item in SQLite
            HashMap<String, String> map = new HashMap<>();
            map.put("recordID", "error");
            items.add(map);
        }
        else if (myCursor.getCount()>0)
        {
            // There are items in SQLite
            myCursor.moveToFirst();

            // moveToFirst has to run before this do-while, because the first row is read before
            // moveToNext is ever called; moveToNext returns false after the last row and ends the
            // loop.
            do {
                HashMap<String, String> map = new HashMap<>();

                // The map keys differ from the column names, and readers use the keys; for example
                // cou_id is stored under recordID and cou_description under shortDescription.
                map.put("recordID", myCursor.getString(myCursor.getColumnIndex("cou_id")));
                map.put("bizID", myCursor.getString(myCursor.getColumnIndex("cou_biz_id")));
                map.put("cuponType", myCursor.getString(myCursor.getColumnIndex("cou_type")));
                map.put("cuponClaimed", myCursor.getString(myCursor.getColumnIndex("cou_laimed")));
                map.put("cuponHeader", myCursor.getString(myCursor.getColumnIndex("cou_header")));
                map.put("cuponImage",myCursor.getString(myCursor.getColumnIndex("cou_image")));
                map.put("shortDescription", myCursor.getString(myCursor.getColumnIndex("cou_description")));
                map.put("timeLeft", myCursor.getString(myCursor.getColumnIndex("cou_timeLeft")));
                map.put("hours", myCursor.getString(myCursor.getColumnIndex("cou_hours")));
                map.put("disclaimer", myCursor.getString(myCursor.getColumnIndex("cou_disclaimer")));
                map.put("full_description", myCursor.getString(myCursor.getColumnIndex("cou_fulldescription")));
                map.put("terms", myCursor.getString(myCursor.getColumnIndex("cou_terms")));
                map.put("enddate", myCursor.getString(myCursor.getColumnIndex("cou_enddate")));
                map.put("bizIcon", myCursor.getString(myCursor.getColumnIndex("cou_bizIcon")));
                map.put("cat_name", myCursor.getString(myCursor.getColumnIndex("cou_cat_name")));
                map.put("long", myCursor.getString(myCursor.getColumnIndex("cou_long")));
                map.put("lati", myCursor.getString(myCursor.getColumnIndex("cou_lati")));
                map.put("call", myCursor.getString(myCursor.getColumnIndex("cou_call")));
                map.put("sms", myCursor.getString(myCursor.getColumnIndex("cou_sms")));
                map.put("email", myCursor.getString(myCursor.getColumnIndex("cou_email")));
                map.put("bizShortName", myCursor.getString(myCursor.getColumnIndex("cou_bizShortName")));

                // These four columns have no cou_ prefix in the table, so they are looked up by
                // their bare names.
                map.put("price", myCursor.getString(myCursor.getColumnIndex("price")));
                map.put("vat", myCursor.getString(myCursor.getColumnIndex("vat")));
                map.put("item_id", myCursor.getString(myCursor.getColumnIndex("item_id")));
                map.put("redeem_code", myCursor.getString(myCursor.getColumnIndex("redeem_code")));

                items.add(map);

            } while (myCursor.moveToNext());
        }

        return  items;
    }

    /**
     * Method to handle Image
     * */
    @SuppressLint("NewApi")
    public void handlePictureResult(int requestCode,int resultCode, Intent data) {
        // Resolves a Uri from the request code, then loads the image into imageView at 200x200 and
        // keeps its bitmap in the bitmap field. Non-OK results from the picker codes leave image
        // null, so nothing is loaded.
        Uri image = null;
        switch (requestCode) {
            case requestOpenDocument:
                if (resultCode == RESULT_OK) {
                    image = data.getData();
                    // This branch is only reached from the ACTION_OPEN_DOCUMENT picker, which
                    // btn_imgBox_Click uses on API 19 and above. That is why NewApi is suppressed.
                    // The grant keeps read access to the chosen document after this result; the
                    // picture is only read, and a provider may grant nothing more.
                    getContentResolver().takePersistableUriPermission(image, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                break;
            case requestPickImage:
                if (resultCode == RESULT_OK) {
                    image = data.getData();
                }
                break;

            // Camera results take the image from photoUri, which must be set before the capture
            // starts. A cancel and any other non-OK result both show the same toast.
            case 4:
                if (resultCode == RESULT_OK) {
                    image = photoUri;

                } else if (resultCode == RESULT_CANCELED) {

                    Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();

                } else {

                    Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();

                }
                break;

            default:
                break;

        }

        if (image != null) {
            try {
                // Document-picker Uris go straight to the image loader. The bitmap is then read
                // back from the view's drawable and set again, so the field and the view show the
                // same object.
                if(requestCode == requestOpenDocument)
                {
                    imageLoader.loadRotatedUri(image, this, imageView, true, 200, 200);
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    imageView.setImageBitmap(bitmap);
                }
                else
                {
                    // rotate image
                    String[] filePathColumn = { MediaStore.Images.Media.DATA };
                    Cursor cursor = getContentResolver().query(image, filePathColumn, null, null, null);
                    cursor.moveToFirst();
                    int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
                    String picturePath = cursor.getString(columnIndex);
                    cursor.close();

                    imageLoader.loadExifBitmap(picturePath, imageView, true, true, 200, 200, 0);

                    // getBitmap from imageView
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                }

            } catch (Exception e) {
                // Any failure in loading, including a null cursor or a drawable that is not a
                // BitmapDrawable, is only logged; the view keeps whatever it showed before.
                Log.e(e.getClass().getName(), e.getMessage(), e);
            }
        }

    }

    /**
     * Closes the menu, then loads the fragment described by args.
     * */
    @SuppressLint("CommitTransaction")
    public void showFragment(Bundle args)
    {
        // A cast throws ClassCastException when the activity is not that layout. The exception is
        // caught and logged, so the side menu of whichever of these layouts is running gets
        // closed.
        try{
            ((Layout2)this).closeMenu();
        } catch (Exception e) {
            Log.i("changeFragment", "Try close menu");
        }

        try{
            ((Layout3)this).closeMenu();
        } catch (Exception e) {
            Log.i("changeFragment", "Try close menu");
        }

        // showFragment always adds the new fragment to the back stack, so goBack can pop to the
        // previous screen.
        loadFragment(args, true);
    }
    /**
     * Fragment loader to load differnt fragment depending on which value given
     * */
    @SuppressLint("CommitTransaction")
    public void loadFragment(Bundle args, boolean addToBackStack){
        // ms_view_type must be present: equals is called on it outside the try, so a null throws
        // out of this method.
        String viewType = args.getString("ms_view_type");

        ImageView backButton = (ImageView) findViewById(R.id.imgButtonBack);

        ImageView menuButton = (ImageView) findViewById(R.id.imgButtonMenu);

        // Menu and MenuGrid are both normalized to "Menu" for the tag and back-stack name, which
        // lets btn_menu_click find either one with findFragmentByTag("Menu").
        if (viewType.equals("Menu") || viewType.equals("MenuGrid")) {
            viewType="Menu";
            if (menuButton!=null)
                menuButton.setVisibility(View.GONE);

            // On a menu screen the back button is hidden only when the fromShortcut preference is
            // "1"; otherwise its current visibility is kept.
            if (backButton != null && AppUtils.getStringPreference("fromShortcut", this).equals("1"))
                backButton.setVisibility(View.GONE);
        }
        else{
            if (menuButton!=null)
                menuButton.setVisibility(View.VISIBLE);

            if (backButton != null)
                backButton.setVisibility(View.VISIBLE);
        }

        try {
            //show progress
            progressDialog = ProgressDialog.show(this, "", AppUtils.getStringPreference("menu_label_26", this), true, false);

            // Outside admin mode, Chat requires a customer record for this device. Without one the
            // customers popup opens under requestCustomers, and a 123 result then opens the
            // option-7 module in onActivityResult.
            if (viewType.equals("Chat") && !hasCustomerRecord() && !ThemeSettings.isAdminMode()){
                dismissProgress();
                //go to customers
                Intent intent = new Intent(this, ActionPopUp.class);
                Bundle argsNew = new Bundle();
                argsNew.putString("Label", AppUtils.getStringPreference("menu_label_108", getApplicationContext()));

                argsNew.putString("Layout", "customers");
                intent.putExtras(argsNew);

                startActivityForResult(intent, requestCustomers);
                overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                // Both navigation buttons are hidden while the customers popup covers the screen.
                if (menuButton!=null)
                    menuButton.setVisibility(View.GONE);

                if (backButton!=null)
                    backButton.setVisibility(View.GONE);
            }
            else{
                // The class name comes from the raw ms_view_type, not from viewType. "MenuGrid"
                // therefore loads com.jaltaTix.MenuGrid_Fragment, while its tag and back-stack name
                // are "Menu". A view type with no matching class raises ClassNotFoundException and
                // ends in the update alert below.
                String classname = String.format("com.jaltaTix.%s_Fragment",args.getString("ms_view_type"));
                Class<?> fragmentClass = Class.forName(classname);
                Fragment fragment = (Fragment) fragmentClass.newInstance();
                fragment.setArguments(args);
                fragmentTransaction = getSupportFragmentManager().beginTransaction();

                // With addToBackStack false the replace is not recorded, so goBack cannot pop back
                // to the fragment it replaced.
                if(addToBackStack) {
                    fragmentTransaction.addToBackStack(viewType);
                }

                // replace swaps out whatever fragment is in mainLayout. The tag set here is what
                // findFragmentByTag looks up later.
                fragmentTransaction.replace(R.id.mainLayout, fragment, viewType);
                fragmentTransaction.commit();
            }

        }
        catch (ClassNotFoundException e) {
            dismissProgress();
            AppUtils.showUpdateAlert(this, false);
        }catch (Exception e){
            dismissProgress();
            e.printStackTrace();
        }
    }

    /**
     * Global method to use for go back
     * */
    public void goBack(boolean hasNextFinish){
        // Closes the side menu in the same way as showFragment, before any navigation happens.
        try{
            ((Layout2)this).closeMenu();
        } catch (Exception e) {
            Log.i("globalGoBack", "Try close menu");
        }

        try{
            ((Layout3)this).closeMenu();
        } catch (Exception e) {
            Log.i("globalGoBack", "Try close menu");
        }

        // Audio playing on the current screen is stopped and released when leaving it; errors from
        // stop or release are only printed.
        if(mediaPlayer!= null)
        {
            //stop all audio
            try{
                mediaPlayer.stop();
                mediaPlayer.release();
            }catch (Exception e){
                e.printStackTrace();
            }

        }

        FragmentManager fmanager = getSupportFragmentManager();
        // More than one entry means there is a previous fragment to return to. For example, a menu
        // followed by a product page gives 2 entries, so back pops to the menu; with 1 entry the
        // activity itself handles the back press.
        if(fmanager.getBackStackEntryCount() > 1)
        {
            try{
                // A new dialog is shown into the shared field before the pop, and it stays up
                // until dismissProgress runs.
                progressDialog = ProgressDialog.show(this, "", AppUtils.getStringPreference("menu_label_26", this), true, false);
            }catch (Exception e){
                e.printStackTrace();
            }

            fmanager.popBackStack();
        }
        else//default back event
        {
            // hasNextFinish is true from the on-screen back button, which finishes the activity.
            // It is false from onBackPressed, which defers to FragmentActivity's handling;
            // calling super here does not re-enter this class's onBackPressed.
            if(hasNextFinish)
                finish();
            else
                super.onBackPressed();
        }

        // The chat customer preference is cleared on every back press, whichever branch ran above.
        AppUtils.savePreference("chat_cust_id", "", this);
    }

    public boolean isMenuScreen(String type)
    {
        // Returns true for the four menu view types. Matching is case-sensitive, and a null type
        // throws from the string switch.
        boolean isMenu = false;
        switch (type)
        {
            case "Menu":
            case "MenuGrid":
            case "OneButton":
            case "Bubbles":
                isMenu=true;
                break;
            default:
                break;
        }

        return  isMenu;
    }

    public void animateCartIcon(final View targetView) {

        // Both the flying label and the cart badge must exist in the layout; otherwise nothing
        // animates and the badge is not refreshed.
        final TextView  animText = (TextView) findViewById(R.id.animText);
        final TextView cartText = (TextView) findViewById(R.id.num_txt);
        if(cartText!=null && animText!=null ) {
            int[] source = new int[2];
            targetView.getLocationInWindow(source);

            int[] dest = new int[2];
            animText.getLocationInWindow(dest);

            int[] end = new int[2];
            cartText.getLocationInWindow(end);

            // The offsets are relative to animText's own laid-out position, since
            // TranslateAnimation moves a view from where it sits. Example: target x=100 with width
            // 40, animText x=300 and badge x=500 give fromX 100-300+20=-180 and toX 200, so the
            // label flies from the target's center to the badge.
            TranslateAnimation anim = new TranslateAnimation(source[0] - dest[0] + targetView.getWidth()/2, end[0] - dest[0],
                    source[1] - dest[1] + targetView.getHeight()/2,
                    end[1] - dest[1]);
            anim.setDuration(900);

            animText.bringToFront();
            animText.startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    animText.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The label is hidden again, and the badge count updates only when the flight
                    // ends, so the number changes as the label arrives.
                    animText.setVisibility(View.INVISIBLE);

                    updateCartBadge();
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
        }
    }

    /**
     * Get coupons query
     * */
    public LinkedList<HashMap<String, String>> queryCouponsDesc(String bizId){
        // Newest end date first. An empty result still comes back as the single "error" map.
        return queryCoupons(bizId, "DESC");
    }

    /**
     * Method to open activity base on Type
     * */
    public void openLayoutActivity(Bundle packetBundle){
        // Builds a top-level bundle (level 1, parent 0, fromMenu 0) and passes the business,
        // module and push fields through. It then starts Layout<type> for the configured layout
        // type and finishes this activity.
        Bundle args = new Bundle();
        args.putString("biz_id",packetBundle.getString("biz_id"));
        args.putString("biz_num_mod", packetBundle.getString("biz_num_mod"));
        args.putString("modID", packetBundle.getString("modID"));
        args.putString("biz_mod_mod_name", packetBundle.getString("biz_mod_mod_name"));
        args.putString("ms_level_no", "1");
        args.putString("md_parent", "0");
        args.putString("ms_view_type", packetBundle.getString("ms_view_type"));
        args.putString("fromMenu", "0");
        args.putString("frompush", packetBundle.getString("frompush"));
        args.putString("pushID", packetBundle.getString("pushID"));

        try {
            // open the layout activity matching the configured layout type
            Intent intent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", ThemeSettings.getLayoutType())));

            intent.putExtras(args);

            startActivity(intent);
            finish();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day) {
        // The picker gives a zero-based month, so 1 is added. Country id "1" writes MM/dd/yyyy and
        // any other country dd/MM/yyyy; for example year 2020, month 2, day 5 gives 03/05/2020 or
        // 05/03/2020, and btn_date_Click parses the same order back.
        month=month+1;
        if(DeviceInfo.countryId.equals("1"))
            dateView.setText(String.format("%02d",month) + "/" + String.format("%02d",day) + "/" + year);
        else
            dateView.setText(String.format("%02d",day) + "/" + String.format("%02d",month) + "/" + year);
    }

    //endregion

    //region Public Methods
    /**
     * Global back button method
     * */
    public void btn_back_click(View view){
        // Passing true makes goBack finish the activity when only one back-stack entry is left.
        goBack(true);
    }

    public void btn_chart_click(View view){
        getCartCount();
        // Opens the purchase popup under requestPopup, so a 123 result from it opens the option-31
        // module.
        showPurchase();
    }
    /**
     * Global close button method
     * */
    public void btn_close_click(View view){
        // Result code 4 tells the calling activity to refresh its cart badge, as onActivityResult
        // in this class does.
        setResult(4, null);
        finish();
    }

    public void btn_date_Click(View view){
        // The picker starts from the view's text when it holds a slash-separated date, otherwise
        // from AppUtils.formatDate of the current time. Calendar values are used only when that
        // string is empty.
        String now = "";
        dateView =(TextView) view;
        if(dateView.getText().toString().contains("/")) {
            now = dateView.getText().toString();
        }
        else{
            now =  AppUtils.formatDate(System.currentTimeMillis() / 1000);
        }

        Calendar mCalendar = Calendar.getInstance();
        int year = mCalendar.get(Calendar.YEAR);
        int month = mCalendar.get(Calendar.MONTH);
        int day = mCalendar.get(Calendar.DAY_OF_MONTH);
        if(!AppUtils.isEmptyOrNull(now)){
            // The parts are read in the same country-dependent order that onDateSet writes. A
            // non-numeric part throws NumberFormatException, and fewer than three parts throw
            // ArrayIndexOutOfBoundsException.
            String[] dtData = now.split("/");
            if(DeviceInfo.countryId.equals("1")){
                year = Integer.parseInt(dtData[2]);
                // 1 is subtracted because Calendar months are zero-based; with country "1",
                // "03/05/2020" gives month 2 and day 5.
                month = Integer.parseInt(dtData[0])-1;
                day = Integer.parseInt(dtData[1]);
            }
            else{
                year = Integer.parseInt(dtData[2]);
                month = Integer.parseInt(dtData[1])-1;
                day = Integer.parseInt(dtData[0]);
            }
        }

        DatePickerDialog datePickerDialog =
                DatePickerDialog.newInstance(
                        BaseActivity.this,
                        year,
                        month,
                        day,
                        true
                );
        datePickerDialog.setCloseOnSingleTapDay(true);
        // Sets the range of years the picker offers.
        datePickerDialog.setYearRange(1930, 2028);
        datePickerDialog.show(getSupportFragmentManager(), datePickerTag);
    }

    public void btn_email_Customer_Click(View v){
        // Only admin mode sends email. The address is the tapped view's tag, and a null tag does
        // nothing.
        if(!ThemeSettings.isAdminMode()){
            return;
        }
        Object email = v.getTag();
        if(email!=null){
            try
            {
                Intent email_intent = new Intent(android.content.Intent.ACTION_SEND);
                email_intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ email.toString()});
                email_intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Contact Us");
                email_intent.setType("plain/text");
                email_intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                startActivity(email_intent);
            }
            catch (ActivityNotFoundException anfe) {
                // Shown when no app on the device can handle ACTION_SEND.
                AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_30", this), "error");
            }
        }
    }

    public void btn_imgBox_Click(View v){
        // The tapped view is remembered so that handlePictureResult can fill it once the picker
        // returns.
        imageView = (ImageView) v;
        pendingAction = true;

        if(!ThemeSettings.isAdminMode()){
            // Below API 19 a GET_CONTENT chooser is used and returns requestPickImage; from API 19
            // the document picker returns requestOpenDocument. In admin mode no picker opens,
            // although pendingAction is still set.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select File"), requestPickImage);
            } else {
                Intent photoPickerIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);

                photoPickerIntent.addCategory(Intent.CATEGORY_OPENABLE);
                photoPickerIntent.setType("image/*");
                startActivityForResult(photoPickerIntent, requestOpenDocument);
            }
        }

    }

    public void btn_menu_click(View view) {
        try {
            ((Layout2) this).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            ((Layout3) this).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // If a Menu fragment is present, the stack pops back to the "Menu" entry; flag 0 keeps
        // that entry, so the menu itself stays.
        if (getSupportFragmentManager().findFragmentByTag("Menu") != null) {
            getSupportFragmentManager().popBackStack("Menu", 0);
        } else {
            // Back to Menu
            Bundle bundle = new Bundle();
            bundle.putString("biz_id", bizId);
            bundle.putString("biz_num_mod", bizNumMod);
            bundle.putString("modID", "0");
            bundle.putString("biz_mod_mod_name", "");
            bundle.putString("ms_level_no", "0");
            bundle.putString("md_parent", "0");
            bundle.putString("ms_view_type", ThemeSettings.getDefaultViewType());
            bundle.putString("fromMenu", "0");

            // Otherwise the whole back stack is cleared, and the default view type is loaded as a
            // fresh level-0 menu that is added to the stack.
            getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

            loadFragment(bundle, true);
        }
    }

    public void btn_phone_Customer_Click(View v){
        Object phone = v.getTag();
        // Only runs in admin mode and when the view has a tag; the tag is put into a tel: Uri.
        if(phone!=null && ThemeSettings.isAdminMode()){
            try
            {
                Intent callIntent = new Intent(Intent.ACTION_VIEW);
                callIntent.setData(Uri.parse(String.format("tel:%s", phone.toString())));
                startActivity(callIntent);

                pendingAction = true;
            }
            catch (ActivityNotFoundException anfe) {
                AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_39", this), "error");
            }
        }
    }

    public void collapse(final View v) {
        // Shrinks the view from its measured height toward 0. At the final frame it sets GONE
        // instead of leaving height 0.
        final int initialHeight = v.getMeasuredHeight();

        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1){
                    v.setVisibility(View.GONE);
                }else{
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    public void expand(final View v) {
        // Measures to get the target height, then starts from height 0 and VISIBLE so the view
        // grows from nothing.
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();

        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation animation = new Animation()
        {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // The final frame switches to WRAP_CONTENT rather than the measured pixel height,
                // so the view can still resize after the animation.
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // 1dp/ms
        animation.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
        v.startAnimation(animation);
    }

    public ViewGroup getMainContainer(){
        // Returns null when the current layout has no container_main.
        return (ViewGroup) findViewById(R.id.container_main);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result 4 from any request refreshes the cart badge; btn_close_click in a child activity
        // returns it.
        if(resultCode == 4)
        {
            updateCartBadge();
        }

        // Result 123 is routed by request code; other request codes do nothing further.
        if(resultCode==123)
        {
            final Utils utils = new Utils(this);

            if(requestCode == requestCustomers) {
                utils.openModule(ThemeSettings.getModuleStructure(ThemeSettings.getOption("7")), "0");
            }
            else if(requestCode == requestPopup)
            {
                utils.openModule(ThemeSettings.getModuleStructure(ThemeSettings.getOption("31")), "0");
            }
            else if(requestCode == requestXl)
            {
                // use the last cart item linked to XL
                OrderInfo xlOrder = null;
                // The loop does not break, so when several cart items are linked to XL, the last
                // one wins.
                for(int x=0; x<ThemeSettings.getCartItems().size();x++) {
                    OrderInfo eachOrder = (OrderInfo)ThemeSettings.getCartItems().get(x);
                    if(eachOrder.getLink().equals("XL")) {
                        xlOrder = eachOrder;
                    }
                }
                if(xlOrder != null) {
                    String preEmpId = "-1";
                    String preMtypeId = "-1";
                    if(xlOrder.getItems().size()>0)
                    {
                        // The emp_id and meet_type params become preselections in the add-event
                        // popup; a param that is absent stays "-1" and is not passed on.
                        for(JSONObject item : xlOrder.getItems())
                        {
                            try {
                                if(item.get("paramName").equals("emp_id"))
                                    preEmpId = item.get("paramValue").toString();
                                else if(item.get("paramName").equals("meet_type"))
                                    preMtypeId = item.get("paramValue").toString();
                            }
                            catch (JSONException ex){
                                ex.printStackTrace();
                            }
                        }
                    }

                    Intent intent = new Intent(this, ActionPopUp.class);
                    Bundle args = new Bundle();
                    args.putString("Label", AppUtils.getStringPreference("menu_label_215", this));
                    args.putString("Layout", "addevent");
                    if(!preEmpId.equals("-1"))
                        args.putString("preSelectedEmployeeId", preEmpId);

                    if(!preMtypeId.equals("-1"))
                        args.putString("preSelectedMeetingTypeId", preMtypeId);
                    intent.putExtras(args);

                    // The add-event popup reuses requestPopup, so its own 123 result opens the
                    // option-31 module.
                    startActivityForResult(intent, requestPopup);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                }
                else {
                    Intent intent = new Intent(this, ActionPopUp.class);
                    Bundle args = new Bundle();
                    args.putString("Label", AppUtils.getStringPreference("menu_label_215", this));
                    args.putString("Layout", "addevent");
                    intent.putExtras(args);

                    startActivityForResult(intent, requestPopup);
                    overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An open web overlay takes the back press: it is hidden, the page is stepped back once if
        // it can go back, and then it is blanked.
        if(isWebOpen)
        {
            webContainer.setVisibility(View.GONE);
            isWebOpen = false;
            if(webView.canGoBack())
                webView.goBack();

            webView.loadUrl("about:blank");
        }
        else
        {
            // Default back handling unless a loading task is running
            if (!isLoading) {
                goBack(false);
            }
        }
    }

    public int runSync(){
        // Returns 1 when stats or items loaded, 2 when a full sync changed the layout type so the
        // caller should rebuild the activity, and 0 when offline outside sync mode or on any
        // exception. It sleeps and posts to the UI thread, so it expects to run on a background
        // thread.
        int status = 1;
        try {
            //CHECK FOR UPDATES
            String needUpdate = "0";
            String android_id = Settings.Secure.getString(getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // In sync mode "1" the server is asked whether this device needs an update. Offline,
            // needUpdate stays "0", so only the stats are sent and loaded.
            if (ThemeSettings.getSyncMode().equals("1")) {
                if(AppUtils.isNetworkAvailable(this))
                    needUpdate = ServerApi.checkNeedUpdate(bizId, android_id, this);

                if (!needUpdate.equals("1")) {
                    //UPDATE STATS
                    ServerApi.setStats(bizId, this);
                    //load stats
                    appState.loadStats(bizId, this);
                } else {
                    dismissProgress();
                    //variables related to loading are only set when a loading happens
                    isLoading = true;
                    // The horizontal dialog is built on the UI thread. The one-second sleep gives
                    // it time to appear before syncData reports progress into it.
                    this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressDialog = new ProgressDialog(BaseActivity.this);
                            progressDialog.setCancelable(false);
                            progressDialog.setMessage(AppUtils.getStringPreference("menu_label_229", BaseActivity.this));
                            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            progressDialog.setProgress(0);
                            progressDialog.setMax(100);
                            progressDialog.show();
                        }
                    });

                    try{
                        Thread.sleep(1000);
                    } catch (InterruptedException e){
                        e.printStackTrace();
                    }
                    if (progressDialog != null) {
                        appState.syncData(this, true, progressDialog);
                        dismissProgress();
                    } else
                        appState.syncData(this, true);

                    // The server is told this device is updated only after syncData has returned.
                    ServerApi.setIsUpdated(bizId, android_id, this);

                    //variables related to loading are only set when a loading happens
                    isLoading = false;
                    //region Check if we need to recreate this activity
                    if (!ThemeSettings.getLayoutType().equals(previousLayout)) {
                        status = 2;
                    }
                    //endregion
                }
            } else {
                // Outside sync mode, items are fetched from the server whenever the network is
                // available; offline shows a toast and returns 0.
                if(AppUtils.isNetworkAvailable(this)) {
                    itemList = ServerApi.getJaltaTix(bizId, this);
                    appState.loadItems(itemList, this);
                }
                else{
                    AppUtils.showToast(this, (ViewGroup)findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this), "error");
                    status = 0;
                }
            }
        }catch (Exception ex){
            // Any failure clears isLoading so back presses work again, and it stores the error
            // text for the caller.
            isLoading = false;
            errorMessage = AppUtils.getStringPreference("menu_label_85", this);
            status = 0;
        }

        return status;
    }

    public void dismissProgress(){
        // Can be called repeatedly: only a dialog that is showing is dismissed, and an exception
        // from dismiss is only logged.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
            }
        }
        catch (Exception ex){
            if(ex.getMessage() != null){
                Log.e("error", ex.getMessage());
            }
        }
    }

    public void applyTheme(){
        // APPLY THEMING
        //region Set up files for the template
        String theme = ThemeSettings.getThemeName();

        //CREATE DIRECTORY FOR THEME FILES
        imageLoader.ensureDirectory("theme");
        imageLoader.ensureDirectory(String.format("theme/%s", theme));
        //endregion

        //region Apply background from imageLoader
        slideHolder = (SlideHolder) findViewById(R.id.slideHolder);
        if (slideHolder != null) {
            slideHolder.setAllowInterceptTouch(false);
            slideHolder.setSpeed(2f);
        }

        mainContainer = (RelativeLayout) findViewById(R.id.container_main);
        // Background type "1" applies a solid color and "2" a template image at 320x568; any other
        // value leaves the background unchanged.
        if(ThemeSettings.getBackgroundType()!=null && mainContainer!= null) {
            switch (ThemeSettings.getBackgroundType()) {
                case "1":
                    //APPLY BACKGROUND COLOR
                    mainContainer.setBackgroundColor(Color.parseColor(ThemeSettings.getBackgroundColor()));
                    break;
                case "2":
                    //APPLY BACKGROUND IMAGE
                    String backgroundIni = "";
                    String url = String.format("%s/templates/%s/new_background%s.jpg", AppUtils.getStringPreference("themeUrl", this), theme, backgroundIni);
                    imageLoader.loadImage(url, this, mainContainer, String.format("theme/%s", theme), 320, 568);
                    break;
                default:
                    break;
            }
        }
        //endregion

        //region Apply logo image
        RelativeLayout logo = (RelativeLayout) findViewById(R.id.img_logo);
        //LogoType = 1 = LIST OF PRESETTED COLORS
        //LogoType = 2 or 3 = IMAGE FROM TEMPLATE FOLDER (NAVBAR BACKGROUND)
        switch (ThemeSettings.getLogoType())
        {
            // logo is not null-checked, so layouts that reach type 1, 2 or 3 here must contain
            // img_logo.
            case "1":
                logo.setBackgroundColor(Color.parseColor(ThemeSettings.getLogoColor()));
                break;
            case "2":
            case "3":
                String logoImg = "navbar_background.png";
                String logoUrl = String.format("%s/templates/%s/%s", AppUtils.getStringPreference("themeUrl", this), theme, logoImg);
                imageLoader.loadImage(logoUrl, this, logo, String.format("theme/%s", theme), 320, 568);
                break;
            default:
                break;
        }

        //endregion

        //region Apply navigation icon from template folder
        ImageView imgButtonMenu = (ImageView) findViewById(R.id.imgButtonMenu);
        ImageView imgButtonChart = (ImageView) findViewById(R.id.imgButtonChart);
        ImageView imgButtonBack = (ImageView) findViewById(R.id.imgButtonBack);
        ImageView imgButtonList = (ImageView) findViewById(R.id.imgButtonList);
        ImageView imgButtonClose = (ImageView) findViewById(R.id.imgButtonClose);

        if(imgButtonMenu!=null)
        {
            // Tapping the home icon runs the same path as btn_menu_click.
            imgButtonMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn_menu_click(v);
                }
            });
        }

        // Each navigation icon is an SVG from the template folder, loaded asynchronously, saved
        // under the theme folder, and passed the primary color and a 16x16 size.
        if (imgButtonBack!= null) {
            //Download the files from template and save on Theme folder
            String fileUrl = String.format("%s/templates/%s/left.svg",  AppUtils.getStringPreference("themeUrl", this), theme);
            String fileName = "left.svg";

            imageLoader.loadDrawableAsync(fileUrl, fileName, imgButtonBack, String.format("theme/%s", theme), ThemeSettings.getPrimaryColor(), 16, 16);
        }

        if (imgButtonMenu!= null) {
            //Download the files from template and save on Theme folder
            String fileUrl = String.format("%s/templates/%s/home.svg",  AppUtils.getStringPreference("themeUrl", this), theme);
            String fileName = "home.svg";
            imageLoader.loadDrawableAsync(fileUrl, fileName, imgButtonMenu, String.format("theme/%s", theme), ThemeSettings.getPrimaryColor(), 16, 16);
        }

        if (imgButtonChart!= null) {
            //Download the files from template and save on Theme folder
            String fileUrl = String.format("%s/templates/%s/cart.svg",  AppUtils.getStringPreference("themeUrl", this), theme);
            String fileName = "cart.svg";
            imageLoader.loadDrawableAsync(fileUrl, fileName, imgButtonChart, String.format("theme/%s", theme), ThemeSettings.getPrimaryColor(), 16, 16);
        }

        if (imgButtonList!= null) {
            //Download the files from template and save on Theme folder
            String fileUrl = String.format("%s/templates/%s/list.svg",  AppUtils.getStringPreference("themeUrl", this), theme);
            String fileName = "list.svg";
            imageLoader.loadDrawableAsync(fileUrl, fileName, imgButtonList, String.format("theme/%s", theme), ThemeSettings.getPrimaryColor(), 16, 16);
        }

        if (imgButtonClose!= null) {
            //Download the files from template and save on Theme folder
            String fileUrl = String.format("%s/templates/%s/close.svg",  AppUtils.getStringPreference("themeUrl", this), theme);
            String fileName = "close.svg";
            imageLoader.loadDrawableAsync(fileUrl, fileName, imgButtonClose, String.format("theme/%s", theme), ThemeSettings.getPrimaryColor(), 16, 16);
        }
        //endregion

        //region Change Separator
        LinearLayout seperator = (LinearLayout) findViewById(R.id.seperator);
        if(seperator!= null)
            seperator.setBackgroundColor(Color.parseColor(ThemeSettings.getPrimaryColor()));
        //endregion

        //region Update button color
        TextView btn_ok = (TextView) findViewById(R.id.btn_ok);
        if(btn_ok!= null) {
            // setBackgroundResource must run first so that getBackground returns the rounded
            // drawable, which the next line casts to GradientDrawable to recolor.
            btn_ok.setBackgroundResource(R.drawable.rounded_transparent);
            ((GradientDrawable) btn_ok.getBackground()).setColor(Color.parseColor(ThemeSettings.getButtonColor()));
            // The button text uses the background color, not the primary color.
            btn_ok.setTextColor(Color.parseColor(ThemeSettings.getBackgroundColor()));
        }
        //endregion

        //region apply shade image
        //handles dropshadow
        LinearLayout shade = (LinearLayout) findViewById(R.id.shade);
        if(shade != null) {
            // Shade type "1" applies a color and "2" or "3" a 320x20 template image; other values
            // leave the shade as it is.
            switch (ThemeSettings.getShadeType()) {
                case "1":
                    //APPLY SHADE COLOR
                    shade.setBackgroundColor(Color.parseColor(ThemeSettings.getShadeColor()));
                    break;
                case "2":
                case "3":
                    //APPLY SHADE IMAGE
                    String shadeUrl = String.format("%s/templates/%s/tabbar_shade.png",  AppUtils.getStringPreference("themeUrl", this), theme);
                    imageLoader.loadImage(shadeUrl, this, shade, String.format("theme/%s", theme), 320, 20);
                    break;
                default:
                    break;
            }
        }

        //endregion

        //region apply background for main menu slide
        RelativeLayout magicSlideHolder = (RelativeLayout) findViewById(R.id.magicSlideHolder);
        if (magicSlideHolder != null)
        {
            // The magic menu uses the background color for type "1" and a template image for "2".
            switch (ThemeSettings.getMagicMenuType())
            {
                case "1":
                    //MAGIC MENU BG IS COLOR
                    magicSlideHolder.setBackgroundColor(Color.parseColor(ThemeSettings.getBackgroundColor()));
                    break;
                case "2":
                    //MAGIC MENU BG IS IMAGE
                    String magicMenuBgUrl = String.format("%s/templates/%s/magicmenu_background.jpg", AppUtils.getStringPreference("themeUrl", this), theme);
                    imageLoader.loadImage(magicMenuBgUrl, this, magicSlideHolder, String.format("theme/%s", theme), 320, 568);
                    break;
                default:
                    break;
            }
        }
        //endregion

        //region Update font color of header
        applyHeaderColor();
        //endregion
    }

    public void screen_Click(View v) {
        // Tapping the screen hides the soft keyboard for the tapped view's window.
        AppUtils.hideKeyboard(getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
    }
    //endregion

    @Override
    public void setContentView(int layoutResID) {
        // Creates the image loader and AppConfig for bizId, so subclasses must set bizId before
        // calling this. The progress dialog shown here stays up until dismissProgress runs.
        super.setContentView(layoutResID);
        imageLoader = new ImageLoader(this);
        appState = new AppConfig(bizId, this);
        ThemeSettings.setReady(true);

        progressDialog = ProgressDialog.show(this, "", AppUtils.getStringPreference("menu_label_26", this), true, false);
    }

    public int getCartCount()
    {
        database = new DatabaseHelper(this);
        // Counts cart rows of the current business whose order id is 0.
        return database.countRows(String.format("select count(cart_id) from tbl_cart where cart_biz_id=%s and cart_order_id=0",ThemeSettings.getBizId()));
    }


    public void loadPushData(){
        try {
            //region GET & SAVE PUSH NOTIFICATION
            String encodedId = appState.encodeId(DeviceInfo.deviceId);
            String tempKey = appState.getSessionKey();
            pushData = ServerApi.getPersonalZone(ThemeSettings.getBizId(), "push", encodedId, tempKey, this);

            try {
                // An empty push string skips parsing and saving.
                if (!pushData.getString("push").equals("")) {
                    JSONObject resultData = new JSONObject(pushData.getString("push"));
                    JSONArray pushArray = resultData.getJSONArray("rows");
                    //Save List Data to SQLITE
                    appState.savePushMessages(pushArray);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // This runs even when parsing the push payload failed, so the list still comes from
            // ThemeSettings for the current pushId.
            pushMessages = ThemeSettings.getPushMessages(pushId);
            //endregion
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showPushMessage() {
        // Only the first message is shown, and with none nothing opens. pushMessages starts empty,
        // so calling this before loadPushData does nothing.
        if (pushMessages.size() != 0) {
            Intent intent = new Intent(this, ActionPopUp.class);
            Bundle bundle = new Bundle();
            bundle.putString("Label", pushMessages.get(0).get("push_header").toString());
            bundle.putString("Layout", "push");
            bundle.putString("html", pushMessages.get(0).get("push_html").toString());
            bundle.putString("push_message", pushMessages.get(0).get("push_message").toString());

            intent.putExtras(bundle);
            startActivity(intent);
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    /**
     * Filled by loadPushData and read by showPushMessage.
     */
    LinkedList<HashMap<String, Object>> pushMessages = new LinkedList<HashMap<String, Object>>();
    public void showPurchase() {
        // The purchase popup returns under requestPopup, so onActivityResult handles its result.
        Intent intent = new Intent(this, ActionPopUp.class);
        Bundle bundle = new Bundle();
        bundle.putString("Label", AppUtils.getStringPreference("menu_label_240", this));
        bundle.putString("Layout", "purchase");

        intent.putExtras(bundle);
        startActivityForResult(intent, requestPopup);
        overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void updateCartBadge() {
        //update the cart badge
        TextView txt = (TextView) findViewById(R.id.num_txt);
        if (txt!=null) {
            int countNum = getCartCount();
            // A count of 0 hides the badge, which still holds "0", and any positive count shows
            // the number.
            if(countNum > 0) {
                txt.setText(String.valueOf(countNum));
                txt.setVisibility(View.VISIBLE);
            }
            else{
                txt.setText("0");
                txt.setVisibility(View.GONE);
            }
        }
    }
}
