/*
 * Shows an untitled dialog after a purchase that offers registration, with a register button and a
 * no-thanks button. Showing the dialog and clicking either button each send a "Dialogs" analytics
 * event through trackEvent. The event carries the constructor's label, the current balance and the
 * dimension value. Register then opens the pre-registration screen before the dialog closes.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;

import app.R;
import app.config.NavigationTarget;

public class PostPurchaseDialog extends Dialog
{
	
	private final Context context;
	private final View registerButton;
	private final View noThanksButton;
	private final String label;
	private final String dimensionValue;
	
	public PostPurchaseDialog(Context context, String label, String dimensionValue)
	{
		super(context);
		this.context = context;
		this.label = label;
		this.dimensionValue = dimensionValue;
		// The title feature must be requested before setContentView adds content, otherwise
		// Android throws.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.PostPurchaseDialog);
		
		registerButton = findViewById(R.id.PostPurchaseRegisterButton);
		noThanksButton = findViewById(R.id.PostPurchaseNoThanksButton);
		
		// The listener fields are initialized right after super(context) returns, so they are
		// already set here.
		registerButton.setOnClickListener(registerListener);
		noThanksButton.setOnClickListener(noThanksListener);
	}
	
	View.OnClickListener noThanksListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			trackEvent("PostPurchaseDialogNoThanksClick");
			dismiss();
			
		}
	};
	
	View.OnClickListener registerListener = new View.OnClickListener()
	{
		
		@Override
		public void onClick(View v)
		{
			trackEvent("PostPurchaseDialogRegisterClick");
			IntentNavigator.startActivity(NavigationTarget.PreRegisterActivity, context);
			dismiss();
		}
	};
	
	private void trackEvent(String eventName)	
	{
		// The balance is read when each event is sent, so every event carries the balance at that
		// moment.
		AnalyticsTracker.sendEventFull("Dialogs", eventName, label, DataRefresher.getInstance().getBalance(), new AnalyticsTracker.Dimension(5, dimensionValue));
	}
	
	@Override
	public void show()
	{
		super.show();
		
		trackEvent("PostPurchaseDialogShown");
	}
	
}
