/*
 * An ImageView subclass with no added behaviour; the attribute constructor lets layouts inflate it
 * from XML.
 */
package devTools;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Image view of a menu entry; ImageLoader loads into it like a plain ImageView.
 */
public class MenuAdapter extends ImageView {

	public MenuAdapter(Context context) {
		super(context);
	}

	public MenuAdapter(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
