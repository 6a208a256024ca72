/*
 * Robolectric tests of the quiz screens: choosing mode, count and subcategory in the start
 * dialogs, answering, moving between questions, the result screen and retest, flagging a question
 * and sending feedback. text and next are small view helpers; the rest drives the app through
 * inherited helpers and reads back settings, views and server state.
 */
package se.bralelio.ppl_appen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class QuizTest extends AppTest {

    private static String text(MainActivity app, int id) {
        return ((TextView) app.findViewById(id)).getText().toString();
    }

    private static void next(MainActivity app) {
        app.findViewById(R.id.btnNext).performClick();
    }

    @Test
    public void theDialogsGiveTheChosenModeCountAndSubcategories() throws Exception {
        MainActivity app = licensed();
        quiz(app, 0, 0);
        // This question is answered wrong below, so it is the only one the wrong-answers mode can
        // return.
        int wrong = questionId(app);
        answer(app, false);
        back(app);
        // Leaving with questions unanswered brings the notAnswered dialog, whose positive button
        // is clicked before the second back.
        dialog(R.string.notAnswered);
        click(AlertDialog.BUTTON_POSITIVE);
        back(app);
        // Luftfartsrätt: choose yourself, then all, unanswered or wrong, then how many
        quiz(app, 0, 1, 1);
        // With all questions chosen, the only count offered is 4.
        assertArrayEquals(new CharSequence[] {"4"}, shadowOf(dialog()).getItems());
        dialog().dismiss();
        quiz(app, 0, 1, 2);
        // Wrong answers give one count, 1, and that question opens unlocked for a new answer.
        assertArrayEquals(new CharSequence[] {"1"}, shadowOf(dialog()).getItems());
        choose(0);
        assertEquals(wrong, questionId(app));
        assertTrue(app.findViewById(R.id.ans1).isEnabled());
        back(app);
        click(AlertDialog.BUTTON_POSITIVE);
        back(app);
        quiz(app, 0, 2);
        ListView list = app.findViewById(android.R.id.list);
        assertEquals("Regler och definitioner", ((MenuItem) list.getAdapter().getItem(0)).mTitle);
        // The third mode lists the category's subcategories, two here, instead of starting a quiz.
        assertEquals(2, list.getAdapter().getCount());
    }

    @Test
    public void anEmptyChoiceOffersNoCountAndStartsNothing() throws Exception {
        installContent();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(RuntimeEnvironment.getApplication().getFilesDir() + "/flt-sv.sqlite", null, SQLiteDatabase.OPEN_READWRITE);
        // Removing every question from the content database leaves the dialogs nothing to count.
        db.execSQL("DELETE FROM questions");
        db.close();
        MainActivity app = start();
        buy(app, 0);
        quiz(app, 0, 1, 0);
        shadowOf(app).clickMenuItem(R.id.action_all);
        dialog(R.string.action_all);
        choose(1);
        choose(0);
        // Choosing with no questions closes the dialog and keeps the menu fragment, starting no
        // quiz.
        assertFalse(dialog().isShowing());
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    @Test
    public void answersMovesResultsAndRetest() throws Exception {
        MainActivity app = licensed();
        quiz(app, 0, 0);
        int first = questionId(app);
        // The first question is skipped and the next four are answered right, so one stays
        // unanswered.
        next(app);
        for (int i = 1; i < 5; i++) {
            answer(app, true);
            next(app);
        }
        // at the end the first unanswered question comes back, with a notice
        assertEquals(first, questionId(app));
        assertEquals(app.getString(R.string.notAnswered), ShadowToast.getTextOfLatestToast());
        answer(app, false);
        // Opaque colour expected as the background of the answer chosen wrongly.
        int wrongColour = 0xFFA7282A;
        int chosen = 0;
        // After answering, all four buttons are disabled and exactly one, the chosen one, is
        // checked.
        for (int id : new int[] {R.id.ans1, R.id.ans2, R.id.ans3, R.id.ans4}) {
            RadioButton b = app.findViewById(id);
            assertFalse(b.isEnabled());
            if (b.isChecked()) {
                assertEquals(wrongColour, ((ColorDrawable) b.getBackground()).getColor());
                chosen++;
            }
        }
        assertEquals(1, chosen);
        assertFalse(text(app, R.id.solution).isEmpty());
        assertFalse(text(app, R.id.syllabus).isEmpty());

        shadowOf(app).clickMenuItem(R.id.action_next);
        assertNotEquals(first, questionId(app));
        shadowOf(app).clickMenuItem(R.id.action_prev);
        assertEquals(first, questionId(app));
        // Five next presses pass the end and open the results: 4 right of 5 answered gives 80 %,
        // which counts as a pass.
        for (int i = 0; i < 5; i++)
            next(app);
        assertEquals("Resultat: 80 %", text(app, R.id.resultScore));
        assertEquals("4 rätt av 5 besvarade", text(app, R.id.result_num));
        assertEquals(app.getString(R.string.done_pass), text(app, R.id.result_failpass));

        ListView wrongOnes = app.findViewById(R.id.resultlist);
        // The result list holds only the wrongly answered question.
        assertEquals(1, wrongOnes.getAdapter().getCount());
        wrongOnes.performItemClick(null, 0, 0);
        assertEquals(first, questionId(app));
        assertEquals(View.VISIBLE, app.findViewById(R.id.questionView).getVisibility());
        back(app);
        assertEquals(View.VISIBLE, app.findViewById(R.id.resultView).getVisibility());
        // The result screen's menu offers retest but not next.
        Menu menu = shadowOf(app).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.action_retest));
        assertNull(menu.findItem(R.id.action_next));

        shadowOf(app).clickMenuItem(R.id.action_retest);
        dialog(R.string.action_retest);
        // Option 1 retests the wrong answers, so the first question returns.
        choose(1);
        assertEquals(first, questionId(app));
        answer(app, false);
        next(app);
        // Answered wrong again, 0 of 1 gives 0 % and a fail.
        assertEquals("Resultat: 0 %", text(app, R.id.resultScore));
        assertEquals(app.getString(R.string.done_failed), text(app, R.id.result_failpass));
        // a retest without errors leaves no stale error rows behind
        shadowOf(app).clickMenuItem(R.id.action_retest);
        choose(1);
        answer(app, true);
        next(app);
        assertEquals("Resultat: 100 %", text(app, R.id.resultScore));
        // After an all-right retest the list may have no adapter or an empty one.
        assertTrue(wrongOnes.getAdapter() == null || wrongOnes.getAdapter().isEmpty());
        back(app);
        assertTrue(app.getSupportFragmentManager().findFragmentById(R.id.container) instanceof MenuFragment);
    }

    @Test
    public void aFlagFollowsTheQuestionToTheServerAndTheMenu() throws Exception {
        String token = account("flagga@test.se", "surfplatta");
        prefs().edit().putString("user", "flagga@test.se").putString("pass", "hemligt").commit();
        MainActivity app = licensed();
        waitFor(() -> "1".equals(app.getSetting("groups")));
        quiz(app, 0, 0);
        int q = questionId(app);
        shadowOf(app).clickMenuItem(R.id.action_flag);
        assertTrue(app.isFlagged(q));
        // The flags setting holds the flagged ids as text, which with one flag is just its id.
        assertEquals(String.valueOf(q), app.getSetting("flags"));
        assertEquals(R.drawable.ic_flagged, shadowOf(shadowOf(app).getOptionsMenu().findItem(R.id.action_flag).getIcon()).getCreatedFromResId());
        // The flag reaches the server asynchronously, and the server list must be exactly this id.
        waitFor(() -> http("GET", "/api/v1/flags", null, token).optJSONArray("flags").toString().equals("[" + q + "]"));
        back(app);
        click(AlertDialog.BUTTON_POSITIVE);
        back(app);
        ListView list = app.findViewById(android.R.id.list);
        // With a flag set, the flagged pseudo-category heads the menu.
        assertEquals(app.getString(R.string.flagged_questions), ((MenuItem) list.getAdapter().getItem(0)).mTitle);

        quiz(app, 0, 0);
        // The first menu item is now the flagged set, so the same question opens.
        assertEquals(q, questionId(app));
        shadowOf(app).clickMenuItem(R.id.action_flag);
        assertFalse(app.isFlagged(q));
        // Flagging again unflags, and the server list empties.
        waitFor(() -> http("GET", "/api/v1/flags", null, token).optJSONArray("flags").length() == 0);
    }

    @Test
    public void feedbackReachesTheServerWithTheQuestion() throws Exception {
        MainActivity app = licensed();
        quiz(app, 0, 0);
        int q = questionId(app);
        ((ViewGroup) app.findViewById(R.id.questionID).getParent()).getChildAt(1).performClick();
        // The click above hits the child after questionID in its parent, which opens the feedback
        // dialog.
        dialog(R.string.btn_feedback);
        ((EditText) shadowOf(dialog()).getView()).setText("Svaret stämmer inte");
        click(AlertDialog.BUTTON_POSITIVE);
        // The server's feedback list must hold the text together with this question's id.
        waitFor(() -> http("GET", "/api/v1/feedback", null, null).toString().contains("{\"text\":\"Svaret stämmer inte\",\"question\":" + q));
    }
}
