/*
 * Holds an enabled flag backed by a preference, seeding that preference to true when it is absent.
 * Observers are notified only when the flag changes from false to true. setEnabled changes the
 * in-memory field and does not write the preference.
 */
package com.elmerel.common.modules;

import com.elmerel.common.application.BritannicaAppliction;

import app.R;

import java.util.Observable;

public class ObservableSetting extends Observable {

	public ObservableSetting() {
		if (!SharedPrefsHelper.contains(BritannicaAppliction.getInstance().getString(R.string.pref_setting_enabled))) {
			SharedPrefsHelper.putBoolean(BritannicaAppliction.getInstance().getString(R.string.pref_setting_enabled), true);
		}
		enabled = SharedPrefsHelper.getBooleanOrDefault(BritannicaAppliction.getInstance().getString(R.string.pref_setting_enabled), true);
	}

	boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean previousValue = this.enabled;
		this.enabled = enabled;
		// Disabling, or setting the same value again, changes the field silently; only a
		// false-to-true switch calls setChanged so that notifyObservers reaches observers.
		if (enabled == true && enabled != previousValue) {
			setChanged();
			notifyObservers();
		}
	}

}
