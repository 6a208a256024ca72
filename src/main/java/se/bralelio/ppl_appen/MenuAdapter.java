/*
 * Binds each MenuItem to a recycled menuitem row. It sets the title, and shows the subcategory and
 * question counts only when they are positive. For items with subcategories it loads a
 * per-language category icon from app storage. It also sizes three bars by the share of correct,
 * incorrect and unanswered questions. Rows are reused, so every branch resets the text and
 * visibility it may have changed.
 */
package se.bralelio.ppl_appen;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.io.File;
import java.util.List;
import java.util.Locale;

class MenuAdapter extends ArrayAdapter<MenuItem> {

	MenuAdapter(Context context, int resource, List<MenuItem> objects) {
		super(context, resource, objects);
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		// A row is inflated only when no recycled one is offered. A reused row keeps whatever the
		// previous item set, which is why each field below is set or cleared in both branches.
		if (convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.menuitem, null);
		}

		MenuItem data = getItem(position);

		if (data != null) {
			TextView itemTitle = convertView.findViewById(R.id.itemTitle);
			TextView itemCategories = convertView.findViewById(R.id.itemCategories);
			TextView itemQuestions = convertView.findViewById(R.id.itemQuestions);
			ImageView itemIcon = convertView.findViewById(R.id.iconCategory);

			if (itemTitle != null) {
				itemTitle.setText(data.mTitle);
			}

			if (itemCategories != null && data.mSubCategories > 0) {
				itemCategories.setText(String.format(Locale.getDefault(), "%d", data.mSubCategories));
				ImageView itemSubIcon = convertView.findViewById(R.id.categoryIcon);
				itemSubIcon.setVisibility(View.VISIBLE);
				itemCategories.setVisibility(View.VISIBLE);
			} else if (itemCategories != null) {
				itemCategories.setText("");
				ImageView itemSubIcon = convertView.findViewById(R.id.categoryIcon);
				itemSubIcon.setVisibility(View.GONE);
				itemCategories.setVisibility(View.GONE);
			}

			if (itemQuestions != null && data.mQuestions > 0) {
				itemQuestions.setText(String.format(Locale.getDefault(), "%d", data.mQuestions));
			} else if (itemQuestions != null) {
				itemQuestions.setText("");
			}

			if (itemIcon != null) {
				// The icon is shown only for items with subcategories, and the cast requires the
				// adapter's context to be a MainActivity. The path is
				// filesDir/content-<chosenLanguage>/<categoryID>.png, and a missing file hides the
				// icon.
				if (itemCategories != null && data.mSubCategories > 0) {
					MainActivity parentActivity = (MainActivity) getContext();
					File iconFile = new File(getContext().getFilesDir() + "/content-" +
							parentActivity.getSetting("chosenLanguage") + "/" + data.mCategoryID + ".png");

					if (iconFile.exists()) {
						Bitmap bitmap = BitmapFactory.decodeFile(iconFile.getAbsolutePath());
						itemIcon.setImageBitmap(bitmap);
						itemIcon.setVisibility(View.VISIBLE);
					} else {
						itemIcon.setVisibility(View.GONE);
					}
				} else {
					itemIcon.setVisibility(View.GONE);
				}
			}

			// Weights are fractions of mQuestions, and Math.max avoids dividing by zero, so an
			// item with no questions gets weight 0 on every bar. Example: 10 questions, 6 correct
			// and 2 false give 0.6, 0.2 and 0.2.
			float correct = (float) (data.mCorrectAnswers) / Math.max(data.mQuestions, 1);
			float incorrect = (float) (data.mFalseAnswers) / Math.max(data.mQuestions, 1);
			float blank = (float) (data.mQuestions - data.mFalseAnswers - data.mCorrectAnswers) / Math.max(data.mQuestions, 1);

			RelativeLayout correctBar = convertView.findViewById(R.id.menu_correct);
			RelativeLayout incorrectBar = convertView.findViewById(R.id.menu_incorrect);
			RelativeLayout blankBar = convertView.findViewById(R.id.menu_unanswered);

			// A width of 0 with a weight lets the parent LinearLayout split its width in
			// proportion to the three weights.
			correctBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, correct));
			incorrectBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, incorrect));
			blankBar.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, blank));
		}

		return convertView;
	}
}
