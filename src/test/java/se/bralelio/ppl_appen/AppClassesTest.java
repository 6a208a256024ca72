/*
 * Runs the app's screens with content installed, covering four cases: a wrong answer counted on
 * the main list and then cleared, the drawer opened from the home button and used to log in, a
 * picture tap starting ImageActivity, and the guide menu starting GuideActivity. Started
 * activities are only recorded by Robolectric, so the tests read the recorded Intent, check its
 * extras and build the target activity from it by hand. This shows that the path in the extra, put
 * after getFilesDir(), names a file that really exists.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

public class AppClassesTest extends AppTest {

    /**
     * Reads position i of the main list's adapter as the package's MenuItem, whose mFalseAnswers
     * the tests compare.
     */
    private static MenuItem row(MainActivity app, int i) {
        return (MenuItem) ((ListView) app.findViewById(android.R.id.list)).getAdapter().getItem(i);
    }

    private static Intent nextStarted() {
        // Returns the oldest started Intent not yet read, or null when none is left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void anAnswerIsCountedInTheMenuAndGoneAfterClearing() throws Exception {
        MainActivity app = licensed();
        // Row 0 and dialog choice 0 open a quiz, and one question is answered wrong.
        quiz(app, 0, 0);
        answer(app, false);
        // Leaving with unanswered questions asks for confirmation (notAnswered); after accepting,
        // a second back is pressed before the list is read.
        back(app);
        dialog(R.string.notAnswered);
        click(AlertDialog.BUTTON_POSITIVE);
        back(app);
        assertEquals(1, row(app, 0).mFalseAnswers);
        // menuClear asks first (dlg_stats); only the positive button clears, after which row 0
        // counts no wrong answers again.
        app.menuClear(null);
        dialog(R.string.dlg_stats);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, row(app, 0).mFalseAnswers);
    }

    @Test
    public void theDrawerOpensAndShowsTheUserAfterLogin() throws Exception {
        // The account exists on the server before the app starts, so the login dialog has valid
        // credentials to use.
        account("pilot@test.se", "dator");
        installContent();
        MainActivity app = start();
        DrawerLayout drawer = app.findViewById(R.id.drawer_layout);
        // The home item reaches the fragment's toggle, which starts opening the drawer.
        shadowOf(app).clickMenuItem(android.R.id.home);
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));

        // Drawer entries call MainActivity's menu methods through onClick; logged out, the account
        // dialog has the menu_account title, and its positive button leads to login.
        entry(app, R.string.menu_account).performClick();
        dialog(R.string.menu_account);
        click(AlertDialog.BUTTON_POSITIVE);
        dialog(R.string.login);
        ((EditText) dialog().findViewById(R.id.editUser)).setText("pilot@test.se");
        ((EditText) dialog().findViewById(R.id.editPass)).setText("hemligt");
        click(AlertDialog.BUTTON_POSITIVE);
        TextView user = app.findViewById(R.id.user);
        // Login runs on its own thread; the groups setting "1" marks that it has finished.
        waitFor(() -> "1".equals(app.getSetting("groups")));
        assertEquals("pilot@test.se", user.getText().toString());

        // Choosing a subject is expected to close the drawer.
        entry(app, R.string.menu_subject).performClick();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
    }

    /** Robolectric draws nothing, so the drawer's slide is stepped here as drawing would. */
    private static void settle(DrawerLayout drawer) {
        // 50 steps of 20 ms advance one second of looper time, and computeScroll moves the
        // drawer's slide on by each step.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
        }
    }

    /**
     * Every direct child of the drawer must be a TextView, or the cast throws; no match ends the
     * test with an AssertionError.
     */
    private static View entry(MainActivity app, int text) {
        ViewGroup drawer = (ViewGroup) app.findViewById(R.id.navigation_drawer);
        for (int i = 0; i < drawer.getChildCount(); i++)
            if (((TextView) drawer.getChildAt(i)).getText().toString().equals(app.getString(text)))
                return drawer.getChildAt(i);
        throw new AssertionError("no drawer entry " + app.getString(text));
    }

    @Test
    public void aPictureClickOpensImageActivityWithTheFile() throws Exception {
        MainActivity app = licensed();
        quiz(app, 0, 0);
        // Steps through the quiz to question 101, whose first picture view the next line taps.
        while (questionId(app) != 101)
            app.findViewById(R.id.btnNext).performClick();
        ((ViewGroup) app.findViewById(R.id.pictures)).getChildAt(0).performClick();
        Intent intent = nextStarted();
        assertEquals(ImageActivity.class.getName(), intent.getComponent().getClassName());
        // The extra starts with a slash and is relative to the files folder, which is what
        // ImageActivity joins it to.
        assertEquals("/content-sv/fig1.png", intent.getStringExtra("filename"));
        ImageView image = Robolectric.buildActivity(ImageActivity.class, intent).setup().get().findViewById(R.id.image);
        // A width of 240 shows the bitmap was really decoded from the unpacked fig1.png.
        assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void menuGuideOpensGuideActivityWithThePage() throws Exception {
        installContent();
        MainActivity app = start();
        app.menuGuide(null);
        Intent intent = nextStarted();
        assertEquals("/content-sv/guide.html", intent.getStringExtra("file"));
        WebView guide = Robolectric.buildActivity(GuideActivity.class, intent).setup().get().findViewById(R.id.guide);
        String url = shadowOf(guide).getLastLoadedUrl();
        assertEquals("file://" + app.getFilesDir() + "/content-sv/guide.html", url);
        assertTrue(new File(url.substring(7)).isFile());
    }
}
