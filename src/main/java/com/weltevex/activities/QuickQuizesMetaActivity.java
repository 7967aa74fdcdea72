/*
 * Word list screen for quick quizzes. It keeps the base class flow, swaps in a
 * QuickQuizCategoryView as its binder and sets its own title and subtitle.
 */
package com.weltevex.activities;

import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import app.config.AppConfig;

import com.weltevex.views.QuickQuizCategoryView;
import com.weltevex.views.WordListsViewBinder;

import app.R;

public class QuickQuizesMetaActivity extends WordListMetaDataActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Both error codes are dropped here. The base class gets every other code, including its
		// -2995 case.
		if (resultCode != AppConfig.ErrorCodes.firstErrorCode
				&& resultCode != AppConfig.ErrorCodes.secondErrorCode) {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected String getSubtitle() {
		return getString(R.string.quiz_type_tick);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.quiz_title_choose);
	}

	@Override
	protected WordListsViewBinder createWordListView() {
		ListView listView = findViewById(R.id.list_view_word_lists);
		ProgressBar loadProgressBar = findViewById(R.id.myzone_load_progress_bar);
		// pendingIntent is read as it stands when the base class asks for a binder. That is the
		// launching intent on the first onStart, later the data of the last -2995 result, or null
		// once onStart has cleared it.
		WordListsViewBinder wordListView = new QuickQuizCategoryView(this,
				mainLayout, loadProgressBar, pendingIntent);
		wordListView.listView = listView;
		wordListView.contentLayout = (LinearLayout) findViewById(R.id.list_root_view);
		return wordListView;
	}
}
