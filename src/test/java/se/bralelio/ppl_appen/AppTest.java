package se.bralelio.ppl_appen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;

import org.json.JSONObject;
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
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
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
        BillingClient.reset();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", 0);
    }

    /** Runs the main looper until done holds; the app's requests run on threads of their own. */
    static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                // what was posted before done came true runs too
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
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

    /** Waits for a shown dialog whose title or message is that string resource. */
    static AlertDialog dialog(int text) {
        String s = RuntimeEnvironment.getApplication().getString(text);
        waitFor(() -> dialog() != null && dialog().isShowing()
                && (s.equals(String.valueOf(shadowOf(dialog()).getTitle())) || s.equals(String.valueOf(shadowOf(dialog()).getMessage()))));
        return dialog();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        waitFor(() -> true);
    }

    /** Buys product i (1, 3 or 12 months) through the billing stand-in, the test allowing it. */
    static void buy(MainActivity app, int i) throws Exception {
        BillingClient.allowPurchase(products()[i]);
        app.menuLicense(null);
        choose(i);
    }

    /** Content in place and a month's licence bought. */
    static MainActivity licensed() throws Exception {
        installContent();
        MainActivity app = start();
        buy(app, 0);
        return app;
    }

    /** The three licences, offered by the billing stand-in as a test's own call makes them. */
    static String[] products() throws Exception {
        String[] skus = {"1000q.1month", "1000q.3months", "1000q.12months"};
        for (String sku : skus)
            BillingClient.addProduct(new SkuDetails("{\"productId\":\"" + sku + "\",\"title\":\"" + sku + "\",\"price\":\"99 kr\",\"price_amount_micros\":99000000,\"price_currency_code\":\"SEK\"}"));
        return skus;
    }

    /** Opens a quiz from menu row i through the given dialog choices. */
    static void quiz(MainActivity app, int row, int... choices) {
        ListView list = app.findViewById(android.R.id.list);
        list.performItemClick(null, row, 0);
        for (int c : choices)
            choose(c);
    }

    static int questionId(MainActivity app) {
        return Integer.parseInt(((TextView) app.findViewById(R.id.questionID)).getText().toString());
    }

    /** Answers the shown question right or wrong, the right one read from the content. */
    static void answer(MainActivity app, boolean right) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getFilesDir() + "/flt-sv.sqlite", null, SQLiteDatabase.OPEN_READONLY);
        Cursor c = db.rawQuery("SELECT correct FROM questions WHERE id = ?", new String[] {String.valueOf(questionId(app))});
        c.moveToFirst();
        String correct = c.getString(0);
        c.close();
        db.close();
        for (int id : new int[] {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4}) {
            RadioButton b = app.findViewById(id);
            if (b.getText().toString().equals(correct) == right) {
                b.performClick();
                return;
            }
        }
    }

    static void back(MainActivity app) {
        app.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitFor(() -> true);
    }

    /** Starts the app with a new account stored, and waits for its login. */
    static MainActivity loggedIn(String mail) {
        account(mail, "dator");
        prefs().edit().putString("user", mail).putString("pass", "hemligt").commit();
        MainActivity app = start();
        waitFor(() -> "1".equals(app.getSetting("groups")));
        return app;
    }

    /** A request to the server stand-in, as another device or a look at what it holds. */
    static JSONObject http(String method, String path, String body, String token) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(RuntimeEnvironment.getApplication().getString(R.string.server_url) + path).openConnection();
            c.setRequestMethod(method);
            if (token != null)
                c.setRequestProperty("Authorization", "Bearer " + token);
            if (body != null) {
                c.setDoOutput(true);
                c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
            }
            InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** A new account on the server; returns the token of a login from the given device. */
    static String account(String mail, String device) {
        http("POST", "/api/v1/auth/register", "{\"email\":\"" + mail + "\",\"password\":\"hemligt\",\"name\":\"Pilot\"}", null);
        return http("POST", "/api/v1/auth/login", "{\"email\":\"" + mail + "\",\"password\":\"hemligt\",\"device\":\"" + device + "\"}", null).optString("token");
    }

    /** Picks item i of the latest single-choice dialog. */
    static void choose(int i) {
        shadowOf(dialog()).clickOnItem(i);
        waitFor(() -> true);
    }
}
