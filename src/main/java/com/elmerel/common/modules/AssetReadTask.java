/*
 * Base for async tasks that read text from the stream in AssetTaskParams on a worker thread. The
 * text is passed to the assetLoader callback's lookup, and the outcome is delivered back through
 * onResult on the UI thread. start records a start time, registers the task in a static pending
 * list and queues it; onPostExecute removes it from that list. params and assetLoader need to be
 * set before start, because executeTask passes params and doInBackground calls assetLoader.
 */
package com.elmerel.common.modules;

import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.AssetTaskParams;
import com.elmerel.common.utilities.Utilities;
import app.contracts.ResultCallback;
import app.config.AppConfig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 
 * Basic async task of reading file from assets folder and give back a string
 *
 */

public abstract class AssetReadTask<T> extends AsyncTask<AssetTaskParams<T>, Void, Object>
{
	
	/**
	 * Keeps a reference to each started task until its onPostExecute runs; the list is
	 * synchronized for access from several threads.
	 */
	private static List<AssetReadTask> pendingTasks = Collections.synchronizedList(new ArrayList<AssetReadTask>());
	private long startTime, endTime;

	protected ResultCallback assetLoader;
	protected AssetTaskParams<T> params;
	public Exception error;
	
	private String logTag = "AssetAsyncTaskBase";
	
	@Override
	protected Object doInBackground(AssetTaskParams<T>... params) 
	{
		String string = readAsset(params[0]);
		
		// The check is by reference against AppConfig.nullLock; only that exact object skips
		// lookup and yields an empty string.
		if(string != AppConfig.nullLock)
		{
			return assetLoader.lookup(string);
		}

		return "";
	}

	/**
	 * Reads the asset given by the params.
	 * Subclasses may override this for other kinds of files.
	 */
	protected String readAsset(AssetTaskParams<T> params)
	{
		String fileData = null;
		
		try 
		{
			fileData = Utilities.readStream(params.fileInput);
			// Timing is logged only in dev mode. It is measured from the start time set in
			// executeTask, so it includes time spent waiting in the queue.
			if (AppConfig.devMode && fileData != null)
			{
				try
				{
					endTime=System.currentTimeMillis();
					long serviceTimeInMilisec = endTime-startTime;
					if (params != null && params.fileInput != null)
					{
						String path = params.fileInput.toString();
						Log.d("read asset task", "response time (milisec) for {" + path + "}: " + String.valueOf(serviceTimeInMilisec));
					}
				}
				catch (Exception e2)
				{
					AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e2);
					Log.e("[AssetAsyncTaskBase][readAsset] Failed to write service time to log", e2.toString());
				}
			}
			
		} 
		catch (Exception e) 
		{
			// A failed read is logged and null is returned, so no exception reaches
			// doInBackground.
			Log.e(logTag, e.toString());
		}
		
		return fileData;
	}
	
	public void start()
	{
		executeTask();
	}

	protected void executeTask()
	{		
		pendingTasks.add(this);
		startTime=System.currentTimeMillis();
		// On API level 11 and later the task runs on the shared thread pool; older levels use
		// plain execute.
		if (Build.VERSION.SDK_INT >= 11)
		{
			executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new AssetTaskParams[]{params});
		}
		else
		{
			execute(new AssetTaskParams[] {params});
		}
	}
	
	/**
	 * The system calls this to perform work in the UI thread 
	 * and delivers the result from doInBackground()
	 */
	@Override
	protected void onPostExecute(Object result)
	{
		pendingTasks.remove(this);
		
		if (assetLoader != null)
		{
			// A subclass can set error, and then it is delivered instead of the result.
			if (error != null)
				assetLoader.onResult(error);
			else
				assetLoader.onResult(result);
		}
	}
	
}
