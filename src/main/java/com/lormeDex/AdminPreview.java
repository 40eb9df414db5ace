/*
 * Runs an admin login that fetches a list of businesses from a server, then shows them in a grid,
 * opens the only one directly, or returns to the login form. loginAndLoad and forgotPassword make
 * the network call on a background thread, store the JSON reply in the shared response field, and
 * post a message code to MessageHandler. The handler then runs handleBizList or shows a toast on
 * the main thread. Saved credentials start an automatic login in onCreate, a successful login
 * saves them, and closing the single business's layout clears the saved password.
 */
package com.lormeDex;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.ViewGroup;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdminPreview extends FragmentActivity
{
    public DatabaseHelper dbHelper;
    public ArrayList<BizItem> bizList;
    public boolean showAllBiz;
    /**
     * Written by the worker threads and read on the main thread after the handler message arrives,
     * so it holds only the latest reply from either request.
     */
    JSONObject response;
    /**
     * Kept from loginAndLoad along with password, so handleBizList can save both as preferences
     * once the reply is accepted.
     */
    String email;
    String password;
    /**
     * A worker thread sets this just before posting MSG_LOAD_FAILED, so the handler's toast reads
     * the text chosen for that failure.
     */
    String errorMessage;
    /**
     * The handler is created while the activity is constructed, so it is bound to the main
     * thread's Looper, and messages posted from worker threads are handled there.
     */
    private MessageHandler handler = new MessageHandler(this);
    /**
     * Message codes for MessageHandler; REQUEST_BIZ_LAYOUT is instead the request code passed to
     * startActivityForResult and checked in onActivityResult.
     */
    static int MSG_BIZ_LIST_LOADED = 1;
    static int MSG_LOAD_FAILED = 0;
    static int MSG_RESPONSE_MESSAGE = 2;
    static int REQUEST_BIZ_LAYOUT = 3;

    public void showLoginFragment()
    {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The tag check stops a second login fragment from being added when this is called again,
        // for example after a refused reply or on return from a layout.
        if (fragmentManager.findFragmentByTag("loginFragment") == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // Added without a back stack entry, so Back never removes the login fragment on its
            // own.
            transaction.add(R.id.fragmentContainer, new LoginFragment(), "loginFragment");
            transaction.commit();
        }
    }

    public void openBizLayout(BizItem bizItem)
    {
        try {
            AppConfig.ThemeSettings.setValue("");
            AppUtils.savePreference("fromShortcut", "0", this);
            Bundle extras = new Bundle();
            extras.putString("biz_id", bizItem.getBizId());
            extras.putString("biz_num_mod", bizItem.getModCount());
            extras.putString("modID", bizItem.getFirstModId());
            extras.putString("biz_mod_mod_name", bizItem.getBizName());
            extras.putString("ms_level_no", "1");
            extras.putString("md_parent", "0");
            extras.putString("ms_view_type", bizItem.getViewType());
            extras.putString("fromMenu", "0");
            // The activity class is looked up by name from the business's layout value, so layout
            // "5" gives com.jaltaTix.Layout5. An unknown layout throws ClassNotFoundException,
            // which the catch logs, and the screen stays as it is.
            Intent layoutIntent = new Intent(this, Class.forName(String.format("com.jaltaTix.Layout%s", bizItem.getLayout())));
            layoutIntent.putExtras(extras);
            startActivityForResult(layoutIntent, REQUEST_BIZ_LAYOUT);
        } catch (Exception e) {
            Log.w("error", e.getMessage());
        }
    }

    public void showErrorToast(String error)
    {
        AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), error, "error");
    }

    public void loginAndLoad(final String email, final String password)
    {
        this.email = email;
        this.password = password;

        // With no network, no thread starts and only a toast shows, but the email and password are
        // still kept in the fields.
        if (AppUtils.isNetworkAvailable(this) == true)
        {
            new Thread(new Runnable() {
                public void run() {
                    try
                    {
                        // Any exception here, including a failed request, goes to the catch, which
                        // posts MSG_LOAD_FAILED instead of the success code.
                        response = ServerApi.adminCodeLogin(email, password, AdminPreview.this);
                        // The reply is handled only after it reaches the main thread through the
                        // handler, because handleBizList touches views and fragments.
                        handler.sendEmptyMessage(MSG_BIZ_LIST_LOADED);
                    }
                    catch (Exception e)
                    {
                        if (e.getMessage() != null)
                        {
                            Log.e("error", e.getMessage());
                        }
                        errorMessage = AppUtils.getStringPreference("menu_label_85", AdminPreview.this);
                        handler.sendEmptyMessage(MSG_LOAD_FAILED);
                    }
                }
            }).start();
        }
        else
        {
            AppUtils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this), "error");
        }
    }

    public void showGridFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag("gridFragment") == null) {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            // replace takes the login fragment out of the container, and addToBackStack lets Back
            // or the grid's logout pop this transaction and bring the login back.
            transaction.replace(R.id.fragmentContainer, new GridFragment(), "gridFragment");
            transaction.addToBackStack("gridFragment");
            transaction.commit();
        }
    }

    public void forgotPassword(final String email)
    {
        if (AppUtils.isNetworkAvailable(this) == true)
        {
            new Thread(new Runnable() {
                public void run() {
                    try
                    {
                        // Reuses the response field, whose responseMessage the handler reads for
                        // MSG_RESPONSE_MESSAGE.
                        response = ServerApi.forgotPassword(email, AdminPreview.this);
                        handler.sendEmptyMessage(MSG_RESPONSE_MESSAGE);
                    }
                    catch (Exception e)
                    {
                        if (e.getMessage() != null)
                        {
                            Log.e("error", e.getMessage());
                        }
                        errorMessage = AppUtils.getStringPreference("menu_label_85", AdminPreview.this);
                        handler.sendEmptyMessage(MSG_LOAD_FAILED);
                    }
                }
            }).start();
        }
        else
        {
            AppUtils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this), "error");
        }
    }

    /**
     * Static with a weak reference, so queued messages do not keep a finished activity in memory;
     * once the activity is gone, a message is dropped.
     */
    private static class MessageHandler extends Handler {

        private final WeakReference<AdminPreview> activity;

        public MessageHandler(AdminPreview activity) {
            this.activity = new WeakReference<AdminPreview>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            AdminPreview preview = activity.get();
            if (preview != null) {
                if (msg.what == MSG_LOAD_FAILED) {
                    AppUtils.showToast(preview, (ViewGroup) preview.findViewById(R.id.custom_toast_layout_id), preview.errorMessage, "error");
                } else if (msg.what == MSG_BIZ_LIST_LOADED) {
                    preview.handleBizList();
                } else if (msg.what == MSG_RESPONSE_MESSAGE) {
                    String responseMessage = null;
                    try {
                        responseMessage = preview.response.getString("responseMessage");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    preview.showErrorToast(responseMessage);
                }
                super.handleMessage(msg);
            }
        }
    }

    public void handleBizList()
    {
        try
        {
            // A response code of "0" means the login was refused; any other code is treated as
            // success.
            String responseCode = response.getString("response");
            if (responseCode.equals("0"))
            {
                AppUtils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_322", this), "error");
                showLoginFragment();
            }
            else
            {
                // Saving the credentials here is what lets onCreate log in automatically on the
                // next start.
                AppUtils.savePreference("AdminEmail", email, this);
                AppUtils.savePreference("AdminPassword", password, this);

                String query;
                String queryFormat;

                dbHelper = new DatabaseHelper(this);

                JSONArray data = response.getJSONArray("data");
                bizList = new ArrayList<BizItem>();

                // A missing key in any entry throws JSONException, which abandons the whole list
                // and goes to the catch at the end.
                for (int i = 0; i < data.length(); i++)
                {
                    JSONObject bizJson = data.getJSONObject(i);
                    BizItem bizItem = new BizItem();
                    bizItem.setBizName(bizJson.getString("biz_name"));
                    bizItem.setBizId(bizJson.getString("biz_id"));
                    bizItem.setFirstModId(bizJson.getString("biz_first_mod_id"));
                    bizItem.setModCount(bizJson.getString("biz_mod_count"));
                    bizItem.setViewType(bizJson.getString("current_view_type"));
                    bizItem.setLayout(bizJson.getString("biz_layout"));
                    bizItem.setIcon(bizJson.getString("biz_icon"));
                    bizList.add(bizItem);
                    queryFormat = "INSERT OR REPLACE INTO tbl_Biz_Admin (ba_biz_id,ba_code) values (%d,'1')";
                    try
                    {
                        // The id is trimmed and parsed as a long, so " 42 " becomes 42 in the
                        // query. A non-numeric id is only logged: it gets no table row but stays
                        // in bizList.
                        query = String.format(queryFormat, Long.parseLong(bizJson.getString("biz_id").trim()));
                        dbHelper.executeSql(query);
                    }
                    catch (NumberFormatException e)
                    {
                        Log.w("error", "Invalid biz_id: " + bizJson.getString("biz_id"));
                    }
                }

                if (showAllBiz == true)
                {
                    for (BizItem bizItem : bizList)
                    {
                    }
                }
                else
                {
                    // Several businesses get the grid to choose from. Exactly one opens straight
                    // away, and onActivityResult then returns the admin to the login when that
                    // layout closes.
                    if (bizList.size() > 1)
                    {
                        showGridFragment();
                    }
                    else if (bizList.size() == 1)
                    {
                        openBizLayout(bizList.get(0));
                    }
                    else
                    {
                        // no business: back to the login, which an automatic login has not shown
                        showLoginFragment();
                    }
                }
            }
        }
        catch (JSONException e)
        {
            // a reply without response or data: the error, and the login to try again
            showErrorToast(AppUtils.getStringPreference("menu_label_85", this));
            showLoginFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_BIZ_LAYOUT)
        {
            // Only the single-business path clears the password on return, because with several
            // businesses the grid is still in the container to pick another.
            if (bizList.size() == 1)
            {
                AppUtils.savePreference("AdminPassword", "", this);
                showLoginFragment();
            }
        }
    }

    /**
     * On Back Press
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.loadStartSettings(this);
        setContentView(R.layout.admin_preview);

        // Both saved values must be non-empty, so clearing AdminPassword alone, on logout or on
        // leaving a single layout, forces the login form on the next start.
        if (!AppUtils.getStringPreference("AdminEmail", this).isEmpty() &&
                !AppUtils.getStringPreference("AdminPassword", this).isEmpty())
        {
            loginAndLoad(AppUtils.getStringPreference("AdminEmail", this), AppUtils.getStringPreference("AdminPassword", this));
        }
        else
        {
            showLoginFragment();
        }
    }
}
