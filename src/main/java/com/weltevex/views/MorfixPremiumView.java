/*
 * Controls the premium upsell card: the constructor finds its message, button and feature list,
 * styles the list as bullets and hides the card. show reveals the card, attaches this listener to
 * the button and connects billing, and a tap starts the premium purchase. The PremiumController,
 * given this object as its TipController, can hide the card, set its message text or recreate the
 * activity.
 */
package com.weltevex.views;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import app.R;
import app.contracts.TipController;
import app.purchase.PremiumController;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

public class MorfixPremiumView  implements TipController,View.OnClickListener{

    private final Activity activity;
    private final View rootView;
    private final PremiumController premiumController;
    private final TextView translationText;
    private final View premiumButton;
    private final TextView premiumLabel;

    public MorfixPremiumView(Activity activity, View ID_UPSELL_MYZONE_MORFIX) {
        this.activity = activity;
        this.rootView = ID_UPSELL_MYZONE_MORFIX;
        premiumController = new PremiumController(this,activity);
        translationText   = (TextView)ID_UPSELL_MYZONE_MORFIX.findViewById(R.id.ID_UPSELL_MESSAGE);
        premiumButton     = ID_UPSELL_MYZONE_MORFIX.findViewById(R.id.ID_UPSELL_BUTTON);
        premiumLabel      = (TextView)ID_UPSELL_MYZONE_MORFIX.findViewById(R.id.ID_UPSELL_FEATURES);

        Utilities.setBulletList(premiumLabel,activity.getResources().getColor(R.drawable.bullet));
        ID_UPSELL_MYZONE_MORFIX.setVisibility(View.GONE);
    }


    @Override
    public void reset() {
        rootView.setVisibility(View.GONE);
    }

    @Override
    public void showTip(String translation, boolean removeExisting) {
        // When removeExisting is true, the card is hidden and the text left alone; when false,
        // only the text is set and visibility does not change.
        if(removeExisting) {
            rootView.setVisibility(View.GONE);
        }else{
            translationText.setText(translation);
        }
    }

    @Override
    public void dismiss2() {
        // Recreates the hosting activity, which rebuilds all of its views.
        activity.recreate();
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
        // The button gets its listener only here, so it does nothing before show is called.
        premiumButton.setOnClickListener(this);
        Utilities.RippleHelper.applyRippleStyle(activity,premiumButton,Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
        premiumController.connectBilling();
    }

    @Override
    public void onClick(View v) {
        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.homeScreen, "MorfixPremiumClick");
        premiumController.purchasePremium();
    }
}
