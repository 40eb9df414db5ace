/*
 * Builds a fixed array of image views for a gallery, one per module, each showing the module
 * picture with a faded mirror image beneath it. The constructor fills every slot with a reflected
 * blank_modul placeholder. loadModuleImages then loads each module's picture, from bundled assets
 * or over the network, and replaces its slot with a reflected version tagged with the module id.
 * getView and getItem hand out these prebuilt views as they are and ignore convertView, so the
 * module count must not change after construction.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.c.AppConfig.ThemeSettings;
import com.paptap.pt120698a.R;
import devTools.AppUtils;
import devTools.ImageLoader;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ModuleGalleryAdapter extends BaseAdapter {

	private Activity activity;
	/**
	 * Sized once from modules.size(); index i holds the view for module key String.valueOf(i).
	 */
	private ImageView imageViews[];
	/**
	 * Module JSONObjects keyed by their index as text, from "0" to one less than the size;
	 * loadModuleImages casts each value to JSONObject.
	 */
	HashMap<String, Object> modules = new HashMap<String, Object>();
	public ImageLoader imageLoader;

	public ModuleGalleryAdapter(Activity a, HashMap<String, Object> m) {
		activity = a;
		modules = m;

		imageLoader = new ImageLoader(activity);

		imageViews = new ImageView[modules.size()];

		// One blank view is reflected once per slot, so every index holds a view before any
		// picture loads.
		ImageView tmpImageView = new ImageView(activity);
		tmpImageView.setImageResource(R.drawable.blank_modul);

		for (int i = 0; i < modules.size(); i++)
			addReflection(tmpImageView, i);

	}

	/**
	 * Builds a new view from the bitmap of imageView and stores it at currentIndex; imageView must
	 * hold a BitmapDrawable, or the cast fails.
	 */
	private void addReflection(final ImageView imageView, int currentIndex) {

		int reflectionGap = 4, width = 200, height = 200;

		Bitmap originalImage = ((BitmapDrawable) imageView.getDrawable())
				.getBitmap();
		width = originalImage.getWidth();
		height = originalImage.getHeight();

		Matrix matrix = new Matrix();
		matrix.preScale(1, -1);

		// Flips the lower half of the picture vertically; for a 200 by 200 bitmap this is a 200 by
		// 100 strip.
		Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 0,
				height / 2, width, height / 2, matrix, false);

		// Output is one and a half times the source height, so 200 becomes 300: the picture on top
		// and 100 rows for the gap and the reflection.
		Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (50 * height)
				/ 100 + height, Bitmap.Config.ARGB_8888);

		Canvas canvas = new Canvas(bitmapWithReflection);
		canvas.drawBitmap(originalImage, 0, 0, null);
		Paint defaultPaint = new Paint();
		// Draws the gap strip with a default Paint, which is opaque black.
		canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);

		canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);

		Paint paint = new Paint();
		// The gradient runs from alpha 0x70 at the picture's bottom edge to fully transparent past
		// the bottom of the output. With DST_IN, the reflection keeps only the gradient's opacity,
		// so it fades out downward.
		LinearGradient shader = new LinearGradient(0,
				originalImage.getHeight(), 0, bitmapWithReflection.getHeight()
						+ reflectionGap, 0x70ffffff, 0x00ffffff,
				Shader.TileMode.CLAMP);
		paint.setShader(shader);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
		canvas.drawRect(0, height, width, bitmapWithReflection.getHeight()
				+ reflectionGap, paint);

		ImageView imageWithReflection = new ImageView(activity);

		imageWithReflection.setImageBitmap(bitmapWithReflection);
		int currentWidth = 160;
		DisplayMetrics dm = activity.getResources().getDisplayMetrics();

		// Sets the gallery width in pixels by screen density. Medium uses 200, or 300 when the
		// screen is at least 800 pixels wide, and densities not listed keep 160.
		switch (dm.densityDpi) {
		case DisplayMetrics.DENSITY_MEDIUM:
			currentWidth = 200;
			if (dm.widthPixels >= 800)
				currentWidth = 300;
			break;
		case DisplayMetrics.DENSITY_TV:
		case DisplayMetrics.DENSITY_HIGH:
			currentWidth = 250;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			currentWidth = 300;
			break;
		case DisplayMetrics.DENSITY_400:
		case DisplayMetrics.DENSITY_XXHIGH:
			currentWidth = 460;
			break;
		case DisplayMetrics.DENSITY_560:
		case DisplayMetrics.DENSITY_XXXHIGH:
			currentWidth = 500;
			break;
		}
		// The height is 1.5 times the width, so 300 gives 450, the same shape as the output for a
		// square picture; FIT_XY stretches the bitmap to fill it.
		imageWithReflection.setLayoutParams(new Gallery.LayoutParams(
				currentWidth, (int) (currentWidth * 1.5)));
		imageWithReflection.setScaleType(ImageView.ScaleType.FIT_XY);

		imageViews[currentIndex] = imageWithReflection;
	}

	public void loadModuleImages() {

		for (int i = 0; i < modules.size(); ++i) {
			// Every index from 0 to size minus 1 must be a key with a JSONObject value.
			JSONObject currentObject = (JSONObject) modules.get(String.valueOf(i));

			Bitmap photo = null;
			String picName = "";
			try {
				// If the picture name is missing, picName stays empty and the network branch below
				// runs with an empty name.
				picName = currentObject.getString("biz_mod_mod_pic").trim();
			} catch (JSONException e) {
				if (e.getMessage() != null)
					Log.e("error", e.getMessage());
			}

			ImageView moduleImage = new ImageView(activity);
			// Names containing mod are looked for among bundled assets under graphics/modules/
			// first, and fetched from the modimg path only when no asset bitmap comes back.
			if (picName.contains("mod")) {

				photo = imageLoader.loadAssetBitmap(activity, String.format(
						"%s%s", "graphics/modules/", picName));
				if (photo == null) {
					photo = imageLoader.loadBitmap(AppUtils.resolveImageUrl(
							String.format("%s/modimg/%s",
									AppUtils.getStringPreference("paptapUrl",
											activity), picName), picName),
							String.format("modimg/%s", ThemeSettings.getBizId()),
							100, 100);

				}
			} else {

				// Other names are loaded through loadBitmap and also passed to
				// downloadInBackground with the same URL and the modimg/<biz id> path.
				photo = imageLoader.loadBitmap(
						AppUtils.resolveImageUrl(String.format(
								"%s/modimg/%s",
								AppUtils.getStringPreference("paptapUrl",
										activity), picName), picName),
						String.format("modimg/%s", ThemeSettings.getBizId()), 100,
						100);
				try {
					imageLoader.downloadInBackground(AppUtils.resolveImageUrl(
							String.format("%s/modimg/%s",
									AppUtils.getStringPreference("paptapUrl",
											activity), picName), picName),
							String.format("modimg/%s", ThemeSettings.getBizId()));
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			// If building the reflection throws, the error is logged and slot i keeps its earlier
			// view, placeholder included.
			try {
				moduleImage.setImageBitmap(photo);

				addReflection(moduleImage, i);
			} catch (Exception e1) {
				if (e1.getMessage() != null)
					Log.e("error", e1.getMessage());

			}

			try {
				// The module id goes on whatever view now sits in slot i, whether placeholder or
				// loaded picture.
				imageViews[i].setTag(currentObject.getString("biz_mod_mod_id")
						.trim());
			} catch (JSONException e) {
				if (e.getMessage() != null)
					Log.e("error", e.getMessage());
			}

		}

	}

	@Override
	public int getCount() {
		return modules.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns the stored view itself, not the module data.
		return imageViews[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Returns the same prebuilt view for a given position on every call.
		return imageViews[position];
	}

}
