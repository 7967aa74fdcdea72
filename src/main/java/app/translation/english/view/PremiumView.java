/*
 * Shows a premium-purchase item and acts as the view side of a PremiumController. Tapping the item
 * starts a purchase, the controller reports messages through showTip, and dismiss2 restarts the
 * activity. The layout and controller are created lazily on the first getView call, which also
 * connects billing, so showTip relies on getView having run first.
 */
package app.translation.english.view;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;

import app.contracts.TipController;
import app.purchase.PremiumController;
import app.R;

public class PremiumView implements TipController, View.OnClickListener {

    private final Activity activity;
    private View view;
    private TextView titleView;
    private TextView subtitleView;
    private PremiumController presenter;

    public PremiumView(Activity activity) {
        this.activity = activity;
    }

    /**
     * Later calls return the same view, without creating another controller or reconnecting
     * billing.
     */
    public View getView() {
        if(view == null){
            view = LayoutInflater.from(activity).inflate(R.layout.premium_item, null);
            presenter = new PremiumController(this, activity);
            presenter.connectBilling();

            view.setOnClickListener(this);
            titleView = ((TextView)view.findViewById(R.id.premium_title));
            subtitleView = ((TextView)view.findViewById(R.id.premium_subtitle));

            // The bullet styling is applied to the title text, in the premium_bullet color.
            Utilities.setBulletList(titleView, activity.getResources().getColor(R.color.premium_bullet));
        }
        return view;
    }

    @Override
    public void reset() {
        // Does nothing
    }

    @Override
    public void showTip(String message, boolean goToBilling) {
        // goToBilling is ignored here; only the message is shown, in the subtitle.
        subtitleView.setText(message);
    }

    @Override
    public void dismiss2() {
        // Restarting the activity rebuilds all of its views from scratch.
        Utilities.restartActivity(activity);
    }

    @Override
    public void onClick(View view) {
        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, "AppPremiumClicked");
        presenter.purchasePremium();
    }
}
