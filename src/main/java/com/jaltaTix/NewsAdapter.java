/*
 * Renders news items from layout_news, each with a headline, an image, a clock icon and a relative
 * age such as "5 minutes ago". The age comes from parsing "postTime_date" as yyyy-MM-dd HH:mm:ss
 * and comparing it with the current time passed through AppUtils.toUtcMillis. It is then stepped
 * up from minutes to hours to days. Views are found once per inflated row and reused via the tag,
 * and the holder of the row being bound is kept in a field. Colors come from
 * AppConfig.ThemeSettings, and the theme name is read once in the constructor.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

@SuppressLint({ "ParserError", "ParserError" })
public class NewsAdapter extends BaseAdapter
{
	private Activity activity;
	private static LayoutInflater inflater = null;
	public devTools.ImageLoader imageLoader;
	private View view;
	// Each map must hold headLine, postTime_date and bodyImage, which getView trims without null
	// checks.
	private LinkedList<HashMap<String, String>> items = new LinkedList<>();
	public boolean isLoading = false;
	private Button button = null;
	public boolean isEmpty = false;
	private String emptyText = "";
	private com.core.listeners.NewsCallback callback = null;
	// Overwritten on every getView call, so it refers only to the row bound last.
	private NewsViewHolder holder;	
	
	String themeName;
	
	public NewsAdapter(Activity a, LinkedList<HashMap<String, String>> data, com.core.listeners.NewsCallback cb)
	{
		activity = a;
		items = data;
		callback = cb;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new devTools.ImageLoader(activity);
		
		// Fixed at construction, so the clock icon path keeps this theme for the adapter's
		// lifetime.
		themeName = AppConfig.ThemeSettings.getThemeName();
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
        view = convertView;
        
        if (convertView == null) 
        {
            view = inflater.inflate(R.layout.layout_news, null);
            holder = new NewsViewHolder();

            holder.title = (TextView)view.findViewById(R.id.newsTitle);
            holder.time = (TextView)view.findViewById(R.id.newsTime);
            holder.image = (ImageView)view.findViewById(R.id.newsImage);
            holder.clockIcon = (ImageView)view.findViewById(R.id.clockImage);
            holder.titleLayout = (LinearLayout)view.findViewById(R.id.newsTitleLayout);
            holder.actionsLayout = (LinearLayout)view.findViewById(R.id.newsActions);
            view.setTag(holder);
        }
        else
        	holder = (NewsViewHolder)view.getTag();
               
        // Formatting with a single %s just yields the trimmed headline, which is then unescaped.
        String headline = String.format("%s", items.get(position).get("headLine").trim());
        headline = headline.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        holder.title.setText(headline);
        holder.title.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));
        
        String postTimeString = items.get(position).get("postTime_date").trim();
        
        Calendar postDate = Calendar.getInstance();
        Calendar rightNow = Calendar.getInstance();
        
        // Starts as the current time, so an unparseable postTime_date leaves the post dated now
        // instead of leaving the date null.
        Date parsedDate = postDate.getTime();
        // Parsing uses the device's default time zone, as SimpleDateFormat does when none is set.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        
        try {
            parsedDate = sdf.parse(postTimeString);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        
        postDate.setTime(parsedDate);
        
        long elapsed = 0;
        String dateString = "";
        
        // The millisecond difference is divided by 1000 and then by 60 in long arithmetic, so the
        // fraction is dropped before Math.round; for example, 150,000 ms gives 2.
        elapsed = Math.round((AppUtils.toUtcMillis(rightNow.getTimeInMillis()) - postDate.getTimeInMillis()) / 1000 / 60);
        // A zero or negative difference leaves dateString empty, so the time view shows nothing.
        if (elapsed > 0)
        {
            if (elapsed > 1)
                dateString = String.format("%s minutes", elapsed);
            else 
                dateString = String.format("%s minute", elapsed);

            // Each larger unit overwrites the text of the smaller one; for example, 1,500 minutes
            // gives "1500 minutes", then 1500 / 60 = 25 gives "25 hours", then 25 / 24 = 1 gives
            // "1 day", and finally "1 day ago".
            if (elapsed >= 60)
            {
                elapsed = Math.round(elapsed / 60);
                
                if (elapsed > 1)
                    dateString = String.format("%s hours", elapsed);
                else 
                    dateString = String.format("%s hour", elapsed);

                if (elapsed >= 24)
                {
                    elapsed = Math.round(elapsed / 24);
                    
                    if (elapsed > 1)
                        dateString = String.format("%s days", elapsed);
                    else 
                        dateString = String.format("%s day", elapsed);
                }
            }
            
            dateString = String.format("%s ago", dateString);
        }

        holder.time.setText(dateString);
        holder.time.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        holder.actionsLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

        holder.titleLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
        // An alpha of 0.6 makes the title strip partly see-through over the image.
        holder.titleLayout.setAlpha((float)0.6);
        
        // The path is the paptapUrl preference followed by /bizImages/<bodyImage>, and
        // AppUtils.resolveImageUrl's result then replaces it.
        String image = String.format("%s/bizImages/%s", AppUtils.getStringPreference("paptapUrl", activity), items.get(position).get("bodyImage").trim());
        image = AppUtils.resolveImageUrl(image, items.get(position).get("bodyImage").trim());
        // Loaded at 309 by 192 and cached under bizImages/<business id>.
        imageLoader.loadImageOptional(image, activity, holder.image, String.format("bizImages/%s", AppConfig.ThemeSettings.getBizId()), 309, 192, true);
        
        // The clock icon is tinted with the text color at 27 by 27 and cached under theme/<theme>.
        imageLoader.loadDrawableAsync(String.format("%s/templates/%s/clock.svg", AppUtils.getStringPreference("themeUrl", activity), themeName), "clock.svg", holder.clockIcon, String.format("theme/%s", themeName), AppConfig.ThemeSettings.getTextColor(), 27, 27);
                
        return view;
    }
    
    public static class NewsViewHolder 
    {
	    public TextView title;
	    public TextView time;
	    public ImageView image;
	    public ImageView clockIcon;
	    public LinearLayout titleLayout;
	    public LinearLayout actionsLayout;
	}

}
