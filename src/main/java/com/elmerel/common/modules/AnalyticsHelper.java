/*
 * Wraps Firebase Analytics, Crashlytics and Cloud Messaging behind static helpers. Events get
 * their parameters from an EventParams builder plus a "Date" entry. Errors are sent to Crashlytics
 * together with an app-state summary. Engagement flags stored in SharedPrefsHelper decide which
 * messaging topics the device joins or leaves. updateTopic makes every subscribe or unsubscribe
 * decision and reads the push-notifications preference as an overall switch. syncTopics re-applies
 * all stored flags at once.
 */
package com.elmerel.common.modules;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import app.R;
import app.config.AppConfig;

import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class AnalyticsHelper {
    /**
     * Created when the class is first loaded, from the application singleton, so
     * BritannicaAppliction.getInstance() must already return the app before any member of this
     * class is touched.
     */
    private static FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(BritannicaAppliction.getInstance());

    static {
        // Runs once per process, so every event logged through this class carries the app GUID as
        // its user id.
        analytics.setUserId(Utilities.getAppGuid());
    }

    /**
     * adds the app state details to the crash report
     */
    public static void sendCrashReport() {
        // The summary holds language, user details and remove-ads state. It is encoded with
        // Base64.NO_WRAP so it becomes a single line with no embedded newlines in the Crashlytics
        // log.
        String stack = Base64.encodeToString(new StringBuffer().append("-------------------------------\n")
                .append("Language: ").append(AppConfig.localLanguage.name()).append("-------------------------------\n")

                .append("Sprint: 6").append("-------------------------------\n")
                .append("Drop: 1").append("-------------------------------\n")
                .append(ApplicationData.getInstance().getUserDetails().toString())
                .append("-------------------------------\n")
                .append("Remove ads has purchased: " + RemoveAdsManager.getInstance().hasPurchased())
                .toString().getBytes(), Base64.NO_WRAP);

        FirebaseCrashlytics.getInstance().log(stack);
    }

    /**
     * Collects only String and Long values; a key that is added twice keeps its last value.
     */
    public static class EventParams {
        HashMap<String, Object> values;

        /**
         * Null values are dropped here, so the map holds no nulls. The map is created on the first
         * non-null value, so an empty builder adds nothing to the bundle.
         */
        private EventParams put(String key, Object value) {
            if (value == null)
                return this;

            if (values == null)
                values = new HashMap<>();

            values.put(key, value);
            return this;
        }

        /**
         * Because put is reached only through putString and putLong, each entry is a String or a
         * Long and lands in the matching Bundle setter.
         */
        private void addToBundle(Bundle bundle) {
            if (values == null)
                return;

            for (Map.Entry<String, Object> entry : values.entrySet()) {
                Object obj = entry.getValue();
                if (obj == null)
                    continue;

                if (obj instanceof String) {
                    bundle.putString(entry.getKey(), (String) obj);
                } else if (obj instanceof Long) {
                    bundle.putLong(entry.getKey(), (long) obj);
                } else {
                    bundle.putDouble(entry.getKey(), (double) obj);
                }
            }
        }

        public EventParams putString(String key, String value) {
            return put(key, value);
        }

        public EventParams putLong(String key, long value) {
            // -999 is treated as "no value": the key is left out instead of being logged as a
            // number.
            if (value == -999)
                return this;
            return put(key, Long.valueOf(value));
        }
    }

    /**
     * A null event name is ignored without logging. Null params send an event that holds only the
     * date.
     */
    public static void logEvent(String event, EventParams params) {
        if (event == null)
            return;

        Bundle bundle = new Bundle();
        if (params != null)
            params.addToBundle(bundle);

        Calendar calendar = Calendar.getInstance();
        // A new formatter is built on each call and uses the device's default locale and time
        // zone, giving a two-digit day, then a two-digit month, then a four-digit year.
        SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
        String date = df.format(calendar.getTime());
        // Added after the params, so it replaces any caller parameter that is also named "Date".
        bundle.putString("Date", date);

        Log.d("FirebaseAnalyticsHelper", "date: " + date);
        Log.d("FirebaseAnalyticsHelper", "event: " + event);

        analytics.logEvent(event, bundle);
    }

    /**
     * The state summary and the message are logged before recordException, so both are already in
     * the log when the exception report is recorded.
     */
    public static void logError(Throwable ex, String message) {
        sendCrashReport();
        if (message != null)
            FirebaseCrashlytics.getInstance().log(message);
        FirebaseCrashlytics.getInstance().recordException(ex);
    }

    public static void setAdsRemoved(boolean removed) {
        // Stores removed under the push-notifications key, which updateTopic reads as its overall
        // switch. syncTopics then re-evaluates every topic against the new value.
        SharedPrefsHelper.putBoolean(BritannicaAppliction.getInstance().getString(R.string.pushNotificationsPrefKey), removed);
        syncTopics();
    }

    /**
     * Both purchase topics follow the same flag, and the flag is not stored because keyId is null.
     */
    public static void updatePurchaseTopics(boolean purchased) {
        String removeAdsPurchasedTopic = "/topics/PromptToRemoveAdsPurchase";
        updateTopic(purchased, null, removeAdsPurchasedTopic);

        String premiumPurchasedTopic = "/topics/PromptToPremiumPurchase";
        updateTopic(purchased, null, premiumPurchasedTopic);
    }

    /**
     * A null keyId skips storing the flag. When the push notifications flag (default true) is off,
     * unsubscribeFromTopic is called whatever shouldBeSubscribed is.
     */
    private static void updateTopic(boolean shouldBeSubscribed, String keyId, String topicId) {
        if (keyId != null)
            SharedPrefsHelper.putBoolean(keyId, shouldBeSubscribed);

        // With the switch on (or never set), true unsubscribes and false subscribes. For example,
        // updatePurchaseTopics(true) leaves both purchase prompt topics, and false joins them.
        if (SharedPrefsHelper.getBooleanOrDefault(BritannicaAppliction.getInstance().getString(R.string.pushNotificationsPrefKey), true)) {
            if (shouldBeSubscribed) {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topicId);
            } else {
                FirebaseMessaging.getInstance().subscribeToTopic(topicId);
            }
        } else
            FirebaseMessaging.getInstance().unsubscribeFromTopic(topicId);
    }

    /**
     * Re-applies every topic from stored state. Registration falls back to the current login state
     * when no flag has been saved. setSaveWordsTopic re-runs setPersonalGameTopic, so the
     * personal-game topic is evaluated twice.
     */
    public static void syncTopics() {
        boolean isPersonalGameSet = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_PLAY_PERSONAL_GAME", false);
        setPersonalGameTopic(isPersonalGameSet);
        boolean isQuickQuizSet = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_PLAY_QUICK_QUIZ_GAME", false);
        setQuickQuizTopic(isQuickQuizSet);
        boolean isImageGameSet = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_PLAYED_IMAGE_GAME", false);
        setImageGameTopic(isImageGameSet);
        int numOfSavedWords = SharedPrefsHelper.getIntOrDefault(" PREF_NUM_OF_SAVED_WORD", 0);
        setSaveWordsTopic(numOfSavedWords > 0);
        boolean isRemoveAdsPurchased = RemoveAdsManager.getInstance().hasPurchased();
        updatePurchaseTopics(isRemoveAdsPurchased);
        boolean translatedFromEn = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_TRANSLATED_FROM_EN", false);
        // The same helper covers both translation directions; the boolean chooses the key and the
        // topic.
        setTranslateTopic(translatedFromEn, true);
        boolean translatedToEn = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_TRANSLATED_TO_EN", false);
        setTranslateTopic(translatedToEn, false);
        boolean registered = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_HAS_REGISTERED", ApplicationData.getInstance().getUserDetails().isLoggedInUser());
        setRegisteredTopic(registered);
    }

    public static void setImageGameTopic(boolean isPlayed) {
        String keyId = "PREF_USER_HAS_PLAYED_IMAGE_GAME";
        String topicId = "/topics/PromptToOpenImageGame";
        updateTopic(isPlayed, keyId, topicId);
    }

    public static void setPersonalGameTopic(boolean isWordListPersonalSet) {
        SharedPrefsHelper.putBoolean("PREF_USER_PLAY_PERSONAL_GAME", isWordListPersonalSet);
        setUserProperty("Play_personal_list", String.valueOf(isWordListPersonalSet));

        int numOfSavedWords = SharedPrefsHelper.getIntOrDefault(" PREF_NUM_OF_SAVED_WORD", 0);

        // The flag passed here is true when the personal list is set or fewer than 5 words are
        // saved. With the list unset: 3 saved words give true and unsubscribe, while 7 give false
        // and subscribe, provided the push switch is on.
        updateTopic((isWordListPersonalSet || numOfSavedWords < 5), null, "/topics/PromptToOpenPersonalGame");
    }

    public static void setQuickQuizTopic(boolean isQuickQuizSet) {
        setUserProperty("Play_grammar_Quizes", String.valueOf(isQuickQuizSet));
        updateTopic(isQuickQuizSet, "PREF_USER_PLAY_QUICK_QUIZ_GAME", "/topics/PromptToOpenQuickQuiz");
    }

    public static void setRegisteredTopic(boolean registered) {
        String notRegisteredUsersTopic = "/topics/NonRegisteredUsers";
        // The two topics get opposite flags. With the switch on, registered=true leaves
        // NonRegisteredUsers and joins RegisteredUsers; false does the reverse. Only the first
        // call stores the flag.
        updateTopic(registered, "PREF_USER_HAS_REGISTERED", notRegisteredUsersTopic);
        updateTopic(!registered, null, "/topics/RegisteredUsers");
    }

    public static void setSaveWordsTopic(boolean hasSavedWords) {
        boolean isWordListPersonalSet = SharedPrefsHelper.getBooleanOrDefault("PREF_USER_PLAY_PERSONAL_GAME", false);
        // Re-evaluates the personal-game topic first, because its rule also depends on the
        // saved-word count.
        setPersonalGameTopic(isWordListPersonalSet);
        String saveWordsTopic = "/topics/PromptToSaveWords";
        updateTopic(hasSavedWords, null, saveWordsTopic);
    }

    public static void setTranslateTopic(boolean wasTranslated, boolean fromEn) {
        String enToOtherTopic = fromEn ? "/topics/PromptTranslateFromEn" : "/topics/PromptTranslateToEn";
        String keyId = fromEn ? "PREF_USER_HAS_TRANSLATED_FROM_EN" : "PREF_USER_HAS_TRANSLATED_TO_EN";
        updateTopic(wasTranslated, keyId, enToOtherTopic);
    }

    public static void setUserProperty(String property, String value) {
        analytics.setUserProperty(property, value);
    }
}
