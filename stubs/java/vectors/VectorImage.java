// Stand-in for the SVG library's parsed image (vectors.VectorImage): holds the picture VectorParser rendered
// with com.caverock:androidsvg.
package vectors;

import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

public class VectorImage {

	private final Picture picture;

	public VectorImage(Picture picture) {
		this.picture = picture;
	}

	public PictureDrawable toDrawable() {
		return new PictureDrawable(picture);
	}
}
