/*
 * Turns a NavigationTarget into an Intent and starts it. Each public entry point funnels into
 * navigate, which calls buildNavigationResult and then launchResult. buildNavigationResult takes a
 * class name from getActivityClassName. For each target it then chooses a title, an optional
 * subtitle and whether to start for a result. Some targets get their intent replaced by a URL or
 * share intent. Extras are added and everything is wrapped in a NavigationResult. Failures are
 * logged to analytics and surface as a false or null return.
 */
package com.elmerel.common.modules;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.Fragment;

import app.R;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.dialogs.WebPremiumDialog;

import com.elmerel.common.activities.SettingsActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.utilities.Utilities;

public class IntentNavigator {

    /**
     * Log tag used for the exceptions logged in navigate and buildNavigationResult.
     */
    static String TAG = "Navigator";

    /**
     * Starts the target with a freshly built intent and no extras beyond the title: no subtitle,
     * no list id and not a first run.
     */
    public static boolean startActivity(NavigationTarget targetActivity, Context context) {
        return navigateWithCallback(targetActivity, context, null);
    }

    public static boolean startActivityWithIntent(NavigationTarget targetActivity, Context context, Intent intent) {
        // An empty subtitle and -999 are the "not given" values that buildNavigationResult checks
        // before adding those extras.
        return navigateWithListener(targetActivity, context, intent, "", -999, false, null);
    }

    public static boolean startActivityFromFragment(NavigationTarget targetActivity, Context context, Intent intent,
                                                    Fragment fragmentCallaer) {

        return navigate(targetActivity, context, intent, "", -999, false,  fragmentCallaer, null);
    }

    /**
     * Returns true only when a result was built and launching it did not throw. A null result, or
     * an exception from the launch, gives false. The exception can come from a missing activity or
     * a non-Activity context when starting for a result.
     */
    public static boolean navigate(NavigationTarget targetActivity, Context context, Intent intent, String barSubTitle,
                                    int listId, boolean firstRun,  Fragment fragmentCallaer, OnIntentReadyListener onIntentReadyListener) {

        NavigationResult res = buildNavigationResult(targetActivity, context, intent, barSubTitle, listId, firstRun, fragmentCallaer, onIntentReadyListener);

        try {
            if(res != null) {
                launchResult(context, res);
                return true;
            }

        } catch (Exception ex) {

            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            Log.e(TAG, "Exception on Start activity. exception=\'" + ex.toString() + "\'");
            return false;
        }

        return false;
    }

    public static boolean navigateWithListener(NavigationTarget targetActivity, Context context, Intent intent, String barSubTitle,
                                       int listId, boolean firstRun, OnIntentReadyListener onIntentReadyListener) {

        return navigate(targetActivity, context, intent, barSubTitle, listId, firstRun, null, onIntentReadyListener);
    }

    public static boolean navigateWithCallback(NavigationTarget targetActivity, Context context, OnIntentReadyListener onIntentReadyListener) {

        return navigateWithListener(targetActivity, context, null, "", -999, false, onIntentReadyListener);
    }

    /**
     * Never returns null. Each case sets a class name or a placeholder, so the later null check in
     * buildNavigationResult always passes. ShareAppAction and VideoAction return their own names;
     * targets not listed, such as Default or GoToWebsiteAction, get the "USE INTENT PARAM"
     * placeholder.
     */
    public static String getActivityClassName(NavigationTarget targetActivity)
    {
        String className = "NOT NULL OPEN IN BROWSER";

        switch (targetActivity) {

            case HomeActivity:
            {
                className = "com.weltevex.activities.HomeActivity";
            }
            break;


            case QuizTabActivity:
            {
                className = "com.weltevex.activities.QuizTabActivity";
            }
            break;

           case MultiChoiceActivity:
            {
                className = "com.weltevex.activities.MultiChoiceActivity";
            }
            break;
            case WordListMetaDataActivity: {
                className = "com.weltevex.activities.WordListMetaDataActivity";
            }
            break;
            case DictionaryActivity: {
                className = "com.elmerel.dictionary.activities.DictionaryActivity";
            }
            break;
            case LoginActivity: {
                className = "com.elmerel.common.activities.LoginActivity";
            }
            break;
            case RegistrationActivity: {
                className = "com.elmerel.common.activities.RegistrationActivity";
            }
            break;
            case LogoutAction: {
                className = "com.elmerel.common.activities.LogoutActivity";
            }
            break;
            case MyZoneActivity: {
                className = "com.weltevex.activities.MyZoneActivity";
            }
            break;
            case QuizGameActivtiy: {
                className = "com.weltevex.activities.QuizGameActivtiy";
            }
            break;
            case ContactUsActivity: {
                className = "com.elmerel.common.activities.ContactUsActivity";
            }
            break;
            case LoginDialogActivity: {
                className = "com.elmerel.common.activities.LoginDialogActivity";
            }
            break;
            case PreRegisterActivity: {
                className = "com.elmerel.common.activities.PreRegisterActivity";
            }
            break;

            case TermOfUseAction: {
                // With a license URL set, the initial placeholder is kept, and
                // buildNavigationResult swaps in a browser intent instead.
                if (AppConfig.licenseUrl == null)
                    className = "com.elmerel.common.activities.TOSActivity";
            }
            break;

            case AboutAction: {
                // Same rule as the terms case: a local activity only when no about-us URL is
                // configured.
                if (AppConfig.aboutUsUrl == null)
                    className = "com.elmerel.common.activities.AboutUsActivity";
            }
            break;

            case ShareAppAction: {

                className = "ShareAppAction";
            }
            break;
            case ChooseLevelActivity: {

                className = "com.weltevex.activities.ChooseLevelActivity";
            }
            break;
            case ResetPasswordActivity: {

                className = "com.elmerel.common.activities.ResetPasswordActivity";
            }
            break;
            case ChangePasswordActivity: {

                className = "com.elmerel.common.activities.ChangePasswordActivity";
            }
            break;

            case SettingsActivity: {

                // Resolved from the class reference rather than a literal, so the name follows the
                // class if it moves.
                className = SettingsActivity.class.getName();
            }
            break;
            case QuickQuizesMetaActivity: {

                className = "com.weltevex.activities.QuickQuizesMetaActivity";
            }
            break;
            case VideoAction: {

                className = "VideoAction";
            }
            break;

            case PrivacyPolicyActivity: {

                className = "com.elmerel.common.activities.PrivacyPolicyActivity";
            }
            break;
            case ImageGameActivity: {

                className = "com.weltevex.activities.ImageGameActivity";
            }
            break;
            case PurchaseCurrencyActivity: {

                className = "com.elmerel.common.activities.PurchaseCurrencyActivity";
            }
            break;

            case ChooseGameActivity:
            {
                className = "com.weltevex.activities.ChooseGameActivity";
            }
            break;
            case UpdateMyWordListSizeActivity: {

               className = "com.elmerel.common.activities.UpdateMyWordListSizeActivity";
            }
            break;

            default:
                className = "NOT NULL OPEN USE INTENT PARAM";

        }

        return className;
    }

    /**
     * Builds the launch data without starting anything; it returns null if any step throws. The
     * caller's intent is reused when given, but several targets overwrite it. The caller's
     * barSubTitle is kept unless the target sets its own.
     */
    public static NavigationResult buildNavigationResult(NavigationTarget requiredActivity, Context context, Intent intent, String barSubTitle, int listId, boolean firstRun, Fragment fragmentCallaer, OnIntentReadyListener onIntentReadyListener) {

        try
        {

            String className;
            boolean useActivity = false;
            String title = "";

            className = getActivityClassName(requiredActivity);

            switch (requiredActivity) {

                // Default relies on the caller's intent; with no intent, createIntentByName
                // receives the placeholder string as its class name.
                case Default:
                    className = "NOT NULL OPEN USE INTENT PARAM";
                    break;

                case HomeActivity:
                {
                    Log.i(IntentNavigator.class.getSimpleName(), "title is: "+context.getString(R.string.homeTitle));
                    title = context.getString(R.string.homeTitle);
                }
                break;


                case QuizTabActivity:
                {
                    // useActivity makes launchResult call startActivityForResult, which needs an
                    // Activity context.
                    useActivity = true;
                    title = context.getString(R.string.quizTabTitle);
                }
                break;


                case MultiChoiceActivity:
                {
                    useActivity = true;
                    title = context.getString(R.string.multiChoiceTitle);
                }
                break;
                case LoginActivity: {
                    title = context.getString(R.string.loginTitle);
                }
                break;
                case RegistrationActivity: {
                    title = context.getString(R.string.registrationTitle);
                }
                break;
                case LogoutAction: {
                    useActivity = true;
                    title = "";
                }
                break;
                case MyZoneActivity: {
                    title = context.getString(R.string.myZoneTitle);
                    // These targets always replace any subtitle the caller passed.
                    barSubTitle = context.getString(R.string.myZoneSubtitle);
                }
                break;
                case QuizGameActivtiy: {
                    title = context.getString(R.string.quizGameTitle);
                    barSubTitle = context.getString(R.string.quizGameSubtitle);

                }
                break;
                case ContactUsActivity: {
                    title = context.getString(R.string.contactUsTitle);
                    barSubTitle = context.getString(R.string.contactUsSubtitle);
                }
                break;

                case LoginDialogActivity: {
                    useActivity = true;
                    title = "";
                }
                break;

                case PreRegisterActivity: {
                    useActivity = true;
                    title = "";

                }
                break;

                case ResetPasswordActivity: {

                    useActivity = true;
                    title = "";
                }
                break;

                case TermOfUseAction: {
                    if (AppConfig.licenseUrl != null) {
                        // Replaces any intent the caller supplied with a view intent for the
                        // configured URL.
                        intent = buildUrlIntent(AppConfig.licenseUrl);
                        title = "";
                    } else {

                        title = context.getString(R.string.termsOfUseTitle);
                    }
                }
                break;

                case AboutAction: {

                    if (AppConfig.aboutUsUrl != null) {
                        intent = buildUrlIntent(AppConfig.aboutUsUrl);
                        title = "";
                    } else {
                        title = context.getString(R.string.aboutTitle);
                    }

                }
                break;

                case GoToWebsiteAction: {

                    intent = buildUrlIntent(AppConfig.websiteUrl);
                    title = "";
                }
                break;

                case ShareAppAction: {

                    // Share intent built from string resources; it is later excluded from
                    // setClassName so it is left as built.
                    intent = Utilities.createShareIntent(context.getString(R.string.shareAppSubject), context.getString(R.string.shareAppText));
                    title = "";
                }
                break;

                case ChooseLevelActivity: {
                    useActivity = true;
                    title = context.getString(R.string.chooseLevelTitle);
                }
                break;

                case ChangePasswordActivity: {
                    title = context.getString(R.string.changePasswordTitle);
                }
                break;


                case SettingsActivity: {
                    title = context.getString(R.string.settingsTitle);
                }
                break;


                case QuickQuizesMetaActivity: {
                    title = context.getString(R.string.quickQuizzesTitle);

                }
                break;


                case VideoAction: {
                    title = "";
                    intent = buildUrlIntent(context.getString(R.string.videoUrl));
                }
                break;


                case PrivacyPolicyActivity: {
                    title = context.getString(R.string.privacyPolicyTitle);
                }
                break;


                case ImageGameActivity: {
                    title = context.getString(R.string.imageGameTitle);
                }
                break;


                case PurchaseCurrencyActivity: {

                    title = context.getString(R.string.purchaseCurrencyTitle);
                }
                break;

                case ChooseGameActivity:
                {
                    title = context.getString(R.string.chooseGameTitle);

                }
                break;
            }

            if (className != null) {
                if (intent == null) {
                    // Built by name only when neither the caller nor the target switch supplied an
                    // intent.
                    intent = Utilities.createIntentByName(context, className, true);
                }

                // The listener sees the intent before the extras below are added, so a barTitle it
                // sets will be overwritten.
                if(onIntentReadyListener != null)
                    onIntentReadyListener.onIntentReady(intent);

                // barTitle is always added, even when empty, as it is for the URL and share
                // targets.
                intent.putExtra("barTitle", title);

                if (barSubTitle != "")
                    intent.putExtra("barSubTitle", barSubTitle);

                // -999 means no list; any other value, including 0 or negatives, is sent as
                // "lstid".
                if (listId != -999)
                    intent.putExtra("lstid", listId);

                if (firstRun)
                    intent.putExtra( "CALLED_FROM_LIVE_TILE", firstRun);

                // Pins the class only for intents with no component and no data URI, so URL
                // intents still resolve by their data.
                if(intent.getComponent() ==null && intent.getData() ==null && requiredActivity != NavigationTarget.ShareAppAction)
                    intent.setClassName(context,className);

                NavigationResult result = new NavigationResult();
                result.intent = intent;
                result.useActivityResult = useActivity;
                // Every result uses request code 1, whether or not it starts for a result.
                result.requestCode = 1;
                return result;
            }
        } catch (Exception ex) {
            // Errors such as a null context or a failed intent lookup end here; the method returns
            // null and navigate reports false.
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            Log.e(TAG, "Exception on NavigateToActivity. exception=\'" + ex.toString() + "\'");
        }

        return null;
    }

    private static Intent buildUrlIntent(String url) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // Blank subtitle extra; buildNavigationResult adds it again when the caller gives a
        // non-empty subtitle.
        i.putExtra("barSubTitle", "");
        String tempTimeStamp = "?" + String.valueOf(System.currentTimeMillis());
        i.setData(Uri.parse(url + tempTimeStamp));
        return i;
    }

    public static void showDialog(Context context) {
        WebPremiumDialog dialog = new WebPremiumDialog(context);
        dialog.show();
    }

    /**
     * A null result is ignored. When starting for a result, the context is cast to Activity, and a
     * ClassCastException reaches navigate's catch.
     */
    public static void launchResult(Context context, NavigationResult result) {
        if(result == null)
            return;

        if(result.useActivityResult) {
            ((Activity)context).startActivityForResult(result.intent, result.requestCode);
        } else {
            context.startActivity(result.intent);
        }
    }

    /**
     * Holds what launchResult needs; intent is package-private, so only this package can set or
     * read it.
     */
    public static class NavigationResult {
       public boolean useActivityResult;
        Intent intent;
       public int requestCode;
    }

    /**
     * Called with the final intent object before the title and other extras are added to it.
     */
    public interface OnIntentReadyListener {
        public void onIntentReady(Intent intent);
    }
}
