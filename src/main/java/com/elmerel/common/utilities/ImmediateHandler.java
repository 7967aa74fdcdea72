package com.elmerel.common.utilities;

import android.os.Handler;
import android.os.Looper;

/**
 * Handler that runs the runnable immediedately if already on correct thread and no delay is given.
 * Blocks on the current thread until runnable returns.
 * Runnable should therefore not delay the thread.
 */
public class ImmediateHandler extends Handler
{
    public ImmediateHandler(Looper looper)
    {
        super(looper);
    }

    public void postImmediate(Runnable r)
    {
        postOrRun(r, /*delayMillis*/0);
    }

    public void postOrRun(Runnable r, long delayMillis)
    {
        if (delayMillis == 0 && Looper.myLooper() == getLooper())
            r.run();
        else
            postDelayed(r, delayMillis);
    }
}
