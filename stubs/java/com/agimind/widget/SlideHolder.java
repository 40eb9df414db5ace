/*
 * Stand-in for com.agimind.widget.SlideHolder, the sliding side-menu holder library that no Maven
 * repository serves. A FrameLayout whose first child is the menu and whose second child is the
 * content: opening slides the content aside by the menu's width so the menu under it shows.
 * Written from the app's calls; only the members the app uses.
 */
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

    private boolean opened;
    private boolean allowInterceptTouch = true;
    /** Pixels per millisecond of the slide. */
    private float speed = 1f;
    private float downX;
    private boolean dragging;

    public SlideHolder(Context context) {
        super(context);
    }

    public SlideHolder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        if (getChildCount() > 1) getChildAt(0).setVisibility(INVISIBLE);
    }

    /** Whether a horizontal drag on the holder moves the content. */
    public void setAllowInterceptTouch(boolean allow) {
        allowInterceptTouch = allow;
    }

    public void setSpeed(float speed) {
        if (speed > 0) this.speed = speed;
    }

    public void toggle() {
        if (opened) close();
        else open();
    }

    public void open() {
        slideTo(true);
    }

    public void close() {
        slideTo(false);
    }

    private void slideTo(boolean open) {
        if (getChildCount() < 2) return;
        opened = open;
        final View menu = getChildAt(0);
        View content = getChildAt(1);
        menu.setVisibility(VISIBLE);
        float to = open ? menu.getWidth() : 0;
        long duration = (long) (Math.abs(content.getTranslationX() - to) / speed);
        content.animate().cancel();
        content.animate().translationX(to).setDuration(duration).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!opened) menu.setVisibility(INVISIBLE);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!allowInterceptTouch || getChildCount() < 2) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            dragging = false;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE
                && Math.abs(ev.getX() - downX) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
            dragging = true;
            getChildAt(0).setVisibility(VISIBLE);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!dragging) return allowInterceptTouch;
        View content = getChildAt(1);
        float menuWidth = getChildAt(0).getWidth();
        float start = opened ? menuWidth : 0;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            content.setTranslationX(Math.max(0, Math.min(menuWidth, start + ev.getX() - downX)));
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            slideTo(content.getTranslationX() > menuWidth / 2);
        }
        return true;
    }
}
