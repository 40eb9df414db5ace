/*
 * Shows a single round themed button with two labels, all built from the first theme item. Which
 * pair of item values the labels show, and which action a tap runs, both depend on
 * Utils.canShowAction. onCreateView inflates the layout, reads that item into the theme field,
 * loads its image and binds the labels and button views into fields. setupButtons can only run
 * after that, because it reads buttonInner and compares touched views against the centerButton
 * field. When getConnectionStatus returns 0 the fragment goes back instead of drawing the buttons,
 * and onResume re-runs the label choice.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.global.Utils;
import com.paptap.pt120698a.R;

public class OneButton_Fragment extends BizMenuFragment {

    /**
     * Created in onCreateView and used there once to fetch the theme image.
     */
    devTools.ImageLoader imageLoader;
    /**
     * First entry of the theme item list, read in onCreateView; every label and the click action
     * read their values from it, so it must be set before any other method here runs.
     */
    com.c.OrderInfo theme;
    /**
     * Assigned in onCreateView; the touch and click listeners compare the touched view against
     * this field, so it must hold the same view that setupButtons finds by the same id.
     */
    RelativeLayout centerButton;
    TextView centerText, bottomText;
    ImageView buttonInner;

    /**
     * Picks the label pair by canShowAction: tax and date when true, title and status otherwise;
     * the colors stay as set in onCreateView.
     */
    private void refreshLabels() {
        if(new Utils(getActivity(),theme).canShowAction())
        {
            centerText.setText(theme.getTax());
            bottomText.setText(theme.getDate());
        }
        else{
            centerText.setText(theme.getTitle());
            bottomText.setText(theme.getStatus());
        }
    }

    private void initViews() {
        hideMenuButton();
        hideBackButton();
        setHeaderTitle(AppConfig.ThemeSettings.getMainTitle());
        setupButtons();
    }

    /**
     * Acts only when canShowAction is true, writing tax and date and giving both labels the theme
     * text color; when false it leaves the title and status text that onCreateView set.
     */
    private void applyTextColors()
    {
        if(new Utils(getActivity(),theme).canShowAction()) {
            bottomText.setText(theme.getDate());
            bottomText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            centerText.setText(theme.getTax());
            centerText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        }
    }

    /**
     * Paints the outer base button and the center button as gradient ovals, tints the inner image,
     * and wires press feedback and click dispatch on the center button, then dismisses the
     * activity's progress; rootView, buttonInner and the centerButton field must be set first.
     */
    public void setupButtons() {
        // The factory runs on every resize, so the gradient spans the drawable's current height:
        // text color up to 0.5%, background color at 10%, then the background darkened by 0.2 at
        // the bottom; for a 200 px button the text color fills the top pixel and the background
        // color is reached at 20 px.
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height)
            {
                return new LinearGradient (0, 0, 0, height,
                        new int[] { Color.parseColor(AppConfig.ThemeSettings.getTextColor()), Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()), darkenColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()), 0.2f)},
                        new float[] { .005f, .1f, 1 }, Shader.TileMode.REPEAT);
            }
        };

        PaintDrawable d = new PaintDrawable();
        d.setShape(new OvalShape());
        d.setShaderFactory(sf);

        LinearLayout baseButton = (LinearLayout) rootView.findViewById(R.id.baseButton);
        // setBackground exists from API 16; older devices fall back to the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16)
            baseButton.setBackgroundDrawable(d);
        else
            baseButton.setBackground(d);

        // Background color stays solid from the top down to 60% of the height, then blends into
        // the text color at the bottom edge.
        ShapeDrawable.ShaderFactory sf2 = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height)
            {
                return new LinearGradient (0, 0, 0, height,
                        new int[] { Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()), Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()), Color.parseColor(AppConfig.ThemeSettings.getTextColor())},
                        new float[] { .0f, .6f,  1 }, Shader.TileMode.REPEAT);
            }
        };

        PaintDrawable d2 = new PaintDrawable();
        d2.setShape(new OvalShape());
        d2.setShaderFactory(sf2);

        // Local lookup of the same view the field holds; the listeners attach here but compare
        // against the field.
        RelativeLayout centerButton = (RelativeLayout) rootView.findViewById(R.id.centerButton);

        if (Build.VERSION.SDK_INT < 16)
            centerButton.setBackgroundDrawable(d2);
        else
            centerButton.setBackground(d2);

        ((GradientDrawable) buttonInner.getBackground()).setColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        // Press feedback only: on down the button shrinks to 97% around its center in 70 ms and
        // holds there through fill-after; on up a 1-to-1 animation over 100 ms replaces it,
        // returning the button to full size. Returning false lets the event go on, so the click
        // listener still fires.
        centerButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (v == OneButton_Fragment.this.centerButton) {
                        ScaleAnimation anim = new ScaleAnimation(1, .97f, 1, .97f,Animation.RELATIVE_TO_SELF, .5f,Animation.RELATIVE_TO_SELF, .5f);
                        anim.setDuration(70);
                        AnimationSet s = new AnimationSet(false);
                        s.setFillAfter(true);
                        s.setFillEnabled(true);
                        s.addAnimation(anim);
                        v.startAnimation(s);
                    }
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    if (v == OneButton_Fragment.this.centerButton) {
                        ScaleAnimation anim = new ScaleAnimation(1, 1, 1, 1,
                                Animation.RELATIVE_TO_SELF, .5f,
                                Animation.RELATIVE_TO_SELF, .5f);
                        anim.setDuration(100);
                        AnimationSet s = new AnimationSet(false);
                        s.setFillAfter(true);
                        s.setFillEnabled(true);
                        s.addAnimation(anim);
                        v.startAnimation(s);
                    }
                }
                return false;
            }
        });

        // With canShowAction true, a total of openModule opens the module named by the note; any
        // other total is taken as a method name and invoked if Utils reports it. When false, the
        // time value is handled the same way. Exceptions from the invoked method are printed and
        // swallowed, so a failing action leaves the screen unchanged.
        centerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == OneButton_Fragment.this.centerButton) {
                    String total   = theme.getTotal();
                    String time    = theme.getTime();
                    Utils utils = new Utils(getActivity(), theme);
                    if(utils.canShowAction())
                    {
                        if (total.equals("openModule")) {
                            openBiz(theme.getNote());
                        }
                        else{
                            if(utils.hasMethod(total)) {
                                try {
                                    utils.invokeMethod(total);
                                }catch(Exception e){e.printStackTrace();}
                            }
                        }
                    }else{
                        if (utils.hasMethod(time)) {
                            try {
                                utils.invokeMethod(time);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        });
        ((BaseActivity) getActivity()).dismissProgress();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView 					 	= inflater.inflate(R.layout.one_button_layout, container, false);
        this.rootView=rootView;
        // The hosting activity is taken from the inflated view's context.
        this.activity            		= (Activity) rootView.getContext();
        this.layoutInflater      		= inflater;
        this.sqlRunner           		= new devTools.DatabaseHelper(activity);
        imageLoader				 	= new devTools.ImageLoader(getActivity());
        ImageView themeImage= (ImageView) rootView.findViewById(R.id.imagePlaceholder);
        String themeName=AppConfig.ThemeSettings.getThemeName();
        // Only the first item is used; the list must hold at least one entry or get(0) throws.
        theme = (com.c.OrderInfo) AppConfig.ThemeSettings.getThemeItems().get(0);
        String imageName=theme.getCode();
        if(themeImage!=null) {
            // The URL joins the stored themeUrl preference, the theme name and the item code, as
            // base/templates/name/code; the loader also receives a theme/name path, the text color
            // and two 30s.
            imageLoader.loadDrawableAsync(String.format("%s/templates/%s/%s", devTools.AppUtils.getStringPreference("themeUrl", getActivity()), themeName, imageName), imageName, themeImage, String.format("theme/%s", themeName), AppConfig.ThemeSettings.getTextColor(), 30, 30);
        }

        centerText= (TextView) rootView.findViewById(R.id.centerText);
        // Starts with title and status; applyTextColors and refreshLabels may switch these to tax
        // and date.
        centerText.setText(theme.getTitle());
        centerText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        bottomText= (TextView) rootView.findViewById(R.id.bottomText);
        bottomText.setText(theme.getStatus());
        bottomText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        centerButton=(RelativeLayout)rootView.findViewById(R.id.centerButton);
        buttonInner=(ImageView) rootView.findViewById(R.id.buttonInnerContainer);

        // With status 0 the fragment goes back and skips readArguments and initViews, so the
        // buttons are neither painted nor wired.
        if (getConnectionStatus() == 0) {
            ((BaseActivity) getActivity()).goBack(true);
        } else {
            readArguments();
            initViews();
        }
        // Runs on both branches after the views are bound, so the labels get the canShowAction
        // text even while going back.
        applyTextColors();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs every time the fragment comes to the foreground, including right after creation, so
        // the labels match the current canShowAction result.
        refreshLabels();
    }
}
