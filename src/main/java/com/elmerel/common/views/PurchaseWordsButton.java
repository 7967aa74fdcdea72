/*
 * Purchase button that lays out four text views by hand around a round icon drawn at one end. A
 * large "+count" title and a subtitle are stacked inside the icon, a details text sits beside it,
 * and the price sits at the far end over a white band. onDraw paints the band and the icon, and
 * onLayout measures and places each child using an icon size derived from the view height.
 * mirrorRect flips every rectangle horizontally when mirrored mode is on. setWordCount, setPrice
 * and setDetails change texts and request a new layout, and onMeasure caps the width at a
 * dimension resource.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.common.models.Language;
import com.elmerel.common.models.NonEnglishTextView;

import app.R;
import app.config.AppConfig;

public class PurchaseWordsButton extends ViewGroup {

    /**
     * The mirrored-layout flag is fixed when the view is created, from the app's settings version.
     */
    private boolean rtl = AppConfig.getSettingsVersion() == 5;

    private Bitmap iconBitmap;
    private Paint backgroundPaint;

    private TextView titleView;
    private TextView subtitleView;
    private TextView detailsView;
    private TextView priceView;

    public PurchaseWordsButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PurchaseWordsButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // A ViewGroup skips onDraw by default, so this is needed for the band and the icon to be
        // painted.
        setWillNotDraw(false);
        iconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.purchaseIcon);
        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);

        titleView = new AutoResizeTextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.purchaseTitleTextSize));
        ((AutoResizeTextView) titleView).setMinTextSize(0);
        titleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        titleView.setTextColor(Color.WHITE);
        titleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        ((AutoResizeTextView)titleView).setSingleLine(false);

        subtitleView = new AutoResizeTextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.purchaseTitleTextSize));
        subtitleView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));
        subtitleView.setTextColor(Color.WHITE);
        subtitleView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);

        detailsView = new NonEnglishTextView(context,true);
        detailsView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        detailsView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.purchaseDetailsTextSize));
        detailsView.setGravity(Gravity.CENTER_VERTICAL);
        detailsView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        priceView = new NonEnglishTextView(context,true);
        priceView.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        priceView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.purchasePriceTextSize));
        priceView.setGravity(Gravity.CENTER_VERTICAL);
        priceView.setTypeface(Typeface.create("sans-serif-light", Typeface.NORMAL));

        // Each child is placed by its own rectangle, so the add order matters only for drawing
        // overlap: the title is drawn over the subtitle.
        addView(subtitleView);
        addView(titleView);
        addView(detailsView);
        addView(priceView);
    }

    /**
     * Flips the rectangle horizontally within boundingBox. The new right edge is the box's right
     * minus the old left, and the width is kept. Example: in a box spanning 0..400, the rect
     * 10..110 becomes 290..390. When not mirrored, the same object is returned; otherwise a new
     * one is.
     */
    private RectF mirrorRect(RectF rectOriginal, RectF boundingBox) {
        if (!rtl) {
            return rectOriginal;
        }
        RectF rectFlipped = new RectF();
        rectFlipped.bottom = rectOriginal.bottom;
        rectFlipped.top = rectOriginal.top;
        rectFlipped.right = boundingBox.right - rectOriginal.left;
        rectFlipped.left = rectFlipped.right - (rectOriginal.right - rectOriginal.left);
        return rectFlipped;
    }

    public void setWordCount(String wordCount, String string) {
        SpannableString spanTitle = new SpannableString("+" + wordCount);
        // The spans cover the "+" and the digits. For "250" the string is "+250" and the spans run
        // 0..4, so the whole title is 2.1x size and bold.
        spanTitle.setSpan(new RelativeSizeSpan(2.1f), 0, wordCount.length() + 1, 0); // set size
        spanTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, wordCount.length() + 1, 0); // set bold

        titleView.setText(spanTitle);
        subtitleView.setText(string);

        // Text changes can change measured sizes, so each setter asks for a fresh layout, which
        // re-runs the manual placement in onLayout.
        requestLayout();
    }

    /**
     * Shifts the baseline by ratio times the font ascent. The ascent is negative, so the text is
     * lifted like a superscript; for example, an ascent of -20 with ratio 0.8 gives a shift of
     * -16.
     */
    public class BaselineShiftSpan extends MetricAffectingSpan {

        /**
         * The constructor always overwrites this value.
         */
        double ratio = 0.5;

        public BaselineShiftSpan(double r) {
            super();
            ratio = r;
        }
        @Override public void updateMeasureState(TextPaint p) {
            p.baselineShift += (int) (p.ascent() * ratio);
        }
        @Override public void updateDrawState(TextPaint tp) {
            tp.baselineShift += (int) (tp.ascent() * ratio);
        }
    }

    public void setPrice(String price, String currency) {
        SpannableString spanPrice;
        // The doubling span starts at index 1, so it covers exactly the number when the currency
        // is one character: "$" + "4.99" gives a span of 1..5 over "4.99". The Hebrew branch keeps
        // the currency first but does not raise it.
        if (AppConfig.localLanguage == Language.Hebrew) {
            spanPrice = new SpannableString(currency + price);
            spanPrice.setSpan(new RelativeSizeSpan(2), 1, price.length() + 1, 0);
        } else if (!rtl) {
            spanPrice = new SpannableString(currency + price);
            spanPrice.setSpan(new RelativeSizeSpan(2), 1, price.length() + 1, 0);
            spanPrice.setSpan(new BaselineShiftSpan(0.8f), 0, currency.length(), 0);
        } else  {
            // In the mirrored order, the number comes first at double size and the currency
            // follows, raised by 0.8 of its ascent.
            spanPrice = new SpannableString(price + currency);
            spanPrice.setSpan(new RelativeSizeSpan(2), 0, price.length(), 0);

            spanPrice.setSpan(new BaselineShiftSpan(0.8f), price.length(), price.length() + currency.length(), 0);
        }
        priceView.setText(spanPrice);
        requestLayout();
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        // The icon is scaled to the full view height and keeps its aspect ratio. Example: a
        // 240x240 bitmap in a 120px-high view gives coinScale 2 and iconWidth 120. The band then
        // starts at dx = 72, 60% across the icon, and runs from 3% to 92% of the height.
        float coinScale = iconBitmap.getHeight() / (float)height;
        float iconWidth = iconBitmap.getWidth() / coinScale;
        float dx = iconWidth * 0.6f;

        RectF rc = new RectF(0, 0, width, height);
        RectF paintRect = new RectF(dx, height * 0.03f, width, height * 0.92f);

        paintRect = mirrorRect(paintRect, rc);

        canvas.drawRect(paintRect, backgroundPaint);

        RectF r = new RectF(0, 0, iconWidth, height);
        r = mirrorRect(r, rc);

        // The icon is drawn after the band, so it covers the band's starting edge.
        canvas.drawBitmap(iconBitmap, null, r, null);
    }

    @Override
    protected void onLayout(boolean b, int l, int t, int r, int b1) {
        // All geometry comes from iconWidth, the bitmap width scaled to the view height. Fixed
        // offsets are written per 240 units of icon width, so they scale with the icon.
        float height = (b1 - t);
        float coinScale = iconBitmap.getHeight() / height;
        float iconWidth = iconBitmap.getWidth() / coinScale;

        float radius = iconWidth / 2;

        float itemWidth =  (r - l);
        // shift is the vertical reference line for the title and subtitle boxes. For iconWidth 240
        // it is 120 - 10 = 110.
        float shift = radius - iconWidth*10/240;

        // The title box is found from a point at 0.85 of the radius, at an angle of PI/5. The box
        // is symmetric about the icon's middle, with x2 = 2*radius - x, and extends downward 1.4
        // times the gap to shift. Example: with radius 120, dx ≈ 60 and dy ≈ 82.5, so with shift
        // 110 the box is x 37.5..202.5, y 50..134.
        double dx = radius * 0.85f * Math.sin(Math.PI/5);
        double dy = radius * 0.85f * Math.cos(Math.PI/5);

        float title_x = (float)(radius - dy);
        float title_y = (float)(shift - dx);

        float title_x2 = (float)( title_x + (radius - title_x) * 2);
        float title_y2 = (float)(title_y + (shift - title_y) * 1.4f);

        RectF titleRect = new RectF(title_x, title_y, title_x2, title_y2 );

        RectF rc = new RectF(0, 0, r - l, height);
        titleRect = mirrorRect(titleRect, rc);

        // Each child is measured EXACTLY to its box before layout, so its text must fit inside the
        // box.
        titleView.measure(MeasureSpec.makeMeasureSpec((int)titleRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)titleRect.height(), MeasureSpec.EXACTLY));
        titleView.layout((int)titleRect.left, (int)titleRect.top, (int)titleRect.right, (int)titleRect.bottom);

        // The subtitle box starts where the title box ends and uses PI/4. With radius 120, dx = dy
        // ≈ 72.1, so x runs 47.9..192.1. The bottom is shift - dx reflected about shift: 37.9
        // becomes 110 + 72.1 ≈ 182.1, below the top at 134.
        dx = radius * 0.85f * Math.sin(Math.PI/4);
        dy = radius * 0.85f * Math.cos(Math.PI/4);

        title_x = (float)(radius - dy);
        title_y = (float)(title_y2);

        title_x2 = (float)( title_x + (radius - title_x) * 2);
        title_y2 = (float)(shift - dx);

        title_x2 = (float)( title_x + (radius - title_x) * 2);
        title_y2 = (float)(title_y2 + (shift - title_y2) * 2);

        RectF subtitleRect = new RectF(title_x, title_y, title_x2, title_y2);
        subtitleRect = mirrorRect(subtitleRect, rc);

        subtitleView.measure(MeasureSpec.makeMeasureSpec((int)subtitleRect.width(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int)subtitleRect.height(), MeasureSpec.EXACTLY));
        subtitleView.layout((int)subtitleRect.left, (int)subtitleRect.top, (int)subtitleRect.right, (int)subtitleRect.bottom);

        // The details and the price may take at most half the width and the full height.
        detailsView.measure(MeasureSpec.makeMeasureSpec((int)itemWidth  / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.AT_MOST));

        float detailsLeft;
        float detailsRight;
        // Example: for iconWidth 240, the details run from 280 to 290 plus the measured width,
        // just past the icon.
        detailsLeft = iconWidth + 40 * (iconWidth / 240);
        // Both edges use offsets scaled to the icon.
        detailsRight = iconWidth + 50 * (iconWidth / 240) + detailsView.getMeasuredWidth();

        int detailsHeight = detailsView.getMeasuredHeight();

        // The details are centred vertically: in a 240px-high view, a 60px-tall text gets a top of
        // 90.
        int detailsTop = (int) (((height - detailsHeight) / 2));
        int detailsBottom = detailsTop + detailsHeight;

        RectF detailsRect = new RectF(detailsLeft, detailsTop, detailsRight, detailsBottom);
        detailsRect = mirrorRect(detailsRect, rc);
        detailsView.layout((int)detailsRect.left, (int)detailsRect.top, (int)detailsRect.right, (int)detailsRect.bottom);

        priceView.measure(MeasureSpec.makeMeasureSpec((int)itemWidth  / 2, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec((int)height, MeasureSpec.AT_MOST));

        int priceHeight = priceView.getMeasuredHeight();
        int priceWidth = priceView.getMeasuredWidth();

        // The price ends 50/240 of the icon width before the right edge (50px for a 240px icon)
        // and extends left by its measured width. Mirrored mode moves it to the icon-free side on
        // the left.
        int priceRight = (r - l) - (int) (iconWidth / 240 * 50);
        int priceLeft =  priceRight - priceWidth;
        int priceTop = (int) (((height - priceHeight) / 2));
        int priceBottom = priceTop + priceHeight;

        RectF priceRect = new RectF(priceLeft, priceTop, priceRight, priceBottom);
        priceRect = mirrorRect(priceRect, rc);
        priceView.layout((int)priceRect.left, (int)priceRect.top, (int)priceRect.right, (int)priceRect.bottom);
    }

    @Override
    protected void onMeasure(int wMeasureSpec, int hMeasureSpec) {
        // When the offered size is larger than the max-width dimension, the width is clamped to
        // that maximum and keeps the same mode; the height spec is passed through unchanged.
        // Example: an offer of 1200 with a max of 800 is measured as 800.
        int w = MeasureSpec.getSize(wMeasureSpec);
        int maxWidth = (int) getResources().getDimension(R.dimen.purchaseButtonMaxWidth);
        if (maxWidth >= w) {
            super.onMeasure(wMeasureSpec, hMeasureSpec);
        } else {
            int modeW = MeasureSpec.getMode(wMeasureSpec);
            super.onMeasure(MeasureSpec.makeMeasureSpec(maxWidth, modeW), hMeasureSpec);
        }
    }

    public void setDetails(String details) {
        detailsView.setText(details);
        requestLayout();
    }
}
