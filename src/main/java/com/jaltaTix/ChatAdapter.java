/*
 * Turns a list of chat message maps into rows for a list view. Each row is a sent-side or
 * received-side bubble with text, a time stamp and an avatar, or, at position 0 only, a load-more
 * row. Message maps are read by key (msg_id, msg_sent, msg_text, msg_time, msg_cust_id, cust_pic),
 * and all colours come from ThemeSettings. Clicking the load-more row raises
 * DeviceInfo.defaultLimit by 20. It then replaces the adapter's list with a fresh fetch from
 * ThemeSettings.getChatMessages and asks the list to redraw.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;
import app.device.DeviceInfo;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({ "ParserError", "ParserError" })
public class ChatAdapter extends BaseAdapter {

	// Holds the views of one bubble row; getView fills a new holder on each call and does not
	// store it as the row tag.
	public static class ChatViewHolder {
		public int position;
		public LinearLayout buttonFrame;
		public TextView timeView;
		public TextView messageView;
		public ImageView avatarView;

	}

	// Message maps in display order. The load-more click replaces this list wholesale, so after
	// that click the adapter no longer holds the list passed to its constructor.
	LinkedList<HashMap<String, Object>> messages = new LinkedList<HashMap<String, Object>>();
	View currentView;
	private Activity activity;
	// Static, so every adapter instance shares it, and each constructor overwrites it with an
	// inflater from its own activity.
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;
	public boolean isEnabled;

	public boolean showAvatar = false;

	public ChatAdapter(Activity a, LinkedList<HashMap<String, Object>> m) {
		activity = a;
		messages = m;

		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(activity);

	}

	@Override
	public int getCount() {
		return messages.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the position itself, not the message map; code that needs the data has to read
		// messages directly.
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ChatViewHolder viewHolder;

		// convertView is replaced in both branches below, so each call inflates a fresh row rather
		// than reusing a recycled one.
		currentView = convertView;

		// Only position 0 can become the load-more row. A map with msg_id "-99" at any other
		// position falls through and is drawn as an ordinary chat_user bubble.
		if ((position == 0)
				&& (messages.get(position).get("msg_id").toString()
						.equals("-99"))) {
			currentView = inflater.inflate(R.layout.loadmore, null);
			TextView loadMore = (TextView) currentView
					.findViewById(R.id.txtLoadMore);
			loadMore.setText(AppUtils.getStringPreference(
					"menu_label_110", activity));
			loadMore.setTextColor(Color.parseColor(ThemeSettings
					.getButtonTextColor()));
			loadMore.setBackgroundResource(R.drawable.rounded_transparent);
			// The cast relies on R.drawable.rounded_transparent being a gradient shape drawable;
			// its fill takes the theme main colour while the text uses the button text colour.
			GradientDrawable drawable = (GradientDrawable) loadMore
					.getBackground();
			drawable.setColor(Color.parseColor(ThemeSettings
					.getMainColor()));

			currentView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// This is a static on DeviceInfo, so the raised limit persists after this
					// click.
					DeviceInfo.defaultLimit += 20;
					// Fetches with the customer id stored on the placeholder row. The returned
					// list replaces messages, so the lines below read position 0 of the new list.
					messages = ThemeSettings.getChatMessages(messages.get(position).get("msg_cust_id").toString());

					// Rebuilds the placeholder with empty fields and the same customer id, so it
					// renders as the load-more row again.
					HashMap<String, Object> msg = new HashMap<String, Object>();
					msg.put("msg_id", "-99");
					msg.put("msg_text", "");
					msg.put("msg_sent", "");
					msg.put("msg_time", "");
					msg.put("msg_new", "");
					msg.put("msg_cust_id", messages.get(position).get("msg_cust_id").toString());
					
					// The placeholder is re-added only while chatMessageCount still exceeds the new limit.
					// With chatMessageCount 55 it appears at limit 40 and not at limit 60.
					if (DeviceInfo.chatMessageCount > DeviceInfo.defaultLimit)
						messages.addFirst(msg);
					

					ChatAdapter.this.notifyDataSetChanged();
				}

			});

		}

		else {

			// msg_sent "1" selects the chat_member layout, secondary colours and the business
			// icon; any other value gives chat_user, main-colour styling and the customer picture.
			if (messages.get(position).get("msg_sent").toString().equals("1"))
				currentView = inflater.inflate(R.layout.chat_member, null);
			else
				currentView = inflater.inflate(R.layout.chat_user, null);

			viewHolder = new ChatViewHolder();
			viewHolder.buttonFrame = (LinearLayout) currentView.findViewById(R.id.frameButton);
			viewHolder.timeView = (TextView) currentView.findViewById(R.id.txtTime);
			viewHolder.messageView = (TextView) currentView.findViewById(R.id.txtMess);
			viewHolder.avatarView = (ImageView) currentView.findViewById(R.id.imgButton);
			viewHolder.position = position;

			// Each part is filled only if its view exists in the inflated layout and the map has a
			// value, so a layout may omit the time or avatar view.
			if ((viewHolder.messageView != null)
					&& (messages.get(position).get("msg_text") != null)) {

				String messageContent = messages.get(position).get("msg_text")
						.toString().trim();
				// Turns escaped quotes back into plain ones: it\'s becomes it's, and \"hi\"
				// becomes "hi".
				messageContent = messageContent.replaceAll("\\\\'", "'");
				messageContent = messageContent.replaceAll("\\\\\"", "\"");

				viewHolder.messageView.setText(messageContent);

				if (messages.get(position).get("msg_sent").toString()
						.equals("1")) {
					viewHolder.messageView.setTextColor(Color
							.parseColor(ThemeSettings.getSecondaryTextColor()));
					// SRC_IN keeps the shape of the bubble background and replaces its colour with
					// the theme colour.
					viewHolder.messageView.getBackground().setColorFilter(
							Color.parseColor(ThemeSettings.getSecondaryBackgroundColor()),
							PorterDuff.Mode.SRC_IN);
				} else {
					viewHolder.messageView.setTextColor(Color
							.parseColor(ThemeSettings.getButtonTextColor()));
					viewHolder.messageView.getBackground().setColorFilter(
							Color.parseColor(ThemeSettings.getMainColor()),
							PorterDuff.Mode.SRC_IN);
				}

				// Registers the bubble with the activity, so a long press opens the activity's
				// context menu.
				activity.registerForContextMenu(viewHolder.messageView);

			}

			if ((viewHolder.timeView != null)
					&& (messages.get(position).get("msg_time") != null)) {

				String time = messages.get(position).get("msg_time").toString()
						.trim();

				Date date = new Date();
				SimpleDateFormat dateFormatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				// Stored times are read as UTC, but the output formatters below keep the device's
				// default zone. A stored 14:05:00 therefore shows as 16:05 on a device two hours
				// ahead of UTC.
				dateFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
				// If parsing fails, date stays the current time, as in the contact list.
				try {
					date = dateFormatter.parse(time);

				} catch (ParseException e) {
					e.printStackTrace();
				}

				DateFormat dateFormat = null;
				DateFormat timeFormat = null;

				// countryId "1" gives month-first dates with a 12-hour clock (16:05 shows as 04:05
				// PM); any other id gives day-first dates with a 24-hour clock.
				if (DeviceInfo.countryId
						.equals("1")) {

					dateFormat = new SimpleDateFormat("MM/dd/yyyy",
							Locale.getDefault());
					timeFormat = new SimpleDateFormat("hh:mm a",
							Locale.getDefault());
				} else {
					dateFormat = new SimpleDateFormat("dd/MM/yyyy",
							Locale.getDefault());
					timeFormat = new SimpleDateFormat("HH:mm",
							Locale.getDefault());

				}

				viewHolder.timeView.setText(String.format("%s %s",
						dateFormat.format(date), timeFormat.format(date)));

				viewHolder.timeView.setTextColor(Color.parseColor(ThemeSettings
						.getSubtitleColor()));
			}

			if (viewHolder.avatarView != null) {

				if (messages.get(position).get("msg_sent").toString()
						.equals("1")) {

					try {
						// Sent messages show the business icon, built from the base URL in string
						// preferences plus /icon/ and the icon name, at 30 by 30 with nopicture as
						// the placeholder.
						imageLoader.loadImageWithPlaceholder(
								AppUtils.resolveImageUrl(String.format(
										"%s/icon/%s",
										AppUtils.getStringPreference(
												"paptapUrl",
												activity), ThemeSettings.getBizIcon()), ThemeSettings.getBizIcon()),
										activity,
										viewHolder.avatarView,
										String.format("customers/%s",
												ThemeSettings.getBizId()),
										30, 30, R.drawable.nopicture);
					} catch (Exception e) {
						// A failed load is printed and skipped, leaving the avatar view as
						// inflated.
						e.printStackTrace();

					}
				} else {
					// Received messages with a blank customer id keep the inflated avatar.
					if (!messages.get(position).get("msg_cust_id").toString()
							.trim().equals("")) {

						try {
							// cust_pic names are switched to their large variant before loading,
							// so user_12.jpg requests user_big_12.jpg; the same name is also
							// passed as the second argument of resolveImageUrl.
							imageLoader
									.loadImageWithPlaceholder(
											AppUtils.resolveImageUrl(
													String.format(
															"%s/cust_pic/%s/%s",
															AppUtils.getStringPreference(
																	"paptapUrl",
																	activity),
															ThemeSettings
																	.getBizId(),
															messages.get(
																	position)
																	.get("cust_pic")
																	.toString()
																	.replace(
																			"user_",
																			"user_big_")),
													messages.get(position)
															.get("cust_pic")
															.toString()
															.replace(
																	"user_",
																	"user_big_")),
											activity, viewHolder.avatarView,
											String.format("customers/%s",
													ThemeSettings.getBizId()), 30, 30,
											R.drawable.nopicture);
						} catch (Exception e) {
							e.printStackTrace();

						}
					}
				}

			}

		}
		// Returns the newly inflated row; for the load-more row this is the loadmore layout with
		// its click listener.
		return currentView;
	}

}
