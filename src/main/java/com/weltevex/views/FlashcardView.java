/*
 * Shows one quiz word as a two-sided flashcard: the front holds the title line and translations,
 * the back holds usage notes, sample sentences and an image. bindModel must run first, since it
 * finds every child view inside rootLayout, builds the two flip animations and wires the listeners
 * that the later methods use. refreshContent then fills the notes, starts the image download and
 * applies the mode stored under "isTranslationVisible" through setTranslationMode. The reveal and
 * swipe listeners set outgoingView and incomingView, and the animation listener reads them to
 * finish each flip.
 */
package com.weltevex.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.SearchViewHelper;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.FlipAnimation;
import com.weltevex.activities.QuizTabActivity;
import app.config.AppConfig;
import app.text.SpanHelper;
import app.R;
import app.quiz2.QuizItemPresenter;

import java.util.List;

public class FlashcardView extends QuizItemBaseView{
	
	/**
	 * Root of the card's layout; every view lookup in bindModel searches inside it, so it must be
	 * set before bindModel runs.
	 */
	public  LinearLayout rootLayout;

	protected LinearLayout flashcardBack;
	protected RelativeLayout flashcardFront;
	protected Button revealButton;
	protected TextView translationText, translationsText, fullTranslationText, titleText;
	protected FrameLayout toggleContainer;
	protected SpecialCharsTextView primarySpecialText, secondarySpecialText, tertiarySpecialText, quaternarySpecialText;
	public TextView usageNotesText, usageSamplesText;
	public ImageView imageView, translationToggle, fullTranslationToggle;
	public ProgressBar imageProgress;
	private Animation frontAnimation, backAnimation;
	private View outgoingView, incomingView, usageNotesDivider, fullTranslationButton;
	public RelativeLayout translationLayout;
	public View translationDivider,usageNotesContainer;

	/**
	 * Filled in bindModel from the presenter; only its first entry is used, and only when the
	 * item's own flashcard samples are not.
	 */
	protected List<String> sampleSentences;
	/**
	 * When true, bindModel hides primarySpecialText and tertiarySpecialText.
	 */
	private boolean compact;


	/***Listeners***/
	View.OnClickListener translationToggleListener= new View.OnClickListener()
	{
		@Override
		public void onClick(View v) {

			// Toggles the extra translations line, swaps the arrow icon to match, then logs expand
			// or collapse for the new state.
			if(translationsText.getVisibility() == View.GONE){
				translationsText.setVisibility(View.VISIBLE);
				translationToggle.setBackgroundResource(R.drawable.arrowCollapse);
				((BaseActivity)context).trackEvent(AnalyticsTracker.ActionNames.expandClick);

			}else{
				translationsText.setVisibility(View.GONE);
				translationToggle.setBackgroundResource(R.drawable.arrowExpand);
				((BaseActivity)context).trackEvent(AnalyticsTracker.ActionNames.collapseClick);
			}
		}
	};

	private View.OnClickListener revealListener = new View.OnClickListener(){
		@Override
		public void onClick(View v) {
			((BaseActivity)context).trackEventWithLabel("FlashcardRevealClick", AnalyticsTracker.ActionNames.flashCardRevealClick);
			// Records the flip direction before starting it: the front goes out and the back comes
			// in; animationListener reads both fields when frontAnimation ends.
			outgoingView = flashcardFront;
			incomingView = flashcardBack;
			flashcardFront.startAnimation(frontAnimation);
			// The swipe sound plays only when Utilities.hasObservers() returns true; the flip runs
			// either way.
			if(Utilities.hasObservers())
				Utilities.playRawSound(context, "swipe", false,null);	
		}
	};


	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {}

		@Override
		public void onAnimationRepeat(Animation animation) {}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Ends the first half of a flip: the outgoing side leaves the layout, and the incoming
			// side becomes INVISIBLE so it takes its place in layout before it is drawn.
			outgoingView.setVisibility(View.GONE);
			incomingView.setVisibility(View.INVISIBLE);
			// Posting defers showing the incoming side and starting backAnimation to a later pass
			// of the message queue, after the visibility changes above.
			incomingView.post(new Runnable() {
				@Override
				public void run() {
					incomingView.setVisibility(View.VISIBLE);					
					incomingView.startAnimation(backAnimation);
				}
			});
		}
	};

	private View.OnClickListener fullTranslationListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Expands or collapses the full translation text with the arrow icon to match; unlike
			// the translations toggle, it logs no event.
			if(fullTranslationText.getVisibility() == View.VISIBLE){
				fullTranslationText.setVisibility(View.GONE);		
				fullTranslationToggle.setBackgroundResource(R.drawable.arrowExpand);
			}
			else{
				fullTranslationToggle.setBackgroundResource(R.drawable.arrowCollapse);
				fullTranslationText.setVisibility(View.VISIBLE);

			}	

		}	
	};


	private View.OnClickListener swipeListener = new View.OnClickListener(){


		@Override
		public void onClick(View v) {
			// mode 2 keeps the back side shown, so there is nothing to flip
			if(SharedPrefsHelper.getIntOrDefault("isTranslationVisible", 1) == 2)
				return;
			// Reverse of the reveal: the back goes out and the front comes in, still through
			// frontAnimation, so the same end listener completes the flip.
			outgoingView = flashcardBack;
			incomingView = flashcardFront;
			outgoingView.startAnimation(frontAnimation);
			if(Utilities.hasObservers())
				Utilities.playRawSound(context, "swipe", false,null);	
		}

	};


	private View.OnClickListener navigationListener = new View.OnClickListener(){


		@Override
		public void onClick(View v) {
			int i;
			// A tag equal to "flashCardNext" moves one tab forward and any other tag one back; for
			// selectedId 4 the forward tab is 5 and the logged action is the arrow action name
			// followed by "5".
			if (v.getTag().equals("flashCardNext"))
				 i = selectedId+1;
			else
				i = selectedId-1;
			((QuizTabActivity)context).changeTab(i, true);
			AnalyticsTracker.sendEvent(myZone?"MyZoneQuiz":"Vocabulary Builder", AnalyticsTracker.EventNames.click, AnalyticsTracker.ActionNames.flashCardArrowClick+String.valueOf(i));
		}
		
	};
	

	private View.OnClickListener fullTranslationClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// Also wired to wordView, so tapping the word starts the dictionary search for the
			// presenter's title, anchored at fullTranslationButton, even when myZone hides that
			// button.
			AnalyticsTracker.sendEvent(myZone?"MyZoneQuiz":"Vocabulary Builder", AnalyticsTracker.EventNames.click, "FullTranslationClick");
			SearchViewHelper.startDictionarySearch(presenter.getTitle(), fullTranslationButton, context, "flashcard");

		}

	};

	/*** Methods ***/
	public FlashcardView(Context context, QuizItemModel model, boolean myZone, int id, boolean compact){
		super(context, model, myZone);
		// selectedId sets the navigation targets and decides which navigation views bindModel
		// hides.
		selectedId = id;
		this.compact = compact;
		// bindModel replaces this presenter with one built from the model it is given.
		presenter = new QuizItemPresenter(this, this, context, model, myZone);

	}

	private void updateUsageNotes() {
		// Notes that are empty or only whitespace hide the container, the text and the divider;
		// otherwise the notes are shown with their links made clickable.
		String UsageNotesFlashCard = presenter.item.UsageNotesFlashCard;
		boolean hideSampels = true;
		if(UsageNotesFlashCard.trim().equals("")){
			usageNotesContainer.setVisibility(View.GONE);
			usageNotesText.setVisibility(View.GONE);
			usageNotesDivider.setVisibility(View.GONE);
		}else{
			usageNotesContainer.setVisibility(View.VISIBLE);
			Utilities.setLinkText(SpanHelper.makeClickableLinks(UsageNotesFlashCard, context), usageNotesText);
		}

		// Outside myZone, non-empty item samples are used and the method returns; otherwise the
		// first entry of sampleSentences is used when present and non-empty. When neither applies,
		// the samples text becomes GONE, and this method never makes it VISIBLE again.
		if(!myZone && !presenter.item.UsageSampelsFlashCard.equals("")){
			usageSamplesText.setText(Html.fromHtml(presenter.item.UsageSampelsFlashCard));
			return;
		}
		else 
		{
			if(sampleSentences.size() > 0 && !sampleSentences.get(0).equals(""))
			{
				usageSamplesText.setText(Html.fromHtml(sampleSentences.get(0)));
				hideSampels = false;
			}

			if(hideSampels)
				usageSamplesText.setVisibility(View.GONE);
		}
	}

	private void loadImage(){
		// The Handler takes the calling thread's looper, so handleMessage runs there. A non-zero
		// what with a non-null object counts as a downloaded bitmap and shows the image; the
		// progress bar is hidden on every message, and returning false lets the Handler's own
		// handleMessage see it too.
		Utilities.downloadImage(presenter.getImageUrl(), new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if(msg.what != 0 && msg.obj != null){
					imageView.setImageBitmap((Bitmap) msg.obj);
					imageView.setVisibility(View.VISIBLE);
				}
				imageProgress.setVisibility(View.GONE);
				return false;
			}
		}));
	}

	@Override
	public void bindModel(QuizItemModel model) {
		// All lookups go through rootLayout; an id not found there yields null, which fails at
		// that view's first use.
		favoriteLabel = (SpecialCharsTextView) rootLayout.findViewById(R.id.favoriteLabel);
		phoneticView = (SpecialCharsTextView) rootLayout.findViewById(R.id.phoneticText);
		wordView = (TextView) rootLayout.findViewById(R.id.wordText);
		subtitleView = (TextView) rootLayout.findViewById(R.id.subtitleText);
		textView = (SpecialCharsTextView) rootLayout.findViewById(R.id.extraText);
		progressBar = (ProgressBar) rootLayout.findViewById(R.id.extraProgress);
		usageSamplesText = (TextView) rootLayout.findViewById(R.id.usageSamplesText);
		usageNotesText = (TextView) rootLayout.findViewById(R.id.usageNotesText);
		usageNotesDivider =  rootLayout.findViewById(R.id.usageNotesDivider);

		LinearLayout translationFrame = (LinearLayout) rootLayout.findViewById(R.id.translationFrame);
		translationLayout = (RelativeLayout) rootLayout.findViewById(R.id.translationLayout);
		hintLabel = (TextView) rootLayout.findViewById(R.id.hintLabel);
		hintLayout = (RelativeLayout) rootLayout.findViewById(R.id.hintLayout);
		hintHeader = (TextView) rootLayout.findViewById(R.id.hintHeader);

		translationDivider = (View) rootLayout.findViewById(R.id.translationDivider);
		usageNotesContainer = (View) rootLayout.findViewById(R.id.usageNotesContainer);
		translationToggle = (ImageView) rootLayout.findViewById(R.id.translationToggle);
		translationsText = (TextView) rootLayout.findViewById(R.id.translationsText);

		translationText = (TextView) rootLayout.findViewById(R.id.translationText);
		RelativeLayout cardContainer = (RelativeLayout) rootLayout.findViewById(R.id.cardContainer);


		flashcardBack = (LinearLayout) rootLayout.findViewById(R.id.flashcardBack);
		flashcardFront = (RelativeLayout) rootLayout.findViewById(R.id.flashcardFront);
		titleText = (TextView) rootLayout.findViewById(R.id.titleText);
		revealButton = (Button) rootLayout.findViewById(R.id.revealButton);
		primarySpecialText = (SpecialCharsTextView) rootLayout.findViewById(R.id.primarySpecialText);
		secondarySpecialText = (SpecialCharsTextView) rootLayout.findViewById(R.id.secondarySpecialText);
		tertiarySpecialText = (SpecialCharsTextView) rootLayout.findViewById(R.id.tertiarySpecialText);
		quaternarySpecialText = (SpecialCharsTextView) rootLayout.findViewById(R.id.quaternarySpecialText);
		toggleContainer = (FrameLayout) rootLayout.findViewById(R.id.toggleContainer);
		revealButton.setOnClickListener(revealListener);
		fullTranslationText = (TextView) rootLayout.findViewById(R.id.fullTranslationText);
		fullTranslationToggle =  (ImageView) rootLayout.findViewById(R.id.fullTranslationToggle);
		((ImageView) fullTranslationToggle).setOnClickListener(fullTranslationListener);
		fullTranslationButton =  (View) rootLayout.findViewById(R.id.fullTranslationButton);
		
		Utilities.RippleHelper.applyRippleStyle(context, fullTranslationButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
		fullTranslationButton.setOnClickListener(fullTranslationClickListener);
		wordView.setOnClickListener(fullTranslationClickListener);
		Utilities.RippleHelper.applyRippleStyle(context, revealButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);

		// Each half of a flip lasts 150 ms, so a full reveal or swipe takes about 300 ms; only
		// frontAnimation gets animationListener, so backAnimation ends with no further step.
		frontAnimation = new FlipAnimation(false);
		frontAnimation.setDuration(150);
		backAnimation = new FlipAnimation(true);
		backAnimation.setDuration(150);
		frontAnimation.setAnimationListener(animationListener);

		// The base bind runs after the views above are found, and before the presenter is rebuilt
		// and sampleSentences read from it.
		super.bindModel(model);
		presenter = new QuizItemPresenter(this, this, context, model, myZone);
		sampleSentences =  presenter.getUsageExamples();




		/*** View definition ***/

		translationToggle.setOnClickListener(translationToggleListener);
		// Setting a listener makes the back clickable, so taps on it are handled here and do
		// nothing.
		flashcardBack.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
			}
		});

		primarySpecialText.setOnClickListener(navigationListener);
		secondarySpecialText.setOnClickListener(navigationListener);
		tertiarySpecialText.setOnClickListener(navigationListener);
		quaternarySpecialText.setOnClickListener(navigationListener);
		// Tapping the toggle area flips the card back to the front, unless the stored mode is 2.
		toggleContainer.setOnClickListener(swipeListener);

		// On the first item (id 0) the secondary and quaternary navigation views are hidden;
		// compact mode hides the other two.
		if (selectedId ==0){
			secondarySpecialText.setVisibility(View.GONE);
			quaternarySpecialText.setVisibility(View.GONE);
		}
		
		if (compact){
			primarySpecialText.setVisibility(View.GONE);
			tertiarySpecialText.setVisibility(View.GONE);
		}
		// Plays the back-side flip once on bind; nothing follows, since backAnimation has no
		// listener.
		flashcardBack.startAnimation(backAnimation);
		if (myZone)
			fullTranslationButton.setVisibility(View.GONE);
	}

	@Override
	public void setHintState(boolean opened) {
		super.setHintState(opened);
		if(opened == false)
			translationLayout.setVisibility(View.GONE);
		else
			translationLayout.setVisibility(View.VISIBLE);

	}

	@Override
	public void refreshContent() {
		super.refreshContent();
		updateUsageNotes();
		// The image is fetched only when the item has a URL and imageView is still GONE; a
		// successful load makes it VISIBLE, so later refreshes skip the download, while a failed
		// one leaves it GONE and is tried again on the next refresh.
		if(!presenter.getImageUrl().equals(""))
			if(imageView.getVisibility() == View.GONE) {
				imageProgress.setVisibility(View.VISIBLE);
				loadImage();
			}
		// With no stored preference, mode 1 is applied.
		setTranslationMode(SharedPrefsHelper.getIntOrDefault("isTranslationVisible", 1));
	}

	public void setTranslationMode(int mode) {
		updateFavoriteState();

		// Mode 2 shows only the back and hides the toggle area, so no flip back is possible; the
		// early return also skips the typeface step below.
		if(mode == 2){
			flashcardFront.setVisibility(View.GONE);
			flashcardBack.setVisibility(View.VISIBLE);
			toggleContainer.setVisibility(View.GONE);
			return;
		}
		else {
			flashcardFront.setVisibility(View.VISIBLE);
			flashcardBack.setVisibility(View.GONE);
			toggleContainer.setVisibility(View.VISIBLE);
			// Mode 0 shows the subtitle text as the title. With myZone and more than three
			// translations, translationText gets getTranslationTextFromIndex(0, 3) and
			// translationsText the rest from index 3, collapsed; the title is then replaced by
			// getTranslationTextFromIndex(0, 2), with the remainder from index 2 collapsed in
			// fullTranslationText.
			if(mode == 0) {
				titleText.setText(subtitleView.getText());
				if(myZone && presenter.item.TranslationsList.size() > 3){
					translationText.setText(presenter.item.getTranslationTextFromIndex(0, 3));
					translationsText.setText(presenter.item.getTranslationTextFromIndex(3));
					translationToggle.setVisibility(View.VISIBLE);
					translationToggle.setBackgroundResource(R.drawable.arrowExpand);
					translationsText.setVisibility(View.GONE);

					titleText.setText(presenter.item.getTranslationTextFromIndex(0, 2));
					fullTranslationText.setText(presenter.item.getTranslationTextFromIndex(2));
					fullTranslationToggle.setBackgroundResource(R.drawable.arrowExpand);
					fullTranslationToggle.setVisibility(View.VISIBLE);
					fullTranslationText.setVisibility(View.GONE);
				}

			}
			else if (mode == 1){
				// Mode 1 hides both toggles and shows the item's Title; a mode other than 0, 1 or
				// 2 only switches to the front side.
				translationToggle.setVisibility(View.GONE);
				fullTranslationToggle.setVisibility(View.GONE);
				titleText.setText(presenter.item.Title);
			}
		}



		// On API levels up to AppConfig.apiVersionNonEnglishTextSupport the title font follows the
		// mode: the non-English font for mode 1, the default normal face otherwise; on newer
		// levels the typeface is left unchanged.
		if(android.os.Build.VERSION.SDK_INT <= AppConfig.apiVersionNonEnglishTextSupport)
		{	
			if(mode == 1)
				titleText.setTypeface(Utilities.getNonEnglishFont(context));
			else
				titleText.setTypeface(Typeface.DEFAULT,Typeface.NORMAL);
		}

	}

	/**
	 * Shows the translations again after a result came back. With rebind the views and presenter
	 * are bound anew first, as in the first bind; refreshContent then re-reads the translation mode
	 * and favorite state.
	 */
	public void refreshTranslations(boolean rebind) {
		if(rebind)
			refresh();
		refreshContent();
	}
}
