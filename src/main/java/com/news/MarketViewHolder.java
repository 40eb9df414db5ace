/*
 * Holds one market feed row's views, found once at inflation and reused when the row is recycled.
 */
package com.news;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class MarketViewHolder {
	ImageView feedImage;
	ImageView bizIconRound;
	ImageView whiteImage;
	ImageView bizIconTriangle;
	View separatorLine;
	TextView header;
	TextView timeLeft;
	TextView categoryName;
	TextView likes;
}
