/*
 * Handles taps on a hint bubble: a bubble that is no longer the shown one is removed, then the
 * step's tutorial is dismissed.
 */
package com.weltevex.views;

import android.view.View;
import android.view.ViewGroup;

class BubbleClickListener implements View.OnClickListener {

    final HintBubbleShower shower;

    BubbleClickListener(HintBubbleShower hintBubbleShower) {

        shower = hintBubbleShower;
    }

    @Override
    public void onClick(View bubble) {

        // Stale bubbles are not cleared by clearTutorialBubble, which handles only the current
        // bubble.
        if (shower.imageView.bubbleView != bubble) {
            bubble.clearAnimation();
            ((ViewGroup) bubble.getParent()).removeView(bubble);
        }
        shower.imageView.dismissTutorial(shower.step.view);
    }
}
