/*
 * Base click handler that runs the subclass hooks and then sends an analytics event built from the
 * subtitle, label, tag, position and extras the subclass supplies.
 */
package com.elmerel.common.modules;

import android.view.View;

public abstract class ItemClickListener implements View.OnClickListener {

    public abstract String getTag(View v);

    public abstract String getLabel(View v);

    public abstract String getSubtitle(View v);

    // -999 means no value is attached to the event
    public int getPosition(View v) {
        return -999;
    }

    protected void onPreClick(View v) {
    }

    public abstract void onBeforeClick(View v);
    public AnalyticsTracker.Dimension[] getExtras(View v){
        return  null;
    }

    @Override
    public void onClick(View v) {
        // Both hooks run before the getters are called, so the event reflects any state the hooks
        // changed.
        onPreClick(v);
        onBeforeClick(v);
        AnalyticsTracker.sendEventFull(getSubtitle(v), getLabel(v), getTag(v), getPosition(v),getExtras(v));
    }
}
