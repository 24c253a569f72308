/*
 * Renders the launcher once with native graphics, for a person to inspect as well as to assert on.
 * Host.setUp prepares the environment, MainActivityTest.start launches MainActivity, and
 * MainActivityTest helpers read the grid. The decor view is then laid out at a fixed 1080 by 1920
 * and drawn into a bitmap.
 */
package it.evrovex.apklauncher;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Starts the app under Robolectric, the Android host here, with what that host has installed:
 * prints the labels that the launcher grid shows and writes target/launcher.png.
 * mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Host.setUp();
        MainActivity main = MainActivityTest.start().get();
        List<String> labels = MainActivityTest.labels(main);
        System.out.println("Launcher grid: " + labels);

        // Glide loads the icons off the main thread
        ImageView firstIcon = (ImageView) MainActivityTest.grid(main).getChildAt(0).findViewById(R.id.item_icon);
        // Waits at most 100 rounds of 20 ms, about two seconds, for the first icon, with Host.idle
        // between sleeps to drain the main looper. If the icon never arrives, the screenshot is
        // taken anyway.
        for (int i = 0; i < 100 && firstIcon.getDrawable() == null; i++) {
            Thread.sleep(20);
            Host.idle();
        }
        View screen = main.getWindow().getDecorView();
        // Measured and laid out by hand with exact specs equal to the bitmap size, so the drawing
        // fills the 1080 by 1920 bitmap.
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new android.graphics.Canvas(bitmap));
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());

        assertTrue(labels.contains(main.getString(R.string.app_name)));
        // A non-zero length shows that compress wrote something; the file is overwritten on each
        // run.
        assertTrue(png.length() > 0);
    }
}
