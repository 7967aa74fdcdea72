/*
 * Runs a PayPal checkout for the package the base controller has selected, then turns the PayPal
 * result into a verification request and an upgrade. The constructor starts PayPalService with a
 * shared static configuration, and stop() ends that service, so the two bracket the controller's
 * life. startPurchase() launches PaymentActivity with request code 1111 and disables the view
 * group. handleActivityResult() picks up that code and re-enables the group on cancel or invalid
 * extras. On success it wraps the confirmation in a PaymentRequest, runs VerifyPaymentTask and
 * calls startUpgrade.
 */
package app.purchase;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.view.ViewGroup;

import com.elmerel.common.modules.PaymentConfirmTask;
import com.elmerel.common.modules.BaseTask;
import com.elmerel.common.utilities.Utilities;
import com.paypal.android.sdk.payments.PayPalConfiguration;
import com.paypal.android.sdk.payments.PayPalPayment;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import app.config.AppConfig;
import app.contracts.Observable2;
import app.contracts.Observer2;

import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class PayPalPaymentController extends UpdateWordListSizeControllerBase  {
    protected Runnable verifyTask;
    /**
     * Built once per process: the sandbox environment when AppConfig.devMode is set, production
     * otherwise, with credit-card entry turned off. The same object is passed to both the service
     * and the payment activity.
     */
    private static PayPalConfiguration paypalConfig = new PayPalConfiguration().environment(AppConfig.devMode ? PayPalConfiguration.ENVIRONMENT_SANDBOX : PayPalConfiguration.ENVIRONMENT_PRODUCTION).clientId(AppConfig.payPalClientId).acceptCreditCards(false);

    private PaymentRequest paymentResult;
    private final ViewGroup group;

    public PayPalPaymentController(Activity activity, ViewGroup group) {
        super(activity, group);
        this.group = group;

        activity.startService(new Intent(activity, PayPalService.class).putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig));
    }

    @Override
    public void stop() {
        activity.stopService(new Intent(activity, PayPalService.class));
    }

    /**
     * Reads the payment id from the nested "response" object of the confirmation's JSON, and
     * throws JSONException if either key is absent.
     */
    private String extractPaymentId(PaymentConfirmation confirm) throws JSONException {
        JSONObject json = confirm.toJSONObject();
        return json.getJSONObject("response").getString("id");
    }

    /**
     * Returns true for request code 1111 whatever the result code, and false for any other code,
     * so those results are left for other handlers.
     */
    @Override
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 1111 is the request code used to start the PayPal payment activity
        if (requestCode == 1111) {
            Utilities.stopBackgroundTimer();
            if (resultCode == Activity.RESULT_OK) {
                PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
                if (confirm != null) {
                    try {
                        paymentResult = new PaymentRequest(confirm);
                        // Verification runs before the upgrade is started; a JSONException while
                        // building the request skips both.
                        verifyPayment();
                        startUpgrade(selectedPackage.mPackageSize, paymentResult);
                    } catch (JSONException e) {
                        Log.e("paymentExample", "an extremely unlikely failure occurred: ", e);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                Log.i("paymentExample", "The user canceled.");
                Utilities.setGroupEnabled(group, true);
            } else if (resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
                Utilities.setGroupEnabled(group, true);
                Log.i("paymentExample",
                        "An invalid Payment or PayPalConfiguration was submitted. Please see the docs.");
            }
            return true;
        }
        return false;
    }

    @Override
    public void startPurchase() {
        // The amount comes from the inherited selectedPackage as a BigDecimal and the currency
        // from the provider settings. PAYMENT_INTENT_SALE marks the payment as an immediate sale.
        PayPalPayment thingToBuy = new PayPalPayment(new BigDecimal(selectedPackage.getAmount()), Utilities.getProviderInstance().getUpgrage_words_paypal_currency(), selectedPackage.getDescription(activity), PayPalPayment.PAYMENT_INTENT_SALE);
        Intent intent = new Intent(activity, PaymentActivity.class);

        intent.putExtra(PayPalService.EXTRA_PAYPAL_CONFIGURATION, paypalConfig);
        intent.putExtra(PaymentActivity.EXTRA_PAYMENT, thingToBuy);
        activity.startActivityForResult(intent, 1111);
        // The group stays disabled until handleActivityResult re-enables it on cancel or invalid
        // extras.
        Utilities.setGroupEnabled(group, false);
    }
    
    private void verifyPayment() {
        // run() is called directly, so the confirm task is built and started on the calling
        // thread; verifyTask keeps a reference to the latest task.
        verifyTask = new VerifyPaymentTask(paymentResult);
        verifyTask.run();
    }
    
    /**
     * Static, so it holds only the PaymentRequest and no reference to the controller.
     */
    private static class VerifyPaymentTask extends BaseTask {
        PaymentRequest result;
        
        public VerifyPaymentTask(PaymentRequest result) {
            this.result = result;
        }
        
        @Override
        public void run() {
            PaymentConfirmTask task = new PaymentConfirmTask(new Observer2() {
                
                @Override
                public void onUpdate(Observable2 observable) {
                    // While the observable reports no data and is still loading, this same task is
                    // handed to Utilities.addPendingRunnable.
                    if (observable.isEmpty()) {
                        if (observable.isLoading()) {
                            Utilities.addPendingRunnable(VerifyPaymentTask.this);
                        }
                    }
                }
            }, result.toJson());
            task.start();
        }
    }

    /**
     * Non-static because its constructor uses the outer extractPaymentId; the private constructor
     * means only this controller creates it.
     */
    public class PaymentRequest extends PurchaseRequest {
        private String PaymentID;

        private PaymentRequest(PaymentConfirmation confirmation) throws JSONException {
            super();

            PaymentID = extractPaymentId(confirmation);
        }

        @Override
        protected String describe() {
            // Appends the PayPal payment id to the base description on its own line.
            return super.describe() + "\nPaymentId: " + PaymentID;
        }
    }
}
