/*
 * Robolectric tests of the first screens: the menu built from installed content, and the welcome
 * and consent dialogs shown until consent is given. shown returns the first showing dialog whose
 * message equals the given string, or null.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends AppTest {

    @Test
    public void showsTheCategoriesOfTheContentInPlace() throws Exception {
        installContent();
        MainActivity app = start();
        ListView list = app.findViewById(android.R.id.list);
        // The installed content has three top-level categories.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("Luftfartsrätt", ((MenuItem) list.getAdapter().getItem(0)).mTitle);
        assertEquals("Väder och navigation", ((MenuItem) list.getAdapter().getItem(1)).mTitle);
    }

    private static AlertDialog shown(MainActivity app, int text) {
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && app.getString(text).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())))
                return (AlertDialog) d;
        return null;
    }

    @Test
    public void aFirstStartWelcomesAndAsksForConsentUntilGiven() {
        MainActivity app = start();
        assertEquals(app.getString(R.string.start_free), String.valueOf(shadowOf(shown(app, R.string.start_free)).getMessage()));
        // Declining consent opens gdpr_url with ACTION_VIEW.
        shown(app, R.string.gdpr_body).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        Intent read = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, read.getAction());
        assertEquals(app.getString(R.string.gdpr_url), read.getDataString());

        // After declining, consent is asked again on the next start. Accepting it stores GDPR
        // "true".
        app = start();
        shown(app, R.string.gdpr_body).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals("true", app.getSetting("GDPR"));
        app = start();
        // Once consent is stored, the next start skips the dialog.
        assertNull(shown(app, R.string.gdpr_body));
    }
}
