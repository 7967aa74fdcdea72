/*
 * Makes a word in text clickable. A click sends an analytics event, stores the word as the current
 * dictionary search and then searches for it: directly on the dictionary screen when the context
 * is that activity, otherwise through SearchViewHelper. When drawn, the word has no underline and
 * can take the link color.
 */
package app.model;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.SearchViewHelper;
import com.elmerel.dictionary.activities.DictionaryActivity;

import app.R;

public class WordClickableSpan extends ClickableSpan 
{
	protected String _clicked;
	protected String _type;
	String _languageToRemove;
	Context _context;
	boolean _withClickableColor;

	/**
	 * Passes an empty type, so the analytics event is still sent, and "L2" as the language to
	 * remove.
	 */
	public WordClickableSpan(String clicked, Context context) 
	{
		this(clicked, context, "", "L2", true);
	}

	public WordClickableSpan(String clicked, Context context, String type, String languageToRemove)
	{
		this(clicked, context, type, languageToRemove, true);
	}
	
	public WordClickableSpan(String clicked, Context context, String type, String languageToRemove,  boolean withClickableColor) 
	{
		super();
		_clicked = clicked;
		_context = context;
		_type = type;
		_languageToRemove = languageToRemove;
		_withClickableColor = withClickableColor;

	}

	
	@Override
	public void onClick(View view)
	{
		Log.d("[MyClickableSpan]", "clicked on the word '" + _clicked + "'");
		sendGoogleAnalyticsEvent();
		// Stored before the search starts, so the search code it triggers can read the current
		// word.
		ApplicationData.getInstance().currentDictionrySearch = _clicked;
		if (_context instanceof DictionaryActivity)
		{
			DictionaryActivity caller = (DictionaryActivity) _context;
			caller.searchFromCaller(_clicked, true, true, _languageToRemove, _type);
		}
		else
		{
			SearchViewHelper.startDictionarySearch(_clicked, view, _context, _type);
		}
	}

	protected void sendGoogleAnalyticsEvent()
	{
		// A null type skips both the event and the reverse-translate tip counter.
		if(_type != null)
		{
			AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.wordClick, AnalyticsTracker.EventNames.wordClickTypePrefix + _type, AnalyticsTracker.ActionNames.clickedWordPrefix+_clicked);
			SharedPrefsHelper.incrementReverseTranslateTip();
		}
	}
	
	@Override
	public void updateDrawState(TextPaint ds)
	{
		ds.setUnderlineText(false);
		if(_withClickableColor)
		{
			// The context must be non-null here, because the color is read from its resources.
			ds.setColor(_context.getResources().getColor(R.color.linkColor));
		}
	}
}
