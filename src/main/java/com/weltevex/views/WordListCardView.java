/*
 * Binds a card-style word list item. In the new design a locked item gets a dimmed look; every
 * other item gets a full one. The three icons share one drawable. The card shows either a score
 * bar with a percentage and count or, when locked, a text built from the page size and item count.
 * bind adds the category name for Spanish and the icon text, and setAlpha cross-fades the top and
 * middle icons against the bottom one.
 */
package com.weltevex.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.config.AppConfig;
import app.R;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.weltevex.activities.WordListMetaDataActivity;

/**
 * ViewHolder class for WordListMetaDataModel view items. Handles a card type word list item.
 *
 */
public class WordListCardView extends WordListItemView {

    ImageView topIcon;
    ImageView middleIcon;
    ImageView bottomIcon;
    TextView categoryText;
    protected SpecialCharsTextView titleText = null;

    private ProgressBar scoreBar;
    private TextView percentText;
    private TextView perfectText;
    private TextView scoreText;

    SpecialCharsTextView iconText;

    public WordListCardView(boolean isLocked, final View convertView, WordListsMetaDataModel item, final Context context,
                            WordListsViewBinder listView, int itemsCount) {

        super(isLocked, convertView, item, context, listView);

        topIcon = (ImageView) convertView.findViewById(R.id.c0);
        middleIcon = (ImageView) convertView.findViewById(R.id.d0);
        bottomIcon = (ImageView) convertView.findViewById(R.id.R1);

        categoryText = (TextView) convertView.findViewById(R.id.K);

        titleText = (SpecialCharsTextView) convertView.findViewById(R.id.G);

        Drawable icon;
        Resources resources;
        int alpha;

        // Locked items in the new design use alpha 80 of 255 for the background and icon, about
        // 31% opacity; all others are fully opaque.
        if (AppConfig.isNewDesign && isLocked) {
            convertView.findViewById(R.id.a0)
                    .getBackground().setAlpha(80);
            countView.setText(R.string.J);
            resources = context.getResources();
            alpha = 80;
            icon = resources.getDrawable(R.drawable.e);
        } else {
            convertView.findViewById(R.id.a0)
                    .getBackground().setAlpha(255);
            countView.setText(R.string.I);
            resources = context.getResources();
            alpha = 255;
            icon = resources.getDrawable(R.drawable.f);
        }

        // The same drawable instance goes to all three icons, so this alpha applies to each of
        // them.
        icon.setAlpha(alpha);

        topIcon.setImageDrawable(icon);
        middleIcon.setImageDrawable(icon);
        bottomIcon.setImageDrawable(icon);

        scoreBar = (ProgressBar) convertView.findViewById(R.id.s2);
        percentText = (TextView) convertView.findViewById(R.id.g3);
        perfectText = (TextView) convertView.findViewById(R.id.P1);
        scoreText = (TextView) convertView.findViewById(R.id.t2);

        iconText = (SpecialCharsTextView) convertView.findViewById(R.id.A0);
        // The layout may have no icon text view; when it has one, that view gets the base class's
        // itemClickListener.
        if (iconText != null) {
            iconText.setOnClickListener(itemClickListener);
        }

        if (AppConfig.isNewDesign && isLocked) {
            scoreBar.setVisibility(View.GONE);
            percentText.setVisibility(View.GONE);
            scoreText.setVisibility(View.GONE);
            perfectText.setVisibility(View.VISIBLE);
            perfectText.setText(context.getString(R.string.o0, AppConfig.defaultPageSize, itemsCount));
        } else {
            scoreBar.setVisibility(View.VISIBLE);
            percentText.setVisibility(View.VISIBLE);
            scoreText.setVisibility(View.VISIBLE);
            perfectText.setVisibility(View.GONE);

            // Negative totals are clamped to 0. With 7 correct of 20 the bar is set to 7 of 20 and
            // the text to 35%, and a size of 0 gives 0% rather than dividing by zero.
            int score = Math.max(0, item.TotalCorrectAnswer);

            scoreBar.setMax(item.size);
            scoreBar.setProgress(score);

            percentText.setText((item.size == 0 ? 0 : score * 100 / item.size) + "%");

            scoreText.setText(context.getString(R.string.u1, score, item.size));
        }

        // When no binder was passed, this falls back to the activity's last word list view. With
        // neither, or when the binder shows no titles, the title is left untouched.
        WordListsViewBinder binder = this.owner;
        if (binder == null) {
            binder = WordListMetaDataActivity.getLastWordListView();
        }

        // A "system" category picks one title string, and any other category picks the other.
        if (binder != null && binder.showsTitle()) {
            titleText.setText(binder.getCategory().equals("system") ?
                    R.string.T : R.string.S);
            titleText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void bind() {
        super.bind();

        // The category name is shown only when the local language is Spanish.
        if (AppConfig.localLanguage == Language.Spanish) {
            categoryText.setText(model.category_name);
            categoryText.setVisibility(View.VISIBLE);
        } else {
            categoryText.setVisibility(View.GONE);
        }

        if (iconText != null) {
            iconText.setText(model.icon);
        }
    }

    /**
     * The top and middle icons fade opposite to the bottom one; an alpha of 0.25 leaves them at
     * 0.75 and the bottom icon at 0.25.
     */
    @Override
    public void setAlpha(float alpha) {
        topIcon.setAlpha(1 - alpha);
        middleIcon.setAlpha(1 - alpha);
        bottomIcon.setAlpha(alpha);
    }
}
