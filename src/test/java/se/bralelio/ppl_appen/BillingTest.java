/*
 * Robolectric tests of buying licence time: each test starts MainActivity, buys products by index
 * and checks the stored expiry, checkExpired and what tapping the first category shows. The
 * assertions show checkExpired returns true while a licence is in force, and false before any
 * purchase or once the expiry is refused.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class BillingTest extends AppTest {
    /**
     * Matches the realExpire layout, so stored dates can be parsed and expected ones formatted for
     * exact comparison.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());

    @Test
    public void aPurchaseMovesTheExpiryOnAndOpensTheQuizzes() throws Exception {
        installContent();
        MainActivity app = start();
        assertFalse(app.checkExpired());
        // Read before buying, so the check below allows 60000 ms, one minute, of drift.
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.MONTH, 1);
        buy(app, 0);
        assertTrue(Math.abs(format.parse(app.getSetting("realExpire")).getTime() - expected.getTimeInMillis()) < 60000);
        // later purchases extend the stored date, which is still ahead
        int[] months = {1, 3, 12};
        // Index 0 was bought above. Buy index i adds months[i] to the stored date, so index 1 must
        // add exactly three months, to the second.
        for (int i = 1; i < 3; i++) {
            expected.setTime(format.parse(app.getSetting("realExpire")));
            expected.add(Calendar.MONTH, months[i]);
            buy(app, i);
            assertEquals(format.format(expected.getTime()), app.getSetting("realExpire"));
        }
        // expire is the first ten characters of realExpire, its yyyy-MM-dd part.
        assertEquals(app.getSetting("realExpire").substring(0, 10), app.getSetting("expire"));
        assertTrue(app.checkExpired());
        ((ListView) app.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertEquals("Luftfartsrätt", shadowOf(dialog()).getTitle().toString());
        // The log reaches the server after buy returns, so the test polls for the twelve-month
        // product.
        waitFor(() -> http("GET", "/api/v1/purchaselogs", null, null).toString().contains("\"product_id\":\"1000q.12months\""));
    }

    @Test
    public void withoutAPurchaseTheFlowEndsInTheNoticeAndTheAppStaysExpired() throws Exception {
        installContent();
        MainActivity app = start();
        // No allowPurchase call is made, so the billing client here answers the flow with an
        // error.
        products();
        app.menuLicense(null);
        choose(0);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(app.getString(R.string.error_purchase)));
        assertFalse(app.checkExpired());
        dialog(R.string.expired);
        ((ListView) app.findViewById(android.R.id.list)).performItemClick(null, 0, 0);
        assertEquals(app.getString(R.string.expired), shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void anEditedExpiryOrAClockSetBackIsRefused() throws Exception {
        MainActivity app = licensed();
        assertTrue(app.checkExpired());
        // A date written straight into preferences reads back as empty and grants nothing.
        prefs().edit().putString("realExpire", "2099-12-31 00:00:00").commit();
        assertEquals("", app.getSetting("realExpire"));
        assertFalse(app.checkExpired());

        app = start();
        buy(app, 0);
        assertTrue(app.checkExpired());
        // the last run lies more than an hour ahead of the clock
        prefs().edit().putInt("lastRunTime", (int) (System.currentTimeMillis() / 1000) + 7200).commit();
        app = start();
        assertFalse(app.checkExpired());
    }

    @Test
    public void aPurchaseWhileLoggedInIsSentAsLicenceWhichTheStandInRefuses() throws Exception {
        installContent();
        MainActivity app = loggedIn("licens@test.se");
        buy(app, 2);
        // The refusal shows only as a toast. The local purchase still counts, as checkExpired
        // stays true.
        waitFor(() -> "Licensservern godkänner inga licenser".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(app.checkExpired());
    }
}
