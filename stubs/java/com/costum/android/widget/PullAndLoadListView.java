/*
 * Stand-in for com.costum.android.widget.PullAndLoadListView of the "PullToRefresh and LoadMore
 * ListView" library, which no Maven repository serves. The pull-to-refresh list with a "load more"
 * footer: when the list is longer than the screen and its last row comes into view, the footer
 * shows and the listener loads more, until the app calls onLoadMoreComplete().
 * Written from the app's calls; only the members the app uses.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class PullAndLoadListView extends PullToRefreshListView {

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    private OnLoadMoreListener onLoadMoreListener;
    private final TextView loadingText;
    private boolean loadingMore;

    public PullAndLoadListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout footer = new FrameLayout(context);
        loadingText = new TextView(context);
        loadingText.setGravity(Gravity.CENTER);
        loadingText.setText("Loading...");
        loadingText.setVisibility(View.GONE);
        footer.addView(loadingText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addFooterView(footer, null, false);
        super.setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsListView view, int state) {
            }

            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (onLoadMoreListener != null && !loadingMore && visible < total && first + visible >= total) {
                    loadingMore = true;
                    loadingText.setVisibility(View.VISIBLE);
                    onLoadMoreListener.onLoadMore();
                }
            }
        });
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        onLoadMoreListener = listener;
    }

    /** Hides the footer after loading more. */
    public void onLoadMoreComplete() {
        loadingMore = false;
        loadingText.setVisibility(View.GONE);
    }
}
