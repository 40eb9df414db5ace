/*
 * Shows the main menu as a cover flow of modules under the business logo. setupMenu hides the menu
 * and back buttons, sets the header title and starts a worker thread: with connection status 2 it
 * posts code 3, otherwise it fetches the levels, posts code 2 when the admin code differs from the
 * stored one, then posts code 4; a failure posts code 0. CoverHandler saves the admin code for 2,
 * saves the levels and calls setupCoverFlow for 4, calls setupCoverFlow alone for 3, and shows an
 * error and goes back for 0. setupCoverFlow loads the logo, fills the cover flow, loads module
 * images on another thread and then refreshes the adapter through code 1.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import devTools.CoverFlow;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class Menu_Fragment extends BizMenuFragment {

    /**
     * Weak-reference handler shared by both worker threads.
     */
    private final CoverHandler handler = new CoverHandler(this);
    /**
     * Replaced by the fetch thread; CoverHandler saves it for code 4, which is sent after the
     * assignment.
     */
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();


    /**
     * Created in setupCoverFlow; code 1 refreshes it once the images have loaded.
     */
    ModuleGalleryAdapter coverAdapter;

    private void setupMenu() {
        hideMenuButton();
        hideBackButton();
        String headerTitle = ThemeSettings.getHeaderTitle();
        setHeaderTitle(headerTitle);
        Thread thread = new Thread(new Runnable() {
            @SuppressLint("FloatMath")
            @Override
            public void run() {
                try {
                    // Status 2 skips the fetch and goes straight to setupCoverFlow.
                    if (getConnectionStatus() == 2) {
                        handler.sendEmptyMessage(3);
                    } else {
                        items = devTools.ServerApi.getLevels(bizId, modId, msLevelNo, mdParent,
                                devTools.AppUtils.getStringPreference("CAT_ID", activity),
                                devTools.AppUtils.getStringPreference("SUB_CAT_ID", activity), activity);
                        // On the owner's device the answer carries the admin code: a new one is saved (message 2).
                        if (items.get(0).containsKey("admin_flag")) {
                            adminFlag = (String) items.get(0).get("admin_flag");
                            adminCode = (String) items.get(0).get("admin_code");
                            // The code stored in tbl_Biz_Admin for this business is read for
                            // comparison; an empty fetched list throws on get(0) and ends in code
                            // 0.
                            savedAdminCode = new devTools.DatabaseHelper(activity).getFirstValue(
                                    "select ba_code from tbl_Biz_Admin where ba_biz_id=?", new String[]{ThemeSettings.getBizId()});
                            // Code 2 is sent before code 4 on the same handler, so saveAdminCode
                            // runs before the levels are saved and the cover flow is built.
                            if (!adminCode.equals(savedAdminCode)) handler.sendEmptyMessage(2);
                        }
                        handler.sendEmptyMessage(4);
                    }
                } catch (Exception e) {
                    // The label under "menu_label_85" becomes the error text shown for code 0.
                    errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", activity);
                    handler.sendEmptyMessage(0);
                }
            }
        });
        thread.start();

    }

    private void setupCoverFlow() {
        imageLoader = new devTools.ImageLoader(activity);
        ImageView bizImage = (ImageView) rootView.findViewById(R.id.imageMainLogo);
        try {
            String bizImageName = ThemeSettings.getBizImageName();
            // The logo URL joins the "paptapUrl" preference, "/bizImages/" and the image name;
            // images are cached per business under bizImages/ followed by bizId.
            String apiBizImageUrl = String.format("%s/bizImages/%s", devTools.AppUtils.getStringPreference("paptapUrl", activity),
                    bizImageName);
            String cacheDir = String.format("bizImages/%s", bizId);
            String imagePath = devTools.AppUtils.resolveImageUrl(apiBizImageUrl,bizImageName);
            imageLoader.loadImageOptional(imagePath, activity, bizImage, cacheDir, 300, 150, true);

        } catch (Exception e) {
            // A logo failure is only logged, and the cover flow is still built.
            if (e.getMessage() != null) {
                Log.e("error", e.getMessage());
            }
        }
        CoverFlow featured = (CoverFlow) rootView.findViewById(R.id.coverflow);
        // Adapter rows come from ThemeSettings.getModules().
        coverAdapter = new ModuleGalleryAdapter(activity, ThemeSettings.getModules());
        featured.setAdapter(coverAdapter);

        // Negative spacing makes neighbouring covers overlap; switching covers animates over 1000
        // ms.
        featured.setSpacing(-25);
        featured.setAnimationDuration(1000);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Images load off the UI thread; only on success is code 1 posted to redraw
                    // the covers, otherwise the error is just logged.
                    coverAdapter.loadModuleImages();
                    handler.sendEmptyMessage(1);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("error", e.getMessage());
                    }
                }
            }
        });
        thread.start();
        featured.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The module id is looked up in ThemeSettings.getGridItems() at the tapped
                // position.
                openMenuItem(position, (String) ThemeSettings.getGridItems().get(position)
                        .get("biz_mod_mod_id"));
            }
        });
        featured.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    TextView selectedModuleText = (TextView) rootView
                            .findViewById(R.id.textModuleName);
                    selectedModuleText.setTextColor(Color.parseColor(ThemeSettings
                            .getAccentColor()));
                    // getModules() is keyed by position as text, so position 2 reads key "2"; the
                    // name is unescaped like list headers, and any failure leaves it empty.
                    JSONObject selectedModule = (JSONObject) ThemeSettings.getModules().get(
                            String.valueOf(position));

                    String modName;
                    try {
                        modName = selectedModule.getString("biz_mod_mod_name").trim()
                                .replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                    } catch (Exception e) {
                        if (e.getMessage() != null) {
                            Log.e("error", e.getMessage());
                        }
                        modName = "";
                    }
                    selectedModuleText.setText(modName);
                } catch (Exception e) {
                    if (e.getMessage() != null) {
                        Log.e("error", e.getMessage());
                    }
                }
            }


            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });
        try {
            ((BaseActivity) getActivity()).dismissProgress();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.frame_menu, container, false);
        activity = (Activity) rootView.getContext();
        layoutInflater = inflater;
        sqlRunner = new devTools.DatabaseHelper(activity);
        if (getConnectionStatus() != 0) {
            readArguments();
            setupMenu();
        } else {
            ((BaseActivity) getActivity()).goBack(true);
        }

        return rootView;
    }

    /**
     * Holds the fragment weakly; messages arriving after it is collected are ignored.
     */
    private static class CoverHandler extends Handler {
        private final WeakReference<Menu_Fragment> fragmentRef;

        public CoverHandler(Menu_Fragment fragment) {
            fragmentRef = new WeakReference<Menu_Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            Menu_Fragment fragment = fragmentRef.get();
            if (fragment != null) {
                if (msg.what == 0) {
                    devTools.AppUtils.showToast(fragment.activity,
                            (ViewGroup) fragment.activity
                                    .findViewById(R.id.custom_toast_layout_id),
                            fragment.errorMessage, "error");
                    ((BaseActivity) fragment.getActivity()).goBack(true);

                }
                // Code 1 redraws the covers after loadModuleImages; code 3 builds the cover flow
                // without saving levels.
                if (msg.what == 1) {
                    fragment.coverAdapter.notifyDataSetChanged();
                }
                if (msg.what == 2) {
                    fragment.saveAdminCode();
                }
                if (msg.what == 3) {
                    fragment.setupCoverFlow();
                }
                if (msg.what == 4) {
                    // Levels are saved through appState before setupCoverFlow; an exception in
                    // either step is only printed.
                    try {
                        ((BaseActivity) fragment.getActivity()).appState.saveLevels(
                                fragment.items, fragment.activity);
                        fragment.setupCoverFlow();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                super.handleMessage(msg);
            }
        }

    }

}
