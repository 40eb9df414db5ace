/*
 * Animates a view's layout height in a straight line from a start value to an end value, rewriting
 * its layout params and requesting a new layout on every frame.
 */
package com.jaltaTix;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class HeightAnimation extends Animation
{
    protected final int startHeight;
    protected float heightDelta;
    protected final View target;

    public HeightAnimation(View target, int startHeight, int endHeight)
    {
        this.target = target;
        this.startHeight = startHeight;

        // Kept as a float so the per-frame product keeps fractions; for example, going from 0 to
        // 200 at interpolatedTime 0.25 gives 50.
        this.heightDelta = endHeight - startHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // The target must already have LayoutParams, since its height is written into them
        // directly.
        target.getLayoutParams().height = (int)(startHeight + heightDelta * interpolatedTime);
        target.requestLayout();
    }

    @Override
    public boolean willChangeBounds() 
    {
        return true;
    }
}
