/*
 * Shows an exit dialog that credits a time-based coin bonus and offers three ways out: the
 * caller's OK action, the game chooser, or a share intent for contact. The bonus is computed once
 * from gameTime at construction and added to the balance in onStart, while a back press finishes
 * the hosting activity.
 */
package app.dialogs2;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.Window;

import app.config.NavigationTarget;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.modules.DataRefresher;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.utilities.Utilities;

import app.R;

import java.util.Arrays;

public class ExitGameDialog extends Dialog implements DialogInterface.OnCancelListener{

    private final BaseActivity activity;
    private final View chooseGameButton;
    private final View okButton;
    private final View contactButton;
    private final int amount;

    public ExitGameDialog(BaseActivity activity, View.OnClickListener okClickListener, long gameTime) {
        super(activity);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.exitGameLayout);

        this.activity = activity;

        // Computed here but credited in onStart, which runs on each show, so showing the same
        // instance again adds the bonus again.
        amount = Utilities.imageGameTimeBonus(gameTime);

        chooseGameButton = findViewById(R.id.endDialogButton);
        okButton = findViewById(R.id.exitOk);
        contactButton = findViewById(R.id.endDialogContact);

        chooseGameButton.setOnClickListener(chooseGameClickListener);
        contactButton.setOnClickListener(contactClickListener);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismisses before the caller's listener runs, so that listener may finish the
                // activity without the dialog still showing.
                ExitGameDialog.this.dismiss();
                okClickListener.onClick(v);
            }
        });

        setOnCancelListener(this);

        Utilities.RippleHelper.applyRippleStyleToAll(
                activity,
                Arrays.asList(chooseGameButton, okButton),
                Utilities.RippleHelper.RippleStyle.BtnWithBackground);

        Utilities.RippleHelper.applyRippleStyle(activity,
                contactButton,
                Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
    }

    View.OnClickListener chooseGameClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Opens game selection, dismisses the dialog and finishes the current activity.
            IntentNavigator.startActivity(NavigationTarget.ChooseGameActivity, activity);
            // Dismissing before finish keeps the dialog's window from outliving the activity.
            ExitGameDialog.this.dismiss();
            activity.finish();
        }
    };

    View.OnClickListener contactClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any failure from building or starting the share intent, such as no app to handle it,
            // is only printed, and the dialog stays open.
            try {
                Intent shareIntent = Utilities.createShareIntent(getContext().getString(R.string.contactSubject), getContext().getString(R.string.contactBody));
                getContext().startActivity(shareIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCancel(DialogInterface dialog) {
        // A back press leaves the game screen entirely instead of returning to play.
        activity.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        DataRefresher.getInstance().addCurrencyDelta(amount);
    }
}
