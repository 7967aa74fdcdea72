package com.elmerel.common.models;

import android.text.style.ClickableSpan;

/**
 * A clickable span and the range it covers, collected before the spans are set on the text.
 */
public class SpanPropreties {
    public int StartIndex;
    public int EndIndex;
    public ClickableSpan SpanClickable;
}
