/*
 * Shows one customer's chat thread and keeps it current by polling. onCreateView checks the
 * connection, reads arguments and calls setupChat, which records the customer id and fetches the
 * thread on a worker thread. ChatHandler then stores the messages, and loadMessages rebuilds the
 * list from the stored copy. While resumed, pollTask refetches every five seconds, and the handler
 * reloads only when the stored checksum has changed. Sending appends a local row at once; a worker
 * thread then posts the text, and the handler stores and reloads the thread.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.DatabaseHelper;
import devTools.ServerApi;
import app.device.DeviceInfo;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.TimeZone;

public class Chat_Fragment extends BizMenuFragment {

	/**
	 * Static handler holding the fragment weakly; codes are 0 error and leave, 1 first load, 2
	 * poll check, 3 after a send.
	 */
	private final ChatHandler handler = new ChatHandler(this);

	/**
	 * Checksum of the thread as last shown, sent to the server with each fetch and compared with
	 * the stored checksum after polls; it stays "0" until setupChat reads the stored one.
	 */
	public String lastChecksum = "0";

	/**
	 * Filled by worker threads from getChatMessages and saved on the main thread for codes 1 and
	 * 3; polls save their own result directly and do not touch it.
	 */
	ArrayList<HashMap<String, Object>> messages = new ArrayList<HashMap<String, Object>>();
	LinkedList<HashMap<String, Object>> messageList = null;
	ListView listView;
	ChatAdapter chatAdapter = null;
	Handler pollHandler = new Handler();
	/**
	 * Every 5000 ms a thread checks the network and, if online, fetches and stores the thread's
	 * messages, then posts 2 so the checksum compare runs on the main thread. It reschedules itself
	 * whether or not the network is up. onResume starts it; removeCallbacks in onPause drops every
	 * pending post of it.
	 */
	Runnable pollTask = new Runnable() {
		@Override
		public void run() {

			Thread chatThread = new Thread(new Runnable() {
				@Override
				@SuppressLint("FloatMath")
				public void run() {
					try {
						// Unlike the first load, a poll saves on the worker thread and posts only
						// 2, so the main thread just compares checksums.
						if (AppUtils.isNetworkAvailable(activity)) {
							((BaseActivity) activity).appState.saveMessages(ServerApi.getChatMessages(
									AppConfig.ThemeSettings.getBizId(), custId, lastChecksum, activity, ""), activity);
							handler.sendEmptyMessage(2);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			chatThread.start();
			// Rescheduled right after the worker starts, not after it ends, so a slow fetch can
			// overlap the next one.
			pollHandler.postDelayed(this, 5000);
		}
	};

	/**
	 * Styles the message bar and send button, stores the chat customer and
	 * loads the messages on a background thread.
	 */
	private void setupChat() {
		setHeaderTitle(bizModName);

		listView = (ListView) rootView.findViewById(R.id.listBtnList);

		LinearLayout messagetype = (LinearLayout) rootView.findViewById(R.id.messagetype);
		messagetype.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getHighlightColor()));

		final EditText textBox = (EditText) rootView.findViewById(R.id.textBox);
		textBox.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
		textBox.getBackground().setColorFilter(Color.parseColor(AppConfig.ThemeSettings.getTextColor()), PorterDuff.Mode.SRC_IN);

		TextView btSend = (TextView) rootView.findViewById(R.id.bt_send);
		btSend.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getButtonTextColor()));
		btSend.setText(AppUtils.getStringPreference("menu_label_226", activity));
		btSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				btn_send_chat();
				AppUtils.hideKeyboard(activity.getSystemService(Context.INPUT_METHOD_SERVICE), v.getWindowToken());
			}
		});

		// If readArguments left custId null, it falls back to this device's id, which is then
		// stored as chat_cust_id.
		if (custId == null)
			custId = DeviceInfo.deviceId;

		AppUtils.savePreference("chat_cust_id", custId, activity);

		LinearLayout shade = (LinearLayout) activity.findViewById(R.id.shade);
		if (shade != null)
			shade.setVisibility(View.GONE);

		// loadMessages compares DeviceInfo.chatMessageCount against this limit to decide whether to add the
		// top marker row.
		DeviceInfo.defaultLimit = 20;
		Thread chatThread = new Thread(new Runnable() {
			@Override
			@SuppressLint("FloatMath")
			public void run() {
				if (!AppUtils.isNetworkAvailable(activity)) {
					errorMessage = AppUtils.getStringPreference("menu_label_230", activity);
					handler.sendEmptyMessage(0);
				} else {
					// The stored checksum is read before the fetch and sent with it. If the fetch
					// throws, messages keeps its earlier value and 1 is still posted, so the
					// stored thread is shown.
					lastChecksum = ((BaseActivity) activity).appState.getChecksum(custId);
					try {
						messages = ServerApi.getChatMessages(AppConfig.ThemeSettings.getBizId(), custId, lastChecksum, activity,"");
					} catch (Exception e) {
						e.printStackTrace();
					}
					handler.sendEmptyMessage(1);
				}
			}
		});
		chatThread.start();
	}

	/**
	 * Rebuilds the adapter from the stored messages of custId. When chatMessageCount exceeds defaultLimit, a
	 * row with msg_id "-99" and empty fields is placed first.
	 */
	private void loadMessages() {
		messageList = AppConfig.ThemeSettings.getChatMessages(custId);
		HashMap<String, Object> hmAd = new HashMap<String, Object>();
		hmAd.put("msg_id", "-99");
		hmAd.put("msg_text", "");
		hmAd.put("msg_sent", "");
		hmAd.put("msg_time", "");
		hmAd.put("msg_new", "");
		hmAd.put("msg_cust_id", custId);

		if (DeviceInfo.chatMessageCount > DeviceInfo.defaultLimit)
			messageList.addFirst(hmAd);
		chatAdapter = new ChatAdapter(activity, messageList);

		listView.setAdapter(chatAdapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int scrollState) {
				// While scrolling, isEnabled is set; on stop it is cleared and the rows are redrawn.
				if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					chatAdapter.isEnabled = true;
				else {
					chatAdapter.isEnabled = false;
					chatAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
		// Scrolls to the last row after each rebuild.
		if (listView.getCount() > 0) {
			listView.setSelection(listView.getCount() - 1);
		}
		((BaseActivity) getActivity()).dismissProgress();
	}

	/**
	 * Does nothing for empty or null text. The box is cleared before the network check, so when
	 * offline the text is not kept and a toast is shown.
	 */
	public void btn_send_chat() {
		EditText textBox = (EditText) rootView.findViewById(R.id.textBox);
		final String message = textBox.getText().toString();
		if (!AppUtils.isEmptyOrNull(message)) {
			textBox.setText("");
			if (!AppUtils.isNetworkAvailable(activity))
				AppUtils.showToast(activity, (ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
						AppUtils.getStringPreference("menu_label_15", activity), "error");
			else {
				// The local row's time is the current UTC time as yyyy-MM-dd HH:mm:ss; msg_sent is
				// "1" in admin mode and "0" otherwise.
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
				final String serverTime = String.format("%s", dateFormat.format(new Date()));
				String flag = "0";
				if (AppConfig.ThemeSettings.isAdminMode())
					flag = "1";
				// Push into listview
				HashMap<String, Object> hashMap = new HashMap<String, Object>();
				// The picture is looked up by DeviceInfo.deviceId, not by custId.
				String custPic = sqlRunner.getFirstValue(String.format("select cust_pic from tbl_customers where cust_id='%s'",
						DeviceInfo.deviceId));
				hashMap.put("msg_id", "0");
				hashMap.put("msg_text", message);
				hashMap.put("msg_sent", flag);
				hashMap.put("msg_time", serverTime);
				hashMap.put("msg_new", "");
				hashMap.put("msg_cust_id", custId);
				hashMap.put("cust_pic", custPic);
				// Appended straight to the adapter's list so the message shows before the server
				// answers; code 3 later rebuilds the list from the stored thread.
				chatAdapter.messages.addLast(hashMap);
				chatAdapter.notifyDataSetChanged();
				listView.setSelection(listView.getCount() - 1);
				// Submit to server now on background thread
				Thread chatThread = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (AppUtils.isNetworkAvailable(activity)) {
								// The text goes as the last argument of getChatMessages, and code
								// 3 stores the result.
								lastChecksum = ((BaseActivity) activity).appState.getChecksum(custId);
								messages = ServerApi.getChatMessages(AppConfig.ThemeSettings.getBizId(), custId,
										lastChecksum, activity,message);
								handler.sendEmptyMessage(3);
							} else {
								AppUtils.showToast(activity,
										(ViewGroup) activity.findViewById(R.id.custom_toast_layout_id),
										AppUtils.getStringPreference("menu_label_15", activity), "error");
							}
						} catch (Exception e) {
							// A failure here sets the error text and posts 0, which also leaves
							// the chat.
							errorMessage = AppUtils.getStringPreference("menu_label_85", activity);
							handler.sendEmptyMessage(0);
						}
					}
				});
				chatThread.start();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.frame_chat, container, false);
		activity = (Activity) rootView.getContext();
		layoutInflater = inflater;
		sqlRunner = new DatabaseHelper(activity);

		LinearLayout overlay = (LinearLayout) rootView.findViewById(R.id.overlay);
		if (AppConfig.ThemeSettings.getBackgroundType().equals("2")) {
			overlay.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getOverlayColor()));
			overlay.setAlpha(Float.parseFloat(AppConfig.ThemeSettings.getOverlayAlpha()));
		}

		if (getConnectionStatus() != 0) {
			readArguments();
			setupChat();
		} else
			((BaseActivity) getActivity()).goBack(true);

		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// removeCallbacks drops the next scheduled poll, but a worker already started still runs
		// and may post 2; the handler ignores it once there is no activity.
		pollHandler.removeCallbacks(pollTask);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Polling starts at once on each resume, so setupChat's first load may run alongside the
		// first poll.
		pollHandler.postDelayed(pollTask, 0);
	}

	private static class ChatHandler extends Handler {
		private final WeakReference<Chat_Fragment> fragmentRef;

		public ChatHandler(Chat_Fragment fragment) {
			fragmentRef = new WeakReference<Chat_Fragment>(fragment);
		}

		@Override
		public void handleMessage(android.os.Message msg) {
			Chat_Fragment fragment = fragmentRef.get();
			// A poll or send answering after the chat was left finds no activity: it is dropped.
			if (fragment != null && fragment.getActivity() != null) {

				if (msg.what == 0) {
					AppUtils.showToast(fragment.activity,
							(ViewGroup) fragment.activity.findViewById(R.id.custom_toast_layout_id),
							fragment.errorMessage, "error");
					((BaseActivity) fragment.getActivity()).dismissProgress();
					((BaseActivity) fragment.getActivity()).goBack(true);
				}
				if (msg.what == 1) {
					// Stores the first fetch, then builds the list from the stored thread; any
					// failure is printed and the list is not built.
					try {
						((BaseActivity) fragment.getActivity()).appState.saveMessages(fragment.messages, fragment.activity);
						fragment.loadMessages();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (msg.what == 2) {
					// Reloads only when the stored checksum differs from the one last shown;
					// lastChecksum is updated after loadMessages, so the next poll compares
					// against what is now displayed.
					String newChecksum = ((BaseActivity) fragment.getActivity()).appState
							.getChecksum(fragment.custId);
					if (!newChecksum.equals(fragment.lastChecksum)) {
						fragment.loadMessages();
						fragment.lastChecksum = newChecksum;
					}
				}
				if (msg.what == 3) {
					((BaseActivity) fragment.getActivity()).appState.saveMessages(
							fragment.messages, fragment.activity);
					// The list is redrawn from the stored thread, which now holds the sent message, so a
					// poll that reloaded the list while the send was on its way cannot drop it. Recording
					// the checksum keeps the next poll from reloading it again.
					fragment.loadMessages();
					fragment.lastChecksum = ((BaseActivity) fragment.getActivity()).appState
							.getChecksum(fragment.custId);
				}
				super.handleMessage(msg);
			}
		}
	}
}
