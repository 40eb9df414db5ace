/*
 * Exercises ImageLoader against a local HTTP server under Robolectric with native graphics. Each
 * test puts bytes into the files map keyed by request path, calls one of the loader's methods,
 * then pumps the main looper with idleUntil until the target ImageView changes. Results are
 * checked on the shown drawable, its pixels or size, and on files written under the app's
 * MediaStash directory. The server is started for each test and stopped afterwards, and the SAX
 * factory property set by the SVG test is cleared at the same time.
 */
package devTools;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.PictureDrawable;
import android.os.Looper;
import android.widget.ImageView;

import app.device.DeviceInfo;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

	/**
	 * Maps a request path to its response body; a path with no entry is answered 404 with no body.
	 */
	private final Map<String, byte[]> files = new HashMap<String, byte[]>();
	private HttpServer server;
	private String base;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, which base then reads back from the bound
		// address.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = files.get(exchange.getRequestURI().getPath());
			// A length of -1 tells HttpServer that no body follows, which suits the 404.
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
		DeviceInfo.screenWidth = 1080;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Cleared here so that a failed SVG test does not leave the custom parser factory in place
		// for later tests.
		System.clearProperty("javax.xml.parsers.SAXParserFactory");
	}

	/**
	 * Encodes a blank RGB image; only its dimensions matter to the tests.
	 */
	private static byte[] png(int w, int h) throws Exception {
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * Up to 200 rounds, each advancing the main looper 25 ms and sleeping 25 ms so the download
	 * threads can run, about five seconds of wall time in all.
	 */
	private static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			// Advancing the clock also lets Picasso's dispatcher send its delayed batch.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25));
			Thread.sleep(25);
		}
		// The final check makes a timeout fail the test instead of passing silently.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void servedImageLandsInViewAndCache() throws Exception {
		files.put("/bizImages/pic.png", png(40, 30));
		ImageView view = new ImageView(activity);
		// Cache subfolder bizImages/7 and a 160x120 request; the bitmap shown keeps its served 40
		// px width, and the file is cached under the URL's last path segment.
		new ImageLoader(activity).loadImage(base + "/bizImages/pic.png", activity, view, "bizImages/7", 160, 120);
		idleUntil(() -> view.getDrawable() != null);
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertTrue(new File(activity.getDir("MediaStash", 0), "bizImages/7/pic.png").length() > 0);
	}

	@Test
	public void aLoadThatCannotShowLeavesTheLoaderWorking() throws Exception {
		files.put("/bizImages/first.png", png(10, 10));
		files.put("/bizImages/second.png", png(40, 30));
		ImageLoader loader = new ImageLoader(activity);
		loader.loadImage(base + "/bizImages/first.png", activity, new ImageView(activity.getApplicationContext()), "bizImages/8", 160, 120); // its view has no activity to show in
		// Waits on the cached file, since this view never gets a drawable.
		idleUntil(() -> new File(activity.getDir("MediaStash", 0), "bizImages/8/first.png").exists());
		ImageView view = new ImageView(activity);
		// The same loader must still deliver the next image after the first load could not be
		// shown.
		loader.loadImage(base + "/bizImages/second.png", activity, view, "bizImages/8", 160, 120);
		idleUntil(() -> view.getDrawable() != null);
	}

	@Test
	public void loaderBuiltOnApplicationContextLoadsIntoView() throws Exception {
		files.put("/icon/app.png", png(20, 20));
		ImageView view = new ImageView(activity);
		// Built on the application context rather than the activity, and loaded through
		// loadIntoView.
		new ImageLoader(activity.getApplicationContext()).loadIntoView(base + "/icon/app.png", view, "bizImages/3", 80, 80);
		idleUntil(() -> view.getDrawable() != null);
	}

	/** The JDK's default SAX parser reports no local names, which androidsvg reads; Android's parser does. */
	public static class NamespaceSaxFactory extends SAXParserFactory {
		/**
		 * Wraps the JDK's default factory and turns on namespace awareness in the instance
		 * initializer below, so its parsers report local names.
		 */
		private final SAXParserFactory factory = SAXParserFactory.newDefaultInstance();
		{ factory.setNamespaceAware(true); }
		/**
		 * Each parser comes from the namespace-aware factory; features are passed straight through
		 * to it.
		 */
		public SAXParser newSAXParser() throws ParserConfigurationException, SAXException { return factory.newSAXParser(); }
		public void setFeature(String name, boolean value) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException { factory.setFeature(name, value); }
		public boolean getFeature(String name) throws ParserConfigurationException, SAXNotRecognizedException, SAXNotSupportedException { return factory.getFeature(name); }
	}

	@Test
	public void tintedSvgBecomesDrawable() throws Exception {
		// SAXParserFactory.newInstance reads this system property, so androidsvg gets the wrapper;
		// tearDown clears the property.
		System.setProperty("javax.xml.parsers.SAXParserFactory", NamespaceSaxFactory.class.getName());
		// A 10x10 black square, which the tint must recolor.
		files.put("/templates/icon.svg", ("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"10\" height=\"10\" viewBox=\"0 0 10 10\">"
				+ "<rect width=\"10\" height=\"10\" fill=\"#000\"/></svg>").getBytes("UTF-8"));
		ImageView view = new ImageView(activity);
		// Cache subfolder theme, tint #FF0000, drawn at 24x24.
		new ImageLoader(activity).loadDrawableAsync(base + "/templates/icon.svg", "icon.svg", view, "theme", "#FF0000", 24, 24);
		idleUntil(() -> view.getDrawable() != null);
		Drawable drawable = view.getDrawable();
		// The SVG stays a vector PictureDrawable rather than becoming a bitmap.
		assertTrue(drawable instanceof PictureDrawable);
		Bitmap bitmap = Bitmap.createBitmap(24, 24, Bitmap.Config.ARGB_8888);
		drawable.setBounds(0, 0, 24, 24);
		drawable.draw(new Canvas(bitmap));
		// The center pixel is red, so the tint replaced the black fill.
		assertEquals(Color.RED, bitmap.getPixel(12, 12));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY) // native decodeFile needs java.io opened to Robolectric
	public void exifBitmapIsSampledAgainstWidthThenHeight() throws Exception {
		// A 32x320 request targets 100x1000; the 400-high image is already below that height, so it stays whole.
		File file = new File(activity.getCacheDir(), "wide.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(png(2000, 400));
		}
		ImageView view = new ImageView(activity);
		new ImageLoader(activity).loadExifBitmap(file.getPath(), view, false, false, 32, 320, 0);
		idleUntil(() -> view.getDrawable() != null);
		assertEquals(2000, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());

		ImageView cropped = new ImageView(activity);
		// With the crop flag on and a 320x32 request, the result is cut to exactly that size.
		new ImageLoader(activity).loadExifBitmap(file.getPath(), cropped, false, true, 320, 32, 0);
		idleUntil(() -> cropped.getDrawable() != null);
		Bitmap crop = ((BitmapDrawable) cropped.getDrawable()).getBitmap();
		assertEquals(320, crop.getWidth());
		assertEquals(32, crop.getHeight());
	}

	@Test
	public void missingSvgLeavesNoCachedFile() throws Exception {
		ImageView view = new ImageView(activity);
		// A placeholder drawable is set first so that its clearing can be observed.
		view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)));
		new ImageLoader(activity).loadDrawableAsync(base + "/templates/gone.svg", "gone.svg", view, "theme", "#FF0000", 24, 24);
		// A failed SVG fetch clears the view.
		idleUntil(() -> view.getDrawable() == null);
		// The 404 leaves no file under theme in the cache.
		assertFalse(new File(activity.getDir("MediaStash", 0), "theme/gone.svg").exists());
	}
}
