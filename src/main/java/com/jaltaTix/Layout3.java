/*
 * Opens a business screen in template 3. onCreate reads the extras, and a worker runs runSync plus
 * the language and push steps, then sends its code to ActivityHandler on the main thread. On code
 * 1, setupScreen commits ButtonsMenu3Fragment into menuLayout3 and then adds the fragment named by
 * ms_view_type to mainLayout. The menu opens and closes through the slideHolder field:
 * btn_list_click toggles it and closeMenu closes it.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;
import com.sromku.simple.fb.SimpleFacebook;
import devTools.AppUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class Layout3 extends BaseActivity {

	/**
	 * Passed unchanged to the content fragment and, on code 2, to openLayoutActivity.
	 */
	Bundle extras;
	private String viewType;
	private final ActivityHandler handler = new ActivityHandler(this);
	/**
	 * Every message dismisses progress, then acts on the runSync code. 0 shows errorMessage and
	 * finishes, 1 builds the screen through setupScreen, and 2 opens another layout with the
	 * same extras.
	 */
	private static class ActivityHandler extends Handler {
		private final WeakReference<Layout3> activity;

		public ActivityHandler(Layout3 context) {
			activity = new WeakReference<Layout3>(context);
		}

		@Override
		public void handleMessage(Message msg) {
			Layout3 layout = activity.get();
			if(layout != null) {
				layout.dismissProgress();
				if(msg.what == 0) {
					AppUtils.showToast(layout, (ViewGroup) layout.findViewById(R.id.custom_toast_layout_id), layout.errorMessage, "error");
					layout.finish();
				}
				if(msg.what == 1) {
					layout.setupScreen();
				}
				if (msg.what == 2) {
					layout.openLayoutActivity(layout.extras);
				}
				super.handleMessage(msg);
			}
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		extras = getIntent().getExtras();
		bizId = extras.getString("biz_id");
		viewType = extras.getString("ms_view_type");
		bizNumMod = extras.getString("biz_num_mod");
		fromMenu = extras.getString("fromMenu");
		fromPush = extras.getString("frompush");
		pushId = extras.getString("pushID");
		chatId = extras.getString("chat_id");
		previousLayout = "3";
		setContentView(R.layout.biz_template3);
		Thread thread = new Thread(new Runnable() {
			
			@Override
			public void run() {
				// Runs off the main thread; its return value becomes the message code sent at the
				// end of run.
				int proceed = runSync();
				//load the language based on the global language
				if(!AppUtils.getStringPreference("lang", Layout3.this).equals(AppConfig.ThemeSettings.getLanguage())){
					AppUtils.loadLabelsFromAsset(AppConfig.ThemeSettings.getLanguage(), Layout3.this);
				}
				AppUtils.savePreference("lastBizLang", AppConfig.ThemeSettings.getLanguage(), Layout3.this);
				// Push data is loaded only when the frompush extra is "1", and before the message
				// is posted.
				if(fromPush != null && fromPush.equals("1")){
					loadPushData();
				}
				handler.sendEmptyMessage(proceed);
			}
		});
		thread.start();
	}


	@SuppressLint("CommitTransaction")
	private void setupScreen(){
		applyTheme();
		supportFragmentManager = getSupportFragmentManager();
		// The menu transaction commits first, so a failure to create the content fragment leaves
		// the menu in place.
		fragmentTransaction = supportFragmentManager.beginTransaction();
		ButtonsMenu3Fragment buttonsMenu3 = new ButtonsMenu3Fragment();
		fragmentTransaction.add(R.id.menuLayout3, buttonsMenu3);
		fragmentTransaction.commit();
		try {
			String transactionName = viewType;
			// ms_view_type "Gallery" loads com.jaltaTix.Gallery_Fragment, which needs a public
			// no-argument constructor. An unknown type shows the update alert instead.
			String curScreen = String.format("com.jaltaTix.%s_Fragment", viewType);
			Fragment frag = (Fragment) Class.forName(curScreen).newInstance();
			ImageView back = (ImageView) findViewById(R.id.imgButtonBack);
			if(isMenuScreen(viewType)){
				transactionName = "Menu";
				ImageView menuBtn = (ImageView) findViewById(R.id.imgButtonMenu);
				if(menuBtn != null)
					menuBtn.setVisibility(View.GONE);
				// The back button is hidden on a menu screen only for a shortcut launch, that is,
				// when the "fromShortcut" preference equals "1".
				if(back != null && AppUtils.getStringPreference("fromShortcut", this).equals("1"))
					back.setVisibility(View.GONE);	
			}else{
				ImageView menuBtn = (ImageView) findViewById(R.id.imgButtonMenu);
				if(menuBtn != null)
					menuBtn.setVisibility(View.VISIBLE);
				if(back != null)
					back.setVisibility(View.VISIBLE);
			}
			FrameLayout layoutImgChart = (FrameLayout) findViewById(R.id.layoutImgChart);
			if(layoutImgChart != null)
			{
				// hasRewards turns true if any module has biz_mod_mod_id "9"; when the chart URL
				// is also non-empty, the badge shows "1".
				boolean hasRewards = false;
				ArrayList<HashMap<String, Object>> modulesList = AppConfig.ThemeSettings.getModules(true);
				for (HashMap<String, Object> hashMap : modulesList) {
					if (hashMap.get("biz_mod_mod_id").equals("9"))
						hasRewards = true;
				}
				if(!AppUtils.isEmptyOrNull(AppConfig.ThemeSettings.getChartUrl()) && hasRewards){
					TextView numTxt = (TextView) findViewById(R.id.num_txt);
					numTxt.setText("1");
					layoutImgChart.setVisibility(FrameLayout.VISIBLE);
				}
			}
			frag.setArguments(extras);
			fragmentTransaction = supportFragmentManager.beginTransaction();
			// Non-menu screens are not put on the back stack unless chatId is set and is not "0".
			if(isMenuScreen(viewType) || (!AppUtils.isEmptyOrNull(chatId) && !chatId.equals("0")))
				fragmentTransaction.addToBackStack(transactionName);
			fragmentTransaction.add(R.id.mainLayout, frag,transactionName);
			fragmentTransaction.commit();
		} catch (ClassNotFoundException e) {
			dismissProgress();
			AppUtils.showUpdateAlert(this, false);
		}catch (Exception e) {
			e.printStackTrace();
		}
		// The push message shows after setupScreen's other steps, whether or not the fragment was
		// added.
		if(fromPush != null && fromPush.equals("1")){
			showPushMessage();
		}
	}

	public void closeMenu(){
		slideHolder.close();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		// Results are passed on to SimpleFacebook after the base handling.
		SimpleFacebook mSimpleFacebook = SimpleFacebook.getInstance(this);
		mSimpleFacebook.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// goBack runs and the key is consumed, so onBackPressed does not go back a second time.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			this.goBack(true);
			return true;
		}
		return super.onKeyDown(keyCode,event);
	}
	
	/**
	 * Opens or closes the menu, depending on slideHolder's current state.
	 */
	public void btn_list_click(View v)
	{
		slideHolder.toggle();
	}
}
