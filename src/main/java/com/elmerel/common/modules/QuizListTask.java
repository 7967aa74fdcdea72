/*
 * Loads a word list's quiz from local data and picks the questions for one session. lookup()
 * parses the list, either through the parent class or the quick-quiz parser, into the inherited
 * result, then builds result2 as a copy without items. With filter options and no forced refresh,
 * the session holds just the requested items in request order; otherwise session questions are
 * chosen from the stored game result and the requested items are moved to the front. result2 is
 * what getData() and doInBackground() hand back.
 */
package com.elmerel.common.modules;

import android.util.SparseIntArray;

import app.config.GameType;
import app.contracts.Observer2;

import com.elmerel.common.models.AssetTaskParams;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;

import java.util.ArrayList;
import java.util.List;

public class QuizListTask extends OfflineWordListTask {

    private int wordListId = 0;
    /**
     * Optional; when null, session questions are always chosen from the stored game result with
     * nothing moved to the front.
     */
    WordListFactory.ListOptions filter;
	/**
	 * The session quiz for this task, set by lookup() and returned by getData().
	 */
	public QuizListItemsModel result2;

	public QuizListTask(AssetTaskParams<QuizListItemsModel> paramsString, Observer2 observer, int requestType, boolean authenticated, WordListsMetaDataModel listMetaData, WordListFactory.ListOptions filter){
		super(paramsString, observer, requestType, authenticated, listMetaData);
		this.wordListId = listMetaData.ID;
        this.filter = filter;
	}

	@Override
	public Object lookup(String filePath) {
		if(!metaData.isQuickQuizList()) {
			// The parent's return value is ignored; the code below reads the inherited result
			// field, so the parent must have set it.
			super.lookup(filePath);
		} else {
			// The parser fills this array of counts, which then goes into the result model with
			// the items.
			SparseIntArray correctItemCounts = new SparseIntArray();
			List<QuizItemModel> items = QuizItemModel.parseMWQuickQuizJsonToListOfQuizItems(filePath, metaData.type, error, correctItemCounts);
			result = new QuizListItemsModel(wordListId, items, metaData, correctItemCounts);
		}
        List<QuizItemModel> prepend = null;
        if(filter != null) {
            prepend = new ArrayList<>();
            // Each requested id is looked up in the parsed items; ids with no matching item are
            // skipped, and only the first match for an id is taken.
            for(final Integer id : filter.ids) {
                class DictionaryItemMatcher {
                    private Integer itemId;

                    DictionaryItemMatcher(Integer id) {
                        itemId = id;
                    }

                    @Override
                    public boolean equals(Object o) {
                        if(o instanceof QuizItemModel) {
                            return itemId == ((QuizItemModel) o).NodeID || itemId == ((QuizItemModel) o).MelingoID;
                        }
                        return false;
                    }
                }
                DictionaryItemMatcher predicate = new DictionaryItemMatcher(id);
                // ArrayList.indexOf calls the argument's equals on each element, so this matcher
                // is what compares an item's NodeID or MelingoID to the id.
                int index = result.ListDictionaryItem.indexOf(predicate);
                if(index != -1) {
                    prepend.add(result.ListDictionaryItem.get(index));
                }
            }
        }
		result2 = (QuizListItemsModel)result.cloneWithoutListDictionaryItem();
        // Requested items found and no forced refresh: the session is exactly those items, in the
        // order the ids were given.
        if(prepend != null && !filter.forceRefresh) {
            result2.ListDictionaryItem = prepend;
        } else {
            // Questions are picked from the full item list using this list's stored game result;
            // the last argument is false for quick-quiz lists.
            result2.ListDictionaryItem = OfflineQuiz.getSessionQuestions(
                    result.ListDictionaryItem,
                    ApplicationData.getInstance().GamesResults.getGameResult(
                        wordListId,
                        GameType.getGameType(metaData),
                        true
                    ),
                    !result.ListsMetaData.isQuickQuizList()
            );
            if(prepend != null) {
                // Prepend the ones we want to the front of the list.
                for(int i = prepend.size() - 1, j = 0; i >= 0; ++j, --i) {
                    QuizItemModel itemPrepend = prepend.get(i);
                    result2.ListDictionaryItem.remove(prepend);
                    if(result2.ListDictionaryItem.remove(itemPrepend)) {
                        result2.ListDictionaryItem.add(0, itemPrepend);
                    } else {
                        result2.ListDictionaryItem.set(j, itemPrepend);
                    }
                }
            }
        }

		return result2;
	}

	@Override
	public Object getData() {
		return result2;
	}

    /**
     * The parent's result is cast and kept in result2 so getData() returns the same object.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Object doInBackground(AssetTaskParams<QuizListItemsModel>... params) {
    	result2 = (QuizListItemsModel)super.doInBackground(params);
    	return result2;
	}

}
