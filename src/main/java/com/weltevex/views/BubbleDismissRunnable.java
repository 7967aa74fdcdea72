/*
 * Auto-dismisses a hint bubble after a delay, but only while its step is still current and the
 * game view is not paused.
 */
package com.weltevex.views;

class BubbleDismissRunnable implements Runnable {

    final HintBubbleShower shower;

    BubbleDismissRunnable(HintBubbleShower hintBubbleShower) {

        shower = hintBubbleShower;
    }

    @Override
    public void run() {
        if (shower.step == shower.imageView.currentStep && !shower.imageView.paused) {
            shower.imageView.dismissTutorial(shower.step.view);
        }
    }
}
