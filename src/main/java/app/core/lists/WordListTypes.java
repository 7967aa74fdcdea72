package app.core.lists;

import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.elmerel.common.models.QuizItemModel;

/**
 * Helpers for quiz items of the different list types.
 */
public class WordListTypes {

    /**
     * Shows the item's feedback (HTML) in textView while expanded and hides it while collapsed.
     * Without feedback, both the text and the expand control are hidden.
     */
    public static void bindFeedback(QuizItemModel item, TextView textView, View expandView, boolean expanded) {
        if (item == null || TextUtils.isEmpty(item.Feedback)) {
            textView.setVisibility(View.GONE);
            if (expandView != null)
                expandView.setVisibility(View.GONE);
            return;
        }
        if (expandView != null)
            expandView.setVisibility(View.VISIBLE);
        textView.setText(Html.fromHtml(item.Feedback));
        textView.setVisibility(expanded ? View.VISIBLE : View.GONE);
    }
}
