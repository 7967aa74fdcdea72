/*
 * Shows the login options as a dialog-style activity built around a LoginOptionsView, or a
 * no-connection notice when offline. When offline the view is never created, so each lifecycle
 * forward and result route checks it for null first. Request code 103 and activity results with
 * code 2222 go to the view; other codes go to the base class. The activity also stops and starts a
 * background timer on resume and pause. On each stop it reports how many whole seconds passed
 * since the last start.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.LoginOptionsView;

import app.R;
import app.contracts.Presenter;
import app.account.ui.TaskFragment;

public class LoginDialogActivity extends BaseFacebookActivity {
    private LoginOptionsView loginView;

    @Override
    public Presenter getRequestListener(int requestCode) {
        // Returns null for 103 when the view wasn't created because the device was offline.
        if (requestCode == 103)
            return loginView;
        else
            return super.getRequestListener(requestCode);
    }

    /**
     * One resolver per activity instance; createResultProvider returns this same object on every
     * call.
     */
    ResultResolver sharedState = new ResultResolver();

    @Override
    protected void onLoginFinished() {
    }

    @Override
    protected boolean canContinue() {
        return false;
    }

    @Override
    protected Class<? extends TaskFragment> getTaskFragmentClass() {
        return LoginOptionsView.ScreenState.class;
    }

    @Override
    public ResultResolver createResultProvider() {
        return sharedState;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2222 && loginView != null) {
            loginView.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login_dialog);

        String headerText = this.getIntent().getStringExtra("LOGIN_POPUP_INTENT_HEADER_TEXT");

        // Offline: the options container is hidden and loginView stays null, while the cancel
        // button below is still wired.
        if (!Utilities.isConnected()) {
            findViewById(R.id.login_options_container).setVisibility(View.GONE);
            findViewById(R.id.no_connection_layout).setVisibility(View.VISIBLE);
        }
        else if (headerText != null) {
            // The header text from the intent extra is passed only when present; otherwise the
            // constructor without it is used.
            loginView = new LoginOptionsView(this, this, findViewById(R.id.login_options_content), savedInstanceState, headerText, true);
        } else {
            loginView = new LoginOptionsView(this, this, findViewById(R.id.login_options_content), savedInstanceState, true);
        }
        TextView cancel = (TextView) findViewById(R.id.login_dialog_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }

        });

        Utilities.RippleHelper.applyRippleStyle(this, cancel, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (loginView != null)
            loginView.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        Utilities.startBackgroundTimer();

        if (loginView != null) {
            loginView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Closes the dialog when it is the root of its task; the lines after it still run in this
        // call, since finish doesn't return early.
        if (isTaskRoot()) {
            finish();
        }

        BritannicaAppliction.getInstance().setCurrentActivity(this);
        // Pairs with startBackgroundTimer in onPause.
        Utilities.stopBackgroundTimer();

        if (loginView != null) {
            loginView.onResume();
        }
    }

    private long startTime;

    @Override
    protected void onStart() {
        super.onStart();
        Utilities.storeUsageTime();
        startTime = System.currentTimeMillis();
    }

    @Override
    protected void onStop() {
        // Whole seconds since onStart, truncated by integer division: a 4,900 ms visit reports 4.
        long totalTime = (System.currentTimeMillis() - startTime) / 1000;
        AnalyticsTracker.sendEvent("Dialogs", AnalyticsTracker.EventNames.dialogViewTime, (this.getClass().getSimpleName()), totalTime);

        super.onStop();
    }

    @Override
    protected void startLogin() {
    }
}
