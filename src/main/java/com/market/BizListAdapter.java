/*
 * Binds a list of business records, each a map of string fields, to rows of
 * R.layout.biz_icon_layout. getView inflates a row once and caches its child views in a
 * BizViewHolder stored as the row's tag. On every bind, including recycled rows, it refills the
 * icon, the texts, the button labels and which buttons are visible. Button labels come from stored
 * string preferences, and the go, email, call and SMS buttons show only when their map field is
 * non-empty. Each button's click listener reads the row index from its own tag and starts an
 * intent: the business info screen in Main, a map location, a mail composer, the dialer or an SMS
 * app.
 */
package com.market;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;

@SuppressWarnings("rawtypes")
public class BizListAdapter extends BaseAdapter {

    /**
     * Used as the context for inflating, preferences, assets and image loading, and to start every
     * intent.
     */
    private Activity activity;
    /**
     * Rows in display order, indexed by position. Each map must hold biz_icon, biz_short_name and
     * cat_name, because these are trimmed with no null check. The info button also needs every key
     * it copies into its bundle.
     */
    ArrayList<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>(); 
    /**
     * Static, so each new adapter replaces the inflater that all instances share.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    public Typeface typeface;
    /**
     * Set to true only after a dial or SMS intent starts without throwing; it is never reset here.
     */
    public boolean actionTaken = false;
    /**
     * Row view from the latest getView call, shared across binds.
     */
    View currentView;

    /**
     * Class constructor.
     *
     */
    public BizListAdapter (Activity activity, ArrayList<HashMap<String, String>> items) {
        this.activity = activity;
        this.items = items;
        inflater = (LayoutInflater)this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Loaded from assets on each construction and applied to every text in the row.
        typeface = Typeface.createFromAsset(this.activity.getAssets(),"fonts/avantgargotitctregular.ttf");
        this.imageLoader = new ImageLoader(this.activity);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the map at that position, so callers must read
        // items directly.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        BizViewHolder holder;
        // Starts as the recycled view and is replaced below by a fresh inflation when none is
        // given.
        currentView = convertView;

        // Joins the stored paptapUrl base with the trimmed icon name. For example, base B and icon
        // " a.png " give B/icon/a.png. resolveImageUrl then receives both the joined URL and the bare
        // name.
        String iconUrl = String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", this.activity), items.get(position).get("biz_icon").trim());
        iconUrl = AppUtils.resolveImageUrl(iconUrl, items.get(position).get("biz_icon").trim());

        /* **** VIEW HOLDER PATTERN **** */
        if (convertView == null) {

            currentView = inflater.inflate(R.layout.biz_icon_layout, null);
            holder = new BizViewHolder();

            holder.icon = (ImageView) currentView.findViewById(R.id.imgGridInflater);
            holder.nameText = (TextView) currentView.findViewById(R.id.griditemtext);
            holder.subText = (TextView) currentView.findViewById(R.id.griditemsubtext);
            holder.infoButton = (TextView) currentView.findViewById(R.id.infoBut);
            holder.goButton = (TextView) currentView.findViewById(R.id.goBut);
            holder.emailButton = (TextView) currentView.findViewById(R.id.emailBut);
            holder.callButton = (TextView) currentView.findViewById(R.id.callBut);
            holder.smsButton = (TextView) currentView.findViewById(R.id.smsBut);

            // Storing the holder as the tag lets later binds of a recycled row skip findViewById.
            currentView.setTag(holder);
        } 
        else 
            holder = (BizViewHolder) currentView.getTag();

        // The image view carries the URL of the row it is now showing, set before the load starts.
        holder.icon.setTag(iconUrl);

        try{
        	// A failed icon load is printed and ignored, so the rest of the row still binds.
        	imageLoader.displayUrlSized(iconUrl, this.activity, holder.icon, 60, 60);
        }catch(Exception e){e.printStackTrace();}

        // Each regex replacement turns a backslash-escaped quote back into a bare one: Joe\'s
        // becomes Joe's and \"Top\" becomes "Top". The same clean-up is applied to each label
        // below.
        holder.nameText.setText(items.get(position).get("biz_short_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.nameText.setTypeface(typeface);
        holder.subText.setText(items.get(position).get("cat_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.subText.setTypeface(typeface);
        // Button captions are read from stored preferences on each bind, not from string
        // resources.
        holder.infoButton.setText(AppUtils.getStringPreference("menu_label_182", this.activity).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.infoButton.setTypeface(typeface);
        holder.goButton.setText(AppUtils.getStringPreference("menu_label_183", this.activity).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.goButton.setTypeface(typeface);
        holder.emailButton.setText(AppUtils.getStringPreference("menu_label_37", this.activity).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.emailButton.setTypeface(typeface);
        holder.callButton.setText(AppUtils.getStringPreference("menu_label_184", this.activity).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.callButton.setTypeface(typeface);
        holder.smsButton.setText(AppUtils.getStringPreference("menu_label_185", this.activity).replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
        holder.smsButton.setTypeface(typeface);

        /* **** INFO BUTTON **** */
        holder.infoButton.setTag(position);
        // Builds a bundle from the clicked row's fields and opens Main with layout bizinfo. Only
        // biz_short_name gets quote unescaping; the other values are just trimmed.
        holder.infoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	// GET THE ITEM POSITION
            	int currIndex = (Integer) view.getTag();

            	// SETUP THE INTENT & ADD THE DATAS
            	Intent mIntent = new Intent(BizListAdapter.this.activity, Main.class);
            	Bundle mBundle = new Bundle();
            	mBundle.putString("layout","bizinfo");
            	mBundle.putString("icon",items.get(currIndex).get("biz_icon").trim());
            	mBundle.putString("bizname",items.get(currIndex).get("biz_short_name").trim().replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));
            	mBundle.putString("catname",items.get(currIndex).get("cat_name").trim());
            	mBundle.putString("description",items.get(currIndex).get("description").trim());
            	mBundle.putString("biz_modules",items.get(currIndex).get("biz_modules").trim());
            	mBundle.putString("biz_id",items.get(currIndex).get("biz_id").trim());
            	mBundle.putString("biz_first_id",items.get(currIndex).get("biz_first_id").trim());
            	mBundle.putString("biz_num_mod", items.get(currIndex).get("biz_num_mod").trim());
            	mBundle.putString("ms_view_type", items.get(currIndex).get("ms_view_type").trim());
            	mBundle.putString("biz_icon", items.get(currIndex).get("biz_icon").trim());
                mBundle.putString("rating", items.get(currIndex).get("rating").trim());
                mBundle.putString("biz_layout", items.get(currIndex).get("biz_layout").trim());

            	// ADD THE BUNDLE EXTRA TO INTENT
            	mIntent.putExtras(mBundle);

            	// CALL FLAGS OPTIONS
                mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Together with FLAG_ACTIVITY_NEW_TASK, CLEAR_TASK clears the existing task before
                // Main starts. Main becomes the task's new root, so back does not return to this
                // list.
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                mIntent.setAction(Intent.ACTION_MAIN);

                // START THE NEW INTENT
                BizListAdapter.this.activity.startActivity(mIntent);
            }
        });

        /* **** GO BUTTON **** */
        if(!AppUtils.isEmptyOrNull(items.get(position).get("lati")) && !AppUtils.isEmptyOrNull(items.get(position).get("long"))) {
            // Visibility is set in both branches because a recycled row may still carry the
            // previous row's state.
            holder.goButton.setVisibility(View.VISIBLE);
            holder.goButton.setTag(position);
            holder.goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currIndex = (Integer) view.getTag();
                    // Builds a geo URI from the trimmed coordinates: lati " 32.1" and long "34.8 "
                    // give geo:32.1,34.8.
                    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                            Uri.parse(String.format("geo:%s,%s", items.get(currIndex).get("lati").trim(), items.get(currIndex).get("long").trim())));
                    BizListAdapter.this.activity.startActivity(intent);
                }
            });
        }
        else holder.goButton.setVisibility(View.GONE);

        /* **** EMAIL BUTTON **** */
        if(!AppUtils.isEmptyOrNull(items.get(position).get("email"))) {
            holder.emailButton.setVisibility(View.VISIBLE);
            holder.emailButton.setTag(position);
            holder.emailButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currIndex = (Integer) view.getTag();
                    try {
                        // ACTION_SEND carries the row's address in EXTRA_EMAIL and an empty body.
                        // If no app can handle it, the catch shows the menu_label_30 preference
                        // text as an error toast.
                        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
                        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,new String[]{items.get(currIndex).get("email")});
                        emailIntent.setType("plain/text");
                        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "");
                        BizListAdapter.this.activity.startActivity(emailIntent);
                    }catch (android.content.ActivityNotFoundException ex) { // if not - then show error in a toast
                        // show error toast
                        ViewGroup container = (ViewGroup) ((Activity) view.getContext()).findViewById(R.id.custom_toast_layout_id);
                        // The toast container and message are resolved through the clicked view's
                        // context, which is cast to Activity.
                        AppUtils.showToast((Activity) view.getContext(), container, AppUtils.getStringPreference("menu_label_30", (Activity)view.getContext()), "error");
                    }
                }
            });
        }
        else holder.emailButton.setVisibility(View.GONE);

        /* **** CALL BUTTON **** */
        if(!AppUtils.isEmptyOrNull(items.get(position).get("call"))) {
            holder.callButton.setVisibility(View.VISIBLE);
            holder.callButton.setTag(position);
            holder.callButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currIndex = (Integer) view.getTag();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The number is inserted untrimmed, so a call value 555123 gives
                        // tel:555123. ACTION_VIEW with a tel URI opens the dialer rather than
                        // placing the call.
                        intent.setData(Uri.parse(String.format("tel:%s", items.get(currIndex).get("call"))));
                        BizListAdapter.this.activity.startActivity(intent);
                        // Reached only when startActivity did not throw.
                        actionTaken = true;
                    } catch (android.content.ActivityNotFoundException ex) { // if not - then show error in a toast
                        // show error toast
                        ViewGroup container = (ViewGroup) ((Activity) view.getContext()).findViewById(R.id.custom_toast_layout_id);
                        AppUtils.showToast((Activity) view.getContext(), container, AppUtils.getStringPreference("menu_label_39", (Activity) view.getContext()), "error");
                    }
                }
            });
        }
        else holder.callButton.setVisibility(View.GONE);

        /* **** sms BUTTON **** */
        if(!AppUtils.isEmptyOrNull(items.get(position).get("sms"))) {
            holder.smsButton.setVisibility(View.VISIBLE);
            holder.smsButton.setTag(position);
            holder.smsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int currIndex = (Integer) view.getTag();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // Same flow as the call button with an sms: URI, so 555123 gives
                        // sms:555123. A failure shows the menu_label_29 text.
                        intent.setData(Uri.parse(String.format("sms:%s", items.get(currIndex).get("sms"))));
                        BizListAdapter.this.activity.startActivity(intent);
                        actionTaken = true;
                    } catch (android.content.ActivityNotFoundException ex) { // if not - then show error in a toast
                        // show error toast
                        ViewGroup container = (ViewGroup) ((Activity) view.getContext()).findViewById(R.id.custom_toast_layout_id);
                        AppUtils.showToast((Activity) view.getContext(), container, AppUtils.getStringPreference("menu_label_29", (Activity) view.getContext()), "error");
                    }
                }
            });
        }
        else holder.smsButton.setVisibility(View.GONE);

        // Returns either the recycled view or the new inflation, now fully rebound.
        return currentView;
    }

    // View Holder Pattern
    public static class BizViewHolder
    {
    	/**
    	 * Each field references a child view of the one row that owns this holder, found once when
    	 * the row is inflated.
    	 */
    	public ImageView icon;
        public TextView nameText;
        public TextView subText;
        public TextView infoButton;
        public TextView goButton;
        public TextView emailButton;
        public TextView callButton;
        public TextView smsButton;
    }
}
