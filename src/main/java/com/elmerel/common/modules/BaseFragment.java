/*
 * Base fragment that subscribes itself to the remove-ads observable and to the login observers in
 * onCreate, and unsubscribes in onDestroy. update routes those notifications to the subclass hooks
 * onRemoveAdsChanged and onLogin.
 */
package com.elmerel.common.modules;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;

import app.account.ui.TaskFragment;
import app.contracts.Marker;
import app.contracts.Presenter;

public abstract class BaseFragment extends Fragment implements Marker, Observer {

	
	public Presenter getResultListener(int requestCode){
		return null;
	}

	public ArrayList<Runnable> getPendingRunnables() {
		return new ArrayList<Runnable>();
	}

	public  TaskFragment.ClientFactory getScreenTracker(){
		return null;
	}


	protected abstract void onLogin();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Each registration here is paired with a removal in onDestroy; if either side is dropped,
        // a destroyed fragment can still receive update calls.
        RemoveAdsManager.getInstance().addObserver(this);

		LoginHelper.addLoginObserver(this);
	}

	protected abstract void onRemoveAdsChanged();

	@Override
	public void onDestroy(){
        RemoveAdsManager.getInstance().removeObserver(this);
		LoginHelper.removeLoginObserver(this);

		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();

	}
	
	@Override
	public void update(Observable observable, Object data) {

		// Only events whose removeAds flag is true reach onRemoveAdsChanged; switching ads back on
		// calls no hook.
		if(data instanceof RemoveAdsObservable.RemoveAdsEvent){
			if (((RemoveAdsObservable.RemoveAdsEvent)data).removeAds){
				onRemoveAdsChanged();
			}

		}


		else	if(data.equals("LOGIN_OBSERVABLE_TAG")){
			// This branch is reached only when data equals the login tag. data must be non-null
			// here, because equals is called on it.
			onLogin();
		}
	}
}
