/*
 * Shows a business's meetings for the current customer as a list and keeps a local tbl_events
 * table in step with the server. onCreateView checks the connection and calls setupViews. When
 * there is no customer outside admin mode, setupViews opens the customer form; otherwise it fills
 * the header and calls loadEvents. loadEvents fetches meetings on a worker thread into the shared
 * events field and posts a code to CalendarHandler, which on the main thread writes them to
 * tbl_events and calls showEventList. Results of the customer and add-event forms return through
 * onActivityResult, which reloads or redraws.
 */
package com.jaltaTix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.global.Utils;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ImageLoader;
import devTools.ServerApi;
import app.device.DeviceInfo;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class Calendar_Fragment extends BizMenuFragment {
	ListView listView;
	ImageLoader imageLoader;
	/**
	 * Header name: a guest label, the stored customer's first name, or in admin mode the owner's
	 * name; only updateHeader sets it.
	 */
	String displayName;

	// Handler SPECIFIC
	private final CalendarHandler handler = new CalendarHandler(this);

	/**
	 * Written by the loadEvents worker thread and read by the handler after code 2; each entry
	 * carries one server meeting as a JSONObject under the key event_data.
	 */
	ArrayList<HashMap<String, Object>> events = new ArrayList<HashMap<String, Object>>();

	MeetingAdapter2 adapter = null;
	/**
	 * Read once when the fragment is built, so a later change to DeviceInfo.deviceId is not seen;
	 * used in the customer query and the meetings request.
	 */
	String customerId = DeviceInfo.deviceId;
	final int viewType;

	public Calendar_Fragment() {
		viewType = 2;
	}

	/**
	 * Turns a JSON value into SQL text: null or JSONObject.NULL gives the literal NULL, trimmed
	 * text that parses as a long is used bare, and anything else is quoted with sqlEscapeString.
	 * For example " 42 " gives 42, "4.5" gives '4.5' because parseLong rejects decimals, and a
	 * 20-digit number is quoted because it overflows long.
	 */
	private static String toSqlNumber(Object value) {
		if (value == null || value == JSONObject.NULL)
			return "NULL";
		String text = value.toString().trim();
		try {
			Long.parseLong(text);
			return text;
		} catch (NumberFormatException e) {
			return DatabaseUtils.sqlEscapeString(text);
		}
	}

	private static class CalendarHandler extends Handler {
		private final WeakReference<Calendar_Fragment> fragmentRef;

		public CalendarHandler(Calendar_Fragment fragment) {
			fragmentRef = new WeakReference<Calendar_Fragment>(fragment);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			Calendar_Fragment fragment = fragmentRef.get();
			// An answer that arrives after the screen was left finds no activity: it is dropped.
			if (fragment != null && fragment.getActivity() != null) {

				// Code 0 comes from loadEvents when the fetch throws; errorMessage was set on the
				// worker thread before the post.
				if (msg.what == 0) {
					AppUtils.showToast(fragment.activity, (ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id), fragment.errorMessage, "error");
					((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if (msg.what == 1) {
					fragment.showEventList();
				}

				if (msg.what == 2) {
					try {
						List<String> eventIds = new ArrayList<String>();
						// Only the first entry is checked for event_data; a first entry without
						// it means the customer has no meetings, and the stored list is shown.
						if (fragment.events.isEmpty() || fragment.events.get(0).get("event_data") == null) {
							fragment.showEventList();
						} else {
							// Each meeting's JSON fields are copied into a map and then upserted;
							// a missing meet_id, meet_emp_name, meet_type_name or meet_cust_name
							// gives a NullPointerException, which the catch below turns into
							// leaving the screen.
							for (int i = 0; i < fragment.events.size(); i++) {
								JSONObject json_event = (JSONObject) fragment.events.get(i).get("event_data");
								Iterator<String> iter = json_event.keys();
								HashMap<String, Object> hm = new HashMap<String, Object>();
								while (iter.hasNext()) {
									String key = iter.next();
									hm.put(key, json_event.get(key));
								}
								eventIds.add(toSqlNumber(hm.get("meet_id")));
								fragment.errorMessage = hm.get("meet_id").toString();
								// Ids go through toSqlNumber and text through sqlEscapeString,
								// while bizId is inlined as it stands. The timestamps use
								// String.valueOf, so a missing one is stored as the quoted text
								// null instead of throwing. insert or replace overwrites any row
								// that clashes on a unique key of tbl_events.
								String q = String
										.format("insert or replace into tbl_events (meet_id, meet_biz_id, meet_emp_id , meet_emp_name , meet_type_id , meet_type_name , meet_start_timestamp , meet_end_timestamp, meet_cust_name) values (%s,%s,%s,%s,%s,%s,%s,%s,%s)",
												toSqlNumber(hm.get("meet_id")), fragment.bizId, toSqlNumber(hm.get("meet_emp_id")),
												DatabaseUtils.sqlEscapeString(hm.get("meet_emp_name").toString()), toSqlNumber(hm.get("meet_type_id")),
												DatabaseUtils.sqlEscapeString(hm.get("meet_type_name").toString()),
												DatabaseUtils.sqlEscapeString(String.valueOf(hm.get("meet_start_timestamp"))),
												DatabaseUtils.sqlEscapeString(String.valueOf(hm.get("meet_end_timestamp"))),
												DatabaseUtils.sqlEscapeString(hm.get("meet_cust_name").toString()));
								fragment.sqlRunner.executeSql(q);
							}
							// Runs after every insert, so it removes only this business's rows
							// whose meet_id the server did not send; for ids 5 and 7, keptIds is
							// "5,7" and every other row of bizId is deleted.
							if (eventIds.size() > 0) {
								String keptIds = AppUtils.joinWithSeparator(eventIds, ",");
								fragment.sqlRunner.executeSql(String.format(
										"delete from tbl_events where meet_id not in (%s) and meet_biz_id=%s",
										keptIds, fragment.bizId));
							}
							fragment.showEventList();
						}
					} catch (Exception e) {
						((BaseActivity) fragment.getActivity()).dismissProgress();
						// Any failure while storing closes the progress dialog and leaves the
						// screen.
						e.printStackTrace();
						((BaseActivity) fragment.getActivity()).goBack(true);
					}
				}
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Sets up the add-event button and the customer header, then either asks
	 * for a customer or loads the events.
	 */
	private void setupViews() {
		// Created first because both the add button and updateHeader, called at the end of this
		// method, load images through it.
		imageLoader = new ImageLoader(activity);
		setHeaderTitle(AppUtils.getStringPreference("menu_label_231", activity));
		TextView textView = (TextView) rootView.findViewById(R.id.textAddEvent);
		textView.setText(AppUtils.getStringPreference("menu_label_208", activity));
		textView.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

		RelativeLayout addEventLayout = (RelativeLayout) rootView.findViewById(R.id.addEventLayout);
		addEventLayout.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));

		ImageView imageView = (ImageView) rootView.findViewById(R.id.imgButtonAddEvent);
		// The add button is used only if the layout has it; in admin mode it is hidden, though its
		// click handler is still set.
		if (imageView != null) {
			if (AppConfig.ThemeSettings.isAdminMode())
				imageView.setVisibility(View.GONE);

			String imagePath = String.format("%s/templates/%s/add.svg", AppUtils.getStringPreference("themeUrl", activity), AppConfig.ThemeSettings.getThemeName());
			imageLoader.loadDrawableAsync(imagePath, "add.svg", imageView, String.format("theme/%s", AppConfig.ThemeSettings.getThemeName()),
					AppConfig.ThemeSettings.getTextColor(), 25, 25);

			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Offline shows an error toast. Without a customer outside admin mode, the
					// customer form opens first. Otherwise the add-event form opens with request
					// code 1, started from the fragment so its result reaches onActivityResult
					// here.
					if (!AppUtils.isNetworkAvailable(activity))
						AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
								AppUtils.getStringPreference("menu_label_230", activity), "error");
					else {
						if (!new Utils(activity).hasCustomer() && !AppConfig.ThemeSettings.isAdminMode()) {
							openCustomerPopup();
						} else {
							Intent actionIntent = new Intent(activity, ActionPopUp.class);
							Bundle bundle = new Bundle();
							bundle.putString("Label", AppUtils.getStringPreference("menu_label_215", activity));
							bundle.putString("Layout", "addevent");
							actionIntent.putExtras(bundle);
							Calendar_Fragment.this.startActivityForResult(actionIntent, 1);
							activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
						}
					}
				}
			});
		}

		// The guest branch closes the progress dialog itself, since no loadEvents runs to reach
		// showEventList.
		if (!new Utils(activity).hasCustomer() && !AppConfig.ThemeSettings.isAdminMode()) {
			updateHeader(true);
			((BaseActivity) getActivity()).dismissProgress();
			openCustomerPopup();
		} else {
			updateHeader(false);
			loadEvents();
		}
	}

	private void updateHeader(boolean guestFlag) {
		TextView textView = (TextView) rootView.findViewById(R.id.textLabel);
		textView.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		ImageView imgCustomer = (ImageView) rootView.findViewById(R.id.imgCustBox);

		if (AppConfig.ThemeSettings.isAdminMode())
			imgCustomer.setVisibility(View.GONE);

		if (guestFlag) {
			displayName = AppUtils.getStringPreference("menu_label_233", activity);
		} else {
			// bizId is inlined unquoted and customerId is quoted.
			Cursor cursor = sqlRunner.query(String.format("SELECT * FROM tbl_Customers where cust_biz_id=%s and cust_id='%s'",
					AppConfig.ThemeSettings.getBizId(), customerId));

			// If no customer row matches, displayName keeps its previous value.
			if (cursor.getCount() > 0) {
				displayName = cursor.getString(cursor.getColumnIndex("cust_first_name"));

				if (!AppUtils.isEmptyOrNull(cursor.getString(cursor.getColumnIndex("cust_pic")))) {
					try {
						// The stored picture name has user_ replaced by user_big_ in both
						// arguments to resolveImageUrl, so user_17.jpg becomes user_big_17.jpg; it
						// loads at 200 by 200 under the business's customers folder with a
						// placeholder.
						imageLoader.loadImageWithPlaceholder(
								AppUtils.resolveImageUrl(
										String.format(
												"%s/cust_pic/%s/%s",
												AppUtils.getStringPreference("paptapUrl", activity),
												AppConfig.ThemeSettings.getBizId(),
												cursor.getString(cursor.getColumnIndex("cust_pic")).replace("user_",
														"user_big_")),
										cursor.getString(cursor.getColumnIndex("cust_pic")).replace("user_",
												"user_big_")), activity, imgCustomer,
								String.format("customers/%s", AppConfig.ThemeSettings.getBizId()), 200, 200,
								R.drawable.nopicture);
					} catch (Exception e) {
						if (e.getMessage() != null)
							Log.e("error", e.getMessage());
					}
				}
			}
			cursor.close();
		}

		if (AppConfig.ThemeSettings.isAdminMode()) {
			displayName = AppConfig.ThemeSettings.getOwnerName();
		}
		textView.setText(String.format("%s %s", AppUtils.getStringPreference("menu_label_232", activity), displayName));
	}

	private void loadEvents() {
		// The network call runs off the main thread, and results reach the UI only through handler
		// codes; offline posts 1, so the list is shown without a fetch.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (AppUtils.isNetworkAvailable(activity)) {
						events = ServerApi.getCustomerMeetings(bizId, customerId, activity);
						try {
							// Three theme icons are fetched ahead into the theme/<name> folder; a
							// failure here is only printed and does not stop code 2.
							String themeName = AppConfig.ThemeSettings.getThemeName();
							String drawableUrl = String.format("%s/templates/%s/dots.svg",
									AppUtils.getStringPreference("themeUrl", activity), themeName);
							imageLoader.downloadInBackground(drawableUrl, String.format("theme/%s", themeName));
							drawableUrl = String.format("%s/templates/%s/calendar.svg",
									AppUtils.getStringPreference("themeUrl", activity), themeName);
							imageLoader.downloadInBackground(drawableUrl, String.format("theme/%s", themeName));
							drawableUrl = String.format("%s/templates/%s/clock.svg",
									AppUtils.getStringPreference("themeUrl", activity), themeName);
							imageLoader.downloadInBackground(drawableUrl, String.format("theme/%s", themeName));
						} catch (Exception e) {
							e.printStackTrace();
						}
						handler.sendEmptyMessage(2);
					} else {
						handler.sendEmptyMessage(1);
					}
				} catch (Exception e) {
					// Any failure in the fetch sets the error text before posting 0, which shows
					// it and leaves the screen.
					errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
					handler.sendEmptyMessage(0);
				}
			}
		});
		thread.start();
	}

	private void openCustomerPopup() {
		Intent actionIntent = new Intent(activity, ActionPopUp.class);
		Bundle bundle = new Bundle();
		bundle.putString("Label", AppUtils.getStringPreference("menu_label_108", activity));
		bundle.putString("Layout", "customers");
		actionIntent.putExtras(bundle);
		// Started from the fragment (request code 2), so the form's result comes to this
		// fragment's onActivityResult.
		startActivityForResult(actionIntent, 2);
		activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
	}

	private void showEventList() {
		// Rows come from AppConfig.ThemeSettings.getEvents(), not from the events field, so this
		// draws whatever that source holds whether or not a fetch succeeded.
		adapter = new MeetingAdapter2(activity, AppConfig.ThemeSettings.getEvents(), R.layout.event_selector);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
				toggleDetails(parent, view);
			}
		});
		((BaseActivity) getActivity()).dismissProgress();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Branches on resultCode, not requestCode. 123 means the customer form saved a customer,
		// so the header and events are reloaded; 2 redraws the list; 3 shows an error toast.
		if (resultCode == 123) {
			updateHeader(false);
			loadEvents();
		}

		if (resultCode == 2) {
			showEventList();
		}

		if (resultCode == 3) {
			AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
					AppUtils.getStringPreference("menu_label_85", activity), "error");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The activity is taken from the inflated view's context, and sqlRunner is built before
		// setupViews because updateHeader queries it.
		rootView = inflater.inflate(R.layout.frame_events, container, false);
		activity = (Activity) rootView.getContext();
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);

		LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
		// Background type "2" tints the overlay; the alpha setting must parse as a float or this
		// throws.
		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getOverlayColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		listView = (ListView) rootView.findViewById(R.id.listBtnList);
		ColorDrawable color = new ColorDrawable(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));
		listView.setDivider(color);

		// A connection status of 0 leaves the screen without setting up views; the root view is
		// still returned.
		if (getConnectionStatus() != 0) {
			readArguments();
			setupViews();
		} else
			((BaseActivity) getActivity()).goBack(true);

		return rootView;
	}

	@Override
	public void onPause() {
		// WebView.onPause is called through reflection on each of the two inherited web views; a
		// failure is logged only when it carries a message and does not stop the other call or
		// super.onPause.
		if (webView != null) {
			try {
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
						.invoke(webView, (Object[]) null);
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e("error", e.getMessage());
			}
		}

		if (videoWebView != null) {
			try {
				Class.forName("android.webkit.WebView").getMethod("onPause", (Class[]) null)
						.invoke(videoWebView, (Object[]) null);
			} catch (Exception e) {
				if (e.getMessage() != null)
					Log.e("error", e.getMessage());
			}
		}

		super.onPause();
	}

}
