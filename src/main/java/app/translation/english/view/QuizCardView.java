/*
 * Renders a four-option quiz teaser card for PersonalQuizTeaserCreator, which fills in the word
 * and options, binds listeners and asks the card to show answers. Option slots are found through a
 * fixed table of four view ids, so only indexes 0 to 3 are valid. The context must be a
 * DictionaryActivity, because resetState and dismiss cast it to drive that activity's loading
 * state.
 */
package app.translation.english.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.dictionary.activities.DictionaryActivity;

import app.R;

import java.util.Arrays;

public class QuizCardView implements PersonalQuizTeaserCreator.TeaserView {
    /**
     * Index i in addOption, showAnswer and getOptionView maps into this array; an index outside
     * 0..3 throws ArrayIndexOutOfBoundsException.
     */
    static final int[] optionIds = {
            R.id.option_1, R.id.option_2, R.id.option_3, R.id.option_4
    };
    View view;
    Context context;

    public QuizCardView(Context context, ViewGroup container, int layoutResId) {
        // Inflated with the container for layout parameters but not attached to it; the caller
        // adds the view through getView.
        view = LayoutInflater.from(context).inflate(layoutResId, container, false);
        this.context=context;

        // The ripple goes on the inner option_card of each slot, which getOptionView resolves.
        Utilities.RippleHelper.applyRippleStyleToAll(context, Arrays.asList(getOptionView(0), getOptionView(1), getOptionView(2), getOptionView(3)), Utilities.RippleHelper.RippleStyle.Card);
        Utilities.RippleHelper.applyRippleStyle(context, view.findViewById(R.id.teaser_button), Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
    }

    /**
     * Feedback is a sound played only when Utilities.hasObservers() is true. The completion
     * callback then runs whether or not a sound played.
     */
    private void showAnswerFeedback(View selectedView, View correctView, boolean isCorrect, Runnable onAnswerComplete){
        if(Utilities.hasObservers()){
            Utilities.playRawSound(context, isCorrect ? "correct_answer" : "incorrect_answer", false, null);
        }
        onAnswerComplete.run();
    }

    @Override
    public void setTeaserType(String type) {

    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setOnRetryListener(View.OnClickListener onRetryListener) {

    }

    @Override
    public void setOnTeaserClickListener(View.OnClickListener onTeaserClickListener) {
        // Bind the click listener
        view.findViewById(R.id.teaser_layout).setOnClickListener(onTeaserClickListener);
        // The whole card and its button share one listener, so a tap on either does the same
        // thing.
        view.findViewById(R.id.teaser_button).setOnClickListener(onTeaserClickListener);
    }

    @Override
    public void resetState() {
        // The reset shows the hosting activity's loading message instead of changing this card's
        // views.
        Context activity = context;
        ((DictionaryActivity)activity).setLoadingMessage(true, context.getString(R.string.loading_message));
    }

    @Override
    public void addOption(int i, String option, View.OnClickListener listener) {
        View optionView = view.findViewById(optionIds[i]);
        optionView.setOnClickListener(listener);
        ((TextView)optionView.findViewById(R.id.option_text)).setText(option);
    }
    @Override
    public void showAnswer(int i, int correctIndex, Runnable onAnswerComplete) {
        View selected = this.view.findViewById(optionIds[i]);
        boolean isCorrect = i == correctIndex;
        // For a correct pick, the selected view also serves as the correct one; for example, i = 2
        // and correctIndex = 0 pass the third slot as selected and the first as correct.
        View correct = isCorrect ? selected : this.view.findViewById(optionIds[correctIndex]);
        showAnswerFeedback(selected, correct, isCorrect, onAnswerComplete);
    }

    @Override
    public View getAnswerAnchor() {
        if (this.view == null) {
            return null;
        }
        return this.view.findViewById(R.id.answer_anchor);
    }

    /**
     * Clears the hosting activity's loading state; it throws ClassCastException if the context is
     * not a DictionaryActivity.
     */
    @Override
    public void dismiss() {
        ((DictionaryActivity)context).setLoading(false);
    }
    View getOptionView(int i) {
        return view.findViewById(optionIds[i]).findViewById(R.id.option_card);
    }

    @Override
    public void setWord(String word) {
        TextView wordView = view.findViewById(R.id.quiz_word);
        wordView.setText(word);
    }
}
