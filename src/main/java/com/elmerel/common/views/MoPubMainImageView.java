/*
 * Sizes an image view to whatever bitmap it is given. Setting a bitmap, or a drawable backed by
 * one, replaces the view's layout params: the width becomes half the screen width less 5dp, and
 * the height keeps the bitmap's aspect ratio but is capped at 100dp. Drawables that are not
 * bitmap-backed are shown without any change of size.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elmerel.common.utilities.Utilities;

public class MoPubMainImageView extends ImageViewWithListener {

    public MoPubMainImageView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Null bitmaps are ignored. Example: if dpToPx gives 15 for 5dp and 300 for 100dp on a
     * 1080px-wide screen, then screenWidth is 1065 and finalWidth is 532.5. A 400x300 bitmap would
     * need 532.5/400*300 ≈ 399.4, which is capped at 300, so the params become 532x300.
     */
    private void resizeToBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            int width = bitmap.getWidth();
            int height = bitmap.getHeight();
            Context context = getContext();
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            DisplayMetrics outMetrics = new DisplayMetrics();
            display.getMetrics(outMetrics);
            int screenWidth = outMetrics.widthPixels - (int)Utilities.dpToPx(context, 5);
            float maxHeight = (Utilities.dpToPx(context, 100));

            double finalWidth = screenWidth / 2.0;
            double finalHeight = Math.min((finalWidth/width) * height, maxHeight);

            // The fractional sizes are truncated to ints here. The params are LinearLayout ones,
            // so the parent is expected to be a LinearLayout.
            setLayoutParams(new LinearLayout.LayoutParams((int) finalWidth, (int) finalHeight));
        }
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resizeToBitmap(bitmap);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (drawable instanceof BitmapDrawable) {
            resizeToBitmap(((BitmapDrawable) drawable).getBitmap());
        }
    }
}
