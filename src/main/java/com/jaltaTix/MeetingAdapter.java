/*
 * Binds meeting slot maps to recycled rows of a caller-chosen layout. Each row shows who the
 * meeting is with, its date, time and type, a choose button, and calendar and clock icons from the
 * current theme. Rows are recycled through a MeetingViewHolder stored as the view tag. Pressing a
 * row's choose button copies that slot into one shared details panel, held in the public
 * detailsPanel and detailsActions fields, which the caller must assign before any button is
 * pressed. The panel's setmeet button and two text views carry the slot's timestamps and ids as
 * tags.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressLint({ "ParserError", "ParserError" })
public class MeetingAdapter extends BaseAdapter {

	// Caches the subviews of one row so a recycled row is rebound without findViewById.
	public static class MeetingViewHolder {
		public int position;
		public TextView dateView;
		public TextView titleView;
		public TextView timeView;
		public TextView chooseButton;
		public ImageView calendarIcon;
		public ImageView clockIcon;
		public TextView withView;
		public RelativeLayout background;

	}

	// Slot maps by position. meet_start_timestamp and meet_end_timestamp must hold whole numbers
	// as text, since they are parsed with Long.valueOf.
	ArrayList<HashMap<String, Object>> meetings = new ArrayList<HashMap<String, Object>>();
	View currentView;
	// Scratch field overwritten on every bind, so it holds only the type name of the last bound
	// row.
	String typeName;
	private Activity activity;
	private static LayoutInflater inflater = null;
	public boolean showDetails = false;
	// Layout inflated for each new row. It must contain every id the holder looks up, because the
	// fields are used without null checks.
	private int itemLayoutId;
	// One details panel serves all rows; each choose click overwrites its contents.
	public LinearLayout detailsPanel;
	public LinearLayout detailsActions;
	public ImageLoader imageLoader;

	public MeetingAdapter(Activity a, ArrayList<HashMap<String, Object>> m,
			int aItemLayoutId) {
		activity = a;
		meetings = m;
		itemLayoutId = aItemLayoutId;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity);
	}

	@Override
	public int getCount() {
		return meetings.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MeetingViewHolder viewHolder;

		currentView = convertView;
		// Theme name read once per bind and used in both icon paths below.
		String selectedTemplate = ThemeSettings.getThemeName();
		if (currentView == null) {
			currentView = inflater.inflate(itemLayoutId, null);

			viewHolder = new MeetingViewHolder();

			viewHolder.dateView = (TextView) currentView
					.findViewById(R.id.txtDate);
			viewHolder.titleView = (TextView) currentView
					.findViewById(R.id.txtEventName);
			viewHolder.timeView = (TextView) currentView
					.findViewById(R.id.txtTime);
			viewHolder.chooseButton = (TextView) currentView
					.findViewById(R.id.btn_choose);
			viewHolder.calendarIcon = (ImageView) currentView
					.findViewById(R.id.imgCalendar);
			viewHolder.clockIcon = (ImageView) currentView
					.findViewById(R.id.imgClock);
			viewHolder.withView = (TextView) currentView
					.findViewById(R.id.txtWithContent);
			viewHolder.position = position;
			viewHolder.background = (RelativeLayout) currentView
					.findViewById(R.id.cellContainerBackground);

			currentView.setTag(viewHolder);
		} else {
			viewHolder = (MeetingViewHolder) currentView.getTag();
		}

		String withName = meetings.get(position).get("meet_emp_name")
				.toString().trim();

		viewHolder.withView.setText(withName);
		viewHolder.withView.setTextColor(Color.parseColor(ThemeSettings
				.getSubtitleColor()));

		// The same start timestamp is formatted twice by AppUtils, once as a date and once as a
		// time.
		String dateStr = AppUtils.formatDate(Long.valueOf(meetings
				.get(position).get("meet_start_timestamp").toString()));

		viewHolder.dateView.setText(dateStr);
		viewHolder.dateView.setTextColor(Color.parseColor(ThemeSettings
				.getMainColor()));

		String timeStr = AppUtils.formatTime(Long.valueOf(meetings
				.get(position).get("meet_start_timestamp").toString()));
		viewHolder.timeView.setText(timeStr);
		viewHolder.timeView.setTextColor(Color.parseColor(ThemeSettings
				.getMainColor()));

		typeName = meetings.get(position).get("meet_type_name").toString()
				.trim();
		// Unescapes quotes, so Cut \'n style becomes Cut 'n style.
		typeName = typeName.replaceAll("\\\\'", "'");
		typeName = typeName.replaceAll("\\\\\"", "\"");
		viewHolder.titleView.setText(typeName);
		viewHolder.titleView.setTextColor(Color.parseColor(ThemeSettings
				.getMainColor()));

		viewHolder.chooseButton.setText(AppUtils.getStringPreference(
				"menu_label_152", activity));
		viewHolder.chooseButton.setBackgroundResource(R.drawable.rounded_text);
		viewHolder.chooseButton.getBackground().setColorFilter(
				Color.parseColor(ThemeSettings.getMainColor()),
				PorterDuff.Mode.SRC_IN);
		viewHolder.chooseButton.setTextColor(Color.parseColor(ThemeSettings
				.getMainColor()));
		// The tag is updated on every bind, so a recycled button reports the row it currently
		// shows rather than the row it was created for.
		viewHolder.chooseButton.setTag(position);
		viewHolder.background.setBackgroundColor(Color.parseColor(ThemeSettings
				.getCellBackgroundColor()));

		// A new listener replaces the previous one on every bind; it reads the row from the button
		// tag, not from the getView argument.
		viewHolder.chooseButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				int position = (Integer) v.getTag();
				// Hides both panels while their fields are refilled, then shows them again at the
				// end of the click.
				detailsPanel.setVisibility(View.GONE);
				detailsActions.setVisibility(View.GONE);

				TextView dateDetails = (TextView) detailsPanel
						.findViewById(R.id.txtDateDetails);
				TextView timeDetails = (TextView) detailsPanel
						.findViewById(R.id.txtTimeDetails);
				TextView meetingDetails = (TextView) detailsPanel
						.findViewById(R.id.textDetailsMeeting);
				TextView withDetails = (TextView) detailsPanel
						.findViewById(R.id.textDetailsWith);

				EditText request = (EditText) detailsPanel
						.findViewById(R.id.edittextRequest);
				TextView setmeet = (TextView) detailsPanel
						.findViewById(R.id.btn_setmeet);

				dateDetails.setText(AppUtils.formatDate(Long.valueOf(meetings
						.get(position).get("meet_start_timestamp").toString())));
				// Shows start and end as a range, such as 10:00 - 10:30, using AppUtils.formatTime
				// for both ends.
				timeDetails
						.setText(String.format("%s - %s", AppUtils.formatTime(Long
								.valueOf(meetings.get(position)
										.get("meet_start_timestamp").toString())), AppUtils.formatTime(Long
								.valueOf(meetings.get(position)
										.get("meet_end_timestamp").toString()))));

				meetingDetails.setText(meetings.get(position)
						.get("meet_type_name").toString());
				withDetails.setText(meetings.get(position).get("meet_emp_name")
						.toString());

				// Clears any request text typed for a previously chosen slot.
				request.setText("");

				// Packs both raw timestamps as start,end on the setmeet button; for example, 100
				// and 200 give the tag 100,200.
				setmeet.setTag(String.format("%s,%s", meetings.get(position)
						.get("meet_start_timestamp"), meetings.get(position)
						.get("meet_end_timestamp")));

				// The type and employee ids are stored as tags on the two text views, next to the
				// names they show.
				meetingDetails.setTag(meetings.get(position).get("meet_type_id")
						.toString());
				withDetails.setTag(meetings.get(position).get("meet_emp_id")
						.toString());

				detailsPanel.setVisibility(View.VISIBLE);
				detailsActions.setVisibility(View.VISIBLE);
			}
		});
		// Loads calendar.svg from the templates folder of the current theme, passing the main
		// colour and a 16 by 14 size; the clock icon below uses 14 by 14.
		imageLoader.loadDrawableAsync(
				String.format("%s/templates/%s/calendar.svg",
						AppUtils.getStringPreference("themeUrl",
								activity), selectedTemplate), "calendar.svg",
				viewHolder.calendarIcon, String.format("theme/%s",
						selectedTemplate),
				ThemeSettings.getMainColor(), 16, 14);

		imageLoader.loadDrawableAsync(String.format("%s/templates/%s/clock.svg",
				AppUtils.getStringPreference("themeUrl", activity),
				selectedTemplate), "clock.svg", viewHolder.clockIcon,
				String.format("theme/%s", selectedTemplate),
				ThemeSettings.getMainColor(), 14, 14);

		return currentView;
	}

}
