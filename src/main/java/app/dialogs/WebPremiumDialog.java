/*
 * Offers a web premium upgrade in a titleless dialog; its one button logs a click, closes the
 * dialog and opens the purchase URL from the provider instance in a browser.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.Window;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.R;

public class WebPremiumDialog extends Dialog {

    public WebPremiumDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.web_premium_dialog);

        View upgrade = findViewById(R.id.web_premium_upgrade);
        upgrade.setOnClickListener(v -> openPurchasePage(context, v));

        Utilities.RippleHelper.applyRippleStyle(context, upgrade,
                Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

    }

    private void openPurchasePage(Context context, View view) {
        AnalyticsTracker.sendEvent("Dialogs", "ClicktoWebPremium");
        // Dismissed before the browser starts, so the dialog is gone when the user comes back.
        dismiss();
        String urlAddress = Utilities.getProviderInstance().getPurchaseUrl();
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse(urlAddress));
        context.startActivity(browserIntent);
    }

}
