/*
 * Binds a list of string-keyed maps to list rows, in one of two modes picked by the type string.
 * The "customers" mode shows a name and an email; any other value shows a conversation row with an
 * unread count, a message time, the message text and an info button that opens ActionPopUp.
 * getView inflates the layout only when it gets no recycled view, keeps the child views in a
 * ViewHolder tag and then fills them from the map at the given position. Both modes end by loading
 * the avatar through the shared ImageLoader, and theme colors are read from
 * AppConfig.ThemeSettings on every bind.
 */
package com.jaltaTix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;
import app.device.DeviceInfo;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;

@SuppressLint({ "ParserError", "ParserError" })
public class ContactListAdapter extends BaseAdapter {

    // Backing rows, each keyed by column names such as cust_first_name, cust_email, msg_new,
    // msg_time, msg_text, cust_id and cust_pic. The constructor stores the caller's list itself,
    // not a copy.
    ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();

    public boolean showAbout = false;
    public boolean selected;
    private Activity activity;
    private int layoutId;
    private String layoutType;
    // Scratch fields that getView overwrites on every bind, so after a call they hold only the
    // last bound row's values.
    String firstName;
    String text;
    View convertView;
    public ImageLoader imageLoader;
    // Static, so every constructor call replaces the inflater that all instances share.
    private static LayoutInflater inflater = null;

    // Holds the child views looked up once per inflated row. Any of them is null when the layout
    // lacks that id, which is why getView checks each one before use.
    public static class ViewHolder {
        public RelativeLayout frameButton;
        public TextView nameText;
        public TextView emailText;
        public TextView timeText;
        public ImageView avatarImage;
        public ImageView actionButton;
        public int position;
    }

    public ContactListAdapter(Activity a, ArrayList<HashMap<String, Object>> d, int layout, String type) {
        activity = a;
        items = d;
        layoutId = layout;
        layoutType = type;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity);
    }

    public int getCount() {
        return items.size();
    }

    // Returns the position itself rather than the row map, so callers must index items themselves.
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        this.convertView = convertView;
        ViewHolder holder;

        if (this.convertView == null) {

            // Inflates with no parent, so the row's root layout params are not resolved against
            // the list.
            this.convertView = inflater.inflate(layoutId, null);

            holder = new ViewHolder();
            holder.frameButton = (RelativeLayout) this.convertView.findViewById(R.id.frameButton);
            holder.nameText = (TextView) this.convertView.findViewById(R.id.txtName);
            holder.emailText = (TextView) this.convertView.findViewById(R.id.txtEmail);
            holder.timeText = (TextView) this.convertView.findViewById(R.id.txtTime);
            holder.avatarImage = (ImageView) this.convertView.findViewById(R.id.imgButton);
            holder.actionButton = (ImageView) this.convertView.findViewById(R.id.aboutButton);
            // Set only when the row is first inflated and never updated when the view is recycled,
            // so it can point at an older row.
            holder.position = position;

            this.convertView.setTag(holder);
        } else
            holder = (ViewHolder) this.convertView.getTag();

        // layoutType must be non-null here; every value other than "customers" takes the
        // conversation branch.
        if (layoutType.equals("customers")) {

            if (holder.nameText != null) {
                // cust_first_name must be present, or toString throws. The two replaceAll calls
                // turn a backslash before a quote into the bare quote, so O\'Neil becomes O'Neil.
                firstName = items.get(position).get("cust_first_name").toString().trim();
                firstName = firstName.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                holder.nameText.setText(firstName);
                holder.nameText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));
            }

            // A missing email clears the text, so a recycled row does not keep the previous row's
            // email.
            if (holder.emailText != null) {
                if (items.get(position).get("cust_email") != null) {
                    text = items.get(position).get("cust_email").toString().trim();
                    text = text.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                    holder.emailText.setText(text);
                    holder.emailText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                } else
                    holder.emailText.setText("");
            }

        } else {

            if (holder.nameText != null) {
                String _msgStatus = "";
                // The unread count is compared as text, so "3" turns a name Anna into a bold "Anna
                // (3)". Only the exact string "0" counts as none, and the else branch resets the
                // typeface so that a recycled row does not stay bold.
                String _msgCount = items.get(position).get("msg_new").toString().trim();

                if (!_msgCount.equals("0")) {
                    _msgStatus = String.format(" (%s)", _msgCount);
                    holder.nameText.setTypeface(null, Typeface.BOLD);
                } else
                    holder.nameText.setTypeface(null, Typeface.NORMAL);

                firstName = items.get(position).get("cust_first_name").toString().trim();
                firstName = firstName.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                holder.nameText.setText(String.format("%s%s", firstName, _msgStatus));
                holder.nameText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTitleColor()));
            }

            if (holder.timeText != null) {
                if (items.get(position).get("msg_time") != null) {

                    // msg_time is read as UTC in yyyy-MM-dd HH:mm:ss form.
                    text = items.get(position).get("msg_time").toString().trim();
                    Date _parsedDate = new Date();

                    SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                    dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

                    try {
                        // If parsing fails, the stack trace is printed and _parsedDate keeps its
                        // initial value, the current moment, so the row shows the current time.
                        _parsedDate = dateTimeFormat.parse(text);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }

                    DateFormat timeFormat;
                    DateFormat dateFormat;

                    // Country id "1" selects a month-first date and a 12-hour clock (for example
                    // 02:05 PM); any other id selects a day-first date and a 24-hour clock
                    // (14:05).
                    if (DeviceInfo.countryId.equals("1")) {
                        dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.getDefault());
                        timeFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());

                    } else {
                        dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    }

                    // Messages from the current local day show only the time, and older ones show
                    // only the date.
                    if (DateUtils.isToday(_parsedDate.getTime()))
                        holder.timeText.setText(String.format("%s", timeFormat.format(_parsedDate)));
                    else
                        holder.timeText.setText(String.format("%s", dateFormat.format(_parsedDate)));

                    holder.timeText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                } else
                    holder.timeText.setText("");
            }

            if (holder.emailText != null) {
                if (items.get(position).get("msg_text") != null) {
                    text = items.get(position).get("msg_text").toString().trim();
                    text = text.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");
                    holder.emailText.setText(text);
                    holder.emailText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
                } else
                    holder.emailText.setText("");
            }

            if (holder.actionButton != null) {

                // The position is stored on the button so that the click handler reads the row it
                // belongs to now. The handler's local position shadows the getView parameter.
                holder.actionButton.setTag(position);

                String themeName = AppConfig.ThemeSettings.getThemeName();
                // Fetches info.svg from the theme URL preference under templates/<theme>/, stores
                // it under the theme/<theme> folder and tints it with the theme's icon color.
                imageLoader.loadDrawableAsync(
                        String.format("%s/templates/%s/%s", AppUtils.getStringPreference("themeUrl", activity), themeName, "info.svg"),
                        "info.svg",
                        holder.actionButton,
                        String.format("theme/%s", themeName),
                        AppConfig.ThemeSettings.getIconColor(),
                        55,
                        70);

                holder.actionButton.setAlpha(0.5f);

                // A new listener is set on each bind, replacing the one from the view's previous
                // row.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        int position = (int) v.getTag();

                        // The popup receives the unescaped name, a fixed "customers" layout and
                        // the cust_id, which must be present or toString throws.
                        String theLabel = items.get(position).get("cust_first_name").toString().trim();
                        theLabel = theLabel.replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\"");

                        Intent intentAction = new Intent(activity, ActionPopUp.class);
                        Bundle extras = new Bundle();
                        extras.putString("Label", theLabel);
                        extras.putString("Layout", "customers");
                        extras.putString("cust_id", items.get(position).get("cust_id").toString());
                        intentAction.putExtras(extras);
                        activity.startActivity(intentAction);
                        // Runs after startActivity so that the popup slides up while the current
                        // screen stays still.
                        activity.overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
                    }
                });
            }
        }

        // Runs in both modes. The URL joins the paptapUrl preference, the business id and
        // cust_pic, and resolveImageUrl receives it together with the raw cust_pic. Any exception,
        // such as a missing cust_pic, is printed, and the recycled view keeps whatever image it
        // already had.
        if (holder.avatarImage != null)
            try {
                imageLoader.loadImageWithPlaceholder(AppUtils.resolveImageUrl(
                        String.format("%s/cust_pic/%s/%s",
                                AppUtils.getStringPreference("paptapUrl", activity),
                                AppConfig.ThemeSettings.getBizId(),
                                items.get(position).get("cust_pic").toString().trim()),
                        items.get(position).get("cust_pic").toString().trim()),
                        activity,
                        holder.avatarImage,
                        String.format("customers/%s", AppConfig.ThemeSettings.getBizId()),
                        30,
                        30,
                        R.drawable.avatar);

            } catch (Exception e) {
                e.printStackTrace();
            }

        // Returns the newly inflated view or the reused one, now filled for this position.
        return this.convertView;
    }
}
