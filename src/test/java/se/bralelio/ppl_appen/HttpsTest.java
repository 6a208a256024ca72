/*
 * Robolectric tests of the app's traffic with a test server: downloading, checksum-checking and
 * unpacking a release, and switching content language. They also cover login, which brings in
 * groups and flags, refuses a wrong password or handles a device limit. update() walks a first
 * start through the language and update dialogs and returns once no update is running.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class HttpsTest extends AppTest {

    /** First start: a language is asked for, then the update is offered and taken. */
    private static MainActivity update() {
        // GDPR "true" is the value StartTest sees stored after consent, so the consent dialog does
        // not appear.
        prefs().edit().putString("GDPR", "true").putInt("lastRunTime", 1).commit();
        MainActivity app = start();
        dialog(R.string.dlg_choose_lang);
        choose(0);
        dialog(R.string.update_available);
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> !app.isUpdating());
        return app;
    }

    @Test
    public void newReleaseIsDownloadedVerifiedAndUnpacked() {
        MainActivity app = update();
        assertEquals("sv", app.getSetting("chosenLanguage"));
        // currentRelease becomes 1 once the release is installed. The checksum test below expects
        // 0 when the release is rejected.
        assertEquals(1, app.getSettings("currentRelease"));
        File content = new File(app.getFilesDir(), "content-sv");
        assertTrue(new File(content, "guide.html").isFile() && new File(content, "1.png").isFile() && new File(content, "fig2.png").isFile());
        assertEquals("Luftfartsrätt", title(app));
        // another language is fetched, a language already fetched is loaded
        app.menuLang(null);
        choose(1);
        dialog(R.string.update_available);
        click(AlertDialog.BUTTON_POSITIVE);
        // Both conditions are polled: the download must finish and the list must show the English
        // title.
        waitFor(() -> !app.isUpdating() && "Air law".equals(title(app)));
        app.menuLang(null);
        // The language already fetched loads at once, with no update dialog and no waiting.
        choose(0);
        assertEquals("Luftfartsrätt", title(app));
    }

    private static String title(MainActivity app) {
        ListView list = app.findViewById(android.R.id.list);
        // The category name sits in mTitle of the first list item.
        return ((MenuItem) list.getAdapter().getItem(0)).mTitle;
    }

    @Test
    public void aFileThatDiffersFromItsChecksumIsCaught() throws Exception {
        Path zip = Paths.get("target/server/flt-sv.zip");
        byte[] published = Files.readAllBytes(zip);
        // Three appended bytes make the served zip differ from its checksum. The finally block
        // writes the saved bytes back, so later tests see the published file.
        Files.write(zip, new byte[] {1, 2, 3}, java.nio.file.StandardOpenOption.APPEND);
        try {
            MainActivity app = update();
            assertEquals(0, app.getSettings("currentRelease"));
        } finally {
            Files.write(zip, published);
        }
    }

    @Test
    public void loginTakesTheAccountsGroupsAndFlags() throws Exception {
        String token = account("flaggor@test.se", "surfplatta");
        // The flag is set on the server before the app starts, so it can only arrive through
        // login.
        http("POST", "/api/v1/flags", "{\"question\":102,\"flagged\":true}", token);
        installContent();
        prefs().edit().putString("user", "flaggor@test.se").putString("pass", "hemligt").commit();
        MainActivity app = start();
        waitFor(() -> app.isFlagged(102));
        assertEquals("1", app.getSetting("groups"));
        assertEquals(1, app.mRevision);
        ListView list = app.findViewById(android.R.id.list);
        // the flagged pseudo-category and Radiotelefoni, which is open to group 1, join the three
        assertEquals(5, list.getAdapter().getCount());
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        account("fel@test.se", "telefon");
        installContent();
        prefs().edit().putString("user", "fel@test.se").putString("pass", "gissat").commit();
        start();
        waitFor(() -> "Fel e-post eller lösenord".equals(ShadowToast.getTextOfLatestToast()));
        // A refused login stores no groups.
        assertEquals("", prefs().getString("groups", ""));
    }

    @Test
    public void tooManyDevicesOffersTheResetAndLogsIn() throws Exception {
        account("enheter@test.se", "ett");
        // Two other devices log in first, so the app's login exceeds the device limit and
        // dlg_reset is offered. BUTTON_NEUTRAL accepts the reset.
        account("enheter@test.se", "två");
        installContent();
        prefs().edit().putString("user", "enheter@test.se").putString("pass", "hemligt").commit();
        start();
        dialog(R.string.dlg_reset);
        click(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> "1".equals(prefs().getString("groups", "")));
        // a second reset within 30 days is not offered
        account("enheter@test.se", "tre");
        // A new device id for the app, so its login is once more one device too many.
        prefs().edit().putString("device", "fyra").commit();
        start();
        dialog(R.string.dlg_no_reset);
        click(AlertDialog.BUTTON_POSITIVE);
        // Once dlg_no_reset is acknowledged, the stored user is cleared.
        waitFor(() -> prefs().getString("user", "").isEmpty());
    }
}
