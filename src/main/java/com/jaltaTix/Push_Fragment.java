/*
 * Lists stored push messages and opens one in ActionPopUp when tapped. onCreateView applies the
 * optional background overlay, reads the arguments, loads the messages from theme settings into
 * items and calls setupList. setupList binds PushMessageAdapter and the click and scroll
 * listeners. onPause pauses the web views held by the base class, calling WebView.onPause through
 * reflection. PushHandler acts only on code 0, showing errorMessage and going back.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedList;

import devTools.AppUtils;
import devTools.DatabaseHelper;

public class Push_Fragment extends BizMenuFragment {
	ListView listView;
	/**
	 * Replaced in onCreateView by the stored messages before the adapter is created, so adapter
	 * and click listener read rows from the same list.
	 */
	LinkedList<HashMap<String, Object>> items 			= new LinkedList<HashMap<String, Object>>();
	PushMessageAdapter adapter 							= null;

	private final PushHandler handler 				= new PushHandler(this);

	@SuppressWarnings("deprecation")
	private void setupList() {
		adapter 										= new PushMessageAdapter(activity, items, R.layout.personal_zone_push_layout);
		listView.setAdapter(adapter);
		// Each row must hold push_header, push_html, push_message, push_in_server and push_id, or
		// toString throws. The popup receives them in the bundle with Layout set to push, and
		// slides in from below while this screen stays.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Intent intent					 		= new Intent(activity, ActionPopUp.class);
				Bundle bundleData			 			= new Bundle();
				bundleData.putString("Label",  			items.get(position).get("push_header").toString());
				bundleData.putString("Layout",  		"push");
				bundleData.putString("html",     		items.get(position).get("push_html").toString());
				bundleData.putString("push_message",    items.get(position).get("push_message").toString());
				bundleData.putString("push_in_server", 	items.get(position).get("push_in_server").toString());
				bundleData.putString("push_id",    		items.get(position).get("push_id").toString());
				intent.putExtras(bundleData);
				startActivity(intent);
				activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
			}
		});
	    listView.setOnScrollListener(new AbsListView.OnScrollListener() {
	        @Override
	        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	        }

	        @Override
	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            // Any state but idle means the list is moving. The adapter is redrawn only on the
	            // return to idle.
	            if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
	                adapter.selectable 					= true;
	            } else {
	                adapter.selectable 					= false;
	                adapter.notifyDataSetChanged();
	            }
	        }
	    });
	    ((BaseActivity) getActivity()).dismissProgress();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView 					 			= inflater.inflate(R.layout.frame_list, container, false);
		this.rootView=rootView;
		this.activity            					= (Activity) rootView.getContext();
		this.layoutInflater      					= inflater;
		this.sqlRunner           					= new DatabaseHelper(activity);
		LinearLayout overlay 			 			= (LinearLayout) rootView.findViewById(R.id.overlay);
		// Background type "2" draws the overlay in the background color with the configured alpha,
		// parsed as a float such as 0.5.
		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}
	    listView          			 		 	 	= (ListView) rootView.findViewById(R.id.listBtnList);
	    ColorDrawable mColorDrawable                = new ColorDrawable(Color.parseColor(AppConfig.ThemeSettings.getSecondaryTextColor()));        
        listView.setDivider(mColorDrawable);
        // Divider height 0 hides the divider, so its color does not show.
        listView.setDividerHeight(0);
		readArguments();
		setHeaderTitle(bizModName);
		items 										= AppConfig.ThemeSettings.getPushMessages(9999);
		setupList();
		return rootView;
	}

	@Override
	public void onPause() {
		// WebView.onPause is invoked by reflection on each held web view before the base class
		// pauses; a failure is logged when it has a message and does not stop the rest.
		if (webView != null) {
			try {
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(webView, (Object[]) null);
			} catch(Exception exception) {
				if(exception.getMessage()!=null)
					Log.e("error", exception.getMessage());
			}
		}
		if (videoWebView != null) {
			try {
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null).invoke(videoWebView, (Object[]) null);
			} catch(Exception exception) {
				if(exception.getMessage()!=null)
					Log.e("error", exception.getMessage());
			}
		}
		super.onPause();
	}

    /**
     * Holds the fragment weakly so a queued message does not keep it alive; messages after
     * collection are dropped.
     */
    private static class PushHandler extends Handler {
		private final WeakReference<Push_Fragment> fragmentRef;
		public PushHandler(Push_Fragment fragment) {
			this.fragmentRef 					= new WeakReference<Push_Fragment>(fragment);
		}
		@Override
		public void handleMessage(android.os.Message msg) {
			Push_Fragment fragment 				= fragmentRef.get();		                        
			if(fragment != null) {
				if (msg.what == 0) {
					AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");					
					((BaseActivity) fragment.getActivity()).goBack(true);
				}		                        	                        		                				                    
				super.handleMessage(msg);				   
			}
		}
	}
}
