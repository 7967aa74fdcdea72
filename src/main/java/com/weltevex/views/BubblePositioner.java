/*
 * Places a freshly added hint bubble beside its step view once layout has given the bubble a
 * width, then fades it in and starts a looping bob. HintBubbleShower posts it on the bubble, and
 * it reads the bubble, step, overlay and root container from the shared game view. When the
 * tutorial overlay is showing, it also lifts the step view onto that overlay so the view shows
 * above the dimmed screen.
 */
package com.weltevex.views;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;

import app.tooltip.ArrowDrawable;
import app.R;
import com.elmerel.common.modules.ViewAnimationBuilder;
import com.elmerel.common.modules.ViewAnimationBuilder.AnimationDirection;
import com.elmerel.common.utilities.Utilities;

class BubblePositioner implements Runnable {

    final ViewGroup group;
    final HintBubbleShower shower;

    BubblePositioner(HintBubbleShower hintBubbleShower, ViewGroup container) {

        shower = hintBubbleShower;
        group = container;
    }

    @Override
    public void run() {

        // A cleared bubble, a step without a view, or a paused screen means there is nothing to
        // place.
        if (shower.imageView.bubbleView == null || shower.step.view == null || shower.imageView.paused) {
            return;
        }

        int stepWidth = shower.step.view.getWidth();
        int bubbleWidth = shower.imageView.bubbleView.getWidth();
        int [] stepLocation = new int[2];
        shower.step.view.getLocationInWindow(stepLocation);
        int padding = (int)Utilities.dpToPx(shower.imageView.activity, 3);
        int max =  shower.imageView.rootContainer.getWidth() - padding - bubbleWidth;
        // Centres the bubble on the step view and clamps it inside the root. Example: root 1080,
        // padding 9, bubble 600, step x 900 and width 100 give centre 950 and left 650, clamped to
        // max 471.
        int left = Math.max(padding, Math.min(max, stepLocation[0] + stepWidth / 2 - bubbleWidth / 2));
        // Top placement puts the bubble below the view; any other placement puts it above by its
        // own height.
        int top = stepLocation[1] + (shower.step.placement == ArrowDrawable.Placement.Top ? shower.step.view.getHeight() : -shower.imageView.bubbleView.getHeight());
        FrameLayout.LayoutParams bubbleLp = new FrameLayout.LayoutParams(bubbleWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        bubbleLp.setMargins(left, top, 0, 0);
        // The arrow offset is the step centre relative to the bubble's left edge, so it still
        // points at the view after clamping (950 − 471 = 479 in the example).
        ArrowDrawable arrow = new ArrowDrawable(shower.imageView.activity, stepLocation[0] + stepWidth / 2 - left, false, shower.imageView.activity.getResources().getColor(R.color.tooltip_background), 15, shower.step.placement, 12);
        Utilities.setBackgroundCompat(shower.imageView.bubbleView, arrow);
        shower.imageView.bubbleView.setLayoutParams(bubbleLp);
        ViewAnimationBuilder ab = new ViewAnimationBuilder(0, 200, 0, group);
        ab.addView(shower.imageView.bubbleView, AnimationDirection.Fade);
        ab.startAnimations();

        if (shower.imageView.tutorialOverlay.getVisibility() == View.VISIBLE) {
            shower.imageView.moveViewToOverlay(shower.step.view);
        }
        // Moves up 10 px and back, with no end, until clearAnimation is called on the bubble.
        TranslateAnimation floating = new TranslateAnimation(Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, 0, Animation.ABSOLUTE, -10);
        floating.setInterpolator(new AccelerateDecelerateInterpolator());
        floating.setRepeatMode(Animation.REVERSE);
        floating.setRepeatCount(-1);
        floating.setDuration(500);
        shower.imageView.bubbleView.startAnimation(floating);
        Utilities.playRawSound(shower.imageView.activity, "imagegame_dialog", false, null);
    }
}
