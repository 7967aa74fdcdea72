/*
 * Base presenter that exposes one QuizItemModel's fields to quiz views. Subclasses refine
 * getAnswerText. Sound playback is tracked, then handed to Utilities along with the listModel
 * lifecycle and the caller's listener.
 */
package app.quiz2;

import android.content.Context;

import app.config.TriState;
import app.contracts.Lifecycle;
import app.quiz.view.QuizCallback;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.utilities.Utilities;

import java.util.List;

public abstract class QuizItemPresenter2 extends ActivityHelper  implements QuizCallback {
 
	protected Lifecycle listModel;
	protected Context context;
	protected boolean isMyZone;
	public QuizItemModel item;
	
	public QuizItemPresenter2(Lifecycle listModel, Context context, QuizItemModel item, boolean isMyZone) {
		super();
		this.listModel = listModel;
		this.context = context;
		this.item = item;
		this.isMyZone = isMyZone;
		 
	}
	public void playSound(Utilities.SoundPlaybackListener listener) {
		// An item with an empty SoundURL is neither tracked nor played.
		if (item.SoundURL.equals(""))
			return;
		((BaseActivity) context).trackEventWithLabel(AnalyticsTracker.EventNames.playSoundClick, item.Title);
		// The context must be a BaseActivity for the tracking cast above.
		Utilities.playSound(context, item.SoundURL, listModel, listener);	
	}
	public String getImageUrl() {
		return item.ImageURL;		
	}
	public boolean isExpected() {
		return  item.ItemResult.IsExpected;		 
	}
	public boolean isPersonalWord2() {
		// This checks the logged user's personal words by the item's MelingoID.
		return ApplicationData.getInstance().getUserDetails().isPersonalWord(item.MelingoID);
	}
	public TriState getLastAnswer() {
		return  item.LastAnswerResult;		
	}
	public String getSoundUrl() {
		return item.SoundURL;		
	}
	public String getTitle() {
		return item.Title;		
	}
	public String getAnswerText(boolean fix) { 
		// The correct answer is returned only when fix is true and CorrecttAnswer is set. For
		// example, fix true with a null CorrecttAnswer still yields the translation text.
		if (!fix || item.CorrecttAnswer == null)
			return item.getTranslationText();
		else
			return item.CorrecttAnswer;
	}
	public List<String> getUsageExamples() {	
		return item.UsageExamplesList;
	}

}
