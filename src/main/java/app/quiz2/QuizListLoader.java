/*
 * Variant of WordListsLoader that fetches the "quiz" system lists once the host's level preference
 * exists. It also supplies a quiz-specific error text for failed loads.
 */
package app.quiz2;

import android.content.Context;

import app.quiz.view.WordListsView;
import app.R;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.WordListFactory;

public class QuizListLoader extends WordListsLoader { 
	
	public QuizListLoader(WordListsView host, Context context, boolean loginRequired) {
		// No user lists are loaded, system lists load automatically, and expectedResults is 1.
		super(host, false,true,context, loginRequired);
	}
	@Override
	protected void loadSystemLists() {
		// Without a saved level preference, the host shows its content and no loader is created.
		if (!SharedPrefsHelper.contains(host.getLevelPreferenceKey())) {
			host.showContent();
			return;
		}
		systemListsTask = WordListFactory.createListLoader(systemListsCallback,systemListsCallback.hashCode(), "quiz",context);
		systemListsTask.execute();
	}
	@Override
	protected String getErrorMessage() {
		return  context.getString(R.string.QUIZ_ERROR_MESSAGE);
	}
}
