/*
 * Runs posted runnables on one background looper thread that is created on demand. The first post
 * starts that thread from a helper thread, and posts made while its handler is still unset are
 * kept in pendingTasks until it is set. With trackPending false, each runnable is wrapped to count
 * down pendingCount, and the looper quits at zero so the next post starts a new thread.
 */
package com.elmerel.common.modules;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class TaskExecutor
{
	private List<Runnable> pendingTasks;
	private LooperThread workerThread;
	private int pendingCount = 0;
	private boolean trackPending;
	
	private class LooperThread extends Thread {
		
		private ConditionVariable ready = new ConditionVariable(false);
		private Handler handler;
		
		@Override
		public void run()
		{
			Looper.prepare();
			synchronized (TaskExecutor.this)
			{
				handler = new Handler();
			}
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					ready.open();
				}
			});
			Looper.loop();
		}
		
		@Override
		public synchronized void start()
		{
			super.start();
			// Blocks until the looper has run its first message, so handler is set when start
			// returns.
			ready.block();
			ready = null;
		}
	}
	
	public TaskExecutor(boolean trackPending)
	{
		super();
		this.trackPending = trackPending;
	}
	
	public void post(Runnable r)
	{
		postDelayed(r, 0);
	}
	
	public synchronized void postDelayed(Runnable r, final long delayMillis)
	{	
		pendingCount++;
		
		final Runnable r2 = r;
		
		if (!trackPending) {
			r = new Runnable()
			{
				@Override
				public void run()
				{
					r2.run();
					
					synchronized (TaskExecutor.this)
					{
						pendingCount --;
						if (pendingCount == 0) {
							workerThread.handler.getLooper().quit();
							workerThread = null;
						}
					}
				}
			};
		}
		
		if (workerThread == null) {
			workerThread = new LooperThread();
			if (pendingTasks == null) {
				pendingTasks = new ArrayList<Runnable>();
			}
			final Runnable r3 = r;
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					workerThread.start();
					workerThread.handler.postDelayed(r3, delayMillis);
					
					synchronized (TaskExecutor.this) {
						if (pendingTasks != null) {
							for (Runnable r : pendingTasks) {
								// Queued tasks are posted with the delay of the post that created
								// the thread, not their own.
								workerThread.handler.postDelayed(r, delayMillis);
							}
							pendingTasks = null;
						}
					}
				}
			}).start();
		}
		else {
			if (workerThread.handler != null) {
				workerThread.handler.postDelayed(r, delayMillis);	
			}
			else {
				pendingTasks.add(r);
			}
		}
	}
}
