/*
 * Holds the remove-ads flag. It loads the flag from shared preferences at construction and writes
 * it back on every set. Observers receive a RemoveAdsEvent only when the value actually changes.
 */
package com.elmerel.common.modules;

import android.util.Log;

import com.elmerel.common.application.BritannicaAppliction;

import java.util.Observable;

import app.R;

public class RemoveAdsObservable extends Observable {
    boolean removeAds = false;

    public boolean isRemoveAds() {
        return removeAds;
    }

    public void setRemoveAds(boolean removeAds){
        boolean oldRemoveAds = this.removeAds;
        this.removeAds = removeAds;

        String key = BritannicaAppliction.getInstance().getString(R.string.removeAdsPrefKey);
        // The value is saved even when unchanged, so after any set the stored value matches the
        // field.
        SharedPrefsHelper.putBoolean(key,removeAds);


        // setChanged must come before notifyObservers, or java.util.Observable sends nothing.
        if(removeAds != oldRemoveAds){
            setChanged();
            notifyObservers(new RemoveAdsEvent(removeAds));
        }
    }

    public RemoveAdsObservable(){
        try {
            String key = BritannicaAppliction.getInstance().getApplicationContext().getString(R.string.removeAdsPrefKey);
            // If reading fails, the exception is logged and the flag keeps its false default.
            removeAds = SharedPrefsHelper.getBooleanOrDefault(key,false);
        }
        catch(Exception e){

            Log.e("RemoveAdObserverData",e.toString());
        }
    }

    public static class RemoveAdsEvent{
        public boolean removeAds;
        RemoveAdsEvent(boolean removeAds){
            this.removeAds = removeAds;
        }

    }
}
