/*
 * Wires the two buttons of a game section: each click logs an analytics event under the given
 * screen name, then opens its activity through IntentNavigator with the stored context. bind may
 * be called on several section views; the listeners are shared fields, so every bound view uses
 * the same context and screen name.
 */
package com.elmerel.common.views;

import android.content.Context;
import android.view.View;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.NavigationTarget;

import java.util.Arrays;

public class GameButtonsBinder {
    private final Context context;
    private final String screenName;

    public GameButtonsBinder(Context context, String screenName) {
        this.context = context;
        this.screenName = screenName;
    }

    /**
     * The section view must contain both button ids; if one is missing, findViewById returns null
     * and the following setOnClickListener call throws.
     */
    public void bind(View sectionView, int paddingInDPs, int paddingBottomDps) {
        View playNowButton = sectionView.findViewById(R.id.k0);
        View myZoneButton = sectionView.findViewById(R.id.l0);

        playNowButton.setOnClickListener(learnListener);
        myZoneButton.setOnClickListener(myZoneListener);

        sectionView.setPadding(paddingInDPs, 0, paddingInDPs, paddingBottomDps);

        // The two lists are parallel, with one ripple style per button in the same order.
        Utilities.RippleHelper.applyRippleStyles(context, Arrays.asList(playNowButton, myZoneButton),
                Arrays.asList(Utilities.RippleHelper.RippleStyle.BtnWitoutBackground,
                        Utilities.RippleHelper.RippleStyle.BtnWitoutBackground));
    }

    View.OnClickListener learnListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(screenName, "LearnBtnClick");
            IntentNavigator.startActivity(NavigationTarget.ChooseGameActivity, context);
        }
    };

    View.OnClickListener myZoneListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(screenName, "MyZoneBtnClick");
            IntentNavigator.startActivity(NavigationTarget.MyZoneActivity, context);
        }
    };
}
