/*
 * Fills the rows of a caller-chosen layout with meetings. Each row shows the start date and time
 * from "meet_start_timestamp", the end from "meet_end_timestamp", the meeting type as the title,
 * the employee name, the business address, and labels read from stored preferences. A row's views
 * are found once and kept in a holder in the view tag. A recycled row is first collapsed: the
 * details block goes to height zero and is hidden, the dots icon is shown and the overlay is
 * hidden, so an earlier item's expanded state does not carry over. All colors come from
 * AppConfig.ThemeSettings, and three icons load asynchronously from the theme's template folder.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import devTools.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ParserError", "ParserError" })
public class MeetingAdapter2 extends BaseAdapter
{
	private Activity activity;
	private LayoutInflater inflater = null;
	public devTools.ImageLoader imageLoader;
	View view;
	private int layoutId;

	// The constructor replaces this list with the caller's. Each map must hold meet_emp_name,
	// meet_start_timestamp, meet_end_timestamp and meet_type_name, which getView reads without
	// null checks.
	ArrayList<HashMap<String, Object>> items = new ArrayList<>();
	public boolean isSelected = false;
	// Holds the type name of the most recently bound row, since every getView call overwrites it.
	String eventType;
	
	public MeetingAdapter2(Activity a, ArrayList<HashMap<String, Object>> data, int layoutId)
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
        MeetingViewHolder holder;
        view = convertView;

        // Read once per call and reused for the three icon paths at the end.
        String selectedTheme = AppConfig.ThemeSettings.getThemeName();
        
        if (convertView == null) 
        {
            view = inflater.inflate(layoutId, null);
            holder = new MeetingViewHolder();

            holder.date = (TextView)view.findViewById(R.id.txtDate);
            holder.eventName = (TextView)view.findViewById(R.id.txtEventName);
            holder.time = (TextView)view.findViewById(R.id.txtTime);
            
            holder.calendarIcon = (ImageView)view.findViewById(R.id.imgCalendar);
            holder.clockIcon = (ImageView)view.findViewById(R.id.imgClock);
            holder.dotsIcon = (ImageView)view.findViewById(R.id.imgDots);
            
            holder.withLabel = (TextView)view.findViewById(R.id.txtWith);
            holder.withContent = (TextView)view.findViewById(R.id.txtWithContent);
            
            holder.separator = (LinearLayout)view.findViewById(R.id.seperLine);
            
            holder.endsLabel = (TextView)view.findViewById(R.id.txtEnds);
            holder.endsContent = (TextView)view.findViewById(R.id.txtEndsContent);
            
            holder.separator2 = (LinearLayout)view.findViewById(R.id.seperLine2);
            
            holder.addressLabel = (TextView)view.findViewById(R.id.txtAddress);
            holder.addressContent = (TextView)view.findViewById(R.id.txtAddressContent);
            
            holder.detailsLayout = (LinearLayout)view.findViewById(R.id.detailsLayout);
            
            holder.overlayInner = (LinearLayout)view.findViewById(R.id.overlayInner);
            
            // Set only when the row is first inflated, so on a recycled view it keeps the position
            // the view was created for.
            holder.position = position;
            view.setTag(holder);
        }
        else
        {
          // A recycled row is reset to its collapsed look before binding; without this it would
          // keep whatever expansion or overlay it showed for an earlier item.
          holder = (MeetingViewHolder)view.getTag();
          holder.detailsLayout.getLayoutParams().height = 0;
          holder.detailsLayout.requestLayout();
          holder.detailsLayout.setVisibility(View.GONE);
          holder.dotsIcon.setVisibility(View.VISIBLE);
          holder.overlayInner.setVisibility(View.GONE);
        }

        holder.separator.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
        // An alpha of 0.2 turns the separator into a faint line drawn in the background color.
        holder.separator.setAlpha((float)0.2);
        
        holder.separator2.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));
        holder.separator2.setAlpha((float)0.2);
        
        // Label text comes from stored preferences rather than from resources; the end-time and
        // address labels below work the same way.
        String withLabelText = AppUtils.getStringPreference("menu_label_209", activity);
        holder.withLabel.setText(withLabelText);
        holder.withLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        
        String employee = items.get(position).get("meet_emp_name").toString().trim();
        holder.withContent.setText(employee);
        holder.withContent.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        
        String endTimeLabel = AppUtils.getStringPreference("menu_label_210", activity);
        holder.endsLabel.setText(endTimeLabel);
        holder.endsLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        
        // The timestamp is stored as a string and parsed with Long.valueOf, so a non-numeric value
        // throws NumberFormatException.
        String dateTime = AppUtils.formatDate(Long.valueOf(items.get(position).get("meet_start_timestamp").toString()));
        holder.date.setText(dateTime);
        holder.date.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));
    
        String time = AppUtils.formatTime(Long.valueOf(items.get(position).get("meet_start_timestamp").toString()));
        holder.time.setText(time);
        holder.time.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));
        
        String endTime = AppUtils.formatTime(Long.valueOf(items.get(position).get("meet_end_timestamp").toString()));
        String endDate = AppUtils.formatDate(Long.valueOf(items.get(position).get("meet_end_timestamp").toString()));
        // If the meeting ends on the same formatted date it starts, the end date is blanked, and
        // the "%s  %s" format then yields two spaces followed by the end time.
        if (endDate.equals(dateTime))
        	endDate = "";

        holder.endsContent.setText(String.format("%s  %s", endDate, endTime));
        holder.endsContent.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        String addressLabelText = AppUtils.getStringPreference("menu_label_86", activity);
        holder.addressLabel.setText(addressLabelText);
        holder.addressLabel.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        
        holder.addressContent.setText(AppConfig.ThemeSettings.getBizAddress());
        holder.addressContent.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        // The type name is trimmed and unescaped the same way as headers elsewhere: a backslash
        // before a quote is dropped.
        eventType = items.get(position).get("meet_type_name").toString().trim();
        eventType = eventType.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
        holder.eventName.setText(eventType);
        holder.eventName.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));
        
        // The three icons are calendar at 16 by 14, clock at 14 by 14 and dots at 20 by 4, all
        // tinted with the title color and cached under theme/<theme>.
        imageLoader.loadDrawableAsync(String.format("%s/templates/%s/calendar.svg", AppUtils.getStringPreference("themeUrl", activity), selectedTheme), "calendar.svg", holder.calendarIcon, String.format("theme/%s", selectedTheme), AppConfig.ThemeSettings.getTitleColor(), 16, 14);
        imageLoader.loadDrawableAsync(String.format("%s/templates/%s/clock.svg", AppUtils.getStringPreference("themeUrl", activity), selectedTheme), "clock.svg", holder.clockIcon, String.format("theme/%s", selectedTheme), AppConfig.ThemeSettings.getTitleColor(), 14, 14);
        imageLoader.loadDrawableAsync(String.format("%s/templates/%s/dots.svg", AppUtils.getStringPreference("themeUrl", activity), selectedTheme), "dots.svg", holder.dotsIcon, String.format("theme/%s", selectedTheme), AppConfig.ThemeSettings.getTitleColor(), 20, 4);
        
        return view;
    }


	public static class MeetingViewHolder 
	{
		public TextView date;
		public TextView time;
		public TextView eventName;
		public TextView endsLabel;
        public TextView withLabel;
        public TextView addressLabel;
        public TextView withContent;
        public TextView endsContent;
        public TextView addressContent;
		public LinearLayout separator;
		public LinearLayout separator2;
		public LinearLayout detailsLayout;
		public LinearLayout overlayInner;
		public ImageView calendarIcon;
		public ImageView clockIcon;
		public ImageView dotsIcon;
		public int position;
	}
}
