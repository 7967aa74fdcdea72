/*
 * Hosts a RegistrationFragment and serves as its host, keeping two values for it in a
 * RegistrationState task fragment. The accessors pair up by field: setProgressVisible writes
 * registrationInProgress, which canRegister returns, and setErrorMessage writes pendingEmail,
 * which getErrorMessage returns. Request listeners and result clients are looked up in the
 * fragment first, with the base class as fallback when the fragment returns null. Pressing back
 * may log an analytics event before the normal back handling.
 */
package com.elmerel.common.activities;

import android.os.Bundle;
import android.util.Log;
import android.view.Menu;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SaveWordToListTask;

import app.R;
import app.contracts.Observer2;
import app.contracts.Presenter;
import app.account.ui.RegistrationFragment;
import app.account.ui.TaskFragment;

public class RegistrationActivity extends BaseActivity implements RegistrationFragment.RegistrationHost {
    /**
     * Both fields start at their defaults, false and null, until the host setters write them.
     */
    public static class RegistrationState extends TaskFragment {
        public boolean registrationInProgress;
        public String pendingEmail;
    }
    RegistrationFragment registrationFragment;

    @Override
    protected Class<? extends TaskFragment> getTaskFragmentClass() { return RegistrationState.class; }

    @Override
    protected void onLoadComplete() {
    }

    @Override
    public String getErrorMessage() {
        RegistrationState state = (RegistrationState) getTaskFragment();
        return state.pendingEmail;
    }

    @Override
    public boolean canRegister() {
        RegistrationState state = (RegistrationState) getTaskFragment();
        return state.registrationInProgress;
    }

    @Override
    public void setProgressVisible(boolean isVisible) {
        RegistrationState state = (RegistrationState) getTaskFragment();
        state.registrationInProgress = isVisible;
    }

    @Override
    public void setErrorMessage(String message) {
        RegistrationState state = (RegistrationState) getTaskFragment();
        state.pendingEmail = message;
    }

    String logTag = "RegistrationActivity";

    @Override
    public Presenter getRequestListener(int viewId) {
        // registrationFragment is assigned in onCreate, so this lookup needs onCreate to have run
        // first.
        Presenter result = registrationFragment.getResultListener(viewId);
        if (result != null)
            return result;
        else
            return super.getRequestListener(viewId);
    }

    @Override
    public void onBackPressed() {
        SaveWordToListTask.LoginPopupData data = SaveWordToListTask.getLoginPopupData(this);
        // The event goes out only when popup data exists and its autoPlay flag is true; back
        // navigation proceeds either way.
        if (data != null) {
            if (data.autoPlay == true) {
                AnalyticsTracker.EventBuilder e = new AnalyticsTracker.EventBuilder();
                e.setCategory(AnalyticsTracker.ScreenNames.LOGIN);
                e.setAction(AnalyticsTracker.EventNames.LoginPopup);
                e.setLabel(AnalyticsTracker.ActionNames.favoriteLoginPopupClickedRegisterThenClosedByUser);
                AnalyticsTracker.send(e);
                Log.d(logTag, "Google Analytics - FavoriteLoginPopupClickedRegisterThanClosedByUser");
            }
        }

        super.onBackPressed();
    }

    /**
     * The fragment's fragmentProvider is asked first, and the base createClient is used only when
     * it yields null; createResultProvider returns this one object each time.
     */
    ResultResolver viewProvider = new ResultResolver() {
        @Override
        public Observer2 createClient(TaskFragment owner, long requestId) {
            Observer2 client = registrationFragment.fragmentProvider.createClient(owner, requestId);

            if (client != null)
                return client;

            return super.createClient(owner, requestId);
        };
    };

    @Override
    public ResultResolver createResultProvider() {
        return viewProvider;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setBottomPanelEnabled(false);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_registration);
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        // A new fragment is made on every onCreate and replaces the container's content. Its
        // listener is set before the commit, so the host is in place by the time the fragment
        // attaches.
        registrationFragment = new RegistrationFragment();

        registrationFragment.listener = this;
        transaction.replace(R.id.main_container, registrationFragment);
        transaction.commit();
    }

    @Override
    protected String getSubtitle() {
        return "";
    }

    @Override
    protected String getTitleText() {
        return getResources().getString(R.string.registration_title);
    }

    @Override
    protected void initMenu(Menu menu) {
        super.initMenu(menu);
    }

}
