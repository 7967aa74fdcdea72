/*
 * Fetches server settings with a GET request through BaseFetchTask. load parses the response text
 * into a list of ServerSettingsDataModel and caches the raw JSON under PREF_DEFAULT_PREFERENCES.
 * save, given that list, applies the entry for this device's API level to the application object
 * and refreshes the server URLs. saveServerSettings is static, so it can also apply a list that
 * did not come from this task.
 */
package com.elmerel.common.modules;

import android.os.Build;
import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ServerSettingsDataModel;
import app.contracts.Observer2;
import app.config.AppConfig;
import app.config.HttpMethod;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ServerSettingsTask  extends BaseFetchTask
{
	static String logTag = "GetServerSettingsTask";
	
	public Type listType = new TypeToken<ArrayList<ServerSettingsDataModel>>(){}.getType();
	public List<ServerSettingsDataModel> serverSettings;

	/**
	 * An entry whose API field equals this value is used as the fallback when no entry matches the
	 * device's API level.
	 */
	public static int defaultApiLevel = -10;
	
	public ServerSettingsTask(String url, Observer2 callback, long timeout) 
	{
		
		super(HttpMethod.GET, timeout, callback);

		this.url = url;
		this.callback = callback;
	}
	
	@Override
	public Object load(String string) 
	{
		// If fromJson throws, this empty list is what gets returned, and error is set. If fromJson
		// returns null, nothing is cached and null is returned.
		serverSettings = new ArrayList<ServerSettingsDataModel>();
		
		Gson jsonMapper = new Gson();
		try 
		{
			serverSettings = jsonMapper.fromJson(string, listType);
			if(serverSettings != null)
			{
				SharedPrefsHelper.putString("PREF_DEFAULT_PREFERENCES", string);
				SharedPrefsHelper.commitEdits();
			}
		} 
		catch (Exception e)
		{
			Log.e("JSON Parser", "Error parsing data " + e.toString());
			this.error = e;
		}

		return serverSettings;
	}
	
	/**
	 * Applies the settings entry matching this device's API level,
	 * falling back to the default entry.
	 */
	public static boolean saveServerSettings(List<ServerSettingsDataModel> serverSettings)
	{
		boolean success = false;
		try
		{
			int androidAPINumber = Build.VERSION.SDK_INT;
			ServerSettingsDataModel currentServerSettings = new ServerSettingsDataModel();
			ServerSettingsDataModel defaultServerSettings = new ServerSettingsDataModel();
			
			boolean found = false;
			// Stops at the first exact API match. Example: device API 28 with entries for -10 and
			// 26 finds no match and falls back to the -10 entry.
			for (int i = 0; i < serverSettings.size() && !found; i++)
			{
				Object openEntry = serverSettings.get(i);
				
				if (openEntry instanceof ServerSettingsDataModel)
				{
					ServerSettingsDataModel dataModel = (ServerSettingsDataModel)openEntry;

					if (dataModel.API == androidAPINumber)
					{
						found = true;
						currentServerSettings = dataModel;
					}
					
					if (dataModel.API == defaultApiLevel)
					{
						defaultServerSettings = dataModel;
					}
				}
			}
			
			// With no match and no default entry, the newly constructed empty model is applied.
			if (!found)
			{
				currentServerSettings = defaultServerSettings;
			}
			
			if (currentServerSettings != null)
			{
				BritannicaAppliction.getInstance().serverSettings = currentServerSettings;
				AppConfig.refreshServerUrls();
				success = true;
			}
		}
		catch (Exception e)
		{
			// A null list fails at size(), and the exception is caught here, so the method returns
			// false.
			AnalyticsTracker.logException(BritannicaAppliction.getInstance(), e);
			Log.e(logTag, "Error on UpdateServerSettingsToSharedPref function. Exception='" + e.toString() +"'");
		}
		
		return success;
	}

	/**
	 * This method is executed after data has been obtained from the server.
	 */
	@Override
	public void save(Object result) 
	{
		// Settings are applied only when handleResult returns false; the callback is notified in
		// every case.
		if (!handleResult(result))
		{
			ServerSettingsTask.saveServerSettings((List<ServerSettingsDataModel>)result);
		}
		
		callback.onUpdate(this);
	}
}
