/*
 * Shows the reset-password screen, whose behavior is handled by a ResetPasswordController built on
 * its container and this activity.
 */
package com.elmerel.common.activities;

import android.os.Bundle;
import android.widget.LinearLayout;

import app.R;
import app.purchase.ResetPasswordController;

public class ResetPasswordActivity extends BaseActivity {
    /**
     * Not assigned in this class; createResultProvider returns whatever it holds, which is null
     * unless set from outside.
     */
    public BaseFacebookActivity.ResultResolver sharedState;

    @Override
    public BaseFacebookActivity.ResultResolver createResultProvider() {
        return sharedState;
    }

    @Override
    protected void onLoadComplete() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_reset_password);

        LinearLayout container = (LinearLayout) findViewById(R.id.reset_password_container);
        // The controller isn't kept in a field; nothing here refers to it after construction.
        new ResetPasswordController(container, this);
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getTitleText() {
        return "";
    }
}
