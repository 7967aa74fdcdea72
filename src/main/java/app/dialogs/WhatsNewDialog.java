/*
 * Builds a list of release notes from the whats_new_text string, one TextView per paragraph, and
 * records the current version code under shownVersionKey when the dialog starts. The layout
 * depends on the settings version: version 3 puts the bullet on the left, and any other version
 * puts it on the right with right-aligned text.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;

public class WhatsNewDialog extends Dialog {

	public static String shownVersionKey= "WHATS_NEW_SHOWN_IN_VERSION";

	public WhatsNewDialog(Context context) {
		super(context);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.whats_new_dialog);

		View gotit = findViewById(R.id.whats_new_got_it);
		gotit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
		Utilities.RippleHelper.applyRippleStyle(context, gotit,
				Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);

		final String strWhatsnew = context
				.getString(R.string.whats_new_text);

		LinearLayout items = (LinearLayout) findViewById(R.id.whats_new_items);
		// Paragraphs are separated by a blank line, so "A\n\nB" gives two tips; each is trimmed
		// before display.
		for (String tip : strWhatsnew.split("\n\n")) {
			Log.i(WhatsNewDialog.class.getSimpleName(), tip.trim());
			TextView tipTV = new TextView(context);
			tipTV.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
			tipTV.setPadding(0, dpToPx(5), 0, dpToPx(5));

			if (AppConfig.getSettingsVersion() == 3) {
				tipTV.setText(tip.trim());
				tipTV.setCompoundDrawablesWithIntrinsicBounds(R.drawable.whats_new_bullet, 0, 0, 0);
			} else {
				// The right-to-left mark makes the trimmed text lay out right to left.
				tipTV.setText("\u200F" + tip.trim());
				tipTV.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.whats_new_bullet, 0);
				tipTV.setGravity(Gravity.RIGHT);

			}

			tipTV.setCompoundDrawablePadding(dpToPx(10));
			items.addView(tipTV);

		}
	}

	private int dpToPx(int dp) {
		// Scaled by screen density and truncated: at density 2.0, 5 dp gives 10 px.
		return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getContext().getResources().getDisplayMetrics());
	}
	public static void showWhatsNew(Context context) {
		new WhatsNewDialog(context).show();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Written on every start, so the stored value is the version code in which the dialog was
		// last shown.
		SharedPrefsHelper.putInt(WhatsNewDialog.shownVersionKey, Utilities.getVersionCode(BritannicaAppliction.getInstance()));

	}
}
