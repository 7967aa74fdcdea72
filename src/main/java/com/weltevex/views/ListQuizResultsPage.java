/*
 * Results screen for a finished word-list quiz. The base constructor inflates listQuizResults and
 * calls bindData. bindData fills the MultiChoiceResultsView panel, sets the total item count on
 * the stored game result and plays the score sound. After the panel's intro it slides the results
 * list up, may show a next-list tip and schedules the autoClick runnable. The back, retake, next
 * and share buttons all come from the results panel, so they exist only once bindData has run.
 * showLoading and showResults switch between the progress bar and the results content.
 */
package com.weltevex.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.LevelNames;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.utilities.Utilities;
import app.config.AppConfig;
import app.R;

public class ListQuizResultsPage extends QuizResultsPage {

	private ProgressBar progressBar;
    private View shareButton;
	private View tipView;
 	MultiChoiceResultsView resultsPanel;
	ViewAnimationBuilder popupAnimator;
	private QuizListItemsModel quizItems;
	/**
	 * Set inside showNextListTip. bindData runs from the superclass constructor, so this
	 * initializer runs after bindData returns. The tip is shown from posted runnables, so its true
	 * value is written later and is not reset here.
	 */
	public boolean resultsShown=false;
	View contentView;
	
	
    public ListQuizResultsPage(Context context,MultiChoiceController controller, LayoutInflater inflater, ViewGroup container,
    		int totalItems,int correctItems,String percentage,QuizListItemsModel items,int quizListSize,boolean showNext,float x,Runnable autoClick)
    {
        super(context,controller,inflater,container,totalItems,correctItems,percentage,items,quizListSize,showNext,x,autoClick);
    }

    @Override
    protected	int getLayoutId()
    {
        return R.layout.listQuizResults;
    }
    
    
    /**
     * Called from the QuizResultsPage constructor, so lookups use the already inflated root view,
     * but no subclass field initializer has run yet. The counts and the percentage string go
     * straight to the results panel. quizListSize and x are not used here.
     */
    @Override
    protected	void	bindData(QuizListItemsModel items,int totalItems,int correctItems,String percentage,int quizListSize,final boolean showNext,float x,final Runnable autoClick)
    {
    	
    	quizItems=items;
    	
    	
    	resultsPanel=(MultiChoiceResultsView)getRootView().findViewById(R.id.multiChoiceResults);
    	resultsPanel.setResults(items, correctItems,totalItems,percentage);    	
    	
    	((TextView)getBackButton()).setText(R.string.backButtonText);
    	
    	progressBar = (ProgressBar)getRootView().findViewById(R.id.progressBar);
    	 contentView=getRootView().findViewById(R.id.resultsContent);
		tipView=getRootView().findViewById(R.id.nextListTip);
		    	
    	// Fetches the stored result for this list and sets its total item count from the list
    	// metadata before calling GetTotalCorrectAnswers on it.
    	MultiChoiceGameResult result=ApplicationData.getInstance().GamesResults.getGameResultForList(items.ListsMetaData,false);
    	result.TotalGameItems=items.ListsMetaData.size;
    	result.GetTotalCorrectAnswers();
    	
    	showScoreMessage(totalItems);

    	// Runs when the panel's intro finishes. The inner post defers the list animation to a
    	// later main-thread message.
    	resultsPanel.playIntro(new Runnable() {
			
			@Override
			public void run() {
				 Handler h=new Handler();
					h.post(new Runnable() {
						
						@Override
						public void run() {
							// Animates the results list in from the bottom. The numbers are passed
							// to ViewAnimationBuilder unchanged.
							popupAnimator =new ViewAnimationBuilder(50,500,100,getRootView());
							popupAnimator.addView(getListView(), ViewAnimationBuilder.AnimationDirection.Bottom);
							popupAnimator.startAnimations();
							// The tip appears only for non-private lists, and only when the caller
							// asked for it through showNext.
							if (!items.ListsMetaData.isPrivateList())
							{
								if (showNext)
									showNextListTip();
							}
							// autoClick runs 600 ms after the list animation starts, on the same
							// Handler.
							h.postDelayed(autoClick,600);

						}
					});
			}
		});
    	
    	// Cached so setShareClickListener can attach a listener later. That method returns
    	// silently when the panel gives no share button.
    	shareButton=resultsPanel.getShareBtn();
    }


    @Override
    public 	ViewGroup 	getListView()
    {
        ListView listView = (ListView)getRootView().findViewById(R.id.resultsList);
        return listView;
    }

    @Override
    public View getBackButton()
    {
        return resultsPanel.getBackBtn(); 
    }
    
    @Override
    public View getRetakeButton()
    {
         return resultsPanel.getRetakeBtn();
    }

    /**
     * Fills and animates the tip. With no next list, it compares the list's level number with
     * AppConfig.numOfLevels to choose the last-level text.
     */
    final void showNextListTip()
    {
  		resultsShown=true;
		TextView title=(TextView)getRootView().findViewById(R.id.nextListTipTitle);
		TextView text=(TextView)getRootView().findViewById(R.id.nextListTipText);
		String titleText="";
		String tipText="";
		WordListsMetaDataModel listData=quizItems.ListsMetaData;
		if (listData.nextList==null)
		{
			// Stripping the digits from the type gives the group. Whatever LevelNames.removeSuffix
			// leaves must be accepted by Integer.parseInt, or a NumberFormatException escapes from
			// this method.
			String group=listData.type.replaceAll("\\d","");
			int levelType=Integer.parseInt(LevelNames.removeSuffix(listData.type,group));
			
			// Reaching the configured top level picks the last-level texts; any other level number
			// picks the generic level texts.
			if (levelType==AppConfig.numOfLevels)
			{
			
			 titleText=context.getString(R.string.lastLevelTipTitle);
			 tipText=context.getString(R.string.lastLevelTipText);	 
			}
			else
			{
			 titleText=context.getString(R.string.levelTipTitle);
			 tipText=context.getString(R.string.levelTipText);			
			}
			
			// String.replace swaps every literal % in the tip text for the category name.
			tipText=tipText.replace("%", LevelNames.getCategoryName(context,quizItems.ListsMetaData.type,group));
		}
		else
		{
			  titleText=context.getString(R.string.nextListTipTitle);
			  // The next-list value goes in as text through String.valueOf, so its string form is
			  // what appears in the tip.
			  tipText=context.getString(R.string.nextListTipText).replace("%",String.valueOf(quizItems.ListsMetaData.nextList));
		}
		 
		 title.setText(titleText);
		 text.setText(tipText);
		 View dismissButton=getRootView().findViewById(R.id.nextListTipButton);
		 dismissButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Dismissing only hides the tip; resultsShown stays true.
				tipView.setVisibility(View.GONE);							}
		});
		 
		 Utilities.RippleHelper.applyRippleStyle(context, dismissButton, Utilities.RippleHelper.RippleStyle.Card);
		 
		 // Posted to the tip view so the drop-in animation runs on a later main-thread pass. This
		 // local builder is separate from the popupAnimator field.
		 tipView.post(new Runnable() {
			
			@Override
			public void run() {
				ViewAnimationBuilder popupAnimator =new ViewAnimationBuilder(0,1000,500,getRootView());
				popupAnimator.setInterpolator(R.anim.interpolator);
				popupAnimator.addView(tipView, ViewAnimationBuilder.AnimationDirection.Top);
				popupAnimator.startAnimations();

			}
		});
    }

    @Override
    public void 	onResumed()
    {
    	
    }


	@Override
	public void showLoading() {

		// The two toggles mirror each other: loading shows the spinner and takes the results
		// content out of layout with GONE, and showResults reverses both.
		progressBar.setVisibility(View.VISIBLE);
		contentView.setVisibility(View.GONE);
	}

	@Override
	public void showResults() {
		
	    progressBar.setVisibility(View.GONE);
		contentView.setVisibility(View.VISIBLE);

	
	}

	public View getNextButton()
	{
		 return resultsPanel.getNextBtn();
	}
	public void setShareClickListener(View.OnClickListener listener)
	{
		if (shareButton==null)
			return;
		shareButton.setOnClickListener(listener);
	}

}
