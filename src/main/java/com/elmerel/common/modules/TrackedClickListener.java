package com.elmerel.common.modules;

import android.view.View;

/**
 * A click listener that runs its action and then sends an analytics event.
 * Callers override one of two hook sets: onSelected with getTrackingName/getCategory/getLabel, or
 * performAction with getEventName/getEventCategory/getEventLabel/getEventValue/getEventParams.
 * The event getters of the second set fall back to the first set, so either set is enough.
 * A subclass that overrides onClick itself replaces both the action and the event.
 */
public abstract class TrackedClickListener implements View.OnClickListener {

    public void onSelected(View v) {
    }

    public String getTrackingName(View v) {
        return getAction(v);
    }

    public String getAction(View v) {
        return null;
    }

    public String getCategory(View v) {
        return null;
    }

    public String getLabel(View v) {
        return null;
    }

    public void performAction(View v) {
        onSelected(v);
    }

    public String getEventName(View v) {
        return getTrackingName(v);
    }

    public String getEventCategory(View v) {
        return getCategory(v);
    }

    public String getEventLabel(View v) {
        return getLabel(v);
    }

    // -999 means no value is attached to the event
    public int getEventValue(View v) {
        return -999;
    }

    public AnalyticsTracker.Dimension[] getEventParams(View v) {
        return null;
    }

    /**
     * Called instead of the action for a click on a disabled view (performClick still reaches the
     * listener then). Nothing is tracked for such a click.
     */
    protected void onIgnored(View v) {
    }

    @Override
    public void onClick(View v) {
        if (v != null && !v.isEnabled()) {
            onIgnored(v);
            return;
        }
        // The action runs first, so the getters can read state it sets.
        performAction(v);
        AnalyticsTracker.sendEventFull(getEventCategory(v), getEventName(v), getEventLabel(v), getEventValue(v), getEventParams(v));
    }
}
