package app.model;

/**
 * An example (shown as an inflection) of a dictionary entry. code is the example's source id;
 * WebServiceUrls.excludedLanguageIds marks the ones shown as "plural".
 */
public class Example {
    public String text;
    public String translation;
    public String code;

    public Example(String text, String translation, String source) {
        this.text = text;
        this.translation = translation;
        this.code = source;
    }
}
