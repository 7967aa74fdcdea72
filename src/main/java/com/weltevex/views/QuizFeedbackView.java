/*
 * Feedback row for one answered quiz entry. setItemModel shows the title with the correct answer
 * in a sans-serif span, colors and labels the result by whether it was expected, and binds the
 * feedback expanded or collapsed. The entry's selected flag holds the expand state, so rebinding
 * the same entry restores it.
 */
package com.weltevex.views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TypefaceSpan;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.adapters.QuizItemAdapter;
import app.core.lists.WordListTypes;
import app.R;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.views.ExpandView;

public class QuizFeedbackView extends LinearLayout {
    private TextView answerText;
    private TextView feedbackText;
    private TextView titleText;
    private QuizItemAdapter.QuizItemEntry feedbackItem;
    private Context activity;
    private ExpandView expandView;

    public QuizFeedbackView(Context context) {
        super(context);
        setOrientation(LinearLayout.VERTICAL);
        activity = context;

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.B, this, true);

        titleText = (TextView) findViewById(R.id.x2);
        answerText = (TextView) findViewById(R.id.e);
        feedbackText = (TextView) findViewById(R.id.w2);
        expandView = (ExpandView) findViewById(R.id.l0);
        // Each toggle rebinds the feedback and writes the state back to the entry; this relies on
        // setItemModel having set feedbackItem first.
        expandView.setListener(new ExpandView.OnExpandChangeListener() {
            @Override
            public void onExpandChanged(boolean isExpanded) {
                setFeedbackText(isExpanded);
                feedbackItem.selected = isExpanded;
            }
        });
    }

    private void setTitle(QuizItemModel item) {
        if (item.Title.contains("~")) {
            int spanIndex = item.Title.indexOf("~");

            String title = item.Title;
            title = title.replace("~", item.CorrecttAnswer);

            SpannableString spannable = new SpannableString(title);
            spannable.setSpan(new TypefaceSpan("sans-serif"),
                    spanIndex, spanIndex + item.CorrecttAnswer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            titleText.setText(spannable);
        } else {
            // Without a blank, the answer is put in front: "run" and "to move fast" give "run - to
            // move fast", with "run" spanned from 0 to 3. Only this branch parses HTML.
            String title = item.CorrecttAnswer + " - " + item.Title;
            SpannableString spannable = new SpannableString(Html.fromHtml(title));
            spannable.setSpan(new TypefaceSpan("sans-serif"),
                    0, item.CorrecttAnswer.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

            titleText.setText(spannable);
        }
    }

    public void setFeedbackText(boolean expand) {
        WordListTypes.bindFeedback(feedbackItem.model, feedbackText, expandView, expand);
        expandView.setExpanded(expand, false);
    }

    public void setItemModel(QuizItemAdapter.QuizItemEntry item) {
        feedbackItem = item;
        QuizItemModel model = item.model;

        setTitle(model);
        // Expected results get one color and message, all others get the other pair.
        if (model.ItemResult.IsExpected) {
            answerText.setTextColor(getResources().getColor(R.color.i));
            answerText.setText(activity.getString(R.string.E));
        } else {
            answerText.setTextColor(getResources().getColor(R.color.l));
            answerText.setText(activity.getString(R.string.G));
        }

        setFeedbackText(item.selected);
    }
}
