/*
 * Stand-in for com.costum.android.widget.PullToRefreshListView of the "PullToRefresh and LoadMore
 * ListView" library, which no Maven repository serves. A ListView whose first row (position 0) is
 * the refresh header: pulling the list down from its top past the header's trigger height and
 * letting go refreshes, the header shows until the app calls onRefreshComplete().
 * Written from the app's calls; only the members the app uses.
 */
package com.costum.android.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

public class PullToRefreshListView extends ListView {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener onRefreshListener;
    private final TextView refreshText;
    private final float trigger;
    private float downY = -1;
    private boolean refreshing;

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trigger = 60 * context.getResources().getDisplayMetrics().density;
        FrameLayout header = new FrameLayout(context);
        refreshText = new TextView(context);
        refreshText.setGravity(Gravity.CENTER);
        refreshText.setPadding(0, (int) (trigger / 4), 0, (int) (trigger / 4));
        refreshText.setVisibility(View.GONE);
        header.addView(refreshText, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        addHeaderView(header, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    /** Hides the header after a refresh. */
    public void onRefreshComplete() {
        refreshing = false;
        refreshText.setVisibility(View.GONE);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // the header is empty while idle, so the list is at its top when its first row is
        boolean atTop = getFirstVisiblePosition() <= 1 && (getChildCount() == 0 || getChildAt(0).getTop() >= 0);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = atTop && !refreshing ? event.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && event.getY() - downY > 0) {
                    refreshText.setText(event.getY() - downY >= trigger ? "Release to refresh" : "Pull to refresh");
                    refreshText.setVisibility(View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0 && event.getAction() == MotionEvent.ACTION_UP && event.getY() - downY >= trigger && onRefreshListener != null) {
                    refreshing = true;
                    refreshText.setText("Loading...");
                    onRefreshListener.onRefresh();
                } else if (!refreshing) {
                    refreshText.setVisibility(View.GONE);
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(event);
    }
}
