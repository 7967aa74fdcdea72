/*
 * Drives the flashcard pager: it creates the quiz state, builds the adapter once items are loaded,
 * and keeps the position label, the three translation radios and the visible flashcard fragments
 * in step. The chosen mode is stored under "isTranslationVisible" and pushed to the current card
 * and its neighbours when the mode changes or a scroll settles. currentPosition is static, so all
 * instances share it; setPosition, the page listener and updateAdjacentPages all write it.
 * Fragments are looked up through the adapter's createFragment and may come back null.
 */
package com.weltevex.views;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.utilities.Utilities;
import com.weltevex.modules.PagerContainer;
import app.adapters.QuizPagerAdapter;
import app.adapters.QuizStatePagerAdapter;
import app.fragments.FlashCardFragment;
import app.R;
import app.quiz2.QuizStateBase;
import app.quiz.view.QuizFragmentProvider;
import app.quiz.view.QuizMarker;
import app.vocab.views.QuizPagerView;

public class QuizPagerController implements QuizPagerView {
	
	private Context context;
	private FragmentManager fragmentManager;
	private QuizStateBase quizState;	      
    private QuizMarker callbacks;
    private PagerAdapter pagerAdapter;  
    private int translationMode;
    private String totalCountText;
    
	public ViewPager viewPager;
	public ProgressBar loadingBar;
	public static int currentPosition;
	public RadioButton showAllRadio,hideAllRadio,showSomeRadio;  
	public PagerContainer pagerContainer;
	public TextView positionText;


	public QuizPagerController(QuizListItemsModel model, FragmentManager manager, int listId, Context context, ProgressBar loadingBar, ViewPager viewPager ,
			TextView positionText, RadioButton showAllRadio, RadioButton hideAllRadio, RadioButton showSomeRadio, 
			PagerContainer pager, LinearLayout toggleContainer, QuizMarker flashCardView){		
		new Handler();
		this.fragmentManager = manager;
		this.quizState = new QuizStateBase(model, listId, context, this);
		this.loadingBar = loadingBar;
		this.loadingBar.setVisibility(View.VISIBLE);
		this.viewPager = viewPager;
		this.callbacks = flashCardView;
		this.positionText = positionText;
		this.showAllRadio = showAllRadio;
		this.hideAllRadio = hideAllRadio;
		this.showSomeRadio = showSomeRadio;
		this.context = context;

		this.pagerContainer = pager;
		// Radios are checked from the stored mode here, but their click listener is attached only
		// in setupPager.
		this.updateRadioButtons();

		// If the state is not loaded yet, no adapter is set here and the loading bar stays
		// visible.
		if (quizState.loaded)
			setupPager();

		expandTouchArea(this.showSomeRadio);
		expandTouchArea(this.hideAllRadio);
		expandTouchArea(this.showAllRadio);
	}

	private  void expandTouchArea(final RadioButton radioButton){

		final RadioButton button = radioButton;
		// Posted so the hit rectangle is read after layout; it grows by 30 dp on each side, and as
		// a parent holds one TouchDelegate, each call replaces the one set before on the same
		// parent.
		button.post(new Runnable() {

			@Override
			public void run() {
				Rect rect = new Rect();
				button.getHitRect(rect);

				float padding = Utilities.dpToPx(context, 30);

				rect.right += padding;
				rect.bottom += padding ;
				rect.left -= padding;
				rect.top -= padding ;

				TouchDelegate touchDelegate = new TouchDelegate(rect, button);
				if (View.class.isInstance(button.getParent())){
					((View) button.getParent()).setTouchDelegate(touchDelegate);
				}
			}
		});		
	}

	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener(){

		@Override
		public void onPageSelected(int position) {
			Log.d("onPageSelected", "onPageSelected " + String.valueOf(position));
			// Logs under "MyZoneQuiz" for private lists and "Vocabulary Builder" otherwise, with
			// the page position added to the action name.
			AnalyticsTracker.sendEvent(quizState.quizList.isPrivateList ? "MyZoneQuiz":"Vocabulary Builder", AnalyticsTracker.EventNames.click, AnalyticsTracker.ActionNames.flashCardSwipe+String.valueOf(position));
			AnalyticsTracker.sendScreenView("FlashcardView");

		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			updatePageScale(position, positionOffset);
		}


		@Override
		public void onPageScrollStateChanged(int state) {
			currentPosition = viewPager.getCurrentItem();
			Log.d("onPageScrollStateChanged", String.valueOf(currentPosition));		
			updatePositionText(currentPosition);
			// Neighbours are refreshed when a drag starts and when scrolling stops; only at rest
			// is the current card refreshed too.
			if (state == ViewPager.SCROLL_STATE_DRAGGING || state == ViewPager.SCROLL_STATE_IDLE){
				updateAdjacentPages();
			}

			if (state == ViewPager.SCROLL_STATE_IDLE){
				FlashCardFragment currentFlashCard = (FlashCardFragment) ((QuizFragmentProvider) pagerAdapter).createFragment(currentPosition);
				if (currentFlashCard != null)
					currentFlashCard.updatePosition(translationMode);
			}
		}
	};


	private View.OnClickListener radioListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			// -999 marks that no mode has been chosen
			translationMode = -999;

			// Clicks are matched by identity: show all stores 1, hide all 0, show some 2; a view
			// matching none stores -999 and leaves all three unchecked.
			showAllRadio.setChecked(false);
			hideAllRadio.setChecked(false);
			showSomeRadio.setChecked(false);

			if (v.equals(showAllRadio)){
				translationMode = 1;
				showAllRadio.setChecked(true);
			}
			else if (v.equals(hideAllRadio)){
				translationMode = 0;
				hideAllRadio.setChecked(true);
			}
			else if (v.equals(showSomeRadio)){
				translationMode = 2;
				showSomeRadio.setChecked(true);
			}

			// The saved value is what FlashcardView.refreshContent and its swipe listener read
			// back.
			SharedPrefsHelper.putInt("isTranslationVisible", translationMode);
			FlashCardFragment current =((FlashCardFragment)getCurrentFragment());	
			current.updatePosition(translationMode);
			updateAdjacentPages();
		}

	};

	/*** Methods ***/
	private void updatePageScale(int position, float positionOffset) {
		// At position 3 with offset 0.25 the card at 3 scales to 0.75, the card at 4 to 0.25 and
		// the card at 2 also to 0.25; position 0 has no previous card.
		QuizFragmentProvider pagerAdapter = ((QuizFragmentProvider) this.pagerAdapter);

		//scale current view
		FlashCardFragment currentFlashCard = (FlashCardFragment) pagerAdapter.createFragment(position);
		if (currentFlashCard != null)
			currentFlashCard.scaleCard(1.0f - positionOffset);

		//scale next view
		FlashCardFragment nextFlashCard = (FlashCardFragment) pagerAdapter.createFragment(position + 1);
		if (nextFlashCard != null)
			nextFlashCard.scaleCard(positionOffset);


		if (position > 0) {
			FlashCardFragment backFlashCard = (FlashCardFragment) pagerAdapter.createFragment(position - 1);
			if (backFlashCard != null) {
				backFlashCard.scaleCard(positionOffset);
			}
		}
	}

	public Fragment getCurrentFragment(){
		return  ((QuizFragmentProvider) pagerAdapter).createFragment(currentPosition);
	}

	public int getCount(){
		return quizState.itemCount;
	}

	public void setupPager(){
		totalCountText = String.valueOf(quizState.itemCount);
		// More than one item uses QuizStatePagerAdapter; zero or one item uses QuizPagerAdapter.
		pagerAdapter = (quizState.itemCount > 1) ? new QuizStatePagerAdapter(fragmentManager,quizState) :
			new QuizPagerAdapter(fragmentManager, quizState); 

		loadingBar.setVisibility(View.GONE);
		hideAllRadio.setOnClickListener(radioListener);
		showAllRadio.setOnClickListener(radioListener);
		showSomeRadio.setOnClickListener(radioListener); 
		// Posted so the pager width is known. margin = -(width - 2*padding)*0.1 + padding/2,
		// halved as an integer: width 1000 and padding 100 give -80 + 50 = -30, a negative margin
		// that pulls neighbouring pages into view.
		viewPager.post(new Runnable() {
			@Override
			public void run() {
				int padding = viewPager.getPaddingLeft();
				float margin = -(viewPager.getWidth()-(2*padding)) *0.1f + padding/2;
				viewPager.setPageMargin((int) margin);
			}
		});  

		// Keeps four pages alive on each side and stops clipping to padding, so neighbours drawn
		// in the padding area exist for scaling and mode updates.
		viewPager.setOffscreenPageLimit(4);
		viewPager.setClipToPadding(false);
		// Page events reach pageChangeListener through pagerContainer, not through a listener
		// registered on viewPager here.
		pagerContainer.pageListener =pageChangeListener ;

		viewPager.setAdapter(pagerAdapter);
		currentPosition = 0;
		updatePositionText(currentPosition);
	}

	public void updatePositionText(int position){
		QuizFragmentProvider pagerAdapter = ((QuizFragmentProvider) this.pagerAdapter);

		// The stored mode is reread only when a fragment exists at that position.
		Fragment currentFragment = pagerAdapter.createFragment(position);
		if (currentFragment != null)
			this.translationMode = SharedPrefsHelper.getIntOrDefault("isTranslationVisible", 1);


	       // The label is one-based: position 0 of 12 items reads "1/12".
	       String txt= String.valueOf(position+1) + "/" + totalCountText;
	       positionText.setText(txt);
	}

	public void onPause(){
		quizState.onStart(); 
	}

	public void onResume(){
		quizState.onResume();

		ViewAnimationBuilder animationBuilder = new ViewAnimationBuilder(0, 500, 50, pagerContainer);
		animationBuilder.setInterpolator(R.interpolator.pagerInterpolator);
		animationBuilder.addView(viewPager, ViewAnimationBuilder.AnimationDirection.Bottom);
		animationBuilder.startAnimations();

		Fragment currentFragment = getCurrentFragment();	
		if(currentFragment == null)
			return;
		currentFragment.onResume();	

	}

	public void saveState(Bundle outState){
		outState.putInt("currentPosition", currentPosition);
	}

	public void restoreState(Bundle savedInstanceState){
		// A missing key reads as 0, so the pager jumps to the first page without animation.
		this.setPosition(savedInstanceState.getInt("currentPosition"), false);
	}

	public void setPosition(int position, boolean smoothScroll){
		// -999 is the same no-mode marker radioListener uses, and is ignored.
		if(position == -999)
			return;

		viewPager.setCurrentItem(position, smoothScroll);
		currentPosition = position;
		
		// Without smooth scrolling the cards are sized as at rest: offset 0 gives the current card
		// 1.0 and its neighbours 0.
		if (!smoothScroll)
			updatePageScale(currentPosition, 0);

		this.updateRadioButtons();
		this.updatePositionText(currentPosition);
	}

	public void goToMelingoId(int melingoId, boolean smoothScroll){
		// The item id is mapped to a list index, and the pager moves only when that index lies
		// within the item list.
		int index  = quizState.quizList.MelingoIdToIndexMap.get(melingoId);

		if (index < quizState.quizList.ListDictionaryItem.size())
			this.setPosition(index, smoothScroll);
	}

	protected void updateAdjacentPages() {
		// Rereads the pager's page, then pushes translationMode to the next card and, from
		// position 1 on, the previous one; the current card is not touched here.
		currentPosition = viewPager.getCurrentItem();
		QuizFragmentProvider pagerAdapter = ((QuizFragmentProvider) this.pagerAdapter);

		FlashCardFragment nextFlashCard = (FlashCardFragment) pagerAdapter.createFragment(currentPosition + 1);
		if (nextFlashCard != null)
			nextFlashCard.updatePosition(translationMode);

		if (currentPosition > 0) {
			FlashCardFragment backFlashCard = (FlashCardFragment) pagerAdapter.createFragment(currentPosition - 1);
			if (backFlashCard != null)
				backFlashCard.updatePosition(translationMode);
		}

	}


	protected void updateRadioButtons(){

		showAllRadio.setChecked(false);
		hideAllRadio.setChecked(false);
		showSomeRadio.setChecked(false);

		// On first use, mode 1 (show all) is stored so later reads find a value.
		if (!SharedPrefsHelper.contains("isTranslationVisible")){
			translationMode = 1;
			SharedPrefsHelper.putInt("isTranslationVisible", 1);
		}
		else
			translationMode = SharedPrefsHelper.getInt("isTranslationVisible");

		// Only 0, 1 and 2 check a radio; any other stored value leaves all three unchecked.
		switch (translationMode) {
		case 0:
			hideAllRadio.setChecked(true);
			break;
		case 1:
			showAllRadio.setChecked(true);
			break;
		case 2:
			showSomeRadio.setChecked(true);
			break;
		}

		showAllRadio.invalidate();
		hideAllRadio.invalidate();
		showSomeRadio.invalidate();
	}
}
