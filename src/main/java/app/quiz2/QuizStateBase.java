package app.quiz2;

import android.content.Context;
import android.os.Bundle;

import app.quiz.view.QuizCallback;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Minimal quiz state holding the list, the current position and the item count. Its lifecycle
 * hooks are empty. The constructor runs init before setQuizList, and init never touches quizList.
 */
public class QuizStateBase  extends ActivityHelper implements QuizCallback {
	/**
	 * The placeholder item is replaced only by code outside this class.
	 */
	QuizItemModel currentItem;
	public int position;
	public QuizListItemsModel quizList;
	public int itemCount;
	public boolean loaded = false;
	protected boolean finished;
	
	
	public Context context;	
 	
	public QuizStateBase(QuizListItemsModel quiz, 
						int buttonType, Context caller, QuizCallback presenter ) {
			super();


		init(buttonType, caller, presenter);   
		setQuizList(quiz); 
	}
	private void init(int buttonType, Context caller, QuizCallback presenter) {
		this.currentItem = new QuizItemModel();
		// placeholder item id used until a real item is set
		currentItem.MelingoID = -999; 
		position = 0;
		// finished starts true.
		finished = true;
		this.context = caller;
	}
	public void onCreate(Bundle b) {
		
	}
	public void onStart() {
		
	}
	public void onResume() {
		
	}
	public void onSaveState(Bundle b) {
		
	}
	public ArrayList<Runnable> getRunnables() {
		return new ArrayList<Runnable>();
	}
	public boolean setQuizList(QuizListItemsModel currentList) {   
		quizList = currentList; 
		loaded = true; 
		// A null list or a null item collection gives a count of 0, otherwise the collection's
		// size. loaded becomes true and the method returns true in both cases.
		this.itemCount = quizList!= null && quizList.ListDictionaryItem != null? quizList.ListDictionaryItem.size(): 0;
		
		return true;
	}
}
