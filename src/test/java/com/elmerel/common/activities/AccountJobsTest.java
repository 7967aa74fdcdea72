/*
 * Runs the app's account flows from the launcher onward, under Robolectric with a paused looper,
 * against a ReplacementServer on port 8089. The flows covered are e-mail login, the login popups,
 * Facebook login, registration, password reset and change, and logout. The test keeps its own
 * stack of ActivityControllers: open() pauses and stops the top screen and pushes the new one,
 * back() pops finished screens and restarts the one underneath, and stop() tears down the rest in
 * reverse order. Each screen is reached by taking the intent the app started through
 * HostSupport.nextStartedActivity and building it, so every step needs the previous one to have
 * started its screen first. newProcess() resets the static login state before and after each test,
 * and results are checked through dialog texts, stored preferences and direct HTTP calls to the
 * server.
 */
package com.elmerel.common.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.HostSupport.idle;
import static app.HostSupport.waitUntil;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.preference.Preference;

import com.elmerel.common.models.NavigationDrawerItem;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.modules.ApplicationData;
import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.SharedPrefsHelper;
import com.elmerel.common.utilities.DesCipher;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.weltevex.activities.HomeActivity;
import com.weltevex.activities.MyZoneActivity;
import com.weltevex.activities.QuizTabActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

import app.HostSupport;
import app.R;
import app.account.ui.SettingsFragment2;
import app.config.NavigationTarget;
import app.dialogs.PostPurchaseDialog;
import stubs.server.ReplacementServer;

/** The account jobs from the app's start against the replacement user service, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountJobsTest {
    /**
     * Started fresh for each test on a fixed port. Its baseUrl() is used by the direct HTTP checks
     * in userService and in the reset test.
     */
    private ReplacementServer server;
    /**
     * The Facebook SDK's executor as found at the start. The Facebook test swaps in a collecting
     * executor, and stop() puts this one back.
     */
    private Executor facebookExecutor;
    /** The app's screens, bottom to top; the stopped ones are covered by a later one. */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /**
     * Controllers that open() has already stopped. back() and stop() consult it so that no
     * controller is paused or stopped a second time.
     */
    private final Set<ActivityController<?>> stopped = new HashSet<>();

    @Before
    public void start() throws Exception {
        server = ReplacementServer.start(8089);
        // Saved before any test can replace it.
        facebookExecutor = FacebookSdk.getExecutor();
        // Static login state is reset before the providers start, so nothing a previous test left
        // in memory is seen.
        newProcess();
        HostSupport.startProviders();
    }

    @After
    public void stop() throws Exception {
        // Tears down from the top of the stack. Screens not yet stopped are paused and stopped
        // before being destroyed, while stopped ones are only destroyed, keeping the lifecycle
        // order the controllers expect.
        for (int i = screens.size() - 1; i >= 0; i--) {
            if (!stopped.contains(screens.get(i))) screens.get(i).pause().stop();
            screens.get(i).destroy();
        }
        // Lets work posted during destroy run before the Facebook token, the executor and the
        // login state are reset.
        idle(1);
        // Clears the Facebook token set by the Facebook test, so no later test starts with it.
        AccessToken.setCurrentAccessToken(null);
        FacebookSdk.setExecutor(facebookExecutor);
        newProcess();
        server.stop();
    }

    /** Statics outlive a Robolectric test: the app's in-memory login state is dropped as a new process would start without it. */
    private static void newProcess() throws Exception {
        // The private static field instance is set to null by reflection, dropping the
        // ApplicationData object the last run built.
        Field instance = ApplicationData.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        LoginHelper.setLoggedIn(false);
        // Besides LoginHelper's own flag, its private static loginObservable keeps a logged-in
        // state of its own. That state is reached through the observable type's declared
        // setLoggedIn(boolean) and is also set to false.
        Field observable = LoginHelper.class.getDeclaredField("loginObservable");
        observable.setAccessible(true);
        Method setLoggedIn = observable.getType().getDeclaredMethod("setLoggedIn", boolean.class);
        setLoggedIn.setAccessible(true);
        setLoggedIn.invoke(observable.get(null), false);
    }

    // Log in with e-mail and password, credentials kept DES-encrypted, lists fetched, pending link replayed.
    @Test
    public void emailLoginStoresCredentialsFetchesListsAndReplaysPendingLink() throws Exception {
        home();
        // The extra carries a link to follow after login. On success the app starts
        // QuizTabActivity for it, which is checked next within a limit of 5.
        Intent fromPopup = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("EXTRA_NAVIGATE_TO_DEEP_LINK_AFTER_LOGIN", "http://www.dictionary.example/MyZone/user");
        LoginActivity login = login(open(LoginActivity.class, fromPopup), "demo@example.com", "secret1");

        Intent replayed = HostSupport.nextStartedActivity(5);
        assertEquals(QuizTabActivity.class.getName(), replayed.getComponent().getClassName());
        // Lets the finish posted by the login screen run before its finishing state and result
        // code are read.
        idle(1);
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        UserDetails user = ApplicationData.getInstance().getUserDetails();
        assertTrue(user.isLoggedInUser());
        // Words 1001 and 1004 are personal words the replacement server holds for this account, so
        // seeing them locally shows the lists were fetched.
        assertTrue(user.isPersonalWord(1001) && user.isPersonalWord(1004));
        // The stored value differs from the typed password, yet DesCipher.decrypt gives it back,
        // so the password is kept encrypted under "pass".
        String stored = SharedPrefsHelper.getString("pass");
        assertNotEquals("secret1", stored);
        assertEquals("secret1", DesCipher.decrypt(stored));
        assertEquals(LoginHelper.encodeCredentials("demo@example.com", "secret1"), LoginHelper.loadCredentials().getToken());
    }

    @Test
    public void loginRejectsEmptyFieldsBadEmailAndWrongPassword() throws Exception {
        home();
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        TextView error = login.findViewById(R.id.login_error_text);

        // Empty fields give both messages joined by a newline, the e-mail one first.
        login(login, "", "");
        assertEquals(login.getString(R.string.mailNotValid) + "\n" + login.getString(R.string.passwordEmpty), error.getText().toString());
        // An address without a top-level part is rejected while the password passes, so only the
        // e-mail message is left.
        login(login, "demo@example", "secret1");
        assertEquals(login.getString(R.string.mailNotValid), error.getText().toString());
        // A well-formed address with a wrong password reaches the server, which refuses it, and
        // loginForbidden is shown.
        login(login, "demo@example.com", "wrong-password");
        assertEquals(login.getString(R.string.loginForbidden), error.getText().toString());
        assertFalse(login.isFinishing());
        assertFalse(ApplicationData.getInstance().getUserDetails().isLoggedInUser());
        // Nothing is written under "pass" on failure, so the default "" comes back.
        assertEquals("", SharedPrefsHelper.getStringOrDefault("pass", ""));
    }

    // The credentials stored at login log the user in again on the next start.
    @Test
    public void storedCredentialsKeepTheUserLoggedInOnTheNextStart() throws Exception {
        // After a login, newProcess() drops the in-memory state but keeps the shared preferences.
        // The second home() can therefore only be logged in through the stored credentials.
        loginFromDrawer(home());
        newProcess();
        HomeActivity home = home();

        assertTrue(hasDrawerItem(home, NavigationTarget.LogoutAction));
        // A logged-in start offers no login popup.
        assertNull(HostSupport.nextStartedActivity(1));
        assertEquals(LoginHelper.encodeCredentials("demo@example.com", "secret1"), ApplicationData.getInstance().getUserDetails().getAuthorization());
    }

    // Home offers the login popup from the second start; My Zone offers it to guests; it closes or leads to login.
    @Test
    public void loginPopupFromSecondStartAndMyZone() throws Exception {
        home();
        assertNull(HostSupport.nextStartedActivity(1));
        HomeActivity home = home();
        Intent popupIntent = HostSupport.nextStartedActivity(2);
        assertEquals(LoginDialogActivity.class.getName(), popupIntent.getComponent().getClassName());
        LoginDialogActivity popup = open(LoginDialogActivity.class, popupIntent);
        assertEquals(popup.getString(R.string.login_popup_header), ((TextView) popup.findViewById(R.id.titleText)).getText().toString());
        popup.findViewById(R.id.login_dialog_cancel).performClick();
        assertTrue(popup.isFinishing());
        // The cancelled popup is finishing, so back() pops it and restarts Home, on whose drawer
        // the next tap lands.
        back();

        HostSupport.tapDrawerItem(home, NavigationTarget.MyZoneActivity);
        open(MyZoneActivity.class, HostSupport.nextStartedActivity(2));
        popupIntent = HostSupport.nextStartedActivity(3);
        assertEquals(LoginDialogActivity.class.getName(), popupIntent.getComponent().getClassName());
        popup = open(LoginDialogActivity.class, popupIntent);
        assertEquals(popup.getString(R.string.LoginPopupMyZone), ((TextView) popup.findViewById(R.id.titleText)).getText().toString());
        // The popup's login button starts LoginActivity. Feeding RESULT_OK back to the popup makes
        // it finish with RESULT_OK as well.
        popup.findViewById(R.id.loginButton).performClick();
        Intent loginIntent = HostSupport.nextStartedActivity(1);
        assertEquals(LoginActivity.class.getName(), loginIntent.getComponent().getClassName());
        shadowOf(popup).receiveResult(loginIntent, Activity.RESULT_OK, null);
        assertTrue(popup.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(popup).getResultCode());
    }

    // The favourites guard: a guest's star opens the popup; after logging in the word is saved to My words.
    @Test
    public void loginFromFavouriteClickSavesTheWord() throws Exception {
        home();
        // The extras name the starred word by id 1003 together with its title. After login the app
        // saves that word for the user.
        Intent fromStar = new Intent(RuntimeEnvironment.getApplication(), LoginDialogActivity.class)
                .putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_MELINGOID", Integer.valueOf(1003))
                .putExtra("LOGIN_POPUP_INTENT_AFTER_FAVORITE_CLICK_TRANSLATEDWORDTITLE", "cat");
        open(LoginDialogActivity.class, fromStar).findViewById(R.id.loginButton).performClick();
        LoginActivity login = login(open(LoginActivity.class, HostSupport.nextStartedActivity(1)), "demo@example.com", "secret1");
        waitUntil(login::isFinishing, 10);

        assertTrue(ApplicationData.getInstance().getUserDetails().isPersonalWord(1003));
        // The server's list -1 holds 1003, so the save reached the user service, not only the
        // local state.
        assertTrue(userService("/restws/wordlist-new/-1").contains("1003"));
    }

    // Logging in from the my-translations teaser uploads the words looked up as a guest (the previous-translations task).
    @Test
    public void loginFromTranslationsTeaserUploadsPreviousLookups() throws Exception {
        home();
        // A lookup of word 1005 is recorded while still a guest. The server's list -2 holding it
        // afterwards shows the lookup was uploaded at login.
        ApplicationData.getInstance().addPreviousTranslations(Arrays.asList(1005));
        Intent fromTeaser = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class)
                .putExtra("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER", true).putExtra("EXTREA_MY_TRANSLATION_TEASER_TITLE", "water");
        LoginActivity login = login(open(LoginActivity.class, fromTeaser), "demo@example.com", "secret1");
        waitUntil(login::isFinishing, 10);

        assertTrue(userService("/restws/wordlist-new/-2").contains("1005"));
    }

    // Facebook login runs up to the SDK; the token and the Graph /me answer are handed back as the SDK would; then the user service.
    @Test
    public void facebookLoginSignsInThroughUserService() throws Exception {
        home();
        List<Runnable> facebookServerCalls = new ArrayList<>();
        // The SDK's server calls go to this list instead of running, so the Graph request can be
        // taken from it and answered by hand.
        FacebookSdk.setExecutor(facebookServerCalls::add);
        LoginDialogActivity popup = open(LoginDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginDialogActivity.class));
        popup.findViewById(R.id.facebookButton).performClick();
        assertEquals(FacebookActivity.class.getName(), HostSupport.nextStartedActivity(1).getComponent().getClassName());

        // Drops calls queued while the SDK's login screen was started, so only the request the
        // token triggers is left.
        facebookServerCalls.clear();
        // A token is set as the SDK would set it after its own login screen. Idling then lets the
        // app react by queuing the Graph "me" request.
        AccessToken.setCurrentAccessToken(new AccessToken("token-42", FacebookSdk.getApplicationId(), "42", Arrays.asList("email"),
                null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB, null, null, null));
        idle(1);
        GraphRequest me = graphRequest(facebookServerCalls);
        assertEquals("me", me.getGraphPath());
        JSONObject profile = new JSONObject("{\"id\":\"42\",\"first_name\":\"Fay\",\"last_name\":\"Book\",\"email\":\"fay@example.com\"}");
        // The callback gets the profile as the Graph answer would carry it. From there the app
        // signs in through the user service and the popup finishes.
        me.getCallback().onCompleted(new GraphResponse(me, null, profile.toString(), profile));
        waitUntil(popup::isFinishing, 10);

        UserDetails user = ApplicationData.getInstance().getUserDetails();
        assertTrue(user.isLoggedInUser() && user.isFaceBookUser);
        assertEquals("fay@example.com", user.getUserName());
        assertTrue(SharedPrefsHelper.getBoolean("PREF_FACEBOOK_LOGGEDIN"));
        assertEquals(popup.getString(R.string.loginSuccessMessage), ShadowToast.getTextOfLatestToast());
    }

    // Register from the login popup; the service answers 201, then the app logs the new user in.
    @Test
    public void registrationFromPopupCreatesAccountAndLogsIn() throws Exception {
        home();
        LoginDialogActivity popup = open(LoginDialogActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginDialogActivity.class));
        popup.findViewById(R.id.registerButton).performClick();
        Intent registration = HostSupport.nextStartedActivity(1);
        assertEquals(RegistrationActivity.class.getName(), registration.getComponent().getClassName());
        // A new address with a six-character password typed the same twice passes every check, so
        // the request is sent and answered with 201.
        RegistrationActivity screen = register(open(RegistrationActivity.class, registration), "new@example.com", "abcdef", "abcdef");
        waitUntil(screen::isFinishing, 10);

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(screen.getString(R.string.registration_success), ShadowToast.getTextOfLatestToast());
        assertTrue(ApplicationData.getInstance().getUserDetails().isLoggedInUser());
        assertEquals("new@example.com", ApplicationData.getInstance().getUserDetails().getUserName());
        assertEquals("abcdef", DesCipher.decrypt(SharedPrefsHelper.getString("pass")));
    }

    // After a purchase a guest is offered registration (PostPurchaseDialog -> PreRegisterActivity).
    @Test
    public void guestIsOfferedRegistrationAfterPurchase() throws Exception {
        HomeActivity home = home();
        // A guest is shown the post-purchase dialog on Home. Its register button leads to
        // PreRegisterActivity, whose own register button leads to RegistrationActivity.
        new PostPurchaseDialog(home, "Help", "Help").show();
        ShadowDialog.getLatestDialog().findViewById(R.id.PostPurchaseRegisterButton).performClick();
        Intent preRegister = HostSupport.nextStartedActivity(1);
        assertEquals(PreRegisterActivity.class.getName(), preRegister.getComponent().getClassName());
        open(PreRegisterActivity.class, preRegister).findViewById(R.id.registerButton).performClick();
        assertEquals(RegistrationActivity.class.getName(), HostSupport.nextStartedActivity(1).getComponent().getClassName());
    }

    @Test
    public void registrationRejectsBadFieldsAndATakenEmail() throws Exception {
        home();
        RegistrationActivity screen = open(RegistrationActivity.class, new Intent(RuntimeEnvironment.getApplication(), RegistrationActivity.class));
        TextView error = screen.findViewById(R.id.error_text);

        // Three faults at once give three messages joined by newlines, in this order: address,
        // password too short ("abc"), passwords different.
        register(screen, "new@example", "abc", "abd");
        assertEquals(screen.getString(R.string.mailNotValid) + "\n" + screen.getString(R.string.passwordTooShort) + "\n"
                + screen.getString(R.string.passwordsDifferent), error.getText().toString());
        // This address already has an account on the server, so the valid form is refused. idle(2)
        // lets the answer arrive before the error text is read.
        register(screen, "demo@example.com", "abcdef", "abcdef");
        idle(2);
        assertEquals(screen.getString(R.string.error_registration_failed), error.getText().toString());
        assertFalse(screen.isFinishing());
        assertFalse(ApplicationData.getInstance().getUserDetails().isLoggedInUser());
    }

    // Reset a password from the login screen's link; the service's answer is shown.
    @Test
    public void resetPasswordFromLoginShowsServiceAnswer() throws Exception {
        home();
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        login.findViewById(R.id.forgot_password_link).performClick();
        Intent reset = HostSupport.nextStartedActivity(1);
        assertEquals(ResetPasswordActivity.class.getName(), reset.getComponent().getClassName());
        ResetPasswordActivity screen = open(ResetPasswordActivity.class, reset);

        Dialog answer = resetPassword(screen, "demo@example.com");
        assertTrue(text(answer).contains(screen.getString(R.string.resetPasswordSuccess)));
        assertTrue(click(answer.getWindow().getDecorView(), screen.getString(R.string.resetPasswordSuccessButton)));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void resetPasswordShowsEachOtherAnswer() throws Exception {
        // Calls the server's Facebook login directly with this address, so the account exists as a
        // Facebook user before its password reset is tried.
        HttpURLConnection facebookUser = (HttpURLConnection) new URL(server.baseUrl() + "/drupal/restws/facebooklogin").openConnection();
        facebookUser.setRequestProperty("FACEBOOK-EMAIL", "fay@example.com");
        assertEquals(200, facebookUser.getResponseCode());
        home();
        ResetPasswordActivity screen = open(ResetPasswordActivity.class, new Intent(RuntimeEnvironment.getApplication(), ResetPasswordActivity.class));

        // Each row pairs an address with the message its reset must show: unknown account,
        // Facebook user, and malformed address.
        for (String[] answer : new String[][]{{"nobody@example.com", screen.getString(R.string.resetPasswordEmailNotFound)},
                {"fay@example.com", screen.getString(R.string.resetPasswordFacebookUser)}, {"nobody", screen.getString(R.string.invalidEmail)}}) {
            Dialog shown = resetPassword(screen, answer[0]);
            assertTrue(answer[0], text(shown).contains(answer[1]));
            // Closing each dialog keeps the screen open for the next row, and it is still open
            // after all three.
            assertTrue(click(shown.getWindow().getDecorView(), screen.getString(R.string.DialogCloseButton)));
        }
        assertFalse(screen.isFinishing());
    }

    // Change the password from Settings; the new password is what the app sends from then on, after a new start too.
    @Test
    public void changePasswordFromSettings() throws Exception {
        HomeActivity home = home();
        loginFromDrawer(home);
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, openChangePassword(home));
        Dialog answer = changePassword(screen, "secret1", "secret2");
        assertTrue(text(answer), text(answer).contains(screen.getString(R.string.changePasswordSuccessMessage)));
        // The authorization switches to the new password at once, before the dialog is closed.
        assertEquals(LoginHelper.encodeCredentials("demo@example.com", "secret2"), ApplicationData.getInstance().getUserDetails().getAuthorization());
        assertTrue(click(answer.getWindow().getDecorView(), screen.getString(R.string.close)));
        assertTrue(screen.isFinishing());
        // After a new process the stored credentials carry the new password, so the encrypted
        // value under "pass" was updated too.
        newProcess();
        home();
        assertEquals(LoginHelper.encodeCredentials("demo@example.com", "secret2"), ApplicationData.getInstance().getUserDetails().getAuthorization());
    }

    @Test
    public void changePasswordRejectsWrongCurrentPasswordAndIsHiddenForGuests() throws Exception {
        HomeActivity home = home();
        // For a guest, Settings has no change-password entry, so openChangePassword returns null.
        assertNull(openChangePassword(home));
        loginFromDrawer(home);
        ChangePasswordActivity screen = open(ChangePasswordActivity.class, openChangePassword(home));
        assertTrue(text(changePassword(screen, "not-it", "secret2")).contains(screen.getString(R.string.changePasswordErrorWrongOldPassword)));
        // A refused change leaves the authorization on the old password.
        assertEquals(LoginHelper.encodeCredentials("demo@example.com", "secret1"), ApplicationData.getInstance().getUserDetails().getAuthorization());
    }

    // Log out from the drawer: confirm, LogoutActivity logs out and returns Home.
    @Test
    public void logoutFromDrawerReturnsHome() throws Exception {
        HomeActivity home = home();
        loginFromDrawer(home);
        HostSupport.tapDrawerItem(home, NavigationTarget.LogoutAction);
        // The confirmation dialog's button is found by its label and clicked, which starts
        // LogoutActivity.
        assertTrue(click(ShadowDialog.getLatestDialog().getWindow().getDecorView(), home.getString(R.string.base_logout_confirm)));
        Intent logout = HostSupport.nextStartedActivity(1);
        assertEquals(LogoutActivity.class.getName(), logout.getComponent().getClassName());
        LogoutActivity screen = open(LogoutActivity.class, logout);
        // LogoutActivity logs out and then starts Home, within a limit of 3.
        Intent next = HostSupport.nextStartedActivity(3);

        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
        assertFalse(ApplicationData.getInstance().getUserDetails().isLoggedInUser());
        assertEquals("", SharedPrefsHelper.getString("pass"));
        assertFalse(LoginHelper.loadCredentials().isLoggedIn());
        // back() pops the finishing LogoutActivity and restarts Home, whose drawer now offers
        // login again.
        back();
        assertTrue(hasDrawerItem(home, NavigationTarget.LoginActivity));
    }

    // ---------------------------------------------------------------- steps

    /** Launcher to Home, as the app starts. */
    private HomeActivity home() throws Exception {
        // The package manager's launch intent opens SplashActivity the way the launcher would.
        // Home must be the next activity it starts, within a limit of 20.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        open(SplashActivity.class, launch);
        Intent next = HostSupport.nextStartedActivity(20);
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        return open(HomeActivity.class, next);
    }

    /** Starts a screen the app opened, covering the top one (which pauses, then stops); only the launcher's and Home are a task's root. */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        // The covered screen is paused before the new one is built and stopped only after the new
        // one is set up, the order in which Android moves a covered activity.
        ActivityController<?> below = screens.isEmpty() ? null : screens.get(screens.size() - 1);
        if (below != null && !stopped.contains(below)) below.pause();
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        // Only SplashActivity and HomeActivity are marked as the root of their task.
        shadowOf(c.get()).setIsTaskRoot(type == SplashActivity.class || type == HomeActivity.class);
        c.setup();
        // stopped.add returns false for a controller that is already stopped, so it is never
        // stopped twice.
        if (below != null && stopped.add(below)) below.stop();
        screens.add(c);
        return c.get();
    }

    /** The finished screens on top close and the one below comes back. */
    private void back() {
        // Pops finished screens from the top but never the bottom one. A screen that is stopped is
        // only destroyed, and one that is not is paused and stopped first.
        while (screens.size() > 1 && screens.get(screens.size() - 1).get().isFinishing()) {
            ActivityController<?> top = screens.remove(screens.size() - 1);
            if (!stopped.remove(top)) top.pause().stop();
            top.destroy();
        }
        ActivityController<?> top = screens.get(screens.size() - 1);
        // The new top is restarted and resumed only if open() had stopped it.
        if (stopped.remove(top)) top.restart().resume();
    }

    private LoginActivity login(LoginActivity login, String email, String password) throws Exception {
        ((EditText) login.findViewById(R.id.login_email)).setText(email);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        // The attempt is over either when the screen finishes or when its progress bar is no
        // longer visible, whichever comes first, with a limit of 10.
        waitUntil(() -> login.isFinishing() || login.findViewById(R.id.login_progress_bar).getVisibility() != View.VISIBLE, 10);
        return login;
    }

    private void loginFromDrawer(HomeActivity home) throws Exception {
        HostSupport.tapDrawerItem(home, NavigationTarget.LoginActivity);
        LoginActivity login = login(open(LoginActivity.class, HostSupport.nextStartedActivity(1)), "demo@example.com", "secret1");
        // The login screen must finish within 5. back() then pops it and brings Home back before
        // the logged-in check.
        waitUntil(login::isFinishing, 5);
        back();
        assertTrue(ApplicationData.getInstance().getUserDetails().isLoggedInUser());
    }

    private RegistrationActivity register(RegistrationActivity screen, String email, String password, String confirm) {
        ((EditText) screen.findViewById(R.id.email_field)).setText(email);
        ((EditText) screen.findViewById(R.id.password_field)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password_field)).setText(confirm);
        screen.findViewById(R.id.register_button).performClick();
        return screen;
    }

    private Dialog resetPassword(ResetPasswordActivity screen, String email) throws Exception {
        ((EditText) screen.findViewById(R.id.emailEditText)).setText(email);
        return answer(screen.findViewById(R.id.resetPasswordButton));
    }

    private Dialog changePassword(ChangePasswordActivity screen, String current, String next) throws Exception {
        ((EditText) screen.findViewById(R.id.changePasswordOld)).setText(current);
        ((EditText) screen.findViewById(R.id.changePasswordNew)).setText(next);
        ((EditText) screen.findViewById(R.id.changePasswordConfirm)).setText(next);
        return answer(screen.findViewById(R.id.changePasswordSubmit));
    }

    /** Settings from the drawer, then its change-password entry; null when Settings has none. */
    private Intent openChangePassword(HomeActivity home) throws Exception {
        HostSupport.tapDrawerItem(home, NavigationTarget.SettingsActivity);
        SettingsActivity settings = open(SettingsActivity.class, HostSupport.nextStartedActivity(1));
        idle(1);
        // Idling first lets the fragment be attached to settings_container before it is looked up.
        SettingsFragment2 fragment = (SettingsFragment2) settings.getSupportFragmentManager().findFragmentById(R.id.settings_container);
        Preference entry = fragment.findPreference(settings.getString(R.string.pref_change_password));
        // A missing entry means the change-password option is not offered.
        if (entry == null) return null;
        entry.performClick();
        Intent intent = HostSupport.nextStartedActivity(1);
        assertEquals(ChangePasswordActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** What the user service holds for demo@example.com. */
    private String userService(String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "/drupal" + path).openConnection();
        // Basic authentication with the demo account's original credentials, encoded as
        // user:password in Base64.
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString("demo@example.com:secret1".getBytes()));
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static boolean hasDrawerItem(Activity screen, NavigationTarget target) {
        ListView drawer = screen.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            // Items are matched by their ActivityEnum target, not by their label.
            if (((NavigationDrawerItem) drawer.getItemAtPosition(i)).ActivityEnum == target) return true;
        }
        return false;
    }

    /** The Graph request the app handed the Facebook SDK's executor (its AsyncTask's future holds the task). */
    private static GraphRequest graphRequest(List<Runnable> calls) throws Exception {
        // Exactly one queued call is expected, the Graph request.
        assertEquals(1, calls.size());
        // this$0 is the field an inner-class instance holds for its enclosing object. Reading it
        // from the queued Runnable gives the GraphRequestAsyncTask, whose first request is
        // returned.
        Field task = calls.get(0).getClass().getDeclaredField("this$0");
        task.setAccessible(true);
        return ((GraphRequestAsyncTask) task.get(calls.get(0))).getRequests().get(0);
    }

    /** The dialog the screen shows once the button is clicked (after the request ran, if one is sent). */
    private static Dialog answer(View button) throws Exception {
        // The dialog showing before the click is kept, so an older dialog cannot satisfy the wait.
        // The new one must also be showing.
        Dialog before = ShadowDialog.getLatestDialog();
        button.performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 10);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return dialog;
    }

    private static String text(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        // Walks the view tree depth-first and appends only visible TextViews, each followed by a
        // newline.
        if (v instanceof TextView && v.isShown()) out.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }

    private static boolean click(View root, String label) {
        // The label is matched ignoring case. A match whose performClick returns false lets the
        // search go on through later siblings.
        if (root instanceof TextView && root.isShown() && label.equalsIgnoreCase(((TextView) root).getText().toString())) return root.performClick();
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) if (click(((ViewGroup) root).getChildAt(i), label)) return true;
        }
        return false;
    }
}
