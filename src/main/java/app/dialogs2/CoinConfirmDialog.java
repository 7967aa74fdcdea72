/*
 * Asks the player to confirm spending coins on a spelling-game action. It then charges the balance
 * and runs the caller's action, or offers a coin purchase when the balance is short. showIfNeeded
 * is the entry point: it charges directly when a stored per-dialogName flag says not to ask, or
 * else builds the dialog. The dialog's OK click stores that flag from the checkbox and goes
 * through the same payOrBuy path. Every button, checkbox change and back press sends an analytics
 * event tagged with dialogName, the word and the current balance.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.config.NavigationTarget;
import app.dialogs.MessageDialog;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ButtonCallback;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.CheckBoxWithRtlSupport;
import com.weltevex.activities.ImageGameActivity;

import app.R;

public class CoinConfirmDialog extends Dialog implements DialogInterface.OnCancelListener {

    private final View cancelButton;
    private final View okButton;
    private final TextView messageText;
    private final CheckBoxWithRtlSupport dontAskAgainCheckBox;
    private final int coinCost;
    private final Runnable onConfirm;
    /**
     * dialogName prefixes every analytics action name and, after "DONT_SHOW_", forms the
     * preference key that showIfNeeded reads.
     */
    private final String dialogName;
    private final String word;

    public CoinConfirmDialog(Context context, Runnable onConfirm, String dialogName, int messageId, int coinCost, final String word) {
        super(context);
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        this.onConfirm = onConfirm;
        this.dialogName = dialogName;
        this.coinCost = coinCost;
        this.word = word;

        setContentView(R.layout.coinConfirmLayout);

        messageText = (TextView)findViewById(R.id.coinConfirmMessage);
        okButton = findViewById(R.id.coinConfirmOk);
        cancelButton = findViewById(R.id.coinConfirmCancel);
        dontAskAgainCheckBox = (CheckBoxWithRtlSupport) findViewById(R.id.coinConfirmDontAsk);

        // messageId must name a format string with an integer placeholder, which coinCost fills,
        // so a cost of 5 puts that number into the message.
        messageText.setText(context.getString(messageId, coinCost));

        okButton.setOnClickListener(okClickListener);
        cancelButton.setOnClickListener(cancelClickListener);
        dontAskAgainCheckBox.setOnCheckedChangeListener(dontAskAgainListener);

        Utilities.RippleHelper.applyRippleStyle(context, okButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
        Utilities.RippleHelper.applyRippleStyle(context, cancelButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

        // Runs after the listener is attached, so if the layout starts the box unchecked this call
        // fires dontAskAgainListener and sends a checked event; the box therefore defaults to not
        // asking again.
        dontAskAgainCheckBox.setChecked(true);

        // A back press or an outside touch reaches onCancel and logs BackClicked, while the cancel
        // button calls dismiss, which does not fire this listener, so the two exits log different
        // events.
        setOnCancelListener(this);
    }

    private CompoundButton.OnCheckedChangeListener dontAskAgainListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            AnalyticsTracker.sendEvent("SpellingGame", dialogName + (isChecked ? "DontAskAgainChecked" : "DontAskAgainUnChecked"), word, DataRefresher.getInstance().getBalance());
        }
    };

    private View.OnClickListener okClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Stored before paying, so the choice sticks even when the balance turns out short and
            // the buy-coins dialog opens instead.
            SharedPrefsHelper.putBoolean("DONT_SHOW_" + dialogName, dontAskAgainCheckBox.isChecked());
            AnalyticsTracker.sendEvent("SpellingGame", dialogName + "OkClicked", word, DataRefresher.getInstance().getBalance());
            payOrBuy(onConfirm, coinCost, getContext(), word);
            CoinConfirmDialog.this.dismiss();
        }
    };

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent("SpellingGame", dialogName + "CanceledClicked", word, DataRefresher.getInstance().getBalance());
            CoinConfirmDialog.this.dismiss();
        }
    };

    /**
     * Charges only when the balance covers the full cost: with balance 10 and cost 10 the delta of
     * -10 leaves 0 and runnable runs; with balance 9 nothing is deducted, runnable does not run
     * and the buy-coins dialog appears.
     */
    private static void payOrBuy(Runnable runnable, int coinCost, Context context, String word){
        if(DataRefresher.getInstance().getBalance() >= coinCost){
            DataRefresher.getInstance().addCurrencyDelta(-coinCost);
            runnable.run();
        }else{
            showBuyCoinsDialog(context, word);
        }
    }

    public static void showIfNeeded(Context context, Runnable onConfirm, String dialogName, int messageId, int coinCost, String word){
        // The sound plays on both paths; when a skipped confirmation falls through to the
        // buy-coins dialog, showBuyCoinsDialog plays it a second time.
        Utilities.playRawSound(context,"imagegame_dialog", false, null);
        if(SharedPrefsHelper.getBooleanOrDefault("DONT_SHOW_" + dialogName, false)) {
            payOrBuy(onConfirm, coinCost, context, word);
        }else {
            CoinConfirmDialog dialog = new CoinConfirmDialog(context, onConfirm, dialogName, messageId, coinCost, word);
            dialog.show();
        }
    }

    private static void showBuyCoinsDialog(final Context context, final String word) {
        Utilities.playRawSound(context,"imagegame_dialog", false, null);

        // Two buttons: index 0 opens the coin purchase screen and index 1 has no work of its own.
        // Each callback also reports an action name, screen, the word and the balance for its
        // button.
        final MessageDialog.ButtonAction[] actions = new MessageDialog.ButtonAction[2];

        actions[0] = new MessageDialog.ButtonAction(new ButtonCallback() {
            @Override
            public String getAction(View sender) {
                return "BuyCoinsDialogBuyClicked";
            }


            @Override
            public String getScreen(View sender) {
                return "SpellingGame";
            }

            @Override
            public int getCoinBalance(View sender) {
                return DataRefresher.getInstance().getBalance();
            }

            @Override
            public void onClick(View sender) {
                Utilities.playRawSound(context,"imagegame_next", false, null);
                // The word and the simple name of ImageGameActivity are passed as extras to the
                // purchase screen.
                Intent extras = new Intent();
                extras.putExtra("EXTRA_WORD", word);
                extras.putExtra("EXTRA_PREVIOUS_SCREEN", ImageGameActivity.class.getSimpleName());
                IntentNavigator.startActivityWithIntent(NavigationTarget.PurchaseCurrencyActivity, context, extras);
            }


            @Override
            public String getTag(View sender) {
                return word;
            }

        }, context.getString(R.string.buyCoinsLabel), false, true);
        actions[1] = new MessageDialog.ButtonAction(new ButtonCallback() {
            @Override
            public String getAction(View sender) {
                return "BuyCoinsDialogCancelClicked";
            }


            @Override
            public String getScreen(View sender) {
                return "SpellingGame";
            }

            @Override
            public String getTag(View sender) {
                return word;
            }

            @Override
            public int getCoinBalance(View sender) {
                return DataRefresher.getInstance().getBalance();
            }

            @Override
            public void onClick(View sender) {
            }

        }, context.getString(R.string.cancelLabel));

        MessageDialog dialog = Utilities.showMessageDialog(context,
                context.getString(R.string.dialogTitle),
                context.getString(R.string.dialogMessage),
                true, actions);

        // A back press on the buy-coins dialog is logged apart from its two buttons.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AnalyticsTracker.sendEvent("SpellingGame", "BuyCoinsDialogBackClicked", word, DataRefresher.getInstance().getBalance());
            }
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        AnalyticsTracker.sendEvent("SpellingGame", dialogName + "BackClicked", word, DataRefresher.getInstance().getBalance());
    }
}
