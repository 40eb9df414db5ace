/*
 * Builds a customer's personal screen as one sectioned list with seven fixed sections: a customer
 * card, push messages, events, a single offer with a live countdown, a strip of coupons, an
 * order-status section with no rows, and chat. onCreateView fills the shared fields and calls
 * loadData. With a network, a worker thread stores the server answer in responseData and posts
 * message 1, or message 0 on failure, to FragmentHandler. Message 1 writes pushes, chat history,
 * events and coupon redeem dates to local storage, then calls populateList, which reads the lists
 * back and builds the adapter. Offline, populateList runs at once; the coupon strip and offer row
 * stay cached in couponsView and offerView, and offerTimer drives the offer's countdown until it
 * is cancelled.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.c.AppConfig;
import com.paptap.pt120698a.R;
import com.ui.sectioned.SectionedAdapter;
import com.ui.sectioned.SectionedListView;
import app.device.DeviceInfo;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;

/**
 * Every adapter method switches on the same section numbers, 0 to 6, so adding or moving a section
 * means changing getRowCount, getRowView, getSectionHeaderView, hasSectionHeader and onRowClick
 * together.
 */
public class PersonalZone_Fragment extends BizMenuFragment {

    /**
     * eventsModuleIndex, couponsModuleIndex and chatModuleIndex are -1 when the module is not
     * present. couponsView and offerView cache built rows until they are cleared.
     */
    String customerId;
    /**
     * Created in onCreateView before loadData runs. Every row and the customer card load their
     * pictures through it, so no row may be built before onCreateView has set it.
     */
    ImageLoader imageLoader;
    /**
     * Refreshed at the start of each populateList from the theme's module list, using the ids
     * "17", "26" and "7". The missing-module requests and the show-all buttons send these same
     * ids.
     */
    int eventsModuleIndex, couponsModuleIndex, chatModuleIndex;
    /**
     * Cleared before each navigation that starts from a coupon, the offer's details button or the
     * coupons show-all button, so the strip and the offer are built again with fresh data when the
     * list is shown next.
     */
    LinearLayout couponsView;
    RelativeLayout offerView;
    /**
     * At most one countdown runs at a time. getRowView cancels the previous timer before starting
     * a new one, and onDestroyView cancels it so it stops writing into a row that is no longer
     * shown.
     */
    CountDownTimer offerTimer;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment. The loadData worker thread posts its result here, so the storage writes and list
     * building in handleMessage run on that thread and not on the worker.
     */
    private final FragmentHandler handler = new FragmentHandler(this);

    //UI
    public SectionedAdapter adapter = null;
    /**
     * The row of section 0. It is inflated on the first bind and reused afterwards, even when the
     * list passes a different convertView. updateCustomerCard writes into it, so it must already
     * exist whenever that method runs, including when it is called from onActivityResult.
     */
    View customerView = null;
    //Data
    JSONObject responseData = new JSONObject();
    /**
     * Stays empty until updateCustomerCard finds the customer's row. The missing-module buttons
     * send whatever it holds at the moment they are clicked.
     */
    String customerName = "";
    /**
     * Holds the result of the most recent customer query in updateCustomerCard. Each call replaces
     * it.
     */
    Cursor cursor;

    /**
     * Replaced in populateList. The adapter reads these collections by row index, so the size of
     * each one sets the row count of its section.
     */
    LinkedList<HashMap<String, Object>> chatMessages = new LinkedList<HashMap<String, Object>>();
    LinkedList<HashMap<String, Object>> pushMessages = new LinkedList<HashMap<String, Object>>();
    /**
     * getRowView and the section header always read index 0, so queryCoupons must return at least
     * one entry. A first entry whose recordID is "error" is treated as the empty case.
     */
    LinkedList<HashMap<String, String>> coupons = new LinkedList<HashMap<String, String>>();
    ArrayList<HashMap<String, Object>> meetings = new ArrayList <HashMap<String, Object>>();
    JSONObject offer = new JSONObject();

    /**
     * Turns a JSON value into an SQL literal for the insert and delete statements of the meeting
     * sync. Null and JSONObject.NULL become the bare word NULL.
     */
    private static String sqlNumberLiteral(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "NULL";
        }
        String text = String.valueOf(value).trim();
        try {
            // Printing the parsed long again normalises the number, so " 042 " becomes 42.
            return String.valueOf(Long.parseLong(text));
        } catch (NumberFormatException e) {
            // Anything that is not a whole number stays as quoted text with each single quote
            // doubled, so abc'd becomes 'abc''d'.
            return "'" + text.replace("'", "''") + "'";
        }
    }

    /**
     * Fills section 0's card from the local customer table, selected by this business id and
     * customerId. With a matching row it loads the picture and shows menu_label_211 joined to the
     * first name. Without one it shows menu_label_211 joined to menu_label_233.
     */
    private void updateCustomerCard(){
        ImageView imageCustomer = (ImageView) customerView.findViewById(R.id.imgBox);
        TextView customerTitle = (TextView) customerView.findViewById(R.id.textCustName);
        // A new helper is made on every call. The query result goes into the shared cursor field.
        sqlRunner  = new DatabaseHelper(activity);
        String sql = String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'", AppConfig.ThemeSettings.getBizId(), customerId);
        cursor = sqlRunner.query(sql);
        if(cursor.getCount() > 0) {
            try {
                String imgPath = AppUtils.getStringPreference("paptapUrl", activity);
                String custPic = cursor.getString(cursor.getColumnIndex("cust_pic"));
                // Swapping the prefix selects the user_big_ variant of the file, so user_12.jpg
                // becomes user_big_12.jpg.
                custPic = custPic.replace("user_", "user_big_");
                imgPath = String.format("%s/cust_pic/%s/%s", imgPath, AppConfig.ThemeSettings.getBizId(), custPic);
                imgPath = AppUtils.resolveImageUrl(imgPath, custPic);
                imageLoader.loadImageWithPlaceholder(imgPath, activity, imageCustomer, String.format("customers/%s", AppConfig.ThemeSettings.getBizId()), 88, 88, R.drawable.nopicture);
            }catch(Exception e) {
                if(e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }


            customerTitle.setText(String.format("%s, %s", AppUtils.getStringPreference("menu_label_211", activity), cursor.getString(cursor.getColumnIndex("cust_first_name"))));
            // Kept so that the missing-module requests can send the customer's first name.
            this.customerName = cursor.getString(cursor.getColumnIndex("cust_first_name"));
        }else {
            customerTitle.setText(String.format("%s, %s", AppUtils.getStringPreference("menu_label_211", activity), AppUtils.getStringPreference("menu_label_233", activity)));
        }

        // The title colour is applied in both branches, after the text is chosen.
        customerTitle.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

    }

    /**
     * Builds the whole list. It refreshes the module indexes and the data collections, picks the
     * first offer, creates the adapter, adds a new SectionedListView to the dataList container,
     * and then dismisses the progress dialog. It runs once per loadData: directly when offline, or
     * from the handler after the server answers.
     */
    private void populateList() {
        SectionedListView listView = new SectionedListView(activity);
        LinearLayout list = (LinearLayout)rootView.findViewById(R.id.dataList);

        // Each call returns -1 when that module is absent, and the row and header code below
        // branches on this.
        this.eventsModuleIndex = AppConfig.ThemeSettings.getModuleIndex("17");
        this.couponsModuleIndex = AppConfig.ThemeSettings.getModuleIndex("26");
        this.chatModuleIndex = AppConfig.ThemeSettings.getModuleIndex("7");

        // The customer's chat messages and the push messages are read with a limit argument of 5;
        // the events come from the theme settings without one.
        this.chatMessages = AppConfig.ThemeSettings.getChatMessages(customerId, 5);
        this.meetings = AppConfig.ThemeSettings.getEvents();
        this.pushMessages = AppConfig.ThemeSettings.getPushMessages(5);
        // Coupons come from the activity's local query for this business, with an empty second
        // argument.
        this.coupons = ((BaseActivity)this.getActivity()).queryCoupons(this.bizId, "");

        try {
            // An empty "offers" string means there is no offer. When the key is absent, as it is
            // offline, getString throws, and offer keeps its empty object.
            if (!responseData.getString("offers").equals("")) {
                this.offer = responseData.getJSONArray("offers").getJSONObject(0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The anonymous adapter reads the fragment's fields directly, so it sees any later change
        // to the collections or caches.
        adapter = new SectionedAdapter() {
            @Override
            public Object getItem(final int section, int row) {
                // Rows carry no item objects. The bind and click code reads the lists by section
                // and row instead.
                return null;
            }

            @Override
            public int getRowCount(int section) {
                // Returns the rows per section, where a placeholder counts as one row. Sections
                // without a case, and any section past 6, have no rows.
                switch(section){
                    case 0: //Customer
                        return 1;
                    case 1: //Push
                        int pushRows = pushMessages.size();
                        // An empty push list still shows one placeholder row: 0 messages give 1
                        // row, and 3 messages give 3.
                        return pushRows != 0 ? pushMessages.size() : 1;
                    case 2: //Events
                        int eventsRows = meetings.size();
                        // A single row stands for either the missing-module notice or the empty
                        // notice, so 4 meetings with an index of -1 still give 1 row.
                        return eventsRows != 0 && eventsModuleIndex != -1 ? meetings.size() : 1;
                    case 3: //Offer
                        try {
                            // The offer row exists only when the "offers" value is present and not
                            // empty. A missing key falls through to 0 rows.
                            if(!responseData.getString("offers").equals("")) {
                                return 1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return 0;
                    case 4: //Coupons
                        // All coupons share one horizontal strip, so this section always has
                        // exactly one row.
                        return 1;
                    case 5: //OrderStatus
                        // The order-status section never shows a row, and it has no header either.
                        return 0;
                    case 6: //Chat
                        int chatRows = chatMessages.size();
                        // Follows the same rule as events: real rows only when the chat module
                        // exists and messages are present.
                        return chatRows != 0 && chatModuleIndex != -1 ? chatMessages.size() : 1;
                }
                return 0;
            }

            @Override
            public View getRowView(int section, int row, View convertView, ViewGroup parent) {
                // Most branches inflate a fresh view and ignore convertView, so a recycled row
                // never carries state from another row. The exceptions are the customer card and
                // the cached coupon strip and offer row.
                switch(section) {
                    case 0:
                        // The view is inflated into the customerView field and not into
                        // convertView. When the list hands back a view, the existing field is used
                        // instead.
                        if (convertView == null) {
                            customerView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_cust_layout), null);
                        }
                        LinearLayout customerLayout = (LinearLayout) customerView.findViewById(R.id.customerLayout);
                        // The settings button and its listener are set up again on every bind of
                        // this row.
                        ImageView imgButtonSettings = customerView.findViewById(R.id.imgButtonSettings);

                        customerLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

                        // URL is declared here, but a switch block shares one scope across its
                        // cases, so the event case below only reassigns it.
                        String URL = String.format("%s/templates/%s/settings.svg",
                                AppUtils.getStringPreference("themeUrl", activity),
                                AppConfig.ThemeSettings.getThemeName());

                        // The settings icon is an SVG from the theme's template folder. It is
                        // loaded with the text colour at 20 by 20 and cached under theme/<theme
                        // name>.
                        imageLoader.loadDrawableAsync(URL, "settings.svg", imgButtonSettings, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getTextColor(), 20, 20);

                        imgButtonSettings.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens the pop-up activity in its customers layout, with
                                // menu_label_182 passed as its Label.
                                Intent intent = new Intent(activity, ActionPopUp.class);
                                Bundle args = new Bundle();
                                args.putString("Label", AppUtils.getStringPreference("menu_label_182", activity));
                                args.putString("Layout", "customers");
                                intent.putExtras(args);
                                // onActivityResult refreshes the card on result code 123. It
                                // does not check this request code.
                                startActivityForResult(intent, 99);
                                activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);

                            }
                        });
                        // The card is read from the database again on every bind of this row.
                        updateCustomerCard();
                        return customerView;
                    case 1:
                        // The empty branch shows the placeholder row that getRowCount counted for
                        // an empty list.
                        if(pushMessages.size() == 0){
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            TextView label = convertView.findViewById(R.id.textEmptyMessage);
                            // The label's #bizname# placeholder is replaced with the business
                            // name.
                            label.setText(AppUtils.getStringPreference("menu_label_280", activity).replace("#bizname#", AppConfig.ThemeSettings.getBizName()));
                            label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        }else{
                            Date mTmsp = null;
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_push_layout), null);

                            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.cellLayout);
                            ll.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

                            // Time + Date
                            TextView mTxtTime = (TextView) convertView.findViewById(R.id.txtTime);
                            // The time line is filled only when push_sent_time is present.
                            // Otherwise the layout's own text stays.
                            if(pushMessages.get(row).get("push_sent_time") != null) {
                                String TmStp = pushMessages.get(row).get("push_sent_time").toString().trim();
                                // Stored times are read as UTC and then printed in the device's
                                // default zone.
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    mTmsp = formatter.parse(TmStp);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                SimpleDateFormat dateF, timeF;
                                // Country id "1" selects month-first dates and a 12-hour clock;
                                // any other id uses day-first dates and a 24-hour clock. The same
                                // instant prints as 02:05 PM or as 14:05.
                                if(DeviceInfo.countryId.equals("1")) {
                                    dateF = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                    timeF = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                }else{
                                    dateF = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                    timeF = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                }

                                // Date and time are joined by a single space.
                                mTxtTime.setText(String.format("%s %s", dateF.format(mTmsp), timeF.format(mTmsp)));
                                mTxtTime.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            }

                            // Text
                            TextView mTxtMess = (TextView) convertView.findViewById(R.id.txtMess);
                            if(pushMessages.get(row).get("push_message") != null) {
                                // The message is trimmed, and unescapeQuotes is applied before it
                                // is shown.
                                mTxtMess.setText(AppUtils.unescapeQuotes(pushMessages.get(row).get("push_message").toString().trim()));
                                mTxtMess.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            }
                        }
                        break;

                    case 2://Events
                        // With no events module, the row offers a button that asks for the module.
                        // That button is shown only in this missing case.
                        if(eventsModuleIndex == -1){//MISSING
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            //Label
                            final TextView label = convertView.findViewById(R.id.textEmptyMessage);
                            label.setText(AppUtils.getStringPreference("menu_label_296", activity).replace("#bizname#", AppConfig.ThemeSettings.getBizName()));
                            label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            //Notify
                            final TextView notifyMissing = convertView.findViewById(R.id.notifyMissing);
                            notifyMissing.setBackgroundResource(R.drawable.rounded_transparent);
                            // The cast needs the rounded_transparent background to be a
                            // GradientDrawable. Only its fill colour is changed, to the accent
                            // colour.
                            GradientDrawable bg = (GradientDrawable)notifyMissing.getBackground();
                            bg.setColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
                            notifyMissing.setText(AppUtils.getStringPreference("menu_label_301", activity));
                            notifyMissing.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            // A click hides the button and switches the label to menu_label_300
                            // before the request is sent.
                            notifyMissing.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notifyMissing.setVisibility(View.GONE);
                                    label.setText(AppUtils.getStringPreference("menu_label_300", activity));
                                    // The request runs off the main thread. Its result is not
                                    // reported back, and an exception is only logged.
                                    new Thread(new Runnable() {
                                        public void run() {
                                                try {
                                                    // Sends module id "17" with customerName as it
                                                    // stands at click time, which is empty if no
                                                    // customer row was found.
                                                    ServerApi.askForModule(AppConfig.ThemeSettings.getBizId(), "17", customerName, activity);
                                                } catch (Exception e) {
                                                    if(e.getMessage() != null) {
                                                        Log.e("error", e.getMessage());
                                                    }
                                                }
                                        }}).start();
                                }
                            });
                        }else if(meetings.size() == 0){//EMPTY
                            // The module exists but has no meetings, so the empty notice uses
                            // menu_label_281.
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            //Label
                            TextView mTxtTime = (TextView) convertView.findViewById(R.id.textEmptyMessage);
                            mTxtTime.setText(AppUtils.getStringPreference("menu_label_281", activity));
                            mTxtTime.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        }else{
                            // The full event row needs meet_emp_name, meet_type_name and both
                            // timestamps in the meeting map. A missing key makes toString or
                            // Long.valueOf throw.
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_event_layout), null);

                            RelativeLayout ll = (RelativeLayout) convertView.findViewById(R.id.cellLayout);
                            ll.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            // Date
                            TextView mTxtDate = (TextView) convertView.findViewById(R.id.txtDate);

                            //Event Name
                            TextView txtEventName = (TextView) convertView.findViewById(R.id.txtEventName);

                            //Time
                            TextView mTxtTime = (TextView) convertView.findViewById(R.id.txtTime);

                            //Icons
                            ImageView mImgCalendar = (ImageView) convertView.findViewById(R.id.imgCalendar);
                            ImageView mImgClock = (ImageView) convertView.findViewById(R.id.imgClock);
                            ImageView mImgDots = (ImageView) convertView.findViewById(R.id.imgDots);

                            TextView mTxtWith = (TextView) convertView.findViewById(R.id.txtWith);
                            TextView mTxtWithValue = (TextView) convertView.findViewById(R.id.txtWithContent);
                            LinearLayout mLayout1 =(LinearLayout) convertView.findViewById(R.id.seperLine);

                            TextView mTxtEnd = (TextView) convertView.findViewById(R.id.txtEnds);
                            TextView mTxtEndValue = (TextView) convertView.findViewById(R.id.txtEndsContent);
                            LinearLayout mLayout2 =(LinearLayout) convertView.findViewById(R.id.seperLine2);

                            TextView mTxtAddrTitle = (TextView) convertView.findViewById(R.id.txtAddress);
                            TextView mTxtAddr = (TextView) convertView.findViewById(R.id.txtAddressContent);

                            mLayout1.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            mLayout2.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

                            mTxtWith.setText(AppUtils.getStringPreference("menu_label_209", activity));
                            mTxtWith.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));


                            // The name of the employee the meeting is with appears under the
                            // menu_label_209 caption.
                            mTxtWithValue.setText(meetings.get(row).get("meet_emp_name").toString().trim());
                            mTxtWithValue.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));

                            mTxtEnd.setText(AppUtils.getStringPreference("menu_label_210", activity));
                            mTxtEnd.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));

                            // The start timestamp is parsed as a long and formatted by AppUtils
                            // into a separate date and time.
                            String dateStart = AppUtils.formatDate(Long.valueOf(meetings.get(row).get("meet_start_timestamp").toString()));
                            mTxtDate.setText(dateStart);
                            mTxtDate.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            String timeStart = AppUtils.formatTime(Long.valueOf(meetings.get(row).get("meet_start_timestamp").toString()));
                            mTxtTime.setText(timeStart);
                            mTxtTime.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            String timeEnd = AppUtils.formatTime(Long.valueOf(meetings.get(row).get("meet_end_timestamp").toString()));
                            String dateEnd = AppUtils.formatDate(Long.valueOf(meetings.get(row).get("meet_end_timestamp").toString()));
                            // The end date is printed only when it differs from the start date. A
                            // same-day meeting shows "  11:30", with the two spaces, while a
                            // meeting ending on another day shows "<end date>  11:30".
                            mTxtEndValue.setText(String.format("%s  %s", dateEnd.equals(dateStart) ? "" : dateEnd, timeEnd));
                            mTxtEndValue.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));

                            mTxtAddrTitle.setText(AppUtils.getStringPreference("menu_label_86", activity));
                            mTxtAddrTitle.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));
                            // Every event row shows the business address from the theme, not an
                            // address stored with the meeting.
                            mTxtAddr.setText(AppConfig.ThemeSettings.getBizAddress());
                            mTxtAddr.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));

                            txtEventName.setText(AppUtils.unescapeQuotes(meetings.get(row).get("meet_type_name").toString().trim()));
                            txtEventName.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                            // Three theme SVGs share this URL pattern. Each is loaded with the
                            // text colour and its own size: calendar 16 by 14, clock 14 by 14,
                            // dots 20 by 4.
                            URL = String.format("%s/templates/%s/calendar.svg",
                                    AppUtils.getStringPreference("themeUrl", activity),
                                    AppConfig.ThemeSettings.getThemeName());

                            imageLoader.loadDrawableAsync(URL, "calendar.svg", mImgCalendar, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getTextColor(), 16, 14);


                            URL = String.format("%s/templates/%s/clock.svg",
                                    AppUtils.getStringPreference("themeUrl", activity),
                                    AppConfig.ThemeSettings.getThemeName());

                            imageLoader.loadDrawableAsync(URL, "clock.svg", mImgClock, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getTextColor(), 14, 14);

                            URL = String.format("%s/templates/%s/dots.svg",
                                    AppUtils.getStringPreference("themeUrl", activity),
                                    AppConfig.ThemeSettings.getThemeName());

                            imageLoader.loadDrawableAsync(URL, "dots.svg", mImgDots, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getTextColor(), 20, 4);
                        }
                        break;

                    case 4:
                    //Coupons
                        if(couponsModuleIndex == -1){//MISSING
                            // This is the same missing-module notice as the events case, using
                            // menu_label_297 and module id "26".
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            //Label
                            final TextView label = convertView.findViewById(R.id.textEmptyMessage);
                            label.setText(AppUtils.getStringPreference("menu_label_297", activity).replace("#bizname#", AppConfig.ThemeSettings.getBizName()));
                            label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            //Notify
                            final TextView notifyMissing = convertView.findViewById(R.id.notifyMissing);
                            notifyMissing.setBackgroundResource(R.drawable.rounded_transparent);
                            GradientDrawable bg = (GradientDrawable)notifyMissing.getBackground();
                            bg.setColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
                            notifyMissing.setText(AppUtils.getStringPreference("menu_label_301", activity));
                            notifyMissing.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            notifyMissing.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notifyMissing.setVisibility(View.GONE);
                                    label.setText(AppUtils.getStringPreference("menu_label_300", activity));
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                // Sends module id "26" with customerName as it is at
                                                // click time.
                                                ServerApi.askForModule(AppConfig.ThemeSettings.getBizId(), "26", customerName, activity);
                                            } catch (Exception e) {
                                                if(e.getMessage() != null) {
                                                    Log.e("error", e.getMessage());
                                                }
                                            }
                                        }}).start();
                                }
                            });
                        }else if(coupons.get(0).get("recordID").equals("error")){// EMPTY
                            // A first entry with recordID "error" is treated as no coupons, and
                            // the empty notice uses menu_label_282.
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            TextView label = convertView.findViewById(R.id.textEmptyMessage);
                            label.setText(AppUtils.getStringPreference("menu_label_282", activity));
                            label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        }else{
                            // While cached, the strip is returned unchanged, so its time-left
                            // texts are not recomputed until a click clears couponsView.
                            if(couponsView != null){
                                return couponsView;
                            }
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_coupon_layout), null);
                            HorizontalScrollView ll = convertView.findViewById(R.id.cellLayout);
                            ll.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            LinearLayout mCouponLL = (LinearLayout) convertView.findViewById(R.id.couponContainer);

                            for(int x =0;x<coupons.size();x++){
                                final HashMap<String, String> couponData = coupons.get(x);
                                // Each coupon card uses the inflater saved in onCreateView and is
                                // added to the strip's couponContainer in list order.
                                View coupunLayout = layoutInflater.inflate(R.layout.personal_zone_one_coupon, null);
                                ImageView couponImage = (ImageView) coupunLayout.findViewById(R.id.couponImage);
                                TextView txtTimeLeft = (TextView) coupunLayout.findViewById(R.id.txtTimeLeft);
                                // The URL is <base>/bizImages/<cuponImage>. The image is loaded at
                                // 150 by 150 and cached under bizImages/<bizId>.
                                String pictureURL = String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", activity), couponData.get("cuponImage").trim());
                                pictureURL = AppUtils.resolveImageUrl(pictureURL, couponData.get("cuponImage").trim());
                                //Load
                                imageLoader.loadImageOptional(pictureURL, activity, couponImage, String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()), 150, 150, true);
                                //Time Left
                                String enddate = couponData.get("enddate").trim();
                                // Time left runs from now to the coupon's end date. It is shown in
                                // the largest whole unit of minutes, hours or days.
                                Calendar daybegin = Calendar.getInstance();
                                Calendar dayend = Calendar.getInstance();

                                Date date = daybegin.getTime();
                                // The end date has no time part, so it is read as midnight at the
                                // start of that day in the default zone.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                                try {
                                    // If parsing fails, date stays at now, the difference is about
                                    // zero, and the menu_label_122 text is kept.
                                    date = sdf.parse(enddate);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }
                                dayend.setTime(date);
                                String timeLeft = AppUtils.getStringPreference("menu_label_122", activity);
                                // Milliseconds become whole minutes through long division, so the
                                // rounding has nothing left to round: 119,999 ms gives 1 minute.
                                long timeRemaining = Math.round(((dayend.getTimeInMillis() - daybegin.getTimeInMillis()) / 1000) / 60);
                                // A difference of zero or less keeps the menu_label_122 text. For
                                // example, 2 days and 5 hours is 3180 minutes, which becomes 53
                                // hours and then 2, shown as "2 Days Left".
                                if (timeRemaining > 0) {
                                    String suffix = timeRemaining > 1 ? "s" : "";
                                    timeLeft = String.format("%s Minute%s Left", timeRemaining, suffix);
                                    if (timeRemaining >= 60) {
                                        // Each step truncates, so 119 minutes shows as "1 Hour
                                        // Left" and 47 hours as "1 Day Left".
                                        timeRemaining = Math.round(timeRemaining / 60);
                                        suffix = timeRemaining > 1 ? "s" : "";
                                        timeLeft = String.format("%s Hour%s Left", timeRemaining, suffix);
                                        if (timeRemaining >= 24) {
                                            timeRemaining = Math.round(timeRemaining / 24);
                                            suffix = timeRemaining > 1 ? "s" : "";
                                            timeLeft = String.format("%s Day%s Left", timeRemaining, suffix);
                                        }
                                    }
                                }
                                txtTimeLeft.setText(String.format("%s", timeLeft));
                                txtTimeLeft.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                                coupunLayout.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Both caches are dropped before leaving, so the strip and
                                        // the offer are rebuilt when the list is shown again.
                                        couponsView = null;
                                        offerView=null;
                                        Bundle bundle = new Bundle();
                                        bundle.putString("Label", couponData.get("cuponHeader").trim());
                                        bundle.putString("Layout", "coupon");
                                        bundle.putString("ms_view_type", "Coupons_Info");
                                        // The coupon strip passes workingOnLocal 1 with its local
                                        // map. The offer button passes 0 with a map copied from
                                        // the server JSON.
                                        bundle.putInt("workingOnLocal", 1);
                                        bundle.putSerializable("coupon_data", couponData);
                                        BaseActivity mActivity = (BaseActivity) getActivity();
                                        mActivity.showFragment(bundle);
                                    }
                                });
                                mCouponLL.addView(coupunLayout);
                            }
                            // The cast needs the root of the coupon layout to be a LinearLayout.
                            couponsView = (LinearLayout) convertView;
                        }
                        break;

                    case 6://Chat
                        if(chatModuleIndex == -1){//MISSING
                            // This is the same missing-module notice again, with menu_label_299
                            // and module id "7".
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_missing_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            //Label
                            final TextView label = convertView.findViewById(R.id.textEmptyMessage);
                            label.setText(AppUtils.getStringPreference("menu_label_299", activity).replace("#bizname#", AppConfig.ThemeSettings.getBizName()));
                            label.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            //Notify
                            final TextView notifyMissing = convertView.findViewById(R.id.notifyMissing);
                            notifyMissing.setBackgroundResource(R.drawable.rounded_transparent);
                            GradientDrawable bg = (GradientDrawable)notifyMissing.getBackground();
                            bg.setColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
                            notifyMissing.setText(AppUtils.getStringPreference("menu_label_301", activity));
                            notifyMissing.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            notifyMissing.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    notifyMissing.setVisibility(View.GONE);
                                    label.setText(AppUtils.getStringPreference("menu_label_300", activity));
                                    new Thread(new Runnable() {
                                        public void run() {
                                            try {
                                                ServerApi.askForModule(AppConfig.ThemeSettings.getBizId(), "7", customerName, activity);
                                            } catch (Exception e) {
                                                if(e.getMessage() != null) {
                                                    Log.e("error", e.getMessage());
                                                }
                                            }
                                        }}).start();
                                }
                            });
                        }else if(chatMessages.size() == 0){//EMPTY
                            // The chat module exists but there are no messages, so the empty
                            // notice uses menu_label_291.
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_empty_layout), null);
                            convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            TextView mTxtTime = (TextView) convertView.findViewById(R.id.textEmptyMessage);
                            mTxtTime.setText(AppUtils.getStringPreference("menu_label_291", activity));
                            mTxtTime.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        }else{
                            Date mTmsp = null;
                            convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_chat_layout), null);

                            LinearLayout ll = (LinearLayout) convertView.findViewById(R.id.cellLayout);
                            ll.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

                            TextView mTxtTime = (TextView) convertView.findViewById(R.id.txtTime);
                            // The time is read and printed exactly as for push rows: as UTC, in
                            // the default zone, with the country-dependent formats.
                            if(chatMessages.get(row).get("msg_time") != null) {
                                String TmStp = chatMessages.get(row).get("msg_time").toString().trim();
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                                formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
                                try {
                                    mTmsp = formatter.parse(TmStp);
                                } catch (ParseException e) {
                                    e.printStackTrace();
                                }

                                SimpleDateFormat dateF, timeF;
                                if(DeviceInfo.countryId.equals("1")) {
                                    dateF = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                                    timeF = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                                }else{
                                    dateF = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                                    timeF = new SimpleDateFormat("HH:mm", Locale.getDefault());
                                }

                                mTxtTime.setText(String.format("%s %s", dateF.format(mTmsp), timeF.format(mTmsp)));
                                mTxtTime.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            }

                            TextView mTxtMess = (TextView) convertView.findViewById(R.id.txtMess);
                            if(chatMessages.get(row).get("msg_text") != null) {
                                mTxtMess.setText(AppUtils.unescapeQuotes(chatMessages.get(row).get("msg_text").toString().trim()));
                                mTxtMess.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            }

                            ImageView imgButton = (ImageView) convertView.findViewById(R.id.imgButton);

                            // msg_sent must be present. A value of "1" shows the business icon.
                            // Otherwise a non-blank msg_cust_id shows that customer's large
                            // picture, and with neither the image view keeps its layout default.
                            if(chatMessages.get(row).get("msg_sent").toString().equals("1")) {
                                try {
                                    String imgPath = AppUtils.getStringPreference("paptapUrl", activity);
                                    imgPath = String.format("%s/icon/%s", imgPath, AppConfig.ThemeSettings.getBizIcon());
                                    imgPath = AppUtils.resolveImageUrl(imgPath, AppConfig.ThemeSettings.getBizIcon());
                                    imageLoader.loadImageWithPlaceholder(imgPath, activity, imgButton, String.format("customers/%s", AppConfig.ThemeSettings.getBizId()), 30, 30, R.drawable.nopicture);
                                }catch(Exception ee){
                                    ee.printStackTrace();
                                }
                            }else if(!chatMessages.get(row).get("msg_cust_id").toString().trim().equals("")){
                                try {
                                    String imgPath = AppUtils.getStringPreference("paptapUrl", activity);
                                    // The same user_ to user_big_ swap as the customer card is
                                    // done twice, once for the path and once for resolveImageUrl.
                                    imgPath = String.format("%s/cust_pic/%s/%s", imgPath, AppConfig.ThemeSettings.getBizId(), chatMessages.get(row).get("cust_pic").toString().replace("user_", "user_big_") );
                                    imgPath = AppUtils.resolveImageUrl(imgPath, chatMessages.get(row).get("cust_pic").toString().replace("user_", "user_big_"));
                                    imageLoader.loadImageWithPlaceholder(imgPath, activity, imgButton, String.format("customers/%s", AppConfig.ThemeSettings.getBizId()), 30, 30, R.drawable.nopicture);
                                }catch (Exception ee){
                                    ee.printStackTrace();
                                }
                            }
                        }
                        break;
                    case 3://Offer
                        // A cached offer row is returned as it is, and its running timer keeps
                        // updating the views inside it.
                        if(offerView != null){
                            return offerView;
                        }
                        convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_offer_layout), null);
                        // The root of the offer layout must be a RelativeLayout, and it becomes
                        // the cached offerView.
                        RelativeLayout ll = (RelativeLayout) convertView;
                        ll.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

                        //Image
                        ImageView offerImage = (ImageView) convertView.findViewById(R.id.cuponImage);
                        ImageView imgArrtow = convertView.findViewById(R.id.imgArrtow);

                        //txtHeader
                        TextView txtHeader= convertView.findViewById(R.id.cuponHeader);

                        //txtType
                        TextView txtType= convertView.findViewById(R.id.cuponType);

                        //txtShortDesc
                        TextView txtShortDesc= convertView.findViewById(R.id.cuponShortDescription);

                        //Button_Details
                        TextView txtButtonDetails= convertView.findViewById(R.id.moreDetails);

                        TextView epiredTitle = (TextView)ll.findViewById(R.id.epiredTitle);
                        RelativeLayout detailsButton = (RelativeLayout)ll.findViewById(R.id.detailsButton);

                        LinearLayout clockLayout = (LinearLayout)ll.findViewById(R.id.clockLayout);
                        LinearLayout clockSepLine = ll.findViewById(R.id.clockSepLine);

                        TextView day = (TextView)ll.findViewById(R.id.day);
                        TextView hour = (TextView)ll.findViewById(R.id.hour);
                        TextView min = (TextView)ll.findViewById(R.id.min);
                        TextView sec = (TextView)ll.findViewById(R.id.sec);

                        TextView dayLabel = (TextView)ll.findViewById(R.id.dayLabel);
                        TextView hourLabel = (TextView)ll.findViewById(R.id.hourLabel);
                        TextView minLabel = (TextView)ll.findViewById(R.id.minLabel);
                        TextView secLabel = (TextView)ll.findViewById(R.id.secLabel);

                        TextView dots1 = (TextView)ll.findViewById(R.id.dots1);
                        TextView dots2 = (TextView)ll.findViewById(R.id.dots2);
                        TextView dots3 = (TextView)ll.findViewById(R.id.dots3);

                        day.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        hour.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        min.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        sec.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                        dayLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        hourLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        minLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        secLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                        dots1.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        dots2.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                        dots3.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                        dayLabel.setText(AppUtils.getStringPreference("menu_label_284", activity));
                        hourLabel.setText(AppUtils.getStringPreference("menu_label_285", activity));
                        minLabel.setText(AppUtils.getStringPreference("menu_label_286", activity));
                        secLabel.setText(AppUtils.getStringPreference("menu_label_287", activity));

                        // The clock's background drawable keeps its shape and is recoloured to the
                        // background colour through an SRC_IN filter.
                        clockLayout.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()), PorterDuff.Mode.SRC_IN);

                        epiredTitle.setText(AppUtils.getStringPreference("menu_label_283", activity));
                        epiredTitle.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                        clockSepLine.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                        // Holds the milliseconds until the offer ends. It stays 0 when the JSON
                        // lacks a field, and a CountDownTimer started with 0 or less calls
                        // onFinish at once.
                        long timerSeconds = 0;
                        try {
                            JSONArray offers = null;
                            // The offers value is parsed again from its string form. Android's
                            // getString turns an array value into JSON text, so this works whether
                            // the server sent an array or a string that holds one.
                            offers = new JSONArray(responseData.getString("offers"));
                            final JSONObject indexResponse = offers.getJSONObject(0);
                            //txtHeader
                            txtHeader.setText(String.format("%s", AppUtils.unescapeQuotes(indexResponse.getString("cuponHeader").trim())));
                            txtHeader.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                            //txtType
                            txtType.setText(String.format("%s", indexResponse.getString("cuponType").trim()));
                            txtType.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                            //txtShortDesc
                            txtShortDesc.setText(String.format("%s", AppUtils.unescapeQuotes(indexResponse.getString("shortDescription").trim())));
                            txtShortDesc.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                            //Button_Details
                            txtButtonDetails.setText(AppUtils.getStringPreference("menu_label_288", activity));
                            txtButtonDetails.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                            detailsButton.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                            // The details button copies the offer into a string map, clears both
                            // caches, and opens the coupon screen through the activity.
                            detailsButton.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Bundle bundle = new Bundle();
                                    try {
                                        couponsView=null;
                                        offerView=null;
                                        HashMap<String, String> pairs = new HashMap<>();
                                        // Every key of the offer object is copied with getString,
                                        // so nested values arrive as their JSON text.
                                        Iterator<String> keys = indexResponse.keys();
                                        while( keys.hasNext() ){
                                            String key = keys.next();
                                            pairs.put(key, indexResponse.getString(key));
                                        }
                                        bundle.putString("Label", indexResponse.getString("cuponHeader").trim());
                                        bundle.putString("Layout", "coupon");
                                        bundle.putString("ms_view_type", "Coupons_Info");
                                        bundle.putInt("workingOnLocal", 0);
                                        bundle.putSerializable("coupon_data", pairs);
                                        BaseActivity mActivity = (BaseActivity) getActivity();
                                        mActivity.showFragment(bundle);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                            });

                            // Image
                            String pictureURL = String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", activity), indexResponse.getString("cuponImage").trim());
                            pictureURL = AppUtils.resolveImageUrl(pictureURL, indexResponse.getString("cuponImage").trim());
                            // The offer image uses the coupon URL pattern at 300 by 188, cached
                            // under bizImages/<bizId>.
                            imageLoader.loadImageOptional(pictureURL, activity, offerImage, String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()), 300, 188, true);

                            // Arrow
                            String arrowUrl = String.format("%s/templates/%s/right.svg",
                                    AppUtils.getStringPreference("themeUrl", activity),
                                    AppConfig.ThemeSettings.getThemeName());

                            // The arrow icon gets the background colour, because it sits on the
                            // button that is filled with the text colour.
                            imageLoader.loadDrawableAsync(arrowUrl, "right.svg", imgArrtow, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getBackgroundColor(), 15, 15);


                            Calendar daybegin = Calendar.getInstance();
                            Calendar dayend = Calendar.getInstance();

                            Date date = daybegin.getTime();
                            // The end date is extended to 23:59:59, so the offer counts down to
                            // the last second of that day in the default zone. Coupons, by
                            // contrast, count to the start of their end date.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                            try {
                                date = sdf.parse(String.format("%s 23:59:59", indexResponse.getString("enddate")));
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            dayend.setTime(date);

                            // A past end date gives a negative value, so the timer below finishes
                            // at once and the row shows the expired state.
                            timerSeconds = dayend.getTimeInMillis() - daybegin.getTimeInMillis();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // A rebuilt row replaces the countdown of the row before it.
                        if (offerTimer != null) offerTimer.cancel();
                        // Ticks once a second, for the whole duration computed above.
                        offerTimer = new CountDownTimer(timerSeconds, 1000) {
                            @Override
                            public void onFinish() {
                                // On finish all four fields read 00 at half opacity, and the title
                                // switches to the same menu_label_122 text that coupons use.
                                hour.setText("00");
                                min.setText("00");
                                sec.setText("00");
                                day.setText("00");
                                hour.setAlpha(0.5f);
                                min.setAlpha(0.5f);
                                sec.setAlpha(0.5f);
                                day.setAlpha(0.5f);
                                epiredTitle.setText(AppUtils.getStringPreference("menu_label_122", activity));
                            }

                            @Override
                            public void onTick(long millisUntilFinished) {

                                // Each field is taken from the milliseconds left. For 90,061,000
                                // ms: seconds 90061 % 60 = 1, minutes 1501 % 60 = 1, hours 25 % 24
                                // = 1, days 1, shown as 01 01 01 01.
                                int allTimeSeconds = (int) (millisUntilFinished / 1000);
                                int seconds = allTimeSeconds % 60;
                                int minutes = (int) (millisUntilFinished / 60000 % 60);
                                int hours = (int) (millisUntilFinished / (60000 * 60) % 24);
                                int days = (int) (millisUntilFinished / (60000 * 60 * 24));
                                hour.setText(String.format("%02d", hours));
                                min.setText(String.format("%02d", minutes));
                                sec.setText(String.format("%02d", seconds));
                                day.setText(String.format("%02d", days));
                            }
                        }.start();
                        // Cached so that later binds reuse this row and its running timer.
                        offerView = (RelativeLayout)ll;
                        break;
                    default:
                        // Only section 5 has no case here. It reports zero rows, so this generic
                        // row appears only if that count changes.
                        convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.menu_item), null);
                        TextView txtButton = (TextView) convertView.findViewById(R.id.txtButton);
                        txtButton.setText("Section " + section + " Row " + row);
                } // end_switch
                return convertView;
            }

            @Override
            public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
                // Headers are recycled by their view type, the parity of the section, so a reused
                // header may carry another section's settings.
                if (convertView == null) {
                    convertView = activity.getLayoutInflater().inflate(getResources().getLayout(R.layout.personal_zone_section_layout), null);
                }


                TextView txtextSectionName = (TextView) convertView.findViewById(R.id.textSectionName);
                TextView btnShowAll = (TextView) convertView.findViewById(R.id.btn_show_all);
                // Background, visibility and text are reset on every bind, because a recycled
                // header may have hidden the button or relabelled it for another section.
                btnShowAll.setBackgroundResource(R.drawable.rounded_transparent);
                GradientDrawable bg = (GradientDrawable)btnShowAll.getBackground();
                bg.setColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

                btnShowAll.setVisibility(View.VISIBLE);
                btnShowAll.setText(AppUtils.getStringPreference("menu_label_279", activity));

                switch(section) {
                    case 0://Customer
                        break;
                    case 1://Push
                        txtextSectionName.setText(AppUtils.getStringPreference("menu_label_274", activity));
                        if(pushMessages.size() == 0){
                            btnShowAll.setVisibility(View.GONE);
                        }else {
                            btnShowAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The push show-all button opens menu item 0 with id "29", not
                                    // an index looked up from the theme.
                                    openMenuItem(0, "29");
                                }
                            });
                        }
                        break;
                    case 2://Events
                        txtextSectionName.setText(AppUtils.getStringPreference("menu_label_275", activity));
                        if(meetings.size() == 0){
                            // With no meetings the button text switches to menu_label_292, but the
                            // button still opens the events module.
                            btnShowAll.setText(AppUtils.getStringPreference("menu_label_292", activity));
                        }
                        if(eventsModuleIndex == -1){
                            btnShowAll.setVisibility(View.GONE);
                        }else {
                            btnShowAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openMenuItem(eventsModuleIndex, "17");
                                }
                            });
                        }
                        break;
                    case 3://Offer
                        txtextSectionName.setText(AppUtils.getStringPreference("menu_label_276", activity));
                        btnShowAll.setVisibility(View.GONE);
                        break;
                    case 4:
                        txtextSectionName.setText(AppUtils.getStringPreference("menu_label_114", activity)); //Coupons
                        // Uses the same "error" marker as the coupon row to choose menu_label_293.
                        if(coupons.get(0).get("recordID").equals("error")){
                            btnShowAll.setText(AppUtils.getStringPreference("menu_label_293", activity));
                        }
                        if(couponsModuleIndex == -1){
                            btnShowAll.setVisibility(View.GONE);
                        }else {
                            btnShowAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The caches are cleared here as well, so returning from the
                                    // coupons module rebuilds the strip and the offer.
                                    couponsView = null;
                                    offerView = null;
                                    openMenuItem(couponsModuleIndex, "26");
                                }
                            });
                        }
                        break;
                    case 5:
                        txtextSectionName.setText(AppUtils.getStringPreference("menu_label_277", activity));
                        break;
                    case 6:
                        txtextSectionName.setText(AppUtils.getStringPreference("menu_label_278", activity));
                        if(chatMessages.size() == 0){
                            // An empty chat relabels the button to menu_label_295, but it still
                            // opens the chat module.
                            btnShowAll.setText(AppUtils.getStringPreference("menu_label_295", activity));
                        }
                        if(chatModuleIndex == -1){
                            btnShowAll.setVisibility(View.GONE);
                        }else {
                            btnShowAll.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    openMenuItem(chatModuleIndex, "7");
                                }
                            });
                        }
                        break;
                }
                // The colours are inverted against the rows: the title takes the background colour
                // on a bar filled with the text colour.
                txtextSectionName.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                btnShowAll.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

                convertView.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                return convertView;
            }

            @Override
            public boolean hasSectionHeader(int section) {
                // Sections 0 and 5 have no header. The offer header appears only under the same
                // rule as its row count, so a missing offer hides the whole section.
                switch (section) {
                    case 0: //Customer
                        return false;
                    case 3://Offer
                        try {
                            if(!responseData.getString("offers").equals("")) {
                                return true;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        return false;
                    case 5: //OrderStatus
                        return false;
                }
                return true;
            }

            @Override
            public int getSectionHeaderViewType(int section) {
                // Even and odd sections get different header view types, so a header is reused
                // only by a section of the same parity.
                return section % 2;
            }

            @Override
            public int getSectionHeaderViewTypeCount() {
                return 2;
            }

            @Override
            public int getSectionCount() {
                // Must match the section numbers 0 to 6 that the other adapter methods switch on.
                return 7;
            }

            @Override
            public void onRowClick(AdapterView<?> parent, View view, int section, int row, long id) {
                // Only push, event and chat rows react to a click. The super call runs first for
                // every row.
                super.onRowClick(parent, view, section, row, id);
                Intent intent = null;
                Bundle args = null;
                switch (section) {
                    case 0: //Customer
                        break;
                    case 1://Push
                        if (pushMessages.size() == 0) break; // the placeholder row of an empty section
                        intent = new Intent(activity, ActionPopUp.class);
                        args = new Bundle();
                        // The push map must hold push_header, push_html, push_message,
                        // push_in_server and push_id, because toString is called on each one.
                        args.putString("Label", pushMessages.get(row).get("push_header").toString());
                        args.putString("Layout", "push");
                        args.putString("html", pushMessages.get(row).get("push_html").toString());
                        args.putString("push_message", pushMessages.get(row).get("push_message").toString());
                        args.putString("push_in_server", pushMessages.get(row).get("push_in_server").toString());
                        args.putString("push_id", pushMessages.get(row).get("push_id").toString());
                        intent.putExtras(args);
                        startActivity(intent);
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                        break;
                    case 2://Events
                        if(meetings.size()!=0) {
                            // The guard skips the placeholder row. A real event row expands or
                            // collapses its details.
                            toggleDetails(parent, view);
                        }
                        break;
                    case 3://Offer
                        break;
                    case 4:
                        break;
                    case 5:
                        break;
                    case 6://Chat
                        if(chatMessages.size() != 0) {
                            // Any real chat row opens the chat module as a whole, not the clicked
                            // message.
                            openMenuItem(chatModuleIndex, "7");
                        }
                        break;
                }
            }
        };

        // With no dividers, a transparent cache hint and no scroll bar, the themed rows join
        // without lines in between.
        listView.setAdapter(adapter);
        listView.getListView().setDividerHeight(0);
        listView.getListView().setCacheColorHint(Color.parseColor("#00000000"));
        listView.getListView().setVerticalScrollBarEnabled(false);
        listView.getListView().setDivider(getResources().getDrawable(R.drawable.transperent_color));
        // A new list view is added each time populateList runs.
        list.addView(listView);

        ((BaseActivity)this.getActivity()).dismissProgress();
    }

    /**
     * Sets the header and the background overlay, then either fetches the server answer on a
     * worker thread or builds the list from local data at once.
     */
    public void loadData() {
        setHeaderTitle(bizModName);
        LinearLayout overlay = (LinearLayout)rootView.findViewById(R.id.overlay);
        // Background type "2" adds an overlay in the accent colour whose alpha is the theme's
        // string value parsed as a float.
        if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
            overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getAccentColor()));
            overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
        }

        // Without a network the server call is skipped and the list is built at once from the
        // local tables. responseData then stays empty, so no offer is shown.
        if(AppUtils.isNetworkAvailable(this.activity)) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        // Both strings are taken from the activity's app state and sent with the
                        // request.
                        String orders = ((BaseActivity)activity).appState.getOrders(custId);
                        String offers = (((BaseActivity)activity).appState).getOffers();
                        // The answer replaces responseData on the worker thread. The list reads it
                        // only after the handler receives message 1.
                        responseData = ServerApi.getPersonalZone(AppConfig.ThemeSettings.getBizId(), "", orders, offers, activity);
                        // Message 1 makes the handler store the data and build the list.
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        if(e.getMessage() != null){
                            Log.e("error", e.getMessage());
                        }
                        // The handler shows this text on message 0, then dismisses the progress
                        // dialog and goes back.
                        errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
                        handler.sendEmptyMessage(0);
                    }
                }
            }).start();

        }else{
            // Offline, the list is built on the calling thread, straight from local data.
            populateList();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 123 (the customer form saved) means the customer card is redrawn from the local table.
        if(resultCode == 123){
            updateCustomerCard();
        }
    }

    /** The offer's countdown stops with its row; a new view builds the row and its countdown again. */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (offerTimer != null) offerTimer.cancel();
        offerView = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootView, activity, layoutInflater, sqlRunner, customerId and imageLoader are all set
        // before loadData, because loadData and the rows it builds use them.
        View v = inflater.inflate(R.layout.frame_personal_zone, container, false);
        rootView = v;
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        sqlRunner = new DatabaseHelper(activity);
        // The device id serves as the customer id, both in the customer query and in the chat
        // lookup.
        this.customerId = DeviceInfo.deviceId;
        this.imageLoader = new ImageLoader(activity);

        // readArguments runs before loadData, which then starts the load.
        readArguments();
        loadData();
        return v;
    }

    /**
     * Holds the fragment only through a weak reference, so a queued message does not keep it alive
     * after it is gone.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<PersonalZone_Fragment> fragmentRef;
        public FragmentHandler(PersonalZone_Fragment fragmentInstance) {
            this.fragmentRef = new WeakReference<>(fragmentInstance);
        }

        @Override
        public void handleMessage(Message msg) {
            // Either the reference is cleared or there is no activity; both drop the message.
            PersonalZone_Fragment fragment = this.fragmentRef.get();
            // An answer that arrives after the screen was left finds no activity: it is dropped.
            if (fragment != null && fragment.getActivity() != null) {
                if (msg.what == 0) {
                    // On message 0 the error toast is shown, the progress dialog is dismissed, and
                    // the screen goes back.
                    AppUtils.showToast(fragment.activity,
                            (ViewGroup) fragment.rootView.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
                    ((BaseActivity) fragment.getActivity()).dismissProgress();
                    ((BaseActivity) fragment.getActivity()).goBack(true);
                }

                // Each block below has its own try, so a missing or malformed key skips only that
                // part, and populateList still runs at the end.
                if (msg.what == 1) {

                    // Push
                    JSONArray rows = null;
                    try {
                        // A non-empty "push" value is itself a JSON string whose "rows" array is
                        // saved through the app state.
                        if(!fragment.responseData.getString("push").equals("")) {
                            JSONObject contentPush = new JSONObject(fragment.responseData.getString("push"));
                            rows = contentPush.getJSONArray("rows");
                            // Save Push
                            ((BaseActivity)fragment.getActivity()).appState.savePushMessages(rows);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // ChatHistory
                    JSONArray conv_rows = null;
                    try {
                        if(!fragment.responseData.getString("messages").equals("")) {
                            JSONObject contentMessages = new JSONObject(fragment.responseData.getString("messages"));
                            conv_rows = contentMessages.getJSONArray("rows");

                            // Only each conversation's chat_data array is kept. It is stored as
                            // null when the key is missing or is not an array.
                            JSONObject jsonObject; ArrayList<HashMap<String, Object>> listdata = new ArrayList<HashMap<String, Object>>(); HashMap<String, Object> row;
                            for (int x = 0; x < conv_rows.length(); x++) {
                                jsonObject = conv_rows.getJSONObject(x);
                                row = new HashMap<String, Object>();
                                try { // might be null
                                    row.put("chat_data", jsonObject.getJSONArray("chat_data"));
                                } catch (JSONException e) {
                                    row.put("chat_data", null);
                                }
                                listdata.add(row);
                            }

                            ((BaseActivity)fragment.getActivity()).appState.saveChatHistory(listdata, fragment.activity);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Meetings
                    JSONObject row;
                    try {
                        // Mirrors the server's meetings into tbl_events: each row is inserted or
                        // replaced, and then this business's rows that were not received are
                        // deleted.
                        if(!fragment.responseData.getString("meetings").equals("")) {
                            JSONObject json = new JSONObject(fragment.responseData.getString("meetings"));
                            rows = json.getJSONArray("rows");

                            List<String> meet_id = new ArrayList<String>();
                            for (int i = 0; i < rows.length(); i++) {
                                row = rows.getJSONObject(i);
                                Iterator<String> iter = row.keys();
                                HashMap<String, Object> map = new HashMap<String, Object>();
                                while (iter.hasNext()) {
                                    String key = iter.next();
                                    map.put(key, row.get(key));
                                }
                                // Ids pass through the same literal conversion as the insert, so
                                // the delete list matches the stored values.
                                meet_id.add(sqlNumberLiteral(map.get("meet_id")));
                                String sql;
                                // Numeric columns go through sqlNumberLiteral and text columns are
                                // quoted with single quotes doubled. meet_emp_name, meet_type_name
                                // and meet_cust_name must be present, because toString is called
                                // on them.
                                sql = String.format(
                                        "insert or replace into tbl_events (meet_id, meet_biz_id, meet_emp_id , meet_emp_name , meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name) values (%s,%s,%s,'%s',%s,'%s','%s','%s','%s')",
                                        sqlNumberLiteral(map.get("meet_id")),
                                        fragment.bizId,
                                        sqlNumberLiteral(map.get("meet_emp_id")),
                                        map.get("meet_emp_name").toString().replace("'", "''"),
                                        sqlNumberLiteral(map.get("meet_type_id")),
                                        map.get("meet_type_name").toString().replace("'", "''"),
                                        String.valueOf(map.get("meet_start_timestamp")).replace("'", "''"),
                                        String.valueOf(map.get("meet_end_timestamp")).replace("'", "''"),
                                        map.get("meet_cust_name").toString().replace("'", "''"));
                                fragment.sqlRunner.executeSql(sql);
                            }
                            // An empty rows array sends no delete, so local events stay. With ids
                            // 4 and 9 the statement is "delete from tbl_events where meet_id not
                            // in (4,9) and meet_biz_id=<bizId>".
                            if (meet_id.size() > 0) {
                                String ids = AppUtils.joinWithSeparator(meet_id, ",");
                                String sql = String.format("delete from tbl_events where meet_id not in (%s) and meet_biz_id=%s", ids, fragment.bizId);
                                fragment.sqlRunner.executeSql(sql);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    //Coupons Check if expired
                    JSONArray array = null;
                    try {
                        // A missing key or an empty array throws here, and the catch skips only
                        // the coupon update.
                        array = new JSONArray(fragment.responseData.getString("coupons"));

                        // When the first recordID is "0" nothing is updated. Otherwise each entry
                        // writes its redeem_date to the local coupon with the same redeem_code.
                        if(!array.getJSONObject(0).getString("recordID").equals("0")) {
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject subitem = array.getJSONObject(i);
                                String update_sql = String.format("update tbl_coupons set redeem_date='%s' where redeem_code = '%s'",
                                        subitem.getString("redeem_date").replace("'", "''"),
                                        subitem.getString("redeem_code").replace("'", "''"));
                                fragment.sqlRunner.executeSql(update_sql);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // The list is built from the freshly written local data, together with
                    // responseData for the offer.
                    fragment.populateList();
                }
                // Reached only while the fragment is still attached, after either message has been
                // handled.
                super.handleMessage(msg);
            }
        }
    }
}
