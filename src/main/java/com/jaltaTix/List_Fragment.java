/*
 * Shows one level of a module's items as a list and opens the next level or a YouTube player when
 * a row is tapped. onCreateView styles the list and, unless the connection status is 0, reads the
 * arguments and starts loadItems. The worker thread either posts code 1 at once when the status is
 * 2, or fetches the levels from ServerApi and posts code 2; a failure posts code 0.
 * FragmentHandler then builds the list, first saving the fetched items through appState for code
 * 2, or shows an error and goes back for code 0. setupList reads its rows from
 * ThemeSettings.getLevels for the current module, level and parent.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class List_Fragment extends BizMenuFragment {

    /**
     * Weak-reference handler that brings worker-thread results back to the UI thread.
     */
    private final FragmentHandler handler = new FragmentHandler(this);
    ListView listView;
    /**
     * Replaced by the worker thread and read by FragmentHandler for code 2; the message is sent
     * after the assignment, so the handler sees the fetched list.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Null until setupList runs; the scroll listener works on it.
     */
    MenuDetailAdapter adapter = null;

    private void loadItems() {
        // The title is set before the worker starts, so it shows while the levels load.
        setHeaderTitle(bizModName);
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // Status 2 skips the fetch and builds the list from the levels ThemeSettings
                    // already holds.
                    if (getConnectionStatus() == 2) {
                        handler.sendEmptyMessage(1);
                    } else{
                        // The fetch sends the "CAT_ID" and "SUB_CAT_ID" preferences along with the
                        // module, level and parent read from the arguments.
                        items = devTools.ServerApi.getLevels(bizId,
                                modId, msLevelNo, mdParent,
                                devTools.AppUtils.getStringPreference("CAT_ID", activity),
                                devTools.AppUtils.getStringPreference("SUB_CAT_ID", activity), activity);

                        handler.sendEmptyMessage(2);

                    }
                } catch (Exception e) {
                    // The error text is the label stored under "menu_label_85", set here so
                    // FragmentHandler can show it for code 0.
                    errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", activity);
                    handler.sendEmptyMessage(0);
                }
            }

        });
        thread.start();
    }

    private void setupList() {
        // Adapter rows come from ThemeSettings keyed by module, level and parent, not from items.
        adapter = new MenuDetailAdapter(this.activity,
                ThemeSettings.getLevels(modId, msLevelNo, mdParent), R.layout.layout_list);
        listView.setAdapter(adapter);
        //Click event
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The list is fetched again on each tap, and position indexes into it.
                ArrayList<HashMap<String, Object>> itemList = ThemeSettings.getLevels(modId,
                        msLevelNo, mdParent);
                // Rows whose trimmed "cnt" is "0" ignore taps; for example " 0" does nothing,
                // while "3" goes on.
                if (!itemList.get(position).get("cnt").toString().trim().equals("0")) {

                    try {
                        String nextView = itemList.get(position).get("md_next_view").toString();
                        // A YouTube row plays the next level with this row's id, its level number
                        // plus one, e.g. "2" becomes "3".
                        if (nextView.equals("YouTube")) {
                            devTools.YouTubeParams param = new devTools.YouTubeParams();
                            param.apiKey = ThemeSettings.getYoutubeApiKey();
                            param.modId = itemList.get(position).get("md_mod_id").toString();
                            param.levelNo = String.valueOf(Integer.parseInt(
                                    itemList.get(position).get("md_level_no").toString()) + 1);
                            param.rowId = itemList.get(position).get("md_row_id").toString();
                            param.play(activity);
                        } else {
                            // Other rows open the next level: the row's md_row_id becomes
                            // md_parent, its level number goes up by one, and md_next_view becomes
                            // ms_view_type.
                            Bundle extras = new Bundle();
                            extras.putString("biz_id", bizId);
                            extras.putString("biz_num_mod", bizNumMod);
                            extras.putString("modID", itemList.get(position).get("md_mod_id")
                                    .toString());
                            // The regexes turn an escaped \' into ' and \" into ", so a stored
                            // header Cafe\'s shows as Cafe's.
                            extras.putString("biz_mod_mod_name",
                                    itemList.get(position).get("md_head").toString().trim()
                                            .replaceAll("\\\\'", "'")
                                            .replaceAll("\\\\\"", "\""));
                            extras.putString("ms_level_no", String.valueOf(Integer.parseInt(
                                    itemList.get(position).get("md_level_no").toString()) + 1));
                            extras.putString("md_parent", itemList.get(position).get("md_row_id")
                                    .toString());
                            extras.putString("ms_view_type",
                                    itemList.get(position).get("md_next_view").toString());
                            extras.putString("fromMenu", "0");

                            ((BaseActivity) getActivity()).showFragment(extras);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        });

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(android.widget.AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

                // Any non-idle state sets isHighlighted. Once scrolling stops it is cleared and the
                // rows are redrawn.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    adapter.isHighlighted = true;

                } else {
                    adapter.isHighlighted = false;
                    // Clearing the flag alone does not redraw, so the adapter is told to refresh
                    // its rows.
                    adapter.notifyDataSetChanged();
                }

            }
        });
        ((BaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frame_list, container, false);
        // The host activity is taken from the inflated view's context and used later by the worker
        // thread and the handler.
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        sqlRunner = new devTools.DatabaseHelper(activity);
        LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
        // Background type "2" tints the overlay; the alpha arrives as text such as "0.5" and is
        // parsed to a float.
        if (ThemeSettings.getBackgroundType().equals("2")) {
            overlay.setBackgroundColor(Color.parseColor(ThemeSettings.getOverlayColor()));
            overlay.setAlpha(Float.parseFloat(ThemeSettings.getOverlayAlpha()));
        }
        listView = (ListView) rootView.findViewById(R.id.listBtnList);

        ColorDrawable divider = new ColorDrawable(Color.parseColor(ThemeSettings.getAccentColor()));
        listView.setDivider(divider);
        // A divider height of 0 leaves no gap between rows, so the accent-coloured divider takes
        // no space.
        listView.setDividerHeight(0);
        // Status 0 goes back instead of loading anything.
        if (getConnectionStatus() != 0) {
            readArguments();
            loadItems();
        } else {
            ((BaseActivity) getActivity()).goBack(true);
        }

        return rootView;
    }

    /**
     * WebView.onPause is called by reflection on each web view field that is set; a failure is
     * logged only when it carries a message, and super.onPause runs either way.
     */
    @Override
    public void onPause() {
        if (webView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                        .invoke(webView, (Object[]) null);

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }
        }
        if (videoWebView != null) {
            try {
                Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
                        .invoke(videoWebView, (Object[]) null);

            } catch (Exception e) {
                if (e.getMessage() != null) {
                    Log.e("error", e.getMessage());
                }
            }
        }
        super.onPause();
    }

    /**
     * Drops messages once the fragment has been collected.
     */
    private static class FragmentHandler extends Handler {
        private final WeakReference<List_Fragment> fragmentRef;

        public FragmentHandler(List_Fragment fragment) {
            fragmentRef = new WeakReference<List_Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            List_Fragment fragment = fragmentRef.get();
            if (fragment != null) {
                // Code 0 shows errorMessage as an error toast and goes back.
                if (msg.what == 0) {
                    devTools.AppUtils.showToast(fragment.activity,
                            (ViewGroup) fragment.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage, "error");
                    ((BaseActivity) fragment.getActivity()).goBack(true);
                }
                if (msg.what == 1) {
                    fragment.setupList();
                }
                // The fetched items are saved through appState before the list is built; an
                // exception in either step is only printed.
                if (msg.what == 2) {
                    try {
                        ((BaseActivity) fragment.getActivity()).appState.saveLevels(
                                fragment.items, fragment.activity);
                        fragment.setupList();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                super.handleMessage(msg);
            }
        }
    }
}
