/*
 * Holds web-service addresses as static constants that are computed once, when the class first
 * initializes, mostly from Utilities.getProviderInstance(). The initializers run from top to
 * bottom, so the provider must be ready before any member is first read. SpanHelper.buildUrl
 * compares a language with the two Wikipedia language strings to pick one of the base URLs.
 */
package app.config2;

import app.config.AppConfig;

import com.elmerel.common.utilities.Utilities;

import java.util.ArrayList;
import java.util.List;

public class WebServiceUrls {
    static {
        Utilities.getProviderInstance().getLocalMS_TRANSLATOR_CLIENT_ID();
        Utilities.getProviderInstance().getLocalMS_TRANSLATOR_CLIENT_SECRET();
    }

    public static final String translateUrl = AppConfig.dictionaryServiceUrl + "GetEncTranslation/";

    public final static String wikipediaUrl = Utilities.getProviderInstance().getLocalWIKIPEDIA_BASE_URL_EN_SITE();
    public final static String wikipediaCounterUrl = Utilities.getProviderInstance().getLocalWIKIPEDIA_BASE_URL_COUNTER_EN_SITE();
    public final static String wikipediaLanguage = Utilities.getProviderInstance().getLocalWIKIPEDIA_EN_LANGUAGE_STRING();
    public final static String wikipediaCounterLanguage = Utilities.getProviderInstance().getLocalWIKIPEDIA_COUNTER_EN_LANGUAGE_STRING();

    /**
     * This is a mutable shared list, filled by an anonymous ArrayList subclass's instance
     * initializer, so any caller's add or remove is seen everywhere.
     */
    public static List<String> excludedLanguageIds = new ArrayList<String>() {{
        add("33");
        add("36");
    }};

    static {
        Utilities.getProviderInstance().getIS_WCF_TRANSLATION_SERVICE().booleanValue();
    }


}
