/*
 * Hosts a LoginOptionsView in the pre-registration layout and forwards onPause, onResume and
 * onDestroy to it, each after the base class's handler. Request code 103 is routed to that view.
 */
package com.elmerel.common.activities;

import android.os.Bundle;

import com.elmerel.common.views.LoginOptionsView;

import app.R;
import app.contracts.Presenter;
import app.account.ui.TaskFragment;

public class PreRegisterActivity extends BaseActivity {
    public LoginOptionsView registerView;

    @Override
    public Presenter getRequestListener(int requestCode) {
        if (requestCode == 103)
            return registerView;
        else
            return super.getRequestListener(requestCode);
    }

    @Override
    protected Class<? extends TaskFragment> getTaskFragmentClass() { return LoginOptionsView.ScreenState.class; }

    @Override
    protected void onLoadComplete() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate, so the base class's onCreate runs with the bottom panel
        // already disabled.
        setBottomPanelEnabled(false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pre_register);

        // The view is always created here, so the lifecycle forwards don't check it for null.
        registerView = new LoginOptionsView(this, this, findViewById(R.id.login_options_container), savedInstanceState, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        registerView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        registerView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerView.onResume();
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
