/*
 * Binds a list of string-keyed item maps to the rows of a layout that the caller chooses, for an
 * Android list. A row is inflated once and reused through a holder kept in its view tag. Each pass
 * paints the row with theme colors from AppConfig.ThemeSettings and sets the item's "md_head" text
 * with backslash escapes removed. It also starts an asynchronous load of an arrow icon from the
 * theme's template folder.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ParserError", "ParserError" })
public class CategoryAdapter extends BaseAdapter
{
	// The activity supplies the inflater service, the preference lookup for the theme URL, and the
	// context for the image loader.
	private Activity activity;
	// Static, so all instances share one inflater, and each constructor call replaces it with one
	// from its own activity.
	private static LayoutInflater inflater = null;
	public devTools.ImageLoader imageLoader;
	public boolean isSelected;
	View view;
	private int layoutId;


	// The constructor replaces this empty list with the caller's list, so the adapter reads that
	// same list on every call.
	ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	public boolean isEnabled = false;

	public CategoryAdapter(Activity a, ArrayList<HashMap<String, Object>> data, int layoutId)
	{
		activity = a;
		items = data;
		this.layoutId = layoutId;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new devTools.ImageLoader(activity);
	}

	public int getCount() {
		return items.size();
	}

    // Returns the position itself rather than the item map, so callers must index the list
    // themselves.
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    // Only a newly inflated row runs findViewById; a recycled row gets its holder back from the
    // tag set below, so holder is non-null on both branches.
    public View getView(int position, View convertView, ViewGroup parent) 
    {
        CategoryViewHolder holder;
        view = convertView;

        if (convertView == null) 
        {
            view = inflater.inflate(layoutId, null);
            holder = new CategoryViewHolder();

            holder.cellLayout = (RelativeLayout)view.findViewById(R.id.cellLayout);
            holder.categoryName = (TextView)view.findViewById(R.id.catName);
            holder.arrowIcon = (ImageView)view.findViewById(R.id.imgArrtow);
            
            view.setTag(holder);
        }
        else
          holder = (CategoryViewHolder)view.getTag();
        

        holder.cellLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
        
        // Every item must carry an "md_head" value, because toString is called on the map lookup
        // without a null check.
        String stringHeader = items.get(position).get("md_head").toString().trim();
        // The regex "\\\\'" matches one backslash followed by a quote, so text like It\'s becomes
        // It's; the second replaceAll does the same for an escaped double quote.
        stringHeader = stringHeader.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        holder.categoryName.setText(stringHeader);
        holder.categoryName.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));            

        // The icon URL is the themeUrl preference followed by /templates/<theme>/right.svg; it is
        // cached under theme/<theme> and tinted with the title color at 15 by 15.
        imageLoader.loadDrawableAsync(String.format("%s/templates/%s/right.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName()), "right.svg", holder.arrowIcon, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()), AppConfig.ThemeSettings.getTitleColor(), 15, 15);
        
        return view;
    }


	public static class CategoryViewHolder 
	{
		public RelativeLayout cellLayout;
		public TextView categoryName;
		public ImageView arrowIcon;

	}
}
