/*
 * A tappable card that inflates its own layout and fills an icon, title and subtitle from XML
 * attributes. A tap opens a configured navigation target and logs an analytics event. The XML only
 * sets the visuals. The target, event name and log parameter come later through setup, and onClick
 * reads those three fields.
 */
package com.weltevex.views;

import app.R;

import static com.elmerel.common.utilities.Utilities.RippleHelper.applyRippleStyle;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import app.config.NavigationTarget;

import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities.RippleHelper.RippleStyle;

public class ChooseGameBtn extends FrameLayout implements View.OnClickListener {
	private final ViewGroup buttonContainer;
	private final TextView subtitleView;
	private final TextView titleView;
	private final ImageView iconView;
	private String eventName;
	private String logParam;
    private NavigationTarget gameType;

	public ChooseGameBtn(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		LayoutInflater.from(context).inflate(R.layout.choose_game_btn, this, true);
		// The styled attributes are read from the theme; the array is recycled once the icon and
		// texts have been copied into the views.
		TypedArray attributesArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ChooseGameBtn, 0, 0);
		buttonContainer = (ViewGroup)findViewById(R.id.choose_game_container);
		iconView = (ImageView)findViewById(R.id.choose_game_icon);
		titleView = (TextView)findViewById(R.id.choose_game_title);
		subtitleView = (TextView)findViewById(R.id.choose_game_subtitle);

        iconView.setImageDrawable(attributesArray.getDrawable(R.styleable.ChooseGameBtn_icon));
        titleView.setText(attributesArray.getString(R.styleable.ChooseGameBtn_title));
        subtitleView.setText(attributesArray.getString(R.styleable.ChooseGameBtn_subtitle));
        attributesArray.recycle();
		
		// The ripple helper is skipped in layout-editor previews, so only the inflated views and
		// attribute values are used there.
		if (!isInEditMode()) {
			RippleStyle style = RippleStyle.BtnWitoutBackground;
			applyRippleStyle(context, buttonContainer, style);
		}
		
		// The click listener sits on the inner container, the view that also gets the ripple, not
		// on this FrameLayout itself.
		buttonContainer.setOnClickListener(this);
	}
	
	/**
	 * Stores the values onClick uses; until this is called all three are null and onClick passes
	 * those nulls on.
	 */
	public void setup(NavigationTarget gameType, String eventName, String logParam) {
		this.gameType = gameType;
		this.eventName = eventName;
		this.logParam = logParam;
	}

    @Override
    public void onClick(View sender) {
    	// Navigation happens first, then the event is sent with logParam and eventName in that
    	// argument order.
    	IntentNavigator.startActivity(gameType, getContext());
    	AnalyticsTracker.sendEvent(logParam, eventName);
    }


}
