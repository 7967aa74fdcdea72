/*
 * Builds, once per instance, a card that shows a machine translation of a word, the provider
 * brand, and an optional link to a professional-translation page. The link text and URL come from
 * the application's server settings, and a URL value of "-1" hides the link. Tapping the link
 * sends an analytics event and opens the URL in WebViewWithBarActivity.
 */
package app.translation.english.view;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.elmerel.common.activities.WebViewWithBarActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.modules.AnalyticsTracker;

import app.model.MachineTranslation;
import app.R;

public class ProfessionalTranslationView {
    private View view;
    private String word;
    private MachineTranslation translation;

    public ProfessionalTranslationView(MachineTranslation translation, String word) {
        this.translation = translation;
        this.word = word;
    }

    /**
     * The context given on the first call is captured by the link's click listener. Later calls
     * return the cached view and ignore their context.
     */
    public View getView(final Context context) {
        if(view == null) {
            view = LayoutInflater.from(context).inflate(R.layout.machine_translation, null);
            view.findViewById(R.id.machine_translation_layout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.no_translation_layout).setVisibility(View.GONE);
            ((TextView)view.findViewById(R.id.source_word)).setText(word);

            EditText editText = ((EditText)view.findViewById(R.id.translation_edit_text));
            // Every dot is removed, not only a trailing one, before trimming; for example, "U.S.
            // army." becomes "US army". The brand line is set only when both the translation and
            // the brand are non-null; otherwise it keeps its layout text.
            if(translation.Translate != null) {
                editText.setText(translation.Translate.replace(".", "").trim());
                TextView machineTranslationBrand = ((TextView) view.findViewById((R.id.translation_brand)));
                if (translation.ServerBrand != null) {
                    machineTranslationBrand.setText(context.getText(R.string.translated_by)
                            + " " + translation.ServerBrand);
                }
            }

            View targumoreLinkLayout = view.findViewById(R.id.targumore_link_layout);

            // "-1" works as an off switch, and any other value is treated as the URL to open.
            if(!BritannicaAppliction.getInstance().serverSettings.Config_targumore_url.equals("-1")) {
                TextView linktext = ((TextView) view.findViewById(R.id.targumore_link_text));
                linktext.setText(BritannicaAppliction.getInstance().serverSettings.Config_targumore_text);
                targumoreLinkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.dictionary, "ProfessionalTranslationLinkClick");
                        Intent i = new Intent(context, WebViewWithBarActivity.class);
                        // The URL is read again at click time, so a settings change made after the
                        // view was built still takes effect.
                        i.setData(Uri.parse(BritannicaAppliction.getInstance().serverSettings.Config_targumore_url));
                        context.startActivity(i);
                    }
                });
            } else {
                targumoreLinkLayout.setVisibility(View.GONE);
            }
        }
        return view;
    }
}
