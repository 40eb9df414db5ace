/*
 * Builds a screen of sized bubble buttons (XS, S, M, L, XL) from the theme's bubble items, colors
 * and animates them, and turns taps into actions. onCreateView inflates the layout and finds the
 * five bubble containers; when the connection status is non-zero it reads arguments and calls
 * initialize, which calls buildBubbles. buildBubbles collects the containers whose size code
 * matches an item's link into visibleLayouts, labels them, and attaches click handlers and
 * animations. Items are looked up by size code through findItemBySize, and clicks are mapped back
 * to items by itemForView. On each resume, refreshLabels rewrites the labels, and the XL bubble
 * shows different text when isActionAvailable is true.
 */
package com.jaltaTix;

import android.app.Activity;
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
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.LinearLayout;

import com.c.AppConfig;
import com.c.OrderInfo;
import com.global.Utils;
import com.paptap.pt120698a.R;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class Bubbles_Fragment extends BizMenuFragment {

	/**
	 * The five bubble containers, set in onCreateView; buildBubbles dereferences all five whether
	 * or not they end up visible, so they must be found before it runs.
	 */
	LinearLayout xsLayout, smallLayout, mediumLayout, largeLayout, xlLayout;
    /**
     * Filled in bubble-item order; two items with the same link add the same container twice, so
     * it gets its label, listener and animation set twice.
     */
    ArrayList<LinearLayout> visibleLayouts = new ArrayList<LinearLayout>();
    /**
     * Label buttons inside each container; xlBottomText is a second line shown only in the XL
     * bubble.
     */
    Button xsText, smallText, mediumText, largeText, xlText, xlBottomText;
    ImageLoader activityHelper;
    
    /**
     * Called only from onCreateView when connected, after readArguments.
     */
    private void initialize()
    {
        hideMenuButton();
        hideBackButton();
        setHeaderTitle(AppConfig.ThemeSettings.getAppTitle());
        buildBubbles();
    }
    
    public void buildBubbles()
    {
        // A new list so a rebuild starts empty instead of appending to the previous bubbles.
        visibleLayouts = new ArrayList<LinearLayout>();
        
        // The match is exact and case-sensitive, so an item whose link is "xs" or any other string
        // adds no container.
        for (int i=0;i<AppConfig.ThemeSettings.getBubbleItems().size();i++)
        {
            OrderInfo tempInfo = (OrderInfo) AppConfig.ThemeSettings.getBubbleItems().get(i);
            
            if (tempInfo.getLink().equals("XS"))
            {
                visibleLayouts.add(xsLayout);
            }
            
            else if (tempInfo.getLink().equals("S"))
            {
                visibleLayouts.add(smallLayout);
            }
            
            else if (tempInfo.getLink().equals("M"))
            {
                visibleLayouts.add(mediumLayout);
            }
            
            else if (tempInfo.getLink().equals("L"))
            {
                visibleLayouts.add(largeLayout);
            }
            
            else if (tempInfo.getLink().equals("XL"))
            {
                visibleLayouts.add(xlLayout);
            }
        }
        
        // The primary color fills the background button of all five bubbles, hidden or not, and
        // forms the bottom of each oval gradient. The secondary color is used for every label and
        // the top of the gradient. Color.parseColor throws IllegalArgumentException for a string
        // it cannot parse, which ends buildBubbles at this point.
        int firstColorValue = Color.parseColor(AppConfig.ThemeSettings.getPrimaryColor());
        int secondColorValue = Color.parseColor(AppConfig.ThemeSettings.getSecondaryColor());
        
        ((GradientDrawable) ((Button) xsLayout.findViewById(R.id.xsButtonBackground)).getBackground()).setColor(firstColorValue);
        
        ((GradientDrawable) ((Button) smallLayout.findViewById(R.id.smallButtonBackground)).getBackground()).setColor(firstColorValue);
        
        ((GradientDrawable) ((Button) mediumLayout.findViewById(R.id.mediumButtonBackground)).getBackground()).setColor(firstColorValue);

        ((GradientDrawable) ((Button) largeLayout.findViewById(R.id.largeButtonBackground)).getBackground()).setColor(firstColorValue);
        
        ((GradientDrawable) ((Button) xlLayout.findViewById(R.id.xlButtonBackground)).getBackground()).setColor(firstColorValue);

        // Each shape button gets its own oval gradient drawable from applyOvalBackground, drawn
        // over the solid background set above.
        Button xsShape = (Button) xsLayout.findViewById(R.id.xsButtonShape);
        
        Button smallShape = (Button) smallLayout.findViewById(R.id.smallButtonShape);
        
        Button mediumShape = (Button) mediumLayout.findViewById(R.id.mediumButtonShape);
        
        Button largeShape = (Button) largeLayout.findViewById(R.id.largeButtonShape);
        
        Button xlShape = (Button) xlLayout.findViewById(R.id.xlButtonShape);

        applyOvalBackground(xsShape);
        applyOvalBackground(smallShape);
        applyOvalBackground(mediumShape);
        applyOvalBackground(largeShape);
        applyOvalBackground(xlShape);
        
        // These are kept in fields because itemForView matches clicked views against them and
        // refreshLabels rewrites their text.
        xsText=(Button)xsLayout.findViewById(R.id.xsButtonText);
        
        smallText=(Button)smallLayout.findViewById(R.id.smallButtonText);
        
        mediumText = (Button) mediumLayout.findViewById(R.id.mediumButtonText);
        
        largeText = (Button) largeLayout.findViewById(R.id.largeButtonText);
        
        xlText = (Button) xlLayout.findViewById(R.id.xlButtonText);
        
        xlBottomText = (Button) xlLayout.findViewById(R.id.xlButtonBottomText);
        
        // All six labels take the secondary color, including those in bubbles that stay hidden.
        this.xsText.setTextColor(secondColorValue);
        
        this.smallText.setTextColor(secondColorValue);
        
        this.mediumText.setTextColor(secondColorValue);
        
        this.largeText.setTextColor(secondColorValue);
        
        this.xlText.setTextColor(secondColorValue);
        
        this.xlBottomText.setTextColor(secondColorValue);
        
        
        // Only matched containers are made visible, labeled, wired and animated; the others keep
        // whatever visibility the layout XML gives them.
        for (int i=0;i<visibleLayouts.size();i++)
        {
            final LinearLayout layout = visibleLayouts.get(i);
            
            layout.setVisibility(View.VISIBLE);
            
                if (layout.equals(mediumLayout))
                {
                    // Cannot be null here, because the medium container was added only when an
                    // item with link "M" exists; findItemBySize returns the first such item.
                    OrderInfo tempInfo = findItemBySize("M");
                    this.mediumText.setText(tempInfo.getTitle());
                    
                }
                
                else if (layout.equals(largeLayout))
                {
                    OrderInfo tempInfo = findItemBySize("L");
                    this.largeText.setText(tempInfo.getTitle());
                    
                }
                
                else if (layout.equals(xlLayout))
                {
                    OrderInfo tempInfo = findItemBySize("XL");
                    this.xlText.setText(tempInfo.getTitle());
                    // XL starts with title above status; refreshLabels may later swap these for
                    // tax and date.
                    this.xlBottomText.setText(tempInfo.getStatus());
                }
                
                else if (layout.equals(smallLayout))
                {
                    OrderInfo tempInfo = findItemBySize("S");
                    this.smallText.setText(tempInfo.getTitle());
                    
                }
                
                else if (layout.equals(xsLayout))
                {
                    OrderInfo tempInfo = findItemBySize("XS");
                    this.xsText.setText(tempInfo.getTitle());
                    
                }
            
            
            // The listener goes on the label button, not the container, so the view passed to
            // onClick is the label that itemForView compares against.
            Button tempButton = buttonForLayout(layout);
            
            assert tempButton != null;
            
            tempButton.setOnClickListener(new View.OnClickListener()
            {
                
                public void onClick(View v) {

                    // The item is looked up again on each tap, by the identity of the tapped
                    // label.
                    OrderInfo bubbleItem = itemForView(v);
                    Utils myUtils = new Utils(activity);
                    // The request is stored on Utils before any branch runs, so every later call
                    // on myUtils sees this item.
                    myUtils.setRequest(bubbleItem);

                    // The extra field selects the action. "module" opens the biz named by note.
                    // "function" invokes the method named by time. "engage" opens a module only
                    // when isActionAvailable is true and total is "openModule", and otherwise
                    // invokes the time method. Any other extra does nothing after setRequest.
                    // Exceptions are printed and swallowed, so a failed action leaves the screen
                    // unchanged.
                    if (bubbleItem.getExtra().equals("module"))
                    {
                        openBiz(bubbleItem.getNote());
                    }
                    
                    else if (bubbleItem.getExtra().equals("function"))
                    {
                        try {
                            myUtils.invokeMethod(bubbleItem.getTime());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    
                    else if (bubbleItem.getExtra().equals("engage"))
                    {
                        if (isActionAvailable(bubbleItem))
                        {
                            try {
                                if (bubbleItem.getTotal().equals("openModule"))
                                {
                                    myUtils.openModule(AppConfig.ThemeSettings.getModuleStructure(bubbleItem.getNote()), "0");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }else{
                            try {
                                myUtils.invokeMethod(bubbleItem.getTime());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }
                }
            });
            
            // Pop-in animation; once it ends the bubble keeps wobbling
            ScaleAnimation detailAnimation  = new ScaleAnimation(0.1f, 1.0f, 0.1f, 1.0f,
                    ScaleAnimation.RELATIVE_TO_SELF, 1.5f, ScaleAnimation.RELATIVE_TO_SELF, 1.5f);
            
            // Pop-in lengths are staggered per size (XS 2100, S 2000, M 2300, L 2500, XL 2700 ms),
            // so the bubbles settle at different moments. The pivot sits at 1.5 times the view's
            // width and height from its top-left corner, a point beyond its bottom-right corner,
            // so each bubble grows out from that side starting at 10% scale.
            if (layout.equals(mediumLayout))
            {
                detailAnimation.setDuration(2300);
            }
            
            else if (layout.equals(largeLayout))
            {
                detailAnimation.setDuration(2500);
            }
            
            else if (layout.equals(xlLayout))
            {
                detailAnimation.setDuration(2700);
            }else if (layout.equals(smallLayout))
            {
                detailAnimation.setDuration(2000);
            }
            else if (layout.equals(xsLayout))
            {
                detailAnimation.setDuration(2100);
            }
           
            // The overshoot carries the scale past 1.0 before it settles back, giving a bounce at
            // the end of the pop-in.
            detailAnimation.setInterpolator(new OvershootInterpolator());
            layout.startAnimation(detailAnimation);
            
            detailAnimation.setAnimationListener(new Animation.AnimationListener()
            {

                    // When the pop-in ends, it is replaced by three endlessly reversing scales
                    // about the center that never stop on their own.
                    public void onAnimationEnd(Animation animation) {
                        
                        // Uniform shrink to 80% and back; per size the half-cycle is M 5000, L
                        // 6000, XL 7000, S 8000, XS 5000 ms.
                        ScaleAnimation scaleAnimation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                        
                        if (layout.equals(mediumLayout))
                        {
                            scaleAnimation.setDuration(5000);
                        }
                        
                        else if (layout.equals(largeLayout))
                        {
                            scaleAnimation.setDuration(6000);
                        }
                        
                        else if (layout.equals(xlLayout))
                        {
                            scaleAnimation.setDuration(7000);
                        }
                        else if (layout.equals(smallLayout))
                        {
                            scaleAnimation.setDuration(8000);
                        }
                        else if (layout.equals(xsLayout))
                        {
                            scaleAnimation.setDuration(5000);
                        }
                        
                        scaleAnimation.setRepeatCount(ScaleAnimation.INFINITE);
                        scaleAnimation.setRepeatMode(ScaleAnimation.REVERSE);
                        
                        // Narrows x to 0.9 while stretching y to 1.1; scaleAnimation3 does the
                        // opposite, so together they squash the bubble one way and then the other.
                        ScaleAnimation scaleAnimation2 = new ScaleAnimation(1.0f, 0.9f, 1.0f, 1.1f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

                        if (layout.equals(mediumLayout))
                        {
                            scaleAnimation2.setDuration(3000);
                        }
                        
                        else if (layout.equals(largeLayout))
                        {
                            scaleAnimation2.setDuration(4000);
                        }
                        
                        else if (layout.equals(xlLayout))
                        {
                            scaleAnimation2.setDuration(6000);
                        }
                        else if (layout.equals(smallLayout))
                        {
                            scaleAnimation2.setDuration(5000);
                        }
                        
                        else if (layout.equals(xsLayout))
                        {
                            scaleAnimation2.setDuration(4000);
                        }
                        
                        scaleAnimation2.setRepeatCount(ScaleAnimation.INFINITE);
                        scaleAnimation2.setRepeatMode(ScaleAnimation.REVERSE);
                        
                        ScaleAnimation scaleAnimation3 = new ScaleAnimation(1.0f, 1.1f, 1.0f, 0.9f,
                                ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);

                        if (layout.equals(mediumLayout))
                        {
                            scaleAnimation3.setDuration(4000);
                        }
                        
                        else if (layout.equals(largeLayout))
                        {
                            scaleAnimation3.setDuration(2000);
                        }
                        
                        else if (layout.equals(xlLayout))
                        {
                            scaleAnimation3.setDuration(3000);
                        }
                        else if (layout.equals(smallLayout))
                        {
                            scaleAnimation3.setDuration(5000);
                        }
                        else if (layout.equals(xsLayout))
                        {
                            scaleAnimation3.setDuration(4000);
                        }
                        
                        scaleAnimation3.setRepeatCount(ScaleAnimation.INFINITE);
                        scaleAnimation3.setRepeatMode(ScaleAnimation.REVERSE);
                        
                        // With false, each child keeps its own timing and interpolation, and the
                        // three scale factors multiply. If all three reach their ends at once, x
                        // becomes 0.8 × 0.9 × 1.1 = 0.792. Since each reversing cycle lasts twice
                        // its duration, the medium bubble's cycles of 10000, 6000 and 8000 ms only
                        // line up again every 120000 ms.
                        AnimationSet animationSet = new AnimationSet(false);
                        animationSet.addAnimation(scaleAnimation);
                        animationSet.addAnimation(scaleAnimation2);
                        animationSet.addAnimation(scaleAnimation3);
                        // Starting the set replaces the finished pop-in animation on the same
                        // container.
                        layout.startAnimation(animationSet);
                    }

                    public void onAnimationRepeat(Animation animation) {
                        
                    }

                    public void onAnimationStart(Animation animation) {
                        
                    }
            });
        }
        
        
        ((BaseActivity) getActivity()).dismissProgress();
        
    }
    
    /**
     * Returns false for any currency other than "claimCoupon" and "addMeeting". For "claimCoupon"
     * it needs at least one coupon for the biz id. It then checks the first item whose paramName
     * is "record_id" and returns whether Utils holds a record with that item's paramValue. For
     * example, for items [{paramName:"x"}, {paramName:"record_id", paramValue:"7"}], the result is
     * containsRecord(bizId, "7").
     */
    private boolean isActionAvailable(OrderInfo orderInfo)
    {
        boolean returnValue = false;
        
        if (orderInfo.getCurrency().equals("claimCoupon"))
        {
            
            // The empty string is passed as the second query argument; only the size of the result
            // matters.
            if (((BaseActivity)activity).queryCoupons(AppConfig.ThemeSettings.getBizId(), "").size() != 0)
            {
                // With no items, no record can be matched, and the result stays false.
                if (orderInfo.getItems().size() > 0)
                {
                    boolean recordIdFound = false;
                    
                    for (int i=0;i<orderInfo.getItems().size();i++)
                    {
                        JSONObject detail = orderInfo.getItems().get(i);
                        String paramName;
                        
                        try {
                            // An item without paramName throws JSONException, which is printed,
                            // and the loop moves on to the next item.
                            paramName = detail.getString("paramName");
                            
                            if (paramName.equals("record_id"))
                            {
                            	recordIdFound = true;
                                // If paramValue is missing, getString throws before the return
                                // below. The loop then continues with recordIdFound already set,
                                // and returns false at the next item whose paramName parses.
                                String recordID = detail.getString("paramValue");
                                
                                if (new Utils(activity).containsRecord(AppConfig.ThemeSettings.getBizId(), recordID))
                                {
                                    returnValue = true;
                                }
                            }
                            
                            // The scan stops at the first record_id item, matched or not; later
                            // record_id items are never checked.
                            if (recordIdFound)
                            {
                                return returnValue;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        
                    }
                }
            }
        }else if(orderInfo.getCurrency().equals("addMeeting")){
        	
        	// "addMeeting" is available as soon as getMeetingTypes(false) is non-empty.
        	if (AppConfig.ThemeSettings.getMeetingTypes(false).size() != 0)
            {
            	returnValue = true;
            }
            
        }
        return returnValue;
    }
    
    /**
     * Linear scan returning the first item whose link equals size exactly, or null when none does.
     */
    private OrderInfo findItemBySize(String size)
    {
        OrderInfo result = null;
        
        for (int i=0;i<AppConfig.ThemeSettings.getBubbleItems().size();i++)
        {
            OrderInfo compare = (OrderInfo) AppConfig.ThemeSettings.getBubbleItems().get(i);
            
            if (compare.getLink().equals(size))
            {
                result = compare;
                return result;
            }
        }
        
        return result;
    }
    
    /**
     * Compares against the stored label buttons by reference; any other view, such as
     * xlBottomText, gives null.
     */
    private OrderInfo itemForView(View view)
    {
        OrderInfo result;
        
        if (view.equals(xsText))
        {
            result = findItemBySize("XS");
        }else if (view.equals(smallText))
        {
            result = findItemBySize("S");
        }
        else if (view.equals(mediumText))
        {
            result = findItemBySize("M");
        }
        
        else if (view.equals(largeText))
        {
            result = findItemBySize("L");
        }
        
        else if (view.equals(xlText))
        {
            result = findItemBySize("XL");
        }else{
        	result=null;
        }
        
        return result;
    }
    
    /**
     * Maps a container to the label button that carries its click listener, or to null for any
     * other layout.
     */
    private Button buttonForLayout(LinearLayout layout)
    {
        Button returnButton;
        
        if (layout.equals(mediumLayout))
        {
            returnButton = this.mediumText;
        }
        
        else if (layout.equals(largeLayout))
        {
            returnButton = this.largeText;
        }
        
        else if (layout.equals(xlLayout))
        {
            returnButton = this.xlText;
        }else if (layout.equals(smallLayout))
        {
            returnButton = this.smallText;
        }else if (layout.equals(xsLayout))
        {
            returnButton = this.xsText;
        }else{
            returnButton = null;
        }
        
        return returnButton;
    }
    
    /**
     * Draws an oval filled with a vertical gradient that runs from the secondary color at the top
     * to the primary color at the bottom. The shader factory is asked again whenever the
     * drawable's size changes. For a 100-pixel-tall button, y = 0 is pure secondary, y = 50 is an
     * even blend and y = 100 is pure primary. Because the gradient spans exactly the drawable's
     * height, the REPEAT tile mode never shows a second band inside the bounds.
     */
    private void applyOvalBackground(Button button)
    {
        // Colors are parsed again on each call, so this method can throw the same
        // IllegalArgumentException as buildBubbles.
        final int firstColorValue = Color.parseColor(AppConfig.ThemeSettings.getPrimaryColor());
        final int secondColorValue = Color.parseColor(AppConfig.ThemeSettings.getSecondaryColor());
        
        ShapeDrawable.ShaderFactory sf = new ShapeDrawable.ShaderFactory() {
            @Override
            public Shader resize(int width, int height) {
                Shader linearGradient = new LinearGradient(
            .0f, // the X coordinate of the start of the linear gradient
            0, // the Y coordinate of the start of the linear gradient
            0, // the X coordinate of the end of the linear gradient
            (float)height,  // the Y coordinate of the end of the linear gradient
            new int[] {secondColorValue, firstColorValue}, // the colors to be distributed along the gradient line
            new float[] { 0,1}, // relative positions([0..1f]) where each color should be centered
            Shader.TileMode.REPEAT
            ); 

                return linearGradient;
            }
        };

        PaintDrawable paint = new PaintDrawable();
        paint.setShape(new OvalShape());
        paint.setShaderFactory(sf);
        
        // View.setBackground exists only from API 16 (Jelly Bean), so older devices use the
        // deprecated setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
        {
            button.setBackgroundDrawable(paint);
        }else{
            button.setBackground(paint);
        }
    }
    
    /**
     * onResume also runs right after the first onCreateView, so on first display the labels set by
     * buildBubbles are written a second time.
     */
    @Override 
    public void onResume() 
    {
         super.onResume();
         refreshLabels();
    }
    
    /**
     * Runs on every resume. visibleLayouts is filled only in buildBubbles, so on the offline path
     * it is empty and nothing is refreshed.
     */
    private void refreshLabels()
    {
        for (int i=0;i<visibleLayouts.size();i++)
        {
            final LinearLayout layout = visibleLayouts.get(i);
            
            
            if (layout.equals(mediumLayout))
            {
                OrderInfo tempInfo = findItemBySize("M");
                this.mediumText.setText(tempInfo.getTitle());
                
            }
            
            else if (layout.equals(largeLayout))
            {
                OrderInfo tempInfo = findItemBySize("L");
                this.largeText.setText(tempInfo.getTitle());
            }
            
            else if (layout.equals(xlLayout))
            {
                OrderInfo tempInfo = findItemBySize("XL");
                // isActionAvailable is checked again on each resume, so after a coupon record is
                // claimed or removed, returning to this screen switches the XL bubble between tax
                // over date and title over status.
                if (isActionAvailable(tempInfo))
                {
                    this.xlText.setText(tempInfo.getTax());
                    this.xlBottomText.setText(tempInfo.getDate());
                }else{
                    this.xlText.setText(tempInfo.getTitle());
                    this.xlBottomText.setText(tempInfo.getStatus());
                }
            }
            
            else if (layout.equals(smallLayout))
            {
                OrderInfo tempInfo = findItemBySize("S");
                this.smallText.setText(tempInfo.getTitle());
                
            }
            
            else if (layout.equals(xsLayout))
            {
                OrderInfo tempInfo = findItemBySize("XS");
                this.xsText.setText(tempInfo.getTitle());
                
            }
        }
    }
    
    /**
     * The base-class fields rootView, activity, layoutInflater and sqlRunner are assigned before
     * initialize, because click handlers and isActionAvailable use activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.bubbles_layout, container, false);
        
        xsLayout = (LinearLayout) v.findViewById(R.id.xsButton);
        
        smallLayout = (LinearLayout) v.findViewById(R.id.smallButton);
        
        mediumLayout = (LinearLayout) v.findViewById(R.id.mediumButton);
        
        largeLayout = (LinearLayout) v.findViewById(R.id.largeButton);
        
        xlLayout = (LinearLayout) v.findViewById(R.id.xlButton);
        
        rootView = v;
        // The context of the inflated view is assumed to be an Activity; the click handlers and
        // isActionAvailable cast it further to BaseActivity or pass it to Utils.
        activity = (Activity) v.getContext();
        layoutInflater = inflater;
        sqlRunner = new DatabaseHelper(activity);
        activityHelper = new ImageLoader(getActivity());
        
        // With a connection status of 0 the screen goes back and no bubbles are built, so
        // visibleLayouts stays empty.
        if (getConnectionStatus() != 0)
        {
            readArguments();
            initialize();
        }else{
            ((BaseActivity) getActivity()).goBack(true);
        }
        
        return v;
    }
}
