/*
 * Builds a message dialog offering two upgrade routes for the selected package: a "PayPal" button
 * first, then a contact-us button. Both buttons share one tracked listener, which sends a
 * "Dialogs" click event labelled with the button's tag and forwards the click to the controller.
 * The "Contact Us" tag opens the representative contact screen, and any other tag starts the
 * purchase.
 */
package app.dialogs;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import com.elmerel.common.models.CustomTypefaceSpan;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.TrackedClickListener;

import app.R;
import app.purchase.UpdateWordListSizeControllerBase;

public class UpgradeOptionsDialog extends MessageDialog
{
	public UpgradeOptionsDialog(Context context, final UpdateWordListSizeControllerBase controller)
	{
		// Showing the dialog sends a DIALOG_SHOWN event naming UpdateMyWordListSizeActivity.
		super(context, null, null, context.getString(R.string.UpgradeOptionsMessage), new MessageDialog.AnalyticsEvent(AnalyticsTracker.EventNames.DIALOG_SHOWN, "UpdateMyWordListSizeActivity"),
				createButtons(context, controller));
	}

	/**
	 * Static because its result is passed to the super constructor, before this instance exists.
	 */
	private static ButtonAction[] createButtons(Context context, final UpdateWordListSizeControllerBase controller)
	{
		final TrackedClickListener listener = new TrackedClickListener()
		{
			@Override
			public void onSelected(View v)
			{
				if (v.getTag() == "Contact Us")
					controller.openContactRepresentative();
				else
					controller.startPurchase();
			}

			@Override
			public String getTrackingName(View v)
			{
				return AnalyticsTracker.EventNames.DIALOG_BUTTON_CLICK;
			}

			@Override
			public String getCategory(View v)
			{
				return "Dialogs";
			}

			@Override
			public String getLabel(View v)
			{
				final String tag = (String)v.getTag();
				return (String)v.getTag();
			}
		};

		final ButtonAction contactButtonAction = new MessageDialog.ButtonAction(listener, context.getResources().getString(R.string.ContactUsButton), false, "Contact Us", true);
		
		String[] pp = new String[1];
		pp[0] = "PayPal";
		CharSequence[] ppReplace = new CharSequence[1];
		ppReplace[0] = buildPayPalLabel(context);
		// Each "PayPal" in the localized button text is replaced with the styled label, so the
		// colors and font carry into the button text.
		CharSequence ppText = TextUtils.replace(context.getString(R.string.PayPalButton), pp, ppReplace);
		
		MessageDialog.ButtonAction paypalButtonAction = new MessageDialog.ButtonAction(listener, ppText, false, "PayPal", true, true);
		
		return new ButtonAction[] {paypalButtonAction, contactButtonAction};
	}

	private static Spannable buildPayPalLabel(Context context)
	{
		SpannableStringBuilder ssb = new SpannableStringBuilder("PayPal");
		Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Verdana Bold Italic.ttf");
		
		// The indices assume the six-character word: the font covers 0 to 6, while "Pay" (0 to 3)
		// and "Pal" (3 to 6) get different colors.
		ssb.setSpan(new CustomTypefaceSpan("", typeface),0, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#00335E")),0, 3, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		ssb.setSpan(new ForegroundColorSpan(Color.parseColor("#296192")),3, 6, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		
		
		return ssb;
	}
}
