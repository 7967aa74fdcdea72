/*
 * Renders one WordEntry into caller-supplied views: inflections, example sentences with an expand
 * control, a clickable synonym line, a formatted synonyms-expansion panel, usage notes, sound and
 * favorite buttons, and a downloaded WOTD image. The constructor stores the views and sets up the
 * sound section, and render then fills the sections in a fixed order inside one try block.
 * Expanded flags and the built synonyms text are kept in the TranslationsAdapter.StateHolder's
 * entries map, so a later render of the same state restores them instead of starting over. Words
 * in examples and synonyms become WordClickableSpan links, and synonym clicks are reported to
 * analytics. The view is passed to Utilities.playSound and FavoriteToggler, and it implements the
 * Lifecycle and StateListener methods at the end, which swap the sound button with a progress bar,
 * time the interval between onStop and onPause, and refresh the favorite label.
 */
package app.translation.english.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.widget.TextViewCompat;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.SpanPropreties;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.AnalyticsTracker.ActionNames;
import com.elmerel.common.modules.AnalyticsTracker.EventNames;
import com.elmerel.common.modules.AnalyticsTracker.ScreenNames;
import com.elmerel.common.modules.FavoriteToggler;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.ExpandView;
import com.elmerel.dictionary.activities.DictionaryActivity;

import app.config.AppConfig;
import app.contracts.Lifecycle;
import app.contracts.StateListener;
import app.dialogs.SingleMessageDialog;
import app.R;
import app.config2.WebServiceUrls;
import app.model.Example;
import app.model.TranslationResult;
import app.model.WordClickableSpan;
import app.model.WordEntry;
import app.tasks.TranslationsAdapter;
import app.text.SpanHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance binds one WordEntry (result, held by ResultBaseView) to the views passed in. The
 * no-argument constructor leaves every view field null, so render needs an instance built with the
 * full constructor.
 */
public class TranslationResultFromEnglishView extends ResultBaseView implements StateListener, Lifecycle {

    public SpecialCharsTextView soundButton;
    public View examplesContainer;
    public SpecialCharsTextView favoriteButton;
    public EditText examplesText;
    public LinearLayout examplesLayout;
    public ProgressBar soundProgress;
    /**
     * Empty until render finds a sound URL on the first entry of the first meaning;
     * soundClickListener plays whatever this holds.
     */
    private String soundUrl = "";
    public TextView inflectionsText;
    public RelativeLayout synonymsLayout;
    private ImageView wotdImage;
    private TextView usageNotesText;
    private View usageNotesContainer;
    private ViewGroup imageContainer;
    /**
     * Last known favorite status; onStateChanged compares the incoming status against it to decide
     * whether to show a toast.
     */
    private boolean isFavorite;
    /**
     * Parsed from result.getId() only in render's logged-in branch, so it stays 0 when no user is
     * logged in.
     */
    private int wordId;
    /**
     * Passed to FavoriteToggler together with wordId, both for toggling and for building the task
     * callback key.
     */
    private int sourceId;
    private ShareWordListener pronunciationPlayer;
    /**
     * Both example texts are built in showExamples, and examplesExpandListener swaps examplesText
     * between them.
     */
    private CharSequence expandedExamples;
    private CharSequence collapsedExamples;
    /**
     * Set in onStop and read in onPause to measure the time between the two calls.
     */
    private long startTime;
    private ViewGroup synonymsExpansionContainer;
    /**
     * Built by buildSynonymsText and also cached in state.entries, so a new view instance for the
     * same state can reuse it.
     */
    private CharSequence synonymsText;

    public TranslationResultFromEnglishView() {
    }

    public TranslationResultFromEnglishView(
            View examplesContainer,
            WordEntry result,
            Context context,
            TextView tvTranslationTitle,
            LinearLayout linearLayout,
            SpecialCharsTextView soundButton,
            SpecialCharsTextView favoriteButton,
            SpecialCharsTextView shareButton,
            EditText examplesText,
            LinearLayout examplesView,
            ProgressBar pgSound,
            TextView inflectionsText,
            RelativeLayout synonymsLayout,
            ImageView wotdImage,
            TextView wotdImageCaption,
            ViewGroup imageContainer,
            TextView usageNotesText,
            View usageNotesContainer,
            View soundContainer,
            int sourceId,
            ViewGroup synonymsExpansionContainer) {
        super(result, context, tvTranslationTitle, linearLayout);
        this.soundButton = soundButton;
        this.examplesContainer = examplesContainer;
        this.favoriteButton = favoriteButton;
        this.examplesText = examplesText;
        this.examplesLayout = examplesView;
        this.gravity = AppConfig.localNonEnglishWordsGravity;
        this.soundProgress = pgSound;
        this.inflectionsText = inflectionsText;
        this.synonymsLayout = synonymsLayout;
        this.wotdImage = wotdImage;
        this.imageContainer = imageContainer;
        this.usageNotesText = usageNotesText;
        this.usageNotesContainer = usageNotesContainer;
        this.sourceId = sourceId;
        this.synonymsExpansionContainer = synonymsExpansionContainer;

        // Only the caption is set here; the image itself is fetched later by loadWotdImage during
        // render.
        wotdImageCaption.setText(result.getWOTDimageCaption());

        // When the sound section is hidden, pronunciationPlayer stays null. render only calls
        // bindListeners under the same flag.
        if (AppConfig.hideSoundSection) {
            soundContainer.setVisibility(View.GONE);
        } else {
            pronunciationPlayer = new ShareWordListener(context, shareButton, result.getInputLanguagtMeaningsString().trim(), ScreenNames.TRANSLATION_RESULT);
        }
    }

    /**
     * Builds the rich text for the synonyms-expansion panel. Each block becomes a header-sized
     * summary followed by bullet lines, then an optional header-sized line of comma-separated
     * synonym links follows, and finally every anchor the HTML produced is turned into a synonym
     * link. Returns with synonymsText left null when there are neither blocks nor links, and
     * reuses the cached value from state.entries when one exists.
     */
    private void buildSynonymsText() {
        // state.entries is read here without a null check, so state must already be set when this
        // runs.
        synonymsText = (CharSequence) state.entries.get("SynonymsExpensionTextKey");
        if (synonymsText != null) return;

        final WordEntry entry = result;

        if (entry._SynonmysExpensionsBlocks == null && entry._SynonmysExpensionsLinks == null)
            return;

        SpannableStringBuilder builder = new SpannableStringBuilder();

        int headerSize = context.getResources().getDimensionPixelSize(R.dimen.synonymsHeaderSize);
        int placeholderSize = context.getResources().getDimensionPixelSize(R.dimen.synonymsTextSize);
        // Blank-line spans use 60% of the body size: a 20px body size gives 12px line breaks,
        // which keeps the gaps between paragraphs tight.
        int paragraphSize = (int) (placeholderSize * 0.6); // create a paragraph sized span

        AbsoluteSizeSpan sizeSpan;

        // Appending a Spanned copies its spans, so these two builders act as reusable templates
        // whose small size span travels with each copy.
        SpannableStringBuilder newLine = new SpannableStringBuilder("\n\n");
        newLine.setSpan(new AbsoluteSizeSpan(paragraphSize), 0, newLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        SpannableStringBuilder singleNewLine = new SpannableStringBuilder("\n");
        singleNewLine.setSpan(new AbsoluteSizeSpan(paragraphSize), 0, singleNewLine.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

        // The text always starts with one small line break before the first paragraph.
        builder.append(singleNewLine);

        // 1-based counter. After the loop it equals the number of blocks plus one, and the links
        // section uses it both to tell whether any block was written and as the next number.
        int blockIndex = 1;

        if (entry._SynonmysExpensionsBlocks != null) {
            for (TranslationResult.SynonymsBlock block : entry._SynonmysExpensionsBlocks) {
                // Blocks are numbered only when there are two or more: with two blocks the
                // summaries read "1. ..." and "2. ...", while a single block gets no prefix.
                String blockPrefix = entry._SynonmysExpensionsBlocks.size() > 1 ? String.valueOf(blockIndex) + ". " : "";

                Spanned summaryText = Html.fromHtml(blockPrefix + block.mSynonymsSummary);
                // The first block already follows the leading line break; each later block gets a
                // small blank line before it.
                if (blockIndex != 1) {
                    builder.append(newLine);
                }
                // spanStart marks where the summary begins, so only the summary, and not the
                // newline after it, takes the header size.
                int spanStart = builder.length();
                builder.append(summaryText);
                builder.append(newLine);

                sizeSpan = new AbsoluteSizeSpan(headerSize);
                builder.setSpan(sizeSpan, spanStart, spanStart + summaryText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                for (String synonym : block.mSynonymsContent) {
                    spanStart = builder.length();
                    // Each synonym becomes its own bulleted line ended by the <br/>. Any HTML in
                    // the synonym, including anchors, is parsed here.
                    Spanned bulletText = Html.fromHtml("\u2022 " + synonym + "<br/>");
                    builder.append(bulletText);
                    builder.setSpan(new AbsoluteSizeSpan(placeholderSize), spanStart, spanStart + bulletText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }

                // delete the line break at the end to avoid additional line breaks
                builder.delete(builder.length() - 1, builder.length());
                blockIndex++;
            }
        }

        // the list of links that follow the formatted text
        if (entry._SynonmysExpensionsLinks != null) {
            // blockIndex above 1 means at least one block was written, so the links paragraph is
            // set apart and numbered next. After two blocks it starts with "3. ", and after a
            // single unnumbered block it starts with "2. ".
            if (blockIndex > 1) {
                builder.append(newLine);
            }

            int spanStart;
            if (blockIndex > 1) {
                spanStart = builder.length();
                builder.append(String.valueOf(blockIndex) + ". ");
            } else {
                spanStart = builder.length();
            }

            // The localized prefix comes before the links, and spanStart also covers the number,
            // so one header-size span at the end covers the number, the prefix and all the links.
            builder.append(context.getString(R.string.synonymsLinksPrefix) + " ");

            Spanned linkText;

            int linkIndex = 0;
            // Links are joined by ", " with no separator after the last. Each link's plain text
            // serves both as the span range and as the word the click looks up.
            for (String synonymHtml : entry._SynonmysExpensionsLinks) {
                int linkStart = builder.length();
                linkText = Html.fromHtml(synonymHtml);
                builder.append(linkText);
                SynonymClickableSpan clickableSpan = new SynonymClickableSpan(linkText.toString(),
                        context,
                        result.getInputLanguagtMeaningsString(),
                        "SynonymsDetailed", "L2");
                builder.setSpan(clickableSpan, linkStart, linkStart + linkText.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                if (linkIndex != entry._SynonmysExpensionsLinks.size() - 1) {
                    builder.append(", ");
                }
                linkIndex++;
            }

            sizeSpan = new AbsoluteSizeSpan(headerSize);
            builder.setSpan(sizeSpan, spanStart, builder.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        // convert any URL links in the string to synonym links
        URLSpan[] urlSpans = builder.getSpans(0, builder.length(), URLSpan.class);

        for (URLSpan span : urlSpans) {
            linkifySpan(builder, span);
        }

        synonymsText = builder;

        if (state != null) {
            state.entries.put("SynonymsExpensionTextKey", synonymsText);
        }
    }

    /**
     * Shows the WOTD image from the bitmap cached on result when there is one, and otherwise
     * downloads it if a URL exists. The container stays hidden until a bitmap is shown, so an
     * entry without an image shows nothing.
     */
    private void loadWotdImage() {
        imageContainer.setVisibility(View.GONE);

        if (result._Bitmap != null) {
            showWotdImage(result._Bitmap);
            return;
        }

        if (result.getWOTDimageURL().isEmpty())
            return;

        // new Handler(Callback) binds to the current thread's Looper, so the download result is
        // delivered back to the thread that called render.
        Utilities.downloadImage(result.getWOTDimageURL(), new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // A message whose what is 0 is consumed without showing anything.
                if (msg.what == 0) {
                    return true;
                }

                if (msg.obj != null && msg.obj instanceof Bitmap) {
                    showWotdImage((Bitmap) msg.obj);
                    // Storing the bitmap on result lets a later render take the early-return path
                    // above without downloading again.
                    result._Bitmap = (Bitmap) msg.obj;
                }

                return true;
            }
        }));
    }

    /**
     * Replaces one URLSpan with a SynonymClickableSpan over the same characters, using those
     * characters as the clicked word. The URLSpan is removed, so only the synonym action remains
     * on that range.
     */
    private void linkifySpan(final SpannableStringBuilder builder, URLSpan span) {
        int start = builder.getSpanStart(span);
        int end = builder.getSpanEnd(span);
        String text = builder.toString().substring(start, end);
        SynonymClickableSpan clickableSpan = new SynonymClickableSpan(text,
                context,
                result.getInputLanguagtMeaningsString(),
                "SynonymsDetailed", "L2");
        builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        builder.removeSpan(span);
    }


    /**
     * On each toggle it sends an analytics event, swaps the example text and saves the new flag in
     * state. It then resets the container height to MATCH_PARENT and calls requestLayout, so the
     * container is measured again to fit the longer or shorter text.
     */
    private ExpandView.OnExpandChangeListener examplesExpandListener = new ExpandView.OnExpandChangeListener() {
        @Override
        public void onExpandChanged(boolean isExpanding) {
            String screenName = ScreenNames.TRANSLATION_RESULT;

            if (isExpanding) {
                AnalyticsTracker.sendEvent(screenName, EventNames.exampleExpandClick, result.getInputLanguagtMeaningsString());
                examplesText.setText(expandedExamples);
            } else {
                AnalyticsTracker.sendEvent(screenName, EventNames.exampleCollapseClick, result.getInputLanguagtMeaningsString());
                examplesText.setText(collapsedExamples);
            }

            if (state != null)
                state.entries.put("ExampplesIsExpandedKey", isExpanding);

            examplesContainer.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
            examplesContainer.requestLayout();
        }
    };

    /**
     * The collapsed text shows the first two sentences, and with more than two an expand control
     * reveals the rest. For four sentences, collapsedExamples holds sentences 0 and 1, and
     * expandedExamples holds 0, 1, a spacer, sentence 2 with its spacer, and then sentence 3
     * without one.
     */
    private void showExamples() {
        //Show sentence examples, if any
        if (result.getSampleSentences().size() > 0) {
            // LinkMovementMethod makes the word spans from addWordSpans respond to taps.
            examplesText.setMovementMethod(LinkMovementMethod.getInstance());
            examplesLayout.setVisibility(View.VISIBLE);
            SpannableStringBuilder buffer = new SpannableStringBuilder();

            // The loop only ever appends sentence 0 with its small-text spacer and then breaks.
            for (int i = 0; i < result.getSampleSentences().size(); i++) {
                if (i < 1) {
                    buffer.append(addWordSpans(Html.fromHtml(result.getSampleSentences().get(i) + "<small><small><small><br/><br/><small><small><small/>")));
                } else {
                    break;
                }
            }

            // at least 2 examples
            if (result.getSampleSentences().size() >= 2) {
                buffer.append(addWordSpans(Html.fromHtml(result.getSampleSentences().get(1))));
            }

            // A copy is taken because buffer keeps growing below; without the copy the collapsed
            // text would also show every sentence.
            collapsedExamples = new SpannableStringBuilder(buffer);
            examplesText.setText(buffer);

            final ExpandView expandViewExamples = (ExpandView) examplesLayout.findViewById(R.id.expandViewExamples);
            boolean examplesExpanded = false;

            if (result.getSampleSentences().size() > 2) {
                buffer.append(Html.fromHtml("<small><small><small><br/><br/><small><small><small/>"));
                // Middle sentences, from index 2 to size minus 2, each get a spacer. The last
                // sentence is appended on its own, so the text does not end with a spacer.
                for (int i = 2; i < result.getSampleSentences().size() - 1; i++) {
                    buffer.append(addWordSpans(Html.fromHtml(result.getSampleSentences().get(i) + "<small><small><small><br/><br/><small><small><small/>")));
                }
                buffer.append(addWordSpans(Html.fromHtml(result.getSampleSentences().get(result.getSampleSentences().size() - 1))));
                // expandedExamples refers to buffer itself, which already starts with the
                // collapsed part.
                expandedExamples = buffer;

                // Restores the flag saved by examplesExpandListener; a missing or false value
                // means collapsed.
                Boolean _ExpandedState = (Boolean) state.entries.get("ExampplesIsExpandedKey");
                if (_ExpandedState != null && _ExpandedState == true)
                    examplesExpanded = true;


                expandViewExamples.setListener(examplesExpandListener);
                expandViewExamples.setExpanded(examplesExpanded, false);
                // The text is set again because the collapsed text was set above before the saved
                // flag was known.
                examplesText.setText(examplesExpanded ? expandedExamples : collapsedExamples);
            } else {
                // With one or two sentences everything is already visible, so the expand control
                // is hidden.
                expandViewExamples.setVisibility(View.GONE);
            }
        } else {
            examplesLayout.setVisibility(View.GONE);
        }
    }

    //returns true if there are inflections
    private boolean showInflections() {
        // Builds "<i>a</i>, <i>b</i>" from the inflection list. An entry whose code is in
        // WebServiceUrls.excludedLanguageIds reads "plural: <i>a</i>" instead. Any exception is
        // logged, the method returns false, and the view keeps whatever visibility it had.
        boolean hasInflections = false;
        try {
            if (result.getInflections().size() > 0) {
                List<Example> inflections = result.getInflections();
                StringBuilder sb = new StringBuilder();
                Example example;
                for (int i = 0; i < inflections.size(); i++) {
                    example = inflections.get(i);
                    String text = "<i>" + example.text + "</i>, ";

                    if (WebServiceUrls.excludedLanguageIds.contains(example.code)) {
                        text = "plural: <i>" + example.text + "</i>, ";
                    }
                    sb.append(text);
                }

                String s = sb.toString();
                // Drops the final ", ": "<i>runs</i>, <i>ran</i>, " becomes "<i>runs</i>,
                // <i>ran</i>".
                inflectionsText.setText(Html.fromHtml(s.substring(0, s.length() - 2)));
                inflectionsText.setVisibility(View.VISIBLE);
                hasInflections = true;
            } else {
                inflectionsText.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
            Log.e("getView.BuildInflections", "Error trying build inflections. Error=" + e.toString());
        }

        return hasInflections;
    }


    /**
     * Shows the synonyms as one comma-separated line in which each synonym is a
     * SynonymClickableSpan of type "Synonyms". An empty list hides the layout.
     */
    private void showSynonyms() {
        if (result.SynonymsList.size() > 0) {
            synonymsLayout.setVisibility(View.VISIBLE);
            StringBuilder buffer = new StringBuilder();
            SynonymClickableSpan clickableSpan;
            List<SpanPropreties> spList = new ArrayList<SpanPropreties>();
            SpanPropreties sp = null;

            // Each span range is recorded as it is appended and covers the synonym plus its ", ".
            // For ["big", "large"] the buffer is "big, large, " with ranges 0–5 and 5–12.
            for (String While : result.SynonymsList) {
                String item = While + ", ";
                sp = new SpanPropreties();
                // The clicked word is trimmed, while the visible text keeps the synonym as given.
                clickableSpan = new SynonymClickableSpan(Utilities.trimText(While),
                        context,
                        result.getInputLanguagtMeaningsString(),
                        "Synonyms", "L2");
                sp.SpanClickable = clickableSpan;
                sp.StartIndex = buffer.length();
                buffer.append(item);
                sp.EndIndex = buffer.length();
                spList.add(sp);
            }
            // After the loop sp is the last entry, so only its range is shortened, to 5–10 in the
            // example, matching the text cut to "big, large". The size check above guarantees that
            // sp is set.
            sp.EndIndex = sp.EndIndex - 2;
            SpannableString clickableWords = new SpannableString(buffer.toString().substring(0, buffer.length() - 2));
            for (SpanPropreties span : spList) {
                clickableWords.setSpan(span.SpanClickable, span.StartIndex, span.EndIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            synonymsLayout.setVisibility(View.VISIBLE);

            Utilities.setLinkText(clickableWords, (TextView) synonymsLayout.findViewById(R.id.synonymsList));
        } else {
            synonymsLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Word link for synonyms that reports each click together with the word whose synonyms were
     * shown; the type string picks which analytics event is sent.
     */
    private static class SynonymClickableSpan extends WordClickableSpan {

        String originalWord;

        public SynonymClickableSpan(String clicked,
                                    Context context,
                                    String originalWord,
                                    String type,
                                    String code) {
            super(clicked, context, type, code);
            this.originalWord = originalWord;
        }

        @Override
        protected void sendGoogleAnalyticsEvent() {
            // "Synonyms" is the type showSynonyms passes and maps to synonymClick; the
            // "SynonymsDetailed" spans of the expansion panel fall to synonymsDetailsClick.
            String event = _type.equals("Synonyms") ? EventNames.synonymClick : EventNames.synonymsDetailsClick;
            // With _clicked "large" and originalWord "big", the message reads "large (SynOf -
            // big)".
            String event_msg = String.format("%1$s (SynOf - %2$s)",
                    _clicked,
                    originalWord);

            AnalyticsTracker.sendEvent(ScreenNames.TRANSLATION_RESULT, event, event_msg);
        }

    }

    private View.OnClickListener soundClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The display word, taken from the first entry of the first meaning, is only used for
            // the analytics event. Any exception is logged instead of breaking the click.
            try {
                String word = result.getInputLanguageMeanings().get(0).get(0).getDisplayText();
                AnalyticsTracker.sendEvent(
                        ScreenNames.TRANSLATION_RESULT,
                        EventNames.playSoundClick,
                        word);
                // Passes this view, which implements Lifecycle, so callbacks made through it reach
                // onStart, onStop and onPause below.
                Utilities.playSound(context, soundUrl, TranslationResultFromEnglishView.this, null);
            } catch (Exception e) {
                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
                Log.e("getView.onClick", "Error trying to play sound. Error=" + e.toString());
            }
        }
    };

    private View.OnClickListener favoriteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The event is chosen from the current favorite status, before any toggle, so it names
            // the action the user is asking for.
            String word = result
                    .getInputLanguageMeanings()
                    .get(0)
                    .get(0)
                    .getDisplayText();

            String event = ApplicationData.getInstance().getUserDetails().isPersonalWord(wordId)
                    ? EventNames.removeFromFavoriteClick
                    : EventNames.addToFavoriteClick;

            String eventMsg = event + " - " + word;
            AnalyticsTracker.sendEvent(ScreenNames.TRANSLATION_RESULT, event, eventMsg);

            // Logged-in users toggle directly. Others are sent to LoginDialogActivity with the
            // entry id, the word and a header text as extras.
            if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                // Passes this view, which implements StateListener and so receives onStateChanged.
                FavoriteToggler.toggleFavorite(TranslationResultFromEnglishView.this,
                        wordId,
                        context,
                        word,
                        favoriteButton,
                        sourceId);
                SharedPrefsHelper.incrementFavoriteClicks();
            } else {
                Intent intent = new Intent(context, LoginDialogActivity.class);
                intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID", Integer.valueOf(result.getId()));
                intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_TRANSLATEDWORDTITLE", word);
                intent.putExtra("LOGIN_POPUP_INTENT_HEADER_TEXT", context.getResources().getString(R.string.favoriteLoginHeader));

                Utilities.startLoginActivity(context, intent);
            }
        }
    };

    /**
     * Shows or hides the detailed synonyms panel, fills its header, builds the text and restores
     * the saved expanded flag. A layout listener then decides whether the expand control is needed
     * at all.
     */
    void showSynonymsExpansion() {
        final WordEntry entry = result;
        if (entry._SynonmysExpensionsBlocks == null && entry._SynonmysExpensionsLinks == null) {
            synonymsExpansionContainer.setVisibility(View.GONE);
            return;
        }

        synonymsExpansionContainer.setVisibility(View.VISIBLE);

        String headerText1 = context.getString(R.string.synonymsExpansionTitle);

        // The title resource is a format string filled with the word and the part of speech, and
        // the result is parsed as HTML.
        String headerText = String.format(headerText1, result.getInputLanguagtMeaningsString(), result.getPartOfSpeech());
        TextView tvHeader = (TextView) synonymsExpansionContainer.findViewById(R.id.synonymsExpansionTitle);
        tvHeader.setText(Html.fromHtml(headerText));

        // Must run before updateSynonymsExpansion, which puts synonymsText into the visible text
        // view.
        buildSynonymsText();

        final ExpandView expandView = (ExpandView) synonymsExpansionContainer.findViewById(R.id.expandViewSynonyms);

        boolean isExpanded = false;
        // state.entries is read here without a null check, as in buildSynonymsText.
        Boolean _ExpandedState = (Boolean) state.entries.get("SynonymsExpensionTextIsExpandedKey");
        if (_ExpandedState != null && _ExpandedState == true)
            isExpanded = true;

        expandView.setExpanded(isExpanded, false);

        // Each toggle records the flag in state, so a later render reopens the panel the same way.
        expandView.setListener(new ExpandView.OnExpandChangeListener() {
            @Override
            public void onExpandChanged(boolean isExpanding) {
                String screenName = ScreenNames.TRANSLATION_RESULT;
                AnalyticsTracker.sendEvent(screenName, isExpanding ? EventNames.synonymsExpandClick : EventNames.synonymsCollapseClick, result.getInputLanguagtMeaningsString());
                state.entries.put("SynonymsExpensionTextIsExpandedKey", new Boolean(isExpanding));
                updateSynonymsExpansion(isExpanding);
            }
        });

        updateSynonymsExpansion(isExpanded);

        final TextView txtCollapsed = (TextView) synonymsExpansionContainer.findViewById(R.id.synonymsCollapsedText);
        final TextView txtExpanded = (TextView) synonymsExpansionContainer.findViewById(R.id.synonymsExpandedText);

        // The listener stays registered and runs on every global layout. Once the collapsed text
        // has a layout, the expand control is shown only when its line count is above
        // TextViewCompat.getMaxLines for that view, so short text gets no control.
        txtCollapsed.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                Layout layout = txtCollapsed.getLayout();
                if (layout != null) {
                    int lines = layout.getLineCount();
                    expandView.setVisibility(lines > TextViewCompat.getMaxLines(txtCollapsed) ? View.VISIBLE : View.GONE);
                }
            }
        });

        // Both text views use this touch listener, so taps on links fire the SynonymClickableSpans
        // in either state.
        txtCollapsed.setOnTouchListener(linkTouchListener);
        txtExpanded.setOnTouchListener(linkTouchListener);
    }

    /*
     * Intercept touches on clickable spans and dispatch the click when the touch is released.
     */
    View.OnTouchListener linkTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TextView widget = (TextView) v;
            CharSequence text = widget.getText();

            if (text instanceof Spanned) {
                Spanned buffer = (Spanned) text;
                int action = event.getAction();

                // Returning true on ACTION_DOWN over a link keeps the rest of the gesture coming
                // to this listener, so the matching ACTION_UP arrives and fires the click. Touches
                // away from a link return false, and the view handles them normally.
                if (action == MotionEvent.ACTION_UP ||
                        action == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();

                    // Converts the touch point from view coordinates to text-layout coordinates by
                    // removing padding and adding the scroll offset, then maps it to a line and a
                    // character offset.
                    x -= widget.getTotalPaddingLeft();
                    y -= widget.getTotalPaddingTop();

                    x += widget.getScrollX();
                    y += widget.getScrollY();

                    Layout layout = widget.getLayout();
                    int line = layout.getLineForVertical(y);
                    int off = layout.getOffsetForHorizontal(line, x);

                    // When spans overlap at that offset, only the first one returned is clicked.
                    ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                    if (link.length != 0) {
                        if (action == MotionEvent.ACTION_UP) {
                            link[0].onClick(widget);
                        }
                        return true;
                    }
                }
            }

            return false;
        }
    };

    /**
     * Makes each word in the text a WordClickableSpan of type "ExampleSentenceWord". The pattern
     * allows at most one hyphen or apostrophe inside a word, so "It's a well-known fact" yields
     * It's, a, well-known and fact. Words that overlap a StyleSpan, such as those Html.fromHtml
     * makes from <b> or <i>, get no link.
     */
    public SpannableStringBuilder addWordSpans(CharSequence text) {
        Pattern patternWord = Pattern.compile("\\w+([-']\\w*)?");
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        Matcher matcher = patternWord.matcher(text);
        int start, end;
        WordClickableSpan clickableSpan;
        StyleSpan[] ss;
        while (matcher.find()) {
            end = matcher.end();
            start = matcher.start();

            // skip words that already carry a style span
            ss = builder.getSpans(start, end, StyleSpan.class);
            if (ss != null && ss.length != 0)
                continue;

            clickableSpan = new WordClickableSpan(matcher.group(), context, "ExampleSentenceWord", "L2", false);
            builder.setSpan(clickableSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * Shows the bitmap and, after the next layout, sets the image height from its width and the
     * bitmap's aspect ratio: an 800×600 bitmap in a 1080px-wide view gets 1080 × 0.75 = 810px. The
     * listener removes itself, so it runs once.
     */
    public void showWotdImage(Bitmap bitmap) {
        wotdImage.setImageBitmap(bitmap);
        imageContainer.setVisibility(View.VISIBLE);

        wotdImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                wotdImage.removeOnLayoutChangeListener(this);
                final int width = wotdImage.getWidth();
                double ratio = (double) bitmap.getHeight() / (double) bitmap.getWidth();
                final int height = (int) ((double) width * ratio);

                // The new layout params are posted, so the change happens after the current layout
                // pass has finished.
                wotdImage.post(new Runnable() {
                    @Override
                    public void run() {
                        // The params are LinearLayout.LayoutParams, so the image's parent has to
                        // accept that type.
                        wotdImage.setLayoutParams(new LinearLayout.LayoutParams(width, height));
                    }
                });
            }
        });

        // context must be a DictionaryActivity or this cast throws; that activity receives every
        // bitmap shown here.
        DictionaryActivity activity = (DictionaryActivity) context;
        activity.pushBitmap(bitmap);
    }

    @Override
    protected void addSpannableRow(SpannableString text, LinearLayout linearLayout) {
        TextView row = inflateTextView();
        row.setText(text.toString());
        linearLayout.addView(row);
    }

    @Override
    protected TextView inflateTextView() {
        // With a null parent, the root layout_ attributes of translation_row are not applied, and
        // addView later gives the row its container's default params.
        return (TextView) ((LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.translation_row, null);
    }

    @Override
    public void render(TranslationsAdapter.StateHolder state) {
        try {
            // Runs before the sections below, which read the state field and result.
            super.render(state);

            showInflections();

            showExamples();

            showSynonyms();

            showSynonymsExpansion();

            boolean isLoggedInUser = ApplicationData.getInstance().getUserDetails().isLoggedInUser();

            if (favoriteButton != null)
                favoriteButton.setOnClickListener(favoriteClickListener);

            if (!AppConfig.hideSoundSection) {
                String soundURL = result.getInputLanguageMeanings().get(0).get(0).getSoundURL();

                if (soundURL != null && soundURL.length() > 0) {
                    // INVISIBLE rather than GONE keeps the progress bar's space, so swapping it
                    // with the button in onStart and onStop does not shift the layout.
                    soundProgress.setVisibility(View.INVISIBLE);
                    soundButton.setVisibility(View.VISIBLE);
                    soundUrl = soundURL;
                    soundButton.setOnClickListener(soundClickListener);
                } else {
                    soundProgress.setVisibility(View.GONE);
                    soundButton.setVisibility(View.GONE);
                }

                // Favorite status and its task hookup are set up only for logged-in users, and
                // only when the sound section is shown, because this block sits inside that check.
                if (isLoggedInUser) {
                    wordId = Integer.valueOf(result.getId());

                    isFavorite = ApplicationData.getInstance().getUserDetails().isPersonalWord(this.wordId);
                    // The key combines wordId and sourceId, and the activity's task fragment keeps
                    // the runnable under it. context must be a BaseFacebookActivity for these
                    // casts.
                    long key = FavoriteToggler.makeCallbackKey(wordId, sourceId);

                    ((BaseFacebookActivity) context).getTaskFragment().attachTask((BaseFacebookActivity) context, key, new Runnable() {
                        @Override
                        public void run() {
                            FavoriteToggler.createFavoriteTask(context, TranslationResultFromEnglishView.this, wordId, sourceId, null);
                        }
                    });

                    Log.d("ProviderID", String.valueOf(wordId));
                    Log.d("isFavorite", String.valueOf(isFavorite));

                    FavoriteToggler.updateFavoriteLabel(isFavorite, favoriteButton, context);
                }

                pronunciationPlayer.bindListeners();
            }

            // Usage notes appear only when they are not blank and the local language is Spanish;
            // otherwise the whole container is hidden.
            if (!result.getUsageNotes().trim().isEmpty() && AppConfig.localLanguage == Language.Spanish) {
                Utilities.setLinkText(SpanHelper.makeClickableLinks(result.getUsageNotes(), context), usageNotesText);
                // Posted so the line count is read after the text has been laid out. The control's
                // id is resolved by name at run time through getIdentifier. Ten lines or fewer
                // leave the control untouched, while longer notes get a control that switches
                // between 10 lines and no limit.
                usageNotesText.post(new Runnable() {
                    @Override
                    public void run() {
                        //show the expansion arrow only if the content is long enough
                        final int id = context.getResources().getIdentifier("expandViewUsageNotes", "id", context.getPackageName());
                        ExpandView expandView = (ExpandView) usageNotesContainer.findViewById(id);
                        int lines = usageNotesText.getLineCount();
                        if (lines <= 10)
                            return;

                        expandView.setListener(new ExpandView.OnExpandChangeListener() {
                            @Override
                            public void onExpandChanged(boolean isExpanding) {
                                usageNotesText.setMaxLines(isExpanding ? Integer.MAX_VALUE : 10);
                            }
                        });
                        expandView.setVisibility(View.VISIBLE);
                    }
                });
            } else {
                usageNotesContainer.setVisibility(View.GONE);
            }

            loadWotdImage();

        } catch (Exception e) {
            AnalyticsTracker.logException(context, e);
            Log.e("TranslationResultFromEnglishView", "Error on RegisterViewToController. Error=" + e.toString());
        }
    }

    /**
     * Shows the panel body and exactly one of the two text views, chosen by isExpanding. Both
     * views receive the same synonymsText.
     */
    void updateSynonymsExpansion(boolean isExpanding) {
        synonymsExpansionContainer.findViewById(R.id.synonymsExpansionBody).setVisibility(View.VISIBLE);

        TextView txtViewExpanded = (TextView) synonymsExpansionContainer.findViewById(R.id.synonymsExpandedText);
        TextView txtViewCollapsed = (TextView) synonymsExpansionContainer.findViewById(R.id.synonymsCollapsedText);

        if (isExpanding) {
            txtViewExpanded.setVisibility(View.VISIBLE);
            txtViewCollapsed.setVisibility(View.GONE);
            txtViewExpanded.setText(synonymsText);
        } else {
            txtViewCollapsed.setVisibility(View.VISIBLE);
            txtViewExpanded.setVisibility(View.GONE);
            txtViewCollapsed.setText(synonymsText);
        }
    }

    @Override
    public void onStart() {
        // Reverses onStop: the button comes back and the progress bar is hidden.
        soundButton.setVisibility(View.VISIBLE);
        soundProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onStop() {
        // Swaps the button for the progress bar and starts the clock that onPause reads.
        soundButton.setVisibility(View.INVISIBLE);
        soundProgress.setVisibility(View.VISIBLE);
        startTime = System.currentTimeMillis();
    }

    @Override
    public void onPause() {
        // Time since the last onStop. If onStop never ran, startTime is still 0 and the interval
        // equals the whole current clock value in milliseconds.
        long interval = System.currentTimeMillis() - startTime;

        Log.d("pronunciation speed", "pronunciation speed " + String.valueOf(interval) + "ms");

        // Reported under the "Measurments" category with the interval as the event value.
        AnalyticsTracker.sendEvent("Measurments", EventNames.SOUND_DOWNLOAD_TIME, "SoundFileDownloadTime", interval);
    }

    @Override
    public void onComplete() {
        SingleMessageDialog.showMessage(context, context.getString(R.string.completeMessage), false);
    }

    @Override
    public void onResume() {
        SingleMessageDialog.showMessage(context, context.getString(R.string.resumeMessage), false);
    }

    @Override
    public void onStateChanged(final boolean isFavorite, final int id) {
        final boolean notify = (isFavorite != this.isFavorite);
        this.isFavorite = isFavorite;
        favoriteButton.post(new Runnable() {
            @Override
            public void run() {
                if (id == wordId)
                    FavoriteToggler.updateFavoriteLabel(TranslationResultFromEnglishView.this.isFavorite, favoriteButton, context);
                if (notify) {

                    // This local named state holds the toast text and hides the state field inside
                    // the runnable.
                    String state = isFavorite ? context.getString(R.string.addedToFavorites)
                            : context.getString(R.string.removedFromFavorites);

                    Toast.makeText(context, state, Toast.LENGTH_SHORT).show();
                }

                // While the star tip overlay is showing, it is reported and removed and
                // starTipShownCount is set to 200. This needs context to be a BaseActivity.
                if (SpanHelper.dialogShown) {
                    AnalyticsTracker.sendEvent(ScreenNames.TRANSLATION_RESULT,
                            EventNames.starPopup,
                            ActionNames.STAR_TIP_DISMISSED);
                    SpanHelper.removeOverlay((BaseActivity) context);
                    SharedPrefsHelper.putInt("starTipShownCount", 200);
                }
            }
        });

    }
}
