/*
 * Hosts a controller for raising the word-list size, chosen by language, and passes its lifecycle
 * and results to it. Returning true from requiresFacebookLogin opts into the automatic login;
 * startLogin resets the controller layout and onLoginFinished refreshes it.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import app.config.AppConfig;
import app.purchase.PayPalPaymentController;
import app.purchase.UpdateWordListSizeController;
import app.purchase.UpdateWordListSizeControllerBase;
import com.elmerel.common.models.Language;

import app.R;

public class UpdateMyWordListSizeActivity extends BaseActivity {
    public UpdateWordListSizeControllerBase wordListController;

    @Override
    protected void onLoadComplete() {
    }

    @Override
    protected void onLoginFinished() {
        this.wordListController.refresh();
    }

    @Override
    protected void startLogin() {
        this.wordListController.resetLayout();
    }

    @Override
    protected boolean requiresFacebookLogin() {
        return true;
    }

    /**
     * The controller sees results first; the inherited handling runs only when it returns false.
     */
    @Override
    protected void onActivityResult(int i, int i2, Intent intent) {
        if (!this.wordListController.handleActivityResult(i, i2, intent)) {
            super.onActivityResult(i, i2, intent);
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_update_word_list_size);
        // Hebrew gets the payment controller variant and other languages the standard one; both
        // build into the container view.
        this.wordListController = AppConfig.localLanguage == Language.Hebrew ? new PayPalPaymentController(this, (ViewGroup) findViewById(R.id.container)) : new UpdateWordListSizeController(this, (ViewGroup) findViewById(R.id.container));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The controller is stopped after the inherited teardown.
        this.wordListController.stop();
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.upgrade_word_list_title);
    }
}
