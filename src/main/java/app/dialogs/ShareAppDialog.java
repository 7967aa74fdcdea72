/*
 * Invites the user to share the app for a coin reward, reusing MessageDialog with its own layout
 * that has a fixed share button and cancel button. The buttons are added after the super
 * constructor, because the listener fields it needs are not yet set while the super constructor
 * runs. show only really displays the dialog while the user has fewer than two share clicks and
 * enough days have passed since it was last shown. Sharing grants coins, plays a sound, opens the
 * share menu after a delay and records the click.
 */
package app.dialogs;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import app.R;
import app.config.NavigationTarget;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

public class ShareAppDialog extends MessageDialog {
    /**
     * The action built for this listener has dismissesDialog true, so the dialog is dismissed by
     * the button wrapper after this runs.
     */
    private final View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trackShareEvent(AnalyticsTracker.ActionNames.shareDialogOkClick);

            DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_coins_for_share_app);
            Utilities.playRawSound(context, "imagegame_coins", false, null);

            // Open the share menu after a short delay
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    IntentNavigator.startActivity(NavigationTarget.ShareAppAction, context);
                }
            }, 200);

            SharedPrefsHelper.putBoolean("isShareVisible", false);
            // Counts share clicks; once it reaches 2, show no longer displays the dialog.
            SharedPrefsHelper.incrementInt("PREF_NUM_OF_SHARE_CLICKS");
        }
    };

    private final View.OnClickListener cancelListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            trackShareEvent(AnalyticsTracker.ActionNames.shareDialogRemindMeLaterClick);
            dismiss();
        }
    };

    public ShareAppDialog(Context context) {
        // Buttons are null here because the listener fields are still unset during the super call;
        // the message is formatted with the share reward.
        super(context, (String)null, (CharSequence)null, context.getString(R.string.shareAppMessage, BritannicaAppliction.getInstance().serverSettings.Config_coins_for_share_app), new AnalyticsEvent(AnalyticsTracker.EventNames.shareDialog, "ShowShareDialog"), (ButtonAction[]) null);
        // The share action is primary with no text, which ShareButtonLayout accepts because it
        // sets no text on the share button; the enabled flag is ignored by that layout.
        addButtons(context, new ButtonAction(shareListener, null, false, true),
                new ButtonAction(cancelListener, this.context.getString(R.string.shareAppCancel), false, false));
    }

    @Override
    protected DialogLayout createLayout() {
        return new ShareButtonLayout();
    }

    @Override
    public void show() {
        // With a limit of 7 days and a last show 3 days ago, nothing happens; the timestamp is
        // saved only when the dialog is really shown.
        int shareClicks = SharedPrefsHelper.getInt("PREF_NUM_OF_SHARE_CLICKS");
        long lastTimeDialogWasDisplayed = SharedPrefsHelper.getLong("PREF_LAST_TIME_SHARE_APP_DIALOG_WAS_SHOWN", 0);
        long daysSinceLastShown = Utilities.daysSince(lastTimeDialogWasDisplayed);

        if (shareClicks < 2 && daysSinceLastShown >= BritannicaAppliction.getInstance().serverSettings.Config_ShareAppDialog_Once_Per_X_Days)
        {
            SharedPrefsHelper.putLong("PREF_LAST_TIME_SHARE_APP_DIALOG_WAS_SHOWN", System.currentTimeMillis());
            super.show();
        }
    }

    private void trackShareEvent(String eventName) {
        AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.shareDialog, eventName);
    }

    /**
     * Wires actions to the two fixed views of the share layout instead of inflating buttons.
     */
    private class ShareButtonLayout implements DialogLayout {
        @Override
        public void addButton(View.OnClickListener listener, CharSequence text, Object tag, boolean enabled, boolean buttonStyle, int parameterCount, int parameterIndex) {
            // A primary action goes to the share button; any other goes to the cancel button and
            // sets its text.
            if (buttonStyle) {
                View button = findViewById(R.id.shareButton);
                button.setOnClickListener(listener);
                Utilities.RippleHelper.applyRippleStyle(context, button, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
            } else {
                TextView cancelButton = ((TextView)findViewById(R.id.cancelButton));
                cancelButton.setOnClickListener(listener);
                cancelButton.setText(text);
                Utilities.RippleHelper.applyRippleStyle(context, cancelButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
            }
        }

        @Override
        public boolean reversesButtonOrder() {
            return false;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.share_app_layout;
        }

        /**
         * Only the message is shown; the title is ignored.
         */
        @Override
        public void setTitleAndMessage(CharSequence title, CharSequence message) {
            ((TextView)findViewById(R.id.shareMessageView)).setText(message);
        }

        /**
         * This layout has no heading, so the call is ignored.
         */
        @Override
        public void setHeading(String heading) { }
    }
}
