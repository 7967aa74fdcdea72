/*
 * Creates list preference dialogs for a given preference key and gives them a layout direction
 * chosen from AppConfig.getSettingsVersion. The direction is set twice: on the dialog window's
 * decor view when the dialog is created, and again on the negative button's parent in onStart,
 * after super.onStart, when the AlertDialog's buttons can be looked up.
 */
package app.account.ui;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import app.config.AppConfig;
import androidx.core.view.ViewCompat;

/**
 * Dialog preference fragment whose dialog and button bar get ViewCompat.setLayoutDirection with 1 when the settings version
 * is 5, and 0 otherwise.
 */
public class ThemedDialogFragment extends androidx.preference.ListPreferenceDialogFragmentCompat {
    Dialog dialog;

    public static androidx.preference.ListPreferenceDialogFragmentCompat newInstance(String str) {
        ThemedDialogFragment themedDialogFragment = new ThemedDialogFragment();
        Bundle bundle = new Bundle(1);
        // "key" is the argument name the androidx preference dialog base reads to find its
        // preference.
        bundle.putString("key", str);
        themedDialogFragment.setArguments(bundle);
        return themedDialogFragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        // The dialog is kept in a field so onStart can reach its buttons.
        this.dialog = super.onCreateDialog(bundle);
        if (AppConfig.getSettingsVersion() == 5) {
            ViewCompat.setLayoutDirection(this.dialog.getWindow().getDecorView(), 1);
        } else {
            ViewCompat.setLayoutDirection(this.dialog.getWindow().getDecorView(), 0);
        }
        return this.dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (this.dialog != null && (this.dialog instanceof AlertDialog)) {
            // -2 is DialogInterface.BUTTON_NEGATIVE. If the dialog has no negative button, the
            // button bar is left unchanged.
            Button negativeButton = ((AlertDialog) this.dialog).getButton(-2);
            View view = negativeButton == null ? null : (ViewGroup) negativeButton.getParent();
            if (view != null) {
                ViewCompat.setLayoutDirection(view, AppConfig.getSettingsVersion() == 5 ? 1 : 0);
            }
        }
    }
}
