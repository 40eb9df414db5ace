/*
 * Shows menu detail entries, each with an optional header, description and icon taken from
 * "md_head", "md_desc" and "md_icon". Rows come from a caller-chosen layout and are reused through
 * a holder in the view tag. An empty header or description is hidden with GONE so it takes no
 * space. An empty icon is set INVISIBLE so the row keeps its icon slot. Text and background colors
 * come from AppConfig.ThemeSettings, and icons load from the business image folder.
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
public class MenuDetailAdapter extends BaseAdapter
{
	private Activity activity;
	// Static, so all instances share one inflater, and each constructor call replaces it.
	private static LayoutInflater inflater = null;
	public devTools.ImageLoader imageLoader;
	View view;
	private int layoutId;

	ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	public boolean isEnabled = false;
	public boolean isHighlighted;

	public MenuDetailAdapter(Activity a, ArrayList<HashMap<String, Object>> data, int layoutId)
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

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) 
    {
        MenuViewHolder holder;
        view = convertView;

        if (convertView == null) 
        {
            view = inflater.inflate(layoutId, null);
            holder = new MenuViewHolder();

            holder.cellLayout = (RelativeLayout)view.findViewById(R.id.cellLayout);
            holder.header = (TextView)view.findViewById(R.id.txtHeader);
            holder.description = (TextView)view.findViewById(R.id.txtDescription);
            holder.buttonIcon = (ImageView)view.findViewById(R.id.imgButton);
            
            view.setTag(holder);
        }
        else
          holder = (MenuViewHolder)view.getTag();
        
        holder.cellLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
        
        String stringHeader = items.get(position).get("md_head").toString().trim();
        // Removes the backslash before escaped single and double quotes, for example turning \"
        // into ".
        stringHeader = stringHeader.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        
        // check whether name is empty
        
        if (!stringHeader.equals(""))
        {
            // Visibility is set on both branches because a recycled row may have had this view
            // hidden for an earlier item.
            holder.header.setVisibility(View.VISIBLE);
            holder.header.setText(stringHeader);
            holder.header.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));            
        }
        else
          holder.header.setVisibility(View.GONE);
        
        // description
        
        stringHeader = items.get(position).get("md_desc").toString().trim();
        // The same variable now holds the description, so the header value is no longer available
        // past this point.
        stringHeader = stringHeader.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        
        // check whether description is empty
        
        if (!stringHeader.equals(""))
        {
            holder.description.setVisibility(View.VISIBLE);
            holder.description.setText(stringHeader);
            holder.description.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));            
        }
        else
        	holder.description.setVisibility(View.GONE);
        
        // The icon name is trimmed but not unescaped, and the trimmed value is used as a file name
        // in the path below.
        stringHeader = items.get(position).get("md_icon").toString().trim();
        
        if (!stringHeader.equals(""))
        {
        	// Shown again because a recycled row may have left it INVISIBLE.
        	holder.buttonIcon.setVisibility(View.VISIBLE);
        	
            // The path is the paptapUrl preference followed by /bizImages/<icon>, and
            // AppUtils.resolveImageUrl's result, given this path and the bare file name, replaces
            // it.
            String dotImagePath = String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", activity), stringHeader);
            dotImagePath = AppUtils.resolveImageUrl(dotImagePath, stringHeader);

            // Loaded at 100 by 100 and cached under bizImages/<business id>.
            imageLoader.loadImageOptional(dotImagePath, activity, holder.buttonIcon, String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()), 100, 100, true);
        }
        else
          holder.buttonIcon.setVisibility(View.INVISIBLE);
        
        return view;
    }


	public static class MenuViewHolder 
	{
		public RelativeLayout cellLayout;
		public TextView header;
		public TextView description;
		public ImageView buttonIcon;
	}
}
