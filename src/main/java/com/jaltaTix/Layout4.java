/*
 * Hosts a business screen whose content fragment is chosen from the "ms_view_type" extra, and
 * offers a side menu that shrinks the main container and slides it aside. onCreate stores the
 * intent extras, then a worker thread runs runSync, reloads labels when the language differs,
 * loads push data when opened from a push, and posts the sync result code to LayoutHandler. On the
 * UI thread code 0 shows an error toast and finishes, 1 calls setupScreen, and 2 opens another
 * layout activity with the same extras. openMenu and closeMenu flip menuOpen before animating, and
 * toggleListener reads it when the shadow animation ends to disable or re-enable the content.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import app.device.DeviceInfo;

import com.paptap.pt120698a.R;
import com.sromku.simple.fb.SimpleFacebook;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;

public class Layout4 extends BaseActivity {

    /**
     * Intent extras kept from onCreate; setupScreen hands them to the content fragment as
     * arguments, and LayoutHandler passes them on for result code 2.
     */
    Bundle extras;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then the SimpleFacebook instance for this
        // activity receives the same request code, result code and data.
        super.onActivityResult(requestCode, resultCode, data);

        SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance(this);
        mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Read from the "ms_view_type" extra; setupScreen turns it into the content fragment class
     * name and uses it as the fragment tag unless the screen is a menu screen.
     */
    private String viewType;

    /**
     * True while the side menu is open or opening; it is switched before each animation starts, so
     * toggleListener sees the new state when the animation ends.
     */
    private boolean menuOpen = false;

    /**
     * Receives the sync result code from the worker thread started in onCreate and runs the
     * matching step on the UI thread.
     */
    private final LayoutHandler handler = new LayoutHandler(this);

    public void btn_list_click(View v) {
        // Each call flips the menu: an open menu closes, a closed one opens.
        if(menuOpen) {
            closeMenu();
        }else{
           openMenu();
        }
    }

    /**
     * With a single target value the animator starts from the view's current alpha, so callers set
     * the start alpha themselves when they need one; the fade lasts 250 ms.
     */
    private com.nineoldandroids.animation.AnimatorSet buildFadeAnimator(View v, float to) {
        com.nineoldandroids.animation.AnimatorSet animSet = new com.nineoldandroids.animation.AnimatorSet();

        com.nineoldandroids.animation.Animator animator = com.nineoldandroids.animation.ObjectAnimator.ofFloat(v, "alpha", new float[]{to});

        animSet.playTogether(animator);
        animSet.setDuration(250L);
        return animSet;
    }

    /**
     * Scale and horizontal offset move together toward the targets over 250 ms on a decelerating
     * curve; translationX is in pixels, so 0 puts the view back in place.
     */
    private com.nineoldandroids.animation.AnimatorSet buildScaleAnimator(View v, float scaleX, float scaleY, float x) {
        com.nineoldandroids.animation.AnimatorSet animSet = new com.nineoldandroids.animation.AnimatorSet();

        com.nineoldandroids.animation.Animator animator1 = com.nineoldandroids.animation.ObjectAnimator.ofFloat(v, "scaleX", new float[]{scaleX});
        com.nineoldandroids.animation.Animator animator2 = com.nineoldandroids.animation.ObjectAnimator.ofFloat(v, "scaleY", new float[]{scaleY});
        com.nineoldandroids.animation.Animator animator3 = com.nineoldandroids.animation.ObjectAnimator.ofFloat(v, "translationX", new float[]{x});

        animSet.playTogether(animator1, animator2, animator3);
        animSet.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.decelerate_interpolator));
        animSet.setDuration(250);

        return animSet;
    }

    /**
     * Pixels the container slides right when the menu opens; it stays 0 until setupScreen sets it
     * to half the screen width, e.g. 540 on a 1080-pixel-wide screen.
     */
    private float slideDistance;

    private ImageView shadowView;

    private ScrollView actionsScroll;

    public void closeMenu() {
        // The views are looked up again on each call and kept in the fields.
        actionsScroll = (ScrollView) findViewById(R.id.actionsVerticalScroll);
        shadowView = (ImageView) findViewById(R.id.shadow);

        // Hide shadow
        shadowView.setVisibility(View.GONE);
        // Cleared before the animation so toggleListener re-enables the content when the shadow
        // animation ends; the shadow itself is hidden at once, not after the slide back.
        menuOpen = false;
        // Container and shadow both return to full size at offset 0 while the actions list fades
        // to transparent.
        com.nineoldandroids.animation.AnimatorSet mainAnimatorSet = buildScaleAnimator(mainContainer,
                1f, 1f, 0);

        com.nineoldandroids.animation.AnimatorSet shadowAnimatorSet = buildScaleAnimator(shadowView,
                1f, 1f, 0);

        com.nineoldandroids.animation.AnimatorSet actionsFadeAnimatorSet = buildFadeAnimator(actionsScroll, 0f);

        // Only the shadow set carries the listener, so the enable toggle fires once per open or
        // close.
        shadowAnimatorSet.addListener(toggleListener);

        // Nesting the shadow and fade sets inside the container's set lets one start() run all
        // three at the same time.
        mainAnimatorSet.playTogether(shadowAnimatorSet);
        mainAnimatorSet.playTogether(actionsFadeAnimatorSet);
        mainAnimatorSet.start();
    }

    public void openMenu() {
        actionsScroll = (ScrollView) findViewById(R.id.actionsVerticalScroll);
        shadowView = (ImageView) findViewById(R.id.shadow);

        // Show shadow
        shadowView.setVisibility(View.VISIBLE);
        // Alpha is reset to 0 first because buildFadeAnimator fades from the current value, so the
        // fade-in always starts from fully transparent.
        actionsScroll.setAlpha(0f);
        menuOpen = true;
        // The container shrinks to 80 percent and slides right by slideDistance.
        com.nineoldandroids.animation.AnimatorSet mainAnimatorSet = buildScaleAnimator(mainContainer,
                0.8f, 0.8f, slideDistance);

        // The shadow is scaled to 0.95 by 0.9, a little larger than the 0.8 container, and slides
        // by the same distance, so it extends past the container's edges.
        com.nineoldandroids.animation.AnimatorSet shadowAnimatorSet = buildScaleAnimator(shadowView,
                0.8f + 0.15f, 0.8f + 0.1f, slideDistance);

        com.nineoldandroids.animation.AnimatorSet actionsFadeAnimatorSet = buildFadeAnimator(actionsScroll, 1f);

        shadowAnimatorSet.addListener(toggleListener);

        mainAnimatorSet.playTogether(shadowAnimatorSet);
        mainAnimatorSet.playTogether(actionsFadeAnimatorSet);
        mainAnimatorSet.start();
    }

    /**
     * When the shadow animation ends, the content under mainContainer is disabled while menuOpen
     * is true and enabled again otherwise; start, cancel and repeat do nothing.
     */
    private com.nineoldandroids.animation.Animator.AnimatorListener toggleListener = new com.nineoldandroids.animation.Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(com.nineoldandroids.animation.Animator animator) {

        }

        @Override
        public void onAnimationEnd(com.nineoldandroids.animation.Animator animator) {
            if(menuOpen){
                setEnabledRecursive(mainContainer,false);

            }else{
                setEnabledRecursive(mainContainer,true);
            }
        }

        @Override
        public void onAnimationCancel(com.nineoldandroids.animation.Animator animator) {

        }

        @Override
        public void onAnimationRepeat(com.nineoldandroids.animation.Animator animator) {

        }
    };

    /**
     * Walks the tree depth first and sets every descendant's enabled state, but not the root's
     * own. A child with id imgButtonList is skipped together with its subtree, so the menu toggle
     * button stays usable while the rest is disabled.
     */
    public static void setEnabledRecursive(ViewGroup root, boolean enabled) {
        final int childCount = root.getChildCount();

        for (int i = 0; i < childCount; i++) {
            View child = root.getChildAt(i);
            if(child.getId() != R.id.imgButtonList){
                child.setEnabled(enabled);
                if (child instanceof ViewGroup) setEnabledRecursive((ViewGroup)child, enabled);
            }
        }
    }

    /**
     * Runs on the UI thread after a sync result of 1. The content class is built as
     * "com.jaltaTix.<viewType>_Fragment", e.g. "List" gives List_Fragment, so each such class needs
     * a public no-argument constructor.
     */
    @SuppressLint("CommitTransaction")
    private void setupScreen() {
        applyTheme();
        // Two transactions are used: the first commits the bottom menu fragment, the second, built
        // after it, adds the content fragment.
        supportFragmentManager = getSupportFragmentManager();
        fragmentTransaction = supportFragmentManager.beginTransaction();
        //Load bottom menu
        ButtonsMenu4Fragment menuFragment = new ButtonsMenu4Fragment();
        fragmentTransaction.add(R.id.menuLayout4, menuFragment);
        fragmentTransaction.commit();

        try {
            Class<?> fragmentClass;
            fragmentClass = Class
                    .forName(String.format("com.jaltaTix.%s_Fragment",viewType));
            // Create the new instance.
            Fragment newFragment = (Fragment) fragmentClass.newInstance();
            ImageView btnBack = (ImageView) findViewById(R.id.imgButtonBack);
            String stackName = viewType;

            // Menu screens use the back stack name "Menu" and hide the menu button; the back
            // button is hidden as well when the "fromShortcut" preference is "1".
            if (isMenuScreen(viewType)) {
                //Main menu - hide menu button
                stackName = "Menu";
                ImageView btnMenu = (ImageView) findViewById(R.id.imgButtonMenu);
                if(btnMenu!=null){
                    btnMenu.setVisibility(View.GONE);
                }
                if (btnBack != null) {
                    //Hide back button when app is launched from shortcut
                    String fromShortcut = devTools.AppUtils.getStringPreference("fromShortcut",this);
                    if(fromShortcut.equals("1")){
                        btnBack.setVisibility(View.GONE);
                    }
                }
            }else {
                //Show menu button
                ImageView btnMenu = (ImageView) findViewById(R.id.imgButtonMenu);
                // Other screens show both the menu and back buttons when the layout has them.
                if(btnMenu!=null){btnMenu.setVisibility(View.VISIBLE);}
                if (btnBack != null) {
                    btnBack.setVisibility(View.VISIBLE);
                }
            }
            FrameLayout layoutImgChart = (FrameLayout) findViewById(R.id.layoutImgChart);

            // Layouts without layoutImgChart skip the badge entirely.
            if (layoutImgChart != null) {

                // The chat badge appears only when some module has biz_mod_mod_id "9" and a chart
                // URL is set. Its text is always "1".
                boolean hasChat = false;
                //get module id
                Iterator iterator = com.c.AppConfig.ThemeSettings.getModules(true).iterator();
                while (iterator.hasNext()) {
                    Object moduleId = ((HashMap) iterator.next()).get("biz_mod_mod_id");
                    if (moduleId.equals("9")) {
                        hasChat = true;
                    }
                }
                String chartUrl =  com.c.AppConfig.ThemeSettings.getChartUrl();
                if (!devTools.AppUtils.isEmptyOrNull(chartUrl) && hasChat) {

                    TextView numText = (TextView) this.findViewById(R.id.num_txt);
                    numText.setText("1");
                    layoutImgChart.setVisibility(View.VISIBLE);
                }
            }

            // The intent extras become the content fragment's arguments.
            newFragment.setArguments(extras);
            // A fresh transaction is needed because the first one was already committed.
            fragmentTransaction = supportFragmentManager.beginTransaction();
            // stackName is passed to the transaction only for menu screens, or when chatId
            // (the "chat_id" extra) is non-empty and not "0".
            if(isMenuScreen(viewType)){
                fragmentTransaction.addToBackStack(stackName);
            }else if(!devTools.AppUtils.isEmptyOrNull(chatId)
                    && !chatId.equals("0")){
                fragmentTransaction.addToBackStack(stackName);
            }
            // stackName is also the fragment tag: "Menu" for menu screens, otherwise the view
            // type.
            fragmentTransaction.add(R.id.mainLayout, newFragment,
                    stackName);
            fragmentTransaction.commit();
        } catch (ClassNotFoundException e2) {
            dismissProgress();
            devTools.AppUtils.showUpdateAlert(this,false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Set after the fragments are added, so a later openMenu slides by half the screen width.
        slideDistance = DeviceInfo.screenWidth * 0.5f;

        // The push message is shown only after the screen is built; its data was loaded earlier on
        // the sync thread.
        if (fromPush != null && fromPush.equals("1")) {
          showPushMessage();
        }
        }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every value here comes from the launching intent; previousLayout is fixed to "4" for
        // this template.
        extras = getIntent().getExtras();
        bizId = extras.getString("biz_id");
        viewType = extras.getString("ms_view_type");
        bizNumMod = extras.getString("biz_num_mod");
        fromMenu = extras.getString("fromMenu");

        fromPush = extras.getString("frompush");
        pushId = extras.getString("pushID");
        chatId = extras.getString("chat_id");
        previousLayout = "4";
        setContentView(R.layout.biz_template4);
        // runSync runs off the UI thread; its return value becomes the message code for
        // LayoutHandler.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                int returnValue = runSync();
                String lastBizLang = devTools.AppUtils.getStringPreference("lang",Layout4.this);

                // Labels are reloaded when the "lang" preference differs from the theme language;
                // the theme language is then saved under "lastBizLang".
                if(!lastBizLang.equals(com.c.AppConfig.ThemeSettings.getLanguage())){
                    //Reload labels from new language
                    devTools.AppUtils.loadLabelsFromAsset(com.c.AppConfig.ThemeSettings.getLanguage(),Layout4.this);
                }
                //save biz lang
                devTools.AppUtils.savePreference("lastBizLang",com.c.AppConfig.ThemeSettings.getLanguage(),Layout4.this);

                // Push data is loaded on this thread before the result is posted, so loading has
                // finished before setupScreen calls showPushMessage.
                if (fromPush != null && fromPush.equals("1")) {
                    loadPushData();
                }
                handler.sendEmptyMessage(returnValue);
            }
        });
        thread.start();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed after goBack(true), so onBackPressed does not go back a second time.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            goBack(true);
            return true;
        }
        // Other keys keep the default handling.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Holds the activity through a weak reference so a pending message does not keep it alive;
     * once it has been collected the message is dropped.
     */
    private static class LayoutHandler extends Handler {
        private final WeakReference<Layout4> layoutRef;

        public LayoutHandler(Layout4 layout) {
            layoutRef = new WeakReference<Layout4>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            Layout4 layout = layoutRef.get();
            if (layout != null) {
                // The progress indicator is dismissed for every code, including codes other than
                // 0, 1 and 2, which do nothing else.
                layout.dismissProgress();
                if (msg.what == 0) {
                    // Code 0 shows errorMessage in the custom toast layout and closes the
                    // activity.
                    devTools.AppUtils.showToast(layout, (ViewGroup) layout.findViewById(
                            R.id.custom_toast_layout_id), layout.errorMessage, "error");
                    layout.finish();
                }
                if (msg.what == 1) {
                    layout.setupScreen();
                }
                if (msg.what == 2) {
                    layout.openLayoutActivity(layout.extras);
                }
                super.handleMessage(msg);
            }

        }
    }
}
