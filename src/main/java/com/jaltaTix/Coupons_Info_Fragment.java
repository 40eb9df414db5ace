/*
 * Shows one coupon's full details from a map passed in the fragment arguments, and lets the user
 * claim a free coupon or put a paid one in the cart. onCreateView sets up the shared fragment
 * fields and then calls showCouponDetails. That method fills the views from couponData and the
 * theme, checks tbl_coupons to see whether the coupon is already held, and attaches the button
 * listeners. Network calls run on plain threads and report back through CouponHandler with message
 * codes 0 to 3, so view and table updates happen on the main thread. redeemCode and redeemDate are
 * the state shared by the render method, the worker threads and the handler.
 */
package com.jaltaTix;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;
import devTools.RoundedImageView;

import app.device.DeviceInfo;

import com.c.AppConfig;
import com.c.CartDatabase;

import com.paptap.pt120698a.R;

import shop.cart.data.CartItem;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

import org.json.JSONArray;

public class Coupons_Info_Fragment extends BizMenuFragment {
    /**
     * Created when the fragment is constructed, so it exists before showCouponDetails starts any
     * worker thread that posts to it.
     */
    private final CouponHandler messageHandler = new CouponHandler(this);
    /**
     * Set from the "coupon_data" argument in onCreateView. Keys such as cuponType, hours,
     * disclaimer, terms, price and bizShortName are trimmed or compared directly, so each must be
     * present and non-null or rendering throws.
     */
    HashMap<String, String> couponData;
    ArrayList<HashMap<String, Object>> couponList = new ArrayList<HashMap<String, Object>>();
    LinkedList<HashMap<String, String>> history = new LinkedList<HashMap<String, String>>();
    CouponAdapter tracker = null;
    /**
     * Emptied on every render, then set to the stored code when the coupon is held, or to a
     * generated code when a free coupon is claimed. The redeem-status thread and handler cases 1
     * and 3 read it.
     */
    String redeemCode;
    /**
     * Holds a millisecond timestamp as text, since both display paths pass it to Long.valueOf. The
     * worker thread writes it before sending message 2, which reads it.
     */
    String redeemDate;
    /**
     * Read from the "workingOnLocal" argument, where a missing key gives 0. Here it has one
     * effect: the value 1 hides the claimed count when the coupon is held.
     */
    int workingOnLocal = 0;

    /**
     * Fills every view from couponData and the theme colours. It decides between the held and
     * not-held layouts from tbl_coupons, may start a background redeem-status lookup, and attaches
     * the terms and action button listeners. It needs rootView, activity and sqlRunner to be set,
     * which onCreateView does first. It ends by dismissing the host activity's progress dialog.
     */
    public void showCouponDetails() {
        ImageLoader imgLoader = new ImageLoader(activity);

        LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);

        // The overlay colour and alpha only change when the theme background type is "2"; for any
        // other type the overlay keeps its layout defaults.
        if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
            overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
            overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
        }

        TextView type = (TextView) rootView.findViewById(R.id.cuponType);
        TextView claimed = (TextView) rootView.findViewById(R.id.cuponClaimed);
        TextView header = (TextView) rootView.findViewById(R.id.cuponHeader);
        TextView shortDesc = (TextView) rootView.findViewById(R.id.cuponShortDescription);
        ImageView image = (ImageView) rootView.findViewById(R.id.cuponImage);
        TextView timeLeft = (TextView) rootView.findViewById(R.id.timeLeft);
        TextView timeLabel = (TextView) rootView.findViewById(R.id.timeLabel);
        TextView hours = (TextView) rootView.findViewById(R.id.hours);
        TextView hoursLabel = (TextView) rootView.findViewById(R.id.hoursLabel);
        TextView disclimer = (TextView) rootView.findViewById(R.id.disclaimer);
        TextView disclimerLabel = (TextView) rootView.findViewById(R.id.disclaimerLabel);
        TextView description = (TextView) rootView.findViewById(R.id.full_description);
        TextView fulldescriptionLabel = (TextView) rootView.findViewById(R.id.full_descriptionLabel);
        TextView terms = (TextView) rootView.findViewById(R.id.terms);
        TextView termsLabel = (TextView) rootView.findViewById(R.id.termsLabel);
        TextView couponCode = (TextView) rootView.findViewById(R.id.cuponCodeNumber);
        TextView couponCodeLabel = (TextView) rootView.findViewById(R.id.cuponCodeLabel);
        ImageView cut = (ImageView) rootView.findViewById(R.id.cuponCut);
        View seperet = rootView.findViewById(R.id.seperetLine);

        TextView btn = (TextView) rootView.findViewById(R.id.btn_ok);

        type.setText(String.format("%s", couponData.get("cuponType").trim()));
        type.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        // The two replaceAll calls turn backslash-escaped quotes back into plain ones, so the
        // stored text It\'s shows as It's. The same unescaping is repeated for every text field
        // below.
        claimed.setText(String.format("%s  %s ", couponData.get("cuponClaimed").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""), AppUtils.getStringPreference("menu_label_116", activity)));
        claimed.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        header.setText(String.format("%s", couponData.get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        header.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        shortDesc.setText(String.format("%s", couponData.get("shortDescription").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
        shortDesc.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        // The unescaped coupon header also becomes the screen title, through the base fragment.
        setHeaderTitle(String.format("%s", couponData.get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));

        timeLabel.setText(AppUtils.getStringPreference("menu_label_117", activity));
        hoursLabel.setText(AppUtils.getStringPreference("menu_label_118", activity));
        disclimerLabel.setText(AppUtils.getStringPreference("menu_label_119", activity));
        fulldescriptionLabel.setText(AppUtils.getStringPreference("menu_label_120", activity));
        termsLabel.setText(AppUtils.getStringPreference("menu_label_121", activity));

        // The end date is expected as yyyy-MM-dd, matching the parser below.
        String enddate = couponData.get("enddate").trim();
        // a coupon from the server list carries no redeem code: it is held when its row is in tbl_coupons
        if (AppUtils.isEmptyOrNull(couponData.get("redeem_code")))
            couponData.put("redeem_code", sqlRunner.getFirstValue("select redeem_code from tbl_coupons where cou_id = ?", new String[]{couponData.get("recordID")}));

        // A null code is replaced by "-1" so the count query stays valid. The result is "1" only
        // when exactly one stored row has this code, and only that result selects the held layout
        // below.
        String haveCode = sqlRunner.getFirstValue(String.format("select count(redeem_code) from  tbl_coupons where redeem_code = %s", DatabaseUtils.sqlEscapeString(couponData.get("redeem_code") != null ? couponData.get("redeem_code") : "-1")));

        Calendar now = Calendar.getInstance();
        Calendar tinCal = Calendar.getInstance();

        // Starts as the current time, so if parsing fails the difference below is zero minutes and
        // the label keeps its default preference text.
        Date tineDate = now.getTime();

        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        try {
            tineDate = fmt.parse(enddate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tinCal.setTime(tineDate);
        String timeLeftStr = AppUtils.getStringPreference("menu_label_122", activity);

        timeLeft.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        // The division is on longs and truncates. For example, a gap of 1500 minutes gives "1500
        // minutes"; since it is at least 60 it becomes 1500/60 = 25 hours; since that is at least
        // 24 it becomes 25/24 = 1, so the text is "1 day". Expired coupons (zero or negative
        // minutes) skip this block.
        long mins = Math.round((tinCal.getTimeInMillis() - now.getTimeInMillis()) / 1000 / 60);
        if (mins > 0) {
            timeLeft.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

            timeLeftStr = String.format("%s minute%s", mins, (mins > 1 ? "s" : ""));
            if (mins >= 60) {
                // Math.round takes a long here, so it returns the already truncated quotient
                // unchanged, and 119 minutes shows as 1 hour.
                mins = Math.round(mins / 60);
                timeLeftStr = String.format("%s hour%s", mins, (mins > 1 ? "s" : ""));
                if (mins >= 24) {
                    mins = Math.round(mins / 24);
                    timeLeftStr = String.format("%s day%s", mins, (mins > 1 ? "s" : ""));
                }
            }
            // A countryId of "1" shows the end date month-first (MM/dd/yyyy); every other country
            // gets day-first (dd/MM/yyyy). The date is added in parentheses after the remaining
            // time.
            SimpleDateFormat formater = (DeviceInfo.countryId.equals("1")) ? new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault()) : new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            timeLeftStr = String.format("%s (%s)", timeLeftStr, formater.format(tineDate));
        }

        // Cleared before the held check, so a coupon that is not held starts with an empty code.
        redeemCode = "";
        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.cuponCodeLayout);

        // Held coupon: it shows the code area and resolves whether the code was already redeemed,
        // first from the local row and then from the server when the device is online.
        if (haveCode.equals("1")) {
            if (workingOnLocal == 1) {
                claimed.setVisibility(View.GONE);
            }

            rl.setVisibility(View.VISIBLE);
            redeemCode = couponData.get("redeem_code");

            // An empty redeem_date in the local row means no redemption has been recorded yet.
            redeemDate = sqlRunner.getFirstValue(String.format("select redeem_date from  tbl_coupons where redeem_code = %s", DatabaseUtils.sqlEscapeString(couponData.get("redeem_code"))));

            couponCodeLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            couponCode.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

            // A recorded redemption shows its date in place of the code, and hides the action
            // button so the coupon cannot be claimed again.
            if (!redeemDate.equals("")) {
                couponCode.setText(AppUtils.formatDate(Long.valueOf(redeemDate)));
                couponCodeLabel.setText(AppUtils.getStringPreference("menu_label_269", activity));
                btn.setVisibility(View.INVISIBLE);
            } else if (AppUtils.isNetworkAvailable(activity)) {
                // The server lookup runs off the main thread. Views can only be touched on the
                // main thread, so the result reaches them through messageHandler, as message 2
                // when a date is found and 3 otherwise.
                new Thread(new Runnable() {
                    public void run() {
                        String redeemDate = "";
                        try {
                            redeemDate = ServerApi.getIsRedeemed(redeemCode, activity);
                        } catch (IOException e) {
                        }
                        // An IOException leaves the local redeemDate empty, so a network failure
                        // takes the same path as "not redeemed" and sends message 3.
                        if (!redeemDate.equals("")) {
                            sqlRunner.executeSql(String.format("update tbl_coupons set redeem_date=%s where redeem_code = %s",
                                    DatabaseUtils.sqlEscapeString(redeemDate), DatabaseUtils.sqlEscapeString(couponData.get("redeem_code"))));
                            // The field is assigned before message 2 is sent, because the handler
                            // formats frag.redeemDate when it handles that message.
                            Coupons_Info_Fragment.this.redeemDate = redeemDate;
                            messageHandler.sendEmptyMessage(2);
                        } else {
                            messageHandler.sendEmptyMessage(3);
                        }
                    }

                }).start();
            } else {
                // Offline with no recorded date: the stored code is shown as it is, with no server
                // check.
                couponCode.setText(redeemCode);
                couponCodeLabel.setText(AppUtils.getStringPreference("menu_label_123", activity));
            }
        } else {
            rl.setVisibility(View.GONE);
        }

        // Set after the held branch, so it always shows whichever text the minutes calculation
        // left, including the default preference text.
        timeLeft.setText(String.format("%s", timeLeftStr));

        timeLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));

        // Loads the theme's cut-line SVG from the theme URL, tinted with the highlight colour at
        // 320x82, and caches it under the theme's folder.
        imgLoader.loadDrawableAsync(String.format("%s/templates/%s/cuticon.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()), "cuticon.svg", cut, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getHighlightColor(), 320, 82);

        seperet.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        // Each optional section (hours, disclaimer, full description, terms) hides both its value
        // and its label when its value is an empty string. These checks are made on the untrimmed
        // value, so whitespace-only text still shows the section.
        if (couponData.get("hours").equals("")) {
            hours.setVisibility(View.GONE);
            hoursLabel.setVisibility(View.GONE);
        } else {
            hours.setText(String.format("%s", couponData.get("hours").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            hours.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            hoursLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        }
        if (couponData.get("disclaimer").equals("")) {
            disclimer.setVisibility(View.GONE);
            disclimerLabel.setVisibility(View.GONE);
        } else {
            disclimer.setText(String.format("%s", couponData.get("disclaimer").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            disclimer.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            disclimerLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        }
        if (couponData.get("full_description").equals("")) {
            description.setVisibility(View.GONE);
            fulldescriptionLabel.setVisibility(View.GONE);
        } else {
            description.setText(String.format("%s", couponData.get("full_description").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
            description.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            fulldescriptionLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        }
        if (couponData.get("terms").equals("")) {
            terms.setVisibility(View.GONE);
            termsLabel.setVisibility(View.GONE);
        } else {
            // The terms text is underlined and clickable. Tapping it opens the text as a web
            // address in whatever app handles ACTION_VIEW.
            terms.setClickable(true);
            terms.setMovementMethod(LinkMovementMethod.getInstance());
            final String termsText = couponData.get("terms").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
            terms.setText(termsText);
            terms.setPaintFlags(terms.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            terms.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            termsLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
            terms.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (termsText != null) {
                        String url = termsText;
                        if (!url.startsWith("http://") && !url.startsWith("https://"))
                            url = String.format("http://%s", url);
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                    }
                }
            });
        }

        // The coupon image is resolved from the bizImages path under the paptapUrl preference,
        // cached per business id, and loaded at 300x188. The business icon below uses the same
        // approach at 50x50.
        imgLoader.loadImageOptional(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", activity), couponData.get("cuponImage").trim()), couponData.get("cuponImage").trim()), activity, image, String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()), 300, 188, true);

        // The business card (name, category, icon) is always made visible here, whatever the
        // coupon state.
        RelativeLayout featuredLayout = (RelativeLayout) rootView.findViewById(R.id.featuredFavMainLayout);
        featuredLayout.setVisibility(View.VISIBLE);

        TextView appName = (TextView) rootView.findViewById(R.id.featuredFavAppName);
        appName.setText(couponData.get("bizShortName").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        appName.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        TextView appCat = (TextView) rootView.findViewById(R.id.featuredFavAppCategory);
        appCat.setText(couponData.get("cat_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        appCat.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        RoundedImageView imageView = (RoundedImageView) rootView.findViewById(R.id.featuredFavIcon);
        imgLoader.loadImageOptional(AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", activity), couponData.get("bizIcon").trim()), couponData.get("bizIcon").trim()), activity, imageView, String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()), 50, 50, true);


        // The cast only works because the rounded_transparent resource inflates to a
        // GradientDrawable. Recolouring it gives a highlight-filled button with text in the
        // background colour.
        btn.setBackgroundResource(R.drawable.rounded_transparent);
        ((GradientDrawable) btn.getBackground()).setColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
        btn.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

        // Held and free shows the menu_label_113 text, so pressing it claims again with the stored
        // code; held and paid hides the button. Not held and free shows the menu_label_270 text;
        // not held and paid shows the price followed by the theme currency, for example 10 and the
        // currency code.
        if (haveCode.equals("1")) {
            if (couponData.get("price").equals("0")) {
                btn.setText(AppUtils.getStringPreference("menu_label_113", activity));
            } else {
                btn.setVisibility(View.INVISIBLE);
            }

        } else {
            if (couponData.get("price").equals("0")) {
                btn.setText(AppUtils.getStringPreference("menu_label_270", activity));
            } else {
                btn.setText(String.format("%s %s", couponData.get("price"), AppConfig.ThemeSettings.getCurrency()));
            }
        }


        // The record id travels on the view's tag and is read back in the click handler as the
        // coupon id sent to the server.
        btn.setTag(couponData.get("recordID"));
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Offline presses only show an error toast. No dialog is opened and no state
                // changes.
                if (!AppUtils.isNetworkAvailable(activity))
                    AppUtils.showToast(activity, (ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_230", activity), "error");
                else {
                    final String tag = v.getTag().toString();
                    (((BaseActivity) Coupons_Info_Fragment.this.getActivity())).progressDialog = ProgressDialog.show(activity, "", AppUtils.getStringPreference("menu_label_26", activity), true, false);
                    // A price of exactly "0" takes the claim path through the server; any other
                    // price goes to the local cart and the purchase pop-up.
                    if (couponData.get("price").equals("0")) {
                        // Seconds since the epoch. When no code exists yet, the new code is the
                        // record id followed by the last 8 digits of this value, so record 57 at
                        // 1712345678 gives 5712345678.
                        Long tsLong = System.currentTimeMillis() / 1000;
                        if (couponData.get("redeem_code") != null && !couponData.get("redeem_code").equals(""))
                            redeemCode = couponData.get("redeem_code");
                        else
                            redeemCode = String.format("%s%s", couponData.get("recordID"), tsLong.toString().substring(tsLong.toString().length() - 8));

                        final String nameProperty = couponData.get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                        CartItem cart = new CartItem();
                        cart.put("name", nameProperty);
                        cart.put("quantity", "1");
                        cart.put("price", "0");
                        cart.put("item_id", couponData.get("item_id"));
                        cart.put("redeemCode", redeemCode);


                        // The server receives the single zero-price cart line as a JSON array
                        // string under the "items" key.
                        final JSONArray plst = new JSONArray();
                        plst.put(cart);

                        final HashMap<String, String> params = new HashMap<String, String>();
                        params.put("items", plst.toString());
                        // The claim call blocks on the network, so it runs on its own thread. Its
                        // outcome is stored in the shared errorMessage field, which handler case 0
                        // shows as a toast.
                        new Thread(new Runnable() {
                            public void run() {
                                try {
                                    errorMessage = ServerApi.claimCoupon(AppConfig.ThemeSettings.getBizId(), tag, params,
                                            "0", AppConfig.ThemeSettings.getCurrency(), redeemCode, activity);
                                } catch (IOException e) {
                                    errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
                                }
                                // Only the exact reply "ok" counts as success (message 1); any
                                // other reply, including the IOException fallback text, becomes
                                // message 0.
                                if (errorMessage.equals("ok"))
                                    messageHandler.sendEmptyMessage(1);
                                else
                                    messageHandler.sendEmptyMessage(0);
                            }
                        }).start();
                    } else {
                        // For a paid coupon, the coupon map is loaded as the cart's current item
                        // and inserted before the main view is refreshed, so the cart badge and
                        // lists see it.
                        CartDatabase.loadCouponFromMap(couponData);
                        CartDatabase.insertCurrentItem();
                        refreshMainView();
                        (((BaseActivity) Coupons_Info_Fragment.this.getActivity())).dismissProgress();

                        // The pop-up is started for a result with request code 1, and
                        // onActivityResult reacts to its result code.
                        Intent intent = new Intent(activity, ActionPopUp.class);
                        Bundle extras = new Bundle();
                        extras.putString("Label", AppUtils.getStringPreference("menu_label_240", activity));
                        extras.putString("Layout", "purchase");
                        intent.putExtras(extras);
                        startActivityForResult(intent, 1);
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    }
                }
            }
        });


        (((BaseActivity) Coupons_Info_Fragment.this.getActivity())).dismissProgress();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) // callback from an activity.
    {
        // Result codes 2 and 4 refresh the cart badge and leave this screen; any other result
        // leaves the user here.
        if (resultCode == 2 || resultCode == 4) {
            (((BaseActivity) Coupons_Info_Fragment.this.getActivity())).updateCartBadge();
            (((BaseActivity) Coupons_Info_Fragment.this.getActivity())).goBack(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // All shared base-fragment fields (rootView, activity, inflater, sqlRunner, cartDatabase)
        // are assigned before showCouponDetails runs, because it reads them directly.
        View rv = inflater.inflate(R.layout.frame_cupon_full, container, false);
        rootView = rv;
        activity = (Activity) rv.getContext();
        layoutInflater = inflater;
        sqlRunner = new DatabaseHelper(activity);
        cartDatabase = new CartDatabase(activity);
        Bundle bundle = this.getArguments();
        // The arguments must hold a serialized HashMap under "coupon_data"; the unchecked cast
        // fails at first use if the stored type differs.
        couponData = (HashMap<String, String>) bundle.getSerializable("coupon_data");
        workingOnLocal = bundle.getInt("workingOnLocal");
        showCouponDetails();
        return rv;
    }


    /**
     * Static so that queued messages hold the fragment only through a weak reference. Once the
     * fragment is collected, frag is null and every message is dropped.
     */
    private static class CouponHandler extends Handler {
        private final WeakReference<Coupons_Info_Fragment> fragment;

        public CouponHandler(Coupons_Info_Fragment fragment) {
            this.fragment = new WeakReference<Coupons_Info_Fragment>(fragment);
        }


        @Override
        public void handleMessage(Message msg) {
            Coupons_Info_Fragment frag = (Coupons_Info_Fragment) fragment.get();
            if (frag != null) {
                // Claim failed: it shows errorMessage as an error toast, closes the progress
                // dialog and leaves the screen at once.
                if (msg.what == 0) {
                    AppUtils.showToast(frag.activity, (ViewGroup) frag.rootView.findViewById(R.id.custom_toast_layout_id), frag.errorMessage, "error");
                    (((BaseActivity) frag.getActivity())).dismissProgress();
                    (((BaseActivity) frag.getActivity())).goBack(true);
                }

                // Claim succeeded. The same server call serves both claim and re-claim, so the
                // table decides the local effect: a coupon not yet stored is inserted, and a
                // stored one is deleted.
                if (msg.what == 1) {
                    frag.sqlRunner = new DatabaseHelper(frag.activity);
                    String q = null;
                    // Same count query as in showCouponDetails. For a first claim couponData
                    // usually carries no stored code, so the count is "0" and the insert branch
                    // runs.
                    String haveCode = frag.sqlRunner.getFirstValue(String.format("select count(redeem_code) from  tbl_coupons where redeem_code = %s", DatabaseUtils.sqlEscapeString(frag.couponData.get("redeem_code") != null ? frag.couponData.get("redeem_code") : "-1")));
                    if (haveCode.equals("0")) {
                        // The stored claimed count is the displayed one plus one, so "14" is saved
                        // as 15. cuponClaimed must parse as an integer or this throws.
                        int claimedRate = Integer.parseInt(frag.couponData.get("cuponClaimed")) + 1;
                        // Text values are unescaped, then single quotes are doubled for the quoted
                        // '%s' slots. The last slot is unquoted because sqlEscapeString adds its
                        // own quotes around redeemCode, which was generated or reused in the click
                        // handler.
                        q = String.format("INSERT INTO tbl_coupons (cou_id,cou_biz_id,cou_type,cou_laimed,cou_header,cou_image,cou_description,cou_timeLeft,cou_hours,cou_disclaimer,cou_fulldescription,cou_terms,cou_enddate,cou_bizIcon,cou_cat_name,cou_long,cou_lati,cou_call,cou_sms,cou_email,cou_bizShortName,price,vat,item_id,redeem_code ) VALUES ( '%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s','%s',%s)", frag.couponData.get("recordID").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("bizID").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("cuponType").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                claimedRate,
                                frag.couponData.get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("cuponImage").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("shortDescription").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("timeLeft").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("hours").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("disclaimer").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("full_description").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("terms").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("enddate").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("bizIcon").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("cat_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("long").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("lati").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("call").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("sms").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("email").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("bizShortName").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"").replaceAll("'", "''"),
                                frag.couponData.get("price").replaceAll("'", "''"),
                                frag.couponData.get("vat").replaceAll("'", "''"),
                                frag.couponData.get("item_id").replaceAll("'", "''"),
                                DatabaseUtils.sqlEscapeString(frag.redeemCode));
                        AppUtils.showToast(frag.activity, (ViewGroup) frag.rootView.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_228", frag.activity), "error");
                        // The toast shows for 2000 ms before the activity result is set to 2 and
                        // the screen closes. The delayed runnable keeps a final reference to frag.
                        frag.messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                frag.activity.setResult(2, null);
                                (((BaseActivity) frag.getActivity())).goBack(true);
                            }
                        }, 2000);


                    } else {
                        // Claiming a coupon that is already stored removes its row by its redeem
                        // code, then after the same delay sets result 1 and leaves.
                        q = String.format("delete from tbl_coupons where redeem_code = %s", DatabaseUtils.sqlEscapeString(frag.couponData.get("redeem_code").trim()));
                        AppUtils.showToast(frag.activity, (ViewGroup) frag.rootView.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_198", frag.activity), "error");
                        frag.messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                frag.activity.setResult(1, null);
                                (((BaseActivity) frag.getActivity())).goBack(true);
                            }
                        }, 2000);
                    }
                    // Runs whichever statement the branch built. This happens at once, before the
                    // delayed runnables close the screen.
                    frag.sqlRunner.executeSql(q);
                    (((BaseActivity) frag.getActivity())).dismissProgress();
                }

                // Redeem date found by the worker thread: it shows that date in place of the code
                // and hides the button, matching the local-date path in showCouponDetails.
                if (msg.what == 2) {
                    TextView couponCode = (TextView) frag.rootView.findViewById(R.id.cuponCodeNumber);
                    TextView couponCodeLabel = (TextView) frag.rootView.findViewById(R.id.cuponCodeLabel);
                    TextView btn = (TextView) frag.rootView.findViewById(R.id.btn_ok);
                    couponCode.setText(AppUtils.formatDate(Long.valueOf(frag.redeemDate)));
                    couponCodeLabel.setText(AppUtils.getStringPreference("menu_label_269", frag.activity));
                    btn.setVisibility(View.INVISIBLE);

                }

                // No redemption found, or the lookup failed: it shows the stored code with the
                // plain code label.
                if (msg.what == 3) {
                    TextView couponCode = (TextView) frag.rootView.findViewById(R.id.cuponCodeNumber);
                    TextView couponCodeLabel = (TextView) frag.rootView.findViewById(R.id.cuponCodeLabel);

                    couponCode.setText(frag.redeemCode);
                    couponCodeLabel.setText(AppUtils.getStringPreference("menu_label_123", frag.activity));

                }

                // Passes every message, known or not, to the default Handler handling once the
                // custom cases have run.
                super.handleMessage(msg);

            }
        }

    }
}
