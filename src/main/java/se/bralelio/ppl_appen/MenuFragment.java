/*
 * Shows the question categories as a list. On a tap it walks the user through up to three chained
 * dialogs that choose a quiz mode and size, then hands a QuestionFragment to MainActivity.
 * onCreate builds the QuestionDB and the first adapter, and onCreateView attaches that adapter to
 * the list. onItemClick and updateView swap new adapters into the same list view. The adapter
 * field is always the one the list shows, and clicks read their items from it.
 */
package se.bralelio.ppl_appen;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import androidx.fragment.app.Fragment;

import java.util.Locale;

public class MenuFragment extends Fragment
		implements AdapterView.OnItemClickListener {
	private MainActivity mPplApp;
	private QuestionDB mDB;
	private MenuAdapter mAdapter;
	private AbsListView mListView;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The host must be a MainActivity, which serves as the context for the database, adapters
		// and dialogs.
		mPplApp = (MainActivity) getActivity();
		mDB = new QuestionDB(mPplApp);
		mAdapter = new MenuAdapter(mPplApp, R.layout.menuitem, mDB.getList());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		mListView = view.findViewById(android.R.id.list);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);
		return view;
	}

	/**
	 * Rebuilds from the full list, which also leaves any subcategory view opened through the third
	 * dialog choice.
	 */
	public void updateView() {
		mAdapter = new MenuAdapter(mPplApp, R.layout.menuitem, mDB.getList());
		mListView.setAdapter(mAdapter);
	}

	@Override
	public void onResume() {
		mPplApp.supportInvalidateOptionsMenu();
		super.onResume();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
		final MenuItem item = mAdapter.getItem(i);

		if (item == null) {
			return;
		}

		// Stops here when checkExpired returns false, so no dialog opens.
		if (!mPplApp.checkExpired()) {
			return;
		}

		// The first choice's label shows the question count capped at 20, while choosing it
		// requests 20 questions in QT_ALL mode.
		int selections = item.mQuestions;

		if (selections > 20) {
			selections = 20;
		}

		String[] choices;

		// The third choice, drilling into subcategories, is offered only for items that have
		// subcategories, matching case 2 below.
		if (item.mSubCategories > 0) {
			choices = new String[]{
					selections + " " + mPplApp.getResources().getString(R.string.dlg_20),
					mPplApp.getResources().getString(R.string.dlg_arbi),
					mPplApp.getResources().getString(R.string.dlg_sub)
			};
		} else {
			choices = new String[]{
					selections + " " + mPplApp.getResources().getString(R.string.dlg_20),
					mPplApp.getResources().getString(R.string.dlg_arbi)
			};
		}

		AlertDialog.Builder dialogOne = new AlertDialog.Builder(mPplApp);
		dialogOne.setTitle(item.mTitle);
		dialogOne.setSingleChoiceItems(choices, -1, (dialogInterface, selection) -> {
			switch (selection) {
				case 0:
					QuestionFragment quiz = QuestionFragment.newInstance(20, MainActivity.QT_ALL, item.mCategoryID, item.mSubCategories > 0, mPplApp);
					mPplApp.setFragment(quiz, R.anim.slide_in_bottom, 0);
					break;
				case 1:
					AlertDialog.Builder dialogTwo = new AlertDialog.Builder(mPplApp);
					dialogTwo.setTitle(item.mTitle);
					String[] choices2;

					// choiceModes maps each row of the second dialog to a quiz mode, in the same
					// order as choices2. For example, no unanswered but some false answers gives
					// [QT_ALL, QT_INCORRECT] for the rows [all, error].
					final Integer[] choiceModes = new Integer[3];
					choiceModes[0] = MainActivity.QT_ALL;

					if (item.mQuestions - item.mCorrectAnswers - item.mFalseAnswers > 0) {
						choiceModes[1] = MainActivity.QT_UNANSWERED;

						if (item.mFalseAnswers > 0) {
							choiceModes[2] = MainActivity.QT_INCORRECT;

							choices2 = new String[]{
									mPplApp.getResources().getString(R.string.dlg_all),
									mPplApp.getResources().getString(R.string.dlg_unanswered),
									mPplApp.getResources().getString(R.string.dlg_error)
							};
						} else {
							choices2 = new String[]{
									mPplApp.getResources().getString(R.string.dlg_all),
									mPplApp.getResources().getString(R.string.dlg_unanswered)
							};
						}
					} else {
						if (item.mFalseAnswers > 0) {
							choiceModes[1] = MainActivity.QT_INCORRECT;

							choices2 = new String[]{
									mPplApp.getResources().getString(R.string.dlg_all),
									mPplApp.getResources().getString(R.string.dlg_error)
							};
						} else {
							choices2 = new String[]{
									mPplApp.getResources().getString(R.string.dlg_all)
							};
						}
					}

					dialogTwo.setSingleChoiceItems(choices2, -1, (dialogInterface2, selection2) -> {
						int selectedOption = choiceModes[selection2];
						int selectionsTwo = 0;

						// Gets the question count for the picked mode: all questions, only the
						// false ones, or only those neither correct nor false.
						if (selectedOption == MainActivity.QT_ALL) {
							selectionsTwo = item.mQuestions;
						} else if (selectedOption == MainActivity.QT_INCORRECT) {
							selectionsTwo = item.mFalseAnswers;
						} else if (selectedOption == MainActivity.QT_UNANSWERED) {
							selectionsTwo = item.mQuestions - item.mFalseAnswers - item.mCorrectAnswers;
						}

						dialogInterface2.dismiss();

						if (selectedOption > 0 && selectionsTwo > 0) {
							AlertDialog.Builder dialogThree = new AlertDialog.Builder(mPplApp);
							dialogThree.setTitle(mPplApp.getResources().getString(R.string.dlg_number));

							// Offers multiples of five, plus the exact total as the last row, with
							// one row per started block of five. Example: 12 questions gives
							// choiceCount 3 and rows 5, 10 and 12; row 1 requests 10 questions and
							// row 2 requests 12.
							int choiceCount = selectionsTwo % 5 == 0 ? selectionsTwo / 5 : (selectionsTwo / 5) + 1;

							String[] choices3 = new String[choiceCount];

							for (int j = 1; j < choiceCount; j++) {
								choices3[j - 1] = String.format(Locale.getDefault(), "%d", j * 5);
							}

							choices3[choiceCount - 1] = String.format(Locale.getDefault(), "%d", selectionsTwo);

							// Copied into an effectively final local so the inner lambda can
							// capture it.
							int finalSelectionsTwo = selectionsTwo;
							dialogThree.setSingleChoiceItems(choices3, -1, (dialogInterface3, selection3) -> {
								if (selection3 >= choiceCount - 1) {
									QuestionFragment fr = QuestionFragment.newInstance(finalSelectionsTwo, selectedOption, item.mCategoryID, item.mSubCategories > 0, mPplApp);
									mPplApp.setFragment(fr, R.anim.slide_in_bottom, 0);
								} else {
									QuestionFragment fr = QuestionFragment.newInstance((selection3 + 1) * 5, selectedOption, item.mCategoryID, item.mSubCategories > 0, mPplApp);
									mPplApp.setFragment(fr, R.anim.slide_in_bottom, 0);
								}

								dialogInterface3.dismiss();
							});

							dialogThree.create().show();
						}
					});

					dialogTwo.create().show();
					break;
				case 2:
					// Replaces the list contents with this category's subcategories instead of
					// starting a quiz.
					mAdapter = new MenuAdapter(mPplApp, R.layout.menuitem, mDB.getList(item.mCategoryID));
					mListView.setAdapter(mAdapter);
					break;
			}

			dialogInterface.dismiss();
		});

		dialogOne.create().show();
		mPplApp.mActionStatus = true;
	}

}
