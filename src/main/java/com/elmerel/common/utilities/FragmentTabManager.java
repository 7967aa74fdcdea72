/*
 * Keeps one fragment per TabHost tab inside a container view, creating each one the first time its
 * tab is selected and afterwards hiding and showing it instead of replacing it. addTab gives the
 * TabHost empty placeholder content and hides any fragment restored under the same tag.
 * onTabChanged, registered as the TabHost listener in the constructor, swaps fragments in a single
 * transaction. It then sends analytics, records the last private-list tab in shared preferences
 * and asks the optional AdBanner to load a new ad.
 */
package com.elmerel.common.utilities;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.elmerel.common.modules.AnalyticsTracker;
import com.elmerel.common.modules.SharedPrefsHelper;

import java.util.HashMap;

/**
 * Shows the fragment belonging to the selected tab of a TabHost in a container view.
 */
public class FragmentTabManager implements TabHost.OnTabChangeListener
{
    private final HashMap<String, TabInfo> tabs = new HashMap<String, TabInfo>();
    /**
     * Holds the hosting activity, whose support FragmentManager is fetched for every transaction
     * and lookup.
     */
    private final FragmentActivity fragmentManager;
    private final int containerId;
    private final TabHost tabHost;
    TabInfo currentTab;
    /**
     * While true, the tab-change analytics event is skipped; nothing in this class sets it false,
     * so the owner must clear it after the first selection.
     */
    public boolean initialSelection = true;
    private boolean privateList = false;
    private View lastTabView;
    private final AdBanner listener;

	public FragmentTabManager(FragmentActivity activity, TabHost tabHost, int containerId, boolean privateList, AdBanner listener)
    {
        this.initialSelection = true;
        this.fragmentManager = activity;
        this.tabHost = tabHost;
        this.containerId = containerId;
        this.tabHost.setOnTabChangedListener(this);
        this.privateList = privateList;
        this.listener = listener;
	}

    /**
     * TabHost requires content for each tab; this supplies a zero-sized empty View because the
     * real content is the fragment in the container.
     */
    static class DummyTabContentFactory implements TabHost.TabContentFactory
    {
        private final Context context;

        public DummyTabContentFactory(Context context)
        {
            this.context = context;
        }

        public View createTabContent(String tag)
        {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    static final class TabInfo
    {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle args;
        /**
         * Null until the tab is first selected, unless a fragment with this tag was restored from
         * saved state.
         */
        private Fragment fragment;

        TabInfo(String tag, Class<?> fragmentClass, Bundle args)
        {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> fragmentClass, Bundle b)
    {
        tabSpec.setContent(new DummyTabContentFactory(fragmentManager));
        String tag = tabSpec.getTag();

        TabInfo info = new TabInfo(tag, fragmentClass, b);

        // Check to see if we already have a fragment for this tab, probably
        // from a previously saved state.  If so, deactivate it, because our
        // initial state is that a tab isn't shown.
        info.fragment = fragmentManager.getSupportFragmentManager().findFragmentByTag(tag);
        // Detached fragments are left as they are; attached ones are hidden so that no restored
        // tab shows before it is selected.
        if (info.fragment != null && !info.fragment.isDetached())
        {
            FragmentTransaction ft = fragmentManager.getSupportFragmentManager().beginTransaction();
            ft.hide(info.fragment);
            ft.commit();
        }


        tabs.put(tag, info);
        // The map entry must exist first, because adding the first tab to a TabHost selects it and
        // fires onTabChanged immediately.
        tabHost.addTab(tabSpec);
    }

    public void setTabViewState(View v, boolean isActiveTab)
    {
    }

    public Fragment getFragment(String tag)
    {
        TabInfo info = tabs.get(tag);

        if (info == null)
            return null;
        else
            return info.fragment;
    }

    public void onTabChanged(String tabId)
    {
        // An unknown tag yields null; the current fragment is still hidden and currentTab becomes
        // null.
        TabInfo newTab = tabs.get(tabId);

        if(currentTab != newTab)
        {
            FragmentTransaction ft = fragmentManager.getSupportFragmentManager().beginTransaction();

            if(currentTab != null  && currentTab.fragment != null)
            {
                // the previous tab's fragment is kept and only paused
                currentTab.fragment.onPause();
                ft.hide(currentTab.fragment);
            }

            if(newTab != null)
            {
                // On the first visit the fragment is instantiated with the stored args and added
                // under the tab's tag, so getFragment and addTab's lookup can find it later.
                if(newTab.fragment == null)
                {
                    newTab.fragment = Fragment.instantiate(fragmentManager, newTab.fragmentClass.getName(), newTab.args);
                    ft.add(containerId, newTab.fragment, newTab.tag);
                }
                else
                {
                    ft.show(newTab.fragment);
                    // Called directly to balance the direct onPause above, since hiding or showing
                    // a fragment does not move it through its lifecycle.
                    newTab.fragment.onResume();
                }
            }

            currentTab = newTab;

            // setTabViewState is empty here, so these calls have an effect only in a subclass that
            // overrides it.
            setTabViewState(tabHost.getCurrentTabView(), true);
            if(lastTabView != null)
            {
                setTabViewState(lastTabView, false);
            }
            lastTabView = tabHost.getCurrentTabView();

            // Allowing state loss lets a tab switch go through even after the activity has saved
            // its state, at the risk of the change not surviving a restore.
            ft.commitAllowingStateLoss();


            if (! initialSelection)
            {
                String tagged = privateList ? "MyZoneQuiz" : "Vocabulary Builder";

                AnalyticsTracker.sendEvent(tagged, AnalyticsTracker.EventNames.flashCardTabChangeAction, tabId);
                Log.d("FlashCardTabChangeAction", tabId);
            }

            // Runs the transaction now, so a newly added fragment exists before the screen-view
            // event and the ad load that follow.
            fragmentManager.getSupportFragmentManager().executePendingTransactions();

            AnalyticsTracker.sendScreenView(tabId);

            // Only a manager built for the private list records the id of the last tab shown.
            if (privateList)
                SharedPrefsHelper.putString("PREF_LAST_PRIVATE_LIST_TAB_SHOWN", tabId);

            if (listener != null)
                listener.loadAd();
        }
    }
}
