/*
 * Runs login and logout for username/password accounts and Facebook accounts. It keeps credentials
 * in shared preferences and tells registered observers when the login state changes. Each public
 * entry point wraps its work in a GuardedTask and passes it to runGuarded. A serialized task is
 * posted to the data manager, which stays blocked until finishLogin or finishTask opens the task's
 * ConditionVariable. The LoginTask held in currentLogin receives results from requests started
 * through the activity's TaskFragment under the numeric keys 200 to 204. fragmentResolver and
 * tryResumeLogin reconnect those keys to currentLogin when the activity is recreated.
 */
package com.elmerel.common.modules;

import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import app.R;
import app.config.AppConfig;
import app.config.ServiceStatus;
import app.config.ValidationResult;
import app.contracts.Observable2;
import app.contracts.Observer2;
import app.contracts.Presenter;
import app.account.ui.TaskFragment;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.application.BritannicaAppliction;
import com.elmerel.common.models.FacebookDetails;
import com.elmerel.common.models.Language;
import com.elmerel.common.models.UserDetails;
import com.elmerel.common.models.WordListsMetaDataModel;
import com.elmerel.common.utilities.DesCipher;
import com.elmerel.common.utilities.ImmediateHandler;
import com.elmerel.common.utilities.Utilities;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class LoginHelper {

    /**
     * Set when the class loads, from stored credentials: true if the Facebook flag is stored or
     * the stored user name is non-empty. It is read and written only through the synchronized
     * isLoggedIn and setLoggedIn.
     */
    private static boolean loggedIn = loadCredentials().isLoggedIn();
    /**
     * The serialized task most recently started by runGuarded. resumeLogin finishes whichever task
     * is stored here at that moment. It is assigned on the data manager's thread and read without
     * a lock.
     */
    private static GuardedTask pendingTask;

    /**
     * Stored when a Facebook profile cannot be turned into FacebookDetails. takePendingCallback
     * hands it out once, for request code -999.
     */
    private static FacebookTokenTracker.LogoutCallback pendingLogoutCallback;
    /**
     * A unit of work for runGuarded. cancelled is read and written only through synchronized
     * accessors. done is set after a non-serialized execute returns, or by finishTask. ready
     * exists only while a serialized run is waiting.
     */
    public abstract static class GuardedTask {
        private boolean cancelled;
        public boolean done;
        private ConditionVariable ready;

        public synchronized boolean isCancelled() {
            return cancelled;
        }

        public abstract void execute();

        public synchronized void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }
    /**
     * runGuarded sends every task through this handler, which is bound to the main looper, so
     * execute bodies run on the main thread.
     */
    private static ImmediateHandler mainThreadHandler = new ImmediateHandler(Looper.getMainLooper());
    public static synchronized boolean isLoggedIn() {
        return loggedIn;
    }
    /**
     * True while a serialized login step (see runGuarded) has started and not yet finished.
     */
    public static boolean isLoginInProgress() {
        // Copied to a local first, so all three checks test the same task even if pendingTask is
        // replaced in the meantime.
        GuardedTask task = pendingTask;
        return task != null && !task.done && !task.isCancelled();
    }
    /**
     * Handles the first access-token change it sees. A new token starts a profile fetch and a
     * Facebook login. A null token clears the local Facebook session. In both cases tracking then
     * stops. tokenHandled makes any later callback only stop tracking again.
     */
    public static class FacebookTokenTracker extends AccessTokenTracker {

        public boolean tokenHandled = false;
        private int requestCode;
        /**
         * Returned through takePendingCallback(-999). Any call to setActive, true or false, shows
         * the facebookLoginFailed message on the listener registered for this tracker's request
         * code. showMessage does nothing.
         */
        public class LogoutCallback implements Presenter {
            @Override
            public void setActive(boolean active) {
                activity.getRequestListener(requestCode).showMessage(activity.getString(R.string.facebookLoginFailed));
            }

            @Override
            public void showMessage(String errorMessage) {
            }

        }

        /**
         * Requests the "me" profile with the fields id, first_name, last_name and email. The
         * request runs asynchronously. A null profile reports a result: the noConnection text when
         * offline, otherwise an empty message. If the profile converts to FacebookDetails, a
         * Facebook LoginTask is created and a FacebookLoginRequest is started. If it does not
         * convert, for example because the email is missing, the user is logged out under code
         * -999.
         */
        private void fetchProfile(final AccessToken token) {
            GraphRequest request = GraphRequest.newMeRequest(token, new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(final JSONObject object, GraphResponse response) {
                    if (object != null) {
                        // The state is cleared before the login request starts. It is set to true
                        // again only on a successful path, such as showResult.
                        setLoggedIn(false);
                        final FacebookDetails facebookDetails = buildFacebookDetails(object, token);
                        if (facebookDetails != null) {
                            // currentLogin is set before the request starts, so the task fragment
                            // can route the request's update to this LoginTask. Its onUpdate reads
                            // newUser from FacebookLoginRequest sources.
                            currentLogin = new LoginTask(activity, true, object, requestCode);
                            final FacebookLoginRequest loginRequest = new FacebookLoginRequest(null, facebookDetails);
                            activity.getTaskFragment().startTask(activity, loginRequest, false, true, new Runnable() {
                                @Override
                                public void run() {
                                    Log.d("devtrace2", "facebookDrupalLoginTask.StartTask(); ");
                                    loginRequest.start();
                                }
                            });
                        } else {
                            // -999 is the only code takePendingCallback answers, so the activity
                            // can fetch this callback when the logout reports back.
                            LoginHelper.pendingLogoutCallback = new LogoutCallback();
                            logoutFacebook(activity, -999, false);
                        }

                    } else {
                        // showResult decides success from the stored user details, not from this
                        // message. The empty string therefore only means no message is shown when
                        // connected.
                        LoginTask.showResult(!Utilities.isConnected() ? activity.getString(R.string.noConnection) : "", activity.getRequestListener(requestCode));
                    }
                }
            });
            Bundle parameters = new Bundle();
            parameters.putString("fields", "id,first_name,last_name,email");
            request.setParameters(parameters);
            request.executeAsync();
        }

        /**
         * Clears the stored Facebook flag and the current authorization, then notifies login
         * observers. setActive(false) and finishLogin run only when a listener is registered for
         * requestCode. finishLogin is what releases a waiting serialized task.
         */
        private void logoutFromFacebook() {
            SharedPrefsHelper.putBoolean("PREF_FACEBOOK_LOGGEDIN", false);
            ApplicationData.getInstance().getUserDetails().ClearAuthorization();

            LoginHelper.loginObservable.setLoggedIn(false);
            Presenter listener = activity.getRequestListener(requestCode);
            if (listener != null) {
                listener.setActive(false);
                LoginHelper.finishLogin();
            }
        }

        private BaseFacebookActivity activity;


        public FacebookTokenTracker(BaseFacebookActivity activity, int requestCode) {
            this.activity = activity;
            this.requestCode = requestCode;
        }

        /**
         * Lets a recreated activity take over the tracker, so later callbacks reach live views.
         */
        public synchronized void setActivity(BaseFacebookActivity activity) {
            this.activity = activity;
        }

        @Override
        protected synchronized void onCurrentAccessTokenChanged(AccessToken oldAccessToken, final AccessToken newAccessToken) {
            runGuarded(new GuardedTask() {
                @Override
                public void execute() {
                    if (tokenHandled)
                    {
                        stopTracking();
                        return;
                    }
                    if (newAccessToken != null) {
                        fetchProfile(newAccessToken);
                    } else {
                        logoutFromFacebook();
                    }
                    stopTracking();
                    tokenHandled = true;
                }
            }, false);
        }

    }

    /**
     * Builds the display name as first_name + " " + last_name. For example, "Ann" and "Lee" give
     * "Ann Lee". Returns null when the email field is missing, which is logged and returned at
     * once. Also returns null when any other field is missing, which the outer catch handles. The
     * token may be null, as in saveLoginData.
     */
    private static FacebookDetails buildFacebookDetails(JSONObject object, AccessToken token) {
        FacebookDetails facebookDetails = null;
        try {
            //Get facebook data from login
            String name = object.getString("first_name") + " " + object.getString("last_name");
            String facebookID = object.getString("id");
            String mail;
            try {
                mail = object.getString("email");
            } catch (Exception exx) {
                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), exx);
                return null;
            }
            facebookDetails = new FacebookDetails(null, mail, name, facebookID, token);
        } catch (Exception ex) {
            AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
            Log.d(TAG, "Exception on SaveLoginDataToDevice. exception='" + ex.toString() + "'");
        }
        return facebookDetails;
    }

    /**
     * Only request code -999 yields a callback. The field is cleared on read, so the same callback
     * is never delivered twice. Every other code gets null.
     */
    public static Presenter takePendingCallback(int requestCode) {
        if (requestCode == -999) {
            FacebookTokenTracker.LogoutCallback log = pendingLogoutCallback;
            pendingLogoutCallback = null;
            return log;
        }
        return null;
    }


    /**
     * Serialized. Reloads stored credentials and creates a LoginTask with null login data. It goes
     * straight to loading word lists, without sending an authentication request.
     */
    public static void startLogin(final BaseFacebookActivity activity, final int requestCode) {
        runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                setLoggedIn(false);
                final LoginCredentials credentials = loadCredentials();
                currentLogin = new LoginTask(activity, credentials.facebookLoggedIn, null, requestCode);
                currentLogin.loadWordLists();
            }
        }, true);

    }

    /**
     * A non-serialized task runs execute and is marked done at once. A serialized task is posted
     * to the data manager. There, unless it is cancelled, it becomes pendingTask and gets a closed
     * ConditionVariable. Its execute is posted to the main thread, and the data manager's runnable
     * then blocks until the condition opens.
     */
    public static void runGuarded(final GuardedTask task, final boolean serialized) {
        mainThreadHandler.postImmediate(new Runnable() {
            @Override
            public void run() {
                if (serialized) {
                    // The worker thread stays blocked until finishTask() or a cancellation opens the task's condition
                    BritannicaAppliction.getDataManager().post(new Runnable() {
                        @Override
                        public void run() {
                            if (task.isCancelled()) {
                                return;
                            }
                            // pendingTask is set before execute is posted, so a finishLogin
                            // reached inside execute finds and releases this task.
                            pendingTask = task;
                            pendingTask.ready = new ConditionVariable(false);
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Cancellation is checked again on the main thread. Opening
                                    // the condition here lets the blocked runnable return without
                                    // running execute.
                                    if (task.isCancelled()) {
                                        task.ready.open();
                                    } else {
                                        task.execute();

                                    }
                                }
                            });
                            // The wait ends only through finishTask(pendingTask) or the
                            // cancellation branch above. Until then, this data-manager runnable
                            // does not return.
                            pendingTask.ready.block();
                        }
                    });
                } else {
                    task.execute();
                    task.done = true;
                }
            }
        });

    }

    private static void resumeLogin() {
        finishTask(pendingTask);
    }

    /**
     * Runs on the main thread as a non-serialized task. A null task is ignored. The task is marked
     * done, and its condition is opened if it exists. Non-serialized tasks never get one. Calling
     * open again on an open ConditionVariable has no further effect.
     */
    public static void finishTask(final GuardedTask task) {
        LoginHelper.runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                if (task == null) return;
                task.done = true;
                if (task.ready != null) {
                    task.ready.open();
                }
            }
        }, false);

    }

    /**
     * Writes the preference keys that loadFacebookCredentials reads back. The "user" key is shared
     * with password logins.
     */
    private static void saveFacebookDetails(final FacebookDetails facebookDetails) {
        SharedPrefsHelper.putString("user", facebookDetails.getUserName());
        SharedPrefsHelper.putString("facebookUserId", facebookDetails.getUserID());
        SharedPrefsHelper.putString("facebookRealUserName", facebookDetails.getRealUsername());
        SharedPrefsHelper.putString("facebookEmail", facebookDetails.getEMail());
        AnalyticsHelper.setUserProperty("MelingoLogin", facebookDetails.getEMail());
        AnalyticsHelper.setUserProperty("MelingoUserType", "FacebookUser");
    }


    /**
     * If the field sits in a TextInputLayout, its inline error is set or cleared, but only when
     * that layout is visible. Otherwise a failure appends the message plus a newline to the
     * message builder. The return value is the validity either way.
     */
    public static boolean validateField(EditText editorView, ValidationResult validationResult, StringBuilder message, Context c) {
        boolean result = (validationResult == ValidationResult.Valid);
        if (editorView.getParent() instanceof TextInputLayout) {
            final TextInputLayout textInputLayout = (TextInputLayout) editorView.getParent();
            if (textInputLayout.getVisibility() == View.VISIBLE) {
                if (result) {
                    textInputLayout.setError(null);
                    textInputLayout.setErrorEnabled(false);
                } else {
                    textInputLayout.setErrorEnabled(true);

                    textInputLayout.setError(getValidationMessage(validationResult, c));
                }
            }
        } else {
            if (!result)
                message.append(getValidationMessage(validationResult, c) + "\n");

        }
        return result;
    }

    public static synchronized void setLoggedIn(boolean state) {
        loggedIn = state;
    }

    /**
     * Serialized. The runnable runs on the main thread after currentLogin is set. Whatever it
     * starts must end in finishLogin, or the data manager stays blocked.
     */
    public static void startLoginFlow(final LoginTask loginTask, final Runnable runnable) {
        runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                currentLogin = loginTask;
                runnable.run();
            }
        }, true);

    }

    /**
     * Base64 of "username:password" with no line breaks, in the HTTP Basic format. For example,
     * "a" and "b" give "a:b", which encodes to "YTpi". The bytes use the platform default charset.
     */
    public static String encodeCredentials(String username, String password) {
        byte[] dataAuth = (username + ":" + password).getBytes();
        return Base64.encodeToString(dataAuth, Base64.NO_WRAP);
    }

    /**
     * Builds a snapshot through the Facebook constructor, so facebookLoggedIn is true and token
     * stays null.
     */
    private static LoginCredentials loadFacebookCredentials() {
        final Boolean remember_credentials = SharedPrefsHelper.getBooleanOrDefault("remember_credentials", true);
        final String username = SharedPrefsHelper.getStringOrDefault("user", "");
        final String realName = SharedPrefsHelper.getStringOrDefault("facebookRealUserName", "");
        final String email = SharedPrefsHelper.getStringOrDefault("facebookEmail", "");
        final String userId = SharedPrefsHelper.getStringOrDefault("facebookUserId", "");

        return new LoginCredentials(remember_credentials, username, realName, email, userId);

    }

    /**
     * If the Facebook flag is stored, the Facebook snapshot is returned. Otherwise the stored
     * password is decrypted and a Basic token is built from the user name and the decrypted
     * password. On this path, realName, email and userId stay null.
     */
    public static LoginCredentials loadCredentials() {
        final boolean facebookLoggedIn = SharedPrefsHelper.getBooleanOrDefault("PREF_FACEBOOK_LOGGEDIN", false);
        if (facebookLoggedIn)
            return loadFacebookCredentials();
        final Boolean remember_credentials = SharedPrefsHelper.getBooleanOrDefault("remember_credentials", true);
        final String username = SharedPrefsHelper.getStringOrDefault("user", "");
        final String password = SharedPrefsHelper.getStringOrDefault("pass", "");
        final String decryptPass = DesCipher.decrypt(password);
        final String Token = LoginHelper.encodeCredentials(username, decryptPass);
        return new LoginCredentials(remember_credentials, username, password, decryptPass, Token, facebookLoggedIn);
    }

    /**
     * Read-only snapshot of the stored login, used for the startup logged-in state and by
     * getLoggedInDetails.
     */
    public static class LoginCredentials {

        String userName;
        String token;
        String email;
        String realName;
        String userId;
        public boolean facebookLoggedIn;

        public LoginCredentials(Boolean remember_credentials, String username, String realNameValue, String emailValue, String userIdValue) {

            userName = username;
            email = emailValue;
            userId = userIdValue;
            realName = realNameValue;
            facebookLoggedIn = true;
        }

        public LoginCredentials(Boolean remember_credentials, String username, String password, String decryptPass, String token, boolean facebookLoggedIn) {
            userName = username;
            this.token = token;
            this.facebookLoggedIn = facebookLoggedIn;
        }

        public String getToken() {
            return token;
        }

        public String getEmail() {
            return email;
        }

        public String getRealName() {
            return realName;
        }

        public String getUserId() {
            return userId;
        }

        public String getUserName() {
            return userName;
        }

        /**
         * A Facebook snapshot always counts as logged in. Any other snapshot counts as logged in
         * only when the stored user name is non-empty.
         */
        public boolean isLoggedIn() {
            return facebookLoggedIn || !userName.equals("");
        }
    }

    /**
     * Does nothing when the user name is empty. Otherwise it stores the user name and password as
     * JSON for saveLoginData after success, and starts a BasicAuthRequest with the encoded token.
     * The key-203 result reaches loginResultListener through fragmentResolver. Exceptions are
     * logged and not rethrown.
     */
    public static void loginWithCredentials(final String userName, final String password, final BaseFacebookActivity activity, final int requestCode, final boolean serialized) {
        runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                try {
                    if (!"".equals(userName)) {

                        final String Token = LoginHelper.encodeCredentials(userName, password);
                        JSONObject userData = new JSONObject();
                        userData.put("user", userName);
                        userData.put("pass", password);
                        setLoggedIn(false);
                        currentLogin = new LoginTask(activity, false, userData, requestCode);
                        final BasicAuthRequest request = new BasicAuthRequest(Token, null, activity);
                        activity.getTaskFragment().startTask(activity, request, false, true, new Runnable() {
                            @Override
                            public void run() {
                                request.start();
                            }
                        });
                    }
                } catch (Exception ex) {
                    AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
                    Log.e(TAG, ex.toString());
                }
            }
        }, serialized);
    }

    public static void loginWithFacebook(final BaseFacebookActivity activity, final int requestCode, final boolean serialized) {
        runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                setLoggedIn(false);
                // A callback manager is registered for requestCode before the SDK login starts,
                // and only the email read permission is requested.
                activity.createCallbackManager(requestCode, true);
                LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("email"));
            }
        }, serialized);
    }

    /**
     * Serialized. The Facebook path is taken when an SDK access token exists or the stored user
     * details are marked as a Facebook user. Otherwise the authorization and the stored user name
     * and password are cleared. The listener, the observer notification and finishLogin run only
     * when a listener exists for requestCode.
     */
    public static void logout(final BaseFacebookActivity activity, final int requestCode) {
        runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                if (AccessToken.getCurrentAccessToken() != null || (ApplicationData.getInstance().getUserDetails().isFaceBookUser)) {
                    LoginHelper.logoutFacebook(activity, requestCode, false);
                    SharedPrefsHelper.putBoolean("PREF_FACEBOOK_LOGGEDIN_ONCE", true);

                } else {
                    try {
                        AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.userManagement, AnalyticsTracker.EventNames.userManagementAction, AnalyticsTracker.ActionNames.logoutUserRegular);
                        ApplicationData.getInstance().getUserDetails().ClearAuthorization();
                        SharedPrefsHelper.putString("user", "");
                        SharedPrefsHelper.putString("pass", "");

                        Presenter listener = activity.getRequestListener(requestCode);

                        if (listener != null) {
                            LoginHelper.loginObservable.setLoggedIn(false);
                            listener.setActive(false);
                            LoginHelper.finishLogin();
                        }
                    } catch (Exception ex) {
                        AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
                        Log.d(TAG, "Exception on LogoutCurrentUser. exception='" + ex.toString() + "'");
                    }
                }
            }
        }, true);
    }


    /**
     * With a live access token, the SDK logout runs after a callback manager is registered.
     * Without one, a fresh tracker is called directly with a null token, which runs
     * logoutFromFacebook at once.
     */
    public static void logoutFacebook(final BaseFacebookActivity activity, final int requestCode, boolean serialized) {
        runGuarded(new GuardedTask() {
            @Override
            public void execute() {
                try {
                    if (AccessToken.getCurrentAccessToken() != null) {
                        activity.createCallbackManager(requestCode, false);
                        LoginManager.getInstance().logOut();

                    } else {
                        FacebookTokenTracker tokenTracker = new FacebookTokenTracker(activity, requestCode);
                        tokenTracker.onCurrentAccessTokenChanged(null, null);
                    }
                } catch (Exception exx) {
                    AnalyticsTracker.logException(BritannicaAppliction.getInstance(), exx);
                    Log.e("LogoutFacebookUser", Utilities.stackTraceString(exx));
                }
            }
        }, serialized);
    }

    /**
     * Turns a login result into text. LoginResult2 with SUCCESS gives the literal "SUCCESS", and
     * PAGE_NOT_FOUND gives the literal "PAGE_NOT_FOUND". FORBIDDEN and NETOWRK_UNAVAILABLE give
     * their resource strings. An Integer 503 or 403 maps to a resource, and any other integer
     * gives the generic error. An Exception whose message is "forbidden", or a no-internet
     * Exception, maps to a resource. Everything else gives the generic error.
     */
    public static String describeLoginError(Object result, Context context) {

        String message = context.getString(R.string.loginGenericError);
        int id = R.string.loginGenericError;
        if (result instanceof LoginResult2) {
            LoginResult2 loginResult = (LoginResult2) result;
            switch (loginResult.getStatus()) {
                case SUCCESS:
                    Log.d(TAG, "login success.");
                    return "SUCCESS";
                case FORBIDDEN:
                    Log.d(TAG, "login failed.");
                    id = R.string.loginForbidden;
                    break;
                case PAGE_NOT_FOUND:
                    Log.d(TAG, "login failed.");
                    return "PAGE_NOT_FOUND";
                case SERVICE_UNAVAILABLE:
                    Log.d(TAG, "service unavailable");
                    return context.getString(R.string.loginGenericError);
                case NETOWRK_UNAVAILABLE:
                    Log.d(TAG, "netword unavailable");
                    id = R.string.networkUnavailable;
                    break;
                case GENERIC_ERROR:
                    Log.d(TAG, "generic error");
                    return context.getString(R.string.loginGenericError);


            }
        } else if (result instanceof Integer) {
            int code = (Integer) result;
            switch (code) {
                case 503:
                    id = R.string.serviceUnavailable;
                    break;
                case 403:
                    id = R.string.loginForbidden;
                    break;
                default:
                    return context.getString(R.string.loginGenericError);

            }
        } else if (result instanceof Exception && "forbidden".equals(((Exception) result).getMessage())) {
            id = R.string.loginForbidden;
        } else if (result instanceof Exception && BaseRequestTask.isNoInternetError((Exception) result)) {
            // The Spanish network message is used when the app's local language is Spanish.
            id = AppConfig.localLanguage == Language.Spanish ? R.string.networkUnavailableSpanish : R.string.networkUnavailable;
        }
        message = context.getString(id);
        return message;
    }

    /**
     * Maps a message back to a status. A null or empty message gives FORBIDDEN. The
     * serviceUnavailable text gives SERVICE_UNAVAILABLE, the loginForbidden text stays FORBIDDEN,
     * and the generic error text gives GENERIC_ERROR. Any other non-empty text gives SUCCESS. Only
     * the status is kept.
     */
    public static LoginResult2 toLoginResult(String message, Context context) {
        ServiceStatus status = ServiceStatus.FORBIDDEN;
        if (message != null && message.length() > 0) {
            if (message.equals(context.getString(R.string.serviceUnavailable))) {
                status = ServiceStatus.SERVICE_UNAVAILABLE;
            } else if (!message.equals(context.getString(R.string.loginForbidden))) {
                status = message.equals(context.getString(R.string.loginGenericError)) ? ServiceStatus.GENERIC_ERROR : ServiceStatus.SUCCESS;
            }
        }
        return new LoginResult2(status, message);

    }

    public static class LoginResult2 {
        ServiceStatus status;

        public LoginResult2(ServiceStatus status, String errorMessage) {

            this.status = status;
        }

        public ServiceStatus getStatus() {
            return status;
        }
    }

    /**
     * Holds one login attempt: the activity, whether it is a Facebook login, the raw login JSON,
     * and the request code used to find the listener. Its listeners and its own onUpdate drive the
     * chain from authentication, to saving data, to loading word lists.
     */
    public static class LoginTask implements Observer2 {

        BaseFacebookActivity activity;
        boolean facebookLogin;
        JSONObject loginData;
        int requestCode;
        boolean postRegistration;

        public LoginTask(BaseFacebookActivity activity, boolean facebookLogin, JSONObject jsonObject, int requestCode) {
            this(activity, facebookLogin, jsonObject, requestCode, false);
        }

        public LoginTask(BaseFacebookActivity activity, boolean facebookLogin, JSONObject jsonObject, int requestCode, boolean postRegistration) {
            this.activity = activity;
            this.facebookLogin = facebookLogin;
            this.loginData = jsonObject;
            this.requestCode = requestCode;
            this.postRegistration = postRegistration;

        }

        /**
         * Success is decided by whether the stored user details are logged in, not by
         * errorMessage. On success, the flag, the listener and the observers are updated. On
         * failure, the message is shown. finishLogin runs in both cases and releases any waiting
         * serialized task.
         */
        public static void showResult(final String errorMessage, final Presenter listener) {
            LoginHelper.runGuarded(new GuardedTask() {
                @Override
                public void execute() {
                    if (ApplicationData.getInstance().getUserDetails().isLoggedInUser()) {
                        setLoggedIn(true);
                        if (listener != null) {
                            listener.setActive(true);
                        }
                        LoginHelper.loginObservable.setLoggedIn(true);
                    } else if (listener != null) {
                        listener.showMessage(errorMessage);
                    }
                    LoginHelper.finishLogin();
                }
            }, false);
        }

        /**
         * Starts the word-list metadata load for the "user" type under key 201. The result goes to
         * wordListListener.
         */
        private void loadWordLists() {
            final Observable2 metadataLoader = WordListFactory.createListLoader(wordListListener, 201, "user", null);

            activity.getTaskFragment().startTask(activity, metadataLoader, false, true, new Runnable() {
                @Override
                public void run() {
                    metadataLoader.start();
                }
            });
        }

        /**
         * Key 201 with a non-empty list starts a WordListCreateTask under key 202 for the first
         * "user" list. Key 202 replaces the personal word IDs, activates the listener, finishes
         * the login and notifies observers. Any other update, such as 201 with an empty list, is
         * ignored.
         */
        Observer2 wordListListener = new Observer2() {
            @Override
            public void onUpdate(Observable2 source) {
                if (handleError(source)) return;

                if (source.getLastUpdated() == 201 && source.getData() != null && (source.getData() instanceof List) && ((List) source.getData()).size() > 0) {

                    List<WordListsMetaDataModel> wordLists = (List<WordListsMetaDataModel>) source.getData();
                    int i = 0;
                    WordListsMetaDataModel wordList;
                    // The earlier size check means element 0 always exists. If no list has type
                    // "user", the loop stops at the last element and uses it. For example, the
                    // types ["a","user","b"] stop at index 1.
                    do {
                        wordList = ((List<WordListsMetaDataModel>) source.getData()).get(i++);
                    }
                    while (!wordList.type.equals("user") && i < wordLists.size());
                    final Observable2 quizTask = new WordListCreateTask(wordList, this, 202, true, true, null);
                    activity.getTaskFragment().startTask(activity, quizTask, false, true, new Runnable() {
                        @Override
                        public void run() {
                            quizTask.start();
                        }
                    });
                } else if (source.getLastUpdated() == 202 && source instanceof WordListQuizTask) {
                    List<Integer> personalWordIds = new ArrayList<Integer>();

                    UserDetails user = ApplicationData.getInstance().getUserDetails();

                    for (Integer id : ((WordListCreateTask) source).wordIds) {
                        personalWordIds.add(id);
                    }
                    user.onlyClearPersonalList();
                    user.putPersonalWordIds(personalWordIds);

                    setLoggedIn(false);
                    Presenter listener = activity.getRequestListener(requestCode);
                    if (listener != null) {
                        listener.setActive(true);
                    }
                    LoginHelper.finishLogin();
                    LoginHelper.loginObservable.setLoggedIn(true);
                }
            }
        };

        /**
         * Runs after a favorite toggle (code 100) or an add-to-list request (key 204), and goes on
         * to load word lists unless the source reports an error.
         */
        Observer2 wordListsFallbackListener = new Observer2() {
            @Override
            public void onUpdate(Observable2 source) {
                if (!handleError(source))
                    loadWordLists();
            }
        };

        /**
         * A null source is never treated as an error, which lets loginResultListener call
         * onUpdate(null). An empty source reports noConnection if it is still loading, and
         * requestFailed otherwise. It returns true so callers stop.
         */
        private boolean handleError(Observable2 source) {
            if (source != null && source.isEmpty()) {
                showResult(source.isLoading() ? activity.getString(R.string.noConnection) : activity.getString(R.string.requestFailed), activity.getRequestListener(requestCode));
                return true;
            }
            return false;
        }

        /**
         * Handles the key-203 BasicAuthRequest. Only a LoginResult2 with SUCCESS continues into
         * onUpdate(null). Any other result shows describeLoginError's text, so an Integer 403
         * shows the loginForbidden string.
         */
        Observer2 loginResultListener = new Observer2() {
            @Override
            public void onUpdate(Observable2 source) {
                BasicAuthRequest request = (BasicAuthRequest) source;

                Object resultObject = request.result;


                String message = describeLoginError(resultObject, activity);


                if (resultObject instanceof LoginResult2 && ((LoginResult2) resultObject).getStatus() == ServiceStatus.SUCCESS) {
                    LoginTask.this.onUpdate(null);

                } else {
                    showResult(message, activity.getRequestListener(requestCode));
                }
            }
        };

        /**
         * Saves the login data first, then picks one of three follow-ups. A login popup set to
         * autoplay toggles that word as a favorite. An activity not opened from the translation
         * teaser loads word lists. Teaser launches add the previous translations to the "lookups"
         * list under key 204. Both the favorite and key-204 paths continue in
         * wordListsFallbackListener.
         */
        @Override
        public void onUpdate(Observable2 source) {
            if (handleError(source)) return;
            if (source instanceof FacebookLoginRequest) {
                // For a Facebook login, the request reports whether the account is new. This flag
                // controls the newsletter signup and the post-registration dialog.
                postRegistration = ((FacebookLoginRequest) source).newUser;
            }
            AnalyticsHelper.logEvent("LoggedIn", null);

            LoginHelper.saveLoginData(facebookLogin, loginData, postRegistration);
            final SaveWordToListTask.LoginPopupData loginPopupData = SaveWordToListTask.getLoginPopupData(activity);
            if (loginPopupData != null && loginPopupData.autoPlay) {
                int wordId = loginPopupData.wordId;
                FavoriteToggler.toggleFavoriteWithCallback(null, wordId, activity, loginPopupData.word, wordListsFallbackListener, 100);
            } else if (activity == null || activity.getIntent().getExtras() == null
                    || !activity.getIntent().getExtras().containsKey("EXTREA_CALLED_FROM_MY_TRANSLATION_TEASER")) {
                loadWordLists();
            } else {
                if (postRegistration) {
                    String keyTeaser = activity.getIntent().getExtras().getString("EXTREA_MY_TRANSLATION_TEASER_TITLE", "");
                    AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.TEASER, AnalyticsTracker.EventNames.rememberTeaserRegisterComplete, keyTeaser);
                }
                final AddIdsToPrivateListRequest task = new AddIdsToPrivateListRequest("lookups", ApplicationData.getInstance().getPreviousTranslations(), wordListsFallbackListener, 204);
                activity.getTaskFragment().startTask(activity, task, false, true, new Runnable() {
                    @Override
                    public void run() {
                        task.start();
                    }
                });

            }

            // Set after the follow-up has been started, so the dialog flag holds for a new
            // registration whichever branch ran.
            if (postRegistration)
                ApplicationData.getInstance().shouldShowPostRegDialog = true;
        }
    }

    /**
     * Valid only for non-empty text that the server-supplied regex matches as a whole, because
     * String.matches needs a full match.
     */
    public static ValidationResult validateEmail(String text) {
        final ValidationResult ValidatonError = ValidationResult.MailNotValid;

        String validationRegex = BritannicaAppliction.getInstance().serverSettings.Config_Users_REGEX_EMAIL_VALIDATION;
        return text.length() > 0 && text.matches(validationRegex) ? ValidationResult.Valid : ValidatonError;
    }

    /**
     * The only check is that the password is non-empty. Any length of 1 or more is Valid.
     */
    public static ValidationResult validatePassword(String text) {

        final ValidationResult ValidatonError = ValidationResult.PasswordEmpty;
        return text.length() > 0 ? ValidationResult.Valid : ValidatonError;
    }

    /**
     * Releases the currently pending serialized task through finishTask.
     */
    static void finishLogin() {
        resumeLogin();
    }

    /**
     * For a Facebook login with profile JSON, user details are rebuilt with a null token, saved,
     * and the Facebook flags are stored. When registerNewsLetter is set, the user is signed up
     * with the configured list ID, or -1 if the stored preference is false. Otherwise the user
     * name and password are saved, with the password encrypted. Null JSON, as from startLogin,
     * leaves stored data untouched.
     */
    public static void saveLoginData(Boolean facebookLogin, JSONObject loginDetailsObject, boolean registerNewsLetter) {
        AnalyticsHelper.setRegisteredTopic(true);
        if (facebookLogin && loginDetailsObject != null) {
            final FacebookDetails facebookDetails = buildFacebookDetails(loginDetailsObject, null);
            ApplicationData.getInstance().setUserDetails(facebookDetails, true);
            saveFacebookDetails(facebookDetails);
            AnalyticsTracker.sendEvent(AnalyticsTracker.ScreenNames.userManagement, AnalyticsTracker.EventNames.registerOrLoginFacebook, AnalyticsTracker.ActionNames.registerOrLoginFacebookUserName + ApplicationData.getInstance().getUserDetails().getRealUsername());
            if (registerNewsLetter) {
                int listId = SharedPrefsHelper.getBooleanOrDefault("PREF_FACEBOOK_REGISTRATION_NEWSLETTER", true) ? AppConfig.wordOfTheDayMailListGroupId : -1;
                final NewsletterSignupTask nl = new NewsletterSignupTask(null, 0, listId, facebookDetails.getEMail(), facebookDetails.getRealUsername());
                nl.start();
            }
            SharedPrefsHelper.putBoolean("PREF_FACEBOOK_LOGGEDIN", true);
            SharedPrefsHelper.putBoolean("PREF_FACEBOOK_LOGGEDIN_ONCE", true);


        } else if (loginDetailsObject != null) {
            try {
                String user = loginDetailsObject.getString("user");
                String password = loginDetailsObject.getString("pass");
                saveUserDetails(user, password, true);
                SharedPrefsHelper.putString("user", user);
                SharedPrefsHelper.putString("pass", DesCipher.encrypt(password));
                SharedPrefsHelper.putBoolean("remember_credentials", true);

                AnalyticsHelper.setUserProperty("MelingoLogin", user);
                AnalyticsHelper.setUserProperty("MelingoUserType", "MelingoUser");
            } catch (Exception ex) {
                AnalyticsTracker.logException(BritannicaAppliction.getInstance(), ex);
                Log.d(TAG, "Exception on SaveLoginDataToDevice. exception='" + ex.toString() + "'");
            }
        }
    }

    private static LoginObservable loginObservable = new LoginObservable();

    /**
     * Keeps its own copy of the login state, separate from LoginHelper.loggedIn. Observers are
     * notified only when the value actually changes. setChanged must come first, because
     * java.util.Observable sends nothing without it.
     */
    private static class LoginObservable extends Observable {
        boolean loggedIn = loadCredentials().isLoggedIn();

        public synchronized void setLoggedIn(boolean newState) {
            boolean oldState = loggedIn;
            loggedIn = newState;
            if (newState != oldState) {
                setChanged();
                notifyObservers("LOGIN_OBSERVABLE_TAG");
            }
        }
    }

    public static void addLoginObserver(Observer observer) {
        loginObservable.addObserver(observer);
    }

    public static void removeLoginObserver(Observer observer) {
        loginObservable.deleteObserver(observer);
    }

    /**
     * A null context falls back to the application instance. Values not handled by the switch keep
     * the generic validationError text.
     */
    public static String getValidationMessage(ValidationResult validationResult, Context context) {

        int resId = R.string.validationError;
        if (context == null) {
            context = BritannicaAppliction.getInstance();
        }

        switch (validationResult) {
            case FieldIsEmpty:
                resId = R.string.fieldIsEmpty;
                break;
            case MailNotValid:
                resId = R.string.mailNotValid;
                break;
            case PasswordTooShort:
            case PassConfirmFieldLessThanMinimum:
                resId = R.string.passwordTooShort;
                break;
            case PasswordEmpty:
                resId = R.string.passwordEmpty;
                break;
            case PassDifferentThanConfirm:
                resId = R.string.passwordsDifferent;
                break;

        }
        return context.getString(resId);
    }

    /**
     * Stores user details carrying the Basic token built from the plain password.
     */
    private static void saveUserDetails(String username, String password, boolean makeDefault) {
        String token = encodeCredentials(username, password);
        UserDetails details = new UserDetails(username, "", token);
        ApplicationData.getInstance().setUserDetails(details, makeDefault);
    }

    /**
     * The login attempt that fragmentResolver and tryResumeLogin hand results to. It is replaced
     * each time a new attempt starts.
     */
    private static LoginTask currentLogin;
    public static String TAG = "LoginHelper";

    /**
     * Returns null when no login is stored. Otherwise it logs a "LoggedIn" event on every call and
     * returns Facebook or regular details built from the snapshot.
     */
    public static UserDetails getLoggedInDetails() {
        final LoginCredentials loginCredentials = loadCredentials();
        if (loginCredentials.isLoggedIn()) {
            AnalyticsHelper.logEvent("LoggedIn", null);

            if (loginCredentials.facebookLoggedIn) {
                FacebookDetails result = new FacebookDetails(loginCredentials);
                return result;
            }
            return new UserDetails(loginCredentials);
        }
        return null;
    }

    /**
     * Routes task results back to currentLogin by key: 203 to loginResultListener, 200 to the
     * LoginTask itself, 201 and 202 to wordListListener, and 204 to wordListsFallbackListener. Any
     * other key, or no current login, gives null. The activity is updated to the fragment's
     * current one when it has one.
     */
    public static TaskFragment.ClientFactory fragmentResolver = new TaskFragment.ClientFactory() {
        @Override
        public Observer2 createClient(TaskFragment taskFragment, long keyId) {
            if (currentLogin == null) return null;
            BaseFacebookActivity activity = (BaseFacebookActivity) taskFragment.getActivity();
            currentLogin.activity = activity == null ? currentLogin.activity : activity;
            if (keyId == 203)
                return currentLogin.loginResultListener;


            if (keyId == 200)
                return currentLogin;

            if (keyId == 202 || keyId == 201)
                return currentLogin.wordListListener;
            if (keyId == 204)
                return currentLogin.wordListsFallbackListener;
            return null;
        }
    };

    /**
     * Returns false when no login is in progress. Otherwise it tries to reattach keys 203, 200,
     * 201 and 202 in that order, stops at the first success, and returns whether any attached.
     */
    public static boolean tryResumeLogin(BaseFacebookActivity activity,
                                         Runnable restartCallback) {
        if (LoginHelper.currentLogin == null)
            return false;

        return activity.getTaskFragment().attachTask(activity, 203, restartCallback)
                || activity.getTaskFragment().attachTask(activity, 200, restartCallback)
                || activity.getTaskFragment().attachTask(activity, 201, restartCallback)
                || activity.getTaskFragment().attachTask(activity, 202, restartCallback);
    }
}
