/*
 * Base for views that swap a text view for a progress bar while a sound file downloads. Subclasses
 * must set textView, progressBar and context before any callback runs. onStop records the time and
 * shows the progress bar, and onPause reports the time elapsed since then to analytics. onStart
 * shows the text again, and onResume shows a message dialog.
 */
package com.weltevex.views;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ProgressBar;

import app.dialogs.SingleMessageDialog;
import app.contracts.Lifecycle;
import app.core.quiz.SoundDownloadCallback;
import app.R;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.SpecialCharsTextView;
import com.elmerel.common.modules.AnalyticsTracker;

public abstract class SoundPlayerView implements Lifecycle, SoundDownloadCallback {
    public SpecialCharsTextView textView;
    public ProgressBar progressBar;
    protected Context context;
    /**
     * Created with the constructing thread's Looper, so posted view changes run on that thread
     * whichever thread the callback comes from.
     */
    protected Handler handler = new Handler();
    private long downloadStartTime;

    SoundPlayerView() {
    }

    @Override
    public void onStart() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                textView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onStop() {
        downloadStartTime = System.currentTimeMillis();

        handler.post(new Runnable() {
            @Override
            public void run() {
                textView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPause() {
        // If onStop never ran, the start time is still 0 and the time sent is the whole current
        // clock value in milliseconds. The context must be a BaseActivity.
        long time = System.currentTimeMillis() - downloadStartTime;
        String timeString = String.valueOf(time);

        AnalyticsTracker.sendEvent("Measurments", ((BaseActivity) context).getAnalyticsAction(),
                "SoundFileDownloadTime", time);
    }

    @Override
    public void onResume() {
        SingleMessageDialog.showMessage(context, context.getString(R.string.p0), false);
    }

    /**
     * Unlike the callbacks, this changes the views directly, so it must be called on the views'
     * thread.
     */
    public void setLoading(boolean loading) {
        if (loading) {
            textView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
        }
    }
}
