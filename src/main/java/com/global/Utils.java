/*
 * Carries out the menu and action-bar commands of one Activity: opening a module as a fragment,
 * calling, texting, mailing or mapping the business, rating and sharing the app, claiming a
 * coupon, booking an appointment and toggling the business as a favorite. The public no-argument
 * commands can be run by name through invokeMethod, after hasMethod checks the name. Setters such
 * as setLabel, setShareMessage and setRequest must run before the commands that read those fields.
 * Work that needs the server runs on a new thread. That thread stores its outcome in resultBundle
 * or errorMessage and then posts a code to UtilsHandler, which closes the dialogs and shows the
 * result.
 */
package com.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import app.device.DeviceInfo;

import com.jaltaTix.ActionPopUp;
import com.jaltaTix.BaseActivity;
import com.c.AppConfig;
import com.c.AppConfig.ThemeSettings;
import com.c.OrderInfo;
import com.market.RatingDialog;
import com.paptap.pt120698a.R;

import devTools.ServerApi;
import devTools.AppUtils;
import devTools.AppointmentStore;
import devTools.DatabaseHelper;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils
{
    /**
     * Built when Utils is constructed, so it is tied to the looper of the constructing thread;
     * messages posted from worker threads are handled there.
     */
    private final UtilsHandler handler = new UtilsHandler(this);
    private Activity activity;
    private String customTitle;
    /**
     * Created by tapme before the favorite is saved; the handler dismisses it on any message.
     */
    private ProgressDialog progressDialog;
    private String statusMessage = "";
    /**
     * The confirmation that tapme shows when the business is already a favorite; it stays open
     * until the handler gets a result or the user presses the negative button.
     */
    private AlertDialog alertDialog;
    private String label;
    private String subject;
    private String address;
    /**
     * Written by claimCoupon's worker just before it posts successCode; the handler passes it to
     * showFragment.
     */
    Bundle resultBundle;
    OrderInfo request;
    private String shareMessage;
    private String filter;
    private View anchorView;
    /**
     * Message codes: 1 shows resultBundle and 0 shows errorMessage. tapme also posts 2 after a
     * favorite is added and 3 after one is removed.
     */
    static int successCode = 1;
    static int failureCode = 0;
    /**
     * Static, so all Utils instances share it; each worker sets it just before posting
     * failureCode, and the handler reads it when that message arrives.
     */
    private static String errorMessage;
    /**
     * Built for the biz id current at construction; tapme replaces it with one for the biz id
     * current at the tap.
     */
    private AppConfig session;
    final int modeDefault = 0;
    final int modeSecondary =1;
    final int modeTertiary = 2;

    public Utils(Activity activity)
    {
        init(activity, null);
    }

    public Utils(Activity activity, OrderInfo request)
    {
        init(activity, request);
    }

    private void init(Activity activity,OrderInfo request)
    {
        this.activity = activity;
        this.session = new AppConfig(ThemeSettings.getBizId(),this.activity);
        this.request = request;

    }

    /**
     * Holds Utils only weakly, so a queued message does not keep Utils and its Activity alive; if
     * Utils is gone when the message arrives, nothing is done.
     */
    private static class UtilsHandler extends Handler
    {
        private final WeakReference<Utils> outer;

        public UtilsHandler(Utils outer)
        {
            this.outer = new WeakReference<Utils>(outer);
        }

        @Override
        public void handleMessage(Message msg)
        {
            Utils m = outer.get();
            if (m != null) {
                // Both dialogs are closed on every message, whatever the outcome, so a result
                // always ends a pending progress or confirmation dialog.
                if (m.progressDialog != null) {
                    m.progressDialog.dismiss();
                }
                if (m.alertDialog != null) {
                    m.alertDialog.dismiss();
                }
                if (msg.what == failureCode) {
                    AppUtils.showToast(m.activity, (ViewGroup) m.activity.findViewById(R.id.custom_toast_layout_id), errorMessage, "error");
                }
                // activity must be a BaseActivity here, or the cast throws.
                if (msg.what == successCode) {
                    ((BaseActivity) m.activity).showFragment(m.resultBundle);
                }
                // The favorite is recorded in the local store, a confirmation toast is shown and
                // the global flag is set, so the next tapme takes the removal path.
                if (msg.what == 2) {
                    AppointmentStore as = new AppointmentStore(m.activity);
                    as.addFavorite(ThemeSettings.getBizName(), ThemeSettings.getBizId());
                    AppUtils.showToastDialog(m.activity, (ViewGroup) m.activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_44", m.activity.getApplicationContext()), "ok", 0, true);
                    ThemeSettings.setFavorite(true);
                }
                // Mirrors code 2: it drops the local favorite and clears the flag, so the next
                // tapme adds it again.
                if (msg.what == 3) {
                    AppointmentStore as = new AppointmentStore(m.activity);
                    as.removeFavorite(ThemeSettings.getBizName(), ThemeSettings.getBizId());
                    AppUtils.showToastDialog(m.activity, (ViewGroup) m.activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_45", m.activity), "ok", 0, true);
                    ThemeSettings.setFavorite(false);
                }
                super.handleMessage(msg);
            }
        }
    }

    /**
     * Opens the customers popup; its result comes back through the activity's onActivityResult
     * under requestCode, and addAppointment passes 2.
     */
    public void openPopUp( int requestCode) {
        Intent loIntent = new Intent(activity, ActionPopUp.class);
        Bundle loBundle = new Bundle();
        loBundle.putString("Label", AppUtils.getStringPreference("menu_label_108", this.activity));
        loBundle.putString("Layout", "customers");
        loIntent.putExtras(loBundle);
        activity.startActivityForResult(loIntent, requestCode);
        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
    }

    public void setAnchorView(View view)
    {
        this.anchorView = view;
    }

    public void setRequest(OrderInfo aRequest)
    {
        this.request = aRequest;
    }
    public void setAddress(String aAddress)
    {
        this.address = aAddress;
    }

    /**
     * Turns a menu entry into a fragment bundle and shows it through BaseActivity.showFragment.
     * The module's structure, looked up by biz_mod_mod_id, supplies the level, view type and
     * structure mod id. Module 29 gets fixed values. Module 9 under a parent other than "0" takes
     * the looked-up values with that parent. A Chat view in admin mode opens as the Customers
     * module with modID 7. Any other entry copies the structure values and passes parentId
     * through.
     */
    public void openModule(final JSONObject menuData, final String parentId)
    {



        String modID = "";
        String levelNo = "";
        String viewType = "";
        String structureModId = ""; // Passed to Selected Module

        try {
            // If the lookup or a key read fails, levelNo, viewType and structureModId stay empty strings.
            JSONObject field = ThemeSettings.getModuleStructure(menuData.getString("biz_mod_mod_id"));
            levelNo = field.getString("ms_level_no");
            viewType = field.getString("ms_view_type");
            structureModId =field.getString("ms_mod_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String modName = "";

        // If this read fails, modID stays "". The else branch below then re-reads biz_mod_mod_id
        // and throws again; the final catch only logs, so no fragment is shown.
        try {
            modID = menuData.getString("biz_mod_mod_id");
            modName = menuData.getString("biz_mod_mod_name");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // These six module IDs are blocked while offline. For example, modID "24" with no network
        // shows the menu_label_230 toast and returns before any bundle is built; any other ID
        // continues offline.
        if(!AppUtils.isNetworkAvailable(activity) && (modID.equals("3") || modID.equals("4") || modID.equals("7") || modID.equals("24") || modID.equals("19") || modID.equals("9")))
        {
            AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_230",this.activity), "error");
            return;
        }

        try {
            Bundle bundle = new Bundle();

            if (modID.equals("29")) {
                bundle.putString("biz_id", ThemeSettings.getBizId());
                bundle.putString("biz_num_mod", ThemeSettings.getBizNumMod());
                bundle.putString("modID", modID);
                bundle.putString("biz_mod_mod_name",AppUtils.getStringPreference("menu_label_302",this.activity));
                bundle.putString("ms_level_no","1");
                bundle.putString("md_parent","0");
                bundle.putString("ms_view_type", "Push");
                bundle.putString("fromMenu", "1");
            } else if (modID.equals("9") && !parentId.equals("0")) {
                bundle.putString("biz_id", ThemeSettings.getBizId());
                bundle.putString("biz_num_mod", ThemeSettings.getBizNumMod());
                bundle.putString("modID", modID);
                bundle.putString("biz_mod_mod_name", modName);
                bundle.putString("ms_level_no", levelNo);
                bundle.putString("md_parent", parentId);
                bundle.putString("ms_view_type", viewType);
                bundle.putString("fromMenu", "1");
            } else {
                // a chat module is opened as the customers module when customers mode is on
                JSONObject field = ThemeSettings.getModuleStructure(menuData.getString("biz_mod_mod_id"));
                // The view type is trimmed before the comparison, so "Chat " with a trailing space
                // also matches.
                if (field.getString("ms_view_type").trim().equals("Chat") && ThemeSettings.isAdminMode()) {

                    bundle.putString("biz_id", ThemeSettings.getBizId());
                    bundle.putString("biz_num_mod", ThemeSettings.getBizNumMod());
                    bundle.putString("modID", "7");
                    bundle.putString("biz_mod_mod_name", menuData.getString("biz_mod_mod_name").trim());
                    bundle.putString("ms_level_no", "1");
                    bundle.putString("md_parent", "0");
                    bundle.putString("ms_view_type", "Customers");
                    bundle.putString("fromMenu", "1");
                } else {
                    bundle.putString("biz_id", ThemeSettings.getBizId());
                    // Unlike the other branches, biz_num_mod here is the structure's ms_mod_id,
                    // not ThemeSettings.getBizNumMod().
                    bundle.putString("biz_num_mod", structureModId);
                    bundle.putString("modID", modID);
                    bundle.putString("biz_mod_mod_name", menuData.getString("biz_mod_mod_name").trim());
                    bundle.putString("ms_level_no", field.getString("ms_level_no").trim());
                    bundle.putString("md_parent", parentId);
                    bundle.putString("ms_view_type", field.getString("ms_view_type").trim());
                    bundle.putString("fromMenu", "1");
                }
            }
            ((BaseActivity) activity).showFragment(bundle);
        } catch (Exception e) {
            // Any failure in building or showing is only logged and no fragment appears. This
            // includes a JSON key missing from menuData or the structure, and an activity that is
            // not a BaseActivity.
            if(e.getMessage() != null) Log.e("error", e.getMessage());
        }

    }

    /**
     * True when tbl_Customers holds a row for the current business and this device's id; the
     * cursor is closed before the result is returned.
     */
    public boolean hasCustomer()
    {
        boolean result = false;
        String id = DeviceInfo.deviceId;
        DatabaseHelper db = new DatabaseHelper(activity);
        Cursor cur = db.query(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",ThemeSettings.getBizId(), id));
        if(cur.getCount()!=0) result = true;
        cur.close();
        return result;
    }

    /**
     * Linear search of the coupons of bizId for recordId. Every map must carry "recordID", or the comparison
     * throws.
     */
    public boolean containsRecord(String bizId, String recordId)
    {
        boolean result = false;
        // The cast requires a BaseActivity; the list comes from queryCouponsDesc for the given
        // bizId.
        LinkedList<HashMap<String, String>> nCoupons = ((BaseActivity) activity).queryCouponsDesc(bizId);
        for(int index=0;index<nCoupons.size();index++)
        {
            if (nCoupons.get(index).get("recordID").equals(recordId))
            {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * Without a customer record or membership, the customers popup opens under request code 2.
     * Otherwise the add-event popup opens under code 1, preselecting what request names.
     */
    public void addAppointment()
    {
        if(!hasCustomer() && !ThemeSettings.isAdminMode())
        {
            openPopUp( 2);
        }
        else
        {
            // "-1" marks "not chosen": an extra is put in the bundle only when an item replaced
            // it.
            String employeeId = "-1";
            String meetingTypeId = "-1";

            // The tab bar's functions run without a request: then nothing is preselected.
            if(request != null && request.getItems().size()>0)
            {
                // Items are read in order, so a later emp_id or meet_type overrides an earlier
                // one. For example, items emp_id=12 then emp_id=15 preselect employee "15"; with
                // no meet_type item, no meeting type extra is added.
                for (JSONObject json : request.getItems())
                {
                    String oldType = meetingTypeId;
                    String oldEmployee = employeeId;
                    try {

                        if(json.get("paramName").equals("emp_id")) {
                                employeeId = json.get("paramValue").toString();
                                meetingTypeId = oldType;
                        }
                        else if(json.get("paramName").equals("meet_type")) {
                            meetingTypeId = json.get("paramValue").toString();
                            employeeId = oldEmployee;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        // On a JSON error in this item, both values go back to what they were
                        // before it, so one bad item does not change the selection.
                        meetingTypeId = oldType;
                        employeeId = oldEmployee;
                    }
                }
            }
            Intent loIntent = new Intent(activity, ActionPopUp.class);
            Bundle loBundle = new Bundle();
            loBundle.putString("Label", AppUtils.getStringPreference("menu_label_215", activity));
            loBundle.putString("Layout", "addevent");
            if(!employeeId.equals("-1")) loBundle.putString("preSelectedEmployeeId", employeeId);
            if(!meetingTypeId.equals("-1")) loBundle.putString("preSelectedMeetingTypeId", meetingTypeId);
            loIntent.putExtras(loBundle);
            // Request code 1 tells the add-event result apart from the customers popup, which is
            // opened under 2.
            activity.startActivityForResult(loIntent, 1);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    public void setCustomTitle(String title)
    {
        this.customTitle = title;
    }

    /**
     * Decides from request's currency field whether an action may be shown; request must be set
     * first. For "claimCoupon" the result is false when the business has no coupons; otherwise it
     * is true only if the first record_id item names a coupon that containsRecord finds. For
     * "addMeeting" it is true when any meeting type exists. Any other value gives false.
     */
    public boolean canShowAction()
    {
        boolean result =false;
        if(request.getCurrency().equals("claimCoupon"))
        {
            LinkedList<HashMap<String, String>> nCoupons = ((BaseActivity)activity).queryCoupons(ThemeSettings.getBizId(),"");
            if(nCoupons.size()==0) return false;
            if(request.getItems().size()>0)
            {
                for(int index = 0;index<request.getItems().size();index++)
                {
                    JSONObject json = request.getItems().get(index);
                    try {
                        if(json.getString("paramName").equals("record_id"))
                        {
                            String id = json.getString("paramValue");
                            result = containsRecord(ThemeSettings.getBizId(),id);
                            // Only the first record_id item is checked; a JSON error in an item
                            // skips to the next one.
                            break;
                        }
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        else if(request.getCurrency().equals("addMeeting"))
        {
            LinkedList<HashMap<String, String>> items = ThemeSettings.getMeetingTypes(false);
            if(items.size()!=0) return true;
        }
        return result;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }
    /**
     * Dials the business phone. Without the CALL_PHONE permission, this call only asks for it
     * under request code 3 and does not dial.
     */
    public void callme()
    {
        String phone = ThemeSettings.getBizPhone();
        if(AppUtils.isEmptyOrNull(phone)) {
            AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), String.format("%s %s", ThemeSettings.getBizName(), AppUtils.getStringPreference("menu_label_50", activity)), "error");
        }
        else
        {
            try
            {
                if (android.support.v4.content.ContextCompat.checkSelfPermission(activity, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED)
                {
                    ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.CALL_PHONE},3);
                }
                else
                {
                    // ACTION_VIEW with a tel: URI opens the dialer with the number filled in
                    // rather than placing the call.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                    String url = String.format("tel:%s",phone);
                    intent.setData(Uri.parse(url));
                    activity.startActivity(intent);
                }
            } catch (ActivityNotFoundException e) {
                AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_39", activity), "error");
            }
        }
    }
    /**
     * Takes the record_id from request's items, with the last one winning, and fetches that coupon
     * on a worker thread. Success posts successCode, and the handler shows the coupon fragment
     * from resultBundle. With no items, nothing happens at all. If no item is named record_id,
     * recordId keeps its earlier value, initially "".
     */
    public void claimCoupon()
    {
        if (this.request.getItems().size() > 0)
        {
            for (JSONObject json : this.request.getItems())
            {
                try
                {
                    if (json.getString("paramName").equals("record_id"))
                        this.recordId = json.getString("paramValue");
                }
                catch (JSONException e1)
                {
                    e1.printStackTrace();
                }
            }
            // The network check comes after recordId is set, so an offline tap still updates
            // recordId.
            if(!AppUtils.isNetworkAvailable(this.activity)) {
                AppUtils.showToast(this.activity,(ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this.activity), "error");
            } else {
                Thread commitThread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            Utils.this.resultBundle = buildCouponBundle(recordId);
                            // buildCouponBundle returns null for IO and JSON errors; raising here
                            // sends those cases down the same failure path as other exceptions.
                            if (Utils.this.resultBundle == null) throw new IOException("no coupon");
                            handler.sendEmptyMessage(successCode);
                        } catch (Exception e) {
                            if(e.getMessage() != null) Log.e("error", e.getMessage());
                            // Any failure shows the generic menu_label_85 text, not the
                            // exception's message.
                            errorMessage =AppUtils.getStringPreference("menu_label_85", activity);
                            handler.sendEmptyMessage(failureCode);
                        }
                    }
                });

                commitThread.start();
            }


        }

    }

    public void setSubject(String subject)
    {
        this.subject = subject;
    }
    public void setStatusMessage(String statusMessage)
    {
        this.statusMessage = statusMessage;
    }
    public void setLabel(String label)
    {
        this.label = label;
    }
    public void setShareMessage(String shareMessage)
    {
        this.shareMessage = shareMessage;
    }
    /**
     * getMethod finds only public methods with no parameters, inherited ones included. An unknown
     * name throws NoSuchMethodException, and an exception inside the command arrives wrapped in
     * InvocationTargetException.
     */
    public void invokeMethod(String name) throws Exception
    {
        Method method = this.getClass().getMethod(name);
        method.invoke(this);
    }

    /**
     * Set by claimCoupon on the calling thread and read by its worker thread.
     */
    String recordId = "";
    /**
     * Fetches the coupon with the given record id from the server and packs the first one returned
     * into a coupon-layout bundle. It makes a network call, so claimCoupon runs it off the UI
     * thread. An empty list throws IndexOutOfBoundsException, which is not caught here and reaches
     * claimCoupon's catch.
     */
    public Bundle buildCouponBundle(String id)
    {
        try {
            Bundle bundle = new Bundle();
            LinkedList<HashMap<String, String>> coupons = ServerApi.getCoupons(ThemeSettings.getBizId(), "", "", id, activity);
            bundle.putString("Label", coupons.get(0).get("cuponHeader").trim());
            bundle.putString("Layout", "coupon");
            bundle.putString("ms_view_type", "Coupons_Info");
            bundle.putSerializable("coupon_data", coupons.get(0));

            return bundle;
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;


    }
    /**
     * Matches on name alone, ignoring parameters, and prints each name it checks to standard
     * output until a match. A setter such as setLabel yields true here although invokeMethod
     * cannot call it, since it needs an argument.
     */
    public boolean hasMethod(String method)
    {
        Method[] methods = this.getClass().getMethods();
        boolean result = false;
        for(Method m:methods)
        {
            System.out.println(m.getName());
            if(m.getName().equals(method))
            {
                System.out.println("Method exists.");
                result = true;
                break;
            }
        }
        return  result;
    }
    /**
     * In admin mode, shows the Customers module as a fragment; this is skipped when a fragment
     * tagged "Customers" is already present, so a second tap adds no other. Otherwise it opens the
     * customers popup without asking for a result. Both paths use label, which is null until
     * setLabel runs.
     */
    public void joinclub()
    {
        if(ThemeSettings.isAdminMode())
        {
            if (((BaseActivity) activity).getSupportFragmentManager().findFragmentByTag("Customers") == null)
            {
                Bundle bundle = new Bundle();
                bundle.putString("biz_id", ThemeSettings.getBizId());
                bundle.putString("biz_num_mod", ThemeSettings.getBizNumMod());
                bundle.putString("modID", "7");
                bundle.putString("biz_mod_mod_name", this.label);
                bundle.putString("ms_level_no", "1");
                bundle.putString("md_parent", "0");
                bundle.putString("ms_view_type", "Customers");
                bundle.putString("fromMenu", "1");
                ((BaseActivity)activity).showFragment(bundle);
            }

        }
        else
        {
            Intent loIntent = new Intent(activity, ActionPopUp.class);
            Bundle loBundle = new Bundle();
            loBundle.putString("Label", this.label);
            loBundle.putString("Layout", "customers");
            loIntent.putExtras(loBundle);
            activity.startActivity(loIntent);
            activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    /**
     * Checks run in order: first a missing business email, then a missing network, and each stops
     * with its own toast. Only then is the send intent started, with a fixed subject and an empty
     * body.
     */
    public void mailme()
    {
        String email = ThemeSettings.getBizEmail();
        if(AppUtils.isEmptyOrNull(email)) {
            AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), String.format("%s %s", ThemeSettings.getBizName(), AppUtils.getStringPreference("menu_label_52", activity)), "error");
        }
        else if(!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", activity), "error");
        } else {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
                intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "App Contact Us");
                intent.setType("plain/text");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_30", activity), "error");
            }
        }
    }

    /**
     * Opens the map popup for the business address after checking that the device has a map
     * service: the Amazon maps runtime on a Kindle Fire, Google Play services on any other device.
     * A missing address, network or map service each ends with an error toast.
     */
    public void mapme()
    {

		// This local shadows the address field, which is not read here.
		String address = ThemeSettings.getBizAddress();
		if(AppUtils.isEmptyOrNull(address)) {
			AppUtils.showToast(this.activity,(ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), String.format("%s %s", ThemeSettings.getBizName(), AppUtils.getStringPreference("menu_label_53", this.activity)), "error");
		} else if(!AppUtils.isNetworkAvailable(this.activity)) {
			AppUtils.showToast(this.activity,(ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this.activity), "error");
		} else {
			if (AppUtils.isKindleFire())
			{
                if (!AppUtils.isAmazonMapsAvailable(activity))
                {
                    Log.e("amazon maps", "no maps ConnectionResult = " + com.amazon.geo.mapsv2.util.AmazonMapsRuntimeUtil.isAmazonMapsRuntimeAvailable(activity));
                    AppUtils.showToast(this.activity,(ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), "There is no map service available on this device.", "error");
                    return;
                }
                else
                {
                    Intent loIntent = new Intent(activity, ActionPopUp.class);
                    Bundle loBundle = new Bundle();
                    loBundle.putString("Address", ThemeSettings.getBizAddress());
                    loBundle.putString("Label", label);
                    loBundle.putString("Layout", "map");
                    loIntent.putExtras(loBundle);
                    this.activity.startActivity(loIntent);
                    activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    return;
                }
            }
			else {
				PackageManager pm;
				boolean app_installed;
				pm = activity.getPackageManager();

				try {
					// getApplicationInfo throws NameNotFoundException when the package is not
					// installed; that is the only signal used here.
					pm.getApplicationInfo("com.google.android.gms", 0);
					app_installed = true;
				} catch (PackageManager.NameNotFoundException e) {
					app_installed = false;
				}
				if (app_installed) {

					Intent loIntent = new Intent(activity, ActionPopUp.class);
					Bundle loBundle = new Bundle();
					loBundle.putString("Address", ThemeSettings.getBizAddress());
					loBundle.putString("Label", label);
					loBundle.putString("Layout", "map");
					loIntent.putExtras(loBundle);
					this.activity.startActivity(loIntent);
					activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
					return;
				}
				AppUtils.showToast(this.activity,(ViewGroup) this.activity.findViewById(R.id.custom_toast_layout_id), "This module won't run without Google Play Services installed", "error");
				return;
			}
		}
    }

    /**
     * When the user_id meta-data is non-zero, opens the app's store page, which is the Amazon
     * store on a Kindle Fire. When it is 0, the default, it shows the in-app rating dialog
     * instead.
     */
    public void rateme()
    {
        String url = String.format("market://details?id=%s", this.activity.getPackageName());
        if (AppUtils.isKindleFire())
            url = String.format("amzn://apps/android?p=%s", this.activity.getPackageName());

        // The meta-data value must parse as an integer; a NumberFormatException here is not
        // caught.
        int user = Integer.parseInt(AppUtils.getMetaData("user_id",0,this.activity).toString());
        if (user != 0)
        {
            try {
                Intent intent = new Intent("android.intent.action.VIEW");
                intent.setData(Uri.parse(url));
                activity.startActivity(intent);
            } catch (Exception e) {
                if(e.getMessage() != null) Log.e("Error", e.getMessage());
            } catch (OutOfMemoryError e) {
                System.gc();
            }
        }
        else
        {
            String bizId = ThemeSettings.getBizId();
            String bizIcon = ThemeSettings.getBizIcon();

            RatingDialog ratingDialog = new  RatingDialog(activity);
            ratingDialog.showRatingDialog(bizId,bizIcon,null);

        }
    }

    /**
     * Shares the app with a subject naming the business and the store URL. The message is
     * shareMessage followed by a download link built from a stored URL preference and the biz id.
     * An unset shareMessage is formatted as the text "null".
     */
    public void shareme()
    {
        String url = String.format("https://play.google.com/store/apps/details?id=%s", this.activity.getPackageName());
        if (AppUtils.isKindleFire())
            url = String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", this.activity.getPackageName());

        String subject = String.format("Wanted to share %s with you.", ThemeSettings.getBizName());
        String message = String.format("%s\n\nDownload it from: %s/qr/?SESS=GF87687-%s-98767698HG", this.shareMessage, AppUtils.getStringPreference("paptapUrl", this.activity), ThemeSettings.getBizId());

        String shortMessage = message;
        // The short variant keeps the first 139 characters once the message exceeds 140. A
        // 200-character message gives a 139-character one, while a 140-character message is passed
        // whole.
        if(!message.equals("")&&message.length()>140) {
            shortMessage = message.substring(0, 139); // shortened variant of the message
        }
        AppUtils.shareMessage(this.activity, subject, message, shortMessage, url);
    }

    /**
     * Toggles the business as a favorite. When it is not a favorite, a progress dialog is shown
     * and a worker reloads the business and saves the favorite on the server, posting 2 on "ok".
     * When it is already a favorite, a confirmation dialog opens; its positive button removes the
     * business locally and on the server, posting 3 on "ok". Any other status or exception posts
     * failureCode, and the handler closes the dialogs.
     */
    public void tapme()
    {
        if(!AppUtils.isNetworkAvailable(activity)) {
            AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15",activity), "error");
        } else {

            // Rebuilt so it uses the biz id current at this tap rather than the one from
            // construction.
            session = new AppConfig(ThemeSettings.getBizId(),activity);
            if (ThemeSettings.getFavorite().equals("0")) { // if favorite is not already set
                ((BaseActivity)activity).isLoading = true;

                final Runnable r = new Runnable()
                {
                    public void run()
                    {

                        progressDialog = new ProgressDialog(activity);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(AppUtils.getStringPreference("menu_label_54",activity));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.show();
                    }
                };

                // On the UI thread, runOnUiThread runs the runnable at once; from another thread
                // it is only posted. The one-second sleep that follows blocks the calling thread
                // and gives a posted runnable time to create progressDialog before the worker
                // checks it.
                activity.runOnUiThread(r);
                try{
                    Thread.sleep(1000);
                }catch (InterruptedException e){
                    e.printStackTrace();
                }

                Thread thread = new Thread(new Runnable() {
                    public void run() {
                        try {
                            String status;
                            // If progressDialog is still null, the business loads without
                            // progress; otherwise the dialog shows the load's progress and is
                            // closed when the load ends.
                            if(progressDialog!=null) {
                                session.loadBizWithProgress(activity,true, progressDialog);
                                if ((progressDialog != null) && progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }
                            else
                            {
                                session.loadBiz(activity,true);
                            }
                            status = ServerApi.setFavorites(ThemeSettings.getBizId(),activity);
                            ((BaseActivity)activity).isLoading = false;

                            // Only the exact status "ok" counts as success; any other string is
                            // shown to the user as the error.
                            if (status.equals("ok")) {
                                handler.sendEmptyMessage(2);
                            } else {
                                errorMessage =status;
                                handler.sendEmptyMessage(failureCode);
                            }
                        } catch (Exception e) {
                            ((BaseActivity)activity).isLoading = false;
                            // Any exception, from the load or the favorite call, shows the generic
                            // menu_label_85 text; isLoading is cleared on this path too.
                            errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
                            handler.sendEmptyMessage(failureCode);
                        }
                    }
                });

                thread.start();
            } else {
                // The custom layout becomes the dialog's whole content; its text view gets the
                // confirmation text once the dialog is shown.
                View dialogLayoutInput = activity.getLayoutInflater().inflate(R.layout.custom_alert, null);

                // The buttons are created with null listeners and get their own listeners after
                // show, which replaces the default close-on-click. The positive button therefore
                // leaves the dialog open until the handler dismisses it on the result.
                alertDialog = new AlertDialog.Builder(activity).setPositiveButton(AppUtils.getStringPreference("menu_label_43", activity), null).setNegativeButton(AppUtils.getStringPreference("menu_label_41", activity), null).create();
                alertDialog.setView(dialogLayoutInput, 0, 0, 0, 0);

                Window window = alertDialog.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

                alertDialog.show();
                // Clearing these flags lets the window take focus and bring up the soft keyboard.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                ((TextView) dialogLayoutInput.findViewById(R.id.text)).setText(AppUtils.getStringPreference("menu_label_42", activity));

                // getButton returns the buttons only after show, so these listeners must be set
                // after the show call.
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Thread thread = new Thread(new Runnable() {
                            public void run() {
                                try {
                                    // The business is removed locally before the server call. A
                                    // failed unset still leaves it removed here while the favorite
                                    // flag stays set, since only code 3 clears it.
                                    session.removeBusiness(activity);
                                    String status = "";
                                    try {
                                        status = ServerApi.unsetFavorites(ThemeSettings.getBizId(),activity);
                                    } catch (JSONException e) {
                                        // A JSON error's message becomes the status and is shown
                                        // as the error. A null message makes status.equals throw,
                                        // and the outer catch turns that into the generic text.
                                        status = e.getMessage();
                                    }
                                    if (status.equals("ok")) {
                                        handler.sendEmptyMessage(3);
                                    } else {

                                        errorMessage =status;
                                        handler.sendEmptyMessage(failureCode);
                                    }
                                } catch (Exception e) {
                                    errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
                                    handler.sendEmptyMessage(failureCode);
                                }
                            }
                        });
                        thread.start();
                    }
                });

                alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling only closes the dialog; nothing is removed.
                        alertDialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * Opens the messaging app addressed to the business SMS number. A missing number, or no app
     * for the sms: URI, each ends with an error toast.
     */
    public void textme()
    {
        String  phone = ThemeSettings.getBizSms();
        if(AppUtils.isEmptyOrNull(phone)) {
            AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), String.format("%s %s", ThemeSettings.getBizName(), AppUtils.getStringPreference("menu_label_51", activity)), "error");
        } else {
            try {
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                intent.setData(Uri.parse(String.format("sms:%s", phone)));
                activity.startActivity(intent);
            } catch (android.content.ActivityNotFoundException ex) {
                AppUtils.showToast(activity,(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_29", activity), "error");
            }
        }
    }
}
