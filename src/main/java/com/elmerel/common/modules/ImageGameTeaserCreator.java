/*
 * Produces image-game teasers from one quiz item kept in shared preferences as JSON.
 * loadRandomTeaser asynchronously picks a random meta model, then a random game within it, and
 * caches and persists the pair. getCachedTeaser reads that record back lazily and keeps it in
 * cachedTeaser. createTeaser yields an ImageGameTeaser only once a record exists. bindView fills a
 * TeaserView and wires click handlers that log analytics and open the game activity with the quiz
 * item serialized into the intent.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ImageGameMetaModel;
import com.elmerel.common.models.ImageGameModel;
import com.elmerel.common.models.ImageGameQuizItem;
import com.elmerel.common.utilities.GsonAdapterRegistry;
import com.elmerel.common.utilities.Utilities;

import app.config.NavigationTarget;

import java.util.List;

public class ImageGameTeaserCreator {

	/**
	 * The unit stored with Gson under the teaser preference key: a quiz item plus the meta model
	 * it was built from.
	 */
	private class TeaserData {
		ImageGameQuizItem mImageGameQuizItem;
		ImageGameMetaModel mImageGameDataModel;

		TeaserData(ImageGameQuizItem imageGameQuizItem, ImageGameMetaModel imageGameDataModel) {
			mImageGameQuizItem = imageGameQuizItem;
			mImageGameDataModel = imageGameDataModel;
		}
	}


	public class ImageGameTeaser {
		Context context;
		TeaserData teaserData;
		TeaserView view;
		boolean lettersMode;
		String source;

		/**
		 * Forwards letter set and remove events from the quiz item to the bound view, so view must
		 * be assigned before any letterChosen or removeLetter call; the end-of-cutting event is
		 * ignored.
		 */
		private ImageGameQuizItem.IImageGameQuizClient quizClient  = new ImageGameQuizItem.IImageGameQuizClient() {
			@Override
			public void letterHasRemoved(int index, int absIndex) {
				view.letterHasRemoved(index, absIndex );
			}

			@Override
			public void letterHasSet(Character c, int index, int absIndex, boolean revealed, boolean done, boolean correct){
				view.letterHasSet(c, index, absIndex, revealed, done, correct);
			}
			@Override
			public void finishToCutLetters(boolean wasSuccess, List<Integer> truePositions){}
		};

		private ImageGameTeaser(Context context, boolean lettersMode,  String source) {
			super();
			this.context = context;
			// Reads the creator's cache through the outer instance; createTeaser checks hasTeaser
			// first, so this is non-null when built that way.
			this.teaserData = getCachedTeaser();
			this.source = source;
			this.lettersMode = lettersMode;
		}

		private void launchImageGame() {
			// The currency grant is posted one second later, and only while the preference reads
			// false.
			final boolean userHasPlayedBefore = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_PLAYED_IMAGE_GAME", false);
			if (!userHasPlayedBefore) {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_ImageGameFirstTimeGrant);
					}
				}, 1000);
			}
			AnalyticsHelper.setImageGameTopic(true);
			Intent intent = new Intent();
			// The quiz item is serialized after any letter choice made on the teaser, so the game
			// screen receives that state.
			intent.putExtra("teaser", GsonAdapterRegistry.getGson().toJson(teaserData.mImageGameQuizItem));

			IntentNavigator.navigateWithListener(NavigationTarget.ImageGameActivity, context, intent, null, 0, false, null);
		}

		/**
		 * Assigns the view first because the quiz client callbacks write to it. The item is then
		 * initialised and marked started before its word and letters are read.
		 */
		public void bindView(TeaserView view) {
			this.view = view;
			teaserData.mImageGameQuizItem.init();
			teaserData.mImageGameQuizItem.setIsStarted();

			this.view.setWord(teaserData.mImageGameQuizItem.getWord());	//word

			this.view.setListParams(teaserData.mImageGameDataModel.getInstructions());	//list

			if (lettersMode) {
					int i = 0;
					for (ImageGameQuizItem.Letter letter : teaserData.mImageGameQuizItem.getLetters()) {
					// Each listener captures its own final copy of the index. For example, the
					// third letter's listener passes 2 to letterChosen.
					final int position = i;
					this.view.addLetter(i, letter.getCharacter(), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						AnalyticsTracker.EventBuilder builder = new AnalyticsTracker.EventBuilder();
						builder.setCategory(source);
						builder.setAction("ImgGameLettersTeaserClick");
						builder.setLabel(teaserData.mImageGameQuizItem.getWord());
						builder.setValue(0);
						AnalyticsTracker.send(builder);
						// Choosing the letter before launchImageGame puts it into the serialized
						// item. Two seconds later, the letter at index 0 is removed from the
						// teaser.
						teaserData.mImageGameQuizItem.letterChosen(position, false, quizClient);
						launchImageGame();
						Handler handler = new Handler();
						handler.postDelayed(new Runnable() {
							public void run() {
								teaserData.mImageGameQuizItem.removeLetter(0, quizClient);
							}
						}, 1000 * 2);
					}
				});
				i++;
			}
		}
		// Loads asynchronously; a null result leaves the current image in place.
		ImageGameLoader.loadImage(context, new ImageGameLoader.ImageCallback() {

			@Override
			public void onImageReady(ImageGameLoader.ImageResult result) {
				if (result!=null)
					ImageGameTeaser.this.view.setImage(result);
			}
		}, teaserData.mImageGameQuizItem.getImageGameModel(),false);



			this.view.getView().setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					AnalyticsTracker.EventBuilder builder = new AnalyticsTracker.EventBuilder();
					builder.setCategory(source);
					builder.setAction(lettersMode ? "ImgGameLettersTeaserClick" : "ImgGameNonLettersTeaserClick");
					builder.setLabel(teaserData.mImageGameQuizItem.getWord());
					// Letter taps send value 0 and whole-card taps in letters mode send value 1,
					// so the two are told apart under the same action.
					if (lettersMode) builder.setValue(1);
							AnalyticsTracker.send(builder);
					launchImageGame();
				}
			});
		}
	}

	TeaserData cachedTeaser;

	/**
	 * The helper is only checked for null and is not kept.
	 */
	ImageGameTeaserCreator(TeaserManager.TeaserHelper id) {
		super();
		if (id == null) {
			throw new RuntimeException("ImageGamesTeaserCreator with null identifier");
		}

	}
	/**
	 * Memoised after the first successful read. An empty preference string means no teaser. A
	 * decoded record without a quiz item is dropped, so null is returned and the next call reads
	 * the preference again.
	 */
	private TeaserData getCachedTeaser() {
		if (cachedTeaser != null) {
			return cachedTeaser;
		}

		String teaserJson = SharedPrefsHelper.getStringOrDefault("PREF_IMAGE_GAMES_TEASER", "");
		if (!teaserJson.equals("")) {
			cachedTeaser = GsonAdapterRegistry.getGson().fromJson(teaserJson, TeaserData.class);
			if (cachedTeaser.mImageGameQuizItem == null) {
				cachedTeaser = null;
			}
		}

		return cachedTeaser;
	}

	private void saveTeaser() {
		// A null cache is written as the empty string, which getCachedTeaser treats as absent.
		String teaserDataString = (cachedTeaser != null) ? GsonAdapterRegistry.getGson().toJson(cachedTeaser) : "";
		SharedPrefsHelper.putString("PREF_IMAGE_GAMES_TEASER", teaserDataString);
		SharedPrefsHelper.addRemoveAfterUpgrade("PREF_IMAGE_GAMES_TEASER");
	}



	public void loadRandomTeaser() {
		ImageGameLoader.MetaListCallback metaCallback = new ImageGameLoader.MetaListCallback() {

			@Override
			public void onMetaLoaded(final List<ImageGameMetaModel> metaList) {
				// Upper bound is size - 1; for a list of 3 the bounds passed are 0 and 2.
				int randomNumber = Utilities.randomInt(0, metaList.size() - 1);
				final ImageGameMetaModel gameModel = metaList.get(randomNumber);

				ImageGameLoader.GameListCallback gameCallback = new ImageGameLoader.GameListCallback() {

					@Override
					public void onGamesLoaded(List<ImageGameModel> gameList) {
						int gameIndex = Utilities.randomInt(0, gameList.size() - 1);
						// Replaces the cache for later createTeaser calls; teasers already built
						// keep the data they captured.
						cachedTeaser = new TeaserData(new ImageGameQuizItem(gameList.get(gameIndex), gameModel), gameModel);
						saveTeaser();
					}
				};

				ImageGameLoader.loadGame(gameCallback, gameModel);
			}
		};

		ImageGameLoader.loadMetaList(metaCallback);
	}

	public ImageGameTeaser createTeaser(Context context, boolean lettersMode, String source) {
		if (!hasTeaser())
			return null;

		ImageGameTeaser s = new ImageGameTeaser(context, lettersMode,source);
		return s;
	}

	public boolean hasTeaser() {
		return getCachedTeaser() != null;
	}


	/**
	 * Besides its display methods, it also receives the quiz client letter callbacks.
	 */
	public interface TeaserView extends ImageGameQuizItem.IImageGameQuizClient{
		void setListParams(String params);
		void setWord(String word);
		View getView();
		void addLetter(int i, Character character, View.OnClickListener onClickListener);
		void setImage(ImageGameLoader.ImageResult imageResult);
	}

}
