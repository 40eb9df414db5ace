/*
 * Binds coupon maps to recycled layout_cupon rows showing type, claimed count, header, image and a
 * price button, all coloured from ThemeSettings. A new row is inflated only when no recycled view
 * is given. Its subviews are found once and kept in a CouponViewHolder stored as the view tag.
 * Every bind sets text, colour and visibility on each subview, so nothing from a row's previous
 * coupon carries over. claimedMode is a public switch read on every bind, so a change takes effect
 * the next time the list redraws.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.HashMap;
import java.util.LinkedList;

@SuppressLint({ "ParserError", "ParserError" })
public class CouponAdapter extends BaseAdapter {

	public ImageLoader imageLoader;
	public boolean isClaimed = false;
	public int claimedMode = 0;
	public int columnCount = 0;

	// Caches the subviews of one layout_cupon row, so rebinding a recycled row skips findViewById.
	public static class CouponViewHolder {
		public TextView typeView;
		public TextView claimedView;
		public TextView headerView;
		public TextView okButton;
		public ImageView imageView;
		public RelativeLayout mainLayout;
		public LinearLayout actionsLayout;
		public LinearLayout leftSide;
	}

	private Activity activity;
	// Static, so all instances share one inflater, reassigned by each constructor.
	private static LayoutInflater inflater = null;

	// Coupon maps by position. Each bound map must hold cuponType, cuponHeader, cuponImage and
	// price, plus cuponClaimed when claimedMode is 0, because these values are trimmed or compared
	// without a null check.
	private LinkedList<HashMap<String, String>> coupons = new LinkedList<HashMap<String, String>>();

	public CouponAdapter(Activity a, LinkedList<HashMap<String, String>> m) {
		activity = a;
		coupons = m;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		imageLoader = new ImageLoader(activity);

	}

	@Override
	public int getCount() {
		return coupons.size();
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
	public View getView(final int position, View convertView, ViewGroup parent) {

		CouponViewHolder viewHolder;

		// A null convertView means no recycled row is available, so one is inflated and its holder
		// attached; otherwise the holder saved in the tag is reused.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.layout_cupon, null);

			viewHolder = new CouponViewHolder();
			viewHolder.typeView = (TextView) convertView
					.findViewById(R.id.cuponType);
			viewHolder.claimedView = (TextView) convertView
					.findViewById(R.id.cuponClaimed);
			viewHolder.headerView = (TextView) convertView
					.findViewById(R.id.cuponHeader);
			viewHolder.okButton = (TextView) convertView
					.findViewById(R.id.btn_ok);
			viewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.cuponImage);
			viewHolder.mainLayout = (RelativeLayout) convertView
					.findViewById(R.id.mainLayout);
			viewHolder.actionsLayout = (LinearLayout) convertView
					.findViewById(R.id.cuponActions);
			viewHolder.leftSide = (LinearLayout) convertView
					.findViewById(R.id.leftSide);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (CouponViewHolder) convertView.getTag();
		}

		// getItem returns only the position, so the row reads its coupon straight from the list.
		viewHolder.typeView.setText(String.format("%s", coupons.get(position)
				.get("cuponType").trim()));

		// claimedMode 0 shows the claimed value followed by a label from string preferences. Other
		// modes clear the text, so a recycled row does not keep an old count.
		if (claimedMode == 0)
			viewHolder.claimedView.setText(String.format("%s  %s ", coupons
					.get(position).get("cuponClaimed").trim()
					.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""),
					AppUtils.getStringPreference("menu_label_116", activity)));
		else
			viewHolder.claimedView.setText("");

		viewHolder.headerView.setText(String.format("%s", coupons
				.get(position).get("cuponHeader").trim()
				.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"")));
		viewHolder.headerView.setTextColor(Color.parseColor(ThemeSettings
				.getMainColor()));
		viewHolder.typeView.setTextColor(Color.parseColor(ThemeSettings
				.getMainColor()));
		viewHolder.claimedView.setTextColor(Color.parseColor(ThemeSettings
				.getSubtitleColor()));

		// Blank types hide the type view. The else resets it to visible because a recycled row may
		// have been hidden for an earlier coupon.
		if (String.format("%s", coupons.get(position).get("cuponType").trim())
				.equals(""))
			viewHolder.typeView.setVisibility(View.GONE);
		else
			viewHolder.typeView.setVisibility(View.VISIBLE);

		viewHolder.actionsLayout.setBackgroundColor(Color
				.parseColor(ThemeSettings.getSecondaryBackgroundColor()));

		// Loads the coupon image from the preference base URL under bizImages, passing a
		// bizImages/<biz id> path and a 300 by 188 size.
		imageLoader.loadImageOptional(
				AppUtils.resolveImageUrl(
						String.format(
								"%s/bizImages/%s",
								AppUtils.getStringPreference("paptapUrl",
										activity),
								coupons.get(position).get("cuponImage").trim()),
						coupons.get(position).get("cuponImage").trim()),
				activity, viewHolder.imageView, String.format("bizImages/%s",
						ThemeSettings.getBizId()), 300, 188, true);

		// The row position is stored as the tag of mainLayout, so code holding that view can
		// recover which coupon it shows.
		viewHolder.mainLayout.setTag(position);

		// Resetting the background resource before the cast gives a GradientDrawable whose fill
		// can be set to the theme main colour.
		viewHolder.okButton.setBackgroundResource(R.drawable.rounded_transparent);
		GradientDrawable drawable = (GradientDrawable) viewHolder.okButton
				.getBackground();
		drawable.setColor(Color.parseColor(ThemeSettings.getMainColor()));
		viewHolder.okButton.setTextColor(Color.parseColor(ThemeSettings
				.getButtonTextColor()));

		// Only a price of exactly "0" shows a label from string preferences. Any other value, even
		// "0.00", shows the price and currency; for example, 25 becomes 25 followed by the
		// currency from ThemeSettings.
		if (coupons.get(position).get("price").equals("0"))
			viewHolder.okButton.setText(AppUtils.getStringPreference(
					"menu_label_270", activity));
		else
			viewHolder.okButton.setText(String.format("%s %s", coupons.get(position).get("price"), ThemeSettings.getCurrency()));

		return convertView;
	}

}
