/*
 * Holds one multiple-choice question whose four alternatives are shuffled at construction. It
 * tracks the correct position, the first recorded answer and a point. answer() compares against
 * that position, and clear() resets the attempt without reshuffling.
 */
package se.bralelio.ppl_appen;

import java.util.Random;

class Question {
	private final String mQuestion;
	private String[] mAlts;
	private final String mCategory;
	private final String mSolution;
	private final String mReference;
	private final int mQuestionID;
	private final int[] mAttachments;
	private int mPoints = 0;
	private int mAnswered = -1;
	private int mCorrect;

	Question(String quest, String alt1, String alt2, String alt3, String alt4, int qID, String cat, String solution, String reference, int[] attachment) {
		mQuestion = quest;
		// alt1 is stored at index 3, and shuffle() treats index 3 as the correct alternative.
		mAlts = new String[]{alt2, alt3, alt4, alt1};
		mCategory = cat;
		mSolution = solution;
		mReference = reference;
		mQuestionID = qID;
		mAttachments = attachment;
		shuffle();
	}

	private void shuffle() {

		Random random = new Random();
		int[] order = {0, 1, 2, 3};

		// Shuffle order
		for (int i = order.length - 1; i > 0; i--) {
			int index = random.nextInt(i + 1);
			// Simple swap
			int a = order[index];
			order[index] = order[i];
			order[i] = a;
		}

		// mCorrect becomes the new position of original index 3. Example: order [2,3,0,1] gives
		// mCorrect 1 and the alternatives alt4, alt1, alt2, alt3.
		for (int i = 0; i < order.length; i++) {
			if (order[i] == 3) {
				mCorrect = i;
				break;
			}
		}

		String[] answers = new String[mAlts.length];

		for (int i = 0; i < mAlts.length; i++) {
			answers[i] = mAlts[order[i]];
		}

		mAlts = answers;
	}

	int hasAnswered() {
		return mAnswered;
	}

	/**
	 * Only the first answer is stored for hasAnswered. Returns -1 when this answer is correct,
	 * otherwise the correct index, and any correct answer sets the point.
	 */
	int answer(int answer) {
		if (mAnswered == -1) {
			mAnswered = answer;
		}

		if (answer == mCorrect) {
			mPoints = 1;

			return -1;
		} else {
			return mCorrect;
		}
	}

	int getID() {
		return mQuestionID;
	}

	void clear() {
		mAnswered = -1;
		mPoints = 0;
	}

	String getAlt(int i) {
		return mAlts[i];
	}

	String getQuestion() {
		return mQuestion;
	}

	String getSolution() {
		return mSolution;
	}

	String getCategory() {
		return mCategory;
	}

	String getReference() {
		return mReference;
	}

	int[] getAttachments() {
		return mAttachments;
	}

	int getCorrect() {
		return mCorrect;
	}

	int getPoints() {
		return mPoints;
	}
}
