/*
 * Keeps references to one info feed row's two icons and three texts for reuse.
 */
package com.news;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Holds one info feed row's child views, stored as the row tag.
 */
class InfoViewHolder {
	ImageView likeIcon;
	ImageView shareIcon;
	TextView header;
	TextView body;
	TextView likes;
}
