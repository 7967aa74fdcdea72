package app.config;

import android.view.Gravity;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.Language;
import com.elmerel.common.modules.ViewAnimationBuilder;

import app.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * This build's product configuration. Every service URL is built from one setting, the string
 * resource services_base_url.
 */
public class AppConfigProvider implements app.contracts.AppConfig {

	private static String baseUrl() {
		return BritannicaAppliction.getInstance().getString(R.string.services_base_url);
	}

	private static String packageName() {
		return BritannicaAppliction.getInstance().getPackageName();
	}

	public String getPayPal_prod_clientID() { return "YOUR_PAYPAL_CLIENT_ID"; }

	public String getPayPal_dev_clientID() { return "YOUR_PAYPAL_SANDBOX_CLIENT_ID"; }

	public String getPurchaseUrl() { return getLocalWebsiteURL() + "Premium"; }

	public String getSOUND_URL_GAMES() { return baseUrl() + "/media/sounds/"; }

	public String getWordOfTheDayPath() { return "GetWordOfTheDay"; }

	public String getUpgrage_words_paypal_currency() { return "USD"; }

	public List<Integer> getPaiedLists() { return Arrays.asList(101, 112, 37, 113, 3); }

	public String getNOADS_SKU() { return packageName() + ".noads"; }

	public String getNOADS_SUB_SKU() { return packageName() + ".noads.sub"; }

	public String getAdmobId() { return "ca-app-pub-0000000000000000~0000000000"; }

	public boolean getLocalIS_ADS_ENABLE() { return true; }

	// No about or licence address: About and Terms of use open the app's own AboutUsActivity and TOSActivity.
	public String getLocalLicenseURL() { return null; }

	public String getLocalAboutUsURL() { return null; }

	public String getLocal_britannica_font_default() { return "\u2630"; }

	public String getLocal_britannica_font_my_words() { return "\u2605"; }

	public String getLocal_britannica_font_my_lookups() { return "\u2315"; }

	public String getLocal_britannica_font_my_mistakes() { return "\u2717"; }

	public String getLocal_britannica_font_char_favorite_unmarked() { return "\u2606"; }

	public int getMIN_RESULTS_TO_SHOW_AD() { return 2; }

	public int getLocal_word_of_the_day_mail_list_gropupId() { return 1; }

	public String getLocal_private_list_desription_my_lookups() { return "Words you looked up"; }

	public String getLocal_private_list_desription_my_mistakes() { return "Words you got wrong"; }

	public String getLocal_private_list_description_my_words() { return "Words you saved"; }

	public String getLocal_private_list_name_my_lookups() { return "My lookups"; }

	public String getLocal_private_list_name_my_mistakes() { return "My mistakes"; }

	public String getLocal_private_list_name_my_words() { return "My words"; }

	public Language getLocalLanguge() { return Language.Hebrew; }

	public int getAPI_Version_NonEnglishFontSizeSupport() { return 21; }

	public int getAPI_Version_NonEnglishTextSupport() { return 21; }

	public int getLocal_Non_English_Words_Gravity() { return Gravity.RIGHT; }

	public Boolean getIS_WCF_TRANSLATION_SERVICE() { return false; }

	public String getLocalWIKIPEDIA_BASE_URL_EN_SITE() { return "https://en.wikipedia.org/wiki/"; }

	public String getLocalWIKIPEDIA_BASE_URL_COUNTER_EN_SITE() { return "https://he.wikipedia.org/wiki/"; }

	public String getLocalWIKIPEDIA_EN_LANGUAGE_STRING() { return "en"; }

	public String getLocalWIKIPEDIA_COUNTER_EN_LANGUAGE_STRING() { return "he"; }

	public String getLocalMS_TRANSLATOR_CLIENT_ID() { return ""; }

	public String getLocalMS_TRANSLATOR_CLIENT_SECRET() { return ""; }

	public String getTermsOfUseUrl() { return getLocalWebsiteURL() + "info/termsofuse"; }

	public String getPrivacyPolicyUrl() { return getLocalWebsiteURL() + "info/privacy"; }

	public String getBase64EncodedPublicKey() { return ""; }

	public ViewAnimationBuilder.AnimationTarget[] getHOME_VIEW_ANIMATION_LIST() { return new ViewAnimationBuilder.AnimationTarget[0]; }

	public String getVoiceLangCode() { return "he-IL"; }

	public String getLocalWebsiteURL() { return baseUrl() + "/site/"; }

	public boolean get_HomeScreen_ShowHowToSay() { return true; }

	public String getWORD_LIST_FACEBOOK_NATIVE_AD_PLACEMENT_ID(boolean isTab) { return "YOUR_FACEBOOK_PLACEMENT_ID"; }

	public String getFACEBOOK_NATIVE_AD_PLACEMENT_ID(boolean isTab) { return "YOUR_FACEBOOK_PLACEMENT_ID"; }

	public String getLocalAutocompleteURL() { return getLocalDictionaryServiceProdURL() + "Autocomplete/"; }

	public int getLocalSTOP_WELCOME_TIP_TILE_AFTER_X_TIMES() { return 3; }

	public String getDefaultListType() { return "system1"; }

	public boolean getLocal_IS_NEW_DESIGN() { return true; }

	public List<Integer> getQuickQuizesTeaserExcludedList() { return Collections.emptyList(); }

	public String getLocalDictionaryServiceProdURL() { return baseUrl() + "/dict/"; }

	public String getLocalDictionaryServiceDevURL() { return getLocalDictionaryServiceProdURL(); }

	public boolean isOfflineDictionary() { return false; }

	// Public word lists and their words come from the bundled OfflineLists assets, the only path on which
	// the code keeps the lists of the chosen level; private lists still come from the user service.
	public boolean getIS_OFFLINE_GAME_SERVICE() { return true; }

	public int getLocal_num_of_levels() { return 3; }

	public String getL2ToL1() { return "L2_TO_EN"; }
}
