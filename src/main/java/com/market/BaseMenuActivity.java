/*
 * Provides the shared base for screens with a bottom bar, a slide-up menu, a search bar, a loading
 * overlay and a zooming theme preview, all set up when a subclass calls setContentView. That
 * override loads the fonts, labels the bar, starts the loading spinner, records the main
 * container's height and adds the hidden menu panel under the root view. The menu slides up and
 * then fills its list. When it closes, rows are removed one by one, and only then does
 * openSelectedMenuItem act on the chosen position. btn_TapMe_Click loads and installs a business
 * on a worker thread and reports back through MessageHandler, which clears the loading UI and
 * shows the outcome.
 */
package com.market;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.c.AppConfig;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.AppointmentStore;
import devTools.ImageLoader;
import devTools.ServerApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONException;

/**
 * Abstract, so each screen subclasses it. The layout a subclass passes to setContentView must
 * contain every view id looked up there, or the lookup returns null and the following setter
 * throws.
 */
public abstract class BaseMenuActivity extends android.support.v4.app.FragmentActivity {

    /**
     * Built fresh on each btn_TapMe_Click and then used from that method's worker thread.
     */
    public AppConfig bizLoader;
    public String bizId;
    /**
     * Shown during a business load. The worker dismisses it after a progress load, and
     * MessageHandler dismisses it again if it is still showing.
     */
    public ProgressDialog progressDialog;
    /**
     * Navigation handlers compare this with their target layout, so a button leading to the
     * current screen does nothing. btn_reload_Click passes it back as the layout extra.
     */
    public String layoutName = "";
    public boolean launchingActivity = false;
    public String cachedValue = null;
    public String pendingLabel = "";
    /**
     * True from the moment the menu button is pressed until the panel has finished sliding down.
     */
    public boolean menuActive = false;
    /**
     * Set by btn_imgBox_Click and filled by handlePickResult, so an image box has to be tapped
     * before a pick result arrives.
     */
    public ImageView pickedImageView = null;
    public Bitmap previewBitmap = null;
    /**
     * menuShown drives the open/close toggle in btn_menu_click. menuBottom is the main container's
     * height from its first layout. menuItemIndex is the adapter position being removed, counting
     * down to 0.
     */
    private boolean menuShown = false;
    private int menuBottom = 0,menuItemIndex = -1;
    public boolean animating = false;
    public String themeId = "";
    public String bizName = "";
    public String bizType = "";
    public String searchQuery = "";
    private boolean isBusy = false;
    /**
     * True while btn_TapMe_Click's worker runs; onBackPressed ignores back while it is set.
     */
    public boolean loadingBiz = false;
    public Uri photoUri;
    /**
     * Written by the worker thread just before it sends message 0, then shown by MessageHandler.
     */
    public String errorMessage;
    public Typeface regularFont,boldFont;
    public ProgressBar loadingSpinner;
    public LinearLayout loadingOverlay;
    public ImageLoader imageLoader;
    /**
     * The tapped menu row. A value of -1 means the menu was closed without a choice.
     */
    private int selectedPosition;
    private ViewGroup menuContainer;
    private RelativeLayout mainContainer;
    private ArrayList<String> menuItems;
    private ArrayAdapter<String> menuAdapter;
    private ListView menuList;

    /**
     * Created with the activity, so its messages are handled on the thread that built it. This is
     * how the worker in btn_TapMe_Click gets view updates done off its own thread.
     */
    private final MessageHandler messageHandler = new MessageHandler(this);

    /**
     * Runs only after the menu panel has finished sliding down. The case numbers match the order
     * in which rows are added in btn_menu_click. Each case opens Main with a layout extra unless
     * that screen is already showing. A position of -1, left by the close button, matches no case
     * and opens nothing.
     */
    private void openSelectedMenuItem() {
        switch(selectedPosition) {
            case 0:
                // The catalog entry counts as already shown on the category, subcategory and
                // bizlist screens.
                if (!layoutName.equals("category") && !layoutName.equals("subcategory") && !layoutName.equals("bizlist")) {
                    Intent intent = new Intent(this, Main.class);
                    Bundle b = new Bundle();
                    b.putString("layout", "category");
                    intent.putExtras(b);
                    startActivity(intent);
                }
                break;
            case 1:
                if (!layoutName.equals("favorites")) {
                    Intent intent = new Intent(this, Main.class);
                    Bundle b = new Bundle();
                    b.putString("layout", "favorites");
                    intent.putExtras(b);
                    startActivity(intent);
                }
                break;
            case 2:
                if (!layoutName.equals("aboutpappap")) {
                    Intent intent = new Intent(this, Main.class);
                    Bundle b = new Bundle();
                    b.putString("layout", "aboutpappap");
                    intent.putExtras(b);
                    startActivity(intent);
                }
                break;
            case 3:
                if (!layoutName.equals("blogpappap")) {
                    Intent intent = new Intent(this, Main.class);
                    Bundle b = new Bundle();
                    b.putString("layout", "blogpappap");
                    intent.putExtras(b);
                    startActivity(intent);
                }
                break;
            case 4:
                // This entry checks connectivity instead of the current layout, so it opens even
                // from its own screen. When offline it shows the menu_label_15 error toast.
                if (AppUtils.isNetworkAvailable(getApplicationContext())) {
                    Intent intent = new Intent(this, Main.class);
                    Bundle b = new Bundle();
                    b.putString("layout", "create_app_1");
                    intent.putExtras(b);
                    startActivity(intent);
                } else {
                    AppUtils.showToast(this, (ViewGroup)this.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15",this),"error");
                }
                break;
            case 5:
                if (!layoutName.equals("settings")) {
                    Intent intent = new Intent(this, Main.class);
                    Bundle b = new Bundle();
                    b.putString("layout", "settings");
                    intent.putExtras(b);
                    // Settings is started for result with request 1, but onActivityResult here
                    // acts only on 101.
                    startActivityForResult(intent, 1);
                }
                break;
        }
    }

    /**
     * Both overloads pass the fixed 750 ms field to Scroller. Any duration a caller gives is
     * replaced, so every scroll runs at that pace.
     */
    public class SlowScroller extends Scroller {
        private int duration = 750;

        public SlowScroller(Context context) {
            super(context);
        }

        public void startScroll(int startX, int startY, int dx, int dy) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    /**
     * State shared by the preview pair: showThemePreview fills these fields and closeThemePreview
     * reads them to play the zoom in reverse.
     */
    private Animation currentAnimation;
    private int animDuration;
    private float startScaleX, startScaleY;
    private Rect startRect, endRect;
    private ViewFlipper flipper;
    private ImageView expandedImage;

    /**
     * Reverses the opening zoom: the flipper steps back, and the image slides and shrinks from the
     * preview area to the thumbnail's spot over the same duration. It uses the flipper, rects,
     * scale factors and expandedImage saved by showThemePreview, so it must only run after that.
     * When the animation ends, the thumbnail is made opaque again, the large image is hidden and
     * animating is cleared.
     */
    private void closeThemePreview(final View thumb) {
        // Cancelling first stops an opening zoom that is still running, so the two don't play over
        // each other.
        if (currentAnimation != null) {
            currentAnimation.cancel();
        }

        flipper.showPrevious();
        AnimationSet set = new AnimationSet(true);
        // TranslateAnimation takes from-x, to-x, from-y and to-y. Here y runs from 0 to the
        // vertical gap between the rects, the reverse of the opening move.
        set.addAnimation(new TranslateAnimation(endRect.left, startRect.left, 0.0f, startRect.top - endRect.top));
        set.addAnimation(new ScaleAnimation(startScaleX, 1.0f, startScaleY, 1.0f));
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());
        expandedImage.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                thumb.setAlpha(1.0f);
                expandedImage.setVisibility(View.GONE);
                BaseMenuActivity.this.currentAnimation = null;
                BaseMenuActivity.this.animating = false;
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        currentAnimation = set;
    }

    /**
     * Shrinks a view linearly from its measured height to 0, then sets it to GONE on the last
     * frame so it stops taking space. The duration in ms is the height divided by
     * DeviceInfo.density, so 300 px at density 2.0 takes 150 ms and taller views take longer.
     */
    public static void collapseHeight(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // At exactly 1 the view is hidden instead of sized. Its params keep the height set
                // on the frame before.
                if(interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    // Example: with an initial height of 200 and interpolatedTime 0.25, the height
                    // becomes 200 - 50 = 150.
                    v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(initialHeight / app.device.DeviceInfo.density));
        v.startAnimation(a);
    }

    /**
     * Width counterpart of collapseHeight: 360 px at density 3.0 collapses in 120 ms.
     */
    public static void collapseWidth(final View v) {
        final int initialWidth = v.getMeasuredWidth();
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if(interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().width = initialWidth - (int)(initialWidth * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(initialWidth / app.device.DeviceInfo.density));
        v.startAnimation(a);
    }

    /**
     * Height is set to 0 before the view becomes visible so it grows from nothing. On the last
     * frame it becomes WRAP_CONTENT so later content changes resize it. Duration follows the
     * same rule; 480 px at density 3.0 takes 160 ms.
     */
    public static void expandHeight(final View v) {
        // Measured before the params are zeroed, so targetHeight is the content height the view
        // grows back to.
        v.measure(-1, -2);
        final int targetHeight = v.getMeasuredHeight();
        v.getLayoutParams().height = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                // Example: with targetHeight 480 and interpolatedTime 0.5, the height is 240 px.
                v.getLayoutParams().height = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(targetHeight / app.device.DeviceInfo.density));
        v.startAnimation(a);
    }

    /**
     * Width counterpart of expandHeight. It measures, starts at width 0, grows linearly and ends
     * as WRAP_CONTENT; 240 px at density 1.5 takes 160 ms.
     */
    public static void expandWidth(final View v) {
        v.measure(-2, -2);
        final int targetWidth = v.getMeasuredWidth();
        v.getLayoutParams().width = 0;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().width = interpolatedTime == 1 ? ViewGroup.LayoutParams.WRAP_CONTENT : (int)(targetWidth * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration((int)(targetWidth / app.device.DeviceInfo.density));
        v.startAnimation(a);
    }

    /**
     * Starts the row-by-row removal from the last row. If the list has no adapter yet, the lookup
     * throws and menuShown is set back to true, so the menu still counts as open. This happens
     * when closing before the slide-up has finished and filled the list.
     */
    private void dismissMenu() {
        menuShown = false;
        try {
            // The removal starts at the last adapter position. With six rows that is 5, and
            // removal then counts down to 0.
            menuItemIndex = menuList.getAdapter().getCount() - 1;
            removeMenuItemsAnimated();
        }
        catch(Exception ex) {
            menuShown = true;
        }
    }

    /**
     * Removes rows one at a time from menuItemIndex down to 0, recursing once per row. A row with
     * a child view plays menu_down and is removed when that animation ends. After row 0 goes, the
     * whole panel plays bottom_down, is moved below the main container and hidden, and only then
     * is the chosen entry opened.
     */
    private void removeMenuItemsAnimated() {
        Animation buttonDownAnim = AnimationUtils.loadAnimation(this, R.anim.menu_down);
        // items that are not laid out as child views are removed without animation
        if(menuItemIndex < menuList.getChildCount()) {
            menuList.getChildAt(menuItemIndex).startAnimation(buttonDownAnim);
            buttonDownAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // The row is removed from the backing list and the adapter is notified, so the
                    // list has shrunk before the next row animates.
                    menuItems.remove(menuItemIndex);
                    menuAdapter.notifyDataSetChanged();
                    if(menuItemIndex == 0) {
                        Animation panelDown = AnimationUtils.loadAnimation(BaseMenuActivity.this, R.anim.bottom_down);
                        panelDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                menuShown = false;
                                // Moves the panel so its top sits at the main container's bottom,
                                // out of view, before hiding it.
                                menuContainer.layout(mainContainer.getLeft(), mainContainer.getBottom(), mainContainer.getRight(), menuBottom);
                                menuContainer.setVisibility(View.INVISIBLE);

                                menuActive = false;
                                // Opening the selection last means navigation waits for the whole
                                // close animation; with selectedPosition 1, favorites opens only
                                // at this point.
                                openSelectedMenuItem();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });

                        menuContainer.startAnimation(panelDown);
                    }
                    else {
                        menuItemIndex--;
                        removeMenuItemsAnimated();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
        else {
            // A row with no laid-out child is dropped at once, and the next lower index is tried
            // straight away.
            menuItems.remove(menuItemIndex);
            menuAdapter.notifyDataSetChanged();
            menuItemIndex--;
            removeMenuItemsAnimated();
        }

    }

    /**
     * Request 3 is the chooser opened by btn_imgBox_Click. Request 4 uses photoUri, which must be
     * set before the camera is launched.
     */
    public void handlePickResult(int requestCode,int resultCode,Intent data) {
        // Any request code other than 3 or 4 leaves selectedImage null, so the method does nothing
        // further.
        Uri selectedImage = null;
        switch(requestCode) {
            case 3:
                // For request 3 a non-OK result leaves the URI null without any message. Request 4
                // instead toasts on any result that is not OK.
                if(resultCode == RESULT_OK) { selectedImage = data.getData();}

                break;
            case 4:
                if(resultCode == RESULT_OK) { selectedImage = photoUri; }
                else if(resultCode == RESULT_CANCELED) {
                    Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();
                }
                else
                    Toast.makeText(this, "Picture was not taken", Toast.LENGTH_SHORT).show();

                break;
        }

        if(selectedImage != null) {
            try {
                String path = selectedImage.getPath();
                // The resolved file path is preferred, and the URI's own path is used only when
                // that comes back null. With neither, the error is logged and nothing is loaded.
                String filePath = AppUtils.getRealPathFromUri(selectedImage,this);

                if(filePath == null)
                    if(path != null)
                        filePath = path;
                    else {
                        filePath = null;
                        Log.e("Bitmap", "Unknown path");
                    }

                if(filePath != null) {
                    imageLoader = new ImageLoader(this);
                    // The view's tag holds the path that this load was started for.
                    pickedImageView.setTag(filePath);
                    imageLoader.loadExifBitmap(filePath, pickedImageView, false, true, 152, 152, 20);
                }
            }
            catch(Exception ex) {
                // Exceptions are logged with their class name as the tag, so a failed pick leaves
                // the image box unchanged.
                Log.e(ex.getClass().getName(), ex.getMessage(), ex);
            }
        }
    }

    /**
     * Holds the activity weakly so a queued message does not keep a closed activity in memory; if
     * the activity is gone, the message is dropped. Every message first hides the loading overlay
     * and any progress dialog still showing. Code 0 then shows errorMessage as an error toast.
     * Code 3 records the install as a favourite, shows a confirmation, hides the install button
     * and relabels the preview text.
     */
    private static class MessageHandler extends Handler {
        private final WeakReference<BaseMenuActivity> activityRef;

        public MessageHandler(BaseMenuActivity activity) {
            activityRef = new WeakReference<BaseMenuActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseMenuActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            else {
                // hideLoading throws if showLoading never ran and the spinner fields are null.
                // That is caught, so the dialog is still dismissed.
                try {
                    activity.hideLoading();
                }
                catch(Exception e) {
                    e.printStackTrace();
                }

                if (activity.progressDialog != null && activity.progressDialog.isShowing())
                    activity.progressDialog.dismiss();
                if (msg.what == 0) {
                    AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), activity.errorMessage, "error");
                }
                if (msg.what == 3) {
                    AppointmentStore store = new AppointmentStore(activity);
                    store.addFavorite(AppConfig.ThemeSettings.getInstallName(), AppConfig.ThemeSettings.getInstallData());
                    AppUtils.showToastDialog(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_44", activity.getApplicationContext()), "ok", 0, true);
                    activity.findViewById(R.id.bizinfoInstall).setVisibility(View.GONE);
                    ((TextView) activity.findViewById(R.id.bizinfoPreview)).setText(AppUtils.getStringPreference("menu_label_137", activity));
                }

                super.handleMessage(msg);
            }
        }
    }

    /**
     * Zooms a thumbnail into a full preview. It measures the on-screen rects of the thumbnail and
     * the themeScroll view, hides the thumbnail, scales the large image from one rect to the
     * other, and then flips to the preview page. It sets animating, which only closeThemePreview
     * clears. It also wires the cancel button to close the preview and the select button to open
     * create_app_3 with this themeId.
     */
    public void showThemePreview(final View thumb , String imgUrl, String tag, String imgText, final String themeId) {
        animating = true;
        if (currentAnimation != null) {
            currentAnimation.cancel();
        }

        imageLoader = new ImageLoader(this);

        // The platform's short animation time; closeThemePreview reuses it so both directions
        // match.
        animDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);

        flipper = (ViewFlipper)findViewById(R.id.flipper);
        flipper.setInAnimation(this, R.anim.bottom_up);
        flipper.setOutAnimation(this, R.anim.bottom_down);

        expandedImage = (ImageView)findViewById(R.id.expanded_image);
        imageLoader.loadImage(imgUrl, this, expandedImage, tag, 320, 568);

        startRect = new Rect();
        endRect = new Rect();
        final Point offset = new Point();

        thumb.getGlobalVisibleRect(startRect);
        // endRect is the area the image ends up filling.
        findViewById(R.id.themeScroll).getGlobalVisibleRect(endRect, offset);

        // The scale factors are end size over start size. A 100 x 150 thumbnail and a 300 x 600
        // area give 3.0 and 4.0.
        startScaleX = (float) endRect.width() / startRect.width();
        startScaleY = (float) endRect.height() / startRect.height();

       // fading effect
        thumb.setAlpha(0f);
        // The large image starts at the thumbnail's exact size, so applying the scale factors
        // brings it to the area's size.
        expandedImage.getLayoutParams().height = startRect.height();
        expandedImage.getLayoutParams().width = startRect.width();

        expandedImage.setVisibility(View.VISIBLE);
        expandedImage.setPivotX(0f);
        expandedImage.setPivotY(0f);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(new TranslateAnimation(startRect.left, endRect.left, startRect.top - endRect.top, 0.0f));
        // The four-argument ScaleAnimation scales about the view's top-left corner, so the image
        // grows right and down from where the translation places it.
        set.addAnimation(new ScaleAnimation(1.0f, startScaleX, 1.0f, startScaleY));
        // Fill-after keeps the enlarged state on screen after the set ends. Without it the image
        // would snap back to thumbnail size.
        set.setFillAfter(true);
        set.setDuration(animDuration);
        set.setInterpolator(new DecelerateInterpolator());

        expandedImage.startAnimation(set);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                currentAnimation = null;
                // The flipper moves to the preview page only after the zoom ends, and that page
                // then slides in with bottom_up.
                flipper.showNext();
            }

            public void onAnimationRepeat(Animation animation) {
            }
        });
        currentAnimation = set;

        TextView labelText = (TextView) findViewById(R.id.theme_label);
        // The label is the menu_label_152 text, a space, and then imgText.
        labelText.setText(String.format("%s %s",AppUtils.getStringPreference("menu_label_152", getApplicationContext()),imgText));
        labelText.setTypeface(regularFont);

        ImageView cancelButton = (ImageView) findViewById(R.id.theme_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeThemePreview(thumb);
            }
        });
        ImageView selectButton = (ImageView) findViewById(R.id.theme_select);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BaseMenuActivity.this, Main.class);
                Bundle b = new Bundle();
                b.putString("layout", "create_app_3");
                b.putString("theme_id", themeId);
                intent.putExtras(b);
                // The selection starts create_app_3 for result and then closes the preview, so
                // returning to this screen shows the thumbnail again.
                startActivityForResult(intent, 1);
                closeThemePreview(thumb);
            }
        });

    }

    /**
     * Sets the about header text in the regular font, which setContentView loaded.
     */
    public void setAboutHeader(String header) {
        TextView about = (TextView) findViewById(R.id.textAboutUsHeader);
        about.setText(header);
        about.setTypeface(regularFont);
    }

    /**
     * The target class is com.jaltaTix.Layout followed by layoutNo, so "List" would give
     * com.jaltaTix.LayoutList. If no such class exists, the exception is logged and nothing opens.
     * Request 101 lets onActivityResult reload labels when the language has changed.
     */
    public void openBizLayout(String prntModuleId, String bizNumberModule, String moduleName,String viewType,String layoutNo) {
        // These two settings and the shortcut flag are written before the class lookup, so they
        // stay changed even if that lookup fails.
        AppConfig.ThemeSettings.setNextLayout("category.Category");
        try {
            AppConfig.ThemeSettings.setBizId("");
            AppUtils.savePreference("fromShortcut", "0", this);
            Bundle bl = new Bundle();
            // biz_id comes from this activity's bizId field, not from a parameter.
            bl.putString("biz_id", bizId);
            bl.putString("biz_num_mod", bizNumberModule);
            bl.putString("modID", prntModuleId);
            bl.putString("biz_mod_mod_name", moduleName);
            bl.putString("ms_level_no", "1");
            bl.putString("md_parent", "0");
            bl.putString("ms_view_type",viewType);
            bl.putString("fromMenu", "0");
            Class<?> nextScreen = Class.forName(String.format("com.jaltaTix.Layout%s",layoutNo ));
            Intent myIntent = new Intent(this, nextScreen);
            myIntent.putExtras(bl);

            startActivityForResult(myIntent, 101);
            // launchingActivity is set only after the start call has returned without an
            // exception.
            launchingActivity = true;
        } catch (Exception ex) {
            Log.w("error", ex.getMessage());
        }
    }

    /**
     * Needs the fields set by showLoading. Clearing the animation stops the endless rotation while
     * the overlay is hidden.
     */
    public void hideLoading() {
        loadingSpinner.clearAnimation();
        loadingOverlay.setVisibility(View.GONE);
    }

    /**
     * When online, stores bizId and the title and builds a loader. Only when AppConfig's load
     * state is "0" does it go on to show a progress dialog and start a worker that loads and then
     * installs the business. The worker's outcome goes to messageHandler: a reply of "ok" sends 3,
     * and anything else sends 0 with the reply as errorMessage.
     */
    public void btn_TapMe_Click(String categoryTitle) {
        if (AppUtils.isNetworkAvailable(getApplicationContext())) {
            AppConfig.ThemeSettings.setBizId(bizId);
            AppConfig.ThemeSettings.setCategoryTitle(categoryTitle);
            bizLoader = new AppConfig(bizId, this);

            if (AppConfig.ThemeSettings.getLoadState().equals("0")) {
                loadingBiz = true;
                // When called on the main thread, runOnUiThread runs the block at once, so the
                // dialog exists before the worker reads progressDialog.
                this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog = new ProgressDialog(BaseMenuActivity.this);
                        progressDialog.setCancelable(false);
                        progressDialog.setMessage(AppUtils.getStringPreference("menu_label_54", BaseMenuActivity.this));
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                        progressDialog.setProgress(0);
                        progressDialog.setMax(100);
                        progressDialog.show();
                    }
                });
                try {
                    // Blocks the calling thread for one second before the worker starts.
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            String reply = "";

                            // A dialog selects the progress-reporting load. The worker then
                            // dismisses the dialog itself once loading is done, before the install
                            // call.
                            if (progressDialog != null) {
                                bizLoader.loadBizWithProgress(BaseMenuActivity.this, true, progressDialog);
                                if (progressDialog != null && progressDialog.isShowing())
                                    progressDialog.dismiss();
                            } else {
                                bizLoader.loadBiz(BaseMenuActivity.this, true);
                            }
                            try {
                                reply = ServerApi.installBiz(bizId, BaseMenuActivity.this);
                            } catch (JSONException ex) {
                                loadingBiz = false;
                                reply = ex.getMessage();
                            }

                            loadingBiz = false;
                            if (reply.equals("ok")) {
                                messageHandler.sendEmptyMessage(3);
                            } else {
                                errorMessage = reply;
                                messageHandler.sendEmptyMessage(0);
                            }
                        } catch (Exception exception) {
                            // Any other failure shows the generic menu_label_85 text instead of
                            // the exception message.
                            loadingBiz = false;
                            errorMessage = AppUtils.getStringPreference("menu_label_85", BaseMenuActivity.this);
                            messageHandler.sendEmptyMessage(0);
                        }
                    }
                });
                thread.start();
            }
        } else {
            AppUtils.showToast(this, (ViewGroup) this.findViewById(R.id.custom_toast_layout_id), AppUtils.getStringPreference("menu_label_15", this), "error");
        }
    }

    public void btn_back_click(View view) {
        finish();
    }

    /**
     * Closes the search bar. It hides the keyboard first using the field's window token, then
     * clears the text and hides the bar. btn_cancel_typing_click only clears the text and leaves
     * the bar open.
     */
    public void btn_cancel_click(View view) {
        EditText txt = (EditText)findViewById(R.id.searchString);
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);

        txt.setText("");
        LinearLayout ll = (LinearLayout) findViewById(R.id.searchLayout);
        ll.setVisibility(View.GONE);
    }

    public void btn_cancel_typing_click(View view) {
        EditText txt = (EditText)findViewById(R.id.searchString);
        txt.setText("");
    }

    /**
     * Replaces the whole task with a fresh Main on the cupons layout. NEW_TASK with CLEAR_TASK
     * makes it the task's only activity, and finish ends this one too. On the coupons screen
     * itself the tap does nothing.
     */
    public void btn_coupons_Click(View view) {
        if(!layoutName.equals("cupons")) {
            Intent intent = new Intent(this, Main.class);
            Bundle b = new Bundle();
            b.putString("layout", "cupons");
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);


            startActivity(intent);
            finish();
        }
    }

    /**
     * Same task-replacing navigation as btn_coupons_Click, for the featured layout.
     */
    public void btn_featured_Click(View view) {
        if (!layoutName.equals("featured")) {
            Intent intent = new Intent(this, Main.class);
            Bundle b = new Bundle();
            b.putString("layout", "featured");
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);


            startActivity(intent);
            finish();
        }
    }

    /**
     * Same task-replacing navigation as btn_coupons_Click, for the feed layout.
     */
    public void btn_feed_Click(View view) {
        if (!layoutName.equals("feed")) {
            Intent intent = new Intent(this, Main.class);
            Bundle b = new Bundle();
            b.putString("layout", "feed");
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);

            startActivity(intent);
            finish();
        }
    }

    /**
     * Remembers the tapped view as the target and opens a chooser for any image type. The result
     * returns as request 3, which handlePickResult reads.
     */
    public void btn_imgBox_Click(View view) {
        pickedImageView = (ImageView)view;
        launchingActivity = true;
        Intent pictureActionIntent = new Intent(Intent.ACTION_GET_CONTENT, null);
        pictureActionIntent.setType("image/*");
        startActivityForResult(Intent.createChooser(pictureActionIntent,"Select File"), 3);

    }

    /**
     * Toggles the menu. Opening places the panel from y 150 down to menuBottom, shows it and
     * slides it up, and the rows are created only when that slide ends. Closing goes through
     * dismissMenu.
     */
    public void btn_menu_click(View view) {
        menuActive = true;
        // Reset so that closing without tapping a row opens nothing.
        selectedPosition = -1;
        if(!menuShown) {
            // menuBottom stays 0 until the first layout pass has recorded the container's height.
            menuContainer.layout(mainContainer.getLeft(),150,mainContainer.getRight(),menuBottom);
            menuContainer.setVisibility(View.VISIBLE);

            final Animation slideUp = AnimationUtils.loadAnimation(this, R.anim.bottom_up);
            slideUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Six rows in this order, and their positions are the case numbers in
                    // openSelectedMenuItem. For example, row 4 (menu_label_3) is the create_app_1
                    // entry that needs the network.
                    menuItems = new ArrayList<String>() {{
                        add(AppUtils.getStringPreference("menu_label_141", BaseMenuActivity.this));
                        add(AppUtils.getStringPreference("menu_label_142", BaseMenuActivity.this));
                        add(AppUtils.getStringPreference("menu_label_4", BaseMenuActivity.this));
                        add(AppUtils.getStringPreference("menu_label_143", BaseMenuActivity.this));
                        add(AppUtils.getStringPreference("menu_label_3", BaseMenuActivity.this));
                        add(AppUtils.getStringPreference("menu_label_5", BaseMenuActivity.this));
                    }};

                    menuAdapter = new ArrayAdapter<String>(BaseMenuActivity.this, R.layout.pack_menu_item, android.R.id.text1, menuItems);
                    // The alpha wrapper fades rows in, each one 80 ms after the previous, when its
                    // view animator exists.
                    AlphaInAnimationAdapter animAdapter = new AlphaInAnimationAdapter(menuAdapter);
                    animAdapter.setAbsListView(menuList);

                    if(animAdapter.getViewAnimator() != null) {
                        animAdapter.getViewAnimator().setAnimationDelayMillis(80);
                    }
                    menuList.setAdapter(animAdapter);
                    menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            // The tap only records the row. Opening waits until dismissMenu's
                            // close animation has ended.
                            selectedPosition = position;
                            dismissMenu();

                        }
                    });
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            menuContainer.startAnimation(slideUp);

            // Set as soon as the slide starts, so a second tap closes the menu instead of
            // reopening it.
            menuShown = true;
        }
        else {
            dismissMenu();
        }
    }

    /**
     * Same task-replacing navigation as btn_coupons_Click, for the nearme layout.
     */
    public void btn_near_me_Click(View view) {
        if (!layoutName.equals("nearme")) {
            Intent intent = new Intent(this, Main.class);
            Bundle b = new Bundle();
            b.putString("layout", "nearme");
            intent.putExtras(b);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.setAction(Intent.ACTION_MAIN);
            startActivity(intent);
            finish();
        }
    }

    /**
     * Starts a new Main on the same layout without clearing the task and finishes this one, so the
     * screen is rebuilt from scratch.
     */
    public void btn_reload_Click(View view) {
        Intent intent = new Intent(this, Main.class);
        Bundle b = new Bundle();
        b.putString("layout", layoutName);
        intent.putExtras(b);
        startActivity(intent);
        finish();
    }

    /**
     * Shows the search bar with focus and the keyboard, then sets the field's editor-action
     * listener. Each call replaces the previous listener.
     */
    public void btn_search_click(View view) {
        final LinearLayout ll = (LinearLayout)findViewById(R.id.searchLayout);
        ll.setVisibility(View.VISIBLE);
        final EditText txt = (EditText)findViewById(R.id.searchString);
        txt.requestFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.showSoftInput(txt, InputMethodManager.SHOW_IMPLICIT);

        txt.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            // Only the keyboard's search action is handled. Other actions return false and get the
            // default handling.
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

                imm.hideSoftInputFromWindow(txt.getWindowToken(), 0);
                Intent intent = new Intent(BaseMenuActivity.this, Main.class);
                Bundle b = new Bundle();
                // The query is sent as search_string to a new searchlist screen, and then the
                // field is cleared and the bar hidden.
                b.putString("search_string", txt.getText().toString());
                b.putString("layout", "searchlist");
                intent.putExtras(b);
                startActivityForResult(intent, 1);

                txt.setText("");
                ll.setVisibility(View.GONE);
                // When searching from a results screen, that screen finishes so results screens
                // don't pile up.
                if(layoutName.equals("searchlist")) {
                    finish();
                }
                handled = true;
            }
            return handled;
        }
        });
    }

    /**
     * Looks up the overlay and spinner each time and stores them for hideLoading. The rotation
     * makes four turns in 4000 ms, one per second, about the spinner's centre. It repeats without
     * end until hideLoading clears it.
     */
    public void showLoading() {

        loadingOverlay = (LinearLayout)findViewById(R.id.loadingOverLayout);
        loadingSpinner = (ProgressBar)findViewById(R.id.mainProgressBarLoading);

        RotateAnimation anim = new RotateAnimation(0f, 360 * 4, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(4000L);
        anim.setRepeatMode(-1);
        anim.setRepeatCount(Animation.INFINITE);
        anim.setFillEnabled(true);
        anim.setFillAfter(true);

        loadingSpinner.startAnimation(anim);
        loadingOverlay.setVisibility(View.VISIBLE);
    }

    /**
     * Inflated with no parent, so it shows only once a caller adds it to a container. Its texts
     * come from the stored labels menu_label_15 and menu_label_129.
     */
    public View createOfflineView() {
        View offlineView = getLayoutInflater().inflate(R.layout.offline, null);
        TextView message = (TextView) offlineView.findViewById(R.id.offline_message);
        message.setText(AppUtils.getStringPreference("menu_label_15", this));
        message.setTypeface(regularFont);

        TextView reload = (TextView) offlineView.findViewById(R.id.offline_reload);
        reload.setText(AppUtils.getStringPreference("menu_label_129", this));
        reload.setTypeface(regularFont);
        return offlineView;
    }

    public void hideLogo() {
        FrameLayout logoLayout = (FrameLayout) findViewById(R.id.img_logo);
        logoLayout.setVisibility(View.GONE);
    }

    public void hideMenuLayout() {
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Combines hideLogo and hideMenuLayout in a single call.
     */
    public void hideLogoAndMenu() {
        FrameLayout logoLayout = (FrameLayout) findViewById(R.id.img_logo);
        logoLayout.setVisibility(View.GONE);
        LinearLayout menuLayout = (LinearLayout) findViewById(R.id.menuLayout);
        menuLayout.setVisibility(View.GONE);
    }

    /**
     * Sets the back_orange image before making the button visible.
     */
    public void showBackButton() {
        ImageView backButton = (ImageView) findViewById(R.id.imgButtonBack);
        backButton.setImageResource(R.drawable.back_orange);

        backButton.setVisibility(View.VISIBLE);
    }

    public void hideSearchButton() {
        ImageView searchButton = (ImageView) findViewById(R.id.searchButton);
        searchButton.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode,resultCode,data);
        switch (requestCode) {
            case 101:
                // Only request 101, from openBizLayout, is handled. When the lang preference
                // differs from lastBizLang, labels for lang are reloaded from assets on a
                // background thread.
                if(!AppUtils.getStringPreference("lang", this).equals(AppUtils.getStringPreference("lastBizLang",this))) {
                    Thread labelThread = new Thread(new Runnable() {            //thread to change language config of app
                        public void run() {
                            AppUtils.loadLabelsFromAsset(AppUtils.getStringPreference("lang", BaseMenuActivity.this), BaseMenuActivity.this);
                        }
                    });
                    labelThread.start();
                }
                break;
        }
    }

    /**
     * Back does nothing while a business is loading, but launchingActivity is set in either case.
     */
    @Override
    public void onBackPressed() {
        launchingActivity = true;
        if (loadingBiz == false) {
            super.onBackPressed();
        }
    }

    /**
     * Hides the soft keyboard for the window of the tapped view.
     */
    public void screen_Click(View v) {
        AppUtils.hideKeyboard(getSystemService(INPUT_METHOD_SERVICE),v.getWindowToken());
    }

    /**
     * Subclasses get the shared views only through this override. Fonts load before the layout so
     * regularFont and boldFont are ready for later calls. The five bar labels get stored texts,
     * colours and the regular font. The loading overlay starts showing, and the hidden menu panel
     * is added under the root view.
     */
    @Override
    public void setContentView(int layoutResID) {
        regularFont  = Typeface.createFromAsset(getAssets(), "fonts/avantgargotitctregular.ttf");
        boldFont  = Typeface.createFromAsset(getAssets(), "fonts/avantgargotitctbold.ttf");

        super.setContentView(layoutResID);
        Typeface myTypeface = Typeface.createFromAsset(getAssets(), "fonts/avantgargotitctregular.ttf");

        TextView mTextFeatured = (TextView) findViewById(R.id.textfeatured);
        mTextFeatured.setText(AppUtils.getStringPreference("menu_label_124", this));
        mTextFeatured.setTextColor(getResources().getColor(R.color.textFeeatured));
        mTextFeatured.setTypeface(myTypeface);

        TextView mTextFeed = (TextView) findViewById(R.id.textfeed);
        mTextFeed.setText(AppUtils.getStringPreference("menu_label_125", this));
        mTextFeed.setTextColor(getResources().getColor(R.color.textFeed));
        mTextFeed.setTypeface(myTypeface);

        TextView mTextNearMe = (TextView) findViewById(R.id.textnear_me);
        mTextNearMe.setText(AppUtils.getStringPreference("menu_label_126", this));
        mTextNearMe.setTextColor(getResources().getColor(R.color.textNearMe));
        mTextNearMe.setTypeface(myTypeface);

        TextView mTextCoupons = (TextView) findViewById(R.id.textcoupons);
        mTextCoupons.setText(AppUtils.getStringPreference("menu_label_127", this));
        mTextCoupons.setTextColor(getResources().getColor(R.color.textCoupons));
        mTextCoupons.setTypeface(myTypeface);

        TextView mTextMenu = (TextView) findViewById(R.id.textmenu);
        mTextMenu.setText(AppUtils.getStringPreference("menu_label_128", this));
        mTextMenu.setTextColor(getResources().getColor(R.color.textMenu));
        mTextMenu.setTypeface(myTypeface);

        TextView aboutUsHeader = (TextView) findViewById(R.id.textAboutUsHeader);
        aboutUsHeader.setTypeface(myTypeface);

        // The overlay stays visible from here until hideLoading runs, for example when
        // MessageHandler handles a message.
        showLoading();
        mainContainer = (RelativeLayout) findViewById(R.id.container_main);
        ViewTreeObserver vto = mainContainer.getViewTreeObserver();
        // The container has no height until it is laid out. The first layout pass records that
        // height in menuBottom, and the listener then removes itself so later passes leave it
        // unchanged.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                menuBottom = mainContainer.getHeight();
                //noinspection deprecation
                mainContainer.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        });
        ViewGroup rootContainer = (ViewGroup) findViewById(R.id.root);

        // Inflating with the root as parent but attachToRoot false gives the panel the root's
        // layout params. It is added explicitly below, after it is wired.
        menuContainer =  (ViewGroup) getLayoutInflater().inflate(R.layout.pack_menu,rootContainer,false);
        // Starts invisible, so nothing shows until btn_menu_click positions it and slides it up.
        menuContainer.setVisibility(View.INVISIBLE);

        menuList = (ListView)menuContainer.findViewById(R.id.pack_menu_list);

        Button closeButton = (Button) menuContainer.findViewById(R.id.btnCloseMenu);
        // Closing here leaves selectedPosition as btn_menu_click set it, -1, so the panel slides
        // away without opening any screen.
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissMenu();
            }
        });

        rootContainer.addView(menuContainer);

    }
}
