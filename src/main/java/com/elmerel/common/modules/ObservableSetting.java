package com.elmerel.common.modules;

import com.elmerel.common.application.BritannicaAppliction;

import app.StringIds;

import java.util.Observable;

public class ObservableSetting extends Observable {

	public ObservableSetting() {
		// On first use the setting is written as enabled, so later reads find a stored value.
		if (!PreferenceStore.contains(BritannicaAppliction.getInstance().getString(StringIds.pref_setting_enabled))) {
			PreferenceStore.putBoolean(BritannicaAppliction.getInstance().getString(StringIds.pref_setting_enabled), true);
		}
		enabled = PreferenceStore.getBooleanOrDefault(BritannicaAppliction.getInstance().getString(StringIds.pref_setting_enabled), true);
	}

	boolean enabled;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		boolean previousValue = this.enabled;
		this.enabled = enabled;
		// Observers hear only a change from disabled to enabled. Disabling notifies no one.
		if (enabled == true && enabled != previousValue) {
			setChanged();
			notifyObservers();
		}
	}

}
