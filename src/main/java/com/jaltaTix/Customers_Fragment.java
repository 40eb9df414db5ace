/*
 * Lists a business's customers fetched from the server, and opens either an action popup or a chat
 * for the tapped customer, depending on modId. When connected, onCreateView styles the list, reads
 * the arguments and runs loadCustomers, which fetches on a background thread, starts the theme's
 * info.svg download, and posts message 2, or 0 on failure, to CustomerHandler. The handler stores
 * the customers through the activity's appState and calls setupList. setupList builds the adapter
 * from ThemeSettings lists rather than the customers field, wires taps and scrolling, and opens a
 * pending chat when the activity holds a chatId.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Customers_Fragment extends BizMenuFragment
{
	/**
	 * <p>A handler used on this class for UI updating.</p>
	 * 
	 */
	private final CustomerHandler handler = new CustomerHandler(this);
	/**
	 * Message 0 shows the error toast and goes back, 1 rebuilds the list, and 2 stores the fetched
	 * customers and then builds the list.
	 */
	private static class CustomerHandler extends Handler {
		private final WeakReference<Customers_Fragment> fragmentRef;
		public CustomerHandler(Customers_Fragment fragment) {
			 fragmentRef = new WeakReference<Customers_Fragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			Customers_Fragment fragment = fragmentRef.get();
			// An answer that arrives after the screen was left finds no activity: it is dropped.
			if (fragment != null && fragment.getActivity() != null) {
				if (msg.what==0){
					devTools.AppUtils.showToast(fragment.activity,(ViewGroup) 
							fragment.activity.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage,"error");
						((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if (msg.what==1){
					  fragment.setupList();
				}
				if (msg.what==2){
					  // If storing throws, the error is only printed and setupList is skipped.
					  try {
						  ((BaseActivity) fragment.getActivity()).appState.storeCustomers(fragment.customers,fragment.activity);
						  fragment.setupList();
					  }catch (Exception e){e.printStackTrace();}
				}
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * <p>The list showing the customers.</p>
	 * 
	 */
	ListView listView;
	/**
	 * <p>Downloads the theme files used by this class.</p>
	 * 
	 */
	 ImageLoader themeDownloader;
	
	/**
	 * Replaced wholesale by the fetch thread and read by the handler on the UI thread.
	 */
	ArrayList<HashMap<String, Object>> customers = new ArrayList<HashMap<String, Object>>();
	ContactListAdapter  adapter=null;

	/**
	 * The network calls run off the main thread, and the results are handed to handler.
	 */
	private void loadCustomers(){
		setHeaderTitle(AppUtils.getStringPreference("menu_label_227", activity));
	                
	    // Created on the UI thread before the background thread that uses it starts.
	    themeDownloader = new ImageLoader(activity);	    
		new Thread(new Runnable() { 
			public void run() {
				  try {
					customers = ServerApi.getCustomers(bizId,activity);
					//Download the theme's info.svg.
				  	try {
						  String themeName = ThemeSettings.getThemeName();
					  	  // The source URL is themeUrl + /templates/<theme>/info.svg, and the file
					  	  // is saved under theme/<theme>.
					  	  themeDownloader.downloadInBackground(String.format("%s/templates/%s/info.svg",
						  			AppUtils.getStringPreference("themeUrl",activity),themeName), String.format("theme/%s",themeName));
					} catch (Exception e1) {
						e1.printStackTrace();
					}
				  	handler.sendEmptyMessage(2);
				  }catch (Exception e){
					errorMessage = devTools.AppUtils.getStringPreference("menu_label_85", activity);
					handler.sendEmptyMessage(0);
				  }
			}
		  }).start();
	}
	private void setupList(){
		  // Module "16" uses the customer layout and opens ActionPopUp on a tap. Any other module
		  // uses the chat layout and opens a chat.
		  if (modId.equals("16")){
			   	adapter = new ContactListAdapter(activity,ThemeSettings.getCustomers(),R.layout.customer_selector,"customers");
		  }else{
			   	adapter = new ContactListAdapter(activity,ThemeSettings.getChatCustomers(),R.layout.chat_selector,"chat");
		  }
		  listView.setAdapter(adapter);
	      listView.setOnItemClickListener(new OnItemClickListener(){
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        			  // The tapped position indexes the same ThemeSettings list the adapter
	        			  // was built from.
	        			  if (modId.equals("16")){
			            	Intent intent = new Intent(activity, ActionPopUp.class);
			            	Bundle bundle = new Bundle();
					        bundle.putString("Label",ThemeSettings.getCustomers().get(position).get("cust_first_name").toString());
					        bundle.putString("Layout", "customers");
					        bundle.putString("cust_id", ThemeSettings.getCustomers().get(position).get("cust_id").toString());
					        intent.putExtras(bundle);
					        startActivity(intent);
					        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			          }else{
			        	  Bundle bundle = new Bundle();
					        bundle.putString("biz_id", bizId);
					        bundle.putString("biz_num_mod", bizNumMod);
					        // Opens chat module "7" as a level-2 screen for the chosen customer.
					        bundle.putString("modID", "7");
					        bundle.putString("biz_mod_mod_name",ThemeSettings.getChatCustomers().get(position).get("cust_first_name").toString().trim());
					        bundle.putString("ms_level_no", "2");
					        bundle.putString("md_parent","0");
					        bundle.putString("ms_view_type", "Chat");
					        bundle.putString("fromMenu","1");
					        bundle.putString("cust_id",ThemeSettings.getChatCustomers().get(position).get("cust_id").toString().trim());
					        ((BaseActivity)getActivity()).showFragment(bundle);
							
			          }
			        		
			}
	      });
	      listView.setOnScrollListener(new OnScrollListener() {

	            @Override
	            public void onScrollStateChanged(AbsListView view, int scrollState) {
	                // The adapter's selected flag is raised while the list is dragged or flung. It
	                // is cleared when scrolling stops, and the rows are redrawn then.
	                switch (scrollState) {
	                    case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
	                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
	                    	adapter.selected = true;
	                        break;
	                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
	                    	adapter.selected = false;
	                    	adapter.notifyDataSetChanged();
	                        break;
	                 }

	            }

	            @Override
	            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

	            }
	      });

	   	((BaseActivity)getActivity()).dismissProgress();

		// A chatId (the push's chat_id, the customer of that chat) other than empty or "0"
		// opens the chat for that customer straight away.
		if (!AppUtils.isEmptyOrNull(((BaseActivity)getActivity()).chatId) && !((BaseActivity)getActivity()).chatId.equals("0")){
			 // The raw id goes into the bundle, and only the copy used in the query is escaped.
			 // For example, a'b becomes a''b.
			 String chatCustId = ((BaseActivity)getActivity()).chatId;
			 String custId = chatCustId;
			 // Escape quotes so the id cannot alter the query.
			 if (custId != null) custId = custId.replace("'", "''");
			 String custName = sqlRunner.getFirstValue(String.format("select cust_first_name from tbl_Customers where cust_id='%s'",
			 			custId));

			 Bundle bundle = new Bundle();
			 bundle.putString("biz_id", bizId);
			 bundle.putString("biz_num_mod", bizNumMod);
			 bundle.putString("modID", "7");
			 bundle.putString("biz_mod_mod_name",custName);
			 bundle.putString("ms_level_no", "2");
			 bundle.putString("md_parent","0");
			 bundle.putString("ms_view_type", "Chat");
			 bundle.putString("fromMenu","1");
			 ((BaseActivity)getActivity()).chatId = "";
			 bundle.putString("cust_id",chatCustId);
			 AppUtils.savePreference("CustDeviceId", "", activity);
		     ((BaseActivity)getActivity()).loadFragment(bundle,true);			
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.frame_list, container, false);
		activity = (Activity) rootView.getContext();
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);
		  
		listView = (ListView) rootView.findViewById(R.id.listBtnList);
		// The divider colour comes from the theme, and the divider is one pixel high.
		ColorDrawable divider = new ColorDrawable(Color.parseColor(ThemeSettings.getDividerColor()));
		listView.setDivider(divider);
		listView.setDividerHeight(1);

		// Arguments supply bizId and modId, which loadCustomers and setupList depend on.
		if(getConnectionStatus() != 0){
			readArguments();
			loadCustomers();
		}
		else 
			// if there is no connection then return to the previous fragment
			((BaseActivity)getActivity()).goBack(true);
		return rootView;
	}
	@Override
	public void onPause()
	{		
		// Each web view is paused through reflection, and a failure is only logged.
		if (webView != null){
			try	{
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
			}catch(Exception e) {
				if (e.getMessage() != null) Log.e("error",e.getMessage());
			}
		}   
		if (videoWebView != null){
			try	{
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(videoWebView, (Object[]) null);
			}catch(Exception e) {
				if (e.getMessage() != null) Log.e("error",e.getMessage());
			}
		} 
		super.onPause();
	}
}
