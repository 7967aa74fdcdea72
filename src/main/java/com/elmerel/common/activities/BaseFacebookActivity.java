/*
 * Runs a Facebook login flow whose state lives in a TaskFragment looked up by the tag
 * "task_fragment", so that state outlives a recreated activity. onCreate starts the SDK, attaches
 * or creates that fragment, rebinds the stored callback after recreation and resumes an
 * interrupted login. onStart then launches a login 200 ms later when loginPending and
 * requiresFacebookLogin() are both true. createCallbackManager stores a CallbackManager and token
 * tracker in the fragment's LoginState, and onActivityResult forwards results to that manager.
 * Cancel and error outcomes go through reportLoginResult to the Presenter that getRequestListener
 * picks for the stored request code.
 */
package com.elmerel.common.activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elmerel.common.modules.LoginHelper;
import com.elmerel.common.modules.FavoriteToggler;
import com.elmerel.common.utilities.Utilities;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import app.account.ui.TaskFragment;
import app.contracts.Observer2;
import app.contracts.Presenter;
import app.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public abstract class BaseFacebookActivity extends AppCompatActivity {

    /**
     * Static, so it is read once at class load and shared by every instance; onCreate only ANDs it
     * and onStart only clears it, so once false it stays false and the automatic login runs at
     * most once per process.
     */
    private static boolean loginPending = LoginHelper.isLoggedIn();
    private TaskFragment taskFragment;
    public boolean isPaused;
    /**
     * Returned for request code 100, the code onStart logs in with; both methods ignore their
     * argument, clear loginRequested and call onLoginFinished, so success and failure reach the
     * subclass the same way.
     */
    private Presenter resultCallback = new Presenter() {
        @Override
        public void setActive(boolean b) {
            taskFragment.progressTracker.loginRequested = false;
            onLoginFinished();
        }

        @Override
        public void showMessage(String text) {
            taskFragment.progressTracker.loginRequested = false;
            onLoginFinished();
        }
    };

    protected abstract void onLoginFinished();

    protected boolean requiresFacebookLogin() {
        return false;
    }

    protected abstract void startLogin();

    protected abstract boolean canContinue();

    protected abstract Class<? extends TaskFragment> getTaskFragmentClass();

    /**
     * Needs a public no-argument constructor; every reflective failure is printed and falls
     * through to the RuntimeException, so the method never returns null.
     */
    private final TaskFragment createTaskFragment(Class<? extends TaskFragment> taskFragmentClass) {
        try {
            Constructor<? extends TaskFragment> constructor = taskFragmentClass.getConstructor();
            return constructor.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }

        throw new RuntimeException("Unable to instantiate task fragment, make sure class name exists, is public, and has an empty constructor that is public");
    }

    /**
     * Reusing the fragment found by tag keeps login state across recreation; the field is set
     * before the asynchronous commit runs, so onCreate can read progressTracker at once.
     */
    private void attachTaskFragment() {
        FragmentManager fm = getSupportFragmentManager();
        taskFragment = (TaskFragment) fm.findFragmentByTag("task_fragment");
        if (taskFragment == null) {
            taskFragment = createTaskFragment(getTaskFragmentClass());
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(taskFragment, "task_fragment");
            transaction.commit();
        }
    }

    public TaskFragment getTaskFragment() {
        return taskFragment;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        attachTaskFragment();
        // callbackHolder is non-null only between createCallbackManager and clearCallback; after
        // recreation its tracker and callback still refer to the old activity, so they are rebound
        // here.
        if (savedInstanceState != null && taskFragment.progressTracker.callbackHolder != null) {
            restoreLoginCallback();
        }
        // Resumes when a login was in flight before recreation, or when setLoginFlag(true) was
        // called, even on a first creation.
        if ((savedInstanceState != null && taskFragment.progressTracker.loginRequested) || taskFragment.progressTracker.needsLogin) {
            LoginHelper.tryResumeLogin(this, null);
        }

        loginPending = loginPending && LoginHelper.isLoggedIn();

        // If canContinue() is false the activity finishes before onStart can launch a login;
        // otherwise loginRequested is set so a recreation before the result arrives resumes it
        // through the check above.
        if (loginPending && requiresFacebookLogin()) {
            if (!canContinue()) {
                finish();
                return;
            }
            taskFragment.progressTracker.loginRequested = true;
        }
    }

    /**
     * Acts only when tracking was enabled in createCallbackManager and a tracker exists;
     * tokenHandled makes each tracker report once. A cancel sends an empty message, while an error
     * sends the login-failed or no-connection text depending on Utilities.isConnected().
     */
    private void reportLoginResult(final boolean canceled) {
        if (taskFragment.progressTracker.trackingEnabled) {
            if (taskFragment.progressTracker.callbackHolder.tracker != null) {
                LoginHelper.GuardedTask task = new LoginHelper.GuardedTask() {
                    @Override
                    public void execute() {
                        LoginHelper.FacebookTokenTracker tokenTracker = taskFragment.progressTracker.callbackHolder.tracker;
                        if (tokenTracker.tokenHandled)
                            return;
                        tokenTracker.tokenHandled = true;
                        String msg;
                        if (canceled) {
                            msg = "";
                        } else {
                            msg = Utilities.isConnected() ? getString(R.string.error_login_failed) : getString(R.string.error_no_connection);
                        }
                        LoginHelper.LoginTask.showResult(msg, getRequestListener(taskFragment.progressTracker.requestCode));
                        tokenTracker.stopTracking();
                    }
                };
                LoginHelper.runGuarded(task, false);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isPaused = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        isPaused = false;
    }

    /**
     * Any exception from the stored manager is reported as a failure, not a cancel; super is
     * called in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            LoginState.CallbackHolder holder = taskFragment.progressTracker.callbackHolder;
            if (holder.manager != null) {
                holder.manager.onActivityResult(requestCode, resultCode, data);
            }
        } catch (Exception e) {
            reportLoginResult(false);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // loginPending is cleared first so the login starts only once; startLogin lets the
        // subclass prepare, and the 200 ms post then calls LoginHelper.startLogin with code 100,
        // which getRequestListener maps to resultCallback.
        if (loginPending && requiresFacebookLogin()) {
            loginPending = false;
            startLogin();
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    LoginHelper.startLogin(BaseFacebookActivity.this, 100);
                }
            }, 200);
        }
    }

    /**
     * Only cancel and error are reported from here, with onCancel passing true so the user sees an
     * empty message.
     */
    private void registerLoginCallback(CallbackManager manager) {
        LoginManager.getInstance().registerCallback(manager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
            }

            @Override
            public void onCancel() {
                reportLoginResult(true);
            }

            @Override
            public void onError(FacebookException error) {
                reportLoginResult(false);
            }
        });
    }

    public abstract ResultResolver createResultProvider();

    private void restoreLoginCallback() {
        taskFragment.progressTracker.callbackHolder.tracker.setActivity(this);
        registerLoginCallback(taskFragment.progressTracker.callbackHolder.manager);
    }

    /**
     * Stores the view in the task fragment under requestCode; it is dropped when no fragment is
     * attached.
     */
    public void registerListener(int requestCode, Presenter view) {
        if (getTaskFragment() != null) {
            getTaskFragment().putPendingResult(requestCode, view);
        }
    }

    /**
     * Replaces any earlier holder, binds a new tracker to this activity and requestCode, and
     * records the tracking flag and code that reportLoginResult later reads; synchronized with
     * clearCallback on this activity.
     */
    public synchronized CallbackManager createCallbackManager(int requestCode, boolean trackingEnabled) {
        clearCallback();
        CallbackManager manager = CallbackManager.Factory.create();
        LoginHelper.FacebookTokenTracker tokenTracker = new LoginHelper.FacebookTokenTracker(this, requestCode);
        taskFragment.progressTracker.callbackHolder = new LoginState.CallbackHolder(manager, tokenTracker);
        taskFragment.progressTracker.trackingEnabled = trackingEnabled;
        taskFragment.progressTracker.requestCode = requestCode;
        registerLoginCallback(manager);
        return manager;
    }

    public void setLoginFlag(boolean flag) {
        getTaskFragment().progressTracker.needsLogin = flag;
    }

    /**
     * release() stops the tracker and removes the holder from LoginState; the local reference's
     * fields are then nulled as well.
     */
    public synchronized void clearCallback() {
        LoginState.CallbackHolder callbackHolder = taskFragment.progressTracker.callbackHolder;
        if (callbackHolder != null && callbackHolder.manager != null) {
            taskFragment.progressTracker.release();
            callbackHolder.manager = null;
            callbackHolder.tracker = null;
        }
    }

    protected boolean isLoginInProgress() {
        return taskFragment.progressTracker.loginRequested;
    }

    /**
     * Lookup order: code 100 gives resultCallback, then LoginHelper's pending callback, then the
     * fragment's pending result; null when no fragment is attached.
     */
    public Presenter getRequestListener(int requestCode) {
        // Request code 100 belongs to this activity's own login flow.
        if (requestCode == 100) {
            return resultCallback;
        }
        Presenter callback = LoginHelper.takePendingCallback(requestCode);
        if (callback != null) {
            return callback;
        }
        return getTaskFragment() == null ? null : getTaskFragment().takePendingResult(requestCode);
    }

    /**
     * Held by the task fragment as progressTracker; the outer activity reads and writes its
     * private fields directly, which nesting permits.
     */
    public static class LoginState {

        private boolean trackingEnabled;
        private boolean needsLogin;
        private boolean loginRequested = false;
        private int requestCode;
        CallbackHolder callbackHolder;

        public void release() {
            if (callbackHolder != null) {
                callbackHolder.clearManager();
                callbackHolder = null;
            }
        }

        public static class CallbackHolder {

            private CallbackManager manager;
            private LoginHelper.FacebookTokenTracker tracker;

            CallbackHolder(CallbackManager manager, LoginHelper.FacebookTokenTracker tokenTracker) {
                this.manager = manager;
                this.tracker = tokenTracker;
            }

            private void clearManager() {
                tracker.stopTracking();
                manager = null;
            }
        }
    }

    /**
     * Resolves a client for taskId from FavoriteToggler first, then from
     * LoginHelper.fragmentResolver when one is set, and returns null otherwise.
     */
    public static class ResultResolver implements TaskFragment.ClientFactory {
        @Override
        public Observer2 createClient(TaskFragment fragment, long taskId) {
            Observer2 callBack = FavoriteToggler.takeCallback(taskId);
            if (callBack != null) {
                return callBack;
            }
            TaskFragment.ClientFactory provider = LoginHelper.fragmentResolver;
            if (provider == null)
                return null;

            return provider.createClient(fragment, taskId);
        }
    }
}
