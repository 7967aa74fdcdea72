/*
 * Drives a multiple-choice quiz screen. It owns a QuizListPresenter (quizState, which also serves
 * as the question provider) and swaps fragments into quizFragmentContainer as the presenter
 * advances. It uses a QuizCardFragment per question, a QuizHostFragment for the post-game item and
 * a HeaderFragment when no item is returned. The next button, login returns and rate-us callbacks
 * all lead into onNextClicked, which reloads on first use, replays a deferred showItem after a
 * pause, or resumes the current fragment. checkAccessAndStart uses login and connectivity state to
 * decide whether to show a dialog or clear the static controlsEnabled flag. close unregisters the
 * connectivity observer and stops pending posted work from replacing fragments.
 */
package com.weltevex.views;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.AdBanner;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.LoginOptionsView;
import com.weltevex.activities.QuizTabActivity;
import app.account.ui.HeaderFragment;
import app.config.NavigationTarget;
import app.dialogs.MessageDialog;
import app.dialogs.RateUsDialog;
import app.fragments.QuizCardFragment;
import app.fragments.QuizHostFragment;
import app.quiz.view.QuizHost;
import app.quiz.view.QuizListView;
import app.quiz.view.QuizMarker;
import app.quiz.view.QuizQuestionView;
import app.quiz2.QuizListPresenter;
import app.R;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

public class MultiChoiceController  implements QuizHost,QuizListView{	 

	private Context context;
	protected Handler handler;
	LinearLayout container;
	Fragment currentFragment;
	public Button nextButton;
	private QuizItemModel currentItem;
	private QuizQuestionView itemProvider;
	/**
	 * Set by close. Posted showItem work and showQuizFragment return early once it is true.
	 */
	public boolean closed;
	public boolean canShowExitDialog;
	/**
	 * Handed to the next QuizCardFragment built by loadCurrentItem and then cleared. It is set by
	 * push or quick starts and by restoreState.
	 */
	private	boolean needsReload;
	/**
	 * Set when a posted showItem fires while paused, so the next onNextClicked calls
	 * showItem(null) instead of resuming.
	 */
	private boolean pendingNext;
	private FragmentManager fragmentManager;
    private ProgressBar progressBar;
    public QuizListPresenter quizState;
    private boolean started;
    private boolean paused;
    private AdBanner sessionTracker;
    private QuizMarker callback;
    /**
     * Refreshed from Utilities.hasObservers() on every connectivity notification. isConnected
     * reads it, and the results page uses that to decide whether to play sounds.
     */
    private boolean connected;
    private Observer connectivityObserver;
    private boolean quickStart;

	 
    /**
     * Static, so one enable flag is shared by every controller instance.
     */
    private static boolean controlsEnabled;

    

    /**
     * Sends a screen view named from the word list type before advancing.
     */
    private View.OnClickListener nextClickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
				AnalyticsTracker.sendScreenView(itemProvider.getWordList().type+"Question");
				onNextClicked();
		}
	};

	/**
	 * Unless fromPush is set, access is checked at once. With quickStart it also logs analytics
	 * and may add a first-time currency grant, depending on the list kind.
	 */
	public MultiChoiceController(FragmentManager manager,int controllerId,Context context,Button nextButton,LinearLayout container,QuizListItemsModel items,QuizMarker callback,boolean fromPush,boolean quickStart,AdBanner adTracker)
	{
		started=false;
		needsReload=false;
		connected=Utilities.hasObservers();
        Utilities.addObserver(connectivityObserver=new Observer() {
			
			@Override
			public void update(Observable arg0, Object arg1) {
				
				connected=Utilities.hasObservers();
				
			}
		});
		
		this.context=context;
		this.fragmentManager=manager;
		
		if (context instanceof Activity)
	       if (container==null)
	        ((Activity)context).finish();
	
		this.handler=new Handler();
		this.container=container;
         progressBar = (ProgressBar)container.findViewById(R.id.progressBar);
         this.callback=callback;
		quizState=new QuizListPresenter(this, controllerId, context,items, fromPush, quickStart);
		this.itemProvider=quizState; 
		this.sessionTracker=adTracker;
		this.nextButton=nextButton;
		// Must come after the presenter is created, because setControlsEnabled reads
		// quizState.quizList2.
		setControlsEnabled(true);
		
		if (nextButton!=null)
		 nextButton.setOnClickListener(nextClickListener);
		this.quickStart=quickStart;
		 
		 // Push launches skip the access check here. needsReload is then true and is handed to the
		 // first card that loadCurrentItem builds.
		 if (!fromPush)
		 {
             checkAccessAndStart();
		 }
		 
		 this.needsReload=fromPush||quickStart;

		 if (quickStart)
		 {
		 if (items.ListsMetaData.isPrivateList())
		 {
			 AnalyticsHelper.logEvent("PlayPersonalList",null);
			 AnalyticsHelper.setPersonalGameTopic(true);
		 }
		 else
			 if(items.ListsMetaData.isQuickQuizList())
			 {
		    
				 if (!SharedPrefsHelper.getBooleanOrDefault("PREF_USER_PLAY_QUICK_QUIZ_GAME",false))
				 {
					 DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_GrammarGameFirstTimeGrant);
		          
				 }
				 
				AnalyticsHelper.logEvent("OpenGrammarQuizes",null);
				AnalyticsHelper.setQuickQuizTopic(true);

			 }
			 else
			 if (items.ListsMetaData.isLearnWordsList())
			 {
				 
				 // The vocab grant happens once: the pref is written right after the delta is
				 // added, so later quick starts skip it.
				 if (!SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_PLAYED_VOCAB_GAME", false)) {
					 
					 
					 DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_VocabGameFirstTimeGrant);
					 SharedPrefsHelper.putBoolean("PREF_USER_HAS_PLAYED_VOCAB_GAME", true);
				 }
			 }
			 
		 }
	}
	
	
	/**
	 * Builds the presenter from an explicit word list. replayFail or fromPush skip the access
	 * check, and this constructor writes no analytics or grants.
	 */
	public MultiChoiceController(FragmentManager manager,QuizListItemsModel items,WordListsMetaDataModel wordList,int controllerId,Context context,Button nextButton,LinearLayout container,QuizMarker callback,boolean replayFail,boolean fromPush,boolean quickStart,AdBanner adTracker)
	{
		started=false;
		needsReload=false;
		connected=Utilities.hasObservers();
        Utilities.addObserver(connectivityObserver=new Observer() {
			
			@Override
			public void update(Observable arg0, Object arg1) {
				
				connected=Utilities.hasObservers();
				
			}
		});
		this.context=context;
		this.fragmentManager=manager;
		
		this.handler=new Handler();
		this.container=container;
         progressBar = (ProgressBar)container.findViewById(R.id.progressBar);
         this.callback=callback;
		quizState=new QuizListPresenter(this, items, wordList,controllerId, context);
		this.itemProvider=quizState; 
		this.sessionTracker=adTracker;
		this.nextButton=nextButton;
		this.quickStart=quickStart;
		setControlsEnabled(true);
		if (nextButton!=null)
		nextButton.setOnClickListener(nextClickListener);
		
		needsReload=fromPush||quickStart;
		
		if (replayFail||fromPush)
			return;
		
            checkAccessAndStart();
		
		
	}

    /**
     * Returns false when it has shown the exit dialog, so the caller should not close yet, and
     * true otherwise. The dialog appears only while canShowExitDialog is set, for a logged-in user
     * on a question card of a non-quick-quiz list, and the card is paused while it is open.
     * Confirming or cancelling the dialog finishes the activity; the cancel button resumes the
     * card.
     */
    public boolean confirmExit()
	{
		if (canShowExitDialog&&!quizState.quizList2.ListsMetaData.isQuickQuizList() )
		{
		if (currentFragment!=null&&currentFragment instanceof QuizCardFragment&&ApplicationData.getInstance().getUserDetails().isLoggedInUser())
		{
			currentFragment.onPause();
		MessageDialog md=	new MessageDialog(context, null, context.getString(R.string.exitDialogMessage),
				new MessageDialog.ButtonAction[] {
				new MessageDialog.ButtonAction(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						((Activity)context).finish();
					}
				},context.getString(R.string.exitDialogConfirm)),
				new MessageDialog.ButtonAction(new View.OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
					  if (currentFragment!=null)
						  currentFragment.onResume();
					}
				},context.getString(R.string.exitDialogCancel),true,true)});
			md.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					((Activity)context).finish();
					
				}
			});
			md.show();
		 return false;
		}
		}
		return true;
	}

    /**
     * Builds the header fragment but does not commit it; callers add it in their own transaction.
     * It reads the first dictionary item's title, so that list must not be empty.
     */
    private void showHeaderFragment()
    {
   
    	currentFragment=new HeaderFragment();
    	
    	final String title=quizState.quizList2.ListDictionaryItem.get(0).Title;
    	((HeaderFragment)currentFragment).setListener(new LoginOptionsView.TrackingEventProvider() {
			
			@Override
			public LoginOptionsView.TrackingEvent getRegistrationEvent() {
				return  new LoginOptionsView.TrackingEvent(AnalyticsTracker.ScreenNames.quizHeader,AnalyticsTracker.EventNames.registration,title);
			}
			
			@Override
			public LoginOptionsView.TrackingEvent getLoginEvent() {
				return new LoginOptionsView.TrackingEvent(AnalyticsTracker.ScreenNames.quizHeader,AnalyticsTracker.EventNames.login,title);
			}
			
			@Override
			public LoginOptionsView.TrackingEvent getGuestEvent() {
				return   new LoginOptionsView.TrackingEvent(AnalyticsTracker.ScreenNames.quizHeader,AnalyticsTracker.EventNames.guest,title);
			}
		});
    	
    	Bundle arguments = new Bundle();
        arguments.putString("HeaderKey", context.getString(R.string.quizHeaderTitle));

        currentFragment.setArguments(arguments);
    }

    /**
     * Outcomes in order. A visible preview dialog, a quick start or a quick-quiz list disables
     * controls and stops. A logged-in user who is offline gets an offline notice, and controls
     * keep their value. A guest who is online gets a login prompt whose button opens the login
     * screen. A logged-in user online, or a guest offline, falls through and disables controls.
     */
    private void checkAccessAndStart()
    {
        if ((context instanceof QuizTabActivity && ((QuizTabActivity)context).previewDialogVisible)||quickStart)
        	    	{
        	    		setControlsEnabled(false);
        	    		return;
        	    	}

        if (quizState.quizList2!=null&&quizState.quizList2.ListsMetaData.isQuickQuizList())
        {
     	    setControlsEnabled(false);
        	return;

        }
        
			
			
	    if (ApplicationData.getInstance().getUserDetails().isLoggedInUser())
	    {
	    	if (!Utilities.isConnected())
	    	{
	    		
				MessageDialog.ButtonAction[] actions = {
						new MessageDialog.ButtonAction(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								
							}
						}, context.getResources().getString(R.string.offlineDialogButton))};

				
				Utilities.showMessageDialog(context,context.getString(R.string.offlineDialogMessage), actions);
	    		return;
	    	}
	    }
	    else
	    {
	    	
	    	
	    	if (Utilities.isConnected())
	    	{
				
		    	  MessageDialog.ButtonAction[] actions = {
		                  new MessageDialog.ButtonAction(null, context.getString(R.string.loginDialogCancel)),
		                  new MessageDialog.ButtonAction(new View.OnClickListener() {
		              		
		              		@Override
		              		public void onClick(View paramView) {
		              			IntentNavigator.startActivity(NavigationTarget.LoginDialogActivity,context);
		              			 
		              		}
		              	}, context.getString(R.string.loginDialogButton),false, null,true,true)
		          };

					Utilities.showMessageDialog(context,null,context.getString(R.string.loginDialogMessage), true, actions);
	       
	    	return;
	    	
	    	}
	    }
	    
	      setControlsEnabled(false);
    }
    /**
     * Three paths. The first call only marks the quiz started and reloads the presenter. Later, an
     * item deferred by a paused showItem is shown now. Otherwise, if a fragment exists and the
     * host reports more items, a detached fragment is reattached with hints on and needsReload
     * cleared; then the presenter and the fragment resume.
     */
    private void onNextClicked()
    {
    	  boolean moreItems = hasMoreItems();
    	  
    	  
    	  if (!started)
    	  {
    		  started=true;
    		  quizState.reload();
    	  }
    	  else
    		  if (pendingNext)
    		  {
    			
    			  showItem(null);
    		  }
    		  else
    		  {
    			  
           		 if (currentFragment!=null&&moreItems)
        		 {
                 if (currentFragment.isDetached())
                 {
        		 FragmentTransaction tr = fragmentManager.beginTransaction();

                 tr.attach(currentFragment);
                 tr.commitAllowingStateLoss();
     			if (currentFragment instanceof QuizCardFragment)
    				 ((QuizCardFragment)currentFragment).showHints=true; 

                 needsReload=false;
                 }
                 
                 quizState.onResume();
           		 currentFragment.onResume();
        		}
    		  }
    }
    /**
     * Marks the controller paused so that posted showItem work defers itself. The presenter is
     * told through its onStart, and the fragment is paused, only when a fragment exists.
     */
    public void onPause()
    {
    	paused=true;
        if (currentFragment==null)
            return;

        quizState.onStart();
        currentFragment.onPause();

    }
    
    /**
     * Clears paused before calling onNextClicked so a deferred item can now be shown. The context
     * must be a BaseActivity.
     */
    public void   onLoginReturn()
    {
    	((BaseActivity)context).setAnalyticsAction(AnalyticsTracker.EventNames.loginReturn);
    	paused=false;
    	onNextClicked();
         
    }
    
	public void saveState(Bundle bundle)
	{
		quizState.onCreate(bundle);
	}
	
	/**
	 * False when there is no presenter; otherwise the presenter's answer on returning to the list.
	 */
	public boolean isReady()
	{
		return quizState!=null?quizState.canReturnToList():false;
	}
	
	/**
	 * The visible path builds a card for the presenter's next question, commits it, hides the
	 * progress bar after 600 ms and loads an ad. If the rate-us dialog shows, previewDialogVisible
	 * is set so checkAccessAndStart disables controls. The dialog's callback clears the flag and
	 * continues through onLoginReturn.
	 */
	public void	showQuizFragment(final boolean fromList, boolean isVisible){
	

		 if (closed)
			 return;

		 if (isVisible)
		 {
		currentFragment=new QuizCardFragment(this,(QuizItemModel)quizState.nextQuestion(),itemProvider,fromList,false);
        FragmentTransaction tr = fragmentManager.beginTransaction();
        tr.replace(R.id.quizFragmentContainer, currentFragment);
        tr.commitAllowingStateLoss();


        new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				progressBar.setVisibility(View.GONE);
			}
		}, 600);
        sessionTracker.loadAd();
        
        if (RateUsDialog.showIfEligible(context, quizState.quizList2.ListsMetaData.isQuickQuizList()?"quickquizzes":"vocab",new Runnable() {
			
			@Override
			public void run() {
				 if (context instanceof QuizTabActivity)
				    	((QuizTabActivity)context).previewDialogVisible=false;
				
				 onLoginReturn();
			}
		}))
		{
		    if (context instanceof QuizTabActivity)
		    	((QuizTabActivity)context).previewDialogVisible=true;
		}

		 }
        else
        {
       
                // isVisible is false on this branch, so a post-game fragment always receives
                // setHidden(false).
                if (currentFragment instanceof QuizHostFragment)
                	((QuizHostFragment)currentFragment).setHidden(isVisible);
                
        }
		 
	}

	public ArrayList<Runnable> getPendingActions()
	{
		return quizState.getRunnables();
	}
	
	/**
	 * Forces the next card built by loadCurrentItem to reload. The bundle goes to the presenter's
	 * onSaveState.
	 */
	public void restoreState(Bundle bundle)
	{
		Log.d("multichoiceView","restore");
		needsReload=true;
		quizState.onSaveState(bundle);
	}
	
	public void resumeFragment()
	{
        if (currentFragment!=null)
        	currentFragment.onResume();
           		 
	}

	/**
	 * Does nothing for quick-quiz lists, so the shared flag keeps whatever value it already had.
	 */
	public synchronized void setControlsEnabled(boolean isEnabled) {

		if (quizState.quizList2!=null&&quizState.quizList2.ListsMetaData.isQuickQuizList())
		{
			return;
		}
		
		controlsEnabled=isEnabled;
	}
	
    public void setConnected(boolean connected) {
		this.connected = connected;
	}
    public boolean isConnected()
    {
    	return connected;
    }

	public void showItem(final QuizItemModel result)
	{
		// Waits 750 ms after a result marked IsExpected and 100 ms otherwise. For example,
		// showItem(null) from onNextClicked waits 100 ms.
		int delayTime = 100;
		if (result != null && result.ItemResult.IsExpected)
			delayTime = 750;

		handler.postDelayed(new Runnable() {

			@Override
			public void run() {

				if (closed)
					return;

				// When paused, the request is remembered and dropped here. onNextClicked replays
				// it with showItem(null) once the controller is unpaused.
				if (paused) {
					pendingNext = true;
					return;
				}
				else
				 pendingNext = false;
				Object question=quizState.nextQuestion();
			    currentItem= question instanceof QuizItemModel ? (QuizItemModel) question: null;

				boolean startAnimation = true;
				// An ad is loaded when the presenter's position reaches 5.
				if (quizState.position == 5 && sessionTracker != null)
					sessionTracker.loadAd();

				// Card and post-game fragments replace without animation. Only the header
				// fragment, chosen when no item is returned, gets the enter and exit animations.
				if (currentItem != null) {
					String action = "VocabBuilderQuestion";

					if (quizState.getWordList().isQuickQuizList())
						action = "QuickQuizQuestion";

					// an item with MelingoID -999 stands for the post-game page
					if (currentItem.MelingoID != -999) {
						AnalyticsTracker.sendScreenView(action + "Question");
						currentFragment = new QuizCardFragment(MultiChoiceController.this, currentItem, quizState, false, false);
					} else {
						AnalyticsTracker.sendScreenView(action + "PostGame");
						currentFragment = new QuizHostFragment(context, MultiChoiceController.this, quizState.quizList2, quizState.getCurrentIndex());
					}
					startAnimation = false;
				}
				else {
					showHeaderFragment();
				}

				FragmentTransaction tr = fragmentManager.beginTransaction();

				if (startAnimation)
					tr.setCustomAnimations(R.anim.enterAnimation, R.anim.exitAnimation);

				tr.replace(R.id.quizFragmentContainer, currentFragment);
				tr.commitAllowingStateLoss();


			}
		}, delayTime);
	}

	@Override
	public void refreshList() {
		 

	}

	@Override
	public boolean hasMoreItems() {
		 if (currentFragment==null)
			 return false;

		 // Returns false until a fragment exists. After that it defers to the context, which must
		 // implement QuizListView.
		 return ((QuizListView)context).hasMoreItems();
	}

	@Override
	public void showContent() {
		quizState.loadItems();

	}

	@Override
	public void showItems(QuizListItemsModel paramQuizListItemsModel) {

		

	}

	@Override
	public void showLoadError() {
         // A load error is answered by asking the presenter to load the lists again.
         quizState.loadLists();  
	}
	
	/**
	 * Unregisters the connectivity observer and sets closed so that pending posted work stops. The
	 * analytics category and action follow the list kind: private lists map to MyZoneQuiz, quick
	 * quizzes to QuickQuiz and all others to Vocabulary Builder.
	 */
	public void close()
	{
    	Utilities.removeObserver(connectivityObserver);
		
    	closed=true;

        AnalyticsTracker.sendEvent(quizState.getWordList().isPrivateList()?"MyZoneQuiz"
                : quizState.getWordList().isQuickQuizList()?"QuickQuiz":"Vocabulary Builder",
                quizState.getWordList().isPrivateList()?"MyZoneQuizClosed"
                : quizState.getWordList().isQuickQuizList()?"QuickQuizClosed":"VocabQuizClosed",AnalyticsTracker.ActionNames.multiChoiceClosed+", "+
                quizState.getWordList().getName(false)+", "+quizState.getWordList().type);
	}
	
	public boolean isPaused() {
		return paused;
	}


	public void finishQuiz() {
		quizState.exitQuiz();		
	}
	
	public synchronized boolean  areControlsEnabled() {
		return controlsEnabled;
	}

	/**
	 * Only a post-game fragment has a presenter to stop; other fragments are ignored.
	 */
	public void refreshPostGame() {
		if (currentFragment!=null&&currentFragment instanceof QuizHostFragment)
                ((QuizHostFragment)currentFragment).stopPresenter();
	}
	
	
	/**
	 * When the view becomes hidden while controls are enabled, access is checked again, which may
	 * show a dialog or disable controls.
	 */
	public void	onVisibilityChanged(boolean isVisible)
	{
		if(!isVisible&&areControlsEnabled())
           checkAccessAndStart();
	}

	/**
	 * Immediate form of showItem, with no pause or closed check. Position 0 with an unstarted item
	 * animates the first card. needsReload is handed on once and then cleared. A failing commit is
	 * logged to analytics and printed rather than thrown.
	 */
	public void		loadCurrentItem()
	{
		  Object currentQuestion = quizState.nextQuestion();
		  currentItem= currentQuestion instanceof QuizItemModel?  (QuizItemModel)currentQuestion : null;
	        
	        if (currentItem!=null)
	        {


	        	boolean needsAnimation=quizState.position==0&&!currentItem.ItemResult.IsStarted;

	        	if (currentItem.MelingoID!=-999)
	        		currentFragment=new QuizCardFragment(MultiChoiceController.this,currentItem, quizState,needsAnimation,needsReload);
	        	else
	        		currentFragment=new QuizHostFragment(context, MultiChoiceController.this,quizState.quizList2,quizState.getCurrentIndex());
	        }
	        else
	        	showHeaderFragment();

            needsReload=false;

			try
		    {

	        FragmentTransaction tr = fragmentManager.beginTransaction();
	        tr.replace(R.id.quizFragmentContainer, currentFragment);
	        tr.commitAllowingStateLoss();
		   }
		    catch(Exception ex)
		      {
		    	AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex );
		    	ex.printStackTrace();
		      }

	}


  
}
