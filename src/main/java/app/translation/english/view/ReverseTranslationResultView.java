/*
 * Result view for the reverse translation direction, built on ResultBaseView. Construction shows a
 * tip while a stored counter is below 2, formats that tip from a string resource split into three
 * parts, and either hides the share button or prepares a ShareWordListener for the input-language
 * string. Display texts get a left-to-right mark before joining, and render binds the share
 * listeners after the base rendering.
 */
package app.translation.english.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.config.AppConfig;
import app.model.Meaning;
import app.model.WordEntry;
import app.R;
import app.tasks.TranslationsAdapter;

import java.util.List;

public class ReverseTranslationResultView extends ResultBaseView {
    private ShareWordListener shareWordListener;

    public ReverseTranslationResultView() {
        super();
    }

    public ReverseTranslationResultView(WordEntry result, Context context, TextView title, LinearLayout meaningsLayout, LinearLayout reverseTranslationTip, SpecialCharsTextView sharedButton ) {
        super(result, context, title, meaningsLayout);

        this.gravity = Gravity.LEFT;
        // Nothing in this class increments the counter, so the tip shows whenever the stored value
        // is below 2.
        int currentValue = SharedPrefsHelper.getInt("PREF_SHOW_REVERSE_TRANSLATE_TIP");
        if (currentValue < 2) {
            reverseTranslationTip.setVisibility(View.VISIBLE);
            TextView reverseTranslationTipMessageTextview = (TextView) reverseTranslationTip.findViewById(R.id.reverse_tip_message);
            // The resource is split on "=" into prefix, highlighted part and suffix, and the
            // middle part is colored with meaning_text. With any other number of parts, the tip
            // keeps its layout text.
            String[] parts = context.getString(R.string.reverse_translation_tip).split("=");
            if (parts.length == 3) {
                CharSequence formattedString = Utilities.spanColoredWithSuffix(parts[0], "", parts[1], context.getResources().getColor(R.color.meaning_text), parts[2]);
                reverseTranslationTipMessageTextview.setText(formattedString);
            }
            reverseTranslationTipMessageTextview.setGravity(Utilities.getInterfaceGravity());
        }
        // shareWordListener stays null when the button is hidden, and render checks the same flag
        // before using it.
        if(AppConfig.HIDE_SHARE_BUTTON) {
            sharedButton.setVisibility(View.GONE);
        } else {
            // getInputLanguagtMeaningsString must be non-null here, or trim throws during
            // construction.
            this.shareWordListener = new ShareWordListener(context, sharedButton, result.getInputLanguagtMeaningsString().trim(), AnalyticsTracker.ScreenNames.dictionary);
        }
    }

    @Override
    protected String joinDisplayTexts(List<Meaning> innerList, int size, int i) {
        // A left-to-right mark (U+200E) is prefixed in place on the shared Meaning objects, only
        // when not already there. Spans are placed after this join, so their offsets include
        // the mark.
        for (int h = 0; h < innerList.size(); h++) {
            String text = innerList.get(h).getDisplayText();
            // The startsWith check keeps repeated renders of the same entry from stacking marks.
            if (text == null || !text.startsWith("\u200e")) {
                innerList.get(h).setDisplayText("\u200e" + text);
            }
        }
        return super.joinDisplayTexts(innerList, size ,i);
    }

    @Override
    public void render(TranslationsAdapter.StateHolder state){
        super.render(state);
        if(!AppConfig.HIDE_SHARE_BUTTON) {
            // The listeners are attached only after the first render, so the share button does
            // nothing before that.
            this.shareWordListener.bindListeners();
        }
    }
}
