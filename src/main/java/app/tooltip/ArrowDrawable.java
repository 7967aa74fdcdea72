/*
 * Draws a tooltip bubble: a rounded two-layer background with a triangular arrow on one edge, plus
 * a grey offset triangle as its shadow. The constructors chain down to the full one; the shortest
 * defaults to a white, centred, top arrow 20 dp wide with 5 dp corners. draw always paints the
 * arrow at the top and flips the canvas for Bottom placement. getPadding reserves the arrow's
 * height on that same edge so content sits inside the bubble.
 */
package app.tooltip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import com.elmerel.common.utilities.Utilities;

import app.R;

public class ArrowDrawable extends Drawable {
    /**
     * Arrow apex x in pixels from the left edge, or -1 to centre it.
     */
    private final int arrowPosition;
    Drawable background;
    private final boolean mirrored;
    Paint paint;
    Context context;
    private final int arrowWidth;
    private final int arrowHeight;

    private final int color;
    public enum Placement {
        Top, Bottom
    }

    private final Placement placement;


    public ArrowDrawable(Context context) {
        this(context, -1, false, Color.WHITE, 5);

    }

    public ArrowDrawable(Context context, int arrowPosition, boolean mirrored, int color, int radiusDpi) {
        this(context, arrowPosition, mirrored,  color, radiusDpi, Placement.Top);
    }

    public ArrowDrawable(Context context, int arrowCenter, boolean mirrored, int color, int radiusDpi, Placement placement) {
        this(context, arrowCenter, mirrored, color, radiusDpi, placement, 20);
    }

    public ArrowDrawable(Context context, int arrowCenter, boolean mirrored, int color, int radiusDpi, Placement placement, int arrowWidth) {
        this.arrowPosition = arrowCenter;
        this.mirrored = mirrored;
        this.color = color;
        this.placement = placement;

        background = context.getResources().getDrawable(R.drawable.tooltip_background);

        // mutate() gives this drawable its own layer state, so the radius and colour set here do
        // not alter other users of tooltip_background. Both layers get the corner radius, but only
        // layer 1 takes the fill colour.
        GradientDrawable drawable = (GradientDrawable) ((LayerDrawable) background)
                .getDrawable(0).mutate();
        GradientDrawable drawable1 = (GradientDrawable) ((LayerDrawable) background)
                .getDrawable(1).mutate();

        float radiusPx = Utilities.dpToPx(context, radiusDpi);
        drawable.setCornerRadius(radiusPx);
        drawable1.setCornerRadius(radiusPx);
        drawable1.setColor(color);

        this.context = context;
        paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        this.arrowWidth = (int) Utilities.dpToPx(context, arrowWidth);
        // Height is half the width, halved in dp with integer division: 20 dp gives 10 dp, and 15
        // dp gives 7 dp.
        this.arrowHeight = (int) Utilities.dpToPx(context, arrowWidth / 2);
    }

    private void drawArrow(Canvas canvas, Point top, int color) {
        // The apex is the given point and the base lies arrowHeight below it, arrowWidth wide;
        // filling the path closes the triangle.
        int p1x = top.x - arrowWidth / 2;
        int p1y = top.y + arrowHeight;

        int p2x = top.x + arrowWidth / 2;
        int p2y = top.y + arrowHeight;

        Path path = new Path();
        path.moveTo(top.x, top.y);
        path.lineTo(p1x, p1y);
        path.lineTo(p2x, p2y);
        paint.setColor(color);
        canvas.drawPath(path, paint);

    }

    @Override
    public void draw(Canvas canvas) {
        canvas.save();

        // Flipping about the horizontal centre line moves the arrow, drawn at y 0, to the bottom
        // edge and puts the background above it.
        if (placement == Placement.Bottom)
            canvas.scale(1, -1, canvas.getWidth() /2, canvas.getHeight() /2);

        int position = arrowPosition == -1 ? canvas.getWidth() / 2 : arrowPosition;
        // Mirroring measures the position from the right: on a 300 px wide canvas, 40 becomes 260.
        if (mirrored)
            position = canvas.getWidth() - position;

        final int shadowOffsetPx = (int) Utilities.dpToPx(context, 1);
        // The shadow is drawn first, shifted two offsets right and one down, so the coloured arrow
        // covers all but its edge.
        drawArrow(canvas, new Point(shadowOffsetPx*2 + position, shadowOffsetPx), Color.parseColor("#45808080"));
        drawArrow(canvas, new Point(position, 0), color);


        canvas.save();
        // The background starts below the arrow and is shortened by the arrow's height, so the two
        // meet without overlap.
        canvas.translate(0, arrowHeight);

        background.setBounds(0, 0, canvas.getWidth(), canvas.getHeight() - arrowHeight);
        background.draw(canvas);
        canvas.restore();
        canvas.restore();
    }

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public boolean getPadding(Rect padding) {
        background.getPadding(padding);
        // Only the edge that carries the arrow gets the extra arrowHeight; the background's own
        // padding stays on the other edges.
        padding.set(padding.left, padding.top + (placement == Placement.Top ? arrowHeight : 0),
                padding.right, padding.bottom + (placement == Placement.Bottom ? arrowHeight : 0));
        return true;
    }


}
