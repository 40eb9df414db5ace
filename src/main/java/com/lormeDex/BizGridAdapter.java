/*
 * Feeds a RecyclerView from a list of BizItem values. Each cell shows the business name and an
 * icon that ImageLoader loads at 110 by 110. A tap first calls the supplied listener and then asks
 * the hosting AdminPreview to open the business's layout, so the context passed in must be that
 * activity. The adapter keeps the list it is given rather than a copy.
 */
package com.lormeDex;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.paptap.pt120698a.R;

import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.ArrayList;

public class BizGridAdapter extends RecyclerView.Adapter
{
    private Context context;
    private ArrayList<BizItem> items;
    public ImageLoader imageLoader;

    private final OnBizClickListener itemClickListener;

    public BizGridAdapter(Context context, ArrayList<BizItem> bizList, OnBizClickListener itemClickListener)
    {
        this.items = bizList;
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((BizViewHolder)holder, position);
    }

    public interface OnBizClickListener {
        void onBizClick(BizItem item);
    }

    /**
     * The position indexes straight into items, so the list must not change size unless the
     * adapter is notified.
     */
    public void bindItem(BizViewHolder holder, int position) {
        holder.bind(items.get(position), itemClickListener);
    }

    public BizViewHolder createHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.biz_grid_adapter_cell, parent, false);
        return new BizViewHolder(view);
    }

    public class BizViewHolder extends RecyclerView.ViewHolder {
        private TextView nameText;
        private ImageView iconView;

        public BizViewHolder(View v) {
            super(v);
            this.nameText = (TextView) v.findViewById(R.id.appNameText);
            this.iconView = (ImageView) v.findViewById(R.id.appImageView);
        }

        public void bind(final BizItem item, final OnBizClickListener listener) {
            nameText.setText(item.getBizName());
            // The URL joins the stored paptapUrl preference, "/icon/" and the item's icon: base B
            // with icon a.png gives B/icon/a.png. resolveImageUrl also receives the bare icon
            // value.
            String iconUrl = AppUtils.resolveImageUrl(String.format("%s/icon/%s", AppUtils.getStringPreference("paptapUrl", context), item.getIcon()), item.getIcon());
            // The tag records which URL this view was last bound to, because cells are recycled
            // across positions.
            iconView.setTag(iconUrl);
            imageLoader.displayUrlSized(iconUrl, (Activity) context, iconView, 110, 110);
            // A new click listener is set on every bind, so a recycled cell always acts on the
            // item it now shows.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onBizClick(item);
                    ((AdminPreview) context).openBizLayout(item);
                }
            });
        }
    }
}
