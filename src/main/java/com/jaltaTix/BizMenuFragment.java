/*
 * Abstract base for content screens, holding the navigation arguments, shared helpers and theming
 * code their subclasses reuse. readArguments copies the fragment's Bundle into the public string
 * fields, then refreshes the cart badge and, when the show-menu flag is set, the menu bar.
 * openMenuItem, openBiz and searchProducts build a new Bundle with the same keys and pass it to
 * the host BaseActivity's showFragment, so the host activity must be a BaseActivity. saveAdminCode
 * writes the admin code table and can start a background customer reload. The nested handler, web
 * view client and pager adapter read this fragment's fields.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.c.CartDatabase;
import com.paptap.pt120698a.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

/**
 * Several helpers use the activity field and others use getActivity(). The activity and
 * imageLoader fields are never assigned in this class, so a subclass must set them before it calls
 * any method that uses them.
 */
public abstract class BizMenuFragment extends Fragment {

    public View rootView;
    public devTools.DatabaseHelper sqlRunner;
    public Activity activity;
    public LayoutInflater layoutInflater;
    /**
     * These strings hold the Bundle values that readArguments reads and stay null until it runs.
     * openMenuItem and searchProducts pass bizId, bizNumMod, modId and mdParent on to the next
     * screen.
     */
    public String bizId, bizNumMod, modId, bizModName, msLevelNo, mdParent, msViewType, fromMenu, adminFlag, adminCode, custId;
    /**
     * An empty value makes saveAdminCode insert a new row, and any other value makes it update the
     * existing row. It is set to adminCode after every successful save.
     */
    public String savedAdminCode = "";
    public boolean inSearch;
    public ImageLoader imageLoader;
    public String errorMessage;
    public AppConfig bizManager;
    public WebView webView, videoWebView;
    public CartDatabase cartDatabase;
    private RelativeLayout detailsContainer;
    /**
     * The handler holds only a weak reference to this fragment, so a queued message does not keep
     * the fragment alive.
     */
    private final BizMenuHandler handler = new BizMenuHandler(this);
    /**
     * saveAdminCode dismisses this dialog. If it is still null, the exception is caught and
     * printed there.
     */
    AlertDialog dialog;

    /**
     * Scales each RGB channel by fraction, truncating the result, and keeps alpha as it is. For
     * example, 0xFF8040C0 with fraction 0.5 gives red 128→64, green 64→32 and blue 192→96, which
     * is 0xFF402060. Fractions between 0 and 1 darken the color, and Math.max keeps a negative
     * fraction from producing negative channels.
     */
    public static int darkenColor(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int alpha = Color.alpha(color);
        red = Math.max((int)(red * fraction), 0);
        green = Math.max((int)(green * fraction), 0);
        blue = Math.max((int)(blue * fraction), 0);
        return Color.argb(alpha, red, green, blue);
    }

    /**
     * Passing a null modMod makes openMenuItem look the module up by index and modId.
     */
    public void openMenuItem(int index, String modId) {
        openMenuItem(index, modId, null);
    }

    /**
     * Opens individual menu item
     *
     * @param index index of object to open
     * @param modId access id of opened object
     */
    public void openMenuItem(int index, String modId, JSONObject modMod) {
        // With no network, the six listed module ids show the offline toast text and return
        // without navigating. All other ids continue and open even when offline.
        if (!devTools.AppUtils.isNetworkAvailable((Context) activity) && (modId.equals("3") || modId.equals("4") || modId.equals("7") || modId.equals("24") || modId.equals("19") || modId.equals("9"))) {
            String noConnectionText = devTools.AppUtils
                    .getStringPreference("menu_label_230", activity);
            devTools.AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(com.paptap.pt120698a.R.id.custom_toast_layout_id),
                    noConnectionText, "error");
            return;
        }
        // Every branch fills the same eight keys, which readArguments on the next fragment reads
        // back.
        try {
            Bundle bundle = new Bundle();
            // Module "29" always opens at level 1 under parent "0" as view type Push, with a label
            // taken from preferences. index and modMod are ignored.
            if (modId.equals("29")) {
                bundle.putString("biz_id", AppConfig.ThemeSettings.getBizId());
                bundle.putString("biz_num_mod", AppConfig.ThemeSettings.getBizNumMod());
                bundle.putString("modID", modId);
                bundle.putString("biz_mod_mod_name", devTools.AppUtils.getStringPreference("menu_label_302", activity));
                bundle.putString("ms_level_no", "1");
                bundle.putString("md_parent", "0");
                bundle.putString("ms_view_type", "Push");
                bundle.putString("fromMenu", "1");
            } else if (modId.equals("9") && !mdParent.equals("0")) {
                bundle.putString("biz_id", AppConfig.ThemeSettings.getBizId());
                bundle.putString("biz_num_mod", AppConfig.ThemeSettings.getBizNumMod());
                bundle.putString("modID", modId);
                bundle.putString("biz_mod_mod_name", bizModName);
                bundle.putString("ms_level_no", msLevelNo);
                bundle.putString("md_parent", mdParent);
                bundle.putString("ms_view_type", msViewType);
                bundle.putString("fromMenu", "1");
            } else {
                JSONObject modMenuObj;
                JSONObject modModObj;
                // When a module object is given, its structure is found by its biz_mod_mod_id
                // field rather than by the modId argument.
                if (modMod != null) {
                    modModObj = modMod;
                    modMenuObj = AppConfig.ThemeSettings.getModuleStructure(modMod.getString("biz_mod_mod_id"));
                } else if (modId.equals("31")) {
                    modModObj = (JSONObject) AppConfig.ThemeSettings.getModules().get(String.valueOf(index));
                    modMenuObj = (JSONObject) AppConfig.ThemeSettings.getModules().get(String.valueOf(index));
                } else {
                    modModObj = (JSONObject) AppConfig.ThemeSettings.getModules().get(String.valueOf(index));
                    modMenuObj = AppConfig.ThemeSettings.getModuleStructure(modId);
                }

                // In admin mode a Chat module does not open the chat. It opens module "7" at the
                // root with view type Customers and keeps only the module's name.
                if (modMenuObj.getString("ms_view_type").trim().equals("Chat") && AppConfig.ThemeSettings.isAdminMode()) {
                    bundle.putString("biz_id", AppConfig.ThemeSettings.getBizId());
                    bundle.putString("biz_num_mod", AppConfig.ThemeSettings.getBizNumMod());
                    bundle.putString("modID", "7");
                    bundle.putString("biz_mod_mod_name", modModObj.getString("biz_mod_mod_name").trim());
                    bundle.putString("ms_level_no", "1");
                    bundle.putString("md_parent", "0");
                    bundle.putString("ms_view_type", "Customers");
                    bundle.putString("fromMenu", "1");
                } else {
                    // Here the level and view type come from the module structure and the name
                    // from the module entry, while the business ids and parent come from this
                    // fragment.
                    bundle.putString("biz_id", bizId);
                    bundle.putString("biz_num_mod", bizNumMod);
                    bundle.putString("modID", modId);
                    bundle.putString("biz_mod_mod_name", modModObj.getString("biz_mod_mod_name").trim());
                    bundle.putString("ms_level_no", modMenuObj.getString("ms_level_no").trim());
                    bundle.putString("md_parent", mdParent);
                    bundle.putString("ms_view_type", modMenuObj.getString("ms_view_type").trim());
                    bundle.putString("fromMenu", "1");
                }
            }
            ((BaseActivity) getActivity()).showFragment(bundle);
        } catch (Exception e) {
            if (e.getMessage() != null)
                Log.e("error", e.getMessage());
        }
    }

    /**
     * Expands details panel
     *
     * @param parentView view to expand
     */
    public void expandPanel(View parentView) {
        ((BaseActivity) getActivity()).expand(parentView);
    }

    /**
     * Toggles expand/collapse product details
     *
     * @param parent   AdapterView
     * @param clickedView View clicked
     */
    public void toggleDetails(AdapterView<?> parent, View clickedView) {
        //collapses previously expanded view
        if (detailsContainer != null) {
            // detailsContainer remembers the last clicked row, so only one row stays expanded. The
            // previous row is collapsed first, with its dots icon shown again and its overlay
            // hidden.
            LinearLayout detailsLayout = (LinearLayout) detailsContainer.findViewById(R.id.detailsLayout);

            if (detailsLayout != null) {
                ImageView imgDots = (ImageView) detailsContainer.findViewById(R.id.imgDots);
                LinearLayout overlayLayout = (LinearLayout) detailsContainer.findViewById(R.id.overlayInner);
                collapsePanel(detailsLayout);
                imgDots.setVisibility(View.VISIBLE);
                overlayLayout.setVisibility(View.GONE);
            }
        }
        // The clicked view must be a RelativeLayout that contains detailsLayout, imgDots and
        // overlayInner. Otherwise the casts or the calls below throw.
        detailsContainer = (RelativeLayout) clickedView;
        LinearLayout detailsLayout = (LinearLayout) clickedView.findViewById(R.id.detailsLayout);
        ImageView imgDots = (ImageView) clickedView.findViewById(R.id.imgDots);
        LinearLayout overlayLayout = (LinearLayout) clickedView.findViewById(R.id.overlayInner);
        // The overlay background is repainted from the theme on every click.
        overlayLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

        // The dots icon and the overlay always take the opposite state to the details panel.
        if (detailsLayout.getVisibility() == View.VISIBLE) {
            collapsePanel(detailsLayout);
            imgDots.setVisibility(View.VISIBLE);
            overlayLayout.setVisibility(View.GONE);
        } else {
            imgDots.setVisibility(View.GONE);
            overlayLayout.setVisibility(View.VISIBLE);
            expandPanel(detailsLayout);
        }
    }

    /**
     * Opens the products of a category, flagged as a search when text was entered
     *
     * @param inputText      EditText containing search term
     * @param mdParent       parent category id
     * @param moduleName     module name passed on as biz_mod_mod_name
     */
    public void searchProducts(EditText inputText, String mdParent, String moduleName) {
        // Nothing happens only when the parent is "-1" and the name is blank. For example, "-1"
        // with "  " does nothing, while "-1" with "Shoes" still opens the Products screen.
        if (!mdParent.equals("-1") || !moduleName.trim().equals("")) {
            Bundle bundle = new Bundle();
            bundle.putString("biz_id", bizId);
            bundle.putString("biz_num_mod", bizNumMod);
            bundle.putString("modID", modId);
            bundle.putString("biz_mod_mod_name", moduleName);
            bundle.putString("ms_level_no", "1");
            bundle.putString("md_parent", mdParent);
            bundle.putString("ms_view_type", "Products");
            bundle.putString("fromMenu", "0");
            // When the text is empty the key is left out, and readArguments then reads isInSearch
            // as false.
            if (inputText != null && !inputText.getText().toString().isEmpty()) {
                bundle.putBoolean("isInSearch", true);
            }

            // The field is cleared only after its text has been checked above, so these two steps
            // must stay in this order.
            if (inputText != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(inputText.getWindowToken(), 0);
                inputText.setText("");
            }
            ((BaseActivity) getActivity()).showFragment(bundle);
        }
    }

    /**
     * Updates colors of color swatches
     *
     * @param colorLayout LinearLayout containing color swatches
     * @param colorsArray JSONArray containing colors
     */
    public void applyColorSwatches(LinearLayout colorLayout, JSONArray colorsArray) {

        // The loop walks the child views, not the array, and gives child i the array entry i. If
        // the array is shorter, getJSONObject throws a JSONException, which is caught for that
        // child, and that swatch keeps its previous stroke.
        int colorsCount = colorLayout.getChildCount();

        LinearLayout colorInstance;
        LinearLayout colorShape;
        GradientDrawable colorShapeBackground;
        TextView colorText;

        for (int i = 0; i < colorsCount; i++) {
            colorInstance = (LinearLayout) colorLayout.getChildAt(i);
            colorShape = (LinearLayout) colorInstance.findViewById(R.id.colorShape);
            colorText = (TextView) colorInstance.findViewById(R.id.txtColor);
            // Clears only the underline flag and leaves every other paint flag set.
            colorText.setPaintFlags(colorText.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
            colorShapeBackground = (GradientDrawable) colorShape.getBackground();

            try {
                // Each swatch gets a 2-pixel outline in its "data" color, or in the theme text
                // color when "data" is empty, and a transparent fill. "data" must be a color
                // string that parseColor accepts, because the IllegalArgumentException it throws
                // is not caught here.
                colorShapeBackground.setStroke(2, Color.parseColor(AppUtils.isEmptyOrNull(colorsArray.getJSONObject(i).getString("data")) ? AppConfig.ThemeSettings.getTextColor() : colorsArray.getJSONObject(i).getString("data")));
                colorShapeBackground.setColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets colors for text elements
     *
     * @param object Parent layout
     */
    public void applyTextTheme(Object object) {

        // Recurses only into LinearLayouts, so TextViews inside any other kind of container are
        // left unchanged.
        if (object instanceof LinearLayout) {

            TextView textChild;
            GradientDrawable textChildDraw;
            int textCount = ((LinearLayout) object).getChildCount();

            for (int j = 0; j < textCount; j++) {
                View view = ((LinearLayout) object).getChildAt(j);

                if (view instanceof TextView) {
                    textChild = (TextView) view;
                    textChild.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                    // Every TextView reached here must have a GradientDrawable background, or the
                    // cast throws.
                    textChildDraw = (GradientDrawable) textChild.getBackground();
                    textChildDraw.setColor(android.support.v4.content.ContextCompat.getColor(activity, R.color.transparent));

                } else
                    applyTextTheme(view);
            }

        }
    }

    /**
     * Collapses details panel
     *
     * @param parentView view to collapse
     */
    public void collapsePanel(View parentView) {
        ((BaseActivity) getActivity()).collapse(parentView);
    }

    /**
     * Saves admin code
     */
    public void saveAdminCode() {
        String query;
        // Without the admin flag nothing is written, and the error toast is shown instead.
        if (adminFlag.equals("1")) {
            Thread thread = null;
            sqlRunner = new DatabaseHelper(activity);
            // An empty code deletes the row for this business and switches admin mode off, and no
            // customer reload is started.
            if (adminCode.equals("")) {
                query = String.format("delete from tbl_Biz_Admin where ba_biz_id=%s", AppConfig.ThemeSettings.getBizId());
                AppConfig.ThemeSettings.setAdminEnabled(false);
            } else {
                // For example, the first save of "1234" with savedAdminCode empty inserts a row,
                // and savedAdminCode then becomes "1234", so the next save updates that row.
                if (!savedAdminCode.equals("")) {
                    // sqlEscapeString quotes the code, while the business id is written into the
                    // SQL without quotes.
                    query = String.format("update tbl_Biz_Admin set ba_code=%s where ba_biz_id=%s", DatabaseUtils.sqlEscapeString(adminCode), AppConfig.ThemeSettings.getBizId());
                    AppConfig.ThemeSettings.setAdminEnabled(true);
                } else {
                    query = String.format("insert into tbl_Biz_Admin (ba_biz_id,ba_code) values (%s,%s)", AppConfig.ThemeSettings.getBizId(), DatabaseUtils.sqlEscapeString(adminCode));
                    AppConfig.ThemeSettings.setAdminEnabled(true);
                }
                // Customer data is reloaded on a background thread only when a code is set, once
                // the SQL below has stored the code (the reload reads admin mode from the table).
                thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bizManager = new AppConfig(AppConfig.ThemeSettings.getBizId(), activity);
                            ArrayList<HashMap<String, Object>> list = devTools.ServerApi.getCustomers(AppConfig.ThemeSettings.getBizId(), activity);
                            bizManager.storeCustomers(list, activity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
            // The reload thread starts only after executeSql has returned, which keeps the order
            // the comment above relies on.
            sqlRunner.executeSql(query);
            if (thread != null) thread.start();
            // The ok toast and the dialog dismissal follow the write.
            savedAdminCode = adminCode;
            devTools.AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(com.paptap.pt120698a.R.id.custom_toast_layout_id),
                    devTools.AppUtils
                            .getStringPreference("menu_label_99", activity),
                    "ok");
            try {
                dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            devTools.AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(com.paptap.pt120698a.R.id.custom_toast_layout_id),
                    devTools.AppUtils
                            .getStringPreference("menu_label_98", activity),
                    "error");
        }
    }

    /**
     * Sets top title text for given module
     *
     * @param title Title to set
     */
    public void setHeaderTitle(String title) {
        // An empty title is replaced by the selected module's name. If that lookup fails, the
        // error is logged and the header is set to the empty string.
        if (title.equals("")) {
            JSONObject modObjTop = AppConfig.ThemeSettings.getModuleStructure(AppConfig.ThemeSettings.getSelectedId());

            try {
                title = modObjTop.getString("biz_mod_mod_name").trim();
            } catch (Exception e) {
                if (e.getMessage() != null)
                    Log.e("error", e.getMessage());
            }
        }

        // The activity layout must contain textAboutUsHeader, because its result is used without a
        // null check.
        TextView textAboutUsHeader = (TextView) activity.findViewById(R.id.textAboutUsHeader);
        textAboutUsHeader.setText(title);
    }

    public void hideMenuButton() {
        // The null check lets layouts that have no menu button call this method.
        ImageView imgButtonMenu = (ImageView) activity.findViewById(com.paptap.pt120698a.R.id.imgButtonMenu);
        if (imgButtonMenu != null) {
            imgButtonMenu.setVisibility(View.GONE);
        }
    }

    public void animateCart(View view) {
        ((BaseActivity) getActivity()).animateCartIcon(view);
    }

    public void openBiz(String modId) {
        // modId is used both to find the module index and as the module id.
        int index = AppConfig.ThemeSettings.getModuleIndex(modId);
        openMenuItem(index, modId);
    }

    public void hideBackButton() {
        ImageView imgButtonBack = (ImageView) activity.findViewById(R.id.imgButtonBack);
        // The back button is hidden only when the fromShortcut preference is "1".
        if (imgButtonBack != null && AppUtils.getStringPreference("fromShortcut", activity).equals("1")) {
            imgButtonBack.setVisibility(View.GONE);
        }
    }

    public void readArguments() {
        // getArguments must not be null. Keys that are missing give null strings, and a missing
        // isInSearch gives false.
        Bundle bundle = getArguments();
        bizId = bundle.getString("biz_id");
        msViewType = bundle.getString("ms_view_type");
        bizNumMod = bundle.getString("biz_num_mod");
        modId = bundle.getString("modID");
        bizModName = bundle.getString("biz_mod_mod_name");
        msLevelNo = bundle.getString("ms_level_no");
        mdParent = bundle.getString("md_parent");
        fromMenu = bundle.getString("fromMenu");
        custId = bundle.getString("cust_id");
        inSearch = bundle.getBoolean("isInSearch");

        // updateMenuVisibility needs msViewType to be non-null, because it calls equals on it.
        refreshMainView();
        if (AppConfig.ThemeSettings.getShowMenuFlag().equals("1")) {
            updateMenuVisibility();
        }
    }

    private static class BizMenuHandler extends Handler {
        private final WeakReference<BizMenuFragment> outer;

        public BizMenuHandler(BizMenuFragment instance) {
            this.outer = new WeakReference<>(instance);
        }

        @Override
        public void handleMessage(Message msg) {
            BizMenuFragment instance = outer.get();

            if (instance != null) {
                // Message 0 shows errorMessage in an error toast and then calls goBack(true) on
                // the host. Message 1 runs saveAdminCode. Once the fragment has been collected,
                // messages are ignored.
                if (msg.what == 0) {
                    devTools.AppUtils.showToast(
                            instance.activity,
                            (ViewGroup) instance.activity.findViewById(R.id.custom_toast_layout_id),
                            instance.errorMessage,
                            "error");
                    ((BaseActivity) instance.getActivity()).goBack(true);
                }
                if (msg.what == 1) {
                    instance.saveAdminCode();
                }
                super.handleMessage(msg);
            }
        }
    }

    public void updateMenuVisibility() {
        FrameLayout menuLayout = (FrameLayout) activity.findViewById(R.id.menuLayout);
        // Only the Chat view type hides the menu bar, and every other view type shows it again.
        if (msViewType.equals("Chat"))
            menuLayout.setVisibility(View.GONE);
        else
            menuLayout.setVisibility(View.VISIBLE);
    }

    class VideoWebViewClient extends WebViewClient {

        public boolean autoPlay = false;

        @Override
        public void onPageFinished(WebView view, String url) {
            // When autoPlay is set, every finished page load runs a script that plays the page's
            // first video element.
            if (this.autoPlay)
                view.loadUrl("javascript:(function() { document.getElementsByTagName('video')[0].play(); })()");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // A URL without a host is neither loaded nor handed on, because returning true stops
            // the WebView from handling it.
            if (Uri.parse(url).getHost() == null) {
                return true;
            }
            // The matching uses contains on the lowercased host, so any subdomain of the
            // configured domain also loads in this view.
            if (Uri.parse(url).getHost().toLowerCase().contains(getString(R.string.paptap_domain))) {
                //links on our own domain stay in the web view
                try {
                    view.loadUrl(url);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Uri.parse(url).getHost().toLowerCase().contains("youtube")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                activity.startActivity(i);
            }
            return true;
        }
    }

    /**
     * Each element of items is an image file name, and each page shows that image.
     */
    public class CategoryPagerAdapter extends PagerAdapter {

        Context context;
        JSONArray items = new JSONArray();
        LayoutInflater inflater;
        /**
         * This field is overwritten on every instantiateItem call, so it holds only the most
         * recently created page's image.
         */
        ImageView categoryImage;

        public CategoryPagerAdapter(Context c, JSONArray inputArray) {
            this.context = c;
            this.items = inputArray;
        }

        @Override
        public int getCount() {
            return this.items.length();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View viewLayout = inflater.inflate(R.layout.featuread_category_item,
                    container, false);
            try {
                categoryImage = (ImageView) viewLayout.findViewById(R.id.categoryImage);
                String imageName = items.getString(position);
                String baseUrl = devTools.AppUtils.getStringPreference("paptapUrl", activity);
                // With baseUrl "B" and name "a.jpg", the path becomes "B/bizImages/a.jpg" before
                // resolveImageUrl is applied. The image is loaded at 320 by 176 and cached under
                // bizImages/ plus bizId.
                String url = devTools.AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", baseUrl, imageName), imageName);
                try {
                    imageLoader.loadImageOptional(url, activity, categoryImage, String.format("bizImages/%s", bizId), 320, 176, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The page is added even when reading the name failed, so that isViewFromObject still
            // matches the returned view.
            container.addView(viewLayout);
            return viewLayout;
        }

        @Override
        public void destroyItem(ViewGroup container, int position,
                                Object object) {
            // The cast requires the root of the inflated item layout to be a RelativeLayout.
            container.removeView((RelativeLayout) object);
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {

        }

        @Override
        public Parcelable saveState() {
            // No pager state is saved, and restoreState ignores whatever it is given.
            return null;
        }

    }

    public void refreshMainView() {
        ((BaseActivity) getActivity()).updateCartBadge();
    }

    /**
     * Returns 2 when the offline flag is set, 1 when the network is available,
     * 0 (after showing an error toast) otherwise
     */
    public int getConnectionStatus() {
        int status;
        // The offline flag is checked first. With the flag set to "1" and no network, the result
        // is 2 and no toast is shown.
        if (AppConfig.ThemeSettings.getOfflineFlag().equals("1")) {
            status = 2;
        } else if (!devTools.AppUtils.isNetworkAvailable((Context) activity)) {
            devTools.AppUtils.showToast(
                    activity,
                    (ViewGroup) activity
                            .findViewById(com.paptap.pt120698a.R.id.custom_toast_layout_id),
                    devTools.AppUtils
                            .getStringPreference("menu_label_15", activity),
                    "error");
            status = 0;
        } else {
            status = 1;
        }
        return status;
    }
}
