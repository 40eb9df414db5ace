/*
 * Spinner adapter that paints both the closed spinner view and the dropdown rows with theme
 * colors, reading the colors from AppConfig.ThemeSettings on every call. Each data row is a map,
 * and getView shows its "_value" entry and tags the view with its "_id" entry.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.c.AppConfig;
import com.paptap.pt120698a.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ThemedSpinnerAdapter extends SimpleAdapter {

    private Activity activity;
    public boolean colorsApplied = false;

    public ThemedSpinnerAdapter(Activity activity, List<? extends Map<String, ?>> data,
                                int resource, String[] from, int[] to) {
        super(activity, data, resource, from, to);
        this.activity = activity;
    }

    //This will change dropdown view to have theme colors
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The dropdown row is built by SimpleAdapter's own from/to binding. The parent must be a
        // ListView, and its divider and background are reset for every row.
        View v =super.getView(position, convertView, parent);
        ListView dropDown = (ListView)parent;
        dropDown.setDivider(new ColorDrawable(Color.parseColor(AppConfig.ThemeSettings.getTextColor())));
        dropDown.setDividerHeight(1);
        ((TextView)v.findViewById(R.id.text1)).setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));
        parent.setBackgroundColor(Color.parseColor(AppConfig.ThemeSettings.getBackgroundColor()));

        return v;
    }

    //This will change default spinner view to have theme colors
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        if (view == null) {
            LayoutInflater inflater = activity.getLayoutInflater();
            view = inflater.inflate(R.layout.custom_spinner_item_text, parent, false);
        }

        // The data rows must be HashMaps with String values, or this cast fails. A recycled view
        // gets only its text, color and tag updated.
        HashMap<String, String> item = (HashMap<String, String>) getItem(position);
        String itemName = item.get("_value");
        TextView tvSpinnerItemText = (TextView) view.findViewById(R.id.text1);

        tvSpinnerItemText.setText(itemName);
        tvSpinnerItemText.setTextColor(Color.parseColor(AppConfig.ThemeSettings.getTextColor()));

        // The item's "_id" is stored as the view's tag so that code reading the selected view can
        // recover it.
        view.setTag(item.get("_id"));
        return view;
    }
}
