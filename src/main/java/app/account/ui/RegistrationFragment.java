/*
 * Collects an email, a password and its confirmation, validates all three, and runs a
 * RegistrationTask through the activity's task fragment. The task's update arrives in onUpdate
 * under id 333 and goes to onRegistrationResponse. A "201" response optionally starts a mailing
 * list signup, then logs in with the same credentials under request code 105. That login's outcome
 * lands in setActive on success or showMessage on failure. The RegistrationHost in listener keeps
 * the error text and outer progress state. When callback is set, it gets the outcome and the
 * activity is not finished. headerText, listener and callback are read from onCreateView onward,
 * so they are set before the view is created.
 */
package app.account.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.NamedValue;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Presenter;
import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.BaseFragment;
import com.elmerel.common.modules.BaseRequestTask;
import com.elmerel.common.modules.DeepLinkRouter;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.NewsletterSignupTask;
import com.elmerel.common.modules.RegistrationTask;
import com.elmerel.common.utilities.Utilities;
import com.elmerel.common.views.CheckBoxWithRtlSupport;

import org.json.JSONException;
import org.json.JSONObject;

public class RegistrationFragment extends BaseFragment implements Observer2, Presenter {
    private Activity activity;
    private View loginLink;
    public RegistrationCallback callback;
    /**
     * Resolves id 333, the id used by attachTask and onUpdate, to this fragment so task updates
     * reach onUpdate. Any other id gives null.
     */
    public BaseFacebookActivity.ResultResolver fragmentProvider = new BaseFacebookActivity.ResultResolver() {
        @Override
        public Observer2 createClient(TaskFragment taskFragment, long requestId) {
            if (requestId == 333) {
                return RegistrationFragment.this;
            }
            return null;
        }
    };
    public String headerText;
    public RegistrationHost listener;
    private CheckBoxWithRtlSupport rememberMeCheckBox;
    View rootView;
    String tag = "RegistrationFragment";
    private String username;

    /**
     * Runs only when there is no host or the host allows registration. If attachTask returns
     * false, the same progress runnable is handed to LoginHelper.tryResumeLogin instead.
     */
    private void checkSessionThenRegister() {
        if (this.listener == null || this.listener.canRegister()) {
            final Runnable showProgressTask = new Runnable() {
                public void run() {
                    RegistrationFragment.this.showProgress(true);
                }
            };
            // The cast requires the hosting activity to be a BaseActivity. The assignment shows
            // that BaseActivity is usable as a BaseFacebookActivity.
            final BaseFacebookActivity baseFacebookActivity = (BaseActivity) getActivity();
            if (!baseFacebookActivity.getTaskFragment().attachTask(baseFacebookActivity, 333, showProgressTask)) {
                LoginHelper.tryResumeLogin(baseFacebookActivity, showProgressTask);
            }
        }
    }

    private void showProgress(boolean visible) {
        // GONE removes the bar from layout rather than just hiding it.
        findChildView(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setupEnterKeyListener() {
        ((EditText) findChildView(R.id.confirm_password_field)).setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME action "done" submits the form
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    ((Button) RegistrationFragment.this.findChildView(R.id.register_button)).performClick();
                }
                // Returning false leaves the event unconsumed, so the framework's default IME
                // handling still runs after the click.
                return false;
            }
        });
    }

    private void applyHintColors() {
        EditText emailField = (EditText) findChildView(R.id.email_field);
        EditText passwordField = (EditText) findChildView(R.id.password_field);
        EditText confirmPasswordField = (EditText) findChildView(R.id.confirm_password_field);
        emailField.setHintTextColor(getResources().getColor(R.color.hint_text));
        passwordField.setHintTextColor(getResources().getColor(R.color.hint_text));
        confirmPasswordField.setHintTextColor(getResources().getColor(R.color.hint_text));
    }

    /**
     * Setup is wrapped so that any failure is logged and reported to analytics instead of escaping
     * from onCreateView.
     */
    private void initRegisterButton() {
        try {
            Button button = (Button) findChildView(R.id.register_button);
            Utilities.RippleHelper.applyRippleStyle(getActivity(), button, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    if (RegistrationFragment.this.callback != null) {
                        RegistrationFragment.this.callback.onRegisterStarted();
                    }
                    // The login link stays hidden while a request runs. onRegistrationResponse
                    // shows it again only for a no-connection error.
                    RegistrationFragment.this.loginLink.setVisibility(View.GONE);
                    EditText emailField = (EditText) RegistrationFragment.this.findChildView(R.id.email_field);
                    EditText passwordField = (EditText) RegistrationFragment.this.findChildView(R.id.password_field);
                    EditText confirmPasswordField = (EditText) RegistrationFragment.this.findChildView(R.id.confirm_password_field);
                    emailField.clearFocus();
                    passwordField.clearFocus();
                    confirmPasswordField.clearFocus();
                    Utilities.hideKeyboard(RegistrationFragment.this.getActivity());
                    Utilities.hideEditTextKeyboard(emailField, RegistrationFragment.this.getActivity());
                    Utilities.hideEditTextKeyboard(passwordField, RegistrationFragment.this.getActivity());
                    Utilities.hideEditTextKeyboard(confirmPasswordField, RegistrationFragment.this.getActivity());
                    // Clears the previous error on screen and in the host, so a stale message is
                    // not restored by onCreateView.
                    RegistrationFragment.this.findChildView(R.id.error_text).setVisibility(View.GONE);
                    if (RegistrationFragment.this.listener != null) {
                        RegistrationFragment.this.listener.setErrorMessage(null);
                    }
                    RegistrationFragment.this.username = emailField.getText().toString();
                    String password = passwordField.getText().toString();
                    String passwordConfirm = confirmPasswordField.getText().toString();
                    boolean fieldsValid = true;
                    StringBuilder stringBuilder = new StringBuilder();
                    // validateField runs for all three fields even after an earlier failure,
                    // because each call is the left operand, and each failure adds a message to
                    // stringBuilder. Example: a bad email with matching good passwords gives
                    // emailValid false, then fieldsValid false, so the else branch shows the email
                    // message.
                    boolean emailValid = LoginHelper.validateField(emailField, LoginHelper.validateEmail(RegistrationFragment.this.username), stringBuilder, RegistrationFragment.this.activity);
                    if (!(LoginHelper.validateField(passwordField, RegistrationTask.validatePassword(password), stringBuilder, RegistrationFragment.this.activity) && emailValid)) {
                        fieldsValid = false;
                    }
                    if (LoginHelper.validateField(confirmPasswordField, RegistrationTask.validatePasswordConfirm(password, passwordConfirm), stringBuilder, RegistrationFragment.this.activity) && fieldsValid) {
                        // The task receives a NamedValue snapshot of the current field text from
                        // getRegistrationInput.
                        final RegistrationTask registrationTask = new RegistrationTask(RegistrationFragment.this.getActivity(), RegistrationFragment.this, RegistrationFragment.this.getRegistrationInput());
                        Utilities.hideKeyboard(RegistrationFragment.this.getActivity());
                        RegistrationFragment.this.showProgress(true);
                        // The trimmed email is passed as both of the first two arguments. The
                        // password is passed untrimmed.
                        registrationTask.register(RegistrationFragment.this.username.trim(), RegistrationFragment.this.username.trim(), password, AppConfig.userUrl, RegistrationFragment.this.getActivity(), registrationTask);
                        if (RegistrationFragment.this.listener != null) {
                            RegistrationFragment.this.listener.setProgressVisible(true);
                        }
                        ((BaseActivity) RegistrationFragment.this.getActivity()).getTaskFragment().startTask((BaseActivity) RegistrationFragment.this.getActivity(), registrationTask, false, true, new Runnable() {
                            public void run() {
                                registrationTask.execute();
                            }
                        });
                        // The analytics action string ends with the trimmed email.
                        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.REGISTER, AnalyticsTracker.EventNames.registerDrupalUser, AnalyticsTracker.ActionNames.registerDrupalEmail + RegistrationFragment.this.username.trim());
                    } else if (stringBuilder.length() > 0) {
                        // The last character of the collected text is dropped before display. If
                        // validation failed but no text was collected, nothing is shown and the
                        // progress bar stays hidden.
                        RegistrationFragment.this.showError(stringBuilder.substring(0, stringBuilder.length() - 1));
                    }
                }
            });
        } catch (Exception e) {
            AnalyticsTracker.logException(getActivity(), e);
            Log.d(this.tag, "Exception at InitRegisterBtn. Exception='" + e.toString() + "'");
        }
    }

    /**
     * The message also goes to the host, which is how onCreateView can show it again later. The
     * host is called without a null check, so a listener must be set.
     */
    private void showError(String message) {
        TextView textView = (TextView) findChildView(R.id.error_text);
        textView.setVisibility(View.VISIBLE);
        textView.setText(message);
        this.listener.setErrorMessage(message);
    }

    View findChildView(int id) {
        return this.rootView.findViewById(id);
    }

    @Override
    public void onUpdate(Observable2 observable2) {
        Log.d("registration", "mail list");
        if (observable2.getLastUpdated() == 333) {
            onRegistrationResponse(observable2.getData());
        }
    }

    @Override
    public Presenter getResultListener(int requestCode) {
        // 105 is the request code given to the follow-up LoginTask in onRegistrationResponse.
        return requestCode == 105 ? this : null;
    }

    /**
     * Success path of the follow-up login. A long toast is shown. Then either the callback takes
     * the result, or the activity finishes with RESULT_OK.
     */
    @Override
    public void setActive(boolean active) {
        // A final local copy is needed so the anonymous runnable below can capture the activity.
        final Activity activity = this.activity;
        if (activity != null) {
            Toast.makeText(activity, activity.getString(R.string.registration_success), Toast.LENGTH_LONG).show();
        }
        this.listener.setProgressVisible(false);
        if (this.callback != null) {
            showProgress(false);
            this.callback.onRegistrationResult(true);
        } else if (activity != null && !DeepLinkRouter.openPendingDeepLink(activity, new Runnable() {
            public void run() {
                RegistrationFragment.this.showProgress(false);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        })) {
            showProgress(false);
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    @Override
    public TaskFragment.ClientFactory getScreenTracker() {
        return this.fragmentProvider;
    }

    @Override
    protected void onLogin() {
    }

    /**
     * Failure path of the follow-up login. It clears both progress indicators, shows the message,
     * and reports false to the callback if one is set.
     */
    @Override
    public void showMessage(String message) {
        this.listener.setProgressVisible(false);
        showProgress(false);
        showError(message);
        if (this.callback != null) {
            this.callback.onRegistrationResult(false);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast requires the context to be an Activity. The cached field is used for
        // validation, toasts and the follow-up login.
        this.activity = (Activity) context;
    }

    /**
     * Order matters here. rootView must be assigned before any findChildView call, and the
     * register button and login link are wired before a saved error is restored and
     * checkSessionThenRegister runs.
     */
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_registration, viewGroup, false);
        this.rememberMeCheckBox = (CheckBoxWithRtlSupport) findChildView(R.id.mailing_list_checkbox);
        // The mailing list box starts checked, so signup is on unless the user clears it.
        this.rememberMeCheckBox.setChecked(true);
        if (this.headerText != null) {
            TextView textView = (TextView) findChildView(R.id.header_text);
            textView.setText(this.headerText);
            textView.setVisibility(View.VISIBLE);
        }
        applyHintColors();
        initRegisterButton();
        setupEnterKeyListener();
        this.loginLink = findChildView(R.id.login_link);
        this.loginLink.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.REGISTER, AnalyticsTracker.EventNames.NAVIGATION, "OpenLoginFromRegister");
                IntentNavigator.startActivity(NavigationTarget.LoginActivity, RegistrationFragment.this.getActivity());
                // The login screen is started before this activity finishes, so the user is moved
                // rather than sent back.
                RegistrationFragment.this.getActivity().finish();
            }
        });
        // Restores error text the host kept from an earlier showError, for example after the view
        // is recreated.
        if (!(this.listener == null || this.listener.getErrorMessage() == null)) {
            showError(this.listener.getErrorMessage());
        }
        checkSessionThenRegister();
        Utilities.setHtmlLinks((TextView) findChildView(R.id.terms_text), getString(R.string.terms_notice));
        return this.rootView;
    }

    @Override
    protected void onRemoveAdsChanged() {
    }

    /**
     * The email is used both as the first and as the third value. Any exception is logged and null
     * is returned, and that null then becomes the RegistrationTask input.
     */
    public NamedValue getRegistrationInput() {
        try {
            String email = ((EditText) findChildView(R.id.email_field)).getText().toString();
            String password = ((EditText) findChildView(R.id.password_field)).getText().toString();
            return new NamedValue(email, password, email);
        } catch (Exception e) {
            Log.d(this.tag, "Exception at GetRegistrationInput. Exception='" + e.toString() + "'");
            return null;
        }
    }

    public void onRegistrationResponse(Object response) {
        // Success is recognised only when the response's string form is exactly "201". Every other
        // response hides progress, but only an Exception response shows a message.
        if (response.toString().equals("201")) {
            if (this.rememberMeCheckBox != null) {
                // The group id is AppConfig.wordOfTheDayMailListGroupId when the box is checked
                // and -1 otherwise. The signup task is created and executed in both cases.
                new NewsletterSignupTask(this, 0, this.rememberMeCheckBox.isChecked() ? AppConfig.wordOfTheDayMailListGroupId : -1, this.username, this.username).execute();
            }
            // Login credentials are read from the fields again, so the email here is untrimmed,
            // unlike the one sent in register.
            String email = ((EditText) findChildView(R.id.email_field)).getText().toString();
            String password = ((EditText) findChildView(R.id.password_field)).getText().toString();
            JSONObject credentials = new JSONObject();
            try {
                credentials.put("user", email);
                credentials.put("pass", password);
            } catch (JSONException e) {
                // A JSONException is only printed, and login still starts with whatever keys were
                // added.
                e.printStackTrace();
            }
            // Request code 105 matches getResultListener, which resolves it to this fragment.
            final LoginHelper.LoginTask loginTask = new LoginHelper.LoginTask((BaseActivity) this.activity, false, credentials, 105, true);
            LoginHelper.startLoginFlow(loginTask, new Runnable() {
                public void run() {
                    loginTask.onUpdate(null);
                }
            });
        } else {
            if (response instanceof Exception) {
                Exception exception = (Exception) response;
                // Only a no-connection error brings the login link back. Server errors and other
                // failures just show their message.
                if (BaseRequestTask.isNoInternetError(exception)) {
                    showError(getString(R.string.error_no_connection));
                    this.loginLink.setVisibility(View.VISIBLE);
                } else {
                    showError(getString(BaseRequestTask.isServerError(exception) ? R.string.error_server : R.string.error_registration_failed));
                }
            }
            showProgress(false);
        }
    }

    /**
     * onRegisterStarted is called at each register click, before validation. onRegistrationResult
     * gets true from setActive and false from showMessage.
     */
    public interface RegistrationCallback {
        void onRegistrationResult(boolean success);

        void onRegisterStarted();
    }

    /**
     * canRegister gates checkSessionThenRegister. The error message survives view recreation here,
     * and setProgressVisible drives progress outside this fragment.
     */
    public interface RegistrationHost {
        String getErrorMessage();

        boolean canRegister();

        void setErrorMessage(String message);

        void setProgressVisible(boolean visible);
    }
}
