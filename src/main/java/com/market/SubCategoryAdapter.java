/*
 * Shows subcategories as labelled buttons. A tap either shows an error toast, when the subcategory
 * has no businesses, or saves the subcategory id and opens Main on its business list. Rows are
 * recycled through a ViewHolder tag, and the frame carries the row position for the click
 * listener.
 */
package com.market;

import android.annotation.SuppressLint;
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
import android.widget.FrameLayout;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ParserError", "ParserError" })
public class SubCategoryAdapter extends BaseAdapter
{
	ArrayList<HashMap<String,String>> 	subCategories = new ArrayList<HashMap<String,String>>();
	private Activity 					activity;
	// Static, so all instances share one inflater, and each constructor replaces it.
	private static LayoutInflater 		inflater = null;
	public 	Typeface 					typeface;
	View 								itemView;
	
	public boolean checked = false;

	public static class ViewHolder
	{
	  public 	FrameLayout    	frame;
	  public 	TextView 		label;
	}

	public SubCategoryAdapter(Activity activity, ArrayList<HashMap<String,String>> list)
	{
		this.activity = activity;
		subCategories = list;
		
		typeface=Typeface.createFromAsset(activity.getAssets(),"fonts/avantgargotitctregular.ttf");
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount()
	{
		return subCategories.size();
	}

	// Returns the position and not the subcategory map.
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
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder            holder;
		
		itemView = convertView;

		// Don't inflate views unless we have to
		if (convertView == null)
		{
			itemView	  = inflater.inflate(R.layout.button_layout, null);
			holder 		  = new ViewHolder();
			
			holder.frame  = (FrameLayout)itemView.findViewById(R.id.frameButton);
			holder.label  = (TextView)itemView.findViewById(R.id.txtButton);	
			itemView.setTag(holder);
        }
        else 
            holder = (ViewHolder) itemView.getTag();
		
		// The label is trimmed but kept in its stored case. sub_cat_name must be present or trim
		// throws.
		holder.label.setText(subCategories.get(position).get("sub_cat_name").trim());
		holder.label.setTypeface(typeface);
		
		holder.frame.setTag(position);
		holder.frame.setOnClickListener(new OnClickListener()
		{	
			@Override
			public void onClick(View v)
			{
				int arrayPosition = (Integer) v.getTag();
				Bundle bundle = new Bundle();
				Intent intent;
				String sub_catId; 
				
				// biz_count is compared as text after trimming, so only exactly "0" counts as
				// empty. "00" or a blank value would go on to open the list. A missing key throws.
				if(subCategories.get(arrayPosition).get("biz_count").trim().equals("0"))
				{
					// The toast is built with the clicked view's activity, the
					// custom_toast_layout_id group found in it, the menu_label_31 preference text
					// and the "error" type. Nothing is opened.
					AppUtils.showToast((Activity) v.getContext(),
					((ViewGroup) ( (Activity) v.getContext() ).findViewById(R.id.custom_toast_layout_id)),
					AppUtils.getStringPreference("menu_label_31", v.getContext()), "error");
				}
				else
				{
					sub_catId = subCategories.get(arrayPosition).get("sub_cat_id").trim();
					// The id is kept in the SUB_CAT_ID preference and also passed under the same
					// extra key, together with the trimmed name as TEXT and layout bizlist. Main
					// is started with request code 1.
					AppUtils.savePreference("SUB_CAT_ID", sub_catId, activity);
					
					intent = new Intent(activity, Main.class);

					bundle.putString("SUB_CAT_ID", sub_catId);
					bundle.putString("TEXT", subCategories.get(arrayPosition).get("sub_cat_name").trim());
					bundle.putString("layout", "bizlist");
					
					intent.putExtras(bundle);
					( (Activity) v.getContext()).startActivityForResult(intent, 1);
				}
			}
		});
		return itemView;
	}
}
