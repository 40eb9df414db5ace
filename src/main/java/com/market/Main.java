package com.market;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.device.DeviceInfo;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.AppointmentStore;
import devTools.ImageLoader;
import devTools.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The marketplace's launcher and each of its screens. The extra "layout" names the screen (the first
 * tab, featured, when there is none); its rows are fetched on a thread and shown in the template's
 * content frame through that screen's adapter. Slider starts it again with the extra EXIT to close the app.
 */
public class Main extends BaseMenuActivity {

    private Bundle extras;
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        layoutName = extras.getString("layout", "featured");
        bizId = extras.getString("biz_id", "");
        themeId = extras.getString("theme_id", "");
        DeviceInfo.collectDeviceInfo(this);
        fillPreference("paptapUrl", R.string.paptap_url);
        fillPreference("lang", R.string.lang);
        AppUtils.loadLabelsFromAsset(AppUtils.getStringPreference("lang", this), this);

        setContentView(R.layout.market_main);
        FrameLayout content = (FrameLayout) findViewById(R.id.market_content);
        if (!AppUtils.isNetworkAvailable(this) && !layoutName.equals("favorites")) {
            content.addView(createOfflineView());
            hideLoading();
            return;
        }
        if (layoutName.equals("bizinfo")) {
            getLayoutInflater().inflate(R.layout.bizinfo, content, true);
            showBizInfo();
            return;
        }
        getLayoutInflater().inflate(R.layout.market_list, content, true);
        list = (ListView) findViewById(R.id.marketList);
        switch (layoutName) {
            case "category":
                setAboutHeader(AppUtils.getStringPreference("menu_label_141", this));
                load("categories");
                break;
            case "subcategory":
                subScreen(extras.getString("TEXT"));
                load("subcategories", "catid", extras.getString("Cat_id"));
                break;
            case "bizlist":
                subScreen(extras.getString("TEXT"));
                load("bizlist", "subcatid", extras.getString("SUB_CAT_ID"));
                break;
            case "searchlist":
                subScreen(extras.getString("search_string"));
                load("search", "search", extras.getString("search_string"));
                break;
            case "nearme":
                setAboutHeader(AppUtils.getStringPreference("menu_label_126", this));
                load("nearme", "lati", String.valueOf(DeviceInfo.latitude), "long", String.valueOf(DeviceInfo.longitude));
                break;
            case "favorites":
                setAboutHeader(AppUtils.getStringPreference("menu_label_142", this));
                showFavorites();
                break;
            default:
                layoutName = "featured";
                setAboutHeader(AppUtils.getStringPreference("menu_label_124", this));
                load("featured");
        }
    }

    private void fillPreference(String key, int settingId) {
        if (AppUtils.isEmptyOrNull(AppUtils.getStringPreference(key, this)))
            AppUtils.savePreference(key, getString(settingId), this);
    }

    /** A screen opened from another: the header names it and Back stands where the logo was. */
    private void subScreen(String title) {
        setAboutHeader(title);
        hideLogo();
        showBackButton();
    }

    private ViewGroup toastRoot() {
        return (ViewGroup) findViewById(R.id.custom_toast_layout_id);
    }

    /** Fetches a market list on a thread; show() puts its rows on screen. */
    private void load(final String name, final String... pairs) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONArray rows = null;
                try {
                    rows = ServerApi.getMarket(name, Main.this, pairs);
                } catch (Exception e) {
                    Log.w("error", name + ": " + e);
                    errorMessage = AppUtils.getStringPreference("menu_label_85", Main.this);
                }
                final JSONArray shown = rows;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        show(shown);
                    }
                });
            }
        }).start();
    }

    private void show(JSONArray rows) {
        hideLoading();
        if (rows == null) {
            AppUtils.showToast(this, toastRoot(), errorMessage, "error");
            return;
        }
        try {
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>(ServerApi.marketRows(rows));
            showEmpty(items.isEmpty());
            switch (layoutName) {
                case "category":
                    list.setAdapter(new CategoryAdapter(this, items));
                    break;
                case "subcategory":
                    list.setAdapter(new SubCategoryAdapter(this, items));
                    break;
                case "featured":
                    list.setAdapter(new FeaturedAdapter(this, rows, "featured_item"));
                    break;
                default:
                    list.setAdapter(new BizListAdapter(this, items));
            }
        } catch (JSONException e) {
            AppUtils.showToast(this, toastRoot(), AppUtils.getStringPreference("menu_label_85", this), "error");
        }
    }

    private void showEmpty(boolean empty) {
        TextView none = (TextView) findViewById(R.id.emptyList);
        none.setText(AppUtils.getStringPreference("menu_label_49", this));
        none.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void showFavorites() {
        ArrayList<HashMap<String, String>> installed = new AppointmentStore(this).getFavorites();
        showEmpty(installed.isEmpty());
        list.setAdapter(new BizFavoritesAdapter(this, installed));
        hideLoading();
    }

    /** Favourites' Remove (tagged with the business id): uninstalls the business, then lists the others. */
    public void btn_remove_click(View view) {
        final String id = (String) view.getTag();
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    new AppConfig(id, Main.this).removeBusiness(Main.this);
                    new AppointmentStore(Main.this).removeFavorite("", id);
                    ServerApi.unsetFavorites(id, Main.this);
                } catch (Exception e) {
                    Log.w("error", "remove: " + e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showFavorites();
                    }
                });
            }
        }).start();
    }

    /** A business's page: Install loads and installs it, Preview (Open once installed) opens its Layout, the stars rate it. */
    private void showBizInfo() {
        final String name = extras.getString("bizname", ""), icon = extras.getString("icon", "");
        subScreen(name);
        ((TextView) findViewById(R.id.bizinfoName)).setText(name);
        ((TextView) findViewById(R.id.bizinfoCategory)).setText(extras.getString("catname", ""));
        ((TextView) findViewById(R.id.bizinfoDescription)).setText(extras.getString("description", ""));
        ImageView iconView = (ImageView) findViewById(R.id.bizinfoIcon);
        String url = AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this), icon), icon);
        iconView.setTag(url);
        new ImageLoader(this).displayUrlSized(url, this, iconView, 110, 110);

        final RatingBar stars = (RatingBar) findViewById(R.id.bizinfoRating);
        try {
            stars.setRating(Float.parseFloat(extras.getString("rating", "0")));
        } catch (NumberFormatException e) {
            stars.setRating(0);
        }
        stars.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP)
                    new RatingDialog(Main.this).showRatingDialog(bizId, icon, stars);
                return true;
            }
        });

        TextView install = (TextView) findViewById(R.id.bizinfoInstall), preview = (TextView) findViewById(R.id.bizinfoPreview);
        new AppConfig(bizId, this);
        if (AppConfig.ThemeSettings.getBizId().equals(bizId) && !AppConfig.ThemeSettings.getLoadState().equals("0")) {
            install.setVisibility(View.GONE);
            preview.setText(AppUtils.getStringPreference("menu_label_137", this));
        }
        install.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                btn_TapMe_Click(extras.getString("catname", ""));
            }
        });
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openCategory(extras.getString("biz_first_id"), extras.getString("biz_num_mod"), name,
                        extras.getString("ms_view_type"), extras.getString("biz_layout"));
            }
        });
        hideLoading();
    }

    /** Pictures picked for the create-app form come back here (3 gallery, 4 camera). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 3 || requestCode == 4)
            handlePickResult(requestCode, resultCode, data);
    }
}
