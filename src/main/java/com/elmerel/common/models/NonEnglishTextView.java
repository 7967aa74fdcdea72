/*
 * A text view that applies a ripple from its XML attributes and works out a forced pseudo-language
 * flag. Every constructor funnels into the four-argument one, which combines the flag passed in
 * code with the isForcePsuedoLan styled attribute and passes the result to init.
 */
package com.elmerel.common.models;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;

public class NonEnglishTextView extends AppCompatTextView {
    String LOG_TAG = NonEnglishTextView.class.getSimpleName();

    public NonEnglishTextView(Context context) {
        this(context, null);
    }

    public NonEnglishTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

    public NonEnglishTextView(Context context, boolean isForcePsuedoLan) {
        this(context, null, 0, isForcePsuedoLan);
    }

    public NonEnglishTextView(Context context, AttributeSet attrs, int defStyleAttr, boolean isForcePsuedoLan) {
        super(context, attrs, defStyleAttr);
        Utilities.RippleHelper.applyRippleFromAttributes(context, this, attrs);
        int intDummy = 0;
        boolean isPsuedoLan = isForcePsuedoLan;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.NonEnglishTextView,
                intDummy,
                intDummy);

        // The XML attribute defaults to false, so a view inflated without it keeps the flag passed
        // in code; true from either source gives true.
        isPsuedoLan = a.getBoolean(R.styleable.NonEnglishTextView_isForcePsuedoLan, false) || isPsuedoLan;

        init(isPsuedoLan);
        // The typed array is recycled only after the attribute has been read.
        a.recycle();
    }

    /**
     * Returns at once in the layout editor preview, so the app-wide language in AppConfig is only
     * read at runtime.
     */
    private void init(boolean isForceTestNonEng) {
        if (this.isInEditMode()) {
            return;
        }

        Language currentLang = AppConfig.localLanguage;
        Language spanish = Language.Spanish;
    }
}
