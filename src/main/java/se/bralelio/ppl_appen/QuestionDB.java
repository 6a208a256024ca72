package se.bralelio.ppl_appen;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import java.util.ArrayList;
import java.util.Collections;

class QuestionDB {
	/**
	 * Reference to SQLite database
	 */
	private SQLiteDatabase mDB = null;
	/**
	 * Reference to running PPL app
	 */
	private final MainActivity mPplApp;
	/**
	 * Number of sub categories per parent category
	 */
	private final SparseIntArray mCategories = new SparseIntArray();
	/**
	 * Reference to all category names
	 */
	private final SparseArray<String> mCategoryNames = new SparseArray<>();
	/**
	 * Reference to all category names/code
	 */
	private final SparseArray<String> mReference = new SparseArray<>();
	
	/**
	 * Creates reference to running PPL app
	 *
	 * @param app PPL app instance
	 */
	QuestionDB(MainActivity app) {
		mPplApp = app;
	}
	
	/**
	 * Check if question database is opened
	 *
	 * @return state of database
	 */
	private Boolean isOpen() {
		return mDB != null;
	}
	
	/**
	 * Open question database
	 */
	private void open() {
		try {
			if (isOpen()) {
				// Already open
				return;
			}
			
			// Open database
			mDB = SQLiteDatabase.openDatabase(mPplApp.getFilesDir() + "/flt-" + mPplApp.getSetting("chosenLanguage") + ".sqlite", null,
					SQLiteDatabase.OPEN_READONLY);
			
			// Create parent categories
			mReference.clear();
			// Parents must be loaded before sub categories, because each sub category entry is
			// built from its parent's entry in mReference.
			Cursor c = mDB.rawQuery("SELECT id, code, name FROM categories WHERE parent IS NULL", null);
			c.moveToFirst();
			do {
				// Only store main categories
				mReference.put(c.getInt(0), c.getString(1));
				mCategoryNames.put(c.getInt(0), c.getString(2));
			} while (c.moveToNext());
			c.close();
			
			// Create sub categories
			c = mDB.rawQuery("SELECT id, parent, code, name FROM categories WHERE parent IS NOT NULL", null);
			c.moveToFirst();
			do {
				// Each sub category's reference is its parent's reference plus its own code, so a
				// parent stored as "10" and a sub code "2" give "10 2". This only works because
				// every parent was stored by the query above.
				mReference.put(c.getInt(0), mReference.get(c.getInt(1)) + " " + c.getString(2));
				mCategoryNames.put(c.getInt(0), c.getString(3));
			} while (c.moveToNext());
			c.close();
		} catch (Exception e) {
			e.printStackTrace();
			if (mDB != null) {
				mDB.close();
			}
			mDB = null;
			// Any failure while opening leaves mDB null, so isOpen() stays false for callers.
			// Resetting currentRelease to 0 makes the release update fetch the files again. This
			// is skipped while an update is already running, so failures during an update do not
			// start another one.
			if (!mPplApp.isUpdating()) {
				// Trigger download of new database files
				mPplApp.storeSetting("currentRelease", 0);
				mPplApp.doReleaseUpdate();
			}
		}
	}
	
	/**
	 * Close question database
	 */
	void close() {
		if (isOpen()) {
			mDB.close();
			mDB = null;
		}
	}
	
	/**
	 * Get list of all categories with questions
	 *
	 * @return array of menu items
	 */
	public ArrayList<MenuItem> getList() {
		// Only show first level categories
		return getList(0);
	}
	
	/**
	 * Answer question in question database
	 *
	 * @param question Question object to answer
	 * @param index    user answer as index
	 * @return result of answering the question, -1 if correct answer
	 */
	int answer(Question question, int index) {
		int correct;
		// The result is stored only on the first answer. Later calls only evaluate the new index
		// and leave the stored result unchanged. A return of -1 means the answer was correct.
		if (question.hasAnswered() == -1) {
			// Not answered, update state
			correct = question.answer(index);
			SQLiteDatabase db = new AnsweredOpenHelper(mPplApp).getWritableDatabase();
			if (correct == -1) {
				// Correct answer
				db.execSQL("INSERT OR REPLACE INTO answers (questionID, correct) VALUES (" + question.getID() + ", 1)");
			} else {
				// Incorrect answer
				db.execSQL("INSERT OR REPLACE INTO answers (questionID, correct) VALUES (" + question.getID() + ", 0)");
			}
			db.close();
		} else {
			correct = question.answer(index);
		}
		return correct;
	}
	
	/**
	 * Get number of questions in database
	 *
	 * @param type     type of questions
	 * @param category which category
	 * @param sub      get questions in specified categories sub categories
	 * @return number of questions based on filter
	 */
	int getNumberOfQuestions(int type, int category, boolean sub) {
		Cursor c;
		String condition;
		String list;
		String ids;
		int count;
		SQLiteDatabase db = new AnsweredOpenHelper(mPplApp).getReadableDatabase();
		
		if (!isOpen()) {
			open();
		}
		
		if (!isOpen()) {
			mPplApp.showError(R.string.db_error);
			db.close();
			return 0;
		}
		
		// Create condition for called type
		switch (type) {
			// Type 2 matches any stored answer and type 3 only wrong ones. Any other type applies
			// no answer filter and counts every question in the category.
			case MainActivity.QT_UNANSWERED:
				condition = "(correct = 0 OR correct = 1)";
				break;
			case MainActivity.QT_INCORRECT:
				condition = "correct = 0";
				break;
			default:
				condition = "";
				break;
		}
		
		// Create condition for category ID
		open();
		// Category 0 means all questions, except those in locked categories or in sub categories
		// of a locked parent.
		if (category == 0) {
			list = "category NOT IN (SELECT id FROM categories WHERE locked = 1) AND category NOT IN (SELECT id FROM categories WHERE parent IN (SELECT id FROM categories WHERE locked = 1))";
		} else {
			if (sub) {
				list = "category IN (" + getList(mDB.rawQuery("SELECT id FROM categories WHERE id IN (" + getCategoryGroups(category) + ") OR parent IN (" + getCategoryGroups(category) + ")", null)) + ")";
			} else {
				list = "category = " + category;
			}
		}
		
		// Complement with custom filter
		if (condition.length() == 0) {
			// Only by category
			c = mDB.query("questions", new String[]{"COUNT(*)"}, list, null, null, null, null, null);
		} else {
			// Select question IDs by category and condition
			if (category == 0) {
				ids = getList(db.query("answers", new String[]{"questionID"}, condition + " AND questionID IN (" + getList(mDB.rawQuery("SELECT id FROM questions WHERE " + list, null)) + ")", null, null, null, null));
			} else {
				if (sub) {
					ids = getList(db.query("answers", new String[]{"questionID"}, condition + " AND questionID IN (" + getList(mDB.rawQuery("SELECT questions.id FROM questions JOIN categories ON (questions.category = categories.id) WHERE categories.id IN (" + getCategoryGroups(category) + ") OR categories.parent IN (" + getCategoryGroups(category) + ")", null)) + ")", null, null, null, null));
				} else {
					ids = getList(db.query("answers", new String[]{"questionID"}, condition + " AND questionID IN (" + getList(mDB.rawQuery("SELECT id FROM questions WHERE category = " + category, null)) + ")", null, null, null, null));
				}
			}
			
			// Type 3 counts the questions found in the wrong-answer list. Type 2 uses NOT IN, so
			// it counts questions with no stored answer. For example, 10 questions with 4 answered
			// gives 6 for type 2.
			if (type == MainActivity.QT_INCORRECT) {
				condition = "";
			} else {
				condition = "NOT";
			}
			// Select question numbers from list of question IDs by category
			c = mDB.query("questions", new String[]{"COUNT(*)"}, "id " + condition + " IN (" + ids + ") AND " + list, null, null, null, null, null);
		}
		
		db.close();
		c.moveToFirst();
		if (!c.isAfterLast()) {
			// Get count
			count = c.getInt(0);
			c.close();
		} else {
			count = 0;
		}
		
		return count;
	}
	
	/**
	 * Get attachments flagged as described in explanation or not
	 *
	 * @param list        all attachment IDs to filter from
	 * @param description specifies if attachments has description or not
	 * @return array of file names
	 */
	String[] getAttachments(int[] list, boolean description) {
		String explanation = " AND explanation = 0",
				ids,
				files[];
		
		// Returning early also keeps an empty "IN ()" list out of the query.
		if (list == null || list.length == 0) {
			return new String[0];
		}
		
		if (description) {
			explanation = " AND explanation = 1";
		}
		
		ids = implode(list);
		open();
		Cursor c = mDB.query("attachments", new String[]{"filename"}, "id IN (" + ids + ")" + explanation, null, null, null, null);
		c.moveToFirst();
		files = new String[c.getCount()];
		
		if (!c.isAfterLast()) {
			for (int i = 0; ; ) {
				files[i++] = c.getString(0);
				// The loop stops at whichever comes first, the number of requested IDs or the end
				// of the cursor, so it never writes past files.
				if (i >= list.length || !c.moveToNext()) {
					break;
				}
			}
		}
		c.close();
		
		return files;
	}
	
	/**
	 * Fetch question objects from internal database
	 *
	 * @param qList ordered question IDs
	 * @return array of Question objects
	 */
	ArrayList<Question> getQuestions(int[] qList) {
		ArrayList<Question> q = new ArrayList<Question>();
		
		/* Open database */
		if (!isOpen()) {
			open();
		}
		
		/* Break operation if database is still closed */
		if (!isOpen()) {
			return q;
		}
		
		/* Get questions from database */
		String list = implode(qList);
		// Rows are ordered by random(), so the result does not keep the order of qList.
		Cursor c = mDB.query("questions", new String[]{"id", "code", "text", "correct", "incorrect0", "incorrect1", "incorrect2", "explanation", "reference", "attachments", "category"}, "questions.id IN (" + list + ")", null, null, null, "random()", null);
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				// Set questions
				q.add(new Question(c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(0), mReference.get(c.getInt(10)) + " " + c.getString(1) + "\n" + mCategoryNames.get(c.getInt(10)), c.getString(7), c.getString(8), explode(c.getString(9))));
			} while (c.moveToNext());
		}
		c.close();
		
		return q;
	}
	
	/**
	 * Fetch question objects from internal database
	 *
	 * @param number number of questions to get
	 * @param type   select all questions or only previously failed
	 * @param cat    specify a category to filter questions from
	 * @param sub    get all questions from all sub categories of cat
	 * @return array of Question objects
	 */
	ArrayList<Question> getQuestions(int number, int type, int cat, boolean sub) {
		Cursor c;
		SQLiteDatabase db;
		ArrayList<Question> q = new ArrayList<Question>();
		String condition;
		String list;
		String list2;
		String answerCategory;
		
		/* Open database */
		if (!isOpen()) {
			open();
		}
		
		/* Break operation if database is still closed */
		if (!isOpen()) {
			return q;
		}
		
		if (type == MainActivity.QT_INCORRECT || type == MainActivity.QT_UNANSWERED) {
			db = new AnsweredOpenHelper(mPplApp).getReadableDatabase();
			
			// Select answer condition based on type
			if (type == MainActivity.QT_INCORRECT) {
				list2 = "correct = 0";
			} else {
				list2 = "(correct = 0 OR correct = 1)";
			}
			
			// Select question IDs based on category
			if (cat == 0) {
				list = getList(db.query("answers", new String[]{"questionID"}, list2 + " AND questionID IN (" + getList(mDB.rawQuery("SELECT id FROM questions WHERE category NOT IN (SELECT id FROM categories WHERE locked = 1) AND category NOT IN (SELECT id FROM categories WHERE parent IN (SELECT id FROM categories WHERE locked = 1))", null)) + ")", null, null, null, null));
			} else if (cat == -2) {
				// Category -2 is the flagged pseudo-category, so its IDs come from the app's
				// flagged list instead of the categories table.
				list = getList(db.query("answers", new String[]{"questionID"}, list2 + " AND questionID IN (" + mPplApp.getFlaggedList() + ")", null, null, null, null));
			} else {
				if (sub) {
					// Sub category mode widens the category to its whole category group and to the
					// children of every member of that group.
					list = getList(db.query("answers", new String[]{"questionID"}, list2 + " AND questionID IN (" + getList(mDB.rawQuery("SELECT questions.id FROM questions JOIN categories ON (questions.category = categories.id) WHERE categories.id IN (" + getCategoryGroups(cat) + ") OR categories.parent IN (" + getCategoryGroups(cat) + ")", null)) + ")", null, null, null, null));
				} else {
					list = getList(db.query("answers", new String[]{"questionID"}, list2 + " AND questionID IN (" + getList(mDB.rawQuery("SELECT id FROM questions WHERE category IN (" + getCategoryGroups(cat) + ")", null)) + ")", null, null, null, null));
				}
			}
			
			// Type 3 keeps only the IDs with a wrong answer. Type 2 negates the list, so it
			// selects questions that have never been answered.
			if (type == MainActivity.QT_INCORRECT) {
				list2 = "";
			} else {
				list2 = "NOT";
			}
			db.close();
			
			/* Select questions based on list of IDs and optionally additional category */
			String[] flagged = null;
			if (cat == -2) {
				// The flagged pseudo-category keeps to the flagged IDs, as in the type 1 path
				flagged = mPplApp.getFlaggedList().split(",");
				answerCategory = "AND id IN (" + TextUtils.join(",", Collections.nCopies(flagged.length, "?")) + ")";
			} else if (cat != 0) {
				if (sub) {
					answerCategory = "AND category IN (" + getList(mDB.rawQuery("SELECT id FROM categories WHERE id IN (" + getCategoryGroups(cat) + ") OR parent IN (" + getCategoryGroups(cat) + ")", null)) + ")";
				} else {
					answerCategory = "AND category = " + cat;
				}
			} else {
				answerCategory = "AND category NOT IN (SELECT id FROM categories WHERE locked = 1) AND category NOT IN (SELECT id FROM categories WHERE parent IN (SELECT id FROM categories WHERE locked = 1))";
			}
			// At most number questions are returned, in random order.
			c = mDB.query("questions", new String[]{"id", "code", "text", "correct", "incorrect0", "incorrect1", "incorrect2", "explanation", "reference", "attachments", "category"}, "id " + list2 + " IN (" + list + ") " + answerCategory, flagged, null, null, "random()", String.valueOf(number));
		} else {
			/* Create list of categories to get questions from */
			if (cat == 0) {
				// All categories
				condition = "category NOT IN (SELECT id FROM categories WHERE locked = 1) AND category NOT IN (SELECT id FROM categories WHERE parent IN (SELECT id FROM categories WHERE locked = 1))";
			} else if (cat == -2) {
				condition = "id IN (" + mPplApp.getFlaggedList() + ")";
			} else {
				// Only selected category
				if (sub) {
					condition = "category IN (" + getList(mDB.rawQuery("SELECT id FROM categories WHERE id IN (" + getCategoryGroups(cat) + ") OR parent IN (" + getCategoryGroups(cat) + ")", null)) + ")";
				} else {
					condition = "category = " + cat;
				}
			}
			c = mDB.query("questions", new String[]{"id", "code", "text", "correct", "incorrect0", "incorrect1", "incorrect2", "explanation", "reference", "attachments", "category"}, condition, null, null, null, "random()", String.valueOf(number));
		}
		
		/* Set fetched questions */
		c.moveToFirst();
		if (!c.isAfterLast()) {
			do {
				q.add(new Question(c.getString(2), c.getString(3), c.getString(4), c.getString(5), c.getString(6), c.getInt(0), mReference.get(c.getInt(10)) + " " + c.getString(1) + "\n" + mCategoryNames.get(c.getInt(10)), c.getString(7), c.getString(8), explode(c.getString(9))));
			} while (c.moveToNext());
		}
		c.close();
		
		return q;
	}
	
	/**
	 * Explode string list to integer array
	 *
	 * @param list list to explode
	 * @return array representation
	 */
	private int[] explode(String list) {
		int answers[];
		// Empty pieces stay 0, so "3,,5" becomes [3, 0, 5]. Trailing empty pieces are dropped by
		// split, so "4," becomes [4].
		String ans[] = list.split(",");
		
		answers = new int[ans.length];
		for (int i = 0; i < ans.length; i++) {
			if (ans[i].trim().length() > 0) {
				answers[i] = Integer.parseInt(ans[i]);
			}
		}
		
		return answers;
	}
	
	/**
	 * Implode integer array to string
	 *
	 * @param list array to implode
	 * @return string representation
	 */
	private String implode(int[] list) {
		// For example, {3, 5, 8} becomes "3,5,8", and an empty array becomes "".
		StringBuilder ret = new StringBuilder();
		
		// Construct array string
		for (int i : list) {
			if (ret.length() > 0) {
				ret.append(",");
			}
			ret.append(i);
		}
		
		return ret.toString();
	}
	
	/**
	 * Get single column list of values as string, separated by comma
	 *
	 * @param cursor Database cursor
	 * @return list of comma separated category IDs
	 */
	private String getList(Cursor cursor) {
		// An empty cursor gives "", so any IN clause built from it matches no rows.
		cursor.moveToFirst();
		StringBuilder list = new StringBuilder();
		if (!cursor.isAfterLast()) {
			do {
				int answer = cursor.getInt(0);
				
				// Construct string
				if (list.length() > 0) {
					list.append(",");
				}
				list.append(answer);
			} while (cursor.moveToNext());
		}
		cursor.close();
		
		return list.toString();
	}
	
	/**
	 * Get list of category IDs that are grouped with ID id
	 *
	 * @param id Category ID
	 * @return list of category IDs as string
	 */
	private String getCategoryGroups(int id) {
		// Get category group from id
		Cursor c = mDB.query("categories", new String[]{"categorygroup"}, "id = " + id, null, null, null, null);
		c.moveToFirst();
		int group = c.getInt(0);
		c.close();
		
		// Grab all categories in category group
		if (group == 0) {
			return String.valueOf(id);
		} else {
			return getList(mDB.query("categories", new String[]{"id"}, "categorygroup = " + group, null, null, null, null));
		}
	}
	
	/**
	 * Get list of all categories with questions
	 *
	 * @param parent parent category to use as base
	 * @return array of menu items
	 */
	ArrayList<MenuItem> getList(int parent) {
		ArrayList<MenuItem> ret = new ArrayList<MenuItem>();
		SQLiteDatabase db = new AnsweredOpenHelper(mPplApp).getReadableDatabase();
		// The sub category counts are refilled only at the top level. Below it the map stays
		// empty, so mSubCategories falls back to 0 there unless q is set.
		mCategories.clear();
		
		/* Open database */
		if (!isOpen()) {
			open();
		}
		
		/* Break operation if database is still closed */
		if (!isOpen()) {
			db.close();
			return ret;
		}
		
		/* Add flagged topic */
		if (mPplApp.getFlagCount() > 0) {
			MenuItem item = new MenuItem();
			item.mCategoryID = -2;
			item.mTitle = mPplApp.getString(R.string.flagged_questions);
			item.mQuestions = mPplApp.getFlagCount();
			item.mSubCategories = 0;
			item.mFalseAnswers = 0;
			item.mCorrectAnswers = 0;
			ret.add(item);
		}
		
		/* Get all categories */
		int categoryId;
		String title;
		int subCount;
		int group;
		int wrong;
		int right;
		SparseBooleanArray done = new SparseBooleanArray();
		Cursor categories;
		Cursor answers;
		Cursor list;
		
		/* Get category groups */
		Cursor groups = mDB.query("category_groups", new String[]{"id", "name"}, null, null, null, null, null);
		SparseArray<String> groupName = new SparseArray<String>();
		groups.moveToFirst();
		do {
			groupName.put(groups.getInt(0), groups.getString(1));
		} while (groups.moveToNext());
		groups.close();
		
		if (parent > 0) {
			// Get sub categories to parent category
			list = mDB.query("categories", new String[]{"id", "name", "categorygroup"}, "parent IN (" + getCategoryGroups(parent) + ")", null, null, null, "sortorder");
		} else {
			// Get all main categories
			list = mDB.rawQuery("SELECT id, name, categorygroup FROM categories LEFT JOIN category_usergroup ON (id = category_id) WHERE parent IS NULL AND (usergroup_id IS NULL OR usergroup_id IN (" + mPplApp.getSetting("groups") + ")) ORDER BY sortorder", null);
			
			// Get reference to categories with sub categories
			Cursor subCategories = mDB.rawQuery("SELECT COUNT(*), parent FROM categories WHERE parent IS NOT NULL GROUP BY parent", null);
			subCategories.moveToFirst();
			if (!subCategories.isAfterLast()) {
				do {
					// Store number of sub categories
					subCount = subCategories.getInt(0);
					categoryId = subCategories.getInt(1);
					mCategories.put(categoryId, subCount);
				} while (subCategories.moveToNext());
			}
			subCategories.close();
		}
		list.moveToFirst();
		
		if (!list.isAfterLast()) {
			do {
				// Get category ID, name and category group
				categoryId = list.getInt(0);
				title = list.getString(1);
				group = list.getInt(2);
				
				// Grouped categories appear once per group under the group's name. Later members
				// of the same group are skipped through done.
				if (group > 0) {
					if (!done.get(group)) {
						// Set category name to category group
						title = groupName.get(group);
						
						// Count sub categories if on main level
						if (parent == 0) {
							// The sub category count covers the children of all members of the
							// group.
							categories = mDB.rawQuery("SELECT id FROM categories WHERE parent IN (" + getCategoryGroups(categoryId) + ")", null);
							subCount = categories.getCount();
							categories.close();
						} else {
							subCount = 0;
						}
						
						// Get questions in this category group and its sub categories
						categories = mDB.rawQuery("SELECT questions.id FROM questions JOIN categories ON (categories.id = category) WHERE categories.id IN (" + getCategoryGroups(categoryId) + ") OR categories.parent IN (" + getCategoryGroups(categoryId) + ")", null);
						
						done.put(group, true);
					} else {
						// Category group already listed
						continue;
					}
				} else {
					// Get questions in this category and its sub categories
					categories = mDB.rawQuery("SELECT questions.id FROM questions JOIN categories ON (categories.id = category) WHERE categories.id = " + categoryId + " OR categories.parent = " + categoryId, null);
					subCount = 0;
				}
				
				// Count answers to the questions by correctness
				answers = db.rawQuery("SELECT COUNT(*), correct FROM answers WHERE questionID IN (" + getList(categories) + ") GROUP BY correct", null);
				answers.moveToFirst();
				wrong = 0;
				right = 0;
				if (!answers.isAfterLast()) {
					do {
						// Get correct status and count
						int correct = answers.getInt(1);
						int count = answers.getInt(0);
						// Only stored values 0 and 1 are counted. Any other correct value is
						// ignored.
						if (correct == 0) {
							// Wrong answer
							wrong = count;
						} else if (correct == 1) {
							// Correct answer
							right = count;
						}
					} while (answers.moveToNext());
				}
				answers.close();
				
				MenuItem item = new MenuItem();
				// A grouped item carries the ID of the first member met in sort order. Later
				// lookups expand it to the whole group through getCategoryGroups.
				item.mCategoryID = categoryId;
				item.mTitle = title;
				item.mQuestions = categories.getCount();
				// Get or use stored number of sub categories
				if (subCount > 0) {
					item.mSubCategories = subCount;
				} else {
					item.mSubCategories = mCategories.get(categoryId);
				}
				item.mFalseAnswers = wrong;
				item.mCorrectAnswers = right;
				ret.add(item);
			} while (list.moveToNext());
		}
		
		db.close();
		list.close();
		
		return ret;
	}
}
