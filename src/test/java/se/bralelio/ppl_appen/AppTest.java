package se.bralelio.ppl_appen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

/**
 * Runs the app against the server stand-in (stubs/server.py), which each test class starts
 * and stops.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new ProcessBuilder("python3", "stubs/server.py", "--dir", "target/server").redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
        assertTrue("server stand-in: " + line, line != null && line.startsWith("ready"));
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.destroy();
        server.waitFor();
    }

    @Before
    public void noBillingHooks() {
        com.android.billingclient.api.BillingClient.reset();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** Runs the main looper until done holds; the app's requests run on threads of their own. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Puts the server's Swedish release in place as a finished update would, GDPR accepted. */
    static void installContent() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        Files.copy(new File("target/server/flt-sv.sqlite").toPath(), new File(files, "flt-sv.sqlite").toPath(), StandardCopyOption.REPLACE_EXISTING);
        File content = new File(files, "content-sv");
        content.mkdirs();
        new ProcessBuilder("unzip", "-qo", new File("target/server/flt-sv.zip").getAbsolutePath(), "-d", content.getAbsolutePath()).start().waitFor();
        prefs().edit().putString("chosenLanguage", "sv").putInt("currentRelease", 1).putString("GDPR", "true")
                .putInt("lastRunTime", (int) (System.currentTimeMillis() / 1000)).commit();
    }

    /** Starts MainActivity and lets its start-up requests finish. */
    static MainActivity start() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> prefs().getString("languages", "").length() > 0);
        return app;
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Picks item i of the latest single-choice dialog. */
    static void choose(int i) {
        shadowOf(dialog()).clickOnItem(i);
        waitFor(() -> true);
    }
}
