/*
 * One activity serves every market screen, chosen by the "layout" extra. onCreate seeds
 * preferences and labels, shows an offline view when there is no network, inflates the screen into
 * market_content, then either fills a local screen or calls load. load fetches rows on a thread
 * and show, on the UI thread, picks the adapter by layoutName. layoutName, bizId, themeId, list
 * and errorMessage are the state those steps share. Favourites and settings read local data only;
 * Remove, rating and Install start further work.
 */
package com.market;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import app.device.DeviceInfo;

import com.c.AppConfig;
import com.news.InfoFeedAdapter;
import com.news.MarketFeedAdapter;
import com.paptap.pt120698a.R;
import com.sromku.simple.fb.entities.Account;

import devTools.AppUtils;
import devTools.AppointmentStore;
import devTools.ImageLoader;
import devTools.ServerApi;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The marketplace's launcher and each of its screens. The extra "layout" names the screen (the first
 * tab, featured, when there is none); its rows are fetched on a thread and shown in the template's
 * content frame through that screen's adapter. Slider starts it again with the extra EXIT to close the app.
 */
public class Main extends BaseMenuActivity {

    /**
     * The launch extras, or an empty Bundle, so later getString calls never meet a null Bundle.
     */
    private Bundle extras;
    /**
     * Null when the inflated screen has no marketList view, which is why show checks it before
     * showEmpty.
     */
    private ListView list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getIntent().getBooleanExtra("EXIT", false)) {
            finish();
            return;
        }
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        // With no "layout" extra the screen is featured.
        layoutName = extras.getString("layout", "featured");
        bizId = extras.getString("biz_id", "");
        themeId = extras.getString("theme_id", "");
        DeviceInfo.collectDeviceInfo(this);
        fillPreference("paptapUrl", R.string.paptap_url);
        fillPreference("lang", R.string.lang);
        AppUtils.loadLabelsFromAsset(AppUtils.getStringPreference("lang", this), this);

        setContentView(R.layout.market_main);
        FrameLayout content = (FrameLayout) findViewById(R.id.market_content);
        // Favourites come from the local AppointmentStore, so only that screen still opens without
        // a network.
        if (!AppUtils.isNetworkAvailable(this) && !layoutName.equals("favorites")) {
            content.addView(createOfflineView());
            hideLoading();
            return;
        }
        // bizinfo and the create-app steps have layouts of their own; the other screens are lists
        int screen = getResources().getIdentifier(layoutName, "layout", getPackageName());
        getLayoutInflater().inflate(layoutName.equals("bizinfo") || layoutName.startsWith("create_app_") ? screen : R.layout.market_list, content, true);
        // Looked up after inflation so the list in the screen just added is found.
        list = (ListView) findViewById(R.id.marketList);
        // Each list screen sets its header label and names the server list it loads; extra
        // arguments go in key, value order, so subcategory with Cat_id 12 runs
        // load("subcategories", "catid", "12").
        switch (layoutName) {
            case "bizinfo":
                showBizInfo();
                break;
            case "feed":
                setAboutHeader(AppUtils.getStringPreference("menu_label_125", this));
                load("feed");
                break;
            case "cupons":
                setAboutHeader(AppUtils.getStringPreference("menu_label_127", this));
                load("coupons");
                break;
            case "aboutpappap":
                setAboutHeader(AppUtils.getStringPreference("menu_label_4", this));
                load("about");
                break;
            case "blogpappap":
                setAboutHeader(AppUtils.getStringPreference("menu_label_143", this));
                load("blog");
                break;
            case "settings":
                setAboutHeader(AppUtils.getStringPreference("menu_label_5", this));
                showLanguages();
                break;
            case "create_app_1":
                setAboutHeader(AppUtils.getStringPreference("menu_label_3", this));
                showCreateApp();
                break;
            case "create_app_2":
            case "create_app_3":
                // Steps 2 and 3 fetch the same theme list; show tells them apart by layoutName.
                subScreen(AppUtils.getStringPreference("menu_label_3", this));
                load("themes");
                break;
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
                // Coordinates are the ones collected at the start of onCreate, passed as text.
                load("nearme", "lati", String.valueOf(DeviceInfo.latitude), "long", String.valueOf(DeviceInfo.longitude));
                break;
            case "favorites":
                setAboutHeader(AppUtils.getStringPreference("menu_label_142", this));
                showFavorites();
                break;
            default:
                // An unknown name is reset to featured so show picks the featured adapter for it.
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
        // Runs the fetch off the main thread; rows stays null on any failure, and errorMessage is
        // set before the result is posted to show.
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
        // The loading indicator is hidden whether or not the fetch worked.
        hideLoading();
        if (rows == null) {
            AppUtils.showToast(this, toastRoot(), errorMessage, "error");
            return;
        }
        try {
            // posts feeds the adapters that take the linked list; items is an ArrayList copy for
            // the ones that take a list.
            LinkedList<HashMap<String, String>> posts = ServerApi.marketRows(rows);
            ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>(posts);
            if (list != null) showEmpty(items.isEmpty());
            // Switches on the screen name, not the fetched list's name, so the cupons screen shows
            // the coupons list.
            switch (layoutName) {
                case "feed":
                    MarketFeedAdapter feed = new MarketFeedAdapter(this, posts);
                    for (HashMap<String, String> post : posts) feed.add(post.get("headLine"));
                    list.setAdapter(feed);
                    break;
                case "cupons":
                    list.setAdapter(new CouponListAdapter(this, posts));
                    break;
                case "aboutpappap":
                case "blogpappap":
                    list.setAdapter(new InfoFeedAdapter(this, posts));
                    break;
                case "create_app_2":
                    showThemes(items);
                    break;
                case "create_app_3":
                    // Finds the theme whose tmpl_id equals the theme_id extra and shows its name
                    // and a 160 by 284 image.
                    for (HashMap<String, String> theme : items)
                        if (theme.get("tmpl_id").equals(themeId)) {
                            ((TextView) findViewById(R.id.createAppThemeName)).setText(theme.get("tmpl_name"));
                            new ImageLoader(this).displayUrlSized(theme.get("tmpl_image"), this, (ImageView) findViewById(R.id.createAppTheme), 160, 284);
                        }
                    break;
                case "category":
                    list.setAdapter(new CategoryAdapter(this, items));
                    break;
                case "subcategory":
                    list.setAdapter(new SubCategoryAdapter(this, items));
                    break;
                case "featured":
                    // Featured receives the raw JSON rows, not the converted maps.
                    list.setAdapter(new FeaturedAdapter(this, rows, "featured_item"));
                    break;
                default:
                    // bizlist, searchlist and nearme all show businesses.
                    list.setAdapter(new BizListAdapter(this, items));
            }
        } catch (JSONException e) {
            // Rows that cannot be converted get the same error label as a failed fetch.
            AppUtils.showToast(this, toastRoot(), AppUtils.getStringPreference("menu_label_85", this), "error");
        }
    }

    /**
     * Sets the menu_label_49 text and shows it only when the list is empty.
     */
    private void showEmpty(boolean empty) {
        TextView none = (TextView) findViewById(R.id.emptyList);
        none.setText(AppUtils.getStringPreference("menu_label_49", this));
        none.setVisibility(empty ? View.VISIBLE : View.GONE);
    }

    private void showFavorites() {
        // Read from local storage with no network; called again after a removal to show what is
        // left.
        ArrayList<HashMap<String, String>> installed = new AppointmentStore(this).getFavorites();
        showEmpty(installed.isEmpty());
        list.setAdapter(new BizFavoritesAdapter(this, installed));
        hideLoading();
    }

    /** Settings: the languages the labels come in; a tap makes it the market's language. */
    private void showLanguages() {
        final ArrayList<String> languages = new ArrayList<String>();
        try {
            // Each file in the labels asset folder is a language, named without .txt, so en.txt
            // lists as en; if the folder cannot be read the list stays empty.
            for (String file : getAssets().list("labels")) languages.add(file.replace(".txt", ""));
        } catch (java.io.IOException e) {
            Log.w("error", "labels: " + e);
        }
        list.setAdapter(new ArrayAdapter<String>(this, R.layout.pack_menu_item, android.R.id.text1, languages));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                AppUtils.savePreference("lang", languages.get(position), Main.this);
                AppUtils.loadLabelsFromAsset(languages.get(position), Main.this);
                // RESULT_OK tells the caller the language changed before this screen closes.
                setResult(RESULT_OK);
                finish();
            }
        });
        hideLoading();
    }

    /** Create an app, step 1: the logo picked through btn_imgBox_Click and the user's Facebook pages, then the themes. */
    private void showCreateApp() {
        // the pages come from a signed-in Facebook account, and the sign-in service signs no one in
        ((ListView) findViewById(R.id.facebookPages)).setAdapter(new FacebookFriendsAdapter(this, new ArrayList<Account>()));
        findViewById(R.id.createAppNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens step 2 as a new Main, started for a result with request code 1.
                startActivityForResult(new Intent(Main.this, Main.class).putExtra("layout", "create_app_2"), 1);
            }
        });
        hideLoading();
    }

    /** Create an app, step 2: the themes; a tap previews one, whose Choose opens step 3. */
    private void showThemes(final ArrayList<HashMap<String, String>> themes) {
        GridView grid = (GridView) findViewById(R.id.themeList);
        grid.setAdapter(new ThemeListAdapter(this, themes));
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // While animating is set, taps are ignored so only one preview plays at a time.
                if (!animating)
                    showThemePreview(view.findViewById(R.id.theme_image), themes.get(position).get("tmpl_image"), "themes",
                            themes.get(position).get("tmpl_name"), themes.get(position).get("tmpl_id"));
            }
        });
    }

    /** Favourites' Remove (tagged with the business id): uninstalls the business, then lists the others. */
    public void btn_remove_click(View view) {
        // The tapped view's tag holds the business id.
        final String id = (String) view.getTag();
        showLoading();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The three removals run in order, and one that throws skips the rest; a failure
                // is only logged, and the list is refreshed either way.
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
        // Built as paptapUrl, then /icon/, then the icon name, and passed through resolveImageUrl
        // together with the bare icon name.
        String url = AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this), icon), icon);
        iconView.setTag(url);
        new ImageLoader(this).displayUrlSized(url, this, iconView, 110, 110);

        final RatingBar stars = (RatingBar) findViewById(R.id.bizinfoRating);
        // A missing rating reads as 0, and text that is not a number also gives 0.
        try {
            stars.setRating(Float.parseFloat(extras.getString("rating", "0")));
        } catch (NumberFormatException e) {
            stars.setRating(0);
        }
        // Every touch is consumed, so the bar never changes by dragging; the dialog opens only
        // when the finger lifts.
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
        // Installed means ThemeSettings names this business and its load state is not "0"; then
        // Install is hidden and Preview takes the menu_label_137 text.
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
                // All layout values come from the extras this screen was opened with.
                openBizLayout(extras.getString("biz_first_id"), extras.getString("biz_num_mod"), name,
                        extras.getString("ms_view_type"), extras.getString("biz_layout"));
            }
        });
        hideLoading();
    }

    /** Pictures picked for the create-app form come back here (3 gallery, 4 camera). */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the gallery and camera codes are handled here; request 1 and any others go only to
        // the superclass.
        if (requestCode == 3 || requestCode == 4)
            handlePickResult(requestCode, resultCode, data);
    }
}
