package com.jaltaTix;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start command (README): mvn -B -q test -Dtest=StartApp [-Dlayout=1..4] [-Dhome=Menu|MenuGrid|OneButton|Bubbles]
 * (or [-Dmarket=featured|category|...] for the marketplace's com.market.Main)
 * starts the server stand-in and the launcher, waits for the first screen, saves target/screens/<name>.png
 * and prints the screen's texts. Left out of the normal test run (surefire excludes).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {

    @Test
    public void start() throws Exception {
        String layout = System.getProperty("layout", "1"), home = System.getProperty("home", "Menu");
        // the JVM's XML parser needs namespaces on for androidsvg, as Android's parser has them (the theme icons)
        System.setProperty("javax.xml.parsers.SAXParserFactory", devTools.ImageLoaderTest.NamespaceSaxFactory.class.getName());
        AppStart app = new AppStart(layout, home);
        try {
            String market = System.getProperty("market"); // the marketplace's screen, started as its launcher does
            Activity a = market == null ? app.launch() : org.robolectric.Robolectric.buildActivity(com.market.Main.class,
                    new android.content.Intent(android.content.Intent.ACTION_MAIN).putExtra("layout", market)).setup().visible().get();
            if (a == null) throw new AssertionError("the launcher opened no screen");
            AppStart.idle(2000);
            View root = a.getWindow().getDecorView();
            Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bm));
            File png = new File("target/screens/" + (market == null ? "Layout" + layout + "-" + home : "Market-" + market) + ".png");
            png.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(png)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
            System.out.println("Screen " + a.getClass().getSimpleName() + " / " + (market == null ? home : market) + " saved to " + png);
            for (String text : AppStart.texts(root, true)) System.out.println("  " + text);
        } finally {
            app.server.stop();
        }
    }
}
