/*
 * On the main thread it seeds missing preferences from string resources and loads the labels in
 * the chosen language. A background thread then syncs the business from R.string.biz_id. Back on
 * the UI thread, success builds the home extras and failure shows a toast and closes. errorMessage
 * is written by the thread and read by the UI runnable it posts.
 */
package com.jaltaTix;

import android.os.Bundle;
import android.view.ViewGroup;

import app.device.DeviceInfo;

import com.c.AppConfig;
import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

/**
 * Launcher of the single-business app. Seeds the preferences from the settings, loads the labels
 * and the business, then opens com.jaltaTix.Layout<layout type> through openLayoutActivity.
 * Slider starts it again with the extra EXIT to close the app.
 */
public class Splash extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Checked before any loading, so a restart with EXIT only closes the activity.
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        DeviceInfo.collectDeviceInfo(this);
        // Each key is written only when empty, so a value saved earlier, such as a language the
        // user picked, survives the next launch.
        fillPreference("paptapUrl", R.string.paptap_url);
        fillPreference("themeUrl", R.string.theme_url);
        fillPreference("paymentUrl", R.string.payment_url);
        fillPreference("partnerUrl", R.string.partner_url);
        fillPreference("ipUrl", R.string.ip_url);
        fillPreference("lang", R.string.lang);
        fillPreference("fromShortcut", R.string.from_shortcut);
        // Runs after lang is seeded, so the labels load in the saved language or the default one.
        AppUtils.loadLabelsFromAsset(AppUtils.getStringPreference("lang", this), this);
        bizId = getString(R.string.biz_id);
        // The sync runs off the main thread; its result is passed back through runOnUiThread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean loaded;
                try {
                    new AppConfig(bizId, Splash.this).syncData(Splash.this, true);
                    loaded = true;
                } catch (Exception e) {
                    // menu_label_85 is the message shown in the error toast.
                    errorMessage = AppUtils.getStringPreference("menu_label_85", Splash.this);
                    loaded = false;
                }
                // A final copy lets the UI runnable read the result.
                final boolean open = loaded;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (open) {
                            openHome();
                        } else {
                            AppUtils.showToast(Splash.this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), errorMessage, "error");
                            finish();
                        }
                    }
                });
            }
        }).start();
    }

    private void fillPreference(String key, int settingId) {
        if (AppUtils.isEmptyOrNull(AppUtils.getStringPreference(key, this)))
            AppUtils.savePreference(key, getString(settingId), this);
    }

    private void openHome() {
        // Reuses the launch extras when there are any, so values passed to Splash reach the layout
        // along with the ones put here.
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        extras.putString("biz_id", ThemeSettings.getBizId());
        extras.putString("biz_num_mod", ThemeSettings.getBizNumMod());
        extras.putString("modID", "0");
        extras.putString("biz_mod_mod_name", "");
        extras.putString("ms_view_type", ThemeSettings.getDefaultViewType());
        openLayoutActivity(extras);
    }
}
