/*
 * Base for quiz results screens. The constructor stores the context and controller, inflates the
 * layout from getLayoutId and then calls bindData, so subclasses fill their views before their own
 * constructor body or field initializers run. Subclasses supply the list, back and retake views
 * and the loading and results toggles; showScoreMessage is shared by all of them.
 */
package com.weltevex.views;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.utilities.Utilities;

public abstract class QuizResultsPage {



    private View rootView;
    protected MultiChoiceController controller;
	protected	Context context;

    public QuizResultsPage(Context context,MultiChoiceController controller, LayoutInflater inflater, ViewGroup container,
    		int totalItems,int correctItems,String percentage,QuizListItemsModel items,int quizListSize,boolean showNext,float x,Runnable autoClick)
    {
    	this.context=context;
        // getLayoutId is called during construction, so it must not depend on subclass fields.
        rootView = inflater.inflate(getLayoutId(), container, false);
        this.controller=controller;
        // controller is assigned first because bindData may call showScoreMessage, which reads
        // controller.isConnected().
        bindData( items,totalItems,correctItems,percentage,quizListSize,showNext,x,autoClick);
    }

    public final View getRootView()
    {
        return rootView;
    }

    protected abstract int getLayoutId();

    protected abstract void bindData(QuizListItemsModel items,int totalItems,int correctItems,String percentage,int quizListSize,boolean showNext,float x,Runnable autoCkick);

    public abstract ViewGroup getListView();

    public abstract View getBackButton();
    public abstract View getRetakeButton();
    public abstract void  onResumed();

	public abstract void showLoading();

	public abstract void showResults();
	 

	/**
	 * Picks a sound by score: 100 or more gives victory, 80 to 99 gives minor_victory, below 50
	 * gives loser, and 50 to 79 plays nothing. For example, a score of 85 plays minor_victory. The
	 * sound plays on a later main-thread message, and only while the controller reports a
	 * connection.
	 */
	protected void showScoreMessage(int score)
	{
		 String mediaName=null;
		 if (score>=100)
			 	mediaName="victory";
		 else
			 if (score>=80)
				 mediaName="minor_victory";
			 else
				 if(score<50)
					 mediaName="loser";
		  
			 if (mediaName!=null&& controller.isConnected())
				{
					final String finalName = mediaName;
			
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							Utilities.playRawSound(context, finalName, false, null);
						}
					});
			
				}
	}
   
	
}
