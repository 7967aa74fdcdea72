/*
 * Lists speech-recognition results in a dialog and turns a tapped result into a search, while two
 * buttons let the user pick the recognition language. highlightItems builds one coloured span per
 * result in the same order as results, so an adapter position indexes results directly in
 * onItemClick. The language buttons save the choice under the voice-language preference and hand
 * it to the MessageSink through post2; close only dismisses.
 */
package app.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.Utilities;

import app.R;
import app.config.AppConfig;
import app.contracts.MessageSink;

import java.util.ArrayList;
import java.util.List;

public class VoiceSearchDialog extends Dialog implements AdapterView.OnItemClickListener {
	private ArrayList<String> results;
	private Context context;
	private MessageSink callback;

	public VoiceSearchDialog(final Context c, ArrayList<String> results,
			final MessageSink callback) {
		super(c);
		// Must be set before highlightItems runs, since that method reads resources through this
		// field.
		context = c;

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.voice_search_dialog);

		ListView listViewResults = (ListView) findViewById(R.id.list_view_results);

		List<Spannable> texts = highlightItems(results);
		listViewResults.setAdapter(new ArrayAdapter<Spannable>(c,
				R.layout.simple_list_item_center_gravity, texts));
		listViewResults.setOnItemClickListener(this);

		this.results = results;
		this.callback = callback;

		final TextView en = (TextView) findViewById(R.id.voice_search_btn_en);
		final TextView loc = (TextView) findViewById(R.id.voice_search_btn_loc);

		SharedPrefsHelper.getStringOrDefault(c
				.getString(R.string.voice_language_pref_key), "en-US");

		View close = findViewById(R.id.voice_search_btn_close);

		close.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.sendEvent("VOICE", "POST_VOICE_DIALOG_CLICK",
						"CLOSE");
				dismiss();
			}
		});
		en.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnalyticsTracker.sendEvent("VOICE", "POST_VOICE_DIALOG_CLICK",
						"en");
				dismiss();
				// The English button always stores and posts "en-US".
				String lang = "en-US";
				SharedPrefsHelper.putString(getContext().getString(
						R.string.voice_language_pref_key), lang);
				callback.post2(lang);
			}
		});
		loc.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The localized button uses the language code from AppConfig instead.
				String lang = AppConfig.voiceLangCode;

				AnalyticsTracker.sendEvent("VOICE", "POST_VOICE_DIALOG_CLICK",
						lang);
				dismiss();

				SharedPrefsHelper.putString(getContext().getString(
						R.string.voice_language_pref_key), lang);
				callback.post2(lang);
			}
		});
		Utilities.RippleHelper.addPressedState(en);
		Utilities.RippleHelper.addPressedState(loc);
		Utilities.RippleHelper.applyRippleStyle(c, close,
				Utilities.RippleHelper.RippleStyle.BtnWitoutBackground);
	}

	private List<Spannable> highlightItems(ArrayList<String> results) {
		List<Spannable> spans = new ArrayList<Spannable>();

		int color;
		Spannable span;
		String item;

		for (int i = 0; i < results.size(); i++) {
			item = results.get(i);
			span = new SpannableString(item);

			// Results containing "*" are drawn light grey; all others use the voice_result_text
			// colour. An empty list yields no spans and an empty list view.
			color = (item.contains("*")) ? Color.LTGRAY : context
					.getResources().getColor(R.color.voice_result_text);

			span.setSpan(new ForegroundColorSpan(color), 0, item.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

			spans.add(span);
		}

		return spans;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view,
			final int position, long id) {
		// Dismissed first, so even a tap on a greyed-out item closes the dialog.
		dismiss();

		String item = results.get(position);

		// items marked with "*" are shown greyed out and are not searchable
		if (item.contains("*"))
			return;

		// The search screen is resolved by class name; the intent carries the SEARCH action, the
		// tapped text as "query" and "voice" as the caller.
		Intent intent = Utilities.createIntentByName(getContext(),
				"com.elmerel.dictionary.activities.DictionaryActivity", true);

		intent.setAction("android.intent.action.SEARCH");

		intent.putExtra("query", item);
		intent.putExtra("caller", "voice");

		context.startActivity(intent.putExtra("query", item));

		// The tapped position is sent with the click event.
		AnalyticsTracker.sendEvent("VOICE", "ITEM_CLICK",
				"VoiceSearchItemClick", position);
	}
}
