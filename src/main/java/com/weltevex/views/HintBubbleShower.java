/*
 * Runs one tutorial step when its delay expires. A step without text shakes its view and moves
 * straight on to the next step. Otherwise it inflates a hint bubble into the overlay or the root
 * container and records it on the game view. It then posts BubblePositioner to place the bubble
 * after layout. Dismissable bubbles also get a tap handler and a 7.5-second auto-dismiss.
 */
package com.weltevex.views;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.tooltip.ArrowDrawable;
import app.R;
import com.elmerel.common.utilities.Utilities;

class HintBubbleShower implements Runnable {

    final ImageGameView imageView;
    final ImageGameView.TutorialStep step;

    HintBubbleShower(ImageGameView imageGameView, ImageGameView.TutorialStep step) {

        imageView = imageGameView;
        this.step = step;
    }

    @Override
    public void run() {

        // Text-less steps are the repeating idle nudges; dismissing right away lets the queue
        // schedule its next delayed step.
        if(step.text == null) {
            Animation shake = AnimationUtils.loadAnimation(imageView.activity, R.anim.shake);
            step.view.startAnimation(shake);
            imageView.dismissTutorial(step.view);
        } else {
            ViewGroup container;
            // The bubble goes into the overlay when it is visible so it draws above the overlay's
            // dimming.
            if(imageView.tutorialOverlay.getVisibility() == View.VISIBLE) {
                container = imageView.tutorialOverlay;
            } else {
                container = imageView.rootContainer;
            }
            imageView.bubbleView = LayoutInflater.from(imageView.activity).inflate(R.layout.hint_bubble, null);
            TextView bubbleText = (TextView) imageView.bubbleView.findViewById(R.id.bubble_text);
            // Kept invisible until BubblePositioner has measured, placed and faded it in.
            imageView.bubbleView.setVisibility(View.INVISIBLE);
            bubbleText.setText(step.text);
            // A provisional arrow background; BubblePositioner replaces it with one whose offset
            // points at the step view.
            Utilities.setBackgroundCompat(imageView.bubbleView, new ArrowDrawable(imageView.activity, 20, false, imageView.activity.getResources().getColor(R.color.tooltip_background), 15, step.placement, 12));
            if (step.dismissable) {
                imageView.bubbleView.setOnClickListener(new BubbleClickListener(this));
                new Handler().postDelayed(new BubbleDismissRunnable(this), 7500);
            } else {
                // Non-dismissable bubbles hide their close control and let the text take the full
                // width.
                imageView.bubbleView.findViewById(R.id.bubble_close).setVisibility(View.GONE);
                bubbleText.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
            }

            container.addView(imageView.bubbleView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            imageView.bubbleView.post(new BubblePositioner(this, container));

            // While this is true, resumeTutorial will not reschedule the step.
            imageView.bubbleShowing = true;
        }
    }
}
