/*
 * Tilts each child of a horizontal gallery and pushes it back according to how far its centre lies
 * from the gallery's centre. Because the constructor turns on static transformations, the gallery
 * asks getChildStaticTransformation for each child's matrix while drawing. The one shared Camera
 * builds that 3D matrix, and it is saved and restored around each use.
 */
package devTools;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Cover flow of the home screen (Menu_Fragment): a Gallery whose side items turn away and sink back
 * in 3D, more the farther they sit from the centre.
 */
public class CoverFlow extends Gallery {

    private static final int MAX_ROTATION = 60;
    private static final int MAX_ZOOM = -120;
    private final Camera camera = new Camera();

    public CoverFlow(Context context) {
        this(context, null);
    }

    public CoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
        setStaticTransformationsEnabled(true);
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        // This is the centre of the content area inside the padding, measured from the gallery's
        // left edge.
        int center = (getWidth() - getPaddingLeft() - getPaddingRight()) / 2 + getPaddingLeft();
        int childCenter = child.getLeft() + child.getWidth() / 2;
        float offset = child.getWidth() == 0 ? 0
                : Math.max(-1f, Math.min(1f, (float) (center - childCenter) / child.getWidth()));
        t.clear();
        t.setTransformationType(Transformation.TYPE_MATRIX);
        Matrix matrix = t.getMatrix();
        camera.save();
        // MAX_ZOOM is negative, so the z shift is positive and pushes the child away: 120 at
        // offset ±1 and 60 at ±0.5. The rotation reaches 60 degrees at ±1 and 30 at ±0.5, with the
        // sign setting the direction.
        camera.translate(0, 0, -MAX_ZOOM * Math.abs(offset));
        camera.rotateY(MAX_ROTATION * offset);
        camera.getMatrix(matrix);
        // Restoring the camera keeps one child's translation and rotation from carrying over to
        // the next child.
        camera.restore();
        // The pre- and post-translations move the pivot to the child's centre, so the child turns
        // about its middle rather than its top-left corner.
        matrix.preTranslate(-child.getWidth() / 2f, -child.getHeight() / 2f);
        matrix.postTranslate(child.getWidth() / 2f, child.getHeight() / 2f);
        return true;
    }
}
