/*
 * Image view that, after each setImageBitmap call, logs the bitmap and passes it to an optional
 * registered listener. The listener is told only about bitmaps set through setImageBitmap.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

public class ImageViewWithListener extends ImageView {
	
	private OnBitmapSetListener listener;
	
	public ImageViewWithListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
	
	@Override
	public void setImageBitmap(Bitmap bitmap) {
		// The superclass runs first, so the listener sees the view already showing the new bitmap.
		super.setImageBitmap(bitmap);
		Log.i("ImageViewWithListener", "bitmap set to: " + bitmap);
		
		// With no listener registered only the log line is written.
		if (listener != null) {
			listener.onImageSet(bitmap);
		}
	}
	
    public void setImageChangeListiner(OnBitmapSetListener listener) {
        this.listener = listener;
    }
    
    public interface OnBitmapSetListener {
        void onImageSet(Bitmap bitmap);
    }

}
