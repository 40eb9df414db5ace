/*
 * Shows a themed shop-category list with a search box above it, loading the rows from the server
 * off the UI thread. onCreateView sets the inherited view fields, themes the overlay and divider,
 * and starts loadMenu only when the network is available. Otherwise it goes back. loadMenu fetches
 * the rows on a worker thread, puts a search row first, and posts message 1 or 0 to a
 * weakly-referencing handler. On message 1, setupSearchAndList wires the search field, the
 * adapter, row clicks that open the next level through BaseActivity.showFragment, and the scroll
 * flag. onPause pauses both web views by reflection before the superclass pause.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import devTools.ServerApi;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class MobileShop_Fragment extends BizMenuFragment
{
	/**
	 * Created in onCreateView and used only by setupSearchAndList to fetch the tinted search icon.
	 */
	ImageLoader svgLoader;
	//MSHandler
	private final MobileShopHandler handler = new MobileShopHandler(this);
	
	/**
	 * Replaced as a whole on the loader thread and read on the main thread only after message 1.
	 * After loadMenu, index 0 is always the search row.
	 */
	ArrayList<HashMap<String, Object>> menuItems = new ArrayList<>();
	/**
	 * Stays null unless the list is non-empty; the scroll listener that uses it is registered only
	 * in that branch.
	 */
	CategoryAdapter adapter = null;
	ListView listView;	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState)
	{
		final LinearLayout layout;		
      
		// rootView, activity, layoutInflater and sqlRunner are inherited fields, set here before
		// any other method of this class reads them.
		rootView = inflater.inflate(R.layout.frame_shop_category, viewGroup, false);		
		activity = (Activity) rootView.getContext();    	
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);
		svgLoader = new ImageLoader(activity);
                		
		//overlay
		layout = (LinearLayout) rootView.findViewById(R.id.overlay);
		// The overlay is themed only for background type "2". parseColor and parseFloat throw on
		// malformed theme strings.
		if(ThemeSettings.getBackgroundType().equals("2"))
			{
			layout.setBackgroundColor(Color.parseColor(ThemeSettings.getOverlayColor()));
			layout.setAlpha(Float.parseFloat(ThemeSettings.getOverlayAlpha()));				
			}		
       
		listView = (ListView) rootView.findViewById(R.id.listBtnList);                    
		ColorDrawable divColor = new ColorDrawable(Color.parseColor(ThemeSettings.getTextColor()));
		listView.setDivider(divColor);  
		listView.setDividerHeight(0); 
          		
		// readArguments is called before loadMenu, which reads the inherited fields bizId, modId,
		// msLevelNo, mdParent and bizNumMod.
		if(AppUtils.isNetworkAvailable(activity) == true)
			{
			readArguments();
			loadMenu();	
			}			
		else
			((BaseActivity) getActivity()).goBack(true);
		return rootView;		
		}
	
	
	@Override
	public void onPause() 
	{
		// Each non-null web view is paused through reflection. A failure is only logged, so
		// super.onPause is still reached.
		if (webView != null) 
			{
	        try 
	        	{
	            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
	           	} 
	        catch (Exception e) 
	        	{
	            if (e.getMessage() != null) 
	            	Log.e("error", e.getMessage());
	        		}
	        }
		if (videoWebView != null) 
			{
	        try 
	        	{
	            Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(videoWebView, (Object[]) null);
	           	} 
	        catch (Exception e) 
	        	{
	            if (e.getMessage() != null) 
	            	Log.e("error", e.getMessage());
	        		}
	        }
		super.onPause();
		}
	
	private void loadMenu()
		{
		setHeaderTitle(bizModName);

		// The fetch runs on a worker thread and reaches the UI only through handler: message 1
		// builds the list, message 0 shows errorMessage and goes back.
		Thread loader = new Thread(new Runnable() 
			{
			public void run() 
				{
				try 
					{
					// Both stored preferences are passed to getLevels together with the ids of the
					// current level.
					String connRegion = AppUtils.getStringPreference("CAT_ID",activity);
					String connCity = AppUtils.getStringPreference("SUB_CAT_ID",activity);
					menuItems = ServerApi.getLevels(bizId, modId, msLevelNo, mdParent, connRegion, connCity,activity);
					
					// The search row carries the same keys the click listener reads from server
					// rows. A click on it builds ms_level_no "3", md_parent "-1" and ms_view_type
					// "Products".
					HashMap<String, Object> searchItem = new HashMap<String, Object>();						
					searchItem.put("md_head", AppUtils.getStringPreference("menu_label_329",activity));
					searchItem.put("md_next_view", "Products");
					searchItem.put("md_row_id", "-1");										
					searchItem.put("md_level_no", "2");	
					searchItem.put("modID", modId);
					searchItem.put("biz_num_mod", bizNumMod);
					searchItem.put("fromMenu", "0");
					menuItems.add(0, searchItem);

								
					handler.sendEmptyMessage(1) ;					
					}
				catch (Exception e)
					{	
					// errorMessage is written before message 0 is sent, so the handler reads the
					// label set here.
					errorMessage = AppUtils.getStringPreference("menu_label_85",activity);
					handler.sendEmptyMessage(0) ;
					}
				}
			});

		loader.start();
		}
		
	//handler
		private static class MobileShopHandler extends Handler
		{
			private final WeakReference<MobileShop_Fragment> fragmentRef; //MobileShop_Fragment
			
			public MobileShopHandler(MobileShop_Fragment fragment) 
				{ 
				fragmentRef = new WeakReference<MobileShop_Fragment>(fragment);
				}
			
			@Override
			public void handleMessage(Message msg)
				{				
				// If the fragment has been collected, or the screen was left, the message is dropped.
				MobileShop_Fragment listFragment = fragmentRef.get();
				if (listFragment != null && listFragment.getActivity() != null)
					{
					// Error path: toast, dismiss the progress indicator, then leave the screen.
					if(msg.what == 0)
						{     		
						//display error
						AppUtils.showToast(listFragment.activity,(ViewGroup) listFragment.activity.findViewById(R.id.custom_toast_layout_id),listFragment.errorMessage,"error");
						((BaseActivity) listFragment.getActivity()).dismissProgress();
						((BaseActivity) listFragment.getActivity()).goBack(true);
						}
					if(msg.what == 1)
						{     	
						// An exception while building the list is only printed.
						try
							{
							listFragment.setupSearchAndList();
							}
						catch (Exception e)
							{	
							e.printStackTrace();
							}
						}					
						
					super.handleMessage(msg);
					}
				}
			}
		
		/**
		 * Runs on the main thread from message 1, after menuItems holds the search row plus the
		 * server rows.
		 */
		private void setupSearchAndList()
			{
			
			final EditText searchField;	
			
			ImageView searchBtn = (ImageView) rootView.findViewById(R.id.searchIcon);
			
			// Builds "<themeUrl>/templates/<theme>/search.svg". The loader gets a "theme/<theme>"
			// folder, the theme text colour and a size of 16 by 16.
			String imageUrl = String.format("%s/templates/%s/search.svg",AppUtils.getStringPreference("themeUrl", activity),ThemeSettings.getThemeName());

			svgLoader.loadDrawableAsync(imageUrl,"search.svg",searchBtn,String.format("theme/%s",ThemeSettings.getThemeName()), ThemeSettings.getTextColor(),16,16);
							
			searchField = (EditText) rootView.findViewById(R.id.searchString);
			searchField.setTextColor(Color.parseColor(ThemeSettings.getTextColor()));
 			searchField.setHint(AppUtils.getStringPreference("menu_label_303",activity));	
			searchField.setHintTextColor(Color.parseColor(ThemeSettings.getTextColor()));	
			
			// The hint is cleared while the field has focus and restored from the same stored
			// label when focus leaves.
			searchField.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
					{
					if(hasFocus)
						searchField.setHint("");
					else
						searchField.setHint(AppUtils.getStringPreference("menu_label_303",activity));
					}	
				});
			
			// Only the keyboard's search action is consumed: the typed text goes to searchProducts
			// with parent "-1". Returning false lets other actions take their default handling.
			searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
				{
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
					{
					boolean handled;
					handled = false;
				    if (actionId == EditorInfo.IME_ACTION_SEARCH) 
				    	{
				    	searchProducts(searchField, "-1", searchField.getText().toString());
				    	handled = true;
				        }
				    return handled;
				    }
				});
			
            // The cast requires the box's background to be a GradientDrawable; its outline is
            // redrawn 1 px wide in the text colour.
            GradientDrawable boxLayout =  (GradientDrawable) ((LinearLayout) rootView.findViewById(R.id.searchBoxLayout)).getBackground();
            boxLayout.setStroke(1,Color.parseColor(ThemeSettings.getTextColor()));
			
			// row 0 is the search row, so an empty shop's marker is row 1
			if(menuItems.get(1).containsKey("sub_cat_id") && menuItems.get(1).get("sub_cat_id").toString().equals("error"))
				{
				TextView nothingHere = (TextView) rootView.findViewById(R.id.nothing_here);
				nothingHere.setText(AppUtils.getStringPreference("menu_label_267",activity));
				nothingHere.setTextColor(Color.parseColor(ThemeSettings.getTextColor()));
				nothingHere.setVisibility(View.VISIBLE);
				listView.setVisibility(View.GONE);
				}
			else
				{
				// The adapter gets the same menuItems list, so row positions match list indices,
				// search row included.
				adapter = new CategoryAdapter(activity, menuItems, R.layout.layout_mobile_shop_cat);
				listView.setAdapter(adapter);
				
				listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
					{
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id)
						{
						Bundle arguments = new Bundle();		            	
						arguments.putString("biz_id", bizId);
						arguments.putString("biz_num_mod", bizNumMod);
						arguments.putString("modID", modId);
						// Unescapes backslash-escaped quotes in the title, turning \' into ' and
						// \" into ".
						arguments.putString("biz_mod_mod_name", menuItems.get(position).get("md_head").toString().trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
				 		// The next level is this row's level plus one, e.g. "2" becomes "3".
				 		// parseInt throws if md_level_no is not numeric.
				 		arguments.putString("ms_level_no", String.valueOf(Integer.parseInt(menuItems.get(position).get("md_level_no").toString())+1));
				 		arguments.putString("md_parent", menuItems.get(position).get("md_row_id").toString());
				 		arguments.putString("ms_view_type", menuItems.get(position).get("md_next_view").toString());
				 		arguments.putString("fromMenu", "0");
				 				
				 		((BaseActivity) getActivity()).showFragment(arguments);
						}
					});
				
				listView.setOnScrollListener(new AbsListView.OnScrollListener()
					{
					public void onScroll(AbsListView lw, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) { }
				
					public void onScrollStateChanged(AbsListView lw, final int scrollState) 
						{
						// The flag stays true during any scroll, and on idle it is cleared and the
						// rows are redrawn.
						if(scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
							adapter.isSelected = true;
						else
							{
							adapter.isSelected = false;
							adapter.notifyDataSetChanged();
							}
						}
					});								
				}
								
			//dismiss progress
			((BaseActivity) getActivity()).dismissProgress();
			}
}
