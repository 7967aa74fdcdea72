/*
 * Shows a list of quiz items, each in a QuizFeedbackView. The constructor wraps every
 * QuizItemModel in a QuizItemEntry that starts unselected. getView hands the entry for a position
 * to a recycled or new view, and getItem returns that same entry object, so a change to its
 * selected flag shows once the row is drawn again.
 */
package app.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.elmerel.common.models.QuizItemModel;
import com.weltevex.views.QuizFeedbackView;

import java.util.ArrayList;
import java.util.List;

public class QuizItemAdapter extends BaseAdapter {

    List<QuizItemEntry> entries = new ArrayList<QuizItemEntry>();
    Context context;

    public QuizItemAdapter(Context context, List<QuizItemModel> items) {
        this.context = context;
        for (QuizItemModel item: items) {
            QuizItemEntry entry = new QuizItemEntry(item, false);
            entries.add(entry);
        }
    }

    @Override
    public int getCount() {
        return entries.size();
    }

    @Override
    public QuizItemEntry getItem(int position) {
        return entries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        QuizFeedbackView feedbackView;
        // A recycled row is reused only if it is a QuizFeedbackView; any other view is replaced by
        // a new one.
        if (convertView != null && convertView instanceof QuizFeedbackView)
            feedbackView = (QuizFeedbackView)convertView;
        else
            feedbackView = new QuizFeedbackView(context);

        QuizItemEntry entry = getItem(position);
        feedbackView.setItemModel(entry);

        return feedbackView;
    }

    static public class QuizItemEntry {
        public QuizItemModel model;
        public boolean selected;

        public QuizItemEntry(QuizItemModel model, boolean selected) {
            this.model = model;
            this.selected = selected;
        }
    }
}
