package se.bralelio.ppl_appen;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The store of the user's answers: one row per question, correct 1 or 0.
 */
class AnsweredOpenHelper extends SQLiteOpenHelper {

	AnsweredOpenHelper(Context context) {
		super(context, "answers.db", null, 1);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE answers (questionID INTEGER PRIMARY KEY, correct INTEGER NOT NULL)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
