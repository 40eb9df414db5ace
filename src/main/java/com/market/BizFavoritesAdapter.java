/*
 * Binds a list of saved businesses, each held as a map of string fields, to rows that show an
 * icon, a name and a category along with open, add and remove buttons. getView reuses a recycled
 * row through the ViewHolder stored in its tag, then fills every view from the map at that
 * position. The open and add buttons carry the row position as their tag, so their click listeners
 * read the matching map back out of favorites when tapped. Opening builds a Bundle from the
 * business fields and starts a layout activity picked from the business's biz_layout value.
 */
package com.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.AppointmentStore;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

public class BizFavoritesAdapter extends BaseAdapter
{
	/**
	 * The constructor replaces this empty list with the caller's list reference, so the row count
	 * and contents follow that list.
	 */
	ArrayList<HashMap<String,String>> 	favorites = new ArrayList<HashMap<String,String>>();

	private Activity 					activity;
	/**
	 * Static, so all instances share one inflater, and each constructor overwrites it with one
	 * taken from its own activity.
	 */
	private static LayoutInflater 		inflater = null;
	public Typeface 					typeface;
	View 								itemView;
 	public ImageLoader 	                imageLoader;

	/**
	 * Set to true only after an open click has started a layout activity.
	 */
	boolean 							launched = false;

	public static class ViewHolder
	{
		public ImageView 	iconView;
		public TextView 		nameView;
		public TextView 		subTextView;
		public TextView 		removeButton;
		public TextView 		addButton;
		public TextView 		openButton;
	}

	public BizFavoritesAdapter(Activity activity, ArrayList<HashMap<String,String>> list)
	{
		this.activity = activity;
		favorites = list;
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    typeface = Typeface.createFromAsset(activity.getAssets(),"fonts/avantgargotitctregular.ttf");

	    imageLoader = new ImageLoader(activity);
	}
	
	@Override
	public int getCount()
	{
		return favorites.size();
	}

	/**
	 * Returns the position itself rather than the row's map, so callers that need the data must
	 * index favorites directly.
	 */
	@Override
	public Object getItem(int position)
	{
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	/**
	 * Every row map must hold biz_icon, biz_id, biz_short_name and biz_category_name, because each
	 * value is trimmed and a missing key would throw a NullPointerException.
	 */
	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder                 holder;
		
		String 			shortName;
		
		// itemView is a field and is overwritten on each call, so the view returned is either this
		// one or the one inflated below.
		itemView = convertView;

		// Don't inflate views unless we have to
		if (convertView == null)
		{
			itemView	 = inflater.inflate(R.layout.biz_favorites_layout, null);

            holder 			= new ViewHolder();
			
			holder.iconView = (ImageView)itemView.findViewById(R.id.imgGridInflater);
			holder.nameView = (TextView)itemView.findViewById(R.id.griditemtext);
			holder.subTextView = (TextView)itemView.findViewById(R.id.griditemsubtext);				
			holder.removeButton  = (TextView)itemView.findViewById(R.id.btnRemove);
			holder.addButton = (TextView)itemView.findViewById(R.id.btnAddIcon);
			holder.openButton = (TextView)itemView.findViewById(R.id.btnOpen);
			
			// Keeping the holder in the row's tag lets a recycled row skip all six findViewById
			// lookups.
			itemView.setTag(holder);
        }
        else 
            holder = (ViewHolder) itemView.getTag();
			
		// The icon value is tagged on the view and loaded at 60 by 60 under a second string built
		// as icon/<biz_id>, so biz_id 42 gives icon/42.
		holder.iconView.setTag(favorites.get(position).get("biz_icon").trim());
  		imageLoader.loadIntoView(favorites.get(position).get("biz_icon").trim(),
  		holder.iconView, String.format("icon/%s", favorites.get(position).get("biz_id").trim()), 60, 60);
		
		// The two replaceAll calls turn backslash-escaped quotes back into plain ones, so a stored
		// Joe\'s Cafe shows as Joe's Cafe and \" becomes ".
		shortName = favorites.get(position).get("biz_short_name").trim()
				.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

		holder.nameView.setText(shortName);
		holder.nameView.setTypeface(typeface);
		
		holder.subTextView.setText(favorites.get(position).get("biz_category_name")
				.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		holder.subTextView.setTypeface(typeface);
		
		// The listener reads the position back from this tag at click time, so it matches the row
		// most recently bound to this view.
		holder.openButton.setTag(position);
		holder.openButton.setText(AppUtils.getStringPreference("menu_label_137", activity));
		holder.openButton.setTypeface(typeface);
		
		holder.openButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int arrayPosition      = (Integer)v.getTag();
				String bizId 		   = favorites.get(arrayPosition).get("biz_id").trim();

				String firstModId      = favorites.get(arrayPosition).get("biz_first_id").trim();
				String modCount        = favorites.get(arrayPosition).get("biz_num_mod").trim();
				String modModName      = favorites.get(arrayPosition).get("biz_mod_mod_name")
						.trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
				
				String view_type 	   = favorites.get(arrayPosition).get("ms_view_type").trim();
				String bizLayout 	 = favorites.get(arrayPosition).get("biz_layout");

				String menu_level_no = "1";

				String parent_id = "0";
				
				// Before anything launches, the caller setting is cleared and fromShortcut is
				// reset to "0". With no network, the return activity is set to favorites.Favorites
				// first.
				AppConfig.ThemeSettings.setCaller("");
				
				Intent intent;
				
				AppUtils.savePreference("fromShortcut", "0", activity);
				if(!AppUtils.isNetworkAvailable(activity))
					AppConfig.ThemeSettings.setReturnActivity("favorites.Favorites");
				
				// biz_layout is the one field read without trim, so it can be null here. In that
				// case the code uses layout "1" and the Menu view type and turns on the
				// default-menu flag. Otherwise the stored ms_view_type is kept.
				if (bizLayout == null)
				{
					bizLayout = "1";
					view_type = "Menu";
					AppConfig.ThemeSettings.setDefaultMenu(true);
				}
				bizLayout = bizLayout.trim();
				
				// Along with the business fields read above, the target always receives
				// ms_level_no "1", md_parent "0" and fromMenu "0".
				Bundle bundle = new Bundle();
				
				bundle.putString("biz_id", bizId);
				bundle.putString("biz_num_mod", modCount);
				bundle.putString("modID", firstModId);
				bundle.putString("biz_mod_mod_name", modModName);
				
				bundle.putString("ms_level_no", menu_level_no);
				bundle.putString("md_parent", parent_id);

				bundle.putString("ms_view_type", view_type);							
				bundle.putString("fromMenu", "0");	

				//Jump to the right layout view
				try
				{
					// The target class name comes from biz_layout. For example, "3" gives
					// com.jaltaTix.Layout3. An unknown value only prints a stack trace, nothing
					// opens, and launched stays false.
					intent = new Intent(activity,
					Class.forName(String.format("com.jaltaTix.Layout%s", bizLayout)));
					// The activity is started from the clicked view's own activity with request
					// code 101, so that activity's onActivityResult gets the result.
					intent.putExtras(bundle);
					( (Activity) v.getContext()).startActivityForResult(intent, 101);
					launched = true;
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
				}
			}
		});

		holder.addButton.setTag(position);
		holder.addButton.setText(AppUtils.getStringPreference("menu_label_188", activity));
		holder.addButton.setTypeface(typeface);

		holder.addButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{				
				// Creates a shortcut from the trimmed name, id and icon of the tapped row,
				// building a new AppointmentStore on every click.
				int arrayPosition = (Integer)v.getTag();
				
				String biz_id = favorites.get(arrayPosition).get("biz_id").trim();
				String biz_name = favorites.get(arrayPosition).get("biz_short_name").trim();
				String biz_icon = favorites.get(arrayPosition).get("biz_icon").trim();
				
				AppointmentStore store = new AppointmentStore(activity);
				
				store.createShortcut(biz_name, biz_id, biz_icon);
			}
		});

		//REMOVE
		holder.removeButton.setTag(favorites.get(position).get("biz_id").trim());
		// Unlike the other two buttons, the remove button is tagged with the trimmed biz_id and
		// not the row position.
		holder.removeButton.setText(AppUtils.getStringPreference("menu_label_202", activity));
		holder.removeButton.setTypeface(typeface);
		return itemView;
	}
}
