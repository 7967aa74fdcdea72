/*
 * Builds a horizontal checkbox-and-label row from XML attributes and always lays it out left to
 * right, so the `position` attribute alone decides which side the label sits on. The constructor
 * reads the button drawable, text, colour, size, font and gap from the `CheckBoxWithRtlSupport`
 * styleable. It adds the two children in the chosen order and gives the label the remaining width.
 * The public methods forward checked state and listeners to the inner checkbox.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatCheckBox;

import androidx.core.view.ViewCompat;

import com.elmerel.common.utilities.Utilities;

import app.R;

public class CheckBoxWithRtlSupport extends LinearLayout {
	
	private CheckBox checkBox;
	private AutoResizeTextView textView;
	
	public CheckBoxWithRtlSupport(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Forcing LTR stops right-to-left locales from mirroring the child order, which is picked
		// explicitly below.
		ViewCompat.setLayoutDirection(this, View.LAYOUT_DIRECTION_LTR);
		setOrientation(HORIZONTAL);
		
		textView = new AutoResizeTextView(context);
		checkBox = new ButtonDrawableCheckBox(context);
		// A transparent background leaves only the button drawable visible.
		Utilities.setBackgroundCompat(checkBox, new ColorDrawable(Color.TRANSPARENT));
		
		TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.CheckBoxWithRtlSupport, 0, 0);
		try {
			Drawable buttonDrawable = typedArray.getDrawable(R.styleable.CheckBoxWithRtlSupport_buttonDrawable);
			// Without the attribute the checkbox keeps its default button.
			if (buttonDrawable != null)
				checkBox.setButtonDrawable(buttonDrawable);
			
			textView.setSingleLine(true);
			
			// We choose the order of the elements and deal with their margins ourselves.
			int position = typedArray.getInt(R.styleable.CheckBoxWithRtlSupport_position, 0);
			textView.setText(typedArray.getString(R.styleable.CheckBoxWithRtlSupport_text));
			textView.setTextColor(typedArray.getColor(R.styleable.CheckBoxWithRtlSupport_textColor, Color.BLACK));
			// The size is read as a plain integer and applied in dip, so 16 means 16dip.
			textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, typedArray.getInt(R.styleable.CheckBoxWithRtlSupport_textSize, 16));
			String fontFamily = typedArray.getString(R.styleable.CheckBoxWithRtlSupport_fontFamily);
			if (fontFamily == null)
				fontFamily = "sans-serif";
			textView.setTypeface(Typeface.create(fontFamily, Typeface.NORMAL));
			textView.setGravity(Gravity.CENTER);
			
			// The gap is a raw integer passed to setMargins, which takes pixels.
			int margin = typedArray.getInt(R.styleable.CheckBoxWithRtlSupport_margin, 0);
			
			View v1;
			View v2;
			
			// Position 0 puts the checkbox first (left); any other value puts the label first.
			if (position == 0) {
				v1 = checkBox;
				v2 = textView;
			} else {
				v1 = textView;
				v2 = checkBox;
			}
			
			addView(v1);
			addView(v2);
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.CENTER_VERTICAL;
			// The gap goes on the checkbox edge that faces the label: right margin when the
			// checkbox is on the left, left margin otherwise.
			if (v1 == checkBox)
				params.setMargins(0, 0, margin, 0);
			else
				params.setMargins(margin, 0, 0, 0);
			checkBox.setLayoutParams(params);
			
			// Zero width with weight 1 makes the label take all width the checkbox leaves over.
			params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT);
			params.weight = 1;
			
			int horizontalGravity;
			// The label text is aligned toward the checkbox: LEFT when the checkbox is on its
			// left, RIGHT when the checkbox is on its right.
			if (v1 == checkBox) {
				// Label on the right.
				if (textView == v2)
					horizontalGravity = Gravity.LEFT;
				else
					horizontalGravity = Gravity.RIGHT;
			} else {
				// Label on the left.
				if (textView == v1)
					horizontalGravity = Gravity.RIGHT;
				else
					horizontalGravity = Gravity.LEFT;
			}
			// This replaces the CENTER gravity set earlier with the side chosen above.
			textView.setGravity(horizontalGravity | Gravity.CENTER_VERTICAL);
			
			textView.setLayoutParams(params);
			
			setGravity(Gravity.CENTER);
		} finally {
			// Recycling in finally returns the TypedArray even if reading an attribute throws.
			typedArray.recycle();
		}
    }
	
	public boolean isChecked() {
		return checkBox.isChecked();
	}
	
	public void setChecked(boolean isChecked) {
		checkBox.setChecked(isChecked);
	}
	
	public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
		checkBox.setOnCheckedChangeListener(listener);
	}
	
	/**
	 * Checkbox whose measured width is exactly its button drawable's intrinsic width, so no room
	 * is reserved beside the box.
	 */
	public class ButtonDrawableCheckBox extends AppCompatCheckBox {
		private Drawable buttonDrawable;
		
		public ButtonDrawableCheckBox(Context context) {
			super(context);
		}
		
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			// Only the width is replaced; the height chosen by the superclass measurement is kept.
			setMeasuredDimension(
					buttonDrawable.getIntrinsicWidth(), getMeasuredHeight());
		}
		
		@Override
		public void setButtonDrawable(Drawable buttonDrawable) {
			// Keeps the drawable so onMeasure can read its intrinsic width.
			this.buttonDrawable = buttonDrawable;
			super.setButtonDrawable(buttonDrawable);
		}
	}
	
}
