package com.elmerel.common.modules;

import android.view.View;

/**
 * A coin-dialog button. The event is sent with the screen as category, the action, the tag as
 * label and the coin balance as value. A subclass that overrides onClick replaces the event too.
 */
public abstract class ButtonCallback implements View.OnClickListener {

    public abstract String getAction(View sender);

    public abstract String getScreen(View sender);

    public abstract String getTag(View sender);

    public abstract int getCoinBalance(View sender);

    @Override
    public void onClick(View sender) {
        AnalyticsTracker.sendEvent(getScreen(sender), getAction(sender), getTag(sender), getCoinBalance(sender));
    }
}
