/*
 * Joins a title and an optional subtitle into one styled string, the title with DialogTextStyle
 * and the subtitle with DialogSubTextStyle.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;

import app.R;

public class SpannedTextBuilder
{
    public static CharSequence buildSpannedText (Context context, String text, String subText) {
        if (subText == null) {
            subText = "";
        }
        else if (!subText.isEmpty()) {
            // The space goes on the title and is styled with it: "Delete" and "list" give a title
            // span of 0 to 7 and a subtitle span of 7 to 11.
            text += " ";
        }

        SpannableString spannedText = new SpannableString(text+subText);
        spannedText.setSpan(new TextAppearanceSpan(context, R.style.DialogTextStyle), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        if (!subText.isEmpty()) {
            spannedText.setSpan(new TextAppearanceSpan(context, R.style.DialogSubTextStyle), text.length(), text.length()+subText.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannedText;
    }
}
