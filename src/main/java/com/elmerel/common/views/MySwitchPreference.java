/*
 * Switch preference that reads its on/off labels from XML attributes, falling back to "on" and
 * "off", and drives the switch in its own widget layout by hand. On each bind, onBindView first
 * removes the check listener from the Switch found in the row, then lets the framework bind. It
 * then calls bindSwitch to locate the switch and setSwitchChecked to show the persisted value.
 * Subclasses override those two methods to drive other widgets. A wrapped change listener keeps
 * the widget in step whenever the caller accepts a change.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import app.R;

public class MySwitchPreference extends SwitchPreference {

    private String onText;
    private String offText;
    private Switch mySwitch;

    public MySwitchPreference(Context context) {
        this(context, null);
    }

    public MySwitchPreference(Context context, AttributeSet attrs) {
        this(context, attrs,  android.R.attr.switchPreferenceStyle);
    }

    public MySwitchPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Attributes are resolved against the given default style attribute. The TypedArray is
        // recycled after both strings are read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.mySwitchPreference, defStyle, 0);
        onText = a.getString(R.styleable.mySwitchPreference_mySwitchPreferenceOnText);
        if (onText == null) {
            onText = "on";
        }
        offText = a.getString(R.styleable.mySwitchPreference_mySwitchPreferenceOffText);
        if (offText == null) {
            offText = "off";
        }
        a.recycle();
        setWidgetLayoutResource(R.layout.switchPreferenceWidget);
    }

    /**
     * Depth-first search over the row's views. When a Switch is found, its listener is cleared and
     * the return ends only the current level's loop; the caller's loop goes on with its remaining
     * children. Example: for row -> [text, frame -> [Switch]], the search recurses into frame and
     * clears that Switch.
     */
    private void clearCheckListeners(ViewGroup layout) {
        if (layout == null)
            return;
        int count = layout.getChildCount();
        for (int i = 0; i < count; ++i) {
            View v = layout.getChildAt(i);
            if (v != null) {
                if (v instanceof Switch) {
                    ((Switch)v).setOnCheckedChangeListener(null);
                    return;
                }
                if (v instanceof ViewGroup) {
                    clearCheckListeners((ViewGroup)v);
                }
            }
        }
    }

    public String getCurrentText() {
        // Never returns null, because the constructor fills in defaults for both texts.
        return isChecked() ? onText : offText;
    }

    public String getTextFor(boolean b) {
        return b ? onText : offText;
    }

    public void bindSwitch(View mySwitch) {
        if (mySwitch == null)
            return;
        // The found view is cast to Switch. If the id is absent, the field becomes null and
        // setSwitchChecked does nothing.
        this.mySwitch = (Switch) mySwitch.findViewById(R.id.preferenceSwitch);
    }

    public void setSwitchChecked(boolean b) {
        if (mySwitch != null) {
            mySwitch.setChecked(b);
        }
    }

    @Override
    protected void onBindView(View view) {
        ViewGroup mySwitch = (ViewGroup)view;
        // Listeners are cleared before the framework bind. The checked state is set after it, from
        // the persisted boolean (false when nothing is stored), so the shown state comes from
        // storage rather than from what the reused view held.
        clearCheckListeners(mySwitch);
        super.onBindView(view);
        bindSwitch(view);
        setSwitchChecked(getPersistedBoolean(false));
    }

    @Override
    public void setOnPreferenceChangeListener(final OnPreferenceChangeListener listener) {
        super.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // The caller's listener decides whether the change is accepted, and it is called
                // without a null check. Only on acceptance is the widget set to newValue, which
                // must be a Boolean.
                if (listener.onPreferenceChange(preference, newValue)) {
                    setSwitchChecked((Boolean) newValue);
                    return true;
                }
                return false;
            }
        });
    }
}
