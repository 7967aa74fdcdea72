/*
 * Drives a login options screen with email login, email registration and Facebook buttons, and
 * reports clicks to analytics. The email buttons open LoginActivity or RegistrationActivity for a
 * result with request code 2222, copying popup, teaser or deep-link extras from the host
 * activity's intent; onActivityResult finishes the host on RESULT_OK. The Facebook flow keeps a
 * busy flag in the activity's ScreenState task fragment, which the constructor and onResume read
 * to resume a running login rather than reset. The reset runnable, the guarded callback and the
 * lifecycle hooks share the ready, paused and destroyed flags to decide whether to finish or
 * cancel that callback.
 */
package com.elmerel.common.views;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.activities.LoginActivity;
import com.elmerel.common.activities.RegistrationActivity;
import com.elmerel.common.models.Language;
import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.DeepLinkRouter;
import com.elmerel.common.modules.IntentNavigator;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SaveWordToListTask;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.ImmediateHandler;
import com.elmerel.common.utilities.Utilities;
import com.facebook.AccessToken;

import app.account.ui.TaskFragment;
import app.config.AppConfig;
import app.config.NavigationTarget;
import app.contracts.Presenter;

import app.R;

import java.util.Arrays;
import java.util.List;

import mehdi.sakout.fancybuttons.FancyButton;

public class LoginOptionsView implements Presenter {

    public TextView loginButton;
    public TextView registerButton;

    protected BaseFacebookActivity activity;
    FancyButton facebookButton;
    protected View rootView;
    protected Context context;
    /**
     * When true, a logged-in result from the guarded callback or from setActive finishes the host
     * activity.
     */
    boolean finishOnSuccess;
    /**
     * Stays true until the guarded callback executes; onPause and onDestroy then choose between
     * finishing the task and cancelling the callback.
     */
    boolean ready = true;
    /**
     * Set by onDestroy so that a reset runnable still queued on the main looper does nothing.
     */
    boolean destroyed = false;
    /**
     * Makes onPause and onResume act only once per pause/resume pair: each returns early unless
     * the other ran last.
     */
    boolean paused = false;
    protected TextView errorText;

    /**
     * Latest task built by createCallback; each reset replaces it, and the lifecycle hooks act on
     * this one.
     */
    private LoginHelper.GuardedTask callback;
    /**
     * Defaults to IntentionallyFinishedByUser in the constructor; the email button clicks
     * overwrite it, and onDestroy sends the closed-by-user event only while it keeps the default.
     */
    private LoginAction lastAction;

    private final CheckBoxWithRtlSupport newsletterCheckBox;

    /**
     * Delegates first and then sets the title, so the root view must contain R.id.titleText.
     */
    public LoginOptionsView(BaseFacebookActivity activity, Context context, View rootView, Bundle savedInstanceState, String title, boolean finishOnSuccess) {
        this(activity, context, rootView, savedInstanceState, finishOnSuccess);
        TextView titleText = (TextView)rootView.findViewById(R.id.titleText);
        titleText.setText(title);
    }

    public LoginOptionsView(BaseFacebookActivity activity, Context context, View rootView, Bundle savedInstanceState, boolean finishOnSuccess) {
        this(activity, context, rootView, savedInstanceState, finishOnSuccess, null);
    }

    /**
     * A null eventProvider means the email clicks send no events and the Facebook click sends the
     * fixed LOGIN/LOGIN_OPTIONS event instead of the provider's guest event.
     */
    public LoginOptionsView(BaseFacebookActivity activity, Context context, View rootView, Bundle savedInstanceState, final boolean finishOnSuccess, final TrackingEventProvider eventProvider) {
        this.activity = activity;
        this.rootView = rootView;
        this.context = context;
        this.finishOnSuccess = finishOnSuccess;

        facebookButton = (FancyButton)rootView.findViewById(R.id.facebookButton);

        // Casts the activity's task fragment, so the host must use a ScreenState; when no Facebook
        // login is marked busy, the UI is reset on the main looper.
        ScreenState state = (ScreenState)this.activity.getTaskFragment();
        if (!state.busy) {
            scheduleFacebookReset();
        }
        lastAction = LoginAction.IntentionallyFinishedByUser;

        errorText = (TextView) rootView.findViewById(R.id.errorText);

        final List<String> permissions = Arrays.asList("email");

        loginButton = (TextView)rootView.findViewById(R.id.loginButton);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);

                // Stays null when none of the three branches matches, and is passed to
                // buildNavigationResult as null.
                Intent intent = null;
                SaveWordToListTask.LoginPopupData loginPopupData = SaveWordToListTask.getLoginPopupData(activity);

                // Only the first matching case copies extras: a popup with autoPlay set wins over
                // the translation teaser, which wins over a pending deep link.
                if (null != loginPopupData && loginPopupData.autoPlay) {
                    intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID", Integer.valueOf(loginPopupData.wordId));
                    intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_TRANSLATEDWORDTITLE", loginPopupData.word);
                } else if (activity.getIntent().hasExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER")) {
                    intent = new Intent(activity, LoginActivity.class);

                    intent.putExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER", true);
                    // A missing title becomes an empty string, because getString is given "" as
                    // its default.
                    intent.putExtra("EXTREA_MY_TRANSLATION_TEASER_TITLE", activity.getIntent().getExtras().getString("EXTREA_MY_TRANSLATION_TEASER_TITLE", ""));

                } else if (activity.getIntent().hasExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN")) {
                    intent = new Intent(activity, LoginActivity.class);

                    intent.putExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN", activity.getIntent().getExtras().getString("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN"));
                }

                lastAction = LoginAction.LoginWithEmailClick;
                // Loading is shown and hidden within this same click, before the activity is
                // launched.
                setLoading(false);

                IntentNavigator.NavigationResult navigationResult = IntentNavigator.buildNavigationResult(NavigationTarget.LoginActivity, activity, intent, null, 0, false, null, null);
                navigationResult.useActivityResult = true;
                // Must equal the code checked in onActivityResult, or a successful login would not
                // finish this screen.
                navigationResult.requestCode = 2222;
                IntentNavigator.launchResult(activity, navigationResult);

                if (eventProvider != null) {
                    trackEvent(eventProvider.getLoginEvent());
                }
            }
        });

        registerButton = (TextView) this.rootView.findViewById(R.id.registerButton);
        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setLoading(true);

                Intent intent = null;
                SaveWordToListTask.LoginPopupData loginPopupData = SaveWordToListTask.getLoginPopupData(activity);
                // Unlike the login button, registration always builds an explicit intent, even
                // when no extras apply.
                intent = new Intent(activity, RegistrationActivity.class);

                if (null != loginPopupData && loginPopupData.autoPlay) {
                    intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID", Integer.valueOf(loginPopupData.wordId));
                    intent.putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_TRANSLATEDWORDTITLE", loginPopupData.word);
                } else if (activity.getIntent().hasExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER")) {

                    intent.putExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER", true);
                    intent.putExtra("EXTREA_MY_TRANSLATION_TEASER_TITLE", activity.getIntent().getExtras().getString("EXTREA_MY_TRANSLATION_TEASER_TITLE", ""));
                } else if (activity.getIntent().hasExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN")) {
                    intent.putExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN", activity.getIntent().getExtras().getString("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN"));
                }

                IntentNavigator.NavigationResult navigationResult = IntentNavigator.buildNavigationResult(NavigationTarget.RegistrationActivity, activity, intent, null, 0, false, null, null);
                navigationResult.useActivityResult = true;
                navigationResult.requestCode = 2222;
                IntentNavigator.launchResult(activity, navigationResult);

                lastAction = LoginAction.RegistrationWithEmailClick;
                setLoading(false);

                if (eventProvider != null) {
                    trackEvent(eventProvider.getRegistrationEvent());
                }
            }
        });

        facebookButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons are disabled, and the error is cleared, so a second flow
                // cannot start until showMessage enables them again.
                facebookButton.setEnabled(false);

                errorText.setText("");
                errorText.setVisibility(View.GONE);
                loginButton.setEnabled(false);
                registerButton.setEnabled(false);

                ((ScreenState)LoginOptionsView.this.activity.getTaskFragment()).busy = true;

                // Runs after busy is set to true, so a screen rebuilt mid-login takes the resume
                // branch in the constructor or in onResume.
                setLoading(true);

                if (eventProvider == null) {
                    AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.LOGIN, AnalyticsTracker.EventNames.LOGIN_OPTIONS, AnalyticsTracker.ActionNames.loginUserFacebook);
                } else {
                    LoginOptionsView.this.trackEvent(eventProvider.getGuestEvent());
                }

                // With a current Facebook token, the session is logged out first; otherwise a
                // fresh login starts, in both cases with code 103.
                if (AccessToken.getCurrentAccessToken() != null) {
                    LoginHelper.logoutFacebook(LoginOptionsView.this.activity, 103, false);
                } else {
                    LoginHelper.loginWithFacebook(LoginOptionsView.this.activity, 103, false);
                }
            }
        });

        // The view list and the style list pair by index, so both buttons get BtnWitoutBackground.
        Utilities.RippleHelper.applyRippleStyles(this.context, Arrays.asList(loginButton, registerButton), Arrays.asList(Utilities.RippleHelper.RippleStyle.BtnWitoutBackground, Utilities.RippleHelper.RippleStyle.BtnWitoutBackground));

        applyTypeface();

        // Busy means a Facebook login began before this view existed, so loading stays visible
        // while LoginHelper resumes it. Otherwise the Facebook button is hidden and loading shown
        // until the reset callback runs.
        if (((ScreenState)this.activity.getTaskFragment()).busy) {
            setLoading(true);
            LoginHelper.tryResumeLogin(this.activity, null);
        } else {
            setLoadingState(true, true);
        }

        this.newsletterCheckBox = (CheckBoxWithRtlSupport)this.rootView.findViewById(R.id.newsletterCheckBox);
        final TextView newsletterText = (TextView)this.rootView.findViewById(R.id.newsletterText);

        // Once a Facebook login has been recorded, the newsletter consent checkbox and text are
        // hidden for good.
        if (SharedPrefsHelper.getBooleanOrDefault("PREF_FACEBOOK_LOGGEDIN_ONCE", false)) {
            this.newsletterCheckBox.setVisibility(View.GONE);
            newsletterText.setVisibility(View.GONE);
        } else {
            // With no stored preference the box starts checked, and each toggle is written back at
            // once.
            this.newsletterCheckBox.setChecked(SharedPrefsHelper.getBooleanOrDefault("PREF_FACEBOOK_REGISTRATION_NEWSLETTER", true));
            this.newsletterCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    SharedPrefsHelper.putBoolean("PREF_FACEBOOK_REGISTRATION_NEWSLETTER", isChecked);
                }
            });
            Utilities.setHtmlLinks(newsletterText, this.context.getString(R.string.newsletterConsent));
        }
    }

    /**
     * Posts the reset to the main looper and skips it after onDestroy. It also skips while the
     * current callback exists and is not done. Otherwise it refreshes the Facebook label, clears
     * busy and runs a new guarded callback.
     */
    private void scheduleFacebookReset() {
        new ImmediateHandler(Looper.getMainLooper()).postImmediate(new Runnable() {
            @Override
            public void run() {
                if (destroyed) return;
                if  ((callback == null) || (callback.done)) {
                    updateFacebookButtonText();
                    ready = true;
                    ((ScreenState)activity.getTaskFragment()).busy = false;
                    // createCallback stores the new task in the callback field before runGuarded
                    // receives it, so later lifecycle calls act on this task.
                    LoginHelper.runGuarded(createCallback(), true);
                }
            }
        });
    }

    private void setLoading(Boolean f) {
        setLoadingState(f, false);
    }

    /**
     * With f true, the buttons area becomes INVISIBLE, keeping its space, and the loading layout
     * is shown; hide additionally sets the Facebook button GONE. With f false, all three return to
     * their shown state.
     */
    private void setLoadingState(Boolean f, boolean hide) {
        LinearLayout loadingLayout = (LinearLayout) rootView.findViewById(R.id.loadingLayout);
        RelativeLayout buttonsLayout = (RelativeLayout) rootView.findViewById(R.id.buttonsLayout);
        if (f) {
            buttonsLayout.setVisibility(View.INVISIBLE);

            if (hide) {
                this.facebookButton.setVisibility(View.GONE);
            }

            loadingLayout.setVisibility(View.VISIBLE);
        } else {
            this.facebookButton.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            buttonsLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateFacebookButtonText() {
        // The label reads continue when a Facebook token already exists and login when none does,
        // always in capitals.
        this.facebookButton.getTextViewObject().setAllCaps(true);
        if (AccessToken.getCurrentAccessToken() != null) {
            this.facebookButton.setText(this.context.getString(R.string.facebookContinue));
        } else {
            this.facebookButton.setText(this.context.getString(R.string.facebookLogin));
        }
    }

    /**
     * Builds and records the task run by the reset. When it executes it clears ready. A logged-in
     * user finishes the activity only if finishOnSuccess is set; otherwise loading stays visible.
     * A logged-out user gets the buttons back.
     */
    LoginHelper.GuardedTask createCallback() {
        callback = new LoginHelper.GuardedTask() {
            @Override
            public void execute() {
                ready = false;
                final boolean loggedIn = ApplicationData.getInstance().getUserDetails().isLoggedInUser();
                if (loggedIn) {
                    if (finishOnSuccess) {
                        activity.finish();
                    }
                } else {
                    setLoading(false);
                }
            }
        };
        return callback;
    }

    /**
     * Holds the busy flag in the activity's task fragment, where every LoginOptionsView of that
     * activity reads and writes it.
     */
    public static class ScreenState extends TaskFragment {
        boolean busy = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 2222 with RESULT_OK is handled; the result is passed on to the host's
        // caller before finishing. Other codes, 103 included, are ignored here.
        if (requestCode == 2222 && resultCode == Activity.RESULT_OK) {
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
        }
    }

    public void onDestroy() {
        destroyed = true;
        // If the callback has executed and no Facebook login is busy, the task is finished through
        // LoginHelper. If it has not executed, it is marked cancelled, so a busy login keeps its
        // task.
        if (!ready) {
            ScreenState state = (ScreenState)activity.getTaskFragment();
            if (!state.busy) {
                LoginHelper.finishTask(callback);
            }
        } else {
            if (callback != null) {
                callback.setCancelled(true);
            }
        }
        // Sends the closed-by-user event only when no email button was clicked during this view's
        // life.
        if (lastAction == LoginAction.IntentionallyFinishedByUser) {
            AnalyticsTracker.EventBuilder eventBuilder = new AnalyticsTracker.EventBuilder();
            eventBuilder.setCategory(AnalyticsTracker.ScreenNames.LOGIN);
            eventBuilder.setAction(AnalyticsTracker.EventNames.LOGIN_OPTIONS);
            eventBuilder.setLabel(AnalyticsTracker.ActionNames.favoriteLoginPopupClosedByUser);
            AnalyticsTracker.send(eventBuilder);
        }
        setLoading(false);
    }

    public void onPause() {
        // A second onPause without an onResume in between returns at once, so the task is finished
        // or cancelled only once.
        if (paused) return;
        if (!ready) {
            ScreenState state = (ScreenState)activity.getTaskFragment();
            if (!state.busy) {
                LoginHelper.finishTask(callback);
            }
        } else {
            if (callback != null) {
                callback.setCancelled(true);
            }
        }
        paused = true;
    }

    /**
     * Clears busy, shows the success toast and tries a pending deep link, whose runnable finishes
     * the activity with RESULT_OK. If openPendingDeepLink returns false, the activity finishes
     * only when finishOnSuccess is set.
     */
    @Override
    public void setActive(boolean active) {
        ((ScreenState)activity.getTaskFragment()).busy = false;
        Toast.makeText(activity, activity.getString(R.string.loginSuccessMessage), Toast.LENGTH_SHORT).show();

        if (!DeepLinkRouter.openPendingDeepLink(activity, new Runnable() {
            @Override
            public void run() {
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        })) {
            if (finishOnSuccess) {
                activity.finish();
            }
        }
    }

    public void onResume() {
        // Does nothing unless onPause ran first. It then resets as in the constructor when no
        // login is busy, or shows loading and resumes the busy login.
        if (!paused) return;
        ScreenState state = (ScreenState)activity.getTaskFragment();
        if (!state.busy ) {
            scheduleFacebookReset();
            setLoadingState(true, true);
        } else {
            setLoading(true);
            LoginHelper.tryResumeLogin(activity, null);
        }
        paused = false;
    }

    /**
     * Ends a Facebook attempt: clears busy, shows the buttons, re-enables all three and schedules
     * a reset. A null or empty message leaves the error text as it was, and any other message is
     * shown.
     */
    @Override
    public void showMessage(String message) {
        ScreenState fragment = (ScreenState)activity.getTaskFragment();
        fragment.busy = false;

        setLoading(false);

        if (message != null && !message.isEmpty()) {
            errorText.setText(message);
            errorText.setVisibility(View.VISIBLE);
        }

        facebookButton.setEnabled(true);
        loginButton.setEnabled(true);
        registerButton.setEnabled(true);
        scheduleFacebookReset();
    }

    /**
     * Supplies the analytics event for each button: login and registration for the email buttons,
     * guest for the Facebook button.
     */
    public interface TrackingEventProvider {
        TrackingEvent getRegistrationEvent();
        TrackingEvent getLoginEvent();
        TrackingEvent getGuestEvent();
    }

    /**
     * Holds one analytics event, whose category, action and label trackEvent passes in that order
     * to AnalyticsTracker.sendEvent.
     */
    public static class TrackingEvent {
        String category;
        String action;
        String label;

        public TrackingEvent(String category, String action, String label) {
            this.category = category;
            this.action = action;
            this.label = label;
        }
    }

    /**
     * Records the last user action for onDestroy, which only checks whether it is still
     * IntentionallyFinishedByUser.
     */
    private enum LoginAction {
        FacebookLoginClick,
        RegistrationWithEmailClick,
        LoginWithEmailClick,
        FacebookLoginTaskSuccess,
        EmailLoginTaskSuccess,
        WordListUpdateTaskSuccess,
        FacebookLoginTaskCancalled,
        FacebookLoginTaskError,
        IntentionallyFinishedByUser
    }

    void trackEvent(TrackingEvent event) {
        AnalyticsTracker.sendEvent(event.category, event.action, event.label);
    }

    public void applyTypeface() {

        // not for the Spanish app or app variant 3
        if (AppConfig.localLanguage != Language.Spanish && AppConfig.getAppVariant() != 3) {
            Typeface preferredTypeface;
            // On SDK levels at or below AppConfig.legacyFontMaxSdk the non-English font from
            // Utilities is used; newer levels get the default typeface in normal style.
            if (Build.VERSION.SDK_INT <= AppConfig.legacyFontMaxSdk) {
                preferredTypeface = Utilities.getNonEnglishFont(context);
            }
            else {
                preferredTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
            }

            registerButton.setTypeface(preferredTypeface);
            loginButton.setTypeface(preferredTypeface);
        }
    }

    /**
     * Uses the same lookup as the title constructor, so the layout must contain R.id.titleText.
     */
    public void setTitle(String title) {
        TextView titleText = (TextView)rootView.findViewById(R.id.titleText);
        titleText.setText(title);
    }
}
