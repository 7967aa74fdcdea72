/*
 * Removes the FillBlankTransitionListener it holds from that listener's own LayoutTransition when
 * run, so the removal can be posted for later.
 */
package com.weltevex.views;

class FillBlankListenerRemover implements Runnable {

    final FillBlankTransitionListener listener;

    FillBlankListenerRemover(FillBlankTransitionListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.layoutTransition.removeTransitionListener(listener);
    }
}
