/*
 * Holds app-wide settings as static fields, most read once from Utilities.getProviderInstance() or
 * from the application's serverSettings. The initializers run in declaration order the first time
 * the class is touched, so the provider and the application instance with its serverSettings must
 * be ready before then. URLs are composed from their base values at that moment. Later,
 * refreshServerUrls re-reads only the two mutable base URLs. The nested classes hold request and
 * error codes.
 */
package app.config;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.utilities.Utilities;

import java.util.ArrayList;

public class AppConfig {
    public static final int localNonEnglishWordsGravity = Utilities.getProviderInstance().getLocal_Non_English_Words_Gravity();
    public static final Language localLanguage = Utilities.getProviderInstance().getLocalLanguge();
    public static final int apiVersionNonEnglishTextSupport = Utilities.getProviderInstance().getAPI_Version_NonEnglishTextSupport();
    private static final int apiVersionNonEnglishFontSizeSupport = Utilities.getProviderInstance().getAPI_Version_NonEnglishFontSizeSupport();
    /**
     * Has no initializer, so it reads false while the class initializes. The choices made from it
     * below are fixed at that point and ignore any later change.
     */
    public static boolean devMode;
    /**
     * Fifteen seconds: 15 * 1000 = 15000 milliseconds.
     */
    public static int timeoutMillis = 15 * 1000;
    public static String autocompleteUrl = Utilities.getProviderInstance().getLocalAutocompleteURL();
    /**
     * Non-final so refreshServerUrls can replace it; the two URLs below copy its value once.
     */
    public static String drupalServiceBaseUrl = BritannicaAppliction.getInstance().serverSettings.Config_Drupal_Service_Base_URL;
    public static final String sessionTokenUrl = drupalServiceBaseUrl + "/restws/session/token";
    public static final String userUrl = drupalServiceBaseUrl + "/user";
    public static final String aboutUsUrl = Utilities.getProviderInstance().getLocalAboutUsURL();
    public static final String licenseUrl = Utilities.getProviderInstance().getLocalLicenseURL();
    public static final String websiteUrl = Utilities.getProviderInstance().getLocalWebsiteURL();
    public static final String dictionaryServiceUrl = devMode ? Utilities.getProviderInstance().getLocalDictionaryServiceDevURL() : Utilities.getProviderInstance().getLocalDictionaryServiceProdURL();
    /**
     * Plain concatenation with no separator added between the base and the endpoint name.
     */
    public static final String appSettingsUrl = AppConfig.dictionaryServiceUrl + "GetAppSettings";
    public static final String wordOfTheDayUrl = AppConfig.dictionaryServiceUrl + Utilities.getProviderInstance().getWordOfTheDayPath();
    public static final int wordOfTheDayMailListGroupId = Utilities.getProviderInstance().getLocal_word_of_the_day_mail_list_gropupId();
    public static String numOfTranslationsPrefKey = "PREF_NUM_OF_TRANSLATIONS";
    public static String numOfTranslationsForAdPrefKey = "PREF_NUM_OF_TRANSLATION_FOR_AD";
    public static String numOfTranslationsForPremiumPrefKey = "PREF_NUM_OF_TRANSLATION_FOR_PREMIUM";
    public static String termOfTheDayClickCounterPrefKey = "PREF_ADS_DFP_TERM_OF_THE_DAY_CLICK_COUNTER";
    public static final int stopWelcomeTipAfterTimes = Utilities.getProviderInstance().getLocalSTOP_WELCOME_TIP_TILE_AFTER_X_TIMES();
    public static final boolean isOfflineGameService = Utilities.getProviderInstance().getIS_OFFLINE_GAME_SERVICE();
    public static String mwGameServiceBaseUrl = BritannicaAppliction.getInstance().serverSettings.Config_MW_Game_Service_Base_URL;
    public static final String gamesSoundUrl = Utilities.getProviderInstance().getSOUND_URL_GAMES();
    private static final boolean isAdsEnable = Utilities.getProviderInstance().getLocalIS_ADS_ENABLE();
    private static int favoriteWordsLimit = BritannicaAppliction.getInstance().serverSettings.Config_favorite_words_limit;

    /**
     * Comes from a string resource rather than the provider, so it needs the application context
     * at class load.
     */
    public static final String sendEmailUrl = BritannicaAppliction.getInstance().getString(app.R.string.services_base_url) + "/AppSettings/Settings/SendEmail/";

    public static final Object nullLock = null;

    /**
     * Each label sits at the index equal to its code, from SUCCESS = 0 to API_UNAVAILABLE = 16. So
     * connectionResultNames[code] gives the label for codes 0 through 16, and any other code
     * throws ArrayIndexOutOfBoundsException.
     */
    public static final String[] connectionResultNames = {
            "SUCCESS = 0",
            "SERVICE_MISSING = 1",
            "SERVICE_VERSION_UPDATE_REQUIRED = 2",
            "SERVICE_DISABLED = 3",
            "SIGN_IN_REQUIRED = 4",
            "INVALID_ACCOUNT = 5",
            "RESOLUTION_REQUIRED = 6",
            "NETWORK_ERROR = 7",
            "INTERNAL_ERROR = 8",
            "SERVICE_INVALID = 9",
            "DEVELOPER_ERROR = 10",
            "LICENSE_CHECK_FAILED = 11",
            "DATE_INVALID = 12",
            "CANCELED = 13",
            "TIMEOUT = 14",
            "INTERRUPTED = 15",
            "API_UNAVAILABLE = 16"};


    /**
     * Computed with devMode still false during class initialization, which gives 80.
     */
    public static final int defaultPageSize = devMode ? 5 : 80;

    public static final String defaultFontName = Utilities.getProviderInstance().getLocal_britannica_font_default();
    public static final String myWordsFontName = Utilities.getProviderInstance().getLocal_britannica_font_my_words();
    public static final String myLookupsFontName = Utilities.getProviderInstance().getLocal_britannica_font_my_lookups();
    public static final String myMistakesFontName = Utilities.getProviderInstance().getLocal_britannica_font_my_mistakes();
    public static final String favoriteUnmarkedFontName = Utilities.getProviderInstance().getLocal_britannica_font_char_favorite_unmarked();
    public static final String myWordsListDescription = Utilities.getProviderInstance().getLocal_private_list_description_my_words();
    public static final String myLookupsListDescription = Utilities.getProviderInstance().getLocal_private_list_desription_my_lookups();
    public static final String myMistakesListDescription = Utilities.getProviderInstance().getLocal_private_list_desription_my_mistakes();
    private static final String myWordsListPrefix = Utilities.getProviderInstance().getLocal_private_list_name_my_words();
    private static final String myLookupsPrefix = Utilities.getProviderInstance().getLocal_private_list_name_my_lookups();
    private static final String myMistakesPrefix = Utilities.getProviderInstance().getLocal_private_list_name_my_mistakes();
    /**
     * Mutable anonymous ArrayList built with a double-brace initializer, holding the same four
     * list SKUs as BillingLifecycle.productIds.
     */
    private static final ArrayList<String> purchasableListSkus = new ArrayList<String>() {
        {
            add("com.official.morfix.list.101");
            add("com.official.morfix.list.112");
            add("com.official.morfix.list.37");
            add("com.official.morfix.list.113");
        }
    };
    public static final boolean showHowToSayOnHome = Utilities.getProviderInstance().get_HomeScreen_ShowHowToSay();
    public static final boolean isNewDesign = Utilities.getProviderInstance().getLocal_IS_NEW_DESIGN();
    public static final String l2ToL1 = Utilities.getProviderInstance().getL2ToL1();

    private static final com.elmerel.common.modules.ViewAnimationBuilder.AnimationTarget[] HOME_VIEW_ANIMATION_LIST = Utilities.getProviderInstance().getHOME_VIEW_ANIMATION_LIST();


    private static final String FACEBOOK_NATIVE_AD_PLACEMENT_ID_HOME = Utilities.getProviderInstance().getFACEBOOK_NATIVE_AD_PLACEMENT_ID(false);
    private static final String FACEBOOK_NATIVE_AD_PLACEMENT_ID_WORD_LIST = Utilities.getProviderInstance().getFACEBOOK_NATIVE_AD_PLACEMENT_ID(true);

    public static final int numOfLevels = Utilities.getProviderInstance().getLocal_num_of_levels();
    public static final String voiceLangCode = Utilities.getProviderInstance().getVoiceLangCode();

    private static final String base64EncodedPublicKey = Utilities.getProviderInstance().getBase64EncodedPublicKey();
    public static final String noAdsSku = Utilities.getProviderInstance().getNOADS_SKU();
    private static final int minResultsToShowAd = Utilities.getProviderInstance().getMIN_RESULTS_TO_SHOW_AD();
    private static final boolean showWordListFacebookAdWithImage = BritannicaAppliction.getInstance().serverSettings.Config_Show_Word_list_Facebook_ad_with_image;
    private static final int removeAdsMessageEveryXSearches =
            BritannicaAppliction.getInstance().serverSettings.Config_Show_Remove_Ads_Message_Every_X_Searches;
    public static final String payPalClientId = devMode ? Utilities.getProviderInstance().getPayPal_dev_clientID() : Utilities.getProviderInstance().getPayPal_prod_clientID();
    public static final boolean isOfflineDictionary = Utilities.getProviderInstance().isOfflineDictionary();
    public static final String admobId = Utilities.getProviderInstance().getAdmobId();
    public static final String noAdsSubSku = Utilities.getProviderInstance().getNOADS_SUB_SKU();

    /**
     * The package name followed by .list.; for a package a.b this gives a.b.list.
     */
    public static final String listPackagePrefix = BritannicaAppliction.getInstance().getPackageName() + ".list.";
    public static final String defaultListType = Utilities.getProviderInstance().getDefaultListType();
    /**
     * These flags are compile-time constants, which javac copies into every class that reads them,
     * so changing one means rebuilding those classes too.
     */
    public static final boolean HIDE_SHARE_BUTTON = false;
    public static final boolean hidePremiumPrefs = false;
    public static final boolean hideSoundSection = false;
    public static final boolean hideTermOfTheDayCard = false;
    public static final boolean hideWikipedia = false;
    public static final boolean skipInitialLoad = false;
    /**
     * Highest SDK that still needs the legacy font on the login options.
     */
    public static final int legacyFontMaxSdk = 19;
    /**
     * Percent of correct answers that unlocks the next list.
     */
    public static final int unlockScoreThreshold = 80;

    /**
     * Only the two non-final base fields are refreshed. Strings built from them at class load,
     * such as sessionTokenUrl and userUrl, keep their old value.
     */
    public static void refreshServerUrls() {
        drupalServiceBaseUrl = BritannicaAppliction.getInstance().serverSettings.Config_Drupal_Service_Base_URL;
        mwGameServiceBaseUrl = BritannicaAppliction.getInstance().serverSettings.Config_MW_Game_Service_Base_URL;
    }

    public static int getAppVariant() {
        return 0;
    }

    /**
     * Delegates to Utilities on each call instead of caching a value at class load like most
     * fields here.
     */
    public static int getSettingsVersion() {
        return Utilities.getSettingsVersion();
    }

    /**
     * Plain mutable statics: unlike the final fields above, any caller can overwrite them.
     */
    public static class RequestCodes {
        public static int firstRequestCode = 500;
        public static int secondRequestCode = 501;
    }

    public static class ErrorCodes {
        public static int firstErrorCode = -2998;
        public static int secondErrorCode = -2997;
    }
}
