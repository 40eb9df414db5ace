/*
 * Lists the products of one menu level in a grid. onCreateView reads the navigation arguments and
 * starts loadProducts, which fetches the rows on a worker thread and signals ProductHandler on the
 * main thread. Message 1 makes buildGrid wire the search box and fill the grid through
 * ProductAdapter. Message 0 shows the error toast and goes back. The products list is replaced by
 * the worker and then read by position in the adapter and the click listener. Tapping a product
 * moves the navigation fields one level down and opens the next item.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

import devTools.ServerApi;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;

public class Products_Fragment extends BizMenuFragment {
	/**
	 * Static, so it is shared by all instances; buildGrid sets it from the activity before the
	 * adapter is created, and getView depends on that.
	 */
	private static LayoutInflater inflater  	              		= null;
	View currentView;
	ProductAdapter productAdapter;
	/**
	 * Created with the fragment, so the handler binds to the looper of the thread constructing the
	 * fragment, normally the main thread.
	 */
	private final ProductHandler handler 					 		= new ProductHandler(this);
	/**
	 * Each map is one row keyed by server column names such as md_head, md_row_id, md_level_no,
	 * md_next_view, md_icon and md_price.
	 */
	ArrayList<HashMap<String, Object>> products 	 				= new ArrayList<HashMap<String, Object>>() ;

	/**
	 * When inSearch is set, bizModName is sent as the search text, otherwise an empty string. The
	 * worker touches no views; it reports back only through the handler's message code.
	 */
	private void loadProducts(){
		setHeaderTitle(bizModName);
		new Thread(new Runnable() {
			@SuppressLint("FloatMath")
			public void run() {
				try {
					String searchString="";
					if(inSearch)
						searchString=bizModName;
					products 			= ServerApi.getLevelsWithQuery(bizId, modId, msLevelNo, mdParent, AppUtils.getStringPreference("CAT_ID", activity),AppUtils.getStringPreference("SUB_CAT_ID", activity), searchString, activity);
					handler.sendEmptyMessage(1);
				} catch (Exception e) {
					// On any exception the error text comes from the menu_label_85 preference, and
					// message 0 triggers the toast and back navigation.
					errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
					handler.sendEmptyMessage(0);
				}
			}
		}).start();
	}

	@SuppressWarnings("deprecation")
	private void buildGrid() {
		final EditText searchField = (EditText) rootView.findViewById(R.id.searchString);
		searchField.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));
		searchField.setHint(AppUtils.getStringPreference("menu_label_303", activity));
		searchField.setHintTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));
		// The hint clears while the field has focus and comes back when focus leaves.
		searchField.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if(hasFocus)
					searchField.setHint("");
				else
					searchField.setHint(AppUtils.getStringPreference("menu_label_303", activity));
			}
		});
		// Only the keyboard's search action triggers searchProducts, with -1 and the typed text;
		// other actions return false so default handling goes on.
		searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					searchProducts(searchField, "-1", searchField.getText().toString());
					handled = true;
				}
				return handled;
			}
		});
		final TextView nothingHere 				  	= (TextView) rootView.findViewById(R.id.nothing_here);
		GridView gridview 						  	= (GridView) rootView.findViewById(R.id.gridview);
		// The grid is shown before checking the data; a null or empty result leaves an empty grid
		// with no message and no adapter.
		nothingHere.setVisibility(View.GONE);
		gridview.setVisibility(View.VISIBLE);
		if(products!=null && products.size() > 0){
			// A first row whose sub_cat_id is "error" means nothing was found: the grid hides and
			// the menu_label_267 text shows instead.
			if (products.get(0).containsKey("sub_cat_id") && products.get(0).get("sub_cat_id").toString().equals("error")) {
				nothingHere.setText(AppUtils.getStringPreference("menu_label_267", activity));
				nothingHere.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));
				nothingHere.setVisibility(View.VISIBLE); gridview.setVisibility(View.GONE);
			}else{
				// The loader and inflater must be set before setAdapter, since getView uses both.
				imageLoader 					= new ImageLoader(activity);
				inflater 						= (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				productAdapter 					= new ProductAdapter();
				gridview.setAdapter(productAdapter);
				gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
												 public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
													 bizModName    = products.get(position).get("md_head").toString();
													 mdParent 	   = products.get(position).get("md_row_id").toString();
													 // The next level is the tapped row's level plus one,
													 // so md_level_no 2 gives msLevelNo 3; a non-numeric
													 // level throws here.
													 msLevelNo     = String.valueOf(Integer.parseInt(products.get(position).get("md_level_no").toString())+1);
													 msViewType    = products.get(position).get("md_next_view").toString();
													 // The chosen row is stored in theme settings before
													 // opening, so the next screen can read it.
													 AppConfig.ThemeSettings.setSelectedItem(products.get(position));
													 openMenuItem(0, "9");
												 }
											 }
				);
			}
		}
		((BaseActivity) getActivity()).dismissProgress();
	}

	/**
	 * Reads the fragment's products field directly, so the count follows whichever list the worker
	 * last assigned.
	 */
	public class ProductAdapter extends BaseAdapter {

		public ProductAdapter() {}

		public int getCount() {
			return products.size();
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses a recycled row and its holder when one is given; otherwise it inflates a row and
		 * tags it with a new holder, so each row is looked up only once. An empty or null icon
		 * falls back to noimage.png under the paptapUrl preference. Any error while binding is
		 * printed, and the row is returned as far as it was bound.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			currentView 			  		= convertView;
			ProductViewHolder holder  		= null;
			if (convertView == null) {
				currentView  			    = inflater.inflate(R.layout.layout_mobile_shop_products 	, null);
				holder 						= new ProductViewHolder();
				holder.rowLayout 			= (LinearLayout) currentView.findViewById(R.id.layout);
				holder.thumbnail 			= (ImageView)    currentView.findViewById(R.id.productImage);
				holder.descText  			= (TextView) 	 currentView.findViewById(R.id.productDesc);
				holder.priceText  			= (TextView) 	 currentView.findViewById(R.id.productPrice);
				currentView.setTag(holder);
			} else {
				holder 						= (ProductViewHolder)currentView.getTag();
			}
			try {
				String imageUrl 			= products.get(position).get("md_icon").toString();
				if(AppUtils.isEmptyOrNull(imageUrl)){ 
					imageUrl 				= String.format("%s/images/fresh-layout/noimage.png", AppUtils.getStringPreference("paptapUrl", activity));				 
				}
				holder.thumbnail.setTag(imageUrl);
				imageLoader.displayUrl(imageUrl, activity, holder.thumbnail);
				holder.rowLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getItemBackgroundColor()));
				holder.descText.setText(products.get(position).get("md_head").toString());
				
				holder.descText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
				// Price and currency symbol are joined by a space, so a price of 12.50 shows as
				// 12.50 followed by the symbol.
				holder.priceText.setText(String.format("%s %s", products.get(position).get("md_price"), AppConfig.ThemeSettings.getCurrencySymbol()));
				holder.priceText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return currentView;
		}
	}

	/**
	 * Keeps the four row views found when the row was inflated.
	 */
	public static class ProductViewHolder {
		public ImageView thumbnail;
		public TextView  descText;
		public TextView  priceText;
		public LinearLayout rowLayout;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View rootView               	 	= inflater.inflate(R.layout.frame_shop_products, container, false);
		this.rootView=rootView;
		this.activity          	 	 			= (Activity) rootView.getContext();
		this.layoutInflater           			= inflater;
		this.sqlRunner              			= new DatabaseHelper(activity);
		// Without a network the progress is dismissed and the fragment goes back without loading.
		if (AppUtils.isNetworkAvailable(activity)) {
			readArguments();
			loadProducts();
		} else {
			((BaseActivity) getActivity()).dismissProgress();
			((BaseActivity) getActivity()).goBack(true);
		}
		return rootView;
	}

	/**
	 * Holds the fragment weakly so a pending message does not keep a closed fragment alive;
	 * messages arriving after it is collected are dropped.
	 */
	private static class ProductHandler extends Handler {
		private final WeakReference<Products_Fragment> fragmentRef;
		public ProductHandler(Products_Fragment fragment) {
			this.fragmentRef 					= new WeakReference<Products_Fragment>(fragment);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			Products_Fragment fragment 	= fragmentRef.get();		                        
			if(fragment != null) {
				// Code 0 is the load failure: toast the errorMessage, dismiss progress and go
				// back.
				if (msg.what == 0) {
					AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
					((BaseActivity) fragment.getActivity()).dismissProgress();
					((BaseActivity) fragment.getActivity()).goBack(true);
				}	     
				if (msg.what == 1) {
					// Code 1 means products were assigned, so the grid can be built on the main
					// thread.
					fragment.buildGrid();
				}        		                				                    
				super.handleMessage(msg);				   
			}
		}
	}

}
