/*
 * Hosts a pack screen inside a shared frame: setContentView wraps the subclass layout in a root
 * with a content area, shows a spinning loading overlay, and adds a hidden menu panel to the root.
 * Pressing the menu button slides the panel up and fills it with the five PackSettings menu
 * labels. Choosing a row, or pressing the button again, removes the rows one at a time from the
 * bottom, slides the panel down, and only then runs the chosen action. The animation callbacks
 * share selectedMenuIndex, removeIndex and menuOpen. Subclasses must set packId before calling
 * setContentView, because the PackConfig is built there.
 */
package com.pack;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.market.Main;
import com.nhaarman.listviewanimations.appearance.simple.SwingBottomInAnimationAdapter;
import com.pack.PackConfig.PackSettings;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import java.util.ArrayList;

/**
 * Base class of the pack activities: hosts the pack menu, the loading overlay and the content area
 */

public abstract class BasePackActivity extends FragmentActivity
{
    /**
     * Read by setContentView to build packConfig, so it has to be assigned before setContentView
     * runs.
     */
    public String packId;
    public PackConfig packConfig;
    /**
     * Loaded in setContentView and applied to the texts of the offline view.
     */
    public Typeface fontTypeface;
    protected RelativeLayout rootLayout;
    protected FrameLayout contentFrame;
    public LinearLayout loadingOverlay;
    public ProgressBar progressBar;
    /**
     * Name of the layout in the content area; handleMenuSelection compares it with "pack_about" so
     * the about page is not reopened, and btn_reload_Click passes it to the new activity.
     */
    public String layoutName = "";
    /**
     * Built only when the opening animation ends, so it stays null until the menu has been opened
     * once; removal walks it from the last element down.
     */
    private ArrayList<String> menuLabels;
    private RelativeLayout containerLayout;
    public Typeface packTypeface;
    /**
     * Set true before leaving through a back press or before starting the mail app.
     */
    public boolean navigated = false;
    public String fallbackValue = null;
    private ListView menuList;
    /**
     * Turns true as soon as the opening animation starts, not when it ends, and false when removal
     * begins.
     */
    private boolean menuOpen = false;
    private ViewGroup menuView;
    /**
     * Container height, captured once after the first layout; used as the lower edge every time
     * the menu panel is laid out.
     */
    private int menuBottomY = 0;
    /**
     * Position of the tapped row, 0 to 4 in menu1 to menu5 order; btn_menu_click sets it to -1 so
     * that a close through the button matches no case in handleMenuSelection.
     */
    private int selectedMenuIndex;
    public String emptyText = "";
    private ArrayAdapter<String> menuAdapter;
    /**
     * Row being removed now; counts down to 0 across the chained animateRemoveItem calls.
     */
    private int removeIndex = -1;

    /**
     * Starts closing the menu. If menuLabels is still null because the panel has not finished
     * opening, size() throws, the catch sets menuOpen back to true, and the panel is left as it
     * is.
     */
    private void removeMenuItem()
    {
        this.menuOpen = false;
        try {
            // Starts from the last row; five rows give index 4, then 3, and so on down to 0.
            this.removeIndex = this.menuLabels.size() - 1;
            this.animateRemoveItem();
        } catch (Exception e) {
            this.menuOpen = true;
        }
    }

    /**
     * Removes one row per call and chains itself. When the row at removeIndex finishes sliding
     * out, it is deleted from menuLabels, the adapter is notified, and the next lower index is
     * handled. Working from the end keeps the lower indexes valid while rows are deleted; with
     * five rows the order is 4, 3, 2, 1, 0.
     */
    private void animateRemoveItem()
    {
        Animation slideDown = AnimationUtils.loadAnimation(this, R.anim.menu_down);
        Animation.AnimationListener rowRemoved = new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                menuLabels.remove(removeIndex);
                menuAdapter.notifyDataSetChanged();
                // The last row is gone, so the whole panel slides down, then it is hidden and the
                // chosen action runs.
                if (removeIndex == 0) {
                    Animation panelDown = AnimationUtils.loadAnimation(BasePackActivity.this, R.anim.bottom_down);
                    panelDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationEnd(Animation animation) {
                            menuOpen = false;
                            // Lays the panel out between the container's bottom edge and
                            // menuBottomY before hiding it.
                            menuView.layout(containerLayout.getLeft(), containerLayout.getBottom(), containerLayout.getRight(), menuBottomY);
                            menuView.setVisibility(View.INVISIBLE);
                            // Runs only after the closing animation, so the action starts with the
                            // menu fully gone; a selectedMenuIndex of -1 does nothing.
                            handleMenuSelection();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {
                        }

                        @Override
                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    menuView.startAnimation(panelDown);
                } else
                {
                    removeIndex--;
                    animateRemoveItem();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        };
        slideDown.setAnimationListener(rowRemoved);
        // rows that are not laid out as child views are removed without animation
        if (this.removeIndex < menuList.getChildCount())
            menuList.getChildAt(this.removeIndex).startAnimation(slideDown);
        else
            rowRemoved.onAnimationEnd(slideDown);
    }

    /**
     * Switches on the row position. The case numbers follow the order in which btn_menu_click adds
     * the five labels, so reordering those labels changes which action each row runs. Any other
     * value, such as -1, does nothing.
     */
    private void handleMenuSelection()
    {
        switch (selectedMenuIndex)
        {
            case 0: // about us
                // Skipped when the about page is already showing; otherwise PackList is restarted
                // with layout "pack_about" in a cleared task, which replaces the current screen
                // stack.
                if (!layoutName.equals("pack_about"))
                {
                    Intent intent = new Intent(this, PackList.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("layout", "pack_about");
                    intent.putExtras(bundle);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    intent.setAction(Intent.ACTION_MAIN);
                    startActivity(intent);
                }
                break;
            case 1: // share
                try {
                    // Store link built from the package name; when AppUtils.isKindleFire() is
                    // true, a different store link, also built from the package name, is used
                    // instead.
                    String packLink = String.format("https://play.google.com/store/apps/details?id=%s", this.getPackageName());
                    String fullLink;
                    if (AppUtils.isKindleFire()) {
                        fullLink = String.format("http://www.amazon.com/gp/mas/dl/android?p=%s", this.getPackageName());
                    } else {
                        fullLink = packLink;
                    }
                    String smsBody = PackSettings.getShareBody();
                    // A body longer than 140 characters is cut to its first 139 for the fourth
                    // argument, so a 200-character body passes 139 characters there, while the
                    // third argument always gets the full body.
                    if (PackSettings.getShareBody().equals("") == false && PackSettings.getShareBody().length() > 140)
                        smsBody = PackSettings.getShareBody().substring(0, 139);
                    AppUtils.shareMessage(this, PackSettings.getShareSubject(), PackSettings.getShareBody(), smsBody, fullLink);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
                break;
            case 2: // review
                try {
                    // Opens the store details page for this package; if nothing can handle the
                    // intent, the exception is only printed.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(String.format("market://details?id=%s", this.getPackageName())));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    System.gc();
                }
                break;
            case 3: // Email
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{PackSettings.getEmail()});
                    intent.putExtra(Intent.EXTRA_SUBJECT, PackSettings.getMailSubject());
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_TEXT, "");
                    // Marked as navigated before the mail app starts; if no app can send the
                    // message, a toast with the menu_label_30 text appears instead.
                    this.navigated = true;
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_30", this), "error");
                }
                break;
            case 4: // Create App
                // Without a connection, a toast shows the menu_label_15 text and nothing is
                // started.
                if (!AppUtils.isNetworkAvailable(getApplicationContext()))
                {
                    AppUtils.showToast(this, (ViewGroup) findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this), "error");
                    return;
                }
                Intent intent = new Intent(this, Main.class);
                Bundle bundle = new Bundle();
                bundle.putString("layout", "create_app_1");
                intent.putExtras(bundle);
                startActivity(intent);
                break;
        }
    }

    /**
     * Needs showLoading to have run first, because that is where progressBar and loadingOverlay
     * are looked up; setContentView calls it.
     */
    public void hideLoading() {
        progressBar.clearAnimation();
        loadingOverlay.setVisibility(View.GONE);
    }
    /**
     * Looks the overlay views up on each call, then spins the bar around its centre from 0 to 1440
     * degrees, four turns every 4000 ms, repeating without end until hideLoading clears it.
     */
    public void showLoading() {
        loadingOverlay = (LinearLayout) findViewById(R.id.loadingOverLayout);
        progressBar = (ProgressBar) findViewById(R.id.mainProgressBarLoading);
        Animation rotateRight = new RotateAnimation(0, 1440, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateRight.setDuration(4000);
        rotateRight.setRepeatMode(Animation.INFINITE);
        rotateRight.setRepeatCount(Animation.INFINITE);
        rotateRight.setFillEnabled(true);
        rotateRight.setFillAfter(true);
        progressBar.startAnimation(rotateRight);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    public void btn_back_click(View v) {
        this.finish();
    }

    /**
     * Toggles the menu. Resetting selectedMenuIndex to -1 first means that closing through this
     * button runs no action after the panel goes down.
     */
    public void btn_menu_click(View v) {
        this.selectedMenuIndex = -1;
        if (!menuOpen) {
            // Lays the panel out from y 150 down to menuBottomY, across the container's width,
            // before the slide-up animation.
            this.menuView.layout(containerLayout.getLeft(), 150, containerLayout.getRight(), menuBottomY);
            this.menuView.setVisibility(View.VISIBLE);
            Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationEnd(Animation animation) {
                    // Rows are built only after the panel has finished sliding up, in menu1 to
                    // menu5 order, which fixes the positions handleMenuSelection switches on.
                    menuLabels = new ArrayList<String>() {{
                        add(PackSettings.getMenu1());
                        add(PackSettings.getMenu2());
                        add(PackSettings.getMenu3());
                        add(PackSettings.getMenu4());
                        add(PackSettings.getMenu5());
                    }};

                    menuAdapter = new ArrayAdapter<String>(BasePackActivity.this, R.layout.pack_menu_item, android.R.id.text1, menuLabels);
                    // Wraps the adapter so that rows swing in from the bottom, 50 ms apart when a
                    // view animator is present.
                    com.nhaarman.listviewanimations.appearance.AnimationAdapter animAdapter = new SwingBottomInAnimationAdapter(menuAdapter);
                    animAdapter.setAbsListView(menuList);
                    if (animAdapter.getViewAnimator() != null)
                        animAdapter.getViewAnimator().setAnimationDelayMillis(50);
                    menuList.setAdapter(animAdapter);

                    menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                            // Stores the tapped position, then starts closing; the action runs
                            // only when the closing ends.
                            selectedMenuIndex = position;
                            removeMenuItem();
                        }
                    });

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationStart(Animation animation) {
                }
            });
            this.menuView.startAnimation(slideUp);
            // Set right after the animation starts, so a second press during the slide-up takes
            // the close path.
            this.menuOpen = true;
        } else {
            this.removeMenuItem();
        }
    }

    /**
     * Starts a new PackList with the same layout name, then finishes this one.
     */
    public void btn_reload_Click(View v) {
        Intent intent = new Intent(this, PackList.class);
        Bundle bundle = new Bundle();
        bundle.putString("layout", this.layoutName);
        intent.putExtras(bundle);
        startActivity(intent);
        this.finish();
    }

    /**
     * Builds the view shown in place of the content when there is no connection, using the
     * menu_label_15 and menu_label_129 texts and the activity font; it is inflated without a
     * parent, so the caller has to add it.
     */
    public View createOfflineView() {
        View offlineView = this.getLayoutInflater().inflate(R.layout.offline, null);
        TextView offlineMessage =  (TextView)offlineView.findViewById(R.id.offline_message);
        offlineMessage.setText(AppUtils.getStringPreference("menu_label_15", this));
        offlineMessage.setTypeface(this.fontTypeface);
        TextView offlineReload =  (TextView)offlineView.findViewById(R.id.offline_reload);
        offlineReload.setText(AppUtils.getStringPreference("menu_label_129", this));
        offlineReload.setTypeface(this.fontTypeface);
        return offlineView;
    }

    public void showBackButton() {
        ImageView imageView = (ImageView) this.findViewById(R.id.imgButtonBack);
        imageView.setImageResource(R.drawable.back_orange);
        imageView.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Flagged as navigated before the default back handling, which finishes the activity.
        this.navigated = true;
        super.onBackPressed();
    }

    public void screen_Click(View v) {
        // Hides the soft keyboard for the window of the tapped view.
        AppUtils.hideKeyboard(this.getSystemService(INPUT_METHOD_SERVICE), v.getWindowToken());
    }

    // Load template layout file based on a generic layout which contains a menu and a content area
    @Override
    public void setContentView(int layoutResId) {
        this.fontTypeface = Typeface.createFromAsset(this.getAssets(), "fonts/avantgargotitctregular.ttf");
        // If inflating either layout throws, the method returns before any content is set, so
        // packConfig, the loading overlay and the menu panel are not set up.
        try {
            this.rootLayout = (RelativeLayout)this.getLayoutInflater().inflate(R.layout.activity_market, null);
            this.contentFrame = (FrameLayout)rootLayout.findViewById(R.id.market_content);
            this.getLayoutInflater().inflate(layoutResId, this.contentFrame, true);
        } catch (Exception ex) {
            return;
        }
        super.setContentView(rootLayout);
        // Uses packId, so the subclass must set it before calling this method.
        this.packConfig = new PackConfig(this.packId, this);
        this.containerLayout = (RelativeLayout)this.findViewById(R.id.container_main);
        // Below API 16 the older setBackgroundDrawable is used; from API 21 the drawable is
        // fetched through the two-argument getDrawable with no theme.
        if (Build.VERSION.SDK_INT < 16) {
            this.containerLayout.setBackgroundDrawable(this.getResources().getDrawable(R.drawable.packbackground));
        } else if (Build.VERSION.SDK_INT < 21) {
            AppUtils.setBackgroundCompat(this.containerLayout, this.getResources().getDrawable(R.drawable.packbackground));
        } else {
            AppUtils.setBackgroundCompat(this.containerLayout, this.getResources().getDrawable(R.drawable.packbackground, null));
        }
        // The overlay stays visible until a subclass calls hideLoading.
        this.showLoading();
        // Get initial position of container layout
        this.containerLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Container height is read after the first layout pass; the listener removes
                // itself, so the value is captured only once.
                menuBottomY = BasePackActivity.this.containerLayout.getHeight();
                BasePackActivity.this.containerLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });

        // add compose menu view and initialise menu list adapter
        ViewGroup rootView = (ViewGroup)findViewById(R.id.root);
        // Inflated against root for its layout parameters but not attached; it is added at the
        // end, which makes it the last child of root.
        this.menuView = (ViewGroup)getLayoutInflater().inflate(R.layout.pack_menu, rootView, false);
        this.menuView.setVisibility(View.INVISIBLE);
        this.menuList = (ListView)this.menuView.findViewById(R.id.pack_menu_list);
        // closes the menu as the menu button does, with no action
        this.menuView.findViewById(R.id.btnCloseMenu).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                btn_menu_click(v);
            }
        });
        rootView.addView(this.menuView);
    }
}
