/*
 * Text helpers for dictionary screens. parseSegment cleans a piece of text and works out its
 * offsets in the larger string it came from. makeClickableLinks turns <link>…</link> markup into
 * clickable WordClickableSpans over rendered HTML. buildUrl chooses a Wikipedia base URL from
 * WebServiceUrls by language. The static dialogShown, dismissed and overlayShown flags are shared
 * by all callers; removeOverlay clears two of them.
 */
package app.text;

import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.View;
import android.widget.FrameLayout;

import app.config2.WebServiceUrls;
import app.model.WordClickableSpan;
import app.R;

import com.elmerel.common.activities.BaseActivity;
import com.elmerel.common.models.SpanPropreties;

import java.util.ArrayList;

public class SpanHelper {

    public static TextSegment parseSegment(String segment, int start, boolean removeUnWantedChar) {
        // The non-greedy pattern removes each parenthesized group on its own, so "run (v) (fig)"
        // keeps "run" and the spaces around it.
        String text = segment.replaceAll("(\\(.*?\\))", "");
        if(removeUnWantedChar)
            text = text.replaceAll("[^a-zA-Z0-9ñáéíóúü'\\-+~!@#$%^&*()_+|{}\":?>.,<>';`\\s\\/]", "").trim();
        // Example with start 10: "run (v)" becomes "run " here, then "run"; it is found at index
        // 0, so the result is ("run", 10, 13).
        text = text.replaceAll("^[-]", "").trim();
        int startIndex = segment.indexOf(text);
        if (startIndex >= 0)
            startIndex += start;
        int end = text.length() + startIndex;
        // If the cleaned text is not a substring of the original, for example "a(b)c" becoming
        // "ac", start stays unchanged and end covers the whole original segment.
        if (startIndex < 0)
            end = start + segment.length();
        else
            start = startIndex;
        return new TextSegment(text, start, end);
    }

    public static void removeOverlay(BaseActivity activity) {
        // The content child must be a FrameLayout, or this cast throws ClassCastException.
        FrameLayout parent = (FrameLayout) activity.getContentChild();
        View view = parent.findViewById(R.id.overlayView);
        if (view != null)
            parent.removeView(view);
        // Both flags are reset even when no overlay view was found; dismissed is left as it was.
        overlayShown = false;
        dialogShown = false;
    }


    public static SpannableString makeClickableLinks(String finalText, Context ctx) {
        // Removes every tag except <link> and </link> whose name is word characters only, so the
        // link offsets below count only visible characters; tags that carry attributes remain.
        String plainText = finalText.replaceAll("<(?!\\/?link)(\\/?\\w*)>", "");
        ArrayList<SpanPropreties> spanProperties = new ArrayList<>();

        // Each pass takes out the first <link> and then the first </link>, so offsets are in the
        // fully stripped text. For example, "go <link>run</link>" gives start 3, end 6 and the
        // word "run". A <link> without a closing </link> makes end -1, and substring then throws.
        while (plainText.contains("<link>")) {
            SpanPropreties temp = new SpanPropreties();
            temp.StartIndex = plainText.indexOf("<link>");
            plainText = plainText.replaceFirst("<link>", "");
            temp.EndIndex = plainText.indexOf("</link>");
            plainText = plainText.replaceFirst("</link>", "");

            String word = plainText.substring(temp.StartIndex, temp.EndIndex);

            temp.SpanClickable = new WordClickableSpan(word, ctx, "UsageNotes", null);
            spanProperties.add(temp);
        }
        // The spans are set on Html.fromHtml output using offsets from the stripped text, so they
        // line up only while the rendered text matches that stripped text character by character.
        SpannableString linkSpannedString = new SpannableString(Html.fromHtml(finalText));

        for (SpanPropreties sp : spanProperties) {
            linkSpannedString.setSpan(sp.SpanClickable, sp.StartIndex, sp.EndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return linkSpannedString;
    }

    public static class TextSegment {
        public String text;
        public int start;
        public int end;

        public TextSegment(String text, int start, int end) {
            this.text = text;
            this.start = start;
            this.end = end;
        }
    }

    public static String buildUrl(Context activity, String link, String language) {
        String url;
        // language must not be null, because equals is called on it; any language other than the
        // two configured ones returns an empty string rather than a URL.
        if (language.equals(WebServiceUrls.wikipediaLanguage)) {
            url = WebServiceUrls.wikipediaUrl;
        } else if (language.equals(WebServiceUrls.wikipediaCounterLanguage)) {
            url = WebServiceUrls.wikipediaCounterUrl;
        } else {
            return "";
        }
        return url + link;
    }

    /**
     * These static flags are shared across the whole process, so every activity that uses this
     * class reads and writes the same values.
     */
    public static boolean dialogShown;
    public static boolean dismissed;
    public static boolean overlayShown;
}
