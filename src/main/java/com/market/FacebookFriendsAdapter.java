/*
 * Shows a list of Facebook accounts from the simple-fb library, each with a profile picture, a
 * name and a category. getView reuses rows through a ViewHolder tag and starts a picture download
 * on every bind. Any exception while a row is bound is logged, and the row is returned as far as
 * it was filled.
 */
package com.market;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt120698a.R;
import com.sromku.simple.fb.entities.Account;

import devTools.ImageDownloadTask;

import java.util.List;
import java.util.Random;

public class FacebookFriendsAdapter extends BaseAdapter
{
    List<Account> accounts;

    /**
     * Static, so all instances share one inflater, and each constructor replaces it.
     */
    private static LayoutInflater inflater=null;

    public Typeface typeface;

    Random random;

    public boolean selected = false;

    public static class ViewHolder
    {
        public ImageView  pageImage;
        public TextView   nameView;
        public TextView   categoryView;
    }

    /**
     * Main Constructor for adapter
     */
    public FacebookFriendsAdapter(Activity activity, List<Account> list) {
        accounts = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface=Typeface.createFromAsset(activity.getAssets(),"fonts/avantgargotitctregular.ttf");
        random = new Random();
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    /**
     * Returns the position and not the Account.
     */
    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View                itemView = convertView;

        ViewHolder          holder;

        String              url;

        try
        {
            // Each account id goes into a Graph picture request for a 100 by 100 image.
            url = String.format("http://graph.facebook.com/%s/picture?width=100&height=100&type=normal&redirect=0",
                accounts.get(position).getId());

            if(convertView==null)
            {
                itemView = inflater.inflate(R.layout.facebook_item, null);

                holder                = new ViewHolder();
                holder.pageImage      = (ImageView) itemView.findViewById(R.id.facebookPageImage);
                holder.nameView       = (TextView) itemView.findViewById(R.id.facebookPageName);
                holder.categoryView   = (TextView) itemView.findViewById(R.id.facebookPageTextCategory);

                itemView.setTag(holder);
            }

            else
                holder = (ViewHolder) itemView.getTag();

            // A new download task starts each time the row is bound, whether the row was just
            // inflated or recycled.
            new ImageDownloadTask(holder.pageImage, true, 14).execute(url);

            holder.nameView.setTypeface(typeface);
            holder.nameView.setText(accounts.get(position).getName());
            holder.categoryView.setTypeface(typeface);
            holder.categoryView.setText(accounts.get(position).getCategory());
        }

        catch(Exception e)
        {
            // Catching here keeps one bad account from breaking the whole list. Whatever itemView
            // holds at this point is still returned.
            Log.e("error",e.getMessage());
        }

        return itemView;
    }

}
