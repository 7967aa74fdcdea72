/*
 * Grants a capped number of free coin gifts per calendar week and shows a dialog announcing the
 * amount. showIfEligible checks a per-week counter in shared preferences against server limits,
 * raises the counter and shows the dialog. The coins themselves are added 1.5 seconds after the
 * dialog starts, together with a coin icon that flies up and fades from an anchor view.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ServerSettingsDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;

import java.util.Calendar;

public class FreeCoinsDialog extends Dialog{

    private final View anchorView;
    private final int coinAmount;
    private final View okButton;
    private final TextView coinsText;

    public FreeCoinsDialog(Context context, int coinAmount) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.freeCoinsLayout);
        anchorView = findViewById(R.id.freeCoinsAnchor);
        this.coinAmount = coinAmount;

        okButton = findViewById(R.id.freeCoinsOk);
        coinsText = (TextView) findViewById(R.id.freeCoinsText);

        coinsText.setText("+" + coinAmount);

        okButton.setOnClickListener(dismissClickListener);

        Utilities.RippleHelper.applyRippleStyle(context, okButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
    }

    View.OnClickListener dismissClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent("SpellingGame", "StartGamePostFreeCoinsNotification");
            FreeCoinsDialog.this.dismiss();
        }
    };

    public static void showIfEligible(Context context, int amount){
        Calendar now = Calendar.getInstance();
        int week = now.get(Calendar.WEEK_OF_YEAR);
        int year = now.get(Calendar.YEAR);
        // WEEK_OF_YEAR can place late-December days in week 1 and early-January days in week 52 or
        // 53, so the year is shifted to match, e.g. a December day in week 1 counts toward the
        // following year's week 1.
        if (week == 1 && now.get(Calendar.MONTH) == Calendar.DECEMBER) {
            year++;
        } else if (week >= 52 && now.get(Calendar.MONTH) == Calendar.JANUARY) {
            year--;
        }
        String weekString = "" + week + year;

        int alreadyGiven = SharedPrefsHelper.getIntOrDefault("FREE_COINS_GIVEN_WEEK" + weekString, 0);

        ServerSettingsDataModel settings = BritannicaAppliction.getInstance().serverSettings;
        // Both limits must hold: with a weekly maximum of 2, counts 0 and 1 pass and 2 stops; an
        // amount above the server's maximum amount is refused outright and not counted.
        if(alreadyGiven < settings.Config_max_free_coins_per_week && amount <= settings.Config_max_free_coins_amount){
            Utilities.playRawSound(context,"imagegame_category_end", false, null);
            AnalyticsTracker.sendEvent("SpellingGame", "FreeCoinsNotificationClick");
            // The counter is raised at show time, not when the coins are credited in onStart.
            SharedPrefsHelper.putInt("FREE_COINS_GIVEN_WEEK" + weekString, alreadyGiven+1);
            FreeCoinsDialog dialog = new FreeCoinsDialog(context, amount);
            dialog.show();
        }
    }

    private void playFlyAnimation(){

        // get absolute position
        ViewGroup absolutePositionView = (ViewGroup) anchorView.getParent();
        // Climbs while the grandparent is still a ViewGroup, so it stops one level below the
        // topmost ViewGroup in the chain, giving the coin a container wide enough to travel across
        // the dialog.
        while (absolutePositionView.getParent().getParent() instanceof ViewGroup){
            absolutePositionView = (ViewGroup) absolutePositionView.getParent();
        }

        final int[] anchorPosition = new int[2];
        anchorView.getLocationInWindow(anchorPosition);
        // Moves the window position to the anchor's center: an anchor at (100, 200) sized 40 by 20
        // gives (120, 210), which becomes the coin's top-left margin.
        anchorPosition[0] += anchorView.getWidth() / 2;
        anchorPosition[1] += anchorView.getHeight() / 2;

        /////////////////////////////////
        //            coin             //
        /////////////////////////////////
        final ImageView coin = new ImageView(getContext());
        coin.setImageResource(R.drawable.coinIcon);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = anchorPosition[0];
        lp.topMargin = anchorPosition[1];
        absolutePositionView.addView(coin, lp);

        // Passing false lets each child keep its own interpolator, so t1 decelerates and t2
        // accelerates; their summed offsets end 100dp left and 250dp up and trace a curve, not a
        // straight line.
        AnimationSet mainAnimation = new AnimationSet(false);

        // animate moving up and out
        mainAnimation.addAnimation(new AlphaAnimation(1, 0));
        final TranslateAnimation t1 = new TranslateAnimation(0, Utilities.dpToPx(getContext(), 50), 0, Utilities.dpToPx(getContext(), -300));
        final TranslateAnimation t2 = new TranslateAnimation(0, Utilities.dpToPx(getContext(), -150), 0, Utilities.dpToPx(getContext(), 50));
        t1.setInterpolator(new DecelerateInterpolator(3));
        t2.setInterpolator(new AccelerateInterpolator(3));
        mainAnimation.addAnimation(t1);
        mainAnimation.addAnimation(t2);
        mainAnimation.addAnimation(new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));

        // A duration set on the set applies to every child, so each pass lasts 500 ms.
        mainAnimation.setDuration(500);

        // Each child plays once and then restarts five more times.
        for(Animation animation : mainAnimation.getAnimations()) {
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(5);
        }

        mainAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // Removing the coin at the end keeps the added ImageView from staying in the layout.
            @Override
            public void onAnimationEnd(Animation animation) {
                ((ViewGroup)coin.getParent()).removeView(coin);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        coin.startAnimation(mainAnimation);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Posted on anchorView with a 1500 ms delay, so the balance changes and the coin flies
        // only after the dialog has been visible for a moment; each start posts again.
        anchorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataRefresher.getInstance().addCurrencyDelta(coinAmount);
                playFlyAnimation();
            }
        }, 1500);
    }
}
