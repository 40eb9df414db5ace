/*
 * Full-screen image gallery: onCreate reads an array of image URLs and a start index from the
 * intent and shows them in a ViewPager. Each page is a zoomable image through PhotoViewAttacher.
 * On a configuration change the pager adapter is rebuilt and the current page kept. A state save
 * that does not follow a configuration change starts the launcher activity with clear-top and an
 * EXIT extra, then finishes this one.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.ImageLoader;

public class Slider extends Activity {
	ViewPager pager;
	/**
	 * Set by onConfigurationChanged and cleared by onSaveInstanceState, marking the next save as
	 * part of a configuration change.
	 */
	boolean configChanged    = false;
	int currentPage			 = 0;
	protected ImageLoader imageLoader;
	String galleryImages []   				 = null;
	Activity activity;
	/**
	 * Holds the attacher of the most recently created page only.
	 */
	uk.co.senab.photoview.PhotoViewAttacher imageTarget;
	private String themeName;

	@Override
	public void onConfigurationChanged(Configuration config) {
		configChanged 			   			 = true;
		super.onConfigurationChanged(config);
		// The page index is read before the adapter is replaced, since a new adapter starts from
		// its first page.
		currentPage    						 = pager.getCurrentItem();
		pager 								 = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(galleryImages));
		pager.setCurrentItem(currentPage);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.slider);
		activity = this;
		imageLoader 							 = new ImageLoader(this);

		// Retrieve gallery data and position
		Bundle extras 							 = getIntent().getExtras();
		// The extras must be present and hold galleryImages, since getCount reads its length.
		galleryImages 							 = extras.getStringArray("galleryImages");
		int startingPosition 					 = extras.getInt("galleryPosition", 0);

		// Set up theme name for URL replacement
		themeName 								 = AppConfig.ThemeSettings.getThemeName();
		pager 									 = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new ImagePagerAdapter(galleryImages));
		pager.setCurrentItem(startingPosition);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		if(!configChanged)
		{
        	Intent intent	= null;
        	try {
        		// The launcher class name from theme settings is prefixed with "com.", so a name
        		// of Main resolves com.Main; a missing class is printed and the activity stays
        		// open.
        		intent 	= new Intent(this, Class.forName(String.format("com.%s", AppConfig.ThemeSettings.getLauncherClassName())));
    			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        		intent.putExtra("EXIT", true);
        		startActivity(intent);
        		finish();
	        } catch(Exception e){
	        	e.printStackTrace();
	        }
		}
		configChanged 						 = false;
	}

	private class ImagePagerAdapter extends PagerAdapter {
		private String[] images;
		private LayoutInflater inflater;

		ImagePagerAdapter(String[] images) {
			this.images 					 					= images;
			inflater 							             	= getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

			@Override
		public int getCount() {
			// Page count is the number of image URLs.
			return images.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			// Each page inflates its own layout, attaches a new PhotoViewAttacher to its image and
			// is inserted at index 0; the returned layout is the key that isViewFromObject
			// compares against.
			View imageLayout     							 	= inflater.inflate(R.layout.layout_slider_image, view, false);
			ImageView imageView 		 						= (ImageView) imageLayout.findViewById(R.id.image);
			imageTarget 							 		    = new uk.co.senab.photoview.PhotoViewAttacher(imageView);
			imageLoader.displayUrlWithCallback(images[position].replaceAll(String.format("/%s/", themeName),String.format("/%s/", themeName)), activity, imageView, imageTarget);
			view.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		/**
		 * Returning null here and ignoring restoreState means the adapter keeps no state of its
		 * own.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
}
