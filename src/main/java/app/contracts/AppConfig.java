/*
 * Defines the getters a per-app configuration supplies: payment client ids and SKUs, ad settings,
 * fonts, private-list names and descriptions, Wikipedia, translator, dictionary and autocomplete
 * URLs, version thresholds and feature flags. Implementers return values only; nothing here holds
 * state or needs calls in any order.
 */
package app.contracts;

import com.elmerel.common.models.Language;
import com.elmerel.common.modules.ViewAnimationBuilder;

import java.util.List;

public interface AppConfig {
	String getPayPal_prod_clientID();

	String getPayPal_dev_clientID();

	String getPurchaseUrl();

	String getSOUND_URL_GAMES();

	String getWordOfTheDayPath();

	String getUpgrage_words_paypal_currency();

	List<Integer> getPaiedLists();

	String getNOADS_SKU();

	String getNOADS_SUB_SKU();

	String getAdmobId();

	boolean getLocalIS_ADS_ENABLE();

	String getLocalLicenseURL();

	String getLocalAboutUsURL();

	String getLocal_britannica_font_default();

	String getLocal_britannica_font_my_words();

	String getLocal_britannica_font_my_lookups();

	String getLocal_britannica_font_my_mistakes();

	String getLocal_britannica_font_char_favorite_unmarked();

	int getMIN_RESULTS_TO_SHOW_AD();

	int getLocal_word_of_the_day_mail_list_gropupId();

	String getLocal_private_list_desription_my_lookups();

	String getLocal_private_list_desription_my_mistakes();

	String getLocal_private_list_description_my_words();

	String getLocal_private_list_name_my_lookups();

	String getLocal_private_list_name_my_mistakes();

	String getLocal_private_list_name_my_words();

	Language getLocalLanguge();

	int getAPI_Version_NonEnglishFontSizeSupport();

	int getAPI_Version_NonEnglishTextSupport();

	int getLocal_Non_English_Words_Gravity();

	/**
	 * This is a boxed Boolean, so an implementation could return null; WebServiceUrls unboxes it
	 * with booleanValue() during class initialization, where a null would throw
	 * NullPointerException.
	 */
	Boolean getIS_WCF_TRANSLATION_SERVICE();

	/**
	 * The four Wikipedia getters are named the same as the ones WebServiceUrls calls on the
	 * provider instance to build its constant base URLs and language strings.
	 */
	String getLocalWIKIPEDIA_BASE_URL_EN_SITE();

	String getLocalWIKIPEDIA_BASE_URL_COUNTER_EN_SITE();

	String getLocalWIKIPEDIA_EN_LANGUAGE_STRING();

	String getLocalWIKIPEDIA_COUNTER_EN_LANGUAGE_STRING();

	String getLocalMS_TRANSLATOR_CLIENT_ID();

	String getLocalMS_TRANSLATOR_CLIENT_SECRET();

	String getTermsOfUseUrl();

	String getPrivacyPolicyUrl();

	String getBase64EncodedPublicKey();

	/**
	 * Returns an array, so callers get every animation target at once, in the order the
	 * implementation chooses.
	 */
	ViewAnimationBuilder.AnimationTarget[] getHOME_VIEW_ANIMATION_LIST();

	String getVoiceLangCode();

	String getLocalWebsiteURL();

	boolean get_HomeScreen_ShowHowToSay();

	/**
	 * The isTab flag lets an implementation return a different placement id for tablet layouts;
	 * the same holds for the getter below.
	 */
	String getWORD_LIST_FACEBOOK_NATIVE_AD_PLACEMENT_ID(boolean isTab);

	String getFACEBOOK_NATIVE_AD_PLACEMENT_ID(boolean isTab);

	String getLocalAutocompleteURL();

	int getLocalSTOP_WELCOME_TIP_TILE_AFTER_X_TIMES();
	String getDefaultListType();

	boolean getLocal_IS_NEW_DESIGN();
	List<Integer> getQuickQuizesTeaserExcludedList();

	String getLocalDictionaryServiceProdURL();
	String getLocalDictionaryServiceDevURL();

	/**
	 * Offline behaviour is exposed as separate flags for the dictionary and the game service, so
	 * each can be switched on its own.
	 */
	boolean isOfflineDictionary();
	boolean getIS_OFFLINE_GAME_SERVICE();
	int getLocal_num_of_levels();
	String getL2ToL1();
}
