/*
 * Presents one quiz card. It holds the card view and the item model, shows only the first three
 * translations of a long list until the user expands them, and handles favorite toggling and
 * opening the detail tab. item2 points at the same model as the inherited item field.
 */
package app.quiz2;

import android.content.Context;
import android.view.View;

import app.contracts.Lifecycle;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.FavoriteToggler;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.weltevex.activities.QuizTabActivity;
import com.weltevex.views.QuizItemBaseView;

public class QuizCardItem  extends QuizItemPresenter2  {
	protected QuizItemBaseView view;
	/**
	 * This is the same object passed to the superclass, so writes through item2 are seen through
	 * item.
	 */
	public QuizItemModel item2;
	public QuizCardItem(QuizItemBaseView view, Lifecycle listModel, Context context, QuizItemModel item, boolean isMyZone ) {
		super(listModel, context, item, isMyZone);
		this.context = context;
		this.view = view;
		this.item2 = item;
		
	}
	 public void onPauseView() {
		 
	 }
	 public void onResumeView() {
		
	 }
	public void setFavorite(boolean status) {
		item2.isFavorite = status;	
	}
	/**
	 * It starts collapsed and is flipped only by toggleTranslation.
	 */
	boolean showAllTranslations = false;
	@Override
	public String getAnswerText(boolean fix) {
		
		// long translation lists show only the first three entries until expanded
		if (!fix && item.translationListSize() > 3){
			// For example, with five translations and the list collapsed,
			// getTranslationTextFromIndex(0, 3) returns the first three. The view's hint state
			// follows whether the list is expanded. A fixed answer, or a list of three or fewer,
			// goes to the superclass instead.
			String result =  showAllTranslations ? item.getTranslationText(): item.getTranslationTextFromIndex(0, 3); 
			view.setHintState(showAllTranslations);
			return result;
		}
		return super.getAnswerText(fix);
		
	}
	public void attachFavoriteState() { 
		// The key combines the item id with the same 500 that is passed to createFavoriteTask and
		// toggleFavorite. The context must be a BaseFacebookActivity or the cast throws.
		long key = FavoriteToggler.makeCallbackKey(this.item2.MelingoID, 500);
										
		((BaseFacebookActivity)context).getTaskFragment().attachTask(((BaseFacebookActivity)context), key,new Runnable() {
			@Override
			public void run() { 
			 
				FavoriteToggler.createFavoriteTask(context, view, item2.MelingoID,
						500, null);
			}
		});
		 
		// The flag is then read from the user's personal words, not kept from any earlier
		// setFavorite call.
		item2.isFavorite = isPersonalWord2();
	}
	public void showAddDialog() { 
		 FavoriteToggler.toggleFavorite(view, item2.MelingoID, context, item2.Title, ((QuizItemBaseView )view).favoriteLabel, 500);
		
	}
	public View.OnClickListener detailClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			AnalyticsTracker.sendEvent(isMyZone ? "MyZoneQuiz": "Vocabulary Builder", AnalyticsTracker.EventNames.CARD_DETAIL, 
						AnalyticsTracker.ActionNames.DETAIL);
			// A value is stored under isTranslationVisible before tab 1 opens with this item's id.
			// The context must be a QuizTabActivity.
			SharedPrefsHelper.putInt("isTranslationVisible", 2);
			((QuizTabActivity)context).showTab(1, item2.MelingoID, true);
		}
	};
	public void toggleTranslation() {
		// The flag is flipped before re-rendering so that getAnswerText picks up the new state.
		// The tracked event names which way the toggle went, labelled with the title.
		showAllTranslations = !showAllTranslations ;
		view.setWord(getAnswerText(false)); 
		((BaseActivity) context).trackEventWithLabel(showAllTranslations ? AnalyticsTracker.EventNames.TRANSLATION_SHOWN : AnalyticsTracker.EventNames.TRANSLATION_HIDDEN, item.Title);
	}
}
