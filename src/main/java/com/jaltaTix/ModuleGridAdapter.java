/*
 * Binds module entries to grid cells built from layout_menu_grid, showing each module's picture
 * and name. The picture name in "biz_mod_mod_pic" chooses where the image comes from. A name
 * without "mod" is always loaded from the server's modimg folder and its shadow is cleared. A name
 * containing "mod" uses the bundled graphics/modules asset when that file exists, otherwise the
 * server, and gets the shadow_mod background. A server image is both shown and queued for a
 * background download into a per-business cache folder.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class ModuleGridAdapter extends BaseAdapter
{
	private Activity activity;
	/**
	 * Static, so all instances share one inflater, and each constructor call replaces it.
	 */
	private static LayoutInflater inflater = null;
	public devTools.ImageLoader imageLoader;
	View view;

	/**
	 * Each map must hold biz_mod_mod_pic, biz_mod_mod_id and biz_mod_mod_name, which getView reads
	 * without null checks.
	 */
	ArrayList<HashMap<String, String>> items = new ArrayList<>();
	public boolean isSelected = false;

	public ModuleGridAdapter(Activity a, ArrayList<HashMap<String, String>> data)
	{
		activity = a;
		items = data;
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
        ModuleViewHolder holder;
        view = convertView;

        if (convertView == null) 
        {
            view = inflater.inflate(R.layout.layout_menu_grid, null);
            holder = new ModuleViewHolder();

            holder.gridButton = (LinearLayout)view.findViewById(R.id.layoutGridbtn);
            
            holder.gridImage = (ImageView)view.findViewById(R.id.imgGridInflater);
            holder.itemText = (TextView)view.findViewById(R.id.griditemtext);
            
            holder.imageShadow = (RelativeLayout)view.findViewById(R.id.image_shadow);
            
            view.setTag(holder);
        }
        else
          holder = (ModuleViewHolder)view.getTag();

        // contains is a substring test, so names such as "mod3.png" and "model.png" both take the
        // else branch.
        if (!items.get(position).get("biz_mod_mod_pic").contains("mod"))
        {
            // The URL is the paptapUrl preference followed by /modimg/<pic>, passed through
            // AppUtils.resolveImageUrl, shown at 100 by 100 and cached under modimg/<business id>.
            imageLoader.loadIntoView(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getStringPreference("paptapUrl", activity), items.get(position).get("biz_mod_mod_pic")), items.get(position).get("biz_mod_mod_pic")), holder.gridImage, String.format("modimg/%s", AppConfig.ThemeSettings.getBizId()), 100, 100);	
            // A failure to start the background download is printed and swallowed, so the cell
            // still shows whatever loadIntoView produced.
            try {
				imageLoader.downloadInBackground(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getStringPreference("paptapUrl", activity), items.get(position).get("biz_mod_mod_pic")), items.get(position).get("biz_mod_mod_pic")), String.format("modimg/%s", AppConfig.ThemeSettings.getBizId()));
			} catch (Exception e) {
				e.printStackTrace();
			}
            holder.imageShadow.setBackgroundResource(0); // a recycled row drops the shadow
        }
        else
        {
            // The asset path is graphics/modules/ plus the picture name, for example
            // graphics/modules/mod3.png.
            if (!imageLoader.assetExists(activity, String.format("%s%s", "graphics/modules/", items.get(position).get("biz_mod_mod_pic"))))
            {
                imageLoader.loadIntoView(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getStringPreference("paptapUrl", activity), items.get(position).get("biz_mod_mod_pic")), items.get(position).get("biz_mod_mod_pic")), holder.gridImage, String.format("modimg/%s", AppConfig.ThemeSettings.getBizId()), 100, 100);
                try {
					imageLoader.downloadInBackground(AppUtils.resolveImageUrl(String.format("%s/modimg/%s", AppUtils.getStringPreference("paptapUrl", activity), items.get(position).get("biz_mod_mod_pic")), items.get(position).get("biz_mod_mod_pic")), String.format("modimg/%s", AppConfig.ThemeSettings.getBizId()));
				} catch (Exception e) {
					e.printStackTrace();
				} 
            }
            else
            {
				imageLoader.loadAssetImage(String.format("%s%s", "graphics/modules/", items.get(position).get("biz_mod_mod_pic")), activity, holder.gridImage, 100, 100);	
            }
            
            // Every picture containing "mod" gets this shadow, whether it came from assets or from
            // the server.
            holder.imageShadow.setBackgroundResource(R.drawable.shadow_mod);  
        }
        
        // Stores the module id on the image view, so code that has only the view can tell which
        // module it shows.
        holder.gridImage.setTag(items.get(position).get("biz_mod_mod_id"));
        
        String moduleName = items.get(position).get("biz_mod_mod_name").toString().trim();
        // Removes the backslash before escaped single and double quotes in the module name.
        moduleName = moduleName.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        holder.itemText.setText(moduleName);
        holder.itemText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        
        return view;
        
    }

	public static class ModuleViewHolder 
	{
		public TextView itemText;
		public ImageView gridImage;
		public LinearLayout gridButton;
		public RelativeLayout imageShadow; 
	}
}
