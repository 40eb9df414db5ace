/*
 * Supplies list rows for push messages, each row built from a map whose "push_sent_time" and
 * "push_message" entries fill a time line and a message line. getView reuses recycled rows through
 * a ViewHolder stored as the row's tag, applies theme colours, turns the UTC send time into local
 * date and time text, and strips backslashes before quotes in the message.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;
import devTools.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({"ParserError", "ParserError"})
public class PushMessageAdapter extends BaseAdapter
{
	private Activity activity;
	private int layoutResId;
	// The constructor stores the caller's list itself, not a copy, so getCount and getView read
	// its current contents on every call.
	LinkedList<HashMap<String, Object>> messages = new LinkedList<HashMap<String, Object>>();
	// Static, so each new adapter replaces the inflater shared by all instances with one from its
	// own activity.
	private static LayoutInflater inflater = null;
	View currentView;

	// Both flags start false: hidden explicitly, selectable by the boolean default.
	public boolean selectable, hidden = false;
	public ImageLoader imageLoader;

	public PushMessageAdapter(Activity a, LinkedList<HashMap<String, Object>> messages, int layoutResId)
	{
		this.activity = a;
		this.messages = messages;
		this.layoutResId = layoutResId;
		inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity);
	}

	public int getCount()
	{
		return messages.size();
	}

	public Object getItem(int position)
	{
		return position;
	}

	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup)
	{
		// A recycled row already carries its ViewHolder tag, so findViewById runs only when a row
		// is first inflated.
		currentView = convertView;
		ViewHolder holder;
		if (convertView == null)
		{
			currentView = inflater.inflate(this.layoutResId, null);

			holder = new ViewHolder();
			holder.timeView = (TextView) currentView.findViewById(R.id.txtTime);
			holder.messageView = (TextView) currentView.findViewById(R.id.txtMess);
			holder.cellLayout = (LinearLayout) currentView.findViewById(R.id.cellLayout);
			currentView.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) currentView.getTag();
		}

		// Customize cell
		holder.cellLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getCellBackgroundColor()));

		//Set hiển thị thời gian mập tin
		if(this.messages.get(position).get("push_sent_time") != null)
		{
			//Lấy thời gian mập tin
			String PushTime = this.messages.get(position).get("push_sent_time").toString().trim();

			//Convert từ UTC Time sang thời gian địa phương
			Date tempDate = new Date(); // an unreadable time shows as now, as in the chat
			// The time is read as "yyyy-MM-dd HH:mm:ss" in UTC, then formatted below in the
			// device's default time zone.
			SimpleDateFormat gmtFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			gmtFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {tempDate = gmtFormat.parse(PushTime);}
			catch (ParseException e) {e.printStackTrace();}

			// Date and time layout depends on the country setting
			DateFormat dfDate;
			DateFormat dfTime;
			// A countryId of "1" gives month-first dates and 12-hour time with a marker; any other
			// value gives day-first dates and 24-hour time.
			if (app.device.DeviceInfo.countryId.equals("1"))
			{
				dfDate = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
				dfTime = new SimpleDateFormat("hh:mm a", Locale.getDefault());
			}
			else
			{
				dfDate = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
				dfTime = new SimpleDateFormat("HH:mm", Locale.getDefault());
			}
			// For example, a stored time of 10:00:00 in a UTC+2 zone shows as 12:00 PM when
			// countryId is "1", and as 12:00 otherwise.
			holder.timeView.setText(String.format("%s %s", dfDate.format(tempDate), dfTime.format(tempDate)));

			holder.timeView.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		}
		else
			holder.timeView.setText("");

		if(this.messages.get(position).get("push_message") != null)
		{
			//Lay noi dung mesage
			String PushMessage = this.messages.get(position).get("push_message").toString().trim();

			//Isolate sasslash if have
			PushMessage = PushMessage.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

			// By now each \' or \" has become a bare quote; other backslashes stay.
			holder.messageView.setText(PushMessage);
			holder.messageView.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		}
		else
			holder.messageView.setText("");

		return currentView;
	}

	// Caches a row's three child views so a recycled row can be refilled without new lookups.
	public static class ViewHolder
	{
		public LinearLayout cellLayout;
		public TextView timeView;
		public TextView messageView;
	}
}
