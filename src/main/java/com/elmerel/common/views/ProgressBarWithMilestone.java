/*
 * Horizontal progress bar that draws a percentage label at its right end. In milestone mode it
 * also draws a marker image and a vertical line at a set percentage of the bar. The platform
 * ProgressBar paints the bar into a canvas scaled narrower, leaving room for the label; in
 * milestone mode the bar is also squashed into the top half, and the lower half holds the marker.
 * setProgress picks the reached or unreached marker image, onSizeChanged sizes the label font, and
 * onDraw combines them.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.elmerel.common.utilities.Utilities;

import app.R;

/** Horizontal progress bar with milestone.*/
public class ProgressBarWithMilestone extends ProgressBar {

    private Paint milestonePaint;
    private int milestonePoint;
    private Paint textPaint;
    private Bitmap milestoneBitmap;
    private int unreachedResId;
    private int reachedResId;
    /**
     * When true, the bar takes the top half and the marker the bottom half; when false, the bar
     * uses the full height.
     */
    private boolean withMileStone;
    private Rect textBounds;

    public ProgressBarWithMilestone(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ProgressBarWithMilestone(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.progressBarWithMilestone, defStyle, 0);

        withMileStone = a.getBoolean(R.styleable.progressBarWithMilestone_progressBarWithMilestoneEnabled, true);

        unreachedResId = a.getResourceId(R.styleable.progressBarWithMilestone_progressBarUnreachedDrawable, R.drawable.milestoneDefault);
        reachedResId = a.getResourceId(R.styleable.progressBarWithMilestone_progressBarReachedDrawable, R.drawable.milestoneDefault);
        // A percentage, 50 by default. It is compared with progress against the maximum, and it is
        // also the marker's horizontal position as a percentage of the bar.
        milestonePoint = a.getInt(R.styleable.progressBarWithMilestone_progressBarMilestonePoint, 50);

        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.LINEAR_TEXT_FLAG);
        textPaint.setColor(a.getColor(R.styleable.progressBarWithMilestone_progressBarTextColor, Color.BLACK));
        milestonePaint = new Paint();
        milestonePaint.setColor(a.getColor(R.styleable.progressBarWithMilestone_progressBarMilestoneColor, Color.BLACK));
        a.recycle();
    }

    /**
     * The font size is found by measuring "100%" at size 100 and scaling linearly. Example: a
     * height of 80 in milestone mode gives a target of 80*0.5*0.7 = 28px. If the sample text is
     * 72px tall at size 100, the size becomes 28/72*100 ≈ 38.9.
     */
    private void adjustTextSize() {
        textPaint.setTextSize(100);
        textPaint.setTextScaleX(1.0f);

        Rect bounds = new Rect();
        String text = "100%";
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        int textHeightInPixels = bounds.bottom - bounds.top;

        float heightFactor = withMileStone ? 0.5f : 1;

        float fontSizePixels = getHeight() * heightFactor * 0.7f / textHeightInPixels * 100.0f;
        textPaint.setTextSize(fontSizePixels);
    }

    private void measureTextBounds() {
        textBounds = new Rect();
        String text = "100%";
        textPaint.getTextBounds(text, 0, text.length(), textBounds);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        int height = getHeight();
        int width = getWidth();

        Rect bounds = new Rect();
        // The percentage is truncated to an integer: progress 33 of max 200 gives 3300/200 = 16,
        // shown as "16%".
        Integer num = (getProgress() * 100 / getMax());
        String text = num.toString() + "%";
        textPaint.getTextBounds(text, 0, text.length(), bounds);

        int progressHeight = withMileStone ? (height / 2) : height;

        int letterHeight = bounds.bottom - bounds.top;
        // Subtracting bounds.top, which is negative above the baseline, turns the centred top edge
        // into a baseline, so the label sits vertically centred in the bar's band.
        int y = (progressHeight - letterHeight) / 2 - bounds.top;
        int x = width - (bounds.right - bounds.left);
        // Adding -bounds.left cancels the glyphs' left bearing, so the text ends flush with the
        // view's right edge.
        canvas.drawText(text, -bounds.left + x, y, textPaint);

        int marginSize = (int)Utilities.dpToPx(getContext(), 10);

        int availableWidth = width - ((bounds.right - bounds.left) + marginSize);
        // Example: width 600, label 60 wide and a 10dp margin of 30px give availableWidth 510 and
        // scaleX 0.85, so the bar ends before the label.
        float scaleX = (float) availableWidth / width;

        canvas.scale(scaleX, withMileStone ? 0.5f : 1);
        super.onDraw(canvas);
        if (!withMileStone) {
            return;
        }
        // This undoes only the vertical half-scale. The horizontal scaleX stays, so xOffset below
        // lands at the same fraction of the shrunken bar.
        canvas.scale(1, 2);
        float margin = Utilities.dpToPx(getContext(), 2);

        float milestoneAspect = milestoneBitmap.getHeight() / (float)milestoneBitmap.getWidth();
        float milestoneHeight = height / 2.0f - margin;
        // The marker's width follows the image's aspect ratio from the fitted height. The image
        // sits in the lower half, starting margin below the midline, and is centred on xOffset.
        float milestoneWidth = milestoneHeight / milestoneAspect;
        float xOffset = width * (float)milestonePoint / 100.0f;
        float milestoneLeft = xOffset - milestoneWidth / 2;

        float lineWidth = Utilities.dpToPx(getContext(), 2);

        RectF destRect = new RectF(milestoneLeft, height / 2 + margin,  milestoneLeft + milestoneWidth, height);
        canvas.drawBitmap(milestoneBitmap, null, destRect, null);

        // The line crosses the whole top half, over the bar, centred on the milestone position.
        RectF lineRect = new RectF(xOffset - lineWidth / 2, 0, xOffset + lineWidth / 2, height / 2);
        canvas.drawRect(lineRect, milestonePaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without the milestone, the measured height is half of what the framework measured.
        if (!withMileStone) {
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight() / 2);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The text size depends on getHeight, so it is recomputed on each size change, and
        // textBounds is measured after the new size is set.
        adjustTextSize();
        measureTextBounds();
    }

    public void setMilestonePoint(int milestonePoint) {
        this.milestonePoint = milestonePoint;
        // This only redraws. The reached or unreached image is chosen in setProgress, so the new
        // point affects the image from the next progress update.
        invalidate();
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        if (withMileStone) {
            // Uses the reached image once progress is at least milestonePoint percent of the
            // maximum. The bitmap is decoded again on every call.
            int resId = milestonePoint * getMax() <= progress * 100 ? reachedResId : unreachedResId;
            milestoneBitmap = BitmapFactory.decodeResource(getResources(), resId);
        }
        invalidate();
    }

    public void setWithMileStone(boolean withMileStone) {
        this.withMileStone = withMileStone;
        invalidate();
    }
}
