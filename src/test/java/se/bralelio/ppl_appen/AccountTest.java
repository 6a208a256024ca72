/*
 * Drives the account dialogs from MainActivity.menuAccount against the server started by AppTest.
 * The tests cover registration with its form checks, a password change that is first refused and
 * then made, and a forgotten-password request followed by logout. Each form is submitted while
 * incomplete, one field at a time, so the tests also pin down the order in which the checks run.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

    /**
     * Always targets the latest dialog, so it must be called while the form to edit is the newest
     * one shown.
     */
    private static void fill(int id, String text) {
        ((EditText) dialog().findViewById(id)).setText(text);
    }

    /**
     * The following fill calls reach the same form through dialog(), so a refused submit is
     * expected to leave that form as the latest dialog.
     */
    private static void notice(int text) {
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(dialog().getContext().getString(text), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewAccountIsCheckedCreatedAndLoggedIn() throws Exception {
        installContent();
        MainActivity app = start();
        app.menuAccount(null);
        // When logged out, the negative button leads to the registration form; the first submit,
        // with every field empty, fails on the name.
        click(AlertDialog.BUTTON_NEGATIVE);
        notice(R.string.dlg_error_name);
        fill(R.id.editName, "Ny Pilot");
        fill(R.id.editUser, "nypilot");
        // The address has no @, so the mail check refuses it.
        notice(R.string.dlg_error_mail);
        fill(R.id.editUser, "nypilot@test.se");
        notice(R.string.dlg_change_error_new);
        fill(R.id.editPass, "lösen");
        notice(R.string.dlg_change_error_repeat);
        fill(R.id.editPass2, "lösen2");
        notice(R.string.dlg_change_error_match);
        fill(R.id.editPass2, "lösen");
        // A complete form makes registerAccount store user and pass and log in on a new thread;
        // the groups setting "1" marks that login has finished.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "1".equals(app.getSetting("groups")));
        assertEquals("nypilot@test.se", ((TextView) app.findViewById(R.id.user)).getText().toString());
    }

    @Test
    public void aPasswordChangeIsCheckedThenRefusedOrMade() throws Exception {
        installContent();
        MainActivity app = loggedIn("byt@test.se");
        app.menuAccount(null);
        // When logged in, the positive button opens the password change, where an empty current
        // password is the first thing refused.
        click(AlertDialog.BUTTON_POSITIVE);
        notice(R.string.dlg_change_error_current);
        fill(R.id.editOldPass, "fel");
        notice(R.string.dlg_change_error_new);
        fill(R.id.editPass, "nytt");
        notice(R.string.dlg_change_error_repeat);
        fill(R.id.editPass2, "nytt");
        // These fields pass every local check, so the request reaches the server, and its "error"
        // text comes back as the toast through Https.showError.
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "Fel nuvarande lösenord".equals(ShadowToast.getTextOfLatestToast()));

        app.menuAccount(null);
        click(AlertDialog.BUTTON_POSITIVE);
        fill(R.id.editOldPass, "hemligt");
        fill(R.id.editPass, "nytt");
        fill(R.id.editPass2, "nytt");
        click(AlertDialog.BUTTON_POSITIVE);
        // The change runs on its own thread, so this retries a direct login with the new password
        // (as device "dator") until a token comes back.
        waitFor(() -> http("POST", "/api/v1/auth/login", "{\"email\":\"byt@test.se\",\"password\":\"nytt\",\"device\":\"dator\"}", null).has("token"));
    }

    @Test
    public void aForgottenPasswordIsAskedForAndTheUserLogsOut() throws Exception {
        installContent();
        MainActivity app = start();
        app.menuAccount(null);
        click(AlertDialog.BUTTON_POSITIVE);
        dialog(R.string.login);
        // The neutral button with no address gives the dlg_user toast, without waiting on any
        // request.
        click(AlertDialog.BUTTON_NEUTRAL);
        assertEquals(app.getString(R.string.dlg_user), ShadowToast.getTextOfLatestToast());
        app.menuAccount(null);
        click(AlertDialog.BUTTON_POSITIVE);
        fill(R.id.editUser, "okand@test.se");
        // This address has no account, so the toast is the server's error text.
        click(AlertDialog.BUTTON_NEUTRAL);
        waitFor(() -> "Okänd e-postadress".equals(ShadowToast.getTextOfLatestToast()));

        app = loggedIn("ut@test.se");
        app.menuAccount(null);
        assertEquals("ut@test.se", String.valueOf(shadowOf(dialog()).getTitle()));
        // On a logged-in account, the negative button logs out; the user setting and the drawer
        // text are expected to be empty right after the click.
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("", app.getSetting("user"));
        assertEquals("", ((TextView) app.findViewById(R.id.user)).getText().toString());
        // logout ends on its own thread; then the account dialog offers login again
        MainActivity out = app;
        // Each try opens a new account dialog, and dialog() reads the newest one.
        waitFor(() -> {
            out.menuAccount(null);
            return out.getString(R.string.menu_account).equals(String.valueOf(shadowOf(dialog()).getTitle()));
        });
        // The groups setting is emptied by logout, so no account data remains.
        assertFalse(app.getSetting("groups").length() > 0);
    }
}
