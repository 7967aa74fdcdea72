/*
 * Renders a WordEntry into a title TextView and a LinearLayout of meaning rows. render sets the
 * title from the input string and part of speech, clears the layout and adds one row per output
 * meaning group. Each row joins the group's display texts with ", " and puts a WordClickableSpan
 * over every item. joinDisplayTexts and buildSpannable must agree on positions: the span offsets
 * assume exactly a two-character separator between items. Subclasses can change gravity and
 * override joinDisplayTexts or render.
 */
package app.translation.english.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmerel.common.modules.SpannedTextBuilder;

import app.model.Meaning;
import app.model.WordClickableSpan;
import app.model.WordEntry;
import app.R;
import app.tasks.TranslationsAdapter;
import app.text.SpanHelper;

import java.util.List;

public class ResultBaseView {

    private String logTag = "TranslationResultBaseView";
    public Context context;
    public TextView title;
    public LinearLayout meaningsLayout;
    public WordEntry result;
    /**
     * Applied to each row and to its text view; it is LEFT unless a subclass changes it.
     */
    protected int gravity;
    protected TranslationsAdapter.StateHolder state;

    public ResultBaseView() {
        super();
    }

    public ResultBaseView(WordEntry result, Context context, TextView title, LinearLayout meaningsLayout) {
        this.result = result;
        this.title = title;
        this.meaningsLayout = meaningsLayout;
        this.gravity = Gravity.LEFT;
        this.context = context;
        // new Handler() binds to the calling thread's Looper, so this constructor must run on a
        // thread that has one, such as the main thread.
        final Handler handler = new Handler();
    }

    /**
     * Builds the row for output group i: full width, with top and bottom margins from
     * meaning_margin, and holding one linked text view.
     */
    private LinearLayout createMeaningLayout(int size, int i) {

        LinearLayout ll = new LinearLayout(context);

        List<Meaning> innerList = result.getOutputLanguageMeanings().get(i);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        llp.bottomMargin = ((int) context.getResources().getDimension(R.dimen.meaning_margin));
        llp.topMargin = ((int) context.getResources().getDimension(R.dimen.meaning_margin));

        ll.setLayoutParams(llp);
        ll.setGravity(gravity);

        // Joining happens first, so any display-text changes a subclass makes during the join are
        // already in place when buildSpannable computes offsets from the same Meaning objects.
        String outputTranslation = joinDisplayTexts(innerList, size, i);
        SpannableString spannableString = buildSpannable(innerList, size, i, outputTranslation);

        addSpannableRow(spannableString, ll);
        return ll;
    }

    @SuppressLint("NewApi")
    private TextView createSelectableView() {

        TextView meaningView = inflateTextView();
        meaningView.setGravity(gravity);

        //Make it selectable only on sdk 11 and higher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            meaningView.setTextIsSelectable(true);
        }
        return meaningView;
    }

    /**
     * SpanHelper.parseSegment turns each item and its start offset into span text and a range. The
     * first item starts at 0, and each later one starts after the previous item's length plus 2
     * for ", ". For ["cat", "dog"] in "cat, dog", cat starts at 0, lastPosition becomes 3 and then
     * 5, and dog starts at 5.
     */
    protected SpannableString buildSpannable(List<Meaning> innerList, int size, int i, String translationDisplay) {
        SpannableString spanText = new SpannableString(translationDisplay);

        int lastPosition = 0;
        // innerList must be non-empty, or get(0) throws; render catches that.
        String firstDisplayText = innerList.get(0).getDisplayText();
        SpanHelper.TextSegment seg = SpanHelper.parseSegment(firstDisplayText, lastPosition, true);
        spanText.setSpan(new WordClickableSpan(seg.text, context, "fromL1", "L2"), seg.start, seg.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        lastPosition += firstDisplayText.length();

        //In case we have more than 1 translation to display, loop between them and add ", "
        if (innerList.size() >= 2) {
            for (int h = 1; h < innerList.size(); h++) {
                lastPosition = lastPosition + 2;
                String meaningText = innerList.get(h).getDisplayText();
                seg = SpanHelper.parseSegment(meaningText, lastPosition, true);
                spanText.setSpan(new WordClickableSpan(seg.text, context, "fromL1", "L2"), seg.start, seg.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                lastPosition += meaningText.length();
            }
        }
        return spanText;
    }

    protected void addSpannableRow(SpannableString spannableString, LinearLayout ll) {
        TextView meaningView = createLinkedTextView(spannableString);
        meaningView.setTextColor(context.getResources().getColor(R.color.meaning_text));
        ll.addView(meaningView);
    }

    protected TextView inflateTextView() {
        // Inflated with a null parent, so it is not attached; the caller adds it to the row.
        return (TextView) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.meaning_text_view, null);
    }

    protected TextView createLinkedTextView(SpannableString spannableString) {
        TextView meaningView = createSelectableView();
        // LinkMovementMethod is what lets taps reach the clickable spans in the text.
        meaningView.setMovementMethod(LinkMovementMethod.getInstance());
        meaningView.setText(spannableString);
        return meaningView;
    }

    protected String joinDisplayTexts(List<Meaning> innerList, int size, int i) {
        StringBuilder stringBuilder = new StringBuilder();
        String firstDisplayText = innerList.get(0).getDisplayText();
        stringBuilder.append(firstDisplayText);
        if (innerList.size() >= 2) {
            for (int h = 1; h < innerList.size(); h++) {
                stringBuilder.append(", " + innerList.get(h).getDisplayText());
            }
        }
        String translationDisplay = stringBuilder.toString();
        return translationDisplay;
    }

    public void render(TranslationsAdapter.StateHolder state){
        try {
            this.state = state;
            // If the input string or part of speech is null, this throws before anything changes,
            // and the old title and rows stay on screen.
            CharSequence characterSequence = SpannedTextBuilder.buildSpannedText(this.context, this.result.getInputLanguagtMeaningsString().trim(), this.result.getPartOfSpeech().trim());
            this.title.setText(characterSequence);
            this.meaningsLayout.removeAllViews();
            int size = this.result.getOutputLanguageMeanings().size();
            if(size > 0) {
                for (int i = 0; i < size - 1; i++) {
                    LinearLayout ll = createMeaningLayout(size, i);
                    this.meaningsLayout.addView(ll);
                }

                //Add the last meaning
                LinearLayout ll = createMeaningLayout(size, size - 1);
                this.meaningsLayout.addView(ll);
            }
        } catch (Exception ex) {
            Log.e(logTag, "Error on RegisterViewToController. Error=" + ex.toString());
        }
    }
}
