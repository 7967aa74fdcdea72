/*
 * EditText that runs the same setup from every constructor. When the configured local language is
 * Spanish it stays a standard EditText; otherwise it gets right-gravity layout parameters,
 * vertically centred text and no key listener, so typed keys are not turned into text. On API
 * levels up to AppConfig.apiVersionNonEnglishTextSupport it also loads a font from Utilities,
 * logging any failure to analytics and logcat instead of throwing.
 */
package com.elmerel.common.models;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.LinearLayout;

import app.config.AppConfig;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

public class NonEnglishEditText extends EditText
    {

    String LOG_TAG = "NonEnglishEditText";

    public NonEnglishEditText(Context context)
        {
        super(context);
        init();
        }

    public NonEnglishEditText(Context context, AttributeSet attrs)
        {
        super(context, attrs);
        init();
        }

    public NonEnglishEditText(Context context, AttributeSet attrs, int defStyle)
        {
        super(context, attrs, defStyle);
        init();
        }

    private void init()
    {

        if (AppConfig.localLanguage == Language.Spanish)
        return;

        // Init override text field for RTL languages
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.RIGHT ;
                setLayoutParams(params);
        setGravity(Gravity.CENTER_VERTICAL);


        // override edit text when it suppose to get text
        setKeyListener(null);

        // Override font for RTL languages for legacy devices
        if (android.os.Build.VERSION.SDK_INT <= AppConfig.apiVersionNonEnglishTextSupport)
            {
            try
                {
                // Skipped in the layout editor, where isInEditMode is true.
                if (!isInEditMode())
                    {
                    this.setTypeface(Utilities.getNonEnglishFont(getContext()));
                    }
                }
            catch (Exception ex)
                {

                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);

                Log.e(LOG_TAG + "[init]", ex.toString());
                }
            }
        }
    }
