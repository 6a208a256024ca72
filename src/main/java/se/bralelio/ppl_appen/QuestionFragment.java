/*
 * Runs a quiz session over a list of Question objects loaded from QuestionDB, showing one question
 * at a time, recording each radio-button answer and then revealing the solution, syllabus
 * reference, category and pictures. The index mCurrentQuestion drives the screen: next, previous
 * and taps on the result list change it and then call setQuestion to redraw. When the last
 * question is passed with every question answered, setResult swaps to a score view listing wrong
 * answers, and retest restarts with all answers cleared or with a chosen set of IDs. The field
 * mInQuestion records whether the question view is showing, and navigation is ignored while it is
 * false. The action menu alternates between flag/previous/next and a single retest item, kept in
 * step by changeActionMenu.
 */
package se.bralelio.ppl_appen;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionFragment extends Fragment {
	/**
	 * Questions of the running session, in display order; retest with IDs replaces the whole list.
	 */
	private ArrayList<Question> mQuestions;
	/**
	 * Zero-based position in mQuestions, not a database ID; the error list's "id" column stores
	 * this position.
	 */
	private int mCurrentQuestion;
	private View mView;
	private MainActivity mPplApp;
	/**
	 * True while the question view is visible; setResult clears it, which makes nextQuestion and
	 * prevQuestion do nothing until setQuestion sets it again.
	 */
	private boolean mInQuestion;
	private QuestionDB mDB;
	/**
	 * Captured in onCreateOptionsMenu; it stays null until then, so both menu-updating methods do
	 * nothing before the menu exists.
	 */
	private Menu mMenu;

	public QuestionFragment() { }

	/**
	 * Loads the questions at once and starts at the first one; the activity is stored directly so
	 * it is available before onCreate runs.
	 */
	public static QuestionFragment newInstance(int number, int type, int category, boolean sub, MainActivity act) {
		QuestionFragment fragment = new QuestionFragment();
		fragment.mPplApp = act;
		fragment.mDB = new QuestionDB(act);
		fragment.mQuestions = fragment.mDB.getQuestions(number, type, category, sub);

		fragment.mCurrentQuestion = 0;
		return fragment;
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// A fragment recreated by the system has not gone through newInstance, so the activity is
		// fetched here instead.
		if(mPplApp == null) {
			mPplApp = (MainActivity)getActivity();
		}
		// Retaining the instance keeps mQuestions, the stored answers and the current index across
		// configuration changes, so onCreateView can redraw the same question.
		setRetainInstance(true);
		mDB = new QuestionDB(mPplApp);
		mPplApp.mInQuestion = true;
		mInQuestion = true;
		setHasOptionsMenu(true);
	}

	@Override
	public void onResume() {
		// The activity's own flag follows visibility: it is raised on create and resume and
		// lowered on pause.
		mPplApp.mInQuestion = true;
		super.onResume();
	}

	@Override
	public void onPause() {
		mPplApp.mInQuestion = false;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		mDB.close();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.action, menu);
		mMenu = menu;
		// Draws the flag state for the question already shown, since setQuestion may have run
		// before the menu existed.
		updateFlag();
	}

	/**
	 * Rebuilds the flag, previous and next items from scratch so each is added once per call; the
	 * order values 5, 10 and 20 keep them in that order, and the flag icon shows whether the
	 * current question's database ID is flagged in the activity.
	 */
	public void updateFlag() {
		if(mMenu != null) {
			mMenu.removeItem(R.id.action_flag);
			mMenu.removeItem(R.id.action_next);
			mMenu.removeItem(R.id.action_prev);
			MenuItem item = mMenu.add(0, R.id.action_flag, 5, R.string.action_flag);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			if(mPplApp.isFlagged(getCurrentQuestionID())) {
				item.setIcon(R.drawable.ic_flagged);
			} else {
				item.setIcon(R.drawable.ic_flag);
			}
			MenuItem prevItem = mMenu.add(0, R.id.action_prev, 10, R.string.action_prev);
			prevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			prevItem.setIcon(R.drawable.ic_chevron_left_white_24dp);
			MenuItem nextItem = mMenu.add(0, R.id.action_next, 20, R.string.action_next);
			nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			nextItem.setIcon(R.drawable.ic_chevron_right_white_24dp);
		}
	}

	/**
	 * Toggles between the two menu states: if the retest item exists, the question items are
	 * restored; otherwise they are swapped out for retest. Each call flips the state, so calls
	 * must stay paired between setResult and retest, or a tap on an error row.
	 */
	private void changeActionMenu() {
		if(mMenu != null) {
			MenuItem item = mMenu.findItem(R.id.action_retest);
			if(item == null) {
				mMenu.removeItem(R.id.action_next);
				mMenu.removeItem(R.id.action_prev);
				mMenu.removeItem(R.id.action_flag);
				MenuItem currentItem = mMenu.add(0, R.id.action_retest, 10, R.string.action_retest);
				currentItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			} else {
				mMenu.removeItem(R.id.action_retest);
				MenuItem flagItem = mMenu.add(0, R.id.action_flag, 5, R.string.action_flag);
				flagItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				// The restored flag always starts with the unflagged icon; both callers that reach
				// this branch call setQuestion next, whose updateFlag sets the real icon.
				flagItem.setIcon(R.drawable.ic_flag);
				MenuItem prevItem = mMenu.add(0, R.id.action_prev, 10, R.string.action_prev);
				prevItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				prevItem.setIcon(R.drawable.ic_chevron_left_white_24dp);
				MenuItem nextItem = mMenu.add(0, R.id.action_next, 20, R.string.action_next);
				nextItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
				nextItem.setIcon(R.drawable.ic_chevron_right_white_24dp);
			}
		}
	}

	/**
	 * Replaces the activity used for resources, toasts, settings and flag lookups.
	 */
	public void setPplApp(MainActivity act) {
		mPplApp = act;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mView = inflater.inflate(R.layout.questions, container, false);
		// Redraws from the stored index, so a view rebuilt after rotation shows the same question;
		// with no questions the question fields stay unfilled.
		setQuestion(mCurrentQuestion);
		Button btn = mView.findViewById(R.id.btnNext);
		btn.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				nextQuestion();
			}
		});
		RadioGroup rg = mView.findViewById(R.id.answers);
		// Answers are recorded only through this listener; showSolution detaches it once a
		// question is answered.
		setCheckedListener(rg);
		LinearLayout l = mView.findViewById(R.id.resultView);
		// The result panel starts hidden; setResult is the one place that shows it.
		l.setVisibility(View.GONE);
		return mView;
	}

	public boolean isInQuestion() { return mInQuestion; }


	/**
	 * Switches to the result panel and fills in the percentage, the counts and a pass/fail line,
	 * then lists wrongly answered questions. It needs the view to exist, since every step looks up
	 * views in mView.
	 */
	public void setResult() {
		LinearLayout l = mView.findViewById(R.id.questionView);
		l.setVisibility(View.GONE);

		LinearLayout r = mView.findViewById(R.id.resultView);
		r.setVisibility(View.VISIBLE);

		TextView t = mView.findViewById(R.id.resultScore);
		int score = getScore();
		// Here changeActionMenu swaps flag/previous/next for the retest item.
		changeActionMenu();
		String scoreText = String.format(getResources().getString(R.string.score), score);
		t.setText(scoreText);

		TextView tNum = mView.findViewById(R.id.result_num);
		String numText = String.format(getResources().getString(R.string.answers),
				getNCorrectAnswers(), getNumberOfAnsweredQuestions());
		tNum.setText(numText);

		TextView tFailPass = mView.findViewById(R.id.result_failpass);
		// The pass mark is 75 percent: 22 points over 30 answered gives 73, shown as failed, while
		// 23 gives 76, a pass.
		if(score < 75) {
			tFailPass.setTextColor(ContextCompat.getColor(mPplApp, R.color.wrong));
			tFailPass.setText(R.string.done_failed);
		} else {
			tFailPass.setTextColor(ContextCompat.getColor(mPplApp, R.color.correct));
			tFailPass.setText(R.string.done_pass);
		}

		// Cleared so that next and previous do nothing on the result screen.
		mInQuestion = false;
		final ArrayList<HashMap<String, String>> list = getErrors();
		// getErrors returns null rather than an empty list when every answered question scored.
		// A list left from an earlier result is then cleared.
		if (list == null || list.size() <= 0) {
			((ListView) mView.findViewById(R.id.resultlist)).setAdapter(null);
			return;
		}

		ListView resultList = mView.findViewById(R.id.resultlist);

		// Each row binds the numbered question text, the correct alternative, the chosen
		// alternative and the list position; the "questionID" key is only read by getErrorIDs.
		ListAdapter adapter = new SimpleAdapter(
				mPplApp, list, R.layout.resultrow,
				new String[] { "question", "correct", "chosen", "id"},
				new int[] { R.id.resultQuestion, R.id.resultCorrect, R.id.resultChosen, R.id.resultID });

		resultList.setAdapter(adapter);

		resultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, final View view, int position, long id) {
				// "id" holds the position in mQuestions, so a tap jumps straight to that question;
				// changeActionMenu brings back the navigation items and setQuestion swaps back to
				// the question view.
				String index = list.get(position).get("id");
				if (index != null) {
					mCurrentQuestion = Integer.parseInt(index);
					changeActionMenu();
					setQuestion();
				}
			}
		});
	}

	/**
	 * Returns the database ID of the shown question, or 0 when there is no list or the index is
	 * past its end.
	 */
	public int getCurrentQuestionID() {
		if(mQuestions == null) return 0;
		if(mCurrentQuestion >= mQuestions.size()) return 0;
		return mQuestions.get(mCurrentQuestion).getID();
	}

	/**
	 * Moves forward one question; on the last one it either jumps back to the first unanswered
	 * question with a notice or, when all are answered, shows the result.
	 */
	public void nextQuestion() {
		if(!mInQuestion) { return; }
		if(mQuestions == null) return;
		if(mCurrentQuestion+1 < mQuestions.size()) {
			mCurrentQuestion++;
			setQuestion();
		} else {
			if(!hasAnsweredAllQuestions()) {
				setFirstUnansweredQuestion();
				Toast.makeText(mPplApp, mPplApp.getResources().getString(R.string.notAnswered), Toast.LENGTH_LONG).show();
			} else {
				setResult();
			}
		}		
	}

	/**
	 * Divides the points summed over all questions by the number answered, so only answered
	 * questions count in the divisor. The division is in double, so zero answered gives NaN or
	 * infinity instead of an exception, and the int cast turns these into 0 or Integer.MAX_VALUE.
	 * Example: 18 points over 24 answered is 0.75 times 100, giving 75.
	 */
	private int getScore() {
		int n = getNumberOfAnsweredQuestions();
		double score = 0;
		if(mQuestions == null) return 0;
		for (Question q : mQuestions) {
			score += q.getPoints();
		}

		return (int) (score / n * 100.0);
	}

	/**
	 * Sums the points of all questions into an int; setResult shows it next to the number
	 * answered.
	 */
	private int getNCorrectAnswers() {
		int nCorrect = 0;
		if(mQuestions == null) return 0;
		for (Question q : mQuestions) {
			nCorrect += q.getPoints();
		}
		return nCorrect;
	}

	/**
	 * Builds one row per answered question that scored zero points, numbered by its 1-based
	 * position in the session. It returns null instead of an empty list, so callers must check for
	 * null.
	 */
	private ArrayList<HashMap<String, String>> getErrors() {
		ArrayList<HashMap<String, String>> items = new ArrayList<>();
		if(mQuestions == null) return null;
		int index = 0;

		for (Question q : mQuestions) {
			// hasAnswered gives the chosen alternative's index or -1 when unanswered, so skipped
			// questions never appear here.
			if(q.getPoints() == 0 && q.hasAnswered() > -1) {
				HashMap<String, String> map = new HashMap<>();
				map.put("question", index+1 + ": " + q.getQuestion());
				map.put("correct", q.getAlt(q.getCorrect()));
				map.put("chosen", q.getAlt(q.hasAnswered()));
				// "id" is the list position used for jumping back; "questionID" is the database ID
				// used by getErrorIDs.
				map.put("id", String.valueOf(index));
				map.put("questionID", String.valueOf(q.getID()));

				items.add(map);
			}
			index++;
		}
		if(items.size() > 0)
			return items;
		else return null;
	}

	/**
	 * Restarts the test: null clears every stored answer in place, otherwise the given database
	 * IDs are loaded as a new question list. The menu toggle comes first and setQuestion last,
	 * which restores the navigation items, goes to the first question and returns to the question
	 * view.
	 */
	public void retest(int[] IDs) {
		changeActionMenu();
		if(IDs == null) {
			// Retest all questions
			if(mQuestions != null) {
				for (Question q : mQuestions) {
					q.clear();
				}
			}
		} else {
			// Test only specified questions
			mQuestions = mDB.getQuestions(IDs);
		}
		mCurrentQuestion = 0;
		setQuestion();
	}

	/**
	 * Converts the error rows to database IDs in the form retest accepts; it returns null when
	 * nothing was wrong, which retest treats as retesting every question.
	 */
	public int[] getErrorIDs() {
		ArrayList<HashMap<String, String>> errors = getErrors();
		if(errors == null) return null;
        int[] tmp = new int[errors.size()];
        for(int i=0; i < errors.size(); i++) {
            String idStr = errors.get(i).get("questionID");
            // A row without an ID leaves 0 in the array.
            if (idStr != null) tmp[i] = Integer.parseInt(idStr);
        }
        return tmp;
	}

	/**
	 * A -1 from hasAnswered marks an unanswered question; a missing list counts as fully answered.
	 */
	public boolean hasAnsweredAllQuestions() {
		if(mQuestions == null) return true;
		for (Question q : mQuestions) {
			if(q.hasAnswered() == -1) {
				return false;
			}
		}
		return true;
	}

	private int getNumberOfAnsweredQuestions() {
		if(mQuestions == null) return 0;
		int n = 0;
		for (Question q : mQuestions) {
			if(q.hasAnswered() > -1) {
				n++;
			}
		}
		return n;
	}

	/**
	 * Relies on mQuestions being non-null; its only caller, nextQuestion, has already checked. If
	 * every question is answered the index stays unchanged.
	 */
	private void setFirstUnansweredQuestion() {
		for(int i = 0; i < mQuestions.size(); i++) {
			if(mQuestions.get(i).hasAnswered() == -1) {
				mCurrentQuestion = i;
				setQuestion();
				break;
			}
		}
	}

	/**
	 * At the first question the index stays at 0 and the same question is simply redrawn.
	 */
	public void prevQuestion() {
		if(!mInQuestion) { return; }
		if(mCurrentQuestion > 0) {
			mCurrentQuestion--;
		}
		setQuestion();
	}

    private void setQuestion() {
		setQuestion(mCurrentQuestion);
    }
	/**
	 * Redraws the whole question screen for the given index, ignoring an index past the end. An
	 * unanswered question gets enabled, neutral alternatives and collapsed solution fields; an
	 * answered one gets disabled alternatives coloured by correctness plus its solution and
	 * pictures.
	 */
	private void setQuestion(int currentQuestion) {
		if(mQuestions == null) return;
		if(mQuestions.size() <= currentQuestion) return;
        // Updating first keeps the flag icon in step with the question about to be shown.
        updateFlag();
	    // Coming back from the result panel, by an error-row tap or retest, needs the panels
	    // swapped and navigation re-enabled.
	    if(!mInQuestion) {
	        LinearLayout l = mView.findViewById(R.id.resultView);
            l.setVisibility(View.GONE);

            l = mView.findViewById(R.id.questionView);
            l.setVisibility(View.VISIBLE);

            mInQuestion = true;
        }
        RadioButton alt1 = mView.findViewById(R.id.ans1);
        RadioButton alt2 = mView.findViewById(R.id.ans2);
        RadioButton alt3 = mView.findViewById(R.id.ans3);
        RadioButton alt4 = mView.findViewById(R.id.ans4);

		Question q = mQuestions.get(currentQuestion);

		TextView qID = mView.findViewById(R.id.questionID);
		qID.setText(String.valueOf(q.getID()));

		final float scale = getResources().getDisplayMetrics().density;
		// Converts dp to pixels with rounding: at density 2.0, 16 dp gives 32.5, cast to 32 px,
		// and 100 dp gives 200 px.
		int imageMargin = (int) (16 * scale + 0.5f);
		int imageSize = (int) (100 * scale + 0.5f);

		LinearLayout solutionPictures = mView.findViewById(R.id.solutionPictures);
		solutionPictures.removeAllViews();

		LinearLayout pictures = mView.findViewById(R.id.pictures);
		pictures.removeAllViews();
		// Pictures load only when the first attachment ID is positive; an array whose first entry
		// is 0 or less is treated as having none.
		if(q.getAttachments() != null && q.getAttachments().length > 0 && q.getAttachments()[0] > 0) {
			pictures.setVisibility(View.VISIBLE);
			// false here fills the question's picture row; the solution row below and showSolution
			// ask with true.
			String[] attachments = mDB.getAttachments(q.getAttachments(), false);
			if(attachments.length == 0) {
				pictures.setVisibility(View.GONE);
			}

			for(final String a : attachments) {
				ImageView i = new ImageView(mPplApp);
				// Files live under the app's files directory in a folder per chosen language; a
				// missing file is skipped and adds nothing to the row.
				File imgFile = new File(mPplApp.getFilesDir() + "/content-" + mPplApp.getSetting("chosenLanguage") + "/" + a);
				if(imgFile.exists()){
					Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					i.setImageBitmap(bm);
					i.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
					i.setAdjustViewBounds(true);
					i.setMaxWidth(imageSize);
					i.setMaxHeight(imageSize);
					i.setClickable(true);
					i.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(mPplApp, ImageActivity.class);
							// ImageActivity receives the path relative to the files directory, not
							// the absolute one.
							intent.putExtra("filename", "/content-" + mPplApp.getSetting("chosenLanguage") + "/" + a);
							startActivity(intent);
						}
					});
					pictures.addView(i);
				}
			}
		} else {
			pictures.setVisibility(View.GONE);
		}

        ScrollView s = mView.findViewById(R.id.scrollQ);
        // Each newly shown question starts scrolled to the top.
        s.scrollTo(0,0);
		final String questionText = String.format(getResources().getString(R.string.question_title),
				currentQuestion+1, q.getQuestion());
		TextView qtext = mView.findViewById(R.id.question);
		qtext.setText(questionText);
		// A -1 from hasAnswered means no answer yet, so the question is shown open for answering.
		if(q.hasAnswered() == -1) {
			RadioGroup rg = mView.findViewById(R.id.answers);
			// Clearing happens before the listener is reattached, since showSolution removed it
			// after the last answer; any callback without a chosen button returns early.
			rg.clearCheck();
			setCheckedListener(rg);
			alt1.setTextColor(Color.BLACK);
			alt1.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt1.setText(q.getAlt(0));
			alt1.setEnabled(true);
			alt2.setTextColor(Color.BLACK);
			alt2.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt2.setText(q.getAlt(1));
			alt2.setEnabled(true);
			alt3.setTextColor(Color.BLACK);
			alt3.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt3.setText(q.getAlt(2));
			alt3.setEnabled(true);
			alt4.setTextColor(Color.BLACK);
			alt4.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt4.setText(q.getAlt(3));
			alt4.setEnabled(true);

			TextView sTV = mView.findViewById(R.id.solution);
			sTV.setText("");
			// Height 0 collapses the solution, syllabus and category fields until an answer is
			// given.
			sTV.getLayoutParams().height = 0;
			TextView sRef = mView.findViewById(R.id.syllabus);
			sRef.getLayoutParams().height = 0;
			sRef.setText("");
			TextView cat = mView.findViewById(R.id.category);
			cat.getLayoutParams().height = 0;
			cat.setText("");

		} else {
			if(solutionPictures != null) {
				solutionPictures.removeAllViews();
			}

			if(q.getAttachments() != null && q.getAttachments().length > 0 && q.getAttachments()[0] > 0) {
				if(solutionPictures != null) {
					solutionPictures.setVisibility(View.VISIBLE);
				}
				String[] attachments = mDB.getAttachments(q.getAttachments(), true);
				if(attachments.length == 0 && solutionPictures != null) {
					solutionPictures.setVisibility(View.GONE);
				}

				for(final String a : attachments) {
					ImageView i = new ImageView(mPplApp);
					File imgFile = new File(mPplApp.getFilesDir() + "/content-" + mPplApp.getSetting("chosenLanguage") + "/" + a);
					if(imgFile.exists()){
						Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
						i.setImageBitmap(bm);
						i.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
						i.setAdjustViewBounds(true);
						i.setMaxWidth(imageSize);
						i.setMaxHeight(imageSize);
						i.setClickable(true);
						i.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Intent intent = new Intent(mPplApp, ImageActivity.class);
								intent.putExtra("filename", "/content-" + mPplApp.getSetting("chosenLanguage") + "/" + a);
								startActivity(intent);
							}
						});
						if(solutionPictures != null) {
							solutionPictures.addView(i);
						}
					}
				}
			} else {
				if(solutionPictures != null) {
					solutionPictures.setVisibility(View.GONE);
				}
			}

			TextView sTV = mView.findViewById(R.id.solution);
			sTV.setText(q.getSolution());
			sTV.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

			TextView sRef = mView.findViewById(R.id.syllabus);
			sRef.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			sRef.setText(q.getReference());

			TextView cat = mView.findViewById(R.id.category);
			cat.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			cat.setText(q.getCategory());

			alt1.setTextColor(Color.BLACK);
			alt1.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt1.setText(q.getAlt(0));
			alt1.setEnabled(false);
			alt2.setTextColor(Color.BLACK);
			alt2.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt2.setText(q.getAlt(1));
			alt2.setEnabled(false);
			alt3.setTextColor(Color.BLACK);
			alt3.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt3.setText(q.getAlt(2));
			alt3.setEnabled(false);
			alt4.setTextColor(Color.BLACK);
			alt4.setBackgroundColor(Color.argb( 255, 226, 226, 226));
			alt4.setText(q.getAlt(3));
			alt4.setEnabled(false);

			RadioButton corr, selected;
			// A correct answer colours only that alternative.
			if(q.hasAnswered() == q.getCorrect()) {
				selected = null;
				// The cases fall through, and the null checks keep the first match: a correct
				// index of 2 skips cases 0 and 1, sets alt3 at case 2, and case 3 leaves it. An
				// index outside 0 to 3 leaves nothing coloured.
				switch(q.getCorrect()) {
					case 0:
						selected = alt1;
					case 1:
						if (selected == null) selected = alt2;
					case 2:
						if (selected == null) selected = alt3;
					case 3:
						if (selected == null) selected = alt4;
				}

				if(selected != null) {
					selected.setTextColor(Color.WHITE);
					int color = ContextCompat.getColor(mPplApp, R.color.correct);
					selected.setBackgroundColor(color );
				}
			} else {
				corr = null;
				switch(q.getCorrect()) {
					case 0:
						corr = alt1;
					case 1:
						if (corr == null) corr = alt2;
					case 2:
						if (corr == null) corr = alt3;
					case 3:
						if (corr == null) corr = alt4;
				}

				if(corr != null) {
					corr.setTextColor(Color.WHITE);
					int color = ContextCompat.getColor(mPplApp, R.color.correct);
					corr.setBackgroundColor(color );
				}
				// On a wrong answer the correct alternative gets the correct colour and the chosen
				// one gets the wrong colour.
				switch(q.hasAnswered()) {
					case 0:
						selected = alt1;
						break;
					case 1:
						selected = alt2;
						break;
					case 2:
						selected = alt3;
						break;
					case 3:
						selected = alt4;
						break;
					default:
						selected = corr;
				}
				if(selected != null) {
					selected.setTextColor(Color.WHITE);
					int color = ContextCompat.getColor(mPplApp, R.color.wrong);
					selected.setBackgroundColor(color );
				}
			}

		}
	}

	/**
	 * Installs the handler that records an answer the moment an alternative is checked, then
	 * colours the outcome and reveals the solution.
	 */
	private void setCheckedListener(RadioGroup rg) {
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			// Called when the user selects answer
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				int ans;
				if(checkedId == R.id.ans1) {
					ans = 0;
				} else if(checkedId == R.id.ans2) {
					ans = 1;
				} else if(checkedId == R.id.ans3) {
					ans = 2;
				} else if(checkedId == R.id.ans4) {
					ans = 3;
				} else {
					// Also taken when clearCheck reports that nothing is selected.
					return;
				}

				// answer stores the choice through QuestionDB; the branches below read -1 as a
				// right answer and any other value as the index of the correct alternative.
				int correct = answer(ans);
				RadioButton alt1 = mView.findViewById(R.id.ans1);
				alt1.setEnabled(false);
				alt1.setTextColor(Color.BLACK);
				RadioButton alt2 = mView.findViewById(R.id.ans2);
				alt2.setEnabled(false);
				alt2.setTextColor(Color.BLACK);
				RadioButton alt3 = mView.findViewById(R.id.ans3);
				alt3.setEnabled(false);
				alt3.setTextColor(Color.BLACK);
				RadioButton alt4 = mView.findViewById(R.id.ans4);
				alt4.setEnabled(false);
				alt4.setTextColor(Color.BLACK);

				// sel starts as the checked button and, on a wrong answer, is reused for the
				// correct one after being coloured.
				RadioButton sel = mView.findViewById(checkedId);
				if(correct == -1) {
					sel.setBackgroundColor(ContextCompat.getColor(mPplApp, R.color.correct));
					sel.setTextColor(Color.WHITE);
				} else {
					sel.setBackgroundColor(ContextCompat.getColor(mPplApp, R.color.wrong));
					sel.setTextColor(Color.WHITE);

					if(correct == 0) {
						sel = mView.findViewById(R.id.ans1);
					} else if(correct == 1) {
						sel = mView.findViewById(R.id.ans2);
					} else if(correct == 2) {
						sel = mView.findViewById(R.id.ans3);
					} else if(correct == 3) {
						sel = mView.findViewById(R.id.ans4);
					}
					sel.setBackgroundColor(ContextCompat.getColor(mPplApp, R.color.correct));
					sel.setTextColor(Color.WHITE);
				}
				// showSolution also detaches this listener, so later check changes on this group
				// are not recorded again.
				showSolution();
			}
		});
	}

	/**
	 * Records the choice for the question at the current index and passes back QuestionDB's
	 * result.
	 */
	private int answer(int ans) {
		if(mQuestions == null) return 0;
		Question q = mQuestions.get(this.mCurrentQuestion);
		return mDB.answer(q, ans);
	}

	/**
	 * Reveals the solution, syllabus reference, category and solution pictures for the current
	 * question right after it is answered, without redrawing the rest of the screen.
	 */
	private void showSolution() {
		if(mQuestions == null) return;
		Question q = mQuestions.get(this.mCurrentQuestion);
		if(q == null) return;
		TextView sTV = mView.findViewById(R.id.solution);
		sTV.setText(q.getSolution());
		sTV.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView sRef = mView.findViewById(R.id.syllabus);
		sRef.setText(q.getReference());
		sRef.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		TextView cat = mView.findViewById(R.id.category);
		cat.setText(q.getCategory());
		cat.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;

		RadioGroup rg = mView.findViewById(R.id.answers);
		// Detaching keeps the answered question from being scored again by later check changes;
		// setQuestion reattaches the listener for the next unanswered question.
		rg.setOnCheckedChangeListener(null);

		LinearLayout solutionPictures = mView.findViewById(R.id.solutionPictures);
		solutionPictures.removeAllViews();

		final float scale = getResources().getDisplayMetrics().density;
		int imageMargin = (int) (16 * scale + 0.5f);
		int imageSize = (int) (100 * scale + 0.5f);
		// Same picture loading as in setQuestion, but into the solution row.
		if(q.getAttachments() != null && q.getAttachments().length > 0 && q.getAttachments()[0] > 0) {
			solutionPictures.setVisibility(View.VISIBLE);
			String[] attachments = mDB.getAttachments(q.getAttachments(), true);
			if(attachments.length == 0) {
				solutionPictures.setVisibility(View.GONE);
			}

			for(final String a : attachments) {
				ImageView i = new ImageView(mPplApp);
				File imgFile = new File(mPplApp.getFilesDir() + "/content-" + mPplApp.getSetting("chosenLanguage") + "/" + a);
				if(imgFile.exists()){
					Bitmap bm = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
					i.setImageBitmap(bm);
					i.setPadding(imageMargin, imageMargin, imageMargin, imageMargin);
					i.setAdjustViewBounds(true);
					i.setMaxWidth(imageSize);
					i.setMaxHeight(imageSize);
					i.setClickable(true);
					i.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							Intent intent = new Intent(mPplApp, ImageActivity.class);
							intent.putExtra("filename", "/content-" + mPplApp.getSetting("chosenLanguage") + "/" + a);
							startActivity(intent);
						}
					});
					solutionPictures.addView(i);
				}
			}
		} else {
			solutionPictures.setVisibility(View.GONE);
		}
	}
}
