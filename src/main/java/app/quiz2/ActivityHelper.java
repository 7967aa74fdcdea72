/*
 * Shows the exit dialog when the given context is a BaseActivity; any other context is ignored.
 */
package app.quiz2;

import android.content.Context;

import com.elmerel.common.activities.BaseActivity;

public abstract class ActivityHelper {

    public void invokeActivityAction(Context aContext) {
        if (aContext instanceof BaseActivity) {
            ((BaseActivity) aContext).showExitDialog();
        }
    }
}
