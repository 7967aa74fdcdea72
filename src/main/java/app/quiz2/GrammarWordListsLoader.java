/*
 * Loads the grammar quick-quiz lists. It reuses WordListsLoader with user lists off and system
 * lists on, and picks the grammar category from a saved index. Syncing goes through the quick-quiz
 * sync, and lock status is applied only for Hebrew.
 */
package app.quiz2;

import android.content.Context;

import app.config.AppConfig;
import app.contracts.Observer2;
import app.quiz.view.WordListsView;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.ListTypeModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.GameSyncManager;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.WordListFactory;

import java.util.List;

public class GrammarWordListsLoader extends WordListsLoader {
	public GrammarWordListsLoader(WordListsView host, Context context,
			boolean loginRequired) {
		// With lockingDisabled false and autoLoad true, expectedResults is 1 and retries reload
		// only the system lists.
		super(host, false,true,context, loginRequired);
	}
	@Override
	protected void registerCallback(Observer2 callback) {
		GameSyncManager.getInstance().syncQuickQuiz(callback);
	}
	
	@Override
	protected void loadSystemLists() { 
		// Until a category index has been saved, nothing is fetched and the host just shows its
		// current content.
		if (!SharedPrefsHelper.contains("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION")) {
			host.showContent();
			return;
		}
		int quizType = SharedPrefsHelper.getIntOrDefault("PREF_QUICK_QUIZ_CATEGORY_NEW_VERSION", 0);
		// The saved int indexes the grammar ListType array, so it must lie within that array's
		// bounds.
		String categoryName = ((ListTypeModel) LevelNames.loadListTypes().get("grammar")).ListType[quizType];
		systemListsTask = WordListFactory.createListLoader(systemListsCallback,systemListsCallback.hashCode(), categoryName,context);
		systemListsTask.execute();
	}
	@Override
	public void updateLockStatus(List<WordListsMetaDataModel> lists) {
		// For any other language the lists keep whatever isLocked values they already carry.
		if (AppConfig.localLanguage == Language.Hebrew)
			super.updateLockStatus(lists);
		
	}
}
