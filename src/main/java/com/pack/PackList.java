/*
 * Shows either the pack's app grid or its about page inside the frame that BasePackActivity
 * builds, as the "layout" extra chooses. For the grid, a worker thread fetches the pack and its
 * app list, fills PackSettings through PackConfig.loadPack, and posts message 1 or 0. PackHandler
 * receives it on the main thread, hides the loading overlay, and shows the grid or an error toast.
 * The about page is drawn from PackSettings alone, so it relies on a pack loaded earlier in the
 * process. onActivityResult handles the return from an app opened by PackIconAdapter with request
 * code 101.
 */
package com.pack;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.pack.PackConfig.PackSettings;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.ServerApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class PackList extends BasePackActivity {
    GridView gridView;
    String errorMessage;
    /**
     * Replaced by the worker thread before message 1 is posted; PackHandler reads it after that
     * message.
     */
    ArrayList<HashMap<String, String>> bizList = new ArrayList<>();
    PackIconAdapter iconAdapter = null;
    ArrayList<HashMap<String, Object>> packInfo;
    /**
     * Created with the activity on the main thread, so its messages are handled there; it holds
     * the activity only through a weak reference.
     */
    private final PackHandler handler = new PackHandler(this);

    /**
     * Builds the about page from PackSettings with no network call: the header comes from menu1
     * and the label colour, and the about text goes into the web view as HTML. Color.parseColor
     * throws if the label colour is still the empty default.
     */
    private void setupAboutPage()
    {
        this.packTypeface = Typeface.createFromAsset(this.getAssets(), String.format("fonts/%s", PackSettings.getFont()));
        this.showLoading();
        TextView aboutUs = (TextView) this.findViewById(R.id.textAboutUsHeader);
        aboutUs.setText(PackSettings.getMenu1());
        aboutUs.setTextColor(Color.parseColor(PackSettings.getLabelColor()));
        aboutUs.setTypeface(this.packTypeface);
        WebView webView = (WebView) this.findViewById(R.id.webViewInfo);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);
        WebSettings webViewSet = webView.getSettings();
        webViewSet.setLoadsImagesAutomatically(true);
        webViewSet.setUseWideViewPort(false);
        webViewSet.setSupportZoom(false);
        webViewSet.setBuiltInZoomControls(false);
        // No caching and no zoom; the HTML is loaded with no base URL.
        webViewSet.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webViewSet.setAppCacheEnabled(false);
        webView.loadDataWithBaseURL(null, PackSettings.getAboutText(), "text/html", "UTF-8", null);
        // The transparent colour set on the next line replaces this background.
        webView.setBackgroundResource(R.color.transparent70white);
        webView.setBackgroundColor(Color.TRANSPARENT);
        // The overlay is shown and hidden within this one call, since nothing here waits on the
        // network.
        this.showBackButton();
        this.hideLoading();
    }

    private void loadPackData()
    {
        // Without a connection, no thread starts and no message is posted.
        if (AppUtils.isNetworkAvailable(this)) {
            // Do network action in this function
            new Thread(new Runnable() {
                public void run() {
                    // The pack is fetched first, so PackSettings and its font are set before the
                    // app list is fetched; any exception along the way stores the menu_label_85
                    // text and posts message 0 instead of 1.
                    try {
                        packInfo = ServerApi.getPack(packId, PackList.this);
                        packConfig.loadPack(packInfo, PackList.this);
                        packTypeface = Typeface.createFromAsset(getAssets(), String.format("fonts/%s", PackSettings.getFont()));
                        bizList = ServerApi.getPackApps(packId, PackList.this);
                        handler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        errorMessage = AppUtils.getStringPreference("menu_label_85", PackList.this);
                        handler.sendEmptyMessage(0);
                    }
                }
            }).start();
        }
    }

    /**
     * Called only from PackHandler after message 1, by which time bizList and PackSettings are
     * filled.
     */
    private void showAppList()
    {
        TextView applistHeader =  (TextView)this.findViewById(R.id.textAboutUsHeader);
        applistHeader.setText(PackSettings.getLabel());
        applistHeader.setTextColor(Color.parseColor(PackSettings.getLabelColor()));
        applistHeader.setTypeface(this.packTypeface);
        iconAdapter = new PackIconAdapter(this, bizList);
        gridView.setAdapter(iconAdapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 101 marks an app opened from the icon grid; when the "lang" preference differs from
        // "lastBizLang", the labels for "lang" are reloaded on a background thread.
        if (requestCode == 101) {
            if (AppUtils.getStringPreference("lang", this).equals(AppUtils.getStringPreference("lastBizLang", this)) == false)
                new Thread(new Runnable() {
                    public void run() {
                        AppUtils.loadLabelsFromAsset(AppUtils.getStringPreference("lang", PackList.this), PackList.this);
                    }
                }).start();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = this.getIntent().getExtras();
        if (bundle == null) {
            // started as the launcher: the app list of the pack named by the settings
            AppUtils.loadStartSettings(this);
            bundle = new Bundle();
            bundle.putString("layout", "applist");
            bundle.putString("packid", getString(R.string.pack_id));
        }
        String layout = bundle.getString("layout");
        // packId must be set before setContentView, which builds PackConfig from it.
        packId = bundle.getString("packid");
        setContentView(R.layout.pack_template);
        this.layoutName = layout;
        // The layout name is resolved to a resource id by name, so "applist" selects the layout
        // resource named applist.
        int resId = getResources().getIdentifier(layout, "layout", getPackageName());
        ViewGroup mainLayout = (ViewGroup) findViewById(R.id.inclusionlayout);
        View toAdd;
        // Offline, the view from createOfflineView is added instead of the named layout.
        if (AppUtils.isNetworkAvailable(this)) {
            toAdd = getLayoutInflater().inflate(resId, null);
        } else {
            toAdd = this.createOfflineView();
        }
        mainLayout.addView(toAdd);
        // Set after addView, which supplies the layout parameters changed here.
        toAdd.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        toAdd.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        if (layout != null) {
            if(layout.equals("applist")) {
                this.gridView = (GridView) findViewById(R.id.gridList);
                loadPackData();
            }
            if(layout.equals("pack_about"))
                setupAboutPage();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    private static class PackHandler extends Handler {
        private final WeakReference<PackList> activityRef;
        public PackHandler(PackList activity) {
            this.activityRef = new WeakReference<PackList>(activity);
        }
        @Override
        public void handleMessage(Message msg) {
            // If the activity has been collected, the message is dropped.
            PackList activity = this.activityRef.get();
            if (activity != null) {
                try {
                    // The overlay is hidden for either message before anything else.
                    activity.hideLoading();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (msg.what == 1) {
                    // A first row whose biz_id is "error" shows the menu_label_49 text in a dialog
                    // instead of the grid.
                    if (activity.bizList.get(0).get("biz_id").equals("error")) {
                        AppUtils.showToastDialog(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_49", activity), "error", 0, true);
                    } else {
                        activity.showAppList();
                    }
                } else if (msg.what == 0) {
                    // Shows the message the worker thread stored in errorMessage.
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage, "error");
                }
                super.handleMessage(msg);
            }
        }
    }
}
