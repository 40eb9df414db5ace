/*
 * Loads bitmaps from cached files, URLs, resources, assets and content URIs, and shows them in
 * image views or as backgrounds of layouts and buttons. Images can be downsampled, center-cropped,
 * rotated or clipped to a circle along the way. loadImageInternal is the main path: it looks for a
 * file in a named subfolder of the private "MediaStash" directory and shows it at once if it
 * decodes. Otherwise it clears the target, then either hands the URL to Picasso or pushes a
 * LoadTask onto the shared TaskQueue stack. One lower-priority LoaderThread, started on the first
 * enqueue, pops tasks newest first, downloads, decodes and saves each, and posts a BitmapDisplayer
 * to the UI thread. The Picasso calls, downloadInBackground and loadDrawableAsync bypass the
 * queue, and computeTargetSize supplies the sizes used for resizing and sampling.
 */
package devTools;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import app.device.DeviceInfo;

import com.c.AppConfig;
import com.squareup.picasso.Picasso;

import vectors.VectorImage;
import vectors.VectorParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
* Loads images both locally and from web while supporting caching
*/

public class ImageLoader {
	
	/**
	 * Root of every cache path. Both constructors set it with getDir, which creates the directory
	 * if needed, and each method builds its folder as a child named by the caller's directory
	 * argument.
	 */
	private File cacheDir;
	
    /**
     * One worker per loader, created with the instance but started only from enqueueLoad, and only
     * while its state is still NEW.
     */
    LoaderThread loaderThread = new LoaderThread();

    /**
     * The pending-task stack inside is the state shared between enqueueLoad callers and
     * loaderThread; pushes, pops, removals and the worker's wait all synchronize on the stack
     * object itself.
     */
    TaskQueue taskQueue = new TaskQueue();
    
    // Activity and version
    private Activity activity = null;
    // The context every constructor sets; the paths that only need a Context use it.
    private Context context = null;
    /**
     * Read once; BitmapDisplayer and loadImageInternal compare it with JELLY_BEAN to choose
     * between setBackgroundDrawable and AppUtils.setBackgroundCompat.
     */
    final int sdkVersion = android.os.Build.VERSION.SDK_INT; 
	
	// Constructors
	// Set up cache directory
	public ImageLoader(Activity activity){
		// Only this constructor sets the activity field; BitmapDisplayer, loadIntoView,
		// loadResource, the error fallback and loadDrawableAsync use the context field.
		this.activity = activity;
		this.context = activity;
		// One below normal priority, so the worker's downloads and decodes compete less with
		// normal-priority threads such as the UI thread.
		this.loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.cacheDir = this.activity.getDir("MediaStash", Context.MODE_PRIVATE);
	}
	
	/**
	 * Leaves the activity field null; the paths that need only a Context use the context field.
	 */
	public ImageLoader(Context context){
		this.context = context;
		// The priority is set before the thread is started, which the first enqueueLoad does.
		this.loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		this.cacheDir = context.getDir("MediaStash", Context.MODE_PRIVATE);
	}
	
	// Calculate InSampleSize by using a multiple of two
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		// Bounds are compared with the adjusted size from computeTargetSize, not with reqWidth and
		// reqHeight as given. Index 0 is width and index 1 is height. Example: target 400x300 and
		// a 1600x1200 image give halves of 800x600. 800 > 400 and 600 > 300, so the factor doubles
		// to 2. Then 800/2 = 400 is not above 400 and the loop stops, so the decode comes out at
		// 800x600.
		List<Integer> targetSize = this.computeTargetSize(reqWidth, reqHeight);
	    // Resample factor to apply
	    int inSampleSize = 1;

	    // Check if we really have to resample
	    int bitmapHeight = options.outHeight;
	    int bitmapWidth = options.outWidth;
	    
	    // An image that is within the target in both dimensions keeps factor 1 and decodes at full
	    // size.
	    if (bitmapHeight > targetSize.get(1) || bitmapWidth > targetSize.get(0)) {

	        // Calculate half sizes
	        final int realHalfHeight = bitmapHeight / 2;
	        final int realHalfWidth = bitmapWidth / 2;

	        // Doubling continues only while both halves still exceed the target. The factor is
	        // therefore a power of two, and when it is above 1 the decoded image stays larger than
	        // the target in both dimensions.
	        while ((realHalfHeight / inSampleSize) > targetSize.get(1) &&
	               (realHalfWidth / inSampleSize) > targetSize.get(0)) {
	            inSampleSize *= 2;
	        }
	    }

	    return inSampleSize;
	}
	
	// Decode bitmap using a target size
	private Bitmap decodeSampledResource(Resources res, int resId, int reqWidth, int reqHeight) {

	    // First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options options = new BitmapFactory.Options();
	    // Bounds-only pass: outWidth and outHeight are filled without allocating pixels, and the
	    // call returns null.
	    options.inJustDecodeBounds = true;
	    BitmapFactory.decodeResource(res, resId, options);
	    
	    // Calculate inSampleSize
	    options.inSampleSize = this.calculateInSampleSize(options, reqWidth, reqHeight);
	    
	    // Decode bitmap with inSampleSize set
	    options.inJustDecodeBounds = false;
	    // The same options object is reused, now with the sample factor set and bounds-only mode
	    // off, so this call does the real decode.
	    return BitmapFactory.decodeResource(res, resId, options);
	        
	}
	
	// Decode bitmap from file
	private Bitmap decodeFile(File f){
		// Opening the stream first makes a missing or unreadable file throw before decoding; the
		// catch then prints it and null is returned.
		FileInputStream fis = null;
		Bitmap bitmap = null;
		BitmapFactory.Options o = new BitmapFactory.Options();
		try {
		    fis = new FileInputStream(f);
		    // Factor 1 means no downsampling: the file is decoded at full size.
		    o.inSampleSize = 1;
		    bitmap = BitmapFactory.decodeFile(f.getAbsolutePath(), o);
		    fis.close();
		} 
		catch (Exception e) {
			e.printStackTrace();
		}
		// Null when the file could not be opened or the data did not decode.
		return bitmap;
	}
	
	private Bitmap decodeSampledFile(File f, int reqWidth, int reqHeight) {
		// Two options objects are used: the first only collects bounds, and the second carries the
		// sample factor into the real decode.
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		
	    options.inJustDecodeBounds = true;	
	    // Returns null in bounds-only mode; only the filled-in outWidth and outHeight matter.
	    BitmapFactory.decodeFile(f.getAbsolutePath(), options);
	    
	    // Decode bitmap with inSampleSize set
	    options2.inJustDecodeBounds = false;
	    options2.inSampleSize = this.calculateInSampleSize(options, reqWidth, reqHeight);
	    
		// Null if the file is missing or not an image.
		return BitmapFactory.decodeFile(f.getAbsolutePath(), options2);
	}
	
	// Decode bitmap from url applying resampling
	private Bitmap decodeSampledUrl(String url, int reqWidth, int reqHeight) {
		// The URL is fetched twice. The first stream is consumed by the bounds pass, so a fresh
		// stream is opened for the pixel decode.
		InputStream stream1 = null, stream2 = null;
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		BitmapFactory.Options options2 = new BitmapFactory.Options();
		
	    // Decode with inJustDecodeBounds=true to check dimensions
	    options.inJustDecodeBounds = true;
	    
		try {
			// openUrlStream yields a body only for HTTP 200. Any exception thrown here or below is
			// printed and leaves the result null.
			stream1 = this.openUrlStream(url);
			BitmapFactory.decodeStream(stream1, null, options);
		    // Calculate inSampleSize
		    options2.inSampleSize = this.calculateInSampleSize(options, reqWidth, reqHeight);
		    
		    stream2 = this.openUrlStream(url);
			// Decode bitmap with inSampleSize set
		    options2.inJustDecodeBounds = false;
		    // The second request uses options2, which carries the factor computed from the first
		    // response's bounds.
		    bitmap = BitmapFactory.decodeStream(stream2, null, options2);
		    stream1.close();
		    stream2.close();
		} 
		catch(Exception e) {
			e.printStackTrace();
		}
		
		return bitmap;
	}
	
	// Download file from url
	private void downloadFile(String url, File cacheFolder, String fileName) {
		// Writes the response body to cacheFolder/fileName in 1 KB chunks. The folder must already
		// exist; every caller shown creates it first.
		try {
		    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		    c.connect();
		    File file = new File(cacheFolder, fileName);
		    FileOutputStream f = new FileOutputStream(file);
		    // HttpURLConnection.getInputStream throws for error statuses such as 404. That
		    // exception goes to the catch, which removes the file just created.
		    InputStream in = c.getInputStream();
		    c.getContentLength();
		    
		    byte[] buffer = new byte[1024];
		    int bufferLength = 0;
		    
		    // read returns -1 at end of stream, which ends the loop.
		    while ((bufferLength = in.read(buffer)) > 0) {
		        f.write(buffer, 0, bufferLength);
		        
		    }
		    f.close();	
		}
		catch (Exception e) {
			e.printStackTrace();
			// An error status or a broken download leaves no file that later calls would take as cached.
			new File(cacheFolder, fileName).delete();
		}

	}

	// Enqueue loading a task in a new thread
	private void enqueueLoad(String url, Object obj, int flags, int resourceId, int reqWidth, int reqHeight, String saveDir, String saveFileName, int errorId) {
        // Create a new task
        final LoadTask task = new LoadTask(
        	url,
        	obj,
        	flags,
        	resourceId,
                reqWidth,
                reqHeight,
                saveDir,
                saveFileName,
                errorId
        );
        
        // Cancel any ongoing loading task for the given imageView
        this.taskQueue.cancelFor(obj);

        // Add the task to the queue
        synchronized (this.taskQueue.tasks) {
        	// cancelFor has just dropped older pending tasks for the same image view. Each image
        	// view therefore has at most one task waiting, and that task is on top of the stack
        	// and runs next. cancelFor matches only the four image view classes, so tasks for
        	// layouts and buttons are never removed.
        	this.taskQueue.tasks.push(task);
            // Wakes the worker if it is blocked in wait on the empty stack. If it has never run,
            // the check below starts it.
            this.taskQueue.tasks.notifyAll();
        }
    	
        // If necessary start the thread
        if (this.loaderThread.getState() == Thread.State.NEW)
            this.loaderThread.start();

	}
	
	
	/**
	 * Returns the body stream only for HTTP 200. Any other status, or an exception while
	 * connecting, yields null.
	 */
	private static InputStream openUrlStream(String urlString) throws Exception {
	    URL url = new URL(urlString);
	    // Failures in URL parsing or openConnection happen outside the try and propagate to the
	    // caller.
	    URLConnection conn = url.openConnection();
	    try { 
	        // The cast is inside the try, so a non-HTTP connection throws ClassCastException here,
	        // which is caught and turns into a null result.
	        HttpURLConnection httpConn = (HttpURLConnection)conn;
	        httpConn.setRequestMethod("GET");
	        httpConn.connect();
	        if (httpConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
	            return httpConn.getInputStream();
	        }
	    }
	    catch(Exception ex){
	    	ex.printStackTrace();
	    }
	    return null;
	}
	
	/**
	 * Decodes an asset at full size. A missing or undecodable asset is logged and gives null.
	 */
	public Bitmap loadAssetBitmap(Context context, String name) {
		
		AssetManager assetManager = context.getAssets();
		Bitmap bitmap = null;
		InputStream istr;

		try {
		    istr = assetManager.open(name);
		    bitmap = BitmapFactory.decodeStream(istr);

		} catch (Exception e) {
			Log.e("error", e.getMessage());
		}
		
		return bitmap;

	}
	
	/**
	 * Note the parameter order: height comes before width. The larger of the two scale factors is
	 * used, so the scaled image covers the whole output and the overflow is trimmed equally from
	 * both sides. Example: a 400x200 bitmap into 100x100 gives scale max(0.25, 0.5) = 0.5 and a
	 * scaled size of 200x100. The offsets are -50 and 0, so the centre 100x100 is kept.
	 */
	public Bitmap centerCrop(Bitmap bitmap, int h, int w){
		// Get bitmap size
		int bw = bitmap.getWidth();
		int bh = bitmap.getHeight();

		float scale = Math.max((float) w / bw, (float) h / bh);

		float f_w = bw * scale;
		float f_h = bh * scale;

		float offset_x = (w - f_w) / 2;
		float offset_y = (h - f_h) / 2;

		// A negative offset places the scaled image partly outside the canvas; drawBitmap clips
		// that part away.
		RectF target_rect = new RectF(offset_x, offset_y, offset_x + f_w, offset_y + f_h);

		// The output has exactly the requested size and keeps the source's pixel config.
		Bitmap output = Bitmap.createBitmap(w, h, bitmap.getConfig());
		
		Canvas canvas = new Canvas(output);
		canvas.drawBitmap(bitmap, null, target_rect, null);

		return output;
	}
	
	// Function for creating rounded bitmap
	public Bitmap makeCircular(Bitmap bitmap, int width, int height, int orientation) {
		
		// Non-zero values are degrees, as produced by the orientation mappings in loadRotatedUri
		// and loadExifBitmap; the rotation happens before cropping, so the crop applies to the
		// upright image.
		if (orientation != 0) {
	        Matrix matrix = new Matrix();
	        matrix.postRotate(orientation);
	        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
		}

		// Crop the bitmap to the target size
		bitmap = this.centerCrop(bitmap, height, width);
		
	    // ARGB_8888 keeps an alpha channel, so the area outside the circle stays transparent.
	    Bitmap output = Bitmap.createBitmap(bitmap.getWidth(),
	                bitmap.getHeight(), Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(output);

	    final Paint paint = new Paint();
	    final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	    
	    paint.setAntiAlias(true);
	    // Clears the canvas to fully transparent before the mask is drawn.
	    canvas.drawARGB(0, 0, 0, 0);
	    // Only the opaque alpha of this colour matters; the colour itself is replaced by the
	    // bitmap under SRC_IN.
	    paint.setColor(0xFF424242);
	    
	    // The radius is half the width. When width is greater than height, the circle runs past
	    // the top and bottom edges and is cut flat there.
	    canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2,
	                bitmap.getWidth() / 2, paint);
	    
	    // SRC_IN keeps bitmap pixels only where the circle was drawn, which produces the round
	    // mask.
	    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
	    canvas.drawBitmap(bitmap, rect, rect, paint);

	    return output;
	}
	
	// Load image from the cache directory
	public Bitmap loadCachedBitmap(String fileName, String directoryPath, int reqWidth, int reqHeight) throws Exception{
		// Null when the file is absent. Unlike the cache hit in loadImageInternal, this read is
		// downsampled to the requested size.
		Bitmap bitmap = null;
		
		File cacheFolder = new File(this.cacheDir, directoryPath);
		if (AppUtils.fileExists(String.format("%s/%s", cacheFolder, fileName))) {
			// If so, load the image from a local file
			File file = new File(cacheFolder, fileName);
			bitmap = this.decodeSampledFile(file, reqWidth, reqHeight);
		}
		
		return bitmap;
	}
	
	/**
	 * Reads a cached text file, parses it with VectorParser in the given colour at a pixel size,
	 * and wraps the result as a Drawable. Null is returned when parsing gives nothing.
	 */
	public Drawable loadTextDrawable(String fileName, String colorHex, int width, int height, File cacheFolder){
		// The requested width and height are multiplied by DeviceInfo.density before parsing.
		float sizeX = width * DeviceInfo.density;
		float sizeY = height * DeviceInfo.density;
		// Outside the try, so a malformed colour string makes parseColor throw
		// IllegalArgumentException to the caller.
		int color = Color.parseColor(colorHex);
		
		StringBuilder stringBuilder = new StringBuilder();
		
		// A read failure is only logged. Parsing then runs on the empty or partial text gathered
		// so far.
		try{
		    File file = new File(cacheFolder, fileName);
		    BufferedReader reader = new BufferedReader(new FileReader(file));
		    String line = null;
		    
		    while( ( line = reader.readLine() ) != null ) {
		        stringBuilder.append( line );
		        // readLine strips line breaks, so one is added back after each line.
		        stringBuilder.append( '\n' );
		    }
		    
		    reader.close();
		}
		catch (Exception e){
		    if(e.getMessage()!=null)
		        Log.e("error", e.getMessage());
		    
		}
		
		VectorImage bitmap = VectorParser.parse(stringBuilder.toString(), 0, color, sizeX, sizeY);
		
		Drawable drawable = null;
		// A null parse result leaves the drawable null, and the callers handle that.
		if(bitmap!=null)
			drawable = bitmap.toDrawable();
		return drawable;
		
	}
	
	// Calculate image size to display to the user
	public List<Integer> computeTargetSize(int width, int height){
		int targetWidth, targetHeight, screenWidth, calculatedWidth;
		double ratio;
		
		ratio = (double)height/width;
		targetWidth = 828;
		// Integer division truncates, so 1080 becomes 10 and any screen narrower than 100 gives a
		// factor of 0.
		screenWidth = DeviceInfo.screenWidth/100;
		// The cast truncates before the multiplication, so the loss from rounding is multiplied by
		// the screen factor.
		calculatedWidth = (int) (width/3.2);
		calculatedWidth *= screenWidth;
		
		// At exactly 828 the calculated value is used; the cap applies only above it.
		if(calculatedWidth <= 828)
			targetWidth = calculatedWidth;
		
		targetHeight = (int)(targetWidth*ratio);
		
		List<Integer>targetSize = new ArrayList<Integer>();
		targetSize.add(targetWidth);
		targetSize.add(targetHeight);
		
		return targetSize;
	}
	
	// Function for saving bitmap to cache directory
	public void saveBitmap(Bitmap bitmap, String directory, String fileName)
	{
		// Writes under cacheDir/directory, creating the folder if needed. The data is always PNG,
		// whatever the file name's extension. PNG is lossless, so the quality value of 100 has no
		// effect.
		File cacheFolder = new File(this.cacheDir, directory);
		
        if(!cacheFolder.exists())
	        cacheFolder.mkdirs();
        
		File file = new File(String.format("%s/%s", cacheFolder, fileName));
		
	    try {
	        FileOutputStream fos = new FileOutputStream(file);
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
	        fos.close();
	    } catch (FileNotFoundException e) {
	        // Failures are logged at debug level and not rethrown, so the caller cannot tell that
	        // the file was not written.
	        Log.d("Save Bitmap", "File not found: " + e.getMessage());
	    } catch (Exception e) {
	        Log.d("Save Bitmap", "Error accessing file: " + e.getMessage());
	    }   

	}
	
	// Load photo from Uri
	public void loadRotatedUri(Uri uri, Activity activity, ImageView imageView, boolean crop, int width, int height) throws Exception{
		// Orientation comes from EXIF first and from the media store as a fallback. The full image
		// is then decoded, made circular only when crop is set, and posted to the UI thread. The
		// rotation is applied only inside makeCircular, so an uncropped image is shown without it.
		int orientation = 0;
		Bitmap roundedBitmap = null, bitmap = null;
		
		try {
			InputStream in = activity.getContentResolver().openInputStream(uri);
			// From API 24 ExifInterface can read a stream; earlier versions read the URI's path as
			// a file path.
			ExifInterface exif = Build.VERSION.SDK_INT >= 24 ? new ExifInterface(in) : new ExifInterface(uri.getPath());
			// ORIENTATION_UNDEFINED is 0, so a missing tag leaves orientation at 0, and 0 triggers
			// the media store lookup below.
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			in.close();
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		
		if(orientation == 0){
			try{
				String[] orientationColumn = {MediaStore.Images.Media.ORIENTATION};
		        // A null cursor, or a URI the media store cannot query, throws inside this try and
		        // is caught, which keeps the orientation at 0.
		        Cursor cur = activity.getContentResolver().query(uri, orientationColumn, null, null, null);
		        
		        // Only a single-row result is trusted; zero or several rows leave the orientation
		        // at 0.
		        if(cur.getCount() == 1) {
		        	cur.moveToFirst();
		        	orientation = cur.getInt(0);
		        }
		        
		        cur.close();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		// EXIF orientation codes 3, 6 and 8 map to 180, 90 and 270 degrees. The media store's
		// column already holds degrees, which stay. Every other value, mirrored codes included,
		// becomes 0.
		switch(orientation){
			// The EXIF codes 3, 6 and 8 do not collide with 90, 180 or 270, so values in degrees
			// from the media store pass through unchanged.
			case 90: case 180: case 270:
				break;
			case ExifInterface.ORIENTATION_ROTATE_180:
				orientation = 180;
				break;
			case ExifInterface.ORIENTATION_ROTATE_90:
				orientation = 90;
				break;
			case ExifInterface.ORIENTATION_ROTATE_270:
				orientation = 270;
				break;
			default:
				orientation = 0;
				break;
		}
		
        // Decoded at full resolution with no sampling; any exception here reaches the caller,
        // since the method throws Exception.
        bitmap = MediaStore.Images.Media.getBitmap(activity.getContentResolver(), uri);
		
		if(crop)
			roundedBitmap = this.makeCircular(bitmap, width, height, orientation);
		else
			roundedBitmap = bitmap;	
		
		BitmapDisplayer bd;
		// The image view's context is cast to Activity to post the display, so the view must
		// belong to an activity.
		bd = new BitmapDisplayer(roundedBitmap, imageView);
		((Activity) imageView.getContext()).runOnUiThread(bd);
		
	}
	
    /**
     * Wraps the stack of pending LoadTasks. enqueueLoad pushes onto it and the worker pops from
     * it; cancelFor trims it.
     */
    class TaskQueue {
    	// Pending tasks, the most recent on top
    	private final Stack<LoadTask> tasks = new Stack<LoadTask>();
    	
        /**
         * Removes every pending task whose imageView is this very object, compared by reference.
         * The check only runs when the argument's exact class is one of the four image view
         * classes.
         */
        public void cancelFor(Object imageView) {
            if (imageView.getClass().equals(ImageView.class) || imageView.getClass().equals(AspectRatioImageView.class) || imageView.getClass().equals(MenuAdapter.class) || imageView.getClass().equals(RoundedImageView.class)){
        		synchronized (this.tasks) {
        		int i = 0;
        		// The index advances only when nothing was removed, because a removal shifts the
        		// later tasks down into the current index.
        		while (i < this.tasks.size()) {
        			if (this.tasks.get(i).imageView == imageView)
        				this.tasks.remove(i);
        			else
        				i++;
        		}
        		}
        	}
        }
    }
    
    // Class for the main loop that will be running in a separate thread, loading images and using them to update the UI
    
    class LoaderThread extends Thread {
        
    	public void run() {
            // Runs until interrupted. A runtime exception from one task is printed and the loop
            // goes on to the next.
            while (true) {
                // Do we have any URLs in the stack to load?
            	try{
            		// Yes? Pop the topmost bitmap URL and remove it from the stack
            		synchronized (taskQueue.tasks) {
            			// Waits while the stack is empty; notifyAll in enqueueLoad wakes it. The
            			// check is under the lock, so a push cannot slip in before the wait. The
            			// size is checked again afterwards because a wake-up does not guarantee a task.
            			if (taskQueue.tasks.size() == 0)
            				taskQueue.tasks.wait();
            		}
            		// One task is handled per pass; the loop then goes back to the empty check and
            		// wait for the next one.
            		if (taskQueue.tasks.size() != 0) {
            			LoadTask task;
            			// Loading the image
            			synchronized (taskQueue.tasks) {
            				// pop takes the newest task, so the latest requests are served first.
            				task = taskQueue.tasks.pop();
            			}
            			
            			// An empty URL skips the whole network branch; only the resource branch
            			// below can then act.
            			if(!task.url.equals("")){
            				Bitmap bmp = decodeSampledUrl(task.url, task.reqWidth, task.reqHeight);
            				
            				// The bitmap is saved only if the download decoded and a save
            				// directory was given. The file lands under the name passed by
            				// loadImageInternal, which is the URL's last path segment.
            				if(bmp != null && !task.saveDir.equals(""))
            					saveBitmap(bmp, task.saveDir, task.saveFileName);
            				
            				if(task.imageView != null) {
            					// The error resource replaces a failed download only for image
            					// views. For layouts and buttons the bitmap stays null, and
            					// BitmapDisplayer.run then changes nothing.
            					if(bmp == null && task.errorId != 0){
            						bmp = BitmapFactory.decodeResource(context.getResources(), task.errorId);
            					}
            					// Each view type is posted through its own activity's
            					// runOnUiThread, so the view is updated on the UI thread and not
            					// on this worker.
            					BitmapDisplayer bd = new BitmapDisplayer(bmp, task.imageView);
            					((Activity) task.imageView.getContext()).runOnUiThread(bd);
            				}
            				
            				if(task.relativeLayout != null) {
            					BitmapDisplayer bd = new BitmapDisplayer(bmp, task.relativeLayout);
            					((Activity) task.relativeLayout.getContext()).runOnUiThread(bd);
            				}
            				
            				if(task.frameLayout != null) {
            					BitmapDisplayer bd = new BitmapDisplayer(bmp, task.frameLayout);
            					((Activity) task.frameLayout.getContext()).runOnUiThread(bd);
            				}
            				
            				if(task.linearLayout != null) {
            					BitmapDisplayer bd = new BitmapDisplayer(bmp, task.linearLayout);
            					((Activity) task.linearLayout.getContext()).runOnUiThread(bd);
            				}
            				
            				if(task.button != null) {
            					BitmapDisplayer bd = new BitmapDisplayer(bmp, task.button);
            					((Activity) task.button.getContext()).runOnUiThread(bd);
            				}
            			}
            			
            			// Loading from resource
            			if(task.resourceId>0 && task.imageView!=null){
            				// Runs only for tasks with a positive resource id and an image view
            				// target. It samples against that view's activity's resources rather
            				// than the loader's context.
            				Activity activity = (Activity) task.imageView.getContext();
            				Bitmap bitmap = decodeSampledResource(activity.getResources(), task.resourceId , task.reqWidth, task.reqHeight);
            				
            				activity.runOnUiThread(new BitmapDisplayer(bitmap, task.imageView));
            			}
            		
            		}
            		
            		// interrupted clears the flag as it reads it; an interrupt noticed here ends
            		// the loop just as one thrown from wait does.
            		if (Thread.interrupted())
            			break;
            	}
            	catch(InterruptedException e){
            		break;
            	}
            	catch(RuntimeException e){
            		e.printStackTrace();
            	}
            
            }
        }
    }

    // Class that takes the bitmap loaded by the loader thread and displays it in the UI
    class BitmapDisplayer implements Runnable {
    
        /**
         * Only one of the view fields below is set, chosen in the constructor by the target's
         * exact class; run dispatches on the same checks.
         */
        Bitmap bitmap;
        Object target;
        Drawable drawable;
        ImageView imageView;
        RelativeLayout relativeLayout;
        FrameLayout frameLayout;
        LinearLayout linearLayout;
        Button button;

        /**
         * The target is matched by exact class, so an unlisted subclass leaves every view field
         * null and nothing is displayed. The drawable is built here from the context field's
         * resources for the background cases.
         */
        public BitmapDisplayer(Bitmap b, Object imageView) {
            this.bitmap = b;
            // Built for every target, image views included; only the background cases use it.
            this.drawable = new BitmapDrawable(context.getResources(), this.bitmap);
            
            // Kept so that run can repeat the class checks and reach the field the constructor
            // filled.
            this.target = imageView;
            
            if (imageView.getClass().equals(ImageView.class) || imageView.getClass().equals(AspectRatioImageView.class) || imageView.getClass().equals(MenuAdapter.class) || imageView.getClass().equals(RoundedImageView.class)){
        		this.imageView = (ImageView) imageView;
        	}	
        	else if(imageView.getClass().equals(RelativeLayout.class)){
        		this.relativeLayout = (RelativeLayout) imageView;
        	}
        	else if(imageView.getClass().equals(FrameLayout.class)){
        		this.frameLayout = (FrameLayout) imageView;
        	}
        	else if(imageView.getClass().equals(LinearLayout.class)){
        		this.linearLayout = (LinearLayout) imageView;
        	}
        	else if(imageView.getClass().equals(Button.class)){
        		this.button = (Button) imageView;
        	}
            
        }

        /**
         * A null bitmap changes nothing, so the view keeps whatever it showed before, such as the
         * cleared state set by loadImageInternal.
         */
        public void run() {
        	if (bitmap != null) {
            	if (this.target.getClass().equals(ImageView.class) || this.target.getClass().equals(AspectRatioImageView.class) || this.target.getClass().equals(MenuAdapter.class) || 
            			this.target.getClass().equals(RoundedImageView.class)){
            		this.imageView.setImageBitmap(bitmap);
            	}	
            	else if(this.target.getClass().equals(RelativeLayout.class)){
            		// Before JELLY_BEAN the older setBackgroundDrawable is called; later versions
            		// go through AppUtils.setBackgroundCompat.
            		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            			relativeLayout.setBackgroundDrawable(this.drawable);
            		else
            			AppUtils.setBackgroundCompat(relativeLayout, this.drawable);
            	}
            	else if(target.getClass().equals(FrameLayout.class)){
            		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            			frameLayout.setBackgroundDrawable(this.drawable);
            		else
            			AppUtils.setBackgroundCompat(frameLayout, this.drawable);
            	}
            	else if(target.getClass().equals(LinearLayout.class)){
            		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            			linearLayout.setBackgroundDrawable(this.drawable);
            		else
            			AppUtils.setBackgroundCompat(linearLayout, this.drawable);
            	}
            	else if(target.getClass().equals(Button.class)){
            		if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
            				button.setBackgroundDrawable(this.drawable);
            		else
            			AppUtils.setBackgroundCompat(button, this.drawable);
            	}
            }
        }
    }
    
    /**
     * Creates cacheDir/directoryPath when absent, for callers that write into a cache subfolder
     * without going through a loading method.
     */
    public void ensureDirectory(String directoryPath){
		File cacheFolder = new File(this.cacheDir, directoryPath);
		
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
	}
    
    public void displayUrl(String resourceUrl, Activity context, ImageView imageView){
    	// Passing a null callback takes the plain Picasso path, which tags the request with the
    	// activity.
    	this.displayUrlWithCallback(resourceUrl, context, imageView, null);
    }
    
    public void displayUrlSized(String resourceUrl, Context context, ImageView imageView, int width, int height){
    	
    	// The resize uses the adjusted size from computeTargetSize, not the given width and
    	// height. Nothing is written to the cache folder.
    	List<Integer> targetSize = this.computeTargetSize(width, height);
    	
    	Picasso.with(context)
			.load(resourceUrl)
			.resize(targetSize.get(0), targetSize.get(1))
			.into(imageView);
    }
    
    public void displayUrlWithCallback(String resourceUrl, Activity context, ImageView imageView, uk.co.senab.photoview.PhotoViewAttacher callback){
    	
		// With an attacher, update is called once Picasso has set the image; load errors are
		// ignored.
		if(callback != null)
			Picasso.with(context)
				.load(resourceUrl)
				.into(imageView, new com.squareup.picasso.Callback() {
					
					@Override
					public void onError() { }
					
					@Override
					public void onSuccess() {
						callback.update();
					}
				});
		else{
			// Tagging with the activity lets Picasso pause, resume or cancel this request together
			// with others from the same activity.
			Picasso.with(context)
				.load(resourceUrl)
				.tag(context)
				.into(imageView);
		}
    }
	
	public void loadImage(String imageUrl, Activity context, Object target, String cacheDir, int width, int height) {
		// The file name is the text after the last '/', or the whole URL if there is none (-1 + 1
		// = 0). For example, "img/photo.png" gives "photo.png". A query string stays part of the
		// name.
		String fileName = imageUrl.substring(imageUrl.lastIndexOf('/')+1, imageUrl.length());
		
		// With asynch false, a cache miss always goes through the task queue and never through the
		// Picasso branch.
		loadImageInternal(imageUrl, context, target, cacheDir, width, height, fileName, false, 0);
	
	}
	
	public void loadImageWithPlaceholder(String imageUrl, Activity context, Object target, String cacheDir, int width, int height, int placeholderResId) {
		// The placeholder is used both when the cached file fails to decode and, as the task's
		// error id, when the download fails.
		String fileName = imageUrl.substring(imageUrl.lastIndexOf('/')+1, imageUrl.length());
		
		loadImageInternal(imageUrl, context, target, cacheDir, width, height, fileName, false, placeholderResId);
	
	}
	
	/**
	 * Returns at once. A cache hit is decoded at full size on the calling thread and posted for
	 * display. On a miss the target is cleared first, so stale content is not shown while loading.
	 * The URL is then queued, or given to Picasso, only when AppUtils reports a network. The cache
	 * check is skipped when the configured app code equals one fixed value, so such builds always
	 * download.
	 */
	public void loadImageInternal(String imageUrl, Activity context, Object target, String cacheDir, int width, int height, String fileName, boolean asynch, int placeholderResId) {
		String tk = imageUrl;
		final int reqWidth = width;
		final int reqHeight = height;
		Activity act = context;
		File cacheFolder;
		String fileName_= fileName;
		
		// The folder is created even when no download follows, so later saves by the worker have
		// somewhere to write.
		cacheFolder = new File(this.cacheDir, cacheDir);
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		// Check if the image is already present locally
		if (AppUtils.fileExists(String.format("%s/%s", cacheFolder, fileName_)) && !AppConfig.ThemeSettings.getAppCode().equals("157656")) {
			// If so, load the image from a local file
			File file = new File(cacheFolder, fileName_);
			// Full-size decode with no sampling; reqWidth and reqHeight only matter on the
			// placeholder and download paths.
			Bitmap bitmap = this.decodeFile(file);
			// runOnUiThread runs the displayer immediately if this is already the UI thread, and
			// queues it otherwise.
			if (bitmap != null)
				act.runOnUiThread(new BitmapDisplayer(bitmap, target));
			else {
				// The placeholder path casts the target to ImageView, so a placeholder is meant
				// for image view targets.
				if(placeholderResId != 0)
					this.loadResource((ImageView) target, placeholderResId, reqWidth, reqHeight);
			}
		} else {
			// Show the default bitmap on the target view
			// Set all layout backgrounds to null
			if (target.getClass().equals(ImageView.class) || target.getClass().equals(AspectRatioImageView.class) || target.getClass().equals(MenuAdapter.class) || 
					target.getClass().equals(RoundedImageView.class)){
				((ImageView) target).setImageDrawable(null);
			}	
			else if(target.getClass().equals(RelativeLayout.class)){
				// Layout and button targets have their background removed instead of an image
				// cleared.
				RelativeLayout layout = ((RelativeLayout) target);
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
					layout.setBackgroundDrawable(null);
				else
					AppUtils.setBackgroundCompat(layout, null);
			}
			else if(target.getClass().equals(FrameLayout.class)){
				FrameLayout layout = ((FrameLayout) target);
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
					layout.setBackgroundDrawable(null);
				else
					AppUtils.setBackgroundCompat(layout, null);
			}
			else if(target.getClass().equals(LinearLayout.class)){
				LinearLayout layout = ((LinearLayout) target);
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
						layout.setBackgroundDrawable(null);
				else
					AppUtils.setBackgroundCompat(layout, null);
				}
			else if(target.getClass().equals(Button.class)){
				Button button = ((Button) target);
				if (sdkVersion < Build.VERSION_CODES.JELLY_BEAN)
						button.setBackgroundDrawable(null);
				else
					AppUtils.setBackgroundCompat(button, null);
				}
			
			// Without a network nothing more happens, and the target stays cleared.
			if(AppUtils.isNetworkAvailable(act))
				if(asynch){	
					// Picasso is used only when asynch is set, the configured load mode is "0" and
					// the target is an image view. A height of 0 lets Picasso keep the aspect
					// ratio, and this path does not save the image to the cache folder.
					if(AppConfig.ThemeSettings.getLoadMode().equals("0") && (target.getClass().equals(ImageView.class) || target.getClass().equals(AspectRatioImageView.class) 
							|| target.getClass().equals(MenuAdapter.class) || target.getClass().equals(RoundedImageView.class))){
						List<Integer> targetSize = this.computeTargetSize(reqWidth, reqHeight);
						Picasso.with(act)
							.load(tk)
							.resize(targetSize.get(0), 0)
							.into((ImageView)target);
					}
					else
						this.enqueueLoad(tk, target, 0, 0, reqWidth, reqHeight, cacheDir, fileName_, placeholderResId);
				}
				else
					this.enqueueLoad(tk, target, 0, 0, reqWidth, reqHeight, cacheDir, fileName_, placeholderResId);
		}

	}
	
	public void loadImageOptional(String imageUrl, Activity context, Object target, String cacheDir, int width, int height, boolean asynch) {
	
		// Same file name rule as loadImage; asynch decides whether Picasso may take the download.
		String fileName = imageUrl.substring(imageUrl.lastIndexOf('/')+1, imageUrl.length());
		
		loadImageInternal(imageUrl, context, target, cacheDir, width, height, fileName, asynch, 0);
	
	}
	
	public void loadIntoView(String url, ImageView destView, String cacheDir, int width, int height){
		File cacheFolder;
		String fileName = "", filePath;
		
		// An empty URL does nothing, leaving the view unchanged.
		if(url.equals(""))
			return;
	
		// The last path segment is used only when the URL contains a dot anywhere; otherwise the
		// whole URL is the file name.
		if(url.lastIndexOf('.')>-1)
			fileName = url.substring(url.lastIndexOf('/')+1, url.length());
		else
			fileName = url;
		
		cacheFolder = new File(this.cacheDir, cacheDir);
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		// The same path is both checked here and loaded by Picasso on a hit. A miss loads from the
		// network through displayUrlSized and writes nothing into this folder.
		filePath = String.format("%s/%s", cacheFolder, fileName);
		
		// Check if the image is already present locally
		if (AppUtils.fileExists(filePath)) {
			// If so, load the image from a local file
			File file = new File(filePath);
			// Both branches resize to computeTargetSize, so the view gets the same size whether
			// the image comes from the file or the URL.
			List<Integer> targetSize = this.computeTargetSize(width, height);
			Picasso.with(context)
				.load(file)
				.resize(targetSize.get(0), targetSize.get(1))
				.into(destView);
		}
		else{
			this.displayUrlSized(url, this.context, destView, width, height);
		}
	
	}
	
	/**
	 * Does nothing when the file is absent. Otherwise it decodes a downsampled copy and applies
	 * crop, then rounded corners, then the circle, in that order. The EXIF rotation is applied
	 * only by makeCircular, so it takes effect only when round is set.
	 */
	public void loadExifBitmap(String filePath, ImageView imageView, boolean round, boolean crop, int width, int height, int radius) throws Exception{
		int orientation = 0;
		Bitmap croppedBitmap, bitmap = null;
		
		if (AppUtils.fileExists(filePath)) {
			// An unreadable file makes ExifInterface throw here, and the exception propagates to
			// the caller.
			ExifInterface exif = new ExifInterface(filePath);
			orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// Maps the EXIF codes to degrees for makeCircular; any other code, mirrored ones
			// included, becomes 0.
			switch(orientation){
				case ExifInterface.ORIENTATION_ROTATE_180:
					orientation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_90:
					orientation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					orientation = 270;
					break;
				default:
					orientation = 0;
					break;
			}
			
			// If so, load the image from a local file
			File file = new File(filePath);
			// Sampled against computeTargetSize of the requested size, so large photos are not
			// decoded at full resolution.
			bitmap = this.decodeSampledFile(file, width, height);
			
			if(crop)
				bitmap = this.centerCrop(bitmap, height, width);
			
			// AppUtils.toRoundedBitmap is applied only for a positive radius, after any crop.
			if(radius > 0)
				bitmap = AppUtils.toRoundedBitmap(bitmap, radius);	
			
			if(round)
				bitmap = this.makeCircular(bitmap, width, height, orientation);	
			
			croppedBitmap = bitmap;
			
			BitmapDisplayer bd;
			bd = new BitmapDisplayer(croppedBitmap, imageView);
			((Activity) imageView.getContext()).runOnUiThread(bd);
				
		}
	}
	
	/**
	 * Downloads a URL into cacheDir on a new thread unless a file with the URL's last path segment
	 * already exists there. The method returns at once and reports no result.
	 */
	public void downloadInBackground(String url, String cacheDir) throws Exception{
		
		final File cacheFolder;
		final String fileName;
		
		cacheFolder = new File(this.cacheDir, cacheDir);
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		// Get file name
		fileName = url.substring(url.lastIndexOf('/')+1, url.length());
		
		// An existing file is never refreshed; deleteCachedFile removes it so the next call
		// downloads it again.
		if(!AppUtils.fileExists(String.format("%s/%s", cacheFolder, fileName))){
			new Thread(new Runnable() {
			    public void run() {
			    	downloadFile(url, cacheFolder, fileName);
			    }
			}).start();
		}
	
	}
	
	// Load an asset from either local resources or a url
	public void loadAssetOrUrl(String url, String assetName, Activity activity, ImageView imageView, int width, int height){
		// Builds Picasso's asset URI for the named file in the package assets.
		String assetUrl = String.format("file:///android_asset/%s", assetName);
		boolean fileFound = true;
		List<Integer> targetSize = this.computeTargetSize(width, height);
		
		try {
			// Opening the asset only checks that it exists; an IOException means it is not
			// packaged.
			activity.getResources().getAssets().open(assetName);
		} 
		catch (IOException e) {
			fileFound = false;
			// This is probably because the file doesn't exist in the package archive.
		   e.printStackTrace();
		}
		
		// With an empty URL, the asset URI is loaded whether or not the probe found it. With a
		// URL, the packaged asset wins and the URL is the fallback.
		if(!url.equals("")){
			try{
				if(fileFound)
					Picasso.with(activity)
						.load(assetUrl)
						.resize(targetSize.get(0), targetSize.get(1))
						.into(imageView);
				else{
					Picasso.with(activity)
						.load(url)
						.resize(targetSize.get(0), targetSize.get(1))
						.into(imageView);
				}	
					
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		else
			Picasso.with(activity)
				.load(assetUrl)
				.resize(targetSize.get(0), targetSize.get(1))
				.into(imageView);
	}
	
	/**
	 * Shows a cached vector text file in the view, downloading it first on a new thread when it is
	 * missing. The final locals exist so the anonymous Runnables can capture them.
	 */
	public void loadDrawableAsync(String url, String fileName, ImageView imageView, String cacheDir, String colorHex, int width, int height){
		final String rescourceUrl = url;
		final File cacheFolder;
		final String saveFileName;
		final String colorString;
		final int sizeX, sizeY;
		final ImageView view;
		
		view = imageView;
		sizeX = width;
		sizeY = height;
		colorString = colorHex;
		cacheFolder = new File(this.cacheDir, cacheDir);
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		saveFileName = fileName;
		
		// On a miss, download and parsing run on a new thread and the result is posted to the main
		// thread; a null drawable there clears the view. On a hit, a null drawable leaves
		// the view unchanged.
		if(!AppUtils.fileExists(String.format("%s/%s", cacheFolder, saveFileName))){
			new Thread(new Runnable() {
			    public void run() {
			    	try {
						// downloadFile catches its own errors, so the file is parsed afterwards
						// whatever the download did.
						downloadFile(rescourceUrl, cacheFolder, saveFileName);
						// Parsing runs on the background thread. A bad colour string throws
						// IllegalArgumentException, which the catch below prints without touching
						// the view.
						Drawable drawable = loadTextDrawable(saveFileName, colorString, sizeX, sizeY, cacheFolder);
						new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
							@Override
							public void run() {
								view.setImageDrawable(drawable);
								// Puts the view on a software layer while it shows the parsed
								// drawable.
								view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
							}
						});
					} 
			    	catch (Exception e) {
						e.printStackTrace();
					}
			    }
			}).start();
		}
		else{
			// A cache hit is parsed on the calling thread.
			Drawable drawable = loadTextDrawable(saveFileName, colorString, sizeX, sizeY, cacheFolder);
			if(drawable != null){
				imageView.setImageDrawable(drawable);
				imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
		}
	}
	
	/**
	 * Synchronous. A cache hit is decoded at full size. A miss fetches and downsamples the URL
	 * without saving it, so the method must run off the main thread, where network calls are
	 * refused.
	 */
	public Bitmap loadBitmap(String imageUrl, String cacheDir, int width, int height){
		Bitmap bitmap = null;
		File cacheFolder;
		String fileName, tk;
		
		tk = imageUrl;
		// Same file name rule as loadImage, so files saved by the task queue are found here.
		fileName = tk.substring(tk.lastIndexOf('/')+1, tk.length());
		
		cacheFolder = new File(this.cacheDir, cacheDir);
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		if (AppUtils.fileExists(String.format("%s/%s", cacheFolder, fileName))) {
			// If so, load the image from a local file
			File file = new File(cacheFolder, fileName);
			bitmap = this.decodeFile(file);
		}
		else{
			bitmap = this.decodeSampledUrl(tk, width, height);
		}
		
		return bitmap;
	}
	
	// Load an asset into the view
	public void loadAssetImage(String resourceName, Activity context, ImageView imageView, int width, int height){
		
		// An empty URL makes loadAssetOrUrl load the asset URI unconditionally.
		loadAssetOrUrl("", resourceName, context, imageView, width, height);

	}
	
	// Load a drawable resource into the view
	public void loadResource(ImageView imageView, int resId, int width, int height){
		
		// Uses the context field, so it works whichever constructor ran.
		List<Integer> targetSize = this.computeTargetSize(width, height);
		
		Picasso.with(context)
			.load(resId)
			.resize(targetSize.get(0), targetSize.get(1))
			.into(imageView);
					
	}
	
	// Delete a cached file
	public void deleteCachedFile(String resourceUrl, String cacheDir) throws IOException{
		
		final File cacheFolder;
		final String fileName;
		
		cacheFolder = new File(this.cacheDir, cacheDir);
		if(!cacheFolder.exists())
			cacheFolder.mkdirs();
		
		// Get file name
		fileName = String.format("%s/%s", cacheFolder, resourceUrl.substring(resourceUrl.lastIndexOf('/')+1, resourceUrl.length()));
		
		if(AppUtils.fileExists(fileName)){
			File file = new File(fileName);
			file.delete();
		}
	
	}
	
	/**
	 * Opens the asset only to test for it. Any exception on open yields false and is logged.
	 */
	public boolean assetExists(Context context, String name) {
		
		AssetManager assetManager = context.getAssets();
		
		Boolean exists = true;
		InputStream istr;

		try {
		    istr = assetManager.open(name);

		} catch (Exception e) {
			exists = false;
			Log.e("error", e.getMessage());
		}
		
		return exists;

	}
	
	
	/**
	 * One queued request: the URL to fetch, the target view, the size to sample at, where to save
	 * the result and which resource to show on failure.
	 */
	private class LoadTask {
		
        /**
         * An empty URL skips the download step in the worker.
         */
        public String url;
		
		/**
		 * Only one of these five view fields is set, chosen by the exact class of the object
		 * passed in; for any other class all five stay null and the worker displays nothing.
		 */
		public ImageView imageView;
		public RelativeLayout relativeLayout;
		public FrameLayout frameLayout;
		public LinearLayout linearLayout;
		public Button button;
		
		/**
		 * The worker's resource branch acts only when this is positive and the target is an image
		 * view.
		 */
		public int resourceId;
		public int flags;
		public int reqWidth, reqHeight;
		/**
		 * An empty string tells the worker not to save the downloaded bitmap.
		 */
		public String saveDir;
		public String saveFileName;
		/**
		 * Resource decoded and shown in an image view when the download gives no bitmap; 0 means
		 * none.
		 */
		public int errorId;

        public LoadTask(String url, Object obj, int flags, int resourceId, int reqWidth, int reqHeight, String dir, String fileName, int errorId) {
            this.url = url;
            this.flags = flags;
            // Resource to load into the image view
            this.resourceId = resourceId;
            // The width needed for loading the image
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            // Where to also save the resource to file
            this.saveDir = dir;
            this.saveFileName = fileName;
            
            this.errorId = errorId;
            
            // The view we're loading the bitmap into
            if (obj.getClass().equals(ImageView.class) || obj.getClass().equals(AspectRatioImageView.class) || obj.getClass().equals(MenuAdapter.class) || obj.getClass().equals(RoundedImageView.class)){
        		this.imageView = (ImageView)obj;
        	}	
        	else if(obj.getClass().equals(RelativeLayout.class)){
        		this.relativeLayout = (RelativeLayout) obj;
        	}
        	else if(obj.getClass().equals(FrameLayout.class)){
        		this.frameLayout = (FrameLayout) obj;
        	}
        	else if(obj.getClass().equals(LinearLayout.class)){
        		this.linearLayout = (LinearLayout) obj;
        	}
        	else if(obj.getClass().equals(Button.class)){
        		this.button = (Button) obj;
        	}
        }
    }
}
