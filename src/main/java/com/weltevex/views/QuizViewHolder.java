/*
 * Teaser card serving both PersonalQuizTeaserCreator and OfflineQuizTeaserManager: the constructor
 * inflates the quizTeaser layout into the parent and gives the four option views a card ripple.
 * Callers fill it through setTitle or setWord, addOption per index and setTeaserType or
 * setInstruction for the header, and showAnswer plays a feedback sound and runs their callback.
 * The reset, retry, click and dismiss hooks do nothing.
 */
package com.weltevex.views;

import android.content.Context;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.config.GameType;
import app.R;
import com.elmerel.common.modules.OfflineQuizTeaserManager;
import com.elmerel.common.modules.PersonalQuizTeaserCreator;
import com.elmerel.common.utilities.Utilities;

import java.util.Arrays;

public class QuizViewHolder implements PersonalQuizTeaserCreator.TeaserView, OfflineQuizTeaserManager.TeaserView {
    /**
     * Maps option index 0 to 3 to its view id; any other index throws
     * ArrayIndexOutOfBoundsException in getOptionView, addOption and showAnswer.
     */
    static final int[] optionIds = {
            R.id.option1,
            R.id.option2,
            R.id.option3,
            R.id.option4,
    };
    View rootView;
    Context context;


    public QuizViewHolder(Context context, ViewGroup parent) {
        // With attachToRoot true, inflate returns the parent, so rootView is the parent and every
        // findViewById searches all of it.
        rootView = LayoutInflater.from(context).inflate(R.layout.quizTeaser, parent, true);
        this.context = context;
        Utilities.RippleHelper.applyRippleStyleToAll(
                context,
                Arrays.asList(
                        getOptionView(0),
                        getOptionView(1),
                        getOptionView(2),
                        getOptionView(3)
                ),
                Utilities.RippleHelper.RippleStyle.Card);
    }


    private void setHeaderTexts(String instruction, String gameMode, String description) {
        TextView gameModeTextView = (TextView) rootView.findViewById(R.id.gameModeText);
        TextView descriptionTextView = (TextView) rootView.findViewById(R.id.descriptionText);
        TextView instructionTextView = (TextView) rootView.findViewById(R.id.instructionText);
        gameModeTextView.setText(gameMode);
        descriptionTextView.setText(description);
        instructionTextView.setText(instruction);
    }

    private void onAnswerChosen(View viewHolder, View correctViewHolder, boolean isCorrect, Runnable runnable) {
        // The sound depends on Utilities.hasObservers(); the runnable runs synchronously either
        // way.
        if (Utilities.hasObservers()) {
            Utilities.playRawSound(context, isCorrect ? "correct_answer" : "incorrect_answer", false, null);
        }
        runnable.run();
    }


    View getOptionView(int index) {
        return rootView.findViewById(optionIds[index]);
    }

    @Override
    public void setWord(String word) {
        // Puts the word on the soundBtn view and hides questionTitle; setTitle does the reverse
        // for quick quizzes.
        TextView wordTextView = (TextView) rootView.findViewById(R.id.soundBtn);
        wordTextView.setText(word);
        rootView.findViewById(R.id.questionTitle).setVisibility(View.GONE);
    }

    @Override
    public void addOption(int index, String text, View.OnClickListener onClickListener) {
        View optionHolder = rootView.findViewById(optionIds[index]);
        // Empty text hides the option entirely; otherwise the listener goes on the option view
        // itself.
        if (text.isEmpty()) {
            optionHolder.setVisibility(View.GONE);
        } else {
            optionHolder.setOnClickListener(onClickListener);
            TextView tv = (TextView) optionHolder;
            tv.setWidth(optionHolder.getWidth());
            tv.setText(text);

        }
    }

    @Override
    public void showAnswer(final int index, int correctIndex, final Runnable runnable) {
        final View viewHolder = rootView.findViewById(optionIds[index]);
        // Correctness is index equality: index 2 with correctIndex 2 plays the correct sound.
        boolean isCorrect = index == correctIndex;
        final View view = rootView.findViewById(optionIds[correctIndex]);
        onAnswerChosen(viewHolder, isCorrect ? viewHolder : view, isCorrect, runnable);
    }

    @Override
    public View getAnswerAnchor() {
        if (rootView == null) {
            return null;
        }
        return rootView.findViewById(R.id.answerAnchor);
    }


    @Override
    public void setTitle(GameType gameType, String title) {
        // Only QuickQuizes titles are parsed as HTML; other game types show the plain title
        // through setWord.
        if (gameType != GameType.QuickQuizes) {
            setWord(title);
            return;
        }
        Spanned spannedTitle;
        // Each ~ becomes a five-underscore blank before parsing, so "I ~ home" shows as "I _____
        // home".
        if (title.contains("~")) {
            title = title.replace("~", "_____");
        }
        SpannableString spannableString = new SpannableString(title);
        spannedTitle = Html.fromHtml(title);
        TextView tv = (TextView) rootView.findViewById(R.id.questionTitle);
        tv.setText(spannedTitle);
        rootView.findViewById(R.id.soundBtn).setVisibility(View.GONE);
    }

    @Override
    public void setTeaserType(String teaserType) {
        String instructionTxt = context.getString(R.string.defaultInstruction);
        String gameModeTxt;
        String descriptionTxt;
        // The game-mode text is the same in all three branches; only the description depends on
        // "user", "lookups" or anything else, and the instruction is always the default.
        if (teaserType.equals("user")) {
            gameModeTxt = context.getString(R.string.teaserGameMode);
            descriptionTxt = context.getString(R.string.userTeaserDescription);
        } else if (teaserType.equals("lookups")) {
            gameModeTxt = context.getString(R.string.teaserGameMode);
            descriptionTxt = context.getString(R.string.lookupsTeaserDescription);
        } else {

            gameModeTxt = context.getString(R.string.teaserGameMode);
            descriptionTxt = context.getString(R.string.defaultTeaserDescription);

        }
        setHeaderTexts(instructionTxt, gameModeTxt, descriptionTxt);
    }

    @Override
    public void setInstruction(GameType gameType, String instruction) {
        String gameTypeTitle = null;
        String description = null;
        switch (gameType) {
            case Vocabulary:
                gameTypeTitle = context.getString(R.string.vocabularyTitle);
                description = context.getString(R.string.vocabularyDescription);
                // Only Vocabulary replaces a null, empty or literal "null" instruction with the
                // default; a game type with no case passes null title and description.
                if (instruction == null || instruction.equals("") || instruction.equals("null")) {
                    instruction = context.getString(R.string.defaultInstruction);
                }
                break;

            case QuickQuizes:
                gameTypeTitle = context.getString(R.string.quickQuizTitle);
                description = context.getString(R.string.quickQuizDescription);
                break;

            case MorfixGames:
                gameTypeTitle = context.getString(R.string.gamesTitle);
                description = context.getString(R.string.gamesDescription);
                break;
        }
        setHeaderTexts(instruction, gameTypeTitle, description);
    }

    @Override
    public View getView() {
        return rootView;
    }

    @Override
    public void resetState() {
    }

    @Override
    public void setOnRetryListener(View.OnClickListener onRetry) {
    }

    @Override
    public void setOnTeaserClickListener(View.OnClickListener listener) {
    }

    @Override
    public void dismiss() {
    }
}
