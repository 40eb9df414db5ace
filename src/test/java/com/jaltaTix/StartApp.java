/*
 * Renders the first screen of the launcher, or of the activity named by -Dstart, off-device on a
 * fixed 360x640 dp configuration with native graphics so drawing yields real pixels, writes it as
 * a PNG and prints the texts it finds. The server created by AppStart is always stopped at the
 * end.
 */
package com.jaltaTix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): mvn -B -q test -Dtest=StartApp [-Dlayout=1..4] [-Dhome=Menu|MenuGrid|OneButton|Bubbles]
 * starts the server stand-in and the launcher, waits for the first screen, saves target/screens/<name>.png
 * and prints the screen's texts. -Dstart=<class> starts another front-end's launcher instead (com.pack.PackList,
 * com.lormeDex.AdminPreview), saved as target/screens/<class name>.png. Left out of the normal test run (surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        // With no properties this runs layout "1" with home "Menu"; a null start selects the
        // AppStart launcher path.
        String layout = System.getProperty("layout", "1"), home = System.getProperty("home", "Menu"), start = System.getProperty("start");
        // the JVM's XML parser needs namespaces on for androidsvg, as Android's parser has them (the theme icons)
        System.setProperty("javax.xml.parsers.SAXParserFactory", devTools.ImageLoaderTest.NamespaceSaxFactory.class.getName());
        // Built before the try so the finally always has a server to stop; if this constructor
        // throws, there is nothing to stop.
        AppStart app = new AppStart(layout, home);
        try {
            // The -Dstart class must extend Activity or asSubclass throws ClassCastException; only
            // the launcher path can yield null, which the next line turns into a failure.
            Activity a = start == null ? app.launch() : Robolectric.buildActivity(Class.forName(start).asSubclass(Activity.class)).setup().visible().get();
            if (a == null) throw new AssertionError("the launcher opened no screen");
            AppStart.idle(2000);
            View root = a.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so a view that never laid out
            // (width or height 0) makes createBitmap throw.
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            // For example -Dlayout=2 -Dhome=Bubbles gives target/screens/Layout2-Bubbles.png.
            File png = new File("target/screens/" + (start == null ? "Layout" + layout + "-" + home : a.getClass().getSimpleName()) + ".png");
            // Creates target/screens on the first run; an existing folder is left as it is.
            png.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("Screen " + a.getClass().getSimpleName() + " / " + home + " saved to " + png);
            for (String text : AppStart.texts(root, true)) System.out.println("  " + text);
        } finally {
            // Runs even when a step above throws, so no server outlives the run.
            app.server.stop();
        }
    }
}
