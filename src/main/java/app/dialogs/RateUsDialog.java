/*
 * Asks the user to rate the app in exchange for a currency reward, shown only when
 * showIfEligible's counters and server limits allow it. showIfEligible reads and updates stored
 * counters, then creates and shows the dialog. Rate grants the reward, marks the prompt as used,
 * opens the Play Store app or, failing that, the web page, and dismisses. Every dismissal,
 * including back, runs the caller's dismissAction.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.ServerSettingsDataModel;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;

import java.util.Calendar;
import java.util.List;

public class RateUsDialog extends Dialog implements DialogInterface.OnDismissListener {
    /**
     * Run on every dismissal, so it must not be null.
     */
    private final Runnable dismissAction;
    private final View rateButton, laterButton;
    private final TextView messageView;
    private final String trackingName;

    public RateUsDialog(Context context, String trackingName, Runnable dismissAction) {
        super(context);
        this.trackingName = trackingName;
        this.dismissAction = dismissAction;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.rate_us_layout);
        rateButton = findViewById(R.id.rateButton);
        laterButton = findViewById(R.id.laterButton);
        messageView = (TextView) findViewById(R.id.rateMessageView);

        rateButton.setOnClickListener(rateListener);
        laterButton.setOnClickListener(laterListener);

        // The reward amount from server settings is formatted into the message.
        String messageText = context.getString(R.string.rateUsMessage, BritannicaAppliction.getInstance().serverSettings.Config_rate_reward);
        messageView.setText(messageText);

        Utilities.RippleHelper.applyRippleStyle(context, rateButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
        Utilities.RippleHelper.applyRippleStyle(context, laterButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        setOnDismissListener(this);
    }

    /**
     * Returns true only when the dialog was shown. The user must not have rated before, total
     * shows must be under the per-user cap and the last quiz score must reach the threshold; then
     * the monthly cap, the game gap and connectivity decide between showing now and counting one
     * more game.
     */
    public static boolean showIfEligible(Context context, String trackingName, Runnable dismissAction) {
        boolean rateUsClicked = SharedPrefsHelper.getBooleanOrDefault("RATE_US_CLICKED", false);
        int lastQuizScore = ApplicationData.getInstance().lastQuizScore;

        // Calendar.MONTH is zero-based and is joined to the year with no separator; the key
        // changes each month, so the monthly count starts again at 0.
        String date = "" + Calendar.getInstance().get(Calendar.MONTH) + Calendar.getInstance().get(Calendar.YEAR);

        int numberOfShowsCurrentMonth = SharedPrefsHelper.getIntOrDefault("RATE_US_SHOWN_MONTH" + date, 0);
        int numberOfShowsTotal = SharedPrefsHelper.getIntOrDefault("RATE_US_SHOWN_TOTAL", 0);
        int numberOfGamesWithoutShowing = SharedPrefsHelper.getIntOrDefault("GAMES_WITHOUT_RATE_US", 0);

        ServerSettingsDataModel serverSettings = BritannicaAppliction.getInstance().serverSettings;

        if (!rateUsClicked &&
                numberOfShowsTotal < serverSettings.Config_rate_times_per_user &&
                lastQuizScore >= serverSettings.Config_score_for_rate) {
            // With rate_every_x_games at 3, the game counter goes 0, 1, 2, 3 over the first four
            // eligible calls and the dialog appears on the fourth.
            if (numberOfShowsCurrentMonth < serverSettings.Config_rate_times_per_month &&
                numberOfGamesWithoutShowing >= serverSettings.Config_rate_every_x_games &&
                    Utilities.isConnected()) {
                // Counters are written before the dialog is shown; the game counter restarts at 0.
                SharedPrefsHelper.putInt("RATE_US_SHOWN_TOTAL", numberOfShowsTotal + 1);
                SharedPrefsHelper.putInt("RATE_US_SHOWN_MONTH" + date, numberOfShowsCurrentMonth + 1);
                SharedPrefsHelper.putInt("GAMES_WITHOUT_RATE_US", 0);

                new RateUsDialog(context, trackingName, dismissAction).show();
                return true;
            } else
            {
                // Also grows when only the monthly cap or connectivity blocks the prompt.
                SharedPrefsHelper.putInt("GAMES_WITHOUT_RATE_US", numberOfGamesWithoutShowing + 1);
            }
        }

        return false;
    }

    View.OnClickListener rateListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The reward and the clicked flag are set before the store opens, whether or not a
            // rating follows.
            DataRefresher.getInstance().addCurrencyDelta(BritannicaAppliction.getInstance().serverSettings.Config_rate_reward);
            SharedPrefsHelper.putBoolean("RATE_US_CLICKED", true);
            AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.rateUsDialogRateClick, trackingName);

            Intent intent;
            final String appPackageName = getContext().getPackageName();
            intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
            boolean success = false;
            // Searches the apps that can open the market link for the Play Store package and
            // targets it explicitly.
            List<ResolveInfo> otherApps = getContext().getPackageManager().queryIntentActivities(intent, 0);
            for (ResolveInfo info : otherApps) {
                if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
                    ActivityInfo actInfo = info.activityInfo;
                    ComponentName name = new ComponentName(actInfo.applicationInfo.packageName,
                            actInfo.name);
                    // NEW_TASK is needed because the dialog's context may not be an activity.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(name);
                    getContext().startActivity(intent);
                    success = true;
                    break;
                }
            }

            // Falls back to the web URL when no Play Store activity was found.
            if (!success) {
                // if the Play Store app is not available
                intent =  new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                getContext().startActivity(intent);
            }
            dismiss();
        }
    };

    View.OnClickListener laterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.rateUsDialogNotNowClick, trackingName);
            dismiss();
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Runs for Rate, Later and back cancels alike.
        dismissAction.run();
    }

    @Override
    protected void onStart() {
        // Sent each time the dialog starts, tagged with the caller's tracking name.
        AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.rateUsDialogShown, trackingName);
        super.onStart();
    }
}
