/*
 * Fills a list with market feed rows from string maps, caching each row's views in a
 * MarketViewHolder. getView loads the business icon and the body image through ImageLoader, using
 * either a random bundled category picture or a server image. It then sets the unescaped headline
 * and category name, the like count with a "+" suffix, and a relative age computed from the row's
 * postTime_date.
 */
package com.news;

import android.app.Activity;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;

public class MarketFeedAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private LinkedList<HashMap<String, String>> items;
	private Activity activity;	
	/**
	 * Holds the row view of the latest getView call; each call overwrites it.
	 */
	View currentView;
	public Typeface typeface;	
	private ImageLoader imageLoader;

	public MarketFeedAdapter(Activity activity, LinkedList<HashMap<String, String>> items) {
		super(activity, android.R.layout.simple_list_item_1);		
		inflater = LayoutInflater.from(activity);		
		this.activity = activity;		
		imageLoader = new ImageLoader(this.activity);		
		this.items = items;
		typeface=Typeface.createFromAsset(this.activity.getAssets(), "fonts/avantgargotitctregular.ttf");
	}
	
	/**
	 * Adds through ArrayAdapter, so these strings go to the superclass's list, not to items.
	 */
	public void addString(String item) {
	    super.add(item);
	}

	public void add(Object item) {
	    // Any item that is not a String throws ClassCastException.
	    addString((String)item);
	}
	
	public View getView(int position, View convertView, ViewGroup parent) {
		currentView = convertView;
		MarketViewHolder holder;
		
		if(currentView == null){
			holder = new MarketViewHolder();
			currentView = inflater.inflate(R.layout.feed_layout_market, parent, false);
			holder.bizIconRound = (ImageView) currentView.findViewById(R.id.bizIconRound);
			holder.feedImage = (ImageView) currentView.findViewById(R.id.feedImage);
			holder.whiteImage = (ImageView) currentView.findViewById(R.id.whiteImage);
			holder.bizIconTriangle = (ImageView) currentView.findViewById(R.id.bizIconTreangle);
			holder.separatorLine = currentView.findViewById(R.id.seperetLine);
			holder.header = (TextView) currentView.findViewById(R.id.feedHeader);
			holder.timeLeft = (TextView) currentView.findViewById(R.id.feedTimeLeft);
			holder.categoryName = (TextView) currentView.findViewById(R.id.categoryName);
			holder.likes = (TextView) currentView.findViewById(R.id.feedlikes);
			currentView.setTag(holder);
		}else{
			holder = (MarketViewHolder) currentView.getTag();
		}
		
		// The icon's tag holds the same resolved URL that is passed to the loader, at 60 by 60.
		holder.bizIconRound.setTag(AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this.activity), items.get(position).get("bizIcon").trim()), items.get(position).get("bizIcon").trim()));			
		try {
			imageLoader.displayUrlSized(AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this.activity), items.get(position).get("bizIcon").trim()), items.get(position).get("bizIcon").trim()), this.activity, holder.bizIconRound, 60, 60);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
		
		// "transparent.png" marks a row without its own picture, so one of 34 bundled category
		// images is chosen at random, e.g. cat_id 5 and draw 12 give
		// graphics/category/5/cat_id_5_12.png.
		if(items.get(position).get("bodyImage").equals("transparent.png")){
			Random rand = new Random();			
			// nextInt(34) gives 0 to 33, so the image number runs from 1 to 34.
			int randNum = rand.nextInt(34) + 1;
			String randomImage = String.format("cat_id_%s_%s.png",items.get(position).get("cat_id"),randNum);				
			
			holder.feedImage.setTag(randomImage);
			try {
				imageLoader.loadAssetImage(String.format("%s%s/%s","graphics/category/",items.get(position).get("cat_id"),randomImage),this.activity,holder.feedImage,320,177);				
			} catch (Exception e) {
				Log.e("Error", e.getMessage());
			}
			// The white overlay and triangle icon are shown only over a server image.
			holder.whiteImage.setVisibility(View.GONE);
			holder.bizIconTriangle.setVisibility(View.GONE);
			holder.feedImage.setVisibility(View.VISIBLE);
		}else{
			holder.whiteImage.setVisibility(View.VISIBLE);
			holder.bizIconTriangle.setVisibility(View.VISIBLE);
			holder.feedImage.setVisibility(View.VISIBLE);
			holder.feedImage.setTag(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", this.activity), items.get(position).get("bodyImage").trim()), items.get(position).get("bodyImage").trim()));
			try {
				imageLoader.displayUrlSized(AppUtils.resolveImageUrl(String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", this.activity), items.get(position).get("bodyImage").trim()), items.get(position).get("bodyImage").trim()), this.activity, holder.feedImage, 320, 177);
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		}
		
		holder.separatorLine.setBackgroundColor(activity.getResources().getColor(R.color.couponline));
		holder.header.setText(items.get(position).get("headLine").replaceAll("\\\\'","'").replaceAll("\\\\\"","\""));
		holder.header.setTypeface(typeface);
		
		// postTime_date must match "yyyy-MM-dd HH:mm:ss". If parsing fails, date keeps the moment
		// postTime was created.
		String time = items.get(position).get("postTime_date").trim();
		Calendar timeAtNow = Calendar.getInstance();
		Calendar postTime = Calendar.getInstance();
		long epoc = AppUtils.toUtcMillis(timeAtNow.getTimeInMillis());
		Date date = postTime.getTime();
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.getDefault());
		
		try {
			date = sdf.parse(time);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		
		postTime.setTime(date);
		// Age in whole seconds; a post time later than now gives a negative value and an empty
		// label.
		long diff = (epoc - postTime.getTimeInMillis()) / 1000;
		
		// diff / 60 is already integer division, so the round changes nothing and minutes are
		// truncated.
		long mins = Math.round(diff / 60);
		String timeleft = "";
		String plural = "";
		// Only the largest unit is kept: 7500 s gives 125 minutes, then 2 hours, so "2 hours ago";
		// 90000 s gives 1500 minutes, 25 hours, then "1 day ago".
		if (mins > 0) {
			plural = (mins > 1) ? "s" : "";
			timeleft = String.format("%s minute%s", mins, plural);

			if (mins >= 60) {
				long hours = Math.round(mins / 60);
				plural = (hours > 1) ? "s" : "";
				timeleft = String.format("%s hour%s", hours, plural);

				if (hours >= 24) {
					long days = Math.round(hours / 24);
					plural = (days > 1) ? "s" : "";
					timeleft = String.format("%s day%s", days, plural);
				}
			}

			timeleft = String.format("%s ago", timeleft);			
		}
		holder.timeLeft.setText(timeleft);
		holder.timeLeft.setTypeface(typeface);
		
		holder.categoryName.setText(items.get(position).get("cat_name").replaceAll("\\\\'","'").replaceAll("\\\\\"","\""));
		holder.categoryName.setTypeface(typeface);
		
		// The "+" is appended even when tap_likes is empty.
		holder.likes.setText(items.get(position).get("tap_likes") +"+");
		holder.likes.setTypeface(typeface);
		return currentView;
	}
}
