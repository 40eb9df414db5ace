/*
 * Shows each category as a labelled button. A tap saves that category's id and opens Main in its
 * subcategory layout. getView recycles rows through a ViewHolder tag and tags the frame with the
 * row position, which the click listener uses to look the category up again.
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
public class CategoryAdapter extends BaseAdapter
{
	ArrayList<HashMap<String,String>> 	categories = new ArrayList<HashMap<String,String>>();
	private Activity 					activity;
	// Static, so all instances share one inflater, and each constructor replaces it.
	private static LayoutInflater 		inflater = null;
	public Typeface 					typeface;
	View 								itemView;
	
	public boolean checked = false;

	public static class ViewHolder
	{
	  public 	FrameLayout    	frame;
	  public 	TextView 		label;
	}

	public CategoryAdapter(Activity activity, ArrayList<HashMap<String,String>> list)
	{
		this.activity = activity;
		categories = list;
		
		typeface=Typeface.createFromAsset(activity.getAssets(),"fonts/avantgargotitctregular.ttf");
		inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
	}
	
	@Override
	public int getCount()
	{
		return categories.size();
	}

	// Returns the position and not the category map.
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

	@SuppressWarnings("static-access")
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder            holder;
		
		itemView = convertView;

		// Don't inflate views unless we have to
		if (convertView == null)
		{
			itemView = inflater.inflate(R.layout.button_layout, null);
			holder = new ViewHolder();
			
			holder.frame = (FrameLayout)itemView.findViewById(R.id.frameButton);
			holder.label = (TextView)itemView.findViewById(R.id.txtButton);	
			itemView.setTag(holder);
        }
        else 
            holder = (ViewHolder) itemView.getTag();
		
		// Labels are trimmed and uppercased, so " shoes " shows as SHOES. cat_name must be present
		// or trim throws.
		holder.label.setText(categories.get(position).get("cat_name").trim().toUpperCase());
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
				String catId;
				
				catId = categories.get(arrayPosition).get("cat_id").trim();
				// The id is kept in the CAT_ID preference and is also passed to Main as the Cat_id
				// extra.
				AppUtils.savePreference("CAT_ID", catId, activity);
				
				intent = new Intent(activity, Main.class);
				
				bundle.putString("Cat_id", catId);
				// TEXT carries the trimmed name in its stored case, not the uppercased label. Main
				// is then started for result with request code 1.
				bundle.putString("TEXT", categories.get(arrayPosition).get("cat_name").trim());
				bundle.putString("layout", "subcategory");
				
				intent.putExtras(bundle);
				( (Activity) v.getContext()).startActivityForResult(intent, 1);
			}
		});
		return itemView;
	}
}
