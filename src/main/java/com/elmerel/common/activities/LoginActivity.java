/*
 * Runs the email-and-password login screen. When a saved preference flag says a Facebook login was
 * made, it first waits briefly for that login to complete. The login button handler validates both
 * fields and shows their combined faults; if both are valid, it starts
 * LoginHelper.loginWithCredentials with request code 0. getRequestListener sends that request's
 * callbacks back here: setActive is the success path and showMessage the failure path. The error
 * text and an in-progress flag live in a LoginState task fragment, and onCreate shows any stored
 * error again. A main-thread Handler drives the polling, and onDestroy removes its pending
 * callback.
 */
package com.elmerel.common.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DeepLinkRouter;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.NavigationTarget;
import app.contracts.Presenter;
import app.account.ui.TaskFragment;

import java.util.Arrays;

public class LoginActivity extends BaseActivity implements Presenter {
    private LinearLayout loginPanel;
    private ProgressBar progressBar;

    /**
     * Bound to the main looper, so each poll runs on the UI thread and may touch views directly.
     */
    private final Handler loginPollHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts poll runs since waitForFacebookLogin reset it to 0; its value decides when polling
     * gives up.
     */
    private int loginPollAttempts;

    /**
     * Polls without blocking the calling thread, for at most about 10 × 200 ms = 2 s. The form is
     * hidden first and shown again only if the user is still not logged in afterwards.
     */
    private void waitForFacebookLogin() {
        loginPanel.setVisibility(View.GONE);
        setLoading(true);

        // Polls the login state repeatedly, 200 ms apart. The first check runs at once, so a user
        // who is already logged in leaves with no delay.
        loginPollAttempts = 0;
        loginPollRunnable.run();
    }

    /**
     * Each run bumps the counter, then does one of three things: leaves for MyZoneActivity if the
     * user is logged in, re-posts itself 200 ms later while the counter is at most 10, or else
     * restores the form. For a user who never logs in, runs 1 to 10 each re-post and run 11 finds
     * 11 > 10 and shows the form: 11 checks across 10 delays of 200 ms.
     */
    private final Runnable loginPollRunnable = new Runnable() {
        @Override
        public void run() {
            loginPollAttempts++;
            if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                // Only starts the next screen. The form stays hidden and the progress bar visible,
                // and polling stops because nothing is re-posted.
                IntentNavigator.startActivity(NavigationTarget.MyZoneActivity, LoginActivity.this);
            } else if (loginPollAttempts <= 10) {
                loginPollHandler.postDelayed(this, 200);
            } else {
                loginPanel.setVisibility(View.VISIBLE);
                setLoading(false);
            }
        }
    };

    /**
     * Per-screen state read back through getTaskFragment: the last shown error text and whether a
     * credentials login is running.
     */
    public static class LoginState extends TaskFragment
    {
        String errorMessage;
        boolean loginInProgress;
    }

    @Override
    protected Class<? extends TaskFragment> getTaskFragmentClass() { return LoginState.class; }

    @Override
    protected void onLoadComplete() {

    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.login_title);
    }

    /**
     * Request code 0 is the one the login button passes to LoginHelper.loginWithCredentials, so
     * that request reports to this activity; any other code goes to the base class.
     */
    @Override
    public Presenter getRequestListener(int requestCode) {
        if (requestCode == 0)
            return this;
        else
            return super.getRequestListener(requestCode);
    }

    /**
     * Clears the in-progress flag, then gives a pending deep link a chance to open before the
     * activity closes with RESULT_OK.
     */
    @Override
    public void setActive(boolean success) {
        Toast.makeText(this, getString(R.string.login_success), Toast.LENGTH_SHORT).show();

        LoginState state = (LoginState) getTaskFragment();
        state.loginInProgress = false;

        // When openPendingDeepLink returns true, setting RESULT_OK and finishing are left to the
        // Runnable passed to it; when it returns false, both happen here at once.
        if (!DeepLinkRouter.openPendingDeepLink(LoginActivity.this, new Runnable() {
            @Override
            public void run() {
                setResult(Activity.RESULT_OK);
                finish();
            }
        })) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    /**
     * Clears the in-progress flag, shows the message (which also stores it in LoginState) and
     * hides the progress bar; a credentials login never hides the form.
     */
    @Override
    public void showMessage(String message) {
        LoginState state = (LoginState) getTaskFragment();
        state.loginInProgress = false;

        showError(message);
        setLoading(false);
    }

    private EditText usernameField;
    private EditText passwordField;
    private TextView resetPasswordLink;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Set ahead of super.onCreate, so the value is already in place for anything the base
        // class's onCreate does with it.
        setBottomPanelEnabled(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_login);
        mainLayout = (LinearLayout) findViewById(R.id.main_container);

        progressBar = (ProgressBar)findViewById(R.id.login_progress_bar);
        loginPanel = (LinearLayout)findViewById(R.id.login_form);


        usernameField = (EditText) findViewById(R.id.login_email);
        passwordField = (EditText) findViewById(R.id.login_password);
        usernameField.setHintTextColor(getResources().getColor(R.color.hint_text_color));
        passwordField.setHintTextColor(getResources().getColor(R.color.hint_text_color));

        resetPasswordLink = (TextView) findViewById(R.id.forgot_password_link);

        // When the flag is set, polling for up to about 2 s starts here without blocking. If
        // MyZoneActivity is started, the rest of onCreate still runs.
        Boolean logginStatus = SharedPrefsHelper.getBooleanOrDefault("PREF_FACEBOOK_LOGGEDIN", false);
        if (logginStatus) {
            waitForFacebookLogin();
        }

        setupLoginButton();

        Arrays.asList("email");

        resetPasswordLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                IntentNavigator.startActivity(NavigationTarget.ResetPasswordActivity, LoginActivity.this);
            }
        });

        setupPasswordSubmit();

        // Re-shows an error already held in LoginState; null means there is none.
        LoginState state = (LoginState) getTaskFragment();
        if (state.errorMessage != null)
            showError(state.errorMessage);

        Utilities.RippleHelper.applyRippleStyle(this, resetPasswordLink, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
        Utilities.RippleHelper.applyRippleStyle(this, findViewById(R.id.login_button), Utilities.RippleHelper.RippleStyle.BtnWithBackground);
    }

    private void setupPasswordSubmit() {
        passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The keyboard's Done action on the password field clicks the login button, so
                // both paths run the same validation.
                if (actionId == EditorInfo.IME_ACTION_DONE)
                {
                    Button login = (Button) findViewById(R.id.login_button);
                    login.performClick();
                }

                // Returning false leaves the action unconsumed, so the default editor handling
                // still follows.
                return false;
            }
        });
    }

    @Override
    public void onDestroy() {
        // Drops a queued poll so it can't start MyZoneActivity or touch the form after the
        // activity is destroyed.
        loginPollHandler.removeCallbacks(loginPollRunnable);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    private void setupLoginButton()
    {
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                usernameField.clearFocus();
                passwordField.clearFocus();
                Utilities.hideKeyboard(LoginActivity.this);
                Utilities.hideEditTextKeyboard(usernameField, LoginActivity.this);
                Utilities.hideEditTextKeyboard(passwordField, LoginActivity.this);
                // Hides the previous error and clears it from LoginState before this attempt, so
                // onCreate won't show an old message again.
                findViewById(R.id.login_error_text).setVisibility(View.GONE);
                LoginState state = (LoginState) getTaskFragment();
                state.errorMessage = null;
                String usernameString = usernameField.getText().toString();
                String passwordString = passwordField.getText().toString();
                StringBuilder faults = new StringBuilder();

                boolean isValid = LoginHelper.validateField(usernameField, LoginHelper.validateEmail(usernameString), faults, LoginActivity.this);
                // validateField is the left operand of &&, so the password is checked and its
                // faults added even when the email already failed; isValid ends true only if both
                // pass.
                isValid = LoginHelper.validateField(passwordField, LoginHelper.validatePassword(passwordString), faults, LoginActivity.this) && isValid;

                if (isValid == true) {
                    AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.LOGIN, AnalyticsTracker.EventNames.LoginPopup, AnalyticsTracker.ActionNames.loginUserRegular);
                    Utilities.hideKeyboard(LoginActivity.this);
                    setLoading(true);
                    state.loginInProgress = true;
                    // The form stays visible while this runs; only the progress bar signals it.
                    LoginHelper.loginWithCredentials(usernameString, passwordString, LoginActivity.this, 0, true);
                } else {
                    // The length check avoids substring(0, -1) on an empty builder; otherwise the
                    // last character of the collected faults is dropped before display.
                    if (faults.length() > 0) {
                        showError(faults.substring(0, faults.length()-1));
                    }
                }
            }
        });

        // The Runnable handed to tryResumeLogin only shows the progress bar; it sets neither
        // loginInProgress nor the form's visibility.
        LoginHelper.tryResumeLogin(this, new Runnable() {
            public void run() {
                setLoading(true);
            };
        });

    }

    @Override
    protected void initMenu(Menu menu) {

        super.initMenu(menu);
    }

    /**
     * Besides showing the text, stores it in LoginState so onCreate can show it again.
     */
    private void showError(String message) {
        TextView errorText = (TextView) findViewById(R.id.login_error_text);
        errorText.setVisibility(View.VISIBLE);
        errorText.setText(message);

        LoginState state = (LoginState) getTaskFragment();
        state.errorMessage = message;

    }

    /**
     * Only the progress bar is toggled; the polling code handles the form's visibility. The boxed
     * Boolean must not be null, or unboxing throws.
     */
    private void setLoading(Boolean isLoading) {
        progressBar.setVisibility(isLoading ? View.VISIBLE : View.GONE);
    }
}
