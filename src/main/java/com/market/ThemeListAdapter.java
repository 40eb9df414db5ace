/*
 * Binds a list of theme records to rows of R.layout.theme_layout, each showing one image loaded
 * from the tmpl_image field at 80 by 142. The single ImageView is found once and kept in a
 * ThemeViewHolder on the row's tag, so recycled rows only reload the image.
 */
package com.market;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.paptap.pt120698a.R;

import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class ThemeListAdapter extends BaseAdapter {

	// activity INFO
	private Activity activity;
	/**
	 * Static, so each new adapter replaces the inflater that all instances share.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public boolean flag = false;
	ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	View currentView;

	/**
	 * Class constructor.
	 *
	 */
	public ThemeListAdapter (Activity activity, ArrayList<HashMap<String, String>> items) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageLoader = new ImageLoader(this.activity);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position, not the theme map.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        currentView = convertView;
		ThemeViewHolder holder;

		/* **** VIEW HOLDER PATTERN **** */
		if (convertView == null) {
			currentView = inflater.inflate(R.layout.theme_layout, null);
			holder = new ThemeViewHolder();

			holder.image = (ImageView) currentView.findViewById(R.id.theme_image);

			currentView.setTag(holder);
		}
		else
			holder = (ThemeViewHolder) currentView.getTag();

        // INITIALIZE THE IMAGE
		holder.image.setTag(items.get(position).get("tmpl_image"));
		// tmpl_image is used as the full URL, with no base prefix, and is also placed on the
		// view's tag.
		try {
			imageLoader.displayUrlSized(items.get(position).get("tmpl_image"), this.activity, holder.image, 80, 142);
		}catch(Exception e) {
			// Load errors are logged only when they have a message, and the row is still returned.
			if (e.getMessage() != null)
        		Log.e("ThemeAdapter - Error", e.getMessage());
		}

		// RETURN THE CURRENT VIEW
        return currentView;
    }

	// View Holder Pattern
	public static class ThemeViewHolder {
		public ImageView image;
	}
}
