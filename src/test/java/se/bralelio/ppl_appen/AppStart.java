/*
 * Starts stubs/server.py, then builds MainActivity under Robolectric with native graphics, so
 * drawing yields real pixels. It lets the start-up requests run for about five seconds, renders
 * the window's decor view to target/start.png, and prints the languages setting the server
 * supplied. The server process is destroyed in finally whether or not this succeeds.
 */
package se.bralelio.ppl_appen;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

/**
 * The start, not a test (mvn test -Pstart): the server stand-in and MainActivity under
 * Robolectric, as Android starts it; a picture of the screen goes to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Process server = new ProcessBuilder("python3", "stubs/server.py", "--dir", "target/server").redirectErrorStream(true).start();
        // readLine blocks until the server prints its first line, so the activity is only built
        // once the server has started.
        System.out.println(new BufferedReader(new InputStreamReader(server.getInputStream())).readLine());
        try {
            MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 100 rounds of 50 ms give the background requests about five seconds of real time,
            // each round running whatever they posted to the main looper.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View decor = app.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, and drawing into it captures the
            // screen as the app left it.
            Bitmap bmp = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bmp));
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("languages from the server: " + app.getSetting("languages") + "; screen: target/start.png");
        } finally {
            server.destroy();
        }
    }
}
