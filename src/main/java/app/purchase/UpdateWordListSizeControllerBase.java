/*
 * Drives the screen where a user buys a larger word-list limit. The constructor fills three
 * package buttons from the package list in serverSettings. A click stores the chosen package in
 * selectedPackage, then either shows the upgrade options dialog (Hebrew interface) or calls the
 * subclass's startPurchase. startUpgrade runs an UpgradeTask that starts
 * UpdateWordListMaxSizeTask. By its result, the task raises the local limit and shows success,
 * retries later, or emails a payment-error report. selectedPackage is shared state:
 * openContactRepresentative and PurchaseRequest read it, so a package must be chosen first.
 */
package app.purchase;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmerel.common.activities.UpdateMyWordListSizeActivity;
import com.elmerel.common.activities.UpgradePersonalListByRepresentativeActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.BaseModel;
import com.elmerel.common.models.Language;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.BaseTask;
import com.elmerel.common.modules.FeedbackEmailTask;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.TrackedClickListener;
import com.elmerel.common.modules.UpdateWordListMaxSizeTask;
import com.elmerel.common.utilities.GsonAdapterRegistry;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.PurchaseWordsButton;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Switchable;
import app.dialogs.MessageDialog;
import app.dialogs.SingleMessageDialog;
import app.dialogs.UpgradeOptionsDialog;

import com.google.gson.Gson;

import java.util.Locale;

public abstract class UpdateWordListSizeControllerBase
{
	private View.OnClickListener packageClickListener = new TrackedClickListener()
	{
		@Override
		public void onSelected(View v)
		{
			// The tag is the PurchasePackage attached in setupPackageButton.
			selectedPackage = (PurchasePackage)v.getTag();

			if (AppConfig.localLanguage == Language.Hebrew)
				new UpgradeOptionsDialog(activity, UpdateWordListSizeControllerBase.this).show();
			else
			{
				startPurchase();
			}
		}

		@Override
		public String getTrackingName(View v)
		{
			return "UpgradeWordlistClick";
		}

		@Override
		public String getCategory(View v)
		{
			return AnalyticsTracker.ScreenNames.WORD_LIST_UPGRADE;
		}

		@Override
		public String getLabel(View v)
		{
			// The label is the package size plus "_WordsPackage", e.g. "500_WordsPackage".
			return String.valueOf(selectedPackage.mPackageSize) + "_WordsPackage";
		}
	};

	protected Activity activity;
	protected ViewGroup alternateLayout;
	protected ViewGroup contentLayout;
	private Runnable pendingUpgradeTask;
	protected PurchasePackage selectedPackage;
	protected final PurchasePackage[] packages;

	public UpdateWordListSizeControllerBase(Activity activity, ViewGroup rootView)
	{
		// At least three packages are required, since the constructor indexes 0 to 2.
		packages = BritannicaAppliction.getInstance().serverSettings.Config_words_packages_list;

		this.activity = activity;
		contentLayout = (ViewGroup)rootView.findViewById(R.id.WordListSizeContent);
		alternateLayout = (ViewGroup)rootView.findViewById(R.id.WordListSizeAlternate);

		// Runs after contentLayout is assigned, because it searches that layout for the count
		// text.
		updateWordsCount();
		
		setupPackageButton(rootView, packages[0], R.id.PurchasePackageButton1);
		setupPackageButton(rootView, packages[1], R.id.PurchasePackageButton2);
		setupPackageButton(rootView, packages[2], R.id.PurchasePackageButton3);
		
		final Gson gson = new Gson();
		Log.i("UpdateMyWordListSizeControllerBase", "arrayOfPurchaseDetails = " + gson.toJson(packages));
	}

	public abstract boolean handleActivityResult(int requestCode, int resultCode, Intent data);

	public abstract void startPurchase();

	/**
	 * Reads the string through a context with the locale set to English, so the report subject
	 * does not depend on the device language and the screen's own resources stay as they are.
	 */
	private static String getEnglishString(Context context)
	{
		final Configuration configuration = new Configuration(context.getResources().getConfiguration());

		configuration.locale = new Locale("en");
		final Resources res = context.createConfigurationContext(configuration).getResources();

		return res.getString(R.string.AppName);
	}

	protected static void reportPaymentError(Context context, final PurchaseRequest purchaseReq, final Runnable onDone)
	{
		final String onAppName = getEnglishString(context);

		final String subject = onAppName + " - Payment approved in paypal but Error to increase list size (need to manually increase list size) !!!";
		final String content = purchaseReq.describe();

		// The Switchable callback receives the outcome; onDone runs first, then a message is
		// shown.
		final FeedbackEmailTask task = new FeedbackEmailTask(context, null, subject, content, false, ApplicationData.getInstance().getUserDetails().getUserName(),
		        null, null, null, new Switchable()
		        {
			        @Override
			        public void setEnabled2(boolean isEnabled)
			        {
				        if (onDone != null)
					        onDone.run();

				        // true selects the sent message, false the failed one; both are untimed
				        // with removeFromBackStack, so closing them finishes the context, which
				        // must be an Activity.
				        if (isEnabled)
					        SingleMessageDialog.showMessageWithAction(context, context.getString(R.string.PaymentErrorReportSent), false, true, null);
				        else
					        SingleMessageDialog.showMessageWithAction(context, context.getString(R.string.PaymentErrorReportFailed), false, true, null);
			        }
		        });
		task.start();
	}

	/**
	 * Switches back to the content layout and rereads the count, undoing resetLayout.
	 */
	public void refresh()
	{
		showContent();
		updateWordsCount();
	}

	public void resetLayout()
	{
		showAlternateLayout();
	}

	protected void showAlternateLayout()
	{
		alternateLayout.setVisibility(View.VISIBLE);
		contentLayout.setVisibility(View.GONE);
	}

	protected void showContent()
	{
		alternateLayout.setVisibility(View.GONE);
		contentLayout.setVisibility(View.VISIBLE);
	}

	protected void setupPackageButton(ViewGroup main, PurchasePackage purchasePackage, int resourceId)
	{
		PurchaseWordsButton purchaseWordsButton = (PurchaseWordsButton)main.findViewById(resourceId);
		// The price is truncated to an int, so an amount of 9.99 shows as 9.
		purchaseWordsButton.setPrice(String.valueOf((int)purchasePackage.mAmount), activity.getString(R.string.PriceLabel));
		// One hundred times the price per word; e.g. amount 10 for 500 words gives 100 * 10 / 500
		// = 2.
		int categoryPercent = (int)(100.0f * purchasePackage.mAmount / (float)purchasePackage.mPackageSize);
		purchaseWordsButton.setDetails(activity.getString(R.string.CostPerWordFormat, categoryPercent));
		purchaseWordsButton.setWordCount(purchasePackage.getSizeText(), activity.getString(R.string.WordsLabel));
		purchaseWordsButton.setOnClickListener(packageClickListener);
		// onSelected reads this tag back to learn the chosen package.
		purchaseWordsButton.setTag(purchasePackage);
	}

	private void updateWordsCount()
	{
		TextView wordsCountTv = (TextView)contentLayout.findViewById(R.id.WordsCountText);

		// With no list data yet, the text keeps its previous value.
		if (null == ApplicationData.getInstance().getUserDetails().getUserListDataModel())
			return;

		wordsCountTv.setText(activity.getString(R.string.WordsCountFormat, ApplicationData.getInstance().getUserDetails().getUserListDataModel().size,
		        ApplicationData.getInstance().getUserDetails().getWordsLimit()));
	}

	public void onResume()
	{
	}

	public void stop()
	{
	}

	public void openContactRepresentative()
	{
		// Requires selectedPackage, which is set only when a package button is clicked.
		final String title = activity.getString(R.string.RepresentativeTitleFormat, selectedPackage.mPackageSize);
		final String subject = activity.getString(R.string.RepresentativeSubjectFormat, selectedPackage.mPackageSize);

		final Intent intent = Utilities.createIntent(activity, UpgradePersonalListByRepresentativeActivity.class);

		intent.putExtra("INTENT_EXTRA_SUBJECT", subject);
		intent.putExtra("INTENT_EXTRA_TITLE", title);

		intent.putExtra("INTENT_EXTRA_WITH_PHONE", true);
		intent.putExtra("INTENT_EXTRA_WITH_CONTENT", false);
		intent.putExtra("INTENT_EXTRA_WITH_NAME", true);

		intent.putExtra("INTENT_EXTRA_TO_EMAIL", "sales@company.example");
		intent.putExtra("INTENT_EXTRA_EMAIL_SUBJECT", activity.getString(R.string.RepresentativeEmailSubject));

		IntentNavigator.startActivityWithIntent(NavigationTarget.Default, activity, intent);
	}

	protected void startUpgrade(final int packageSize, final PurchaseRequest request)
	{
		// Kept in pendingUpgradeTask until a result arrives while the update screen is current; it
		// is run at once here.
		pendingUpgradeTask = new UpgradeTask(packageSize, request);

		pendingUpgradeTask.run();
	}

	private class UpgradeTask extends BaseTask
	{
		int packageSize;
		private final PurchaseRequest request;

		public UpgradeTask(int packageSize, PurchaseRequest request)
		{
			this.packageSize = packageSize;
			this.request = request;
		}

		@Override
		public void run()
		{
			// Each onUpdate looks up the current activity afresh, since the user may have left the
			// update screen while the request ran.
			new UpdateWordListMaxSizeTask(new Observer2()
			{
				@Override
				public void onUpdate(Observable2 observable)
				{
					final Context currentActivity = BritannicaAppliction.getInstance().getCurrentActivity();
					final boolean activityIsUpdate = currentActivity instanceof UpdateMyWordListSizeActivity;

					// An empty result means either an error (no longer loading) or a request still
					// pending.
					if (observable.isEmpty())
					{
						if (!observable.isLoading()) // Error
						{
							// The report is sent through whichever activity is current, not the
							// one that started the purchase.
							reportPaymentError(BritannicaAppliction.getInstance().getCurrentActivity(), request, new Runnable()
							{
								@Override
								public void run()
								{
									// Only on the update screen is the content layout shown again
									// after the report finishes.
									if (!activityIsUpdate)
										return;

									showContent();
								}
							});
						}
						else
						// Keep loading
						{
							// Queues this same UpgradeTask, so the whole request is repeated
							// later; the return skips clearing pendingUpgradeTask.
							Utilities.addPendingRunnable(UpgradeTask.this);
							if (activityIsUpdate)
							{
								SingleMessageDialog.showNotice(currentActivity, currentActivity.getString(R.string.UpgradePendingMessage));
								((UpdateMyWordListSizeActivity)currentActivity).wordListController.showContent();
							}
							return;
						}
					}
					else
					{
						// Success
						final Context context = currentActivity;

						// packageSize reaches increaseWordsLimit only on this success path.
						ApplicationData.getInstance().getUserDetails().increaseWordsLimit(packageSize);

						final MessageDialog.ButtonAction action = new MessageDialog.ButtonAction(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The button finishes the Activity only when the result arrived on
								// the update screen.
								if (activityIsUpdate)
								{
									Activity act = (Activity)(context);
									act.finish();
								}
							}
						}, context.getString(R.string.SuccessDialogButton));

						final MessageDialog dialog = new MessageDialog(context, null, context.getString(R.string.UpgradeSuccessMessage), new MessageDialog.ButtonAction[] {action});

						dialog.show();
					}

					// When the result arrives on another screen, the reference is kept.
					if (activityIsUpdate)
						pendingUpgradeTask = null;
				}
			}, packageSize, 1L).start();
		}
	}

	public static class PurchasePackage
	{
		protected float mAmount;
		protected int mPackageSize;

		public float getAmount()
		{
			return mAmount;
		}

		public String getDescription(Context context)
		{
			return context.getString(R.string.AppName) + ": " + context.getString(R.string.PackageSizeFormat, mPackageSize);
		}

		public String getSizeText()
		{
			return String.valueOf(mPackageSize);
		}
	}

	protected class PurchaseRequest extends BaseModel
	{
		/**
		 * Field initializers copy the user name and the selected package's price and size when the
		 * request is created, so selectedPackage must be set and later selections do not change
		 * this request.
		 */
		private String Email = ApplicationData.getInstance().getUserDetails().getUserName();
		private float Price = selectedPackage.getAmount();
		/**
		 * The size goes through its text form and back to an int.
		 */
		private int ValueTOAdd = Integer.valueOf(selectedPackage.getSizeText());

		public PurchaseRequest()
		{
		}

		protected String describe()
		{
			// The user flag is read when describe runs, not when the request is created.
			return "User: " + Email + "\nIs Facebook user: " + String.valueOf(ApplicationData.getInstance().getUserDetails().isFaceBookUser) + "\nPackage size: "
			        + String.valueOf(ValueTOAdd) + " words\nPrice: " + String.valueOf(Price);
		}

		@Override
		public String toJson()
		{
			// Serializes this request with the shared Gson from GsonAdapterRegistry.
			return GsonAdapterRegistry.getGson().toJson(this);
		}
	}
}
