/*
 * Shows the about screen with a mission-statement title and a version line, and hides a gesture
 * that copies the Firebase instance-ID token to the clipboard. The version line is built from the
 * app's version name, with " Debug" added when AppConfig.devMode is set. showFcmId counts taps and
 * only acts on the seventh.
 */
package com.elmerel.common.activities;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.elmerel.common.utilities.Utilities;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.R;
import app.config.AppConfig;
import app.dialogs.SingleMessageDialog;

public class AboutUsActivity extends BaseActivity {
	TextView versionText;
	TextView titleText ;
	
	@Override
	protected void onLoadComplete() {
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about);
		titleText = findViewById(R.id.about_title);
		versionText = findViewById(R.id.about_version);
		titleText.setText(R.string.our_mission_statement);
		// For example, version name "1.2" with devMode on gives "version 1.2 Debug"; with devMode
		// off it gives "version 1.2".
		versionText.setText("version "+Utilities.getVersionName(this)+(AppConfig.devMode ? " Debug" : ""));
	}

	@Override
	protected String getSubtitle() {
		return "";
	}

	@Override
	protected String getTitleText() {
		return getResources().getString(R.string.menu_about);
	}

	/**
	 * Counts taps on the view wired to showFcmId and is reset to zero when the seventh tap fetches
	 * the token, so every seventh tap fires again.
	 */
	int fcmTapCount = 0;
	public void showFcmId(View view) {
		++fcmTapCount;
		// Taps one to six only raise the counter.
		if (fcmTapCount != 7)
			return;
		fcmTapCount = 0;
		FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener<InstanceIdResult>() {
			@Override
			public void onSuccess(InstanceIdResult instanceIdResult) {
				String token = instanceIdResult.getToken();
				// The dialog is shown before the clipboard is written; both happen only if the
				// token lookup succeeds.
				SingleMessageDialog.showMessageWithAction(AboutUsActivity.this, "FCM token added to clipboard", false, false, null);
				ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
				ClipData clip = ClipData.newPlainText("FCMToken", token);
				clipboard.setPrimaryClip(clip);
			}
		});
	}
}
