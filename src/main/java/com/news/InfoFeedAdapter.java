/*
 * Fills a list with news rows, each a string map read by the keys headLine, story_short,
 * tap_likes, recordID and bizID. getView inflates or reuses a row through InfoViewHolder, shows
 * the unescaped text and sets the like icon from the local tbl_like table. Tapping share builds a
 * link from the stored base URL, business id and record id and passes it to AppUtils.shareMessage.
 * Tapping like saves the row's views and next action in shared fields, calls the server on a new
 * thread, writes the action to tbl_like, then messages likeHandler, which shows the returned
 * count, swaps the icon and flips likeState.
 */
package com.news;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;

import java.util.HashMap;
import java.util.LinkedList;

public class InfoFeedAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private LinkedList<HashMap<String, String>> items;
	private Activity activity;
	public Typeface typeface, boldTypeface;
	private DatabaseHelper dbHelper = null;
	/**
	 * Likes text view of the row tapped last; only likeHandler writes to it.
	 */
	private TextView likesView;
	private ImageView likeIcon;
	/**
	 * The tapped row's next action ("1" like, "0" unlike), sent to the server; a successful call flips it.
	 */
	private String likeState = "1";
	/**
	 * Like count returned by the server for the last tap, shown by likeHandler.
	 */
	private String likeCount;
	Thread workerThread = null;

	@SuppressLint("HandlerLeak")
	private Handler likeHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// Writes to the tapped row's views.
				likesView.setText(likeCount);
				// A "1" here means the tap just liked the row, so the liked icon is shown and the
				// next tap will unlike it.
				if (likeState.equals("1")) {
					likeState = "0";
					likeIcon.setBackgroundResource(R.drawable.add_like);
				} else {
					likeState = "1";
					likeIcon.setBackgroundResource(R.drawable.no_like);
				}
			}
		}
	};

	public InfoFeedAdapter(Activity activity, LinkedList<HashMap<String, String>> items) {
		inflater = LayoutInflater.from(activity);
		this.activity = activity;
		this.items = items;
		typeface = Typeface.createFromAsset(this.activity.getAssets(), "fonts/avantgargotitctregular.ttf");
		boldTypeface = Typeface.createFromAsset(this.activity.getAssets(), "fonts/avantgargotitctbold.ttf");
		this.dbHelper = new DatabaseHelper(this.activity);
	}

	/**
	 * Record ids go into SQL as %d, so a non-numeric id throws NumberFormatException rather than
	 * reaching the query.
	 */
	private static long recordIdValue(String recordId) {
		return Long.parseLong(recordId.trim());
	}

	/** Whether the record's last stored action is a like ("1"). */
	private boolean isLiked(String recordId) {
		String sql = String.format("SELECT * FROM tbl_like where like_record_id=%d",recordIdValue(recordId));
		Cursor likeData = this.dbHelper.query(sql);
		boolean liked = likeData.getCount() > 0 && "1".equals(likeData.getString(likeData.getColumnIndex("like_score")));
		likeData.close();
		return liked;
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * Returns the position itself, not the row's map.
	 */
	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View currentView, ViewGroup parent) {
		InfoViewHolder holder;
		if (currentView == null) {
			holder = new InfoViewHolder();
			currentView = inflater.inflate(R.layout.feed_layout_info, parent,
					false);
			holder.likeIcon = (ImageView) currentView.findViewById(R.id.likeIcon);
			holder.shareIcon = (ImageView) currentView.findViewById(R.id.shareIcon);

			holder.header = (TextView) currentView.findViewById(R.id.feedHeader);
			holder.body = (TextView) currentView.findViewById(R.id.feedBody);
			holder.likes = (TextView) currentView.findViewById(R.id.feedlikes);
			currentView.setTag(holder);
		} else {
			holder = (InfoViewHolder) currentView.getTag();
		}

		// Each row, recycled or not, shows its own record's like state.
		holder.likeIcon.setBackgroundResource(isLiked(items.get(position).get("recordID")) ? R.drawable.add_like : R.drawable.no_like);

		// Each regex matches a backslash before a quote and drops the backslash, so \' becomes '.
		holder.header.setText(items.get(position).get("headLine").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		holder.header.setTypeface(boldTypeface);

		holder.body.setText(items.get(position).get("story_short").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
		holder.body.setTypeface(typeface);

		holder.likes.setText(items.get(position).get("tap_likes"));
		holder.likes.setTypeface(typeface);

		// The tag carries this row's current position to the listener, because a recycled view
		// gets a new position each time getView runs.
		holder.shareIcon.setTag(position);
		holder.shareIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				int position = (Integer) v.getTag();

				String message = items.get(position).get("story_short").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
				String shareUrl = String.format(
						"%s/app/%s/n-%s",
						AppUtils.getStringPreference("paptapUrl", activity),
						items.get(position).get("bizID"),
						items.get(position).get("recordID"));
				String subject = items.get(position).get("headLine").replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
				String shortSubject = subject;
				// A headline longer than 140 characters is cut to its first 139 for the short
				// subject; the full headline stays the subject.
				if (!subject.equals("") && subject.length() > 140) {
					shortSubject = subject.substring(0, (140 - 1));
				}
				AppUtils.shareMessage(activity, subject, message, shortSubject, shareUrl);
			}
		});

		holder.likeIcon.setTag(position);
		// Final copy of this row's likes view, so the listener updates the row that was tapped.
		final TextView rowLikes = holder.likes;
		holder.likeIcon.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				final int position = (Integer) v.getTag();
				// The tapped row's views and its next action: unlike ("0") when liked, like ("1") otherwise.
				likesView = rowLikes;
				likeIcon = (ImageView) v;
				likeState = isLiked(items.get(position).get("recordID")) ? "0" : "1";

				Thread likeThread = new Thread(new Runnable() {
					public void run() {
						try {
							likeCount = ServerApi.setTapLike(items.get(position).get("recordID"), likeState, activity);
							// insert like/unlike status into likes table
							String sql = String.format("REPLACE INTO tbl_like (like_record_id, like_score) VALUES (%d, %s)",recordIdValue(items.get(position).get("recordID")), likeState);
							dbHelper.executeSql(sql);

							// send a message to the handler
							likeHandler.sendEmptyMessage(1);

						} catch (Exception e) {
							// A failed server call or write is only logged; no message is sent, so
							// the icon, count and likeState stay as they were.
							Log.e("set_tap_like Error", e.getMessage());
						}
					}
				});
				likeThread.start();
			}
		});
		return currentView;
	}
}
