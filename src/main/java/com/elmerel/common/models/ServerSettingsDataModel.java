/*
 * Holds a flat set of app configuration values as public, mutable fields and has no methods, so
 * other code reads and assigns each field directly. Fields with an initializer keep that value
 * until something overwrites it. The others start at Java defaults: 0 for int and long, false for
 * boolean, and null for every String, array and map field. Two array fields take their element
 * types from purchase and teaser code, which ties this model to those classes.
 */
package com.elmerel.common.models;

import com.elmerel.common.modules.TeaserManager;

import app.purchase.UpdateWordListSizeControllerBase;

import java.util.HashMap;

public class ServerSettingsDataModel
{
	public String Config_Latest_App_Version;
	public int API;

	/**
	 * Null until assigned, since it has no initializer, so code that iterates it must check for
	 * null first.
	 */
	public UpdateWordListSizeControllerBase.PurchasePackage[] Config_words_packages_list;

	/**
	 * Also null until assigned, like the package list above.
	 */
	public TeaserManager.WeightedTeaser[] Config_Quizzes_Teasers_Weights;

	public String Config_flurry_api_key;
	public int Config_Ads_Interstital_AfterXTranslations_ShowAfterXTranslations;
	public int Config_Ads_Interstital_Retake_Quiz_Counter;
	/**
	 * Starts at 1, while the interstitial counters above it start at 0.
	 */
	public int Config_Ads_Interstital_OnWOTD_Click = 1;

	public int Config_Ad_Interstital_X_Minute_In_Background = 0;
	public String Config_Ads_Interstital_Include_Facebook_Ads_GoogleSDK_DFPTag;
	public boolean Config_Ads_BottomBanner_SDK_IsGoogleSDK;
    /**
     * Null until assigned, so a lookup needs a null check before calling get.
     */
    public HashMap<Integer, String> Config_ShowDisableAllNotificationsForApiVersions;
    public String Config_Drupal_Service_Base_URL;
    public String Config_MW_Game_Service_Base_URL;

	public int Config_Show_Remove_Ads_Message_Every_X_Searches = 2;
	public int Config_Ads_Interstital_OnAppStart_ShowAfterXAppStarts;
	public int Config_SplashScreen_SplashTimeMiliSec;
	public int Config_favorite_words_limit;
	public int Config_Ads_Interstital_AlwaysCloseAfterXMiliSec;
	public int Config_facebook_native_ad_percent = 0;
	public boolean Config_Show_Interstital_Notification = false;
	public boolean Config_Show_Word_list_Facebook_ad_with_image;

	/**
	 * The subscription fields default to SKU number 1 with the feature turned off.
	 */
	public int Config_subscription_sku_num = 1;
	public boolean Config_subscription_enabled = false;
	public boolean Config_show_native_ad_banner;
	public boolean Config_use_mopub_native_ad;
	public String Config_google_native_ad_tag = "/6499/example/native-backfill";

	public int Config_Stop_Login_Startup_Popup_After_x_Times;

	/**
	 * This field, the image game block and the coin, rating and share values after it all have
	 * built-in values, so they hold usable numbers even when never assigned.
	 */
	public int Config_Query_Limit = 180;
	public int Config_image_game_points_per_question = 100;
	public int Config_image_game_time_bonus_constant = 50;
	public int Config_image_game_time_bonus_divider = 5000;
	public int Config_image_game_price_joker = 50;
	public int Config_image_game_price_bomb = 50;
	public int Config_image_game_price_l1 = 70;
	public int Config_image_game_balloon_wait = 3000;
	public int Config_image_game_shake_wait = 1000;
	public int Config_image_game_Interstitial_every_x_questions = 2;
	public int Config_score_for_coins = 80;
	public boolean Config_allow_beta = true;
	public int Config_wotd_notif_hour = 19;
	public int Config_coins_to_unlock_list = 400;
	public int Config_MultiChoicePostCoins_GameConstant = 30;
	public int Config_MultiChoicePostCoins_GameDefScore = 80;
	public int Config_MultiChoicePostCoins_GameDenominator = 10;
	public int Config_MultiChoicePostCoins_GameMultiplier = 2;
	public int Config_rate_every_x_games = 3;
	public int Config_score_for_rate = 80;
	public int Config_rate_times_per_user = 5;
	public int Config_rate_times_per_month = 1;
	public int Config_rate_reward = 200;
    public int Config_ShareAppDialog_Once_Per_X_Days = 30;
    public int Config_ShareAppDialog_Every_X_Post_Game_Screen_Showed = 5;
    public int Config_ShareAppDialog_Minimum_Game_Score = 70;
    public int Config_max_free_coins_amount = 100;
    public int Config_max_free_coins_per_week = 2;
    public int Config_ImageGameFirstTimeGrant = 100;
    public int Config_VocabGameFirstTimeGrant = 0;
    public int Config_GrammarGameFirstTimeGrant = 0;
    public int Config_word_of_the_day_requests_limit = 2;
    public int Config_coins_for_share_app = 100;
    public int Config_allow_upgrade_skip_times = 3;
    public int Config_hours_between_payed_games = 24;

    public boolean Config_banner_in_dictionary = true;
    public String Config_banner_dfp = "YOUR_BANNER_AD_UNIT_ID";
    public String Config_interstital_dfp = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    public String config_facebook_native_ad_placement_id_2022 = "YOUR_FACEBOOK_PLACEMENT_ID";
    public String Config_google_banner_ad_tag_2022 = "YOUR_BANNER_AD_UNIT_ID_2022";
    public String Config_google_interstitial_dfp_2022 = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public String Config_Users_REGEX_EMAIL_VALIDATION;
    public String config_google_native_ad_20222 = "YOUR_ADMOB_NATIVE_AD_UNIT_ID";
    /**
     * A string rather than a number, so any check against this default must compare text, e.g.
     * "-1".equals(value).
     */
    public String Config_targumore_url = "-1";
    public String Config_targumore_text = "לתרגום מקצועי לחצו כאן";
    /**
     * These two are long, unlike the int counters elsewhere, so reading them into an int variable
     * needs a cast.
     */
    public long Config_minutes_to_cache_ad = 60;
    public long Config_refresh_native_every_x_seconds = 60;
    /**
     * Unlike every other field here, its name has neither a Config_ nor a config_ prefix, so it
     * must be referenced by this exact spelling.
     */
    public int Stop_asking_for_interstitial_after_x_seconds_timeout = 5;

}
