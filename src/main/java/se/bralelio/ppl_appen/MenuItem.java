/*
 * Holds one menu row's category, title and answer counts.
 */
package se.bralelio.ppl_appen;

class MenuItem {
	int mCategoryID = 0;
	String mTitle = "";
	int mSubCategories = 0;
	int mQuestions = 0;
	int mCorrectAnswers = 0;
	int mFalseAnswers = 0;
}
