package com.elmerel.common.activities;

import android.os.Bundle;

import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;

import app.config.NavigationTarget;
import app.contracts.Presenter;

/**
 * Target of NavigationTarget.LogoutAction: logs the user out, then opens home and closes.
 */
public class LogoutActivity extends BaseActivity {
    private static final int LOGOUT_REQUEST_CODE = 104;

    @Override
    protected void onLoadComplete() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // LoginHelper reports the end of the logout to the listener registered under the request
        // code, and only then releases its serialized queue.
        registerListener(LOGOUT_REQUEST_CODE, new Presenter() {
            @Override
            public void showMessage(String message) {
                openHome();
            }

            @Override
            public void setActive(boolean value) {
                openHome();
            }
        });
        LoginHelper.logout(this, LOGOUT_REQUEST_CODE);
    }

    private void openHome() {
        IntentNavigator.startActivity(NavigationTarget.HomeActivity, this);
        finish();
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
