/*
 * Shows a titleless upgrade prompt and sends the user to the store page. showIfNeeded decides
 * whether to show it from the server's latest version code and a beta check. The static
 * upgradeSkipped flag silences it after one skip. An upgrade click, or a cancel beyond the
 * server's skip allowance, opens the market page and sets shouldFinish, which onDismiss turns into
 * finishing the host activity.
 */
package app.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;

public class BetaUpgradeDialog extends Dialog implements
		DialogInterface.OnDismissListener, DialogInterface.OnCancelListener {

	private final boolean isBeta;
	static boolean upgradeSkipped = false;
	private Activity activity;

	public BetaUpgradeDialog(Activity context, boolean isBeta) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.beta_upgrade_dialog);

		upgradeButton = findViewById(R.id.upgrade_button);
		// upgradeClickListener is set by a field initializer, so it already exists here even
		// though it is declared below the constructor.
		upgradeButton.setOnClickListener(upgradeClickListener);
		this.isBeta = isBeta;
		this.activity = context;
		setOnDismissListener(this);
		this.setOnCancelListener(this);

		if (isBeta)
			AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.UPGRADE_SCREEN, "BetaUpgradeScreenShown");

		Utilities.RippleHelper.applyRippleStyle(context, upgradeButton,
				Utilities.RippleHelper.RippleStyle.BtnWithBackground);

	}

	private void logEvent(String event) {
		AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.upgradeDialog, event);
	}

	public static void showIfNeeded(Activity context) {
		// True for a version name containing "b" when the server disallows beta builds; such a
		// build gets the dialog even after a skip.
		boolean isBetaInServerSettings = Utilities.getVersionName(context).contains("b")
				&& !BritannicaAppliction.getInstance().serverSettings.Config_allow_beta;

		if (upgradeSkipped && !isBetaInServerSettings)
			return;

		// Shown when the installed code is below the server's latest, e.g. 41 < 42, or for a
		// disallowed beta; isBeta is always false on this path.
		if (Utilities.getVersionCode(context) < Integer
				.valueOf(BritannicaAppliction.getInstance().serverSettings.Config_Latest_App_Version)
				|| isBetaInServerSettings) {
			new BetaUpgradeDialog(context, false).show();
		}

	}

	boolean shouldFinish = false;
	private final View.OnClickListener upgradeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (isBeta)
				AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.UPGRADE_SCREEN,
						"BetaUpgradeScreenButtonClick", ""
								+ DataRefresher.getInstance().getBalance());
			else
				logEvent(AnalyticsTracker.ActionNames.upgradeDialogOkClick);
			// Set before dismiss so that onDismiss finishes the activity.
			shouldFinish = true;
			openMarketPage();
			dismiss();
		}
	};
	private final View upgradeButton;

	protected void openMarketPage() {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id="
				+ activity.getApplicationContext().getPackageName()));
		activity.startActivity(intent);
	}

	@Override
	public void onCancel(DialogInterface dialog) {

		int timesCancelled = SharedPrefsHelper.getIntOrDefault(
				"TIMES_UPGRADE_SKIPPED", 0);

		int dialogCount = BritannicaAppliction.getInstance().serverSettings.Config_allow_upgrade_skip_times;

		// An allowance of -1 never forces the upgrade. With an allowance of 2, the first two
		// cancels store 1 and 2; the third sees 2 >= 2, opens the market page, and the dismissal
		// that follows a cancel finishes the activity.
		if (dialogCount > -1 && timesCancelled >= dialogCount) {
			shouldFinish = true;
			openMarketPage();
			AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.UPGRADE_SCREEN, "BetaUpgradeScreenClick", ""
					+ DataRefresher.getInstance().getBalance());
		} else {
			SharedPrefsHelper.putInt("TIMES_UPGRADE_SKIPPED",
					timesCancelled + 1);
			// Static, so it lasts for the process and makes showIfNeeded return early unless the
			// beta condition holds.
			upgradeSkipped = true;
		}
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		if (shouldFinish)
			activity.finish();
	}

}
