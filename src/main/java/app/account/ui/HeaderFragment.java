/*
 * Builds a header screen that inflates a layout and places a LoginOptionsView in its login options
 * container, titled from the "HeaderKey" argument. Pause, resume and destroy are passed on to that
 * view, and result requests with code 103 resolve to it. setListener must be called before
 * onCreateView, because the listener goes into the view's constructor and later calls do not reach
 * an existing view.
 */
package app.account.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.R;
import app.contracts.Presenter;
import com.elmerel.common.activities.BaseFacebookActivity;
import com.elmerel.common.modules.BaseFragment;
import com.elmerel.common.views.LoginOptionsView;

public class HeaderFragment extends BaseFragment {
    private LoginOptionsView contentView;
    private LoginOptionsView.TrackingEventProvider listener;
    View rootView;

    @Override
    protected void onLogin() {
    }

    @Override
    public Presenter getResultListener(int requestCode) {
        if (requestCode == 103) {
            return this.contentView;
        }
        return super.getResultListener(requestCode);
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        this.rootView = layoutInflater.inflate(R.layout.fragment_header, viewGroup, false);
        // findChildView reads rootView, so the inflate above must come first.
        this.contentView = new LoginOptionsView((BaseFacebookActivity) getActivity(), getActivity(), findChildView(R.id.login_options_container), bundle, false, this.listener);
        this.contentView.setTitle(getArguments().getString("HeaderKey"));
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // contentView is assigned only in onCreateView, so this and the other lifecycle forwarders
        // rely on the view having been created.
        this.contentView.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        this.contentView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.contentView.onResume();
    }

    @Override
    protected void onRemoveAdsChanged() {
    }

    View findChildView(int i) {
        return this.rootView.findViewById(i);
    }

    public void setListener(LoginOptionsView.TrackingEventProvider trackingEventProvider) {
        this.listener = trackingEventProvider;
    }
}
