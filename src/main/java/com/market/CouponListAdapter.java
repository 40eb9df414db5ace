/*
 * Binds a linked list of coupon records to rows of R.layout.cupon_layout_market, reusing child
 * views through a CouponViewHolder kept as the row tag. Each bind fills the type, claimed-count
 * and header texts and hides the type line when it is empty. It also starts a spinning animation
 * on the row's progress bar and loads the coupon image and business icon from the stored paptapUrl
 * base. The public claimState field switches the claimed text for every row at once.
 */
package com.market;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

@SuppressLint({ "ParserError", "ParserError" })
public class CouponListAdapter extends BaseAdapter { 

	// DEFAULT INFO 
	private Activity activity;
	// Static, so it is overwritten by each new adapter.
	private static LayoutInflater inflater=null;
	private LinkedList<HashMap<String, String>> items = new LinkedList<HashMap<String, String>>();  
	public ImageLoader imageLoader;
	public Typeface typeface;
	public boolean expanded = false;
	// At 0, each row shows its claim count with a label. Any other value blanks the claimed text
	// in all rows on their next bind.
	public int claimState = 0;
	public int counter =0;

	/**
	 * Class constructor.
	 *
	 */
	public CouponListAdapter (Activity activity, LinkedList<HashMap<String, String>> items) {
		this.activity = activity;
		this.items = items;
		inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		typeface = Typeface.createFromAsset(this.activity.getAssets(),"fonts/avantgargotitctregular.ttf");
		this.imageLoader = new ImageLoader(this.activity);
	}

	@Override
	public int getCount() { 
		return items.size(); 
	}

	@Override
	public Object getItem(int position) { 
		// Returns the position, not the coupon map.
		return position; 
	}

	@Override
	public long getItemId(int position) { 
		return position; 
	}

	@Override
	public View getView( int position, View view, ViewGroup parent) {

		CouponViewHolder holder;

		/* **** VIEW HOLDER PATTERN **** */
		if (view == null) {   
			view = inflater.inflate(R.layout.cupon_layout_market, null);
			holder = new CouponViewHolder();

			holder.typeText = (TextView) view.findViewById(R.id.cuponType);
			holder.claimedText = (TextView) view.findViewById(R.id.cuponClaimed);
			holder.headerText = (TextView) view.findViewById(R.id.cuponHeader);
			holder.couponImage = (ImageView) view.findViewById(R.id.cuponImage);
			holder.bizIcon = (ImageView) view.findViewById(R.id.bizIconRound);
			holder.mainLayout = (RelativeLayout) view.findViewById(R.id.mainLayout);
			holder.actionsLayout = (LinearLayout) view.findViewById(R.id.cuponActions);
			holder.leftLayout = (LinearLayout) view.findViewById(R.id.leftSide);
			holder.progressBar = (ProgressBar) view.findViewById(R.id.progressBarLoading);

			view.setTag(holder);
		}  
		else  
			holder = (CouponViewHolder) view.getTag();  

		/* **** INITIALIZE ALL ELEMENTS WITH THE PROPER DATA **** */
		holder.typeText.setText(String.format("%s", items.get(position).get("cuponType").trim()));

		if (claimState == 0) {
			// For example, cuponClaimed "12" and label L give "12  L ", with two spaces between
			// them and one trailing.
			holder.claimedText.setText(String.format("%s  %s ", 
					items.get(position).get("cuponClaimed").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""),
					AppUtils.getStringPreference("menu_label_116", activity)));
		}
		else
			holder.claimedText.setText("");

		holder.headerText.setText(String.format("%s", items.get(position).get("cuponHeader").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
		holder.headerText.setTextColor(activity.getResources().getColor(R.color.paptapGray));
		holder.headerText.setTypeface(typeface);

		holder.typeText.setTextColor(activity.getResources().getColor(R.color.paptapGray));
		holder.typeText.setTypeface(typeface);

		holder.claimedText.setTextColor(activity.getResources().getColor(R.color.paptapGray));
		holder.claimedText.setTypeface(typeface);

		// String.format("%s", s) yields s itself, so this hides the type line exactly when the
		// trimmed cuponType is empty. Visibility is reset in both branches for recycled rows.
		if (String.format("%s", items.get(position).get("cuponType").trim()).equals("")) {
			holder.typeText.setVisibility(View.GONE);
		} 
		else {
			holder.typeText.setVisibility(View.VISIBLE);
		}

		// START THE ANIMATION
		final RotateAnimation anim = new RotateAnimation(0, 360*4,Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(4000);
		anim.setRepeatMode(Animation.RESTART);
		anim.setRepeatCount(Animation.INFINITE);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		holder.progressBar.startAnimation(anim);

		/* **** LOAD THE COUPON IMAGE **** */
		try {
			// Coupon images sit under bizImages on the stored base URL and are requested at 320 by
			// 200. The icon below comes from icon at 60 by 60.
			String imageUrl = String.format("%s/bizImages/%s", 
					AppUtils.getStringPreference("paptapUrl", this.activity),
					items.get(position).get("cuponImage").trim());
			imageUrl = AppUtils.resolveImageUrl(imageUrl, items.get(position).get("cuponImage").trim());
			imageLoader.displayUrlSized(imageUrl, this.activity, holder.couponImage, 320, 200);
		}catch(Exception e) {
			// Errors are logged only when they carry a message, and the row is still returned
			// either way.
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}	
		/* **** END OF COUPON IMAGE SETUP **** */

		/* **** BIZ ICON *** */
		String iconUrl = String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this.activity), items.get(position).get("bizIcon").trim());
		iconUrl = AppUtils.resolveImageUrl(iconUrl, items.get(position).get("bizIcon").trim());
		try {
			imageLoader.displayUrlSized(iconUrl, this.activity, holder.bizIcon, 60, 60);
		} catch(Exception e) {
			if (e.getMessage() != null)
				Log.e("error", e.getMessage());
		}

		/**** SET THE POSITION TAG *** */
		holder.mainLayout.setTag(position);
		// The returned row carries its position on mainLayout's tag.
		return view;
	}

	/* **** VIEW HOLDER CLASS **** */
	public static class CouponViewHolder
	{
		public TextView typeText;
		public TextView claimedText;
		public TextView headerText;
		public ImageView couponImage;
		public ImageView bizIcon;
		public RelativeLayout mainLayout;
		public LinearLayout actionsLayout;
		public LinearLayout leftLayout;
		public ProgressBar progressBar;
	}
}
