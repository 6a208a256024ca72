/*
 * Robolectric tests of changing the account email, of choosing all categories freely, and of
 * QuestionDB's unanswered queries for flagged, open and grouped categories. ids turns a question
 * list into its ids in order, so query results can be compared with plain lists.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

public class SlipsTest extends AppTest {

    private static List<Integer> ids(List<Question> questions) {
        List<Integer> ids = new ArrayList<>();
        for (Question q : questions)
            ids.add(q.getID());
        return ids;
    }

    @Test
    public void changeUserChangesTheEmailOnTheServerAndInTheApp() throws Exception {
        installContent();
        MainActivity app = loggedIn("gammal@test.se");
        app.menuAccount(null);
        // The neutral button of the account dialog opens change_user_data.
        click(AlertDialog.BUTTON_NEUTRAL);
        AlertDialog form = dialog(R.string.change_user_data);
        EditText mail = (EditText) shadowOf(form).getView();
        mail.setText("utan-snabel-a");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.dlg_error_mail), ShadowToast.getTextOfLatestToast());
        // An address like this is refused with dlg_error_mail, and the form stays open for another
        // try.
        assertTrue(form.isShowing());
        mail.setText("ny@test.se");
        click(AlertDialog.BUTTON_POSITIVE);
        waitFor(() -> "ny@test.se".equals(app.getSetting("user")));
        // The server now logs in the new email with the old password and returns a token.
        assertFalse(http("POST", "/api/v1/auth/login", "{\"email\":\"ny@test.se\",\"password\":\"hemligt\",\"device\":\"dator\"}", null).optString("token").isEmpty());
    }

    @Test
    public void allCategoriesChosenFreelyOffersAllQuestions() throws Exception {
        MainActivity app = licensed();
        shadowOf(app).clickMenuItem(R.id.action_all);
        dialog(R.string.action_all);
        choose(1);
        choose(0);
        // 11 questions outside the locked category
        assertArrayEquals(new CharSequence[] {"5", "10", "11"}, shadowOf(dialog()).getItems());
        choose(2);
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.container) instanceof QuestionFragment);
    }

    @Test
    public void unansweredQuestionsKeepToTheFlaggedOrTheUnlockedOnes() throws Exception {
        installContent();
        MainActivity app = start();
        QuestionDB db = new QuestionDB(app);
        db.answer(db.getQuestions(new int[] {101}).get(0), 0);
        app.flag(101, false);
        app.flag(102, false);
        // Category -2 is the flagged set: of flagged 101 and 102, 101 was answered, leaving 102.
        assertEquals(List.of(102), ids(db.getQuestions(20, MainActivity.QT_UNANSWERED, -2, false)));
        List<Integer> all = ids(db.getQuestions(20, MainActivity.QT_UNANSWERED, 0, false));
        assertEquals(10, all.size());
        // Category 0 gives the 10 unanswered questions, which include neither 401, 402 nor the
        // answered 101.
        assertFalse(all.contains(401) || all.contains(402) || all.contains(101));
        // Meteorologi counts with Navigation, its group, and Kartor below it, as the menu does
        db.answer(db.getQuestions(new int[] {301}).get(0), 0);
        // With 301 answered, three unanswered remain across those categories.
        assertEquals(3, db.getNumberOfQuestions(MainActivity.QT_UNANSWERED, 2, true));
    }
}
