/*
 * Shows a business's coupons in a list with pull-to-refresh and load-more, taken either from the
 * server (mode 0) or from locally stored coupons (mode 1), with a two-button selector that
 * switches between the two. When getConnectionStatus() is nonzero, onCreateView wires the
 * selector, reads the arguments and runs initScreen, which picks the mode, syncs the selector and
 * starts fetchCoupons on a background thread. That thread fills fetchedCoupons and posts to
 * CouponHandler, which either shows the list or, on an "error" first record, shows a toast and
 * falls back from local to server. RefreshCouponsTask and LoadMoreCouponsTask then fetch newer or
 * older batches keyed by newestRecordId and oldestRecordId and merge them into coupons on the UI
 * thread.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.RadioButton;

import com.c.AppConfig.ThemeSettings;
import com.costum.android.widget.PullAndLoadListView;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;
import info.hoang8f.android.segmented.SegmentedGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;

public class Coupons_Fragment extends BizMenuFragment 
{
	/**
	 * <p>A handler used on this class for UI updating.</p>
	 * 
	 */
	private final CouponHandler handler = new CouponHandler(this);
	/**
	 * Holds the fragment only weakly, so a queued message does not keep a closed fragment alive,
	 * and a message that arrives after the fragment is collected does nothing. Message 0 shows the
	 * error toast and goes back, 1 redraws the list, and 2 handles a finished fetch.
	 */
	private static class CouponHandler extends Handler {
		private final WeakReference<Coupons_Fragment> fragmentRef;
		public CouponHandler(Coupons_Fragment fragment) {
			 fragmentRef = new WeakReference<Coupons_Fragment>(fragment);
		}
		@Override
		public void handleMessage(Message msg) {
			Coupons_Fragment fragment = fragmentRef.get();
			if (fragment != null) {
				if (msg.what==0){
					devTools.AppUtils.showToast(fragment.activity,(ViewGroup) 
							fragment.activity.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage,"error");
					((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if (msg.what==1){
					fragment.showCoupons();
				}
				if (msg.what==2){
					// A fetch signals failure with a first record whose recordID is "error". In
					// local mode with the network up, the handler switches to server mode,
					// re-checks the selector and fetches again, so the next message 2 carries
					// server data. Without the network it leaves the screen.
					if (fragment.fetchedCoupons.get(0).get("recordID").equals("error")){
						fragment.errorMessage = devTools.AppUtils.getStringPreference("menu_label_111", fragment.activity);
						devTools.AppUtils.showToast(fragment.activity,(ViewGroup) 
							fragment.rootView.findViewById(R.id.custom_toast_layout_id),fragment.errorMessage,"error");
						if (fragment.mode==1){
							if (AppUtils.isNetworkAvailable(fragment.activity)){
								fragment.mode = 0;
								fragment.updateSelector();
								fragment.fetchCoupons();
							} else {
								((BaseActivity) fragment.getActivity()).dismissProgress();
								((BaseActivity) fragment.getActivity()).goBack(true);
							}
						}
						((BaseActivity) fragment.getActivity()).dismissProgress();
					} else {
						// coupons takes the fetched list by reference, and refresh and load-more
						// later add to this same list.
						fragment.coupons = fragment.fetchedCoupons;
						fragment.showCoupons();
					}
				}
				super.handleMessage(msg);
			}
		}
	}
	/**
	 * <p>The list showing the coupons.</p>
	 * 
	 */
    PullAndLoadListView listView;
	/**
	 * <p>Stores the selected coupon index</p>
	 * 
	 */
    int selectedIndex;

    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
    /**
     * Written by the fetch thread and handed to coupons only inside the handler, which runs on the
     * UI thread.
     */
    LinkedList<HashMap<String,String>> fetchedCoupons = new LinkedList<HashMap<String,String>>();
    LinkedList<HashMap<String,String>> coupons = new LinkedList<HashMap<String,String>>();
    /**
     * Holds the last refresh or load-more batch, or null in local mode or when the request threw.
     * Both tasks share this field.
     */
    LinkedList<HashMap<String,String>> moreCoupons = new LinkedList<HashMap<String,String>>();
    CouponAdapter  adapter=null;
    MenuDetailAdapter loader = null;
    // 0: coupons from the server, 1: coupons stored locally
    int mode = 0;
    /**
     * Paging cursors, kept as the record ids at the two ends of the shown list. Load-more sends
     * oldestRecordId as the third argument of getCoupons, and refresh sends newestRecordId as the
     * second.
     */
    String oldestRecordId="";
    String newestRecordId="";


    /**
     * <p>Performs the main initialization for this fragment.</p>
     */
    private void initScreen(){
    	//Updates the header title.
    	setHeaderTitle(bizModName);

        // Starting offline goes straight to the stored coupons.
        if (!AppUtils.isNetworkAvailable(activity)){
            mode = 1;
        }

		// Runs after mode is settled so the checked button matches the source being fetched.
		updateSelector();
        
        fetchCoupons();
    }
    /**
     * Runs the fetch on a plain thread and always reports back through handler, with 2 on success
     * and 0 on an exception. mode is read when the thread runs, so a tap that changes mode first
     * decides the source.
     */
    private void fetchCoupons(){
    	new Thread(new Runnable() { 
			public void run() {
				try {
					if (mode==0) {
						fetchedCoupons = ServerApi.getCoupons(bizId, "", "","",activity);
					} else {
						fetchedCoupons = ((BaseActivity)getActivity()).queryCouponsDesc(bizId);
					}
					handler.sendEmptyMessage(2);
				}catch (Exception e){
					errorMessage = AppUtils.getStringPreference("menu_label_85",activity);
					handler.sendEmptyMessage(0);
				}
			}
		  }).start();
    }
    private void showCoupons(){
		// The ends of the list set the cursors. For ids [30, 29, 25], newestRecordId becomes 30
		// and oldestRecordId becomes 25.
		if (coupons!=null && !coupons.get(0).get("recordID").equals("error")){
	   		newestRecordId=coupons.get(0).get("recordID");
	   		oldestRecordId=coupons.get(coupons.size()-1).get("recordID");
		}
	   	adapter = new CouponAdapter(activity,coupons);
	   	// The adapter is told whether its rows come from the server (0) or local storage (1).
	   	adapter.claimedMode = mode;
	    listView.setAdapter(adapter);
	    listView.setOnItemClickListener(new OnItemClickListener(){
	    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		  		// Positions count the pull header as row 0, so a tap on position 1 opens coupons
		  		// index 0.
		  		selectedIndex = position - 1;
		  		// the pull header (-1) and the load-more footer (size) are no coupons
		  		if (selectedIndex < 0 || selectedIndex >= coupons.size()) return;
		        Bundle bundle = new Bundle();
		        bundle.putString("Label",coupons.get(selectedIndex).get("cuponHeader").trim());
		        bundle.putString("Layout","coupon");
		        bundle.putString("ms_view_type", "Coupons_Info");
		        // The detail screen gets the source mode along with the coupon's full map, since
		        // HashMap is serializable.
		        bundle.putInt("workingOnLocal", mode);
		        bundle.putSerializable("coupon_data",coupons.get(selectedIndex));
		        ((BaseActivity)getActivity()).showFragment(bundle);
		    }
	    });
	   
	    listView.setOnRefreshListener(new com.costum.android.widget.PullToRefreshListView.OnRefreshListener() {
	        @Override
	        public void onRefresh() { 
	        		// A new task is made for each pull, because an AsyncTask instance can run only
	        		// once.
	        		new RefreshCouponsTask().execute();
	        }
	    });
	    listView.setOnLoadMoreListener(new PullAndLoadListView.OnLoadMoreListener()  {
	        @Override
	        public void onLoadMore() { 
	        		 new LoadMoreCouponsTask().execute();
	        }
	    });
	   	((BaseActivity)getActivity()).dismissProgress();
    }
    /**
     * Child 0 stands for local mode (1) and child 1 for server mode (0). Labels come from string
     * preferences, and the button matching the current mode is checked.
     */
    private void updateSelector(){
    	SegmentedGroup segmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.cupons_selector);
    	RadioButton myCouponsButton = (RadioButton) segmentedGroup.getChildAt(0);
    	myCouponsButton.setText(devTools.AppUtils.getStringPreference("menu_label_114", activity));
    	RadioButton allCouponsButton = (RadioButton) segmentedGroup.getChildAt(1);
    	allCouponsButton.setText(devTools.AppUtils.getStringPreference("menu_label_115", activity));
    	if (mode==0){
    		allCouponsButton.setChecked(true);
    	} else {
    		myCouponsButton.setChecked(true);
    	}
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		rootView = inflater.inflate(R.layout.frame_cupon, container, false);
		activity = (Activity) rootView.getContext();
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);
		  
		listView = (PullAndLoadListView) rootView.findViewById(R.id.listCoupons);

        SegmentedGroup segmentedGroup = (SegmentedGroup) rootView.findViewById(R.id.cupons_selector);
        segmentedGroup.setTintColor(Color.parseColor(ThemeSettings.getSelectorTintColor()), Color.parseColor(ThemeSettings.getSelectorTextColor()));
        RadioButton myCouponsButton = (RadioButton) segmentedGroup.getChildAt(0);
        myCouponsButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // mode is set before the thread starts, and fetchCoupons reads it when the thread
                // runs.
                mode = 1;
                fetchCoupons();
            }
        });
        RadioButton allCouponsButton = (RadioButton) segmentedGroup.getChildAt(1);
        allCouponsButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                // When the server tab is tapped offline, a toast is shown and updateSelector
                // re-checks the button for the unchanged mode, which undoes the tap's visible
                // selection.
                if (!AppUtils.isNetworkAvailable(activity)){
                    AppUtils.showToast(activity,(ViewGroup) rootView.findViewById(R.id.custom_toast_layout_id),
                            AppUtils.getStringPreference("menu_label_230", activity),"error");
                    updateSelector();
                }else {
                    mode = 0;
                    fetchCoupons();
                }
            }
        });

		// readArguments must run first because initScreen and the fetch use bizId and bizModName.
		if(getConnectionStatus() != 0){
			readArguments();
			initScreen();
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

	/**This class requests the older coupons on back-ground.*/
	private class LoadMoreCouponsTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			// Do Load More implementation here
			if (!isCancelled()){
				try {
					// Local mode has no paging, so the batch is null and nothing is appended.
					if (mode==0) {
						moreCoupons = ServerApi.getCoupons(bizId, "", oldestRecordId, "", activity);
					} else {
						moreCoupons = null;
					}
				}catch (Exception we){
					moreCoupons = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// the shown list changes on the UI thread only, right before the adapter is told
			if (moreCoupons!=null && !moreCoupons.get(0).get("recordID").equals("error")){
			    // Older coupons go on at the tail, keeping the list newest first.
			    for (int i=0;i<moreCoupons.size();i++)
			    	coupons.add(moreCoupons.get(i));
			}
			// The cursor is recomputed from the tail even when nothing was added.
			if (coupons!=null &&  coupons.size()>0)
				oldestRecordId=coupons.get(coupons.size()-1).get("recordID");
			adapter.notifyDataSetChanged();
			// Runs in every outcome, so the load-more footer is always released.
			listView.onLoadMoreComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() 
		{
			// A cancelled load must also end the footer's loading state, or the list stays stuck
			// loading.
			listView.onLoadMoreComplete();
		}
	}
	/**This class requests the newer coupons on back-ground.*/
	private class RefreshCouponsTask extends AsyncTask<Void, Void, Void> 
	{
		@Override
		protected Void doInBackground(Void... params) 
		{
			if (!isCancelled()){  
				try {
					if (mode==0) {
						// Asks only for records newer than the current head.
						moreCoupons = ServerApi.getCoupons(bizId, newestRecordId, "", "", activity);
					} else {
						moreCoupons = null;
					}
				}catch (Exception we){
					moreCoupons = null;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			// Example: with coupons [30, 29] and a batch [33, 32, 31], the loop adds 31, then 32,
			// then 33 at the front, giving [33, 32, 31, 30, 29] and newestRecordId 33.
			if (moreCoupons!=null && !moreCoupons.get(0).get("recordID").equals("error")){
			    // the batch comes newest first: added from its end, it keeps that order at the head
			    for (int i=moreCoupons.size()-1;i>=0;i--)
			    	coupons.addFirst(moreCoupons.get(i));
			}
			if (coupons!=null &&  coupons.size()>0)
				newestRecordId=coupons.get(0).get("recordID");
			adapter.notifyDataSetChanged();
			listView.onRefreshComplete();
			super.onPostExecute(result);
		}

		@Override
		protected void onCancelled() 
		{
			// Cancellation still has to clear the pull header.
			listView.onRefreshComplete();
		}
	}
}
