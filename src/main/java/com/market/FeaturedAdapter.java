/*
 * Binds a JSON array of featured businesses to rows inflated from a layout chosen by name when the
 * adapter is built. Each row shows the business name and category, a category image loaded from
 * bundled assets, and the business icon fetched from a URL resolved against the paptapUrl
 * preference. Rows are recycled through a ViewHolder tag. JSON and other errors are caught per row
 * and logged, and the row is returned as far as it was filled.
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

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;

public class FeaturedAdapter extends BaseAdapter
{
    JSONArray items = new JSONArray();

    private Activity activity;
    private static LayoutInflater inflater = null;
    public Typeface typeface;
    /**
     * Resolved from the item_layout name in the constructor. getIdentifier gives 0 when no layout
     * resource has that name.
     */
    private int layoutId = 0;

    View itemView;

    public ImageLoader imageLoader;

    public boolean checked = false;

    /**
     * Public prefix for the asset paths of the category images. Each category's images sit in a
     * subfolder named by its cat_id.
     */
    public String imageFolder = "graphics/category/";

    Random random;

    public static class ViewHolder
    {
        public  TextView nameView , categoryView;
        public  ImageView imageView, iconView;
    }

    public FeaturedAdapter(Activity activity, JSONArray list, String item_layout)
    {
        this.activity = activity;
        items = list;

        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        typeface = Typeface.createFromAsset(activity.getAssets(), "fonts/avantgargotitctregular.ttf");
        // Looks the layout up in the activity's own package, so item_layout must be a resource
        // name such as a file name under res/layout, without an extension.
        layoutId = activity.getResources().getIdentifier(item_layout, "layout", activity.getPackageName());
        imageLoader = new ImageLoader(activity);
        random = new Random();
    }

    @Override
    public int getCount()
    {
        return items.length();
    }

    /**
     * Returns the position and not the JSON object.
     */
    @Override
    public Object getItem(int position)
    {
        return position;
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        itemView = convertView;

        try
        {
            if (convertView == null)
            {
                itemView    = inflater.inflate(this.layoutId, null);

                holder      = new ViewHolder();

                holder.imageView  = (ImageView) itemView.findViewById(R.id.featuredFavImage);
                holder.iconView   = (ImageView) itemView.findViewById(R.id.featuredFavIcon);

                holder.nameView     = (TextView) itemView.findViewById(R.id.featuredFavAppName);
                holder.categoryView = (TextView) itemView.findViewById(R.id.featuredFavAppCategory);

                itemView.setTag(holder);
            }

            else
                holder = (ViewHolder)itemView.getTag();

            holder.nameView.setTypeface(typeface);
            // getString throws JSONException when a key is missing, and the catch below then skips
            // the rest of this row's binding. The replaceAll calls turn \' and \" back into plain
            // quotes.
            holder.nameView.setText(items.getJSONObject(position).getString("biz_short_name")
                    .replaceAll("\\\\'", "'").replaceAll("\\\\\"", "\""));

            holder.categoryView.setTypeface(typeface);
            holder.categoryView.setText(items.getJSONObject(position).getString("cat_name"));

            // With cat_id 7 and randNumber 2 the name is cat_id_7_2.png, and the image loads at
            // 180 by 180 from graphics/category/7/cat_id_7_2.png.
            String category_image = String.format("cat_id_%s_%s.png", items.getJSONObject(position).getString("cat_id"),
                    items.getJSONObject(position).getString("randNumber"));

            holder.imageView.setTag(category_image);
            imageLoader.loadAssetImage(String.format("%s%s/%s", imageFolder,
              items.getJSONObject(position).getString("cat_id"), category_image), activity,
              holder.imageView, 180, 180);

            // Both candidates go to resolveImageUrl: "<paptapUrl>/icon/<biz_icon>" and the raw biz_icon.
            String icon_url = AppUtils.resolveImageUrl(
            String.format("%s/icon/%s",
            AppUtils.getStringPreference("paptapUrl", activity),
            items.getJSONObject(position).getString("biz_icon").trim()),
            items.getJSONObject(position).getString("biz_icon").trim());

            // The resolved URL is set as the view's tag before it is displayed at 60 by 60.
            holder.iconView.setTag(icon_url);
            imageLoader.displayUrlSized(icon_url, activity, holder.iconView, 60, 60);
        }

        catch (JSONException e)
        {
            e.printStackTrace();
        }

        catch (Exception e)
        {
            Log.e("error",e.getMessage());
        }

        return itemView;
    }
}
