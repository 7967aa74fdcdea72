/*
 * Drives the reset-password screen: it validates the typed email, runs a PasswordResetTask through
 * the activity's TaskFragment, and shows a dialog for each outcome. The task and its observer
 * share id 2. The submit handler creates the task with that id, and activityListener hands back
 * resetListener for it. The constructor registers activityListener as the fragment's client
 * factory before attaching to the task with that id. The progress bar replaces the form when a
 * request starts or a task is attached, and resetListener swaps them back on each update.
 */
package app.purchase;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.activities.ResetPasswordActivity;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.PasswordResetTask;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.account.ui.TaskFragment;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.MessageDialog;
import app.dialogs.SingleMessageDialog;

public class ResetPasswordController {
    private EditText emailField;
    private Button submitButton;
    private ProgressBar progressBar;
    private LinearLayout formLayout;
    private TextView messageView;

    private ResetPasswordActivity activity;
    private PasswordResetTask resetRequest;

    /**
     * The listener fields used below are set by field initializers, which run before the
     * constructor body, so they are non-null here.
     */
    public ResetPasswordController(LinearLayout parent, ResetPasswordActivity activity)
    {
        this.activity = activity;
        this.emailField = (EditText) parent.findViewById(R.id.emailEditText);

        this.emailField.setHintTextColor(this.activity.getResources().getColor(R.color.hintText));
        this.submitButton = (Button) parent.findViewById(R.id.resetPasswordButton);
        this.progressBar = (ProgressBar) parent.findViewById(R.id.progressBar);
        this.formLayout = (LinearLayout) parent.findViewById(R.id.resetPasswordForm);
        this.messageView = (TextView) parent.findViewById(R.id.messageText);

        this.submitButton.setOnClickListener(submitListener);
        this.emailField.setOnTouchListener(touchListener);
        Utilities.RippleHelper.applyRippleStyle(this.activity, this.submitButton, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);


        // Both registrations happen before attachTask for id 2; the attach runnable switches the
        // screen to the progress view.
        this.activity.sharedState = activityListener;

        this.activity.getTaskFragment().setClientFactory(activityListener);

        this.activity.getTaskFragment().attachTask(this.activity, 2, new Runnable() {
            @Override
            public void run() {
                showForm();
            }
        });
    }

    private Observer2 resetListener = new Observer2() {

        @Override
        public void onUpdate(final Observable2 observable) {
            // remove progress bar and show form
            progressBar.setVisibility(View.GONE);
            formLayout.setVisibility(View.VISIBLE);

            // Takes the task from the observable when this instance has not started one itself, so
            // the checks below have a request to read.
            if (resetRequest == null) {
                resetRequest = (PasswordResetTask) observable;
            }

            // Retry removes the finished task from the fragment, keyed by the observable's
            // last-updated value.
            final Runnable retry = new Runnable() {
                @Override
                public void run() {
                    activity.getTaskFragment().removeTask(observable.getLastUpdated());
                }
            };

            // analize response
            if (resetRequest.hasError() || resetRequest.resultCode == null) {
                if (resetRequest.isNoInternetError()) {
                    SingleMessageDialog.showMessageWithAction(activity, activity.getString(R.string.noInternetConnection), false, false, retry);
                } else {
                    SingleMessageDialog.showMessageWithAction(activity, activity.getString(R.string.generalError), false, false, retry);
                }

                // Returning here keeps a null resultCode out of the switch, where switching on a
                // null enum would throw a NullPointerException.
                return;
            }

            switch (resetRequest.resultCode) {
                case SUCCESS:
                    // Success offers a single button, which closes the activity.
                    final MessageDialog.ButtonAction[] buttonActions = new MessageDialog.ButtonAction[] {
                            new MessageDialog.ButtonAction(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.finish();
                                }
                            }, activity.getString(R.string.resetPasswordSuccessButton))
                    };

                    Utilities.showMessageDialog(activity, activity.getString(R.string.resetPasswordSuccess), buttonActions);
                    break;

                // Each failure case shows its own message with the same retry action.
                case EMAIL_NOT_FOUND:
                    SingleMessageDialog.showMessageWithAction(activity, activity.getString(R.string.resetPasswordEmailNotFound), false, false, retry);
                    break;

                case EMAIL_NOT_VALID:
                    SingleMessageDialog.showMessageWithAction(activity, activity.getString(R.string.resetPasswordEmailNotValid), false, false, retry);
                    break;

                case FACEBOOK_USER:
                    SingleMessageDialog.showMessageWithAction(activity, activity.getString(R.string.resetPasswordFacebookUser), false, false, retry);
                    break;
            }

        }
    };

    /**
     * Called when a request starts or a task is attached; resetListener undoes it on the next
     * update.
     */
    private void showForm() {
        progressBar.setVisibility(View.VISIBLE);  // show progress bar and hide form
        formLayout.setVisibility(View.GONE);
    }

    // click listeners - start password reset task
    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.resetPassword, AnalyticsTracker.EventNames.Submit, "ResetPassword");

            emailField.clearFocus();
            Utilities.hideKeyboard(activity);
            Utilities.hideEditTextKeyboard(emailField, activity);

            final String email = emailField.getText().toString();

            final StringBuilder error = new StringBuilder();
            // validateField receives the result of validateEmail and appends any error text to
            // error. When validation fails without text, no dialog is shown.
            if (LoginHelper.validateField(emailField, LoginHelper.validateEmail(email), error, activity)) {
                // Id 2L must match the id in attachTask and createClient so updates reach
                // resetListener.
                resetRequest = new PasswordResetTask(resetListener, 2L, email);

                // The fragment is given a runnable that calls start() on the request; the request
                // is not started directly here.
                activity.getTaskFragment().startTask(activity, resetRequest, true, false, new Runnable() {
                    @Override
                    public void run() {
                        resetRequest.start();
                    }
                });

                showForm();
            } else if (error.length() > 0) {
                SingleMessageDialog.showMessage(activity, activity.getString(R.string.invalidEmail), false);
            }
        }
    };

    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            messageView.setText("");
            messageView.setVisibility(View.GONE);
            // Returning false leaves the touch unconsumed, so the field still handles focus and
            // cursor placement.
            return false;
        }
    };

    // listener for activity
    public BaseFacebookActivity.ResultResolver activityListener = new BaseFacebookActivity.ResultResolver() {
        @Override
        public Observer2 createClient(TaskFragment fragment, long id) {
            // Id 2 maps to resetListener; any other id falls back to the base resolver.
            if (id == 2L) {
                return resetListener;
            }
            return super.createClient(fragment, id);
        }
    };

}
