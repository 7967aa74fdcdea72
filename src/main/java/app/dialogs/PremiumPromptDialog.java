/*
 * Offers a premium upgrade and drives the purchase through a PremiumController that receives this
 * dialog as its TipController. Billing is connected as soon as the dialog is constructed, before
 * it is shown. OK starts the purchase, No thanks dismisses, and the controller calls back reset or
 * dismiss2 to close the dialog. Showing, each button and a back cancel are each reported to
 * analytics.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.contracts.TipController;
import app.purchase.PremiumController;

public class PremiumPromptDialog extends Dialog implements TipController, DialogInterface.OnCancelListener {
    private final TextView titleView;
    private final View okButton;
    private final View noThanksButton;
    private final Activity activity;
    private final PremiumController presenter;

    public PremiumPromptDialog(Activity activity) {
        super(activity);
        this.activity = activity;

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        setContentView(R.layout.premium_prompt_layout);
        titleView = ((TextView)findViewById(R.id.premiumTitleView));
        okButton = findViewById(R.id.okButton);
        noThanksButton = findViewById(R.id.noThanksButton);
        // Created before the listeners are attached, so a click always finds the controller ready.
        presenter = new PremiumController(this, activity);
        presenter.connectBilling();

        // Uses the accent color for the title's bullet list.
        Utilities.setBulletList(titleView, activity.getResources().getColor(R.color.accentColor));
        // The listener fields are instance initializers, so they are assigned before this
        // constructor body runs and are not null here.
        okButton.setOnClickListener(okListener);
        noThanksButton.setOnClickListener(noThanksListener);

        Utilities.RippleHelper.applyRippleStyle(activity, okButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
        Utilities.RippleHelper.applyRippleStyle(activity, noThanksButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        setOnCancelListener(this);
    }

    @Override
    public void reset() {
        // Closes the prompt first, then shows a separate error message dialog.
        dismiss();
        SingleMessageDialog.showMessage(activity, "Error initializing Google Play services", false);
    }

    @Override
    public void showTip(String message, boolean showUpdateLink) {
    }

    @Override
    public void dismiss2() {
        // Closes the prompt and then restarts the activity.
        dismiss();
        Utilities.restartActivity(activity);
    }

    public View.OnClickListener okListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, "PremiumPromptOkClick");
            presenter.purchasePremium();
        }
    };

    public View.OnClickListener noThanksListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, "PremiumPromptNoThxClick");
            dismiss();
        }
    };

    /**
     * Only back or other cancel paths reach here; No thanks calls dismiss, which does not fire the
     * cancel listener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, "PremiumPromptBackClick");
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every show, so each display is counted.
        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dialogs, "PremiumPromptShown");
    }
}
