package com.elmerel.common.modules;

import android.view.View;

/**
 * A dialog button action: onClick runs onAction, then sends the event
 * (category, event name, label).
 */
public abstract class TrackedAction implements View.OnClickListener {

    public abstract void onAction(View v);

    public abstract String getEventName(View v);

    public abstract String getCategory(View v);

    public abstract String getLabel(View v);

    @Override
    public void onClick(View v) {
        onAction(v);
        AnalyticsTracker.sendEvent(getCategory(v), getEventName(v), getLabel(v));
    }
}
