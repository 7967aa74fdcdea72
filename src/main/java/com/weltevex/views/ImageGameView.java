/*
 * Runs a picture spelling game: the player taps letter buttons to fill one answer slot per letter
 * of the word shown in an image. start() must run first. It wires the buttons, asks
 * ImageGameManager for the first question and builds the tutorial queue. loadQuestion then builds
 * letters and slots and shows the image behind an optional splash. ImageGameQuizItem reports each
 * letter change back through quizClient. A correct word plays the reward sequence and hands over
 * to ImageGameHelper. Tutorial steps pass through bubbleHandler to HintBubbleShower and advance in
 * dismissTutorial, which nearly every button calls.
 */
package com.weltevex.views;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.view.ContextThemeWrapper;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ImageGameMetaModel;
import com.elmerel.common.models.ImageGameQuizItem;
import com.elmerel.common.modules.AnalyticsHelper;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.ImageGameLoader;
import com.elmerel.common.modules.InterstitialAdManager;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.modules.ViewAnimationBuilder.AnimationDirection;
import com.elmerel.common.utilities.AdBanner;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.BounceAnimation;

import app.dialogs.PostPurchaseDialog;
import app.dialogs.SingleMessageDialog;
import app.tooltip.ArrowDrawable;
import app.dialogs2.CoinConfirmDialog;
import app.dialogs2.ExitGameDialog;
import app.dialogs2.RewardDialog;
import app.quiz2.ImageGameManager;
import app.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class ImageGameView {
	
	/**
	 * Package-visible so the bubble classes can reach resources and sounds.
	 */
	final BaseActivity activity;
	private final View rootView;
	private GridLayout lettersGrid;
	private LinearLayout answerRow;
	private final View jokerButton;
	private final View startButton;
	private final View continueButton;
	private final View helperView;
	private final ImageView gameImage;
	private final TextView instructionText;
	private final TextView counterText;
	private final View askFriendButton;
	private final View feedbackPanel;
	private final TextView pointsText;
	private final TextView resultText;
	private final View pointsPanel;
	private final View imageFrame;
	private ProgressBar progressBar;
	private final View questionPanel;
	private final View wordInNativeButton;
	private final TextView nativeWordText;
	private final View tutorialView;
	private final ImageGameManager gameManager;
	private ImageGameMetaModel currentModel;
	private ImageGameQuizItem currentItem;
	/**
	 * Rebuilt for each question in loadQuestion; createLetterViews and createLetterSlots add to
	 * it, so it must exist before they run.
	 */
	ViewAnimationBuilder animBuilder;
	private ImageGameLoader.ImageResult currentImage;
	private List<ImageView> coinViews;
	/**
	 * Counts colour steps of the wrong-answer flash from 0 to 9; nonzero means a flash is running.
	 */
	private int wrongFlashCount;
	private ArrayList<TextView> answerSlots;
	/**
	 * One flag per word position, set when the letter there was revealed; such slots cannot be
	 * cleared and turn green again after a flash.
	 */
	private boolean[] letterRevealed;
	/**
	 * Filled on the first question only and reused by index afterwards, with lettersCreated
	 * marking that state.
	 */
	private ArrayList<TextView> letterButtons = new ArrayList<TextView>();
	
	private boolean lettersCreated = false;
	/**
	 * When true, the next image loads blurred behind the points splash and start button.
	 */
	private boolean showSplash = true;
	private boolean categoryEnded;
	private long questionStartMillis;
	private long categoryStartMillis;
	/**
	 * True from a completed question until clearCoinViews; the coin spawn and point counter check
	 * it so they can stop early.
	 */
	private boolean rewarding;
	private Handler fadeHandler = new Handler();
	private Handler hintHandler = new Handler();
	/**
	 * Lets hideLoading cancel a spinner that showLoadingDelayed has not shown yet.
	 */
	private boolean loadingPending;
	private final AdBanner adBanner;
	private ImageGameHelper currentHelper;
	/**
	 * Topmost ViewGroup above rootView, found in the constructor; the overlay, bubbles and coins
	 * are added here.
	 */
	ViewGroup rootContainer;
	
	/**
	 * Steps waiting to be shown; a repeatable step goes back to the end when it is taken.
	 */
	ArrayList<TutorialStep> tutorialQueue = new ArrayList<TutorialStep>();
	/**
	 * Step whose bubble is pending or showing; null once the queue runs out.
	 */
	TutorialStep currentStep;
	FrameLayout tutorialOverlay;
	View bubbleView;
	/**
	 * This field and the next four let restoreMovedView put a lifted view back at the same index
	 * with its original layout params.
	 */
	private View movedView;
	private ViewGroup movedParent;
	private View placeholder;
	private int originalIndex;
	private ViewGroup.LayoutParams originalParams;
	/**
	 * Set by onPause; scheduling, bubble placement and auto-dismiss all stop while it is true.
	 */
	boolean paused;
	
	ImageGameQuizItem.IImageGameQuizClient quizClient = new ImageGameQuizItem.IImageGameQuizClient() {
		
		@Override
		public void letterHasSet(Character character, int letterIndex, int wordIndex, boolean revealed, boolean done, boolean correct) {
			
			// letterIndex selects a letter button and wordIndex an answer slot.
			final TextView letterView = letterButtons.get(letterIndex);
			final TextView answerView = answerSlots.get(wordIndex);
			letterView.setEnabled(false);
			// Recording the already disabled button in enabledStates keeps
			// setInteractionEnabled(true) from turning a used letter back on.
			setViewEnabled(letterView, false);
			answerView.setText(String.valueOf(character));
			letterView.setAlpha(0.3f);
			answerView.setBackgroundResource(R.drawable.img_game_letter_slot_used);
			// Revealed letters are shown green and flagged so the slot rejects removal.
			if(revealed) {
				letterRevealed[wordIndex] = true;

				answerView.setTextColor(0xff008000);
			}
			// A full correct word finishes the question; a full but wrong word only flashes the
			// slots.
			if(correct) {
				onQuestionCompleted();
				
			} else if(done) {
				flashWrongLetters();
			}
		}

		@Override
		public void letterHasRemoved(int letterIndex, int wordIndex) {
			final TextView slotView = answerSlots.get(wordIndex);
			final TextView letterView = letterButtons.get(letterIndex);
			String letter = slotView.getText().toString();
			slotView.setText("");
			slotView.setBackgroundResource(R.drawable.img_game_letter_slot);
			// The slot's letter goes back onto the button, which becomes tappable again.
			letterView.setText(letter);
			letterView.setEnabled(true);
			letterView.setAlpha(1.0f);

		}

		@Override
		public void finishToCutLetters(boolean success, List<Integer> removedIndexes) {
			// Interaction is turned back on here once the item reports that it has finished
			// cutting letters.
			setInteractionEnabled(true);
		}
	};
	
	public ImageGameView(BaseActivity activity, View rootView, AdBanner teaserBanner) {
		this.activity = activity;
		this.rootView = rootView;
	
		lettersGrid = (GridLayout)rootView.findViewById(R.id.letters_grid);
		answerRow = (LinearLayout)rootView.findViewById(R.id.room_for_letters);
		jokerButton = rootView.findViewById(R.id.joker_button);
		startButton = rootView.findViewById(R.id.start_btn);
		continueButton = rootView.findViewById(R.id.continue_btn);
		helperView = rootView.findViewById(R.id._ImageGameHelper);
		gameImage = (ImageView)rootView.findViewById(R.id.game_image);
		instructionText = (TextView)rootView.findViewById(R.id.instructions);
		counterText = (TextView)rootView.findViewById(R.id.question_number);
		askFriendButton = rootView.findViewById(R.id.ask_friend);
		feedbackPanel = rootView.findViewById(R.id.feedback_bg);
		pointsText = (TextView)rootView.findViewById(R.id.points);
		resultText = (TextView)rootView.findViewById(R.id.result);
		pointsPanel = rootView.findViewById(R.id.points_panel);
		imageFrame = rootView.findViewById(R.id.game_image_frame);
		progressBar = (ProgressBar)rootView.findViewById(R.id.imagegame_loading);
		questionPanel = rootView.findViewById(R.id._ImageGameQuestionPanel);
		wordInNativeButton = rootView.findViewById(R.id.actual_word_btn);
		nativeWordText = (TextView)rootView.findViewById(R.id.native_word);
		tutorialView = rootView.findViewById(R.id.tutorial);
	
		gameManager = new ImageGameManager(this.activity);
		rootContainer = (ViewGroup)rootView;
		// Walks up to the highest ViewGroup parent, so overlays can cover the whole window
		// content, not just this screen.
		while(rootContainer.getParent() instanceof ViewGroup) {
			rootContainer = (ViewGroup)rootContainer.getParent();
		}
		this.adBanner = teaserBanner;
	}

	/**
	 * Builds the views for currentItem and loads its image. A question already started (reenter)
	 * keeps its state: its letters are put back into the slots and the splash is skipped once the
	 * image arrives. Otherwise the item is initialised fresh.
	 */
	private void loadQuestion() {
		InterstitialAdManager.getInstance(activity).preloadAd();
		letterRevealed = new boolean[currentItem.getWord().length()];
		final boolean reenter = currentItem.getIsStarted();
		if(!reenter) {
			currentItem.init();
		} else {
			// Reentered questions show small instruction text at once, with no shrink animation.
			setQuestionTextSize(false);
		}
		helperView.setVisibility(View.GONE);
		animBuilder = new ViewAnimationBuilder(20, 400, 0, rootView);
		animBuilder.setInterpolator(android.R.anim.decelerate_interpolator);
		animBuilder.addView(askFriendButton, AnimationDirection.Left);
		animBuilder.addView(counterText, AnimationDirection.Right);

		instructionText.setText(currentItem.getInstructions());

		createLetterViews(currentItem.getLetters());
		createLetterSlots(currentItem.getWordLength());
		wordInNativeButton.getBackground().setAlpha(255);
		wordInNativeButton.setEnabled(true);

		// Reentered questions are also loaded through the splash path, so the image starts blurred
		// until showQuestionViews swaps it.
		showSplash = showSplash || reenter;
		imageFrame.setVisibility(View.INVISIBLE);

		gameManager.showAnswerFlow(new ImageGameLoader.ImageCallback() {

			@Override
			public void onImageReady(final ImageGameLoader.ImageResult image) {

				if(image == null) {
					SingleMessageDialog.showMessage(activity, activity.getString(R.string.image_game_question_error), false);
					return;
				}
				ViewAnimationBuilder builder = new ViewAnimationBuilder(500, 350, 500, rootView);
				builder.addTaggedView(imageFrame, AnimationDirection.Fade, "imagegame_entering_small");
				if(showSplash) {
					// Cancels the pending feedback fade from the last reward so the splash panel
					// stays visible.
					fadeHandler.removeCallbacksAndMessages(null);
					builder.addView(feedbackPanel, AnimationDirection.Fade);
					builder.addView(startButton, AnimationDirection.Fade);
					feedbackPanel.setAlpha(1);
					pointsText.setText(String.valueOf(gameManager.getQuizCount()));
					resultText.setText(R.string.image_game_points_label);
					feedbackPanel.setBackgroundColor(0);
				}

				// Restores the full image size and margins that startHelper shrank for the helper.
				gameImage.getLayoutParams().height = (int)Utilities.dpToPx(activity, 220);
                ((FrameLayout.LayoutParams) imageFrame.getLayoutParams()).setMargins(30, 0, 30, 0);
                imageFrame.requestLayout();

                gameImage.setImageBitmap(showSplash ? image.blurred : image.original);
				// Kept so showQuestionViews can switch from the blurred image to the original.
				currentImage = image;
                builder.startAnimations();

				if (reenter){
					currentItem.putLettesrInSpaces(quizClient);
					showQuestionViews(true);
				}

				showSplash = false;
			}
		}, showSplash);

		// For example, "3/10" for the third of ten questions.
		counterText.setText(gameManager.getQuestionNumber() + "/" + gameManager.getQuizCount());
		tutorialView.setVisibility(View.VISIBLE);
		askFriendButton.setEnabled(true);
	}

	/**
	 * Makes one empty slot per word position; each slot's tag is its position, which
	 * letterSpaceListener reads.
	 */
	private void createLetterSlots(int wordLength) {
		answerSlots = new ArrayList<TextView>();
		answerRow.removeAllViews();
		for(int i=0; i<wordLength; ++i) {
			TextView letter = new TextView(new ContextThemeWrapper(activity, R.style.LetterSlot));
			letter.setTypeface(Typeface.DEFAULT_BOLD);
			letter.setText(" ");
			int letterSize = (int)activity.getResources().getDimension(R.dimen.letter_slot_size);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(letterSize, letterSize);
			
			answerRow.addView(letter, lp);
			letter.setTag(i);
			letter.setOnClickListener(letterSpaceListener);
			answerSlots.add(letter);
			animBuilder.addView(letter, AnimationDirection.Fade);
		}
	}
	
	private View.OnClickListener wordInNativeListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			// The runnable runs only if the coin dialog confirms; it shows the translation and
			// spends this help for the question.
			CoinConfirmDialog.showIfNeeded(activity, new Runnable() {

				@Override
				public void run() {
					nativeWordText.setText(currentItem.getNativeWord());
					nativeWordText.setVisibility(View.VISIBLE);
					nativeWordText.startAnimation(new BounceAnimation());
					wordInNativeButton.setEnabled(false);
					// Dimmed until loadQuestion restores alpha 255 for the next question.
					wordInNativeButton.getBackground().setAlpha(100);
					// Also stops pending hint callbacks.
					hintHandler.removeCallbacksAndMessages(null);
				}
			},
					"WordInNativeDialog", R.string.word_in_native_dialog,
					BritannicaAppliction.getInstance().serverSettings.Config_image_game_price_l1,
					currentItem.getWord());

			AnalyticsTracker.sendEvent("SpellingGame", "WordInNativeLangClicked", currentItem.getWord(), DataRefresher.getInstance().getBalance());
		}
	};
	
	/**
	 * Continue button. In teaser mode the next item is fetched here; otherwise onQuestionCompleted
	 * has already advanced currentItem. A null item means the questions ran out. Teaser mode then
	 * requests a new question. The first press at a category's end shows a dialog, and the second
	 * press moves to the next category.
	 */
	private View.OnClickListener nextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			adBanner.loadAd();
			boolean isMapQuestionInQuiz = gameManager.isTeaserMode();
			if (isMapQuestionInQuiz){
				currentItem = gameManager.advanceQuestion();
			}
			if (currentItem == null) {
				showSplash = true;
				if(isMapQuestionInQuiz) {
					// Spinner appears only if the question takes longer than a second.
					showLoadingDelayed(1000);
					gameManager.requestQuestion(new ImageGameManager.ImageGameCallback() {

						@Override
						public void onQuestionReady(ImageGameMetaModel qzGame, ImageGameQuizItem quizQuestion) {
							hideLoading();
							continueButton.setVisibility(View.GONE);
							answerRow.setVisibility(View.GONE);
							pointsPanel.setVisibility(View.INVISIBLE);
							instructionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
							instructionText.setVisibility(View.VISIBLE);
							currentModel = qzGame;
							currentItem = quizQuestion;
							loadQuestion();
							currentItem.setIsStarted();
						}
					});
				} else if(categoryEnded) {
					categoryNextListener.onClick(v);
                    Utilities.playRawSound(activity, "imagegame_next", false, null);
				} else {
					// Category time in seconds since categoryStartMillis.
					AnalyticsTracker.sendEvent("SpellingGame", "CategoryDone", currentModel.ImageGameQuestionTypeStr, (System.currentTimeMillis() - categoryStartMillis) / 1000);
					(gameManager.isLastCategory()
							? new ExitGameDialog(activity, categoryNextListener, System.currentTimeMillis() - categoryStartMillis)
						: new RewardDialog(activity, categoryNextListener, currentModel.getPostTypeSentence(), System.currentTimeMillis() - categoryStartMillis)).show();
					// Makes the next Continue press skip the dialog and go straight to the next
					// category.
					categoryEnded = true;
					AnalyticsTracker.sendScreenView("SpellingGamePostCategory");
                    Utilities.playRawSound(activity, "imagegame_category_end", false, null);
                }
				clearCoinViews();
			}
			else {
				dismissTutorial(v);
                Utilities.playRawSound(activity, "imagegame_next", false, null);
                // Fades the old question out first; the views are reset and the next question
                // loaded when the fade ends.
                AlphaAnimation fade = new AlphaAnimation(1, 0);
				fade.setDuration(500);
				fade.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						Runnable r = new Runnable() {
							@Override
							public void run() {
								clearCoinViews();
								continueButton.setVisibility(View.GONE);
								feedbackPanel.setVisibility(View.GONE);
								pointsPanel.setVisibility(View.INVISIBLE);
								answerRow.setVisibility(View.GONE);
								helperView.setVisibility(View.GONE);
								currentHelper = null;
								lettersGrid.setVisibility(View.VISIBLE);
								answerRow.setVisibility(View.VISIBLE);
								instructionText.setVisibility(View.VISIBLE);
								loadQuestion();
								currentItem.setIsStarted();
								animBuilder.startAnimations();
								questionStartMillis = System.currentTimeMillis();
								AnalyticsTracker.sendScreenView("SpellingGameQuestion");
								AnalyticsTracker.sendEventFull("SpellingGame", "QuestionShown", currentItem.getWord(), -999, buildGameParam(), new AnalyticsTracker.Dimension(7, DataRefresher.getInstance().getBalance() + ""));
							}
						};
						// Newer platform versions run the reset inside the animation callback;
						// older ones post it to a fresh Handler.
						if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
							r.run();	
						} else {
							new Handler().post(r);
						}
					}
				});
				questionPanel.startAnimation(fade);
				maybeShowInterstitial();
			}
		}
	};

	private View.OnClickListener startListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Question 1 starts a category, so the category timer and the stored paused time are
			// reset.
			if(gameManager.getQuestionNumber() == 1) {
				categoryStartMillis = System.currentTimeMillis();
				SharedPrefsHelper.putLong("IMAGE_GAME_CATEGORY_EXTRA_TIME", 0);
			}
			setQuestionTextSize(true);
			showQuestionViews(true);
			// The first-time currency grant depends only on this preference flag.
			if(!SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_PLAYED_IMAGE_GAME", false)) {
				DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_ImageGameFirstTimeGrant);
			}
			AnalyticsHelper.setImageGameTopic(true);
        }
	};

    private View.OnClickListener letterSpaceListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissTutorial(v);
			int spaceIndex = (Integer)v.getTag();
			// Revealed letters stay put; other slots hand their letter back through
			// quizClient.letterHasRemoved.
			if(letterRevealed[spaceIndex]) {
				Utilities.showToast(activity, R.string.image_game_dont_remove_correct_letters, Toast.LENGTH_SHORT);	
			} else {
				currentItem.removeLetter(spaceIndex, quizClient);
                Utilities.playRawSound(activity, "imagegame_space_clicked", false, null);
            }
		}
	};
	
	private View.OnClickListener letterClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			dismissTutorial(v);
			int letterIndex = (Integer)((TextView)v).getTag();
			// The click sound plays only when the item accepts the letter.
			if(currentItem.letterChosen(letterIndex, false, quizClient)) {
                Utilities.playRawSound(activity, "imagegame_letter_clicked", false, null);
            }
		}
	};

    private View.OnClickListener jokerListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Reports the seconds spent on the question before asking for the joker.
			AnalyticsTracker.sendEventFull("SpellingGame", "RevealLetterClicked", currentItem.getWord(), (System.currentTimeMillis() - questionStartMillis) / 1000, buildGameParam());
			dismissTutorial(v);
            Utilities.playRawSound(activity, "imagegame_joker", false, null);
            CoinConfirmDialog.showIfNeeded(activity, new Runnable() {

				@Override
				public void run() {
					currentItem.revealLetter(quizClient);
                }
			},
					"RevealLetter", R.string.image_game_joker_title,
					BritannicaAppliction.getInstance().serverSettings.Config_image_game_price_joker,
					currentItem.getWord());
		}
	};

    private View.OnClickListener categoryNextListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// offer the login dialog once to users who are not logged in
			if (!SharedPrefsHelper.getBooleanOrDefault("IMAGE_GAME_LOGIN_SEEN", false) && !ApplicationData.getInstance().getUserDetails().isLoggedInUser()){
				SharedPrefsHelper.putBoolean("IMAGE_GAME_LOGIN_SEEN", true);
				new PostPurchaseDialog(activity, currentModel.ImageGameQuestionTypeStr, "CategoryDone").show();
			}
			// Resets the view to the pre-question state when the next category's first question
			// arrives, and clears categoryEnded.
			gameManager.nextCategory(new ImageGameManager.ImageGameCallback() {

				@Override
				public void onQuestionReady(ImageGameMetaModel qzGame, ImageGameQuizItem quizQuestion) {
					continueButton.setVisibility(View.GONE);
					answerRow.setVisibility(View.GONE);
					pointsPanel.setVisibility(View.INVISIBLE);
					instructionText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
					instructionText.setVisibility(View.VISIBLE);
					currentModel = qzGame;
					currentItem = quizQuestion;
					loadQuestion();
					currentItem.setIsStarted();
					categoryEnded = false;
				}
			});
            Utilities.playRawSound(activity, "imagegame_next", false, null);
            AnalyticsTracker.sendScreenView("SpellingGamePreCategory");
		}
	};
	
	private View.OnClickListener askFriendListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Persistent share count. The helper overlay shows for the first two shares only:
			// stored 0 gives 1 (helped), stored 2 gives 3 (not helped).
			int friendHelpCount = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_QUESTION_SHARED_COUNT", 0) + 1;
			final boolean helped = friendHelpCount < 3;
			SharedPrefsHelper.putInt("IMAGE_GAME_QUESTION_SHARED_COUNT", friendHelpCount);
			
			if(helped) {
				tutorialView.setVisibility(View.INVISIBLE);
				tutorialOverlay.findViewById(R.id.ask_friend_helper).setVisibility(View.VISIBLE);
				tutorialOverlay.setVisibility(View.VISIBLE);
			}
			
			// Disabled until the share callback re-enables it.
			askFriendButton.setEnabled(false);
			AnalyticsTracker.sendEventFull("SpellingGame", "AskAFriendClicked", currentItem.getWord(), (System.currentTimeMillis() - questionStartMillis) / 1000, buildGameParam());
			dismissTutorial(v);
            Utilities.playRawSound(activity, "imagegame_next", false, null);
            // Stops any shake still running on queued step views before the question panel is
            // captured.
            for(TutorialStep step : tutorialQueue) {
				step.view.clearAnimation();
			}

			Utilities.shareCappedImage(activity, questionPanel, activity.getString(R.string.image_game_help_a_friend_subject),
					activity.getString(R.string.image_game_help_a_friend_body_text), new Runnable() {

						@Override
						public void run() {
							askFriendButton.setEnabled(true);
							if(helped) {
                                tutorialOverlay.setVisibility(View.GONE);
                                tutorialOverlay.findViewById(R.id.ask_friend_helper).setVisibility(View.GONE);
								tutorialView.setVisibility(View.VISIBLE);
							}
						}
					}, helped ? 2000 : 0);
        }
	};
	/**
	 * Holds the single pending HintBubbleShower; it is cleared before each reschedule so two steps
	 * never wait at once.
	 */
	Handler bubbleHandler = new Handler();
	/**
	 * Enabled state each view had before setInteractionEnabled(false), so re-enabling leaves
	 * already disabled views off.
	 */
	private HashMap<View, Boolean> enabledStates = new HashMap<View, Boolean>();

	/**
	 * Advances the tutorial only when the tapped view is the current step's view. Any other tap
	 * restarts the idle countdown of the current delayed step. Example: once the first-time steps
	 * are used up, the four repeatable steps rotate forever (joker, native word, ask friend
	 * twice), each waiting its server-set delay.
	 */
	final void dismissTutorial(View clickedButton) {
		if(currentStep == null || clickedButton != currentStep.view) {
			resumeTutorial();
			return;
		}
		clearTutorialBubble();
		if(!tutorialQueue.isEmpty()) {
			currentStep = tutorialQueue.remove(0);
			if(currentStep.repeatable) {
				tutorialQueue.add(currentStep);
			}
			bubbleHandler.removeCallbacksAndMessages(null);
			scheduleStep(currentStep);
			// A delayed step runs without the dimming overlay, so the player can keep playing
			// until it fires.
			if(currentStep.delayMillis > 0) {
				tutorialOverlay.setVisibility(View.GONE);
            }
		} else {
			tutorialOverlay.setVisibility(View.GONE);
			currentStep = null;
		}
	}
	
	/**
	 * Restarts the countdown for a delayed step, so each tap elsewhere pushes the idle hint back.
	 * Immediate steps and a visible bubble are left alone.
	 */
	private void resumeTutorial() {
		if(bubbleShowing) {
			return;
		}
		
		bubbleHandler.removeCallbacksAndMessages(null);
		if(currentStep != null && currentStep.delayMillis > 0) {
			scheduleStep(currentStep);
		}
	}

	private void clearCoinViews() {
		// Clearing rewarding stops any coin spawn or point counting still in flight.
		rewarding = false;
		if(coinViews != null) {
			for(ImageView v : coinViews) {
				v.clearAnimation();
				((ViewGroup)v.getParent()).removeView(v);
			}
			coinViews = null;
		}
	}
	
	private void setQuestionTextSize(boolean animated) {
		if(!animated) {
			instructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utilities.dpToPx(activity, 18));
		} else {

			// Shrinks the text from 30dp to 18dp in pixels over 200 ms.
			ValueAnimator a = ValueAnimator.ofFloat(Utilities.dpToPx(activity, 30), Utilities.dpToPx(activity, 18));
			a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					instructionText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round((Float)animation.getAnimatedValue()));
				}
			});
			a.setDuration(200);
			a.start();
		}
	}


	/**
	 * Runs the win sequence. It fades out the letter grid and then starts the helper, shows the
	 * reward panel with the Continue button, and credits points after 1.5 s. It fades the panel
	 * out at 3.3 s and advances the manager outside teaser mode.
	 */
	private void onQuestionCompleted() {
		setInteractionEnabled(false);
		AnalyticsTracker.sendEventFull("SpellingGame", "QuestionDone", currentItem.getWord(), (System.currentTimeMillis() - questionStartMillis) / 1000, buildGameParam(), new AnalyticsTracker.Dimension(7, DataRefresher.getInstance().getBalance() + ""));
		
		// currentItem may be advanced below before the fade ends, so the helper gets the finished
		// item through this copy.
		final ImageGameQuizItem doneItem = currentItem;
		ValueAnimator a = ValueAnimator.ofFloat(1, 0);
		a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lettersGrid.setAlpha((Float)animation.getAnimatedValue());
			}
		});
	
		a.setDuration(500);
		a.start();
		nativeWordText.clearAnimation();
		nativeWordText.setVisibility(View.INVISIBLE);
		dismissTutorial(currentStep.view);
		hintHandler.removeCallbacksAndMessages(null);
		tutorialView.setVisibility(View.GONE);
		a.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationCancel(Animator arg0) {

			}

			@Override
			public void onAnimationEnd(Animator arg0) {
				lettersGrid.setVisibility(View.GONE);
				lettersGrid.setAlpha(1);
				startHelper(doneItem);
				setInteractionEnabled(true);
				askFriendButton.setEnabled(false);
			}

			@Override
			public void onAnimationRepeat(Animator arg0) {
			}

			@Override
			public void onAnimationStart(Animator arg0) {

			}

		});
		ViewAnimationBuilder b = new ViewAnimationBuilder(500, 350, 500, rootView);
		feedbackPanel.setAlpha(1);
		pointsPanel.setAlpha(1);
		rewarding = true;
		
		feedbackPanel.setBackgroundColor(0xcd6cbdc0);
        resultText.setText(R.string.image_game_won_label);
        pointsText.setText("+0");
        b.addView(feedbackPanel, AnimationDirection.Fade);
		b.addView(continueButton, AnimationDirection.Fade);
		b.addView(pointsPanel, AnimationDirection.Fade);
		
		pointsPanel.postDelayed(new Runnable() {
			
			@Override
			public void run() {
				
				// The currency is added even if Continue was pressed first; only the coin and
				// counter animation depend on rewarding.
				DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_image_game_points_per_question);
				if(rewarding) {
					spawnCoinAnimation();
					// Counts the shown points from 0 up to the per-question amount over one
					// second.
					final ValueAnimator a = ValueAnimator.ofInt(0, BritannicaAppliction.getInstance().serverSettings.Config_image_game_points_per_question);
					a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

						@Override
						public void onAnimationUpdate(ValueAnimator animation) {
							pointsText.setText("+" + animation.getAnimatedValue());
							// Stops the counter as soon as clearCoinViews resets rewarding.
							if(!rewarding) {
								a.cancel();
							}
						}
					});
					a.setDuration(1000);
					a.start();
				}
			}
		}, 1500);

        Utilities.playRawSound(activity, "imagegame_correct", false, null);
        b.startAnimations();
		dismissTutorial(currentStep.view);
		bubbleHandler.removeCallbacksAndMessages(null);
		for(TextView tv : answerSlots) {
			tv.setEnabled(false);
			tv.setTextColor(0xff008000);			
		}
		// Runs on fadeHandler so loadQuestion's splash path and onDestroy can cancel it; 1500 +
		// 1800 puts the fade at 3.3 s.
		fadeHandler.postDelayed(new Runnable() {

			@Override
			public void run() {

				ValueAnimator a = ValueAnimator.ofFloat(1, 0);
				a.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

					@Override
					public void onAnimationUpdate(ValueAnimator animation) {
						feedbackPanel.setAlpha((Float)animation.getAnimatedValue());
						pointsPanel.setAlpha((Float)animation.getAnimatedValue());
					}
				});
				a.setDuration(500);
				a.start();
			}
		}, 1500 + 1800);
		
		if(!gameManager.isTeaserMode()) {
			currentItem = gameManager.advanceQuestion();
		}

		// Counts finished questions toward the next interstitial; maybeShowInterstitial resets it.
		SharedPrefsHelper.putInt("IMAGE_GAME_GAMES_WITHOUT_SPLASH", SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_GAMES_WITHOUT_SPLASH", 0) + 1);

	}
	
	/**
	 * Disabling records each view's prior state before turning it off. Enabling restores those
	 * states and then drops the record, so the next disable starts fresh.
	 */
	private void setInteractionEnabled(boolean enabled) {
		for(View v : answerSlots) {
			setViewEnabled(v, enabled);
		}
		for(View v : letterButtons) {
			setViewEnabled(v, enabled);
		}

		setViewEnabled(jokerButton, enabled);
		setViewEnabled(askFriendButton, enabled);
		setViewEnabled(wordInNativeButton, enabled);
		if(enabled) {
			enabledStates = new HashMap<View, Boolean>();
		}
	}
	
	private void setViewEnabled(View v, boolean enabled) {
		if(enabled) {
			// Views with no recorded state are enabled.
			v.setEnabled(!enabledStates.containsKey(v) || enabledStates.get(v));
		} else {
			enabledStates.put(v, v.isEnabled());
			v.setEnabled(false);
		}
	}
	
	/**
	 * Shows the spinner in place of the question panel after the delay, unless hideLoading ran
	 * first. A delay of 0 still waits for the handler to run.
	 */
	private void showLoadingDelayed(long delay) {
		loadingPending = true;
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				if(!loadingPending) {
					return;
				}
				progressBar.setVisibility(View.VISIBLE);
				questionPanel.setVisibility(View.GONE);
			}
		}, delay);
	}
	
	/**
	 * Leaves the splash for the question. If tutorial steps are queued, the next one is shown 1.5
	 * s later. Input is blocked until then if that step is immediate, so it cannot be skipped by a
	 * stray tap.
	 */
	private void showQuestionViews(boolean animated) {
		feedbackPanel.setVisibility(View.GONE);
		startButton.setVisibility(View.GONE);
		lettersGrid.setVisibility(View.VISIBLE);
		answerRow.setVisibility(View.VISIBLE);
		if(animated) {
			animBuilder.startAnimations();
            Utilities.playRawSound(activity, "imagegame_next", false, null);
        }
		if(tutorialQueue.size() > 0) {
			if(tutorialQueue.get(0).delayMillis == 0) {
				setInteractionEnabled(false);
			}
			lettersGrid.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					setInteractionEnabled(true);
					showNextTutorialStep();
				}
			}, 1500);
		}
		currentHelper = null;
		// Swaps the blurred splash image for the original.
		gameImage.setImageBitmap(currentImage.original);
		questionStartMillis = System.currentTimeMillis();
		AnalyticsTracker.sendScreenView("SpellingGameQuestion");
		AnalyticsTracker.sendEventFull("SpellingGame", "QuestionShown", currentItem.getWord(), -999, buildGameParam(), new AnalyticsTracker.Dimension(7, DataRefresher.getInstance().getBalance() + ""));
		maybeShowInterstitial();
	}

	private void maybeShowInterstitial(){
		int questionsWithoutAd = SharedPrefsHelper.getIntOrDefault("IMAGE_GAME_GAMES_WITHOUT_SPLASH", 0);
		// Fires only when the counter equals the configured interval exactly, then resets it to 0.
		if (questionsWithoutAd == BritannicaAppliction.getInstance().serverSettings.Config_image_game_Interstitial_every_x_questions){
			showLoadingDelayed(0);
			InterstitialAdManager.getInstance(activity).showAd(new InterstitialAdManager.InterstitialListener() {
				@Override
				public boolean isActivityPaused() {
					return activity.isPaused;
				}

				@Override
				public void onAdResult(InterstitialAdManager.AdStatus adStatus) {
					hideLoading();
				}

				@Override
				public void onAdOpened() {

				}
			});
			SharedPrefsHelper.putInt("IMAGE_GAME_GAMES_WITHOUT_SPLASH", 0);
		}
	}

	private void startHelper(final ImageGameQuizItem doneItem) {
        // Read before the animation hides the text, so the slide covers its full height.
        final int shift = instructionText.getHeight();

		ValueAnimator v = ValueAnimator.ofFloat(0, 1);
		v.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				int startHeight = (int)Utilities.dpToPx(activity, 220);
				int targetSize = (int)Utilities.dpToPx(activity, 110);
				float vf = (Float)animation.getAnimatedValue();
				int left = (int)Utilities.dpToPx(activity, 30);
				int targetMargin = (int)Utilities.dpToPx(activity, 70);
				// Interpolates between the two sizes. At vf = 0.5 the margin is 50dp (30 to 70)
				// and the image height 165dp (220 to 110).
				int margin = (int)(left + (targetMargin - left) * vf);
				((FrameLayout.LayoutParams)imageFrame.getLayoutParams()).setMargins(margin, 0, margin, 0);

				gameImage.getLayoutParams().height = (int)(startHeight + (targetSize - startHeight) * vf);
				imageFrame.requestLayout();

                instructionText.setAlpha(1 - (Float) animation.getAnimatedValue());
				((LinearLayout.LayoutParams)instructionText.getLayoutParams()).topMargin = (int)((-(Float)animation.getAnimatedValue()) * shift);
				instructionText.requestLayout();

				// On the final frame the value is exactly 1; the text is then hidden and its alpha
				// and margin reset for the next question.
				if((Float)animation.getAnimatedValue() == 1) {
					instructionText.setVisibility(View.GONE);
					instructionText.setAlpha(1);
                    ((LinearLayout.LayoutParams) instructionText.getLayoutParams()).topMargin = 0;
				}
			}
		});
		v.setDuration(200);
		v.start();
		currentHelper = new ImageGameHelper(activity, doneItem.getImageGameModel(), helperView);
		currentHelper.start();
		helperView.setVisibility(View.VISIBLE);
	}

	/**
	 * The caller must ensure the queue is not empty. The taken step is scheduled, and the overlay
	 * fades in over 200 ms when that step is immediate.
	 */
	private void showNextTutorialStep() {
		currentStep = tutorialQueue.remove(0);
		if(currentStep.repeatable) {
			tutorialQueue.add(currentStep);
		}
		scheduleStep(currentStep);
		
		// This looks at the step just scheduled. The overlay is shown when that step has no
		// delay.
		if(currentStep.delayMillis == 0) {
			tutorialOverlay.setVisibility(View.VISIBLE);
			AlphaAnimation a = new AlphaAnimation(0, 1);
			a.setDuration(200);
			tutorialOverlay.startAnimation(a);
		}
		// After the first step is shown, later games skip the first-time steps.
		SharedPrefsHelper.putBoolean("IMAGE_GAME_TUTORIALS_SEEN", true);
	}
	
	private void flashWrongLetters() {
        // The sound plays on every wrong attempt, even when no new flash starts.
        Utilities.playRawSound(activity, "imagegame_wrong", false, null);
        if(wrongFlashCount > 0) {
			return; // still flashing from the previous wrong attempt
		}
		answerRow.post(new Runnable() {

			@Override
			public void run() {
				for(int i=0; i<answerSlots.size(); ++i) {
					// Even counts paint red; odd counts restore green for revealed slots and black
					// for the rest.
					answerSlots.get(i).setTextColor(wrongFlashCount % 2 == 0 ? 0xFFff0000 : letterRevealed[i] ? 0xff008000 : 0xff000000);
				}
				wrongFlashCount++;
				// Ten runs 75 ms apart give five red blinks, and the last run (count 9) leaves the
				// normal colours.
				if(wrongFlashCount == 10) {
					wrongFlashCount = 0;
					return;
				}
				answerRow.postDelayed(this, 75);
			}
		});
	}

	private void scheduleStep(TutorialStep step) {
		// While paused nothing is queued; onResume calls resumeTutorial to reschedule.
		if(paused) {
			return;
		}
		bubbleHandler.postDelayed(new HintBubbleShower(this, step), step.delayMillis);
	}
	
	/**
	 * Set when a bubble is added, cleared by clearTutorialBubble; while true, resumeTutorial does
	 * not reschedule.
	 */
	boolean bubbleShowing;
	
	/**
	 * A null text makes the step shake its view instead of showing a bubble. A zero delay shows it
	 * at once with the overlay, and repeatable steps go back into the queue.
	 */
	class TutorialStep {
		public String text;
		public View view;
		public boolean dismissable;
		public int delayMillis;
		boolean repeatable;
		ArrowDrawable.Placement placement;
		
		public TutorialStep(int stringResourceId, View view, boolean dismissable, int delayMillis, ArrowDrawable.Placement placement, boolean repeatable) {
			// Resolves the string through the outer view's activity.
			this(ImageGameView.this.activity.getString(stringResourceId), view, dismissable, delayMillis, placement, repeatable);
		}
		
		public TutorialStep(String text, View view, boolean dismissable, int delayMillis, ArrowDrawable.Placement placement, boolean repeatable) {
			this.text = text;
			this.view = view;
			this.dismissable = dismissable;
			this.delayMillis = delayMillis;
			this.placement = placement;
			this.repeatable = repeatable;
		}
	}

	private void createTutorialOverlay() {
		tutorialOverlay = (FrameLayout)LayoutInflater.from(activity).inflate(R.layout.tutorial_overlay, null, false);
		rootContainer.addView(tutorialOverlay);

		//trap accidental clicks when the overlay is showing:
		tutorialOverlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
			}
		});
	}
	
	/**
	 * A lifted view is put back only when the overlay is visible, before the bubble is removed
	 * from whichever container holds it.
	 */
	private void clearTutorialBubble() {
		if(bubbleView != null) {
			bubbleView.clearAnimation();
			if(tutorialOverlay.getVisibility() == View.VISIBLE) {
				restoreMovedView();
			}
			((ViewGroup)bubbleView.getParent()).removeView(bubbleView);
			bubbleView = null;
		}
		bubbleShowing = false;
	}

	/**
	 * Adds a coin at the top centre of the points panel that flies up, shrinks and fades. It
	 * schedules a second coin 200 ms later, so each reward spawns two coins and one coin sound.
	 */
	private void spawnCoinAnimation() {
		int[] panelLocation = new int[2];
		pointsPanel.getLocationInWindow(panelLocation);
		int left = panelLocation[0] + pointsPanel.getWidth() / 2;
		int top = panelLocation[1] ;
		
		if(coinViews == null) {
			coinViews = new ArrayList<ImageView>();
		}
		coinViews.add(0, new ImageView(activity));
		final ImageView coin = coinViews.get(0);
		coin.setImageResource(R.drawable.coin);
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		layout.leftMargin = left;
		layout.topMargin = top ;
	
		rootContainer.addView(coin, layout);
		
		AnimationSet a = new AnimationSet(false);
		// Moves up by top / 0.8; a coin 800 px down travels 1000 px.
		a.addAnimation(new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, (-top / 0.8f)));
		a.addAnimation(new ScaleAnimation(1, 0.8f, 1, 0.8f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));
		a.addAnimation(new AlphaAnimation(1, 0));
		a.setDuration(400);

		for(Animation b : a.getAnimations()) {
			b.setRepeatMode(Animation.RESTART);
			// Each part plays four times in all (400 ms each), after which the first part's
			// listener hides the coin.
			b.setRepeatCount(3);
			b.setInterpolator(new AccelerateInterpolator(1.5f));
		}
		a.getAnimations().get(0).setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
				
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				coin.setVisibility(View.GONE);
			}
		});
		
		coin.startAnimation(a);
		// After the first coin the list size is 1, so one more is scheduled; the second makes it 2
		// and stops.
		if(coinViews.size() < 2) {
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					spawnCoinAnimation();
				}
			}, 200);
            Utilities.playRawSound(activity, "imagegame_coins", false, null);
        }
	}

	private void hideLoading() {
		loadingPending = false;
		progressBar.setVisibility(View.GONE);
		questionPanel.setVisibility(View.VISIBLE);
	}

	/**
	 * Lifts the target onto the overlay at the same window position, leaving a blank placeholder
	 * at its old index with the same params so the layout does not shift. restoreMovedView
	 * reverses this.
	 */
	final void moveViewToOverlay(final View target) {
		movedView = target;
		movedParent = (ViewGroup)target.getParent();
		int[] targetPos = new int[2];
		target.getLocationInWindow(targetPos);
		for(int i=0; i<movedParent.getChildCount(); ++i) {
			if(movedParent.getChildAt(i) == target) {
				originalIndex = i;
				break;
			}
		}
		originalParams = target.getLayoutParams();
		FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(target.getWidth(), target.getHeight());
		layout.setMargins(targetPos[0], targetPos[1], 0, 0);
		movedParent.removeView(target);
		placeholder = new View(activity);
		movedParent.addView(placeholder, originalIndex, originalParams);
		tutorialOverlay.addView(target, layout);
		// Replaces the overlay's empty click trap with one that advances the tutorial.
		tutorialOverlay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// skip the steps that show without delay
				while(tutorialQueue.get(0).delayMillis == 0) {
					tutorialQueue.remove(0);
				}
				dismissTutorial(target);
			}
		});
	}
	
	private void restoreMovedView() {
		if(tutorialOverlay != null) {
			tutorialOverlay.removeView(movedView);
		}
		// Clearing movedParent after the restore keeps a second call from adding the view back
		// again.
		if(movedParent != null){
			movedParent.removeView(placeholder);
			movedParent.addView(movedView, originalIndex, originalParams);
			movedParent = null;
		}
	}

	/**
	 * Fills the letter grid for a question. Buttons are created on the first call and reused by
	 * index afterwards, so later letter lists must not be longer than the first. Each button's tag
	 * is its index, which letterClickListener reads.
	 */
	private void createLetterViews(List<ImageGameQuizItem.Letter> lettersModel) {
		int row = 0;
		int col = 0;
		int i=0;
		int letterSize = (int)activity.getResources().getDimension(R.dimen.letter_button_size);
		for(ImageGameQuizItem.Letter l : lettersModel) {
			// Starts a new grid line when col reaches lettersGrid.getRowCount(); the joker button
			// is added to the animation at each such wrap.
			if(col == lettersGrid.getRowCount()) {
				animBuilder.addView(jokerButton, AnimationDirection.Right);
				row++;
				col = 0;
			}
			GridLayout.LayoutParams lp;
			TextView letterView;
			if(!lettersCreated) {
				letterView = new TextView(new ContextThemeWrapper(activity, R.style.LetterButton));
				lp = new GridLayout.LayoutParams(GridLayout.spec(col), GridLayout.spec(row));
				lp.width = letterSize;
				lp.height = letterSize;
				lp.setGravity(Gravity.TOP);
				
				letterButtons.add(letterView);
				lettersGrid.addView(letterView, lp);
				letterView.setTag(i);
				letterView.setOnClickListener(letterClickListener);
			} else {
				letterView = letterButtons.get(i);
			}
			letterView.setEnabled(true);
			letterView.setText(String.valueOf(l.getCharacter()));
			letterView.setAlpha(1.0f);
			
			animBuilder.addView(letterView, AnimationDirection.Bottom);
			i++;
			col++;
		}
		
		animBuilder.addView(wordInNativeButton, AnimationDirection.Right);
		lettersCreated = true;
	}

	public void showErrorToast() {
		Toast.makeText(this.activity, R.string.image_game_error_message, Toast.LENGTH_LONG).show();
	}

    public void logGameClosed() {

        if (currentItem != null) {
            AnalyticsTracker.sendEventFull("SpellingGame", "GameClosed", currentItem.getWord(), (System.currentTimeMillis() - questionStartMillis) / 1000, buildGameParam(), new AnalyticsTracker.Dimension(7, DataRefresher.getInstance().getBalance() + ""));
        }
    }

    /**
     * Drops the pending fades, hints and tutorial bubbles, so none of them runs after the screen
     * is gone.
     */
    public void onDestroy() {
        fadeHandler.removeCallbacksAndMessages(null);
        hintHandler.removeCallbacksAndMessages(null);
        bubbleHandler.removeCallbacksAndMessages(null);
    }

    public void onPause() {
        // Stores the time spent in the category so far; onResume rebases categoryStartMillis on
        // it.
        paused = true;
        bubbleHandler.removeCallbacksAndMessages(null);
        SharedPrefsHelper.putLong("IMAGE_GAME_CATEGORY_EXTRA_TIME", System.currentTimeMillis() - categoryStartMillis);
    }

    public void onResume() {
        paused = false;
        // The tutorial resumes only when the root container is not gone.
        if(rootContainer.getVisibility() != View.GONE) {
            resumeTutorial();
        }
        // Paused time is left out. Example: a pause 60 s into a category makes the timer read 60 s
        // again on resume, however long the pause was.
        categoryStartMillis = System.currentTimeMillis() - SharedPrefsHelper.getLong("IMAGE_GAME_CATEGORY_EXTRA_TIME", 0);
        Log.i("onResume", "category time is " + (System.currentTimeMillis() - categoryStartMillis));
        if(currentHelper != null) {
            currentHelper.resume();
        }
    }

	AnalyticsTracker.Dimension buildGameParam(){
		// Question number, with " - teaser" appended in teaser mode, e.g. "12 - teaser".
		return new AnalyticsTracker.Dimension(4, gameManager.getGlobalQuestionNumber() + "" + (gameManager.isTeaserMode() ? " - teaser" : ""));
	}

	/**
	 * Entry point: wires the buttons, shows the spinner after a second, and loads the first
	 * question. When that question arrives, it fills the tutorial queue: first-time steps unless
	 * already seen, then four repeatable delayed steps. The overlay is created here, before any
	 * step can be shown.
	 */
	public void start(Intent i, Bundle savedInstanceState, boolean isRestored) {
        Utilities.RippleHelper.applyRippleStyleToAll(activity, Arrays.asList(new View[]{startButton, continueButton}), Utilities.RippleHelper.RippleStyle.BtnWithBackground);
		startButton.setOnClickListener(startListener);
		jokerButton.setOnClickListener(jokerListener);
		continueButton.setOnClickListener(nextListener);
		askFriendButton.setOnClickListener(askFriendListener);
		wordInNativeButton.setOnClickListener(wordInNativeListener);


		showLoadingDelayed(1000);
		gameManager.start(i, new ImageGameManager.ImageGameCallback() {

			@Override
			public void onQuestionReady(ImageGameMetaModel qzGame, ImageGameQuizItem quizQuestion) {
				hideLoading();
				currentModel = qzGame;
				currentItem = quizQuestion;
				loadQuestion();
				int firstLetterIndex = 0;
				// Finds the first button whose letter matches the word's first letter, so the
				// first hint points at it; with no match it points at button 0.
				for(int i=0; i<letterButtons.size(); ++i) {
					if(letterButtons.get(i).getText().charAt(0) == currentItem.getWord().charAt(0)) {
						firstLetterIndex = i;

						break;
					}
				}

				if(!SharedPrefsHelper.getBooleanOrDefault("IMAGE_GAME_TUTORIALS_SEEN", false)) {
					if(!quizQuestion.wasLetterClicked()) {
						tutorialQueue.add(new TutorialStep(R.string.image_game_hint_1, letterButtons.get(firstLetterIndex), false, 0, ArrowDrawable.Placement.Bottom, false));
					}
					tutorialQueue.add(new TutorialStep(R.string.image_game_hint_3, answerSlots.get(0), true, 0, ArrowDrawable.Placement.Bottom, false));
				}
								
				// Three text-less steps shake the joker, native word and ask friend buttons after
				// the server-set idle wait; the fourth shows a bubble on the ask friend button.
				tutorialQueue.add(new TutorialStep(null, jokerButton, true, BritannicaAppliction.getInstance().serverSettings.Config_image_game_shake_wait, ArrowDrawable.Placement.Bottom, true));
				tutorialQueue.add(new TutorialStep(null, wordInNativeButton, true, BritannicaAppliction.getInstance().serverSettings.Config_image_game_shake_wait, ArrowDrawable.Placement.Bottom, true));
				tutorialQueue.add(new TutorialStep(null, askFriendButton, true, BritannicaAppliction.getInstance().serverSettings.Config_image_game_shake_wait, ArrowDrawable.Placement.Top, true));
				tutorialQueue.add(new TutorialStep(R.string.image_game_tutorial_askfiend, askFriendButton, true, BritannicaAppliction.getInstance().serverSettings.Config_image_game_balloon_wait, ArrowDrawable.Placement.Top, true));
			}
		});	
        createTutorialOverlay();
		if (!isRestored) {
			AnalyticsTracker.sendEvent("SpellingGame", "GameOpened");
		}
	}

}
