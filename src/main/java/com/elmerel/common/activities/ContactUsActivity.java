/*
 * Runs a contact form with email, subject and message fields, plus phone and name fields that show
 * only when intent extras ask for them. The form can be prefilled from extras, and the email field
 * from a logged-in user's details. sendMailClicked validates the visible fields and starts a
 * FeedbackEmailTask, passing itself as the Switchable. setEnabled2 ends the wait, re-enabling the
 * send button and clearing the progress dialog, then shows the success or failure dialog. Closing
 * the success dialog returns RESULT_OK with menuItemClicked set to 0.
 */
package com.elmerel.common.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmerel.common.models.UserDetails;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.FeedbackEmailTask;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.utilities.Utilities;
import com.google.android.material.textfield.TextInputLayout;

import app.R;
import app.config.AppConfig;
import app.config.ValidationResult;
import app.contracts.Switchable;
import app.dialogs.MessageDialog;
import app.dialogs.SingleMessageDialog;

public class ContactUsActivity extends BaseActivity implements Switchable {

	static {
		String feedbackFormUrl = AppConfig.sendEmailUrl;
	}

	// Form fields
	EditText emailField;
	EditText subjectField;
	EditText messageField;
	EditText phoneField;
	private EditText nameField;

	String emailText;
	String subjectText;
	String messageText;
	String toEmailAddress;

	private String emailSubject;

	private ProgressDialog progressDialog;

	// Handler created on construction but not kept
	{
		new Handler();
	}

	/**
	 * Used as the success dialog's close action; the result extra tells the caller which menu item
	 * to restore.
	 */
	View.OnClickListener closeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra("menuItemClicked", 0);
			setResult(Activity.RESULT_OK, returnIntent);
			finish();
		}
	};

	/**
	 * A field inside a TextInputLayout is shown or hidden through that wrapper so its label goes
	 * with it; other views are changed directly.
	 */
	private void setFieldVisibility(View v, int visibility) {
		if (v.getParent() instanceof TextInputLayout) {
			((View)v.getParent()).setVisibility(visibility);
		} else {
			v.setVisibility(visibility);
		}
	}

	/**
	 * Reads visibility from the same view that setFieldVisibility changes, so the two stay
	 * consistent.
	 */
	private boolean isFieldVisible(View v) {
		return ((v.getParent() instanceof TextInputLayout) ?
				(View)v.getParent() : v)
				.getVisibility() == View.VISIBLE;
	}

	/**
	 * Hidden fields always count as Valid, so phone and name pass when not shown; only a visible
	 * empty field gives FieldIsEmpty.
	 */
	private ValidationResult validateField(EditText field) {
		return isFieldVisible(field) && field.getText().toString().isEmpty() ? ValidationResult.FieldIsEmpty : ValidationResult.Valid;
	}
	private void prefillUserName() {
		UserDetails details = ApplicationData.getInstance().getUserDetails();
		// Only a logged-in user's user name is copied, and it goes into the email field.
		if (details != null && details.isLoggedInUser()) {
			emailField.setText(details.getUserName());
		}
	}

	@Override
	protected void onLoadComplete() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.contact);
		emailField = findViewById(R.id.contactEmail);
		subjectField = findViewById(R.id.contactSubject);
		messageField = findViewById(R.id.contactMessage);
		phoneField = findViewById(R.id.contactPhone);
		nameField = findViewById(R.id.contactName);

		emailField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		subjectField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		messageField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		phoneField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		nameField.setHintTextColor(getResources().getColor(R.color.textinput_hint_color));
		// Extras are applied before the user name prefill; the extras never set the email field,
		// so the two do not overwrite each other.
		applyIntentExtras();
		prefillUserName();
		Utilities.RippleHelper.applyRippleStyle(this, findViewById(R.id.contactSendButton), Utilities.RippleHelper.RippleStyle.BtnWithBackground);
	}

	private void applyIntentExtras () {
		Bundle intentExtras = getIntent().getExtras();
		//Populate the form from the intent extras
		if (intentExtras != null) {
			// The forgot-password marker is an extra whose value equals its own key; it only sets
			// the subject, and every other content extra is ignored in that case.
			Object bundleVal = intentExtras.get("LOGIN_FORGOT_PASS_OPEN_CONTACT_ACTIVITY_EXTRA_KEY");
			if (bundleVal != null && bundleVal instanceof String
					&& bundleVal.equals("LOGIN_FORGOT_PASS_OPEN_CONTACT_ACTIVITY_EXTRA_KEY")) {
				subjectField.setText(getString(R.string.forgotPasswordText));
			} else {
				String content = intentExtras.getString("INTENT_EXTRA_CONTENT");
				String subject = intentExtras.getString("INTENT_EXTRA_SUBJECT");
				String title = intentExtras.getString("INTENT_EXTRA_TITLE");
				// The recipient and email subject are kept for FeedbackEmailTask and stay null
				// when the extras are absent.
				toEmailAddress = intentExtras.getString("INTENT_EXTRA_TO_EMAIL");
				emailSubject = intentExtras.getString("INTENT_EXTRA_EMAIL_SUBJECT");
				if (content != null) {
					messageField.setText(content);
				}
				if (subject != null){
					subjectField.setText(subject);
				}
				if (title != null) {
					((TextView) findViewById(R.id.contactTitleText)).setText(title);
				}
			}
		}

		// Phone and name stay hidden unless their flags are true, while the message shows unless
		// its flag is false; with no extras at all, only email, subject and message are visible.
		setFieldVisibility(phoneField,
				(intentExtras != null && intentExtras.getBoolean("INTENT_EXTRA_WITH_PHONE", false) ?
						View.VISIBLE : View.GONE)
		);
		setFieldVisibility(messageField,
				(intentExtras == null || intentExtras.getBoolean("INTENT_EXTRA_WITH_CONTENT", true) ?
						View.VISIBLE : View.GONE)
		);
		setFieldVisibility(nameField,
				(intentExtras != null && intentExtras.getBoolean("INTENT_EXTRA_WITH_NAME", false) ?
						View.VISIBLE : View.GONE)
		);
	}

	@Override
	public void setEnabled2(boolean flag) {
		// The send button is re-enabled whether sending succeeded or not.
		findViewById(R.id.contactSendButton).setEnabled(true);
		// Nulling the field after dismissing stops the delayed runnable from showing the dialog if
		// it fires later.
		if(progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
		if(flag){
			showSuccessDialog();
		}
		else
			showSendFailure();
	}

	@Override
	protected String getSubtitle() {
		return getResources().getString(R.string.contact_us_heading);
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.contact_us_title);
	}


	public void sendMailClicked(View v) {
		Utilities.hideKeyboard(this);

		emailText = emailField.getText().toString();
		subjectText = subjectField.getText().toString();
		messageText = messageField.getText().toString();
		String nameText = nameField.getText().toString();
		String phoneText = phoneField.getText().toString();
		Log.d("connect", "email.indexOf('.')="+emailText.indexOf(".")+" email.length()="+emailText.length());

		StringBuilder errors = new StringBuilder();
		// Only the email gets a format check; the other fields are checked for emptiness when
		// visible, and each call runs before the && so none is skipped.
		boolean emailValid = LoginHelper.validateField(emailField, LoginHelper.validateEmail(emailText), errors, this);
		boolean validationSuccess = emailValid;
		validationSuccess = LoginHelper.validateField(subjectField, validateField(subjectField), errors, this) && validationSuccess;
		validationSuccess = LoginHelper.validateField(messageField, validateField(messageField), errors, this) && validationSuccess;
		validationSuccess = LoginHelper.validateField(nameField, validateField(nameField), errors, this) && validationSuccess;
		validationSuccess = LoginHelper.validateField(phoneField, validateField(phoneField), errors, this) && validationSuccess;

		if (validationSuccess) {
			// Disabling the clicked button prevents a second send until setEnabled2 runs.
			v.setEnabled(false);
			AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.Menu, AnalyticsTracker.EventNames.Submit, AnalyticsTracker.ActionNames.contactUsClick);
			progressDialog = new ProgressDialog(this, 3);
			progressDialog.setMessage(getResources().getString(R.string.please_wait_msg));
			Runnable runable = new Runnable() {
				@Override
				public void run() {
					if (progressDialog != null)
						progressDialog.show();
				}
			};

			// The progress dialog appears only if setEnabled2 has not yet cleared the field two
			// seconds after the task starts, so fast replies never flash a dialog.
			new Handler().postDelayed(runable, 2000);
			new FeedbackEmailTask(this, subjectText, emailSubject, messageText, true, emailText, toEmailAddress, phoneText, nameText, this).start();
		} else {
			if (errors.length() > 0) {
				// An invalid email outranks missing fields, so only one dialog is shown even when
				// both problems exist.
				if (!emailValid) {
					showEmailError();
				} else {
					showRequiredError();
				}
			}
		}
	}

	public void showEmailError(){
		SingleMessageDialog.showMessage(this, getString(R.string.errorYourEmail), false);
	}

	public void showSendFailure(){
		Utilities.showGeneralErrorDialog(this);
	}

	public void showRequiredError(){
		SingleMessageDialog.showMessage(this, getString(R.string.contact_us_required_field), false);
	}

	public void showSuccessDialog(){
		MessageDialog.ButtonAction closeAction = new MessageDialog.ButtonAction(
				closeClickListener, getString(R.string.contact_us_close));
		Utilities.showMessageDialog(this, getString(R.string.mail_sent_successfully), closeAction);
	}
}
