/*
 * Asks the user in an untitled dialog which language to use for audio pronunciation: English or
 * the configured voice language. Either choice sends a "VOICE" analytics event and closes the
 * dialog. It then stores the language code under the voice-language preference key and passes the
 * same code to the MessageSink, so the stored and delivered values match. Starting the dialog logs
 * a "mic_icon_click" event named after the owning context's class.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;
import app.contracts.MessageSink;

public class VoiceLanguageDialog extends Dialog
{
	private Context context;
	private MessageSink messageSink;

	public VoiceLanguageDialog(Context context, MessageSink messageSink)
	{
		super(context);
		this.context = context;

		// Must come before setContentView, since Android rejects window feature requests once
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.VoiceLanguageDialog);
		this.messageSink = messageSink;

		final TextView buttonEng = (TextView)findViewById(R.id.AudioPronunciationLanguageEnglish);
		final TextView buttonLanguage = (TextView)findViewById(R.id.AudioPronunciationLanguageOtherLanguage);

		final TextView tv = (TextView)findViewById(R.id.AudioPronunciationPreferences);
		tv.setText(context.getString(R.string.AudioPronunciationPreferencesTitle));
		SharedPrefsHelper.getStringOrDefault(context.getString(R.string.VoiceLanguagePrefKey), "en-US");
		// The how-to-update hint stays hidden in this dialog.
		findViewById(R.id.AudioPronunciationHowToUpdateSettings).setVisibility(View.GONE);

		buttonEng.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				AnalyticsTracker.sendEvent("VOICE", "PRE_VOICE_DIALOG_CLICK", "en");
				dismiss();

				SharedPrefsHelper.putString(getContext().getString(R.string.VoiceLanguagePrefKey), "en-US");
				messageSink.post2("en-US");
			}
		});

		buttonLanguage.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Read at click time, so the stored code follows AppConfig.voiceLangCode as it is
				// then.
				final String lang = AppConfig.voiceLangCode;

				AnalyticsTracker.sendEvent("VOICE", "PRE_VOICE_DIALOG_CLICK", lang);
				dismiss();

				SharedPrefsHelper.putString(getContext().getString(R.string.VoiceLanguagePrefKey), lang);
				messageSink.post2(lang);
			}
		});

		Utilities.RippleHelper.addPressedState(buttonEng);
		Utilities.RippleHelper.addPressedState(buttonLanguage);
	}

	@Override
	protected void onStart()
	{
		AnalyticsTracker.sendEvent("VOICE", "mic_icon_click", context.getClass().getSimpleName());

		super.onStart();
	}
}
