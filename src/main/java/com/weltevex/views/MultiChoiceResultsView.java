/*
 * Shows the score screen after a multiple-choice list and plays a fixed chain of animations.
 * setResults fills the texts, picks which buttons show and stores the coin count. playIntro then
 * grows the score text, and startSubtextAnimation shrinks it while growing the points line.
 * animateProgress fills the progress bar if it is visible. onTextAnimationsDone either flies coins
 * toward the currency view or goes straight to hideHeader. hideHeader collapses the top area and
 * finally runs the onDone callback passed to playIntro. Coins are added to the topmost ViewGroup
 * ancestor so they can cross the whole screen.
 */
package com.weltevex.views;

import app.R;

import static com.elmerel.common.utilities.Utilities.RippleHelper.applyRippleStyle;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.config.AppConfig;
import app.config.GameType;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.MultiChoiceGameResult;
import com.elmerel.common.models.QuizItemModel;
import com.elmerel.common.models.QuizListItemsModel;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.ApplicationData.GameResults;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.utilities.Utilities.RippleHelper.RippleStyle;
import com.elmerel.common.views.ProgressBarWithMilestone;

import java.util.ArrayList;
import java.util.List;

public class MultiChoiceResultsView extends RelativeLayout {
	private Context context;
	private TextView scoreText;
	private TextView subText;
	private ImageView icon;
	private LinearLayout bottomLeft;
	private LinearLayout bottomRight;
	private List<ImageView> coinViews;
	ProgressBarWithMilestone progressBar;
	private TextView retakeButton;
	/**
	 * Set by setResults; animateProgress reads its metadata, so setResults must run before the
	 * intro chain reaches the progress step.
	 */
	QuizListItemsModel quizList;

	@SuppressWarnings("deprecation")
	public MultiChoiceResultsView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		this.context = context;
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.multi_choice_results, this, true);
		
		setGravity(Gravity.CENTER_VERTICAL);
		
		scoreText = (TextView)findViewById(R.id.score_text);
		subText = (TextView)findViewById(R.id.sub_text);
		icon = (ImageView)findViewById(R.id.result_icon);
		bottomLeft = (LinearLayout)findViewById(R.id.bottom_left);
		bottomRight = (LinearLayout)findViewById(R.id.bottom_right);
		progressBar = (ProgressBarWithMilestone)findViewById(R.id.progress_bar);
		// The milestone mark sits at AppConfig.defaultPageSize percent.
		progressBar.setMilestonePoint(AppConfig.defaultPageSize);
		progressBar.setProgress(0);
		
		
		// The score starts at 28dp and the points line at zero size; playIntro resets the score to
		// zero before it grows.
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Utilities.dpToPx(this.context, 28));
		subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
		
		rootGroup = this;
		
		addOnAttachStateChangeListener(new OnAttachStateChangeListener() {
			
			@Override
			public void onViewDetachedFromWindow(View v) {
				
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {
				// After the first attach, this climbs from the view to its outermost ViewGroup
				// ancestor, then unregisters itself so the walk happens only once.
				while (rootGroup.getParent() instanceof ViewGroup) {
					rootGroup = (ViewGroup)rootGroup.getParent();
				}
				removeOnAttachStateChangeListener(this);
			}
		});
		
		// Ripples go on the retake, back, next, quick-quiz retake and share buttons whether or not
		// setResults later hides them.
		View retakeBtn = findViewById(R.id.retake_btn);
		applyRippleStyle(context, retakeBtn, RippleStyle.BtnWithBackground); 
		applyRippleStyle(context, getBackBtn(), RippleStyle.BtnWithBackground);
		applyRippleStyle(context, getNextBtn(), RippleStyle.BtnWithBackground);
		applyRippleStyle(context, findViewById(R.id.quick_quiz_retake_btn), RippleStyle.Card);
		applyRippleStyle(context, getShareBtn(), RippleStyle.BtnWitoutBackground);
	}
	
	/**
	 * The bar's max becomes the list size, and the bar animates from 0 to the stored
	 * correct-answer total. Example: 10 items with 7 correct fills 7 of 10 steps over 200 ms after
	 * a 200 ms delay.
	 */
	private void animateProgress() {
		ApplicationData appData = ApplicationData.getInstance();
		MultiChoiceGameResult result = appData.GamesResults.getGameResultForList(quizList.ListsMetaData, false);
		// The chained assignment also writes the list size into the stored result's
		// TotalGameItems.
		int maxValue = result.TotalGameItems = quizList.ListsMetaData.size;
		progressBar.setMax(maxValue);
		
		ValueAnimator vAnim = ValueAnimator.ofInt(0, result.GetTotalCorrectAnswers());
		vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				progressBar.setProgress((Integer)animation.getAnimatedValue());
			}
		});
		
		vAnim.addListener(new AnimatorListenerAdapter() {

	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	onTextAnimationsDone();
	        }

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
			}

	    });
		
		vAnim.setDuration(200);
		vAnim.setStartDelay(200);
		vAnim.start();
	}
	
	/**
	 * Starts as this view and is replaced by the outermost ancestor on attach; flyCoins adds coins
	 * to it and looks up currency_view through it.
	 */
	private ViewGroup rootGroup;
	
	private void flyCoins() {
		int[] coinPositon = new int[2];
		icon.getLocationInWindow(coinPositon);
		// The coin starts at the icon's horizontal center and one third of its height, in window
		// coordinates, and is placed with FrameLayout margins.
		int startX = coinPositon[0] + icon.getWidth()/2;
		int startY = coinPositon[1] + icon.getHeight()/3;
		
		int[] currencyPosition = new int[2];
		rootGroup.findViewById(R.id.currency_view).getLocationInWindow(currencyPosition);
		
		final ImageView coin = new ImageView(context);
		
		if (coinViews == null) {
			coinViews = new ArrayList<ImageView>();
		}
		
		coinViews.add(0, coin);//add each new coin to list top
		
		coin.setImageResource(R.drawable.flying_coin);
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.leftMargin = startX;
		params.topMargin = startY;
		rootGroup.addView(coin, params);
		
		AnimationSet anim = new AnimationSet(false);
	    // The coin moves by the window-space gap between its start point and the currency view's
	    // top-left corner.
	    Animation translate = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, currencyPosition[0] - startX, 
	    		Animation.ABSOLUTE, 0, Animation.ABSOLUTE, currencyPosition[1] - startY);
	    anim.addAnimation(translate);
	    Animation fadeOut = new AlphaAnimation(1,0);
	    anim.addAnimation(fadeOut);
	    
	    int flyDuration = 800;
	    // Both the move and the fade share the 800 ms duration, the linear timing and a repeat
	    // count of 2 with RESTART.
	    for (Animation a : anim.getAnimations()) {
	    	a.setDuration(flyDuration);
	    	a.setRepeatMode(Animation.RESTART);
	    	a.setRepeatCount(2);
	    	a.setInterpolator(new LinearInterpolator());
	    }

	    
	    // Only the translate animation's end is watched; that end drives the coin's removal and
	    // the check for whether it was the last coin.
	    anim.getAnimations().get(0).setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {}
            @Override
            public void onAnimationRepeat(Animation animation) {}
            @Override
            public void onAnimationEnd(Animation animation) {
            	coinViews.remove(coin);
            	coin.setVisibility(View.INVISIBLE);

            	// remove the coin view after a short delay
            	new Handler().postDelayed(new Runnable(){
					@Override
					public void run() {
						rootGroup.removeView(coin);						
					}					
				}, 100);
            	
            	// When no coins are left in the list, the header collapse starts, so it runs after
            	// the last coin in flight finishes.
            	if (coinViews.size() == 0) {
            		hideHeader();
            	}
            }
        });

	    coin.startAnimation(anim);
	    
	    // The flying_coin drawable is cast to an AnimationDrawable, and its frames loop during the
	    // flight because one-shot is off.
	    AnimationDrawable rocketAnimation = (AnimationDrawable) coin.getDrawable();
	    rocketAnimation.setOneShot(false);
	    rocketAnimation.start();
	    
	    // While fewer than four coins are in flight, another launches flyDuration/4 = 200 ms later
	    // with a coin sound. Example: coins start at 0, 200, 400 and 600 ms, then the list holds
	    // four and spawning stops.
	    if (coinViews.size() < 4) {
	    	new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					flyCoins();
				}
			}, flyDuration/4);
	    	Utilities.playRawSound(context, "imagegame_coins", false, null);
	    }
	}

	/**
	 * Maps the animated fraction f from 0 to 1 linearly onto both sizes: size = from + f*(to -
	 * from). Example: from 28 to 20 at f = 0.5 gives 24, in pixels.
	 */
	private ValueAnimator createTextSizeAnimator(final float fromScorePx, final float toScorePx, final float fromSubtextPx, final float toSubtextPx) {
		ValueAnimator vAnim = ValueAnimator.ofFloat(0, 1);
		vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float subtextVal = fromSubtextPx + ((Float)animation.getAnimatedValue()) * (toSubtextPx - fromSubtextPx);
				float scoreVal = fromScorePx + ((Float)animation.getAnimatedValue()) * (toScorePx - fromScorePx);
				
				scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, scoreVal);
				subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, subtextVal);
				
				scoreText.invalidate();
				subText.invalidate();
			}
		});
		
		return vAnim;
	}

	private void startSubtextAnimation() {
		float fromScore = Utilities.dpToPx(context, 28);
		float toScore = Utilities.dpToPx(context, 20);
		float fromSubtext = subText.getTextSize();
		
		float toSubtext = context.getResources().getDimension(R.dimen.results_subtext_size);
		
		// Whatever size the points line had, it is forced back to zero so it grows from nothing.
		fromSubtext = 0;
		subText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
		
		ValueAnimator vAnim = createTextSizeAnimator(fromScore, toScore, fromSubtext, toSubtext);
		vAnim.addListener(new AnimatorListenerAdapter() {

	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	// A bar hidden by setResults skips the fill step and goes straight to the coin or
	        	// header step.
	        	if (progressBar.getVisibility() == View.VISIBLE) {
	        		animateProgress();
	        	} else {
	        		onTextAnimationsDone();
	        	}
	        }

			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
			}

	    });
		
		vAnim.setDuration(200);
		vAnim.setStartDelay(200);
		vAnim.start();
	}
	
	private void onTextAnimationsDone() {
		// coinCount is the pointsGained from setResults. Coins fly and the currency view resumes
		// only when points were gained; otherwise the header collapses at once.
		if (coinCount > 0) {
			flyCoins();
			((BaseActivity)context).getCurrencyView().resume();
		} else {
			hideHeader();
		}
	}

	public View getBackBtn() {
		return this.findViewById(R.id.back_btn);
	}

	public View getNextBtn() {
		return this.findViewById(R.id.next_btn);
	}
	
	/**
	 * Returns null until setResults has chosen between the quick-quiz retake view and the regular
	 * retake view.
	 */
	public View getRetakeBtn() {
		return retakeButton;
	}
	
	public View getShareBtn() {
		return this.findViewById(R.id.share_btn);
	}
	
	/**
	 * Over 1000 ms this collapses the header, help image and icon to zero height. It also fades
	 * and shrinks the points line and slides bottomLeft into place. At the end it hides
	 * results_top and runs onDone.
	 */
	void hideHeader() {
		final View headerView = findViewById(R.id.header_view);
		final View helpImageView = findViewById(R.id.help_image);
		
		// Heights are captured before animating, so each frame scales from the original values and
		// not from the shrinking ones.
		final int headerHeightSave = headerView.getHeight();
		final int iconHeight = icon.getHeight();
		final int buttonsHeight = bottomRight.getHeight();
		
		ValueAnimator vAnim = ValueAnimator.ofFloat(0, 1);
		vAnim.setDuration(1000);
		
		vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float animVal = (float)animation.getAnimatedValue();
				
				// Example: a 300 px header at animVal 0.25 becomes 225 px, and 0 at the end.
				int height = (int)(headerHeightSave - headerHeightSave*animVal);
				headerView.getLayoutParams().height = height;
				helpImageView.getLayoutParams().height = height;
				
				icon.getLayoutParams().height = (int)(iconHeight - iconHeight*animVal);
				icon.setAlpha(1 - animVal);
				
				subText.setScaleX(1 - animVal);
				subText.setScaleY(1 - animVal);
				subText.setAlpha(1 - animVal);
				
				// bottomLeft starts pushed down by the bottom-right panel's height and moves up to
				// offset 0 as the value reaches 1.
				bottomLeft.setTranslationY(buttonsHeight - buttonsHeight*animVal);
				bottomLeft.setVisibility(View.VISIBLE);
				
				icon.getParent().requestLayout();
				requestLayout();
			}
		});
		vAnim.addListener(new AnimatorListenerAdapter() {

			// The weights are cleared at the start so the explicit heights set on each frame
			// control the header and help image sizes.
			@Override
			public void onAnimationStart(Animator animation) {
				super.onAnimationStart(animation);
				
				((LinearLayout.LayoutParams)headerView.getLayoutParams()).weight = 0;
				((LinearLayout.LayoutParams)helpImageView.getLayoutParams()).weight = 0;
			};
			
        });
		
		AnimatorSet set = new AnimatorSet();
		set.play(vAnim);
		
		set.addListener(new AnimatorListenerAdapter() {

	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	// Once collapsed, the body wraps its content, and onDone runs only if playIntro
	        	// supplied it.
	        	findViewById(R.id.results_body).getLayoutParams().height = LayoutParams.WRAP_CONTENT;
	        	findViewById(R.id.results_top).setVisibility(View.GONE);
	        	if (onDone != null) {
	        		onDone.run();
	        	}
	        }
	    });
		
		set.start();
	}
	
	/**
	 * Call this before playIntro: it stores quizList and the coin count, and picks the retake
	 * button that getRetakeBtn returns.
	 */
	public void setResults(QuizListItemsModel quizList, int pointsGained, int correctAnswersNum, String mainErrorDescription) {
		ApplicationData appData = ApplicationData.getInstance();
		GameResults userGamesResults = appData.GamesResults;
		WordListsMetaDataModel lm = quizList.ListsMetaData;
		// The milestone mark is turned off when the next list's result for this game type reports
		// unlocked.
		if (userGamesResults.getGameResult(lm.nextId, GameType.getGameType(lm), true).isUnlocked) { 
			progressBar.setWithMileStone(false);
		}
		
		this.quizList = quizList;
		int taskPoints = quizList.ListDictionaryItem.size();
		
		for (QuizItemModel prb : quizList.ListDictionaryItem) {
			boolean isExpected = prb.ItemResult.IsExpected;
		}
		
		String scoreStr = context.getString(R.string.results_score, correctAnswersNum);
		scoreText.setText(scoreStr);
		
		if (pointsGained > 0) {
			String gainStr = context.getString(R.string.results_points_gained, pointsGained);
			subText.setText(gainStr);
		} else {
			subText.setVisibility(View.GONE);
		}
		
		if (!quizList.ListsMetaData.isLearnWordsList()) { //hide progress bar for lists other than learn-words lists
			progressBar.setVisibility(View.GONE);
		}
		
		// Quick-quiz lists swap the regular retake and back buttons for the card-style retake
		// button and force next to be visible.
		if (quizList.ListsMetaData.isQuickQuizList()) {
			retakeButton = (TextView) findViewById(R.id.quick_quiz_retake_btn);
			findViewById(R.id.retake_btn).setVisibility(View.GONE);
			findViewById(R.id.back_btn).setVisibility(View.GONE);
			findViewById(R.id.next_btn).setVisibility(View.VISIBLE);
			retakeButton.setVisibility(View.VISIBLE);
		} else {
			retakeButton = (TextView) findViewById(R.id.retake_btn);
		}
		
		if (mainErrorDescription == null) { //hide help image view
			findViewById(R.id.error_help_image).setVisibility(View.GONE);
			findViewById(R.id.error_type_text).setVisibility(View.GONE);
		}
		else { //show the error description
			TextView errorTypeTxt = (TextView) this.findViewById(R.id.error_type_text);
			errorTypeTxt.setText(mainErrorDescription);		
		}
		
		// pointsGained decides in onTextAnimationsDone whether coins fly; zero or a negative value
		// skips them.
		this.coinCount = pointsGained;

	}
	
	private int coinCount;
	private Runnable onDone;
	
	/**
	 * Starts the chain: the score grows from 0 to 28dp over 200 ms after a 200 ms delay, and the
	 * later steps follow from each animation's end.
	 */
	public void playIntro (Runnable onDone) {
		this.onDone = onDone;
		scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0);
		
		ValueAnimator vAnim = ValueAnimator.ofFloat(Utilities.dpToPx(context, 0), Utilities.dpToPx(context, 28));
		vAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// The size is rounded to whole pixels on each frame before it is applied.
				scoreText.setTextSize(TypedValue.COMPLEX_UNIT_PX, Math.round(((Float)animation.getAnimatedValue()).floatValue()));
				scoreText.invalidate();
			}
		});
		vAnim.addListener(new AnimatorListenerAdapter() {

	        @Override
	        public void onAnimationEnd(Animator animation) {
	        	startSubtextAnimation();
	        }

	    });
		vAnim.setStartDelay(200);
		vAnim.setDuration(200);
		vAnim.start();
	}
}
