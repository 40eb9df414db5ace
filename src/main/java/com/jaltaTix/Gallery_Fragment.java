/*
 * Loads one level's items from the server on a worker thread and shows their icons as a grid of
 * square thumbnails sized for three columns. Tapping a cell opens Slider at that index. The worker
 * stores its result in galleryItems and posts code 2, or sets errorMessage and posts code 0.
 * GalleryHandler then runs buildGallery, or shows the error and leaves the screen. buildGallery
 * fills galleryImages, which both the adapter and openSlider index by grid position.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Gallery_Fragment extends BizMenuFragment{

	/**
	 * Icon URLs in grid order, so a cell's position is also its index here and the galleryPosition
	 * sent to Slider; in this class only buildGallery assigns it.
	 */
	String[] galleryImages;
	GalleryAdapter galleryAdapter;
	ModuleGalleryAdapter dataAdapter;
	ArrayList<HashMap<String, Object>> galleryItems = new ArrayList<HashMap<String, Object>>();
	private final GalleryHandler handler = new GalleryHandler(this);
	private static class GalleryHandler extends Handler {
		private final WeakReference<Gallery_Fragment> fragmentRef;

		public GalleryHandler(Gallery_Fragment fragment) {
			fragmentRef = new WeakReference<Gallery_Fragment>(fragment);
		}

		@Override
		public void handleMessage(Message msg) {
			Gallery_Fragment fragment = fragmentRef.get();
			// An answer that arrives after the screen was left finds no activity: it is dropped.
			if (fragment != null && fragment.getActivity() != null) {
				// Code 0: the worker has already set errorMessage, so the toast shows it, then
				// progress is hidden and the screen is left.
				if(msg.what == 0) {
					AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
					((BaseActivity) fragment.getActivity()).dismissProgress();
					((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if(msg.what == 1) {
					fragment.dataAdapter.notifyDataSetChanged();
				}
				if(msg.what == 2)
					try {
						fragment.buildGallery();
					} catch (Exception e) {
						e.printStackTrace();
					}
				super.handleMessage(msg);
			}
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frame_gallery, container, false);
		activity =(Activity) rootView.getContext();
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);
		// A status of 0 leaves the screen without loading; any other value reads the arguments
		// first and then starts the load.
		if(getConnectionStatus() != 0){
			readArguments();
			loadGalleryData();
		} else {
            ((BaseActivity) getActivity()).goBack(true);
        }
		return rootView;
	}

	private void loadGalleryData() {
		setHeaderTitle(bizModName);
		Thread thread = new Thread(new Runnable() {

			@Override
			@SuppressLint("FloatMath")
			public void run() {
				try {
					// Offline: the menu_label_230 text becomes the error and no request is made.
					if(!AppUtils.isNetworkAvailable(activity)){
						errorMessage = AppUtils.getStringPreference("menu_label_230", activity);
						handler.sendEmptyMessage(0);
						return;
					}
					// Category and sub-category come from the CAT_ID and SUB_CAT_ID preferences.
					// galleryItems is assigned before message 2 is sent, so buildGallery sees the
					// new list.
					galleryItems = ServerApi.getLevels(bizId, modId, msLevelNo, mdParent, AppUtils.getStringPreference("CAT_ID", activity), AppUtils.getStringPreference("SUB_CAT_ID", activity), activity);
					handler.sendEmptyMessage(2);
				} catch (Exception e) {
					errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
					handler.sendEmptyMessage(0);
					return;
				}
			}
		});
		thread.start();
	}

	private void openSlider(int index){
		Intent myintent = new Intent(activity,Slider.class);
		myintent.putExtra("galleryImages", galleryImages);
		myintent.putExtra("galleryPosition", index);
		startActivityForResult(myintent,1);
	}

	/**
	 * Runs on the main thread from message 2. It joins the usable URLs into one comma list, stores
	 * the split list in AppConfig.ThemeSettings and reads it back as galleryImages.
	 */
	private void buildGallery() {
		StringBuilder builder = new StringBuilder();
	    String delim = "";
	    for (HashMap<String, Object> singleItem : galleryItems) {
	        String url = singleItem.get("md_icon").toString();
	        if(url.equals("no_icon_levels.png") || url.equals(""))
	        	continue;
	        // The placeholder icon name and empty URLs are skipped above. delim is empty before
	        // the first kept URL and a comma after it, so icons "a.png", "" and "b.png" give
	        // "a.png,b.png", which splits back into two entries.
	        builder.append(String.format("%s%s", delim, url));
	        delim = ",";
	    }
	    // With no usable URL the grid gets no adapter and stays empty, but progress is still
	    // dismissed at the end.
	    if(!builder.toString().equals("")){
	    	imageLoader = new ImageLoader(activity);
	    	AppConfig.ThemeSettings.setGalleryImages(builder.toString().split(","));
	    	galleryImages = AppConfig.ThemeSettings.getGalleryImages();
	    	GridView gridView = (GridView) rootView.findViewById(R.id.gridview);
	    	galleryAdapter = new GalleryAdapter();
	    	gridView.setAdapter(galleryAdapter);
	    	gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    		@Override
	    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
	    			openSlider(position);
	    		}
	    	});
	    	// This listener only keeps galleryAdapter.scrolling current: true while the grid is
	    	// touched or flung, and false once it settles.
	    	gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
	    		@Override
	    		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    			//no work to do here
	    		}
	    		@Override
	    		public void onScrollStateChanged(AbsListView view, int scrollState) {
	    			//set flag
	    			galleryAdapter.scrolling = scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	    		}
	    	});
	    }
		((BaseActivity) getActivity()).dismissProgress();
	}

	public class GalleryAdapter extends BaseAdapter {
		public boolean scrolling;
		@Override
		public int getCount() {
			return galleryImages.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			int screenWidth = app.device.DeviceInfo.screenWidth;
			// Cell side for a 1080-pixel screen: spacing is (int)(1080/14.5) = 74, and size is
			// (1080 - 74) / 3 = 335 pixels.
			int gridSpacing = (int) (screenWidth/14.5);
			int columns = 3;
			int size = (screenWidth - gridSpacing) / columns;
			if (convertView == null) {
				imageView = (ImageView) activity.getLayoutInflater().inflate(R.layout.layout_grid_image, parent, false);
				imageView.getLayoutParams().height = size;
				imageView.getLayoutParams().width = size;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}else{
				imageView = (ImageView) convertView;
				imageView.getLayoutParams().height = size;
				imageView.getLayoutParams().width = size;
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			try {
				// The view is tagged with this cell's URL, and the loader is asked for a 110 by
				// 110 image whatever the cell size; CENTER_CROP then fills the square.
				imageView.setTag(galleryImages[position]);
				imageLoader.displayUrlSized(galleryImages[position], activity, imageView, 110, 110);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return imageView;

		}
	}
}
