/*
 * Inflates a header/body panel whose tappable hotspot toggles between collapsed and expanded
 * states. Each state swaps both texts to fixed string resources. setExpanded holds the single
 * place where the state and texts change. It calls the registered listener only when asked to.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elmerel.common.models.SpecialCharsTextView;

import app.R;

public class ExpandView extends FrameLayout {
	
	TextView headerView;
	SpecialCharsTextView bodyView;
	/**
	 * Starts false, but the texts are set only once setExpanded runs, by code or by the first tap.
	 */
	boolean expanded;
	OnExpandChangeListener listener;
	
	public interface OnExpandChangeListener {
        void onExpandChanged(boolean newValue);
    }
	
	public ExpandView(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.expandView, this, true);
		View hotspotView = findViewById(R.id.expandHotspot);
		hotspotView.setVisibility(VISIBLE);
		headerView = (TextView) findViewById(R.id.expandHeader);
		bodyView = (SpecialCharsTextView) findViewById(R.id.expandBody);

		context.getTheme().obtainStyledAttributes(attrs, R.styleable.ExpandView, 0, 0).recycle();

		hotspotView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps always notify the listener.
				setExpanded(!expanded, true);
			}
		});
		
	}
	
	/**
	 * With notify false the texts change silently, which lets callers restore a state without
	 * triggering their own listener.
	 */
	public void setExpanded(boolean value, boolean notify) {
		expanded = value;
		if (expanded) {
			headerView.setText(R.string.expandedHeader);
			bodyView.setText(R.string.expandedBody);
		} else {
			headerView.setText(R.string.collapsedHeader);
			bodyView.setText(R.string.collapsedBody);
			
		}
		
		// With no listener registered the change is applied without any callback.
		if (notify && listener != null) {
			listener.onExpandChanged(expanded);
		}
	}
	
	public void setListener(OnExpandChangeListener listener) {
		this.listener = listener;
	}

}
