/*
 * Picks and builds a single teaser view from three creators: image game, quiz and personal word
 * lists. The choice is a weighted random draw over weights taken from the server settings, and it
 * is retried with other types when the chosen creator has nothing ready. The singleton is created
 * when the class loads, so the application instance and its serverSettings must exist before first
 * access. It observes login changes; on each change it resets the creators' caches and notifies
 * its own observers with "NEED_TO_UPDATE_TEASER".
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.view.View;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;
import app.config.GameType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class TeaserManager implements Observer {
	private static TeaserManager INSTANCE = new TeaserManager();

	private ImageGameTeaserCreator imageGameTeaser = new ImageGameTeaserCreator(new TeaserHelper());
	private PersonalQuizTeaserCreator wordTeaser = new PersonalQuizTeaserCreator(new TeaserHelper());
	private OfflineQuizTeaserManager quizTeaser = new OfflineQuizTeaserManager(new TeaserHelper());
	
	private WeightedTeaser[] teaserWeights;
	
	private TeaserObservable teaserObservable = new TeaserObservable();

	/**
	 * All three creators share one helper. Each one starts loading its first teaser here, so a
	 * teaser can be ready by the first draw.
	 */
	private TeaserManager() {
		teaserWeights = BritannicaAppliction.getInstance().serverSettings.Config_Quizzes_Teasers_Weights;

		TeaserHelper helper = new TeaserHelper();
		imageGameTeaser = new ImageGameTeaserCreator(helper);
		wordTeaser = new PersonalQuizTeaserCreator(helper);
		quizTeaser = new OfflineQuizTeaserManager(helper);
		
		wordTeaser.preloadTeasers(BritannicaAppliction.getInstance());
		quizTeaser.createTeasers();
		imageGameTeaser.loadRandomTeaser();
		
		LoginHelper.addLoginObserver(this);
	}
	
	public static class TeaserHelper {
		// Private constructor: only TeaserManager can hand this out
		// to the teaser creators.
		
		private TeaserHelper() {
		}
	}
	
	/**
	 * When a teaser is ready it is bound and the next one is loaded. Otherwise a load is requested
	 * and null is returned, so createTeaserView tries another type. The letters are shown only in
	 * the non-light version.
	 */
	private View buildImageGameTeaser(Context context, TeaserRenderer renderer, boolean lightVersion, String source) {
		View root = null;
		if (imageGameTeaser.hasTeaser()) {
			ImageGameTeaserCreator.TeaserView teaserHolder = renderer.createImageGameHolder(lightVersion);
			imageGameTeaser.createTeaser(context, !lightVersion /*show letters*/, source).bindView(teaserHolder);
			imageGameTeaser.loadRandomTeaser();
			
			root = teaserHolder.getView();
		} else {
			imageGameTeaser.loadRandomTeaser();
		}
		
		return root;
	}
	
	/**
	 * Same pattern as the image teaser: createTeaser prepares the next quiz teaser for this game
	 * type whether or not one was shown.
	 */
	private View buildQuizTeaser(Context context, GameType gameType, TeaserRenderer renderer, String source) {
		View root = null;
		if (quizTeaser.hasTeaser(gameType)) {
			OfflineQuizTeaserManager.TeaserView teaserHolder = renderer.createQuizHolder();
			quizTeaser.createTeaserFor(gameType, source).bind(context, teaserHolder);
			quizTeaser.createTeaser(gameType);
			
			root = teaserHolder.getView();
		} else {
			quizTeaser.createTeaser(gameType);
		}
		return root;
	}
	
	/**
	 * After the controller is attached, changeTeaser rotates to the next teaser for this action;
	 * with nothing ready, tryLoadTeaser starts a load and null is returned.
	 */
	private View buildWordTeaser(Context context, TeaserRenderer renderer, String action, String source, String gameChanged) {
		View root = null;
		if (wordTeaser.hasTeaser(action)) {
			PersonalQuizTeaserCreator.TeaserViewController teaserViewController = wordTeaser.createViewController(context, action, source, gameChanged, true);
			PersonalQuizTeaserCreator.TeaserView teaserHolder = renderer.createWordHolder();
			
			teaserViewController.attach(context, teaserHolder);
			root = teaserHolder.getView();
			
			wordTeaser.changeTeaser(context, action);
		} else {
			wordTeaser.tryLoadTeaser(context, action);
		}
		return root;
	}
	
	public static TeaserManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Returns QuickQuizzes when the array is null, empty or all weights are zero. Entries with
	 * weight zero are never picked. Example: weights QuickQuizzes 3, Vocabulary 0, LookUps 2 give
	 * a sum of 5; a draw of 3 reaches 0 at QuickQuizzes, and a draw of 4 passes through it and
	 * reaches -1 at LookUps.
	 */
	private TeaserType pickTeaserType(WeightedTeaser[] src) {
		int weightSum = 0;
		if (src != null) {
			for (WeightedTeaser item : src) {
				weightSum += item.weight;
			}
		}
		
		if (weightSum == 0) {
			return TeaserType.QuickQuizzes; // no weights, return default
		}
		
		int index = -1;
		int rnd = Utilities.randomInt(1, weightSum);
		for (int i = 0; i < src.length; ++i) {
			int w = src[i].weight;
			rnd -= w;
			if (rnd <= 0 && w != 0) {
				index = i;
				break;
			}
		}
		
		// teaserType must equal an enum constant name, or valueOf throws.
		return TeaserType.valueOf(src[index].teaserType);
	}
	
	/**
	 * With no types given, src itself is returned. Otherwise a new array holds the remaining
	 * items; matching uses WeightedTeaser.equals, which compares only teaserType.
	 */
	private WeightedTeaser[] excludeTeaserTypes(WeightedTeaser[] src, TeaserType[] types) {
		WeightedTeaser[] result = src;
		
		if (types != null && types.length != 0) {
			List<WeightedTeaser> itemsLeft = new ArrayList<WeightedTeaser>(Arrays.asList(src));
			
			for (WeightedTeaser item : src) {
				for (TeaserType type : types) {
					if (item.teaserType.equals(type.name())) {
						itemsLeft.remove(item);
						break;
					}
				}
			}
			
			result = itemsLeft.toArray(new WeightedTeaser[itemsLeft.size()]);
		}
		
		return result;
	}
	
	public void addObserver(Observer observer) {
		teaserObservable.addObserver(observer);
	}
	
	public View createTeaserView(Context context, TeaserRenderer renderer, String source, String action) {
		View root = null;
		TeaserType lastExcludedType = null;
		
		// With no server weights, the only candidate is QuickQuizzes with weight 1.
		WeightedTeaser[] src = BritannicaAppliction.getInstance().serverSettings.Config_Quizzes_Teasers_Weights;
		teaserWeights = src;
		if (src == null) {
			src = new WeightedTeaser[] { new WeightedTeaser(TeaserType.QuickQuizzes.name(), 1) };
		}
		
		if (!ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
			// Logged-out users never get the Mistakes or Favorites teasers.
			src = excludeTeaserTypes(src, new TeaserType[] { TeaserType.Mistakes, TeaserType.Favorites });
		}
		
		// Each pass drops the type tried on the previous pass, so the candidates shrink until a
		// view is built or none are left. The analytics event is sent for every type tried, before
		// it is known whether a view was built.
		do {
			TeaserType[] excluded = null;
			if (lastExcludedType != null) {
				excluded = new TeaserType[] { lastExcludedType };
			}
			src = excludeTeaserTypes(src, excluded);
			TeaserType teaserType = pickTeaserType(src);
			
			switch (teaserType) {
				case QuickQuizzes:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "GrammarTeaserShown");
					root = buildQuizTeaser(context, GameType.QuickQuizes, renderer, source);
					break;
				case Vocabulary:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "VocabTeaserShown");
					root = buildQuizTeaser(context, GameType.Vocabulary, renderer, source);
					break;
				case MorfixGames:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "MorfixGameTeaserShown");
					root = buildQuizTeaser(context, GameType.MorfixGames, renderer, source);
					break;
				case LookUps:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "MyTranslationsTeaserShown");
					root = buildWordTeaser(context, renderer, "lookups", source, action);
					break;
				case Favorites:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "MyWordsTeaserShown");
					root = buildWordTeaser(context, renderer, "user", source, action);
					break;
				case Mistakes:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "MyMistakesTeaserShown");
					root = buildWordTeaser(context, renderer, "problem", source, action);
					break;
				case ImageGame:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "ImgGameLettersTeaserShown");
					root = buildImageGameTeaser(context, renderer, false, source);
					break;
				case ImageGameLight:
					AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASERS, "ImgGameNonLettersTeaserShown");
					root = buildImageGameTeaser(context, renderer, true, source);
					break;
			}
						
			lastExcludedType = teaserType;
		}
		while (root == null && src.length > 0);
		
		return root;
	}
	
	public void removeObserver(Observer observer) {
		teaserObservable.deleteObserver(observer);
	}
	
	public PersonalQuizTeaserCreator getWordTeaserLoader() {
		// Locks on this manager, so concurrent callers create at most one creator.
		synchronized(this) {
			if (wordTeaser == null) {
				wordTeaser = new PersonalQuizTeaserCreator(new TeaserHelper());
			}
		}
		return wordTeaser;
	}

	@Override
	public void update(Observable observable, Object data) {
		wordTeaser.clearCache();
		quizTeaser.reset();
		teaserObservable.notifyTeaserChanged();
	}
	
	public enum TeaserType {
		Vocabulary,
		MorfixGames,
		QuickQuizzes,
		Favorites,
		LookUps,
		Mistakes,
		ImageGame,
		ImageGameLight,
		None,
	}
	
	/**
	 * One server-configured entry: a teaser type name plus its relative weight in the draw.
	 */
	public static class WeightedTeaser {
		String teaserType;
		int weight;
		
		WeightedTeaser() { }
		
		WeightedTeaser(String type, int weight) {
			this.teaserType = type;
			this.weight = weight;
		}
		
		@Override
		public boolean equals(Object obj) {
			if (!(obj instanceof WeightedTeaser)) {
				return false;
			}
			WeightedTeaser other = (WeightedTeaser)obj;
			if (!this.teaserType.equals(other.teaserType)) {
				return false;
			}
			return true;
		}
	}
	
	public interface TeaserRenderer {
		ImageGameTeaserCreator.TeaserView createImageGameHolder(boolean forLight);
		OfflineQuizTeaserManager.TeaserView createQuizHolder();
		PersonalQuizTeaserCreator.TeaserView createWordHolder();
	}
	
	private class TeaserObservable extends Observable {
		private synchronized void notifyTeaserChanged() {
			// Observable.notifyObservers does nothing unless setChanged was called first.
			setChanged();
			notifyObservers("NEED_TO_UPDATE_TEASER");
		}
	}
}
