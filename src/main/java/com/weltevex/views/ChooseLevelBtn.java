/*
 * A square level tile that shows a level name and a comma-separated line of examples, and reports
 * taps to a ChooseLevelListener. Each time setLevelExamples sets the text, it registers a one-shot
 * layout listener. After layout, that listener drops the last example whenever the allowed lines
 * end in an ellipsis. The level and listTitle strings are only stored here, so the listener can
 * read them back from the sender.
 */
package com.weltevex.views;

import app.R;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;

public class ChooseLevelBtn extends RelativeLayout implements View.OnClickListener {
	private TextView nameView;
	private TextView examplesView;
	private String level;
	private ChooseLevelListener chooseLevelListener;
	private String listTitle;
	/**
	 * Runs after layout, when examplesView has a Layout. If that last line is ellipsized, the text
	 * is shortened through setLevelExamples, which registers this listener again. The check can
	 * then run on a later pass over the trimmed text before this pass removes the listener.
	 */
	private ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {

		@SuppressWarnings("deprecation")
		@Override
		public void onGlobalLayout() {
			//check and ellipsize text
			Layout layout = examplesView.getLayout();

			if (layout == null) return;

			int ellipsisCount = 0;
			try {
				// If the index from getMaxLines minus one is not a valid line of the layout, the
				// call throws; the exception is logged and the text is treated as not ellipsized.
				ellipsisCount = layout.getEllipsisCount(TextViewCompat.getMaxLines(examplesView) - 1);
			} catch (Exception ex) {
				ellipsisCount = 0;
				AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
			}

			if (ellipsisCount > 0) {
				String oldText = examplesView.getText().toString();
				String newText = new String();
				// Example: "cat, dog, fish" splits into 3 parts and becomes "cat, dog". A single
				// entry with no ", " leaves an empty string.
				String[] split = oldText.split(", ");
				for (int i = 0; i < split.length-1; i++) {
					newText += split[i] + (i == split.length - 2 ? "" : ", ");
				}

				setLevelExamples(newText);
			}

			// Below API 16 only the older removeGlobalOnLayoutListener name exists, so the method
			// is picked by SDK level.
			if (Build.VERSION.SDK_INT < 16) {
				examplesView.getViewTreeObserver().removeGlobalOnLayoutListener(layoutListener);
			} else {
				examplesView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
			}
		}
	};

	public ChooseLevelBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.choose_level_btn, this, true);
		
		nameView = (TextView)findViewById(R.id.level_name);
		examplesView = (TextView)findViewById(R.id.level_examples);
		
		examplesView.setTypeface(examplesView.getTypeface(), Typeface.ITALIC);
		
		setOnClickListener(this);
	}
	
	private void setLevelResourceImage(int resourceId) {
	}

	public String getLevel() {
		return this.level;
	}

	public String getListTitle() {
		return this.listTitle;
	}

	@Override
	public void onClick(View sender) {
		if (chooseLevelListener != null) {
			chooseLevelListener.onLevelChosen(this);
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The smaller of the two sizes wins, and its whole spec, mode included, is used for both
		// axes. Example: 300 wide by 500 high measures as 300x300.
		int minSpace = MeasureSpec.getSize(widthMeasureSpec) <= MeasureSpec.getSize(heightMeasureSpec) ? widthMeasureSpec : heightMeasureSpec;
		super.onMeasure(minSpace, minSpace);
	}

	public void setChooseLevelListener(ChooseLevelListener listener) {
		this.chooseLevelListener = listener;
	}

	public void setLevel(String level) {
		this.level = level;
	}
	
	/**
	 * The text is set first so that the listener's check runs against the layout of this new text.
	 */
	public void setLevelExamples(String examples) {
		examplesView.setText(examples);
		examplesView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	public void setLevelName(String levelName) {
		nameView.setText(levelName);
	}
	
	public void setListTitle(String listTitle) {
		this.listTitle = listTitle;
	}

	public interface ChooseLevelListener {
		public void onLevelChosen(ChooseLevelBtn sender);
	}


}
