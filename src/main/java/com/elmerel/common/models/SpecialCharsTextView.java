/*
 * Extends TextView to set a custom typeface on creation, optionally widen its tappable area
 * through touch delegates on its ancestors, and optionally size itself to fit a second reference
 * text. Only the two-argument constructor reads the custom XML attributes. It stores fontPath
 * before calling init(), because init() picks the typeface from that value. The other constructors
 * call init() with fontPath still null, so they get the default special-chars font.
 */
package com.elmerel.common.models;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.widget.TextView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.R;

public class SpecialCharsTextView
	extends TextView
{
	String LOG_TAG = "SpecialCharsTextView";
    /**
     * Reference text for the first measuring pass; it falls back to the view's own text when the
     * attribute is absent.
     */
    private CharSequence measuredText;
    /**
     * Family name for the reference measurement; when it is non-null, onMeasure runs two passes
     * and the constructor centers the text.
     */
    private String calculateMesureWithFontFamily;
    private String fontPath;

    public SpecialCharsTextView(Context context) {
		super(context);
		init();
	}

	public SpecialCharsTextView(Context context, AttributeSet attrs) {
		super(context, attrs);

        // setTextDirection exists only from API 17, so older versions keep the default direction.
        if (Build.VERSION.SDK_INT >= 17) {
            this.setTextDirection(TEXT_DIRECTION_FIRST_STRONG_LTR);
        }

        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.SpecialCharsTextView,
                0, 0);
        fontPath = (typedArray.getString(R.styleable.SpecialCharsTextView_fontPath));
        init();
        try {
            // getDimension returns pixels, and 0 when the attribute is missing, which leaves the
            // touch area unchanged.
            float currentRatio = typedArray.getDimension(R.styleable.SpecialCharsTextView_expandTouchArea, 0);
            if (currentRatio != 0){
                expandRadioButtonTouchArea(currentRatio);
            }

            if (typedArray.getBoolean(R.styleable.SpecialCharsTextView_iconButton, false)) {
                if (!isInEditMode())
                    Utilities.RippleHelper.applyRippleStyle(context, this, Utilities.RippleHelper.RippleStyle.IconBtn);
            }

            calculateMesureWithFontFamily = typedArray.getString(R.styleable.SpecialCharsTextView_measureFontFamily);
            measuredText = typedArray.getString(R.styleable.SpecialCharsTextView_measuredText);
            if (measuredText == null) {
                // getText() already holds the XML text here, because the superclass constructor
                // has run.
                measuredText = getText();
            }
            if (calculateMesureWithFontFamily != null) {
                // Centers the real text inside a box that the wider reference text may have sized.
                this.setGravity(Gravity.CENTER);
            }
        }
        finally{
            // Runs in finally so the typed array is recycled even when a lookup or the ripple
            // setup throws.
            typedArray.recycle();
        }
	}



	/**
	 * Reads no custom attributes, so no font path, touch expansion, ripple or two-pass measuring
	 * applies.
	 */
	public SpecialCharsTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    /**
     * Walks up from this view, installing on each ancestor a TouchDelegate clipped to that
     * ancestor. It stops at the first ancestor that holds the whole rect, or at the top of the
     * View hierarchy. Example: hit rect (10,10,30,30) expanded by 8 gives (2,2,38,38). A 20x20
     * parent at (50,50) clips this to (2,2,20,20), and the loop then shifts it to (52,52,88,88)
     * for the grandparent.
     */
    private void expandRadioButtonTouchArea(final float expandByPx) {
        // post to queue so we can be sure that the view was measured:
        post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                getHitRect(r);
                r.right += expandByPx;
                r.bottom += expandByPx;
                r.left -= expandByPx;
                r.top -= expandByPx;
                Rect parentRect = new Rect();
                Rect chldRect = null;
                View currentView = SpecialCharsTextView.this;
                while (currentView.getParent() != null && View.class.isInstance(currentView.getParent())) {
                    // From the second level on, r is offset by the previous ancestor's position,
                    // so it is in the coordinates of the ancestor about to be visited.
                    if (chldRect != null) {
                        r.top += chldRect.top;
                        r.bottom += chldRect.top;
                        r.left += chldRect.left;
                        r.right += chldRect.left;
                    }
                    currentView = (View) currentView.getParent();
                    currentView.getHitRect(parentRect);
                    chldRect = new Rect(parentRect);
                    // Moves the ancestor's rect to origin 0,0 while keeping its size, matching the
                    // local coordinates r is now in.
                    parentRect.bottom -= parentRect.top;
                    parentRect.top = 0;
                    parentRect.right -= parentRect.left;
                    parentRect.left = 0;
                    // check whether the parent's bounds contain the expanded rect:
                    Rect newRect;
                    if (parentRect.contains(r))
                        newRect = r; // ok - use the original
                    else {
                        // clip to the parent's bounds:
                        newRect = new Rect(Math.max(parentRect.left, r.left), Math.max(parentRect.top, r.top),
                                Math.min(parentRect.right, r.right), Math.min(parentRect.bottom, r.bottom));
                    }
                    TouchDelegate touchDelegate = new TouchDelegate(newRect, SpecialCharsTextView.this);
                    // A view holds only one touch delegate, so an existing one is combined with
                    // the new one in a TouchDelegateComposite instead of being replaced.
                    if (currentView.getTouchDelegate() != null) {
                        if (TouchDelegateComposite.class.isInstance(currentView.getTouchDelegate())) {
                            TouchDelegateComposite composite = (TouchDelegateComposite) currentView.getTouchDelegate();
                            composite.addDelegate(touchDelegate);
                            touchDelegate = composite;
                        } else {
                            TouchDelegateComposite composite = new TouchDelegateComposite(SpecialCharsTextView.this);
                            composite.addDelegate(currentView.getTouchDelegate());
                            composite.addDelegate(touchDelegate);
                            touchDelegate = composite;
                        }
                    }
                    currentView.setTouchDelegate(touchDelegate);
                    // Tests the unclipped r, so the walk continues only while part of the
                    // expansion still falls outside this ancestor.
                    if(parentRect.contains(r)) {
                        break;
                    }
                }
            }
        });
    }

    /**
     * Failures are reported and logged, which leaves the inherited typeface in place; the editor
     * preview skips font loading entirely.
     */
    private void init() {
		try {
			if (!isInEditMode()) {
                Typeface specialCharsFont;
                if (fontPath == null) {
                    specialCharsFont = Utilities.getSpecialCharsFont(getContext());
                }
                else{
                    specialCharsFont = Utilities.getCachedFont(getContext(), fontPath);
                }
				setTypeface(specialCharsFont, Typeface.NORMAL);
			}
		}
		catch (Exception e) {
			AnalyticsTracker.logException(getContext(), e);
			Log.e(LOG_TAG + "[init]", e.toString());
		}
	}

    /**
     * Measures twice: once with measuredText in the measure font family, then with the real text
     * in the view's own font. Each dimension takes the larger result. Example: 120x40 and 80x48
     * give 120x48.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (calculateMesureWithFontFamily == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            // Saves the real text and typeface so they can be restored after the reference pass.
            CharSequence boxText = getText();
            Typeface boxTypeface = getTypeface();
            setText(measuredText);
            Typeface create = Typeface.create(calculateMesureWithFontFamily, Typeface.NORMAL);
            setTypeface(create);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            int boxHeight = getMeasuredHeight();
            int boxWidth = getMeasuredWidth();
            setText(boxText);
            // Restored before the second pass, so the view keeps its own text and font after
            // measuring.
            setTypeface(boxTypeface, Typeface.NORMAL);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            boxHeight = Math.max(getMeasuredHeight(), boxHeight);
            boxWidth = Math.max(getMeasuredWidth(), boxWidth);
            setMeasuredDimension(boxWidth, boxHeight);
        }
    }
}
