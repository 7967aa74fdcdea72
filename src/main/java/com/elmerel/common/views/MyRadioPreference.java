/*
 * Replaces the switch widget of the parent preference with a pair of labelled radio buttons. The
 * constructor installs the radio widget layout. The parent's bind step calls bindSwitch to find
 * the buttons and labels in the bound row, and setSwitchChecked then mirrors the on/off state onto
 * them. Until bindSwitch has found both radios, setSwitchChecked does nothing.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import app.R;

public class MyRadioPreference extends MySwitchPreference {
    private RadioButton onRadio;
    private RadioButton offRadio;
    private TextView onText2;
    private TextView offText2;

    public MyRadioPreference(Context context) {
        this(context, null);
    }

    public MyRadioPreference(Context context, AttributeSet attrs) {
            this(context, attrs,  android.R.attr.switchPreferenceStyle);
    }

    public MyRadioPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWidgetLayoutResource(R.layout.radioPreferenceWidget);
    }

    @Override
    public void bindSwitch(View mySwitch) {
        if (mySwitch == null)
            return;
        onRadio = mySwitch.findViewById(R.id.radioOn);
        offRadio = mySwitch.findViewById(R.id.radioOff);
        // The labels are looked up only when both radios exist. The parent's on/off texts replace
        // the layout's label text only when they are non-null.
        if(onRadio != null && offRadio != null) {
            onText2 = mySwitch.findViewById(R.id.radioOnText);
            offText2 = mySwitch.findViewById(R.id.radioOffText);

            if (getSwitchTextOn() != null) {
                onText2.setText(getSwitchTextOn());
            }
            if (getSwitchTextOff() != null) {
                offText2.setText(getSwitchTextOff());
            }
        }
    }

    @Override
    public void setSwitchChecked(boolean b) {
        if (onRadio != null && offRadio != null) {
            // Exactly one radio is checked. The checked radio and its label stay clickable, and
            // the other pair is made non-clickable.
            onRadio.setChecked(b);
            offRadio.setChecked(!b);
            onRadio.setClickable(b);
            offRadio.setClickable(!b);
            onText2.setClickable(b);
            offText2.setClickable(!b);
        }
    }

}
