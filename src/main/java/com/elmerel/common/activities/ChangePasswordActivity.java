/*
 * Collects the old, new and confirmation passwords, validates all three, and submits them through
 * a PasswordChangeTask, reporting the result in dialogs. Validation messages collect in one
 * StringBuilder and are shown in an inline error text. A valid submit disables the whole form and
 * shows a progress view until passwordChangeCallback restores both and picks a dialog from the
 * task's result. Dismissed dialogs finish the activity.
 */
package com.elmerel.common.activities;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.PasswordChangeTask;
import com.elmerel.common.modules.RegistrationTask;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.dialogs.MessageDialog;
import app.dialogs.SingleMessageDialog;

public class ChangePasswordActivity extends BaseActivity {

	private EditText oldPasswordField;

	private EditText newPasswordField;

	private EditText confirmPasswordField;

	private View submitButton;

	private TextView errorText;
	private View progressView;

	@Override
	protected void onLoadComplete() {
	}

	@Override
	protected void onDialogsDismissed() {
		// Leaves the screen instead of returning the user to the form once BaseActivity reports
		// its dialogs dismissed.
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the flag is already in place while BaseActivity's onCreate
		// runs.
		setBottomPanelEnabled(false);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.change_password);

		oldPasswordField = findViewById(R.id.changePasswordOld);
		newPasswordField = findViewById(R.id.changePasswordNew);
		confirmPasswordField = findViewById(R.id.changePasswordConfirm);
		submitButton = findViewById(R.id.changePasswordSubmit);
		errorText = findViewById(R.id.changePasswordInfo);
		progressView = findViewById(R.id.changePasswordProgress);
		submitButton.setOnClickListener(submitClickListener);
		oldPasswordField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		newPasswordField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		confirmPasswordField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		// The submit listener passes this context to every validation call, so it must be assigned
		// before any click.
		activityContext = this;
		Utilities.RippleHelper.applyRippleStyle(this, submitButton, Utilities.RippleHelper.RippleStyle.BtnWithBackground);
	}

	@Override
	protected String getSubtitle() {
		return "";
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.changePasswordTitle);
	}

	private View.OnClickListener submitClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			String oldPassword = oldPasswordField.getText().toString();
			String newPassword = newPasswordField.getText().toString();
			String confirmPassword = confirmPasswordField.getText().toString();
			StringBuilder errors = new StringBuilder();
			// The old password is checked with LoginHelper's rules, while the new one and its
			// confirmation use RegistrationTask's rules.
			boolean validationSuccess = LoginHelper.validateField(oldPasswordField, LoginHelper.validatePassword(oldPassword), errors, activityContext);
			// Each validateField call comes before "&& validationSuccess", so every field is
			// checked and adds its own message even after an earlier failure; with the operands
			// swapped, the && would skip later fields.
			validationSuccess = LoginHelper.validateField(
					newPasswordField,
					RegistrationTask.validatePassword(newPassword),
					errors,
					activityContext) && validationSuccess;
			validationSuccess = LoginHelper.validateField(
					confirmPasswordField,
					RegistrationTask.validatePasswordConfirm(newPassword, confirmPassword),
					errors,
					activityContext) && validationSuccess;
			if (validationSuccess) {
				AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.Menu, AnalyticsTracker.EventNames.Submit, "ChangePassword");
				errorText.setVisibility(View.GONE);
				progressView.setVisibility(View.VISIBLE);
				// Disabling the whole content group blocks a second submit while the task runs;
				// the callback enables it again.
				Utilities.setGroupEnabled((ViewGroup) getContentChild(), false);
				new PasswordChangeTask(oldPassword, newPassword, passwordChangeCallback, 0L).start();
			} else {
				// A failed validation that produced no text leaves the error view as it was.
				if (errors.length() > 0) {
					// Drops the last character of the collected text before showing it; the length
					// check above keeps substring from getting an end index of -1 on an empty
					// builder.
					errorText.setText(errors.substring(0, errors.length() - 1));
					errorText.setVisibility(View.VISIBLE);
				}
			}
		}
	};

	private Context activityContext;

	private Observer2 passwordChangeCallback = new Observer2() {
		@Override
		public void onUpdate(final Observable2 source) {
			// The progress view and form are restored first, whatever the outcome.
			progressView.setVisibility(View.GONE);
			Utilities.setGroupEnabled((ViewGroup) getContentChild(), true);
			// The cast expects the task itself to be the source that reports back.
			final PasswordChangeTask.PasswordChangeResult result = ((PasswordChangeTask) source).result;
			// An empty source shows the network error message.
			if (source.isEmpty()) {
				SingleMessageDialog.showMessage(ChangePasswordActivity.this, getString(R.string.errorNetwork), false);
			}

			switch(result) {
				case Success:
					// The success dialog has a single close button that finishes the activity.
					MessageDialog.ButtonAction[] actions = new MessageDialog.ButtonAction[]{
							new MessageDialog.ButtonAction(
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											ChangePasswordActivity.this.finish();
										}
									},
									getString(R.string.close)
							)
					};
					Utilities.showMessageDialog(ChangePasswordActivity.this, getString(R.string.changePasswordSuccessMessage), actions);
					break;
				case Failure:
					SingleMessageDialog.showMessage(ChangePasswordActivity.this, getString(R.string.errorSubmitPasswordToServer), false);
					break;
				// A rejected old password gets its own message, separate from the general submit
				// failure.
				case WrongPassword:
					SingleMessageDialog.showMessage(ChangePasswordActivity.this, getString(R.string.changePasswordErrorWrongOldPassword), false);
					break;
			}

		}
	};

}
