/*
 * Stand-in for com.agimind.widget.SlideHolder, the sliding side-menu holder library that no Maven
 * repository serves. A FrameLayout whose first child is the menu and whose second child is the
 * content: opening slides the content aside by the menu's width so the menu under it shows.
 * Written from the app's calls; only the members the app uses.
 */
package com.agimind.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class SlideHolder extends FrameLayout {

    private boolean opened;
    /** Pixels per millisecond of the slide. */
    private float speed = 1f;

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

    /** Dragging the content is not handled here: the app always turns it off. */
    public void setAllowInterceptTouch(boolean allow) {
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
}
