/*
 * Supplies the pack's app icons to a grid. Each row of itemList becomes a cell with a remote icon
 * image and a label styled from PackSettings. Tapping a cell opens that app's layout activity for
 * result. Cells are reused through IconViewHolder, and each click finds its row through the
 * position stored on the cell container.
 */
package com.pack;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class PackIconAdapter extends BaseAdapter {
	private Activity activity;
	/**
	 * Static, so each new adapter replaces the inflater that all instances use.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();
	public boolean launched = false;
	/**
	 * The view that getView is building or last returned.
	 */
	View currentView;

	public PackIconAdapter(Activity act, ArrayList<HashMap<String, String>> itemList) {
		activity = act;
		items = itemList;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity.getApplicationContext());
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position itself, not the row map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		currentView = convertView;
		// The icon address is the paptapUrl preference, then "/icon/", then the trimmed biz_icon
		// value; resolveImageUrl also receives biz_icon on its own.
		String iconUrl = AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", activity), items.get(position).get("biz_icon").trim()), items.get(position).get("biz_icon").trim());
		final IconViewHolder holder;
		// A new cell gets a holder stored as its view tag; a recycled cell reuses that holder, so
		// the view lookups run only once per cell view.
		if (convertView == null) {
			currentView = inflater.inflate(com.paptap.pt120698a.R.layout.pack_icon_layout, null);
			holder = new IconViewHolder();
			holder.container = (LinearLayout) currentView.findViewById(R.id.layoutGridbtn);
			holder.icon = (ImageView) currentView.findViewById(com.paptap.pt120698a.R.id.imgGridInflater);
			holder.label = (TextView) currentView.findViewById(com.paptap.pt120698a.R.id.griditemtext);
			currentView.setTag(holder);
		} else {
			holder = (IconViewHolder) currentView.getTag();
		}
		// The container tag is refreshed on every bind, so a recycled cell reports the row it
		// shows now when clicked.
		holder.container.setTag(position);
		holder.icon.setTag(iconUrl);
		try {
			// Requested at 80 by 80, with bizImages/<biz_id> as the third argument; a failure is
			// only printed, and the label is still set.
			imageLoader.loadIntoView(iconUrl, holder.icon, String.format("bizImages/%s", items.get(position).get("biz_id")), 80, 80);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The font file name and the text colour come from PackSettings, so loadPack must have
		// run; Color.parseColor throws on a value it cannot parse, such as the empty default.
		Typeface packFont = Typeface.createFromAsset(activity.getAssets(), String.format("fonts/%s", PackConfig.PackSettings.getFont()));
		// Quote escapes are removed as in PackConfig, so it\'s becomes it's.
		String bizShortName = items.get(position).get("biz_short_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
		holder.label.setText(bizShortName);
		holder.label.setTextColor(Color.parseColor(PackConfig.PackSettings.getIconTextColor()));
		holder.label.setTypeface(packFont);
		holder.container.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				int elementPosition = (Integer) view.getTag();
				String appId = items.get(elementPosition).get("biz_id").trim();
				String modID = items.get(elementPosition).get("biz_first_id").trim();
				String modNumMod = items.get(elementPosition).get("biz_num_mod").trim();
				String msViewType = items.get(elementPosition).get("ms_view_type").trim();
				String layoutNo = items.get(elementPosition).get("biz_layout").trim();
				Bundle bundle = new Bundle();
				// Resets ThemeSettings' navigation state before an app is opened.
				ThemeSettings.setNextLayout("category.Category");
				ThemeSettings.setValue("");
				Class<?> c;
				// fromShortcut is saved as "0" before each launch from the grid.
				AppUtils.savePreference("fromShortcut", "0", activity);
                bundle.putString("biz_id", appId);
                bundle.putString("biz_num_mod", modNumMod);
                bundle.putString("modID", modID);
                bundle.putString("biz_mod_mod_name", "");
                bundle.putString("ms_level_no", "1");
                bundle.putString("md_parent", "0");
                bundle.putString("ms_view_type", msViewType);
                bundle.putString("fromMenu", "0");
                try {
                    // The target activity is chosen by name: biz_layout "3" opens
                    // com.jaltaTix.Layout3. Request code 101 is the one PackList.onActivityResult
                    // checks. An unknown name only logs ClassNotFoundException, and launched stays
                    // false.
                    c = Class.forName(String.format("com.jaltaTix.Layout%s", layoutNo));
                    Intent intent = new Intent(activity, c);
                    intent.putExtras(bundle);
                    ((Activity) view.getContext()).startActivityForResult(intent, 101);
                    launched = true;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
			}
		});
		return currentView;
	}

    /**
     * Keeps the three views of one cell, so getView does not look them up again when the cell is
     * reused.
     */
    public static class IconViewHolder {
		public LinearLayout container;
		public ImageView icon;
		public  TextView label;
	}
}
