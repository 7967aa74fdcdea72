/*
 * Renders one quiz card for a vocabulary item and routes its taps to a QuizCardItem presenter. The
 * presenter is built in the constructor and rebuilt by bindModel, so every listener reads the
 * current item through presenter.item2. bindModel attaches the favorite, share, play and hint
 * handlers, and refreshContent fills the word, answer, pronunciation controls and favorite label.
 * onStateChanged takes favorite changes for this item only, and the host forwards pause and resume
 * through onPause2 and onResume2. The view fields are public and must be assigned before bindModel
 * or refreshContent runs.
 */
package com.weltevex.views;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.contracts.StateListener;
import app.dialogs.SingleMessageDialog;
import app.quiz2.QuizCardItem;
import app.R;
import app.translation.english.view.ShareWordListener;
import com.elmerel.common.activities.LoginDialogActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.FavoriteToggler;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.SpannedTextBuilder;
import com.elmerel.common.utilities.Utilities;

public class QuizItemBaseView extends SoundPlayerView implements StateListener {


    /**
     * Host fragment for the login screen; when it is null, login starts from the context without a
     * result callback.
     */
    public Fragment fragment;

    /**
     * When set, the answer is built with getAnswerText(false) and sharing is reported as
     * "MyZoneQuiz".
     */
    protected boolean myZone;

    public SpecialCharsTextView phoneticView;

    /**
     * Replaced on every bindModel, so code holding an older reference keeps the previous item.
     */
    protected QuizCardItem presenter;
    public int selectedId = -999;
    public SpecialCharsTextView sentenceView;
    public SpecialCharsTextView favoriteLabel;
    public RelativeLayout hintLayout;
    public TextView hintLabel, hintHeader;
    public TextView subtitleView;
    public TextView wordView;

    public QuizItemBaseView(Context context, QuizItemModel entry, boolean myZone) {
        this.context = context;
        this.presenter = new QuizCardItem( this,this,context, entry,myZone);
        this.myZone = myZone;
        this.fragment = null;
    }

    public QuizItemBaseView(Context context, QuizItemModel entry, boolean myZone, Fragment fragment) {
        this(context, entry, myZone);
        this.fragment = fragment;
    }

    @Override
    public void onComplete() {
        SingleMessageDialog.showMessage(context, context.getString(R.string.completedMessage), false);
    }

    @Override
    public void onStateChanged(boolean favoritesIsOn, int itemId) {
        if (itemId != presenter.item2.MelingoID) {
            return;
        }
        FavoriteToggler.updateFavoriteLabel(favoritesIsOn, favoriteLabel, context);
        if (presenter.item2.isFavorite != favoritesIsOn) {
            String message = context.getString(favoritesIsOn ? R.string.favoriteAddedToast : R.string.favoriteRemovedToast);
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            presenter.setFavorite(favoritesIsOn);
        }
    }

    public void refresh() {
        bindModel(presenter.item2);
    }

    /**
     * Tapping the hint area toggles the translation through the presenter.
     */
    protected View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.toggleTranslation();
        }
    };

    protected View.OnClickListener playListener= new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            presenter.playSound(presenter.item2);
        }
    };

    protected View.OnClickListener favoriteListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The analytics action depends on the state before the tap: an item already in
            // favorites logs a removal click, otherwise an add click, labelled with the action and
            // the item title.
            AnalyticsTracker.sendEvent(getSourceName(), presenter.item2.isFavorite ? AnalyticsTracker.EventNames.removeFromFavoriteClick :
                    AnalyticsTracker.EventNames.addToFavoriteClick, (presenter.item2.isFavorite ? AnalyticsTracker.EventNames.removeFromFavoriteClick :
                    AnalyticsTracker.EventNames.addToFavoriteClick) + " - " + presenter.item2.Title);
            // Guests are sent to login with the item ID and title, and the label is reset to off.
            // The return skips the click counter and the add dialog.
            if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                Intent intent = new Intent(context, LoginDialogActivity.class);
                intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID",
                        Integer.valueOf(presenter.item2.MelingoID));
                intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_TRANSLATEDWORDTITLE",
                        presenter.item2.Title);

                intent.putExtra("LOGIN_POPUP_INTENT_HEADER_TEXT",
                        context.getResources().getString(R.string.loginFavoriteHeader));
                // With a fragment the login is started for a result that the fragment can handle;
                // without one it is fire-and-forget.
                if (fragment != null) {
                    Utilities.startLoginActivityForResult(fragment, context, intent);
                } else {
                    Utilities.startLoginActivity(context, intent);
                }
                setFavoriteLabel(false);
                return;
            }
            SharedPrefsHelper.incrementFavoriteClicks();
            presenter.showAddDialog();
        }
    };

    /**
     * Builds a new presenter for the entry before wiring listeners, so the handlers act on this
     * entry. favoriteLabel, phoneticView and textView must already be set, while hintLayout may be
     * absent.
     */
    public void bindModel(QuizItemModel entry) {
        presenter = new QuizCardItem( this,this,context, entry,myZone);
        favoriteLabel.setOnClickListener(favoriteListener);
        new ShareWordListener(context, phoneticView, presenter.getTitle().trim(), myZone ? "MyZoneQuiz" : getSourceName()).bindListeners();
        textView.setOnClickListener(playListener);
        if(hintLayout!=null){
            hintLayout.setOnClickListener(dismissListener);
        }
    }

    /**
     * Source name for analytics and sharing; subclasses can override it.
     */
    protected String getSourceName() {
        return "Vocabulary Builder";
    }

    public void onPause2() {
        presenter.onPauseView();
    }

    /**
     * Resumes the presenter first, then redraws the card and the favorite label from it.
     */
    public void onResume2() {
        presenter.onResumeView();
        refreshContent();
        setFavoriteLabel(presenter.isPersonalWord2());
    }

    public void setWord(String word){
        subtitleView.setText(word);
    }

    /**
     * Shows the hint panel with the on or off texts. It does nothing when the layout has no hint
     * panel. refreshContent hides the panel again.
     */
    public void setHintState(boolean newState){
        if(hintLayout==null){return;}

        hintLayout.setVisibility(View.VISIBLE);
        if(newState){
            hintHeader.setText(R.string.hintHeaderOn);
            hintLabel.setText(R.string.hintLabelOn);
        }else{
            hintHeader.setText(R.string.hintHeaderOff);
            hintLabel.setText(R.string.hintLabelOff);
        }

    }
    protected void updateFavoriteState() {
        setFavoriteLabel(presenter.isPersonalWord2());
    }

    public void setFavoriteLabel(boolean favorite) {
        favoriteLabel.setText(favorite ? context.getResources().getString(R.string.favoriteLabelOn) :
                context.getResources().getString(R.string.favoriteLabelOff));
        favoriteLabel.setTextColor(context.getResources().getColor(R.color.favoriteLabel));
        favoriteLabel.invalidate();
    }

    /**
     * Hides the hint and fills the card from the presenter's current item.
     */
    public void refreshContent() {
        if(hintLayout!=null){hintLayout.setVisibility(View.GONE);}
        wordView.setText(presenter.getTitle());
        subtitleView.setText(presenter.getAnswerText(!myZone));

        CharSequence buildSpannedText = SpannedTextBuilder.buildSpannedText(context, presenter.getTitle(), presenter.item.PartOfSpeech);

        // The styled title carrying the part of speech takes the place of the plain title set
        // above.
        wordView.setText(buildSpannedText);

        // The play button is only shown when a pronunciation exists
        boolean canPronounce = !presenter.getSoundUrl().equals("");
        textView.setVisibility(canPronounce ?
                View.VISIBLE : View.GONE);
        // INVISIBLE keeps the spinner's space while sound is available, and GONE removes it when
        // there is none.
        progressBar.setVisibility(!canPronounce ?
                View.GONE : View.INVISIBLE);
        if (canPronounce) {
            // Shows the loading state if this item's pronunciation is already in progress.
            setLoading(presenter.item.isInPronunciation());
        }
        textView.setClickable(canPronounce);
        updateFavoriteState();
    }
}
