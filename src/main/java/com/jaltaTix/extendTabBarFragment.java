/*
 * Builds a fragment's bar of action buttons from the theme's menu items in one of four looks: tab
 * bar, side menu, side menu with separators, or actions only. Each setup also attaches a hidden
 * overlay list to the activity's main container. Tapping an action dispatches on the item's
 * description code. It can open a module, invoke a method by name, or fill the overlay with
 * modules or functions. Opening the overlay needs menuType set first. The rows are built when the
 * slide-up ends, and a picked row sets selectedIndex. hideMenu removes the rows one by one, slides
 * the overlay down, and only then does openSelectedItem act on selectedIndex and menuType.
 * activity, inflater and menuView must be set before any setup method, and a setup method must run
 * before the overlay is opened.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.c.AppConfig;
import com.c.ProductFields;
import com.nhaarman.listviewanimations.appearance.simple.AlphaInAnimationAdapter;
import com.global.Utils;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract fragment base holding the shared menu state; all of its work is driven by the setup
 * methods and the tap listeners they install.
 */
public abstract class extendTabBarFragment extends Fragment
{
    /**
     * Function JSON objects keyed by decimal index strings "0", "1", and so on; filled when the
     * actions overlay is built and read back by openFunctionAt with the tapped row position.
     */
    HashMap<String,Object> menuItems;

    public ImageLoader menuImageLoader;

    public View menuView;
    /**
     * Shared by all three layout listeners, so the shake runs at most once per fragment instance
     * even if several setups register listeners.
     */
    private boolean firstLayout =  true;
    /**
     * Holds the fu_label of the function whose fu_id is "3", captured while the actions list is
     * built and later passed to the utility as its status message.
     */
    private String selectedLabel = "";
    public Activity activity;
    public LayoutInflater inflater;

    private ViewGroup menuContainer;
    private ListView menuList;

    private ArrayList<String> menuLabels;
    private ArrayAdapter<String> menuAdapter;
    private String menuType;
    /**
     * Set true when the overlay opens and false only after the slide-down finishes.
     */
    public boolean menuOpen = false;
    /**
     * Position of the row picked in the overlay; -1 means none, and openSelectedItem then does
     * nothing.
     */
    private int selectedIndex;
    /**
     * Acts as the open/close toggle for btn_menu_click: true from the start of the slide-up until
     * the slide-down finishes.
     */
    private boolean menuAnimating = false;

    /**
     * Parent height saved when the overlay opens, so the close step can lay the container out to
     * the same bottom edge.
     */
    private int menuBottom = 0;


    /**
     * Copies of the text fields of the function last opened by openFunctionAt.
     */
    private String fuLabel,fuInfo;
    private String fuBool1,fuBool2,fuBool3,fuBool4;

    /**
     * Index of the next overlay row to remove during closing; it counts down to 0, and -1 means
     * the list was already empty.
     */
    private int removeIndex = -1;

    /**
     * The action cell tapped last, passed as the anchor view when a function is opened.
     */
    private View selectedView;

    final int kind = 1;

    /**
     * A public no-argument constructor is required so the framework can recreate the fragment.
     */
    public extendTabBarFragment()
    {
        super();

    }


    // animates the menu rows out one by one from the last, then slides the menu down and opens the selection
    private void animateRemoveItems() {
        // A fresh animation is loaded on every step because each step installs its own end
        // listener. The listener is attached after startAnimation, which still catches the end
        // because the animation only begins on a later frame.
        final Animation anim = AnimationUtils.loadAnimation(activity, R.anim.menu_down);

        // Rows are removed from the last index down to 0, one per step. Only indices below the
        // child count get the menu_down animation. For example, with 12 labels and 8 child views,
        // indices 11 to 8 are dropped at once and 7 to 0 animate one by one. An empty menu (index
        // -1) animates its list once and then slides down.
        if(removeIndex < menuList.getChildCount()) {
            (removeIndex < 0 ? menuList : menuList.getChildAt(removeIndex)).startAnimation(anim);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override public void onAnimationRepeat(Animation animation) {}

                @Override
                public void onAnimationEnd(Animation animation) {
                    // With removeIndex at -1 the list is already empty, so nothing is removed and
                    // only the adapter is refreshed.
                    if (removeIndex >= 0) menuLabels.remove(removeIndex);
                    menuAdapter.notifyDataSetChanged();
                    // Index 0 means the last row just went, and -1 means there were none; either
                    // way the whole container now slides down instead of removing another row.
                    if(removeIndex <= 0) {
                        Animation bottomDown = AnimationUtils.loadAnimation(activity, R.anim.bottom_down);
                        bottomDown.setAnimationListener(new Animation.AnimationListener() {
                            @Override public void onAnimationStart(Animation animation) {}
                            @Override public void onAnimationRepeat(Animation animation) {}

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                menuAnimating = false;
                                // Places the container from menuView's bottom edge down to the
                                // saved menuBottom before hiding it, undoing the top offset set
                                // when it opened.
                                menuContainer.layout(menuView.getLeft(),menuView.getBottom(), menuView.getRight(),menuBottom);
                                menuContainer.setVisibility(View.INVISIBLE);
                                menuOpen = false;

                                // Runs only after the slide-down ends, so a picked module or
                                // function opens once the overlay is out of the way.
                                openSelectedItem();
                            }
                        });
                        menuContainer.startAnimation(bottomDown);
                    } else {
                        // The next row is removed from this end callback, so animated steps are
                        // chained through the animation system rather than nested on the stack.
                        removeIndex--;
                        animateRemoveItems();
                    }
                }
            });
        } else {
            // the row has no child view, so remove the item without animating it
            menuLabels.remove(removeIndex);
            // Refreshing before stepping down keeps the list's child count in step with menuLabels
            // for the next comparison.
            menuAdapter.notifyDataSetChanged();
            removeIndex--;
            animateRemoveItems();
        }
    }

    /**
     * Starts the row-by-row close from the last row. For example, three rows give removeIndex 2,
     * then 1, then 0, and after that comes the slide-down.
     */
    private void hideMenu() {
        menuAnimating = false;
        try {
            // Reads the count through the list's adapter, the fading wrapper set in
            // btn_menu_click; before any overlay was opened there is no adapter, and the call
            // throws.
            removeIndex = menuList.getAdapter().getCount() - 1;
            animateRemoveItems();
        } catch(Exception e) {
            menuAnimating = true;
        }
    }

    /**
     * Each cast is tried on its own. A cast that does not match the current activity throws, the
     * exception is printed, and the next cast is still tried.
     */
    private void closeLayoutMenu(){
        try {
            ((Layout2)getActivity()).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((Layout3)getActivity()).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            ((Layout4)getActivity()).closeMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the horizontal tab bar: theme background, one equal-width cell per menu item, and a
     * hidden overlay list added to the main container.
     */
    public void setupTabBar() {

        // A new loader is created on every setup call and kept in the field for the image requests
        // below.
        this.menuImageLoader =new   ImageLoader(activity);

        String themeName  = AppConfig.ThemeSettings.getThemeName();

        LinearLayout menuLayout = ((LinearLayout)menuView.findViewById(R.id.menuLayout));


        // Type "1" uses a plain color, while "2" and "3" load a background image. Any other value
        // leaves the layout's background as inflated.
        switch (AppConfig.ThemeSettings.getBackgroundType()){
            case "1":
                menuLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                break;
            case "2":
            case "3":
                menuImageLoader.loadImage(String.format("%s/templates/%s/tabbar_background.png",AppUtils.getStringPreference("themeUrl", activity),themeName), activity, menuLayout,String.format("theme/%s", themeName),320, 50);
                break;
        }

        LinearLayout actionsContainer = ((LinearLayout)menuView.findViewById(R.id.actionsContainer));
        //lets remove all actions
        actionsContainer.removeAllViews();
        final ArrayList<ProductFields> actions =  AppConfig.ThemeSettings.getMenuItems();

        int actionsCount = actions.size();
        for (int i =0 ; i< actionsCount; i++) {
            // Inflated with no parent, so the cell's layout parameters are set after it is added.
            View actionLayout = inflater.inflate(R.layout.action_layout1, null);
            ImageView actionImage  = (ImageView)actionLayout.findViewById(R.id.actionImage);
            TextView actionText  = (TextView)actionLayout.findViewById(R.id.actionText);
            // Color.parseColor throws IllegalArgumentException if the theme text color is not a
            // valid color string, which aborts the setup.
            actionText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));



            final ProductFields item =  actions.get(i);//each item is a ProductField item

            // The cell's label is taken from getPrice of the menu item.
            actionText.setText(item.getPrice());


            String actionImageName = item.getImageUrl();
            // The icon URL is the themeUrl preference followed by /modimg/ and the item's image
            // name.
            String imageUrl = String.format("%s/modimg/%s",AppUtils.getStringPreference("themeUrl", activity),actionImageName);
            //fetch and render from url
            menuImageLoader.loadDrawableAsync(imageUrl, actionImageName, actionImage, "/admin/img/editor/svg/menu/",AppConfig.ThemeSettings.getTextColor(), 27 , 27);

            //store index of item on button
            actionLayout.setTag(new Integer(i));

            //selection tap on cell
            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saved before dispatching so openFunctionAt can anchor its output to this
                    // cell.
                    selectedView = v;
                    try{
                        // The tag holds the loop index i, so clickedItem is the same entry as the
                        // captured item.
                        final ProductFields clickedItem =  actions.get(((Integer) v.getTag()).intValue());
                        // Description codes not listed here dispatch nothing, but the layout menu
                        // is still closed.
                        if (item.getDescription().equals("0")){ //module
                            showModules();
                        }else if (item.getDescription().equals("1")){ //module action
                            openModuleAction(clickedItem);
                        }else if (item.getDescription().equals("2")){ //action
                            runAction(clickedItem);
                        }else if (item.getDescription().equals("3")){ //guarded action
                            runGuardedAction(clickedItem);
                        }else if (item.getDescription().equals("4")){ //functions
                            showActions();
                        }

                        // The layout menu is closed after every tap unless the dispatch threw.
                        closeLayoutMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            actionsContainer.addView(actionLayout);

            // Every cell gets the same weight with zero width, so the row is split evenly whatever
            // the count. For example, four actions give each cell a quarter of the width.
            LinearLayout.LayoutParams linearParam =   new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.2f);
            actionLayout.setLayoutParams(linearParam);
        }

        // The activity must be a BaseActivity; otherwise this cast throws and setup stops before
        // the overlay exists.
        ViewGroup container = ((BaseActivity)getActivity()).getMainContainer();//get the tab container and apply menu to view

        // Inflated against the container only for layout parameters, without attaching; it is
        // added at the end, once its close button is wired.
        menuContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.pack_menu, container, false);
        // Kept invisible until btn_menu_click lays it out and slides it up.
        menuContainer.setVisibility(View.INVISIBLE);

        menuList = (ListView)menuContainer.findViewById(R.id.pack_menu_list);

        Button btnCloseMenu = ((Button)menuContainer.findViewById(R.id.btnCloseMenu));
        btnCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Clearing menuType before closing means openSelectedItem finds no matching type
                // and opens nothing.
                menuType = "";
                hideMenu();
            }
        });

        // Each setup call adds another overlay to the container; the fields then point at the
        // newest one.
        container.addView(menuContainer);
    }





    /**
     * index is the tapped row position, used as the key into menuItems. A missing key leaves
     * function null, and any absent field throws a JSONException. Both are caught and printed, so
     * nothing is invoked.
     */
    public void openFunctionAt(int index) {

        JSONObject function = (JSONObject)menuItems.get(String.valueOf(index));
        try
        {

            // fuselector names the method invoked at the end; the other six fields are passed to
            // the utility first.
            final String action = function.getString("fuselector").trim();
            fuLabel = function.getString("fu_label").trim();
            fuInfo  = function.getString("fu_info").trim();
            fuBool1 = function.getString("fu_bool1").trim();
            fuBool2 = function.getString("fu_bool2").trim();
            fuBool3 = function.getString("fu_bool3").trim();
            fuBool4 = function.getString("fu_bool4").trim();
            // The layout menu closes before the utility runs, so any popup it shows is not
            // covered.
            closeLayoutMenu();
            Utils util = new Utils(activity);
            // selectedView is null if no action cell was tapped before this call.
            util.setAnchorView(selectedView);
            util.setLabel(fuLabel);
            util.setAddress(fuBool1);
            util.setCustomTitle(fuBool2);
            util.setFilter(fuBool3);
            util.setSubject(fuBool4);
            util.setStatusMessage(selectedLabel);
            util.setShareMessage(fuInfo);
            // invokeMethod runs last, after every setter, so the invoked method sees all fields
            // configured.
            util.invokeMethod(action);


        } catch (Exception ex){
            ex.printStackTrace();
        }

    }



    /**
     * Looks up the module structure by the item's SKU and opens it directly, without the overlay.
     */
    public void openModuleAction(final ProductFields item) {
        JSONObject module =  AppConfig.ThemeSettings.getModuleStructure(item.getSku());
        Utils util =  new Utils(activity);
        util.openModule(module,"0");


    }


        /**
         * menuType must be set before btn_menu_click, because the row list built at the end of the
         * slide-up reads it.
         */
        public void showModules() {
            menuType = "modules";
            btn_menu_click();
        }

    /**
     * The item's quantity field carries the action id. "openModule" opens the module found by SKU,
     * and any other id is invoked by name, with failures printed.
     */
    public void runAction(final ProductFields item) {
        Utils util =  new Utils(activity);
        String actionId = item.getQuantity();
        if (actionId.equals("openModule")){
            JSONObject module =  AppConfig.ThemeSettings.getModuleStructure(item.getSku());
            util.openModule(module,"0");
        } else {
            try {
                util.invokeMethod(actionId);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Works as a toggle. When nothing is animating or open, it lays out and slides up the overlay;
     * otherwise it closes it through hideMenu.
     */
    public void btn_menu_click() {

        menuOpen = true;
        // Reset on every open, so closing with the close button and no row picked opens nothing.
        selectedIndex = -1;
        if(!menuAnimating) {
            // The parent's height is read at each opening, so a resized container is picked up the
            // next time.
            menuBottom = ((View) menuContainer.getParent()).getHeight();
            // The container spans from a fixed top of 150 down to the parent's bottom; for
            // example, a parent 1200 high gives a span of 150 to 1200.
            menuContainer.layout(menuView.getLeft(), 150, menuView.getRight(), menuBottom);

            menuContainer.setVisibility(View.VISIBLE);
            Animation bottomUp = AnimationUtils.loadAnimation(activity, R.anim.bottom_up);
            bottomUp.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // get list of items to be shown
                    menuLabels = new ArrayList<String>() {{

                        if (menuType.equals("modules")) {
                            // Module keys run from "0" to size minus one, and a module whose name
                            // cannot be read is skipped with the exception printed.
                            for (int i = 0; i < AppConfig.ThemeSettings.getModules().size(); i++) {
                                try {
                                    add(((JSONObject) AppConfig.ThemeSettings.getModules().get(String.valueOf(i))).getString("biz_mod_mod_name"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } else  if (menuType.equals("actions")) {
                            ArrayList<String> types = new ArrayList<String>();
                            // Only functions of type "3" are requested for the actions list.
                            types.add("3");
                            menuItems  = AppConfig.ThemeSettings.getFunctionsByType(types,activity);

                            int actionsCnt = menuItems.size();
                            for (int i = 0 ; i < actionsCnt ;i++)
                            {
                                JSONObject function = (JSONObject) menuItems.get(String.valueOf(i));

                                try {
                                    // fu_id "8" shows the menu_label_227 preference when coupons
                                    // are enabled. fu_id "3" shows menu_label_43 when the menu
                                    // style is "1". Every other case shows the trimmed fu_label.
                                    // For example, fu_id "3" with style "2" shows its own
                                    // fu_label.
                                    String actionLabel = function.getString("fu_id").equals("8") && AppConfig.ThemeSettings.isCouponEnabled() ? AppUtils.getStringPreference("menu_label_227", activity) : function.getString("fu_id").equals("3") && AppConfig.ThemeSettings.getMenuStyle().equals("1") ? AppUtils.getStringPreference("menu_label_43", activity) : function.getString("fu_label").trim();

                                    // Keeps the raw fu_label even when the shown text was replaced
                                    // by a preference value above.
                                    if (function.getString("fu_id").equals("3")) {
                                        selectedLabel = function.getString("fu_label").trim();
                                    }


                                    add(actionLabel);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }};


                    // The adapter is backed by menuLabels itself, so animateRemoveItems shrinks
                    // the visible list by removing from that list and notifying.
                    menuAdapter = new ArrayAdapter<String>(
                            activity,
                            R.layout.pack_menu_item,
                            android.R.id.text1,
                            menuLabels
                    );


                    // Wraps the adapter so rows fade in, each starting 80 ms after the previous
                    // one.
                    AlphaInAnimationAdapter animationAdapter = new AlphaInAnimationAdapter(menuAdapter);
                    animationAdapter.setAbsListView(menuList);
                    // The stagger delay is set only when the wrapper exposes a view animator.
                    if (animationAdapter.getViewAnimator() != null) {
                        animationAdapter.getViewAnimator().setAnimationDelayMillis(80);
                    }
                    menuList.setAdapter(animationAdapter);
                    menuList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Only the position is recorded here; the selection is acted on after
                            // hideMenu has removed every row and slid the overlay down.
                            selectedIndex = position;
                            hideMenu();
                        }
                    });
                }
            });
            menuContainer.startAnimation(bottomUp);
            // Set after starting the slide-up and kept true while the overlay is open, so the next
            // call to this method closes it.
            menuAnimating = true;
        } else {
            hideMenu();
        }
    }


    /**
     * Sets the overlay to list functions before opening it.
     */
    public void showActions() {
        menuType = "actions";

        btn_menu_click();
    }

    /**
     * The module opens when a customer exists or coupons are enabled. Only when neither holds is
     * popup 1 shown instead.
     */
    public void runGuardedAction(ProductFields item)
    {
        Utils util =  new Utils(activity);
        if (!util.hasCustomer()&& !AppConfig.ThemeSettings.isCouponEnabled()) {
            util.openPopUp(1);
        } else {
            JSONObject module =  AppConfig.ThemeSettings.getModuleStructure(item.getSku());
            util.openModule(module,"0");
        }
    }

    public void openSelectedItem() {

        // selectedIndex is used as the module key, matching the list order built in
        // btn_menu_click. Any other menuType, or no picked row (-1), opens nothing.
        if (selectedIndex < 0) return;
        if (menuType.equals("modules")) {
            // The row position is used directly as the module key, which matches the order the
            // rows were added in btn_menu_click.
            JSONObject module =  (JSONObject) AppConfig.ThemeSettings.getModules().get(String.valueOf(selectedIndex));
            Utils util =  new Utils(activity);
            util.openModule(module,"0");
        } else
        {
            if (menuType.equals("actions")) {
                // The same position becomes the menuItems key for the function list.
                openFunctionAt(selectedIndex);
            }
        }
    }



    /**
     * Builds the side menu: side-menu background, a close image, a cell per menu item, a one-time
     * shake if the cells overflow the scroll view, and the same overlay list as the tab bar.
     */
    public void setupSideMenu() {

        menuImageLoader = new ImageLoader(activity);

        String themeName  = AppConfig.ThemeSettings.getThemeName();
        LinearLayout menuLayout = ((LinearLayout)menuView.findViewById(R.id.menuLayout));

        // The background here follows the side-menu type rather than the tab-bar background type,
        // with the same meaning for "1", "2" and "3".
        switch (AppConfig.ThemeSettings.getSideMenuType()){
            case "1":
                menuLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                break;

            case "2":
            case "3":
                menuImageLoader.loadImage(String.format("%s/templates/%s/sidemenu_background.png",AppUtils.getStringPreference("themeUrl", activity) ,themeName), activity, menuLayout,String.format("theme/%s", themeName),320, 50);
                break;

        }

        LinearLayout actionsContainer = ((LinearLayout)menuView.findViewById(R.id.actionsContainer));
        // The close image is loaded from the theme folder and tinted with the theme text color.
        ImageView tapImageView = ((ImageView)menuView.findViewById(R.id.closeImage));

        //load image before hand
        menuImageLoader.loadDrawableAsync(String.format("%s/templates/%s/close.svg",AppUtils.getStringPreference("themeUrl", activity),themeName), "close.svg", tapImageView, String.format("theme/%s",themeName), AppConfig.ThemeSettings.getTextColor(), 27 , 27);

        tapImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The side menu is closed only when the activity is a Layout2. Otherwise the
                // cast exception is printed.
                try {
                    ((Layout2)getActivity()).closeMenu();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        //lets remove all actions
        actionsContainer.removeAllViews();
        final ArrayList<ProductFields> actions =  AppConfig.ThemeSettings.getMenuItems();

        int actionsCount = actions.size();
        for (int i =0 ; i< actionsCount; i++) {
            // These cells carry no weights, so they keep their own size and can overflow the
            // scroll view, which the shake check below detects.
            View actionLayout = inflater.inflate(R.layout.action_layout2, null);

            ImageView actionImage  = (ImageView)actionLayout.findViewById(R.id.actionImage);
            TextView actionText  = (TextView)actionLayout.findViewById(R.id.actionText);
            actionText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));



            final ProductFields item =  actions.get(i);//each item is a ProductField item

            actionText.setText(item.getPrice());


            String actionImageName = item.getImageUrl();
            // The icon URL here is built from a different preference key and the fixed svg menu
            // path, not from themeUrl.
            String svgName = String.format("%s/admin/img/editor/svg/menu/%s",AppUtils.getStringPreference("paptapUrl", activity),actionImageName);

            //fetch and render from url
            menuImageLoader.loadDrawableAsync(svgName, actionImageName, actionImage, "/admin/img/editor/svg/menu/", AppConfig.ThemeSettings.getTextColor(), 27 , 27);

            //store index of item on button
            actionLayout.setTag(new Integer(i));
            //selection tap on cell

            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedView = v;
                        // Same dispatch as the tab bar: unknown description codes do nothing, and
                        // the layout menu closes unless the dispatch throws.
                        try{
                            final ProductFields clickedItem =  actions.get(((Integer) v.getTag()).intValue());
                            if (item.getDescription().equals("0")){ //module
                                showModules();
                            }else if (item.getDescription().equals("1")){ //module action
                                openModuleAction(clickedItem);
                            }else if (item.getDescription().equals("2")){ //action
                                runAction(clickedItem);
                            }else if (item.getDescription().equals("3")){ //guarded action
                                runGuardedAction(clickedItem);
                            }else if (item.getDescription().equals("4")){ //functions
                                showActions();
                            }

                            closeLayoutMenu();

                } catch (Exception e) {
                    e.printStackTrace();
                }

                }
            });
            actionsContainer.addView(actionLayout);

        }



        final ScrollView scrollView = (ScrollView) menuView.findViewById(R.id.actionsVerticalScroll);

        // The listener stays registered and fires on every layout pass; only the firstLayout flag
        // limits the shake to one time.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //animate only the first time, do not repeat if the view was previously loaded
                if (firstLayout) {

                    LinearLayout actionsRow = (LinearLayout) menuView.findViewById(R.id.actionsContainer);
                    //shake the actions if they are wider than the scroll view (at least 1 item is hidden)
                    int actionsTotalWidth = actionsRow.getWidth();
                    int scrollViewWidth = scrollView.getWidth();
                    // For example, a scroll view 300 wide with no padding and a row 320 wide gives
                    // 300 < 320, so the row shakes.
                    boolean scrollable = scrollViewWidth < actionsTotalWidth + scrollView.getPaddingLeft() + scrollView.getPaddingRight();

                    if (scrollable) {
                        actionsRow.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                    }
                    //no more layout changes
                    firstLayout = false;
                }
            }
        });

        // Requires a BaseActivity, as in setupTabBar.
        ViewGroup container = ((BaseActivity)getActivity()).getMainContainer();//get the tab container and apply menu to view

        menuContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.pack_menu, container, false);
        menuContainer.setVisibility(View.INVISIBLE);

        menuList = (ListView)menuContainer.findViewById(R.id.pack_menu_list);

        Button btnCloseMenu = ((Button)menuContainer.findViewById(R.id.btnCloseMenu));
        btnCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                menuType = "";
                hideMenu();
            }
        });


        // Added last, after the close button is wired, as in the other setups.
        container.addView(menuContainer);

    }


    /**
     * Same flow as setupSideMenu, without the close image; each cell also gets a separator line
     * tinted with the text color.
     */
    public void setupSideMenuWithSeparators() {

        menuImageLoader = new ImageLoader(activity);
        String themeName  = AppConfig.ThemeSettings.getThemeName();
        LinearLayout menuLayout = ((LinearLayout)menuView.findViewById(R.id.menuLayout));

        switch (AppConfig.ThemeSettings.getSideMenuType()){
            case "1":
                menuLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
                break;

            case "2":
            case "3":
                menuImageLoader.loadImage(String.format("%s/templates/%s/sidemenu_background.png",AppUtils.getStringPreference("themeUrl", activity) ,themeName), activity, menuLayout,String.format("theme/%s", themeName),320, 50);
                break;

        }

        LinearLayout actionsContainer = ((LinearLayout)menuView.findViewById(R.id.actionsContainer));
        //lets remove all actions
        actionsContainer.removeAllViews();
        final ArrayList<ProductFields> actions =  AppConfig.ThemeSettings.getMenuItems();

        int actionsCount = actions.size();
        for (int i =0 ; i< actionsCount; i++) {
            View actionLayout = inflater.inflate(R.layout.action_layout3, null);
            ImageView actionImage  = (ImageView)actionLayout.findViewById(R.id.actionImage);
            TextView actionText  = (TextView)actionLayout.findViewById(R.id.actionText);
            actionText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

            LinearLayout lineSeperator = ((LinearLayout)actionLayout.findViewById(R.id.lineSeperator));
            lineSeperator.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
            // The separator uses the text color at 30% opacity.
            lineSeperator.setAlpha(.3f);


            final ProductFields item =  actions.get(i);//each item is a ProductField item

            actionText.setText(item.getPrice());


            String actionImageName = item.getImageUrl();

            // The icon URL is built from the same preference key and svg path as in setupSideMenu.
            String imageUrl = String.format("%s/admin/img/editor/svg/menu/%s",AppUtils.getStringPreference("paptapUrl", activity),actionImageName);
            //fetch and render from url
            menuImageLoader.loadDrawableAsync(imageUrl, actionImageName, actionImage, "/admin/img/editor/svg/menu/",AppConfig.ThemeSettings.getTextColor(), 27 , 27);

            //store index of item on button
            actionLayout.setTag(new Integer(i));


            //selection tap on cell
            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedView = v;
                    try{
                        // Same dispatch as the other layouts: clickedItem is the entry at the
                        // cell's stored index.
                        final ProductFields clickedItem =  actions.get(((Integer) v.getTag()).intValue());
                        if (item.getDescription().equals("0")){ //module
                            showModules();
                        }else if (item.getDescription().equals("1")){ //module action
                            openModuleAction(clickedItem);
                        }else if (item.getDescription().equals("2")){ //action
                            runAction(clickedItem);
                        }else if (item.getDescription().equals("3")){ //guarded action
                            runGuardedAction(clickedItem);
                        }else if (item.getDescription().equals("4")){ //functions
                            showActions();
                        }

                        closeLayoutMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            actionsContainer.addView(actionLayout);
        }


        final ScrollView scrollView = (ScrollView) menuView.findViewById(R.id.actionsVerticalScroll);

        // Same one-time overflow shake as in setupSideMenu, sharing the same firstLayout flag.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //animate only the first time, do not repeat if the view was previously loaded
                if (firstLayout) {

                    LinearLayout actionsRow = (LinearLayout) menuView.findViewById(R.id.actionsContainer);
                    //shake the actions if they are wider than the scroll view (at least 1 item is hidden)
                    int actionsTotalWidth = actionsRow.getWidth();
                    int scrollViewWidth = scrollView.getWidth();
                    boolean scrollable = scrollViewWidth < actionsTotalWidth + scrollView.getPaddingLeft() + scrollView.getPaddingRight();

                    if (scrollable) {
                        actionsRow.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                    }
                    //no more layout changes
                    firstLayout = false;
                }
            }
        });



        ViewGroup container = ((BaseActivity)getActivity()).getMainContainer();//get the tab container and apply menu to view

        // Replaces the overlay references with a new overlay added to the main container.
        menuContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.pack_menu, container, false);
        menuContainer.setVisibility(View.INVISIBLE);
        menuList = (ListView)menuContainer.findViewById(R.id.pack_menu_list);

        Button btnCloseMenu = ((Button)menuContainer.findViewById(R.id.btnCloseMenu));
        btnCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                menuType = "";
                hideMenu();
            }
        });
        container.addView(menuContainer);
    }


    /**
     * Builds only the action cells and the overlay; no background is applied and no close image is
     * set up.
     */
    public void setupActionsOnly() {

        menuImageLoader = new ImageLoader(activity);
        String themeName  = AppConfig.ThemeSettings.getThemeName();
        LinearLayout actionsContainer = (LinearLayout)menuView.findViewById(R.id.actionsContainer);

        //lets remove all actions
        actionsContainer.removeAllViews();
        final ArrayList<ProductFields> actions =  AppConfig.ThemeSettings.getMenuItems();

        int actionsCount = actions.size();
        for (int i =0 ; i< actionsCount; i++) {
            // These cells use their own layout but take their icons, labels and taps the same way
            // as the other setups.
            View actionLayout = inflater.inflate(R.layout.action_layout4, null);
            ImageView actionImage  = (ImageView)actionLayout.findViewById(R.id.actionImage);
            TextView actionText  = (TextView)actionLayout.findViewById(R.id.actionText);
            actionText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));


            final ProductFields item =  actions.get(i);//each item is a ProductField item

            actionText.setText(item.getPrice());


            String actionImageName = item.getImageUrl();

            String imageUrl = String.format("%s/admin/img/editor/svg/menu/%s",AppUtils.getStringPreference("paptapUrl", activity),actionImageName);
            //fetch and render from url
            menuImageLoader.loadDrawableAsync(imageUrl, actionImageName, actionImage, "/admin/img/editor/svg/menu/",AppConfig.ThemeSettings.getTextColor(), 27 , 27);

            //store index of item on button
            actionLayout.setTag(new Integer(i));



            //selection tap on cell
            actionLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectedView = v;
                    try{
                        final ProductFields clickedItem =  actions.get(((Integer) v.getTag()).intValue());
                        if (item.getDescription().equals("0")){ //module
                            showModules();
                        }else if (item.getDescription().equals("1")){ //module action
                            openModuleAction(clickedItem);
                        }else if (item.getDescription().equals("2")){ //action
                            runAction(clickedItem);
                        }else if (item.getDescription().equals("3")){ //guarded action
                            runGuardedAction(clickedItem);
                        }else if (item.getDescription().equals("4")){ //functions
                            showActions();
                        }

                        closeLayoutMenu();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            actionsContainer.addView(actionLayout);
        }

        final ScrollView scrollView = (ScrollView) menuView.findViewById(R.id.actionsVerticalScroll);

        // Shakes the row once on the first layout pass if it is wider than the scroll view plus
        // its padding.
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                //animate only the first time, do not repeat if the view was previously loaded
                if (firstLayout) {

                    LinearLayout actionsRow = (LinearLayout) menuView.findViewById(R.id.actionsContainer);
                    //shake the actions if they are wider than the scroll view (at least 1 item is hidden)
                    int actionsTotalWidth = actionsRow.getWidth();
                    int scrollViewWidth = scrollView.getWidth();
                    boolean scrollable = scrollViewWidth < actionsTotalWidth + scrollView.getPaddingLeft() + scrollView.getPaddingRight();

                    if (scrollable) {
                        actionsRow.startAnimation(AnimationUtils.loadAnimation(activity, R.anim.shake));
                    }
                    //no more layout changes
                    firstLayout = false;
                }
            }
        });



        // As in the other setups, the activity must be a BaseActivity.
        ViewGroup container = ((BaseActivity)getActivity()).getMainContainer();//get the tab container and apply menu to view

        menuContainer = (ViewGroup) activity.getLayoutInflater().inflate(R.layout.pack_menu, container, false);
        menuContainer.setVisibility(View.INVISIBLE);
        menuList = (ListView)menuContainer.findViewById(R.id.pack_menu_list);
        Button btnCloseMenu = ((Button)menuContainer.findViewById(R.id.btnCloseMenu));
        btnCloseMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                menuType = "";
                hideMenu();
            }
        });


        // Attached last so the overlay exists before any action cell can open it.
        container.addView(menuContainer);
    }

}
