/*
 * Shows a reward dialog with an optional HTML message and a time-based coin bonus shown as
 * "+amount". It also has a confirm button that hands off to the caller and a contact button that
 * opens a share intent. When the dialog starts it waits 1.5 seconds, then credits the bonus and
 * plays the same coin-flight animation as FreeCoinsDialog.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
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

import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.utilities.Utilities;

import app.R;

public class RewardDialog extends Dialog {

    private final TextView messageText;
    private final View confirmButton;
    private final View contactButton;
    private final View anchorView;
    private final TextView amountText;
    private final long amount;

    public RewardDialog(Context context, final View.OnClickListener confirmClickListener, String message, long gameTime) {
        super(context);
        // Touches outside the dialog do not close it, though a back press still can.
        setCanceledOnTouchOutside(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rewardLayout);

        messageText = (TextView) findViewById(R.id.rewardMessage);
        confirmButton = findViewById(R.id.endDialogButton);
        contactButton = findViewById(R.id.endDialogContact);
        anchorView = findViewById(R.id.rewardAnchor);
        amountText = (TextView) findViewById(R.id.rewardAmount);

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before calling the caller's listener, which may then leave the screen.
                RewardDialog.this.dismiss();
                confirmClickListener.onClick(v);
            }
        });

        contactButton.setOnClickListener(contactClickListener);

        // imageGameTimeBonus turns gameTime into the bonus, which is stored as long and cast back
        // to int when credited.
        amount = Utilities.imageGameTimeBonus(gameTime);
        // A null message keeps whatever text the layout provides; otherwise HTML tags in it are
        // rendered.
        if(message != null){
            messageText.setText(Html.fromHtml(message));
        }

        amountText.setText("+" + amount);

        Utilities.RippleHelper.applyRippleStyle(context, confirmButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
        Utilities.RippleHelper.applyRippleStyle(context, contactButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

    }

    View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Failures from building or launching the share intent are printed and swallowed, so
            // the dialog stays open.
            try {
                Intent shareIntent = Utilities.createShareIntent(getContext().getString(R.string.contactSubject), getContext().getString(R.string.contactBody));
                getContext().startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private void playFlyAnimation(){

        // get absolute position
        ViewGroup absolutePositionView = (ViewGroup) anchorView.getParent();
        // Stops at the highest ViewGroup whose own grandparent is still a ViewGroup, giving the
        // coin a container large enough to travel across the dialog.
        while (absolutePositionView.getParent().getParent() instanceof ViewGroup){
            absolutePositionView = (ViewGroup) absolutePositionView.getParent();
        }

        final int[] anchorPosition = new int[2];
        anchorView.getLocationInWindow(anchorPosition);
        // Center of the anchor in window coordinates; e.g. an anchor at (30, 60) sized 80 by 40
        // gives (70, 80).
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

        // Non-shared interpolators keep t1 decelerating and t2 accelerating; summed, they end
        // 100dp left and 250dp up along a curved path.
        AnimationSet mainAnimation = new AnimationSet(false);

        // animate moving up and out
        mainAnimation.addAnimation(new AlphaAnimation(1, 0));
        final TranslateAnimation t1 = new TranslateAnimation(0, Utilities.dpToPx(getContext(), 50), 0, Utilities.dpToPx(getContext(), -300));
        final TranslateAnimation t2 = new TranslateAnimation(0, Utilities.dpToPx(getContext(), -150), 0, Utilities.dpToPx(getContext(), 50));
        t1.setInterpolator(new DecelerateInterpolator(3));
        t2.setInterpolator(new AccelerateInterpolator(3));
        mainAnimation.addAnimation(t1);
        mainAnimation.addAnimation(t2);

        // Shrinks to half size around the coin's own center while it fades.
        mainAnimation.addAnimation(new ScaleAnimation(1, 0.5f, 1, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f));

        mainAnimation.setDuration(500);

        // Each child plays once and restarts five more times, each pass 500 ms long.
        for(Animation animation : mainAnimation.getAnimations()) {
            animation.setRepeatMode(Animation.RESTART);
            animation.setRepeatCount(5);
        }

        mainAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            // The coin is removed once the set ends, so it does not stay in the layout.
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

        // The 1500 ms delay counts from when the dialog starts; every start posts again and
        // credits the bonus each time.
        anchorView.postDelayed(new Runnable() {
            @Override
            public void run() {
                DataRefresher.getInstance().addCurrencyDelta((int)amount);
                playFlyAnimation();
            }
        }, 1500);
    }
}
