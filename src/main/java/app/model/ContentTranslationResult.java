/*
 * Holds one content-translation result: the titles and languages on both sides, the query, HTML
 * content and a list of redirections. The constructor strips one wrapping paragraph from the
 * content and copies the redirections into a new list. getContent renders the stored HTML into a
 * Spanned on each call.
 */
package app.model;

import android.text.Html;
import android.text.Spanned;

import java.util.ArrayList;
import java.util.List;

public class ContentTranslationResult {
    String resultType;
    String query;
    String fromTitle;
    String fromLanguage;
    String toLanguage;
    String toTitle;
    String content;
    List<String> redirections;

    public ContentTranslationResult(String resultType, String query, String fromTitle, String fromLanguage, String toLanguage,String toTitle, String content, List<String> redirections){
        this.resultType = resultType;
        this.fromTitle = fromTitle;
        this.fromLanguage = fromLanguage;
        this.toLanguage = toLanguage;
        this.toTitle = toTitle;

        int position;
        // The closing tag is cut, and then the first "<p>" is removed, only when the content ends
        // exactly with "</p>". For example, "<p>a</p>" becomes "a", while "<p>a</p> " with a
        // trailing space is kept as it is. A null content throws NullPointerException here.
        if ((position = content.lastIndexOf("</p>")) >= 0 && (position == (content.length() - 4))) {
            StringBuilder sb = new StringBuilder(content);
            sb.replace(position, position+4, "");
            content = sb.toString();

            if (content.indexOf("<p>") != -1) {
                content = content.replaceFirst("<p>", "");
            }
        }
        this.content = content;

        this.query = query;

        // Later changes to the caller's list do not reach this result, but getRedirections returns
        // this internal list itself. A null redirections list throws.
        this.redirections = new ArrayList<String>();
        for (int index=0; index < redirections.size(); index++){
            this.redirections.add(redirections.get(index));
        }
    }

    public String getResultType() {
        return resultType;
    }

    public String getFromTitle() {
        return fromTitle;
    }

    public String getFromLanguage() {
        return fromLanguage;
    }

    public String getToTitle() {
        return toTitle;
    }

    public String getToLanguage() {
        return toLanguage;
    }

    public List<String> getRedirections() {
        return redirections;
    }

    public Spanned getContent() {
        // The HTML is parsed again on every call, and the result is not cached.
        return Html.fromHtml(content);
    }

    public String getQuery() {
        return query;
    }

}
