/*
 * Binds a multi-choice word list row: it passes the list's lock flag to WordListItemView, shows
 * the category name, and shows the high score stored for the list in the app-wide game results.
 */
package com.weltevex.views;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import app.R;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;

/**
 * ViewHolder class for WordListMetaDataModel view items. Handles multi choice type word list item.
 *
 */
public class MultiChoiceResultView extends WordListItemView {
    private TextView categoryText;
    private TextView highScoreText;
    private MultiChoiceGameResult gameResult;

    public MultiChoiceResultView(View convertView, WordListsMetaDataModel item,
                                 Context context, WordListsViewBinder listView) {
        super(item.isLocked, convertView, item, context, listView);

        categoryText = (TextView) convertView.findViewById(R.id.K);
        highScoreText = (TextView) convertView.findViewById(R.id.w0);
        categoryText.setText(item.category_name);
        loadHighScore(item);
    }

    /**
     * The label is the string resource, a space and the score, so a score of 8 gives the label
     * followed by " 8". If getGameResultForList returns null, reading HighScore throws.
     */
    private void loadHighScore(WordListsMetaDataModel model) {
        gameResult = ApplicationData.getInstance().GamesResults.getGameResultForList(model, true);
        highScoreText.setText(context.getString(R.string.R) + " " + gameResult.HighScore);
    }
}
